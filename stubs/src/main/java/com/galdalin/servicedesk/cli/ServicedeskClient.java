package com.galdalin.servicedesk.cli;

import java.util.List;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.CrossClientHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.json.simple.JSONObject;

/**
 * Stand-in for the service desk client that the Jira client loads by name: with only what the Jira
 * client calls, it finds an organization by name through the service desk resources of the Jira
 * server it is pointed at. It has no actions of its own.
 */
public class ServicedeskClient extends DefaultRemoteClient implements CrossClientHelper {

    public ServicedeskClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "servicedesk";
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

    @Override
    public Long convertOrganizationNameToId(String name) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getRequestHelper("/rest/servicedeskapi");
        helper.makeRequest("/organization");
        for (Object entry : JsonUtils.getJsonArray(helper.getResponseJson(), "values")) {
            if (name.equalsIgnoreCase(JsonUtils.getString((JSONObject) entry, "name")) || name.equals(JsonUtils.getString((JSONObject) entry, "id"))) {
                return JsonUtils.getLong((JSONObject) entry, "id");
            }
        }
        throw new NotDefinedException("Organization " + CliUtils.quoteString(name) + " not found.");
    }
}
