package org.ellaria.jira.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.jira.cli.objects.CopyParameters;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.stubs.JiraStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Project actions, behind the licence check. */
class JiraProjectTest extends BehindLicenceTest {
    @Test
    void projects() throws Exception {
        // The command line supplies every option the create lambda reads through p. The category
        // it names is looked up when the project is created, so it is added on the next line
        // first.
        JiraClient c = client("-a createProject --project zzz --name \"Zed project\" --lead developer --category Cat --template \"Kanban software development\""
            + " --issueSecurityScheme \"Default security scheme\" --notificationScheme \"Quiet notifications\" --description First");
        // No description is given and the ignore flag is false, so this call would fail if Cat
        // already existed.
        c.getProjectCategoryHelper().addProjectCategory("Cat", null, false);
        // The creation is kept as a lambda so the same call can run twice: once to succeed, once
        // to show that a duplicate key fails. The key is given as zzz and reported back as ZZZ.
        Call create = p -> p.getProjectHelper().createProject(
            p.getRequiredString("project"), null, p.getString("name"),
            p.getUserHelper().getUserRespectingLookup(p.getRequiredString("lead"), false),
            ProjectSchemes.getInstanceFromParameters(p), p.getString("defaultAssignee"), p.getString("description"),
            p.getString("url"), p.getProjectCategoryHelper().getCategory(p.getString("category"), false, true),
            p.getString("template"), p.getString("type"), null, p.getJsapResult().userSpecified("continue"));
        // The server assigns the id, so only its digits are matched.
        assertTrue(create.apply(c).matches("Project 'Zed project' created with key ZZZ and id \\d+\\."));
        // The line has no --continue, so userSpecified("continue") is false and the duplicate key
        // raises ClientException instead of returning a message.
        assertEquals("A project with key ZZZ already exists.", assertThrows(CliClient.ClientException.class, () -> create.apply(c)).getMessage());
        String project = c.getProjectHelper().getProject("ZZZ", false);
        // The scheme named on the command line is reported with its id 10100, and the Kanban
        // template yields project type software.
        assertTrue(project.contains("Lead: developer\n") && project.contains("Category: Cat\n") && project.contains("Project type: software\n")
            && project.contains("Issue security scheme: Default security scheme (10100)") && project.contains("Notification scheme: Quiet notifications"), project);
        assertTrue(c.getProjectHelper().getProjectTemplateList(null).startsWith("4 project templates in list"));

        // A second client carries the update options. updateProject reads the name, default
        // assignee and url from this client's line, while the lead is passed in as an already
        // looked-up user.
        JiraClient update = client("-a updateProject --project zzz --name Renamed --lead admin --defaultAssignee project_lead --url http://example.org");
        assertEquals("Project ZZZ updated.", update.getProjectHelper().updateProject("ZZZ", null, update.getUserHelper().getUserRespectingLookup("admin", false), false, true));
        // One version, one component and one role actor are added so that the clone below has one
        // of each to copy, as the printed counts confirm.
        c.getVersionHelper().addVersion("ZZZ", "1.0", "", null, null, null, false);
        c.getComponentHelper().addComponent("ZZZ", "Core", "", "developer", "", false);
        c.getProjectRoleHelper().addOrRemoveProjectRoleActors("ZZZ", "Developers", "developer", "", true, false);
        // Keys are upper-cased inside the lambda, so yyy becomes YYY. Options that are absent from
        // the line, such as lead and url, come through as null from getStringOrNull.
        // CopyParameters reads the copy flags from the same parsed line.
        assertEquals("Successfully completed clone of project ZZZ to project YYY.", run("-a cloneProject --project ZZZ --toProject yyy --name Copy --copyVersions --copyComponents --copyRoleActors",
            p -> p.getProjectHelper().cloneProject(p.getRequiredString("project").toUpperCase(), p.getRequiredString("toProject").toUpperCase(), p.getString("name"),
                p.getStringOrNull("lead"), ProjectSchemes.getInstanceFromParameters(p), p.getStringOrNull("defaultAssignee"), p.getStringOrNull("description"),
                p.getStringOrNull("url"), p.getProjectCategoryHelper().getCategory(p.getString("category"), false, true), p.getString("template"), p.getString("type"),
                new CopyParameters(p))));
        // The per-item copy counts appear only in the printed output, not in the returned message.
        assertTrue(printed.contains("1 versions copied from ZZZ to project YYY.") && printed.contains("1 components copied")
            && printed.contains("1 role actors copied"), printed);
        String list = c.getProjectHelper().getProjectList(null, null, c.getInteger("limit"), null, c.getInteger("outputFormat"));
        // The clone was made after the update, so YYY carries the description First together with
        // the updated lead admin and default assignee PROJECT_LEAD.
        assertTrue(list.startsWith("2 projects in list") && list.contains("\"YYY\",\"" ) && list.contains("\"Copy\",\"First\",\"admin\",\"PROJECT_LEAD\",\"software\"")
            && list.contains("\"Renamed\",\"First\",\"admin\",\"PROJECT_LEAD\",\"software\",\"Cat\",\"http://example.org\""), list);
        // @project@ is replaced by each project key in turn, which gives one nested action for
        // each of the two projects.
        assertTrue(run("-a runFromProjectList --input \"-a getClientInfo --name @project@\"",
            p -> p.getProjectHelper().runFromProjectList(null, null, p.getInteger("limit"), null)).contains("2 action(s) were successful"));
        assertTrue(printed.contains("Run: -a getClientInfo --name YYY") && printed.contains("Run: -a getClientInfo --name ZZZ"), printed);

        // The second delete fails because the key is gone. A client built with --continue turns
        // the same failure into a message ending in Ignore.
        assertEquals("Project YYY deleted.", c.getProjectHelper().deleteProject("YYY"));
        assertEquals("Project 'YYY' is not valid.", assertThrows(CliClient.ClientException.class, () -> c.getProjectHelper().deleteProject("YYY")).getMessage());
        assertEquals("Project 'YYY' is not valid. Ignore.", client("-a deleteProject --continue").getProjectHelper().deleteProject("YYY"));
        // A key that never existed fails in the same way as a deleted one.
        assertThrows(CliClient.ClientException.class, () -> c.getProjectHelper().getProject("NOPE", false));
    }

