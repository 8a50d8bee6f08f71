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
import org.ellaria.jira.cli.helpers.ConfigManagementHelper;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.stubs.JiraStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Administration actions, behind the licence check. */
class JiraAdminTest extends BehindLicenceTest {
    String addUser(String arguments) throws Exception {
        // Both fixed false arguments are passed as they stand, while the last argument is true
        // only when --continue was given.
        return run("-a addUser " + arguments, p -> p.getUserHelper().addUser(p.getRequiredString("userId"), p.getString("userPassword"),
            p.getRequiredString("userEmail"), p.getString("userFullName"), false, false, p.getString("group"), p.getJsapResult().userSpecified("continue")));
    }

    String getUser(String user) throws Exception {
        return run("-a getUser --userId " + user, p -> p.getUserHelper().getUser(p.getStringOrNull("userKey"), p.getStringOrNull("userId"), p.getStringOrNull("name")));
    }

    @Test
    void users() throws Exception {
        assertEquals("User 'tester' added.", addUser("--userId tester --userEmail tester@example.org --userFullName \"Test Er\" --userPassword secret"));
        // Adding the same user id a second time fails with a client error.
        assertThrows(CliClient.ClientException.class, () -> addUser("--userId tester --userEmail tester@example.org"));
        // getUser returns the labelled lines written by RemoteUser.appendFormattedOutput, so
        // Display name and Email sit on consecutive lines.
        assertTrue(getUser("tester").contains("Display name: Test Er\nEmail: tester@example.org"));
        run("-a updateUser --userId tester --userFullName \"Tess Ter\" --userEmail tess@example.org", p -> p.getUserHelper().updateUser(p.getRequiredString("userId", "userKey"), true,
            p.getString("userEmail"), p.getString("userFullName"), p.getString("newUserId")));
        assertTrue(getUser("tester").contains("Display name: Tess Ter\nEmail: tess@example.org"));
        // The helper is called with literal values rather than the parsed options; the next check
        // expects Active: No, the getYesNo rendering of the user's active flag.
        run("-a updateUser --userId tester --deactivate", p -> p.getUserHelper().updateUser("tester", true, null, null, null));
        String inactive = getUser("tester");
        assertTrue(inactive.contains("Active: No"), inactive);
        // With no user options, getUser shows the logged-in user, here admin.
        assertTrue(run("-a getUser", p -> p.getUserHelper().getUser(null, null, null)).contains("Display name: Admin"));
        String list = run("-a getUserList --group jira-users", p -> p.getUserHelper().getUserList(false, p.getJsapResult().getInt("limit"), p.getRegexPattern(), false));
        // jira-users holds three users at this point, tester among them, and tester's CSV row
        // shows the name and e-mail set by the update.
        assertTrue(list.startsWith("3 users in group 'jira-users'") && list.contains("\"tester\",\"Tess Ter\",\"tess@example.org\""), list);
        assertEquals("Property 'color' updated to 'blue'", run("-a updateUserProperty --userId tester --name color --value blue", p -> p.getUserPropertyHelper().updateUserProperty()));
        assertEquals("blue", ((org.json.simple.JSONObject) server.userProperties("tester")).get("color"));
        run("-a removeUserProperty --userId tester --name color", p -> p.getUserPropertyHelper().removeUserProperty());
        assertTrue(server.userProperties("tester").isEmpty());
        // The input line is run once per listed user with @userId@ replaced, so three users give
        // three successful getClientInfo runs, whose echoed lines show up in printed.
        assertTrue(run("-a runFromUserList --group jira-users --input \"-a getClientInfo --name @userId@\"", p -> p.getUserHelper().runFromUserList(false, false, false,
            p.getJsapResult().getInt("limit"), p.getRegexPattern(), false)).contains("3 action(s) were successful"));
        assertTrue(printed.contains("--name tester") && printed.contains("--name developer"), printed);
        run("-a removeUser --userId tester", p -> p.getUserHelper().removeUser("tester", false));
        // Once removed, reading the user fails as not found, whereas removing a user that never
        // existed fails with a client error.
        assertThrows(CliClient.RemoteResourceNotFoundException.class, () -> getUser("tester"));
        assertThrows(CliClient.ClientException.class, () -> run("-a removeUser --userId nobody", p -> p.getUserHelper().removeUser("nobody", false)));
    }

