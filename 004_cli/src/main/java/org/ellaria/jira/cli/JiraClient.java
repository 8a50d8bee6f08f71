/*
 * Drives a Jira command-line client: main passes the arguments to doWork, and handleRequest turns
 * an action name into an Action constant, runs the server, credential and license gates, then
 * calls the helper that does the REST work and returns its text. Helpers and delegated clients are
 * built lazily and cached in fields, each built around this client, so they read the same parsed
 * JSAP options and write to the same output. Server information is fetched once and cached; a
 * client whose parent is another JiraClient reads it from, and stores it into, that parent, and
 * also reuses the parent's authentication helper. getDelegatedRunner offers a command line to
 * several delegated clients in a fixed order and returns the first that accepts its action.
 * getActionHelp, getDefaultDbTableKeys and addParameters supply per-action help, output key
 * columns and the option definitions that handleRequest reads back by name.
 */
package org.ellaria.jira.cli;

import com.galdalin.upm.cli.UpmClient;
import java.util.List;
import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.helpers.SharedHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.jira.cli.helpers.AttachmentHelper;
import org.ellaria.jira.cli.helpers.CacheHelper;
import org.ellaria.jira.cli.helpers.CloneIssueHelper;
import org.ellaria.jira.cli.helpers.CommentHelper;
import org.ellaria.jira.cli.helpers.ComponentHelper;
import org.ellaria.jira.cli.helpers.ConfigManagementHelper;
import org.ellaria.jira.cli.helpers.ExportHelper;
import org.ellaria.jira.cli.helpers.FieldHelper;
import org.ellaria.jira.cli.helpers.FilterHelper;
import org.ellaria.jira.cli.helpers.ImportHelper;
import org.ellaria.jira.cli.helpers.IssueHelper;
import org.ellaria.jira.cli.helpers.LinkHelper;
import org.ellaria.jira.cli.helpers.PriorityHelper;
import org.ellaria.jira.cli.helpers.PrioritySchemeHelper;
import org.ellaria.jira.cli.helpers.ProjectCategoryHelper;
import org.ellaria.jira.cli.helpers.ProjectHelper;
import org.ellaria.jira.cli.helpers.ProjectRoleHelper;
import org.ellaria.jira.cli.helpers.RemoteLinkHelper;
import org.ellaria.jira.cli.helpers.RemotePermissionHelper;
import org.ellaria.jira.cli.helpers.ShortcutHelper;
import org.ellaria.jira.cli.helpers.SubstitutionHelper;
import org.ellaria.jira.cli.helpers.SystemHelper;
import org.ellaria.jira.cli.helpers.UserHelper;
import org.ellaria.jira.cli.helpers.UserPropertyHelper;
import org.ellaria.jira.cli.helpers.VersionHelper;
import org.ellaria.jira.cli.helpers.VoteWatchHelper;
import org.ellaria.jira.cli.helpers.WorkHelper;
import org.ellaria.jira.cli.helpers.WorkflowHelper;
import org.ellaria.jira.cli.helpers.AuthenticationHelper;
import org.ellaria.jira.cli.helpers.PseudoRequestHelper;
import org.ellaria.jira.cli.helpers.RequestHelper;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.jira.cli.helpers.ConfigManagementHelper.TYPE;
import org.ellaria.jira.cli.objects.CopyParameters;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.jira.cli.objects.RemoteProject;
import com.martiansoftware.jsap.Switch;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.objects.RemoteServerInfo;
import com.martiansoftware.jsap.IDMap;
import com.martiansoftware.jsap.JSAPResult;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.IdNameEntity;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldMeta;

/**
 * The fields below cache helpers and delegated clients. Each getter builds its object when the
 * field is null and returns the stored one after that. The exception is getConfluenceClient, which
 * builds a new client on every call.
 */
public class JiraClient extends DefaultRemoteClient {

    /**
     * Built by getUpmClient. That getter copies this client's JSAP result into it only at
     * creation, so a later setJsapResult on this client is not passed on to it.
     */
    protected UpmClient upmClient;
    /**
     * Client for the second server in copy actions, built once by getTargetClient. It shares this
     * client's jsap and jsapResult objects, but its parentClient is cleared, so it does not defer
     * to this client.
     */
    protected JiraClient targetClient;
    /**
     * Kept apart from upmClient: getUpmDelegatedClient builds it and prepares it through
     * setInfoForDelegatedClient, and getUpmRunner gives it a new JSAP result whenever it accepts a
     * command line.
     */
    protected DefaultRemoteClient upmDelegatedClient;
    /**
     * This and the next three delegated clients are obtained by class name through
     * getDelegatedClient and cast to DefaultRemoteClient. Each stays cached even when the runner
     * method that parsed a line with it returns null.
     */
    protected DefaultRemoteClient agileClient;
    protected DefaultRemoteClient servicedeskClient;
    protected DefaultRemoteClient tempoClient;
    protected DefaultRemoteClient structureClient;
    /**
     * Overwritten on every getConfluenceClient call, so it holds whichever server and credentials
     * were passed last.
     */
    protected DefaultRemoteClient confluenceClient;
    /**
     * May be the very object held by a parent JiraClient (see getAuthenticationHelper). The web
     * sudo state that isWebSudoDone reads from it is therefore seen by both clients.
     */
    protected AuthenticationHelper authenticationHelper;
    /**
     * Each helper field from here down is filled by its own getter with a helper built around this
     * client, so all of them read options and write output through the same JiraClient.
     */
    protected UserHelper userHelper;
    protected SystemHelper systemHelper;
    protected CacheHelper cacheHelper;
    protected FilterHelper filterHelper;
    protected ProjectHelper projectHelper;
    protected ProjectRoleHelper projectRoleHelper;
    protected ProjectCategoryHelper projectCategoryHelper;
    protected ComponentHelper componentHelper;
    protected VersionHelper versionHelper;
    protected IssueHelper issueHelper;
    protected CloneIssueHelper cloneIssueHelper;
    protected VoteWatchHelper voteWatchHelper;
    protected FieldHelper fieldHelper;
    protected WorkHelper workHelper;
    protected WorkflowHelper workflowHelper;
    protected AttachmentHelper attachmentHelper;
    protected ExportHelper exportHelper;
    protected ImportHelper importHelper;
    protected UserPropertyHelper userPropertyHelper;
    protected SubstitutionHelper substitutionHelper;
    protected ConfigManagementHelper configManagementHelper;
    protected RemoteLinkHelper remoteLinkHelper;
    protected LinkHelper linkHelper;
    protected CommentHelper commentHelper;
    protected ShortcutHelper shortcutHelper;
    /**
     * SharedHelper comes from the common package rather than the Jira helpers. handleRequest calls
     * it only for the addGroup action.
     */
    protected SharedHelper sharedHelper;
    protected PriorityHelper priorityHelper;
    protected PrioritySchemeHelper prioritySchemeHelper;
    /**
     * Filled by getPermissionHelper, whose name differs from this field's. It serves the
     * permission list and permission scheme actions.
     */
    protected RemotePermissionHelper permissionHelper;
    
    /**
     * Only passes the Base to the superclass. No helper, delegated client or server information
     * exists until a getter or an action asks for it.
     */
    public JiraClient(Base base) {
        super(base);
    }

    /**
     * Overrides the superclass so Jira requests go through RequestHelper. A new helper is built on
     * each call, so response data lives only in the instance the caller keeps; getServerInfo
     * relies on this by reading the response from the same helper it used for the request.
     */
    @Override
    public RequestHelper getRequestHelper() {
        return new RequestHelper(this);
    }

    /**
     * Entry point: runs one command line and ends the JVM with the exit code that doWork returns.
     */
    public static void main(String[] args) {
        CliClient.ExitCode code;
        // A null or empty argument array is replaced by a single --help, so running with no
        // arguments is handled as a help request rather than as a missing action.
        if (args == null || args.length == 0) {
            args = new String[] {"--help"};
        }
        // A fresh Base for each run. Nothing sets parentClient here, so this client is the top of
        // any parent chain that later clients form.
        JiraClient client = new JiraClient(new Base());
        code = client.doWork(args);
        System.exit(code.value());
    }

    /**
     * Not cached: each call builds a new PseudoRequestHelper around this client.
     */
    public PseudoRequestHelper getPseudoRequestHelper() throws CliClient.ClientException, CliClient.RemoteRestException {
        return new PseudoRequestHelper(this);
    }

