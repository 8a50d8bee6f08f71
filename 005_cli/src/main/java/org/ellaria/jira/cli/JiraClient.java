/*
 * Runs a command-line client for a JIRA server. It declares the accepted options, maps each action
 * name to one helper call, and builds the help text for every action. handleRequest overrides the
 * inherited action hook. For any action other than GETCLIENTINFO it checks the server and
 * password, passes a license gate, then calls one of many helper objects, each created on first
 * use with this client as its context. handleDelegates takes a nested command line and runs it on
 * a fresh JiraClient, or offers it to the clients from getServicedeskClient, getTempoClient and
 * getStructureClient, which share this client's options, streams and authentication helper. Server
 * information is cached per instance, and a client whose parent is a JiraClient reads and writes
 * that cache through the parent, so version and cloud checks reuse one lookup.
 */
package org.ellaria.jira.cli;

import com.galdalin.upm.cli.UpmClient;
import com.martiansoftware.jsap.IDMap;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.helpers.UserManagementRemoteHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.helpers.AgileHelper;
import org.ellaria.jira.cli.helpers.AttachmentHelper;
import org.ellaria.jira.cli.helpers.AuthenticationRemoteHelper;
import org.ellaria.jira.cli.helpers.CacheHelper;
import org.ellaria.jira.cli.helpers.CloneIssueHelper;
import org.ellaria.jira.cli.helpers.CommentHelper;
import org.ellaria.jira.cli.helpers.ComponentHelper;
import org.ellaria.jira.cli.helpers.ConfigManagementHelper;
import org.ellaria.jira.cli.helpers.ConfluenceHelper;
import org.ellaria.jira.cli.helpers.ExportHelper;
import org.ellaria.jira.cli.helpers.FieldHelper;
import org.ellaria.jira.cli.helpers.ImportHelper;
import org.ellaria.jira.cli.helpers.ImportRemoteHelper;
import org.ellaria.jira.cli.helpers.IssueHelper;
import org.ellaria.jira.cli.helpers.LinkHelper;
import org.ellaria.jira.cli.helpers.ProjectCategoryHelper;
import org.ellaria.jira.cli.helpers.ProjectHelper;
import org.ellaria.jira.cli.helpers.ProjectRoleHelper;
import org.ellaria.jira.cli.helpers.PseudoRemoteHelper;
import org.ellaria.jira.cli.helpers.RemoteHelper;
import org.ellaria.jira.cli.helpers.RemoteLinkHelper;
import org.ellaria.jira.cli.helpers.ShortcutHelper;
import org.ellaria.jira.cli.helpers.ShortcutRemoteHelper;
import org.ellaria.jira.cli.helpers.SubstitutionHelper;
import org.ellaria.jira.cli.helpers.SystemHelper;
import org.ellaria.jira.cli.helpers.UserHelper;
import org.ellaria.jira.cli.helpers.UserPropertyHelper;
import org.ellaria.jira.cli.helpers.VersionHelper;
import org.ellaria.jira.cli.helpers.VoteWatchHelper;
import org.ellaria.jira.cli.helpers.WorkHelper;
import org.ellaria.jira.cli.helpers.WorkflowHelper;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.jira.cli.objects.RemoteEntity;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteServerInfo;

/**
 * Holds one parsed command line and the per-instance caches below. jsap, jsapResult, parentClient,
 * server, debug, verbose and out are used here without being declared, so they come from the base
 * class. Every helper field starts null and is filled by its getter, so a helper is built only
 * when an action needs it and is then reused for the rest of this instance's life.
 */
public class JiraClient extends DefaultRemoteClient {

    /**
     * Assigned by getNewRemoteHelper. getRemoteHelper does not read this field; it casts whatever
     * the base class returns, which is the same object whenever the base class got its helper
     * through getNewRemoteHelper.
     */
    protected RemoteHelper remoteHelper;
    /**
     * Lazily built by getUserManagementRemoteHelper and never taken from a parent client, so every
     * client instance in a tree builds its own.
     */
    protected UserManagementRemoteHelper userManagementRemoteHelper;
    /**
     * Unlike the other helpers, this one is shared down a client tree:
     * getAuthenticationRemoteHelper copies the parent's instance when the parent is a JiraClient,
     * and setInfoForDelegatedClient hands the same object to delegated clients.
     */
    protected AuthenticationRemoteHelper authenticationRemoteHelper;
    protected PseudoRemoteHelper pseudoRemoteHelper;
    protected ImportRemoteHelper importRemoteHelper;
    protected ShortcutRemoteHelper shortcutRemoteHelper;
    /**
     * Cached server description, null until getRemoteServerInfo or getServerInfoAlternate fills
     * it. While it is null on a client whose parent is a JiraClient, lookups go to the parent, and
     * setRemoteServerInfo writes the parent's copy as well as this one.
     */
    protected ServerInfo serverInfo = null;
    
    /**
     * Built lazily by getUpmClient, with the parse result that is current at that moment; in this
     * class it is used only to fetch the cloud license message.
     */
    protected UpmClient upmClient;
    /**
     * A second JiraClient aimed at the target server of copy requests. getTargetClient builds and
     * checks it on the first call, and later calls return the same object without checking again.
     */
    protected JiraClient targetClient;
    /**
     * Delegated clients, each loaded by class name on first use and configured by
     * setInfoForDelegatedClient. handleDelegates tries them in the order servicedesk, tempo,
     * structure for any action name this client does not know.
     */
    protected DefaultRemoteClient servicedeskClient;
    protected DefaultRemoteClient tempoClient;
    protected DefaultRemoteClient structureClient;
    
    /**
     * Action helpers. Each getter below creates its helper on first call with this client as the
     * constructor argument, so the helper reads options, output streams and server state from this
     * same instance. The helper is then reused until the client is discarded.
     */
    protected UserHelper userHelper;
    protected SystemHelper systemHelper;
    protected CacheHelper cacheHelper;
    protected AgileHelper agileHelper;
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
    protected ConfluenceHelper confluenceHelper;
    protected ShortcutHelper shortcutHelper;

    /**
     * Narrows the inherited helper to the JIRA RemoteHelper type. The cast holds as long as the
     * base class stores the object that getNewRemoteHelper returns; a base class that built some
     * other helper type would make this throw ClassCastException.
     */
    @Override
    public RemoteHelper getRemoteHelper() {
        return (RemoteHelper) super.getRemoteHelper();
    }

    /**
     * Factory hook for the base class. It builds a fresh RemoteHelper bound to this client and
     * also keeps it in the remoteHelper field, so both references point at the same helper.
     */
    @Override
    protected RemoteHelper getNewRemoteHelper() {
        remoteHelper = new RemoteHelper(this);
        return remoteHelper;
    }

    /**
     * Process entry point. It never returns normally, because the numeric value of the ExitCode
     * from doWork becomes the JVM exit status.
     */
    public static void main(String[] args) {
        // A missing or empty argument array is replaced by a single --help argument, so a bare
        // invocation prints usage instead of failing to parse with no action.
        if (args == null || args.length == 0) {
            args = new String[] { "--help" };
        }
        CliClient.ExitCode cliExitCode = new JiraClient().doWork(args);
        // System.exit ends the JVM at once, so nothing placed after this line would run. Scripts
        // see the client's exit code directly.
        System.exit(cliExitCode.value());
    }

    /**
     * Created on first call and reused. Unlike getAuthenticationRemoteHelper, it is never borrowed
     * from a parent client.
     */
    public UserManagementRemoteHelper getUserManagementRemoteHelper() throws ClientException, RemoteRestException {
        if (userManagementRemoteHelper == null) {
            userManagementRemoteHelper = new UserManagementRemoteHelper(this);
        }
        return userManagementRemoteHelper;
    }

    /**
     * Same lazy pattern as the helper getters: built once per client instance with this client as
     * context, then returned unchanged.
     */
    public PseudoRemoteHelper getPseudoRemoteHelper() throws ClientException, RemoteRestException {
        if (pseudoRemoteHelper == null) {
            pseudoRemoteHelper = new PseudoRemoteHelper(this);
        }
        return pseudoRemoteHelper;
    }

    /**
     * Built once per client instance. It is separate from getImportHelper, which creates a
     * different helper class for the IMPORT action.
     */
    public ImportRemoteHelper getImportRemoteHelper() throws ClientException, RemoteRestException {
        if (importRemoteHelper == null) {
            importRemoteHelper = new ImportRemoteHelper(this);
        }
        return importRemoteHelper;
    }

    /**
     * Shares one authentication helper across a client tree. A child whose parent is a JiraClient
     * reuses the parent's helper, so whatever session state that helper holds is common to both;
     * any other client builds its own. Work happens only while the field is null; later calls
     * return the cached helper without repeating any step.
     */
    @Override
    public AuthenticationRemoteHelper getAuthenticationRemoteHelper() throws ClientException, RemoteRestException {
        if (authenticationRemoteHelper == null) {
            // The parent check relies on parentClient having been set before the first call. For
            // example, handleDelegates sets it on the runner before the runner does any work.
            if (parentClient instanceof JiraClient) {
                authenticationRemoteHelper = ((JiraClient) parentClient).getAuthenticationRemoteHelper();
            } else {
                authenticationRemoteHelper = new AuthenticationRemoteHelper(this);
            }

            // The cookie step is skipped only for the literal user name anonymous. It runs once
            // per client when the helper is first obtained, even when the helper was borrowed from
            // a parent that already ran it for itself.
            if (!"anonymous".equals(getUser())) {
                authenticationRemoteHelper.handleCookies();
            }
        }
        return authenticationRemoteHelper;
    }

    /**
     * Returns a new JiraClient primed from this one by cloneClient. handleDelegates uses it to run
     * a nested line whose action this client recognizes, so the nested run gets its own parse
     * result and helper caches.
     */
    @Override
    public CliClient getNewClient() {
        JiraClient jiraClient = new JiraClient();
        jiraClient.cloneClient(this);
        return jiraClient;
    }

    /**
     * The UPM client is created once and receives the parse result current at that moment;
     * getCloudLicenseMessage uses it through getAddonHelper.
     */
    public UpmClient getUpmClient() {
        if (upmClient == null) {
            upmClient = new UpmClient();
            upmClient.setJsapResult(getJsapResult());
        }
        return upmClient;
    }

