package org.ellaria.jira.cli.helpers;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.soap.jira.RemoteFieldValue;
import org.ellaria.common.soap.jira.RemoteIssue;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;
import org.ellaria.jira.cli.objects.RemoteIssueTypeRest;
import org.ellaria.jira.cli.objects.RemoteProjectRest;

/**
 * Clones issues by posting to a clone page through the pseudo client and reading the new issue key
 * from the response URL.
 */
public class SoapCloneIssueHelper extends JiraHelper {

    public SoapCloneIssueHelper(JiraClient client) {
        super(client);
    }

    /**
     * Clones an issue using the default/basic JIRA clone functionality or will use the ClonePlusDetails page
     * if clone-plus is installed and CloneToProject plugin parameters are used.
     * 
     * @return A message indicating success.
     * @throws RemoteException
     * @throws CliClient.ClientException
     * @throws AbstractRemoteClient.RemoteRestException
     */
    public String cloneIssue() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

        // Get issue info and the cloning mode
        final String originalKey = client.getIssueHelper().getRemoteIssue(client.getRequiredString("issue")).getKey();
        // The first lookup turns the "issue" parameter into the issue's key. This second fetch
        // gives the issue object that the following steps modify and post.
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssue(originalKey);

        // Any parameter in this list is only understood by the clone-plus page, so naming any of
        // them switches to clone-plus mode.
        boolean plus = false;
        final String[] extendedParameters = {"type", "copyComments", "copyWatchers", "copySubtaskEstimates", "useParentVersions", "propertyPrefix", "requestParameters"};
        for (String extended : extendedParameters) {
            plus = plus || client.getJsapResult().userSpecified(extended);
        }
        String project = client.getString("project", client.getString("toProject"));
        // An empty project keeps the source project. A different project, compared
        // case-insensitively, can only be reached through clone-plus.
        if (!project.equals("") && !project.equalsIgnoreCase(remoteIssue.getProject())) {
            remoteIssue.setProject(project.toUpperCase());
            plus = true;
        }

        // The regular clone page only accepts a summary, so changing any other field forces
        // clone-plus mode.
        Set<RemoteFieldValue> valueSet = new HashSet<RemoteFieldValue>();
        client.getIssueHelper().updateIssueFromParameters(remoteIssue, valueSet, false);
        for (RemoteFieldValue value : valueSet) {
            plus = plus || !value.getId().equals("summary");
        }        
        // The summary is set on the issue object because the regular page posts it from there in
        // the else branch below.
        if (client.getJsapResult().userSpecified("summary")) {
            final String summary = client.getString("summary");
            remoteIssue.setSummary(summary);
        }

        // Clone and add comments
        final String clonedIssue = cloneIssue(remoteIssue, project, true, plus, client.getString("requestParameters"));
        // A null key means no new issue could be confirmed, so nothing is commented and the whole
        // command fails.
        if (clonedIssue == null) {
            throw new AbstractRemoteClient.RemoteRestException("Clone of issue " + originalKey + " failed.");
        }
        // The comment goes on the new clone, not on the source issue.
        final String commentMessage = client.getIssueHelper().addCommentForCombinedOperation(clonedIssue);
        String message = "Issue " + originalKey.toUpperCase() + " cloned to " + clonedIssue + '.'
                + (commentMessage != null ? (' ' + commentMessage) : "");

        // Fail if the comment could not be added
        if ((commentMessage != null) && (commentMessage.contains("not added"))) {
            // The clone already exists when this is thrown. The message names it so the caller can
            // find it.
            throw new RemoteException(message);
        }

