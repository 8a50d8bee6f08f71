/*
 * Holds the settings of a request (method, content type, body, query parameters, and whether to
 * authenticate) and sends it with HttpURLConnection, keeping the response code and body for the
 * getters. The usual order is to set these values, call makeRequest or makeUrlRequest, then read
 * getResponseData, getResponseJson or getResponseJsonArray. Settings are not reset after a
 * request, so a later request on the same helper reuses them unless they are changed. A status of
 * 400 or more throws, but only after the body has been stored, so callers that catch the exception
 * can still read it. The masking hooks return their input unchanged here.
 */
package org.ellaria.common.cli.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Makes one HTTP request to the client's server and keeps the response. Error status codes
 * become the client's remote exceptions.
 */
public class DefaultRequestHelper {

    /**
     * name() of the constant is sent as the HTTP method.
     */
    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    /**
     * Only the two multipart types get a boundary in their Content-Type.
     */
    public enum RequestContentType {
        JSON, XML, HTML, FORM_URL_ENCODED, URL_ENCODED, ALL, MULTIPART_FORM_DATA, MULTIPART_RELATED
    }

    protected DefaultRemoteClient client;
    protected RequestType requestType = RequestType.GET;
    protected RequestContentType contentType = RequestContentType.JSON;
    /**
     * A null or empty body is not sent, and no body is sent for GET.
     */
    protected String postData = null;
    /**
     * The LinkedHashMap keeps parameters in insertion order in the query.
     */
    protected Map<String, String> parameters = new LinkedHashMap<String, String>();
    /**
     * When false, no Authorization header is added by setConnectionProperties.
     */
    protected boolean useAuthorization = true;
    /**
     * 0 until a request gets a response; after that it holds the last code read.
     */
    protected int responseCode = 0;
    /**
     * Holds the error body too when the code is 400 or more.
     */
    protected String responseData = "";

