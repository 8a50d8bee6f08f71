/*
 * Looks up and caches Jira system data for the CLI: issue types, statuses, application info,
 * custom field option values and security level names; it also renders arbitrary requests. The
 * keyed cache is reached through getCache. On first use, getCache either borrows the parent
 * client's map or creates a fresh one. getCacheValue, clearCacheValue and isThereACacheValue work
 * on that map's inner maps. Application info and the two id-to-name maps are memoized per helper
 * instance, so each remote lookup runs at most once per id, failed ones included.
 */
package org.ellaria.jira.cli.helpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.entities.IdNameEntity;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.ApplicationInfo;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteStatus;
import org.ellaria.jira.cli.helpers.PseudoRequestHelper;

public class SystemHelper extends Helper {

    /**
     * Built on the first getApplicationInfo call and kept even when retrieval failed, so it is
     * never fetched again.
     */
    protected ApplicationInfo applicationInfo;
    /**
     * Null until getCache resolves it; it may be the very map held by a parent client's helper, so
     * writes here are visible there.
     */
    protected Map<CacheKeys, Map<Object, Object>> cache = null;
    /**
     * Memo of custom field option id to display value; a failed lookup stores the id itself as the
     * value.
     */
    protected Map<String, String> optionIdToString = new HashMap<String, String>();
    /**
     * Memo of security level id to level name; a failed lookup stores the id itself as the value.
     */
    protected Map<String, String> securityIdToString = new HashMap<String, String>();

    /**
     * Categories of the keyed cache; each category maps to an inner map whose keys (qualifiers)
     * separate entries within it.
     */
    public static enum CacheKeys {
        ISSUE_TYPE_LIST, ISSUE_TYPE_SUBTASK_LIST, PRIORITY_LIST, RESOLUTION_LIST, STATUS_LIST,
        PROJECT_NO_SCHEMES_LIST, CUSTOM_FIELD_LIST, FIELD_LIST;
    }

    public SystemHelper(JiraClient client) {
        super(client);
    }

    // Sub clients share the cache of their parent Jira client
    protected Map<CacheKeys, Map<Object, Object>> getCache() {
        if (cache == null) {
            // Only a JiraClient parent is borrowed from; other parent types get a private map.
            // Because the parent's getCache runs the same logic, a chain of sub clients ends up
            // sharing the top client's map.
            if (client.getParentClient() != null && client.getParentClient() instanceof JiraClient) {
                cache = ((JiraClient) client.getParentClient()).getSystemHelper().getCache();
            }
            else {
                cache = new HashMap<CacheKeys, Map<Object, Object>>();
            }
        }
        return cache;
    }

