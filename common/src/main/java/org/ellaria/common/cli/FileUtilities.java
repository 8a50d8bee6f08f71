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
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream stream = new FileOutputStream(file, append)) {
            stream.write(text.getBytes(encoding == null || encoding.equals("") ? "UTF-8" : encoding));
        }
    }

    public static byte[] getFileAsBytes(File file) throws CliClient.ClientException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException exception) {
            throw new CliClient.ClientException("Unable to read file " + file.getPath() + ". " + exception.getClass().getSimpleName()
                    + (exception.getMessage() == null ? "" : ": " + exception.getMessage()));
        }
    }

    /** MIME type guessed from the file name; null when unknown. */
    public static String getMimeTypeForFile(File file) {
        try {
            String type = Files.probeContentType(file.toPath());
            return type != null ? type : java.net.URLConnection.guessContentTypeFromName(file.getName());
        } catch (IOException exception) {
            return null;
        }
    }
}
