package com.galdalin.upm.cli;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.json.simple.JSONObject;

/**
 * Stand-in for the app manager client's app helper: installs an app from a URL or a file, describes
 * an installed app and reads an app's licence, through the app manager's REST resources under
 * /rest/plugins/1.0.
 */
public class AddonHelper {
    public static final String SERVICE = "/rest/plugins/1.0";

    protected final UpmClient client;

    public AddonHelper(UpmClient client) {
        this.client = client;
    }

    protected DefaultRequestHelper getHelper() {
        return client.getRequestHelper(SERVICE);
    }

    /**
     * Installs the app from the URL, or else the file, and waits for the install to end when
     * asked.
     */
    @SuppressWarnings("unchecked")
    public String installAddon(String url, String file, String appKey, String version, boolean wait) throws ClientException, RemoteRestException {
        if (StringUtils.isBlank(url) && StringUtils.isBlank(file)) {
            throw new CliClient.ParameterClientException("Missing required parameter: url or file.");
        }
        DefaultRequestHelper tokenHelper = getHelper();
        tokenHelper.makeRequest("/");
        String token = JsonUtils.getString(tokenHelper.getResponseJson(), "upmToken");
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("token", token);
        DefaultRequestHelper helper = getHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        JSONObject json = new JSONObject();
        if (StringUtils.isNotBlank(url)) {
            json.put("pluginUri", url);
        } else {
            File source = new File(file);
            FileUtilities.verifyFileExist(source);
            json.put("pluginName", source.getName());
            json.put("pluginData", java.util.Base64.getEncoder().encodeToString(FileUtilities.getFileAsBytes(source)));
        }
        helper.setPostData(json);
        helper.makeRequest("/?token=" + CliUtils.encode(token));
        JSONObject task = helper.getResponseJson();
        for (int count = 0; wait && !JsonUtils.getBoolean(task, "done") && count < 30; count++) {
            CliUtils.sleep(200);
            DefaultRequestHelper poll = client.getRequestHelper("");
            poll.makeUrlRequest(JsonUtils.getString(task, "self"));
            task = poll.getResponseJson();
        }
        if (StringUtils.isNotBlank(JsonUtils.getString(task, "error"))) {
            throw new ClientException("App not installed. " + JsonUtils.getString(task, "error"));
        }
        String key = JsonUtils.getString(task, "key");
        client.getReplaceMap().put("app", key);
        return "App " + UpmClient.quote(key) + " installed" + (JsonUtils.getBoolean(task, "done") ? "." : ". The install is still running.");
    }

    /** Key, name, version, enabled and licence of the installed app. */
    public String getAddon(String appKey) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getHelper();
        try {
            helper.makeRequest("/" + CliUtils.encode(appKey) + "-key");
        } catch (CliClient.RemoteResourceNotFoundException exception) {
            throw new ClientException("App " + UpmClient.quote(appKey) + " not found.");
        }
        JSONObject json = helper.getResponseJson();
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Key", JsonUtils.getString(json, "key"));
        PrettyUtils.appendLine(builder, "Name", JsonUtils.getString(json, "name"));
        PrettyUtils.appendLine(builder, "Version", JsonUtils.getString(json, "version"));
        PrettyUtils.appendLine(builder, "Enabled", CliUtils.getYesNo(JsonUtils.getBoolean(json, "enabled")));
        PrettyUtils.appendLine(builder, "License", getCloudLicenseMessage(appKey, false));
        return client.standardFinishNew("App " + UpmClient.quote(appKey), builder);
    }

    /**
     * The app's licence as a message: "Valid license..." for a valid one, otherwise why it is not
     * valid. Errors become part of the message.
     */
    public String getCloudLicenseMessage(String appKey, boolean testing) {
        try {
            DefaultRequestHelper helper = getHelper();
            helper.makeRequest("/" + CliUtils.encode(appKey) + "-key/license");
            JSONObject json = helper.getResponseJson();
            if (JsonUtils.getBoolean(json, "valid")) {
                return "Valid license for " + appKey + ".";
            }
            return "Invalid license for " + appKey + ": " + JsonUtils.getString(json, "error") + ".";
        } catch (ClientException | RemoteRestException exception) {
            return "License for " + appKey + " not available. " + exception.getMessage();
        }
    }
}
