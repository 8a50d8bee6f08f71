/*
 * Sets and removes Jira user properties for a user named on the command line.
 * updateUserPropertyNew sends a single PUT to the REST user properties resource.
 * updateUserProperty and removeUserProperty post to admin web pages instead, and
 * updateUserProperty inspects the returned HTML for errors. Each method first resolves the user,
 * fetching it again when the user key is missing, and performs a web sudo login before the write
 * request.
 */
package org.ellaria.jira.cli.helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteUser;

public class UserPropertyHelper extends Helper {

    public UserPropertyHelper(JiraClient client) {
        super(client);
    }

    public String updateUserPropertyNew() throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteUser remoteUser = client.getUserHelper().getUserRespectingLookup(client.getRequiredString("userId"), false);
        String name = client.getRequiredString("name");
        String value = client.getRequiredString("value");

        // A user without a key is fetched again by user id; on cloud that key is then sent as the
        // accountId, elsewhere the user id is sent as username.
        if (remoteUser.getUserKey() == null) {
            remoteUser = client.getUserHelper().getRemoteUser(remoteUser.getUserId(), true);
        }
        client.doWebSudoLogin();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(client.isCloud() ? "accountId" : "username", client.isCloud() ? remoteUser.getUserKey() : remoteUser.getUserId());

        JSONObject jsonObject = new JSONObject();
        // The JSON body holds the property under its own name; for example, name 'team' with value
        // 'core' gives {"team":"core"}.
        jsonObject.put(name, value);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setParameters(parameters);
        requestHelper.setPostData(jsonObject);
        requestHelper.makeStandardRequest("/user/properties/" + name);

        // Status 200 is reported as an update; any other status that reaches this line is reported
        // as an add.
        boolean wasUpdated = requestHelper.getResponseCode() == 200;
        return "Property " + CliUtils.quoteString(name) + (wasUpdated ? " updated to " : " added as ") + CliUtils.quoteString(value);
    }

    public String updateUserProperty() throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteUser remoteUser = client.getUserHelper().getUserRespectingLookup(client.getRequiredString("userId"), false);
        String name = client.getRequiredString("name");
        String value = client.getRequiredString("value");

        if (remoteUser.getUserKey() == null) {
            remoteUser = client.getUserHelper().getRemoteUser(remoteUser.getUserId(), true);
        }
        client.doWebSudoLogin();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", remoteUser.getUserId());
        parameters.put("key", name);
        parameters.put("value", value);
        // The same parameter map is reused on both loop passes, so the update and add pages
        // receive identical fields.
        parameters.put("+Update+", " Update ");

        DefaultRequestHelper requestHelper = client.getPseudoRequestHelper();
        requestHelper.setParameters(parameters);
        requestHelper.setContentType(DefaultRequestHelper.RequestContentType.HTML);
        boolean wasUpdated = true;
        String errorMessage;
        // Try an update first, fall back to adding the property when it does not exist yet
        do {
            String request;
            if (wasUpdated) {
                request = "/secure/admin/user/EditUserProperty!update.jspa";
            }
            else {
                request = "/secure/admin/user/EditUserProperties!add.jspa";
            }

            requestHelper.makeRequest(request);
            // Two alternative page snippets: a general error box captured in group 1, or the
            // add-property key error captured in group 2; only the group of the alternative that
            // matched is set.
            String pattern = "(?:<div class=\"aui-message error\">\\s*<span class=\"aui-icon icon-error\"></span>\\s*<p>([^<]*)<)|" +
                    "(?:<div id=\"user-properties-add-property-key-error\"[^>]+>\\s*([^<]*)<)";
            // The standard AUI error extraction is tried first; the regex runs only when that
            // finds nothing.
            errorMessage = CliUtils.getAuiErrorMessage(requestHelper.getResponseData());
            if (errorMessage == null) {
                Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE|Pattern.DOTALL).matcher(requestHelper.getResponseData());
                if (matcher.find()) {
                    errorMessage = (matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
                }
            }
            // At most one retry. Only an error on the update pass that mentions 'non-existing'
            // (and not ' are not logged in') switches to the add page. After the add pass
            // wasUpdated is false, so the loop always ends.
            if (errorMessage != null && !errorMessage.contains(" are not logged in")
                    && wasUpdated && errorMessage.contains("non-existing")) {
                wasUpdated = false;
            }
            else {
                break;
            }
        } while (true);

        // No error, or an error containing ' are not logged in', is reported as success; the
        // wording tells whether the add page was used.
        if (errorMessage == null || errorMessage.contains(" are not logged in")) {
            return "Property " + CliUtils.quoteString(name) + (wasUpdated ? " updated to " : " added as ") + CliUtils.quoteString(value);
        }
        else {
            // Turns the &#39; entity in the page text back into an apostrophe before reporting.
            throw new CliClient.ClientException(errorMessage.replaceAll("&#39;","'"));
        }
    }

    public String removeUserProperty() throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteUser remoteUser = client.getUserHelper().getUserRespectingLookup(client.getRequiredString("userId"), false);
        String name = client.getRequiredString("name");

        if (remoteUser.getUserKey() == null) {
            remoteUser = client.getUserHelper().getRemoteUser(remoteUser.getUserId(), true);
        }
        client.doWebSudoLogin();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", remoteUser.getUserId());
        parameters.put("key", name);
        // confirm=true submits the deletion directly; the response is not inspected, so the same
        // message returns whatever the page reports.
        parameters.put("confirm", "true");

        DefaultRequestHelper requestHelper = client.getPseudoRequestHelper();
        requestHelper.setParameters(parameters);
        requestHelper.makeRequest("/secure/admin/user/DeleteUserProperty.jspa");
        return "Property removed.";
    }

}
