/*
 * Sends HTTP requests to the client's server through HttpURLConnection and turns answers with
 * status 400 or higher into typed exceptions carrying the server's messages. Callers set
 * parameters, request type and options, then call makeStandardRequest or makeRequest. These build
 * the path from the service and the query text and hand it to makeUrlRequest, which opens the
 * connection, sets headers and authentication, sends any body, stores cookies and reads the
 * answer. The results live in fields that the next request overwrites: errorMessages, requestUrl,
 * responseUrl, responseCode and the response data. Read them before making another call.
 * Subclasses check a successful answer in requestExitPoint.
 */
package org.ellaria.common.cli.requesthelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultAuthenticationHelper;
import org.json.simple.JSONObject;

/**
 * Request helper for products with a REST API under a service path: standard requests go to
 * /rest/api/2, authentication uses the client's session cookie or Basic authentication, cookies
 * the server sets are kept, and error answers become typed exceptions with the server's messages.
 */
public class DefaultRequestHelper extends org.ellaria.common.cli.helpers.DefaultRequestHelper {
    public static final String STANDARD_SERVICE = "/rest/api/2";

    /**
     * Prefix that makeRequest puts before every request path; an empty string makes
     * getStandardRequest add /rest/api/2 instead, and null would fail in getStandardRequest's
     * equals call.
     */
    protected String service;
    /**
     * When not null, this text is the whole query and the parameters map is ignored by
     * getParameterString.
     */
    protected String rawParameters = null;
    /**
     * Overrides the inherited contentType for the Accept header only; null falls back to
     * contentType.
     */
    protected RequestContentType acceptContentType = null;
    /**
     * Only the sign is used here: zero or more lets the connection follow redirects, a negative
     * value stops it.
     */
    protected int redirectCount = 0;
    protected boolean noRetry = false;
    protected String requestUrl = "";
    protected URL responseUrl = null;
    protected List<String> errorMessages = new ArrayList<String>();
    /**
     * Only changes debug output: when true the response body is not printed, which suits binary
     * answers.
     */
    protected boolean needBytes = false;
    /**
     * Starts empty so getResponseBytes gives an empty array, not null, before any request has been
     * read.
     */
    protected byte[] responseBytes = new byte[0];

    public DefaultRequestHelper(DefaultRemoteClient client) {
        // Uses the client's default service extension as the prefix for every request.
        this(client, client.getDefaultServiceExtension());
    }

    public DefaultRequestHelper(DefaultRemoteClient client, String service) {
        super(client);
        this.service = service;
    }

    public String getService() {
        return service;
    }

    /**
     * The path of a standard request: under /rest/api/2 when the helper has no service of its
     * own (like /rest/api/2/serverInfo), else under the service.
     */
    public String getStandardRequest(String request) {
        // The service itself is not included here because makeRequest adds it. With service "" the
        // request "serverInfo" gives "/rest/api/2/serverInfo", and with service "/x" it gives
        // "/serverInfo", which makeRequest turns into "/x/serverInfo".
        return (service.equals("") ? STANDARD_SERVICE : "") + (request.startsWith("/") ? request : "/" + request);
    }

    public void makeStandardRequest(String request) throws ClientException, RemoteRestException {
        makeRequest(getStandardRequest(request));
    }

    /** Query parameters given as already encoded text; null clears them. */
    public void setParameters(String parameters) {
        this.rawParameters = parameters;
        // A null value also empties the map, so getParameterString then gives "" instead of stale
        // entries; non-null text leaves the map as it is, though it is ignored while the text is
        // set.
        if (parameters == null) {
            this.parameters = new java.util.LinkedHashMap<String, String>();
        }
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        super.setParameters(parameters);
        // Clearing the raw text lets the map take effect, because getParameterString prefers
        // rawParameters whenever it is set.
        this.rawParameters = null;
    }

    public void setAcceptContentType(RequestContentType acceptContentType) {
        this.acceptContentType = acceptContentType;
    }

    /** Accepts the content type that the acceptType option names, when given. */
    @Override
    public String renderRequest(String request) throws ClientException, RemoteRestException {
        // Read on every render, so the acceptType option replaces any content type set earlier
        // with setAcceptContentType.
        if (client.getStringOrNull("acceptType") != null) {
            setAcceptContentType(getContentType(client.getString("acceptType")));
        }
        return super.renderRequest(request);
    }

    /** -1 means redirects are not followed. */
    public void setRedirectCount(int redirectCount) {
        this.redirectCount = redirectCount;
    }

    public void setNoRetry() {
        this.noRetry = true;
    }

