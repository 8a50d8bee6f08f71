package org.ellaria.jira.cli.helpers;

import java.net.URLConnection;

import org.apache.commons.codec.binary.Base64;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.jira.cli.JiraClient;

/**
 * The remote Helper for the Confluence CLI client.
 */
public class ConfluenceRemoteHelper extends DefaultRemoteHelper {

    /** The user name to use. */
    protected String user;
    /** The password to use. */
    protected String password;

    /**
     * Constructs a new instance.
     *
     * @param client The client to be associated with
     */
    public ConfluenceRemoteHelper(final JiraClient client) {
        // The empty string is passed through to the parent helper unchanged.
        super(client, "");
    }

    /**
     * Gets the user name.
     *
     * @return The user name
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the user name.
     *
     * @param user The user name
     */
    public void setUser(final String user) {
        this.user = user;
    }

    /**
     * Gets the password.
     *
     * @return The password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param password The password
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * @see org.ellaria.common.cli.CliClient.RemoteHelper#setConnectionProperties(java.net.URLConnection)
     */
    @Override
    public void setConnectionProperties(final URLConnection connection) throws CliClient.ClientException,
            CliClient.RemoteRestException {
        if (client.getJsapResult().userSpecified("connectionTimeout")) {
            Integer timeout = client.getInteger("connectionTimeout");
            // URLConnection rejects negative timeouts, so they are clamped to 0, which it treats
            // as no timeout.
            if (timeout < 0) {
                timeout = Integer.valueOf(0);
            }
            // The same value limits both connecting and each read; nothing is set unless the user
            // gave connectionTimeout.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }
        // Credentials are attached whether or not a timeout was given.
        setBasicAuthentication(connection);
    }

    /**
     * Sets the basic authentication header unless the user is anonymous.
     *
     * @param connection The connection
     */
    protected void setBasicAuthentication(final URLConnection connection) {
        // The exact, case-sensitive user "anonymous" sends no Authorization header.
        if (!user.equals("anonymous")) {
            if (client.getDebug()) {
                client.getOut().println("Using basic authentication.");
            }
            final String basic = user + ":" + password;
            // Example: user "u", password "p" gives "u:p", encoded as "dTpw", sent as "Basic
            // dTpw".
            final String encoding = new String(Base64.encodeBase64(basic.getBytes()));
            connection.setRequestProperty("Authorization", "Basic " + encoding);
        }
    }

}