    @Test
    void groups() throws Exception {
        assertEquals("Group 'testers' added.", run("-a addGroup --group testers", p -> p.getSharedHelper().addGroup("testers", false, false)));
        assertThrows(CliClient.RemoteRestException.class, () -> run("-a addGroup --group Testers", p -> p.getSharedHelper().addGroup("Testers", true, false)));
        assertEquals("User with id 'developer' added to group 'testers'.", run("-a addUserToGroup --userId developer --group testers",
            p -> p.getUserHelper().addUserToGroup("developer", "testers", false, false, false)));
        assertTrue(run("-a getGroupList", p -> p.getUserHelper().getGroupList(p.getJsapResult().getInt("limit"), p.getRegexPattern())).startsWith("3 groups in list"));
        assertTrue(run("-a getUserList --group testers", p -> p.getUserHelper().getUserList(false, 100, null, false)).contains("\"developer\",\"Developer\""));
        assertEquals("User with id 'developer' removed from group 'testers'.", run("-a removeUserFromGroup --userId developer --group testers",
            p -> p.getUserHelper().removeUserFromGroup("developer", "testers", false)));
        // After developer is removed, testers has no members left.
        assertTrue(run("-a getUserList --group testers", p -> p.getUserHelper().getUserList(false, 100, null, false)).startsWith("0 users"));
        // The input runs once per group with @group@ replaced, three times in all.
        assertTrue(run("-a runFromGroupList --input \"-a getClientInfo --name @group@\"", p -> p.getUserHelper().runFromGroupList(p.getJsapResult().getInt("limit"),
            p.getRegexPattern())).contains("3 action(s) were successful"));
        assertTrue(printed.contains("--name testers"), printed);
        assertEquals("Group 'testers' removed.", run("-a removeGroup --group testers", p -> p.getUserHelper().removeGroup("testers", p.getString("defaultGroup"), false)));
        // The mixed-case name is kept with --preserveCase and later removed by that same name.
        run("-a addGroup --group Release-Managers --preserveCase", p -> p.getSharedHelper().addGroup("Release-Managers", true, false));
        run("-a removeGroup --group Release-Managers", p -> p.getUserHelper().removeGroup("Release-Managers", p.getString("defaultGroup"), false));
        assertTrue(run("-a getGroupList", p -> p.getUserHelper().getGroupList(100, null)).startsWith("2 groups in list"));
    }

    @Test
    void filters() throws Exception {
        JiraClient c = client("-a createFilter");
        // The reply names the new filter's numeric id.
        assertTrue(c.getFilterHelper().createFilter("Mine", "assignee = admin", "My issues", true).matches("Filter 'Mine' created with id \\d+\\."));
        c.getFilterHelper().createFilter("All", "project = AAA", "", true);
        assertThrows(CliClient.RemoteInvalidRequestException.class, () -> c.getFilterHelper().createFilter("Bad", "what ever", "", false));
        assertTrue(run("-a getFilter --filter Mine", p -> p.getFilterHelper().getFilter(p.getFilterHelper().getFilterId(true))).contains("Search: assignee = admin"));
        // Renames Mine to Theirs and changes its query; favorite is true only because --favorite
        // was given.
        run("-a updateFilter --filter Mine --jql \"assignee = developer\" --name Theirs --favorite", p -> p.getFilterHelper().updateFilter(p.getFilterHelper().getFilterId(true),
            p.getStringOrNull("name"), p.getStringOrNull("jql"), p.getStringOrNull("description"), p.getJsapResult().userSpecified("favorite")));
        assertEquals("Default filter share scope for current user set to GLOBAL.", run("-a setShareScope --value global", p -> p.getFilterHelper().setShareScope("GLOBAL")));
        String list = run("-a getFilterList --favorite", p -> p.getFilterHelper().getFilterList(true, p.getInteger("limit"), p.getRegexPattern()));
        // Two favourites: Mine, now Theirs, and All, both created with the favourite flag; Bad was
        // never created.
        assertTrue(list.startsWith("2 filters in list") && list.contains("\"Theirs\"") && list.contains("assignee = developer"), list);
        String deleted = run("-a deleteFilter --filter All", p -> p.getFilterHelper().deleteFilter(false));
        assertTrue(deleted.endsWith("deleted."));
        // A second delete of All by name fails with a client error, while a delete by the old id
        // below fails as not found on the server.
        assertThrows(CliClient.ClientException.class, () -> run("-a deleteFilter --filter All", p -> p.getFilterHelper().deleteFilter(false)));
        // Keeps only the digits of the delete message and uses them as the filter id, which relies
        // on the name All holding no digits.
        String id = deleted.replaceAll("\\D", "");
        assertThrows(CliClient.RemoteResourceNotFoundException.class, () -> run("-a deleteFilter --id " + id, p -> p.getFilterHelper().deleteFilter(false)));
        // With --continue the same not-found delete returns an ignore message instead of throwing.
        assertTrue(run("-a deleteFilter --id " + id + " --continue", p -> p.getFilterHelper().deleteFilter(true)).endsWith("does not currently exist. Ignore."));
    }

