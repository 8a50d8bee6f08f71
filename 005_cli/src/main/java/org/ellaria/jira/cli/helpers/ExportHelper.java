/*
 * Builds exports from a Jira instance for the command line client. exportData writes a text script
 * of CLI action lines that could recreate a project, its versions, components and users, with
 * issue types recorded as '#' comment lines. exportSite starts a whole-site backup and
 * restoreExport starts a restore. exportData parses the exportType parameter and sends each
 * requested type into one shared StringBuilder, which exportProjectData and exportParticipantData
 * append to before the client finishes it. The backup takes one of two paths chosen by
 * client.isCloud(): an admin page request whose returned HTML is scraped, or a REST start call
 * followed by polling for progress every 15 seconds.
 */
package org.ellaria.jira.cli.helpers;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.fields.FieldAsArray;
import org.ellaria.jira.cli.fields.FieldComment;
import org.ellaria.jira.cli.objects.RemoteComment;
import org.ellaria.jira.cli.objects.RemoteComponent;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteUser;
import org.ellaria.jira.cli.objects.RemoteVersion;

/**
 * Every method works through the inherited client, which supplies parsed parameters, remote
 * helpers and the output stream.
 */
public class ExportHelper extends JiraHelper {

    public ExportHelper(JiraClient client) {
        super(client);
    }

    /**
     * Splits exportType on commas and trims each entry, so " PROJECT, ,participants" gives
     * {PROJECT, participants}. A HashSet holds the types, so a type repeated with the same case
     * runs once, and output order need not follow the order given. Matching is case-insensitive,
     * so "project" and "PROJECT" are separate entries and both run.
     */
    public String exportData() throws CliClient.ClientException, CliClient.RemoteRestException {
        Set<String> exportTypes = new HashSet<>();
        for(String string : client.getString("exportType").split(",")) {
            exportTypes.add(string.trim());
        }
        // Drops the blank entry produced by an empty parameter or by doubled or trailing commas.
        exportTypes.remove("");

        // With nothing left after trimming, the export defaults to project data only.
        if(exportTypes.size() == 0) exportTypes.add("PROJECT");
        StringBuilder builder = new StringBuilder();
        // The header starts with '#', so a replay of the script does not treat it as an action;
        // the timestamp is formatted with the dateFormat parameter.
        builder.append("# Produced by JIRA CLI exportData on ").append(JiraUtils.convertToString(Calendar.getInstance(), client.getString("dateFormat"), true));
        builder.append('\n');
        for(String exportType : exportTypes) {
            if(exportType.equalsIgnoreCase("PROJECT")) {
                exportProjectData(builder);
            } else if(exportType.equalsIgnoreCase("PARTICIPANTS")) {
                exportParticipantData(builder);
            } else {
                // An unrecognised type aborts the whole export, and anything already built for
                // earlier types is not returned.
                throw new CliClient.ParameterClientException(exportType + " is not supported as an export type.");
            }
        }
        return client.standardFinishNew("Data exported", builder);
    }

    /**
     * Requires the project parameter and fetches the project once. Emits a createProject line,
     * then the version, component and issue type sections in that order; each section header is
     * written only when its list has entries.
     */
    public void exportProjectData(StringBuilder builder) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject project = client.getProjectHelper().getRemoteProject(client.getRequiredString("project"));
        String projectString = " --project " + project.getKey();
        // The dateFormat option is copied onto releaseVersion lines only when the user supplied it
        // explicitly; otherwise those lines carry no --dateFormat.
        String dateFormatString = client.getJsapResult().userSpecified("dateFormat") ? " --dateFormat " + CliUtils.doubleQuoteString(client.getString("dateFormat")) : "";
        String defaultAssignee;

