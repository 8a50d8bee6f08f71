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
import org.ellaria.jira.cli.requesthelpers.AuthenticationHelper;
import org.ellaria.jira.cli.requesthelpers.PseudoRequestHelper;
import org.ellaria.jira.cli.requesthelpers.RequestHelper;

/**
 * Command-line client for Jira. Each helper getter below creates its helper on first use and
 * returns that same instance afterwards, so there is one helper of each kind per client. The
 * getters do no locking.
 */
public class JiraClient extends DefaultRemoteClient {

    protected ServerInfo serverInfo = null;
    protected UpmClient upmClient;
    protected JiraClient targetClient;
    protected DefaultRemoteClient upmDelegatedClient;
    protected DefaultRemoteClient agileClient;
    protected DefaultRemoteClient servicedeskClient;
    protected DefaultRemoteClient tempoClient;
    protected DefaultRemoteClient structureClient;
    protected DefaultRemoteClient confluenceClient;
    protected AuthenticationHelper authenticationHelper;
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
    protected SharedHelper sharedHelper;
    protected PriorityHelper priorityHelper;
    protected PrioritySchemeHelper prioritySchemeHelper;
    protected RemotePermissionHelper permissionHelper;
    
    public JiraClient(Base base) {
        super(base);
    }

    @Override
    public RequestHelper getRequestHelper() {
        // Unlike the cached helpers, every call returns a new RequestHelper, so nothing is kept
        // between requests through this getter.
        return new RequestHelper(this);
    }

    public static void main(String[] args) {
        CliClient.ExitCode code;
        // With no arguments, the call behaves like "--help" rather than running an empty command.
        if (args == null || args.length == 0) {
            args = new String[] {"--help"};
        }
        JiraClient client = new JiraClient(new Base());
        code = client.doWork(args);
        // The process exit status comes from the ExitCode returned by doWork.
        System.exit(code.value());
    }

    public PseudoRequestHelper getPseudoRequestHelper() throws CliClient.ClientException, CliClient.RemoteRestException {
        // A new instance is also created on every call.
        return new PseudoRequestHelper(this);
    }

    @Override
    public AuthenticationHelper getAuthenticationHelper() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (authenticationHelper == null) {
            // A child of another JiraClient reuses that parent's helper, so both clients share one
            // authentication state.
            if (parentClient instanceof JiraClient) {
                // Share the parent client's authentication
                authenticationHelper = ((JiraClient)parentClient).getAuthenticationHelper();
            } else {
                authenticationHelper = new AuthenticationHelper(this); // If we don't have it, create it.
            }
            // Cookie handling is skipped only for the literal user "anonymous". A null user still
            // goes through handleCookies. This runs once, when the helper is first obtained,
            // whether it was created or shared.
            if ( ! "anonymous".equals(getUser())) {
                authenticationHelper.handleCookies();
            }
        }
        return authenticationHelper;
    }
 
    public CliClient getNewClient() {
        // The new client shares the same Base. cloneClient copies this client's settings into it.
        JiraClient otherClient = new JiraClient(this.getBase());
        otherClient.cloneClient(this);
        return otherClient;
    }

    public UpmClient getUpmClient() {
        if (upmClient == null) {
            // The UPM client shares this client's Base. It takes the parsed options current on the
            // first call, and later changes to jsapResult do not reach it.
            upmClient = new UpmClient(getBase());
            upmClient.setJsapResult(getJsapResult());
        }
        return upmClient;
    }

    /**
     * Lazily builds a second JiraClient that talks to a target server, with this client as its
     * source. Later calls return the same client.
     */
    public JiraClient getTargetClient() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (targetClient == null) {
            targetClient = new JiraClient(this.getBase());
            // jsap and jsapResult are set before setSourceClient and cloneClient, so both steps
            // see this client's parsed options.
            targetClient.jsap = jsap;
            targetClient.jsapResult = jsapResult;
            targetClient.setSourceClient(this);
            targetClient.cloneClient(this);
            // Cleared after cloneClient so getAuthenticationHelper builds a separate
            // AuthenticationHelper for the target server. If parentClient stayed a JiraClient, the
            // target would reuse the source server's authentication.
            targetClient.parentClient = null;
            // The target must be a Jira server at release 7.0 or later. Either check throws to
            // stop the action, but targetClient is assigned above, before the checks run.
            targetClient.verifyTargetClient("jira");
            targetClient.validateJiraRelease("7.0", true, "for the target server");
        }
        return targetClient;
    }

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

    public VersionHelper getVersionHelper() {
        if (versionHelper == null) {
            versionHelper = new VersionHelper(this);
        }
        return versionHelper;
    }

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

    protected void addActionHelp(List<ActionHelp> list) {
        // Help entries follow the declaration order of Action. toString gives the constant name,
        // which always resolves again, so no null entries are added here.
        for (Action action : Action.values()) {
            list.add(getActionHelp(action.toString()));
        }
    }

    protected ActionHelp getActionHelp(String actionString) {
        // Returns null for an unknown action name instead of throwing.
        Action action = Action.toAction(actionString);
        return action == null ? null : getActionHelp(action);
    }

    @Override
    public boolean isValidAction(String action) {
        // A null action is invalid. Matching ignores case, so "getIssue" and "GETISSUE" are both
        // accepted.
        return  action != null && Action.toAction(action.toUpperCase()) != null;
    }

    /**
     * Each constant name is the action word accepted on the command line, matched without regard
     * to case. Renaming or removing a constant changes the accepted commands. Reordering constants
     * changes the help order.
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
         * Maps a name to an action and returns null for anything unknown. A null name also gives
         * null, because the NullPointerException from toUpperCase is caught along with the
         * IllegalArgumentException from valueOf.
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
         * Same lookup as toAction, but an unknown or null name raises InvalidActionClientException
         * carrying the standard not-found message for s.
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

}