    public DefaultRequestHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    public void setUseAuthorization(boolean useAuthorization) {
        this.useAuthorization = useAuthorization;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setContentType(RequestContentType contentType) {
        this.contentType = contentType;
    }

    /** Sets the body, trimmed. */
    public void setPostData(String postData) {
        // Use setPostDataNoTrim where leading or trailing whitespace in the body must be kept.
        this.postData = postData == null ? null : postData.trim();
    }

    public void setPostData(JSONObject json) {
        this.postData = json == null ? null : json.toJSONString();
    }

    public void setPostDataNoTrim(String postData) {
        this.postData = postData;
    }

    /** URL query parameters for the next request; replaces those set before. */
    public void setParameters(Map<String, String> parameters) {
        // The map is stored as given, so later changes made by the caller show up in the next
        // request.
        this.parameters = parameters == null ? new LinkedHashMap<String, String>() : parameters;
    }

    /**
     * Request relative to the client's service extension, with the parameters as URL query.
     */
    public void makeRequest(String request) throws ClientException, RemoteRestException {
        String url = client.getDefaultServiceExtension() + request;
        String query = CliUtils.generateParameterString(parameters, true);
        if (!query.equals("")) {
            // When the request already holds a "?", the query's first character (its leading
            // separator) is dropped and "&" joins the two; otherwise the query is appended whole.
            url += url.contains("?") ? "&" + query.substring(1) : query;
        }
        makeUrlRequest(url);
    }

    /**
     * Sends the request to the server plus the url, which does not include the host.
     */
    public void makeUrlRequest(String url) throws ClientException, RemoteRestException {
        // Absolute http or https URLs are used as they are; anything else gets the server prefix.
        String fullUrl = url.startsWith("http://") || url.startsWith("https://") ? url : client.getServer() + url;
        if (client.getVerbose()) {
            // Logs go through the masking hooks, and the post data is shown only in debug mode.
            client.getOut().println("Request: " + requestType + " " + hideAuthenticationInfoForUrl(fullUrl));
            if (postData != null && client.getDebug()) {
                client.getOut().println("Post data: " + hideAuthenticationInfoForPostData(postData));
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            connection.setRequestMethod(requestType.name());
            setConnectionProperties(connection, useAuthorization);
            // For example, a DELETE with a body sends it, while a GET with a body does not.
            if (postData != null && !postData.equals("") && requestType != RequestType.GET) {
                connection.setDoOutput(true);
                handlePostData(connection);
            }
            // getResponseCode sends the request and reads the status.
            responseCode = connection.getResponseCode();
            // Codes of 400 and above come with the error stream, which can be null; that gives an
            // empty body.
            InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseData = stream == null ? "" : readAll(stream);
        } catch (IOException exception) {
            throw new RemoteRestException("Unable to connect to " + hideAuthenticationInfoForUrl(fullUrl) + ". "
                    + client.exceptionMessage(exception));
        }
        if (client.getDebug()) {
            client.getOut().println("Response code: " + responseCode + ", data: " + responseData);
        }
        // The check comes after the logging and after the fields are stored.
        handleBadResponseCode(responseCode, fullUrl);
    }

    /**
     * 429, 404 and 403 get their own exception types, and any other code of 400 or more, 401
     * included, gets RemoteRestException. Codes below 400, redirects included, return normally.
     */
    protected void handleBadResponseCode(int code, String url) throws RemoteRestException {
        String message = "Request " + requestType + " " + hideAuthenticationInfoForUrl(url) + " failed with code " + code
                + ". " + responseData;
        if (code == 429) {
            throw new CliClient.RemoteRateLimitException(message);
        } else if (code == 404) {
            throw new CliClient.RemoteResourceNotFoundException(message);
        } else if (code == 403) {
            throw new CliClient.RemoteDisallowedException(message);
        } else if (code >= 400) {
            throw new RemoteRestException(message);
        }
    }

    protected static String readAll(InputStream stream) throws IOException {
        // try-with-resources closes the stream. The bytes are decoded as UTF-8 whatever charset
        // the server sends.
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) > 0;) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Standard headers, the content type and, when asked, authentication.
     */
    public void setConnectionProperties(URLConnection connection, boolean useAuthorization) throws ClientException, RemoteRestException {
        // getMediaType has no multipart case, so multipart requests send Accept: application/json.
        connection.setRequestProperty("Accept", getMediaType(contentType));
        if (contentType == RequestContentType.MULTIPART_FORM_DATA || contentType == RequestContentType.MULTIPART_RELATED) {
            // The body opens with "--" and the boundary.
            String boundary = postData == null ? "" : postData.split("\r?\n", 2)[0].replaceFirst("^--", "");
            // A body starting with the line "--abc123" gives "; boundary=abc123"; a null body
            // gives an empty boundary.
            connection.setRequestProperty("Content-Type", (contentType == RequestContentType.MULTIPART_FORM_DATA
                    ? "multipart/form-data" : "multipart/related") + "; boundary=" + boundary);
        } else {
            connection.setRequestProperty("Content-Type", getMediaType(contentType) + "; charset=UTF-8");
        }
        // The parameter decides here, not the field; makeUrlRequest passes the field.
        if (useAuthorization) {
            setBasicAuthentication(connection);
        }
    }

    protected static String getMediaType(RequestContentType type) {
        switch (type) {
            case XML:
                return "application/xml";
            case HTML:
                return "text/html";
            case FORM_URL_ENCODED:
            case URL_ENCODED:
                return "application/x-www-form-urlencoded";
            case ALL:
                return "*/*";
            // JSON and both multipart types end here.
            default:
                return "application/json";
        }
    }

    /** Basic authorization from the user and password options, when a user is given. */
    public void setBasicAuthentication(URLConnection connection) {
        String user = client.getString("user");
        // A blank user adds no header. For example, user u and password p send "Basic " followed
        // by the Base64 of the UTF-8 bytes of u:p.
        if (!user.equals("")) {
            String credentials = user + ":" + client.getString("password");
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** Writes the body of a POST, PUT or DELETE. */
    protected void handlePostData(HttpURLConnection connection) throws ClientException, IOException {
        try (OutputStream stream = connection.getOutputStream()) {
            // Closing the stream at the end of the block finishes the body.
            stream.write(postData.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes the post data, then the file's bytes, then the last data. */
    protected void handlePostData(HttpURLConnection connection, File file, String last) throws ClientException, IOException {
        try (OutputStream stream = connection.getOutputStream()) {
            // The three parts are written in this order, each only when not null.
            if (postData != null) {
                stream.write(postData.getBytes(StandardCharsets.UTF_8));
            }
            if (file != null) {
                // The whole file is read into memory before it is written.
                stream.write(FileUtilities.getFileAsBytes(file));
            }
            if (last != null) {
                stream.write(last.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public String getResponseData() {
        return responseData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public JSONObject getResponseJson() throws ClientException {
        // Any parsed value that is not an object fails, with the raw response in the message.
        Object value = JsonUtils.parse(responseData);
        if (!(value instanceof JSONObject)) {
            throw new ClientException("Response is not a JSON object: " + responseData);
        }
        return (JSONObject) value;
    }

    public JSONObject getResponseJsonLegacy() throws ClientException {
        // Gives the same result as getResponseJson.
        return getResponseJson();
    }

    public JSONArray getResponseJsonArray() throws ClientException {
        Object value = JsonUtils.parse(responseData);
        if (!(value instanceof JSONArray)) {
            throw new ClientException("Response is not a JSON array: " + responseData);
        }
        return (JSONArray) value;
    }

    /**
     * Makes the request, with the content type that the type option names, and finishes the
     * response data after find and replace: to the file option when given, else returned.
     */
    public String renderRequest(String request) throws ClientException, RemoteRestException {
        // The type option replaces the content type on this helper, and it stays in place for
        // later requests.
        if (client.getStringOrNull("type") != null) {
            setContentType(getContentType(client.getString("type")));
        }
        makeRequest(request);
        // Find and replace runs on the response text before the standard finish.
        return client.standardFinishNew("", new StringBuilder(client.findReplace(getResponseData())));
    }

    /** The content type named like json, xml, html or all. */
    protected static RequestContentType getContentType(String type) throws ClientException {
        try {
            // Case and dashes are normalized, so " form-url-encoded " maps to FORM_URL_ENCODED. An
            // unknown name becomes a ClientException.
            return RequestContentType.valueOf(type.trim().toUpperCase().replace('-', '_'));
        } catch (IllegalArgumentException exception) {
            throw new ClientException("Content type " + type + " is not valid.");
        }
    }

    /** Masks secrets in a URL before it is logged. */
    protected String hideAuthenticationInfoForUrl(String url) {
        // Returns the URL unchanged; subclasses can override this to mask it.
        return url;
    }

    /** Masks secrets in post data before it is logged. */
    public String hideAuthenticationInfoForPostData(String data) {
        // Returns the data unchanged; subclasses can override this to mask it.
        return data;
    }
}
