package org.ellaria.jira.cli;

import com.martiansoftware.jsap.Switch;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.objects.RemoteServerInfo;

/**
 * This is the Jira command line client. It caches the remote server info and shares it with a
 * parent JiraClient when there is one.
 */
public class JiraClient extends DefaultRemoteClient {

    /**
     * The field stays null until the first lookup and is then reused, so the server is queried
     * once per client chain.
     */
    protected ServerInfo serverInfo = null;

    /**
     * This returns the comma separated column names that form the key for each list action's
     * database table output. An empty string means no key columns. An unknown action name throws
     * before the switch is reached, and known actions not listed here get an empty string.
     */
    protected String getDefaultDbTableKeys(String action) throws InvalidActionClientException {
        Action actionEnum = Action.getActionWithException(action);
        switch(actionEnum) {

            // Simple keys
            case GETCLIENTINFO:
                return "client,version,name";

            // Number ids
            case GETCUSTOMFIELDLIST:
            case GETFIELDLIST:
            case GETBOARDLIST:
            case GETFILTERLIST:
            case GETISSUETYPELIST:
            case GETSTATUSLIST:
            case GETPROJECTROLELIST:
            case GETLINKTYPELIST:
            case GETWORKLIST:
            case GETWORKFLOWSCHEMELIST:
            case GETSCREENLIST:
            case GETSCREENSCHEMELIST:
            case GETISSUETYPESCREENSCHEMELIST:
            case GETISSUETYPESCHEMELIST:
            case GETFIELDCONFIGURATIONSCHEMELIST:
            case GETFIELDCONFIGURATIONLIST:
            case GETNOTIFICATIONSCHEMELIST:
            case GETISSUESECURITYSCHEMELIST:
            case GETAPPLICATIONLINKLIST:
            case GETPRIORITYLIST:
            case GETPRIORITYSCHEMELIST:
            case GETPERMISSIONSCHEMELIST:
                return "id";

            // Project id combination
            case GETSHORTCUTLIST:
            case GETVERSIONLIST:
            case GETSECURITYLEVELLIST:
                return "project,id";

            // string key
            case GETPROJECTTEMPLATELIST:
            case GETPROJECTLIST:
            case GETISSUELIST:
            case GETUSERLIST:
            case GETPERMISSIONLIST:
                return "key";
            case GETPROJECTCATEGORYLIST:
                return "category";

            // no keys
            case GETCOMPONENTLIST:
                // There are no key columns here, which is the same result as the default branch.
                return "";

            // non-simple keys
            case GETPROJECTROLEBYUSERLIST:
                return "user,project";
            case GETPROJECTROLEACTORLIST:
                return "project,role,type";
            case GETTRANSITIONLIST:
            case GETCOMMENTLIST:
            case GETATTACHMENTLIST:
            case GETREMOTELINKLIST:
                // Ids are unique only within an issue, so the issue column is part of the key.
                return "issue,id";
            case GETISSUEHISTORYLIST:
                // One history entry can change several fields, so the field and the type are
                // needed to keep rows distinct.
                return "issue,history_id,field,type";
            case GETLINKLIST:
                return "issue,to_issue,type_id";
            case GETWATCHERLIST:
            case GETVOTERLIST:
                return "issue,key";

            // string names
            case GETGROUPLIST:
                // This gives the same result as GETWORKFLOWLIST below.
                return "name";
            case GETWORKFLOWLIST:
                return "name";

            default:
                return "";
        }
    }

    /*******************
     * Parameters
     *******************/

