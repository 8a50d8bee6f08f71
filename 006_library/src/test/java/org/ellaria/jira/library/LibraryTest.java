/*
 * Exercises the library's license gate, text substitution, conditions, JQL search, post-function
 * helpers and small utilities against components held by ComponentAccessor. Before every test,
 * buildHostState resets that registry and fills it with users, two projects, issue types,
 * priorities, a resolution, three issues, link types, a group, a role, permissions and message
 * texts, keeping the main objects in fields. Tests reach components through c and build a
 * DefaultReplaceHelper through replaceHelper, which hands the helper the fields transientVariables
 * and args. Post functions and validators record into processed, so an empty list shows that their
 * work never ran.
 */
package org.ellaria.jira.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.ellaria.common.cli.CsvUtilities;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.workflow.WorkflowException;

class LibraryTest {
    /**
     * JUnit injects a new temporary directory for each test; it becomes the attachment path and
     * holds the file uploaded in postFunctionHelpersBehindTheLicenceCheck.
     */
    @TempDir
    File dir;
    ApplicationUser admin;
    ApplicationUser bob;
    Project project;
    IssueType task;
    IssueType subTask;
    MutableIssue parent;
    MutableIssue child;
    MutableIssue other;
    I18nResolver i18n;
    /**
     * Workflow inputs as a transition would pass them: the issue under transition is child, the
     * caller is admin and the transition comment is Moving on; the tests expect %original_...%
     * tags and %transition_comment% to read from here.
     */
    Map<String, Object> transientVariables;
    Map<String, String> args;
    /**
     * Filled only by the process overrides, so tests assert it stays empty when the license check
     * stops a call.
     */
    List<String> processed;

    /**
     * Looks a component up in the ComponentAccessor registry by its class, so the tests read the
     * components that buildHostState filled.
     */
    static <T> T c(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }

    @BeforeEach
    void buildHostState() {
        // Runs before anything is added, so each test builds its fixture afresh instead of seeing
        // links, comments or attachments that an earlier test created.
        ComponentAccessor.reset();
        admin = ComponentAccessor.getUserManager().addUser(new ApplicationUser("admin", "admin", "Ada Admin"));
        bob = ComponentAccessor.getUserManager().addUser(new ApplicationUser("bob", "bob", "Bob Ray"));
        // admin is the logged-in user; the tests expect %user_id% to give admin and the permission
        // checks to pass on the grants made to admin below.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
        // DEMO (id 10000) holds all the issues; OPS (id 10001) exists so lookupProject can be
        // tried by key, name and id against more than one project.
        project = c(ProjectManager.class).addProject(new Project(10000L, "DEMO", "Demo project"));
        project.setLeadUserKey("admin");
        c(ProjectManager.class).addProject(new Project(10001L, "OPS", "Operations"));
        // Only Task is registered with ConstantsManager, while the issue type scheme of DEMO lists
        // Task and Sub-task with Task as default; the lookups of sub-task and of the unknown Bug
        // are expected to give Sub-task and the default Task.
        task = new IssueType("1", "Task", false);
        subTask = new IssueType("5", "Sub-task", true);
        c(ConstantsManager.class).addIssueType(task);
        // Medium is added before High; the test expects the id 1 to resolve to High and an unknown
        // priority name to resolve to Medium.
        c(ConstantsManager.class).addPriority(new Priority("3", "Medium"));
        c(ConstantsManager.class).addPriority(new Priority("1", "High"));
        c(ConstantsManager.class).addResolution(new Resolution("1", "Done"));
        c(IssueTypeSchemeManager.class).setIssueTypes(project, Arrays.asList(task, subTask), task);
        // Three issues in DEMO: DEMO-1 is the parent with labels red then blue, DEMO-2 is its
        // sub-task assigned to bob, and DEMO-3 stands apart and serves as the entry issue and a
        // link target.
        parent = c(IssueManager.class).addIssue(new MutableIssue(1L, "DEMO-1", project, task, "Parent work"));
        parent.setNumber(1L);
        parent.setReporterId("admin");
        parent.getLabels().add(new Label(null, null, null, "red"));
        parent.getLabels().add(new Label(null, null, null, "blue"));
        child = c(IssueManager.class).addIssue(new MutableIssue(2L, "DEMO-2", project, subTask, "Child work"));
        child.setParentId(1L);
        child.setNumber(2L);
        child.setAssigneeId("bob");
        other = c(IssueManager.class).addIssue(new MutableIssue(3L, "DEMO-3", project, task, "Other work"));
        other.setNumber(3L);
        // The link types are looked up by name in addLink; the test expects the unknown name
        // Duplicates to give null.
        c(IssueLinkTypeManager.class).addIssueLinkType(new IssueLinkType(1L, "Relates", "relates to", "is related to"));
        c(IssueLinkTypeManager.class).addIssueLinkType(new IssueLinkType(2L, "Blocks", "blocks", "is blocked by"));
        // Both users in devs makes %group_devs% list admin,bob; bob alone in the Developers role
        // of DEMO makes %role_Developers% give bob.
        c(GroupManager.class).addUserToGroup(admin, "devs");
        c(GroupManager.class).addUserToGroup(bob, "devs");
        c(ProjectRoleManager.class).addActor(new ProjectRole(1L, "Developers"), project, bob);
        // Browse, link and edit are granted to admin on DEMO; create is not, so
        // hasCreateIssuePermission is expected to be false.
        for (ProjectPermissionKey key : Arrays.asList(ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.LINK_ISSUES,
                ProjectPermissions.EDIT_ISSUES)) {
            c(PermissionManager.class).grant(key, project, admin);
        }
        // Attachments are stored in the per-test temporary directory.
        c(AttachmentPathManager.class).setAttachmentPath(dir.getPath());
        // Keys carry the prefix test. that the tested classes put in front; {0} and {1} are
        // message format placeholders, and invalid-license takes the no-license text as its
        // argument.
        Properties texts = new Properties();
        texts.setProperty("test.no-license", "no licence is installed");
        texts.setProperty("test.invalid-license", "Not licensed: {0}.");
        texts.setProperty("test.greeting", "Hello {0} and {1}");
        i18n = new I18nResolver(texts);
        // The maps are new for each test, so changes a test makes to them do not reach the next
        // test.
        transientVariables = new HashMap<String, Object>();
        transientVariables.put("issue", child);
        transientVariables.put("callerUser", admin);
        transientVariables.put("comment", "Moving on");
        args = new HashMap<String, String>();
        processed = new ArrayList<String>();
    }

