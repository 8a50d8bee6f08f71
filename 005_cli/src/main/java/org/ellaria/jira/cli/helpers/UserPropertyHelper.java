/*
 * Sets and removes JIRA user properties by submitting the admin user-property web forms as GET
 * requests through the pseudo remote helper. Each operation first resolves the user id, confirms
 * the user exists and does a web sudo login. Setting a property tries the edit form first and
 * falls back to the add form when the page reports a non-existing property. Errors are found by
 * matching known error markup in the returned HTML.
 */
package org.ellaria.jira.cli.helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.jira.cli.JiraClient;

public class UserPropertyHelper extends JiraHelper {

    public UserPropertyHelper(JiraClient client) {
        super(client);
    }

    public String updateUserProperty() throws CliClient.ClientException, CliClient.RemoteRestException {

        String userIdTry = client.getUserHelper().getUserIdRespectingLookup(client.getRequiredString("userId"), false);
        String name = client.getRequiredString("name");
        String value = client.getRequiredString("value");

        client.getUserHelper().getRemoteUser(userIdTry, true);  // make sure user exists
        client.doWebSudoLogin();

        Map<String, String> formParams = new HashMap<String, String>();
        String request;

        formParams.put("name", userIdTry);
        formParams.put("key", name);
        formParams.put("value", value);
        formParams.put("+Update+", " Update ");

        boolean doUpdate = true;
        // Runs at most twice. A "non-existing" error switches from update to add once; on the add
        // attempt the same error no longer matches that branch and is thrown.
        while (true) {
            request = "/secure/admin/user/" + (doUpdate ? "EditUserProperty!update.jspa" : "EditUserProperties!add.jspa");
            client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET,
                    DefaultRemoteHelper.RequestContentType.HTML,
                    request,
                    formParams,
                    null);

            // Group 1 captures the text of a general error message paragraph, and group 2 the text
            // of the add-form key error; only one is set for a given match.
            String regex = "(?:<div class=\"aui-message error\">\\s*"
                    + "<span class=\"aui-icon icon-error\"></span>\\s*"
                    + "<p>([^<]*)<)|(?:<div id=\"user-properties-add-property-key-error\"[^>]+>\\s*([^<]*)<)";

            Pattern p = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(client.getPseudoRemoteHelper().getResponseData());
            if (m.find()) {
                String matchedError = (m.group(1) != null) ? m.group(1) : m.group(2);
                // A "not logged in" error ends the loop as if the request succeeded, and the
                // method still reports the property as updated or added.
                if (matchedError.contains(" are not logged in")) { // this error is ignored
                    break;
                } else if (doUpdate && matchedError.contains("non-existing")) {
                    doUpdate = false;
                } else {
                    // Turns &#39; entities back into apostrophes so the error message reads
                    // normally.
                    throw new CliClient.ClientException(matchedError.replaceAll("&#39;", "'"));
                }
            } else {
                break;
            }
        }
        // doUpdate is false only when the add form was used, which picks "added as" over "updated
        // to".
        return "Property '" + name + "' " + (doUpdate ? "updated to" : "added as") + " '" + value + "'";
    }

    /**
     * Submits the delete form with confirm=true. The response is not inspected, so "Property
     * removed." is returned whenever the request itself does not throw.
     */
    public String removeUserProperty() throws CliClient.ClientException, CliClient.RemoteRestException {

        String userIdTry = client.getUserHelper().getUserIdRespectingLookup(client.getRequiredString("userId"), false);
        String name = client.getRequiredString("name");

        client.getUserHelper().getRemoteUser(userIdTry, true); // make sure user exists
        client.doWebSudoLogin();

        String request = "/secure/admin/user/DeleteUserProperty.jspa";
        Map<String, String> formParams = new HashMap<String, String>();

        formParams.put("name", userIdTry);
        formParams.put("key", name);
        formParams.put("confirm", "true");

        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET,
                DefaultRemoteHelper.RequestContentType.HTML,
                request,
                formParams,
                null);

        return "Property removed.";
    }

}
