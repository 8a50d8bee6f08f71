package org.ellaria.common.cli.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Keeps the login session of a client: the session cookie (like JSESSIONID), a single sign-on
 * cookie, and whether requests should use Basic authentication instead. It makes the session
 * requests of its service itself.
 */
public class DefaultAuthenticationHelper extends DefaultRequestHelper {
    protected final String token;
    protected int requestCounter = 0;
    protected boolean shouldUseBasicAuthentication = false;
    protected boolean doingLogin = false;
    protected boolean webSudoDone = false;
    protected boolean webSudoFailed = false;
    protected String sessionName = null;
    protected String sessionToken = null;
    protected String crowdCookie = null;

    public DefaultAuthenticationHelper(DefaultRemoteClient client, String service, String token) {
        super(client, service);
        this.token = token;
        // An API token is sent with Basic authentication on every request.
        shouldUseBasicAuthentication = StringUtils.isNotBlank(token);
    }

    public boolean isWebSudoDone() {
        return webSudoDone;
    }

    public boolean shouldUseBasicAuthentication() {
        return shouldUseBasicAuthentication;
    }

    /** The session cookie as name=value; null when there is no session. */
    public String getSessionCookie() {
        return sessionName == null ? null : sessionName + "=" + sessionToken;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionCookie(String name, String value) {
        sessionName = name;
        sessionToken = value;
    }

    /** Sets the session from name=value text; null clears it. */
    public void setSessionCookie(String cookie) {
        if (cookie == null || !cookie.contains("=")) {
            sessionName = null;
            sessionToken = null;
        } else {
            setSessionCookie(cookie.substring(0, cookie.indexOf('=')).trim(), cookie.substring(cookie.indexOf('=') + 1).trim());
        }
    }

    public String getCrowdCookie() {
        return crowdCookie;
    }

    public void setCrowdCookie(String name, String value) {
        crowdCookie = name + "=" + value;
    }

    public void setCrowdCookie(String cookie) {
        crowdCookie = cookie;
    }

    public boolean isSessionCookie(String name) {
        return name != null && (name.equalsIgnoreCase("JSESSIONID") || name.equals("cloud.session.token")
                || name.equals("tenant.session.token"));
    }

    public boolean isCrowdCookie(String name) {
        return "crowd.token_key".equals(name);
    }

    /** Adds the session cookie to the request. */
    public void useSessionAuthentication(URLConnection connection) {
        connection.setRequestProperty("Cookie", getSessionCookie());
    }

    /** Whether a failed request should be tried again after logging in anew. */
    public boolean retry() throws ClientException, RemoteRestException {
        return false;
    }

    /**
     * Takes a session from the login option (name=value, or the value of a JSESSIONID), or from
     * standard input with loginFromStandardInput.
     */
    public void handleCookies() throws ClientException {
        String login = client.getString("login");
        if (client.getJsapResult() != null && client.getJsapResult().userSpecified("loginFromStandardInput")) {
            try {
                String line = new BufferedReader(new InputStreamReader(System.in, "UTF-8")).readLine();
                login = line == null ? "" : line.trim();
            } catch (IOException exception) {
                throw new ClientException("Unable to read the login token from standard input. " + exception.getMessage());
            }
        }
        if (StringUtils.isNotBlank(login)) {
            for (String cookie : login.split(";")) {
                String name = cookie.contains("=") ? cookie.substring(0, cookie.indexOf('=')).trim() : "JSESSIONID";
                String value = cookie.contains("=") ? cookie.substring(cookie.indexOf('=') + 1).trim() : cookie.trim();
                if (isCrowdCookie(name)) {
                    setCrowdCookie(name, value);
                } else {
                    setSessionCookie(name, value);
                }
            }
        }
    }

    /** A clearer message for a refused login on a cloud site, which needs an API token. */
    public void throwImprovedCloudNotAuthorizedException(CliClient.RemoteNotAuthorizedException exception)
            throws CliClient.RemoteNotAuthorizedException {
        throw new CliClient.RemoteNotAuthorizedException("Not authorized. On Cloud, use your e-mail address as the user and an API token. "
                + exception.getMessage());
    }
}