    /**
     * Builds a DefaultReplaceHelper over the registry components with the message prefix test and
     * hands it this test's transientVariables and args.
     */
    DefaultReplaceHelper replaceHelper() {
        DefaultReplaceHelper helper = new DefaultReplaceHelper(c(IssueManager.class), c(CustomFieldManager.class),
                c(ApplicationProperties.class), c(WatcherManager.class), c(IssueSecurityLevelManager.class), c(GroupManager.class),
                c(VersionManager.class), c(ProjectManager.class), c(ProjectRoleManager.class), c(OptionsManager.class),
                ComponentAccessor.getJiraAuthenticationContext(), i18n, "test", c(IssueLinkManager.class));
        helper.setTransientVariables(transientVariables);
        helper.setArgs(args);
        return helper;
    }

    /** A post function whose work records what it was given. */
    class RecordingFunction extends AbstractPostFunction {
        /**
         * null goes where a collaborator is not needed here; the PluginLicenseManager and
         * JiraLicenseService created fresh hold no license, so execute is expected to stop before
         * process.
         */
        RecordingFunction() {
            super(c(CustomFieldManager.class), null, c(IssueManager.class), null, c(ConstantsManager.class),
                    c(ApplicationProperties.class), null, c(GroupManager.class), c(ProjectRoleManager.class),
                    c(PermissionManager.class), ComponentAccessor.getJiraAuthenticationContext(), null, null, null,
                    c(OptionsManager.class), c(WatcherManager.class), c(IssueLinkManager.class), c(IssueLinkTypeManager.class),
                    c(IssueSecurityLevelManager.class), c(IssueTypeSchemeManager.class), c(AttachmentManager.class),
                    c(AttachmentPathManager.class), c(CommentManager.class), c(VersionManager.class), c(ProjectManager.class),
                    c(SearchService.class), null, i18n, new PluginLicenseManager(), new JiraLicenseService());
        }

        @Override
        protected String getI18nPrefix() {
            return "test";
        }

        /**
         * Records the call instead of changing the issue; reaching here means the license check
         * let execute through.
         */
        @Override
        protected void process(Map<String, Object> transientVariables, Map<String, String> args, PropertySet ps) {
            processed.add("post function");
        }
    }

