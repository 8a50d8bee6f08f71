package org.ellaria.jira.cli;

import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.jira.cli.objects.RemoteProject;

/**
 * Command-line client for Jira. This method gives each Action its help entry: name, description,
 * required parameters and optional parameters.
 */
public class JiraClient extends DefaultRemoteClient {

    // Builds the help description for each action.
    protected ActionHelp getActionHelp(Action action) {
        // Shared lists of optional parameter names for the issue actions. Each list that ends in
        // ", " can be followed directly by another list or a literal. For example, "summary,
        // reference, " + this + "estimate, " reads "summary, reference, priority, ...,
        // autoComponent, estimate, ".
        final String standardIssueFields = "priority, reporter, assignee, description, components, affectsVersions, fixVersions, environment, security, field, value, values, field2, values2, lookup, date, dateFormat, custom, autoVersion, autoComponent, ";
        // Only cloneIssue, transitionIssue and updateIssue use this list. createIssue and
        // createOrUpdateIssue write out the subset they accept by hand.
        final String standardIssueFieldsUpdateOnly = "issueType, type, summary, resolution, labels, ";
        final String standardCommentFieldsNoComma = "comment, group, role";
        // These are the same three names as standardCommentFieldsNoComma, plus a trailing ", " so
        // the list can sit in the middle of a concatenation.
        final String standardCommentFields = "comment, group, role, ";
        // This list has no trailing separator, unlike the lists above. It must end the parameter
        // list, or be followed by a literal that starts with ", ". In addComment it becomes "...
        // file, encoding, dateFormat".
        final String fileAndReplace = "findReplace, findReplaceRegex, file, encoding";
        // Every case returns directly, so no break statements are needed and the order of the
        // cases has no effect. A new Action constant needs its own case, or its help falls through
        // to the null at the end.
        switch (action) {
            case ADDAPPLICATIONLINK:
                // The help for this action comes from getActionHelpForAddApplicationLink and is
                // not built inline. The same holds for the other cases that return a helper's
                // result, such as getApp, installApp and removeApplicationLink.
                return getActionHelpForAddApplicationLink();
            case ADDATTACHMENT:
                // Where six strings are given, the fifth holds the numbered outputFormat choices.
                // It is left as "" when an action has no such choices but still needs the sixth, a
                // list of names such as attachment and attachmentId.
                return new ActionHelp("addAttachment", "Add an attachment to an issue.", "issue, file", "findReplace, findReplaceRegex, name, encoding", "", "attachment, attachmentId, attachmentUrl, attachmentThumbnailUrl");
            case ADDATTACHMENTS:
                return new ActionHelp("addAttachments", "Add multiple attachments to an issue from files in a directory matching a regex pattern.", "issue, file", "recursive, regex, findReplace, findReplaceRegex, name, encoding");
            case ADDCOMMENT:
                // This reads "comment, group, role, findReplace, findReplaceRegex, file, encoding,
                // dateFormat". The leading comma of ", dateFormat" supplies the separator that
                // fileAndReplace lacks.
                return new ActionHelp("addComment", "Add a comment to an issue.", "issue", standardCommentFields + fileAndReplace + ", dateFormat", "", "commentId");
            case ADDCOMPONENT:
                return new ActionHelp("addComponent", "Add component to a project.", "project, component", "description, lead, defaultAssignee, replace", "", "component, componentId");
            case ADDCUSTOMFIELD:
                return new ActionHelp("addCustomField", "Add a new custom field. Type must be a valid custom field type key. Optionally, search can be a valid search template key. If continue is specified, a new custom field will be added even if a custom field exists with the same name.", "field, type", "description, search, continue");
            case ADDGROUP:
                return new ActionHelp("addGroup", "Add a new group.", "group", "preserveCase, continue");
            case ADDLABELS:
                return new ActionHelp("addLabels", "Add labels to an issue. Requires labels are available for edit on the issue screen.", "issue, labels", "suppressNotify");
            case ADDPROJECTCATEGORY:
                return new ActionHelp("addProjectCategory", "Add a project category.", "name", "description, continue");
            case ADDPROJECTROLE:
                return new ActionHelp("addProjectRole", "Add a global project role.", "name", "description, replace, continue");
            case ADDPROJECTROLEACTORS:
                // In the required strings, "or" marks alternatives. "project, role, userId or
                // group" needs project and role, plus userId or group.
                return new ActionHelp("addProjectRoleActors", "Add users or groups to a project role.", "project, role, userId or group", "");
            case ADDREMOTELINK:
                // At least one of name or link is required here, alongside issue. The
                // target-server parameters are all optional.
                return new ActionHelp("addRemoteLink", "Add a remote link to an issue. Name is used instead of title from the UI. Specify a reverseLink value to have a reverse link added where supported.", "issue, name or link", "url, toIssue, reverseLink, targetServer, targetUser, targetPassword");
            case ADDSHORTCUT:
                return new ActionHelp("addShortcut", "Add a shortcut. Shortcuts show up on the UI.", "project, name, url", "");
            case ADDSPACELINK:
                return new ActionHelp("addSpaceLink", "Cloud only. Add a link from a project to a Confluence space. Name can be the space name or key. It will default to project. To automatically create a space if it does not exist, use: --options autoCreateSpace.", "project", "name, options");
            case ADDTRANSITION:
                return new ActionHelp("addTransition", "Add a transition to a workflow. Use name for the transition name. Step represents the source step and transition the target step which defaults to step. Transition screen defaults to none.", "workflow, name, step", "description, transition, screen");
            case ADDTRANSITIONFUNCTION:
                return new ActionHelp("addTransitionFunction", "Add a transition function (post function or validator type) to a workflow transition.  Function configuration is just field/values pairs and is provided using the same parameters as for setting custom field configuration - custom and related parameters.", "workflow, transition, step, functionKey", "type, custom, field, values, field2, values2");
            case ADDUSER:
                return new ActionHelp("addUser", "Add a new user. Specify notify to send an email. User can be added to a group (or groups) using the group parameter", "userId, userEmail", "userFullName, userPassword, notify, group, autoGroup, preserveCase, continue");
            case ADDUSERTOGROUP:
                return new ActionHelp("addUserToGroup", "Add user to a group.", "userId, group", "autoGroup, preserveCase, continue");
            case ADDVERSION:
                return new ActionHelp("addVersion", "Add a new version to a project.", "project, version", "description, after, date, startDate, dateFormat, replace", "", "version, versionId");
            case ADDVOTE:
                return new ActionHelp("addVote", "Add vote for issue.", "issue", "");
            case ADDWATCHERS:
                return new ActionHelp("addWatchers", "Add watchers to an issue. A comma separated list of user ids can be specified.", "issue", "userId, lookup, continue");
            case ADDWORK:
                return new ActionHelp("addWork", "Add work log entry for the current user. Use the Tempo client if you need to add worklogs for another user. Only Cloud supports suppressNotify.", "issue, timeSpent", "comment, date, dateFormat, estimate, role, group, autoAdjust, suppressNotify");
            case ARCHIVEVERSION:
                return new ActionHelp("archiveVersion", "Archive a version for a project. This hides the version from the UI. Use continue to ignore error when the version is already in the correct state.", "project, version", "description, continue");
            case ASSIGNISSUE:
                return new ActionHelp("assignIssue", "Assign an isssue to a userId. Use @default for userId to set the assignee to the project default. If userId is blank or not provided, the assignee is set to null.", "issue", "userId");
            case ASSOCIATEWORKFLOW:
                return new ActionHelp("associateWorkflow", "Associate workflow to a workflow scheme.", "name, workflowScheme", "");
            case CLONEISSUE:
                // The update-only, comment and issue lists are joined in that order, and each ends
                // in ", ". So fileAndReplace sits directly before ", toProject", with exactly one
                // separator between every pair of names.
                return new ActionHelp("cloneIssue", "Create a new issue by copying an existing issue. By default, if the issue is a subtask, it will be cloned to the same parent. Specifying the parent parameter will allow a subtask to be cloned to a different parent. By default, cloned issue is not linked to the original issue. For example, adding '--link Cloners' will add the normal clone link.", "issue", "parent, link, " + standardIssueFieldsUpdateOnly + standardCommentFields + standardIssueFields + fileAndReplace + ", toProject, reference, copyLinks, copyAttachments, copyComments, copyWatchers, copySubtasks, copyEstimates, copySubtaskEstimates, useParentVersions, fieldExcludes, propertyPrefix", "", "clone, cloneId, cloneUrl");
            case CLONEISSUES:
                return new ActionHelp("cloneIssues", "Clone issues returned from a JQL search. CLI Issue Cloning has more details.", "jql", "toProject, issueType, type, continue, link, copyLinks, copyAttachments, copyComments, copyWatchers, copySubtasks, copyEstimates, copySubtaskEstimates, useParentVersions, autoVersion, autoComponent, fieldExcludes, propertyPrefix");
            case CLONEPROJECT:
                return new ActionHelp("cloneProject", "Create a new project as a clone of a base project (only issue security, notification, and permission schemes will be copied to clone, some other fields are also not available to be copied to the clone). Parameters specified will override the setting copied from the base project. Optionally copy versions, components, role actors, and issues to new project. Provide a jql parameter to subset the issues to be cloned.", "project, toProject", "name, description, url, permissionScheme, notificationScheme, issueSecurityScheme, workflowScheme, issueTypeScheme, issueTypeScreenScheme, fieldConfigurationScheme, category, template, type, continue, copyVersions, autoVersion, copyComponents, autoComponent, copyRoleActors, cloneIssues, copyLinks, copyAttachments, copyComments, copyWatchers, copySubtasks, copyEstimates, copySubtaskEstimates, useParentVersions, fieldExcludes, propertyPrefix", "", "project, projectId, projectUrl");
            case COPYATTACHMENTS:
                return new ActionHelp("copyAttachments", "Copy attachments from an issue to another issue.", "issue, toIssue", "name, regex");
            case COPYCOMPONENT:
                return new ActionHelp("copyComponent", "Copy a component from one project to the same project or another project.", "project, component", "toProject, toComponent, name, description, lead, defaultAssignee, replace");
            case COPYCOMPONENTS:
                return new ActionHelp("copyComponents", "Copy all or some components from one project to another.", "project, toProject", "components, replace");
            case COPYFIELDVALUE:
                return new ActionHelp("copyFieldValue", "Copy field value from an issue to a field of another issue. Warning: only works for fields that can be updated from their text representation.", "issue, field, toIssue or field2", "suppressNotify, append, appendText, encoding, dateFormat");
            case COPYPROJECTROLEACTORS:
                return new ActionHelp("copyProjectRoleActors", "Copy all role actors from a project to another project.", "project, toProject", "continue");
            case COPYVERSION:
                return new ActionHelp("copyVersion", "Copy a version from one project to the same project or another project.", "project, version", "toProject, name, description, after, date, startDate, dateFormat, replace");
            case COPYVERSIONS:
                return new ActionHelp("copyVersions", "Copy all versions from one project to another project.", "project, toProject", "continue, replace");
            case COPYWORKFLOW:
                return new ActionHelp("copyWorkflow", "Copy a workflow to a new workflow with the name provided by the name parameter.", "workflow, name", "description");
            case CREATEBOARD:
                return new ActionHelp("createBoard", "Deprecated - use the agile client instead. Create an Agile board. Type is any support type like scrum, kanban, or diy. Project is a comma separated list of projects identified by key, name, or id.", "name, board, type, project", "");
            case CREATEFILTER:
                return new ActionHelp("createFilter", "Create a filter based on a jql search.", "name, jql", "description, favorite");
            case CREATEISSUE:
                // labels is added as a literal instead of through standardIssueFieldsUpdateOnly.
                // issueType and type are already in the required list, and summary is listed
                // first. The result reads "summary, reference, priority, ..., autoComponent,
                // estimate, originalEstimate, comment, group, role, labels, findReplace,
                // findReplaceRegex, file, encoding".
                return new ActionHelp("createIssue", "Create a new issue for a project or a subtask of a parent issue.", "issueType or type, project or parent", "summary, reference, " + standardIssueFields + "estimate, originalEstimate, " + standardCommentFields + "labels, " + fileAndReplace, "", "issue, issueId, subtask, subtaskId");
            case CREATEORUPDATEISSUE:
                // summary, resolution and labels are the update-only names written out. issueType
                // and type stay in the required list instead. The trailing ", " on each list lets
                // "estimate, ..." and fileAndReplace join without extra separators. ", input" then
                // closes the list after fileAndReplace.
                return new ActionHelp("createOrUpdateIssue", "Search for an issue using JQL. If a single issue is found, update it. If no issue is found, create it.", "jql, issueType, type, project or parent", "summary, resolution, labels, " + standardIssueFields + "estimate, originalEstimate, append, appendText, continue, suppressNotify, " + standardCommentFields + fileAndReplace + ", input");
            case CREATEPRIORITYSCHEME:
                return new ActionHelp("createPriorityScheme", "Create a priority scheme.", "name, priorities", "description, defaultPriority");
            case CREATEPERMISSIONSCHEME:
                return new ActionHelp("createPermissionScheme", "Create a permission scheme.", "name or permissionScheme", "description");
            case CREATEPROJECT:
                // The description is built on each call from RemoteProject.getValidProjectTypes().
                // So the help text names whatever types that method returns at run time, not a
                // fixed list.
                return new ActionHelp("createProject", "Create a new project with key provided by project parameter. To share some or all scheme configurations with an existing project, consider using cloneProject or specifying an existing project on the template parameter. If you don't specify a template, you can specify a project type or let it default. Valid types are " + RemoteProject.getValidProjectTypes() + ".", "project, lead", "name, description, url, defaultAssignee, lookup, template, type, permissionScheme, notificationScheme, issueSecurityScheme, workflowScheme, issueTypeScheme, issueTypeScreenScheme, fieldConfigurationScheme, category, continue", "", "project, projectId, projectUrl");
            case CREATEWORKFLOWSCHEME:
                return new ActionHelp("createWorkflowScheme", "Create a workflow scheme using a default workflow.", "name, workflow", "description");
            case DELETEBOARD:
                return new ActionHelp("deleteBoard", "Deprecated - use the agile client instead. Delete an Agile board. Use continue to ignore not found errors.", "id or board", "continue");
            case DELETECOMPONENT:
                return new ActionHelp("deleteComponent", "Delete component from a project. Use continue to ignore component not found error.", "project, component", "continue");
            case DELETEFIELDCONFIGURATION:
                return new ActionHelp("deleteFieldConfiguration", "Delete a field configuration by id.", "id", "continue");
            case DELETEFIELDCONFIGURATIONSCHEME:
                return new ActionHelp("deleteFieldConfigurationScheme", "Delete a field configuration scheme by id.", "id", "continue");
            case DELETEFILTER:
                return new ActionHelp("deleteFilter", "Delete a filter by id or filter name (if it is a favorite filter). Use continue to ignore not found errors.", "id or filter", "continue");
            case DELETEISSUE:
                return new ActionHelp("deleteIssue", "Delete an issue. Use continue to ignore error if the issue does not exist.", "issue", "continue");
            case DELETEISSUESECURITYSCHEME:
                return new ActionHelp("deleteIssueSecurityScheme", "Delete an issue security scheme by id.", "id", "continue");
            case DELETEISSUETYPESCHEME:
                return new ActionHelp("deleteIssueTypeScheme", "Delete an issue type scheme by id.", "id", "continue");
            case DELETEISSUETYPESCREENSCHEME:
                return new ActionHelp("deleteIssueTypeScreenScheme", "Delete an issue type screen scheme by id.", "id", "continue");
            case DELETELINK:
                return new ActionHelp("deleteLink", "Remove link to another issue.", "issue, toIssue, link", "");
            case DELETENOTIFICATIONSCHEME:
                return new ActionHelp("deleteNotificationScheme", "Delete a notification scheme by id.", "id", "continue");
            case DELETEPERMISSIONSCHEME:
                return new ActionHelp("deletePermissionScheme", "Delete a permission scheme by id.", "id", "continue");
            case DELETEPRIORITYSCHEME:
                // Besides priorityScheme, either name or id identifies the scheme. The same
                // required string is used by getPriorityScheme and updatePriorityScheme.
                return new ActionHelp("deletePriorityScheme", "Delete a priority scheme by name or id.", "priorityScheme, name or id", "continue");
            case DELETEPROJECT:
                return new ActionHelp("deleteProject", "Delete a project. Use continue to ignore a not found error.", "project", "continue");
            case DELETESCREEN:
                return new ActionHelp("deleteScreen", "Delete a screen by id.", "id", "continue");
            case DELETESCREENSCHEME:
                return new ActionHelp("deleteScreenScheme", "Delete a screen scheme by id.", "id", "continue");
            case DELETEWORKFLOW:
                return new ActionHelp("deleteWorkflow", "Delete an inactive workflow. Inactive means it is not associated with any project.", "workflow", "continue");
            case DELETEWORKFLOWSCHEME:
                // Either id or name identifies the workflow scheme. continue is the only optional
                // parameter.
                return new ActionHelp("deleteWorkflowScheme", "Delete an inactive workflow scheme.", "id or name", "continue");
            case DELETEVERSION:
                return new ActionHelp("deleteVersion", "Delete a version from a project. Update affects and fix versions for issues by removing version reference or swapping it with versions specified. Use continue to ignore version not found error.", "project, version", "affectsVersions, fixVersions, autoVersion, continue");
            case EXPORTDATA:
                return new ActionHelp("exportData", "Export data in a CLI compatible script suitable for use with the run action normally on a different instance. Supported export types are SPACE, PARTICIPANTS, and USERS. SPACE is the default and provides space create actions inlcuding permissions. For exportType USERS, use '--options includeGroups' to have the addUser action include the group parameter. Also, exportType USERS supports the same filtering parameters as getUserList.", "", "project, exportType, file, dateFormat, group, role, name, includeInactive, limit, regex, encoding");
            case EXPORTSITE:
                return new ActionHelp("exportSite", "Create a site export. For server, data is put into a file in the Jira home/export directory. For Cloud, data is avaiable from backup manager screen or the file can optionally be copied to a local file if the file parameter is specified and permissions allow. Also for Cloud only, use the exportAttachments parameter to request the export contain attachments and similar data. Also for Cloud only, use --options backupForServer to create a backup suitable for import to a Server instance.", "", "file, exportAttachments, options");
            case EXPORTWORKFLOW:
                return new ActionHelp("exportWorkflow", "Export workflow to XML.", "workflow", "file, encoding");
            case GETAVAILABLESTEPS:
                return new ActionHelp("getAvailableSteps", "Deprecated - getTransitionList is recommended. Get available workflow steps for issue.", "issue", "file, append, encoding");
            case GETAPP:
                return getActionHelpForGetApp();
            case GETAPPLICATIONLINK:
                return getActionHelpForGetApplicationLink();
            case GETAPPLICATIONLINKLIST:
                return getActionHelpForGetApplicationLinkList();
            case GETATTACHMENT:
                return new ActionHelp("getAttachment", "Get lastest attachment by name or id for an issue.", "issue, file", "name, encoding");
            case GETATTACHMENTLIST:
                // Both trailing strings are filled here: "1 - default, 999 - all" for
                // outputFormat, and the attachment names.
                return new ActionHelp("getAttachmentList", "List attachments for an issue.", "issue", "file, limit, regex, dateFormat, columns, encoding, append, outputFormat", "1 - default, 999 - all", "attachment, attachmentId, attachmentUrl, attachmentThumbnailUrl");
            case GETBOARDLIST:
                return new ActionHelp("getBoardList", "Deprecated - use the agile client instead. List Agile boards with optional filtering by regex on name.", "", "regex, file, append, columns, encoding");
            case GETCLIENTINFO:
                // The help for getClientInfo comes from actionHelpForGetClientInfo, in the same
                // way that validateLicense uses actionHelpForValidateLicense.
                return actionHelpForGetClientInfo();
            case GETCOMMENT:
                return new ActionHelp("getComment", "Get comment information.", "issue, id", "dateFormat, file, append, encoding");
            case GETCOMMENTLIST:
                return new ActionHelp("getCommentList", "List of comment information for an issue with regex filtering on comment body.", "issue", "file, regex, limit, outputFormat, dateFormat, columns, encoding, append", "1 - default, 999 - all");
            case GETCOMMENTS:
                return new ActionHelp("getComments", "Get a formatted string of all comment text for an issue.", "issue", "file, dateFormat, encoding");
            case GETCOMPONENT:
                return new ActionHelp("getComponent", "Get information for a component of a project.", "project, component", "file, encoding");
            case GETCOMPONENTLIST:
                return new ActionHelp("getComponentList", "List components defined for a projects.", "project", "limit, regex, file, columns, encoding, append, outputFormat", "1 - default, 2 - with project, 999 - all");
            case GETCUSTOMFIELDLIST:
                return new ActionHelp("getCustomFieldList", "Get information on all custom fields.", "", "file, append, columns, encoding");
            case GETFIELDLIST:
                return new ActionHelp("getFieldList", "Get information on all fields. Filter by id or name regex.", "", "regex, file, append, columns, encoding");
            case GETFIELDCONFIGURATIONLIST:
                return new ActionHelp("getFieldConfigurationList", "Get a list of field configurations with optional regex filtering on name.", "", "regex, limit, columns, file, encoding, append, clearFileBeforeAppend");
            case GETFIELDCONFIGURATIONSCHEMELIST:
                return new ActionHelp("getFieldConfigurationSchemeList", "Get a list of field configuration schemes with optional regex filtering on name.", "", "regex, limit, columns, file, encoding, append, clearFileBeforeAppend");
            case GETFIELDVALUE:
                return new ActionHelp("getFieldValue", "Get field value for an issue.", "issue, field", "file, dateFormat, reference, withId, suppressId, encoding");
            case GETFILTER:
                return new ActionHelp("getFilter", "Get information about a filter by id or filter name (if it is a favorite filter).", "id or filter", "file, append, encoding");
            case GETFILTERLIST:
                return new ActionHelp("getFilterList", "Get a list of filters with regex filtering on the filter name. For Server, only favorite filters will be listed for the current user. For Cloud, all filters the user has access to will be listed for the current user. When the favorite parameter is specified, only the user's favorite filters will be included in the list.", "", "favorite, regex, limit, columns, file, encoding");
            case GETGROUPLIST:
                return new ActionHelp("getGroupList", "Get a list of groups with optional filtering by regex on group name.", "", "limit, regex, columns, file, encoding, append");
            case GETISSUE:
                return new ActionHelp("getIssue", "Get information about an existing issue.", "issue", "file, dateFormat, suppressId, encoding");
            case GETISSUECOUNT:
                return new ActionHelp("getIssueCount", "Get the number of issues that satify a jql search or for a project. Jql parameter takes precedence. This is significantly better performing than getting an issue list.", "jql or project", "");
            case GETISSUEHISTORYLIST:
                return new ActionHelp("getIssueHistoryList", "Get issue change history.", "issue", "file, dateFormat, columns, encoding");
            case GETISSUELIST:
                // outputFormat 101 gives issue keys only. 998 and 999 both give everything, except
                // that 998 leaves out custom fields.
                return new ActionHelp("getIssueList", "List issues for a JQL query or by project.", "jql or project", "file, dateFormat, limit, withId, suppressId, outputFormat, columns, encoding, append", "1 - basic, 2 - basic plus custom, 3 - basic plus security, 4 - basic plus custom and security, 5 - 4 plus time values, 101 - issue keys only, 998 - all except custom, 999 - all");
            case GETISSUESECURITYSCHEMELIST:
                return new ActionHelp("getIssueSecuritySchemeList", "Get a list of issue security schemes with optional regex filtering on name.", "", "regex, limit, columns, file, encoding, append, clearFileBeforeAppend");
            case GETISSUETYPELIST:
                return new ActionHelp("getIssueTypeList", "List issue types valid for a project. If project is blank or @all, all issue types will be listed.", "", "project, file, columns, encoding, append");
            case GETISSUETYPESCREENSCHEMELIST:
                return new ActionHelp("getIssueTypeScreenSchemeList", "Get a list of issue type screen schemes with optional regex filtering on name.", "", "regex, limit, columns, file, encoding, append, clearFileBeforeAppend");
            case GETISSUETYPESCHEMELIST:
                return new ActionHelp("getIssueTypeSchemeList", "Get a list of issue type schemes with optional regex filtering on name.", "", "regex, limit, columns, file, encoding, append, clearFileBeforeAppend");
            case GETLINKLIST:
                return new ActionHelp("getLinkList", "List issue links for an issue or issues selected by JQL. Filter by regex pattern matching link name or description. Setting options parameter to one of outward or inward will additionally filter by link direction.", "issue or jql", "limit, regex, options, file, columns, encoding, append");
            case GETLINKTYPELIST:
                return new ActionHelp("getLinkTypeList", "Get a list of all issue link types.", "", "file, columns, encoding");
            case GETLOGININFO:
                return new ActionHelp("getLoginInfo", "Deprecated - use getUser instead. Get login information for the current logged in user. Server only.", "", "");
            case GETNOTIFICATIONSCHEMELIST:
                return new ActionHelp("getNotificationSchemeList", "Get a list of notification schemes with optional regex filtering on name.", "", "regex, limit, columns, file, encoding, append, clearFileBeforeAppend");
            case GETPERMISSIONLIST:
                return new ActionHelp("getPermissionList", "Get a list of global permissions.", "", "regex, file, columns, encoding");
            case GETPERMISSIONSCHEME:
                return new ActionHelp("getPermissionScheme", "Get a permission scheme details by name or id.", "permissionScheme or name or id", "");
            case GETPERMISSIONSCHEMELIST:
                return new ActionHelp("getPermissionSchemeList", "Get a list of permission schemes with optional regex filtering on name.", "", "regex, limit, columns, file, encoding, append, clearFileBeforeAppend");
            case GETPRIORITYLIST:
                return new ActionHelp("getPriorityList", "Get a list of global priorities with optional regex filtering on the name.", "", "regex, file, columns, encoding");
            case GETPRIORITYSCHEME:
                return new ActionHelp("getPriorityScheme", "Get a priority scheme by name or id.", "priorityScheme, name or id", "");
            case GETPRIORITYSCHEMELIST:
                return new ActionHelp("getPrioritySchemeList", "Get a list of priority schemes with optional regex filtering on name.", "", "regex, limit, file, columns, encoding");
            case GETPROJECT:
                return new ActionHelp("getProject", "Get project information.", "project", "suppressId, file, encoding");
            case GETPROJECTCATEGORY:
                return new ActionHelp("getProjectCategory", "Get project category information.", "category", "");
            case GETPROJECTCATEGORYLIST:
                return new ActionHelp("getProjectCategoryList", "Get list of project categories with regex filtering on name.", "", "regex, limit, file, append, columns, encoding");
            case GETPROJECTLIST:
                return new ActionHelp("getProjectList", "List defined projects with optional filtering by lead, category, and regex on project key. Get projects with no category by setting the category parameter to blank.", "", "lead, category, regex, outputFormat, file, columns, encoding", "1 - default, 2 - issue count and category, 999 - all");
            case GETPROJECTROLEBYUSERLIST:
                return new ActionHelp("getProjectRoleByUserList", "Get project roles for a user across projects. By default all projects will be included. This action can take a long time to complete depending on number of projects and roles! Filter projects by lead, category, and regex on project key. Use userId of @all to product a list for all users. Each role defines a column with a Yes or No value that indicates if the user is authorize to the project according to the role. This includes either directly authorized as a user or as a member of a group that is authorized. Use columns to subset the roles you want to display.", "userId", "lead, category, regex, file, append, columns, encoding");
            case GETPROJECTROLELIST:
                return new ActionHelp("getProjectRoleList", "Get project roles with regex filtering by role name.", "", "outputFormat, regex, file, append, columns, encoding");
            case GETPROJECTROLEACTORLIST:
                return new ActionHelp("getProjectRoleActorList", "Get users and groups for a project's role.", "project, role", "file, columns, encoding");
            case GETPROJECTTEMPLATELIST:
                return new ActionHelp("getProjectTemplateList", "Get list of project templates with regex filtering on name or key.", "", "regex, limit, file, append, columns, encoding");
            case GETREMOTELINKLIST:
                return new ActionHelp("getRemoteLinkList", "Get list of a remote links for an issue with optional regex filtering on the name or global id. Also filter by a specific link description if needed using link parameter. If specified, regex2 filtering will be appied to the application type specific information column.", "issue", "link, limit, regex, regex2, targetUser, targetPassword, outputFormat, file, append, columns, encoding", "1 - basic, 999 - all");
            case GETSCREENLIST:
                return new ActionHelp("getScreenList", "Get a list of screens with optional regex filtering on name.", "", "regex, limit, columns, file, encoding, append, clearFileBeforeAppend");
            case GETSCREENSCHEMELIST:
                return new ActionHelp("getScreenSchemeList", "Get a list of screen schemes with optional regex filtering on name.", "", "regex, limit, columns, file, encoding, append, clearFileBeforeAppend");
            case GETSECURITYLEVELLIST:
                return new ActionHelp("getSecurityLevelList", "List security levels defined for a projects.", "project", "file, columns, encoding, append, outputFormat", "1 - default, 999 - all");
            case GETSERVERINFO:
                return new ActionHelp("getServerInfo", "Get information about the Jira server.", "", "outputFormat, dateFormat, file, append, encoding", "1 - basic, 2 - detail, 999 - all");
            case GETSHORTCUTLIST:
                return new ActionHelp("getShortcutList", "Get list of shortcuts with regex filtering on name and url.", "project", "regex, limit, file, append, columns, encoding");
            case GETSTATUSLIST:
                return new ActionHelp("getStatusList", "List statuses in their customized order. If project is specified, only statuses for valid for the project will be listed.", "", "project, columns, file, encoding, append");
            case GETTRANSITIONLIST:
                return new ActionHelp("getTransitionList", "Get available workflow transitions for an issue.", "issue", "outputFormat, columns, file, append, encoding", "1 - basic, 2 - fields, 999 - all");
            case GETUSER:
                return new ActionHelp("getUser", "Get user information for current user or a specific user requested. User key value takes precendence over userId, userId takes precendence over name. When name is used, the name search must return a single user.", "", "userId, userKey, name, file, encoding");
            case GETUSERLIST:
                // "project and role" is a single alternative, and both parts must be given
                // together. Either group or name alone is enough.
                return new ActionHelp("getUserList", "List users from a group or a search by name fragment (userId, display name, and email). Use name of @all to search by name fragment for all characters - this should avoided if you have a group containing all users. Or use project and role to get all users that are part of the role for the project specified. Email filtering will not work if email visibility is off or on Cloud using name search. Include inactive only works for user name searches.", "group or name or project and role", "limit, regex, includeInactive, file, columns, encoding, append, outputFormat", "1 - basic, 2 - extended attributes, 999 - all");
            case GETVERSION:
                return new ActionHelp("getVersion", "Get information for a project version.", "project, version", "dateFormat, file, encoding");
            case GETVOTERLIST:
                return new ActionHelp("getVoterList", "Get list of users that have voted for an issue.", "issue", "outputFormat, append, file, columns, encoding", "1 - simple, 2 - CSV, 999 - all");
            case GETVERSIONLIST:
                return new ActionHelp("getVersionList", "List versions defined for a projects with regex filtering on version name. By default, all versions are included. Further filtering is available with the options parameter including excludeReleased, excludeArchived, excludeOverdue, excludeNotReleased, excludeNotArchived, excludeNotOverdue.", "project", "options, regex, file, columns, encoding, append, outputFormat", "1 - default, 2 - description, 999 - all");
            case GETWATCHERLIST:
                return new ActionHelp("getWatcherList", "Get list of users that are watching an issue.", "issue", "outputFormat, append, file, columns, encoding", "1 - simple, 2 - CSV, 999 - all");
            case GETWORKFLOW:
                return new ActionHelp("getWorkflow", "Get workflow information.", "workflow", "dateFormat, file, encoding");
            case GETWORKFLOWLIST:
                return new ActionHelp("getWorkflowList", "Get list of a workflows matching selection criteria.", "", "limit, regex, dateFormat, file, append, columns, encoding");
            case GETWORKFLOWSCHEME:
                return new ActionHelp("getWorkflowScheme", "Get workflow scheme information.", "name", "file, encoding");
            case GETWORKFLOWSCHEMELIST:
                return new ActionHelp("getWorkflowSchemeList", "Get list of a workflow schemes matching selection criteria.", "", "limit, regex, file, append, columns, encoding", "1 - basic, 2 - detail, 999 - all");
            case GETWORKLIST:
                return new ActionHelp("getWorkList", "List work entries for an issue with regex filtering on work entry comment.", "issue", "limit, regex, dateFormat, file, columns, encoding, append, outputFormat", "1 - basic, 999 - all");
            case IMPORT:
                return new ActionHelp("import", "Import JSON data into Jira from format specified by the Jira importer.", "value or file", "encoding");
            case IMPORTWORKFLOW:
                return new ActionHelp("importWorkflow", "Import workflow from XML.", "workflow, file", "description, findReplace, findReplaceRegex, encoding");
            case INSTALLAPP:
                return getActionHelpForInstallApp();
            case LINKISSUE:
                return new ActionHelp("linkIssue", "Link an issue to another issue.", "issue, toIssue, link", "comment, group, role");
            case LOGIN:
                // password is required and user is optional.
                return new ActionHelp("login", "Login to remote server. Server only. Blank returned for Cloud - see the documentation about using an API token instead. Returns login token that can be used on subsequent requests with the login or loginFromStandardInput parameters.", "password", "user");
            case LOGOUT:
                return new ActionHelp("logout", "Logout of remote server. Server only. Blank returned for Cloud.", "", "");
            case MODIFYFIELDVALUE:
                return new ActionHelp("modifyFieldValue", "Modify the current field value for an issue with find replace logic.", "issue, field, findReplace or findReplaceRegex", "dateFormat, autoVersion, autoComponent, suppressNotify");
            case PROGRESSISSUE:
                // This literal is standardIssueFieldsUpdateOnly + standardIssueFields +
                // standardCommentFields + fileAndReplace written out name by name. It is the same
                // optional set that transitionIssue builds from those lists. A change to the lists
                // does not reach this literal, so edit both places together.
                return new ActionHelp("progressIssue", "Progress (transition) issue through workflow. Deprecated in favor of transitionIssue which uses better terminology", "issue, step", "issueType, type, summary, resolution, labels, priority, reporter, assignee, description, components, affectsVersions, fixVersions, environment, security, field, value, values, field2, values2, lookup, date, dateFormat, custom, autoVersion, autoComponent, comment, group, role, findReplace, findReplaceRegex, file, encoding");
            case RELEASEVERSION:
                return new ActionHelp("releaseVersion", "Release a version for a project. Resets release date if provided. Defaults to current server date if release date is not set. Use continue to ignore error whem that the version is already in the correct state.", "project, version", "date, dateFormat, description, continue");
            case UNRELEASEVERSION:
                return new ActionHelp("unreleaseVersion", "Unrelease a version for a project, optionally reset release date. Use continue to ignore error when the version is already in the correct state.", "project, version", "date, dateFormat, description, continue");
            case UNARCHIVEVERSION:
                return new ActionHelp("unarchiveVersion", "Unarchive a version for a project. This makes the version visible again in the UI. Use continue to ignore error when the version is already in the correct state.", "project, version", "description, continue");
            case REMOVEAPPLICATIONLINK:
                return getActionHelpForRemoveApplicationLink();
            case REMOVEATTACHMENT:
                return new ActionHelp("removeAttachment", "Remove an attachment from an issue. A single attachment is removed by id or all attachments matching the file name.", "issue, name or id", "");
            case REMOVECOMMENT:
                return new ActionHelp("removeComment", "Remove a comment by id from an issue.", "issue, id", "");
            case REMOVECUSTOMFIELD:
                return new ActionHelp("removeCustomField", "Remove a custom field by name or id. Use continue to ignore a not defined error.", "field", "continue");
            case REMOVEGROUP:
                return new ActionHelp("removeGroup", "Remove a group.", "group", "defaultGroup, continue");
            case REMOVELABELS:
                return new ActionHelp("removeLabels", "Remove labels from an issue. Requires labels are available for edit on the issue screen.", "issue, labels", "suppressNotify");
            case REMOVEPROJECTCATEGORY:
                return new ActionHelp("removeProjectCategory", "Remove a project category. Use continue to ignore a not found error.", "category", "continue");
            case REMOVEPROJECTROLE:
                return new ActionHelp("removeProjectRole", "Remove a global project role.", "name", "continue");
            case REMOVEPROJECTROLEACTORS:
                return new ActionHelp("removeProjectRoleActors", "Remove users or groups from a project role.", "project, role, userId or group", "");
            case REMOVEREMOTELINK:
                return new ActionHelp("removeRemoteLink", "Remove a remote link to an issue. Name can be an numeric id, global link id, or a name.", "issue, name", "");
            case REMOVESHORTCUT:
                // Passing @all as name removes every shortcut. Otherwise only one shortcut with
                // that name is removed.
                return new ActionHelp("removeShortcut", "Remove a shortcut by name or id. Only one shortcut with that name will be removed. Use --name @all to remove all space shortcuts. Shortcuts show up on the UI.", "project, name or id", "continue");
            case REMOVESPACELINK:
                return new ActionHelp("removeSpaceLink", "Cloud only. Remove the link from a project to a Confluence space.", "project", "");
            case REMOVEUSER:
                return new ActionHelp("removeUser", "Remove a user.", "userId", "continue");
            case REMOVEUSERFROMGROUP:
                return new ActionHelp("removeUserFromGroup", "Remove user from a group.", "userId, group", "continue");
            case REMOVEUSERPROPERTY:
                return new ActionHelp("removeUserProperty", "Remove a user's property.", "userId, name", "lookup");
            case REMOVEVOTE:
                return new ActionHelp("removeVote", "Remove vote from issue.", "issue", "");
            case REMOVEWATCHERS:
                return new ActionHelp("removeWatchers", "Remove watchers from an issue. A comma separated list of user ids can be specified.", "issue", "userId, lookup, continue");
            case REMOVEWORK:
                return new ActionHelp("removeWork", "Remove work log entry. Only Cloud supports suppressNotify.", "id", "suppressNotify");
            case RENDERREQUEST:
                return new ActionHelp("renderRequest", "Render url based request. The response data modified by findReplace processing is returned.", "request or project or issue", "requestParameters, requestType, type, acceptType, findReplace, findReplaceRegex, file, encoding");
            case RESTOREEXPORT:
                return new ActionHelp("restoreExport", "Restore export from file in the Jira home/import directory.", "file", "");
            case RUN:
                // run, runIf, runFromCsv, runFromList and runFromSql take their help from the
                // object returned by getRunHelper(). Their texts are not written in this method.
                return getRunHelper().actionHelpForRun();
            case RUNIF:
                return getRunHelper().actionHelpForRunIf();
            case RUNFROMAPPLICATIONLINKLIST:
                return getActionHelpForRunFromApplicationLinkList();
            case RUNFROMATTACHMENTLIST:
                // The fifth string is empty because this action offers no outputFormat choices.
                // The sixth names the per-attachment values: issue, attachment and attachmentId.
                return new ActionHelp("runFromAttachmentList", "Run actions for a list of attachments for an issue.", "issue", "limit, regex, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "issue, attachment, attachmentId");
            case RUNFROMCOMMENTLIST:
                return new ActionHelp("runFromCommentList", "Run action for each comment for an issue with optional regex filtering on the comment body.", "issue", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "commentId");
            case RUNFROMCOMPONENTLIST:
                return new ActionHelp("runFromComponentList", "Run actions for each component in a project.", "project", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "project, projectId, component, componentId");
            case RUNFROMCSV:
                return getRunHelper().actionHelpForRunFromCsv();
            case RUNFROMFIELDCONFIGURATIONLIST:
                return new ActionHelp("runFromFieldConfigurationList", "Run action for each field configuration with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case RUNFROMFIELDCONFIGURATIONSCHEMELIST:
                return new ActionHelp("runFromFieldConfigurationSchemeList", "Run action for each field configuration scheme with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "fieldConfiguration, fieldConfigurationId");
            case RUNFROMGROUPLIST:
                return new ActionHelp("runFromGroupList", "Run action for each group with optional regex filtering on group name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "group");
            case RUNFROMISSUELIST:
                // Either jql or project selects the issues, as in getIssueList. The sixth string
                // names the per-issue values, including the parent values for subtasks.
                return new ActionHelp("runFromIssueList", "Run actions for each issue from an issue list based on a jql search.", "jql or project", "limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "issue, issueId, issueUrl, project, projectId, parent, parentId, parentUrl");
            case RUNFROMISSUESECURITYSCHEMELIST:
                return new ActionHelp("runFromIssueSecuritySchemeList", "Run action for each issue security scheme with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case RUNFROMISSUETYPESCHEMELIST:
                return new ActionHelp("runFromIssueTypeSchemeList", "Run action for each issue type scheme with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case RUNFROMISSUETYPESCREENSCHEMELIST:
                return new ActionHelp("runFromIssueTypeScreenSchemeList", "Run action for each issue type screen scheme with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case RUNFROMLINKLIST:
                return new ActionHelp("runFromLinkList", "Run action for each issue link for an issue or issues selected by JQL including filtering just like with getLinkList.", "issue or jql", "limit, regex, options, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "fromIssue, toIssue, linkType, linkTypeId, linkDescription, linkId");
            case RUNFROMLIST:
                return getRunHelper().actionHelpForRunFromList();
            case RUNFROMNOTIFICATIONSCHEMELIST:
                return new ActionHelp("runFromNotificationSchemeList", "Run action for each notification scheme with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case RUNFROMPERMISSIONSCHEMELIST:
                return new ActionHelp("runFromPermissionSchemeList", "Run action for each permission scheme with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case RUNFROMPROJECTCATEGORYLIST:
                return new ActionHelp("runFromProjectCategoryList", "Run action for each project category with filtering like with getProjectCategoryList.", "", "limit, regex, options, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "category, categoryId");
            case RUNFROMPROJECTLIST:
                return new ActionHelp("runFromProjectList", "Run actions for each project with optional filtering by lead, category, and regex on project key.", "", "lead, category, regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "project, projectId");
            case RUNFROMREMOTELINKLIST:
                return new ActionHelp("runFromRemoteLinkList", "Run action for each remote link for an issue with optional filtering defined the same as for getRemoteLinkList.", "issue", "link, regex, regex2, targetUser, targetPassword, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "remoteLink, remoteLinkId");
            case RUNFROMSCREENLIST:
                return new ActionHelp("runFromScreenList", "Run action for each screen with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "screen, screenId");
            case RUNFROMSCREENSCHEMELIST:
                return new ActionHelp("runFromScreenSchemeList", "Run action for each screen scheme with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case RUNFROMSHORTCUTLIST:
                return new ActionHelp("runFromShortcutList", "Run actions for each shortcut matching selection criteria similar to getShortcutList.", "project", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "shortcut, shortcutId");
            case RUNFROMSQL:
                return getRunHelper().actionHelpForRunFromSql();
            case RUNFROMUSERLIST:
                // The selection rules are the same as in getUserList: group, or name, or project
                // and role together.
                return new ActionHelp("runFromUserList", "Run action for each user with similar filtering as getUserList.", "group or name or project and role", "regex, limit, includeInactive, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "userId, userKey");
            case RUNFROMVERSIONLIST:
                return new ActionHelp("runFromVersionList", "Run actions for each version in a project with filtering options like getVersionList.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "project, projectId, version, versionId");
            case RUNFROMWORKFLOWLIST:
                return new ActionHelp("runFromWorkflowList", "Run action for each workflow with regex filtering on workflow name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "workflow");
            case RUNFROMWORKFLOWSCHEMELIST:
                return new ActionHelp("runFromWorkflowSchemeList", "Run action for each workflow scheme with regex filtering on workflow scheme name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case SETFIELDVALUE:
                // At least one of file, value or values must be given with issue and field. append
                // and subtract apply to array fields, and appendText applies to text fields.
                return new ActionHelp("setFieldValue", "Set field value for an issue. Use appendText to append the value to text field. Use append or subtact to have an array field modified by taking the current value and adding or removing the value specified.", "issue, field, file or value or values", "field2, values2, suppressNotify, appendText, append, subtract, encoding, dateFormat");
            case SETSHARESCOPE:
                return new ActionHelp("setShareScope", "Set current users default share scope for filters. Valid values are GLOBAL and PRIVATE.", "value", "");
            case TRANSITIONISSUE:
                // The optional list is the update-only names, then the issue names, then the
                // comment names, then the file and replace names. This is the same set that
                // progressIssue writes out as a literal.
                return new ActionHelp("transitionIssue", "Transition issue through workflow.", "issue, transition, continue", standardIssueFieldsUpdateOnly + standardIssueFields + standardCommentFields + fileAndReplace);
            case UPDATECOMMENT:
                // This reads "comment, group, role, findReplace, findReplaceRegex, file,
                // encoding". fileAndReplace comes last, so no separator is left dangling.
                return new ActionHelp("updateComment", "Update an existing comment to an issue. Use @commentBody@ replacement variable if needed when replacing the comment body.", "issue", standardCommentFields + fileAndReplace);
            case UPDATECOMPONENT:
                return new ActionHelp("updateComponent", "Update component for a project.", "project, component", "name, description, lead, defaultAssignee");
            case UPDATEFILTER:
                return new ActionHelp("updateFilter", "Update a filter by id or filter name (if it is a favorite filter).", "id or filter", "name, jql, description, favorite");
            case UPDATEISSUE:
                return new ActionHelp("updateIssue", "Update an existing issue. Use appendText to append the parameter value to for the description and environment fields. Use append to modify the fix versions or affects versions fields by their respective values.", "issue", standardIssueFieldsUpdateOnly + standardIssueFields + ", estimate, originalEstimate, append, appendText, continue, suppressNotify, " + standardCommentFields + fileAndReplace);
            case UPDATEPERMISSIONSCHEME:
                return new ActionHelp("updatePermissionScheme", "Update a permission scheme by name or id.", "permissionScheme or name or id", "description");
            case UPDATEPRIORITYSCHEME:
                return new ActionHelp("updatePriorityScheme", "Update a priority scheme by name or id.", "priorityScheme, name or id", "description, priorities, defaultPriority");
            case UPDATEPROJECT:
                return new ActionHelp("updateProject", "Update project information. Scheme updates require compatible schemes. Jira provides defaults for some scheme types and in those cases you can use blank to change the project to use the default scheme.", "project", "name, description, lead, url, defaultAssignee, type, permissionScheme, notificationScheme, issueSecurityScheme, workflowScheme, issueTypeScheme, issueTypeScreenScheme, fieldConfigurationScheme, priorityScheme, category");
            case UPDATEPROJECTROLE:
                return new ActionHelp("updateProjectRole", "Update a global project role.", "role", "name, description");
            case UPDATEPROJECTCATEGORY:
                return new ActionHelp("updateProjectCategory", "Update a project category with a new name or description.", "category", "name, description");
            case UPDATEUSER:
                return new ActionHelp("updateUser", "Update user information or status. Not available for Cloud.", "userId or userKey", "userFullName, userEmail, newUserId, activate, deactivate");
            case UPDATEUSERPROPERTY:
                return new ActionHelp("updateUserProperty", "Add or update a user's property.", "userId, name, value", "lookup");
            case UPDATEVERSION:
                return new ActionHelp("updateVersion", "Update version for a project.", "project, version", "name, description, after, date, startDate, dateFormat, autoVersion");
            case UPDATEWORK:
                return new ActionHelp("updateWork", "Update work log entry. Only Cloud supports suppressNotify.", "id, issue", "timeSpent, comment, date, dateFormat, estimate, role, group, autoAdjust, suppressNotify");
            case VALIDATELICENSE:
                return actionHelpForValidateLicense();
        }
        // This line is reached only for an Action with no case above, because every case returns.
        // Callers get null for such an action, not an exception. A null action never gets here,
        // because switching on a null enum throws NullPointerException.
        return null;
    }
}
