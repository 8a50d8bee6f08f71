/*
 * Provides system-level lookups for the JIRA client. These include a lazily created lookup cache,
 * issue type validation with subtask checks, the status list as CSV, application date formats read
 * from the admin system information page, and rendering of an arbitrary request built from the
 * command options. The cache map is taken from a parent JiraClient's SystemHelper when one exists,
 * so nested clients share cached entries. Application info is fetched at most once per helper and
 * kept, even when fetching it failed.
 */
package org.ellaria.jira.cli.helpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.ApplicationInfo;
import org.ellaria.jira.cli.objects.RemoteEntity;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteStatus;

public class SystemHelper extends JiraHelper {

    /**
     * Set on the first getApplicationInfo call and reused afterwards, so a failed fetch is not
     * retried by this helper.
     */
    protected ApplicationInfo applicationInfo;
    /**
     * Stays null until getCache resolves it; code should go through getCache rather than this
     * field.
     */
    protected Map<CacheKeys, Map<Object, Object>> cache = null;

    /**
     * Each constant names one cached lookup, and the Object param passed to the cache methods is
     * the key inside that lookup's own map.
     */
    public enum CacheKeys {
        ISSUE_TYPE_LIST,
        ISSUE_TYPE_SUBTASK_LIST,
        PRIORITY_LIST,
        RESOLUTION_LIST,
        STATUS_LIST,
        PROJECT_NO_SCHEMES_LIST,
        CUSTOM_FIELD_LIST,
        FIELD_LIST
    }

    public SystemHelper(JiraClient jiraClient) {
        super(jiraClient);
    }

    /**
     * The cache is resolved only once. Under a parent JiraClient, the parent helper's map object
     * itself is stored here, so entries added by either helper are visible to both; otherwise a
     * new map is made.
     */
    protected Map<CacheKeys, Map<Object, Object>> getCache() {
        if (cache == null) {
            if (client.getParentClient() != null &&
                    client.getParentClient() instanceof JiraClient) {
                cache = ((JiraClient) client.getParentClient()).getSystemHelper().getCache();
            } else {
                cache = new HashMap<CacheKeys, Map<Object, Object>>();
            }
        }
        return cache;
    }