    @Override
    protected void addParameters() {
        super.addParameters();

        // Project type parameters
        addOption("project", "Project name, key, or id. Creation requests need a valid project key.");
        addOption("toProject", "Project name, key, or id to copy to. For cloning issues, either toProject or project can be used.");
        addOption("name", "Name.");
        addOption("description", "Description.");
        addOption("lead", "Project lead user id.");
        addOption("defaultAssignee", "Project or compnent default assignee for issues. For projects, default is unassigned with options: PROJECT_LEAD or UNASSIGNED (blank). For components, default is PROJECT_DEFAULT with options: PROJECT_LEAD, PROJECT_DEFAULT, COMPONENT_LEAD or UNASSIGNED (blank).");
        addOption("after", "Version name or id to add a version after. Defaults to after last version. Use -1 to make it the first version.");

        // Board and sprint parameters
        addOption("board", "Deprecated - use the agile client instead. Agile board name.");

        // Issue type parameters
        addOption("issue", "Issue key or id.");
        addOption("toIssue", "Target or link destination issue key or id.");
        addOption("parent", "Parent issue key or id.");
        addOption("summary", "Summary of issue.");
        addOption("priority", "Issue priority - name or id.");
        addOption("reporter", "Issue reporter user id.");
        addOption("assignee", "Issue assignee user id. In some contexts, use -1 for automatic assignment and \"\" for unassigned.");
        addOption("security", "Issue security level name or id.");
        addOption("environment", "Issue environment.");
        addOption("component", "Project component name or id.");
        addOption("toComponent", "Project component name or id.");
        addOption("components", "Project components - comma separated names or ids.");
        addOption("version", "Project version name or id or app version.");
        addOption("affectsVersions", "Affects versions - comma separated names or ids.");
        addOption("fixVersions", "Fix versions - comma separated names or ids.");
        addOption("custom", "A list of custom field key:value pairs. Normally a comma separated list of colon separated pairs. Key can be field name or id. Single quote the key:value pair if it contains a comma (,) or line breaks and similarly for the colon separator. An alternative is to use a JSON formatted string to represent the list of key:value pairs.");
        addOption("field", "Field name or id. For some actions, this parameter must be a custom field.");
        addOption("field2", "Field name or id for a custom field.");
        addOption("fieldExcludes", "Fields to exclude from cloning - comma separated list of fields.");
        addOption("date", "Release date for version or due date for issue.");
        addOption("startDate", "Date version was started.");
        addOption("issueType", "Issue type - name or id.");
        addOption("type", "Issue type (alternative to issueType), custom field type, link type, transition function type, application link type, project type, board type, and content type for renderRequest.");
        addOption("resolution", "Resolution name or id.");
        addOption("labels", "Labels or tags. A blank separated list.");
        addOption("workflow", "Workflow name.");
        addOption("transition", "Workflow transition - name or id.");
        addOption("step", "Source step name for addTransition.");
        addOption("screen", "Transition screen name.");
        addOption("filter", "Filter id or filter name (must be a favorite filter on Server). Filter is no longer recognized for issue lists - use jql instead. For instance --jql \"filter = 'my filter'\".");
        addOption("jql", "JQL query. Standard way to specify a search for issues for getIssueList, runFromIssueList, and similar.");
        addOption("search", "For custom field actions, search represents the search key. Search is no longer recognized for issue lists - use jql instead.");
        addOption("regex2", "Regular expression for secondary content matching. In some cases, filtering on a secondary field may be needed.");
        addOption("link", "Link description. Usually link type name for local links and relationship description for remote links." + "The link id can also be used for both linkIssue and deleteLink.");
        addOption("reverseLink", "Link description for the (optional) reverse link for addRemoteLink.");
        addOption("values", "Comma separated list of field values. Single quote values containing commas.");
        addOption("values2", "Comma separated list of field values. Single quote values containing commas.");
        addOption("timeSpent", "Time spent on work. Example: 3h 30m.");
        addOption("estimate", "Estimate of time remaining for an issue. Example: 3h 30m.");
        addOption("originalEstimate", "Original estimate of time to complete work for an issue. Example: 3h 30m.");
        // The value is read as a long, so a non-numeric id fails at parse time.
        addLongOption("id", "Numeric id of an item.");
        addOption("propertyPrefix", "Prefix used for accessing properties for custom clone actions. Requires Clone Plus for Jira be installed on the server.");
        addOption("request", "URL fragment for a request.");
        addOption("requestParameters", "URL request parameters or post data..");
        // The default is the enum's text for GET, so requests without a requestType are GETs.
        addOption("requestType", "Type of a render request like GET or POST", DefaultRequestHelper.RequestType.GET.toString());
        addOption("acceptType", "Content type to accept for renderRequest if different than type.");
        addOption("role", "User role in project");
        addOption("group", "Group name. In the case of addUser, a comma separated list of group names.");
        addOption("defaultGroup", "Default group to transfer comment and worklog visibility settings to on removeGroup.");
        addOption("userId", "User id for user management and other actions. For some actions, a comma separated list of ids. For Cloud, use an account id or a public name.");
        addOption("newUserId", "Used to assign a new user id to an existing user.");
        addOption("userKey", "Unique internal identifier for user management. For Cloud, this is the account id.");
        addOption("userFullName", "User name for user management actions.");
        addOption("userEmail", "User email for user management actions. May not be visible for depending on system and user choice.");
        addOption("userPassword", "User password for user management actions.");
        addSwitch("autoGroup", "Groups are automatically added when referenced in add user functions.");
        addOption("permissionScheme", "Permission scheme name or id.");
        addOption("notificationScheme", "Notification scheme name or id.");
        addOption("issueSecurityScheme", "Issue security scheme name or id");
        addOption("workflowScheme", "Workflow scheme name or id. Use blank for default scheme.");
        addOption("issueTypeScheme", "Issue type scheme name or id. Use blank for default scheme.");
        addOption("issueTypeScreenScheme", "Issue type screen scheme name or id. Use blank for default scheme.");
        addOption("fieldConfigurationScheme", "Field configuration scheme name or id. Use blank for default scheme.");
        addOption("priorityScheme", "Priority scheme name or id. Use @default for the default scheme.");
        addOption("category", "Project category. Administrator access required to see or use project categories.");
        addOption("template", "Project template or shared project key, name, or id (createProject action only). Project template names (case sensitive) can be found on the 'Create project' dialog. If a project template is not found, a list of valid templates will be shown in the error message.");
        addOption("exportType", "PROJECT to export project information, PARTICIPANTS to export issue participants. Use comman separated list if more than one are needed.");
        addOption("login", "Login token from previous login request.");
        // This is registered as a JSAP Switch directly so it gets the short flag -l as well as the
        // long name; JSAP rejects a short flag already used by another parameter.
        parameterList.add(new Switch("loginFromStandardInput", 'l', "loginFromStandardInput", "Get login token from standard input."));

        // Org.Swift.Jira.Cot types
        addOption("functionKey", "Transition function's unique key. Example: org.ellaria.jira.cot:createissue-function");

        // Atlassian Connect App parameters
        addOption("app", "App key.");

        // Copy request parameters
        addOption("targetServer", "Target server URL for copy requests.");
        addOption("targetUser", "Target server user. Defaults to user parameter.");
        addOption("targetPassword", "Target server user password. Defaults to password parameter.");
        addOption("targetToken", "Cloud API token associated to target user's Atlassian account. Login to https://id.atlassian.com and go to API tokens to create a token.");

        // Flag parameters
        addSwitch("autoVersion", "Automatically add versions used in affectsVersions and fixVersions parameters.");
        addSwitch("autoComponent", "Automatically add components used in components parameter.");
        addSwitch("autoAdjust", "Auto adjust remaining estimate when adding work entry.");
        addSwitch("appendText", "Append text to existing value text for description, environment, and single and multi-value custom fields.");
        addSwitch("subtract", "Subtract values from existing values custom fields supporting multiple values.");
        addSwitch("suppressId", "Suppress showing an id when displaying issue fields on getIssue.");
        addSwitch("withId", "Display the issue field value including the internal id (if the field has an internal value) using the following format: value (id).");
        addSwitch("exportAttachments", "Export attachments and similar data for site export.");

        addSwitch("copyLinks", "Copy issue links when cloning an issue.");
        addSwitch("copyAttachments", "Copy attachments when cloning an issue.");
        addSwitch("copyComments", "Copy comments when cloning an issue.");
        addSwitch("copyWatchers", "Copy Watchers when cloning an issue.");
        addSwitch("copySubtasks", "Copy subtasks when cloning an issue.");
        addSwitch("copyEstimates", "Copy issue estimates when cloning an issue. Ignored for Clone Plus.");
        addSwitch("copySubtaskEstimates", "Copy subtask estimates when cloning an issue.");
        addSwitch("useParentVersions", "Copy parent versions to subtask when cloning an issue.");
        addSwitch("cloneIssues", "Clone issues when cloning a project.");
        addSwitch("copyVersions", "Copy versions when cloning a project.");
        addSwitch("copyComponents", "Copy components when cloning a project.");
        addSwitch("copyRoleActors", "Copy project role actors when cloning a project.");

        addSwitch("activate", "Activate user.");
        addSwitch("deactivate", "Deactivate user.");
        addSwitch("notify", "Notify user after user is added.");
        addSwitch("suppressNotify", "Suppress notifying users when an issue is updated. In a few cases, may only be supported on Cloud or later versions of Server.");
        addSwitch("includeInactive", "To include inactive users in a user list.");
        addSwitch("deleteFilter", "Attempt to delete the filter associated with the board. Filter must be a findable as a favorite filter.");
        addSwitch("favorite", "Mark a filter as a favorite when creating or updating a filter.");
        addSwitch("lookup", "Lookup userId via search and validate. An error is reported if search does not return a single user.");
        addSwitch("preserveCase", "Some actions (example addUser, addGroup) automatically lowercase names usually because the construct is case insensitive. Use this switch to override the default behavior and preserve the case.");

        addSwitch("recursive", "Include sub-directories.");

        // Priority scheme parameters
        addOption("defaultPriority", "Priority name or id for setting the default priority for a priority scheme.");
        addOption("priorities", "Ordered, comma separated list of global priority names or ids.");

    }

