package org.ellaria.common.cli.helpers;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.ServerInfo;

/**
 * Keeps the server information of a client and formats it in detail.
 */
public class GaldalinRequestHelper {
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