    public void setNeedBytes(boolean needBytes) {
        this.needBytes = needBytes;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    /** Where the answer came from, after redirects. */
    public URL getResponseUrl() {
        return responseUrl;
    }

    /** Query text of the parameters; a null value gives the bare key. */
    protected String getParameterString() {
        if (rawParameters != null) {
            return rawParameters;
        }
        StringBuilder builder = new StringBuilder();
        // Entries come out in the map's iteration order; after setParameters(null) this is a
        // LinkedHashMap, so insertion order.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Each key and value goes through CliUtils.encode; keys a, b, c with values 1, null, x
            // give the shape "a=1&b&c=x".
            builder.append(builder.length() == 0 ? "" : "&").append(CliUtils.encode(entry.getKey()));
            if (entry.getValue() != null) {
                builder.append('=').append(CliUtils.encode(entry.getValue()));
            }
        }
        return builder.toString();
    }

    /** A POST or PUT with parameters and no post data sends the parameters as a form. */
    protected boolean isFormPost() {
        // When postData is already set, a POST or PUT is not a form post, so makeRequest puts the
        // parameters in the URL instead.
        return (requestType == RequestType.POST || requestType == RequestType.PUT) && postData == null
                && !getParameterString().equals("");
    }

    @Override
    public void makeRequest(String request) throws ClientException, RemoteRestException {
        // Expects the request to begin with "/", as getStandardRequest ensures; nothing here adds
        // it.
        String url = service + request;
        String query = getParameterString();
        if (!query.equals("") && !isFormPost()) {
            // Joins onto an existing query, so "/search?jql=x" with "maxResults=5" becomes
            // "/search?jql=x&maxResults=5".
            url += (url.contains("?") ? "&" : "?") + query;
        }
        makeUrlRequest(url);
    }