    /**
     * Runs one nested command line and returns its exit code. It returns null when the line does
     * not parse, when no client accepts its action, or when any exception is raised along the way.
     * Every failure is swallowed here, and is printed only in verbose or debug mode.
     */
    @Override
    protected ExitCode handleDelegates(String line) throws ClientException, RemoteRestException {
        ExitCode exitCodeDelegate = null;

        try {

            // The line is augmented before parsing with this client's option set. A null or failed
            // parse ends the method with null, so delegated clients are offered only lines that
            // this client's own parser accepts.
            JSAPResult result = parseLine(augmentLine(line, this));
            if (result != null) {
                String action = result.getString("action");
                CliClient runner = null;
                if (result.success()) {
                    // Known JIRA actions run on a fresh client from getNewClient, keeping the
                    // nested run's parse result apart from the one this client is using.
                    if (isValidAction(action)) {
                        runner = getNewClient();
                    } else {
                        // For unknown actions the raw string is augmented again and kept, because
                        // each delegated client parses it with its own option set rather than
                        // reusing this client's result.
                        line = augmentLine(line, this);

                        try {
                            // The servicedesk client is tried only when the server reports version
                            // 7.2 or later. Passing false makes validateJiraRelease return false
                            // on an older server instead of throwing, so the other delegates are
                            // still tried.
                            if (validateJiraRelease("7.2", false, null)) {
                                // result and action are overwritten by each delegate's own parse,
                                // so the values left after the last attempt belong to whichever
                                // client parsed last, whether or not it accepted the action.
                                result = getServicedeskClient().parseLine(line);
                                action = result.getString("action");
                                if (getServicedeskClient().isValidAction(action)) {
                                    if (getVerbose()) {
                                        getOut().println("Action was delegated to Service Desk CLI.");
                                    }
                                    runner = getServicedeskClient();
                                }
                            }

                            // The tempo and structure clients are tried only on non-cloud servers,
                            // and only if no earlier client accepted the action. The first client
                            // whose isValidAction returns true becomes the runner, so the order of
                            // these blocks decides which delegate wins when two recognize the same
                            // name.
                            if (runner == null && !isCloud()) {
                                result = getTempoClient().parseLine(line);
                                action = result.getString("action");
                                if (getTempoClient().isValidAction(action)) {
                                    if (getVerbose()) {
                                        getOut().println("Action was delegated to Tempo CLI.");
                                    }
                                    runner = getTempoClient();
                                }
                            }

                            if (runner == null && !isCloud()) {
                                result = getStructureClient().parseLine(line);
                                action = result.getString("action");
                                if (getStructureClient().isValidAction(action)) {
                                    if (getVerbose()) {
                                        getOut().println("Action was delegated to Structure CLI.");
                                    }
                                    runner = getStructureClient();
                                }
                            }
                        } catch (ClientException | RemoteRestException exception) {
                            if (getVerbose()) {
                                getOut().println("Unexpected error trying to delegate action. Ignore. " + exception.getMessage());
                            }
                        }
                    }

                    if (runner != null) {
                        // The parent link and parse result are set before running. A JiraClient
                        // runner therefore borrows this client's authentication helper and cached
                        // server info through parentClient.
                        runner.setParentClient(this);
                        runner.setJsapResult(result);
                        // A delegate's parse may have failed even though this client's parse
                        // succeeded, and a help request must not execute the action. Both cases go
                        // to handleErrorCase instead of doWork.
                        if (result.success() && !result.getBoolean("help")) {
                            exitCodeDelegate = runner.doWork(result);
                        } else {
                            exitCodeDelegate = runner.handleErrorCase(result);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            if (getDebug()) {
                getOut().println("Unexpected exception in delegate processing: " + exception.toString());
            }
        }
        return exitCodeDelegate;
    }

    /**
     * Loaded once by class name through the inherited getDelegatedClient and cast to
     * DefaultRemoteClient. The settings from setInfoForDelegatedClient are applied only at
     * creation, so later changes on this client are not copied over again.
     */
    public DefaultRemoteClient getServicedeskClient() throws RemoteRestException, ClientException {
        if (servicedeskClient == null) {
            servicedeskClient = (DefaultRemoteClient) getDelegatedClient("com.galdalin.servicedesk.cli.ServicedeskClient");
            setInfoForDelegatedClient(servicedeskClient);
        }
        return servicedeskClient;
    }

    /**
     * Same pattern as getServicedeskClient for the tempo client. handleDelegates calls it only on
     * non-cloud servers.
     */
    public DefaultRemoteClient getTempoClient() throws RemoteRestException, ClientException {
        if (tempoClient == null) {
            tempoClient = (DefaultRemoteClient) getDelegatedClient("com.galdalin.tempo.cli.TempoClient");
            setInfoForDelegatedClient(tempoClient);
        }
        return tempoClient;
    }
    
    /**
     * Same pattern for the structure client. handleDelegates tries it last, after the servicedesk
     * and tempo clients.
     */
    public DefaultRemoteClient getStructureClient() throws RemoteRestException, ClientException {
        if (structureClient == null) {
            structureClient = (DefaultRemoteClient) getDelegatedClient("com.galdalin.structure.cli.StructureClient");
            setInfoForDelegatedClient(structureClient);
        }
        return structureClient;
    }

    /**
     * Gives a delegated client this client's parse result, authentication helper, connection
     * settings, flags, streams, file prefix and replacement map. It then talks to the same server,
     * with the same session helper, and writes where this client writes. Calling
     * getAuthenticationRemoteHelper here creates that helper, and runs its cookie step, if no
     * earlier call has done so.
     */
    protected void setInfoForDelegatedClient(DefaultRemoteClient remoteClient) throws ClientException, RemoteRestException {
        remoteClient.setJsapResult(getJsapResult());
        remoteClient.setAuthenticationRemoteHelper(getAuthenticationRemoteHelper());
        remoteClient.setSourceClient(getSourceClient());
        remoteClient.setConnectorRequired(isConnectorRequired());
        remoteClient.setDebug(debug);
        remoteClient.setVerbose(verbose);
        remoteClient.setOut(getOut());
        remoteClient.setErr(getErr());
        remoteClient.setIn(getIn());
        remoteClient.setFilePrefix(getFilePrefix());
        remoteClient.setConnectAdapter(getConnectAdapter());

        // The replacement map is handed over too, so variables defined during a run are visible to
        // actions that a delegate runs.
        remoteClient.setReplaceMap(getReplaceMap());
    }

    /**
     * Builds the client for the target server once. It shares this client's option definitions and
     * parse result, records this client as its source, and copies settings through cloneClient. It
     * then requires the target to pass verifyTargetClient for jira and to run JIRA 7.0 or later; a
     * failed check throws a ClientException whose message ends with for the target server.
     */
    public JiraClient getTargetClient() throws ClientException, RemoteRestException {
        if (targetClient == null) {
            targetClient = new JiraClient();
            targetClient.jsap = jsap;
            targetClient.jsapResult = jsapResult;
            targetClient.setSourceClient(this);
            targetClient.cloneClient(this);

            // parentClient is cleared after cloneClient so the target client does not borrow this
            // client's cached server info or authentication helper. Both getRemoteServerInfo and
            // getAuthenticationRemoteHelper delegate to a JiraClient parent, which would make the
            // target report the source server.
            targetClient.parentClient = null;
            targetClient.verifyTargetClient("jira");
            targetClient.validateJiraRelease("7.0", true, "for the target server");
        }
        return targetClient;
    }

    /**
     * Each helper getter from here on follows one rule: the first call builds the helper with this
     * client as its context and stores it, and every later call returns that same instance.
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

    public ConfluenceHelper getConfluenceHelper() {
        if (confluenceHelper == null) {
            confluenceHelper = new ConfluenceHelper(this);
        }
        return confluenceHelper;
    }

    public CacheHelper getCacheHelper() {
        if (cacheHelper == null) {
            cacheHelper = new CacheHelper(this);
        }
        return cacheHelper;
    }

    public AgileHelper getAgileHelper() {
        if (agileHelper == null) {
            agileHelper = new AgileHelper(this);
        }
        return agileHelper;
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

    /**
     * This getter and the next few are protected, so unlike the public getters above they are
     * reachable only from this class, its subclasses and its package.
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
     * Overrides the base getter so substitution work uses the JIRA-specific SubstitutionHelper,
     * built once per client instance.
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

    /**
     * Declared to throw ClientException and RemoteRestException, though the shown body only
     * constructs the helper and stores it for reuse.
     */
    public ShortcutRemoteHelper getShortcutRemoteHelper() throws ClientException, RemoteRestException {
        if (shortcutRemoteHelper == null) {
            shortcutRemoteHelper = new ShortcutRemoteHelper(this);
        }
        return shortcutRemoteHelper;
    }
    
    /**
     * Fixed client name. getTargetClient passes the same word jira to verifyTargetClient when it
     * checks the target server.
     */
    @Override
    public String getClientName() {
        return "jira";
    }

    /**
     * Adds one help entry per enum constant, in the order the constants are declared. Reordering
     * the enum therefore reorders the help output. Each name goes through getActionHelp(String),
     * and toAction maps a constant's own name back to itself exactly.
     */
    @Override
    protected void addActionHelp(List<ActionHelp> actionHelp) {
        for (Action action : Action.values()) {
            actionHelp.add(getActionHelp(action.toString()));
        }
    }

    /**
     * toAction uses Enum.valueOf, which is exact and case-sensitive, so only the upper-case
     * constant name finds an entry. Any other string becomes NOTFOUND, whose help lookup returns
     * null.
     */
    @Override
    protected ActionHelp getActionHelp(String action) {
        return getActionHelp(Action.toAction(action));
    }

    /**
     * Upper-cases before matching, so getIssue and GETISSUE are both valid. The name notfound maps
     * to NOTFOUND and is reported invalid, because that constant is the sentinel for unknown
     * names. NOOP counts as valid.
     */
    @Override
    public boolean isValidAction(String action) {
        return Action.toAction(action.toUpperCase()) != Action.NOTFOUND;
    }

    /**
     * Every action name the client accepts, used by handleRequest, getActionHelp and
     * getDefaultDbTableKeys. Some pairs are synonyms sharing one handler: UPDATEORCREATEISSUE and
     * CREATEORUPDATEISSUE, GETAVAILABLESTEPS and GETTRANSITIONLIST, GETUSERLIST and LISTUSERS.
     * NOTFOUND must stay, because lookups return it instead of throwing.
     */
    protected enum Action {

        LOGIN, LOGOUT, GETLOGININFO,
        GETCLIENTINFO, GETSERVERINFO, VALIDATELICENSE, RENDERREQUEST,

        RUN, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST,
        RUNFROMISSUELIST, RUNFROMPROJECTLIST, RUNFROMVERSIONLIST, RUNFROMCOMPONENTLIST, RUNFROMATTACHMENTLIST, RUNFROMGROUPLIST,
        RUNFROMCOMMENTLIST, RUNFROMREMOTELINKLIST, RUNFROMUSERLIST, RUNFROMLINKLIST, RUNFROMPROJECTCATEGORYLIST, RUNFROMSHORTCUTLIST,

        GETPROJECTLIST, GETPROJECTCATEGORYLIST, GETVERSIONLIST, GETCOMPONENTLIST, GETSECURITYLEVELLIST, GETPROJECTROLELIST, GETPROJECTROLEACTORLIST,
        GETPROJECTROLEBYUSERLIST, GETFILTERLIST, GETISSUELIST, GETISSUEHISTORYLIST, GETATTACHMENTLIST, GETCOMMENTLIST,
        GETWORKLIST, GETVOTERLIST, GETWATCHERLIST, GETLINKLIST, GETLINKTYPELIST, GETCUSTOMFIELDLIST, GETFIELDLIST,
        GETWORKFLOWLIST, GETBOARDLIST, GETISSUETYPELIST, GETSTATUSLIST, GETTRANSITIONLIST, GETAVAILABLESTEPS, GETUSERLIST, LISTUSERS, GETGROUPLIST,
        GETSHORTCUTLIST, GETPROJECTTEMPLATELIST,
        CREATEPROJECT, UPDATEPROJECT, CLONEPROJECT, DELETEPROJECT, GETPROJECT,
        ADDSHORTCUT, REMOVESHORTCUT,
        ADDPROJECTCATEGORY, GETPROJECTCATEGORY, UPDATEPROJECTCATEGORY, REMOVEPROJECTCATEGORY,
        CREATEBOARD, DELETEBOARD, CREATEFILTER, UPDATEFILTER, GETFILTER, DELETEFILTER, SETSHARESCOPE,
        GETVERSION, ADDVERSION, UPDATEVERSION, COPYVERSION, COPYVERSIONS, DELETEVERSION, RELEASEVERSION, UNRELEASEVERSION,
        ARCHIVEVERSION, UNARCHIVEVERSION, GETCOMPONENT, ADDCOMPONENT, UPDATECOMPONENT, DELETECOMPONENT, COPYCOMPONENT, COPYCOMPONENTS,
        ADDPROJECTROLE, UPDATEPROJECTROLE, REMOVEPROJECTROLE, ADDPROJECTROLEACTORS, COPYPROJECTROLEACTORS, REMOVEPROJECTROLEACTORS,
        ADDCUSTOMFIELD, REMOVECUSTOMFIELD,
        CREATEISSUE, DELETEISSUE, CLONEISSUE, CLONEISSUES, UPDATEISSUE, CREATEORUPDATEISSUE, UPDATEORCREATEISSUE, GETISSUE, ASSIGNISSUE,
        TRANSITIONISSUE, PROGRESSISSUE,
        ADDCOMMENT, REMOVECOMMENT, GETCOMMENT, UPDATECOMMENT,
        GETCOMMENTS, ADDLABELS, REMOVELABELS, GETFIELDVALUE, SETFIELDVALUE, MODIFYFIELDVALUE, COPYFIELDVALUE,
        ADDATTACHMENT, ADDATTACHMENTS, GETATTACHMENT, REMOVEATTACHMENT, COPYATTACHMENTS,
        ADDWATCHERS, REMOVEWATCHERS,
        ADDVOTE, REMOVEVOTE,
        ADDWORK, REMOVEWORK, UPDATEWORK,
        LINKISSUE, DELETELINK,
        GETUSER, ADDUSER, UPDATEUSER, REMOVEUSER,
        ADDGROUP, REMOVEGROUP,
        ADDUSERTOGROUP, REMOVEUSERFROMGROUP,
        UPDATEUSERPROPERTY, REMOVEUSERPROPERTY,
        GETWORKFLOW, IMPORTWORKFLOW, EXPORTWORKFLOW, DELETEWORKFLOW, RUNFROMWORKFLOWLIST, COPYWORKFLOW, ADDTRANSITION, ADDTRANSITIONFUNCTION, ASSOCIATEWORKFLOW,
        CREATEWORKFLOWSCHEME, GETWORKFLOWSCHEME, DELETEWORKFLOWSCHEME, GETWORKFLOWSCHEMELIST, RUNFROMWORKFLOWSCHEMELIST,
        GETSCREENLIST, GETSCREENSCHEMELIST, GETISSUETYPESCREENSCHEMELIST, GETISSUETYPESCHEMELIST, GETFIELDCONFIGURATIONSCHEMELIST,
        GETFIELDCONFIGURATIONLIST, GETPERMISSIONSCHEMELIST, GETNOTIFICATIONSCHEMELIST, GETISSUESECURITYSCHEMELIST,
        RUNFROMSCREENLIST, RUNFROMSCREENSCHEMELIST, RUNFROMISSUETYPESCREENSCHEMELIST, RUNFROMISSUETYPESCHEMELIST,
        RUNFROMFIELDCONFIGURATIONSCHEMELIST, RUNFROMFIELDCONFIGURATIONLIST, RUNFROMPERMISSIONSCHEMELIST,
        RUNFROMNOTIFICATIONSCHEMELIST, RUNFROMISSUESECURITYSCHEMELIST,
        DELETESCREEN, DELETESCREENSCHEME, DELETEISSUETYPESCREENSCHEME, DELETEISSUETYPESCHEME, DELETEFIELDCONFIGURATION,
        DELETEFIELDCONFIGURATIONSCHEME, DELETEPERMISSIONSCHEME, DELETENOTIFICATIONSCHEME,
        DELETEISSUESECURITYSCHEME,
        ADDREMOTELINK, REMOVEREMOTELINK, GETREMOTELINKLIST, GETAPPLICATIONLINKLIST,
        EXPORTSITE, RESTOREEXPORT, EXPORTDATA, IMPORT,
        NOOP,
        NOTFOUND;

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null. Both are caught, so this never throws and unknown input
         * always yields NOTFOUND. For example, FOO and getIssue (wrong case) both give NOTFOUND.
         */
        private static Action toAction(String action) {
            try {
                return valueOf(action);
            } catch (Exception exception) {
                return NOTFOUND;
            }
        }
    }

    /**
     * Dispatches one action. The name is matched exactly with toAction, without upper-casing. A
     * first switch decides which pre-checks apply, and a second switch makes the one helper call
     * whose result string is returned.
     */
    @Override
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        Action baseAction = Action.toAction(action);
        // GETCLIENTINFO is answered before verifyRequiredServer and verifyRequiredPassword run, so
        // it needs neither option.
        if (baseAction == Action.GETCLIENTINFO) {
            return getClientInfo();
        } else {
            verifyRequiredServer();
            verifyRequiredPassword();
            // Gate switch. VALIDATELICENSE and GETSERVERINFO pass with no pre-check. LOGIN, LOGOUT
            // and GETLOGININFO return here without a license check. Every other action, NOOP and
            // NOTFOUND included, runs validateLicense first, forced only when its name starts with
            // RUN: RUNFROMCSV forces the check, GETISSUE does not.
            switch (baseAction) {
                case VALIDATELICENSE:
                case GETSERVERINFO:
                    break;
                case LOGIN:
                    return getAuthenticationRemoteHelper().login(getUser(), getPassword(), getInteger("outputFormat"));
                case LOGOUT:
                    return getAuthenticationRemoteHelper().logout();
                case GETLOGININFO:
                    return getAuthenticationRemoteHelper().getLoginInfo();
                default:
                    validateLicense(baseAction.toString().startsWith("RUN"));
            }
            // Dispatch switch. Each case reads its options, checks required ones through
            // getRequiredString or verifyRequired, and returns the chosen helper's result string.
            // A ClientException from a missing option leaves before any remote call is made.
            switch (baseAction) {
                case VALIDATELICENSE:
                    // Forces the check, so this action always validates the license even when the
                    // gate above skipped it.
                    return validateLicense(true);
                case GETSERVERINFO:
                    return getServerInfo();

                case RUN:
                    // runFromSetUp runs before each run-style action. The continue, quiet and
                    // simulate flags are read with userSpecified, so only the presence of each
                    // switch matters.
                    runFromSetUp();
                    return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
                case RUNFROMSQL:
                    runFromSetUp();
                    return runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
                case RUNFROMCSV:
                    runFromSetUp();
                    return runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
                case RUNFROMLIST:
                    runFromSetUp();
                    return runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));

                case RUNFROMISSUELIST:
                    // search and filter are rejected with a pointer to jql. These checks come
                    // before runFromSetUp, so a rejected line does no setup.
                    if (jsapResult.userSpecified("search")) {
                        throw new ClientException("The search parameter is not valid in this context. Use jql instead.");
                    }
                    if (jsapResult.userSpecified("filter")) {
                        throw new ClientException(
                                "The filter parameter is not valid in this context. Use jql instead. For instance --jql \"filter = 'my filter'\".");
                    }
                    runFromSetUp();
                    // Per this action's help text, either jql or project must be given. The
                    // project value is passed along with the JQL, and the helper combines them.
                    verifyRequired("jql", "project");
                    return getIssueHelper().runFromIssueList(getJqlParameter(), getString("project"));

                case RUNFROMPROJECTLIST:
                    runFromSetUp();
                    // The lead is resolved with getUserIdRespectingLookup, with false as the
                    // second argument. The category stays null when not given, and the limit
                    // defaults to Integer.MAX_VALUE.
                    return getProjectHelper().runFromProjectList(getUserHelper().getUserIdRespectingLookup(getString("lead"), false), getStringOrNull("category"),
                            jsapResult.getInt("limit"), getRegexPattern());
                case RUNFROMVERSIONLIST:
                    runFromSetUp();
                    return getVersionHelper().runFromVersionList(getRequiredString("project"), getInteger("limit"), getRegexPattern());
                case RUNFROMCOMPONENTLIST:
                    runFromSetUp();
                    return getComponentHelper().runFromComponentList(getRequiredString("project"), getInteger("limit"), getRegexPattern());
                case RUNFROMATTACHMENTLIST:
                    runFromSetUp();
                    return getAttachmentHelper().runFromAttachmentList();
                case RUNFROMWORKFLOWLIST:
                    runFromSetUp();
                    return getWorkflowHelper().runFromWorkflowList(getInteger("limit"), getRegexPattern());
                case RUNFROMWORKFLOWSCHEMELIST:
                    runFromSetUp();
                    return getWorkflowHelper().runFromWorkflowSchemeList(getInteger("limit"), getRegexPattern());

                case RUNFROMUSERLIST:
                    runFromSetUp();
                    // Passes the includeInactive, quiet, simulate and continue switches by
                    // presence, plus the limit and regex, so user lists honor the same filters as
                    // getUserList.
                    return getUserHelper().runFromUserList(jsapResult.userSpecified("includeInactive"), jsapResult.userSpecified("quiet"),
                            jsapResult.userSpecified("simulate"), jsapResult.getInt("limit"), getRegexPattern(), jsapResult.userSpecified("continue"));

                case RUNFROMGROUPLIST:
                    runFromSetUp();
                    return getUserHelper().runFromGroupList(jsapResult.getInt("limit"), getRegexPattern());

                case RUNFROMCOMMENTLIST:
                    runFromSetUp();
                    return getCommentHelper().runFromCommentList(getRequiredString("issue"), jsapResult.getInt("limit"), getRegexPattern());

                case RUNFROMREMOTELINKLIST:
                    runFromSetUp();
                    // Two regex patterns are passed, from regex and regex2. Per
                    // getRemoteLinkList's help, regex2 is applied to the application-type column.
                    return getRemoteLinkHelper().runFromRemoteLinkList(getRequiredString("issue"), getString("link"), getInteger("limit"), getRegexPattern(),
                            getRegexPattern("regex2"));

                case RUNFROMLINKLIST:
                    runFromSetUp();
                    // The required value may be an issue key or JQL, and the boolean tells the
                    // helper which of the two was supplied. For example, --issue ABC-1 passes true
                    // and --jql "project = ABC" passes false.
                    return getLinkHelper().runFromLinkList(getRequiredString("issue", "jql"), jsapResult.userSpecified("issue"), getInteger("limit"), getRegexPattern());

                case RUNFROMPROJECTCATEGORYLIST:
                    runFromSetUp();
                    return getProjectCategoryHelper().runFromProjectCategoryList(getInteger("limit"), getRegexPattern());

                case RUNFROMSHORTCUTLIST:
                    runFromSetUp();
                    return getShortcutHelper().runFromShortcutList(getRequiredString("project"), getInteger("limit"), getRegexPattern());

                case GETCLIENTINFO:
                    return getClientInfo();
                case RENDERREQUEST:
                    return getSystemHelper().renderRequest();

                case ADDCUSTOMFIELD:
                    // The custom field is named by field or, failing that, name. continue is
                    // passed to the helper, and per the help text it allows a second field with
                    // the same name.
                    return getFieldHelper().addCustomField(getRequiredString("field", "name"), getString("description"), getRequiredString("type"),
                            getStringOrNull("search"), jsapResult.userSpecified("continue"));
                case REMOVECUSTOMFIELD:
                    return getFieldHelper().removeCustomField(getRequiredString("field", "name"), jsapResult.userSpecified("continue"));
                case GETCUSTOMFIELDLIST:
                    // The same helper method serves both list actions. true limits the output to
                    // custom fields, false lists every field.
                    return getFieldHelper().getFieldList(true, getRegexPattern());
                case GETFIELDLIST:
                    return getFieldHelper().getFieldList(false, getRegexPattern());
                case GETSHORTCUTLIST:
                    return getShortcutHelper().getShortcutList(getRequiredString("project"), getLimitParameter(), getRegexPattern());
                case GETPROJECTTEMPLATELIST:
                    return getProjectHelper().getProjectTemplateList(getRegexPattern());

                case CREATEPROJECT:
                    // lead is required and resolved to a user id. The category is resolved through
                    // the category helper. The trailing null and false arguments are positions
                    // this action never supplies.
                    return getProjectHelper().createProject(getRequiredString("project"), null, getString("name"),
                            getUserHelper().getUserIdRespectingLookup(getRequiredString("lead"), false),
                            ProjectSchemes.getInstanceFromParameters(this), getString("defaultAssignee"), getString("description"), getString("url"),
                            getProjectCategoryHelper().getCategory(getString("category"), false, true), getString("template"), getString("type"), null, false);
                case UPDATEPROJECT:
                    // The key is upper-cased before use, so --project abc updates ABC.
                    return getProjectHelper().updateProject(getRequiredString("project").toUpperCase(), null, false, true);
                case CLONEPROJECT:
                    // Both keys are upper-cased. Each copy switch is read by presence, so cloning
                    // copies versions, components, role actors or issues only when the matching
                    // switch is given.
                    return getProjectHelper().cloneProject(getRequiredString("project").toUpperCase(), getRequiredString("toProject").toUpperCase(),
                            getString("name"), getStringOrNull("lead"), ProjectSchemes.getInstanceFromParameters(this), getStringOrNull("defaultAssignee"),
                            getStringOrNull("description"), getStringOrNull("url"), getProjectCategoryHelper().getCategory(getString("category"), false, true),
                            getString("template"), getString("type"), getJsapResult().userSpecified("continue"),
                            getJsapResult().userSpecified("copyVersions"), getJsapResult().userSpecified("copyComponents"), getJsapResult().userSpecified("copyRoleActors"),
                            getJsapResult().userSpecified("cloneIssues"), getJsapResult().userSpecified("replace"));
                case DELETEPROJECT:
                    return getProjectHelper().deleteProject(getRequiredString("project"));
                case GETPROJECT:
                    return getProjectHelper().getProject(getRequiredString("project"), jsapResult.getBoolean("suppressId"));
                case GETPROJECTLIST:
                    return getProjectHelper().getProjectList(getUserHelper().getUserIdRespectingLookup(getString("lead"), false),
                            getStringOrNull("category"), jsapResult.getInt("limit"), getRegexPattern(),
                            getInteger("outputFormat"));
                case ADDSHORTCUT:
                    return getShortcutHelper().addShortcut(getRequiredString("project"), getString("name"), getString("url"));
                case REMOVESHORTCUT:
                    // One of name or id must be given. Both are passed, with null for the one that
                    // is absent, and the helper picks by whichever is set.
                    verifyRequired("name", "id");
                    return getShortcutHelper().removeShortcut(getRequiredString("project"), getStringOrNull("name"), getLongOrNull("id"),
                            jsapResult.userSpecified("continue"));

                case GETPROJECTCATEGORY:
                    return getProjectCategoryHelper().getProjectCategory(getRequiredString("category", "name"));
                case ADDPROJECTCATEGORY:
                    // Takes name, or category when name is absent, and also requires a
                    // description, matching the name, description requirement in the help text.
                    return getProjectCategoryHelper().addProjectCategory(getRequiredString("name", "category"), getRequiredString("description"));
                case UPDATEPROJECTCATEGORY:
                    // Unset name and description arrive as null, which the helper uses to tell
                    // which parts to change.
                    return getProjectCategoryHelper().updateProjectCategory(getRequiredString("category"), getStringOrNull("name"), getStringOrNull("description"));
                case REMOVEPROJECTCATEGORY:
                    return getProjectCategoryHelper().removeProjectCategory(getRequiredString("category", "name"));
                case GETPROJECTCATEGORYLIST:
                    return getProjectCategoryHelper().getProjectCategoryList(getInteger("limit"), getRegexPattern());

                case CREATEBOARD:
                    return getAgileHelper().createBoard();
                case DELETEBOARD:
                    // deleteFilter is read by presence. Per its option text, it asks for the
                    // board's filter to be deleted as well.
                    return getAgileHelper().deleteBoard(jsapResult.userSpecified("deleteFilter"), jsapResult.userSpecified("continue"));
                case GETBOARDLIST:
                    return getAgileHelper().getBoardList();
                case CREATEFILTER:
                    return getAgileHelper().createFilter();
                case UPDATEFILTER:
                    return getAgileHelper().updateFilter();
                case GETFILTER:
                    return getAgileHelper().getFilter();
                case DELETEFILTER:
                    return getAgileHelper().deleteFilter(jsapResult.userSpecified("continue"));
                case SETSHARESCOPE:
                    return getAgileHelper().setShareScope();
                case GETFILTERLIST:
                    // The favorite switch is passed by presence, alongside the limit and the regex
                    // on filter names.
                    return getAgileHelper().getFilterList(jsapResult.userSpecified("favorite"), getInteger("limit"), getRegexPattern());

                case GETISSUETYPELIST:
                    return getProjectHelper().getIssueTypeList();
                case GETSTATUSLIST:
                    return getSystemHelper().getStatusList(getString("project"));

                case GETVERSION:
                    return getVersionHelper().getVersion(getRequiredString("project"), getRequiredString("version", "name"), getString("dateFormat"));
                case ADDVERSION:
                    // The description's newlines are converted by CliUtils.convertNewLine. This
                    // local is declared in this case and reused by later cases of the same switch;
                    // each of them assigns it before reading it, as Java requires.
                    String description = CliUtils.convertNewLine(getString("description"));
                    return getVersionHelper().addVersion(getRequiredString("project"), getRequiredString("version", "name"), description, getStringOrNull("after"),
                            getStringOrNull("startDate"), getStringOrNull("date"), jsapResult.userSpecified("replace"));
                case UPDATEVERSION:
                    description = CliUtils.convertNewLine(getString("description"));
                    return getVersionHelper().updateVersion(getRequiredString("project"), getRequiredString("version", "name"), getString("name"), description,
                            getStringOrNull("after"), getStringOrNull("startDate"), getStringOrNull("date"));
                case COPYVERSION:
                    description = CliUtils.convertNewLine(getStringOrNull("description"));
                    // toProject falls back to project and the new name falls back to version, so a
                    // copy can stay inside one project. For example, --project ABC --version 1.0
                    // --name 1.0b copies within ABC.
                    return getVersionHelper().copyVersion(getRequiredString("project"), getRequiredString("version", "name"),
                            getRequiredString("toProject", "project"), getRequiredString("name", "version"), jsapResult.userSpecified("replace"), description,
                            getStringOrNull("after"), getStringOrNull("startDate"), getStringOrNull("date"));
                case COPYVERSIONS:
                    return getVersionHelper().copyVersions(getRequiredString("project"), getRequiredString("toProject"), jsapResult.userSpecified("replace"));
                case DELETEVERSION:
                    return getVersionHelper().deleteVersion(getRequiredString("project"), getRequiredString("version", "name"), getString("affectsVersions"),
                            getString("fixVersions"), jsapResult.userSpecified("continue"));
                case RELEASEVERSION:
                    // Release and unrelease share one helper method; true releases here and false
                    // unreleases in the next case, with the same date, description and date-format
                    // arguments.
                    return getVersionHelper().releaseVersion(getRequiredString("project"), getRequiredString("version", "name"), true, getStringOrNull("date"),
                            getStringOrNull("description"), getDateFormatHelper(), jsapResult.userSpecified("continue"));
                case UNRELEASEVERSION:
                    return getVersionHelper().releaseVersion(getRequiredString("project"), getRequiredString("version", "name"), false, getStringOrNull("date"),
                            getStringOrNull("description"), getDateFormatHelper(), jsapResult.userSpecified("continue"));
                case ARCHIVEVERSION:
                    // Archive and unarchive share one method; the boolean is true for archive and
                    // false for unarchive.
                    return getVersionHelper().archiveVersion(getRequiredString("project"), getRequiredString("version", "name"), true, getStringOrNull("description"),
                            jsapResult.userSpecified("continue"));
                case UNARCHIVEVERSION:
                    return getVersionHelper().archiveVersion(getRequiredString("project"), getRequiredString("version", "name"), false, getStringOrNull("description"),
                            jsapResult.userSpecified("continue"));

                case GETCOMPONENT:
                    return getComponentHelper().getComponent(getRequiredString("project"), getRequiredString("component", "name"));
                case ADDCOMPONENT:
                    // Only this component action converts newlines in the description.
                    // UPDATECOMPONENT passes its description unchanged.
                    return getComponentHelper().addComponent(getRequiredString("project"), getRequiredString("component", "name"),
                            CliUtils.convertNewLine(getString("description")), getString("lead"), getString("defaultAssignee"), getJsapResult().userSpecified("replace"));
                case UPDATECOMPONENT:
                    return getComponentHelper().updateComponent(getRequiredString("project"), getRequiredString("component", "name"), getStringOrNull("name"),
                            getStringOrNull("description"), getStringOrNull("lead"), getStringOrNull("defaultAssignee"));
                case DELETECOMPONENT:
                    return getComponentHelper().deleteComponent(getRequiredString("project"), getRequiredString("component", "name"),
                            jsapResult.userSpecified("continue"));
                case COPYCOMPONENT:
                    // The target name falls back from toComponent to name and then to the source
                    // component itself. For example, --component UI --toProject XYZ copies it as
                    // UI, adding --name Web makes it Web, and adding --toComponent Front makes it
                    // Front.
                    String component = getRequiredString("component", "name");
                    String toComponent = getString("toComponent", getString("name", component));
                    description = CliUtils.convertNewLine(getStringOrNull("description"));
                    return getComponentHelper().copyComponent(getRequiredString("project"), getRequiredString("toProject", "project"), component, toComponent,
                            description, getStringOrNull("lead"), getStringOrNull("defaultAssignee"), getJsapResult().userSpecified("replace"));
                case COPYCOMPONENTS:
                    // components may be left out. The help text describes the action as copying
                    // all or some components, so this value selects the subset.
                    return getComponentHelper().copyComponents(getRequiredString("project"), getRequiredString("toProject"), getString("components"),
                            getJsapResult().userSpecified("replace"));

                case GETPROJECTROLELIST:
                    return getProjectRoleHelper().getProjectRoleList(getRegexPattern());
                case GETPROJECTROLEBYUSERLIST:
                    // userId is required. Projects are filtered by lead (resolved like other user
                    // ids), category and the regex.
                    return getProjectRoleHelper().getProjectRoleByUserList(getRequiredString("userId"), getUserHelper().getUserIdRespectingLookup(getString("lead"), false),
                            getStringOrNull("category"), getRegexPattern());
                case GETVERSIONLIST:
                    return getVersionHelper().getVersionList(getRequiredString("project"), getInteger("limit"), getRegexPattern(), getInteger("outputFormat"), getString("dateFormat"));
                case GETCOMPONENTLIST:
                    return getComponentHelper().getComponentList(getRequiredString("project"), getInteger("limit"), getRegexPattern(), getInteger("outputFormat"));
                case GETSECURITYLEVELLIST:
                    return getProjectHelper().getSecurityLevelList(getRequiredString("project"), getRegexPattern(), getInteger("outputFormat"));
                case ADDPROJECTROLE:
                    return getProjectRoleHelper().addProjectRole(getRequiredString("name"), getString("description"), jsapResult.userSpecified("replace"),
                            jsapResult.userSpecified("continue"));
                case UPDATEPROJECTROLE:
                    return getProjectRoleHelper().updateProjectRole(getRequiredString("role"), getStringOrNull("name"), getStringOrNull("description"));
                case REMOVEPROJECTROLE:
                    return getProjectRoleHelper().removeProjectRole(getRequiredString("role", "name"),
                            jsapResult.userSpecified("continue"));
                case GETPROJECTROLEACTORLIST:
                    return getProjectRoleHelper().getProjectRoleActorList(getRequiredString("project"), getRequiredString("role"));
                case ADDPROJECTROLEACTORS:
                    // Adding and removing actors share one method, true adds and false removes.
                    // Add requires role, while remove reads it with getString.
                    return getProjectRoleHelper().addOrRemoveProjectRoleActors(getRequiredString("project"), getRequiredString("role"), true);
                case COPYPROJECTROLEACTORS:
                    return getProjectRoleHelper().copyProjectRoleActors(getRequiredString("project"), getRequiredString("toProject"));
                case REMOVEPROJECTROLEACTORS:
                    return getProjectRoleHelper().addOrRemoveProjectRoleActors(getRequiredString("project"), getString("role"), false);

                case CREATEISSUE:
                    // The return value is discarded on purpose. This call only ensures that
                    // project or parent was given, and the two values are then read on their own
                    // so that either may be null.
                    getRequiredString("project", "parent");
                    return getIssueHelper().createIssue(getString("project"), getRequiredIssueTypeParameter(), getString("parent"));
                case DELETEISSUE:
                    return getIssueHelper().deleteIssue(getRequiredString("issue").toUpperCase(), jsapResult.userSpecified("continue"));
                case CLONEISSUE:
                    // The target project comes from getCloneToProjectParameter, so toProject wins
                    // and project is the fallback. The issue type is optional here.
                    return getCloneIssueHelper().cloneIssue(getRequiredString("issue"), getCloneToProjectParameter(), getIssueTypeParameter());
                case CLONEISSUES:
                    return getCloneIssueHelper().cloneIssues(getCloneToProjectParameter(), getRequiredJqlParameter(), jsapResult.userSpecified("continue"));
                case UPDATEISSUE:
                    // Same pattern as createIssue: the call only ensures issue or jql is present,
                    // and both values are then passed, either possibly null.
                    getRequiredString("issue", "jql");
                    return getIssueHelper().updateIssue(getString("issue"), getString("jql"), suppressNotify());
                case UPDATEORCREATEISSUE:
                case CREATEORUPDATEISSUE:
                    // Both synonyms run the same code. JQL and an issue type are required, and per
                    // the help text the helper updates a single match or creates an issue when
                    // none is found.
                    getRequiredString("project", "parent");
                    return getIssueHelper().createOrUpdate(getRequiredJqlParameter(), getString("project"), getRequiredIssueTypeParameter(), getString("parent"),
                            jsapResult.getString("dateFormat"), suppressNotify());
                case ASSIGNISSUE:
                    return getIssueHelper().assignIssue();
                case TRANSITIONISSUE:
                    // The issue key is upper-cased. The comment, role and group are passed so that
                    // a transition can add a comment with restricted visibility.
                    return getIssueHelper().transitionIssue(getRequiredString("issue").toUpperCase(), getRequiredString("transition"), getString("comment"),
                            getString("role"), getString("group"), jsapResult.getString("dateFormat"));
                case PROGRESSISSUE:
                    // This synonym also accepts step in place of transition, because
                    // getRequiredString takes the first of the two that is present.
                    return getIssueHelper().transitionIssue(getRequiredString("issue").toUpperCase(), getRequiredString("transition", "step"),
                            getString("comment"), getString("role"), getString("group"), jsapResult.getString("dateFormat"));
                case GETAVAILABLESTEPS:
                case GETTRANSITIONLIST:
                    return getIssueHelper().getTransitionList(getRequiredString("issue").toUpperCase(), getInteger("outputFormat"));

                case ADDCOMMENT:
                    return getCommentHelper().addComment();
                case REMOVECOMMENT:
                    // The comment id is required and read as a long, so a non-numeric id fails in
                    // option handling before any remote call.
                    return getCommentHelper().removeComment(getRequiredString("issue").toUpperCase(), getRequiredLong("id"));
                case GETCOMMENT:
                    return getCommentHelper().getComment(getRequiredString("issue").toUpperCase(), getRequiredLong("id"));
                case UPDATECOMMENT:
                    return getCommentHelper().updateComment(getRequiredString("issue").toUpperCase(), getRequiredLong("id"),
                            getStringOrNull("comment"), getStringOrNull("role"), getStringOrNull("group"));
                case GETCOMMENTLIST:
                    return getCommentHelper().getCommentList();
                case GETCOMMENTS:
                    return getCommentHelper().getComments();

                case ADDATTACHMENT:
                    // The file parameter is required for a single attachment. name is optional and
                    // passed through as given.
                    return getAttachmentHelper().addAttachment(getRequiredString("issue"), getRequiredFileParameter(), getString("name"));
                case ADDATTACHMENTS:
                    // recursive is read by presence, and the regex selects files within the
                    // directory given by file.
                    return getAttachmentHelper().addAttachments(getRequiredString("issue"), getRequiredFileParameter(), jsapResult.userSpecified("recursive"), getRegexPattern());
                case REMOVEATTACHMENT:
                    return getAttachmentHelper().removeAttachment();
                case COPYATTACHMENTS:
                    return getAttachmentHelper().copyAttachments(getRequiredString("issue"), getRequiredString("toIssue"), getString("name"), getRegexPattern());

                case GETISSUE:
                    return getIssueHelper().getIssue(getRequiredString("issue"), getString("dateFormat"), jsapResult.userSpecified("suppressId"));
                case GETISSUEHISTORYLIST:
                    return getIssueHelper().getIssueHistoryList();
                case GETFIELDVALUE:
                    // withId is read by presence. The date format and reference are passed so that
                    // values such as dates come back in the requested form.
                    return getFieldHelper().getFieldValue(getRequiredString("issue"), getRequiredString("field"),
                            jsapResult.userSpecified("withId"), jsapResult.getString("dateFormat"), getString("reference"));
                case SETFIELDVALUE:
                    // Accepts a single value, a list of values or a file, plus an optional second
                    // field. The appendText, append and subtract switches say how the new value
                    // combines with the current one.
                    return getFieldHelper().setFieldValue(getRequiredString("issue"), getRequiredString("field"), getStringOrNull("value"),
                            getStringOrNull("values"), getFileParameter(), getString("field2"), getStringOrNull("values2"),
                            jsapResult.userSpecified("appendText"), jsapResult.userSpecified("append"), jsapResult.userSpecified("subtract"),
                            jsapResult.getString("dateFormat"), suppressNotify());
                case MODIFYFIELDVALUE:
                    // The result is discarded; this call only enforces that findReplace or
                    // findReplaceRegex was given, since the helper reads those options itself.
                    getRequiredString("findReplace", "findReplaceRegex");
                    return getFieldHelper().modifyFieldValue(getRequiredString("issue"), getRequiredString("field"), getString("field2"),
                            jsapResult.getString("dateFormat"), suppressNotify());
                case COPYFIELDVALUE:
                    // Both issue keys are upper-cased, and field2 may name a different target
                    // field on the target issue.
                    return getFieldHelper().copyFieldValue(getRequiredString("issue").toUpperCase(), getString("toIssue").toUpperCase(), getRequiredString("field"),
                            getString("field2"), jsapResult.getString("dateFormat"), suppressNotify());

                case ADDLABELS:
                    // Labels are added or removed by one shared method, true for add and false for
                    // remove, and both honor suppressNotify.
                    return getIssueHelper().addOrRemoveLabelsForIssue(getRequiredString("issue"), getRequiredString("labels"), true, suppressNotify());
                case REMOVELABELS:
                    return getIssueHelper().addOrRemoveLabelsForIssue(getRequiredString("issue"), getRequiredString("labels"), false, suppressNotify());

                case GETATTACHMENT:
                    return getAttachmentHelper().getAttachment(getRequiredString("issue"));
                case GETATTACHMENTLIST:
                    return getAttachmentHelper().getAttachmentList(getRequiredString("issue"), getRegexPattern(), getString("dateFormat"), getInteger("outputFormat"));

                case GETLINKLIST:
                    return getLinkHelper().getLinkList(getRequiredString("issue", "jql"), jsapResult.userSpecified("issue"), jsapResult.getInt("limit"), getRegexPattern());

                case ADDWATCHERS:
                    return getVoteWatchHelper().addWatchers();
                case REMOVEWATCHERS:
                    return getVoteWatchHelper().removeWatchers();
                case GETWATCHERLIST:
                    return getVoteWatchHelper().getWatcherList();
                case ADDVOTE:
                    return getVoteWatchHelper().handleVote(true);
                case REMOVEVOTE:
                    return getVoteWatchHelper().handleVote(false);
                case GETVOTERLIST:
                    return getVoteWatchHelper().getVoterList();

                case LINKISSUE:
                    return getLinkHelper().linkIssue();
                case DELETELINK:
                    return getLinkHelper().deleteLink();
                case GETLINKTYPELIST:
                    return getLinkHelper().getLinkTypeList();
                case GETISSUELIST:
                    // Same search and filter rejection as RUNFROMISSUELIST, but with no
                    // runFromSetUp, because this returns a list instead of running actions.
                    if (jsapResult.userSpecified("search")) {
                        throw new ClientException("The search parameter is not valid in this context. Use jql instead.");
                    }
                    if (jsapResult.userSpecified("filter")) {
                        throw new ClientException(
                                "The filter parameter is not valid in this context. Use jql instead. For instance --jql \"filter = 'my filter'\".");
                    }
                    verifyRequired("jql", "project");
                    return getIssueHelper().getIssueList(getJqlParameter(), getString("project"), jsapResult.userSpecified("withId"));

                case ADDWORK:
                    return getWorkHelper().addWork();
                case REMOVEWORK:
                    return getWorkHelper().removeWork();
                case UPDATEWORK:
                    return getWorkHelper().updateWork();
                case GETWORKLIST:
                    return getWorkHelper().getWorkList();

                case GETUSER:
                    // The two flags tell the helper whether the required value is a user id, a
                    // user key or, when neither is set, a name.
                    return getUserHelper().getUser(getRequiredString("userId", "userKey", "name"),
                            jsapResult.userSpecified("userId"), jsapResult.userSpecified("userKey"));
                case ADDUSER:
                    return getUserHelper().addUser(getRequiredString("userId"), getString("userPassword"), getRequiredString("userEmail"),
                            getString("userFullName"), jsapResult.userSpecified("notify"), jsapResult.userSpecified("preserveCase"),
                            getString("group"), jsapResult.userSpecified("continue"));
                case UPDATEUSER:
                    // Email and full name are passed only when the user typed them. Otherwise they
                    // are null, so an option default never reaches the helper and null means leave
                    // unchanged.
                    return getUserHelper().updateUser(getRequiredString("userId", "userKey"),
                            jsapResult.userSpecified("userId"),
                            jsapResult.userSpecified("userEmail") ? getString("userEmail") : null,
                            jsapResult.userSpecified("userFullName") ? getString("userFullName") : null,
                            getString("newUserId"));
                case REMOVEUSER:
                    return getUserHelper().removeUser(getRequiredString("userId"), jsapResult.userSpecified("continue"));
                case ADDGROUP:
                    // preserveCase is read by presence. Per its option text, names are otherwise
                    // lower-cased by actions such as addGroup.
                    return getUserHelper().addGroup(getRequiredString("group"), jsapResult.userSpecified("preserveCase"), jsapResult.userSpecified("continue"));
                case REMOVEGROUP:
                    return getUserHelper().removeGroup(getRequiredString("group"),
                            getString("defaultGroup"), jsapResult.userSpecified("continue"));

                case ADDUSERTOGROUP:
                    return getUserHelper().addUserToGroup(getRequiredString("userId"), getRequiredString("group"),
                            jsapResult.userSpecified("autoGroup"), jsapResult.userSpecified("preserveCase"), jsapResult.userSpecified("continue"));
                case REMOVEUSERFROMGROUP:
                    return getUserHelper().removeUserFromGroup(getRequiredString("userId"), getRequiredString("group"), jsapResult.userSpecified("continue"));

                case UPDATEUSERPROPERTY:
                    return getUserPropertyHelper().updateUserProperty();
                case REMOVEUSERPROPERTY:
                    return getUserPropertyHelper().removeUserProperty();

                case GETUSERLIST:
                case LISTUSERS:
                    // Both synonyms call the same method with the includeInactive switch, the
                    // limit, which defaults to Integer.MAX_VALUE, the regex and the continue
                    // switch.
                    return getUserHelper().getUserList(jsapResult.userSpecified("includeInactive"), jsapResult.getInt("limit"),
                            getRegexPattern(), jsapResult.userSpecified("continue"));
                case GETGROUPLIST:
                    return getUserHelper().getGroupList(jsapResult.getInt("limit"), getRegexPattern());

                case GETWORKFLOW:
                    return getWorkflowHelper().getWorkflow(getRequiredString("workflow", "name"), getString("dateFormat"));
                case IMPORTWORKFLOW:
                    return getWorkflowHelper().importWorkflow(getRequiredString("workflow", "name"), getString("description"), getRequiredFileParameter());
                case EXPORTWORKFLOW:
                    return getWorkflowHelper().exportWorkflow(getRequiredString("workflow", "name"));
                case DELETEWORKFLOW:
                    return getWorkflowHelper().deleteWorkflow(getRequiredString("workflow", "name"), jsapResult.userSpecified("continue"));
                case GETWORKFLOWLIST:
                    return getWorkflowHelper().getWorkflowList(getInteger("limit"), getRegexPattern(), getString("dateFormat"));
                case COPYWORKFLOW:
                    return getWorkflowHelper().copyWorkflow(getRequiredString("workflow"), getRequiredString("name"), getString("description"));
                case ADDTRANSITION:
                    return getWorkflowHelper().addTransition(getRequiredString("workflow"), getRequiredString("name"), getString("description"), getRequiredString("step"),
                            getString("transition"), getString("screen"));
                case ADDTRANSITIONFUNCTION:
                    return getWorkflowHelper().addTransitionFunction(getRequiredString("workflow"), getRequiredString("step"), getRequiredString("transition"),
                            getRequiredString("type"), getRequiredString("functionKey"));
                case CREATEWORKFLOWSCHEME:
                    return getWorkflowHelper().createWorkflowScheme(getRequiredString("name"), getString("description"), getRequiredString("workflow"));
                case GETWORKFLOWSCHEME:
                    return getWorkflowHelper().getWorkflowScheme(getRequiredString("name"));
                case GETWORKFLOWSCHEMELIST:
                    // The output format selects the lister. For example, --outputFormat 2 uses the
                    // workflow helper with that format, while 1 or lower uses the generic
                    // configuration list with a Projects column.
                    int outputFormat = getInteger("outputFormat");
                    if (outputFormat > 1) {
                        return getWorkflowHelper().getWorkflowSchemeList(getInteger("limit"), getRegexPattern(), outputFormat);
                    } else {
                        return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.WORKFLOW_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
                    }
                case DELETEWORKFLOWSCHEME:
                    // id is preferred. name is only required, and only read, when no id was given,
                    // so --id 10100 deletes by id even if no name is present.
                    Long id = getLongOrNull("id");
                    return getWorkflowHelper().deleteWorkflowScheme(id, id != null ? null : getRequiredString("name"), jsapResult.userSpecified("continue"));
                case ASSOCIATEWORKFLOW:
                    return getWorkflowHelper().associateWorkflow(getRequiredString("name"), getRequiredString("workflowScheme"));

                case GETSCREENLIST:
                    // Each of these list actions differs only in its ConfigManagementHelper.TYPE
                    // constant and the one or two label strings passed to the shared getList; null
                    // fills the unused second label.
                    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.SCREEN, jsapResult.getInt("limit"), getRegexPattern(), "Screen Schemes", "Workflows");
                case GETSCREENSCHEMELIST:
                    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.SCREEN_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Issue Type Screen Schemes", null);
                case GETISSUETYPESCREENSCHEMELIST:
                    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCREEN_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
                case GETISSUETYPESCHEMELIST:
                    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Issue Types", "Projects");
                case GETFIELDCONFIGURATIONSCHEMELIST:
                    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
                case GETFIELDCONFIGURATIONLIST:
                    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION, jsapResult.getInt("limit"), getRegexPattern(), "Field Configuration Schemes", null);
                case GETPERMISSIONSCHEMELIST:
                    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.PERMISSION_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
                case GETNOTIFICATIONSCHEMELIST:
                    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.NOTIFICATION_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);
                case GETISSUESECURITYSCHEMELIST:
                    return getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.ISSUE_SECURITY_SCHEME, jsapResult.getInt("limit"), getRegexPattern(), "Projects", null);