    @Test
    void projectCategories() throws Exception {
        JiraClient c = client("-a addProjectCategory");
        // The id comes from the server, so it is matched only as digits.
        assertTrue(c.getProjectCategoryHelper().addProjectCategory("Alpha", "First", false).matches("Project category 'Alpha' added with id \\d+\\."));
        c.getProjectCategoryHelper().addProjectCategory("Beta", null, false);
        // Category names clash regardless of case, so beta conflicts with Beta. With the ignore
        // flag false this throws; set to true on the next line, it returns a message instead.
        assertThrows(CliClient.RemoteConflictException.class, () -> c.getProjectCategoryHelper().addProjectCategory("beta", null, false));
        assertEquals("Project category 'beta' already exists. Ignore.", c.getProjectCategoryHelper().addProjectCategory("beta", null, true));
        assertTrue(c.getProjectCategoryHelper().getProjectCategory("Alpha").contains("Name: Alpha\nDescription: First"));
        // Alpha is renamed to Gamma with a new description. Once Beta is removed, Gamma is the
        // only category left in the list.
        assertEquals("Project category 'Gamma' updated.", c.getProjectCategoryHelper().updateProjectCategory("Alpha", "Gamma", "Third"));
        assertEquals("Project category 'Beta' removed.", c.getProjectCategoryHelper().removeProjectCategory("Beta"));
        String list = c.getProjectCategoryHelper().getProjectCategoryList(c.getInteger("limit"), null);
        assertTrue(list.startsWith("1 project categories in list") && list.contains("\"Gamma\",\"Third\""), list);
        // The removed category can no longer be fetched.
        assertThrows(CliClient.ClientException.class, () -> c.getProjectCategoryHelper().getProjectCategory("Beta"));
        // @category@ is replaced by each remaining category name, and only Gamma is left, so one
        // action runs.
        assertTrue(run("-a runFromProjectCategoryList --input \"-a getClientInfo --name @category@\"",
            p -> p.getProjectCategoryHelper().runFromProjectCategoryList(p.getInteger("limit"), null)).contains("1 action(s) were successful"));
        assertTrue(printed.contains("Run: -a getClientInfo --name Gamma"), printed);
    }