    @Override
    public void makeUrlRequest(String url) throws ClientException, RemoteRestException {
        // Reset first so that messages from an earlier failed request are not reported with this
        // one.
        errorMessages = new ArrayList<String>();
        // A URL that already has a scheme is used as given; any other is taken as a path on the
        // client's server.
        requestUrl = url.startsWith("http://") || url.startsWith("https://") ? url : client.getServer() + url;
        if (client.getVerbose()) {
            client.getOut().println("Request: " + requestType + " " + hideAuthenticationInfoForUrl(requestUrl));
        }
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            // Even when set, HttpURLConnection does not follow a redirect that changes protocol,
            // such as http to https.
            connection.setInstanceFollowRedirects(redirectCount >= 0);
            connection.setRequestMethod(requestType.name());
            // Headers must be set before the body is written or the response code is asked for,
            // because the connection is made then and later header changes fail.
            setConnectionProperties(connection, useAuthorization);
            if (isFormPost()) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The form parameters become the body; this also leaves postData set on the helper
                // after the request.
                postData = getParameterString();
            }
            // A GET never sends a body, even when postData holds text.
            if (postData != null && !postData.equals("") && requestType != RequestType.GET) {
                connection.setDoOutput(true);
                handlePostData(connection);
            }
            // This sends the request and reads the status; network failures here and below become
            // a RemoteRestException with the URL masked.
            responseCode = connection.getResponseCode();
            // Gives the final address after any redirects that were followed.
            responseUrl = connection.getURL();
            // Cookies are kept for every answer, including error answers, before the body is read.
            client.getCookieManager().storeCookies(connection);
            // Error answers are read from the error stream, which HttpURLConnection gives as null
            // when there is no body; that case leaves the bytes empty.
            InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseBytes = stream == null ? new byte[0] : readAllBytes(stream);
            // Decoded as UTF-8 whatever charset the server names.
            responseData = new String(responseBytes, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new RemoteRestException("Unable to connect to " + hideAuthenticationInfoForUrl(requestUrl) + ". "
                    + CliUtils.exceptionMessage(exception));
        }
        if (client.getDebug()) {
            client.getOut().println("Response code: " + responseCode + (needBytes ? "" : ", data: " + responseData));
        }
        if (responseCode >= 400) {
            // handleBadResponseCode throws in every case, so requestExitPoint runs only for codes
            // below 400.
            handleBadResponseCode(responseCode, requestType, requestUrl, true);
        }
        requestExitPoint(connection);
    }

    protected static byte[] readAllBytes(InputStream stream) throws IOException {
        // try-with-resources closes the given stream even when a read fails.
        try (InputStream input = stream) {
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8192-byte chunks until read returns -1 at the end of the stream.
            for (int count; (count = input.read(buffer)) > 0;) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /** Checks an answer after it was read; pseudo request helpers look for errors in pages. */
    protected void requestExitPoint(HttpURLConnection connection) throws ClientException, RemoteRestException {
    }

    /**
     * Throws the exception for the status code, with the server's error messages.
     */
    public void handleBadResponseCode(int code, RequestType type, String url, boolean useErrorMessages) throws RemoteRestException {
        // Parses the body for server messages; when the body gives no JSON object, the list stays
        // empty and the raw body becomes the detail.
        setErrorMessages(responseData);
        // With messages "A" and "summary: required" the detail is "A summary: required"; without
        // messages, or when useErrorMessages is false, it is the whole body.
        String detail = useErrorMessages && !errorMessages.isEmpty() ? StringUtils.join(errorMessages, " ") : responseData;
        String message = "Request " + type + " " + hideAuthenticationInfoForUrl(url) + " failed with code " + code + ". " + detail;
        // Codes without a case, such as 502, get the general RemoteRestException.
        switch (code) {
            case 400:
                throw new CliClient.RemoteInvalidRequestException(message);
            case 401:
                throw new CliClient.RemoteNotAuthorizedException(message);
            case 403:
                throw new CliClient.RemoteDisallowedException(message);
            case 404:
                throw new CliClient.RemoteResourceNotFoundException(message);
            case 409:
                throw new CliClient.RemoteConflictException(message);
            case 429:
                throw new CliClient.RemoteRateLimitException(message);
            case 500:
                throw new CliClient.RemoteInternalServerErrorException(message);
            default:
                throw new RemoteRestException(message);
        }
    }

    /** Collects the error messages of an error answer: errorMessages and errors. */
    protected void setErrorMessages(String errorData) {
        JSONObject json = JsonUtils.getJsonOrNull(errorData);
        if (json != null) {
            // {"errorMessages":["A"],"errors":{"summary":"required"}} adds "A" and then "summary:
            // required"; the errors keys come in the JSONObject's hash order.
            for (Object message : JsonUtils.getJsonArray(json, "errorMessages")) {
                addError(String.valueOf(message));
            }
            JSONObject errors = JsonUtils.getJson(json, "errors");
            if (errors != null) {
                for (Object key : errors.keySet()) {
                    addError(key + ": " + errors.get(key));
                }
            }
        }
    }

    public void addError(String error) {
        // Blank or null text is dropped, so the list holds only messages with content.
        if (StringUtils.isNotBlank(error)) {
            errorMessages.add(error);
        }
    }

    /** Adds the value under the key as an error. */
    public void addError(JSONObject json, String key) {
        addError(JsonUtils.getString(json, key));
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public JSONObject getResponseJsonOrNull() {
        return JsonUtils.getJsonOrNull(responseData);
    }

    @Override
    public void setConnectionProperties(URLConnection connection, boolean useAuthorization) throws ClientException, RemoteRestException {
        super.setConnectionProperties(connection, useAuthorization);
        // The Accept header uses acceptContentType when set and otherwise the content type used
        // for the request.
        RequestContentType accept = acceptContentType != null ? acceptContentType : contentType;
        connection.setRequestProperty("Accept", getMediaType(accept));
        connection.setRequestProperty("X-Atlassian-Token", "no-check");
    }

    /**
     * The client's session cookie when there is one, otherwise Basic authentication from the user
     * and the password or token.
     */
    @Override
    public void setBasicAuthentication(URLConnection connection) {
        DefaultAuthenticationHelper authenticationHelper = null;
        try {
            // A helper that is itself an authentication helper uses its own session; otherwise it
            // asks the client, and a failure there falls back to Basic authentication.
            authenticationHelper = this instanceof DefaultAuthenticationHelper ? (DefaultAuthenticationHelper) this
                    : client.getAuthenticationHelper();
        } catch (ClientException | RemoteRestException exception) {
            authenticationHelper = null;
        }
        // The session cookie is used only when the authentication helper does not ask for Basic
        // authentication and the cookie is not blank.
        if (authenticationHelper != null && !authenticationHelper.shouldUseBasicAuthentication()
                && StringUtils.isNotBlank(authenticationHelper.getSessionCookie())) {
            authenticationHelper.useSessionAuthentication(connection);
        } else if (StringUtils.isNotBlank(client.getUser()) && !"anonymous".equals(client.getUser())) {
            // User "user" with password "pw" gives "user:pw", sent as "Basic dXNlcjpwdw==".
            String credentials = client.getUser() + ":" + client.getPasswordNoException();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Override
    protected String hideAuthenticationInfoForUrl(String url) {
        // Used for every URL that goes into output or exception text, so credentials in a URL are
        // not shown.
        return CliUtils.hidePassword(url);
    }
}
