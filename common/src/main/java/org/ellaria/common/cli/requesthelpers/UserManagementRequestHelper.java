/*
 * Fetches one cloud user by account id and wraps the JSON answer in a RemoteUserCloud.
 */
package org.ellaria.common.cli.requesthelpers;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.objects.RemoteUserCloud;

/**
 * Reads the managed profile of a cloud user's account.
 */
public class UserManagementRequestHelper extends DefaultRequestHelper {

    public UserManagementRequestHelper(DefaultRemoteClient client) {
        // An empty service adds nothing before the path, so getUser gives the full /rest/api/2
        // path itself.
        super(client, "");
    }

    public RemoteUserCloud getUser(String accountId) throws RemoteRestException, ClientException {
        // The query is part of the path, so any parameters set on the helper are joined to it with
        // "&".
        makeRequest("/rest/api/2/user?accountId=" + CliUtils.encode(accountId));
        return new RemoteUserCloud(getResponseJson());
    }
}
