/*
 * Static file helpers: write text with a chosen encoding, read a file as bytes, guess a MIME type,
 * check that a file exists and list a directory's files. The writer that takes a file name, the
 * byte reader and the existence check report failure as a CliClient.ClientException whose message
 * carries the path, so callers handle one exception type.
 */
package org.ellaria.common.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Reading and writing files.
 */
public class FileUtilities {

    /** Writes the text to the file; a blank encoding means UTF-8. */
    public static void writeToFile(String text, File file, String encoding, boolean append) throws IOException {
        // Uses the absolute form so that a bare relative name such as "out.txt" still has a parent
        // to create; the mkdirs result is not checked, so a directory that cannot be made surfaces
        // as the stream's IOException.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream stream = new FileOutputStream(file, append)) {
            // A null or empty encoding falls back to UTF-8; an unknown charset name throws
            // UnsupportedEncodingException, which is an IOException.
            stream.write(text.getBytes(encoding == null || encoding.equals("") ? "UTF-8" : encoding));
        }
    }

    /** Writes the text to the file named, replacing it. */
    public static void writeToFile(String text, String fileName, String encoding) throws CliClient.ClientException {
        try {
            writeToFile(text, new File(fileName), encoding, false);
        } catch (IOException exception) {
            throw new CliClient.ClientException("Unable to write file " + fileName + ". " + exception.getMessage());
        }
    }

    public static byte[] getFileAsBytes(File file) throws CliClient.ClientException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException exception) {
            // Adds the exception's simple class name and its message only when non-null, e.g.
            // "Unable to read file a.txt. NoSuchFileException: a.txt".
            throw new CliClient.ClientException("Unable to read file " + file.getPath() + ". " + exception.getClass().getSimpleName()
                    + (exception.getMessage() == null ? "" : ": " + exception.getMessage()));
        }
    }

    /** MIME type guessed from the file name; null when unknown. */
    public static String getMimeTypeForFile(File file) {
        try {
            String type = Files.probeContentType(file.toPath());
            // URLConnection's name-based table is tried only when the platform probe returns null;
            // an IOException from the probe gives null without trying it.
            return type != null ? type : java.net.URLConnection.guessContentTypeFromName(file.getName());
        } catch (IOException exception) {
            return null;
        }
    }

    /** Throws when the file does not exist. */
    public static void verifyFileExist(File file) throws CliClient.ClientException {
        if (!file.exists()) {
            throw new CliClient.ClientException("File " + CliUtils.quoteString(file.getPath()) + " not found.");
        }
    }

    /** The files in the directory, and in its subdirectories when recursive. */
    public static java.util.List<File> getFileList(File directory, boolean recursive) {
        java.util.List<File> list = new java.util.ArrayList<File>();
        // listFiles gives null when the path is not a readable directory, which yields an empty
        // list.
        File[] files = directory.listFiles();
        if (files != null) {
            // Sorting by path makes the order fixed, since listFiles promises none; with recursion
            // each subdirectory's files appear at that subdirectory's sorted position.
            java.util.Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    list.add(file);
                } else if (recursive && file.isDirectory()) {
                    list.addAll(getFileList(file, true));
                }
            }
        }
        return list;
    }
}
