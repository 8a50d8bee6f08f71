/*
 * Performs project administration against a Jira server for the command-line client: creating,
 * cloning, updating, deleting, showing and listing projects, listing security levels, issue types
 * and templates, and turning scheme names into ids. Plain project data moves through REST calls on
 * client.getRemoteHelper(). Workflow, issue type, field configuration and issue type screen scheme
 * ids are scraped from admin HTML pages fetched through the pseudo remote helper, then attached
 * with GET requests to admin actions. createProject creates the project and then calls
 * updateProject, which reads the remaining settings from the client's parsed command-line
 * parameters; cloneProject wraps createProject and then copies versions, components, role actors
 * and issues.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.jira.cli.objects.RemoteIssueSecurityLevel;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteProjectCategory;
import org.ellaria.jira.cli.objects.RemoteProjectTemplate;
import org.ellaria.jira.cli.objects.RemoteScheme;

public class ProjectHelper extends JiraHelper {
    /**
     * Template keys used when a project is created from a template. With no template given,
     * createProject passes all four, in this order, to getProjectTemplate. cloneProject picks one
     * of them from the source project's type.
     */
    public static final String JIRA_CLASSIC_PROJECT_TEMPLATE = "com.atlassian.jira-legacy-project-templates:jira-blank-item";
    public static final String BASIC_SOFTWARE_PROJECT_TEMPLATE = "com.pyxis.greenhopper.jira:basic-software-development-template";
    public static final String TASK_MANAGEMENT_PROJECT_TEMPLATE = "com.atlassian.jira-core-project-templates:jira-core-task-management";
    public static final String BASIC_SERVICE_DESK_PROJECT_TEMPLATE = "com.atlassian.servicedesk:classic-service-desk-project";

    /**
     * All requests and parameter reads go through this client, which the parent helper keeps as
     * the client field.
     */
    public ProjectHelper(JiraClient client) {
        super(client);
    }
    
    /**
     * Upper-cases the key and creates the project one of two ways: from a template when nothing is
     * shared, or as a shared copy of another project's configuration. It then applies settings
     * through updateProject and re-reads the project for the returned message. The template
     * argument is first tried as a project reference, so a project key here switches to the shared
     * path. Errors from the update step are reported as a ClientException that still names the new
     * key and id, because the project already exists by then.
     */
    public String createProject(String project, RemoteProject baseProject, String name, String lead, ProjectSchemes projectSchemes,
            String defaultAssignee, String description, String url, RemoteProjectCategory remoteCategory,
            String template, String type, RemoteProject sharedWithProject, boolean doContinue)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Only an empty name falls back to the key, and it takes the key as typed, before
        // upper-casing: key "abc" with name "" gives name "abc" and key "ABC".
        if ("".equals(name))
            name = project;
        project = project.toUpperCase();
        boolean needCategorySetFromParameter = false;
        // A template value that resolves to a project makes that project both the share source and
        // the clone base. Its name, description and URL are set to "" and its assignee type to
        // null, so updateProject's clone step copies those blanks instead of the source's values.
        if (sharedWithProject == null && StringUtils.isNotBlank(template)) {
            // A failed lookup is ignored, and the value is then used as a template key on the
            // template path.
            try {
                sharedWithProject = getRemoteProject(template);
                baseProject = sharedWithProject;
                baseProject.setName("");
                baseProject.setDescription("");
                baseProject.setProjectUrl("");
                baseProject.setAssigneeType(null);
            } catch (CliClient.RemoteRestException | CliClient.ClientException e) {
                // ignore as best efforts
            }
        }            
        // Request object for the template path; the shared path replaces it with the project it
        // creates.
        RemoteProject remoteProject = new RemoteProject(null, name, description);
        remoteProject.setKey(project);
        remoteProject.setLead(lead);
        remoteProject.setProjectUrl(url);
        remoteProject.setProjectCategory(remoteCategory);
        remoteProject.setAssigneeType(defaultAssignee);
        // A null type inherits the base project's type, so cloning a "software" project with type
        // null creates a "software" project; with no base the null is passed through.
        remoteProject.setProjectType(type == null && baseProject != null ? baseProject.getProjectType() : type);
        if (sharedWithProject == null) {
            RemoteProjectTemplate remoteTemplate;
            if (StringUtils.isNotBlank(template)) {
                // A named template is looked up alone; otherwise all four built-in keys are
                // offered.
                remoteTemplate = client.getPseudoRemoteHelper().getProjectTemplate(template);
            } else {
                remoteTemplate = client.getPseudoRemoteHelper().getProjectTemplate(JIRA_CLASSIC_PROJECT_TEMPLATE, BASIC_SOFTWARE_PROJECT_TEMPLATE,
                        TASK_MANAGEMENT_PROJECT_TEMPLATE, BASIC_SERVICE_DESK_PROJECT_TEMPLATE);
            }
            // The helper's returned project replaces the request object and supplies the name, key
            // and id for any later error message.
            remoteProject = client.getRemoteHelper().createProject(remoteProject, remoteTemplate);
        } else {
            // The shared create request sends only key, name and lead, so updateProject must apply
            // the category parameter afterwards on this path.
            needCategorySetFromParameter = true;
            try {
                // make sure project key does not already exist
                remoteProject = getRemoteProjectByKey(project, false);
                // exception not thrown, project exists
                throw new CliClient.ClientException("A project with key " + project + " already exists.");
            } catch (CliClient.RemoteRestException e) {
                // project not found
                List<RemoteProject> list = getRemoteProjectList(false);
                // The returned project counts as a clash only when its name equals the requested
                // name exactly, so a project found by some other match does not block creation.
                remoteProject = (RemoteProject) RemoteProject.find(name, list);
                if (remoteProject != null && remoteProject.getName().equals(name)) {
                    throw new CliClient.ClientException("A project with name '" + name + "' already exists with key " + remoteProject
                            .getKey() + ".");
                }
                // Both clash checks passed, so the project is created from the share source's id.
                remoteProject = createSharedProject(baseProject, project, name, lead);
            }
        }
        // The new project is always looked up by key here (projectKeyProvided is true), because
        // the key is already known and upper-cased.
        try {
            updateProject(project, baseProject, true, needCategorySetFromParameter);
        } catch (CliClient.ClientException | CliClient.RemoteRestException exception) {
            if (client.getVerbose()) {
                exception.printStackTrace(client.getOut());
            }
            // At this point the project exists, so the message reports its key and id even though
            // the update failed. The original error text is printed first, and its stack trace too
            // when verbose.
            String message = "Project '" + remoteProject.getName() + "' created with key " + remoteProject.getKey() + " and id " + remoteProject
                    .getId() + ".";
            client.getOut().println("Errors occurred applying project updates: " + exception.getMessage());
            throw new CliClient.ClientException(message + " However, errors occurred updating the project using the parameters provided. See messages above. Use -v for more details.");
        }
        // Re-read so the returned message shows the name and id after updateProject's changes.
        remoteProject = getRemoteProject(project);
        return getProjectCreatedMessage(remoteProject);
    }

    /**
     * Builds the success line, for example "Project 'Alpha' created with key ALP and id 10100.".
     */
    protected String getProjectCreatedMessage(RemoteProject remoteProject) {
        return "Project '" + remoteProject.getName() + "' created with key " + remoteProject.getKey() + " and id " + remoteProject.getId() + ".";
    }

    /**
     * Loads the project with scheme information and formats it; suppressId is passed through to
     * the formatting, and standardFinishNew adds the heading.
     */
    public String getProject(String project, boolean suppressId) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject remoteProject = getRemoteProjectWithSchemes(project);
        StringBuilder builder = new StringBuilder();
        remoteProject.appendFormattedOutput(builder, suppressId);
        String message = "Data for project: " + project;
        return client.standardFinishNew(message, builder);
    }

    /**
     * Loads the project with schemes, by key only when projectKeyProvided is true and through the
     * wider lookup otherwise. It copies fields from baseProject when given, then applies the
     * command-line parameters. One remote update sends the field and permission, notification and
     * issue security scheme changes. The four admin-page scheme associations and the category run
     * after it, each on its own. Their failures are collected, and a single ClientException is
     * thrown at the end even though the main update already succeeded.
     */
    public String updateProject(String project, RemoteProject baseProject, boolean projectKeyProvided, boolean needCategorySetFromParameter)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Fetching with schemes means the current permission scheme is known for the comparison
        // further down.
        RemoteProject remoteProject = projectKeyProvided ? getRemoteProjectByKey(project, true) : getRemoteProject(project, true);
        if (baseProject != null) {
            // clone
            remoteProject.setLead(baseProject.getLead());
            // Copies description, URL, three schemes and assignee type from the base;
            // createProject blanks some of these on the base beforehand.
            remoteProject.setDescription(baseProject.getDescription());
            remoteProject.setProjectUrl(baseProject.getProjectUrl());
            remoteProject.setIssueSecurityScheme(baseProject.getIssueSecurityScheme());
            remoteProject.setNotificationScheme(baseProject.getNotificationScheme());
            remoteProject.setPermissionScheme(baseProject.getPermissionScheme());
            remoteProject.setAssigneeType(baseProject.getAssigneeType());
        }
        // An empty name parameter leaves the current name alone, unlike description and URL, which
        // are applied whenever the user gives them.
        String name = client.getString("name");
        if (!"".equals(name)) {
            remoteProject.setName(name);
        }
        // The lead goes through user lookup and is fetched as a user before it is set, so that
        // lookup happens before any remote change is sent.
        String lead = client.getUserHelper().getUserIdRespectingLookup(client.getString("lead"), false);
        if (!"".equals(lead)) {
            client.getUserHelper().getRemoteUser(lead, true);
            remoteProject.setLead(lead);
        }
        // Checked with userSpecified rather than emptiness, so an explicitly empty description or
        // URL clears the value.
        if (client.getJsapResult().userSpecified("description")) {
            remoteProject.setDescription(client.getString("description"));
        }
        if (client.getJsapResult().userSpecified("url")) {
            remoteProject.setProjectUrl(client.getString("url"));
        }
        if (client.getJsapResult().userSpecified("defaultAssignee")) {
            // Upper-cased before checking, so "project_lead" becomes "PROJECT_LEAD". Any other
            // value throws before the remote update is sent.
            String defaultAssignee = client.getString("defaultAssignee").toUpperCase();
            if (!"PROJECT_LEAD".equals(defaultAssignee) && !"UNASSIGNED".equals(defaultAssignee)) {
                throw new CliClient.ClientException("Invalid default assignee type specified: " + defaultAssignee + ". PROJECT_LEAD and UNASSIGNED are valid values.");
            }
            remoteProject.setAssigneeType(defaultAssignee);
        }
        // Required lookup: a blank value gives no scheme, so getScheme throws "IssueSecurityScheme
        // scheme '' not found" instead of clearing it.
        if (client.getJsapResult().userSpecified("issueSecurityScheme")) {
            remoteProject.setScheme(getScheme(client.getString("issueSecurityScheme"), "IssueSecurityScheme", true));
        }
        // This flag goes to the remote update along with the project, so the helper can tell a
        // cleared notification scheme from an untouched one.
        boolean setNotificationScheme = client.getJsapResult().userSpecified("notificationScheme");
        if (setNotificationScheme) {
            String notificationScheme = client.getString("notificationScheme");
            // A blank value clears the notification scheme; any other value must name an existing
            // scheme.
            if (StringUtils.isBlank(notificationScheme)) {
                remoteProject.setNotificationScheme(null);
            } else {
                remoteProject.setScheme(getScheme(client.getString("notificationScheme"), "NotificationScheme", true));
            }
        }
        if (client.getJsapResult().userSpecified("permissionScheme")) {
            String permissionSchemeName = client.getString("permissionScheme");
            // The lookup runs only when the value differs from the current scheme by both name and
            // id string. With current scheme "Dev" and id 10200, either "Dev" or "10200" skips it.
            // With no current scheme, only a non-blank value is looked up. A blank value with an
            // existing scheme reaches the required lookup and throws.
            if (remoteProject.getPermissionScheme() == null ? StringUtils.isNotBlank(permissionSchemeName) : (!remoteProject.getPermissionScheme().getName().equals(permissionSchemeName) && !remoteProject.getPermissionScheme().getIdString().equals(permissionSchemeName))) {
                remoteProject.setScheme(getScheme(permissionSchemeName, "PermissionScheme", true));
            }
        }
        // lookup these scheme ids first to fail fast if invalid
        String workflowSchemeId = "";
        String issueTypeSchemeId = "";
        String fieldConfigurationSchemeId = "";
        String issueTypeScreenSchemeId = "";
        if (client.getJsapResult().userSpecified("workflowScheme") || client.getJsapResult().userSpecified("issueTypeScheme") ||
                client.getJsapResult().userSpecified("fieldConfigurationScheme") ||
                client.getJsapResult().userSpecified("issueTypeScreenScheme")) {
            if (client.getJsapResult().userSpecified("workflowScheme")) {
                workflowSchemeId = getWorkflowSchemeId(client.getString("workflowScheme"));
            }
            if (client.getJsapResult().userSpecified("issueTypeScheme")) {
                issueTypeSchemeId = getIssueTypeSchemeId(client.getString("issueTypeScheme"));
            }
            if (client.getJsapResult().userSpecified("fieldConfigurationScheme")) {
                fieldConfigurationSchemeId = getFieldConfigurationSchemeId(client.getString("fieldConfigurationScheme"));
            }
            if (client.getJsapResult().userSpecified("issueTypeScreenScheme")) {
                issueTypeScreenSchemeId = getIssueTypeScreenSchemeId(client.getString("issueTypeScreenScheme"));
            }
        }
        // Single remote update; everything after this runs against a project that has already
        // changed.
        client.getRemoteHelper().updateProject(remoteProject, setNotificationScheme);
        String message = "Project " + project + " updated.";
        // Collects one line per failed follow-up step, so one failure does not stop the remaining
        // steps.
        StringBuilder exceptionBuilder = new StringBuilder();
        if (client.getJsapResult().userSpecified("workflowScheme")) {
            try {
                setWorkflowScheme(remoteProject, workflowSchemeId);
            } catch (CliClient.RemoteInternalServerErrorException exception) {
                String errorMessage = "\nThere was an error setting the workflow scheme";
                errorMessage += client.isCloud() ? " with likely cause being workflow schemes are not compatible." : ": " + exception.toString();
                exceptionBuilder.append(errorMessage);
            } catch (Exception exception) {
                exceptionBuilder.append("\nThere was an error setting the workflow scheme: " + exception.toString());
            }
        }
        if (client.getJsapResult().userSpecified("issueTypeScheme")) {
            try {
                // Each admin scheme action except the workflow one does a web sudo login just
                // before its request.
                client.doWebSudoLogin();
                setIssueTypeScheme(remoteProject, issueTypeSchemeId);
            } catch (Exception exception) {
                exceptionBuilder.append("\nThere was an error setting the issue type scheme: " + exception.toString());
            }
        }
        if (client.getJsapResult().userSpecified("fieldConfigurationScheme")) {
            try {
                client.doWebSudoLogin();
                setFieldConfigurationScheme(remoteProject, fieldConfigurationSchemeId);
            } catch (Exception exception) {
                exceptionBuilder.append("\nThere was an error setting the field configuration scheme: " + exception.toString());
            }
        }
        if (client.getJsapResult().userSpecified("issueTypeScreenScheme")) {
            try {
                client.doWebSudoLogin();
                setIssueTypeScreenScheme(remoteProject, issueTypeScreenSchemeId);
            } catch (Exception exception) {
                exceptionBuilder.append("\nThere was an error setting the issue type screen scheme: " + exception.toString());
            }
        }
        // Only the shared path needs this, since the template path already sent the category in
        // the create request.
        if (needCategorySetFromParameter && client.getJsapResult().userSpecified("category")) {
            try {
                Long categoryId;
                String category = client.getJsapResult().getString("category");
                // A non-blank category, or a blank one when the "7.2" release check passes, is
                // resolved to an id and sent as a project details update. A blank category when
                // the check fails is cleared through the admin category call with -1.
                if (StringUtils.isNotBlank(category) || client.validateJiraRelease("7.2", false, null)) {
                    categoryId = client.getProjectCategoryHelper().getCategoryId(client.getJsapResult().getString("category"));
                    client.getRemoteHelper().updateProjectDetails(remoteProject.getKey(), categoryId);
                } else {
                    client.doWebSudoLogin();
                    client.getProjectCategoryHelper().setProjectCategory(remoteProject.getIdString(), -1L);
                }
            } catch (Exception exception) {
                exceptionBuilder.append("\nThere was an error setting the project category: " + exception.getMessage());
            }
        }
        // Reports partial success: the message says the project was updated and then lists each
        // failed step.
        if (exceptionBuilder.length() > 0) {
            throw new CliClient.ClientException(message + " However, errors occurred setting one or more other attributes. " + exceptionBuilder.toString());
        }
        return message;
    }

    /**
     * Reads the source project with schemes and creates the target through createProject, filling
     * every null argument from the source. It then optionally copies versions, components, role
     * actors and top-level issues, printing each step's result as it goes. Any failure is reported
     * by one ClientException at the end, after all output.
     */
    public String cloneProject(String project, String toProject, String name, String lead, ProjectSchemes projectSchemes, String defaultAssignee,
            String description, String url, RemoteProjectCategory remoteCategory, String template, String type, boolean doContinue,
            boolean copyVersions, boolean copyComponents, boolean copyRoleActors, boolean cloneIssues, boolean replace)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject baseProject = getRemoteProjectWithSchemes(project);
        // Template chosen from the source's project type; an unknown type leaves it blank. The
        // template only takes effect when "legacy" is given, because otherwise the source is
        // passed as the share source and createProject skips both template branches.
        if (StringUtils.isBlank(template)) {
            switch (baseProject.getProjectType()) {
                case "business":
                    template = TASK_MANAGEMENT_PROJECT_TEMPLATE;
                    break;
                
                case "software":
                    template = BASIC_SOFTWARE_PROJECT_TEMPLATE;
                    break;
                
                case "service_desk":
                    template = BASIC_SERVICE_DESK_PROJECT_TEMPLATE;
                    break;
                
                default:
                    break;
            }
        }
        // Null lead, assignee, description, URL and category fall back to the source's values; a
        // given lead goes through user lookup. Type is null so the source's type is inherited. The
        // "legacy" parameter passes no share source, which selects template creation.
        String message = createProject(toProject, baseProject, name,
                ((lead != null) ? client.getUserHelper().getUserIdRespectingLookup(lead, false) : baseProject.getLead()), projectSchemes,
                ((defaultAssignee != null) ? defaultAssignee : baseProject.getAssigneeType()),
                ((description != null) ? description : baseProject.getDescription()),
                ((url != null) ? url : baseProject.getUrl()),
                ((remoteCategory != null) ? remoteCategory : baseProject.getProjectCategory()), template, null,
                client.getJsapResult().userSpecified("legacy") ? null : baseProject, doContinue);
        // Failure is detected from the message text, and only when continuing.
        boolean hasFailed = doContinue && message.contains("errors occurred");
        client.getOut().println(message);
        // Upper-cased to match the key createProject created, since the copy helpers receive this
        // value directly.
        toProject = toProject.toUpperCase();
        // Each copy step runs when continuing or when nothing has failed so far.
        if (copyVersions && (doContinue || !hasFailed)) {
            client.getOut().println(client.getVersionHelper().copyVersions(baseProject, toProject, replace));
        }
        if (copyComponents && (doContinue || !hasFailed)) {
            client.getOut().println(client.getComponentHelper().copyComponents(baseProject, toProject, "", replace));
        }
        if (copyRoleActors && (doContinue || !hasFailed)) {
            client.getOut().println(client.getProjectRoleHelper().copyProjectRoleActors(baseProject.getKey(), toProject));
        }
        if (cloneIssues && (doContinue || !hasFailed)) {
            String search;
            // Selects the source's non-subtask issues. A user JQL of "status = Open" with source
            // ABC gives "(project = 'ABC' and type not in subTaskIssueTypes()) and (status = Open)
            // order by key".
            search = "project = '" + baseProject.getKey() + "' and type not in subTaskIssueTypes()";
            String jql = client.getJqlParameter();
            if (!jql.equals("")) {
                search = "(" + search + ") and (" + jql + ")";
            }
            search += " order by key";
            String cloneIssueMessage;
            try {
                cloneIssueMessage = client.getCloneIssueHelper().cloneIssues(toProject, search, doContinue);
            } catch (CliClient.RemoteRestException | CliClient.ClientException exception) {
                cloneIssueMessage = exception.getMessage();
                hasFailed = true;
            }
            client.getOut().println(cloneIssueMessage);
        }
        if (hasFailed) {
            throw new CliClient.ClientException("Errors occurred cloning project. See messages above for details.");
        }
        return "Successfully completed clone of project " + project + " to project " + toProject + ".";
    }

    /**
     * POSTs key, name and lead to the shared-create endpoint, addressed by the source project's
     * id. The response is ignored, and the new project is read back by its key.
     */
    protected RemoteProject createSharedProject(RemoteProject baseProject, String project, String name, String lead)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/rest/project-templates/1.0/createshared/" + baseProject.getIdString();
        JSONObject json = new JSONObject();
        json.put("key", project);
        json.put("name", name);
        json.put("lead", lead);
        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON, request, "", json.toString());
        return getRemoteProject(project);
    }

    /**
     * Resolves the reference through getRemoteProject and deletes by key. That lookup throws a
     * message containing "is not valid" when nothing matches; with "continue" given, that message
     * is returned with " Ignore." appended instead of failing. Other errors are rethrown.
     */
    public String deleteProject(String project) throws CliClient.ClientException, CliClient.RemoteRestException {
        try {
            RemoteProject remoteProject = getRemoteProject(project);
            deleteProject(remoteProject);
            return "Project " + remoteProject.getKey() + " deleted.";
        } catch (CliClient.ClientException exception) {
            // project not found is ignored when continue is requested
            if (exception.getMessage().contains("is not valid") && client.getJsapResult().userSpecified("continue")) {
                return exception.getMessage() + " Ignore.";
            }
            throw exception;
        }
    }

    /**
     * DELETE on the project's resource path built from its key, with no body.
     */
    protected void deleteProject(RemoteProject remoteProject) throws CliClient.ClientException, CliClient.RemoteRestException {
        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON,
                client.getRemoteHelper().getStandardRequest(RemoteProject.getRequest(remoteProject.getKey())), "", null);
    }

    /**
     * Writes the filtered projects as CSV. The header is omitted when appending to an existing
     * file. An outputFormat above 1 adds a scheme lookup for each project before its row is
     * written, so wide listings make one extra call per project.
     */
    public String getProjectList(String lead, String category, int limit, Pattern pattern, int outputFormat)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteProject> list = getRemoteProjectList(lead, category, limit, pattern, true);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteProject.getCsvHeader(outputFormat));
            builder.append('\n');
        }
        for (RemoteProject entry : list) {
            if (outputFormat > 1) {
                addSchemeInfo(entry);
            }
            entry.appendCsv(builder, outputFormat);
            builder.append('\n');
        }
        String message = list.size() + " projects in list";
        return client.standardFinishNew(message, (list.size() > 0), builder);
    }

    /**
     * Every project, unfiltered and unlimited.
     */
    public List<RemoteProject> getRemoteProjectList(boolean needDetails) throws CliClient.ClientException, CliClient.RemoteRestException {
        return getRemoteProjectList(null, null, Integer.MAX_VALUE, null, needDetails);
    }

    /**
     * Fetches all projects in one GET and filters them locally, so the limit and filters never
     * reduce the request. A limit of 0 or less returns an empty list without any request. The
     * lead, description and URL fields are expanded only when details are wanted or a lead filter
     * needs them. The pattern must match the whole key or the whole name. A null category matches
     * every project, and any other category must equal the project's category name exactly.
     */
    public List<RemoteProject> getRemoteProjectList(String lead, String category, int limit, Pattern pattern, boolean needDetails)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteProject> list = new ArrayList<RemoteProject>();
        if (limit > 0) {
            Map<String, String> parameters = new HashMap<String, String>();
            if (StringUtils.isNotBlank(lead) || needDetails) {
                parameters.put("expand", "description,lead,url");
            }
            client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                    client.getRemoteHelper().getStandardRequest(RemoteProject.getRequestBase()), parameters, "");
            JSONArray jsonArray = JsonUtils.getJsonArray(client.getRemoteHelper().getResponseData());
            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    RemoteProject remoteProject = new RemoteProject((JSONObject) object);
                    if ((pattern == null || pattern.matcher(remoteProject.getKey()).matches() || pattern.matcher(remoteProject.getName()).matches())
                            && ((StringUtils.isBlank(lead) || remoteProject.getLead().equals(lead))
                            && ((category == null || category.equals(remoteProject.getProjectCategoryName()))))) {
                        list.add(remoteProject);
                    }
                }
                // The limit counts matches in server order and sorting happens afterwards. With
                // limit 2, the first two matches returned are kept and then sorted, not the first
                // two in sorted order.
                if (list.size() >= limit) {
                    break;
                }
            }
        }
        Collections.sort(list, RemoteProject.comparator);
        return list;
    }

    /**
     * Runs the action lines from the file parameter once per listed project, with the replacement
     * variables project and projectId set to that project's key and id. Once any line has failed,
     * later projects are skipped unless "continue" was given. The check is made per project, so
     * the current project's lines all still run. Without a file the text is "", which splits into
     * one empty line.
     */
    public String runFromProjectList(String lead, String category, int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        String lines = "";
        String file = client.getFileParameter();
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = client.getFileAsString(file, client.getString("encoding"));
        }
        String[] lineArray = lines.split("\n");
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        List<RemoteProject> list = getRemoteProjectList(lead, category, limit, pattern, false);
        for (RemoteProject entry : list) {
            if (!tracking.noBad() && !continueOnError) {
                continue;
            }
            client.getReplaceMap().put("project", entry.getKey());
            client.getReplaceMap().put("projectId", Long.toString(entry.getId()));
            for (String line : lineArray) {
                // findReplace runs again after updateLineWithCommon, so replacement variables left
                // in the line at that point are also substituted before it runs.
                line = client.findReplace(line.trim());
                if (client.isActionLine(line, quiet, !usingFile)) {
                    line = client.updateLineWithCommon(line);
                    if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                        tracking.addGood();
                    } else {
                        tracking.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Finds a workflow scheme id by scraping the admin schemes page; an empty lookup returns "".
     * The HTML is first cut down to the row holding the lookup text, either as a bold
     * shared-scheme name or as a "cp_" marker, from the preceding "<tr>". When neither form
     * appears, the data becomes "" and the lookup throws. The regex then takes the name and id
     * from that fragment.
     */
    public String getWorkflowSchemeId(String lookup) throws CliClient.ClientException, CliClient.RemoteRestException {
        String schemeId = "";
        if (!"".equals(lookup)) {
            // get workflow schemes html
            String request = "/secure/admin/ViewWorkflowSchemes.jspa";
            client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, "", null);
            // Group 1 is the bold name and group 2 the digits after schemeId=. DOTALL lets the
            // greedy .* cross lines, so it reaches the last schemeId= in the fragment.
            String regex = "<strong>([^<]*)</strong>.*schemeId=(\\d+)\""; // parentheses are to group items
            String data = client.getPseudoRemoteHelper().getResponseData();
            // first find lookup in shared case
            int startIndex = data.indexOf("<strong>" + lookup + "</strong>");
            int endIndex = 0;
            if (startIndex < 0) {
                endIndex = data.indexOf("cp_" + lookup + "\""); // non-shared case (would be marked as standard)
                if (endIndex >= 0) {
                    // remove html after lookup
                    data = data.substring(0, endIndex);
                    // remove html before lookup
                    startIndex = data.lastIndexOf("<tr>");
                    if (startIndex >= 0) {
                        data = data.substring(startIndex);
                    } else {
                        data = "";
                    }
                } else {
                    data = "";
                }
            } else {
                // good for shared case
                data = data.substring(startIndex);
                endIndex = data.indexOf("</tr>");
                if (endIndex >= 0) {
                    data = data.substring(0, endIndex);
                } else {
                    data = "";
                }
            }
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(data);
            boolean found = false;
            // Stops at the first name or id match; on no match the last id seen is discarded by
            // the throw below.
            while (matcher.find() && !found) {
                schemeId = matcher.group(2);
                String name = matcher.group(1).trim();
                found = (schemeId.equals(lookup) || name.equalsIgnoreCase(lookup));
                if (client.getVerbose()) {
                    client.getOut().println("workflow scheme found: " + found + ", with id: " + schemeId + ", name: " + name);
                }
            }
            if (!found) {
                throw new CliClient.ClientException("'" + lookup + "' not found as a workflow scheme.");
            }
        }
        return schemeId;
    }

    /**
     * Returns "10000" for an empty lookup. Otherwise the admin page is scraped, and a numeric
     * lookup missing from the page is returned unchanged as the id, so "10300" passes without
     * being checked. A non-numeric miss throws.
     */
    public String getIssueTypeSchemeId(String lookup) throws CliClient.ClientException, CliClient.RemoteRestException {
        String schemeId = "10000"; // default scheme
        if (!"".equals(lookup)) {
            // get issue type schemes html
            String request = "/secure/admin/ManageIssueTypeSchemes!default.jspa";
            client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, "", null);
            String data = client.getPseudoRemoteHelper().getResponseData();
            schemeId = getIssueTypeSchemeId(lookup, data);
            if (schemeId == null) {
                if (lookup.matches("\\d+")) {
                    // assume the scheme id if have a numeric entry
                    schemeId = lookup;
                } else {
                    throw new CliClient.ClientException("'" + lookup + "' not found as a issue type scheme.");
                }
            }
        }
        return schemeId;
    }

    /**
     * Parses the page for a scheme by id or case-insensitive name and returns null when the table
     * or the scheme is missing. The greedy (.*) captures from the issuetypeschemes table start to
     * the last "</table>" in the page. That body is then matched one "</tr"-bounded row at a time:
     * group 1 is the row id attribute and group 2 the text of the name cell.
     */
    public String getIssueTypeSchemeId(String lookup, String data) throws CliClient.ClientException, CliClient.RemoteRestException {
        String schemeId;
        boolean found;
        String regex = "(?s)<table id=\"issuetypeschemes\"(.*)</table>"; // capture text inside table issueTypeSchemes, note {dot}s match any char
        Pattern bodyPattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher bodyMatcher = bodyPattern.matcher(data);
        schemeId = null;
        found = false;
        if (bodyMatcher.find()) {
            String tableBody = bodyMatcher.group(1);
            if (client.getVerbose()) {
                client.getOut().println("table size: " + tableBody.length());
                int findTableIndex = data.indexOf("<table id=\"issuetypeschemes\"");
                client.getOut().println("find table: " + findTableIndex);
                if (client.getDebug()) {
                    client.getOut().println("tableBody: \n" + tableBody);
                }
            }
            // table row layout form
            List<String> regexList = new ArrayList<String>();
            regexList.add("(?s)<tr[^>]*id=\"(\\d+)\".*data-scheme-field=\"name\">([^<]*)<");
            for (String regex2 : regexList) {
                // match row by row, parentheses group items
                int startIndex = 0;
                // Rows run from startIndex to the next "</tr"; the next row starts one character
                // later. A "</tr" at index 0 ends the scan, as does none.
                int endIndex = tableBody.indexOf("</tr", startIndex);
                while (!found && endIndex > 0) {
                    if (client.getVerbose()) {
                        client.getOut().println("startIndex: " + startIndex + ", endIndex: " + endIndex + ", regex: " + regex2);
                    }
                    Pattern pattern = Pattern.compile(regex2, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(tableBody.substring(startIndex, endIndex));
                    while (matcher.find() && !found) {
                        // The list's only pattern has no "Configure" in it, so the id is group 1
                        // and the name group 2.
                        schemeId = matcher.group(regex2.contains("Configure") ? 2 : 1);
                        String name = matcher.group(regex2.contains("Configure") ? 1 : 2).trim();
                        found = (schemeId.equals(lookup) || name.equalsIgnoreCase(lookup));
                        if (client.getVerbose()) {
                            client.getOut().println("issue type scheme found: " + found + ", with id: " + schemeId + ", name: " + name);
                        }
                    }
                    startIndex = endIndex + 1;
                    endIndex = tableBody.indexOf("</tr", startIndex);
                }
                // Reset so an id from a non-matching last row is never returned.
                if (found) {
                    break;
                } else {
                    schemeId = null;
                }
            }
        } else if (client.getVerbose()) {
            client.getOut().println("Issue scheme table body not found.");
        }
        return schemeId;
    }

    /**
     * Scans each occurrence of the configure link on the admin page. The chunk runs from the link
     * to the next "</td>", and its id and link text are compared with the lookup. An empty lookup
     * returns "" without a request. Unlike the issue type lookups, a numeric lookup is not
     * accepted unless the page shows it, so a miss always throws.
     */
    public String getFieldConfigurationSchemeId(String lookup) throws CliClient.ClientException, CliClient.RemoteRestException {
        String schemeId = "";
        if (!"".equals(lookup)) {
            // get field configuration schemes html
            String request = "/secure/admin/ViewFieldLayoutSchemes.jspa";
            client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, "", null);
            String data = client.getPseudoRemoteHelper().getResponseData();
            boolean found = false;
            String searchText = "ConfigureFieldLayoutScheme!default.jspa";
            // Group 1 is the digits after "id=" and group 2 the text between '>' and '<' before
            // the closing link tag; group 2 is trimmed before comparing.
            String regex = searchText + "\\S*id=(\\d+).*>(.*)<.*</a>"; // parentheses group items
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            int startIndex;
            int endIndex = data.indexOf(searchText); // skip when no startIndex
            startIndex = endIndex;
            while (!found && endIndex >= 0) {
                String chunk = data.substring(startIndex);
                endIndex = chunk.indexOf("</td>");
                // No "</td>" after the link, or one at its very start, ends the scan.
                if (endIndex <= 0) {
                    break;
                }
                chunk = chunk.substring(0, endIndex);
                if (client.getDebug()) {
                    client.getOut().println("startIndex: " + startIndex + ", endIndex: " + endIndex + ", chunk: " + chunk);
                }
                Matcher matcher = pattern.matcher(chunk);
                if (matcher.find()) {
                    schemeId = matcher.group(1);
                    String name = matcher.group(2).trim();
                    found = (schemeId.equals(lookup) || name.equalsIgnoreCase(lookup));
                    if (client.getVerbose()) {
                        client.getOut().println("field configuration scheme found: " + found + ", with id: " + schemeId + ", name: " + name);
                    }
                }
                // Moves to the "</td>" and then to the next link if one follows. A link 500
                // characters in with "</td>" 80 later gives chunk 500..580; a next link 120 past
                // that sets startIndex to 700, while -1 ends the loop.
                startIndex += endIndex;
                endIndex = data.substring(startIndex).indexOf(searchText); // look for next
                if (endIndex > 0) {
                    startIndex += endIndex;
                }
            }
            if (!found) {
                throw new CliClient.ClientException("'" + lookup + "' not found as a field configuration scheme.");
            }
        }
        return schemeId;
    }

    /**
     * Returns "1" for an empty lookup. Like the issue type scheme lookup, a numeric lookup missing
     * from the page is used as the id directly and a non-numeric miss throws.
     */
    public String getIssueTypeScreenSchemeId(String lookup) throws CliClient.ClientException, CliClient.RemoteRestException {
        String schemeId = "1"; // default item
        if (!"".equals(lookup)) {
            // get issue type screen schemes html
            String request = "/secure/admin/ViewIssueTypeScreenSchemes.jspa";
            client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, "", null);
            String data = client.getPseudoRemoteHelper().getResponseData();
            schemeId = getIssueTypeScreenSchemeId(lookup, data);
            if (schemeId == null) {
                if (lookup.matches("\\d+")) {
                    // assume the scheme id if have a numeric entry
                    schemeId = lookup;
                } else {
                    throw new CliClient.ClientException("'" + lookup + "' not found as a issue type screen scheme.");
                }
            }
        }
        return schemeId;
    }

    /**
     * Same row-by-row parse as the issue type scheme version, over the table with id
     * issue-type-screen-schemes-table; returns null when the table or scheme is missing.
     */
    public String getIssueTypeScreenSchemeId(String lookup, String data) throws CliClient.ClientException, CliClient.RemoteRestException {
        String schemeId;
        boolean found;
        String regex = "(?s)<table id=\"issue-type-screen-schemes-table\"(.*)</table>"; // capture text inside table issue-type-screen-schemes-table, note {dot}s match any char
        Pattern bodyPattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher bodyMatcher = bodyPattern.matcher(data);
        schemeId = null;
        found = false;
        if (bodyMatcher.find()) {
            String tableBody = bodyMatcher.group(1);
            if (client.getVerbose()) {
                client.getOut().println("table size: " + tableBody.length());
                int findTableIndex = data.indexOf("<table id=\"issue-type-screen-schemes-table\"");
                client.getOut().println("find table: " + findTableIndex);
                if (client.getDebug()) {
                    client.getOut().println("tableBody: \n" + tableBody);
                }
            }
            // table row layout form
            List<String> regexList = new ArrayList<String>();
            // CASE_INSENSITIVE lets this spelling match the page's configure link.
            // contains("Configure") is case-sensitive and false for "ConFigure", so group 1 is
            // read as the id and group 2 as the name, which is the order this pattern captures.
            regexList.add("(?s)href=\"ConFigureIssueTypeScreenScheme\\.jspa\\?id=(\\d+)\".*data-scheme-field=\"name\">([^<]*)<");
            for (String regex2 : regexList) {
                int startIndex = 0;
                int endIndex = tableBody.indexOf("</tr", startIndex);
                while (!found && endIndex > 0) {
                    if (client.getVerbose()) {
                        client.getOut().println("startIndex: " + startIndex + ", endIndex: " + endIndex + ", regex: " + regex2);
                    }
                    Pattern pattern = Pattern.compile(regex2, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(tableBody.substring(startIndex, endIndex));
                    while (matcher.find() && !found) {
                        schemeId = matcher.group(regex2.contains("Configure") ? 2 : 1);
                        String name = matcher.group(regex2.contains("Configure") ? 1 : 2).trim();
                        found = (schemeId.equals(lookup) || name.equalsIgnoreCase(lookup));
                        if (client.getVerbose()) {
                            client.getOut().println("issue type screen scheme found: " + found + ", with id: " + schemeId + ", name: " + name);
                        }
                    }
                    startIndex = endIndex + 1;
                    endIndex = tableBody.indexOf("</tr", startIndex);
                }
                // Reset so an id from a non-matching row is never returned.
                if (found) {
                    break;
                } else {
                    schemeId = null;
                }
            }
        }  else if (client.getVerbose()) {
            client.getOut().println("Issue type screen scheme table body not found.");
        }
        return schemeId;
    }

    /**
     * Associates the workflow scheme through the admin action, sent as a GET with projectId,
     * schemeId and Associate query parameters.
     */
    public void setWorkflowScheme(RemoteProject project, String schemeId) throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/secure/project/SelectProjectWorkflowSchemeStep2.jspa";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("projectId", project.getIdString());
        parameters.put("schemeId", schemeId);
        parameters.put("Associate", "Associate");
        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, parameters, null);
    }

    /**
     * The projectId is sent as a parameter and is also added to the path when the release check
     * passes.
     */
    public void setIssueTypeScheme(RemoteProject project, String schemeId) throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/secure/admin/SelectIssueTypeSchemeForProject.jspa";
        if (client.validateJiraRelease("1000", false, null)) {
            request += "?projectId=" + project.getIdString();
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("projectId", project.getIdString());
        parameters.put("schemeId", schemeId);
        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, parameters, null);
    }

    /**
     * Same GET association pattern as the workflow scheme, against the field layout scheme action.
     */
    public void setFieldConfigurationScheme(RemoteProject project, String schemeId) throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/secure/admin/SelectFieldLayoutScheme.jspa";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("projectId", project.getIdString());
        parameters.put("schemeId", schemeId);
        parameters.put("Associate", "Associate");
        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, parameters, null);
    }

    /**
     * Same GET association pattern, against the issue type screen scheme action.
     */
    public void setIssueTypeScreenScheme(RemoteProject project, String schemeId) throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/secure/project/SelectIssueTypeScreenScheme.jspa";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("projectId", project.getIdString());
        parameters.put("schemeId", schemeId);
        parameters.put("Associate", "Associate");
        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML, request, parameters, null);
    }

    /**
     * Maps the assignee name to the action's code, case-insensitively: PROJECT_LEAD gives "2", and
     * UNASSIGNED or "" gives "3". Lead, code and project id are then sent in one admin GET.
     */
    @Deprecated
    public void setDefaultAssigneeTypeAndLead(RemoteProject project, String defaultAssignee, String lead)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String type = "";
        if ("PROJECT_LEAD".equalsIgnoreCase(defaultAssignee)) {
            type = "2";
        } else if ("".equals(defaultAssignee) || "UNASSIGNED".equalsIgnoreCase(defaultAssignee)) {
            type = "3";
        }
        // Any other value leaves type "" and throws before a request is made.
        if (!("2".equals(type) || "3".equals(type))) {
            throw new CliClient.ClientException("Invalid default assignee type specified: " + defaultAssignee + ". PROJECT_LEAD and UNASSIGNED are valid values.");
        }
        String request = "/secure/project/EditProjectLeadAndDefaultAssignee.jspa";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("lead", lead);
        parameters.put("assigneeType", type);
        parameters.put("pid", project.getIdString());
        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.URL_ENCODED, request, parameters, null);
    }

    /**
     * Looks the name up in the server's list of schemes of this type. A blank name yields null
     * without a request, and required turns a null result into a ClientException naming the type
     * and value.
     */
    public RemoteScheme getScheme(String name, String type, boolean required) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteScheme scheme = null;
        if (StringUtils.isNotBlank(name)) {
            scheme = RemoteScheme.lookupScheme(client.getRemoteHelper().getSchemeList(type), name);
        }
        if (required && scheme == null) {
            throw new CliClient.ClientException(type + " scheme '" + name + "' not found");
        }
        return scheme;
    }

    /**
     * Turns any reference accepted by getRemoteProject into the project's key.
     */
    public String getProjectKey(String value) throws CliClient.ClientException, CliClient.RemoteRestException {
        return getRemoteProject(value).getKey();
    }

    public RemoteProject getRemoteProject(String project) throws CliClient.ClientException, CliClient.RemoteRestException {
        return getRemoteProject(project, false);
    }

    public RemoteProject getRemoteProjectWithSchemes(String project) throws CliClient.ClientException, CliClient.RemoteRestException {
        return getRemoteProject(project, true);
    }

    /**
     * Direct key lookup with no fallback; errors from the remote helper propagate, which
     * createProject relies on to test whether a key is free.
     */
    public RemoteProject getRemoteProjectByKey(String project, boolean withSchemes) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject remoteProject = client.getRemoteHelper().getProject(project);
        if (withSchemes) {
            addSchemeInfo(remoteProject);
        }
        return remoteProject;
    }

    /**
     * Tries the value as a key first. Any failure is shown only when verbose, and then the
     * unexpanded project list is searched. A hit is fetched again by key for full details. No
     * match throws "Project '<name>' is not valid.", the text deleteProject watches for.
     */
    public RemoteProject getRemoteProject(String name, boolean withSchemes) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject remoteProject = null;
        try {
            remoteProject = getRemoteProjectByKey(name, false);
        } catch (CliClient.RemoteRestException | CliClient.ClientException exception) {
            if (client.getVerbose()) {
                client.getOut().println("Temporarily ignore exception to try to find project in another way: " + exception.toString());
            }
        }
        if (remoteProject == null) {
            List<RemoteProject> list = getRemoteProjectList(false);
            remoteProject = (RemoteProject) RemoteProject.find(name, list);
            if (remoteProject != null) {
                remoteProject = client.getRemoteHelper().getProject(remoteProject.getKey());
            }
        }
        if (remoteProject == null) {
            throw new CliClient.ClientException("Project '" + name + "' is not valid.");
        }
        if (withSchemes) {
            addSchemeInfo(remoteProject);
        }
        return remoteProject;
    }

    /**
     * Adds scheme details through the remote helper. When they are not available, only verbose
     * mode says why, so callers must allow for missing schemes.
     */
    protected void addSchemeInfo(RemoteProject remoteProject) throws CliClient.ClientException, CliClient.RemoteRestException {
        client.getRemoteHelper().addSchemeInfo(remoteProject);
        if (client.getVerbose() && !remoteProject.isSchemeInformationAvailable()) {
            client.getOut().println("Scheme information is not available as you do not have enough permission to access scheme information.");
        }
    }

    /**
     * Lists levels only when the project has an issue security scheme; otherwise it returns a
     * plain message. An outputFormat above 1 adds a leading Project column in both the header and
     * the rows.
     */
    public String getSecurityLevelList(String project, Pattern pattern, int outputFormat)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject remoteProject = getRemoteProjectWithSchemes(project);
        RemoteScheme security = remoteProject.getIssueSecurityScheme();
        if (security != null) {
            List<RemoteIssueSecurityLevel> list = getSecurityLevelList(remoteProject.getKey(), pattern);
            StringBuilder builder = new StringBuilder();
            if (!client.isExistingFileWithAppend()) {
                if (outputFormat > 1) {
                    builder.append("\"Project\",");
                }
                RemoteIssueSecurityLevel.appendCsvHeader(builder);
                builder.append('\n');
            }
            for (RemoteIssueSecurityLevel entry : list) {
                if (outputFormat > 1) {
                    CliUtils.appendDoubleQuoteStringWithComma(builder, remoteProject.getKey());
                }
                entry.appendCsv(builder);
                builder.append('\n');
            }
            String message = list.size() + " security levels for project " + project + " using issue security scheme '" + security.getName() + "'.";
            return client.standardFinishNew(message, (list.size() > 0), builder);
        } else {
            return "Project " + project + " is not configured for issue security.";
        }
    }

    /**
     * Returns levels whose whole name matches the pattern, sorted. A project with no scheme JSON
     * gives an empty list. The "levels" value is read as a string and parsed again as a JSON
     * array.
     */
    public List<RemoteIssueSecurityLevel> getSecurityLevelList(String projectKey, Pattern pattern) 
    		throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteIssueSecurityLevel> list = new ArrayList<RemoteIssueSecurityLevel>();
        JSONObject json = client.getRemoteHelper().getSchemeJson(projectKey, "IssueSecurityScheme");
        if (json != null) {
            JSONArray levels = JsonUtils.getJsonArray(JsonUtils.getString(json, "levels"));
            for (Object object : levels) {
                if (object instanceof JSONObject) {
                    RemoteIssueSecurityLevel remoteLevel = new RemoteIssueSecurityLevel((JSONObject) object);
                    if (pattern == null || pattern.matcher(remoteLevel.getName()).matches()) {
                        list.add(remoteLevel);
                    }
                }
            }
            Collections.sort(list, RemoteIssueSecurityLevel.comparator);
        }
        return list;
    }

    /**
     * A blank name returns "-1" without any request. Otherwise the first level whose name matches,
     * ignoring case, supplies its id. A miss lists the available levels when verbose and throws
     * with their count.
     */
    protected String getSecurityLevelId(String name, String project) throws
            CliClient.ClientException, CliClient.RemoteRestException {
        String level = StringUtils.isBlank(name) ? "-1" : null;
        if (level == null) {
            List<RemoteIssueSecurityLevel> list = getSecurityLevelList(project, null);
            if (list == null) {
                throw new CliClient.ClientException("Project " + project + " is not configured for issue security.");
            }
            for (RemoteIssueSecurityLevel entry : list) {
                if (name.equalsIgnoreCase(entry.getName())) {
                    level = entry.getIdString();
                    break;
                }
            }
            if (level == null) {
                if (client.getVerbose()) {
                    client.getOut().println("The following security levels are available: ");
                    for (RemoteIssueSecurityLevel security : list) {
                        client.getOut().println("Name: " + security.getName() + ", id: " + security.getId());
                    }
                }
                throw new CliClient.ClientException("Security level '" + name + "' not found. " + list.size() + " security levels are available for project " + project + ".");
            }
        }
        return level;
    }

    public String getIssueTypeList() throws CliClient.ClientException, CliClient.RemoteRestException {
        String project = client.getString("project").toUpperCase();
        boolean all = project.equals("") || project.equalsIgnoreCase("@all");
        List<RemoteIssueType> list = client.getRemoteHelper().getIssueTypeList(project);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            if (!all) {
                builder.append("\"Project\",");
            }
            builder.append("\"Id\",\"Subtask\",\"Name\",\"Description\",\"Icon\"");
            builder.append('\n');
        }
        for (RemoteIssueType entry : list) {
            if (!all) {
                CliUtils.appendDoubleQuoteStringWithComma(builder, project);
            }
            CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getId());
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(entry.isSubtask()));
            CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getName());
            CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getDescription());
            // always last
            CliUtils.appendDoubleQuoteString(builder, entry.getIconUrl());
            builder.append('\n');
        }
        String message = list.size() + " issue types" + (all ? "" : " for project: " + project);
        return client.standardFinishNew(message, (list.size() > 0), builder);
    }

    /**
     * Writes matching templates as CSV, with the header skipped when appending to an existing
     * file; the count goes into the finish message.
     */
    public String getProjectTemplateList(Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteProjectTemplate> list = client.getPseudoRemoteHelper().getProjectTemplateList(pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteProjectTemplate.appendCsvHeader(builder);
            builder.append("\n");
        }
        for (RemoteProjectTemplate entry : list) {
            entry.appendCsv(builder);
            builder.append("\n");
        }
        String message = list.size() + " project templates in list";
        return client.standardFinishNew(message, (list.size() > 0), builder);
    }
}
