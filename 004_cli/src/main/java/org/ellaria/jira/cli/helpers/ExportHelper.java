/*
 * Builds a text script of CLI actions that can recreate a project's configuration, its issue
 * participants or a set of users, and runs site backups and restores. exportData turns the
 * exportType list into sections, and the export methods append to one shared StringBuilder. Each
 * line is either an executable "-a action" line or a "#" comment line that records data with no
 * matching action. Site exports take one of two paths. On a server, the code posts the admin
 * backup form and reads the zip name from the returned page. On cloud, it starts a backup task
 * through REST and polls it until it reports a result file.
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

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.fields.FieldAsArray;
import org.ellaria.jira.cli.fields.FieldComment;
import org.ellaria.jira.cli.objects.RemoteComment;
import org.ellaria.jira.cli.objects.RemoteComponent;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueSecurityLevel;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteProjectRoleActor;
import org.ellaria.jira.cli.objects.RemoteScheme;
import org.ellaria.jira.cli.objects.RemoteShortcut;
import org.ellaria.jira.cli.objects.RemoteStatus;
import org.ellaria.jira.cli.objects.RemoteUser;
import org.ellaria.jira.cli.objects.RemoteVersion;

//Class that handles exporting data and site backups/restores

public class ExportHelper extends Helper {
    public ExportHelper(JiraClient client) {
        super(client);
    }

    /**
     * Splits the comma-separated exportType value, runs each recognised section into one buffer
     * and returns it through standardFinishNew; any unknown type aborts the whole export with a
     * parameter error, even if earlier sections were already written.
     */
    public String exportData() throws CliClient.ClientException, CliClient.RemoteRestException {
        Set<String> exportTypes = new HashSet<String>();
        for (String s: client.getString("exportType").split(",")) {
            exportTypes.add(s.trim());
        }
        // A blank exportType splits into a single empty string, so removing "" and then finding an
        // empty set falls back to PROJECT; for example " , " becomes {""}, then {}, then
        // {PROJECT}.
        exportTypes.remove("");
        if(exportTypes.size() == 0) {
            exportTypes.add("PROJECT");
        }
        StringBuilder out = new StringBuilder();
        out.append("# Produced by Jira CLI exportData on ").
                append(JiraUtils.convertToString(Calendar.getInstance(), client.getString("dateFormat"), true));
        out.append('\n');
        // The set is a HashSet, so the order of sections in the output follows hash order, not the
        // order the user typed the types in.
        for (String exportType: exportTypes) {
            if (exportType.equalsIgnoreCase("PROJECT")) {
                exportProjectData(out);
            } else if (exportType.equalsIgnoreCase("PARTICIPANTS")) {
                exportParticipantData(out);
            } else if (exportType.equalsIgnoreCase("USERS")) {
                exportUserData(out);
            } else {
                throw new CliClient.ParameterClientException(exportType + " is not supported as an export type.");
            }
        }
        return client.standardFinishNew("Data exported", out);
    }

    /**
     * Loads the project with its schemes once and passes it to each appender; the section order
     * matters because versions, components and security levels must exist before later lines refer
     * to the project, and createProject is written first.
     */
    public void exportProjectData(StringBuilder out) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject project = client.getProjectHelper().getRemoteProjectWithSchemes(client.getRequiredString("project"));
        out.append('\n');
        appendProject(out, project);
        appendVersionList(out, project);
        appendComponentList(out, project);
        appendIssueSecurityList(out, project);
        appendRoleActorList(out, project);
        appendShortcutList(out, project);
        appendIssueTypeList(out, project);
        appendStatusList(out, project);
    }

    //TODO - warn about custom fields
    protected void appendProjectParameter(StringBuilder out) {
        // Writes the literal token @project@ instead of the exported key, so every line after
        // createProject refers to the project through that token rather than a fixed key.
        out.append(" --project @project@");
    }

    /**
     * Only formats the user passed explicitly are written, so a replayed script keeps the
     * exporting run's date formats and otherwise relies on the replaying client's defaults.
     */
    protected void appendDateFormat(StringBuilder out) {
        if (client.getJsapResult().userSpecified("dateFormat")) {
            out.append(" --dateFormat ").append(CliUtils.doubleQuoteString(client.getString("dateFormat")));
        }
        if (client.getJsapResult().userSpecified("dateFormat2")) {
            out.append(" --dateFormat2 ").append(CliUtils.doubleQuoteString(client.getString("dateFormat2")));
        }
    }

    /**
     * Writes the createProject line from the project's fields, adding defaultAssignee only when
     * non-blank and category only when present, and then writes a second line for schemes.
     */
    protected void appendProject(StringBuilder out, RemoteProject project) {
        out.append("# Create project");
        out.append('\n');
        out.append("-a createProject");
        out.append(" --project ").
            append(project.getKey());
        out.append(" --name ").
            append(CliUtils.doubleQuoteString(project.getName()));
        out.append(" --description ").
            append(CliUtils.doubleQuoteString(project.getDescription()));
        out.append(" --lead ").
            append(CliUtils.doubleQuoteString(project.getLeadAsString()));
        String assigneeType = project.getAssigneeType();
        if (StringUtils.isNotBlank(assigneeType)) {
            out.append(" --defaultAssignee ").append(assigneeType);
        }
        if (project.getProjectCategory() != null) {
            out.append(" --category ").
                append(CliUtils.doubleQuoteString(project.getProjectCategory().getName()));
        }
        // The template is the exported project's own key.
        out.append(" --template " + project.getKey());
        out.append(" --url ").
            append(CliUtils.doubleQuoteString(project.getProjectUrl()));
        out.append('\n');
        //Schemes are written as a commented-out line
        out.append("## ");
        if (project.getIssueSecurityScheme() != null) {
            out.append(" --issueSecurityScheme ").
                append(CliUtils.doubleQuoteString(project.getIssueSecurityScheme().getName()));
        }
        if (project.getNotificationScheme() != null) {
            out.append(" --notificationScheme ").
                append(CliUtils.doubleQuoteString(project.getNotificationScheme().getName()));
        }
        if (project.getPermissionScheme() != null) {
            out.append(" --permissionScheme ").
                append(CliUtils.doubleQuoteString(project.getPermissionScheme().getName()));
        }
        out.append('\n');
    }

    protected void appendVersionList(StringBuilder out, RemoteProject project) throws CliClient.RemoteRestException, CliClient.ClientException {
        // last holds the previous version's name, so each version after the first is placed
        // --after its predecessor; for versions 1.0, 1.1, 2.0 the lines get no --after, --after
        // "1.0" and --after "1.1".
        String last;
        last = null;
        List<RemoteVersion> l = project.getVersions();
        if (l.size() > 0) {
            out.append('\n');
            out.append("# Version list");
            out.append('\n');
            for (RemoteVersion v: l) {
                out.append("-a addVersion");
                appendProjectParameter(out);
                out.append(" --version ").
                    append(CliUtils.doubleQuoteString(v.getName()));
                out.append(" --description ").
                    append(CliUtils.doubleQuoteString(v.getDescription()));
                if (last != null) {
                    out.append(" --after ").
                        append(CliUtils.doubleQuoteString(last));
                }
                // The start date is written only when the raw value is non-blank, and it is
                // formatted through the client's date format helper.
                if (StringUtils.isNotBlank(v.getStartDate())) {
                    out.append(" --startDate ").
                        append(CliUtils.doubleQuoteString(v.getStartDate(client.getDateFormatHelper())));
                }
                // A released version gets a releaseVersion line directly after its addVersion
                // line, and an archived one an archiveVersion line after that, so one version can
                // produce up to three lines in add, release, archive order.
                if (v.getReleased()) {
                    out.append('\n');
                    out.append("-a releaseVersion");
                    appendProjectParameter(out);
                    out.append(" --version ").
                        append(CliUtils.doubleQuoteString(v.getName()));
                    out.append(" --date ").
                        append(CliUtils.doubleQuoteString(v.getReleaseDate(client.getDateFormatHelper())));
                    appendDateFormat(out);
                }
                if (v.getArchived()) {
                    out.append('\n');
                    out.append("-a archiveVersion");
                    appendProjectParameter(out);
                    out.append(" --version ").
                        append(CliUtils.doubleQuoteString(v.getName()));
                }
                out.append('\n');
                // last is updated only after all lines for this version are written, so the
                // current version never refers to itself.
                last = v.getName();
            }
        }
    }

    /**
     * Writes one addComponent line per component with name and description; the lead is added only
     * when the quoted lead string is non-blank, and the value written is the lead's user id.
     */
    protected void appendComponentList(StringBuilder out, RemoteProject project) throws CliClient.RemoteRestException {
        List<RemoteComponent> l = project.getComponents();
        if (l.size() > 0) {
            out.append('\n');
            out.append("# Component list");
            out.append('\n');
            for (RemoteComponent c: l) {
                out.append("-a addComponent");
                appendProjectParameter(out);
                out.append(" --component ").append(CliUtils.doubleQuoteString(c.getName()));
                out.append(" --description ").append(CliUtils.doubleQuoteString(c.getDescription()));
                if (StringUtils.isNotBlank(CliUtils.doubleQuoteString(c.getLeadAsString()))) {
                    out.append(" --lead ").append(CliUtils.doubleQuoteString(c.getLead().getUserId()));
                }
                out.append('\n');
            }
        }
    }


    /**
     * Issue types are written only as "#" comment lines, so they record the type data without
     * creating anything when the script is replayed.
     */
    protected void appendIssueTypeList(StringBuilder out, RemoteProject project) throws CliClient.RemoteRestException {
        List<RemoteIssueType> l = project.getIssueTypes();
        if (l != null && l.size() > 0) {
            out.append('\n');
            out.append("# Issue type list");
            out.append('\n');
            for(RemoteIssueType t: l) {
                out.append("# ").append("--id").append(' ').append(t.getId());
                out.append(" --name ").append(t.getName());
                if (t.isSubtask()) {
                    out.append(" --subtask");
                }
                out.append(" --description ").append(CliUtils.doubleQuoteString(t.getDescription()));
                //TODO - handle getAvatarId()
                out.append(" --iconUrl ").append(CliUtils.doubleQuoteString(t.getIconUrl()));
                out.append('\n');
            }
        }
    }


    protected void appendStatusList(StringBuilder out, RemoteProject project) throws CliClient.RemoteRestException, CliClient.ClientException {
        // Statuses come from the cache helper keyed by project key rather than from the project
        // object, and each is recorded as a comment line tied to its issue type name.
        List<RemoteStatus> l = client.getCacheHelper().getStatusListForProject(project.getKey());
        if (l != null && l.size() > 0) {
            out.append('\n');
            out.append("# Status list");
            out.append('\n');
            for(RemoteStatus s: l) {
                out.append("# ").append("--issueType").append(' ').append(CliUtils.doubleQuoteString(s.getIssueType().getName()));
                out.append(" --name ").append(CliUtils.doubleQuoteString(s.getName()));
                out.append(" --description ").append(CliUtils.doubleQuoteString(s.getDescription()));
                out.append('\n');
            }
        }
    }


    protected void appendIssueSecurityList(StringBuilder out, RemoteProject project) throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteScheme scheme = project.getIssueSecurityScheme();
        // Security levels are read only when the project has an issue security scheme; with no
        // scheme the section is left out entirely.
        if (scheme != null) {
            List<RemoteIssueSecurityLevel> l = client.getProjectHelper().getSecurityLevelList(project.getKey(), null);
            if (l != null && l.size() > 0) {
                out.append('\n');
                out.append("# Issue security level list");
                out.append('\n');
                for(RemoteIssueSecurityLevel r: l) {
                    out.append("# ").append("--name").append(' ').append(CliUtils.doubleQuoteString(r.getName()));
                    out.append(" --description ").append(CliUtils.doubleQuoteString(r.getDescription()));
                    out.append('\n');
                }
            }
        }
    }

    protected void appendRoleActorList(StringBuilder out, RemoteProject project) throws CliClient.RemoteRestException, CliClient.ClientException {
        // Actors for every role are requested with "@all"; the returned list is expected to be
        // non-null because its size is read without a check.
        List<RemoteProjectRoleActor> l = client.getProjectRoleHelper().
            getRemoteProjectRoleActorList(project.getKey(), "@all", false);
        if (l.size() > 0) {
            out.append('\n');
            out.append("# Role actor list");
            out.append('\n');
            for (RemoteProjectRoleActor a: l) {
                // Roles managed by the system are skipped, and each written line carries
                // --continue.
                if (!a.getRemoteRole().isSystemManagedRole()) {
                    out.append("-a addProjectRoleActors --continue ");
                    appendProjectParameter(out);
                    out.append(" --role ").append(CliUtils.doubleQuoteString(a.getRemoteRole().getName()));
                    // A USER actor is written with --userId and any other actor type with --group,
                    // using the actor's name in both cases.
                    String s = a.getType().equals(RemoteProjectRoleActor.ACTOR_TYPE.USER) ?
                        "userId" : "group";
                    out.append(" --").append(s).append(' ').append(CliUtils.doubleQuoteString(a.getName()));
                    out.append('\n');
                }
            }
        }
    }

    protected void appendShortcutList(StringBuilder out, RemoteProject project) throws CliClient.RemoteRestException, CliClient.ClientException {
        // Integer.MAX_VALUE is passed as the limit so every shortcut of the project is listed.
        List<RemoteShortcut> l = client.getShortcutHelper().getShortcutList(project, Integer.MAX_VALUE, null);
        if (l != null && l.size() > 0) {
            out.append('\n');
            out.append("# Shortcut list");
            out.append('\n');
            for (RemoteShortcut sc: l) {
                out.append("-a addShortcut");
                appendProjectParameter(out);
                out.append(" --name ").append(CliUtils.doubleQuoteString(sc.getName()));
                //TODO - get shortcut properties
                //TODO - shortcut locale
                out.append(" --url ").append(CliUtils.doubleQuoteString(sc.getUrl()));
                out.append('\n');
            }
        }
    }

    /**
     * Collects everyone who took part in the matched issues and writes an addUser line for each
     * distinct user; the project lead goes first, then reporters and assignees, then watchers,
     * voters and comment authors.
     */
    protected void exportParticipantData(StringBuilder out) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject project = null;
        String jqlQuery = client.getJqlParameter();
        // With no JQL the project is required and the query becomes project='KEY'; with JQL given,
        // project stays null, so the lead section and the lead removal below are both skipped.
        if (jqlQuery.equals("")) {
            project = client.getProjectHelper().getRemoteProject(client.getRequiredString("project"));
            jqlQuery = "project='" + project.getKey() + "'";
        }
        if (project != null) {
            out.append('\n');
            out.append("# Project lead");
            out.append('\n');
            appendCreateUser(project.getLeadAsString(), out);
        }
        Set<String> reporterAssigneeSet = new HashSet<String>();
        Set<String>otherSet = new HashSet<String>();
        // All matching issues are fetched with their comments in one list, using Integer.MAX_VALUE
        // as the limit.
        List<RemoteIssue> issues = client.getIssueHelper().getIssueList(jqlQuery, IssueHelper.DEFAULT_ISSUE_FIELDS_WITH_COMMENTS, Integer.MAX_VALUE);
        for (RemoteIssue issue: issues) {
            // Search results carry no field metadata, so the fields are read with all fields' meta.
            issue.getFields().setMeta(client.getCacheHelper().getAllFieldsMeta());
            // An unassigned issue adds an empty name to the set, which is removed after the loop.
            reporterAssigneeSet.add(issue.getFields().getString("reporter"));
            reporterAssigneeSet.add(issue.getFields().getString("assignee"));
            // Watchers and voters need two extra remote calls per issue, so this loop costs two
            // requests for each matched issue.
            otherSet.addAll(client.getVoteWatchHelper().getSimpleWatcherList(issue.getKey()));
            otherSet.addAll(client.getVoteWatchHelper().getSimpleVoterList(issue.getKey()));
            // Only a comment field held as an array is read, and only entries that are
            // FieldComment instances; other shapes add no users.
            Field field = issue.getFields().get("comment");
            if (field instanceof FieldAsArray) {
                FieldAsArray comments= (FieldAsArray)field;
                for (Field comment: comments.getList()) {
                    if (comment instanceof FieldComment) {
                        // Each comment's JSON is wrapped in a RemoteComment so its author and
                        // update author can be read as users.
                        RemoteComment c = new RemoteComment(((FieldComment)comment).getJsonValue());
                        otherSet.add(c.getAuthor().getUserId());
                        // An unedited comment has no update author.
                        if (c.getUpdateAuthor() != null) {
                            otherSet.add(c.getUpdateAuthor().getUserId());
                        }
                    }
                }
            }
        }
        reporterAssigneeSet.remove("");
        //Remove project lead
        if (project != null) {
            // The lead was already written above, so it is dropped from both sets to avoid a
            // second addUser line.
            reporterAssigneeSet.remove(project.getLead().getUserId());
            otherSet.remove(project.getLead().getUserId());
        }
        if (reporterAssigneeSet.size() > 0) {
            out.append('\n');
            out.append("# Issue reporters and assignees").append('\n');
            for (String user: reporterAssigneeSet) {
                appendCreateUser(user, out);
            }
        }
        if (otherSet.size() > 0) {
            out.append('\n');
            out.append("# Other issue participants");
            out.append('\n');
            // reporterAssigneeSet also serves as the set of users already written: add returns
            // false for anyone listed in the previous section, so a watcher who was also a
            // reporter is written once.
            for (String user: otherSet) {
                //set.add avoids duplicates
                if (reporterAssigneeSet.add(user)) {
                    appendCreateUser(user, out);
                }
            }
        }
    }


    /**
     * Writes an addUser line for each user matched by the group, project or name criteria; the
     * criteria are treated as a group only when --group was given, and inactive users are included
     * only when includeInactive was set.
     */
    protected void exportUserData(StringBuilder out) throws CliClient.ClientException, CliClient.RemoteRestException {
        String criteria = client.getRequiredString("group", "project", "name");
        boolean isGroup = client.getJsapResult().userSpecified("group");
        List<RemoteUser> users = client.getUserHelper().getRemoteUserList(criteria, isGroup,
                                client.getJsapResult().userSpecified("includeInactive"),
                                client.getLimitParameter(), client.getRegexPattern());
        out.append('\n');
        out.append("# Users").append('\n');
        for (RemoteUser user: users) {
            // appendCreateUser(RemoteUser) ends without a newline, so the line break is appended
            // here.
            appendCreateUser(user, out);
            out.append('\n');
        }

    }


    /**
     * A null name writes nothing; a name the lookup cannot find becomes a "not defined" comment
     * line instead of an error, so one unknown participant does not stop the export.
     */
    protected void appendCreateUser(String name, StringBuilder out) throws CliClient.ClientException, CliClient.RemoteRestException {
        if (name != null) {
            RemoteUser user = client.getUserHelper().getRemoteUser(name, false);
            if (user == null) {
                out.append("# " + name + " not defined.").append('\n');
            } else {
                appendCreateUser(user, out);
                out.append('\n');
            }
        }
    }


    /**
     * Writes one addUser line without a trailing newline, which callers must add; the email is
     * written only when non-blank.
     */
    protected void appendCreateUser(RemoteUser user, StringBuilder out) throws CliClient.ClientException, CliClient.RemoteRestException {
        out.append("-a addUser");
        out.append(" --userId ").append(CliUtils.doubleQuoteString(user.getUserId()));
        out.append(" --userFullName ").append(CliUtils.doubleQuoteString(user.getDisplayName()));
        String email = user.getEmailAddress();
        if (StringUtils.isNotBlank(email)) {
            out.append(" --userEmail ").append(CliUtils.doubleQuoteString(email));
        }
        if (client.hasOption("includeGroups")) {
            // With includeGroups set, the user is fetched again by key with the second argument
            // true before its groups are read, and --group with --autoGroup is added only when
            // that list is non-empty.
            user = client.getUserHelper().getUserByKey(user.getUserKey(), true);
            if (user.getGroups().size() > 0) {
                out.append(" --group ").
                    append(CliUtils.doubleQuoteString(
                        CliUtils.listToSeparatedString(user.getGroups())));
                out.append(" --autoGroup");
            }
        }
    }

    /**
     * Cloud sites go through the backup REST task and servers through the admin backup page; the
     * attachments flag is passed only on the cloud path.
     */
    public String exportSite(String fileName, boolean attachments) throws CliClient.ClientException, CliClient.RemoteRestException {
        String rc;
        rc = client.isCloud() ? exportSiteCloud(fileName, attachments) : exportSiteServer(fileName);
        return rc;
    }

    protected String exportSiteServer(String fileName) throws CliClient.ClientException, CliClient.RemoteRestException {
        // The web sudo login runs before the admin page is requested.
        client.doWebSudoLogin();
        if (StringUtils.isBlank(fileName)) {
            // A blank file name defaults to JIRA-backup- followed by the current date in yyyyMMdd
            // form.
            fileName = "JIRA-backup-" + CliUtils.getDateAsString(Calendar.getInstance().getTime(), "yyyyMMdd");
        }

        // These form fields are posted to the admin backup page and include confirm and Replace
        // File values.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("filename", fileName);
        parameters.put("Backup", "Backup");
        parameters.put("confirm", "true");
        parameters.put("Replace+File", "Replace File");

        DefaultRequestHelper d = client.getPseudoRequestHelper();
        d.setContentType(DefaultRequestHelper.RequestContentType.XML);
        d.setParameters(parameters);
        d.makeRequest("/secure/admin/XmlBackup.jspa");
        String file = null;
        // With DOTALL and a greedy .*, the match spans lines and backtracks to the last >name.zip<
        // text that follows "Data exported to:", and group 1 holds that file name.
        Pattern p = Pattern.compile("Data exported to: .*>([^<]*\\.zip)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher m = p.matcher(d.getResponseData());
        if (m.find()) {
            file = m.group(1);
        }
        // A missing match returns a failure message rather than throwing, so callers see success
        // or failure only through the returned text.
        return file == null ?
             "Backup failed. Use --debug to determine the cause." :
             "Data exported to: " + file;
    }

    /**
     * Starts a cloud backup task and polls its progress every 15 seconds until the response
     * carries a result file name, then returns a download message or copies the file to fileName.
     */
    protected String exportSiteCloud(String fileName, boolean attachments) throws CliClient.ClientException, CliClient.RemoteRestException {
        boolean  forServer = client.hasOption("exportForServer");
        JSONObject request = new JSONObject();
        request.put("cbAttachments", attachments ? "true" : "false");
        // exportToCloud is the inverse of the exportForServer option, sent as the string "true" or
        // "false".
        request.put("exportToCloud", !forServer ? "true" : "false");
        String taskId;

        DefaultRequestHelper d = client.getPseudoRequestHelper();
        try {
            d.setRequestType(DefaultRequestHelper.RequestType.POST);
            d.setContentType(DefaultRequestHelper.RequestContentType.JSON);
            d.setPostData(request);
            d.makeRequest("/rest/backup/1/export/runbackup");
        } catch (CliClient.RemoteRestException ex) {
            if (StringUtils.isNotBlank(d.getResponseData())) {
                throw new CliClient.ClientException(d.getResponseData());
            }
            throw ex;
        }
        JSONObject progress = d.getResponseJsonOrNull();
        taskId = JsonUtils.getString(progress, "taskId");

        boolean finished = false;
        int sleepTime = 15000;          //Every 15 seconds
        // 5760 polls of 15 seconds each is 86,400 seconds, which is 24 hours.
        int times = 5760;               //Try for 24 hours to receive a response
        int count = 0;
        int prevalidCountMax = 10;  //Number of times to retry without a valid response
        int prevalidCount = 0;
        String result = "Backup failed. Reason unknown. Use --debug to help determine the cause.";

        while (!finished) {
            d.setRequestType(DefaultRequestHelper.RequestType.GET);
            d.makeRequest("/rest/backup/1/export/getProgress?taskId=" + taskId);
            progress = d.getResponseJsonOrNull();
            if (progress == null) {
                // The post-increment compares the old value, so the 12th consecutive empty
                // response (old value 11 > 10) throws. Empty responses retry after the 15-second
                // sleep. After the increment, a count of 1 prints nothing, 2 prints the full notice,
                // and higher counts print ".".
                if (prevalidCount++ > prevalidCountMax) {
                    if (client.getDebug()) {
                        client.getOut().println("response: " + d.getResponseData());
                    }
                    throw new CliClient.ClientException("Timeout waiting for a status response from the server.");
                }
                String message =
                    prevalidCount < 2 ? null :
                    prevalidCount > 2 ? "." :
                    "Server did not respond with status information. Status of export is unknown. Waiting.";
                if (message != null) {
                    client.getOut().println(message);
                }
                CliUtils.sleep(sleepTime);
                // The continue skips the completion counter, so empty responses do not count
                // toward the 24-hour limit, only toward the consecutive-empty limit.
                continue;
            } else {
                // Any valid response resets the empty counter, so the limit applies only to
                // consecutive empty responses.
                prevalidCount = 0;
            }
            if (client.getVerbose()) {
                client.getOut().println("progress: " + progress);
            }

            int percent = JsonUtils.getInteger(progress, "progress");
            String status = JsonUtils.getString(progress, "status");
            String description = JsonUtils.getString(progress, "description");
            // A status containing error, Error, fail or Fail aborts the export, and the message
            // suggests retrying without attachments when attachments were requested.
            if (status != null && (
              status.contains("error") || status.contains("Error") || status.contains("fail") || status.contains("Fail"))) {
                throw new CliClient.ClientException("Server reported an error: " + status + ". " +
                    (attachments ? "Try without exporting attachment data." : ""));
            }
            String message = "Percent complete: " + percent + ". Status: " + status + ". Description: " +
                description + ".";
            client.getOut().println(message);

            String fileFromServer = JsonUtils.getStringOrNull(progress, "result");
            // The export is finished only when the response includes a result value; percent and
            // status alone never end the loop.
            finished = (fileFromServer != null);
            if (finished) {
                if (client.getVerbose()) {
                    client.getOut().println("fileName: " + fileFromServer);
                }
                // A trailing slash on the server is removed before "/plugins/servlet/" is
                // appended, so the URL has a single slash at that join.
                String url = StringUtils.removeEnd(client.getServer(), "/") + "/plugins/servlet/" + fileFromServer;
                result = "Site export " + (attachments ? "with attachments " : "") +
                    "available for a limited time from the Backup Manager screen or from this url: " + url + ".";
                // When a file name was given, the download URL is printed first and the returned
                // message is replaced by the local path of the copied file.
                if (StringUtils.isNotBlank(fileName)) {
                    client.getOut().println(result);
                    File f = new File(fileName);
                    File dest = CliUtils.copyUrlToFile(client, url, f, fileFromServer, "");
                    result = "Site export copied to file: " + dest.getPath() + ".";
                }
            } else {
                // The post-increment compares the old count, so old values 0 to 5760 sleep and
                // poll again, and the 5762nd unfinished response throws.
                if (count++ > times) {
                    throw new CliClient.ClientException("Timeout waiting for export to complete.");
                }
                CliUtils.sleep(sleepTime);
            }

        }
        return result;
    }

    /**
     * Posts the file parameter to the admin restore page with an empty license value after web
     * sudo login, and returns a fixed message without reading the response, so a failed restore is
     * visible only in the server logs.
     */
    public String restoreExport() throws CliClient.ClientException, CliClient.RemoteRestException {
        client.doWebSudoLogin();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("filename", client.getFileParameter());
        parameters.put("license", "");
        parameters.put("Restore", "Restore");

        DefaultRequestHelper d = client.getPseudoRequestHelper();
        d.setContentType(DefaultRequestHelper.RequestContentType.XML);
        d.setParameters(parameters);
        d.makeRequest("/secure/admin/XmlRestore.jspa");
        return "Restore is in progress. Check your server logs for error feedback.";
    }


}
