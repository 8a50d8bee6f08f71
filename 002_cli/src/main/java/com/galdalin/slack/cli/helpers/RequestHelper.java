package com.galdalin.slack.cli.helpers;

import com.galdalin.slack.cli.SlackClient;

import java.net.URLConnection;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;

/**
 * Overridden request helper for the Slack client
 */
public class RequestHelper extends DefaultRequestHelper {
    /**
     * Attempt count past which a rate-limited request is no longer retried, even with autoWait
     * set.
     */
    protected static int MAX_COUNT = 25;
 
    protected SlackClient client;
     /**
     * Constructor
     */
    public RequestHelper(SlackClient client) {
        super(client);
        this.client = client;
        setUseAuthorization(true);
    }

    // no basic authentication, using tokens instead
    public void setBasicAuthentication(URLConnection connection) {
    }

    // add in a bearer token for most operations
    @Override
    public void setConnectionProperties(URLConnection connection,
                                        boolean useAuthorization)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // An empty token adds no Authorization header, so the request goes out without a bearer
        // token.
        String token = client.getString("token");
        if (!token.equals("") && useAuthorization)
            connection.setRequestProperty("Authorization", "Bearer " + token);

        // The bearer header is set before the base class adds its own properties.
        super.setConnectionProperties(connection, useAuthorization);
    }

    /**
     * Override the making of the URL request to detect specific failure recovery modes. Slack throws exceptions
     * but doesn't always provide the best information. You find out much more inspecting the ok field
     * @param url a relative value not including the host name information
     * @see DefaultRequestHelper#makeUrlRequest(String)
     */
    @Override
    public void makeUrlRequest(String url) throws CliClient.ClientException, CliClient.RemoteRestException {
        boolean success = false;
        int count = 0;
        int waitTime = 1000;

        while (!success) {
            // see if we are past the wait count, and handle it
            try {
                super.makeUrlRequest(url);
                // Success is marked before the ok check, so an ok:false reply throws and is never
                // retried.
                success = true;

                // check the ok response
                JSONObject json = getResponseJson();

                if (!JsonUtils.getBoolean(json, "ok")) {
                    String errorCode = JsonUtils.getString(json, "error");
                    throw new CliClient.RemoteRestException("Error code is " + errorCode + ".");
                }

            } catch (CliClient.RemoteRateLimitException rex) {
                // Without autoWait, the third rate-limited attempt (count 2) fails with advice to
                // the user. With autoWait, the attempt at count 26 rethrows the original
                // exception. The else belongs to the inner if.
                if (count > MAX_COUNT || (!client.doAutoWait() && count > 1))
                    if (!client.doAutoWait())
                        throw new CliClient.ClientException("You have exceeded Slack's rate limit for requests. " +
                                "Either use the *autoWait* parameter to allow the CLI to wait automatically " +
                                "or wait for a few seconds before trying your request again.");
                    else
                        throw rex;

                // The first two retries wait 1 second; from count 2 on, each wait is 5 seconds.
                if (count > 1) {
                    client.getOut().println("Waiting 5 seconds to retry due to rate limit being exceeded.");
                    waitTime = 5000;
                }

                // otherwise, the count isn't exceeded yet
                try {
                    // An interrupt only cuts the wait short, and the loop still retries.
                    Thread.sleep(waitTime);
                } catch (InterruptedException ignored) {

                }
            }
            count++;
        }
    }

}