    @Test
    void fieldsAndLists() throws Exception {
        // The reply carries the new field's id, customfield_ followed by digits.
        assertTrue(run("-a addCustomField --field Size --type select", p -> p.getFieldHelper().addCustomField("Size", "", p.getRequiredString("type"), null, false))
            .matches("Custom field 'Size' added with id customfield_\\d+\\."));
        // A second custom field named Size is refused with a client error, while the unknown type
        // odd is refused by the server with a REST error.
        assertThrows(CliClient.ClientException.class, () -> run("-a addCustomField --field Size --type select", p -> p.getFieldHelper().addCustomField("Size", "", "select", null, false)));
        assertThrows(CliClient.RemoteRestException.class, () -> run("-a addCustomField --field Odd --type odd", p -> p.getFieldHelper().addCustomField("Odd", "", "odd", null, false)));
        assertTrue(run("-a getCustomFieldList", p -> p.getFieldHelper().getFieldList(true, p.getRegexPattern())).contains("\"Size\",\"option\",\"Yes\""));
        assertTrue(run("-a removeCustomField --field Size", p -> p.getFieldHelper().removeCustomField("Size", false)).startsWith("Custom field 'Size' removed."));
        String fields = run("-a getFieldList --regex \"S.*\"", p -> p.getFieldHelper().getFieldList(false, p.getRegexPattern()));
        // Six fields for the regex "S.*", with Sprint and Summary present and the removed Size
        // absent.
        assertTrue(fields.startsWith("6 fields in list") && fields.contains("\"Sprint\"") && fields.contains("\"summary\",\"Summary\"") && !fields.contains("Size"), fields);
        assertThrows(CliClient.ClientException.class, () -> run("-a removeCustomField --field Size", p -> p.getFieldHelper().removeCustomField("Size", false)));
        // The issue type list shows Sub-task with id 10002 flagged Yes.
        assertTrue(run("-a getIssueTypeList", p -> p.getProjectHelper().getIssueTypeList()).contains("\"10002\",\"Yes\",\"Sub-task\""));
        assertTrue(run("-a getStatusList", p -> p.getSystemHelper().getStatusList(p.getString("project"))).contains("\"3\",\"In Progress\""));
    }

    String priorityScheme(String action, String arguments, boolean create) throws Exception {
        // One helper does both actions, and create chooses between them; the scheme is named by
        // id, by --priorityScheme or by --name.
        return run("-a " + action + " " + arguments, p -> p.getPrioritySchemeHelper().createOrUpdatePriorityScheme(p.getLongOrNull("id"), p.getStringOrNull("priorityScheme"),
            p.getStringOrNull("name"), p.getStringOrNull("description"), p.getStringOrNull("priorities"), p.getStringOrNull("defaultPriority"), create));
    }

