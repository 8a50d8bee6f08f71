package org.ellaria.jira.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.jira.cli.helpers.ConfigManagementHelper;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.stubs.JiraStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Run actions, requests, application links, apps, boards, Confluence and the site, behind the licence check. */
class JiraRunTest extends BehindLicenceTest {
    @Test
    void runActions() throws Exception {
        // The file has a header row name and two data rows, so runFromCsv runs the input once per
        // row and fills @name@ from each.
        Path csv = Files.createTempFile("lines", ".csv");
        Files.write(csv, "name\nfirst\nsecond\n".getBytes());
        // The input holds two actions separated by a newline; each runs in turn and both succeed.
        assertTrue(run("-a run --input \"-a getClientInfo --name one\n-a getServerInfo\"", p -> p.getRunHelper().run(false, false, false)).contains("2 action(s) were successful"));
        assertTrue(printed.contains("Jira version: 8.20.0") && printed.contains("url: " + server.getUrl()), printed);
        // The value yes matches the pattern y.*, so the input runs once.
        assertTrue(run("-a runIf --value yes --regex y.* --input \"-a getClientInfo\"", p -> p.getRunHelper().runIf(p.getRequiredString("value"), p.getRegexPattern(), false, false, false))
            .contains("1 action(s) were successful"));
        assertTrue(run("-a runFromCsv --file " + csv + " --input \"-a getClientInfo --name @name@\"", p -> p.getRunHelper().runFromCsv(false, false, false)).contains("2 action(s)"));
        assertTrue(printed.contains("--name first") && printed.contains("--name second"), printed);
        // @entry@ takes each comma-separated list entry in turn, a and then b.
        assertTrue(run("-a runFromList --list \"a,b\" --input \"-a getClientInfo --name @entry@\"", p -> p.getRunHelper().runFromList(false, false, false)).contains("2 action(s)"));
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the runner's own connection still sees the table.
        String url = "jdbc:h2:mem:jiraruns;DB_CLOSE_DELAY=-1";
        try (java.sql.Connection connection = java.sql.DriverManager.getConnection(url); java.sql.Statement statement = connection.createStatement()) {
            statement.execute("create table keys_wanted(project varchar(10)); insert into keys_wanted values ('AAA'), ('BBB')");
        }
        // H2 reports the unquoted column name in upper case, so the placeholder is @PROJECT@.
        assertTrue(run("-a runFromSql --driver org.h2.Driver --url " + url + " --sql \"select project from keys_wanted\" --input \"-a getClientInfo --name @PROJECT@\"",
            p -> p.getRunHelper().runFromSql(p.getDatabaseParameters(), false, false, false)).contains("2 action(s)"));
        assertTrue(printed.contains("--name AAA") && printed.contains("--name BBB"), printed);
        // With continue set, both actions are attempted. Both fail here, and the ClientException
        // message reports the totals.
        assertEquals("Run completed with 2 error(s) and 0 successful action(s).", assertThrows(CliClient.ClientException.class,
            () -> run("-a run --continue --input \"-a getProjectList\n-a noSuchAction\"", p -> p.getRunHelper().run(true, false, false))).getMessage());
    }

    @Test
    void renderRequest() throws Exception {
        // renderRequest returns the raw response body, so JSON fields are matched as text.
        assertTrue(run("-a renderRequest --request /rest/api/2/serverInfo", p -> p.getSystemHelper().renderRequest()).contains("\"version\":\"8.20.0\""));
        assertTrue(run("-a renderRequest --request /rest/api/2/priority --requestType GET", p -> p.getSystemHelper().renderRequest()).contains("\"name\":\"Medium\""));
        // An unknown REST path surfaces as RemoteResourceNotFoundException.
        assertThrows(CliClient.RemoteResourceNotFoundException.class, () -> run("-a renderRequest --request /rest/api/2/nothing", p -> p.getSystemHelper().renderRequest()));
        Path file = Files.createTempFile("category", ".json");
        // With --file the response body goes to the file and only a confirmation is returned. The
        // file is then read back to check the created category.
        assertEquals("Data written to file: " + file, run("-a renderRequest --request /rest/api/2/projectCategory --requestType POST --type json --requestParameters '{\"name\":\"Cat\"}' --file " + file,
            p -> p.getSystemHelper().renderRequest()));
        assertTrue(new String(Files.readAllBytes(file)).contains("\"name\":\"Cat\""));
    }