    protected void addParametersForCredentials() {
        // Only the Atlassian Cloud credential parameters are registered for this client.
        addParametersForCredentialsAtlassianCloud();
    }

    @Override
    protected String getAppendParameterDescription() {
        // Jira-specific text comes before the parent's description.
        return "Append values to existing values for version fields, components field, and custom fields supporting multiple values. " + super.getAppendParameterDescription();
    }

    /*******************
     * Parsing
     *******************/

    public String getIssueTypeParameter() {
        // issueType wins when both are given; type is used only as the fallback.
        return getString("issueType", getString("type"));
    }

    public String getRequiredIssueTypeParameter() throws ClientException {
        return getRequiredString("issueType", "type");
    }

    public int getLimitParameter() {
        return jsapResult.getInt("limit");
    }

    public String getJqlParameter() {
        return getString("jql");
    }

    /**
     * Use with caution! This could be a project name, key, or id. It usually
     * depends on the context.
     */
    public String getCloneToProjectParameter() {
        // toProject wins over project when both are given.
        return getString("toProject", getString("project"));
    }

    public boolean suppressNotify() {
        // This is true only when the switch was given on the command line.
        return (getJsapResult().userSpecified("suppressNotify"));
    }

    public boolean overrideScreenSecurity() {
        // userSpecified is tested first so contains is never called on an absent value; any
        // requestParameters text containing the fragment counts as a match.
        return (getJsapResult().userSpecified("requestParameters") && getString("requestParameters").contains("overrideScreenParameters=true"));
    }

