package org.ellaria.jira.library;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.WorkflowFunctionUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for all validators. This class provides the link to i18n, all JIRA's public
 * classes and calls the license utilities to validate that the add-on license is valid before
 * validating input data.
 */

public abstract class AbstractValidator extends WorkflowFunctionUtils implements Validator {
    /**
     * getClass() makes log output appear under the concrete validator's name, not
     * AbstractValidator.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Services are injected once through the constructor and kept final; subclasses read these
     * fields directly instead of looking them up per call.
     */
    protected final CustomFieldManager customFieldManager;
    protected final SubTaskManager subTaskManager;
    protected final IssueManager issueManager;
    protected final IssueFactory issueFactory;
    protected final ConstantsManager constantsManager;
    protected final ApplicationProperties applicationProperties;
    protected final UserUtil userUtil;
    protected final PermissionManager permissionManager;
    protected final JiraAuthenticationContext authenticationContext;
    protected final I18nHelper.BeanFactory i18nBeanFactory;
    protected final EventPublisher eventPublisher;
    protected final BuildUtilsInfo buildInfo;
    protected final OptionsManager optionsManager;
    protected final WatcherManager watcherManager;
    protected final IssueLinkManager issueLinkManager;
    protected final IssueLinkTypeManager issueLinkTypeManager;
    protected final IssueSecurityLevelManager issueSecurityLevelManager;
    protected final IssueTypeSchemeManager issueTypeSchemeManager;
    protected final GroupManager groupManager;
    protected final VersionManager versionManager;
    protected final ProjectManager projectManager;
    protected final ProjectRoleManager projectRoleManager;
    protected final AttachmentManager attachmentManager;
    protected final AttachmentPathManager attachmentPathManager;
    protected final CommentManager commentManager;
    protected final SearchService searchService;
    protected final JiraHome jiraHome;
    protected final I18nResolver i18nResolver;
    protected final PluginLicenseManager licenseManager;
    protected final JiraLicenseService jiraLicenseService;

    /**
     * Use this constructor to initialize the validator. All JIRA services are in the constructor
     * because it's easier to set them once and not worry about reloading when things are added
     * @param customFieldManager Manages custom fields
     * @param subTaskManager Manages the sub-task functions like parent issue
     * @param issueManager Is the JIRA issue manager
     * @param issueFactory Factory for creating issue objects
     * @param constantsManager Constant manager
     * @param applicationProperties Application properties
     * @param userUtil User management
     * @param groupManager Manages groups
     * @param projectRoleManager Manages roles and role assignments
     * @param permissionManager Manages permissions
     * @param authenticationContext Authentication services
     * @param i18nBeanFactory Internationalization tools
     * @param eventPublisher Internal event manager
     * @param buildInfo Class to hold build information
     * @param optionsManager Manages options
     * @param watcherManager Manages watchers
     * @param issueLinkManager Manages links
     * @param issueLinkTypeManager Manages link types
     * @param issueSecurityLevelManager Manages issue security levels
     * @param issueTypeSchemeManager Manages issue type schemes
     * @param attachmentManager Attachment manager
     * @param attachmentPathManager Attachment path manager
     * @param commentManager Comment manager
     * @param versionManager Version manager
     * @param projectManager Project manager
     * @param searchService Search service for JQL searching
     * @param jiraHome Supplies JIRA home
     * @param i18nResolver Internationalization messages
     * @param licenseManager The license manager holds the license
     * @param jiraLicenseService Manages JIRA license validations
     */
    protected AbstractValidator(
            CustomFieldManager customFieldManager,
            SubTaskManager subTaskManager,
            IssueManager issueManager,
            IssueFactory issueFactory,
            ConstantsManager constantsManager,
            ApplicationProperties applicationProperties,
            UserUtil userUtil,
            GroupManager groupManager,
            ProjectRoleManager projectRoleManager,
            PermissionManager permissionManager,
            JiraAuthenticationContext authenticationContext,
            I18nHelper.BeanFactory i18nBeanFactory,
            EventPublisher eventPublisher,
            BuildUtilsInfo buildInfo,
            OptionsManager optionsManager,
            WatcherManager watcherManager,
            IssueLinkManager issueLinkManager,
            IssueLinkTypeManager issueLinkTypeManager,
            IssueSecurityLevelManager issueSecurityLevelManager,
            IssueTypeSchemeManager issueTypeSchemeManager,
            AttachmentManager attachmentManager,
            AttachmentPathManager attachmentPathManager,
            CommentManager commentManager,
            VersionManager versionManager,
            ProjectManager projectManager,
            SearchService searchService,
            JiraHome jiraHome,
            I18nResolver i18nResolver,
            PluginLicenseManager licenseManager,
            JiraLicenseService jiraLicenseService) {

        // Each argument is stored as given with no null check, so a missing service only fails
        // when a subclass uses it.
        this.customFieldManager = customFieldManager;
        this.subTaskManager = subTaskManager;
        this.issueManager = issueManager;
        this.issueFactory = issueFactory;
        this.constantsManager = constantsManager;
        this.applicationProperties = applicationProperties;
        this.userUtil = userUtil;
        this.permissionManager = permissionManager;
        this.authenticationContext = authenticationContext;
        this.i18nBeanFactory = i18nBeanFactory;
        this.eventPublisher = eventPublisher;
        this.buildInfo = buildInfo;
        this.optionsManager = optionsManager;
        this.watcherManager = watcherManager;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.groupManager = groupManager;
        this.versionManager = versionManager;
        this.projectManager = projectManager;
        this.projectRoleManager = projectRoleManager;
        this.attachmentManager = attachmentManager;
        this.attachmentPathManager = attachmentPathManager;
        this.commentManager = commentManager;
        this.searchService = searchService;
        this.i18nResolver = i18nResolver;
        this.licenseManager = licenseManager;
        this.jiraLicenseService = jiraLicenseService;
        this.jiraHome = jiraHome;
    }