    @Test
    void versions() throws Exception {
        JiraClient c = twoProjects();
        // The arguments after the description are the version to place after, the start date and
        // the release date, as the getVersion check on 1.0 shows.
        c.getVersionHelper().addVersion("AAA", "1.0", "First", null, "2026-01-01", "2026-02-01", false);
        c.getVersionHelper().addVersion("AAA", "2.0", null, null, null, null, false);
        // Naming 1.0 as the previous version places 1.5 between 1.0 and 2.0.
        assertTrue(c.getVersionHelper().addVersion("AAA", "1.5", null, "1.0", null, null, false).endsWith("added to project AAA after version 1.0."));
        // A version name already used in the same project is refused.
        assertThrows(CliClient.ClientException.class, () -> c.getVersionHelper().addVersion("AAA", "2.0", null, null, null, null, false));
        assertTrue(c.getVersionHelper().getVersion("AAA", "1.0").contains("Release date: 2026-02-01\nStart date: 2026-01-01"));
        // 2.0 is renamed to 3.0 with release date 2026-12-01, and the message reports the former
        // name.
        assertTrue(c.getVersionHelper().updateVersion("AAA", "2.0", "3.0", "Third", null, null, "2026-12-01").contains("formerly named: 2.0"));
        // No release date is passed, so the date already set on the version, 2026-02-01, is the
        // one reported.
        assertEquals("1.0 released. Release date is 2026-02-01.", c.getVersionHelper().releaseVersion("AAA", "1.0", true, null, null, c.getDateFormatHelper(), false));
        assertTrue(c.getVersionHelper().getVersion("AAA", "1.0").contains("Released: Yes"));
        // Passing false undoes the release.
        assertTrue(c.getVersionHelper().releaseVersion("AAA", "1.0", false, null, null, c.getDateFormatHelper(), false).startsWith("1.0 unreleased."));
        assertEquals("1.5 archived.", c.getVersionHelper().archiveVersion("AAA", "1.5", true, null, false));
        assertTrue(c.getVersionHelper().getVersion("AAA", "1.5").contains("Archived: Yes"));
        assertEquals("1.5 unarchived.", c.getVersionHelper().archiveVersion("AAA", "1.5", false, null, false));
        // Copying 1.0 alone to BBB appends it as the last version. The copyVersions call below
        // then updates this copy instead of adding it again.
        assertTrue(c.getVersionHelper().copyVersion("AAA", "1.0", "BBB", "1.0", false, null, null, null, null).endsWith("added to project BBB as the last version."));
        // With the flag true, a version already in BBB is updated and the others are added after
        // their predecessor, which keeps the order 1.0, 1.5, 3.0.
        String copied = c.getVersionHelper().copyVersions("AAA", "BBB", true);
        assertTrue(copied.contains("Version '1.0' updated for project BBB.") && copied.contains("'1.5' with id") && copied.contains("after version 1.0.")
            && copied.contains("'3.0' with id") && copied.contains("after version 1.5.") && copied.endsWith("3 versions copied from AAA to project BBB."), copied);
        String list = c.getVersionHelper().getVersionList("BBB", c.getInteger("limit"), null, c.getInteger("outputFormat"));
        // The second column is the position in BBB: 1.0 is 1, 1.5 is 2 and 3.0 is 3. Version 3.0
        // also shows released as false and the date 2026-12-01.
        assertTrue(list.contains("\"1.0\",\"1\"") && list.contains("\"1.5\",\"2\"") && list.contains("\"3.0\",\"3\",\"false\",\"2026-12-01\""), list);
        // Once 1.5 is deleted from AAA, the run over AAA's versions below produces two actions,
        // for 1.0 and 3.0 only.
        assertTrue(c.getVersionHelper().deleteVersion("AAA", "1.5", "", "", false).startsWith("Version '1.5' deleted from project AAA."));
        assertThrows(CliClient.ClientException.class, () -> c.getVersionHelper().getVersion("AAA", "1.5"));
        assertTrue(run("-a runFromVersionList --project AAA --input \"-a getClientInfo --name @version@\"",
            p -> p.getVersionHelper().runFromVersionList("AAA", p.getInteger("limit"), null)).contains("2 action(s) were successful"));
        assertTrue(printed.contains("--name 1.0") && printed.contains("--name 3.0") && !printed.contains("--name 1.5"), printed);
    }

