package org.ellaria.jira.library;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

/**
 * Stores all the helpers need by most components.
 */
public abstract class AbstractHelper {

    /**
     * The same replaceHelper instance is given to conditionHelper and jqlHelper. Args and matchers
     * stored in it by one helper are seen by the other.
     */
    protected final DefaultReplaceHelper replaceHelper;
    protected final JqlHelper jqlHelper;
    protected final ConditionHelper conditionHelper;

    /**
     * Use this constructor
     * @param customFieldManager is the JIRA custom field manager
     * @param applicationProperties is the properties manager for Jira
     * @param watcherManager is the JIRA watcher manager
     * @param issueSecurityLevelManager is the issue-security-level manager
     * @param groupManager is the group manager
     * @param versionManager is the version manager
     * @param projectManager is the project manager
     * @param projectRoleManager is the JIRA role manager
     * @param optionsManager manages options
     * @param authenticationContext is the JIRA authentication context
     * @param searchService searches for issues and gets JQL queries
     * @param replaceHelper contains information about user input and replace values.
     */
    public AbstractHelper(
            CustomFieldManager customFieldManager,
            ApplicationProperties applicationProperties,
            WatcherManager watcherManager,
            IssueSecurityLevelManager issueSecurityLevelManager,
            GroupManager groupManager,
            VersionManager versionManager,
            ProjectManager projectManager,
            ProjectRoleManager projectRoleManager,
            OptionsManager optionsManager,
            JiraAuthenticationContext authenticationContext,
            SearchService searchService,
            DefaultReplaceHelper replaceHelper) {

        this.replaceHelper = replaceHelper;
        // Each AbstractHelper builds its own ConditionHelper and JqlHelper but shares the
        // replaceHelper passed in by the caller.
        this.conditionHelper = new ConditionHelper(replaceHelper);
        // Only the authentication context and search service go to JqlHelper; the other managers
        // in the signature are not stored here.
        this.jqlHelper = new JqlHelper(replaceHelper, authenticationContext, searchService);
    }

    /**
     *
     * @return the replace helper
     */
    public DefaultReplaceHelper getReplaceHelper() {
        return replaceHelper;
    }

    /**
     *
     * @return JQL helper
     */
    public JqlHelper getJqlHelper() {
        return jqlHelper;
    }

    /**
     *
     * @return the condition helper
     */
    public ConditionHelper getConditionHelper() {
        return conditionHelper;
    }
}