        return message;
    }

    /**
     * Perfoms the actual clone operation against the JIRA instance.
     * @param remoteIssue The issue to clone
     * @param project Define the destination project (optional, can be empty).
     * @param updateFromParameters True to apply modifications to remoteIssue from parameters.
     * @param plus If "clone-plus" parameters are set (as determined by the caller).
     * @param additionalRequestParameters Extra request parameters added for clone-plus, or null.
     * @return The key of the newly cloned Issue
     * @throws RemoteException
     * @throws CliClient.ClientException
     * @throws AbstractRemoteClient.RemoteRestException
     */
    protected String cloneIssue(RemoteIssue remoteIssue, String project, boolean updateFromParameters, boolean plus,
            String additionalRequestParameters) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

        // Multi-valued field parameters are kept here. issuetype is left out so it cannot clash
        // with the single issuetype value that clone-plus mode sets from the type parameter.
        final Map<String, String[]> arrayParameters = new HashMap<String, String[]>();
        Set<RemoteFieldValue> valueSet = new HashSet<RemoteFieldValue>();
        if (updateFromParameters) {
            client.getIssueHelper().updateIssueFromParameters(remoteIssue, valueSet, true);
            for (RemoteFieldValue value : valueSet) {
                if (!value.getId().equals("issuetype")) {
                    arrayParameters.put(value.getId(), value.getValues());
                }
                // This is the same rule as in the public method: any changed field other than
                // summary needs clone-plus.
                plus = plus || !value.getId().equals("summary");
            }
        }

        // Generate the required JSP and the data for clone-plus
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", remoteIssue.getId());
        parameters.put("Create", "Create");
        parameters.put("retainUnspecified", "true");
        parameters.put(client.getString("requestParameters"), null);

        // Comma-separated names are trimmed, so "a, b" is sent as two fieldExclude values, "a" and
        // "b".
        if (client.getJsapResult().userSpecified("fieldExcludes")) {
            String[] fieldExcludes = client.getString("fieldExcludes").split(",");
            for (int i = 0; i < fieldExcludes.length; i++) {
                fieldExcludes[i] = fieldExcludes[i].trim();
            }
            arrayParameters.put("fieldExclude", fieldExcludes);
            plus = true;    // Must use plus screen for this to work
        }
        if (client.getJsapResult().userSpecified("copyLinks")) {
            parameters.put("cloneLinks", "true");
        }
        if (client.getJsapResult().userSpecified("copyAttachments")) {
            parameters.put("cloneAttachments", "true");
        }
        if (client.getJsapResult().userSpecified("copySubtasks")) {
            parameters.put("cloneSubTasks", "true");
        }

        // An explicit jsp parameter overrides the mode-based choice of page, but the plus flag
        // still decides which parameters are sent.
        final String jsp = client.getJsapResult().userSpecified("jsp") ? client.getString("jsp") : (plus ? "ClonePlusDetails" : "CloneIssueDetails");
        // A bare name gets ".jspa" appended, so ClonePlusDetails becomes
        // /secure/ClonePlusDetails.jspa. A name that contains a dot is used as given.
        String request = "/secure/" + jsp + (jsp.contains(".") ? "" : ".jspa");
        if (plus) {
            String propertyPrefix = client.getString("propertyPrefix");
            if (!propertyPrefix.equals("")) {
                parameters.put("propertyPrefix", propertyPrefix);
            }
            if (client.getJsapResult().userSpecified("copyComments")) {
                parameters.put("copyComments", "true");
            }
            if (client.getJsapResult().userSpecified("copyWatchers")) {
                parameters.put("copyWatchers", "true");
            }
            if (client.getJsapResult().userSpecified("copySubtaskEstimates")) {
                parameters.put("copySubtaskEstimates", "true");
            }
            if (client.getJsapResult().userSpecified("useParentVersions")) {
                parameters.put("useParentVersions", "true");
            }
            RemoteProjectRest remoteProject = null;
            // pid is sent when there is no property prefix or when a project was named explicitly.
            // It is the given project, or the issue's own project when none is given.
            if (propertyPrefix.equals("") || client.getJsapResult().userSpecified("project")) {
                remoteProject = client.getProjectHelper().getRemoteProject("".equals(project) ? remoteIssue.getProject() : project.toUpperCase());
                parameters.put("pid", remoteProject.getIdString());
            }
            String type = client.getString("type");
            if (!type.equals("")) {
                // The project is looked up at most once per clone, even when both pid and
                // issuetype need it.
                if (remoteProject == null) {
                    remoteProject = client.getProjectHelper().getRemoteProject("".equals(project) ? remoteIssue.getProject() : project.toUpperCase());
                }
                // The type name is resolved against the target project's key, not the source
                // project's.
                RemoteIssueTypeRest remoteType = client.getSystemHelper().getRemoteIssueType(type, remoteProject.getKey());
                parameters.put("issuetype", remoteType.getIdString());
            }
            // parentid is always the source issue's id.
            parameters.put("parentid", remoteIssue.getId());
            if (client.getVerbose()) {
                client.getOut().println("Clone-plus plugin used for this operation.");
            }

            if (additionalRequestParameters != null) {
                // The public caller passes the same requestParameters string that was already put
                // above. Because map keys are unique, that string is sent only once.
                parameters.put(additionalRequestParameters, null);
            }
        }
        else {
            // The regular clone page needs the summary parameter
            parameters.put("summary", remoteIssue.getSummary());
        }
        // Clone the issue
        try {
            AbstractRestClient.RequestType requestType = AbstractRestClient.RequestType.POST;
            client.getPseudoClient().restRequest(requestType, AbstractRestClient.RequestContentType.XML, request,
                    CliUtils.generateParameterString(parameters, true) + CliUtils.generateParameterStringFromArray(arrayParameters),
                    null);
        } catch (AbstractRemoteClient.RemoteResourceNotFoundException exception) {
            // In clone-plus mode, a missing page is reported as a missing plugin rather than as a
            // bare not-found error.
            if (plus) {
                throw new RemoteException("This operation requires the Clone-plus plugin be installed on the JIRA server. Remove project and type parameters to use the regular clone operation.");
            }
            throw exception;
        } catch (AbstractRemoteClient.RemoteRestException exception) {
            // A server error 500 is replaced by a generic message about the parameters, and the
            // original exception is dropped.
            if (client.getPseudoClient().getResponseCode() == 500) {
                throw new AbstractRemoteClient.RemoteRestException("Request is invalid. Check the parameters to ensure this is a well defined clone operation.");
            }
            throw exception;
        }

        // The new key is taken from the decoded URL of the response, not from the page body.
        String clonedIssue = JiraUtils.searchForIssueKey(CliUtils.decode(client.getPseudoClient().getResponseUrl().toString()), null);
        // An empty key, or the source issue's own key, means the page did not move to a new issue,
        // so it counts as no clone.
        if (clonedIssue != null && (clonedIssue.equals("") || clonedIssue.equalsIgnoreCase(remoteIssue.getKey()))) {
            clonedIssue = null;
        }
        RemoteIssue remoteClone = null;
        if (clonedIssue != null) {
            try {
                // Fetching the clone confirms that it exists before "clone" and "cloneId" are
                // registered for later replacements.
                remoteClone = client.getSoapService().getIssue(client.getToken(), clonedIssue);
                client.getReplaceMap().put("clone", clonedIssue);
                client.getReplaceMap().put("cloneId", remoteClone.getId());
                client.setReferenceReplacement(clonedIssue);
            } catch (RemoteException exception) {
                // The clone could not be retrieved
                clonedIssue = null;
            }
        }
        else {
            // Try to find error text in page
            final String regex = "<div class=\"error\"[^<]*>([^<]*)</div>";
            // Only the first error div is reported, and only the &#39; and &quot; entities are
            // unescaped.
            final Matcher matcher = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(client.getPseudoClient().getResponseData());
            if (matcher.find()) {
                throw new AbstractRemoteClient.RemoteRestException(matcher.group(1).replaceAll("&#39;", "'").replaceAll("&quot;", "\""));
            }
            if (client.getDebug()) {
                client.getOut().println("Response data: " + client.getPseudoClient().getResponseData());
            }
            throw new AbstractRemoteClient.RemoteRestException("Unknown error cloning " + remoteIssue.getKey() + ".");
        }
        return clonedIssue;
    }

    /**
     * Clones many issues using the default/basic JIRA clone functionality or will use the ClonePlusDetails page
     * if clone-plus is installed and CloneToProject plugin parameters are used.
     * @param toProject The project to clone the issues to (can be empty).
     * @param search The JQL search performed to grab the issues to clone.
     * @param throwError true to throw an exception if any clone failed.
     * @return A message with the number of issues cloned.
     * @throws RemoteException
     * @throws CliClient.ClientException
     * @throws AbstractRemoteClient.RemoteRestException
     */
    public String cloneIssues(String toProject, String search, boolean throwError)
            throws org.ellaria.common.soap.jira.RemoteException, RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

        // An empty search is not echoed, even in verbose mode.
        if (!"".equals(search) && client.getVerbose()) {
            client.getOut().println("Search: " + search);
        }
        if (!toProject.equals("")) {
            // The target project is checked once, before any issue is cloned, so an unknown
            // project fails before anything changes.
            client.getProjectHelper().getRemoteProject(toProject);  // Verify the project before cloning
        }
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        int goodCount = 0;
        int failCount = 0;
        int limitCount = client.getLimitParameter();
        RemoteIssue[] list = client.getSoapService().getIssuesFromJqlSearch(client.getToken(), search, limitCount);
        int count = 0;

        for (RemoteIssue entry : list) {
            String clonedIssue = null;
            try {
                // Field parameters are not applied in bulk mode. Clone-plus is used only when a
                // target project is given. Any exception is printed and counted as a failure
                // through the null key.
                clonedIssue = cloneIssue(entry, toProject, false, !toProject.equals(""), null);
            } catch (Exception exception) {
                client.getOut().println(exception.getMessage());
            }
            if (clonedIssue == null) {
                failCount++;
                client.getOut().println("Clone of issue " + entry.getKey() + " failed.");
            }
            else {
                goodCount++;
                if (client.getVerbose()) {
                    client.getOut().println("Issue " + entry.getKey() + " cloned to " + clonedIssue + '.');
                }
            }
            // Without continue, the loop stops after the first failed issue, and the issues
            // already cloned stay cloned.
            if (!continueOnError && (failCount > 0)) { // Want to stop on first failure?
                break;
            }
            count++;
            // The login is checked at counts 199, 399, 599 and so on, which is every 200 issues
            // after the first 199.
            if ((count % 200) == 199) {
                // Periodically check that the login session is still valid
                client.checkLogin();
            }
        }
        final String goodMessage = goodCount + " issues cloned" + ("".equals(toProject) ? "" : (" to project " + toProject)) + '.';
        final String failedMessage = failCount + " issues failed to be cloned. ";
        final String message = (failCount > 0 ? failedMessage : "") + goodMessage;
        // The message is built first so that the thrown exception carries both counts.
        if (throwError && failCount > 0) {
            throw new AbstractRemoteClient.RemoteRestException(message);
        }
        return message;
    }
}
