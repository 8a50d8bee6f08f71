/*
 * Manages a project's shortcuts through a REST resource at /project/<key>/shortcut: it adds them
 * with POST, lists them with GET, removes them with DELETE, and runs a file of action lines once
 * per shortcut. Each public entry point first turns the user's project text into a RemoteProject
 * through the project helper and builds the request path from its key. Every call goes through the
 * client's shortcut remote helper, and the response is read from that helper right after the
 * request. Lookups by name or id and the "@all" removal fetch the whole list first and then pick
 * from it.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteShortcut;

public class ShortcutHelper extends JiraHelper {

    public ShortcutHelper(JiraClient client) {
        super(client);
    }

    /**
     * Posts the name and url with icon and type sent as empty strings, then builds a
     * RemoteShortcut from the response JSON, so the returned message shows the name and id as the
     * server recorded them.
     */
    public String addShortcut(String projectSpecified, String name, String url)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(projectSpecified);
        String request = "/project/" + remoteProject.getKey() + "/shortcut";
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("name", name);
        json.put("icon", "");
        json.put("type", "");
        client.getShortcutRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST,
                        DefaultRemoteHelper.RequestContentType.JSON,
                        client.getShortcutRemoteHelper().getStandardRequest(request),
                        "",
                        json.toString());
        // Reads the body of the POST just sent; the shortcut object is built from it rather than
        // from the local arguments.
        JSONObject responseJson = client.getShortcutRemoteHelper().getResponseJson();
        RemoteShortcut shortcut = new RemoteShortcut(remoteProject.getKey(), responseJson);
        return "Shortcut " + CliUtils.quoteString(shortcut.getName()) + " added with id " +
                shortcut.getIdString() + ".";
    }

    public String removeShortcut(String projectSpecified,
                                 String shortcutName,
                                 Long shortcutId,
                                 boolean doContinue)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        String out = null;
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(projectSpecified);

        if ("@all".equalsIgnoreCase(shortcutName)) {
            // Integer.MAX_VALUE and a null pattern mean no limit and no filter, so every shortcut
            // of the project is removed.
            List<RemoteShortcut> shortcuts = getShortcutList(remoteProject, Integer.MAX_VALUE, null);
            for (RemoteShortcut shortcut : shortcuts) {
                out = removeShortcut(remoteProject, shortcut);
                client.getOut().println(out);
            }
            // Replaces the last per-shortcut message with a total; a project with 3 shortcuts
            // gives "3 shortcuts removed.", and an empty one gives "0 shortcuts removed." without
            // any DELETE.
            out = shortcuts.size() + " shortcuts removed.";

        } else {
            RemoteShortcut shortcut = getShortcut(remoteProject, shortcutName, shortcutId, !doContinue);
            if (shortcut == null) {
                out = "Shortcut " + CliUtils.quoteString(shortcutName) + " was not found. Ignore.";
            } else {
                out = removeShortcut(remoteProject, shortcut);
            }
        }
        return out;
    }

    /**
     * Deletes by numeric id in the path, so two shortcuts sharing a name are still removed one at
     * a time.
     */
    public String removeShortcut(RemoteProject remoteProject, RemoteShortcut shortcut)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        String request = "/project/" + remoteProject.getKey() + "/shortcut/" + shortcut.getId();

        client.getShortcutRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.DELETE,
                        DefaultRemoteHelper.RequestContentType.JSON,
                        client.getShortcutRemoteHelper().getStandardRequest(request),
                        "",
                        null);
        return "Shortcut " + CliUtils.quoteString(shortcut.getName()) + " removed.";
    }

    /**
     * Formats a single shortcut; the lookup is asked to throw when nothing matches, so shortcut is
     * never null when formatted.
     */
    public String getShortcut(String projectSpecified, String shortcutName, Long shortcutId)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(projectSpecified);
        RemoteShortcut shortcut = getShortcut(remoteProject, shortcutName, shortcutId, true);
        return client.standardFinishNew("Shortcut information", shortcut.getFormattedOutput());
    }

    /**
     * Callers must supply a name or an id. When the name is null, the id is turned into its
     * decimal text and matched by findByNameOrId in the same way. Each call issues one GET for the
     * full list.
     */
    public RemoteShortcut getShortcut(RemoteProject remoteProject,
                                      String shortcutName,
                                      Long shortcutId,
                                      boolean throwExceptionNotFound)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        if (shortcutName == null) {
            shortcutName = Long.toString(shortcutId);
        }

        RemoteShortcut shortcut = (RemoteShortcut) RemoteShortcut.findByNameOrId(shortcutName, getShortcutList(remoteProject, Integer.MAX_VALUE, null));
        // With throwExceptionNotFound false, a miss returns null, and callers must handle that.
        if (shortcut == null && throwExceptionNotFound) {
            throw new CliClient.ClientException("Shortcut " + CliUtils.quoteString(shortcutName) + " was not found.");
        }
        return shortcut;
    }

    /**
     * Produces the list as CSV. The header row is left out when appending to an existing file, so
     * that file keeps a single header.
     */
    public String getShortcutList(String projectSpecified, int max, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(projectSpecified);
        List<RemoteShortcut> shortcuts = getShortcutList(remoteProject, max, pattern);

        StringBuilder out = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteShortcut.appendCsvHeader(out);
            out.append("\n");
        }
        if (shortcuts.size() > 0) {
            for (RemoteShortcut shortcut : shortcuts) {
                shortcut.appendCsv(out);
                out.append("\n");
            }
        }

        String message = shortcuts.size() + " shortcuts in list";
        // The count > 0 flag tells standardFinishNew whether there are rows to emit.
        return client.standardFinishNew(message, shortcuts.size() > 0, out);
    }

    /**
     * Builds RemoteShortcut objects from the JSON array returned for the project, skipping any
     * element that is not a JSON object. A pattern must match the whole name or the whole url,
     * because matches() is used rather than find().
     */
    protected List<RemoteShortcut> getShortcutList(RemoteProject remoteProject, int max, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        String request = "/project/" + remoteProject.getKey() + "/shortcut";

        client.getShortcutRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET,
                        DefaultRemoteHelper.RequestContentType.JSON,
                        client.getShortcutRemoteHelper().getStandardRequest(request),
                        "",
                        null);
        List<RemoteShortcut> shortcuts = new ArrayList<RemoteShortcut>();
        for (Object obj : client.getShortcutRemoteHelper().getResponseJsonArray()) {
            if (!(obj instanceof JSONObject)) continue;
            RemoteShortcut shortcut = new RemoteShortcut(remoteProject.getKey(), (JSONObject) obj);
            if (pattern == null ||
                    pattern.matcher(shortcut.getName()).matches() ||
                    pattern.matcher(shortcut.getUrl()).matches()) {
                shortcuts.add(shortcut);
            }
            // max counts kept shortcuts, and the check runs after each element. With max 2, the
            // loop stops once a second match is added. With max 0, it stops after the first
            // element and returns at most that one, if it matched.
            if (shortcuts.size() >= max) break;
        }
        return shortcuts;
    }


    /**
     * Reads the action file once, then for each listed shortcut sets the replacement variables
     * shortcut and shortcutId and runs every action line with them. Good and bad results are
     * tallied for the completion message.
     */
    public String runFromShortcutList(String projectSpecified, int max, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        TrackingCounts tracking = new TrackingCounts();

        String fileContents = "";
        String fileName = client.getFileParameter();
        // With no file, fileContents stays "" and split yields one empty line; isActionLine is
        // told whether a file is absent.
        boolean usingFile = !fileName.equals("");

        if (usingFile) {
            fileContents = client.getFileAsString(fileName, client.getString("encoding"));
        }
        String[] lines = fileContents.split("\n");

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean doContinue = client.getJsapResult().userSpecified("continue");

        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(projectSpecified);
        List<RemoteShortcut> shortcuts = getShortcutList(remoteProject, max, pattern);
        for (RemoteShortcut shortcut : shortcuts) {

            // Failures are checked only before each shortcut, so the remaining lines for the
            // current shortcut still run after a bad one; without continue, later shortcuts are
            // skipped.
            if (!tracking.noBad() && !doContinue) break;

            client.getReplaceMap().put("shortcut", shortcut.getName());
            client.getReplaceMap().put("shortcutId", shortcut.getIdString());

            for (String line : lines) {

                // Replacement runs before the action-line test and again after
                // updateLineWithCommon, so variables in the updated line are substituted too.
                line = line.trim();
                line = client.findReplace(line);

                if (client.isActionLine(line, quiet, !usingFile)) {
                    line = client.updateLineWithCommon(line);
                    line = client.findReplace(line);

                    if (client.doSingleRunLine(line, quiet, simulate)) {
                        tracking.addGood();
                    } else {
                        tracking.addBad();
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(tracking, quiet);
    }
}
