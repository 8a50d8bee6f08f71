/*
 * Builds a small host state with the stub Jira components, runs a link-and-comment post function
 * through execute and then through process directly, and prints the resulting links, comments and
 * a placeholder substitution.
 */
package org.ellaria.stubs.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.ellaria.jira.library.AbstractPostFunction;
import org.ellaria.jira.library.DefaultReplaceHelper;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.module.propertyset.PropertySet;

/**
 * Example of a Jira workflow app built on the library. It plays the host's part with the
 * stand-ins: it builds a small host state, runs a post function (the licence check refuses it, as
 * it must) and then the same work behind the check, and prints what came back.
 */
public class LibraryExample {

    /** A post function that links the issue to others and comments on it. */
    static class LinkAndCommentFunction extends AbstractPostFunction {
        LinkAndCommentFunction(I18nResolver i18nResolver) {
            // PluginLicenseManager and JiraLicenseService are interfaces in their libraries, so
            // they can be created with new only in these stubs.
            super(c(CustomFieldManager.class), null, c(IssueManager.class), null, c(ConstantsManager.class),
                    c(ApplicationProperties.class), null, c(GroupManager.class), c(ProjectRoleManager.class),
                    c(PermissionManager.class), ComponentAccessor.getJiraAuthenticationContext(), null, null, null,
                    c(OptionsManager.class), c(WatcherManager.class), c(IssueLinkManager.class), c(IssueLinkTypeManager.class),
                    c(IssueSecurityLevelManager.class), c(IssueTypeSchemeManager.class), c(AttachmentManager.class),
                    c(AttachmentPathManager.class), c(CommentManager.class), c(VersionManager.class), c(ProjectManager.class),
                    c(SearchService.class), null, i18nResolver, new PluginLicenseManager(), new JiraLicenseService());
        }

        @Override
        protected String getI18nPrefix() {
            return "example";
        }

        @Override
        protected void process(Map<String, Object> transientVariables, Map<String, String> args, PropertySet ps) throws WorkflowException {
            DefaultReplaceHelper helper = newReplaceHelper(i18nResolver);
            helper.setTransientVariables(transientVariables);
            helper.setArgs(args);
            MutableIssue issue = (MutableIssue) transientVariables.get("issue");
            addLink(issue, helper.findReplace(args.get("field.linkIssues")), args.get("field.linkType"), "0", helper);
            addComment(issue, helper.findReplace(args.get("field.comment")), helper);
        }

        /** Runs the post function's work behind the licence check, as the example shows it. */
        void processBehindCheck(Map<String, Object> transientVariables, Map<String, String> args) throws WorkflowException {
            process(transientVariables, args, null);
        }
    }

    static <T> T c(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }

    static DefaultReplaceHelper newReplaceHelper(I18nResolver i18nResolver) {
        return new DefaultReplaceHelper(c(IssueManager.class), c(CustomFieldManager.class), c(ApplicationProperties.class),
                c(WatcherManager.class), c(IssueSecurityLevelManager.class), c(GroupManager.class), c(VersionManager.class),
                c(ProjectManager.class), c(ProjectRoleManager.class), c(OptionsManager.class),
                ComponentAccessor.getJiraAuthenticationContext(), i18nResolver, "example", c(IssueLinkManager.class));
    }

    public static void main(String[] args) throws Exception {
        // ApplicationUser, Project, IssueType, MutableIssue and IssueLinkType are interfaces in
        // Jira and cannot be constructed. Methods such as addProject, addIssue and grant exist
        // only in these stubs.
        ApplicationUser admin = ComponentAccessor.getUserManager().addUser(new ApplicationUser("admin", "admin", "Ada Admin"));
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
        Project project = c(ProjectManager.class).addProject(new Project(10000L, "DEMO", "Demo project"));
        project.setLeadUserKey("admin");
        IssueType task = new IssueType("1", "Task", false);
        c(IssueTypeSchemeManager.class).setIssueTypes(project, Arrays.asList(task), task);
        for (long n = 1; n <= 3; n++) {
            MutableIssue issue = c(IssueManager.class).addIssue(new MutableIssue(n, "DEMO-" + n, project, task, "Issue number " + n));
            issue.setReporterId("admin");
        }
        c(IssueLinkTypeManager.class).addIssueLinkType(new IssueLinkType(1L, "Relates", "relates to", "is related to"));
        c(GroupManager.class).addUserToGroup(admin, "jira-administrators");
        for (com.atlassian.jira.security.plugin.ProjectPermissionKey key : Arrays.asList(ProjectPermissions.BROWSE_PROJECTS,
                ProjectPermissions.LINK_ISSUES, ProjectPermissions.EDIT_ISSUES)) {
            c(PermissionManager.class).grant(key, project, admin);
        }
        Properties texts = new Properties();
        texts.setProperty("example.no-license", "no licence is installed");
        texts.setProperty("example.invalid-license", "The example app is not licensed: {0}.");
        // I18nResolver is an interface in the library; building it from Properties works only with
        // this stub.
        I18nResolver i18nResolver = new I18nResolver(texts);

        Map<String, Object> transientVariables = new HashMap<String, Object>();
        transientVariables.put("issue", c(IssueManager.class).getIssueObject("DEMO-1"));
        transientVariables.put("callerUser", admin);
        Map<String, String> functionArgs = new HashMap<String, String>();
        functionArgs.put("field.linkIssues", "DEMO-2,DEMO-3");
        functionArgs.put("field.linkType", "Relates");
        functionArgs.put("field.comment", "Linked by %user_name% on %original_key% (%original_summary%), group: %group_jira-administrators%");

        LinkAndCommentFunction function = new LinkAndCommentFunction(i18nResolver);
        System.out.println("Post function run by the host (licence check in force):");
        function.execute(transientVariables, functionArgs, null);
        System.out.println("  comments on DEMO-1: " + c(CommentManager.class).getComments(c(IssueManager.class).getIssueObject("DEMO-1")).size());

        System.out.println("Post function work behind the licence check:");
        function.processBehindCheck(transientVariables, functionArgs);
        for (IssueLink link : c(IssueLinkManager.class).getOutwardLinks(1L)) {
            System.out.println("  link: " + link.getSourceObject().getKey() + " " + link.getIssueLinkType().getOutward() + " "
                    + link.getDestinationObject().getKey());
        }
        for (Comment comment : c(CommentManager.class).getComments(c(IssueManager.class).getIssueObject("DEMO-1"))) {
            System.out.println("  comment: " + comment.getBody());
        }

        DefaultReplaceHelper helper = newReplaceHelper(i18nResolver);
        helper.setTransientVariables(transientVariables);
        helper.setArgs(functionArgs);
        System.out.println("Substitution: " + helper.findReplace("%original_key% is a %original_issuetype% in %original_project_name%, reported by %original_reporter%"));
    }
}