    /*******************
     * Server information and license
     *******************/

    /**
     * Get a description of the remote Jira server.
     *
     * @return The server information text.
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String getServerInfo() throws ClientException, RemoteRestException {

        // Passing true means a missing license validation does not fall back to the REST lookup.
        ServerInfo remoteServerInfo = getRemoteServerInfo(true);

        // For outputFormat greater than 1, return the formatted server info
        if (jsapResult.getInt("outputFormat") > 1) {
            // On Cloud the license check is forced before the message is set, so the formatted
            // output carries a fresh license message.
            if (isCloud()) {
                remoteServerInfo.forceCloudLicenseCheck();
                remoteServerInfo.checkAndSetLicenseMessage(server, this);
            }
            return getGaldalinRequestHelper().getServerInfoWithFormat();
        }

        // Create actual output
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Jira version: ").append(remoteServerInfo.getVersion());
        stringBuilder.append(", build: ").append(remoteServerInfo.getBuild());
        stringBuilder.append(", time: ").append(getDateFormatHelper().getJsonDateAsString(remoteServerInfo.getBuildDate(), true));
        // A null time zone is written as empty text.
        stringBuilder.append(", time zone: ").append(remoteServerInfo.getTimeZone() == null ? "" : remoteServerInfo.getTimeZone());
        stringBuilder.append(", description: ").append(remoteServerInfo.getTitle());
        stringBuilder.append(", url: ").append(remoteServerInfo.getBaseUrl());
        return standardFinishNew("", stringBuilder);

    }

    /**
     * Retrieve and save a ServerInfo object representing the remote server based
     * on GaldalinRequestHelper response. When licenseValidation is false and license
     * validation is not available, fall back to the alternate lookup. This is the
     * favored method of retrieving the ServerInfo because parent connections are
     * used.
     *
     * @return ServerInfo
     * @throws ClientException
     * @throws RemoteRestException
     */
    public ServerInfo getRemoteServerInfo(boolean licenseValidation) throws ClientException, RemoteRestException {
        if (serverInfo == null) {

            // Use parent client if possible which will typically be a user client
            if (parentClient != null && parentClient instanceof JiraClient) {
                // This delegates to the parent, typically a user client, so parent and child share
                // one cached lookup; this client's own field stays null on this path, so each call
                // delegates again.
                return ((JiraClient) parentClient).getRemoteServerInfo(licenseValidation);
            }

            // Handle two cases: Galdalin client available or not available
            if (getGaldalinRequestHelper().isServerInfoAvailable() || okToTryGaldalinClient()) {
                try {
                    setRemoteServerInfo(getGaldalinRequestHelper().getServerInfo());
                } catch (LicenseValidationNotAvailableException e) {
                    // Only when license validation was not requested does this fall back to the
                    // REST lookup; with validation requested the exception is swallowed and no
                    // server info is stored here.
                    if (!licenseValidation) {
                        setRemoteServerInfo(getServerInfoAlternate());
                    }
                }
                // Need to explicitly catch for serverInfo command
                catch (RemoteResourceNotFoundException e) {
                    throw new ClientException("Unable to contact Jira at url " + getServer() + ". Response code: 404.");
                }
            } else {
                setRemoteServerInfo(getServerInfoAlternate());
            }

        }
        // This runs on every call, including when the cached object is returned, so the license
        // message is re-evaluated each time while the server lookup itself happens once.
        serverInfo.checkAndSetLicenseMessage(server, this);
        return serverInfo;
    }

