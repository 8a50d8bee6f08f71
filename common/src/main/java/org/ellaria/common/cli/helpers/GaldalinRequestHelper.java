package org.ellaria.common.cli.helpers;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.ServerInfo;
import org.json.simple.JSONObject;

/**
 * Talks to the vendor connector app on the server, which describes the server and answers for the
 * licence of the client's app, and keeps the server information of the client.
 */
public class GaldalinRequestHelper {
    /** Where the connector's resources are on the server. */
    public static final String CONNECTOR_SERVICE = "/rest/galdalin/1.0";

    protected DefaultRemoteClient client;
    protected ServerInfo serverInfo = null;

    public GaldalinRequestHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public boolean isServerInfoAvailable() {
        return serverInfo != null;
    }

    /**
     * The server's description from the connector, with the licence status and message of the
     * client's app. Without a connector, LicenseValidationNotAvailableException.
     */
    public ServerInfo getServerInfo() throws DefaultRemoteClient.LicenseValidationNotAvailableException,
            CliClient.RemoteResourceNotFoundException, ClientException, RemoteRestException {
        if (serverInfo != null) {
            return serverInfo;
        }
        org.ellaria.common.cli.requesthelpers.DefaultRequestHelper helper = client.getRequestHelper("");
        long responseTime = System.currentTimeMillis();
        try {
            helper.makeRequest(CONNECTOR_SERVICE + "/serverInfo");
        } catch (CliClient.RemoteResourceNotFoundException exception) {
            // The client keeps the server information it can get without the connector, so a
            // caller that does not fall back still has it.
            client.getServerInfoAlternate();
            throw new DefaultRemoteClient.LicenseValidationNotAvailableException("The connector is not available on " + client.getServer() + ".");
        }
        responseTime = System.currentTimeMillis() - responseTime;
        JSONObject json = client.getJsonWithVerboseLogging(helper.getResponseData());
        ServerInfo info = new ServerInfo();
        info.setProduct(JsonUtils.getString(json, "product"));
        info.setTitle(JsonUtils.getString(json, "title"));
        info.setBaseUrl(JsonUtils.getString(json, "baseUrl"));
        info.setVersion(JsonUtils.getString(json, "version"));
        info.setBuild(JsonUtils.getString(json, "build"));
        info.setBuildDate(JsonUtils.getCalendar(json, "buildDate"));
        info.setTime(JsonUtils.getCalendar(json, "serverTime"));
        info.setCloud(JsonUtils.getBoolean(json, "cloud"));
        info.setConnectorAvailable(true);
        info.setResponseTime(responseTime);
        helper.makeRequest(CONNECTOR_SERVICE + "/license/" + CliUtils.encode(client.getAppKey()));
        JSONObject license = client.getJsonWithVerboseLogging(helper.getResponseData());
        info.setLicenseStatus(JsonUtils.getBoolean(license, "valid"));
        info.setLicenseMessage(JsonUtils.getString(license, "message"));
        serverInfo = info;
        return info;
    }

    /** Detailed server information, through the standard finish. */
    public String getServerInfoWithFormat() throws ClientException, RemoteRestException {
        if (serverInfo == null) {
            serverInfo = client.getRemoteServerInfo();
        }
        StringBuilder builder = new StringBuilder();
        serverInfo.appendFormattedOutput(builder);
        return client.standardFinishNew("", builder);
    }
}
