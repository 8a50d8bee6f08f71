package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteShortcut;
import org.ellaria.jira.cli.helpers.ShortcutRequestHelper;

/**
 * Manages project shortcuts. Each public operation first resolves the project and then uses its
 * key in the request path.
 */
public class ShortcutHelper extends Helper {


    /**
     * Creates helper for shortcuts.
     * @param client client
     */
    public ShortcutHelper(JiraClient client) {
        super(client);
    }
    
    
    /**
     * Instantiates a request helper dedicated to shortcuts.
     * @return request helper with correct base url.
     */
    public ShortcutRequestHelper getShortcutRequestHelper() {
        // A new helper is created on each call, so the request type and post data set for one
        // request do not carry over to the next.
        return new ShortcutRequestHelper(client);
    }

    /**
     * Adds a new shortcut to a project.
     * @param project project
     * @param shortcutName shortcut name
     * @param shortcutUrl url for specific shortcut
     * @return completion message
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String addShortcut(String project, String shortcutName,
            String shortcutUrl) throws ClientException, RemoteRestException {
        
        RemoteProject rp = client.getProjectHelper().getRemoteProject(project);
        
        
        JSONObject obj = new JSONObject();
        obj.put("url", shortcutUrl);
        obj.put("name", shortcutName);
        // Icon and type are always sent as empty strings.
        obj.put("icon", "");
        obj.put("type", "");
        
        DefaultRequestHelper helper = getShortcutRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(obj);
        helper.makeStandardRequest("/project/" + rp.getKey() + "/shortcut");
        JSONObject json = helper.getResponseJson();
        
        RemoteShortcut newShortcut = new RemoteShortcut(rp.getKey(), json);
        
        return "Shortcut " + CliUtils.quoteString(newShortcut.getName()) 
            + " added with id " + newShortcut.getIdString() + ".";
    }

    /**
     * Removes a shortcut.
     * @param project project
     * @param shortcutName shortcut identifier
     * @param shortcutId shortcut identifier
     * @param ignoreNotFound indicate if delete error for a shortcut that is
     * not found should be ignored
     * @return completion message
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String removeShortcut(String project, String shortcutName, 
            Long shortcutId, boolean ignoreNotFound) 
            throws ClientException, RemoteRestException {
        
        RemoteProject rp = client.getProjectHelper().getRemoteProject(project);
        
        String completionMessage;
        
        // "@all" (any case) removes every shortcut of the project and prints one message per
        // removal. A failed removal throws and stops the remaining ones.
        if ("@all".equalsIgnoreCase(shortcutName)) {
            List<RemoteShortcut> shortcuts = getShortcutList(rp, Integer.MAX_VALUE, null);
            for (RemoteShortcut s : shortcuts) {
                String msg = removeShortcut(rp, s);
                client.getOut().println(msg);
            }
            completionMessage = shortcuts.size() + " shortcuts removed.";
        }
        else {
        
            // When not-found is ignored, the lookup returns null instead of throwing.
            RemoteShortcut found = getShortcut(rp, shortcutName, shortcutId, 
                    !ignoreNotFound);
            
            completionMessage = found == null ? 
                    "Shortcut " + CliUtils.quoteString(shortcutName) + 
                        " was not found. Ignore." : 
                    removeShortcut(rp, found);
        }
        return completionMessage;
    }
    
    /**
     * REST request removing the given shortcut.
     * @param project project
     * @param shortcut shortcut object
     * @return completion message
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String removeShortcut(RemoteProject project, RemoteShortcut shortcut) 
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getShortcutRequestHelper();
        helper.setRequestType(RequestType.DELETE);
        helper.makeStandardRequest("/project/" + project.getKey() + "/shortcut/" + 
                shortcut.getId());
        
        return "Shortcut " + CliUtils.quoteString(shortcut.getName()) 
                + " removed.";
    }

    /**
     * Retrieves and displays details for a shortcut.
     * @param project project
     * @param shortcutName shortcut identifier
     * @param shortcutId shortcut identifier
     * @return details
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String getShortcut(String project, String shortcutName,
            Long shortcutId) throws ClientException, RemoteRestException {

        RemoteProject rp = client.getProjectHelper().getRemoteProject(project);
        RemoteShortcut found = getShortcut(
                rp, shortcutName, shortcutId, true
        );
        
        return client.standardFinishNew("Shortcut information", 
                found.getFormattedOutput());
        
    }

    /**
     * Find specific shortcut
     * @param rp project
     * @param shortcutName shortcut name
     * @param shortcutId id
     * @param throwError indicates if an exception should be thrown when
     * a shortcut is not found
     * @return shortcut
     * @throws ClientException on error
     * @throws RemoteRestException on remote errors
     */
    public RemoteShortcut getShortcut(
            RemoteProject rp, 
            String shortcutName, 
            Long shortcutId,
            boolean throwError
    ) throws ClientException, RemoteRestException {
        // Without a name, the id is used as the search text, for example 42 becomes "42". In that
        // case shortcutId must not be null.
        if (shortcutName == null) {
            shortcutName = Long.toString(shortcutId.longValue());
        }
        
        // The whole list is fetched and matched locally, so each lookup costs one list request.
        List<RemoteShortcut> shortcuts = getShortcutList(rp, Integer.MAX_VALUE, null);
        
        RemoteShortcut found = (RemoteShortcut) RemoteShortcut.findByNameOrIdIgnoreCase(
                shortcutName, shortcuts
        );
        
        if (found == null && throwError) {
            throw new ClientException("Shortcut " + CliUtils.quoteString(shortcutName) 
            + " was not found.");
        }
        return found;
    }

