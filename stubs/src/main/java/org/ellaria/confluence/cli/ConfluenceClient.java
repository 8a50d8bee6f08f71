package org.ellaria.confluence.cli;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.stubs.OtherProductClient;
import org.json.simple.JSONObject;

/**
 * Stand-in for the Confluence client that the Jira client loads by name: with only what the Jira
 * client calls, it finds and creates spaces and describes pages through the Confluence REST
 * resources of the server it is given. It has no actions of its own.
 */
@SuppressWarnings("unchecked")
public class ConfluenceClient extends OtherProductClient {

    public ConfluenceClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "confluence";
    }

    @Override
    public Map<String, String> getConfluenceSpaceInformation(String name) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getRequestHelper("");
        helper.makeRequest("/rest/api/space");
        for (Object entry : JsonUtils.getJsonArray(helper.getResponseJson(), "results")) {
            JSONObject space = (JSONObject) entry;
            if (name.equalsIgnoreCase(JsonUtils.getString(space, "key")) || name.equalsIgnoreCase(JsonUtils.getString(space, "name"))) {
                Map<String, String> information = new LinkedHashMap<String, String>();
                information.put("space", JsonUtils.getString(space, "key"));
                information.put("name", JsonUtils.getString(space, "name"));
                information.put("homePageId", JsonUtils.getString(JsonUtils.getJson(space, "homepage"), "id"));
                information.put("url", getServer() + "/spaces/" + JsonUtils.getString(space, "key"));
                return information;
            }
        }
        throw new NotDefinedException("Space " + CliUtils.quoteString(name) + " not found.");
    }

    @Override
    public String createConfluenceSpace(String key, String name, String description) throws ClientException, RemoteRestException {
        JSONObject plain = new JSONObject();
        plain.put("value", description == null ? "" : description);
        plain.put("representation", "plain");
        JSONObject descriptionJson = new JSONObject();
        descriptionJson.put("plain", plain);
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("name", name);
        json.put("description", descriptionJson);
        DefaultRequestHelper helper = getRequestHelper("");
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeRequest("/rest/api/space");
        return "Space " + CliUtils.quoteString(name) + " created with key " + JsonUtils.getString(helper.getResponseJson(), "key") + ".";
    }

    @Override
    public Map<String, String> getConfluenceContentInformation(long pageId) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getRequestHelper("");
        helper.makeRequest("/rest/api/content/" + pageId + "?expand=space,version");
        JSONObject content = helper.getResponseJson();
        Map<String, String> information = new LinkedHashMap<String, String>();
        information.put("title", JsonUtils.getString(content, "title"));
        information.put("space", JsonUtils.getString(JsonUtils.getJson(content, "space"), "key"));
        information.put("version", JsonUtils.getString(JsonUtils.getJson(content, "version"), "number"));
        information.put("url", getServer() + "/pages/viewpage.action?pageId=" + pageId);
        return information;
    }
}