    /**
     * Builds the authentication helper once per client. A child of another JiraClient reuses the
     * parent's object, so both share one login. Cookies are handled each time a client first
     * caches the helper, unless that client's user is exactly the string anonymous.
     */
    @Override
    public AuthenticationHelper getAuthenticationHelper() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (authenticationHelper == null) {
            if (parentClient instanceof JiraClient) {
                // Share the parent client's authentication
                authenticationHelper = ((JiraClient)parentClient).getAuthenticationHelper();
            } else {
                authenticationHelper = new AuthenticationHelper(this); // If we don't have it, create it.
            }
            // A null user does not equal the literal, so it still triggers cookie handling. Only
            // the exact lower-case name anonymous skips it.
            if ( ! "anonymous".equals(getUser())) {
                authenticationHelper.handleCookies();
            }
        }
        return authenticationHelper;
    }
 
    /**
     * Builds a new JiraClient on the same Base and lets cloneClient copy state from this one.
     * Unlike getTargetClient, it neither clears parentClient nor checks the server release.
     */
    public CliClient getNewClient() {
        JiraClient otherClient = new JiraClient(this.getBase());
        otherClient.cloneClient(this);
        return otherClient;
    }

    /**
     * The UpmClient is built on first use with this client's current JSAP result, so it sees the
     * same parsed options. The result is handed over once, at creation.
     */
    public UpmClient getUpmClient() {
        if (upmClient == null) {
            upmClient = new UpmClient(getBase());
            upmClient.setJsapResult(getJsapResult());
        }
        return upmClient;
    }

    /**
     * Builds the client for the copy target once. The steps run in a fixed order: share the parsed
     * options, link back through setSourceClient, copy state with cloneClient, then clear
     * parentClient so the checks that follow query the target server itself.
     */
    public JiraClient getTargetClient() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (targetClient == null) {
            targetClient = new JiraClient(this.getBase());
            targetClient.jsap = jsap;
            targetClient.jsapResult = jsapResult;
            targetClient.setSourceClient(this);
            targetClient.cloneClient(this);
            // getRemoteServerInfo and getAuthenticationHelper both defer to a JiraClient parent.
            // Without this line, the release check below could read the source client's cached
            // server information instead of the target's.
            targetClient.parentClient = null;
            // After verifyTargetClient, validateJiraRelease runs with throwException true. A
            // target below release 7.0 therefore ends the action with a ClientException whose text
            // mentions the target server.
            targetClient.verifyTargetClient("jira");
            targetClient.validateJiraRelease("7.0", true, "for the target server");
        }
        return targetClient;
    }

    /**
     * Lazy getter: the first call builds a UserHelper around this client and every later call
     * returns that same object. The other helper getters below follow the same pattern.
     */
    public UserHelper getUserHelper() {
        if (userHelper == null) {
            userHelper = new UserHelper(this);
        }
        return userHelper;
    }

    public SystemHelper getSystemHelper() {
        if (systemHelper == null) {
            systemHelper = new SystemHelper(this);
        }
        return systemHelper;
    }

    /**
     * ConfigManagementHelper is driven by its TYPE argument, so one instance serves the list,
     * runFrom and delete actions for screens, screen schemes, issue type schemes, field
     * configurations, notification, security, workflow and permission schemes.
     */
    public ConfigManagementHelper getConfigManagementHelper() {
        if (configManagementHelper == null) {
            configManagementHelper = new ConfigManagementHelper(this);
        }
        return configManagementHelper;
    }

    public RemoteLinkHelper getRemoteLinkHelper() {
        if (remoteLinkHelper == null) {
            remoteLinkHelper = new RemoteLinkHelper(this);
        }
        return remoteLinkHelper;
    }

    public LinkHelper getLinkHelper() {
        if (linkHelper == null) {
            linkHelper = new LinkHelper(this);
        }
        return linkHelper;
    }

    public CommentHelper getCommentHelper() {
        if (commentHelper == null) {
            commentHelper = new CommentHelper(this);
        }
        return commentHelper;
    }

    public CacheHelper getCacheHelper() {
        if (cacheHelper == null) {
            cacheHelper = new CacheHelper(this);
        }
        return cacheHelper;
    }

    public FilterHelper getFilterHelper() {
        if (filterHelper == null) {
            filterHelper = new FilterHelper(this);
        }
        return filterHelper;
    }

    public ProjectHelper getProjectHelper() {
        if (projectHelper == null) {
            projectHelper = new ProjectHelper(this);
        }
        return projectHelper;
    }

    public ProjectRoleHelper getProjectRoleHelper() {
        if (projectRoleHelper == null) {
            projectRoleHelper = new ProjectRoleHelper(this);
        }
        return projectRoleHelper;
    }

    public ProjectCategoryHelper getProjectCategoryHelper() {
        if (projectCategoryHelper == null) {
            projectCategoryHelper = new ProjectCategoryHelper(this);
        }
        return projectCategoryHelper;
    }

    public ComponentHelper getComponentHelper() {
        if (componentHelper == null) {
            componentHelper = new ComponentHelper(this);
        }
        return componentHelper;
    }

    /**
     * handleRequest routes every version action here: get, add, update, copy, delete, release,
     * unrelease, archive, unarchive, list and runFromVersionList.
     */
    public VersionHelper getVersionHelper() {
        if (versionHelper == null) {
            versionHelper = new VersionHelper(this);
        }
        return versionHelper;
    }

    /**
     * handleRequest uses this one helper for creating, updating, deleting, assigning,
     * transitioning, labelling, counting and listing issues, and for the issue history list.
     */
    public IssueHelper getIssueHelper() {
        if (issueHelper == null) {
            issueHelper = new IssueHelper(this);
        }
        return issueHelper;
    }

    public CloneIssueHelper getCloneIssueHelper() {
        if (cloneIssueHelper == null) {
            cloneIssueHelper = new CloneIssueHelper(this);
        }
        return cloneIssueHelper;
    }

    public VoteWatchHelper getVoteWatchHelper() {
        if (voteWatchHelper == null) {
            voteWatchHelper = new VoteWatchHelper(this);
        }
        return voteWatchHelper;
    }

    /**
     * FieldHelper is also reached from fieldValueMapTransform to look up field metadata, so
     * whichever use comes first builds it.
     */
    public FieldHelper getFieldHelper() {
        if (fieldHelper == null) {
            fieldHelper = new FieldHelper(this);
        }
        return fieldHelper;
    }

    public AttachmentHelper getAttachmentHelper() {
        if (attachmentHelper == null) {
            attachmentHelper = new AttachmentHelper(this);
        }
        return attachmentHelper;
    }

    /**
     * Protected, like the four getters after it, so only subclasses and code in this package can
     * obtain these helpers through the client.
     */
    protected WorkHelper getWorkHelper() {
        if (workHelper == null) {
            workHelper = new WorkHelper(this);
        }
        return workHelper;
    }

    protected WorkflowHelper getWorkflowHelper() {
        if (workflowHelper == null) {
            workflowHelper = new WorkflowHelper(this);
        }
        return workflowHelper;
    }

    protected ExportHelper getExportHelper() {
        if (exportHelper == null) {
            exportHelper = new ExportHelper(this);
        }
        return exportHelper;
    }

    protected ImportHelper getImportHelper() {
        if (importHelper == null) {
            importHelper = new ImportHelper(this);
        }
        return importHelper;
    }

    protected UserPropertyHelper getUserPropertyHelper() {
        if (userPropertyHelper == null) {
            userPropertyHelper = new UserPropertyHelper(this);
        }
        return userPropertyHelper;
    }

    /**
     * Overrides the superclass getter, so code written against DefaultRemoteClient that asks for a
     * substitution helper gets the Jira SubstitutionHelper built around this client.
     */
    @Override
    public SubstitutionHelper getSubstitutionHelper() {
        if (substitutionHelper == null) {
            substitutionHelper = new SubstitutionHelper(this);
        }
        return substitutionHelper;
    }

    public ShortcutHelper getShortcutHelper() {
        if (shortcutHelper == null) {
            shortcutHelper = new ShortcutHelper(this);
        }
        return shortcutHelper;
    }

    public SharedHelper getSharedHelper() {
        if (sharedHelper == null) {
            sharedHelper = new SharedHelper(this);
        }
        return sharedHelper;
    }
    
    public PriorityHelper getPriorityHelper() {
        if (priorityHelper == null) {
            priorityHelper = new PriorityHelper(this);
        }
        return priorityHelper;
    }
    
    public PrioritySchemeHelper getPrioritySchemeHelper() {
        if (prioritySchemeHelper == null) {
            prioritySchemeHelper = new PrioritySchemeHelper(this);
        }
        return prioritySchemeHelper;
    }
    
    public RemotePermissionHelper getPermissionHelper() {
        if (permissionHelper == null) {
            permissionHelper = new RemotePermissionHelper(this);
        }
        return permissionHelper;
    }

    public String getClientName() {
        return "jira";
    }

    /**
     * Appends one help entry per Action constant, in declaration order, by passing each constant's
     * name to getActionHelp(String). A constant without a case in getActionHelp(Action) adds null
     * to the list.
     */
    protected void addActionHelp(List<ActionHelp> list) {
        for (Action action : Action.values()) {
            list.add(getActionHelp(action.toString()));
        }
    }

    /**
     * Resolves the name case-insensitively through Action.toAction. An unknown or null name gives
     * null rather than an exception.
     */
    protected ActionHelp getActionHelp(String actionString) {
        Action action = Action.toAction(actionString);
        return action == null ? null : getActionHelp(action);
    }

    /**
     * Null-safe and case-insensitive: getIssue, GETISSUE and getissue are all accepted, while null
     * or an unknown name returns false without throwing. The runner methods ask each delegated
     * client's own isValidAction the same question.
     */
    @Override
    public boolean isValidAction(String action) {
        return  action != null && Action.toAction(action.toUpperCase()) != null;
    }

    /**
     * Every action name the client accepts, matched against user input after upper-casing. The
     * constant names carry behaviour: handleRequest asks for the full license check for any name
     * starting with RUN, so adding or renaming a constant with that prefix changes license
     * handling. The declaration order also sets the order of addActionHelp.
     */
    protected enum Action {
        LOGIN, LOGOUT, GETLOGININFO, GETCLIENTINFO, GETSERVERINFO, VALIDATELICENSE, RENDERREQUEST, RUN, RUNIF, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST, RUNFROMISSUELIST, RUNFROMPROJECTLIST, RUNFROMVERSIONLIST, RUNFROMCOMPONENTLIST, RUNFROMATTACHMENTLIST, RUNFROMGROUPLIST, RUNFROMCOMMENTLIST, RUNFROMREMOTELINKLIST, RUNFROMUSERLIST, RUNFROMLINKLIST, RUNFROMPROJECTCATEGORYLIST, RUNFROMSHORTCUTLIST,
        GETPROJECTLIST, GETPROJECTCATEGORYLIST, GETVERSIONLIST, GETCOMPONENTLIST, GETSECURITYLEVELLIST, GETPROJECTROLELIST, GETPROJECTROLEACTORLIST, GETPROJECTROLEBYUSERLIST,
        GETFILTERLIST, GETISSUELIST, GETISSUEHISTORYLIST, GETATTACHMENTLIST, GETCOMMENTLIST, GETWORKLIST, GETVOTERLIST, GETWATCHERLIST, GETLINKLIST, GETLINKTYPELIST, GETCUSTOMFIELDLIST, GETFIELDLIST,
        GETWORKFLOWLIST, GETBOARDLIST, GETISSUETYPELIST, GETSTATUSLIST, GETTRANSITIONLIST, GETAVAILABLESTEPS, GETUSERLIST, GETGROUPLIST, GETSHORTCUTLIST, GETPROJECTTEMPLATELIST,
        GETPRIORITYLIST, GETPRIORITYSCHEMELIST, GETPRIORITYSCHEME, CREATEPRIORITYSCHEME, UPDATEPRIORITYSCHEME, DELETEPRIORITYSCHEME,
        GETPERMISSIONSCHEMELIST, RUNFROMPERMISSIONSCHEMELIST, DELETEPERMISSIONSCHEME, GETPERMISSIONLIST, GETPERMISSIONSCHEME, CREATEPERMISSIONSCHEME, UPDATEPERMISSIONSCHEME,
        CREATEPROJECT, UPDATEPROJECT, CLONEPROJECT, DELETEPROJECT, GETPROJECT, ADDSHORTCUT, REMOVESHORTCUT, ADDPROJECTCATEGORY, GETPROJECTCATEGORY, UPDATEPROJECTCATEGORY, REMOVEPROJECTCATEGORY,
        CREATEBOARD, DELETEBOARD,
        CREATEFILTER, UPDATEFILTER, GETFILTER, DELETEFILTER, SETSHARESCOPE, GETVERSION, ADDVERSION, UPDATEVERSION, COPYVERSION, COPYVERSIONS, DELETEVERSION, RELEASEVERSION, UNRELEASEVERSION, ARCHIVEVERSION, UNARCHIVEVERSION, GETCOMPONENT, ADDCOMPONENT, UPDATECOMPONENT, DELETECOMPONENT, COPYCOMPONENT, COPYCOMPONENTS,
        ADDPROJECTROLE, UPDATEPROJECTROLE, REMOVEPROJECTROLE, ADDPROJECTROLEACTORS, COPYPROJECTROLEACTORS, REMOVEPROJECTROLEACTORS,
        ADDCUSTOMFIELD, REMOVECUSTOMFIELD,
        CREATEISSUE, DELETEISSUE, CLONEISSUE, CLONEISSUES, UPDATEISSUE, CREATEORUPDATEISSUE, UPDATEORCREATEISSUE, GETISSUE, GETISSUECOUNT, ASSIGNISSUE, TRANSITIONISSUE, PROGRESSISSUE,
        ADDCOMMENT, REMOVECOMMENT, GETCOMMENT, UPDATECOMMENT, GETCOMMENTS, ADDLABELS, REMOVELABELS,
        GETFIELDVALUE, SETFIELDVALUE, MODIFYFIELDVALUE, COPYFIELDVALUE,
        ADDATTACHMENT, ADDATTACHMENTS, GETATTACHMENT, REMOVEATTACHMENT, COPYATTACHMENTS,
        ADDWATCHERS, REMOVEWATCHERS, ADDVOTE, REMOVEVOTE,
        ADDWORK, REMOVEWORK, UPDATEWORK,
        LINKISSUE, DELETELINK,
        GETUSER, ADDUSER, UPDATEUSER, REMOVEUSER, ADDGROUP, REMOVEGROUP, ADDUSERTOGROUP, REMOVEUSERFROMGROUP, UPDATEUSERPROPERTY, REMOVEUSERPROPERTY,
        GETWORKFLOW, IMPORTWORKFLOW, EXPORTWORKFLOW, DELETEWORKFLOW, RUNFROMWORKFLOWLIST,
        COPYWORKFLOW, ADDTRANSITION, ADDTRANSITIONFUNCTION, ASSOCIATEWORKFLOW,
        CREATEWORKFLOWSCHEME, GETWORKFLOWSCHEME, DELETEWORKFLOWSCHEME, GETWORKFLOWSCHEMELIST, RUNFROMWORKFLOWSCHEMELIST,
        GETSCREENLIST, GETSCREENSCHEMELIST, GETISSUETYPESCREENSCHEMELIST, GETISSUETYPESCHEMELIST, GETFIELDCONFIGURATIONSCHEMELIST, GETFIELDCONFIGURATIONLIST,
        GETNOTIFICATIONSCHEMELIST, GETISSUESECURITYSCHEMELIST,
        RUNFROMSCREENLIST, RUNFROMSCREENSCHEMELIST, RUNFROMISSUETYPESCREENSCHEMELIST, RUNFROMISSUETYPESCHEMELIST, RUNFROMFIELDCONFIGURATIONSCHEMELIST, RUNFROMFIELDCONFIGURATIONLIST,
        RUNFROMNOTIFICATIONSCHEMELIST, RUNFROMISSUESECURITYSCHEMELIST,
        DELETESCREEN, DELETESCREENSCHEME, DELETEISSUETYPESCREENSCHEME, DELETEISSUETYPESCHEME, DELETEFIELDCONFIGURATION, DELETEFIELDCONFIGURATIONSCHEME, DELETENOTIFICATIONSCHEME, DELETEISSUESECURITYSCHEME,
        ADDREMOTELINK, REMOVEREMOTELINK, GETREMOTELINKLIST,
        ADDSPACELINK, REMOVESPACELINK, GETAPPLICATIONLINKLIST, RUNFROMAPPLICATIONLINKLIST, ADDAPPLICATIONLINK, REMOVEAPPLICATIONLINK, GETAPPLICATIONLINK,
        INSTALLAPP, GETAPP,
        EXPORTSITE, RESTOREEXPORT, EXPORTDATA, IMPORT;

        /**
         * Catching Exception covers two cases, and both give null: an unknown name, for which
         * valueOf throws IllegalArgumentException, and a null name, whose toUpperCase call throws
         * NullPointerException.
         */
        private static Action toAction(String s) {
            Action action;
            try {
                action = Action.valueOf(s.toUpperCase());
            } catch (Exception e) { // Bad input!
                action = null;
            }
            return action;
        }

        /**
         * Same lookup as toAction, but an unknown or null name becomes an
         * InvalidActionClientException carrying the not-found message. This stops handleRequest
         * and getDefaultDbTableKeys before any other work is done.
         */
        private static Action getActionWithException(String s) throws CliClient.InvalidActionClientException {
            Action action;
            try {
                action = Action.valueOf(s.toUpperCase());
            } catch (Exception e) { // Bad input!
                throw new CliClient.InvalidActionClientException(CliClient.getActionNotFoundMessage(s));
            }
            return action;
        }
    }



  /**
   * Runs one action in three stages. First it resolves the name. Then the first switch applies the
   * gates: server and credential checks, followed by either an early return or a license check.
   * Finally the second switch calls the helper that does the work. Every branch returns the
   * helper's result text.
   */
  public String handleRequest(String actionString) throws CliClient.ClientException, CliClient.RemoteRestException {
    final Action action = Action.getActionWithException(actionString);
    // actions that do not require REST.
    if (action == Action.GETCLIENTINFO) {
      // Handled before the server and credential checks, so client information can be shown with
      // no server configured.
      return getClientInfo();
    }
    // From here on a server and a token or password are needed. Both checks run before any action
    // that talks to the server, including login.
    verifyRequiredServer();
    verifyRequiredTokenOrPassword();
    // actions that do not require license.
    switch (action) {
      // The first switch only decides gating. These four cases skip the license check here;
      // VALIDATELICENSE then runs its own check in the second switch.
      case VALIDATELICENSE:
      case GETSERVERINFO:
      case INSTALLAPP:
      case GETAPP:
        break;
      case LOGIN:
        // On Cloud, login and logout return an empty string without calling the authentication
        // helper. Calling isCloud may itself fetch and cache the server information first.
        return isCloud() ? "" : getAuthenticationHelper().login(getUser(), getPassword());
      case LOGOUT:
        return isCloud() ? "" : getAuthenticationHelper().logout();
      case GETLOGININFO:
        // getLoginInfo is refused on Cloud and reads the current user by passing null for the key,
        // the id and the name.
        verifyNotCloud();
        return getUserHelper().getUser(null, null, null);
      default:
        // Run actions ask for a license check.
        final boolean checkLicense = action.toString().startsWith("RUN");
        // validateLicense uses this flag only when a connector is required and the client from
        // getGaldalinRequestHelper is not tried. In that case true looks up server information
        // with license validation on and forces the Cloud license check, while false allows the
        // alternate lookup. For example, RUNFROMCSV gives true and RENDERREQUEST gives false.
        validateLicense(checkLicense);
        break;
    }
    // Second switch: each case reads its own options and calls one helper. LOGIN, LOGOUT and
    // GETLOGININFO have already returned above, so none of them reaches this switch.
    switch (action) {
      case VALIDATELICENSE:
        // Runs validateLicense with throwException true and returns the text it produces, normally
        // the license message from the server information.
        return validateLicense(true);
      case GETSERVERINFO:
        return getServerInfo();
      case INSTALLAPP:
        // Hands the install to the add-on helper of the UpmClient from getUpmClient, passing the
        // url, the file, the app and version options, and a fixed true as the last argument.
        verifyRequired("url", "file", "app", "addon");
        return getUpmClient().getAddonHelper().installAddon(getString("url"),
            getFileParameter(), getAppParameter(), getString("version"), true);
      case GETAPP:
        return getUpmClient().getAddonHelper().getAddon(getRequiredAppParameter());
      case RUN:
        // Each run-style action calls runFromSetUp first and then the run helper. The continue,
        // quiet and simulate switches are read by presence, so each counts as set whenever it
        // appears on the command line.
        runFromSetUp();
        return getRunHelper().run(
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      // runIf also requires the value option and takes the regex pattern, ahead of the same three
      // presence switches.
      case RUNIF:
        runFromSetUp();
        return getRunHelper().runIf(
            getRequiredString("value"),
            getRegexPattern(),
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      case RUNFROMSQL:
        runFromSetUp();
        // The SQL source is described by getDatabaseParameters, which this method does not build
        // itself.
        return getRunHelper().runFromSql(
            getDatabaseParameters(),
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      case RUNFROMCSV:
        runFromSetUp();
        return getRunHelper().runFromCsv(
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      case RUNFROMLIST:
        runFromSetUp();
        return getRunHelper().runFromList(
            jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"));
      case RUNFROMISSUELIST:
        // Issue lists take only jql or project. The search and filter options are rejected with a
        // message pointing at jql, and the rejection happens before runFromSetUp, so nothing is
        // prepared for a rejected request.
        if (jsapResult.userSpecified("search")) {
          throw new CliClient.ClientException("The search parameter is not valid in "
              + "this context. Use jql instead.");
        } else if (jsapResult.userSpecified("filter")) {
          throw new CliClient.ClientException("The filter parameter is not valid in "
              + "this context. Use jql instead. For instance --jql "
              + "\"filter = 'my filter'\".");
        }
        runFromSetUp();
        // jql is read through getJqlParameter and project is passed alongside it. The help for
        // this action lists the pair as jql or project.
        verifyRequired("jql", "project");
        return getIssueHelper().runFromIssueList(getJqlParameter(), getString("project"));
      case RUNFROMPROJECTLIST:
        runFromSetUp();
        // The lead is resolved through getUserRespectingLookup with false before listing. The
        // limit comes from jsapResult.getInt, which without --limit returns the Integer.MAX_VALUE
        // default registered in addParameters.
        return getProjectHelper().runFromProjectList(
            getUserHelper().getUserRespectingLookup(getString("lead"), false),
            getStringOrNull("category"), jsapResult.getInt("limit"), getRegexPattern());
      case RUNFROMVERSIONLIST:
        runFromSetUp();
        return getVersionHelper().runFromVersionList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern());
      case RUNFROMCOMPONENTLIST:
        runFromSetUp();
        return getComponentHelper().runFromComponentList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern());
      case RUNFROMATTACHMENTLIST:
        runFromSetUp();
        return getAttachmentHelper().runFromAttachmentList();
      case RUNFROMWORKFLOWLIST:
        runFromSetUp();
        return getWorkflowHelper().runFromWorkflowList(getInteger("limit"), getRegexPattern());
      case RUNFROMWORKFLOWSCHEMELIST:
        runFromSetUp();
        return getWorkflowHelper().runFromWorkflowSchemeList(
            getInteger("limit"), getRegexPattern());
      case RUNFROMUSERLIST:
        runFromSetUp();
        // The argument order here is includeInactive, quiet, simulate, limit, regex, continue.
        // This differs from the run helper calls above, so keep the positions when editing.
        return getUserHelper().runFromUserList(
            jsapResult.userSpecified("includeInactive"),
            jsapResult.userSpecified("quiet"),
            jsapResult.userSpecified("simulate"),
            jsapResult.getInt("limit"),
            getRegexPattern(),
            jsapResult.userSpecified("continue"));
      case RUNFROMGROUPLIST:
        runFromSetUp();
        return getUserHelper().runFromGroupList(jsapResult.getInt("limit"), getRegexPattern());
      case RUNFROMCOMMENTLIST:
        runFromSetUp();
        return getCommentHelper().runFromCommentList(
            getRequiredString("issue"), jsapResult.getInt("limit"), getRegexPattern());
      case RUNFROMREMOTELINKLIST:
        runFromSetUp();
        // Two patterns are passed: the regex option and regex2, which the help describes as
        // applying to the application-type information column.
        return getRemoteLinkHelper().runFromRemoteLinkList(
            getRequiredString("issue"),
            getString("link"),
            getInteger("limit"),
            getRegexPattern(),
            getRegexPattern("regex2"));
      case RUNFROMLINKLIST:
        runFromSetUp();
        // getRequiredString accepts issue or jql, and the userSpecified flag tells the helper
        // which of the two the returned string is.
        return getLinkHelper().runFromLinkList(getRequiredString("issue", "jql"),
            jsapResult.userSpecified("issue"), getInteger("limit"), getRegexPattern());
      case RUNFROMPROJECTCATEGORYLIST:
        runFromSetUp();
        return getProjectCategoryHelper().runFromProjectCategoryList(
            getInteger("limit"), getRegexPattern());
      case RUNFROMSHORTCUTLIST:
        runFromSetUp();
        return getShortcutHelper().runFromShortcutList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern());
      case GETCLIENTINFO:
        return getClientInfo();
      case RENDERREQUEST:
        return getSystemHelper().renderRequest();
      case ADDCUSTOMFIELD:
        // The custom field name may come from field or from name. search is passed as null when
        // absent, and the continue switch allows a duplicate name, as the help states.
        return getFieldHelper().addCustomField(
            getRequiredString("field", "name"),
            getString("description"), getRequiredString("type"),
            getStringOrNull("search"), jsapResult.userSpecified("continue"));
      case REMOVECUSTOMFIELD:
        return getFieldHelper().removeCustomField(
            getRequiredString("field", "name"), jsapResult.userSpecified("continue"));
      case GETCUSTOMFIELDLIST:
        // Both field list actions share getFieldList: true limits it to custom fields, while false
        // lists every field.
        return getFieldHelper().getFieldList(true, getRegexPattern());
      case GETFIELDLIST:
        return getFieldHelper().getFieldList(false, getRegexPattern());
      case GETSHORTCUTLIST:
        // getLimitParameter returns the same Integer.MAX_VALUE default as
        // jsapResult.getInt("limit").
        return getShortcutHelper().getShortcutList(
            getRequiredString("project"), getLimitParameter(), getRegexPattern());
      case GETPROJECTTEMPLATELIST:
        return getProjectHelper().getProjectTemplateList(getRegexPattern());
      case CREATEPROJECT:
        // Web sudo is attempted with errorOnFailure false, and its boolean result is ignored here,
        // as it is for updateProject and cloneProject.
        doWebSudoLogin(false);
        // Three values are resolved before the call: the lead through getUserRespectingLookup, the
        // schemes from this client's options through ProjectSchemes.getInstanceFromParameters, and
        // the category through getCategory. The two nulls are fixed positional values.
        return getProjectHelper().createProject(
            getRequiredString("project"), null, getString("name"),
            getUserHelper().getUserRespectingLookup(getRequiredString("lead"), false),
            ProjectSchemes.getInstanceFromParameters(this),
            getString("defaultAssignee"), getString("description"),
            getString("url"), getProjectCategoryHelper().getCategory(getString("category"), false, true),
            getString("template"), getString("type"), null, jsapResult.userSpecified("continue"));
      case UPDATEPROJECT:
        doWebSudoLogin(false);
        // The project key is upper-cased, so abc and ABC name the same project.
        return getProjectHelper().updateProject(getRequiredString("project").toUpperCase(),
            null, getUserHelper().getUserRespectingLookup(getString("lead"), false), false, true);
      case CLONEPROJECT:
        doWebSudoLogin(false);
        // Both keys are upper-cased. CopyParameters is built from this client, giving it the same
        // parsed command line.
        return getProjectHelper().cloneProject(
            getRequiredString("project").toUpperCase(),
            getRequiredString("toProject").toUpperCase(),
            getString("name"),
            getStringOrNull("lead"),
            ProjectSchemes.getInstanceFromParameters(this),
            getStringOrNull("defaultAssignee"),
            getStringOrNull("description"),
            getStringOrNull("url"),
            getProjectCategoryHelper().getCategory(getString("category"), false, true),
            getString("template"),
            getString("type"),
            new CopyParameters(this));
      case DELETEPROJECT:
        return getProjectHelper().deleteProject(getRequiredString("project"));
      case GETPROJECT:
        // Reads suppressId with jsapResult.getBoolean, while getIssue tests the same switch with
        // userSpecified.
        return getProjectHelper().getProject(
            getRequiredString("project"), jsapResult.getBoolean("suppressId"));
      case GETPROJECTLIST:
        return getProjectHelper().getProjectList(
            getUserHelper().getUserRespectingLookup(getString("lead"), false),
            getStringOrNull("category"), jsapResult.getInt("limit"), getRegexPattern(),
            getInteger("outputFormat"));
      case ADDSHORTCUT:
        return getShortcutHelper().addShortcut(
            getRequiredString("project"), getString("name"), getString("url"));
      case REMOVESHORTCUT:
        // Either name or id identifies the shortcut. The name is passed as null when absent, and
        // the id is read as a nullable Long.
        verifyRequired("name", "id");
        return getShortcutHelper().removeShortcut(
            getRequiredString("project"), getStringOrNull("name"), getLongOrNull("id"),
            jsapResult.userSpecified("continue"));
      case GETPROJECTCATEGORY:
        return getProjectCategoryHelper().getProjectCategory(getRequiredString("category", "name"));
      case ADDPROJECTCATEGORY:
        return getProjectCategoryHelper().addProjectCategory(
            getRequiredString("name", "category"), getString("description"),
            jsapResult.userSpecified("continue"));
      case UPDATEPROJECTCATEGORY:
        // category selects the existing category; name and description are passed as null when not
        // given.
        return getProjectCategoryHelper().updateProjectCategory(
            getRequiredString("category"), getStringOrNull("name"), getStringOrNull("description"));
      case REMOVEPROJECTCATEGORY:
        return getProjectCategoryHelper().removeProjectCategory(
            getRequiredString("category", "name"));
      case GETPROJECTCATEGORYLIST:
        return getProjectCategoryHelper().getProjectCategoryList(
            getInteger("limit"), getRegexPattern());
      case CREATEBOARD:
        // Board actions are forwarded to the cross-client helper of the client from
        // getAgileClient, which is built on first use by class name.
        verifyRequired("filter", "project");
        return getAgileClient().getCrossClientHelper().createBoard(
            getRequiredString("name", "board"), getRequiredString("type"), null,
            getString("project"), jsapResult.userSpecified("favorite"));
      case DELETEBOARD:
        return getAgileClient().getCrossClientHelper().deleteBoard(
            jsapResult.userSpecified("deleteFilter"), jsapResult.userSpecified("continue"));
      case GETBOARDLIST:
        return getAgileClient().getCrossClientHelper().getBoardList(
            getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
      case CREATEFILTER:
        return getFilterHelper().createFilter(
            getRequiredString("name", "filter"), getRequiredString("jql"),
            getString("description"), jsapResult.userSpecified("favorite"));
      case UPDATEFILTER:
        // getFilterId(true) resolves which filter to update before the nullable name, jql and
        // description values are read.
        return getFilterHelper().updateFilter(
            getFilterHelper().getFilterId(true), getStringOrNull("name"),
            getStringOrNull("jql"), getStringOrNull("description"),
            getJsapResult().userSpecified("favorite"));
      case GETFILTER:
        return getFilterHelper().getFilter(getFilterHelper().getFilterId(true));
      case DELETEFILTER:
        return getFilterHelper().deleteFilter(jsapResult.userSpecified("continue"));
      case SETSHARESCOPE:
        // The value is upper-cased, so global or Private are accepted; the help names GLOBAL and
        // PRIVATE as the valid values.
        return getFilterHelper().setShareScope(getRequiredString("value").toUpperCase());
      case GETFILTERLIST:
        return getFilterHelper().getFilterList(jsapResult.userSpecified("favorite"),
            getInteger("limit"), getRegexPattern());
      case GETISSUETYPELIST:
        return getProjectHelper().getIssueTypeList();
      case GETSTATUSLIST:
        return getSystemHelper().getStatusList(getString("project"));
      case GETVERSION:
        return getVersionHelper().getVersion(
            getRequiredString("project"), getRequiredString("version", "name"));
      case ADDVERSION:
        // The description goes through CliUtils.convertNewLine before the helper sees it.
        // updateVersion, copyVersion, addComponent and copyComponent do the same.
        final String description = CliUtils.convertNewLine(getString("description"));
        return getVersionHelper().addVersion(getRequiredString("project"),
            getRequiredString("version", "name"), description, getStringOrNull("after"),
            getStringOrNull("startDate"), getStringOrNull("date"), jsapResult.userSpecified("replace"));
      case UPDATEVERSION:
        final String description1 = CliUtils.convertNewLine(getString("description"));
        return getVersionHelper().updateVersion(
            getRequiredString("project"), getRequiredString("version", "name"),
            getString("name"), description1, getStringOrNull("after"),
            getStringOrNull("startDate"), getStringOrNull("date"));
      case COPYVERSION:
        final String description2 = CliUtils.convertNewLine(getStringOrNull("description"));
        // Each getRequiredString pair names two options, either of which satisfies the
        // requirement: toProject or project for the destination, and name or version for the new
        // version's name.
        return getVersionHelper().copyVersion(getRequiredString("project"),
            getRequiredString("version", "name"), getRequiredString("toProject", "project"),
            getRequiredString("name", "version"), jsapResult.userSpecified("replace"),
            description2, getStringOrNull("after"), getStringOrNull("startDate"),
            getStringOrNull("date"));
      case COPYVERSIONS:
        return getVersionHelper().copyVersions(getRequiredString("project"),
            getRequiredString("toProject"), jsapResult.userSpecified("replace"));
      case DELETEVERSION:
          return getVersionHelper().deleteVersion(getRequiredString("project"),
              getRequiredString("version", "name"), getString("affectsVersions"),
              getString("fixVersions"), jsapResult.userSpecified("continue"));
      case RELEASEVERSION:
        // Release and unrelease share releaseVersion, with true to release and false to unrelease.
        // The date is handled with the client's date format helper.
        return getVersionHelper().releaseVersion(
            getRequiredString("project"), getRequiredString("version", "name"), true,
            getStringOrNull("date"), getStringOrNull("description"), getDateFormatHelper(),
            jsapResult.userSpecified("continue"));
      case UNRELEASEVERSION:
        return getVersionHelper().releaseVersion(
            getRequiredString("project"), getRequiredString("version", "name"), false,
            getStringOrNull("date"), getStringOrNull("description"), getDateFormatHelper(),
            jsapResult.userSpecified("continue"));
      case ARCHIVEVERSION:
        // Archive and unarchive share archiveVersion in the same way: true archives and false
        // unarchives.
        return getVersionHelper().archiveVersion(
            getRequiredString("project"), getRequiredString("version", "name"), true,
            getStringOrNull("description"), jsapResult.userSpecified("continue"));
      case UNARCHIVEVERSION:
        return getVersionHelper().archiveVersion(
            getRequiredString("project"), getRequiredString("version", "name"), false,
            getStringOrNull("description"), jsapResult.userSpecified("continue"));
      case GETCOMPONENT:
        return getComponentHelper().getComponent(
            getRequiredString("project"), getRequiredString("component", "name"));
      case ADDCOMPONENT:
        return getComponentHelper().addComponent(
            getRequiredString("project"), getRequiredString("component", "name"),
            CliUtils.convertNewLine(getString("description")), getString("lead"),
            getString("defaultAssignee"), getJsapResult().userSpecified("replace"));
      case UPDATECOMPONENT:
        return getComponentHelper().updateComponent(getRequiredString("project"),
            getRequiredString("component", "name"), getStringOrNull("name"),
            getStringOrNull("description"), getStringOrNull("lead"),
            getStringOrNull("defaultAssignee"));
      case DELETECOMPONENT:
        return getComponentHelper().deleteComponent(getRequiredString("project"),
            getRequiredString("component", "name"), jsapResult.userSpecified("continue"));
      case COPYCOMPONENT:
        final String component = getRequiredString("component", "name");
        // The target name defaults to the source name. --component Alpha alone gives Alpha, adding
        // --name Beta gives Beta, and --toComponent Gamma wins over both.
        final String toComponent = getString("toComponent", getString("name", component));
        final String description3 = CliUtils.convertNewLine(getStringOrNull("description"));
        // The destination accepts toProject or project, so a copy can stay in the same project, as
        // the help allows.
        return getComponentHelper().copyComponent(getRequiredString("project"),
            getRequiredString("toProject", "project"), component, toComponent,
            description3, getStringOrNull("lead"), getStringOrNull("defaultAssignee"),
            getJsapResult().userSpecified("replace"));
      case COPYCOMPONENTS:
        return getComponentHelper().copyComponents(getRequiredString("project"),
            getRequiredString("toProject"), getString("components"),
            getJsapResult().userSpecified("replace"));
      case GETVERSIONLIST:
        return getVersionHelper().getVersionList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern(),
            getInteger("outputFormat"));
      case GETCOMPONENTLIST:
        return getComponentHelper().getComponentList(
            getRequiredString("project"), getInteger("limit"), getRegexPattern(),
            getInteger("outputFormat"));
      case GETSECURITYLEVELLIST:
        return getProjectHelper().getSecurityLevelList(getRequiredString("project"),
            getRegexPattern(), getInteger("outputFormat"));
      case GETPROJECTROLELIST:
        // The project role actions pass errorOnFailure true, whereas createProject, updateProject
        // and cloneProject pass false.
        doWebSudoLogin(true);
        return getProjectRoleHelper().getProjectRoleList(getRegexPattern());
      case GETPROJECTROLEBYUSERLIST:
        doWebSudoLogin(true);
        return getProjectRoleHelper().getProjectRoleByUserList(
            getRequiredString("userId"), getUserHelper().getUserRespectingLookup(
                getString("lead"), false), getStringOrNull("category"), getRegexPattern());
      case ADDPROJECTROLE:
        doWebSudoLogin(true);
        return getProjectRoleHelper().addProjectRole(getRequiredString("name"),
            getString("description"), jsapResult.userSpecified("continue"),
            jsapResult.userSpecified("replace"));
      case UPDATEPROJECTROLE:
        doWebSudoLogin(true);
        return getProjectRoleHelper().updateProjectRole(getRequiredString("role"),
            getStringOrNull("name"), getStringOrNull("description"));
      case REMOVEPROJECTROLE:
        doWebSudoLogin(true);
        return getProjectRoleHelper().removeProjectRole(getRequiredString("role", "name"),
            jsapResult.userSpecified("continue"));
      case GETPROJECTROLEACTORLIST:
        return getProjectRoleHelper().getProjectRoleActorList(
            getRequiredString("project"), getRequiredString("role"));
      case ADDPROJECTROLEACTORS:
        // Either userId or group names the actors. Both raw strings go to the helper, together
        // with true for adding and the continue switch.
        verifyRequired("userId", "group");
        return getProjectRoleHelper().addOrRemoveProjectRoleActors(
            getRequiredString("project"), getRequiredString("role"),
            getString("userId"), getString("group"), true, jsapResult.userSpecified("continue"));
      case COPYPROJECTROLEACTORS:
        return getProjectRoleHelper().copyProjectRoleActors(
            getRequiredString("project"), getRequiredString("toProject"));
      case REMOVEPROJECTROLEACTORS:
        verifyRequired("userId", "group");
        // Removal shares the add method. It passes false for adding, and a fixed false where
        // addition passes the continue switch.
        return getProjectRoleHelper().addOrRemoveProjectRoleActors(
            getRequiredString("project"), getRequiredString("role"),
            getString("userId"), getString("group"), false, false);
      case CREATEISSUE:
        // This call only enforces that project or parent is present. Its result is discarded, and
        // both values are read again with getString so the helper receives each one separately.
        getRequiredString("project", "parent");
        // getRequiredIssueTypeParameter accepts issueType or type as the issue type.
        return getIssueHelper().createIssue(
            getString("project"), getRequiredIssueTypeParameter(), getString("parent"));
      case DELETEISSUE:
        // The key is upper-cased before deletion, and the continue switch is passed by presence.
        return getIssueHelper().deleteIssue(getRequiredString("issue").toUpperCase(),
            jsapResult.userSpecified("continue"));
      case CLONEISSUE:
          // The target project comes from getCloneToProjectParameter, which prefers toProject over
          // project. The issue type is read from issueType, then type.
          return getCloneIssueHelper().cloneIssue(
              getRequiredString("issue"), getCloneToProjectParameter(), getIssueTypeParameter());
      case CLONEISSUES:
          return getCloneIssueHelper().cloneIssues(getCloneToProjectParameter(),
              getRequiredString("jql"), jsapResult.userSpecified("continue"));
      case UPDATEISSUE:
        // As with createIssue, this is only a presence check, here for issue or jql. The update
        // itself receives both values, the raw date format and suppressNotify.
        getRequiredString("issue", "jql");
        return getIssueHelper().updateIssue(
            getString("issue"), getString("jql"), jsapResult.getString("dateFormat"), suppressNotify());
      case UPDATEORCREATEISSUE:
      // Both spellings run the same branch. jql is required, and project or parent is checked only
      // for presence, as for createIssue.
      case CREATEORUPDATEISSUE:
        getRequiredString("project", "parent");
        return getIssueHelper().createOrUpdate(getRequiredString("jql"), getString("project"),
            getRequiredIssueTypeParameter(), getString("parent"),
            jsapResult.getString("dateFormat"), suppressNotify());
      case ASSIGNISSUE:
        // When the userId option appears it wins, even if it is empty; otherwise the assignee
        // option is used.
        return getIssueHelper().assignIssue(getRequiredString("issue"),
            jsapResult.userSpecified("userId") ? getString("userId") : getString("assignee"));
      case TRANSITIONISSUE:
        return getIssueHelper().transitionIssue(
            getRequiredString("issue").toUpperCase(), getRequiredString("transition"),
            getString("comment"), getString("role"), getString("group"),
            jsapResult.getString("dateFormat"));
      // progressIssue differs from transitionIssue only in also accepting step in place of
      // transition.
      case PROGRESSISSUE:
        return getIssueHelper().transitionIssue(
            getRequiredString("issue").toUpperCase(), getRequiredString("transition", "step"),
            getString("comment"), getString("role"), getString("group"),
            jsapResult.getString("dateFormat"));
      case GETAVAILABLESTEPS:
      // Both names produce the transition list of the upper-cased issue.
      case GETTRANSITIONLIST:
        return getIssueHelper().getTransitionList(getRequiredString("issue").toUpperCase(),
            getInteger("outputFormat"));
      case ADDCOMMENT:
        return getCommentHelper().addComment();
      case REMOVECOMMENT:
        // The issue key is upper-cased, and the comment id is a required long read from the id
        // option registered with addLongOption.
        return getCommentHelper().removeComment(
            getRequiredString("issue").toUpperCase(), getRequiredLong("id"));
      case GETCOMMENT:
          return getCommentHelper().getComment(
              getRequiredString("issue").toUpperCase(), getRequiredLong("id"));
      case UPDATECOMMENT:
          return getCommentHelper().updateComment(getRequiredString("issue").toUpperCase(),
              getRequiredLong("id"), getStringOrNull("comment"),
              getStringOrNull("role"), getStringOrNull("group"));
      case GETCOMMENTLIST:
        return getCommentHelper().getCommentList();
      case GETCOMMENTS:
        return getCommentHelper().getComments();
      case ADDATTACHMENT:
        return getAttachmentHelper().addAttachment(
            getRequiredString("issue"), getRequiredFileParameter(), getString("name"));
      case ADDATTACHMENTS:
        // recursive is read by presence and the regex pattern is passed along; the help says it
        // filters the files of the directory.
        return getAttachmentHelper().addAttachments(getRequiredString("issue"),
            getRequiredFileParameter(), jsapResult.userSpecified("recursive"), getRegexPattern());
      case REMOVEATTACHMENT:
        return getAttachmentHelper().removeAttachment(getRequiredString("issue"));
      case COPYATTACHMENTS:
        return getAttachmentHelper().copyAttachments(getRequiredString("issue"),
            getRequiredString("toIssue"), getString("name"), getRegexPattern());
      case GETISSUE:
        return getIssueHelper().getIssue(getRequiredString("issue"),
            getString("dateFormat"), jsapResult.userSpecified("suppressId"));
      case GETISSUECOUNT:
        verifyRequired("jql", "project");
        return getIssueHelper().getIssueCount(getString("jql"), getString("project"));
      case GETISSUEHISTORYLIST:
        return getIssueHelper().getIssueHistoryList();
      case GETFIELDVALUE:
        return getFieldHelper().getFieldValue(
            getRequiredString("issue"), getRequiredString("field"),
            jsapResult.userSpecified("withId"),
            jsapResult.getString("dateFormat"), getString("reference"));
      case SETFIELDVALUE:
        // The new content may come from value, values or a file, with an optional second field.
        // appendText, append and subtract are separate presence switches, and the helper is left
        // to combine them.
        return getFieldHelper().setFieldValue(
            getRequiredString("issue"), getRequiredString("field"), getStringOrNull("value"),
            getStringOrNull("values"), getFileParameter(), getString("field2"),
            getStringOrNull("values2"), jsapResult.userSpecified("appendText"),
            jsapResult.userSpecified("append"), jsapResult.userSpecified("subtract"),
            jsapResult.getString("dateFormat"), suppressNotify());
      case MODIFYFIELDVALUE:
        // Only checks that findReplace or findReplaceRegex was given; neither is passed to
        // modifyFieldValue as an argument.
        getRequiredString("findReplace", "findReplaceRegex");
        return getFieldHelper().modifyFieldValue(
            getRequiredString("issue"), getRequiredString("field"),
            getString("field2"), jsapResult.getString("dateFormat"), suppressNotify());
      case COPYFIELDVALUE:
        // Both issue keys are upper-cased before the value is copied.
        return getFieldHelper().copyFieldValue(
            getRequiredString("issue").toUpperCase(), getString("toIssue").toUpperCase(),
            getRequiredString("field"), getString("field2"),
            jsapResult.getString("dateFormat"), suppressNotify());
      case ADDLABELS:
        // One helper method serves both label actions: true adds the labels and false removes
        // them.
        return getIssueHelper().addOrRemoveLabelsForIssue(getRequiredString("issue"),
            getRequiredString("labels"), true, suppressNotify());
      case REMOVELABELS:
        return getIssueHelper().addOrRemoveLabelsForIssue(getRequiredString("issue"),
            getRequiredString("labels"), false, suppressNotify());
      case GETATTACHMENT:
          return getAttachmentHelper().getAttachment(getRequiredString("issue"));
      case GETATTACHMENTLIST:
          return getAttachmentHelper().getAttachmentList(getRequiredString("issue"),
              getRegexPattern(), getString("dateFormat"), getInteger("outputFormat"));
      case GETLINKLIST:
          // The issue-or-jql pair is handled as for runFromLinkList, but limit comes from
          // jsapResult.getInt instead of getInteger.
          return getLinkHelper().getLinkList(getRequiredString("issue", "jql"),
              jsapResult.userSpecified("issue"), jsapResult.getInt("limit"), getRegexPattern());
      case ADDWATCHERS:
        // The help allows userId to be a comma-separated list, and the string is passed to the
        // helper unsplit.
        return getVoteWatchHelper().addWatchers(getRequiredString("issue"), getString("userId"));
      case REMOVEWATCHERS:
        return getVoteWatchHelper().removeWatchers(getRequiredString("issue"), getString("userId"));
      case GETWATCHERLIST:
        return getVoteWatchHelper().getWatcherList(getRequiredString("issue"));
      case ADDVOTE:
        // Voting takes only a direction flag: true adds a vote and false removes it.
        return getVoteWatchHelper().handleVote(true);
      case REMOVEVOTE:
        return getVoteWatchHelper().handleVote(false);
      case GETVOTERLIST:
        return getVoteWatchHelper().getVoterList(getRequiredString("issue"));
      case LINKISSUE:
        return getLinkHelper().linkIssue(getRequiredString("issue"),
            getRequiredString("toIssue"), getRequiredString("link"));
      case DELETELINK:
        return getLinkHelper().deleteLink(getRequiredString("issue"),
            getRequiredString("toIssue"), getRequiredString("link"));
      case GETLINKTYPELIST:
        return getLinkHelper().getLinkTypeList();
      case GETISSUELIST:
        // The same search and filter rejection as runFromIssueList applies, and it happens before
        // the jql or project check.
        if (jsapResult.userSpecified("search")) {
          throw new CliClient.ClientException("The search parameter is not valid in "
              + "this context. Use jql instead.");
        } else if (jsapResult.userSpecified("filter")) {
          throw new CliClient.ClientException("The filter parameter is not valid in "
              + "this context. Use jql instead. For instance --jql "
              + "\"filter = 'my filter'\".");
        }
        verifyRequired("jql", "project");
        return getIssueHelper().getIssueList(getJqlParameter(),
            getString("project"), jsapResult.userSpecified("withId"));
      case ADDWORK:
      	// autoAdjust and suppressNotify are both read by presence; the help states that only Cloud
      	// honours suppressNotify.
      	return getWorkHelper().addWork(getRequiredString("issue"),
      	    getString("estimate"), getJsapResult().userSpecified("autoAdjust"), suppressNotify());
      case REMOVEWORK:
      	return getWorkHelper().removeWork(getRequiredString("issue"),
      	    getRequiredLong("id"), getString("estimate"),
      	    getJsapResult().userSpecified("autoAdjust"), suppressNotify());
      case UPDATEWORK:
      	return getWorkHelper().updateWork(getRequiredString("issue"),
      	    getRequiredLong("id"), getStringOrNull("estimate"),
      	    getJsapResult().userSpecified("autoAdjust"), suppressNotify());
      case GETWORKLIST:
      	return getWorkHelper().getWorkList(getRequiredString("issue"),
      	    getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
      case GETUSER:
        // Each identifier is passed as null when absent. The help gives userKey precedence over
        // userId and userId over name, and the helper has to apply that order.
        return getUserHelper().getUser(getStringOrNull("userKey"), getStringOrNull("userId"),
            getStringOrNull("name"));
      case ADDUSER:
        doWebSudoLogin(true);
        // Adding a user passes presence flags for notify, preserveCase and continue, plus the raw
        // group string, which may list several groups.
        return getUserHelper().addUser(getRequiredString("userId"),
            getString("userPassword"), getRequiredString("userEmail"),
        		getString("userFullName"), jsapResult.userSpecified("notify"),
        		jsapResult.userSpecified("preserveCase"), getString("group"),
        		jsapResult.userSpecified("continue"));
      case UPDATEUSER:
        doWebSudoLogin(true);
        // Web sudo is attempted before the Cloud check, so on Cloud the elevation request is made
        // first and the action then fails with the Cloud message.
        verifyNotCloud();
        // The identifier may be userId or userKey, and the following flag tells the helper which
        // one was given. Email and full name are passed only when specified and are null
        // otherwise, so an explicit empty value can be told apart from an absent one.
        return getUserHelper().updateUser(
            getRequiredString("userId", "userKey"), jsapResult.userSpecified("userId"),
            jsapResult.userSpecified("userEmail") ? getString("userEmail") : null,
            jsapResult.userSpecified("userFullName") ? getString("userFullName") : null,
            getString("newUserId"));
      case REMOVEUSER:
        doWebSudoLogin(true);
      	return getUserHelper().removeUser(
            getRequiredString("userId"), jsapResult.userSpecified("continue"));
      case ADDGROUP:
        doWebSudoLogin(true);
      	// Groups are added through SharedHelper, while removal and membership changes go through
      	// UserHelper.
      	return getSharedHelper().addGroup(getRequiredString("group"),
      	    jsapResult.userSpecified("preserveCase"), jsapResult.userSpecified("continue"));
      case REMOVEGROUP:
        doWebSudoLogin(true);
      	return getUserHelper().removeGroup(getRequiredString("group"),
      	    getString("defaultGroup"), jsapResult.userSpecified("continue"));
      case ADDUSERTOGROUP:
        doWebSudoLogin(true);
        // The optional debugDelay pause falls between web sudo and the group change, which lets
        // the timing of that gap be observed.
        doDebugDelay();
        return getUserHelper().addUserToGroup(getRequiredString("userId"),
            getRequiredString("group"), jsapResult.userSpecified("autoGroup"),
            jsapResult.userSpecified("preserveCase"), jsapResult.userSpecified("continue"));
      case REMOVEUSERFROMGROUP:
        doWebSudoLogin(true);
      	return getUserHelper().removeUserFromGroup(getRequiredString("userId"),
      	    getRequiredString("group"), jsapResult.userSpecified("continue"));
      case UPDATEUSERPROPERTY:
        return getUserPropertyHelper().updateUserProperty();
      case REMOVEUSERPROPERTY:
        return getUserPropertyHelper().removeUserProperty();
      case GETUSERLIST:
      	return getUserHelper().getUserList(jsapResult.userSpecified("includeInactive"),
      	    jsapResult.getInt("limit"), getRegexPattern(), jsapResult.userSpecified("continue"));
      case GETGROUPLIST:
      	return getUserHelper().getGroupList(jsapResult.getInt("limit"), getRegexPattern());
      case GETWORKFLOW:
        return getWorkflowHelper().getWorkflow(
            getRequiredString("workflow", "name"), getString("dateFormat"));
      case IMPORTWORKFLOW:
        return getWorkflowHelper().importWorkflow(getRequiredString("workflow", "name"),
            getString("description"), getRequiredFileParameter());
      case EXPORTWORKFLOW:
        return getWorkflowHelper().exportWorkflow(getRequiredString("workflow", "name"));
      case DELETEWORKFLOW:
        return getWorkflowHelper().deleteWorkflow(
            getRequiredString("workflow", "name"), jsapResult.userSpecified("continue"));
      case GETWORKFLOWLIST:
        return getWorkflowHelper().getWorkflowList(
            getInteger("limit"), getRegexPattern(), getString("dateFormat"));
      case COPYWORKFLOW:
        return getWorkflowHelper().copyWorkflow(
            getRequiredString("workflow"), getRequiredString("name"), getString("description"));
      case ADDTRANSITION:
        return getWorkflowHelper().addTransition(getRequiredString("workflow"),
            getRequiredString("name"), getString("description"),
            getRequiredString("step"), getString("transition"), getString("screen"));
      case ADDTRANSITIONFUNCTION:
        return getWorkflowHelper().addTransitionFunction(getRequiredString("workflow"),
            getRequiredString("step"), getRequiredString("transition"),
            getRequiredString("type"), getRequiredString("functionKey"));
      case CREATEWORKFLOWSCHEME:
        return getWorkflowHelper().createWorkflowScheme(getRequiredString("name"),
            getString("description"), getRequiredString("workflow"));
      case GETWORKFLOWSCHEME:
        return getWorkflowHelper().getWorkflowScheme(getRequiredString("name"));
      case GETWORKFLOWSCHEMELIST:
        // outputFormat picks the implementation. Values above 1, such as 2 or 999, go to the
        // workflow helper with the format; 1 or lower uses the generic configuration list for
        // TYPE.WORKFLOW_SCHEME.
        final int outputFormat = getInteger("outputFormat");
        if (outputFormat > 1) {
          return getWorkflowHelper().getWorkflowSchemeList(
              getInteger("limit"), getRegexPattern(), outputFormat);
        } else {
          return getConfigManagementHelper().getList(TYPE.WORKFLOW_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
        }
      case DELETEWORKFLOWSCHEME:
        // When id is given, the name is passed as null and is never required; name becomes
        // mandatory only when id is absent. For example, --id 10200 deletes by id with no name at
        // all.
        final Long id = getLongOrNull("id");
        return getWorkflowHelper().deleteWorkflowScheme(id,
            id != null ? null : getRequiredString("name"), jsapResult.userSpecified("continue"));
      case ASSOCIATEWORKFLOW:
        return getWorkflowHelper().associateWorkflow(
            getRequiredString("name"), getRequiredString("workflowScheme"));
      case GETSCREENLIST:
        // All configuration list actions share the generic getList and differ only in the TYPE and
        // the two trailing strings, the second of which may be null. limit comes from
        // jsapResult.getInt, so it is Integer.MAX_VALUE when not given.
        return getConfigManagementHelper().getList(TYPE.SCREEN, jsapResult.getInt("limit"), getRegexPattern(), "Screen Schemes", "Workflows");
      case GETSCREENSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.SCREEN_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Issue Type Screen Schemes", null);
      case GETISSUETYPESCREENSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.ISSUE_TYPE_SCREEN_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case GETISSUETYPESCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.ISSUE_TYPE_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Issue Types", "Projects");
      case GETFIELDCONFIGURATIONSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.FIELD_CONFIGURATION_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case GETFIELDCONFIGURATIONLIST:
        return getConfigManagementHelper().getList(TYPE.FIELD_CONFIGURATION, jsapResult.getInt("limit"), getRegexPattern(), "Field Configuration Schemes", null);
      case GETNOTIFICATIONSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.NOTIFICATION_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case GETISSUESECURITYSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.ISSUE_SECURITY_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case RUNFROMSCREENLIST:
        // Each runFromList variant passes a TYPE and a base name that matches the replacement
        // variables the help lists for that action, for example screen and screenId, or scheme and
        // schemeId.
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.SCREEN,jsapResult.getInt("limit"), getRegexPattern(), "screen");
      case RUNFROMSCREENSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.SCREEN_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMISSUETYPESCREENSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.ISSUE_TYPE_SCREEN_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMISSUETYPESCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.ISSUE_TYPE_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMFIELDCONFIGURATIONSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.FIELD_CONFIGURATION_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMFIELDCONFIGURATIONLIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.FIELD_CONFIGURATION,jsapResult.getInt("limit"), getRegexPattern(), "fieldConfiguration");
      case RUNFROMNOTIFICATIONSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.NOTIFICATION_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case RUNFROMISSUESECURITYSCHEMELIST:
        runFromSetUp();
        return getConfigManagementHelper().runFromList(TYPE.ISSUE_SECURITY_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case DELETESCREEN:
        // Deletes read the id through jsapResult.getLong. The last boolean is true only for field
        // configurations and false for every other TYPE here.
        return getConfigManagementHelper().deleteEntity(TYPE.SCREEN, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETESCREENSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.SCREEN_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETEISSUETYPESCREENSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.ISSUE_TYPE_SCREEN_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETEISSUETYPESCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.ISSUE_TYPE_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETEFIELDCONFIGURATION:
        return getConfigManagementHelper().deleteEntity(TYPE.FIELD_CONFIGURATION, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), true);
      case DELETEFIELDCONFIGURATIONSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.FIELD_CONFIGURATION_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETENOTIFICATIONSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.NOTIFICATION_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case DELETEISSUESECURITYSCHEME:
        return getConfigManagementHelper().deleteEntity(TYPE.ISSUE_SECURITY_SCHEME, jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
      case ADDREMOTELINK:
        // The link name may come from name or link, and link is also passed on its own. The
        // trailing null is a fixed argument.
        return getRemoteLinkHelper().addRemoteLink(getRequiredString("issue"),
            getRequiredString("name", "link"), getString("link"),
            getString("url"), getString("toIssue"),
            getStringOrNull("reverseLink"), getTargetServerParameter(), null);
      case REMOVEREMOTELINK:
        return getRemoteLinkHelper().removeRemoteLink(getRequiredString("issue"),
            getRequiredString("name"));
      case GETREMOTELINKLIST:
        return getRemoteLinkHelper().getRemoteLinkList(
            getRequiredString("issue"), getString("link"), getInteger("outputFormat"),
            getInteger("limit"), getRegexPattern(), getRegexPattern("regex2"));
      case ADDSPACELINK:
        // Refused unless on Cloud. autoCreateSpace is read from the options parameter through
        // hasOption rather than as a switch.
        verifyCloud();
        return getProjectHelper().addSpaceLink(getRequiredString("project"),
            getString("name"), hasOption("autoCreateSpace"));
      case REMOVESPACELINK:
        verifyCloud();
        return getProjectHelper().removeSpaceLink(getString("project"));
      case GETAPPLICATIONLINKLIST:
        // Application link actions use the inherited application links request helper. Adding and
        // removing are refused on Cloud, while listing, running from the list and reading one link
        // are not checked.
        return getApplicationLinksRequestHelper().getApplicationLinkList(getString("type"),
            getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
      case RUNFROMAPPLICATIONLINKLIST:
        return getApplicationLinksRequestHelper().runFromApplicationLinkList(
            getString("type"), getInteger("limit"), getRegexPattern());
      case ADDAPPLICATIONLINK:
        verifyNotCloud();
        return getApplicationLinksRequestHelper().addApplicationLink(
            getRequiredString("url"), getString("name"), jsapResult.userSpecified("continue"));
      case REMOVEAPPLICATIONLINK:
        verifyNotCloud();
        return getApplicationLinksRequestHelper().removeApplicationLink(
        		getRequiredString("name", "url"), jsapResult.userSpecified("continue"));
      case GETAPPLICATIONLINK:
        return getApplicationLinksRequestHelper().getApplicationLink(
        		getRequiredString("name", "url"));
      case EXPORTSITE:
        // Uses the optional file parameter and the exportAttachments switch read by presence.
        return getExportHelper().exportSite(getFileParameter(), jsapResult.userSpecified("exportAttachments"));
      case RESTOREEXPORT:
        return getExportHelper().restoreExport();
      case EXPORTDATA:
        return getExportHelper().exportData();
      case IMPORT:
        // The data comes from value or file, and the log file path is read from the options
        // parameter.
        verifyRequired("value", "file");
        return getImportHelper().importData(getStringOrNull("value"), getFileParameter(), getOptionValue("logFile"), jsapResult.userSpecified("quiet"));
      case GETPRIORITYLIST:
        return getPriorityHelper().getPriorityList(getRegexPattern());
      case GETPRIORITYSCHEMELIST:
        // Each priority scheme action checks Cloud first and the 7.7 minimum second, so a Cloud
        // user sees the Cloud message rather than a release message.
        verifyNotCloud();
        verify77();
        return getPrioritySchemeHelper().getPrioritySchemeList(getInteger("limit"), getRegexPattern());
      case GETPRIORITYSCHEME:
        verifyNotCloud();
        verify77();
        // Worked example: --id 10100 alone reaches the helper as the string 10100, while --name
        // Default together with that id passes Default.
        verifyRequired("priorityScheme", "name", "id");
        // The scheme is named by the priorityScheme option, falling back to name and then to id.
        return getPrioritySchemeHelper().getPriorityScheme(getString("priorityScheme", getString("name", String.valueOf(getLongOrNull("id")))));
      case CREATEPRIORITYSCHEME:
        verifyNotCloud();
        verify77();
        // Creation passes null for the id and for the existing-name slot, takes the name from
        // priorityScheme or name, and requires the ordered priorities list. The final true selects
        // creation.
        return getPrioritySchemeHelper().createOrUpdatePriorityScheme(
            null, null, getRequiredString("priorityScheme", "name"), getStringOrNull("description"),
            getRequiredString("priorities"), getStringOrNull("defaultPriority"), true);
      case UPDATEPRIORITYSCHEME:
        verifyNotCloud();
        verify77();
        verifyRequired("priorityScheme", "name", "id");
        // Update passes every value as nullable, including both id and priorityScheme, so the
        // helper can find the scheme either way. The final false selects update.
        return getPrioritySchemeHelper().createOrUpdatePriorityScheme(
            getLongOrNull("id"), getStringOrNull("priorityScheme"), getStringOrNull("name"), getStringOrNull("description"),
            getStringOrNull("priorities"), getStringOrNull("defaultPriority"), false);
      case DELETEPRIORITYSCHEME:
        verifyNotCloud();
        verify77();
        verifyRequired("priorityScheme", "name", "id");
        // The scheme is identified by id or by the priorityScheme option (or name), and the helper
        // receives both values.
        return getPrioritySchemeHelper().deletePriorityScheme(
            getLongOrNull("id"), getStringWithAlternate("priorityScheme", "name"), jsapResult.userSpecified("continue"));
      case GETPERMISSIONLIST:
        return getPermissionHelper().getPermissionList(getRegexPattern());
      case RUNFROMPERMISSIONSCHEMELIST:
        runFromSetUp();
        // Permission schemes reuse the generic runFromList with the scheme base name, as the other
        // scheme lists do.
        return getConfigManagementHelper().runFromList(TYPE.PERMISSION_SCHEME,jsapResult.getInt("limit"), getRegexPattern(), "scheme");
      case GETPERMISSIONSCHEMELIST:
        return getConfigManagementHelper().getList(TYPE.PERMISSION_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
      case GETPERMISSIONSCHEME:
        // Worked example: --permissionScheme Default gives null and Default, while --id 5 alone
        // gives null and the string 5.
        verifyRequired("permissionScheme", "name", "id");
        // Name is passed, null when absent, then permissionScheme, falling back to id.
        return getPermissionHelper().getPermissionScheme(
            getStringOrNull("name"), getString("permissionScheme", String.valueOf(getLongOrNull("id"))));
      case CREATEPERMISSIONSCHEME:
        verifyRequired("permissionScheme", "name");
        // Either name or permissionScheme must be given, and both are passed, nullable, to the
        // helper.
        return getPermissionHelper().createPermissionScheme(getStringOrNull("name"),
            getStringOrNull("permissionScheme"), getStringOrNull("description"));
      case DELETEPERMISSIONSCHEME:
        verifyRequired("permissionScheme", "name", "id");
        // The id and the name (taken from permissionScheme or name) are both handed over, together
        // with the continue switch.
        return getPermissionHelper().deletePermissionScheme(getLongOrNull("id"),
            getStringWithAlternate("permissionScheme", "name"), jsapResult.userSpecified("continue"));
      case UPDATEPERMISSIONSCHEME:
        verifyRequired("permissionScheme", "name", "id");
        return getPermissionHelper().updatePermissionScheme(getLongOrNull("id"),
            getStringOrNull("name"), getStringOrNull("permissionScheme"),
            getStringOrNull("description"));
      default:
        // Any action without a case in this switch returns an empty string.
        return "";
    }
  }

  /**
   * isCloud may fetch server information on first use, so even this check can make a request. On
   * Cloud it throws with a fixed message.
   */
  public void verifyNotCloud() throws CliClient.ClientException, CliClient.RemoteRestException {
    if (isCloud()) {
      throw new CliClient.ClientException("Action not available for Cloud.");
    }
  }

  /**
   * The mirror of verifyNotCloud, used by the space link actions: it throws on Server.
   */
  public void verifyCloud() throws CliClient.ClientException, CliClient.RemoteRestException {
    if (!isCloud()) {
      throw new CliClient.ClientException("Action not available for Server.");
    }
  }

  /**
   * Throws a ClientException mentioning this action when the server is below release 7.7. A
   * missing version also throws, from inside validateJiraRelease.
   */
  protected void verify77() throws CliClient.ClientException, CliClient.RemoteRestException {
    validateJiraRelease("7.7", true, "for this action");
  }

  /**
   * A non-throwing version of the priority scheme gate. It gives false on Cloud without comparing
   * releases; otherwise it applies the 7.7 comparison to the cached server version.
   */
  public boolean includePriorityScheme() throws CliClient.ClientException, CliClient.RemoteRestException {
    return !isCloud() && checkJiraRelease("7.7", getRemoteServerInfo(false).getVersion());
  }

  /**
   * Pauses for the number of milliseconds given by the debugDelay option, if set.
   */
  protected void doDebugDelay() {
    // Runs only when the debugDelay option is set. The timestamp is printed before sleeping, so
    // the output shows when the pause began; 0 is passed to CliUtils.getInteger as the fallback
    // value.
    if (getOptionValue("debugDelay") != null) {
      getOut().println("delay: " + getOptionValue("debugDelay") + " at " + System.currentTimeMillis());
      CliUtils.sleep(CliUtils.getInteger(getOptionValue("debugDelay"), 0));
    }
  }



    // Builds the help description for each action.
    protected ActionHelp getActionHelp(Action action) {
        // These fragments are joined into the optional parameter lists below. Most end in a comma
        // and space so another fragment can follow; fileAndReplace does not, which is why calls
        // append text such as ", dateFormat" after it.
        final String standardIssueFields = "priority, reporter, assignee, description, components, affectsVersions, fixVersions, environment, security, field, value, values, field2, values2, lookup, date, dateFormat, custom, autoVersion, autoComponent, ";
        final String standardIssueFieldsUpdateOnly = "issueType, type, summary, resolution, labels, ";
        final String standardCommentFieldsNoComma = "comment, group, role";
        final String standardCommentFields = "comment, group, role, ";
        final String fileAndReplace = "findReplace, findReplaceRegex, file, encoding";
        // There is no default case: a constant missing from this switch reaches the null returned
        // after it, and addActionHelp would then add that null.
        switch (action) {
            case ADDAPPLICATIONLINK:
                // The application link and app actions take their help from builders inherited
                // from the superclass, not from a literal here.
                return getActionHelpForAddApplicationLink();
            case ADDATTACHMENT:
                // ActionHelp takes the name, the description, the required parameters and the
                // optional parameters. When present, the fifth argument lists the outputFormat
                // choices and the sixth the replacement variables the action sets, as the values
                // in these calls show.
                return new ActionHelp("addAttachment", "Add an attachment to an issue.", "issue, file", "findReplace, findReplaceRegex, name, encoding", "", "attachment, attachmentId, attachmentUrl, attachmentThumbnailUrl");
            case ADDATTACHMENTS:
                return new ActionHelp("addAttachments", "Add multiple attachments to an issue from files in a directory matching a regex pattern.", "issue, file", "recursive, regex, findReplace, findReplaceRegex, name, encoding");
            case ADDCOMMENT:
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
                return new ActionHelp("addProjectRoleActors", "Add users or groups to a project role.", "project, role, userId or group", "");
            case ADDREMOTELINK:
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
                // cloneIssue's optional list is built in this order: parent and link, the
                // update-only issue fields, the comment fields, the standard issue fields, the
                // file and replace fragment, then the clone switches.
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
                return new ActionHelp("createIssue", "Create a new issue for a project or a subtask of a parent issue.", "issueType or type, project or parent", "summary, reference, " + standardIssueFields + "estimate, originalEstimate, " + standardCommentFields + "labels, " + fileAndReplace, "", "issue, issueId, subtask, subtaskId");
            case CREATEORUPDATEISSUE:
                return new ActionHelp("createOrUpdateIssue", "Search for an issue using JQL. If a single issue is found, update it. If no issue is found, create it.", "jql, issueType, type, project or parent", "summary, resolution, labels, " + standardIssueFields + "estimate, originalEstimate, append, appendText, continue, suppressNotify, " + standardCommentFields + fileAndReplace + ", input");
            case UPDATEORCREATEISSUE:
                return new ActionHelp("updateOrCreateIssue", "Same as createOrUpdateIssue.", "", "");
            case CREATEPRIORITYSCHEME:
                return new ActionHelp("createPriorityScheme", "Create a priority scheme.", "name, priorities", "description, defaultPriority");
            case CREATEPERMISSIONSCHEME:
                return new ActionHelp("createPermissionScheme", "Create a permission scheme.", "name or permissionScheme", "description");
            case CREATEPROJECT:
                // The valid project types are read from RemoteProject every time this help entry
                // is built.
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
                return new ActionHelp("getAttachmentList", "List attachments for an issue.", "issue", "file, limit, regex, dateFormat, columns, encoding, append, outputFormat", "1 - default, 999 - all", "attachment, attachmentId, attachmentUrl, attachmentThumbnailUrl");
            case GETBOARDLIST:
                return new ActionHelp("getBoardList", "Deprecated - use the agile client instead. List Agile boards with optional filtering by regex on name.", "", "regex, file, append, columns, encoding");
            case GETCLIENTINFO:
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
                return new ActionHelp("login", "Login to remote server. Server only. Blank returned for Cloud - see the documentation about using an API token instead. Returns login token that can be used on subsequent requests with the login or loginFromStandardInput parameters.", "password", "user");
            case LOGOUT:
                return new ActionHelp("logout", "Logout of remote server. Server only. Blank returned for Cloud.", "", "");
            case MODIFYFIELDVALUE:
                return new ActionHelp("modifyFieldValue", "Modify the current field value for an issue with find replace logic.", "issue, field, findReplace or findReplaceRegex", "dateFormat, autoVersion, autoComponent, suppressNotify");
            case PROGRESSISSUE:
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
                // The run actions (run, runIf, runFromCsv, runFromList and runFromSql) take their
                // help text from the run helper rather than from literals here.
                return getRunHelper().actionHelpForRun();
            case RUNIF:
                return getRunHelper().actionHelpForRunIf();
            case RUNFROMAPPLICATIONLINKLIST:
                return getActionHelpForRunFromApplicationLinkList();
            case RUNFROMATTACHMENTLIST:
                return new ActionHelp("runFromAttachmentList", "Run actions for a list of attachments for an issue.", "issue", "limit, regex, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "issue, attachment, attachmentId");
            case RUNFROMCOMMENTLIST:
                return new ActionHelp("runFromCommentList", "Run action for each comment for an issue with optional regex filtering on the comment body.", "issue", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "commentId");
            case RUNFROMCOMPONENTLIST:
                return new ActionHelp("runFromComponentList", "Run actions for each component in a project.", "project", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "project, projectId, component, componentId");
            case RUNFROMCSV:
                return getRunHelper().actionHelpForRunFromCsv();
            case RUNFROMFIELDCONFIGURATIONLIST:
                return new ActionHelp("runFromFieldConfigurationList", "Run action for each field configuration with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "fieldConfiguration, fieldConfigurationId");
            case RUNFROMFIELDCONFIGURATIONSCHEMELIST:
                return new ActionHelp("runFromFieldConfigurationSchemeList", "Run action for each field configuration scheme with optional regex filtering on name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case RUNFROMGROUPLIST:
                return new ActionHelp("runFromGroupList", "Run action for each group with optional regex filtering on group name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "group");
            case RUNFROMISSUELIST:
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
                return new ActionHelp("runFromUserList", "Run action for each user with similar filtering as getUserList.", "group or name or project and role", "regex, limit, includeInactive, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "userId, userKey");
            case RUNFROMVERSIONLIST:
                return new ActionHelp("runFromVersionList", "Run actions for each version in a project with filtering options like getVersionList.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "project, projectId, version, versionId");
            case RUNFROMWORKFLOWLIST:
                return new ActionHelp("runFromWorkflowList", "Run action for each workflow with regex filtering on workflow name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "workflow");
            case RUNFROMWORKFLOWSCHEMELIST:
                return new ActionHelp("runFromWorkflowSchemeList", "Run action for each workflow scheme with regex filtering on workflow scheme name.", "", "regex, limit, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "scheme, schemeId");
            case SETFIELDVALUE:
                return new ActionHelp("setFieldValue", "Set field value for an issue. Use appendText to append the value to text field. Use append or subtact to have an array field modified by taking the current value and adding or removing the value specified.", "issue, field, file or value or values", "field2, values2, suppressNotify, appendText, append, subtract, encoding, dateFormat");
            case SETSHARESCOPE:
                return new ActionHelp("setShareScope", "Set current users default share scope for filters. Valid values are GLOBAL and PRIVATE.", "value", "");
            case TRANSITIONISSUE:
                return new ActionHelp("transitionIssue", "Transition issue through workflow.", "issue, transition, continue", standardIssueFieldsUpdateOnly + standardIssueFields + standardCommentFields + fileAndReplace);
            case UPDATECOMMENT:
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
        // Reached only for a constant that has no case above.
        return null;
    }



    /**
     * The cached server description. It is filled by getServerInfoAlternate and by
     * setRemoteServerInfo, including when a child client pushes its value up, and it is read by
     * getRemoteServerInfo.
     */
    protected ServerInfo serverInfo = null;

    /**
     * Returns the comma-separated key columns for a list action's output, looked up by action
     * name. An unknown name throws InvalidActionClientException, and an action not listed here
     * gets an empty string.
     */
    protected String getDefaultDbTableKeys(String action) throws InvalidActionClientException {
        Action actionEnum = Action.getActionWithException(action);
        switch(actionEnum) {

            // Simple keys
            case GETCLIENTINFO:
                // Client information is keyed by three columns: client, version and name.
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
                // These lists key their rows on the id column alone.
                return "id";

            // Project id combination
            case GETSHORTCUTLIST:
            case GETVERSIONLIST:
            case GETSECURITYLEVELLIST:
                // Shortcuts, versions and security levels are keyed by project and id together.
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
                // Component lists get no key, the same empty string that the default returns.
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
                // Per-issue lists key on the issue plus the item's id.
                return "issue,id";
            case GETISSUEHISTORYLIST:
                return "issue,history_id,field,type";
            case GETLINKLIST:
                return "issue,to_issue,type_id";
            case GETWATCHERLIST:
            case GETVOTERLIST:
                return "issue,key";

            // string names
            case GETGROUPLIST:
                // Groups and workflows are keyed by their name column.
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
        // The inherited options are registered first, then the Jira ones. handleRequest and the
        // helpers read them back by these exact names, so renaming an option here also means
        // renaming every getString, userSpecified or getInt call that uses the old name.
        super.addParameters();
        addOption("comment", "Comment text.");
        addSwitch("replace", "Replace an existing item with the same name.");
        addOption("reference", "Name of the replacement variable that gets the key of the issue the action makes.");
        addOption("mimeType", "Attachment mime type, in place of the one the file name gives.");
        addOption("dateFormat2", "Second date format, for dates read from another source.");
        // Because the default is Integer.MAX_VALUE, jsapResult.getInt("limit") and
        // getLimitParameter return that value when --limit is absent, so lists are not cut short
        // by default.
        addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);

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
        // Registered as a long option, which getLongOrNull, getRequiredLong and jsapResult.getLong
        // all read.
        addLongOption("id", "Numeric id of an item.");
        addOption("propertyPrefix", "Prefix used for accessing properties for custom clone actions. Requires Clone Plus for Jira be installed on the server.");
        addOption("request", "URL fragment for a request.");
        addOption("requestParameters", "URL request parameters or post data..");
        // requestType defaults to the name of the GET request type.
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
        // Added directly as a JSAP Switch so it can carry the short flag l, which none of the
        // addSwitch calls here provide.
        parameterList.add(new Switch("loginFromStandardInput", 'l', "loginFromStandardInput", "Get login token from standard input."));

        // Org.Swift.Jira.Cot types
        addOption("functionKey", "Transition function's unique key. Example: org.ellaria.jira.cot:createissue-function");

        // Atlassian Connect App parameters
        addOption("app", "App key.");

        // Copy request parameters
        addOption("targetServer", "Target server URL for copy requests.");
        // The target options go with addRemoteLink and the copy actions. addRemoteLink reads the
        // server through getTargetServerParameter, and its help lists targetUser and
        // targetPassword.
        addOption("targetUser", "Target server user. Defaults to user parameter.");
        addOption("targetPassword", "Target server user password. Defaults to password parameter.");
        addOption("targetToken", "Cloud API token associated to target user's Atlassian account. Login to https://id.atlassian.com and go to API tokens to create a token.");

        // Flag parameters
        addSwitch("autoVersion", "Automatically add versions used in affectsVersions and fixVersions parameters.");
        // handleRequest tests these switches with userSpecified, so each is on whenever it appears
        // on the command line.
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
        // Used by createPriorityScheme and updatePriorityScheme; creation requires priorities,
        // while the update passes it as nullable.
        addOption("priorities", "Ordered, comma separated list of global priority names or ids.");

    }

    /**
     * Credential options are registered through the inherited Cloud-style credentials method.
     */
    protected void addParametersForCredentials() {
        addParametersForCredentialsAtlassianCloud();
    }

    @Override
    protected String getAppendParameterDescription() {
        // Puts the Jira sentence about version, component and custom fields in front of the
        // inherited description.
        return "Append values to existing values for version fields, components field, and custom fields supporting multiple values. " + super.getAppendParameterDescription();
    }

    /*******************
     * Parsing
     *******************/

    public String getIssueTypeParameter() {
        // issueType wins over type: --type Bug alone yields Bug, while --issueType Task --type Bug
        // yields Task.
        return getString("issueType", getString("type"));
    }

    public String getRequiredIssueTypeParameter() throws ClientException {
        // Requires one of issueType or type, in that order of preference.
        return getRequiredString("issueType", "type");
    }

    public int getLimitParameter() {
        // Returns Integer.MAX_VALUE when --limit is absent, from the default set in addParameters.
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
        // toProject wins over project. cloneIssue and cloneIssues read their target project this
        // way.
        return getString("toProject", getString("project"));
    }

    public boolean suppressNotify() {
        // True whenever suppressNotify appears on the command line.
        return (getJsapResult().userSpecified("suppressNotify"));
    }

    public boolean overrideScreenSecurity() {
        // True only when requestParameters was given and its text contains
        // overrideScreenParameters=true. For example, a=1&overrideScreenParameters=true matches,
        // but overrideScreenParameters=false does not.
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

        // Asks with license validation on, so getRemoteServerInfo does not fall back to the
        // alternate lookup when license validation is unavailable.
        ServerInfo remoteServerInfo = getRemoteServerInfo(true);

        // For outputFormat greater than 1, return the formatted server info
        if (jsapResult.getInt("outputFormat") > 1) {
            // An outputFormat above 1 switches to the formatted output from
            // getGaldalinRequestHelper. On Cloud, the license check is forced and the message is
            // reset on the cached object before formatting.
            if (isCloud()) {
                remoteServerInfo.forceCloudLicenseCheck();
                remoteServerInfo.checkAndSetLicenseMessage(server, this);
            }
            return getGaldalinRequestHelper().getServerInfoWithFormat();
        }

        // Create actual output
        StringBuilder stringBuilder = new StringBuilder();
        // Format 1 builds one line of the form Jira version: X, build: Y, time: ..., time zone:
        // ..., description: ..., url: ...
        stringBuilder.append("Jira version: ").append(remoteServerInfo.getVersion());
        stringBuilder.append(", build: ").append(remoteServerInfo.getBuild());
        stringBuilder.append(", time: ").append(getDateFormatHelper().getJsonDateAsString(remoteServerInfo.getBuildDate(), true));
        // A null time zone is printed as an empty value rather than the word null.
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
        // Server information is cached per client. A client with a JiraClient parent always
        // answers from that parent and does not fill its own field on this path, so a chain of
        // clients shares one cache.
        if (serverInfo == null) {

            // Use parent client if possible which will typically be a user client
            if (parentClient != null && parentClient instanceof JiraClient) {
                return ((JiraClient) parentClient).getRemoteServerInfo(licenseValidation);
            }

            // Handle two cases: Galdalin client available or not available
            if (getGaldalinRequestHelper().isServerInfoAvailable() || okToTryGaldalinClient()) {
                // The request helper path is taken when it reports server information available or
                // okToTryGaldalinClient allows it; otherwise the alternate REST lookup is used
                // directly.
                try {
                    setRemoteServerInfo(getGaldalinRequestHelper().getServerInfo());
                } catch (LicenseValidationNotAvailableException e) {
                    // Only when licenseValidation is false does unavailable license validation
                    // fall back to the alternate lookup; with true, nothing is stored here.
                    if (!licenseValidation) {
                        setRemoteServerInfo(getServerInfoAlternate());
                    }
                }
                // Need to explicitly catch for serverInfo command
                catch (RemoteResourceNotFoundException e) {
                    // A 404 becomes a ClientException naming the configured server URL.
                    throw new ClientException("Unable to contact Jira at url " + getServer() + ". Response code: 404.");
                }
            } else {
                // The alternate lookup fills serverInfo itself and returns it, so the setter then
                // pushes that same object to any parent.
                setRemoteServerInfo(getServerInfoAlternate());
            }

        }
        // Runs on every call, cached or not, so the license message check is repeated each time
        // this path is taken.
        serverInfo.checkAndSetLicenseMessage(server, this);
        return serverInfo;
    }

    /**
     * Stores the value up the chain first and then locally, so the parent and every JiraClient
     * above it hold the same object as this client.
     */
    public void setRemoteServerInfo(ServerInfo serverInfo) {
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
        // Builds server information only when none is cached. The object is assigned before the
        // request, so calls made later in this method see it.
        if (serverInfo == null) {
            serverInfo = new ServerInfo();

            try {

                // Get RemoteServerInfo directly
                RemoteServerInfo remoteServerInfo = getServerInfo(false);
                // Reads the serverInfo REST resource through getServerInfo(false) and copies its
                // fields across, turning the build number into a string.
                serverInfo.setProduct("Jira");
                serverInfo.setTitle(remoteServerInfo.getDescription());
                serverInfo.setBaseUrl(remoteServerInfo.getBaseUrl());
                serverInfo.setBuild(Integer.toString(remoteServerInfo.getBuildNumber()));
                serverInfo.setBuildDate(remoteServerInfo.getBuildDate());
                serverInfo.setVersion(remoteServerInfo.getVersion());
                serverInfo.setTime(remoteServerInfo.getServerDate());

                // Setup default values
                serverInfo.setConnectorAvailable(false);
                // A version that checkJiraRelease finds at or above 1000 is marked as Cloud. This
                // must come before the next line: when this client has no JiraClient parent,
                // isCloud reads back through getRemoteServerInfo, which returns this very object
                // because the field is already set.
                serverInfo.setCloud(checkJiraRelease("1000", serverInfo.getVersion()));
                serverInfo.setLicenseStatus(isCloud());
                // The message is Not available, with a Cloud suffix when the status just set is
                // true, that is, on Cloud.
                serverInfo.setLicenseMessage("Not available" + (serverInfo.getLicenseStatus() ? " for this Cloud instance." : ""));
                serverInfo.setResponseTime(remoteServerInfo.getResponseTime());
                // This is handed to the Galdalin request helper so both hold the same object.
                getGaldalinRequestHelper().setServerInfo(serverInfo);

            } catch (RemoteResourceNotFoundException e) {
                throw new ClientException("Unable to contact Jira at url " + getServer() + ". Response code: 404.");
            } catch (RemoteNotAuthorizedException e) {
                // A refused login against a Cloud address is rethrown in the authentication
                // helper's improved form; any other address gets the original exception.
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
        // Times the serverInfo request in milliseconds by reading the wall clock before and after,
        // and stores that duration on the result.
        DefaultRequestHelper requestHelper = getRequestHelper();
        long responseTime = System.currentTimeMillis();
        requestHelper.makeStandardRequest("serverInfo");
        responseTime = System.currentTimeMillis() - responseTime;
        // The response is read from the same helper instance that made the request, because
        // getRequestHelper returns a new helper on each call.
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

    /**
     * When a connector is required and the client from getGaldalinRequestHelper may be tried, the
     * superclass validation decides and its result is returned. Otherwise the server information
     * is checked and a false license status throws with its message. Every other path returns the
     * license message from getRemoteServerInfo(false).
     */
    public String validateLicense(boolean throwException) throws RemoteRestException, ClientException, LicenseValidationException {

        // License validated against Galdalin server
        if (isConnectorRequired()) {
            if (okToTryGaldalinClient()) {
                // The superclass result is returned at once, so throwException plays no part on
                // this path.
                return super.validateLicense();
            } else {
                ServerInfo serverInfo = getRemoteServerInfo(throwException);
                // The Cloud license check is forced only when throwException is true, as it is for
                // validateLicense and the run-style actions.
                if (throwException && isCloud()) {
                    serverInfo.forceCloudLicenseCheck();
                    serverInfo.checkAndSetLicenseMessage(server, this);
                }
                // Boolean.FALSE.equals lets a null status pass; only an explicit false throws.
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
        // Test mode is on only when the server URL contains a fixed path marker and the
        // licenseTest option is set. The literal app key is passed to the add-on helper together
        // with that flag.
        boolean doTesting = (server.contains("/acmetools") && hasOption("licenseTest"));
        String message = getUpmClient().getAddonHelper().getCloudLicenseMessage("org.ellaria.jira.cli", doTesting);
        return message;
    }

    /*
     * Common methods used by other classes in this project.
     *
     */



    /**
     * Convert a map of options to the proper format for field operations.
     *
     * @param argMap
     * @return
     * @throws org.ellaria.common.cli.CliClient.ClientException
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException
     */
    public Map<String, String> fieldValueMapTransform(Map<String, String> argMap) throws ClientException, RemoteRestException {
        // Splits a name-to-value map into options the client already knows and custom field
        // values. For example, {summary=Fix, Story Points=5} keeps summary as its own entry when
        // it is not custom, and adds a quoted Story Points:5 to custom unless story Points is a
        // JSAP id. The LinkedHashMap keeps insertion order, and custom is added last.
        Map<String, String> fieldValueMap = new LinkedHashMap<>();

        // May need to transform the fields configured in the map.
        StringBuilder custom = new StringBuilder();
        boolean foundCustom = false;

        // The JSAP id map holds every registered option name. It decides whether a custom field
        // can still pass through as its own option.
        IDMap map = this.jsap.getIDMap();

        if (this.getDebug()) {
            // In debug mode every registered option id is printed before the transform, which
            // shows what the pass-through test compares against.
            Iterator<?> itr = map.idIterator();
            while (itr.hasNext()) {
                getOut().println("idMap: " + itr.next());
            }
        }

        for (String argMapName : argMap.keySet()) {
            String argMapValue = argMap.get(argMapName);

            // Field metadata is looked up from the CLI name. A null result means the entry is
            // treated as not custom.
            FieldMeta fieldMeta = this.getFieldHelper().getFieldMeta(FieldConstants.fromCliName(argMapName), true);
            boolean isCustomField = fieldMeta != null && fieldMeta.getCustom();
            if (isCustomField && !argMapName.equals(fieldMeta.getName()) && !argMapName.equals(fieldMeta.getId())) {
                // A custom field referenced by some other form (e.g. a CSV header) is normalized to its name.
                argMapName = fieldMeta.getName();
            }

            // If not a custom field and it is in the IDMap, then pass it thru.
            if (!argMapName.startsWith("customfield_") && (map.idExists(StringUtils.uncapitalize(argMapName)) || (!isCustomField))) {
                // Reached when the name does not start with customfield_ and either its
                // uncapitalized form is a JSAP id or the field is not custom. So customfield_10010
                // never gets here, while a custom field whose name uncapitalizes to a registered
                // option does.
                fieldValueMap.put(argMapName, argMapValue);
            } else {
                // It's a custom field if got here. The value won't be in the JSAP list.
                if (!argMapValue.equalsIgnoreCase("@omit@")) {
                    // A value of @omit@, in any letter case, drops the field entirely: it is
                    // neither passed through nor added to custom. A comma goes before every
                    // collected entry except the first.
                    if (foundCustom) {
                        custom.append(",");
                    }

                    // Set after the comma test, so the first collected entry gets no leading
                    // comma; a,b,c is the shape built.
                    foundCustom = true;

                    // Each name:value pair is quoted as one unit by CliUtils.quoteString, matching
                    // the custom option's help, which asks for pairs containing commas or colons
                    // to be quoted.
                    custom.append(CliUtils.quoteString(argMapName + ":" + argMapValue));
                }
            }
        }

        // Custom field values are passed together as a single comma separated entry.
        if (foundCustom) {
            // Put after the loop, so a custom entry passed through from the input map is replaced
            // whenever any custom field was collected.
            fieldValueMap.put("custom", custom.toString());
        }

        if (this.getDebug()) {
            this.getOut().println("Field value map: " + fieldValueMap);
        }
        return fieldValueMap;
    }

    public List<String> getFieldExcludeList() {
        // fieldExcludes is split as a comma-separated list in which single quotes keep together
        // items that contain commas.
        String value = this.getString("fieldExcludes");

        return CsvUtilities.csvDataAsListWithSingleQuote(value);
    }

    public void doWebSudoLogin() throws ClientException, RemoteRestException {
        // Always passes errorOnFailure true.
        this.getAuthenticationHelper().webSudoLogin(true);
    }

    public boolean doWebSudoLogin(boolean errorOnFailure) throws ClientException, RemoteRestException {
        // Attempts web sudo and then asks the helper whether it is now done. handleRequest ignores
        // this result.
        this.getAuthenticationHelper().webSudoLogin(errorOnFailure);
        return this.getAuthenticationHelper().isWebSudoDone();
    }

    public boolean validateJiraRelease(String enoughRelease, boolean throwException, String extraMessage) throws ClientException, RemoteRestException {
        // The version comes from the cached server information, fetched with license validation
        // off so the alternate lookup may supply it.
        String jiraRelease = this.getRemoteServerInfo(false).getVersion();
        // A missing version always throws, whatever throwException says; only a version that fails
        // the comparison honours the flag.
        if (jiraRelease == null) {
            throw new ClientException("Unexpected error retrieving the Jira version.");
        } else if (!checkJiraRelease(enoughRelease, jiraRelease)) {
            if (throwException) {
                // Message shape: Jira 7.7 or higher is required for this action. The server
                // contacted has version followed by the server's version. The extra text is left
                // out when it is null.
                throw new ClientException("Jira " + enoughRelease + " or higher is required" + (extraMessage != null ? " " + extraMessage : "") + ". The server contacted has version " + jiraRelease + ".");
            } else {
                return false;
            }
        }
        return true;
    }

    protected boolean checkJiraRelease(String enoughRelease, String jiraRelease) {
        // In debug mode both releases are printed before the comparison.
        if (debug) {
            getOut().println("check minimum release " + enoughRelease + " against Jira release " + jiraRelease);
        }

        // CliUtils does the dot-separated comparison, with the server release passed first and the
        // minimum release second.
        return CliUtils.compareSeparatedGreaterThanOrEqual(jiraRelease, enoughRelease, ".");
    }

    @Override
    public boolean isCloud() throws ClientException, RemoteRestException {
        // Every call goes through getRemoteServerInfo(false). The first call may make a request
        // and later ones use the cache, but each repeats the license message check.
        return this.getRemoteServerInfo(false).isCloud();
    }

    public String getCloudId() throws ClientException, RemoteRestException {
        String cloudId = null;

        // On Server the method returns null without any request. On Cloud it requests the wiki
        // system information resource through a request helper with an empty base, and throws when
        // the response has no cloudId.
        if (isCloud()) {
            DefaultRequestHelper helper = getRequestHelper("");

            String subPath = "/wiki/rest/api/settings/systemInfo";
            helper.makeRequest(subPath);

            cloudId = JsonUtils.getString(helper.getResponseJson(), "cloudId");
            if (cloudId == null) {
                throw new ClientException("Request cannot be completed. There was a problem getting the cloud id for this instance.");
            }
        }

        return cloudId;
    }

    public CliClient.ExitCode handleDelegates(String commandLine) throws ClientException, RemoteRestException {
        return handleDelegatesInternal(commandLine);
    }

    /**
     * Offers the command line to the delegated clients in a fixed order and returns the first that
     * accepts its action, or null. getServicedeskRunner is tried only on release 7.2 or later, and
     * the last two runners only when not on Cloud.
     */
    protected DefaultRemoteClient getDelegatedRunner(String commandLine) throws ClientException, RemoteRestException {
        DefaultRemoteClient delegatedRunner = null;

        // Each step runs only while no runner has matched. An exception in any step skips the
        // rest, and the method then returns null.
        try {
            delegatedRunner = getUpmRunner(commandLine);

            if (delegatedRunner == null) {
                delegatedRunner = getAgileRunner(commandLine);
            }

            if (delegatedRunner == null) {
                delegatedRunner = getServicedeskRunner(commandLine);
            }

            if (delegatedRunner == null) {
                delegatedRunner = getTempoRunner(commandLine);
            }

            if (delegatedRunner == null) {
                delegatedRunner = getStructureRunner(commandLine);
            }

        } catch (Exception e) {
            // Delegation problems are only reported in verbose mode.
            if (getVerbose()) {
                getOut().println("Unexpected exception: " + e.toString());
            }
        }

        return delegatedRunner;
    }

    /**
     * Parses the line with the delegated client's own parser and keeps that client only if it
     * recognises the action. On success the parsed result is stored on the client, so it runs with
     * those options.
     */
    protected DefaultRemoteClient getUpmRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        runner = this.getUpmDelegatedClient();
        // Parsing happens on the delegate, so the line is read against that client's option set.
        // An exception from parsing propagates to getDelegatedRunner.
        JSAPResult result = runner.parseLine(commandLine);

        String actionName = result.getString("action");
        if (runner.isValidAction(actionName)) {
            if (getVerbose()) {
                getOut().println("Action was delegated to UPM CLI.");
            }
            runner.setJsapResult(result);

        } else {
            runner = null;
        }

        return runner;
    }

    /**
     * Same pattern as getUpmRunner, using the client from getAgileClient.
     */
    protected DefaultRemoteClient getAgileRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        runner = this.getAgileClient();
        JSAPResult result = runner.parseLine(commandLine);

        String actionName = result.getString("action");
        if (runner.isValidAction(actionName)) {
            if (getVerbose()) {
                getOut().println("Action was delegated to Agile CLI.");
            }
            runner.setJsapResult(result);

        } else {
            runner = null;
        }

        return runner;
    }

    protected DefaultRemoteClient getServicedeskRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        // validateJiraRelease with throwException false returns false below 7.2, so older servers
        // skip this delegate without an error; a missing version still throws.
        if (validateJiraRelease("7.2", false, null)) {
            runner = this.getServicedeskClient();
            JSAPResult result = runner.parseLine(commandLine);

            String actionName = result.getString("action");
            if (runner.isValidAction(actionName)) {
                if (getVerbose()) {
                    getOut().println("Action was delegated to Service Desk CLI.");
                }
                runner.setJsapResult(result);

            } else {
                runner = null;
            }
        }

        return runner;
    }

    protected DefaultRemoteClient getTempoRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        // Not tried on Cloud. The isCloud call may itself make the first server information
        // request.
        if (!this.isCloud()) {
            runner = this.getTempoClient();
            JSAPResult result = runner.parseLine(commandLine);

            String actionName = result.getString("action");
            if (runner.isValidAction(actionName)) {
                if (getVerbose()) {
                    getOut().println("Action was delegated to Tempo CLI.");
                }
                runner.setJsapResult(result);

            } else {
                runner = null;
            }
        }

        return runner;
    }

    protected DefaultRemoteClient getStructureRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        // Same Cloud gate and parse pattern as getTempoRunner.
        if (!this.isCloud()) {
            runner = this.getStructureClient();
            JSAPResult result = runner.parseLine(commandLine);

            String actionName = result.getString("action");
            if (runner.isValidAction(actionName)) {
                if (getVerbose()) {
                    getOut().println("Action was delegated to Structure CLI.");
                }
                runner.setJsapResult(result);

            } else {
                runner = null;
            }
        }

        return runner;
    }

    public DefaultRemoteClient getUpmDelegatedClient() throws ClientException, RemoteRestException {
        if (this.upmDelegatedClient == null) {
            // Constructed directly on the same Base rather than through getDelegatedClient, then
            // given this client's settings by setInfoForDelegatedClient.
            this.upmDelegatedClient = new UpmClient(getBase());
            setInfoForDelegatedClient(this.upmDelegatedClient);
        }
        return this.upmDelegatedClient;
    }

    public DefaultRemoteClient getAgileClient() throws RemoteRestException, ClientException {
        if (this.agileClient == null) {
            // Built by class name through getDelegatedClient and cast; the three getters after
            // this one work the same way.
            this.agileClient = (DefaultRemoteClient) this.getDelegatedClient("com.galdalin.agile.cli.AgileClient");
            setInfoForDelegatedClient(this.agileClient);
        }
        return this.agileClient;
    }

    public DefaultRemoteClient getServicedeskClient() throws RemoteRestException, ClientException {
        if (this.servicedeskClient == null) {
            this.servicedeskClient = (DefaultRemoteClient) this.getDelegatedClient("com.galdalin.servicedesk.cli.ServicedeskClient");
            setInfoForDelegatedClient(this.servicedeskClient);
        }
        return this.servicedeskClient;
    }

    public DefaultRemoteClient getTempoClient() throws RemoteRestException, ClientException {
        if (this.tempoClient == null) {
            this.tempoClient = (DefaultRemoteClient) this.getDelegatedClient("com.galdalin.tempo.cli.TempoClient");
            setInfoForDelegatedClient(this.tempoClient);
        }
        return this.tempoClient;
    }

    public DefaultRemoteClient getStructureClient() throws RemoteRestException, ClientException {
        if (this.structureClient == null) {
            this.structureClient = (DefaultRemoteClient) this.getDelegatedClient("com.galdalin.structure.cli.StructureClient");
            setInfoForDelegatedClient(this.structureClient);
        }
        return this.structureClient;
    }

    public DefaultRemoteClient getConfluenceClient(String server, String username, String password) throws RemoteRestException, ClientException {
        // Unlike the other delegated getters, this one replaces the field on every call. Server,
        // user and password are set before setInfoForDelegatedClient runs, and
        // setConnectorRequired(false) comes last, so no earlier step can leave the connector
        // required.
        this.confluenceClient = (DefaultRemoteClient) this.getDelegatedClient("org.ellaria.confluence.cli.ConfluenceClient");

        this.confluenceClient.setServer(server);
        this.confluenceClient.setUser(username);
        this.confluenceClient.setPassword(password);

        setInfoForDelegatedClient(this.confluenceClient);
        this.confluenceClient.setConnectorRequired(false);

        return this.confluenceClient;
    }

    public String getStandardAddedMessage(RemoteProject project, String type, IdNameEntity entity) {
        // For type version, entity name 1.0, id 10001 and project ABC, this gives Version '1.0'
        // with id 10001 added to project ABC. The trailing space lets several messages be joined.
        return StringUtils.capitalize(type) + " '" + entity.getName() + "' with id " + entity.getId()
                + " added to project " + project.getKey() + ". ";
    }

    public String getStandardUpdatedMessage(RemoteProject project, String type, IdNameEntity entity) {
        // Same shape as the added message but without the id, for example Version '1.0' updated
        // for project ABC.
        return StringUtils.capitalize(type) + " '" + entity.getName() + "' updated for project " + project.getKey() + ". ";
    }

    public String getStandardAlreadyExistsMessage(RemoteProject project, String type, String entityName) {
        // The type is left as given here, for example '1.0' is already a version for project ABC.
        return "'" + entityName + "' is already a " + type
                + " for project " + project.getKey() + ". ";
    }

    public String getStandardNotFoundMessage(RemoteProject project, String type, String entityName) {
        // The type is lower-cased, so Component gives 'X' is not a component for project ABC.
        return "'" + entityName + "' is not a " + type.toLowerCase()
                + " for project " + project.getKey() + ". ";
    }

    public String getStandardRemovedMessage(RemoteProject project, String type, String entityName) {
        // The removed and deleted messages differ only in their verb; both capitalize the type.
        return StringUtils.capitalize(type) + " '" + entityName + "' removed from project " + project.getKey() + ". ";
    }

    public String getStandardDeletedMessage(RemoteProject project, String type, String entityName) {
        return StringUtils.capitalize(type) + " '" + entityName + "' deleted from project " + project.getKey() + ". ";
    }
}
