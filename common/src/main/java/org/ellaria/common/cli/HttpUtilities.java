package org.ellaria.common.cli;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * MIME types and multipart bodies for file uploads.
 */
public class HttpUtilities {

    /** The override when given, else the type guessed from the file name, else octet stream. */
    public static String getMimeType(File file, String override) {
        if (override != null && !override.trim().equals("")) {
            return override;
        }
        String type = FileUtilities.getMimeTypeForFile(file);
        return type == null ? "application/octet-stream" : type;
    }

    /** A multipart body with the text, or the file's content when the text is null, as the part named name. */
    public static HttpEntity getPostDataEntity(String name, String data, File file, ContentType type, String fileName,
            String charset, DefaultRemoteClient client) throws CliClient.ClientException {
        byte[] bytes = data == null ? FileUtilities.getFileAsBytes(file) : data.getBytes(charset == null || charset.trim().equals("")
                ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(charset.trim()));
        return getPostDataEntity(name, bytes, type,
                fileName == null || fileName.equals("") ? file.getName() : fileName, charset, client);
    }

    /** A multipart body with the bytes as the part named name. */
    public static HttpEntity getPostDataEntity(String name, byte[] bytes, ContentType type, String fileName, String charset,
            DefaultRemoteClient client) {
        return MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .addBinaryBody(name, bytes, type, fileName).build();
    }
}