    /**
     * The refusal text is test.invalid-license with {0} filled by test.no-license, or by
     * UNKNOWN_ERROR when the license manager is null. A post function refused this way returns
     * quietly, while a validator throws WorkflowException with the same text; in both cases
     * process never runs.
     */
    @Test
    void licenceIsRefusedAndGatesItsEntryPoints() throws Exception {
        assertEquals("Not licensed: no licence is installed.",
                LicenseUtilities.validateLicense(new PluginLicenseManager(), new JiraLicenseService(), i18n, "test", true));
        assertEquals("Not licensed: UNKNOWN_ERROR.", LicenseUtilities.validateLicense(null, new JiraLicenseService(), i18n, "test", true));
        assertFalse(LicenseUtilities.isDeveloperLicense(new JiraLicenseService()));

        new RecordingFunction().execute(transientVariables, args, null);
        assertTrue(processed.isEmpty());

        AbstractValidator validator = new AbstractValidator(c(CustomFieldManager.class), null, c(IssueManager.class), null,
                c(ConstantsManager.class), c(ApplicationProperties.class), null, c(GroupManager.class), c(ProjectRoleManager.class),
                c(PermissionManager.class), ComponentAccessor.getJiraAuthenticationContext(), null, null, null,
                c(OptionsManager.class), c(WatcherManager.class), c(IssueLinkManager.class), c(IssueLinkTypeManager.class),
                c(IssueSecurityLevelManager.class), c(IssueTypeSchemeManager.class), c(AttachmentManager.class),
                c(AttachmentPathManager.class), c(CommentManager.class), c(VersionManager.class), c(ProjectManager.class),
                c(SearchService.class), null, i18n, new PluginLicenseManager(), new JiraLicenseService()) {
            @Override
            protected String getI18nPrefix() {
                return "test";
            }

            @Override
            protected void process(Map transientVariables, Map args, PropertySet ps) {
                processed.add("validator");
            }
        };
        // Unlike execute above, validate reports the refusal to the workflow by throwing.
        WorkflowException refusal = assertThrows(WorkflowException.class, () -> validator.validate(transientVariables, args, null));
        assertEquals("Not licensed: no licence is installed.", refusal.getMessage());
        assertTrue(processed.isEmpty());
    }