    @Test
    void components() throws Exception {
        JiraClient c = twoProjects();
        // The last two strings before the flag are the lead and the default assignee, as the
        // getComponent check below shows.
        c.getComponentHelper().addComponent("AAA", "Core", "Main part", "developer", "COMPONENT_LEAD", false);
        c.getComponentHelper().addComponent("AAA", "Docs", "", "", "", false);
        // Component names clash regardless of case, so docs conflicts with Docs.
        assertThrows(CliClient.ClientException.class, () -> c.getComponentHelper().addComponent("AAA", "docs", "", "", "", false));
        assertTrue(c.getComponentHelper().getComponent("AAA", "Core").contains("Lead: developer\nDefault assignee: COMPONENT_LEAD"));
        // Docs becomes Manual, with description Written and lead admin.
        assertTrue(c.getComponentHelper().updateComponent("AAA", "Docs", "Manual", "Written", "admin", null).contains("formerly named: Docs"));
        // Core is copied into BBB under the new name Kernel.
        assertTrue(c.getComponentHelper().copyComponent("AAA", "BBB", "Core", "Kernel", null, null, null, false).startsWith("Component 'Kernel' with id"));
        // Both AAA components, Core and Manual, are copied, so BBB ends up with three: Kernel,
        // Core and Manual.
        assertTrue(c.getComponentHelper().copyComponents("AAA", "BBB", "", true).endsWith("2 components copied from AAA to project BBB."));
        // Copying Core onto the existing Kernel again with the last flag true changes only
        // Kernel's description. The source keeps Main part, as the next check shows.
        c.getComponentHelper().copyComponent("AAA", "BBB", "Core", "Kernel", "Renewed", null, null, true);
        assertTrue(c.getComponentHelper().getComponent("BBB", "Kernel").contains("Description: Renewed")
            && c.getComponentHelper().getComponent("AAA", "Core").contains("Description: Main part"));
        String list = c.getComponentHelper().getComponentList("BBB", c.getInteger("limit"), null, c.getInteger("outputFormat"));
        assertTrue(list.startsWith("3 components for project: BBB") && list.contains("\"Kernel\"") && list.contains("\"Manual\""), list);
        assertTrue(c.getComponentHelper().getComponent("BBB", "Manual").contains("Description: Written\nLead: admin"));
        // A second delete of Manual with the last flag true returns a message ending in Delete
        // request ignored instead of failing.
        assertTrue(c.getComponentHelper().deleteComponent("AAA", "Manual", false).startsWith("Component 'Manual' deleted"));
        assertTrue(c.getComponentHelper().deleteComponent("AAA", "Manual", true).endsWith("Delete request ignored."));
        // Only Core remains in AAA, so one action runs.
        assertTrue(run("-a runFromComponentList --project AAA --input \"-a getClientInfo --name @component@\"",
            p -> p.getComponentHelper().runFromComponentList("AAA", p.getInteger("limit"), null)).contains("1 action(s) were successful"));
        assertTrue(printed.contains("--name Core"), printed);
    }