    @Test
    void priorities() throws Exception {
        assertTrue(run("-a getPriorityList", p -> p.getPriorityHelper().getPriorityList(p.getRegexPattern())).startsWith("3 priorities in list"));
        String created = priorityScheme("createPriorityScheme", "--name Short --priorities \"High,Low\" --defaultPriority Low", true);
        assertTrue(created.startsWith("Created priority scheme 'Short'"), created);
        // Takes every digit of the create message as the new scheme's id.
        String id = created.replaceAll("\\D", "");
        assertEquals("Remote priority 'Urgent' not found.", assertThrows(CliClient.ClientException.class,
            () -> priorityScheme("createPriorityScheme", "--name Bad --priorities Urgent", true)).getMessage());
        // Lookup falls back from --priorityScheme to --name to the id, so with only --id given the
        // id string is used.
        String scheme = run("-a getPriorityScheme --id " + id, p -> p.getPrioritySchemeHelper().getPriorityScheme(p.getString("priorityScheme", p.getString("name", String.valueOf(p.getLongOrNull("id"))))));
        // The scheme holds only High and Low with Low as default, so Medium must not appear.
        assertTrue(scheme.contains("Default priority: Low") && scheme.contains("Name: High") && !scheme.contains("Name: Medium"), scheme);
        // Renames Short to Brief and widens its priorities to High, Medium and Low.
        priorityScheme("updatePriorityScheme", "--priorityScheme Short --name Brief --priorities \"High,Medium,Low\"", false);
        assertTrue(run("-a getPrioritySchemeList", p -> p.getPrioritySchemeHelper().getPrioritySchemeList(p.getInteger("limit"), p.getRegexPattern()))
            .contains("\"Brief\",\"\",\"No\",\"Low\",\"High,Medium,Low\""));
        assertTrue(run("-a deletePriorityScheme --name Brief", p -> p.getPrioritySchemeHelper().deletePriorityScheme(p.getLongOrNull("id"),
            p.getStringWithAlternate("priorityScheme", "name"), false)).contains("successfully removed"));
        // After deletion, looking up Brief by name fails with a client error.
        assertThrows(CliClient.ClientException.class, () -> run("-a getPriorityScheme --priorityScheme Brief", p -> p.getPrioritySchemeHelper().getPriorityScheme("Brief")));
    }

    String updatePermissionScheme(String arguments) throws Exception {
        return run("-a updatePermissionScheme " + arguments, p -> p.getPermissionHelper().updatePermissionScheme(p.getLongOrNull("id"),
            p.getStringOrNull("name"), p.getStringOrNull("permissionScheme"), p.getStringOrNull("description")));
    }

    @Test
    void permissions() throws Exception {
        assertTrue(run("-a getPermissionList", p -> p.getPermissionHelper().getPermissionList(p.getRegexPattern())).contains("\"BROWSE_PROJECTS\",\"Browse projects\""));
        assertTrue(run("-a createPermissionScheme --name Open --description Everyone", p -> p.getPermissionHelper().createPermissionScheme(p.getStringOrNull("name"),
            p.getStringOrNull("permissionScheme"), p.getStringOrNull("description"))).startsWith("Created permission scheme 'Open'"));
        // The scheme id is found by name once and reused as text in later steps.
        String id = run("-a getPermissionScheme --name Open", p -> p.getPermissionHelper().findPermissionScheme("Open", true).getIdString());
        assertTrue(run("-a getPermissionScheme --id " + id, p -> p.getPermissionHelper().getPermissionScheme(p.getStringOrNull("name"),
            p.getString("permissionScheme", String.valueOf(p.getLongOrNull("id"))))).contains("Description: Everyone"));
        // Updating by name renames Open to Wide; the next step updates by id and expects that id
        // in the message.
        assertTrue(updatePermissionScheme("--permissionScheme Open --name Wide").startsWith("Updated permission scheme 'Wide'"));
        assertEquals("Updated permission scheme 'Wide' with id " + id + ".", updatePermissionScheme("--id " + id + " --description All"));
        String list = run("-a getPermissionSchemeList", p -> p.getConfigManagementHelper().getList(ConfigManagementHelper.TYPE.PERMISSION_SCHEME,
            p.getJsapResult().getInt("limit"), p.getRegexPattern(), "Projects", null));
        assertTrue(list.startsWith("2 permission schemes in list") && list.contains("\"Wide\",\"All\",\"Yes\""), list);
        assertTrue(run("-a runFromPermissionSchemeList --input \"-a getClientInfo --name @schemeId@\"", p -> p.getConfigManagementHelper().runFromList(
            ConfigManagementHelper.TYPE.PERMISSION_SCHEME, p.getJsapResult().getInt("limit"), p.getRegexPattern(), "scheme")).contains("2 action(s) were successful"));
        // One run per scheme with @schemeId@ replaced, so printed shows the ids 0 and 100.
        assertTrue(printed.contains("--name 0") && printed.contains("--name 100"), printed);
        run("-a deletePermissionScheme --name Wide", p -> p.getPermissionHelper().deletePermissionScheme(p.getLongOrNull("id"),
            p.getStringWithAlternate("permissionScheme", "name"), false));
        // After deletion, deleting Wide again by name fails with a client error.
        assertThrows(CliClient.ClientException.class, () -> run("-a deletePermissionScheme --permissionScheme Wide", p -> p.getPermissionHelper().deletePermissionScheme(null, "Wide", false)));
    }
}