    @Test
    void applicationLinks() throws Exception {
        JiraStandIn other = new JiraStandIn(0, JiraStandIn.DEFAULT_VERSION);
        try {
            assertTrue(run("-a addApplicationLink --url " + other.getUrl() + " --name Other", p -> p.getApplicationLinksRequestHelper().addApplicationLink(p.getRequiredString("url"),
                p.getString("name"), false)).startsWith("Application link 'Other' added with id "));
            // A URL that nothing answers on is refused with RemoteInvalidRequestException.
            assertThrows(CliClient.RemoteInvalidRequestException.class, () -> run("-a addApplicationLink", p -> p.getApplicationLinksRequestHelper().addApplicationLink("http://127.0.0.1:1", "Gone", false)));
            assertTrue(run("-a getApplicationLink --name Other", p -> p.getApplicationLinksRequestHelper().getApplicationLink("Other")).contains("Url: " + other.getUrl() + "\nType: jira"));
            assertTrue(run("-a getApplicationLinkList", p -> p.getApplicationLinksRequestHelper().getApplicationLinkList(p.getString("type"), p.getInteger("outputFormat"),
                p.getInteger("limit"), p.getRegexPattern())).startsWith("1 application links in list"));
            // @applicationLinkId@ is replaced by the id of the single link.
            assertTrue(run("-a runFromApplicationLinkList --input \"-a getClientInfo --name @applicationLinkId@\"", p -> p.getApplicationLinksRequestHelper()
                .runFromApplicationLinkList(p.getString("type"), p.getInteger("limit"), p.getRegexPattern())).contains("1 action(s) were successful"));
            assertEquals("Application link 'Other' removed.", run("-a removeApplicationLink", p -> p.getApplicationLinksRequestHelper().removeApplicationLink("Other", false)));
            // The link is already removed, so a second removal fails.
            assertThrows(CliClient.ClientException.class, () -> run("-a removeApplicationLink", p -> p.getApplicationLinksRequestHelper().removeApplicationLink("Other", false)));
        } finally {
            other.stop();
        }
    }

    @Test
    void boards() throws Exception {
        JiraClient c = client("-a createProject");
        // The project must exist first because the scrum board below is tied to AAA.
        c.getProjectHelper().createProject("AAA", null, "Project AAA", c.getUserHelper().getUserRespectingLookup("admin", false), ProjectSchemes.getInstanceFromParameters(c),
            null, "", "", null, null, null, null, false);
        assertTrue(run("-a createBoard --name Team --type scrum --project AAA", p -> p.getAgileClient().getCrossClientHelper().createBoard(p.getRequiredString("name", "board"),
            p.getRequiredString("type"), null, p.getString("project"), false)).matches("Board 'Team' created with id \\d+\\."));
        // A board type other than scrum or kanban is rejected.
        assertThrows(CliClient.RemoteInvalidRequestException.class, () -> run("-a createBoard", p -> p.getAgileClient().getCrossClientHelper().createBoard("Bad", "other", null, "AAA", false)));
        // Every non-digit is stripped from the returned message, so the filter id is read
        // correctly only when the message holds no other digits.
        String filterId = c.getFilterHelper().createFilter("Mine", "project = AAA", "", true).replaceAll("\\D", "");
        run("-a createBoard --name Kan --type kanban --filter Mine", p -> p.getAgileClient().getCrossClientHelper().createBoard(p.getRequiredString("name", "board"),
            p.getRequiredString("type"), null, p.getString("project"), false));
        String boards = run("-a getBoardList", p -> p.getAgileClient().getCrossClientHelper().getBoardList(p.getInteger("outputFormat"), p.getInteger("limit"), p.getRegexPattern()));
        assertTrue(boards.startsWith("2 boards in list") && boards.contains("\"Team\",\"scrum\"") && boards.contains("\"Kan\",\"kanban\",\"" + filterId + "\""), boards);
        // The pattern captures the quoted number at the start of the row whose next field is Team.
        // (?s) lets .* span the lines before and after that row.
        String boardId = boards.replaceAll("(?s).*\n\"(\\d+)\",\"Team\".*", "$1");
        String sprintId = server.addSprint(boardId, "Sprint 1");
        // Sprint names are matched regardless of case, so sprint 1 finds Sprint 1.
        assertEquals(Long.valueOf(sprintId), c.getAgileClient().getCrossClientHelper().convertSprintNameToId("sprint 1"));
        assertTrue(run("-a run --input \"-a getSprintList --board Team\"", p -> p.getRunHelper().run(false, false, false)).contains("1 action(s) were successful"));
        assertTrue(printed.contains("1 sprints in list") && printed.contains("\"Sprint 1\",\"future\""), printed);
        // deleteFilter also removes the board's filter. A second delete with the ignore flag then
        // returns a message instead of failing.
        assertEquals("Board 'Team' deleted with its filter.", run("-a deleteBoard --board Team --deleteFilter", p -> p.getAgileClient().getCrossClientHelper().deleteBoard(true, false)));
        assertEquals("Board 'Team' not found. Ignore.", run("-a deleteBoard --board Team --continue", p -> p.getAgileClient().getCrossClientHelper().deleteBoard(false, true)));
    }