    /**
     * i18n messages start with a prefix to ensure they are uniquely named within the instance.
     * @return the prefix to the I18n keys
     */
    protected abstract String getI18nPrefix();

    /**
     * getExemptDeveloperLicense returns whether the plugin exempts developer licenses. Overwrite as
     * necessary.
     * @return true if developer licenses are exempt
     */
    @SuppressWarnings("SameReturnValue")
    protected boolean getExemptDeveloperLicense() {
        // validate() passes this value to the license check, so overriding it is the only way a
        // subclass changes the developer-license exemption.
        return true;
    }

    /**
     * This initial routine verifies the licence and calls the actual process procedure if the
     * license is valid.
     * @param transientVariables Variables that are just part of the set
     * @param args What we really care about
     * @param propertySet Same things but in a set format
     * @throws InvalidInputException If input data is invalid, the validators will trigger workflow
     *     exceptions for the transition screen.
     * @throws WorkflowException Unexpected errors throw a workflow exception
     */
    public void validate(
            Map transientVariables,
            Map args,
            PropertySet propertySet)
            throws InvalidInputException, WorkflowException {

        // The license is checked on every validate() call, before any input is examined. A
        // non-null result is the message for an invalid license.
        final String errorMessage =
                LicenseUtilities.validateLicense(
                        licenseManager,
                        jiraLicenseService,
                        i18nResolver,
                        getI18nPrefix(),
                        getExemptDeveloperLicense());
        if (errorMessage != null) {
            // A WorkflowException, not InvalidInputException, so the transition fails as an error
            // and process() is never reached.
            throw new WorkflowException(errorMessage);
        }

        // The raw maps are handed on unchecked. An arg value that is not a String fails only when
        // the subclass reads it as one, with a ClassCastException.
        process(
                //noinspection unchecked
                transientVariables,
                //noinspection unchecked
                args,
                propertySet);
    }

    /** performs the validation function */
    protected abstract void process(
        Map<String, Object> transientVariables,
        Map<String, String> args,
        PropertySet propertySet)
        throws WorkflowException;
}