    public void setRemoteServerInfo(ServerInfo serverInfo) {
        // Propagation is recursive, so every JiraClient up the parent chain gets the same object
        // as well as this one.
        if (parentClient != null && parentClient instanceof JiraClient) {
            ((JiraClient) parentClient).setRemoteServerInfo(serverInfo);
        }
        this.serverInfo = serverInfo;
    }

    /**
     * Create new ServerInfo object and fill in properties based on various
     * available sources.
     *
     * @return ServerInfo
     * @throws RemoteRestException
     * @throws ClientException
     */
    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        if (serverInfo == null) {
            // The field is assigned before the request is made and is set directly, not through
            // setRemoteServerInfo, so parent clients are not updated from here.
            serverInfo = new ServerInfo();

            try {

                // Get RemoteServerInfo directly
                RemoteServerInfo remoteServerInfo = getServerInfo(false);
                serverInfo.setProduct("Jira");
                serverInfo.setTitle(remoteServerInfo.getDescription());
                serverInfo.setBaseUrl(remoteServerInfo.getBaseUrl());
                // The build number arrives as an int and is stored as text.
                serverInfo.setBuild(Integer.toString(remoteServerInfo.getBuildNumber()));
                serverInfo.setBuildDate(remoteServerInfo.getBuildDate());
                serverInfo.setVersion(remoteServerInfo.getVersion());
                serverInfo.setTime(remoteServerInfo.getServerDate());

                // Setup default values
                serverInfo.setConnectorAvailable(false);
                // Cloud is decided from the reported version alone, through checkJiraRelease.
                serverInfo.setCloud(checkJiraRelease("1000", serverInfo.getVersion()));
                // The license status mirrors isCloud(): true on Cloud and false otherwise, because
                // no license source is available on this path.
                serverInfo.setLicenseStatus(isCloud());
                // Example: on Cloud this gives "Not available for this Cloud instance."; otherwise
                // just "Not available".
                serverInfo.setLicenseMessage("Not available" + (serverInfo.getLicenseStatus() ? " for this Cloud instance." : ""));
                serverInfo.setResponseTime(remoteServerInfo.getResponseTime());
                // This is handed to the Galdalin request helper so both hold the same object.
                getGaldalinRequestHelper().setServerInfo(serverInfo);

            } catch (RemoteResourceNotFoundException e) {
                throw new ClientException("Unable to contact Jira at url " + getServer() + ". Response code: 404.");
            } catch (RemoteNotAuthorizedException e) {
                // Cloud addresses get a more descriptive not-authorized exception; other servers
                // rethrow the original.
                if (isCloudAddress()) {
                    getAuthenticationHelper().throwImprovedCloudNotAuthorizedException(e);
                } else {
                    throw e;
                }
            }

        }
        return serverInfo;
    }

    /**
     * Get the ServerInfo object using the serverInfo REST resource.
     *
     * @throws ClientException
     * @throws RemoteRestException
     */
    public RemoteServerInfo getServerInfo(boolean doHealthCheck) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = getRequestHelper();
        // The timing covers only the request, in wall-clock milliseconds; JSON parsing afterwards
        // is excluded.
        long responseTime = System.currentTimeMillis();
        requestHelper.makeStandardRequest("serverInfo");
        responseTime = System.currentTimeMillis() - responseTime;
        RemoteServerInfo serverInfo = new RemoteServerInfo(getJsonWithVerboseLogging(requestHelper.getResponseData()));
        serverInfo.setResponseTime(responseTime);
        return serverInfo;
    }

    /**
     * This is the hook deciding whether the Galdalin client is tried; here it follows the Cloud
     * client rule.
     */
    public boolean okToTryGaldalinClient() {
        return okToTryGaldalinClientForCloudClients();
    }

    public String validateLicense(boolean throwException) throws RemoteRestException, ClientException, LicenseValidationException {

        // License validated against Galdalin server
        if (isConnectorRequired()) {
            if (okToTryGaldalinClient()) {
                return super.validateLicense();
            } else {
                // throwException doubles as the licenseValidation flag, so when it is false the
                // REST fallback is allowed.
                ServerInfo serverInfo = getRemoteServerInfo(throwException);
                if (throwException && isCloud()) {
                    // The check is forced only when an exception is wanted on Cloud, so the status
                    // read below is current.
                    serverInfo.forceCloudLicenseCheck();
                    serverInfo.checkAndSetLicenseMessage(server, this);
                }
                // Only an explicit false fails; a null license status does not throw.
                if (Boolean.FALSE.equals(serverInfo.getLicenseStatus())) {
                    throw new LicenseValidationException(serverInfo.getLicenseMessage());
                }
            }
        }

        // Other license validation methods (includes Cloud license processing)
        return this.getRemoteServerInfo(false).getLicenseMessage();

    }

    /**
     * Get the Cloud license message for this app from UPM.
     */
    protected String getCloudLicenseMessage() {
        // Test mode needs both the path fragment in the server URL and the licenseTest option.
        boolean doTesting = (server.contains("/acmetools") && hasOption("licenseTest"));
        // UPM is asked for the license of the app registered under this key.
        String message = getUpmClient().getAddonHelper().getCloudLicenseMessage("org.ellaria.jira.cli", doTesting);
        return message;
    }

}