    @Test
    void projectRoles() throws Exception {
        JiraClient c = twoProjects();
        // The role calls below run after a web sudo login that must succeed.
        assertTrue(c.doWebSudoLogin(false));
        // The third flag turns a duplicate into an ignored message and the fourth turns it into an
        // update, as the next three calls show.
        assertTrue(c.getProjectRoleHelper().addProjectRole("Testers", "Test people", false, false).startsWith("'Testers' added as a project role"));
        assertThrows(CliClient.RemoteConflictException.class, () -> c.getProjectRoleHelper().addProjectRole("Testers", "Quality", false, false));
        assertTrue(c.getProjectRoleHelper().addProjectRole("Testers", "Quality", true, false).endsWith("already exists.. Ignore."));
        assertEquals("'Testers' project role updated.", c.getProjectRoleHelper().addProjectRole("Testers", "Quality", false, true));
        // The role is renamed to Reviewers and keeps the description Quality.
        c.getProjectRoleHelper().updateProjectRole("Testers", "Reviewers", null);
        assertTrue(c.getProjectRoleHelper().getProjectRoleList(null).contains("\"Reviewers\",\"Quality\""));
        // Users go in a comma-separated list and groups in a separate argument. The true flag adds
        // them, which gives three actors: two users and one group.
        c.getProjectRoleHelper().addOrRemoveProjectRoleActors("AAA", "Reviewers", "developer,admin", "jira-administrators", true, false);
        String actors = c.getProjectRoleHelper().getProjectRoleActorList("AAA", "Reviewers");
        assertTrue(actors.startsWith("3 project role actors") && actors.contains("\"user\",\"developer\"") && actors.contains("\"group\",\"jira-administrators\""), actors);
        // All three actors are copied to BBB. The false flag on the next line then removes
        // developer from Reviewers in BBB only.
        assertTrue(c.getProjectRoleHelper().copyProjectRoleActors("AAA", "BBB").startsWith("3 role actors copied from AAA to project BBB."));
        c.getProjectRoleHelper().addOrRemoveProjectRoleActors("BBB", "Reviewers", "developer", "", false, false);
        String byUser = c.getProjectRoleHelper().getProjectRoleByUserList("developer", null, null, null);
        // For developer the last column is true in AAA and false in BBB, which matches the removal
        // just made.
        assertTrue(byUser.contains("\"developer\",\"AAA\",\"false\",\"false\",\"true\"") && byUser.contains("\"developer\",\"BBB\",\"false\",\"false\",\"false\""), byUser);
        // The server rejects an unknown user name with RemoteRestException.
        assertThrows(CliClient.RemoteRestException.class, () -> c.getProjectRoleHelper().addOrRemoveProjectRoleActors("AAA", "Reviewers", "nobody", "", true, false));
        assertEquals("Project role 'Reviewers' removed.", c.getProjectRoleHelper().removeProjectRole("Reviewers", false));
        // Removing the role again fails because it no longer exists.
        assertThrows(CliClient.ClientException.class, () -> c.getProjectRoleHelper().removeProjectRole("Reviewers", false));
    }

    @Test
    void shortcutsAndSecurityLevels() throws Exception {
        JiraClient c = twoProjects();
        // An empty command line is enough here because every value is passed directly.
        assertTrue(run("", p -> p.getShortcutHelper().addShortcut("AAA", "Home", "http://example.org")).matches("Shortcut 'Home' added with id \\d+\\."));
        run("", p -> p.getShortcutHelper().addShortcut("AAA", "Wiki", "http://example.org/wiki"));
        // The server rejects a value that is not a URL.
        assertThrows(CliClient.RemoteRestException.class, () -> run("", p -> p.getShortcutHelper().addShortcut("AAA", "Bad", "no url")));
        String list = run("", p -> p.getShortcutHelper().getShortcutList("AAA", p.getLimitParameter(), null));
        // printed must be empty because getShortcutList returns its list instead of printing it.
        assertTrue(list.startsWith("2 shortcuts in list") && list.contains("\"AAA\",") && list.contains("\"Wiki\",\"http://example.org/wiki\"") && printed.isEmpty(), list + printed);
        assertEquals("Shortcut 'Home' removed.", run("", p -> p.getShortcutHelper().removeShortcut("AAA", "Home", null, false)));
        // Home is already gone, so a second removal fails.
        assertThrows(CliClient.ClientException.class, () -> run("", p -> p.getShortcutHelper().removeShortcut("AAA", "Home", null, false)));
        assertTrue(run("-a runFromShortcutList --input \"-a getClientInfo --name @shortcut@\"",
            p -> p.getShortcutHelper().runFromShortcutList("AAA", p.getInteger("limit"), null)).contains("1 action(s) were successful"));
        assertTrue(printed.contains("--name Wiki"), printed);

        // AAA has no issue security scheme, so a message is returned instead of a list.
        assertEquals("Project AAA is not configured for issue security.", c.getProjectHelper().getSecurityLevelList("AAA", null, 1));
        // Assigning the scheme to BBB through updateProject makes its two levels, including
        // Public, listable.
        JiraClient u = client("-a updateProject --project BBB --issueSecurityScheme \"Default security scheme\"");
        u.getProjectHelper().updateProject("BBB", null, null, false, true);
        String levels = c.getProjectHelper().getSecurityLevelList("BBB", null, 1);
        assertTrue(levels.startsWith("2 security levels for project BBB") && levels.contains("\"Public\",\"Public issues\""), levels);
    }
}