    @Test
    void site() throws Exception {
        JiraClient c = client("-a createProject");
        c.getProjectHelper().createProject("AAA", null, "Project AAA", c.getUserHelper().getUserRespectingLookup("admin", false), ProjectSchemes.getInstanceFromParameters(c),
            null, "", "", null, null, null, null, false);
        c.getVersionHelper().addVersion("AAA", "1.0", "", null, null, null, false);
        // bob is later assigned an issue, which makes him one of the exported reporters and
        // assignees.
        c.getUserHelper().addUser("bob", "", "bob@example.org", "Bob", false, false, "", false);
        create("--project AAA --type Task --summary One --assignee bob");
        create("--project AAA --type Task --summary Unassigned");
        // A separate client logs in as developer, so the comment added below has a different
        // author and shows up under other participants.
        JiraClient developer = new JiraClient(new Base());
        developer.setJsapResult(developer.parseLine("-a addComment --issue AAA-1 --comment Hi --server " + server.getUrl() + " --user developer --password developer"));
        developer.getCommentHelper().addComment();
        // The export lists reporters and assignees first with full user details, then other
        // participants such as the commenter.
        String participants = run("-a exportData --project AAA --exportType PARTICIPANTS", p -> p.getExportHelper().exportData());
        assertTrue(participants.contains("# Issue reporters and assignees\n-a addUser --userId \"bob\" --userFullName \"Bob\" --userEmail \"bob@example.org\"\n")
            && participants.contains("# Other issue participants\n-a addUser --userId \"developer\"") && !participants.contains("not defined"), participants);
        String data = run("-a exportData --project AAA", p -> p.getExportHelper().exportData());
        assertTrue(data.contains("-a createProject --project AAA --name \"Project AAA\"") && data.contains("-a addVersion --project @project@ --version \"1.0\""), data);
        // An unknown export type is reported as a parameter error.
        assertThrows(CliClient.ParameterClientException.class, () -> run("-a exportData --project AAA --exportType NOTHING", p -> p.getExportHelper().exportData()));
        // The zip suffix is added to the file name given.
        String exported = run("-a exportSite --file standin-test", p -> p.getExportHelper().exportSite(p.getFileParameter(), false));
        assertTrue(exported.startsWith("Data exported to: ") && exported.endsWith("standin-test.zip"), exported);
        // Deleting AAA and then restoring the zip brings the project back together with its 1.0
        // version.
        c.getProjectHelper().deleteProject("AAA");
        run("-a restoreExport --file standin-test.zip", p -> p.getExportHelper().restoreExport());
        assertTrue(c.getVersionHelper().getVersionList("AAA", 100, null, 1).contains("\"1.0\""));
        Path file = Files.createTempFile("import", ".json");
        // The JSON holds one user and one project with two issues. Story is rejected as an issue
        // type, so one item fails and the import throws.
        Files.write(file, ("{\"users\":[{\"name\":\"imported\"}],\"projects\":[{\"key\":\"IMP\",\"name\":\"Imported\",\"issues\":"
            + "[{\"summary\":\"One\",\"issueType\":\"Task\"},{\"summary\":\"Two\",\"issueType\":\"Story\"}]}]}").getBytes());
        assertTrue(assertThrows(CliClient.ClientException.class, () -> run("-a import --file " + file, p -> p.getImportHelper().importData(null, p.getFileParameter(), null, false)))
            .getMessage().startsWith("1 failures."));
        assertTrue(printed.contains("Failure: Issue 'Two': Value 'Story' is not valid for field Issue Type."), printed);
        // Here the data is passed inline with the last flag true, and the project plus its two Bug
        // issues make three items.
        assertEquals("3 items imported successfully.", run("-a import", p -> p.getImportHelper().importData(
            "{\"projects\":[{\"key\":\"IMQ\",\"name\":\"Q\",\"issues\":[{\"summary\":\"One\",\"issueType\":\"Bug\"},{\"summary\":\"Two\",\"issueType\":\"Bug\"}]}]}", "", null, true)));
        // IMP holds only the issue that was imported successfully.
        assertEquals("1 issues.", c.getIssueHelper().getIssueCount(null, "IMP"));
        // Text that is not JSON is refused.
        assertThrows(CliClient.ClientException.class, () -> run("-a import", p -> p.getImportHelper().importData("not json", "", null, true)));
    }