    protected Object getCacheValue(CacheKeys key, Object qualifier) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Creates the inner map on first touch of a key, so even a read leaves an empty category
        // behind; a qualifier never stored returns null.
        if (getCache().get(key) == null) {
            getCache().put(key, new HashMap<Object, Object>());
        }
        Object value = getCache().get(key).get(qualifier);
        return value;
    }

    protected void clearCacheValue(CacheKeys key, Object qualifier) {
        if (getCache().get(key) != null) {
            // Stores null instead of removing the entry, which getCacheValue and
            // isThereACacheValue both treat as no value; does nothing when the category was never
            // created.
            getCache().get(key).put(qualifier, null);
        }
    }

    protected boolean isThereACacheValue(CacheKeys key, Object qualifier) {
        return getCache().get(key) != null && getCache().get(key).get(qualifier) != null;
    }

    public RemoteIssueType getRemoteIssueType(String value, String project) throws CliClient.ClientException, CliClient.RemoteRestException {
        return getRemoteIssueType(value, client.getProjectHelper().getRemoteProject(project));
    }

    public RemoteIssueType getRemoteIssueType(String name, RemoteProject remoteProject) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Matches the text against either the name or the id of the project's issue types,
        // ignoring case, so a lower-case name or the numeric id both resolve.
        RemoteIssueType remoteIssueType = (RemoteIssueType)IdNameEntity.findByNameOrIdIgnoreCase(name, client.getCacheHelper().getIssueTypeList(remoteProject.getKey()));
        if (remoteIssueType == null) {
            throw new CliClient.ClientException("Issue type '" + name + "' is not valid.");
        }
        return remoteIssueType;
    }

    public RemoteIssueType getRemoteIssueType(String name, RemoteProject remoteProject, boolean subtask) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssueType remoteIssueType = getRemoteIssueType(name, remoteProject);
        // Rejects a type whose subtask flag differs from the requested one, in either direction.
        if (subtask && !remoteIssueType.isSubtask()) {
            throw new CliClient.ClientException("Issue type '" + name + "' is not a subtask type.");
        }
        if (!subtask && remoteIssueType.isSubtask()) {
            throw new CliClient.ClientException("Issue type '" + name + "' is a subtask type.");
        }
        return remoteIssueType;
    }

    public String getStatusList(String project) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteStatus> remoteStatusList;
        StringBuilder buffer = new StringBuilder();

        boolean doProject = StringUtils.isNotBlank(project);
        // The header is skipped when appending to an existing output file, so the CSV keeps a
        // single header row.
        if (!client.isExistingFileWithAppend()) {
            RemoteStatus.appendCsvHeader(buffer, doProject);
            buffer.append('\n');
        }

        // A blank project lists every status from the cache helper; otherwise the project text is
        // first resolved to its key.
        if (doProject) {
            remoteStatusList = client.getCacheHelper().getStatusListForProject(client.getProjectHelper().getProjectKey(project));
        } else {
            remoteStatusList = client.getCacheHelper().getStatusListInternal();
        }
        for (RemoteStatus entry : remoteStatusList) {
            entry.appendCsv(buffer);
            buffer.append('\n');
        }
        int remoteStatusListSize = remoteStatusList.size();
        String message = remoteStatusListSize + " statuses in list";
        // The success flag is false for an empty list; for example, no statuses gives '0 statuses
        // in list' without success.
        return client.standardFinishNew(message, remoteStatusListSize > 0, buffer);
    }

    public ApplicationInfo getApplicationInfo() throws CliClient.ClientException, CliClient.RemoteRestException {
        // Runs once per helper instance; later calls return the same object, including one that
        // holds only an exception message.
        if (applicationInfo == null) {
            applicationInfo = new ApplicationInfo();
            String request;
            PseudoRequestHelper requestHelper;
            Map<String, String> parameters = new HashMap<String, String>();
            boolean getParsedData = true;

            PseudoRequestHelper pseudoRequestHelper = client.getPseudoRequestHelper();
            // The web sudo login must come before the admin page request. Any exception from
            // either is caught, recorded on the result and, in verbose mode, printed, leaving the
            // date formats unset.
            try {
                client.doWebSudoLogin();
                request = "/secure/admin/ViewSystemInfo.jspa";
                pseudoRequestHelper.setContentType(DefaultRequestHelper.RequestContentType.XML);
                pseudoRequestHelper.setParameters(parameters);
                pseudoRequestHelper.makeRequest(request);
                requestHelper = pseudoRequestHelper;
            } catch (Exception ex) {
                String message = "Error retrieving Jira application information. This requires administrator permission. Detail: " + ex.toString();
                if (client.getVerbose()) {
                    client.getOut().println(message);
                }
                applicationInfo.setExceptionMessage(message);
                requestHelper = null;
                getParsedData = false;
            }
            // Reads three format values from the systemInfo section of the parsed XML response.
            if (getParsedData) {
                applicationInfo.setPickerDateFormat(requestHelper.getValue("systemInfo", "jira.date.picker.java.format"));
                applicationInfo.setPickerDateTimeFormat(requestHelper.getValue("systemInfo", "jira.date.time.picker.java.format"));
                applicationInfo.setDateCompleteFormat(requestHelper.getValue("systemInfo", "jira.lf.date.complete"));
            }
            if (client.getVerbose()) {
                StringBuilder buffer = new StringBuilder();
                applicationInfo.appendFormattedOutput(buffer);
                client.getOut().println(buffer.toString());
            }
        }
        return applicationInfo;
    }

    public String renderRequest() throws CliClient.ClientException, CliClient.RemoteRestException {
        String issue = client.getString("issue");
        String request = client.findReplace(client.getString("request"));
        String requestParameters = client.findReplace(client.getString("requestParameters"));
        DefaultRequestHelper.RequestType requestType = CliUtils.getRequestType(client.getString("requestType"));
        RemoteProject remoteProject = null;

        // Only an explicitly given project option applies. With no request, the project's browse
        // page is used: project 'abc' gives '/browse/ABC'. Otherwise @projectId@ is replaced in
        // both request and parameters, so '/x?pid=@projectId@' with id 10100 becomes
        // '/x?pid=10100'.
        if (client.getJsapResult().userSpecified("project")) {
            String project = client.getString("project").toUpperCase();
            if (request.equals("")) {
                request = "/browse/" + project;
            }
            else {
                remoteProject = client.getProjectHelper().getRemoteProject(project);
                request = StringUtils.replace(request, "@projectId@", remoteProject.getIdString());
                requestParameters = StringUtils.replace(requestParameters, "@projectId@", remoteProject.getIdString());
            }
        }
        // The issue is used only while no request is set, so a project given with an empty request
        // takes precedence. The issue is looked up so that its returned key forms the browse path.
        if (!issue.equals("") && request.equals("")) {
            RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
            request = "/browse/" + remoteIssue.getKey();
        }
        DefaultRequestHelper requestHelper = client.getPseudoRequestHelper();
        requestHelper.setRequestType(requestType);
        // CliUtils derives both the post data and the query parameters from the same
        // requestParameters text, according to the request type.
        requestHelper.setPostData(CliUtils.getPostData(requestType, requestParameters));
        requestHelper.setParameters(CliUtils.getRequestParameters(requestType, requestParameters));
        return requestHelper.renderRequest(request);
    }

    public String convertOptionId(String id) {
        // Checks containsKey rather than the value, so each id is requested from the server at
        // most once per helper.
        if (!optionIdToString.containsKey(id)) {
            String value;
            try {
                DefaultRequestHelper requestHelper = client.getRequestHelper();
                requestHelper.makeStandardRequest("/customFieldOption/" + id);
                value = JsonUtils.getString(requestHelper.getResponseJsonLegacy(), "value");
            } catch (CliClient.ClientException | CliClient.RemoteRestException ex) {
                if (client.getVerbose()) {
                    client.getOut().println("Ignore error retrieving option value for option :" + id + ". Error was: " + ex.getMessage());
                }
                value = id;
            }
            optionIdToString.put(id, value);
        }
        return optionIdToString.get(id);
    }

    public String convertSecurityLevelId(String id) {
        // Same memoized lookup as convertOptionId, reading the level's name field instead of
        // value.
        if (!securityIdToString.containsKey(id)) {
            String value;
            try {
                DefaultRequestHelper requestHelper = client.getRequestHelper();
                requestHelper.makeStandardRequest("/securitylevel/" + id);
                value = JsonUtils.getString(requestHelper.getResponseJsonLegacy(), "name");
            } catch (CliClient.ClientException | CliClient.RemoteRestException ex) {
                if (client.getVerbose()) {
                    client.getOut().println("Ignore error retrieving security level value for option :" + id + ". Error was: " + ex.getMessage());
                }
                value = id;
            }
            securityIdToString.put(id, value);
        }
        return securityIdToString.get(id);
    }

}