    /**
     * Creates the inner map for key on first access, so later writes have a map to go into.
     * Returns null when nothing is stored for param.
     */
    protected Object getCacheValue(CacheKeys key, Object param)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        if (getCache().get(key) == null) {
            getCache().put(key, new HashMap<Object, Object>());
        }
        Object value = getCache().get(key).get(param);
        return value;
    }

    /**
     * Clears an entry by storing null rather than removing it; isThereACacheValue treats a null
     * value as absent, so both read the same.
     */
    protected void clearCacheValue(CacheKeys key, Object param) {
        if (getCache().get(key) != null) {
            getCache().get(key).put(param, null);
        }
    }

    /**
     * Unlike getCacheValue, this never creates an inner map, so asking about an unused key has no
     * side effect.
     */
    protected boolean isThereACacheValue(CacheKeys key, Object param) {
        return getCache().get(key) != null &&
                      getCache().get(key).get(param) != null;
    }

    public RemoteIssueType getRemoteIssueType(String issueTypeNameOrId, String projectKey)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        return getRemoteIssueType(issueTypeNameOrId, client.getProjectHelper().getRemoteProject(projectKey));
    }

    /**
     * Matches the name or id against the issue types available to the project's key; an unknown
     * value raises a ClientException instead of returning null.
     */
    public RemoteIssueType getRemoteIssueType(String issueTypeNameOrId, RemoteProject remoteProject)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteIssueType remoteIssueType =
              (RemoteIssueType) RemoteEntity.find(issueTypeNameOrId, client.getRemoteHelper().getIssueTypeList(remoteProject.getKey()));
        if (remoteIssueType == null) {
            throw new CliClient.ClientException("Issue type '" + issueTypeNameOrId + "' is not valid.");
        }
        return remoteIssueType;
    }

    /**
     * Checks subtask status in both directions: a standard type is rejected when a subtask is
     * expected, and a subtask type is rejected when it is not.
     */
    public RemoteIssueType getRemoteIssueType(String namedId, RemoteProject remoteProject, boolean shouldBeSubtask)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteIssueType remoteIssueType = getRemoteIssueType(namedId, remoteProject);
        if (shouldBeSubtask && !remoteIssueType.isSubtask()) {
            throw new CliClient.ClientException("Issue type '" + namedId + "' is not a subtask type.");
        }
        if (!shouldBeSubtask && remoteIssueType.isSubtask()) {
            throw new CliClient.ClientException("Issue type '" + namedId + "' is a subtask type.");
        }

        return remoteIssueType;
    }

    public String getStatusList(String project) throws CliClient.ClientException, CliClient.RemoteRestException {

        StringBuilder out = new StringBuilder();
        // hasProject is true only for non-blank text. It chooses between the project's statuses
        // and the global list and is also passed to the CSV header.
        boolean hasProject = StringUtils.isNotBlank(project) ? true : false;
        if (!client.isExistingFileWithAppend()) {
            RemoteStatus.appendCsvHeader(out, hasProject);
            out.append('\n');
        }

        List<RemoteStatus> statuses;
        if (hasProject) {
            statuses = client.getRemoteHelper().getStatusListForProject(client.getProjectHelper().getProjectKey(project));
        } else {
            statuses = client.getRemoteHelper().getStatusList();
        }
        for (RemoteStatus status : statuses) {
            status.appendCsv(out);
            out.append('\n');
        }
        int count = statuses.size();
        String message = count + " statuses in list";
        return client.standardFinishNew(message, count > 0, out);
    }

    /**
     * Needs administrator rights. It does a web sudo login, then fetches the system information
     * page as XML and reads three date formats from its systemInfo values. Any exception during
     * the fetch is stored as the info's exception message, printed only when verbose, and leaves
     * the formats unset.
     */
    public ApplicationInfo getApplicationInfo() throws CliClient.ClientException, CliClient.RemoteRestException {

        if (applicationInfo == null) {

            applicationInfo = new ApplicationInfo();
            Map<String, String> formParams = new HashMap<String, String>();

            String request = "/secure/admin/ViewSystemInfo.jspa";

            boolean haveInfo = true;
            try {
                client.doWebSudoLogin();
                client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET,
                        DefaultRemoteHelper.RequestContentType.XML,
                        request,
                        formParams, null);

            } catch (Exception e) {
                String message = "Error retrieving JIRA application information. This requires administrator permission. Detail: " +
                        e.toString();
                if (client.getVerbose()) {
                    client.getOut().println(message);
                }
                applicationInfo.setExceptionMessage(message);
                haveInfo = false;
            }
            // Values are read only after a successful request, so a failed fetch never reads a
            // stale or missing response.
            if (haveInfo) {
                applicationInfo.setPickerDateFormat(client.getPseudoRemoteHelper().getValue("systemInfo", "jira.date.picker.java.format"));
                applicationInfo.setPickerDateTimeFormat(client.getPseudoRemoteHelper().getValue("systemInfo", "jira.date.time.picker.java.format"));
                applicationInfo.setDateCompleteFormat(client.getPseudoRemoteHelper().getValue("systemInfo", "jira.lf.date.complete"));
            }

            if (client.getVerbose()) {
                StringBuilder out = new StringBuilder();
                applicationInfo.appendFormattedOutput(out);
                client.getOut().println(out.toString());
            }
        }
        return applicationInfo;
    }

    public String renderRequest() throws CliClient.ClientException, CliClient.RemoteRestException {
        String issue = client.getString("issue");
        String request = client.findReplace(client.getString("request"));
        String requestParameters = client.findReplace(client.getString("requestParameters"));
        String requestType = client.getString("requestType");
        DefaultRemoteHelper.RequestType rt = CliUtils.getRequestType(requestType);

        RemoteProject remoteProject = null;
        if (client.getJsapResult().userSpecified("project")) {
            // Upper-cased before use, so "abc" browses /browse/ABC.
            String projectSpecified = client.getString("project").toUpperCase();
            if (request.equals("")) {
                request = "/browse/" + projectSpecified;
            } else {
                remoteProject = client.getProjectHelper().getRemoteProject(projectSpecified);
                request = StringUtils.replace(request, "@projectId@", remoteProject.getIdString());
                requestParameters = StringUtils.replace(requestParameters, "@projectId@", remoteProject.getIdString());
            }
        }
        if (!issue.equals("") && request.equals("")) {
            RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
            request = "/browse/" + remoteIssue.getKey();
        }
        // Ensures a leading slash, so "abc/def" becomes "/abc/def".
        if (!request.startsWith("/")) {
            request = '/' + request;
        }
        // postData must be derived before requestParameters is reassigned on the next line,
        // because both start from the same original parameter text.
        String postData = CliUtils.getPostData(rt, requestParameters);
        requestParameters = CliUtils.getRequestParameters(rt, requestParameters);
        return client.getPseudoRemoteHelper().renderRequest(rt, request, requestParameters, postData);
    }
}
