/*
 * Sends group and group membership requests through a request helper that the client gives with an
 * empty service prefix, and turns the outcome into a one-line message. The server may report that
 * a group or member already exists, or that a group is missing. Those errors become plain messages
 * only when continue is on; otherwise the exception is rethrown unchanged.
 */
package org.ellaria.common.cli.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.json.simple.JSONObject;

/**
 * Group requests that products with the standard REST API share.
 */
public class SharedHelper {
    protected final DefaultRemoteClient client;

    public SharedHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    protected DefaultRequestHelper getHelper() {
        return client.getRequestHelper("");
    }

    @SuppressWarnings("unchecked")
    public String addGroup(String group, boolean preserveCase, boolean doContinue) throws ClientException, RemoteRestException {
        // Names are lower-cased unless case is preserved, so Admins is sent and reported as
        // admins.
        String name = preserveCase ? group : group.toLowerCase();
        DefaultRequestHelper helper = getHelper();
        JSONObject json = new JSONObject();
        json.put("name", name);
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        try {
            helper.makeStandardRequest("group");
        } catch (CliClient.RemoteInvalidRequestException exception) {
            // The response text is checked only when continue is on. Any other invalid request, or
            // any invalid request with continue off, is rethrown.
            if (doContinue && helper.getResponseData().contains("already exists")) {
                return "Group " + CliUtils.quoteString(name) + " already exists.";
            }
            throw exception;
        }
        return "Group " + CliUtils.quoteString(name) + " added.";
    }

    /** Removes the group; its issues and permissions move to the default group when one is given. */
    public String removeGroup(String group, String defaultGroup, boolean doContinue) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getHelper();
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("groupname", group);
        // swapGroup is sent only for a default group that is neither null nor empty. LinkedHashMap
        // keeps groupname first in the parameters.
        if (defaultGroup != null && !defaultGroup.equals("")) {
            parameters.put("swapGroup", defaultGroup);
        }
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.setParameters(parameters);
        try {
            helper.makeStandardRequest("group");
        } catch (CliClient.RemoteResourceNotFoundException exception) {
            if (doContinue) {
                return "Group " + CliUtils.quoteString(group) + " not found.";
            }
            throw exception;
        }
        return "Group " + CliUtils.quoteString(group) + " removed.";
    }

    /** Adds a user, by name or (on cloud) account id, to the group. */
    @SuppressWarnings("unchecked")
    public String addUserToGroup(String user, String group, boolean cloud, boolean doContinue) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getHelper();
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("groupname", group);
        JSONObject json = new JSONObject();
        // Cloud servers identify the user by accountId and others by name, with the same user
        // value in either key.
        json.put(cloud ? "accountId" : "name", user);
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.setPostData(json);
        try {
            helper.makeStandardRequest("group/user");
        } catch (CliClient.RemoteInvalidRequestException exception) {
            if (doContinue && helper.getResponseData().contains("already a member")) {
                return "User " + CliUtils.quoteString(user) + " is already a member of group " + CliUtils.quoteString(group) + ".";
            }
            throw exception;
        }
        // A successful add returns null rather than a message.
        return null;
    }
}
