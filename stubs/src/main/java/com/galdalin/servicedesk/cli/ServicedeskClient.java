package com.galdalin.servicedesk.cli;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.stubs.OtherProductClient;
import org.json.simple.JSONObject;

/**
 * Stand-in for the service desk client that the Jira client loads by name: with only what the Jira
 * client calls, it finds an organization by name through the service desk resources of the Jira
 * server it is pointed at. It has no actions of its own.
 */
public class ServicedeskClient extends OtherProductClient {

    public ServicedeskClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "servicedesk";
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