                case RUNFROMSCREENLIST:
                    runFromSetUp();
                    // Each run-from list performs runFromSetUp and then calls the shared
                    // runFromList with a type and a final word. For screens that word is screen,
                    // the same word this action's help gives as its replacement variable.
                    return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.SCREEN,
                            jsapResult.getInt("limit"), getRegexPattern(), "screen");
                case RUNFROMSCREENSCHEMELIST:
                    runFromSetUp();
                    return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.SCREEN_SCHEME,
                            jsapResult.getInt("limit"), getRegexPattern(), "scheme");
                case RUNFROMISSUETYPESCREENSCHEMELIST:
                    runFromSetUp();
                    return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCREEN_SCHEME,
                            jsapResult.getInt("limit"), getRegexPattern(), "scheme");
                case RUNFROMISSUETYPESCHEMELIST:
                    runFromSetUp();
                    return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCHEME,
                            jsapResult.getInt("limit"), getRegexPattern(), "scheme");
                case RUNFROMFIELDCONFIGURATIONSCHEMELIST:
                    runFromSetUp();
                    return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION_SCHEME,
                            jsapResult.getInt("limit"), getRegexPattern(), "scheme");
                case RUNFROMFIELDCONFIGURATIONLIST:
                    runFromSetUp();
                    return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION,
                            jsapResult.getInt("limit"), getRegexPattern(), "fieldConfiguration");
                case RUNFROMPERMISSIONSCHEMELIST:
                    runFromSetUp();
                    return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.PERMISSION_SCHEME,
                            jsapResult.getInt("limit"), getRegexPattern(), "scheme");
                case RUNFROMNOTIFICATIONSCHEMELIST:
                    runFromSetUp();
                    return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.NOTIFICATION_SCHEME,
                            jsapResult.getInt("limit"), getRegexPattern(), "scheme");
                case RUNFROMISSUESECURITYSCHEMELIST:
                    runFromSetUp();
                    return getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.ISSUE_SECURITY_SCHEME,
                            jsapResult.getInt("limit"), getRegexPattern(), "scheme");

                case DELETESCREEN:
                    // The id comes straight from the parsed long option. Among these delete
                    // actions, only DELETEFIELDCONFIGURATION passes true as the last argument.
                    return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.SCREEN,
                            jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
                case DELETESCREENSCHEME:
                    return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.SCREEN_SCHEME,
                            jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
                case DELETEISSUETYPESCREENSCHEME:
                    return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCREEN_SCHEME,
                            jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
                case DELETEISSUETYPESCHEME:
                    return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCHEME,
                            jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
                case DELETEFIELDCONFIGURATION:
                    return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION,
                            jsapResult.getLong("id"), jsapResult.userSpecified("continue"), true);
                case DELETEFIELDCONFIGURATIONSCHEME:
                    return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION_SCHEME,
                            jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
                case DELETEPERMISSIONSCHEME:
                    return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.PERMISSION_SCHEME,
                            jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
                case DELETENOTIFICATIONSCHEME:
                    return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.NOTIFICATION_SCHEME,
                            jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);
                case DELETEISSUESECURITYSCHEME:
                    return getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.ISSUE_SECURITY_SCHEME,
                            jsapResult.getLong("id"), jsapResult.userSpecified("continue"), false);

                case ADDREMOTELINK:
                    // name or link is required. The link, URL, target issue and optional reverse
                    // link are passed along, and the target server comes from
                    // getTargetServerParameter.
                    return getRemoteLinkHelper().addRemoteLink(getRequiredString("issue"), getRequiredString("name", "link"), getString("link"),
                            getString("url"), getString("toIssue"), getStringOrNull("reverseLink"), getTargetServerParameter(), null);
                case REMOVEREMOTELINK:
                    return getRemoteLinkHelper().removeRemoteLink(getRequiredString("issue"), getRequiredString("name"));
                case GETREMOTELINKLIST:
                    return getRemoteLinkHelper().getRemoteLinkList(getRequiredString("issue"), getString("link"),
                            getInteger("outputFormat"), getInteger("limit"), getRegexPattern(), getRegexPattern("regex2"));
                case GETAPPLICATIONLINKLIST:
                    // Application links are served by the inherited
                    // getApplicationLinksRemoteHelper, filtered by optional type, limit and regex.
                    return getApplicationLinksRemoteHelper().getApplicationLinkList(getString("type"), getInteger("limit"), getRegexPattern());

                case EXPORTSITE:
                    // The file parameter may be absent. exportAttachments is read by presence,
                    // which per its help text applies to cloud exports only.
                    return getExportHelper().exportSite(getFileParameter(), jsapResult.userSpecified("exportAttachments"));
                case RESTOREEXPORT:
                    return getExportHelper().restoreExport();

                case EXPORTDATA:
                    return getExportHelper().exportData();
                case IMPORT:
                    // value or file must be given. Both are passed, possibly null, with the log
                    // file option and the quiet switch.
                    verifyRequired("value", "file");
                    return getImportHelper().importData(getStringOrNull("value"), getFileParameter(),
                            getOptionValue("logFile"), jsapResult.userSpecified("quiet"));

                case NOOP:
                    // NOOP does nothing after the license gate and returns an empty result string.
                    return "";
                default:
                    // Reached by NOTFOUND and by any constant without a case above. For example,
                    // an action typed as FOO ends here with an InvalidActionClientException naming
                    // FOO.
                    throw new InvalidActionClientException("Invalid action specified: " + action
                            + ".  Use --help for more information.");
            }
        }
    }

    /**
     * Builds the help entry for one action. Each call passes the action's camel-case name, a
     * description, a required-parameter list, an optional-parameter list and, for some actions, an
     * output format legend. This text is separate from handleRequest, so a parameter added or
     * renamed there needs a matching edit here.
     */
    protected ActionHelp getActionHelp(JiraClient.Action action) {

        // Shared parameter fragments are concatenated into several entries. The embedded newline
        // and tab break long lists into indented lines. The fragments ending in a comma and space
        // can be followed directly by more names, while fileAndReplace has no trailing separator
        // and is placed last or followed by an explicit comma.
        final String standardIssueFields = "priority, reporter, assignee, description, components, affectsVersions, fixVersions, environment,\n\t "
                + "security, field, value, values, field2, values2, lookup,\n\t date, dateFormat, custom, autoVersion, autoComponent, ";
        final String standardIssueFieldsUpdateOnly = "issueType or type, summary, resolution, labels,\n\t ";
        final String standardCommentFields = "comment, group, role, ";
        final String fileAndReplace = "findReplace, findReplaceRegex, file, encoding";

        switch (action) {
            case VALIDATELICENSE:
                // License, run and client-info help come from inherited actionHelpFor methods,
                // keeping those texts shared with other clients built on the same base class.
                return actionHelpForValidateLicense();
            case GETSERVERINFO:
                // The fifth argument is the output format legend, here 1 for basic and 2 for
                // detail, which matches getServerInfo's test of outputFormat greater than 1.
                return new ActionHelp("getServerInfo", "Get information about the JIRA server.", "",
                        "outputFormat, dateFormat, file, append, encoding", "1 - basic, 2 - detail");
            case LOGIN:
                return new ActionHelp("login",
                        "Login to remote server. Returns login token that can be used on subsequent requests with the login or loginFromStandardInput parameters.",
                        "password", "user");
            case LOGOUT:
                return new ActionHelp("logout", "Logout of remote server.", "", "");
            case GETLOGININFO:
                return new ActionHelp("getLoginInfo",
                        "Get login information for the current logged in user.", "", "");

            case RUN:
                return actionHelpForRun();
            case RUNFROMSQL:
                return actionHelpForRunFromSql();
            case RUNFROMCSV:
                return actionHelpForRunFromCsv();
            case RUNFROMLIST:
                return actionHelpForRunFromList();

            case RUNFROMISSUELIST:
                // The required text jql or project mirrors handleRequest's verifyRequired call for
                // this action. The same search and filter rejection applies there.
                return new ActionHelp("runFromIssueList",
                        "Run actions for each issue from an issue list based on a jql search. Available replacement variables are project, issue, issueId.",
                        "jql or project",
                        "common, continue, simulate, limit, clearFileBeforeAppend" + ", " + fileAndReplace);
            case RUNFROMPROJECTLIST:
                return new ActionHelp("runFromProjectList",
                        "Run actions for each project with optional filtering by lead, category, and regex on project key. Available replacement variables are project, projectId.",
                        "",
                        "lead, category, regex, common, continue, simulate, limit, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMVERSIONLIST:
                return new ActionHelp("runFromVersionList",
                        "Run actions for each version in a project. Available replacement variables are project, projectId, version, versionId.", "project",
                        "regex, common, continue, simulate, limit, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMCOMPONENTLIST:
                return new ActionHelp("runFromComponentList",
                        "Run actions for each component in a project. Available replacement variables are project, projectId, component, componentId.", "project",
                        "regex, common, continue, simulate, limit, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMATTACHMENTLIST:
                return new ActionHelp("runFromAttachmentList",
                        "Run actions for a list of attachments for an issue. Available replacement variables are attachment, attachmentId.", "issue",
                        "common, continue, simulate, limit, regex, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMWORKFLOWLIST:
                return new ActionHelp("runFromWorkflowList",
                        "Run action for each workflow with regex filtering on workflow name. Available replacement variable is workflow.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMWORKFLOWSCHEMELIST:
                return new ActionHelp("runFromWorkflowSchemeList",
                        "Run action for each workflow scheme with regex filtering on workflow scheme name. Available replacement variables are scheme and schemeId.",
                        "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMUSERLIST:
                return new ActionHelp("runFromUserList",
                        "Run action for each user with similar filtering as getUserList. Available replacement variable is userId.",
                        "group or name or project and role", "regex, limit, includeInactive, " + "continue, simulate, clearFileBeforeAppend, "
                                + fileAndReplace);
            case RUNFROMGROUPLIST:
                return new ActionHelp("runFromGroupList",
                        "Run action for each group with optional regex filtering on group name. Available replacement variable is group.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMCOMMENTLIST:
                return new ActionHelp("runFromCommentList",
                        "Run action for each comment for an issue with optional regex filtering on the comment body. Available replacement variable is commentId.",
                        "issue", "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMREMOTELINKLIST:
                return new ActionHelp("runFromRemoteLinkList",
                        "Run action for each remote link for an issue with optional filtering defined the same as for getRemoteLinkList.", "issue",
                        "link, regex, regex2, targetUser, targetPassword, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);

            case RUNFROMLINKLIST:
                // issue or jql here matches handleRequest, which reads whichever is present and
                // tells the helper which one it was.
                return new ActionHelp("runFromLinkList",
                        "Run action for each issue link for an issue or issues selected by JQL including filtering just like with getLinkList.", "issue or jql",
                        "limit, regex, options, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMPROJECTCATEGORYLIST:
                return new ActionHelp("runFromProjectCategoryList",
                        "Run action for each project category with filtering like with getProjectCategoryList.", "",
                        "limit, regex, options, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMSHORTCUTLIST:
                return new ActionHelp("runFromShortcutList",
                        "Experimental. Run actions for each shortcut matching selection criteria similar to getShortcutList. Available replacement variables are shortcut and shortcutId.",
                        "project", "regex, limit, clearFileBeforeAppend, " + fileAndReplace);

            case GETCLIENTINFO:
                return actionHelpForGetClientInfo();
            case RENDERREQUEST:
                return new ActionHelp("renderRequest",
                        "Render url based request. The response data modified by findReplace processing is returned.",
                        "request or project or issue",
                        "requestParameters, requestType, type, acceptType, " + fileAndReplace);

            case ADDCUSTOMFIELD:
                return new ActionHelp("addCustomField",
                        "Add a new custom field. Type must be a valid custom field type key. Optionally, search can be a valid search template key. "
                                + "If continue is specified, a new custom field will be added even if a custom field exists with the same name.",
                        "field, type", "description, search, continue");
            case REMOVECUSTOMFIELD:
                return new ActionHelp("removeCustomField",
                        "Remove a custom field by name or id. Use continue to ignore a not defined error.", "field", "continue");
            case GETCUSTOMFIELDLIST:
                return new ActionHelp("getCustomFieldList", "Get information on all custom fields.", "",
                        "file, append, columns, encoding");
            case GETFIELDLIST:
                return new ActionHelp("getFieldList", "Get information on all fields. Filter by id or name regex.", "",
                        "regex, file, append, columns, encoding");
            case GETSHORTCUTLIST:
                return new ActionHelp("getShortcutList",
                        "Experimental. Get list of shortcuts with regex filtering on name and url.", "project", "regex, limit, file, append, columns, encoding");
            case GETPROJECTTEMPLATELIST:
                return new ActionHelp("getProjectTemplateList", "Experimental. Get list of project templates with regex filtering on name or key.",
                        "", "regex, limit, file, append, columns, encoding");

            case CREATEPROJECT:
                return new ActionHelp("createProject",
                        "Create a new project with key provided by project parameter. To share some or all scheme configurations "
                                + "with an existing project, consider using cloneProject or specifying an existing project on the template parameter.",
                        "project, lead",
                        "name, description, url, defaultAssignee, lookup, template, " + "permissionScheme, notificationScheme, issueSecurityScheme, \n\t"
                                + "workflowScheme, issueTypeScheme, issueTypeScreenScheme, fieldConfigurationScheme, category");
            case UPDATEPROJECT:
                return new ActionHelp("updateProject", "Update project information. Scheme updates require compatible schemes.", "project",
                        "name, description, lead, url, defaultAssignee,\n\t" + " permissionScheme, notificationScheme, issueSecurityScheme, workflowScheme,\n\t"
                                + " issueTypeScheme, issueTypeScreenScheme, fieldConfigurationScheme, category");
            case CLONEPROJECT:
                return new ActionHelp("cloneProject",
                        "Create a new project as a clone of a base project (only issue security, notification, and permission schemes will be copied to clone, "
                                + "some other fields are also not available to be copied to the clone).\n\tParameters specified will override the setting copied from the base project.\n\t"
                                + "Optionally copy versions, components, role actors, and issues to new project.\n\t Provide a jql parameter to subset the issues to be cloned.",
                        "project, toProject",
                        "name, description, url, permissionScheme, notificationScheme, issueSecurityScheme,\n\t"
                                + "workflowScheme, issueTypeScheme, issueTypeScreenScheme, fieldConfigurationScheme, category,\n\t "
                                + "type, continue, copyVersions, autoVersion, copyComponents, autoComponent, copyRoleActors, cloneIssues,\n\t "
                                + "copyLinks, copyAttachments, copyComments, copyWatchers, copySubtasks, copySubtaskEstimates, useParentVersions,\n\t fieldExcludes, propertyPrefix");
            case DELETEPROJECT:
                return new ActionHelp("deleteProject", "Delete a project. Use continue to ignore a not found error.", "project", "continue");
            case GETPROJECT:
                return new ActionHelp("getProject", "Get project information.", "project", "suppressId, " + "file, encoding");
            case GETPROJECTLIST:
                // The legend lists formats 1, 2 and 999. The description notes that a blank
                // category selects projects with no category.
                return new ActionHelp("getProjectList",
                        "List defined projects with optional filtering by lead, category, and regex on project key. Get projects with no category by setting the category parameter to blank.",
                        "", "lead, category, regex, outputFormat, file, columns, encoding", "1 - default, 2 - schemes, 999 - all");
            case ADDSHORTCUT:
                return new ActionHelp("addShortcut", "Experimental. Add a shortcut. Shortcuts show up on the UI.", "project, name, url", "");
            case REMOVESHORTCUT:
                return new ActionHelp("removeShortcut",
                        "Experimental. Remove a shortcut by name or id. Only one shortcut with that name will be removed. "
                                + "Use --name @all to remove all space shortcuts. Shortcuts show up on the UI.",
                        "project, name or id", "continue");

            case GETPROJECTCATEGORY:
                return new ActionHelp("getProjectCategory", "Get project category information.", "category", "");
            case ADDPROJECTCATEGORY:
                return new ActionHelp("addProjectCategory", "Add a project category.", "name, description", "");
            case UPDATEPROJECTCATEGORY:
                return new ActionHelp("updateProjectCategory", "Update a project category with a new name or description.", "category", "name, description");
            case REMOVEPROJECTCATEGORY:
                return new ActionHelp("removeProjectCategory",
                        "Remove a project category. Use continue to ignore a not found error.", "category", "continue");
            case GETPROJECTCATEGORYLIST:
                return new ActionHelp("getProjectCategoryList", "Get list of project categories with regex filtering on name.",
                        "", "regex, limit, file, append, columns, encoding");

            case CREATEBOARD:
                return new ActionHelp("createBoard",
                        "Create an Agile board. Type is any support type like scrum, kanban, or diy. Project is a comma separated list of projects identified by "
                                + "key, name, or id.", "name, type, project", "");
            case DELETEBOARD:
                return new ActionHelp("deleteBoard",
                        "Delete an Agile board. Use continue to ignore not found errors.", "id or board", "continue");
            case GETBOARDLIST:
                return new ActionHelp("getBoardList",
                        "List Agile boards with optional filtering by regex on name.", "", "regex, file, append, columns, encoding");

            case CREATEFILTER:
                return new ActionHelp("createFilter", "Create a filter based on a jql search.", "name, jql", "description, favorite");
            case UPDATEFILTER:
                return new ActionHelp("updateFilter",
                        "Update a filter by id or filter name (if it is a favorite filter).", "id of filter", "name, jql, description, favorite");
            case GETFILTER:
                return new ActionHelp("getFilter",
                        "Get information about a filter by id or filter name (if it is a favorite filter).", "id or filter", "");
            case DELETEFILTER:
                return new ActionHelp("deleteFilter", "Delete a filter by id or filter name (if it is a favorite filter). Use continue to ignore not found errors.", "id or filter", "continue");
            case SETSHARESCOPE:
                return new ActionHelp("setShareScope",
                        "Set current users default share scope for filters. Valid values are GLOBAL and PRIVATE.", "value", "");
            case GETFILTERLIST:
                return new ActionHelp("getFilterList",
                        "Get a list of filters for the current user. On Server or if favorite is specified, the current users favorite filters will be listed. "
                                + "Otherwise, the filters owned by the current user will be listed. Subset the list by regex pattern on the filter name.", "",
                        "favorite, regex, limit");
            case GETISSUETYPELIST:
                return new ActionHelp(
                        "getIssueTypeList",
                        "List issue types valid for a project. If project is blank or @all, all issue types will be listed.",
                        "", "project, file, columns, encoding, append");
            case GETSTATUSLIST:
                return new ActionHelp("getStatusList",
                        "List statuses in their customized order. If project is specified, only statuses for valid for the project will be listed.", "",
                        "project, file, encoding, append");

            case GETVERSION:
                return new ActionHelp("getVersion",
                        "Get information for a project version (since JIRA 4.2).", "project, version", "dateFormat, file, encoding");
            case ADDVERSION:
                return new ActionHelp("addVersion", "Add a new version to a project.", "project, version",
                        "description, after, date, startDate, dateFormat, replace");
            case UPDATEVERSION:
                return new ActionHelp("updateVersion", "Update version for a project.", "project, version",
                        "name, description, after, date, startDate, dateFormat, autoVersion");
            case COPYVERSION:
                return new ActionHelp("copyVersion", "Copy a version from one project to the same project or another project.", "project, version",
                        "toProject, name, description, after, date, startDate, dateFormat, replace");
            case COPYVERSIONS:
                return new ActionHelp("copyVersions", "Copy all versions from one project to another project.", "project, toProject", "continue, replace");
            case DELETEVERSION:
                return new ActionHelp("deleteVersion",
                        "Delete a version from a project. Update affects and fix versions for issues by removing version reference\n\t "
                                + "or swapping it with versions specified. Use continue to ignore version not found error.",
                        "project, version", "affectsVersions, fixVersions, autoVersion, continue");
            case RELEASEVERSION:
                return new ActionHelp("releaseVersion",
                        "Release a version for a project. Resets release date if provided. Defaults to current server date if release date\n\t is not set. "
                                + "Use continue to ignore error whem that the version is already in the correct state.",
                        "project, version", "date, dateFormat, description, continue");
            case UNRELEASEVERSION:
                return new ActionHelp("unreleaseVersion",
                        "Unrelease a version for a project, optionally reset release date. Use continue to ignore error when the version is already in the correct state.",
                        "project, version", "date, dateFormat, description, continue");
            case ARCHIVEVERSION:
                return new ActionHelp("archiveVersion",
                        "Archive a version for a project. This hides the version from the UI. Use continue to ignore error when the version is already in the correct state.",
                        "project, version", "description, continue");
            case UNARCHIVEVERSION:
                return new ActionHelp("unarchiveVersion",
                        "Unarchive a version for a project. This makes the version visible again in the UI. Use continue to ignore error when the version is already in the correct state.",
                        "project, version", "description, continue");

            case GETCOMPONENT:
                return new ActionHelp("getComponent", "Get information for a component of a project.", "project, component", "file, encoding");
            case ADDCOMPONENT:
                return new ActionHelp("addComponent", "Add component to a project.", "project, component", "description, lead, defaultAssignee, replace");
            case UPDATECOMPONENT:
                return new ActionHelp("updateComponent", "Update component for a project.", "project, component",
                        "name, description, lead, defaultAssignee");
            case DELETECOMPONENT:
                return new ActionHelp("deleteComponent", "Delete component from a project. Use continue to ignore component not found error.", "project, component", "continue");
            case COPYCOMPONENT:
                return new ActionHelp("copyComponent", "Copy a component from one project to the same project or another project.", "project, component",
                        "toProject, toComponent, name, description, lead, defaultAssignee, replace");
            case COPYCOMPONENTS:
                return new ActionHelp("copyComponents", "Copy all or some components from one project to another.", "project, toProject",
                        "components, replace");

            case GETPROJECTROLELIST:
                return new ActionHelp("getProjectRoleList", "Get project roles with regex filtering by role name.", "",
                        "outputFormat, regex, file, append, columns, encoding");
            case GETPROJECTROLEBYUSERLIST:
                return new ActionHelp("getProjectRoleByUserList",
                        "Get project roles for a user across projects. By default all projects will be included. This action can take a long time to complete "
                                + "depending on number of projects and roles! Filter projects by lead, category, and regex on project key. "
                                + "Use userId of @all to product a list for all users. Each role defines a column with a Yes or No value that indicates if the "
                                + "user is authorize to the project according to the role. This includes either directly authorized as a user or as a member of a "
                                + "group that is authorized. Use columns to subset the roles you want to display.",
                        "userId", "lead, category, regex, file, append, columns, encoding");
            case GETVERSIONLIST:
                return new ActionHelp("getVersionList", "List versions defined for a projects.", "project",
                        "regex, file, columns, encoding, append, outputFormat", "1 - default, 2 - description, 999 - all");
            case GETCOMPONENTLIST:
                return new ActionHelp("getComponentList", "List components defined for a projects.", "project",
                        "limit, regex, file, columns, encoding, append, outputFormat", "1 - default, 2 - with project, 999 - all");
            case GETSECURITYLEVELLIST:
                return new ActionHelp("getSecurityLevelList", "List security levels defined for a projects.", "project",
                        "file, columns, encoding, append, outputFormat", "1 - default, 999 - all");
            case ADDPROJECTROLE:
                return new ActionHelp("addProjectRole", "Add a global project role.", "name", "description, replace, continue");
            case UPDATEPROJECTROLE:
                return new ActionHelp("updateProjectRole", "Update a global project role.", "role", "name, description");
            case REMOVEPROJECTROLE:
                return new ActionHelp("removeProjectRole", "Remove a global project role.", "name", "continue");
            case GETPROJECTROLEACTORLIST:
                return new ActionHelp("getProjectRoleActorList", "Get users and groups for a project's role.", "project, role", "file, columns, encoding");
            case ADDPROJECTROLEACTORS:
                return new ActionHelp("addProjectRoleActors", "Add users or groups to a project role.", "project, role, userId or group", "");
            case COPYPROJECTROLEACTORS:
                return new ActionHelp("copyProjectRoleActors", "Copy all role actors from a project to another project.", "project, toProject", "continue");
            case REMOVEPROJECTROLEACTORS:
                return new ActionHelp("removeProjectRoleActors", "Remove users or groups from a project role.", "project, role, userId or group", "");

            case CREATEISSUE:
                // Lists the issue fields inline instead of using standardIssueFields, so that
                // estimate and originalEstimate come right after autoComponent.
                return new ActionHelp("createIssue", "Create a new issue for a project or a subtask of a parent issue.", "issueType or type, project or parent",
                        "summary, reference, priority, reporter, assignee, description, components, affectsVersions, fixVersions, environment,\n\t "
                                + "security, field, value, values, field2, values2, lookup,\n\t date, dateFormat, custom, autoVersion, autoComponent, estimate, originalEstimate, " + standardCommentFields
                                + "labels, " + fileAndReplace);
            case DELETEISSUE:
                return new ActionHelp("deleteIssue", "Delete an issue. Use continue to ignore error if the issue does not exist.", "issue", "continue");
            case CLONEISSUE:
                // Built from the shared fragments in the order parent, update-only fields, comment
                // fields, standard fields and fileAndReplace, followed by the clone-specific
                // switches.
                return new ActionHelp("cloneIssue",
                        "Create a new issue by copying an existing issue. By default, if the issue is a subtask, it will be cloned to the same parent. "
                                + "Specifying the parent parameter will allow a subtask to be cloned to a different parent.",
                        "issue",
                        "parent, " + standardIssueFieldsUpdateOnly + standardCommentFields + standardIssueFields + fileAndReplace
                                + ",\n\t toProject, reference, copyLinks, copyAttachments, copyComments, copyWatchers, copySubtasks, copySubtaskEstimates, useParentVersions,\n\t fieldExcludes, propertyPrefix");
            case CLONEISSUES:
                return new ActionHelp("cloneIssues", "Clone issues returned from a JQL search. CLI Issue Cloning has more details.", "jql",
                        "toProject, issueType or type, continue,\n\t "
                                + "copyLinks, copyAttachments, copyComments, copyWatchers, copySubtasks, copySubtaskEstimates, useParentVersions,\n\t autoVersion, autoComponent, fieldExcludes, propertyPrefix");
            case UPDATEISSUE:
                return new ActionHelp("updateIssue",
                        "Update an existing issue. Use appendText to append the parameter value to for the description and environment fields. Use append to modify the fix versions or affects versions fields by their respective values.",
                        "issue", standardIssueFieldsUpdateOnly + standardIssueFields + ", estimate, originalEstimate, append, appendText, continue, suppressNotify, " + standardCommentFields + fileAndReplace);
            // Both synonyms share one entry under the createOrUpdateIssue name. The description
            // marks the older name as deprecated.
            case UPDATEORCREATEISSUE:
            case CREATEORUPDATEISSUE:
                return new ActionHelp("createOrUpdateIssue",
                        "Search for an issue using JQL. If a single issue is found, update it. If no issue is found, create it. Formerly known as updateOrCreateIssue (deprecated).",
                        "jql, issueType or type, project or parent",
                        "summary, resolution, labels, " + standardIssueFields + "estimate, originalEstimate, append, appendText, continue, suppressNotify, " + standardCommentFields + fileAndReplace);
            case ASSIGNISSUE:
                return new ActionHelp("assignIssue", "Assign an isssue to a userId. Use @default for userId to set the assignee to the project default. Use blank to set the assignee to null.", "issue, userId", "");
            case TRANSITIONISSUE:
                return new ActionHelp("transitionIssue", "Transition issue through workflow.", "issue, transition, continue",
                        standardIssueFieldsUpdateOnly + standardIssueFields + standardCommentFields + fileAndReplace);
            case PROGRESSISSUE:
                return new ActionHelp("progressIssue", "Progress (transition) issue through workflow. Deprecated in favor of transitionIssue which uses better terminology", "issue, step", standardIssueFieldsUpdateOnly + standardIssueFields + standardCommentFields + fileAndReplace);
            // Has its own entry even though handleRequest serves it with the same call as
            // GETTRANSITIONLIST, so users of the older name see the deprecation note.
            case GETAVAILABLESTEPS:
                return new ActionHelp("getAvailableSteps", "Deprecated - getTransitionList is recommended. Get available workflow steps for issue.", "issue", "file, append, encoding");
            case GETTRANSITIONLIST:
                return new ActionHelp("getTransitionList", "Get available workflow transitions for an issue.", "issue", "outputFormat, file, append, encoding", "1 - basic, 2 - fields");

            case ADDCOMMENT:
                return new ActionHelp("addComment", "Add a comment to an issue.", "issue", "comment, group, role, " + fileAndReplace + ", dateFormat");
            case REMOVECOMMENT:
                return new ActionHelp("removeComment", "Remove a comment by id from an issue.", "issue, id", "");
            case GETCOMMENT:
                return new ActionHelp("getComment", "Get comment information.", "issue, id", "dateFormat, file, append, encoding");
            case UPDATECOMMENT:
                return new ActionHelp("updateComment", "Update an existing comment to an issue. Use @commentBody@ replacement variable if needed when replacing the comment body.", "issue", "comment, group, role, " + fileAndReplace);
            case GETCOMMENTLIST:
                return new ActionHelp("getCommentList", "List of comment information for an issue with regex filtering on comment body.", "issue",
                        "file, regex, limit, outputFormat, dateFormat, columns, encoding, append", "1 - default, 999 - all");
            case GETCOMMENTS:
                return new ActionHelp("getComments", "Get a formatted string of all comment text for an issue.", "issue", "file, dateFormat, encoding");

            case ADDATTACHMENT:
                return new ActionHelp("addAttachment", "Add an attachment to an issue.", "issue, file", "findReplace, findReplaceRegex, name, encoding");
            case ADDATTACHMENTS:
                return new ActionHelp("addAttachments", "Add multiple attachments to an issue from files in a directory matching a regex pattern.", "issue, file", "recursive, regex, findReplace, findReplaceRegex, name, encoding");
            case REMOVEATTACHMENT:
                return new ActionHelp("removeAttachment", "Remove an attachment from an issue. A single attachment is removed by id or all attachments matching the file name.", "issue, name or id", "");
            case COPYATTACHMENTS:
                return new ActionHelp("copyAttachments", "Copy attachments from an issue to another issue.", "issue, toIssue", "name, regex");

            case GETISSUE:
                return new ActionHelp("getIssue", "Get information about an existing issue.", "issue", "file, dateFormat, suppressId, encoding", "1 - default, 999 - all");
            case GETISSUEHISTORYLIST:
                return new ActionHelp("getIssueHistoryList", "Get issue change history.", "issue", "file, dateFormat, columns, encoding");
            case GETFIELDVALUE:
                return new ActionHelp("getFieldValue", "Get field value for an issue.", "issue, field", "file, dateFormat, reference, withId, suppressId, encoding");
            case SETFIELDVALUE:
                return new ActionHelp("setFieldValue", "Set field value for an issue. Use appendText to append the value to text field. Use append or subtact to have an array field modified by taking the current value and adding or removing the value specified.", "issue, field, file or value or values", "field2, values2, suppressNotify, appendText, append, subtract, encoding, dateFormat");
            case MODIFYFIELDVALUE:
                return new ActionHelp("modifyFieldValue", "Modify the current field value for an issue with find replace logic.", "issue, field, findReplace or findReplaceRegex", "dateFormat, autoVersion, autoComponent, suppressNotify");
            case COPYFIELDVALUE:
                return new ActionHelp("copyFieldValue",
                        "Copy field value from an issue to a field of another issue. \n\tWarning: only works for fields that can be updated from their text representation.",
                        "issue, field, toIssue or field2", "suppressNotify, append, appendText, encoding, dateFormat");

            case ADDLABELS:
                return new ActionHelp("addLabels", "Add labels to an issue. Requires labels are available for edit on the issue screen.", "issue, labels", "suppressNotify");
            case REMOVELABELS:
                return new ActionHelp("removeLabels", "Remove labels from an issue. Requires labels are available for edit on the issue screen.", "issue, labels", "suppressNotify");

            case GETATTACHMENT:
                return new ActionHelp("getAttachment", "Get lastest attachment by name or id for an issue.", "issue, file", "name, encoding");
            case GETATTACHMENTLIST:
                return new ActionHelp("getAttachmentList", "List attachments for an issue.", "issue",
                        "file, limit, regex, dateFormat, columns, encoding, append, outputFormat", "1 - default, 999 - all");

            case GETLINKLIST:
                return new ActionHelp("getLinkList",
                        "List issue links for an issue or issues selected by JQL. Filter by regex pattern matching link name or description. "
                                + "Setting options parameter to one of outward or inward will additionally filter by link direction.",
                        "issue or jql", "limit, regex, options, file, columns, encoding, append");

            case ADDWATCHERS:
                return new ActionHelp("addWatchers", "Add watchers to an issue. A comma separated list of user ids can be specified.", "issue", "userId, lookup, continue");
            case REMOVEWATCHERS:
                return new ActionHelp("removeWatchers", "Remove watchers from an issue. A comma separated list of user ids can be specified.", "issue", "userId, lookup, continue");
            case GETWATCHERLIST:
                return new ActionHelp("getWatcherList", "Get list of users that are watching an issue.", "issue", "outputFormat, append, file, columns, encoding", "1 - simple, 2 - CSV, 999 - all");
            case ADDVOTE:
                return new ActionHelp("addVote", "Add vote for issue.", "issue", "");
            case REMOVEVOTE:
                return new ActionHelp("removeVote", "Remove vote from issue.", "issue", "");
            case GETVOTERLIST:
                return new ActionHelp("getVoterList", "Get list of users that have voted for an issue.", "issue", "outputFormat, append, file, columns, encoding", "1 - simple, 2 - CSV, 999 - all");

            case LINKISSUE:
                return new ActionHelp("linkIssue", "Link an issue to another issue.", "issue, toIssue, link", standardCommentFields
                        + "");
            case DELETELINK:
                return new ActionHelp("deleteLink", "Remove link to another issue.", "issue, toIssue, link", "");
            case GETLINKTYPELIST:
                return new ActionHelp("getLinkTypeList", "Get a list of all issue link types.", "", "file, columns, encoding");

            case GETISSUELIST:
                // The legend lists the formats for getIssueList, such as 101 for issue keys only
                // and 999 for all.
                return new ActionHelp("getIssueList", "List issues for a JQL query or by project.", "jql or project",
                        "file, dateFormat, limit, withId, suppressId, outputFormat, columns, encoding, append", "1 - default, 2 or 4 - custom fields, 3 "
                                + "or 4 - security level, 5 - 4 plus time values, 101 - issue keys only, 998 - all except custom, 999 - all");

            case ADDWORK:
                return new ActionHelp("addWork", "Add work log entry.", "issue, timeSpent", "comment, date, dateFormat, estimate, role, group, autoAdjust");
            case REMOVEWORK:
                return new ActionHelp("removeWork", "Remove work log entry.", "id", "");
            case UPDATEWORK:
                return new ActionHelp("updateWork", "Update work log entry.", "id, issue", "timeSpent, comment, date, dateFormat, estimate, role, group, autoAdjust");
            case GETWORKLIST:
                return new ActionHelp("getWorkList", "List work entries for an issue with regex filtering on work entry comment.", "issue",
                        "dateFormat, file, columns, encoding, append, outputFormat", "999 - all");

            case GETUSER:
                return new ActionHelp("getUser", "Get user information. When name is used, the name search must return a single user.",
                        "userId or userKey or name", "file, endcoding");
            case ADDUSER:
                return new ActionHelp("addUser",
                        "Add a new user. Specify notify to send an email. User can be added to a group (or groups) using the group parameter",
                        "userId, userEmail", "userFullName, userPassword, notify, group, preserveCase,  continue");
            case UPDATEUSER:
                return new ActionHelp("updateUser", "Update user information or status.", "userId or userKey",
                        "userFullName, userEmail, newUserId, activate, deactivate");
            case REMOVEUSER:
                return new ActionHelp("removeUser", "Remove a user.", "userId", "continue");
            case ADDGROUP:
                return new ActionHelp("addGroup", "Add a new group.", "group", "preserveCase, continue");
            case REMOVEGROUP:
                return new ActionHelp("removeGroup", "Remove a group.", "group", "defaultGroup, continue");
            case ADDUSERTOGROUP:
                return new ActionHelp("addUserToGroup", "Add user to a group.", "userId, group", "autoGroup, preserveCase, continue");
            case REMOVEUSERFROMGROUP:
                return new ActionHelp("removeUserFromGroup", "Remove user from a group.", "userId, group", "continue");
            case UPDATEUSERPROPERTY:
                return new ActionHelp("updateUserProperty", "Add or update a user's property.", "userId, name, value", "lookup");
            case REMOVEUSERPROPERTY:
                return new ActionHelp("removeUserProperty", "Remove a user's property.", "userId, name", "lookup");
            case GETUSERLIST:
                return new ActionHelp("getUserList",
                        "List users from a group or a search by name fragment (userId, display name, and email). Use name of @all to search for all users. "
                                + "Or use project and role to get all users that are part of the role for the project specified. "
                                + "Email only works if email visibiliity is on and for leading characters only. "
                                + "Include inactive only works for user name searches.", "group or name or project and role",
                        "limit, regex, includeInactive, file, columns, encoding, append, outputFormat", "1 - basic, 2 - extended attributes, 999 - all");
            case GETGROUPLIST:
                return new ActionHelp("getGroupList", "Get a list of groups with optional filtering by regex on group name.", "",
                        "limit, regex, file, encoding, append");

            case GETWORKFLOW:
                return new ActionHelp("getWorkflow", "Get workflow information.", "workflow", "dateFormat, file, encoding");
            case IMPORTWORKFLOW:
                return new ActionHelp("importWorkflow", "Import workflow from XML.", "workflow, file", "description, findReplace, findReplaceRegex, encoding");
            case EXPORTWORKFLOW:
                return new ActionHelp("exportWorkflow", "Export workflow to XML.", "workflow", "file, encoding");
            case DELETEWORKFLOW:
                return new ActionHelp("deleteWorkflow", "Delete an inactive workflow. Inactive means it is not associated with any project.", "workflow", "continue");
            case GETWORKFLOWLIST:
                return new ActionHelp("getWorkflowList", "Get list of a workflows matching selection criteria.", "", "limit, regex, dateFormat, file, append, columns, encoding");
            case COPYWORKFLOW:
                return new ActionHelp("copyWorkflow", "Copy a workflow to a new workflow with the name provided by the name parameter.", "workflow, name", "description");
            case ADDTRANSITION:
                return new ActionHelp("addTransition", "Add a transition to a workflow. Use name for the transition name. Step represents the source step and transition the target " +
                        "step which defaults to step. Transition screen defaults to none.", "workflow, name, step", "description, transition, screen");
            case ADDTRANSITIONFUNCTION:
                return new ActionHelp("addTransitionFunction",
                        "Add a transition function (post function or validator type) to a workflow transition.  Function configuration is just field/values "
                                + "pairs and is provided using the same parameters as for setting custom field configuration - custom and related parameters.",
                        "workflow, transition, step, functionKey", "type, custom, field, values, field2, values2");
            case CREATEWORKFLOWSCHEME:
                return new ActionHelp("createWorkflowScheme", "Create a workflow scheme using a default workflow.", "name, workflow", "description");
            case GETWORKFLOWSCHEME:
                return new ActionHelp("getWorkflowScheme", "Get workflow scheme information.", "name", "file, encoding");
            case GETWORKFLOWSCHEMELIST:
                return new ActionHelp("getWorkflowSchemeList", "Get list of a workflow schemes matching selection criteria.", "",
                        "limit, regex, file, append, columns, encoding", "1 - basic, 2 - detail");

            case DELETEWORKFLOWSCHEME:
                return new ActionHelp("deleteWorkflowScheme", "Delete an inactive workflow scheme.", "id or name", "continue");
            case ASSOCIATEWORKFLOW:
                return new ActionHelp("associateWorkflow", "Associate workflow to a workflow scheme.", "name, workflowScheme", "");

            case GETSCREENLIST:
                return new ActionHelp("getScreenList", "Get a list of screens with optional regex filtering on name.", "",
                        "regex, limit, file, encoding, append, clearFileBeforeAppend");
            case GETSCREENSCHEMELIST:
                return new ActionHelp("getScreenSchemeList", "Get a list of screen schemes with optional regex filtering on name.", "",
                        "regex, limit, file, encoding, append, clearFileBeforeAppend");
            case GETISSUETYPESCREENSCHEMELIST:
                return new ActionHelp("getIssueTypeScreenSchemeList", "Get a list of issue type screen schemes with optional regex filtering on name.", "",
                        "regex, limit, file, encoding, append, clearFileBeforeAppend");
            case GETISSUETYPESCHEMELIST:
                return new ActionHelp("getIssueTypeSchemeList", "Get a list of issue type schemes with optional regex filtering on name.", "",
                        "regex, limit, file, encoding, append, clearFileBeforeAppend");
            case GETFIELDCONFIGURATIONSCHEMELIST:
                return new ActionHelp("getFieldConfigurationSchemeList", "Get a list of field configuration schemes with optional regex filtering on name.", "",
                        "regex, limit, file, encoding, append, clearFileBeforeAppend");
            case GETFIELDCONFIGURATIONLIST:
                return new ActionHelp("getFieldConfigurationList", "Get a list of field configurations with optional regex filtering on name.", "",
                        "regex, limit, file, encoding, append, clearFileBeforeAppend");
            case GETPERMISSIONSCHEMELIST:
                return new ActionHelp("getPermissionSchemeList", "Get a list of permission schemes with optional regex filtering on name.", "",
                        "regex, limit, file, encoding, append, clearFileBeforeAppend");
            case GETNOTIFICATIONSCHEMELIST:
                return new ActionHelp("getNotificationSchemeList", "Get a list of notification schemes with optional regex filtering on name.", "",
                        "regex, limit, file, encoding, append, clearFileBeforeAppend");
            case GETISSUESECURITYSCHEMELIST:
                return new ActionHelp("getIssueSecuritySchemeList", "Get a list of issue security schemes with optional regex filtering on name.", "",
                        "regex, limit, file, encoding, append, clearFileBeforeAppend");

            case RUNFROMSCREENLIST:
                return new ActionHelp("runFromScreenList", "Run action for each screen with optional regex filtering on name. Available replacement variables are screen and screenId.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMSCREENSCHEMELIST:
                return new ActionHelp("runFromScreenSchemeList", "Run action for each screen scheme with optional regex filtering on name. Available replacement variables are scheme and schemeId.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMISSUETYPESCREENSCHEMELIST:
                return new ActionHelp("runFromIssueTypeScreenSchemeList", "Run action for each issue type screen scheme with optional regex filtering on name. Available replacement variables are scheme and schemeId.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMISSUETYPESCHEMELIST:
                return new ActionHelp("runFromIssueTypeSchemeList", "Run action for each issue type scheme with optional regex filtering on name. Available replacement variables are scheme and schemeId.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMFIELDCONFIGURATIONSCHEMELIST:
                return new ActionHelp("runFromFieldConfigurationSchemeList", "Run action for each field configuration scheme with optional regex filtering on name. Available replacement variables are fieldConfiguration and fieldConfigurationId.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMFIELDCONFIGURATIONLIST:
                return new ActionHelp("runFromFieldConfigurationList", "Run action for each field configuration with optional regex filtering on name. Available replacement variables are scheme and schemeId.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMPERMISSIONSCHEMELIST:
                return new ActionHelp("runFromPermissionSchemeList", "Run action for each permission scheme with optional regex filtering on name. Available replacement variables are scheme and schemeId.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMNOTIFICATIONSCHEMELIST:
                return new ActionHelp("runFromNotificationSchemeList", "Run action for each notification scheme with optional regex filtering on name. Available replacement variables are scheme and schemeId.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);
            case RUNFROMISSUESECURITYSCHEMELIST:
                return new ActionHelp("runFromIssueSecuritySchemeList", "Run action for each issue security scheme with optional regex filtering on name. Available replacement variables are scheme and schemeId.", "",
                        "regex, limit, continue, simulate, clearFileBeforeAppend, " + fileAndReplace);

            case DELETESCREEN:
                return new ActionHelp("deleteScreen", "Delete a screen by id.", "id", "continue");
            case DELETESCREENSCHEME:
                return new ActionHelp("deleteScreenScheme", "Delete a screen scheme by id.", "id", "continue");
            case DELETEISSUETYPESCREENSCHEME:
                return new ActionHelp("deleteIssueTypeScreenScheme", "Delete an issue type screen scheme by id.", "id", "continue");
            case DELETEISSUETYPESCHEME:
                return new ActionHelp("deleteIssueTypeScheme", "Delete an issue type scheme by id.", "id", "continue");
            case DELETEFIELDCONFIGURATION:
                return new ActionHelp("deleteFieldConfiguration", "Delete a field configuration by id.", "id", "continue");
            case DELETEFIELDCONFIGURATIONSCHEME:
                return new ActionHelp("deleteFieldConfigurationScheme", "Delete a field configuration scheme by id.", "id", "continue");
            case DELETEPERMISSIONSCHEME:
                return new ActionHelp("deletePermissionScheme", "Delete a permission scheme by id.", "id", "continue");
            case DELETENOTIFICATIONSCHEME:
                return new ActionHelp("deleteNotificationScheme", "Delete a permission scheme by id.", "id", "continue");
            case DELETEISSUESECURITYSCHEME:
                return new ActionHelp("deleteIssueSecurityScheme", "Delete an issue security scheme by id.", "id", "continue");

            case ADDREMOTELINK:
                return new ActionHelp("addRemoteLink", "Add a remote link to an issue. Name is used instead of title from the UI. "
                        + "Specify a reverseLink value to have a reverse link added where supported.", "issue, name or link", "url, toIssue, reverseLink, targetServer, targetUser, targetPassword");
            case REMOVEREMOTELINK:
                return new ActionHelp("removeRemoteLink",
                        "Remove a remote link to an issue. Name can be an numeric id, global link id, or a name.", "issue, name", "");
            case GETREMOTELINKLIST:
                return new ActionHelp("getRemoteLinkList",
                        "Get list of a remote links for an issue with optional regex filtering on the name or global id. Also filter by a specific link description "
                                + "if needed using link parameter. If specified, regex2 filtering will be appied to the application type specific information column.", "issue",
                        "link, limit, regex, regex2, targetUser, targetPassword, outputFormat, file, append, columns, encoding", "1 - basic, 999 - all");
            case GETAPPLICATIONLINKLIST:
                return new ActionHelp("getApplicationLinkList",
                        "Get list of a application links with optional filtering on application type and regex filtering on the name or url. Example types: "
                                + "jira, confluence.", "", "type, limit, regex, file, append, columns, encoding");

            case EXPORTSITE:
                return new ActionHelp("exportSite",
                        "Create a site export. For server, data is put into a file in the JIRA home/export directory. "
                                + "For Cloud, data is put into a JIRA defined file on the associated webdav server - the file can optionally be "
                                + "copied to a local file if the file parameter is specified and permissions allow. Also for Cloud only, use the exportAttachments "
                                + "parameter to request the export contain attachments and similar data.", "", "file, exportAttachments");
            case RESTOREEXPORT:
                return new ActionHelp("restoreExport", "Restore export from file in the JIRA home/import directory.", "file", "");

            case EXPORTDATA:
                return new ActionHelp("exportData", "Experimental - export project or issue participant data in a CLI compatible format.", "project or jql", "file, exportType, dateFormat, encoding, limit");
            case IMPORT:
                return new ActionHelp("import", "Experimental - import JSON data into JIRA from format specified by the JIRA importer.", "value or file", "encoding");
            // NOOP, NOTFOUND and any constant without a case get null, so callers of this method
            // must allow for a missing entry.
            default:
                return null;
        }
    }

    /**
     * Returns the comma-separated key column names for a list action's output rows. The name is
     * upper-cased first, so getLinkList gives issue,to_issue,type_id. Unknown names, and actions
     * with no case such as GETISSUE, fall to the empty string at the end.
     */
    @Override
    protected String getDefaultDbTableKeys(String action) {
        switch (Action.toAction(action.toUpperCase())) {

            case GETCLIENTINFO:
                return "client,version,name";

            case GETCUSTOMFIELDLIST:
            case GETFIELDLIST:
                return "id";

            case GETBOARDLIST:
            case GETFILTERLIST:
            case GETISSUETYPELIST:
            case GETSTATUSLIST:
            case GETPROJECTROLELIST:
            case GETLINKTYPELIST:
            // No return here: GETWORKLIST and the cases above it fall through to the
            // configuration-list group below and share its id key.
            case GETWORKLIST:

            case GETWORKFLOWSCHEMELIST:
            case GETSCREENLIST:
            case GETSCREENSCHEMELIST:
            case GETISSUETYPESCREENSCHEMELIST:
            case GETISSUETYPESCHEMELIST:
            case GETFIELDCONFIGURATIONSCHEMELIST:
            case GETFIELDCONFIGURATIONLIST:
            case GETPERMISSIONSCHEMELIST:
            case GETNOTIFICATIONSCHEMELIST:
            case GETISSUESECURITYSCHEMELIST:
            case GETAPPLICATIONLINKLIST:
                return "id";

            case GETSHORTCUTLIST:
            case GETVERSIONLIST:
            case GETSECURITYLEVELLIST:
                return "project,id";

            case GETPROJECTTEMPLATELIST:
            case GETPROJECTLIST:
            case GETISSUELIST:
            case GETUSERLIST:
                return "key";

            case GETPROJECTCATEGORYLIST:
                return "category";

            case GETPROJECTROLEBYUSERLIST:
                return "user,project";

            case GETCOMPONENTLIST:
                // The component list is listed explicitly but has no key columns, the same result
                // as an unlisted action.
                return "";

            case GETPROJECTROLEACTORLIST:
                return "project,role,type";

            case GETTRANSITIONLIST:
            case GETCOMMENTLIST:
            case GETATTACHMENTLIST:
            case GETREMOTELINKLIST:
                return "issue,id";

            case GETISSUEHISTORYLIST:
                return "issue,history_id,field,type";
            case GETLINKLIST:
                return "issue,to_issue,type_id";
            case GETWATCHERLIST:
            case GETVOTERLIST:
                return "issue,key";

            case GETGROUPLIST:
                return "name";
            case GETWORKFLOWLIST:
                return "name";

        }
        return "";
    }

    /**
     * Registers the JIRA options after the base ones, so super.addParameters must stay first for
     * the inherited options to exist. Three calls here pass a default value: requestType defaults
     * to GET, limit to Integer.MAX_VALUE and permissionScheme to Default Permission Scheme.
     */
    @Override
    protected void addParameters() {
        super.addParameters();
        addOption("project", "Project name, key, or id.");
        addOption("toProject", "Project name, key, or id to copy to. For cloning issues, either toProject or project can be used.");
        addOption("name", "Name.");
        addOption("description", "Description.");
        addOption("lead", "Project lead user id.");
        addOption("defaultAssignee", "Project or compnent default assignee for issues. For projects, default is unassigned with options: PROJECT_LEAD or UNASSIGNED (blank). "
                + "For components, default is PROJECT_DEFAULT with options: PROJECT_LEAD, PROJECT_DEFAULT, COMPONENT_LEAD or UNASSIGNED (blank).");
        addOption("after", "Version name or id to add a version after. Defaults to after last version. Use -1 to make it the first version.");
        addOption("board", "Agile board name.");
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
        addOption("version", "Project version name or id or add-on version.");
        addOption("affectsVersions", "Affects versions - comma separated names or ids.");
        addOption("fixVersions", "Fix versions - comma separated names or ids.");

        addOption("custom", "A list of custom field key:value pairs. "
                + "Normally a comma separated list of colon separated pairs. Key can be field name or id. "
                + "Single quote the key:value pair if it contains a comma (,) or line breaks and similarly for the colon separator. "
                + "An alternative is to use a JSON formatted string to represent the list of key:value pairs.");
        addOption("field",
                "Field name or id. For some actions, this parameter must be a custom field.");
        addOption("field2", "Field name or id for a custom field.");
        addOption("fieldExcludes", "Fields to exclude from cloning - comma separated list of fields.");
        addOption("date", "Release date for version or due date for issue.");
        addOption("startDate", "Date version was started.");
        addOption("issueType", "Issue type - name or id.");
        addOption("type",
                "Issue type (alternative to issueType), custom field type, link type, transition function type, application link type, project type, board type, and content type for renderRequest.");
        addOption("resolution", "Resolution name or id.");
        addOption("labels", "Labels or tags. A blank separated list.");

        addOption("workflow", "Workflow name.");
        addOption("transition", "Workflow transition - name or id.");
        addOption("step", "Source step name for addTransition.");
        addOption("screen", "Transition screen name.");

        addOption("filter", "Filter id or favorite filter name. Filter is no longer recognized for issue lists - use jql instead. "
                + "For instance --jql \"filter = 'my filter'\".");
        addOption("jql", "JQL query. Standard way to specify a search for issues for getIssueList, runFromIssueList, and similar.");
        addOption("search",
                "For custom field actions, search represents the search key. Search is no longer recognized for issue lists - use jql instead.");
        addOption("regex",
                "Regular expression for including matching content. "
                        + "For example, used to subset projects or versions on getProjectList and runFromVersionList.");
        addOption("regex2",
                "Regular expression for secondary content matching. In some cases, filtering on a secondary field may be needed.");
        addOption("link",
                "Link description. Usually link type name for local links and relationship description for remote links."
                        + "The link id can also be used for both linkIssue and deleteLink.");
        addOption("reverseLink",
                "Link description for the (optional) reverse link for addRemoteLink.");
        addOption("value", "Single field or property value.");

        addOption("values", "Comma separated list of field values. Single quote values containing commas.");
        addOption("values2", "Comma separated list of field values. Single quote values containing commas.");

        addOption("timeSpent", "Time spent on work. Example: 3h 30m.");
        addOption("estimate", "Estimate of time remaining for an issue. Example: 3h 30m.");
        addOption("originalEstimate", "Original estimate of time to complete work for an issue. Example: 3h 30m.");

        addLongOption("id", "Numeric id of an item.");
        addOption("propertyPrefix", "Prefix used for accessing properties for custom clone actions. Requires Clone Plus for JIRA be installed on the server.");

        addOption("request", "URL fragment for a request.");
        addOption("requestParameters", "URL request parameters or post data..");
        addOption("requestType", "Type of a render request like GET or POST", DefaultRemoteHelper.RequestType.GET.toString());
        addOption("acceptType", "Content type to accept for renderRequest if different than type.");
        // Because limit defaults to Integer.MAX_VALUE, jsapResult.getInt("limit") always yields a
        // number, and an absent option means no practical cap.
        addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);

        addOption("role", "User role in project");

        addOption("group", "Group name. In the case of addUser, a comma separated list of group names.");
        addOption("defaultGroup", "Default group to transfer comment and worklog visibility settings to on removeGroup.");
        addOption("userId", "User id for user management and other actions. For some actions, a comma separated list of ids.");
        addOption("newUserId", "Used to assign a new user id to an existing user.");
        addOption("userKey", "Unique internal identifier for user management.");

        addOption("userFullName", "User name for user management actions.");
        addOption("userEmail", "User email for user management actions.");
        addOption("userPassword", "User password for user management actions.");
        addSwitch("autoGroup", "Groups are automatically added when referenced in add user functions.");

        // The default scheme name is used whenever permissionScheme is not given, for example by
        // createProject through ProjectSchemes.getInstanceFromParameters.
        addOption("permissionScheme", "Permission scheme name or id.", "Default Permission Scheme");
        addOption("notificationScheme", "Notification scheme name or id.");
        addOption("issueSecurityScheme", "Issue security scheme name or id");
        addOption("workflowScheme", "Workflow scheme name or id. Use blank for default scheme.");
        addOption("issueTypeScheme", "Issue type scheme name or id. Use blank for default scheme.");
        addOption("issueTypeScreenScheme", "Issue type screen scheme name or id. Use blank for default scheme.");
        addOption("fieldConfigurationScheme", "Field configuration scheme name or id. Use blank for default scheme.");
        addOption("category", "Project category. Administrator access required to see or use project categories.");
        addOption("template", "Project template or shared project key, name, or id (createProject action only). "
                + "Project template names (case sensitive) can be found on the 'Create project' dialog. "
                + "If a project template is not found, a list of valid templates will be shown in the error message.");

        addOption("exportType", "PROJECT to export project information, PARTICIPANTS to export issue participants. Use comman separated list if more than one are needed.");
        addOption("login", "Login token from previous login request.");
        // Added directly as a JSAP Switch, whose constructor takes an id, a short flag, a long
        // flag and help text, so this option also accepts -l.
        parameterList.add(new Switch("loginFromStandardInput", 'l', "loginFromStandardInput",
                "Get login token from standard input."));
        addOption("functionKey", "Transition function's unique key. Example: org.ellaria.jira.cot:createissue-function");
        addOption("targetServer", "Target server URL for copy requests.");
        addOption("targetUser", "Target server user. Defaults to user parameter.");
        addOption("targetPassword", "Target server user password. Defaults to password parameter.");

        addSwitch("autoVersion", "Automatically add versions used in affectsVersions and fixVersions parameters.");
        addSwitch("autoComponent", "Automatically add components used in components parameter.");
        addSwitch("autoAdjust", "Auto adjust remaining estimate when adding work entry.");
        addSwitch(
                "appendText",
                "Append text to existing value text for description, environment, and single and multi-value custom fields.");
        addSwitch("subtract", "Subtract values from existing values custom fields supporting multiple values.");
        addSwitch("suppressId", "Suppress showing an id when displaying issue fields on getIssue.");
        addSwitch("withId", "Display the issue field value including the internal id (if the field has an internal value) using the following format: value (id).");

        addSwitch("exportAttachments", "Export attachments and similar data for site export.");

        addSwitch("copyLinks", "Copy issue links when cloning an issue.");
        addSwitch("copyAttachments", "Copy attachments when cloning an issue.");
        addSwitch("copyComments", "Copy comments when cloning an issue.");
        addSwitch("copyWatchers", "Copy Watchers when cloning an issue.");
        addSwitch("copySubtasks", "Copy subtasks when cloning an issue.");
        addSwitch("copySubtaskEstimates", "Copy subtask estimates when cloning an issue.");
        addSwitch("useParentVersions", "Copy parent versions to subtask when cloning an issue.");
        addSwitch("cloneIssues", "Clone issues when cloning a project.");
        addSwitch("copyVersions", "Copy versions when cloning a project.");
        addSwitch("copyComponents", "Copy components when cloning a project.");
        addSwitch("copyRoleActors", "Copy project role actors when cloning a project.");
        addSwitch("activate", "Activate user.");
        addSwitch("deactivate", "Deactivate user.");
        addSwitch("notify", "Notify user after user is added.");
        addSwitch("suppressNotify",
                "Suppress notifying users when an issue is updated. Initially only available for JIRA Cloud.");
        addSwitch("includeInactive", "To include inactive users in a user list.");
        addSwitch("deleteFilter", "Attempt to delete the filter associated with the board. Filter must be a findable as a favorite filter.");

        addSwitch("favorite", "Mark a filter as a favorite when creating or updating a filter.");
        addSwitch("lookup", "Lookup userId via search and validate. An error is reported if search does not return a single user.");
        addSwitch("preserveCase",
                "Some actions (example addUser, addGroup) automatically lowercase names usually because the construct is case insensitive. "
                        + "Use this switch to override the default behavior and preserve the case.");

        addSwitch("recursive", "Include subdirectories.");

        // These options belong to the servicedesk client but are registered here too. A line that
        // carries them can then parse successfully in handleDelegates, which offers a line to
        // delegated clients only after this client's own parse succeeds.
        addServiceDeskUniqueParameters("Service Desk: ");

    }

    /**
     * The prefix is prepended to each option's help text; addParameters passes Service Desk: so
     * these options are labeled in the help.
     */
    protected void addServiceDeskUniqueParameters(String prefix) {
        addOption("helpText", prefix + "Help text.");
        addOption("participants", prefix + "A comma separated list of user ids for request participation or as organization members.");
        addOption("organization", prefix + "Organization name or id representing a grouping of users primarily for access permissions.");
        addOption("forUser", prefix + "Request is made on behalf of another user.");
    }

    /**
     * Adds a JIRA-specific sentence in front of the inherited description of append, keeping the
     * base text at the end.
     */
    @Override
    protected String getAppendParameterDescription() {
        return "Append values to existing values for version fields, components field, and custom fields supporting multiple values. " + super.getAppendParameterDescription();
    }

    /**
     * issueType wins and type is the fallback; both options accept an issue type, as type's option
     * text states.
     */
    public String getIssueTypeParameter() {
        return getString("issueType", getString("type"));
    }

    /**
     * Either issueType or type satisfies the requirement; a ClientException is raised when both
     * are absent.
     */
    public String getRequiredIssueTypeParameter() throws ClientException {
        return getRequiredString("issueType", "type");
    }

    /**
     * Returns Integer.MAX_VALUE when limit was not given, because of the option's default.
     */
    public int getLimitParameter() {
        return jsapResult.getInt("limit");
    }

    public String getJqlParameter() {
        return getString("jql");
    }

    /**
     * Target project for cloning: toProject when given, otherwise project, as toProject's option
     * text allows.
     */
    public String getCloneToProjectParameter() {
        return getString("toProject", getString("project"));
    }

    /**
     * jql is preferred and search is still accepted as the alternative name here, unlike the
     * issue-list actions, which reject search outright.
     */
    public String getRequiredJqlParameter() throws ClientException {
        return getRequiredString("jql", "search");
    }

    /**
     * True only when the suppressNotify switch is present on the command line.
     */
    public boolean suppressNotify() {
        return getJsapResult().userSpecified("suppressNotify");
    }

    /**
     * True only when requestParameters was given and contains the exact text
     * overrideScreenParameters=true. The match is case-sensitive, so
     * a=1&overrideScreenParameters=true counts and overrideScreenParameters=TRUE does not.
     */
    public boolean overrideScreenSecurity() {
        return getJsapResult().userSpecified("requestParameters") && getString("requestParameters").contains("overrideScreenParameters=true");
    }

    public String getServerInfo() throws ClientException, RemoteRestException {
        // Fetched with license validation on, so a LicenseValidationNotAvailableException from the
        // remote helper does not fall back to getServerInfoAlternate.
        ServerInfo info = getRemoteServerInfo(true);
        // A format above 1 returns the detailed text from the remote helper. On cloud, the license
        // message is rechecked first so the detailed output shows a current value.
        if (jsapResult.getInt("outputFormat") > 1) {
            if (isCloud()) {
                info.forceCloudLicenseCheck();
                info.checkAndSetLicenseMessage(server, this);
            }
            return getGaldalinRemoteHelper().getServerInfoWithFormat();
        } else {
            // Format 1 builds a single line such as JIRA version: 7.13.0, build: ..., with the
            // build date rendered by the date format helper and an empty time zone when none is
            // known.
            StringBuilder builder = new StringBuilder();
            builder.append("JIRA version: ").append(info.getVersion());
            builder.append(", build: ").append(info.getBuild());
            builder.append(", time: ").append(getDateFormatHelper().getJsonDateAsString(info.getBuildDate(), true));
            builder.append(", time zone: ").append(info.getTimeZone() == null ? "" : info.getTimeZone());
            builder.append(", description: ").append(info.getTitle());
            builder.append(", url: ").append(info.getBaseUrl());
            return standardFinishNew("", builder);
        }
    }

    /**
     * Resolution order: the cached field, then a JiraClient parent, then the remote helper's
     * server info when it is available or okToTryGaldalinClient allows it, then
     * getServerInfoAlternate. A result fetched here goes through setRemoteServerInfo, so it is
     * also stored on the parent chain.
     */
    public ServerInfo getRemoteServerInfo(boolean licenseValidation) throws ClientException, RemoteRestException {
        if (serverInfo == null) {
            if (parentClient != null && parentClient instanceof JiraClient) {
                // Returns the parent's result directly. The parent has already run
                // checkAndSetLicenseMessage on it, and setRemoteServerInfo keeps both clients
                // pointing at the same object.
                return ((JiraClient) parentClient).getRemoteServerInfo(licenseValidation);
            } else {
                if (getGaldalinRemoteHelper().isServerInfoAvailable() || okToTryGaldalinClient()) {
                    try {
                        setRemoteServerInfo(getGaldalinRemoteHelper().getServerInfo());
                    } catch (LicenseValidationNotAvailableException exception) {
                        // Only a caller that did not ask for license validation falls back to the
                        // alternate lookup when license validation is not available from the
                        // remote helper.
                        if (!licenseValidation) {
                            setRemoteServerInfo(getServerInfoAlternate());
                        }
                    }
                } else {
                    setRemoteServerInfo(getServerInfoAlternate());
                }
            }
        }
        // Runs on every call, cached or not, so the license message is re-evaluated against the
        // current server value each time.
        serverInfo.checkAndSetLicenseMessage(server, this);
        return serverInfo;
    }

    /**
     * Writes up the chain first. When the parent is itself a child of a JiraClient, its call does
     * the same, so every JiraClient ancestor ends up holding this object.
     */
    public void setRemoteServerInfo(ServerInfo info) {
        if (parentClient != null && parentClient instanceof JiraClient) {
            ((JiraClient) parentClient).setRemoteServerInfo(info);
        }
        serverInfo = info;
    }

    /**
     * Builds the server description from the RemoteHelper server info call and stores it in the
     * field before returning it. It runs at most once per client while the field stays set.
     */
    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        if (serverInfo == null) {
            // The field is assigned before it is filled in. isCloud below reads back through
            // getRemoteServerInfo, which now finds a non-null field and returns at once instead of
            // starting another lookup.
            serverInfo = new ServerInfo();
            RemoteServerInfo info;
            try {
                info = getRemoteHelper().getServerInfo(false);
            } catch (RemoteRestException exception) {
                // A 404 from the server info call becomes a ClientException naming the server URL.
                // Any other failure is rethrown unchanged.
                if (getRemoteHelper().getResponseCode() == 404) {
                    throw new ClientException("Unable to contact JIRA at url " + getServer());
                } else {
                    throw exception;
                }
            }
            serverInfo.setProduct("JIRA");
            serverInfo.setTitle(info.getDescription());
            serverInfo.setBaseUrl(info.getBaseUrl());
            serverInfo.setBuild(Integer.toString(info.getBuildNumber()));
            serverInfo.setBuildDate(info.getBuildDate());
            serverInfo.setVersion(info.getVersion());
            serverInfo.setTime(info.getServerDate());
            serverInfo.setConnectorAvailable(false);

            // The server counts as cloud when its version compares at least 1000 in the
            // dot-separated comparison of checkJiraRelease. This must come before the next line,
            // which reads the flag back.
            serverInfo.setCloud(checkJiraRelease("1000", serverInfo.getVersion()));
            // License status is true exactly when the server is cloud, so the message below gets
            // its suffix only on cloud.
            serverInfo.setLicenseStatus(this.isCloud());
            // On cloud this gives Not available for this Cloud instance., otherwise just Not
            // available.
            serverInfo.setLicenseMessage("Not available" + (serverInfo.getLicenseStatus() ? " for this Cloud instance." : ""));

            serverInfo.setResponseTime(info.getResponseTime());

            // The remote helper receives the same object, so it works from the same server
            // description as this client.
            getGaldalinRemoteHelper().setServerInfo(serverInfo);

        }
        return serverInfo;
    }

    /**
     * Uses the inherited cloud-client rule for whether the remote helper's server info may be
     * tried.
     */
    @Override
    public boolean okToTryGaldalinClient() {
        return okToTryGaldalinClientForCloudClients();
    }

    /**
     * Checks the license only when a connector is required; otherwise it just returns the license
     * message. When the remote helper may be tried, the base validateLicense answers. Otherwise
     * the cached server info decides, and a license status of exactly Boolean.FALSE throws, so a
     * null status passes. force both requests validation while fetching and triggers a fresh cloud
     * license check.
     */
    public String validateLicense(boolean force) throws RemoteRestException, ClientException, LicenseValidationException {
        if (isConnectorRequired()) {
            if (okToTryGaldalinClient()) {
                return super.validateLicense();
            } else {
                ServerInfo info = getRemoteServerInfo(force);
                if (force && isCloud()) {
                    info.forceCloudLicenseCheck();
                    info.checkAndSetLicenseMessage(server, this);
                }
                if (Boolean.FALSE.equals(info.getLicenseStatus())) {
                    throw new LicenseValidationException(info.getLicenseMessage());
                }
            }
        }

        // Reached when no connector is required or the check passed; it returns the message held
        // on the cached server info.
        return getRemoteServerInfo(false).getLicenseMessage();
    }

    /**
     * The message is fetched through the addon helper of the UPM client, which getUpmClient
     * creates on first use with this client's parse result.
     */
    @Override
    protected String getCloudLicenseMessage() {
        // Testing mode is requested only when both the server URL fragment and the reference
        // option match these fixed values. Otherwise the normal cloud license message for the key
        // "org.ellaria.jira.cli" is fetched.
        boolean doTesting = server.contains("/examplevendor") && getString("reference").equals("@LICENSE_TEST");
        String message = getUpmClient().getAddonHelper().getCloudLicenseMessage("org.ellaria.jira.cli", doTesting);
        return message;
    }

    /**
     * Rewrites a field-to-value map for the option parser. Ordinary fields stay as their own
     * entries in input order. Custom fields are merged into one custom entry, appended last,
     * holding comma-joined pairs of the form key:value, each quoted by CliUtils.quoteString. For
     * example, Summary: Fix plus customfield_10001: x gives Summary: Fix and custom: the quoted
     * customfield_10001:x pair.
     */
    protected Map<String, String> fieldValueMapTransform(Map<String, String> map) throws ClientException, RemoteRestException {
        Map<String, String> transformed = new LinkedHashMap<String, String>();
        StringBuilder custom = new StringBuilder();
        boolean foundCustom = false;
        String key;
        String value;
        FieldMeta fieldMeta;
        boolean isCustomField;

        // The parser's id map is used below to test whether a key names a real option, such as
        // summary or assignee.
        IDMap idMap = jsap.getIDMap();

        // Debug output lists every registered option id before the transform runs.
        if (getDebug()) {
            Iterator<?> iterator = idMap.idIterator();
            while (iterator.hasNext()) {
                out.println("idMap: " + iterator.next());
            }
        }

        for (String field : map.keySet()) {
            key = field;
            value = map.get(key);

            // Field metadata is found by the CLI name. A null result simply means the key is not
            // treated as a custom field.
            fieldMeta = getFieldHelper().getFieldMeta(FieldConstants.fromCliName(key), true);
            isCustomField = fieldMeta != null && fieldMeta.getCustom();

            // A custom field given by some other alias is renamed to its field name, so the pair
            // written into custom uses a name the field lookup knows.
            if (isCustomField && !key.equals(fieldMeta.getName()) && !key.equals(fieldMeta.getId())) {
                key = fieldMeta.getName();
            }

            // Because && binds tighter than ||, the test reads customfield_ prefix OR (not an
            // option id AND custom). A custom field whose uncapitalized name is an option id, such
            // as a custom field called Summary, therefore stays a top-level entry.
            if (key.startsWith("customfield_") || !idMap.idExists(StringUtils.uncapitalize(key)) && isCustomField) {

                /*
                 * Custom fields are collected into the custom parameter.
                 * Values marked @omit@ are skipped.
                 */

                if (!value.equalsIgnoreCase("@omit@")) {
                    // The comma goes before every pair except the first, so three custom pairs
                    // give a, b, c with no leading or trailing separator.
                    if (foundCustom) {
                        custom.append(",");
                    }
                    foundCustom = true;
                    custom.append(CliUtils.quoteString(key + ":" + value));
                }
            } else {
                transformed.put(key, value);
            }
        }
        // Added only when at least one custom pair was kept. put replaces any custom entry copied
        // from the input earlier in the loop.
        if (foundCustom) {
            transformed.put("custom", custom.toString());
        }
        if (getDebug()) {
            out.println("Field value map: " + transformed);
        }
        return transformed;
    }

    /**
     * The inherited web sudo step is overridden with an empty body, so it does nothing for this
     * client.
     */
    @Override
    public void doWebSudoLogin() throws ClientException, RemoteRestException {
    }

    /**
     * Compares the cached server version with a minimum. A missing version always throws, whatever
     * throwException says. For example, with minimum 7.2 and server 7.1.0, throwException false
     * returns false, while true with segment for the target server throws JIRA 7.2 or higher is
     * required for the target server. The server contacted has version 7.1.0.
     */
    public boolean validateJiraRelease(String minimumRelease, boolean throwException, String messageSegment) throws ClientException, RemoteRestException {
        String jiraRelease = getRemoteServerInfo(false).getVersion();
        if (jiraRelease == null) {
            throw new ClientException("Unexpected error retrieving the JIRA version.");
        } else if (!checkJiraRelease(minimumRelease, jiraRelease)) {
            if (throwException) {
                throw new ClientException("JIRA " + minimumRelease + " or higher is required" + (messageSegment != null ? " " + messageSegment : "")
                        + ". The server contacted has version " + jiraRelease + ".");
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The arguments are swapped when passed on: the server release comes first and the minimum
     * second, so the result is true when the server is at or above the minimum. Debug mode prints
     * both values.
     */
    protected boolean checkJiraRelease(String minimumRelease, String jiraRelease) {
        if (debug) {

            getOut().println("check minimum release " + minimumRelease + " against JIRA release " + jiraRelease);
        }
        return CliUtils.compareSeparatedGreaterThanOrEqual(jiraRelease, minimumRelease, ".");
    }

    /**
     * May trigger the first server info lookup, so callers such as handleDelegates can end up in a
     * remote call just by asking.
     */
    public boolean isCloud() throws ClientException, RemoteRestException {
        return getRemoteServerInfo(false).isCloud();
    }

    /**
     * Builds a standard success sentence ending in a space so messages can be concatenated. For
     * example, construct version, an entity named 1.0 with id 10000 and project ABC give Version
     * '1.0' with id 10000 added to project ABC.
     */
    public String getStandardAddedMessage(RemoteProject project, String construct, RemoteEntity entity) {
        return StringUtils.capitalize(construct) + " '" + entity.getName() + "' with id " + entity.getId() + " added to project " + project.getKey() + ". ";
    }

    /**
     * Like the added message but without the id. StringUtils.capitalize changes only the first
     * character, so component becomes Component.
     */
    public String getStandardUpdatedMessage(RemoteProject project, String construct, RemoteEntity entity) {
        return StringUtils.capitalize(construct) + " '" + entity.getName() + "' updated for project " + project.getKey() + ". ";
    }

    /**
     * The construct is used exactly as given, in lower case inside the sentence, for example '1.0'
     * is already a version for project ABC.
     */
    public String getStandardAlreadyExistsMessage(RemoteProject project, String construct, String name) {
        return "'" + name + "' is already a " + construct + " for project " + project.getKey() + ". ";
    }

    /**
     * The construct is lower-cased here, so Component and component give the same text.
     */
    public String getStandardNotFoundMessage(RemoteProject project, String construct, String name) {
        return "'" + name + "' is not a " + construct.toLowerCase() + " for project " + project.getKey() + ". ";
    }

    /**
     * The name is quoted as given rather than taken from an entity, since the item may no longer
     * exist when this message is built.
     */
    public String getStandardRemovedMessage(RemoteProject project, String construct, String name) {
        return StringUtils.capitalize(construct) + " '" + name + "' removed from project " + project.getKey() + ". ";
    }

    /**
     * Same shape as the removed message, but says deleted from project, so callers can pick the
     * wording that fits the action.
     */
    public String getStandardDeletedMessage(RemoteProject project, String construct, String name) {
        return StringUtils.capitalize(construct) + " '" + name + "' deleted from project " + project.getKey() + ". ";
    }
    

}
