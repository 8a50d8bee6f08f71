package com.galdalin.tempo.cli;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.stubs.OtherProductClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the Tempo client that the Jira client loads by name: with only what the Jira client
 * calls, it turns an account name or key into its id and back through the Tempo account resources
 * of the Jira server it is pointed at. It has no actions of its own.
 */
public class TempoClient extends OtherProductClient {

    public TempoClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "tempo";
    }

    protected JSONArray accounts() throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getRequestHelper("/rest/tempo-accounts/1");
        helper.makeRequest("/account");
        return JsonUtils.getJsonArray(helper.getResponseData());
    }

    @Override
    public String convertTempoAccountNameToId(String name) throws ClientException, RemoteRestException {
        for (Object entry : accounts()) {
            JSONObject account = (JSONObject) entry;
            if (name.equalsIgnoreCase(JsonUtils.getString(account, "name")) || name.equalsIgnoreCase(JsonUtils.getString(account, "key"))
                    || name.equals(JsonUtils.getString(account, "id"))) {
                return JsonUtils.getString(account, "id");
            }
        }
        throw new NotDefinedException("Account " + CliUtils.quoteString(name) + " not found.");
    }

    @Override
    public String convertTempoAccountId(String id) throws ClientException, RemoteRestException {
        for (Object entry : accounts()) {
            if (id.equals(JsonUtils.getString((JSONObject) entry, "id"))) {
                return JsonUtils.getString((JSONObject) entry, "name");
            }
        }
        return id;
    }
}