    @Test
    void confluence() throws Exception {
        JiraStandIn cloud = new JiraStandIn(0, "1001.0.0");
        JiraStandIn saved = server;
        server = cloud;
        try {
            JiraClient c = client("-a createProject");
            c.getProjectHelper().createProject("AAA", null, "Project AAA", c.getUserHelper().getUserRespectingLookup("admin", false), ProjectSchemes.getInstanceFromParameters(c),
                null, "Planning", "", null, null, null, null, false);
            // Without autoCreateSpace, a missing space raises NotDefinedException.
            assertEquals("Space 'AAA' not found.", assertThrows(CliClient.NotDefinedException.class,
                () -> run("-a addSpaceLink --project AAA", p -> p.getProjectHelper().addSpaceLink("AAA", "", false))).getMessage());
            // With autoCreateSpace the space is created from the project's name and key and then
            // linked.
            assertEquals("Space link added from project AAA to space AAA.", run("-a addSpaceLink --project AAA --options autoCreateSpace",
                p -> p.getProjectHelper().addSpaceLink(p.getRequiredString("project"), p.getString("name"), p.hasOption("autoCreateSpace"))));
            assertTrue(printed.contains("Space 'Project AAA' created with key AAA."), printed);
            assertEquals("AAA", cloud.getSpaceLink("AAA"));
            assertEquals("Space link removed from project AAA.", run("-a removeSpaceLink --project AAA", p -> p.getProjectHelper().removeSpaceLink("AAA")));
            // The link is already removed, so a second removal finds nothing.
            assertThrows(CliClient.RemoteResourceNotFoundException.class, () -> run("-a removeSpaceLink --project AAA", p -> p.getProjectHelper().removeSpaceLink("AAA")));
            // The home page id of the new space is used below to build a page URL.
            String homePage = c.getConfluenceClient(cloud.getUrl() + "/wiki", "admin", "admin").getCrossClientHelper().getConfluenceSpaceInformation("AAA").get("homePageId");

            server = saved;
            JiraClient local = client("-a createProject");
            local.getProjectHelper().createProject("BBB", null, "Project BBB", local.getUserHelper().getUserRespectingLookup("admin", false),
                ProjectSchemes.getInstanceFromParameters(local), null, "", "", null, null, null, null, false);
            run("-a createIssue --project BBB --type Task --summary First", p -> p.getIssueHelper().createIssue("BBB", "Task", ""));
            run("-a addApplicationLink", p -> p.getApplicationLinksRequestHelper().addApplicationLink(cloud.getUrl() + "/wiki", "Wiki", false));
            String page = cloud.getUrl() + "/wiki/pages/viewpage.action?pageId=" + homePage;
            // The page URL lies under the Wiki application link, and the returned message ends by
            // naming that link.
            assertTrue(run("-a addRemoteLink --issue BBB-1 --name Plan --url " + page, p -> p.getRemoteLinkHelper().addRemoteLink("BBB-1", "Plan", "", p.getString("url"), "",
                null, null, null)).endsWith(" to Wiki."));
            // With the target credentials, the row carries the linked page's title, space and
            // version.
            String links = run("-a getRemoteLinkList --issue BBB-1 --outputFormat 999 --targetUser admin --targetPassword admin", p -> p.getRemoteLinkHelper()
                .getRemoteLinkList("BBB-1", "", p.getInteger("outputFormat"), 100, null, null));
            assertTrue(links.contains("\"com.atlassian.confluence\",\"title: Project AAA Home, space: AAA, version: 1"), links);
        } finally {
            server = saved;
            cloud.stop();
        }
    }
}