        // Creating project.
        builder.append('\n');
        builder.append("# Create project");
        builder.append('\n');
        builder.append("-a createProject");
        builder.append(" --project ").append(project.getKey());
        builder.append(" --name ").append(CliUtils.doubleQuoteString(project.getName()));
        builder.append(" --description ").append(CliUtils.doubleQuoteString(project.getDescription()));
        builder.append(" --lead ").append(CliUtils.doubleQuoteString(project.getLead()));
        defaultAssignee = project.getAssigneeType();
        // The --defaultAssignee option is left out when the project's assignee type is blank.
        if(StringUtils.isNotBlank(defaultAssignee)) {
            builder.append(" --defaultAssignee ").append(defaultAssignee);
        }
        builder.append(" --url ").append(CliUtils.doubleQuoteString(project.getProjectUrl()));
        builder.append('\n');

        // Versions.
        String lastVersion = null;
        // lastVersion holds the previous version's name so each addVersion after the first gets
        // --after, keeping the project's version order: for versions A, B, C the lines get no
        // --after, then --after A, then --after B.
        List<RemoteVersion> versions = project.getVersions();
        if(versions.size() > 0) {
            builder.append('\n');
            builder.append("# Versions");
            builder.append('\n');
            for(RemoteVersion entry : versions) {
                builder.append("-a addVersion");
                builder.append(projectString);
                builder.append(" --version ").append(CliUtils.doubleQuoteString(entry.getName()));
                builder.append(" --description ").append(CliUtils.doubleQuoteString(entry.getDescription()));
                if(lastVersion != null) builder.append(" --after ").append(CliUtils.doubleQuoteString(lastVersion));
                if(StringUtils.isNotBlank(entry.getStartDate())) {
                    builder.append(" --startDate ").append(CliUtils.doubleQuoteString(entry.getStartDate(client.getDateFormatHelper())));
                }
                // Release and archive actions go on their own lines right after the addVersion, so
                // the version exists before it is released or archived.
                if(entry.getReleased()) {
                    builder.append('\n');
                    builder.append("-a releaseVersion");
                    builder.append(projectString);
                    builder.append(" --version ").append(CliUtils.doubleQuoteString(entry.getName()));
                    builder.append(" --date ").append(CliUtils.doubleQuoteString(entry.getReleaseDate(client.getDateFormatHelper())));
                    builder.append(dateFormatString);
                }
                if(entry.getArchived()) {
                    builder.append('\n');
                    builder.append("-a archiveVersion");
                    builder.append(projectString);
                    builder.append(" --version ").append(CliUtils.doubleQuoteString(entry.getName()));
                }
                builder.append('\n');
                lastVersion = entry.getName();
            }
        }

        // Components.
        List<RemoteComponent> components = project.getComponents();
        if(components.size() > 0) {
            builder.append('\n');
            builder.append("# Components");
            builder.append('\n');
            for(RemoteComponent entry : components) {
                builder.append("-a addComponent");
                builder.append(projectString);
                builder.append(" --component ").append(CliUtils.doubleQuoteString(entry.getName()));
                builder.append(" --description ").append(CliUtils.doubleQuoteString(entry.getDescription()));
                if(StringUtils.isNotBlank(CliUtils.doubleQuoteString(entry.getLead()))) {
                    builder.append(" --lead ").append(CliUtils.doubleQuoteString(entry.getLead()));
                }
                builder.append('\n');
            }
        }

        // Issue types.
        List<RemoteIssueType> issueTypes = project.getIssueTypes();
        // Each issue type is written as a '#' comment line, so it records the id, name, subtask
        // flag, description and icon URL without being an action.
        if(issueTypes != null && issueTypes.size() > 0) {
            builder.append('\n');
            builder.append("# Issue types");
            builder.append('\n');
            for(RemoteIssueType entry : issueTypes) {
                builder.append("# --id ").append(entry.getId());
                builder.append(" --name ").append(entry.getName());
                if(entry.isSubtask()) {
                    builder.append(" --subtask");
                }
                builder.append(" --description ").append(CliUtils.doubleQuoteString(entry.getDescription()));
                builder.append(" --iconUrl ").append(CliUtils.doubleQuoteString(entry.getIconUrl()));
                builder.append('\n');
            }
        }