    /**
     * Color is a select field with options Green then Amber and value Green on child; Sprint holds
     * the sprint as stored text, and %Sprint% is expected to give only its name, Sprint 8. The
     * entry issue is other and the issue for unprefixed tags such as %summary% is child, so one
     * template mixes values of DEMO-2, DEMO-1 and DEMO-3.
     */
    @Test
    void substitutionOfFieldsUsersGroupsRolesAndFunctions() throws Exception {
        FieldConfig config = new FieldConfig(1L);
        CustomField color = c(CustomFieldManager.class).addCustomField(new CustomField("customfield_10100", "Color",
                new CustomFieldType("select", "Select list"), config));
        Options options = new Options();
        options.add(new Option("Green", new ArrayList<Option>()));
        options.add(new Option("Amber", new ArrayList<Option>()));
        c(OptionsManager.class).setOptions(config, options);
        child.setCustomFieldValue(color, new Option("Green", new ArrayList<Option>()));
        CustomField sprint = c(CustomFieldManager.class).addCustomField(new CustomField("customfield_10101", "Sprint",
                new CustomFieldType("com.pyxis.greenhopper.jira:gh-sprint", "Sprint"), config));
        child.setCustomFieldValue(sprint, "com.atlassian.greenhopper.service.sprint.Sprint@1[id=8,rapidViewId=1,state=ACTIVE,name=Sprint 8,goal=,sequence=8]");
        PropertySet propertySet = new MemoryPropertySet();
        // The memory property set is initialised before setString; %property_release% then reads
        // R7.
        propertySet.init(new HashMap(), new HashMap());
        propertySet.setString("release", "R7");
        DefaultReplaceHelper helper = replaceHelper();
        helper.setPropertySet(propertySet);
        helper.setEntryIssue(other);
        helper.setBlankPrefixIssue(child);

        assertEquals("DEMO-2 Child work Sub-task DEMO-1 Parent work red blue DEMO-3 Other work",
                helper.findReplace("%original_key% %summary% %issuetype% %parent_key% %parent_summary% %parent_labels% %entry_key% %entry_summary%"));
        // %original_assignee% is bob, the assignee of child.
        assertEquals("admin Ada Admin bob | admin,bob | bob", helper.findReplace("%user_id% %user_name% %original_assignee% | %group_devs% | %role_Developers%"));
        // The year comes from the clock at run time so the expectation holds in any year.
        assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.YEAR)), helper.findReplace("%now(yyyy)%"));
        // %values_Color% is expected as Amber,Green, sorted, although Green was added first;
        // %transition_comment% reads the comment entry of transientVariables.
        assertEquals("Green Amber,Green R7 Moving on", helper.findReplace("%Color% %values_Color% %property_release% %transition_comment%"));
        // function_list expands a range: 1,3 gives 1,2,3 and 5,6 gives 5,6.
        assertEquals("1,2,3 and 5,6", helper.findReplace("%function_list(1,3)% and %function_list(5,6)%"));
        assertEquals("Ada Admin (DEMO-2)", helper.findReplace("%function_userName(admin)% (%original_key%)"));
        // The inner %user_id% is replaced first, so the outer call receives admin and yields that
        // user's display name.
        assertEquals("Ada Admin", helper.findReplace("%function_userName(%user_id%)%"));
        assertEquals("Sprint 8", helper.findReplace("%Sprint%"));
        assertEquals("no tags here", helper.findReplace("no tags here"));
        // A null template gives an empty string, not null.
        assertEquals("", helper.findReplace(null));

        // After setJqlResult, %jql_result_1% is the first issue counting from 1,
        // %jql_result_count% is the size and %jql_result_list% the keys joined by commas.
        helper.setJqlResult(Arrays.asList(parent, other));
        assertEquals("DEMO-1 2 DEMO-1,DEMO-3", helper.findReplace("%jql_result_1% %jql_result_count% %jql_result_list%"));
    }

    /**
     * Condition 1 is read from args: field.conditionPattern1 is matched against the substituted
     * field.conditionValue1, and the groups of a match become %pattern1_N%. Here (\w+) work finds
     * Child work and group 1 gives Child.
     */
    @Test
    void conditionsAndJql() {
        args.put("field.conditionPattern1", "(\\w+) work");
        args.put("field.conditionValue1", "%original_summary%");
        DefaultReplaceHelper helper = replaceHelper();
        assertTrue(new ConditionHelper(helper).verifyConditions());
        assertEquals("Child", helper.findReplace("%pattern1_1%"));

        // With conditionExact1 the whole value must match, so Child alone against Child work
        // fails; conditionReverse1 then turns the result into true.
        args.put("field.conditionExact1", "1");
        args.put("field.conditionPattern1", "Child");
        assertFalse(new ConditionHelper(helper).verifyConditions());
        args.put("field.conditionReverse1", "1");
        assertTrue(new ConditionHelper(helper).verifyConditions());
        args.remove("field.conditionReverse1");
        args.remove("field.conditionExact1");
        // work ( is not a valid regular expression and the condition is expected to fail rather
        // than throw; with conditionLiteral1 the same text is taken literally and found inside
        // Child work (draft).
        args.put("field.conditionPattern1", "work (");
        assertFalse(new ConditionHelper(helper).verifyConditions());
        args.put("field.conditionLiteral1", "1");
        args.put("field.conditionValue1", "Child work (draft)");
        assertTrue(new ConditionHelper(helper).verifyConditions());
        // With no condition arguments verifyConditions passes.
        args.clear();
        assertTrue(new ConditionHelper(helper).verifyConditions());

        // The query is substituted before it runs, so the key DEMO-2 of the transition issue is
        // excluded and the search is expected to find DEMO-1 and DEMO-3 in key order.
        args.put("field.jqlQuery", "project = %original_project% AND summary ~ work AND key != %original_key% ORDER BY key");
        JqlHelper jqlHelper = new JqlHelper(helper, ComponentAccessor.getJiraAuthenticationContext(), c(SearchService.class));
        jqlHelper.defineJqlSubstitutionVariables();
        assertEquals("DEMO-1,DEMO-3", helper.findReplace("%jql_result_list%"));
        // After this second query the test expects %jql_result_list% still to give the list from
        // the first one.
        args.put("field.jqlQuery", "colour = red");
        jqlHelper.defineJqlSubstitutionVariables();
        assertEquals("DEMO-1,DEMO-3", helper.findReplace("%jql_result_list%"));
    }

    /**
     * lookupProject accepts a key in any case, a name or a numeric id and gives null when none
     * fits; resolutions are matched without regard to case, and issue types and priorities fall
     * back as buildHostState prepares.
     */
    @Test
    void postFunctionHelpersBehindTheLicenceCheck() throws Exception {
        RecordingFunction function = new RecordingFunction();
        DefaultReplaceHelper helper = replaceHelper();
        assertEquals("OPS", function.lookupProject("ops").getKey());
        assertEquals("OPS", function.lookupProject("Operations").getKey());
        assertEquals("DEMO", function.lookupProject("10000").getKey());
        assertNull(function.lookupProject("NOPE"));
        assertEquals("Sub-task", function.lookupIssueType(project, "sub-task", true, null).getName());
        assertEquals("Task", function.lookupIssueType(project, "Bug", false, null).getName());
        assertEquals("High", function.lookupPriority("1", null).getName());
        assertEquals("Medium", function.lookupPriority("Urgent", null).getName());
        assertEquals("Done", function.lookupResolution("done").getName());
        assertNull(function.lookupResolution("Won't do"));
        assertNull(function.lookupLinkTypeByName("Duplicates"));

        // The key list is comma separated and DEMO-99 does not exist, so only DEMO-3 gets a Blocks
        // link; direction 0 makes parent the source, direction 1 makes DEMO-2 the source of an
        // inward link to parent.
        function.addLink(parent, "DEMO-3,DEMO-99", "Blocks", "0", helper);
        function.addLink(parent, "DEMO-2", "Relates", "1", helper);
        assertEquals(1, c(IssueLinkManager.class).getOutwardLinks(1L).size());
        assertEquals("DEMO-2", c(IssueLinkManager.class).getInwardLinks(1L).get(0).getSourceObject().getKey());
        function.copyLinks(other, "DEMO-1", "", helper, true, true);
        assertEquals(1, c(IssueLinkManager.class).getInwardLinks(3L).size() - 1 + c(IssueLinkManager.class).getOutwardLinks(3L).size());

        // The file is written into the temporary directory, attached to parent and then copied to
        // other, where it is expected under the same file name.
        File upload = new File(dir, "notes.txt");
        Files.write(upload.toPath(), "notes".getBytes("UTF-8"));
        c(AttachmentManager.class).createAttachment(new CreateAttachmentParamsBean.Builder(upload, "notes.txt", "text/plain", admin, parent).build());
        function.copyAttachments(parent, other, helper);
        assertEquals("notes.txt", c(AttachmentManager.class).getAttachments(other).get(0).getFilename());

        // The comment text is substituted before it is added; a comment of only blank text is
        // skipped, leaving one comment on parent.
        function.addComment(parent, "Done by %user_name%", helper);
        function.addComment(parent, " ", helper);
        assertEquals(1, c(CommentManager.class).getComments(parent).size());
        // Admin has browse and link rights on DEMO but no create right; DEMO-9, a key never added,
        // gives no browse permission.
        assertTrue(function.hasLinkIssuePermission(project, helper) && function.hasBrowsePermission(parent, helper));
        assertFalse(function.hasCreateIssuePermission(project, helper));
        assertFalse(function.hasBrowsePermission(c(IssueManager.class).getIssueObject("DEMO-9"), helper));
    }

    /**
     * getText formats the message under prefix plus key with the given arguments, and returns the
     * full key itself, test.missing, when no message exists.
     */
    @Test
    void choicesLabelsAndUtilities() throws Exception {
        AbstractChoices choices = new AbstractChoices(i18n) {
            @Override
            protected String getI18nPrefix() {
                return "test.";
            }
        };
        assertEquals("Hello Ann and Bob", choices.getText("greeting", "Ann", "Bob"));
        assertEquals("test.missing", choices.getText("missing"));
        assertEquals("green", new LabelHelper().create("green").getLabel());

        // Durations are in seconds: 2h 30m is 7200 + 1800 = 9000, text that is no duration gives
        // null, and 5400 seconds convert to 90 minutes.
        assertEquals(Long.valueOf(2 * 3600 + 30 * 60), Utilities.getTimeDuration("2h 30m"));
        assertNull(Utilities.getTimeDuration("soon"));
        assertEquals(90, Utilities.convertToMinutes(5400L));
        // clean is expected to give users and labels sorted, whatever order they were added in,
        // and a project as its key.
        assertEquals("admin,bob", Utilities.clean(Arrays.asList(bob, admin)));
        assertEquals("blue red", Utilities.clean(parent.getLabels()));
        assertEquals("DEMO", Utilities.clean(project));
        // A value that is not a number gives the default 7.
        assertEquals(7, Utilities.getInt("x", 7));
        // The quote character keeps b,c as one entry, and toSeparatedString quotes an entry that
        // contains the separator.
        assertEquals(Arrays.asList("a", "b,c", "d"), CsvUtilities.csvDataAsList("a,'b,c',d", ',', '\'', '\n'));
        assertEquals("a;'b;c'", CsvUtilities.toSeparatedString(Arrays.asList("a", "b;c"), ";", '\''));
        // The separator may also be passed as a string wrapped in the quote character.
        assertEquals(Arrays.asList("a", "b"), CsvUtilities.csvDataAsList("a;b", "';'", '\'', '\n'));
        // A list holding only an empty string joins to an empty string.
        assertEquals("", Utilities.collectionToSeparatedString(Arrays.asList(""), ","));
    }
}