    /**
     * Get a shortcut list.
     * @param project key
     * @param limit limit output
     * @param r regular expression
     * @return list output
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String getShortcutList(String project, int limit, Pattern r) 
            throws ClientException, RemoteRestException {
        
        RemoteProject rp = client.getProjectHelper().getRemoteProject(project);
        
        List<RemoteShortcut> shortcuts = getShortcutList(rp, limit, r);
        
        StringBuilder b = new StringBuilder();
        // The CSV header is left out when appending to an existing file.
        if (!client.isExistingFileWithAppend()) {
            RemoteShortcut.appendCsvHeader(b);
            b.append("\n");
        }
        
        if (shortcuts.size() > 0) {
            for (RemoteShortcut s : shortcuts) {
                s.appendCsv(b);
                b.append("\n");
            }
        }
        
        String completionMessage = shortcuts.size() + " shortcuts in list";
        return client.standardFinishNew(completionMessage, shortcuts.size() > 0, b);
    }

    /**
     * Gets shortcuts for the given project
     * @param project project
     * @param limit limit
     * @param r pattern
     * @return list of shortcuts
     * @throws ClientException on error 
     * @throws RemoteRestException on remote error
     */
    protected List<RemoteShortcut> getShortcutList(RemoteProject project, int limit, 
            Pattern r) throws ClientException, RemoteRestException {
        
        DefaultRequestHelper helper = getShortcutRequestHelper();
        helper.makeStandardRequest("/project/" + project.getKey() + "/shortcut");
        
        List<RemoteShortcut> shortcuts = new ArrayList<RemoteShortcut>();
        
        for (Object object : helper.getResponseJsonArray()) {
            if (!(object instanceof JSONObject)) {
                continue;
            }
            
            RemoteShortcut s = new RemoteShortcut(project.getKey(), (JSONObject) object);
            // A shortcut is kept if the pattern matches its whole name or its whole URL.
            if (r == null || r.matcher(s.getName()).matches() 
                    || r.matcher(s.getUrl()).matches()) {
                shortcuts.add(s);
            }
            
            // The limit is checked after every entry, matched or not, so a limit of 0 stops after
            // the first entry.
            if (shortcuts.size() >= limit) {
                break;
            }
        }
        return shortcuts;
    }

    /**
     * Execute a command for all or a number of shortcuts.
     * 
     * @param project project key
     * @param limit maximum number of shortcuts to run for
     * @param r pattern matching shortcuts to execute for
     * @return completion message
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String runFromShortcutList(String project, int limit, Pattern r) 
            throws ClientException, RemoteRestException {
        // Counts the run lines that succeeded and failed, across all shortcuts.
        TrackingCounts trackingCounts = new TrackingCounts();
        List<String> cachedLinesToRun = client.getRunFromLineList();
        
        boolean isQuiet = client.getJsapResult().userSpecified("quiet");
        boolean noRun = client.getJsapResult().userSpecified("simulate");
        boolean doContinue = client.getJsapResult().userSpecified("continue");
        
        RemoteProject rp = client.getProjectHelper().getRemoteProject(project);
        List<RemoteShortcut> shortcuts = getShortcutList(rp, limit, r);
        
        for (RemoteShortcut s : shortcuts) {
            // After any failure, processing stops before the next shortcut unless "continue" was
            // given. The remaining lines for the current shortcut still run.
            if (!trackingCounts.noBad() && !doContinue) {
                break;
            }
            // The replacement values are overwritten for each shortcut and keep the last
            // shortcut's values after the loop.
            client.getReplaceMap().put("shortcut", s.getName());
            client.getReplaceMap().put("shortcutId", s.getIdString());
            
            for (String line : cachedLinesToRun) {
                // Replacement runs before the action check and again after updateLineWithCommon,
                // so any text that call adds is substituted as well.
                line = client.findReplace(line); 
                if (!client.isActionLine(line, isQuiet)) {
                    continue;
                }
                line = client.updateLineWithCommon(line);       
                if (client.doSingleRunLine(client.findReplace(line), isQuiet, noRun)) {
                    trackingCounts.addGood();
                }
                else {
                    trackingCounts.addBad();
                }
            }
        }
        
        return client.getRunActionCompletionMessage(trackingCounts, isQuiet);
    }

}
