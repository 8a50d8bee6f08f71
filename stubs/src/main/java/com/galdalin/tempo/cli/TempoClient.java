package com.galdalin.tempo.cli;

import java.util.List;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.CrossClientHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the Tempo client that the Jira client loads by name: with only what the Jira client
 * calls, it turns an account name or key into its id and back through the Tempo account resources
 * of the Jira server it is pointed at. It has no actions of its own.
 */
public class TempoClient extends DefaultRemoteClient implements CrossClientHelper {

    public TempoClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "tempo";
    }

    @Override
    public CrossClientHelper getCrossClientHelper() {
        return this;
    }

    @Override
    public boolean isValidAction(String action) {
        return false;
    }

    @Override
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        throw new InvalidActionClientException(getActionNotFoundMessage(action));
    }

    @Override
    protected void addActionHelp(List<ActionHelp> list) {
    }

    @Override
    protected ActionHelp getActionHelp(String action) {
        return null;
    }

    @Override
    protected String getDefaultDbTableKeys(String action) {
        return "";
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