        if(client.getJsapResult().userSpecified("copyRoleActors")) {

        }
    }

    /**
     * Uses the id field, or, when that is empty, the text after the last '/' in the self URL; a
     * self ending in "/issuetype/10002" with an empty id yields 10002. An empty or non-integer id
     * returns null instead of throwing.
     */
    protected Integer getIdFromIssueType(JSONObject json) {
        String id = JsonUtils.getString(json, "id");

        if(id.equals("")) {
            String self = JsonUtils.getString(json, "self");
            int index = self.lastIndexOf("/");
            // index > 0 rules out a self with no slash (lastIndexOf gives -1) or one whose only
            // slash is the first character.
            if(index > 0 && index < self.length()) id = self.substring(index + 1);
        }

        id = id.trim();

        if(!id.equals("")) {
            // Is id an integer?
            try {
                int idInt = Integer.parseInt(id);
                return idInt;
            } catch (Exception e) {
                // Not an integer, fall through to null
            }
        }
        return null;
    }

    /**
     * A non-empty JQL parameter takes precedence over the project. Only when the JQL is empty is
     * the project required; it then sets the JQL scope and supplies the lead line.
     */
    protected void exportParticipantData(StringBuilder builder) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject project = null;
        String jql = client.getJqlParameter();

        if(jql.equals("")) {
            project = client.getProjectHelper().getRemoteProject(client.getRequiredString("project"));
            jql = "project = " + project.getKey();
        }

        if(project != null) {
            // Create the lead.
            builder.append('\n');
            builder.append("# Project lead");
            builder.append('\n');
            appendCreateUser(project.getLead(), builder);
        }

        // users collects reporters and assignees, and participants collects watchers, voters and
        // comment authors; as sets, both write a person who appears on many issues only once.
        Set<String> users = new HashSet<>();
        Set<String> participants = new HashSet<>();

        // Fetches every matching issue with no cap (Integer.MAX_VALUE), then makes two extra
        // remote calls per issue for watchers and voters.
        for(RemoteIssue issue : client.getRemoteHelper().getIssueList(jql, null, Integer.MAX_VALUE)) {
            // Need to know watchers, voters, commentors, reporters and assignees.
            users.add(issue.getFields().getString("reporter"));
            // Any null added here is later passed to appendCreateUser, whose null check writes
            // nothing for it.
            users.add(issue.getFields().getString("assignee"));

            // Add participants
            participants.addAll(client.getVoteWatchHelper().getSimpleWatcherList(issue.getKey()));
            participants.addAll(client.getVoteWatchHelper().getSimpleVoterList(issue.getKey()));

            // Add comment users
            Field field = issue.getFields().get("comment");
            // Comments are read only when the field is an array, and each element only when it is
            // a FieldComment. Both the original author and the last updater count as participants.
            if(field instanceof FieldAsArray) {
                FieldAsArray comments = (FieldAsArray) field;
                for(Field entry : comments.getList()) {
                    if(entry instanceof FieldComment) {
                        RemoteComment comment = new RemoteComment(((FieldComment) entry).getJsonValue());
                        participants.add(comment.getAuthor().getUserId());
                        participants.add(comment.getUpdateAuthor().getUserId());
                    }
                }
            }
        }

        // The lead was already written under "Project lead", so removing it from both sets stops
        // it from appearing again.
        if(project != null) {
            // Don't repeat the lead.
            users.remove(project.getLead());
            participants.remove(project.getLead());
        }

        if(users.size() > 0) {
            builder.append('\n');
            builder.append("# Issue reporters and assignees").append('\n');
            for(String user : users) {
                appendCreateUser(user, builder);
            }
        }

        if(participants.size() > 0) {
            builder.append('\n');
            builder.append("# Other issue participants").append('\n');
            for(String user : participants) {
                // users.add is the duplicate check: it returns false for anyone already written as
                // a reporter or assignee, so only new people get an addUser line.
                if(users.add(user)) {
                    // User was not previously loaded
                    appendCreateUser(user, builder);
                }
            }
        }
    }

    /**
     * Looks the user up remotely. A null id writes nothing, and an id the lookup cannot find
     * writes a '#' note. A found user gives one addUser line with the full name, plus the email
     * only when it is non-null.
     */
    protected void appendCreateUser(String userId, StringBuilder builder) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteUser user;
        String email;
        if(userId != null) {
            user = client.getUserHelper().getRemoteUser(userId, false);
            if(user == null) {
                builder.append("# " + userId + " not defined.").append('\n');
            } else {
                builder.append("-a addUser");
                builder.append(" --userId ").append(userId);
                builder.append(" --userFullName ").append(CliUtils.doubleQuoteString(user.getDisplayName()));
                email = user.getEmailAddress();
                if(email != null) {
                    builder.append(" --userEmail ").append(CliUtils.doubleQuoteString(email));
                }
                builder.append('\n');
            }
        }
    }

    /**
     * exportAttachments is passed on only to the cloud path; the server path does not take it.
     */
    public String exportSite(String file, boolean exportAttachments) throws CliClient.ClientException, CliClient.RemoteRestException {
        return client.isCloud() ? exportSiteCloud(file, exportAttachments) : exportSiteServer(file);
    }

    protected String exportSiteServer(String file) throws CliClient.ClientException, CliClient.RemoteRestException {
        // The backup page lives under /secure/admin, so the websudo login has to run before the
        // request.
        client.doWebSudoLogin();

        String request = "/secure/admin/XmlBackup.jspa";
        // A blank file name defaults to "JIRA-backup-" followed by the current date as yyyyMMdd.
        if(StringUtils.isBlank(file)) file = "JIRA-backup-" + CliUtils.getDateAsString(Calendar.getInstance().getTime(), "yyyyMMdd");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("filename", file);
        parameters.put("Backup", "Backup");
        parameters.put("confirm", "true");
        parameters.put("Replace+File", "Replace File");

        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, parameters, null);
        // Success is judged only from the returned page. The pattern needs "Data exported to:" and
        // captures the tag-delimited text ending in ".zip"; DOTALL lets .* span lines, and because
        // .* is greedy the last such match after the phrase is taken.
        Pattern pattern = Pattern.compile("Data exported to: .*>([^<]*\\.zip)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(client.getPseudoRemoteHelper().getResponseData());
        if(matcher.find()) {
            return "Data exported to: " + matcher.group(1);
        } else {
            return "Backup failed. Use --debug to determine the cause.";
        }
    }

    /**
     * Starts the cloud backup with one POST, then polls getprogress until the response names a
     * file, an error status appears or a limit is hit.
     */
    protected String exportSiteCloud(String file, boolean exportAttachments) throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/rest/obm/1.0/runbackup";

        JSONObject json = new JSONObject();
        // The attachments flag is sent as the string "true" or "false", not as a JSON boolean.
        json.put("cbAttachments", exportAttachments ? "true" : "false");

        // Poll for progress for about 24 hours before giving up.
        boolean done;
        int sleepTime;
        int maxLoopCount;
        int loopCount;
        int maxNoResponseCount;
        int noResponseCount;
        String result;
        // Only the start request sits in this try. When it fails with a response body, that body
        // becomes the ClientException message so the server's reason is shown; otherwise the
        // original exception is rethrown.
        try {
            client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON, request, "", json.toString());
            request = "/rest/obm/1.0/getprogress";
            done = false;
            sleepTime = 15 * 1000; // 15 seconds.
            // 86400 seconds divided by 15 gives 5760 polls, about 24 hours of waiting.
            maxLoopCount = ((24 * 60 * 60) / (sleepTime / 1000));
            loopCount = 0;
            maxNoResponseCount = 10;
            noResponseCount = 0;
            result = "Backup failed. Reason unknown. Use --debug to help determine the cause.";
        } catch(CliClient.RemoteRestException exception) {
            if(StringUtils.isNotBlank(client.getPseudoRemoteHelper().getResponseData())) {
                throw new CliClient.ClientException(client.getPseudoRemoteHelper().getResponseData());
            }
            throw exception;
        }
        while(!done) {
            client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, request, "", null);
            JSONObject responseJson = client.getPseudoRemoteHelper().getResponseJsonOrNullNew();
            if(responseJson == null) {
                // The post-increment compares the old count. Starting at 0 with a limit of 10, the
                // twelfth consecutive empty response throws, after eleven 15-second waits.
                if(noResponseCount++ > maxNoResponseCount) {
                    if(client.getDebug()) client.getOut().println("response: " + client.getPseudoRemoteHelper().getResponseData());
                    throw new CliClient.ClientException("Timeout waiting for a status response from the server.");
                }
                String message;
                // After the increment, the first empty response prints nothing, the second prints
                // the explanatory message, and each later one prints a single dot.
                if(noResponseCount < 2) {
                    message = null;
                } else if(noResponseCount > 2) {
                    message = ".";
                } else {
                    message = "Server did not respond with status information. Status of export is unknown. Waiting.";
                }
                if(message != null) client.getOut().println(message);
                CliUtils.sleep(sleepTime);
            } else {
                // Resetting here means only consecutive empty responses count toward the
                // no-response limit.
                noResponseCount = 0;
                if(client.getVerbose()) client.getOut().println("response: " + responseJson);
                String fileName = JsonUtils.getString(responseJson, "fileName");
                // A non-blank fileName means the backup is ready. It is appended directly to the
                // server URL after removing any trailing '/' from the server.
                if(StringUtils.isNotBlank(fileName)) {
                    String url = StringUtils.removeEnd(client.getServer(), "/") + JsonUtils.getString(responseJson, "fileName");
                    Long size = JsonUtils.getLong(responseJson, "size");
                    // With attachments and a size of 1234 the result reads "Data with attachments
                    // (1234 bytes) exported to: " followed by the URL.
                    String dataSize = size == null ? " " : "(" + size.toString() + " bytes) ";
                    result = "Data " + (exportAttachments ? "with attachments " : "") + dataSize + "exported to: " + url;
                    // When a file was given, the URL message is printed first and the backup is
                    // downloaded. The returned result then reports the copied file's path instead.
                    if(StringUtils.isNotBlank(file)) {
                        client.getOut().println(result);
                        File inFile = new File(file);
                        File outFile = CliUtils.copyUrlToFile(client, url, inFile, fileName, "");
                        result = "Site export copied to file: " + outFile.getPath();
                    }
                    done = true;
                }
                if (!done) {
                    String currentStatus = JsonUtils.getString(responseJson, "currentStatus");
                    // A status containing "error" or "Error" aborts at once; when attachments were
                    // requested, the message suggests retrying without them.
                    if(currentStatus != null && (currentStatus.contains("error") || currentStatus.contains("Error"))) {
                        throw new CliClient.ClientException("Server reported an error: " + currentStatus + ". " + (exportAttachments ? "Try without exporting attachment data." : ""));
                    }
                    String statusMessage = JsonUtils.getString(responseJson, "alternativePercentage");
                    if(StringUtils.isNotBlank(statusMessage)) client.getOut().println(statusMessage);

                    // loopCount counts only polls that got a response but no file yet; empty
                    // responses are tracked separately by noResponseCount.
                    if(loopCount++ > maxLoopCount) throw new CliClient.ClientException("Timeout waiting for export to complete.");
                    CliUtils.sleep(sleepTime);
                }
            }
        }
        return result;
    }

    /**
     * Sends the file parameter to the restore admin page with an empty license value and returns
     * at once. The response is not examined, so the message only says a restore was started.
     */
    public String restoreExport() throws CliClient.ClientException, CliClient.RemoteRestException {
        client.doWebSudoLogin();
        String request = "/secure/admin/XmlRestore.jspa";

        Map<String, String> parameters = new HashMap<>();
        parameters.put("filename", client.getFileParameter());
        parameters.put("license", "");
        parameters.put("Restore", "Restore");

        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, parameters, null);

        return "Restore is in progress. Check your server logs for error feedback.";
    }
}
