/*
 * Exercises the core issue actions: create, get, update, delete, listing and counting, history,
 * transitions, assignment, cloning, field values and labels, and fields backed by organizations,
 * accounts and sprints. Each test starts from issues() and creates its issues in order, so keys
 * such as AAA-1 are predictable. Each step pairs an action's command line with a call on the
 * client, or uses the create, update, list and getIssue helpers. It then asserts on the returned
 * text, on the issue rendered by getIssue, or on the exception type and message.
 */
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
import org.ellaria.jira.cli.objects.CopyParameters;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.stubs.JiraStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue actions, behind the licence check. */
class JiraIssueTest extends BehindLicenceTest {
    @Test
    void createGetUpdateAndDelete() throws Exception {
        issues();
        // A single create sets standard fields together with custom fields. The --custom value
        // holds comma-separated name:value pairs, and --field with --value sets one more field.
        // The success message ends with a space, so the pattern ends in "\\. ".
        assertTrue(create("--project AAA --type Task --summary First --priority High --assignee developer"
            + " --labels \"a b\" --components Core --fixVersions 1.0 --description Text --custom \"Team:Blue,Story points:3\" --field Notes --value Remember").matches("Issue AAA-1 created with id \\d+\\. "));
        // The parent supplies the project, and the message reports the new issue as a subtask of
        // AAA-1.
        assertTrue(create("--parent AAA-1 --type Sub-task --summary Child").matches("Issue AAA-2 created with id \\d+ as subtask of AAA-1\\. "));
        // A Sub-task created without a parent is rejected.
        assertThrows(CliClient.ClientException.class, () -> create("--project AAA --type Sub-task --summary Orphan"));
        String issue = getIssue("AAA-1");
        // Each expected line is checked on its own so that a failure names the missing line. The
        // priority is shown with a number in parentheses.
        for (String line : new String[] {"Summary: First", "Priority: High (2)", "Assignee: developer", "Components: Core", "Fix versions: 1.0",
                "Labels: a b", "Subtask: AAA-2", "Notes: Remember", "Story points: 3", "Team: Blue", "Status: To Do"}) {
            assertTrue(issue.contains(line), line + " in " + issue);
        }
        assertEquals("Issue AAA-1 updated. ", update("--issue AAA-1 --summary Renamed --priority Low --custom Team:Red"));
        // The target is chosen by a JQL query on the summary instead of by --issue, and the query
        // selects AAA-2.
        assertEquals("Issue AAA-2 updated. ", update("--jql \"summary ~ Child\" --summary Kid"));
        // No issue matches yet, so createOrUpdateIssue creates AAA-3. The next step uses the
        // opposite order of names, finds AAA-3 through the same query and updates it.
        assertTrue(createOrUpdate("createOrUpdateIssue", "--project AAA --type Task --jql \"summary ~ Third\" --summary Third").startsWith("Issue AAA-3 created"));
        assertEquals("Issue AAA-3 updated. ", createOrUpdate("updateOrCreateIssue", "--project AAA --type Task --jql \"summary ~ Third\" --description More"));
        assertTrue(getIssue("AAA-1").contains("Summary: Renamed") && getIssue("AAA-1").contains("Team: Red") && getIssue("AAA-2").contains("Summary: Kid"));
        assertTrue(getIssue("AAA-3").contains("Description: More"));
        // A custom field value that is not among the known options is rejected, and the message
        // names the value.
        assertTrue(assertThrows(CliClient.ClientException.class, () -> create("--project AAA --type Task --summary Bad --custom Team:Green")).getMessage().contains("'Green' not found"));
        // Deleting the parent also removes its subtask, as the two failing reads below show.
        assertEquals("AAA-1 deleted.", run("-a deleteIssue --issue AAA-1", p -> p.getIssueHelper().deleteIssue("AAA-1", false)));
        assertThrows(CliClient.ClientException.class, () -> getIssue("AAA-1"));
        assertThrows(CliClient.ClientException.class, () -> getIssue("AAA-2"));
        // With the ignore flag set to true, a missing issue returns a message ending in "Ignore."
        // instead of throwing.
        assertEquals("Issue AAA-1 does not exist. Ignore.", run("-a deleteIssue --issue AAA-1", p -> p.getIssueHelper().deleteIssue("AAA-1", true)));
    }

    @Test
    void listsCountsHistoryAndRuns() throws Exception {
        JiraClient c = issues();
        create("--project AAA --type Task --summary First --labels red");
        create("--project AAA --type Bug --summary Second");
        create("--project BBB --type Task --summary Other --labels red");
        update("--issue AAA-1 --summary Changed --priority High");
        String red = list("--jql \"labels = red order by key desc\"");
        // Ordering by key in descending order puts BBB-1 before AAA-1. "Changed" shows that the
        // update above is already visible in the list.
        assertTrue(red.startsWith("2 issues") && red.indexOf("\"BBB-1\"") < red.indexOf("\"AAA-1\"") && red.contains("\"Changed\""), red);
        assertTrue(list("--project AAA").startsWith("2 issues"));
        // The filter is created directly on the client, and "filter = Bugs" in JQL then resolves
        // to it, matching only AAA-2.
        c.getFilterHelper().createFilter("Bugs", "project = AAA and type = Bug", "", false);
        String bugs = list("--jql \"filter = Bugs\"");
        assertTrue(bugs.startsWith("1 issues") && bugs.contains("\"AAA-2\""), bugs);
        assertEquals("1 issues.", run("-a getIssueCount --jql \"filter = Bugs\"", p -> p.getIssueHelper().getIssueCount(p.getString("jql"), p.getString("project"))));
        assertEquals("2 issues.", run("-a getIssueCount --project AAA", p -> p.getIssueHelper().getIssueCount(p.getString("jql"), p.getString("project"))));
        String history = run("-a getIssueHistoryList --issue AAA-1", p -> p.getIssueHelper().getIssueHistoryList());
        // The single update above produced one history entry with two field changes: the summary
        // from First to Changed and the priority from Medium to High.
        assertTrue(history.startsWith("2 field changes in 1 history entries for issue: AAA-1.") && history.contains("\"Summary\",\"jira\",\"\",\"First\",\"\",\"Changed\"")
            && history.contains("\"Priority\",\"jira\",\"\",\"Medium\",\"\",\"High\""), history);
        assertTrue(run("-a runFromIssueList --jql \"project = AAA\" --input \"-a getClientInfo --name @issue@\"",
            p -> p.getIssueHelper().runFromIssueList(p.getJqlParameter(), p.getString("project"))).contains("2 action(s) were successful"));
        assertTrue(printed.contains("--name AAA-1") && printed.contains("--name AAA-2"), printed);
        // Both malformed JQL and a reference to an unknown filter are reported as
        // RemoteInvalidRequestException.
        assertThrows(CliClient.RemoteInvalidRequestException.class, () -> list("--jql \"nonsense here\""));
        assertThrows(CliClient.RemoteInvalidRequestException.class, () -> list("--jql \"filter = Missing\""));
    }

    @Test
    void transitionsAndAssign() throws Exception {
        issues();
        create("--project AAA --type Task --summary First");
        String transitions = run("-a getTransitionList --issue AAA-1", p -> p.getIssueHelper().getTransitionList("AAA-1", p.getInteger("outputFormat")));
        // A new issue offers two transitions, with ids 21 and 31.
        assertTrue(transitions.startsWith("2 transitions in list") && transitions.contains("\"21\",\"In Progress\"") && transitions.contains("\"31\",\"Done\""), transitions);
        assertEquals("Successfully transitioned issue AAA-1 with transition 'In Progress'.", transition("--issue AAA-1 --transition \"In Progress\" --comment Started"));
        assertTrue(getIssue("AAA-1").contains("Status: In Progress"));
        // The key is given in lower case, and --step names the target status Done instead of a
        // transition.
        transition("--issue aaa-1 --step Done --resolution \"Won't Do\"");
        assertTrue(getIssue("AAA-1").contains("Status: Done") && getIssue("AAA-1").contains("Resolution: Won't Do"));
        // Once the issue is Done, a Done transition is no longer valid, and the message lists the
        // valid ones.
        assertTrue(assertThrows(CliClient.ClientException.class, () -> transition("--issue AAA-1 --transition Done")).getMessage().contains("Valid transitions are 'To Do', 'In Progress'"));
        // The --userId value takes precedence over --assignee when it is given. Only --assignee is
        // given here.
        assertEquals("developer has been assigned issue AAA-1.", run("-a assignIssue --issue AAA-1 --assignee developer",
            p -> p.getIssueHelper().assignIssue("AAA-1", p.getJsapResult().userSpecified("userId") ? p.getString("userId") : p.getString("assignee"))));
        assertTrue(getIssue("AAA-1").contains("Assignee: developer"));
        assertThrows(CliClient.RemoteRestException.class, () -> run("-a assignIssue --issue AAA-1 --assignee nobody", p -> p.getIssueHelper().assignIssue("AAA-1", p.getString("assignee"))));
    }

    @Test
    void cloneIssues() throws Exception {
        // Adding component Core to BBB gives the cloned issue a Core component to resolve in its
        // new project.
        issues().getComponentHelper().addComponent("BBB", "Core", "", "", "", false);
        create("--project AAA --type Task --summary First --labels red --components Core");
        create("--parent AAA-1 --type Sub-task --summary Child");
        create("--project AAA --type Bug --summary Second");
        run("-a linkIssue --issue AAA-1 --toIssue AAA-3 --link Blocks", p -> p.getLinkHelper().linkIssue("AAA-1", "AAA-3", "Blocks"));
        Path file = Files.createTempFile("clone", ".txt");
        // Attaches the empty temporary file so that the clone has an attachment to copy.
        run("-a addAttachment --issue AAA-1 --file " + file, p -> p.getAttachmentHelper().addAttachment("AAA-1", p.getRequiredFileParameter(), ""));
        assertEquals("Issue AAA-1 cloned to BBB-1.", run("-a cloneIssue --issue AAA-1 --toProject BBB --copySubtasks --copyLinks --copyAttachments",
            p -> p.getCloneIssueHelper().cloneIssue(p.getRequiredString("issue"), p.getCloneToProjectParameter(), p.getIssueTypeParameter())));
        // The subtask copy is reported through printed rather than in the returned text.
        assertTrue(printed.contains("1 subtasks copied as children of BBB-1."), printed);
        assertTrue(getIssue("BBB-1").contains("Link: AAA-3: blocks/outward"));
        assertTrue(run("", p -> p.getAttachmentHelper().getAttachmentList("BBB-1", null, "", 1)).contains(file.getFileName().toString()));
        // The query selects only Second, which becomes BBB-3, so BBB ends with three issues: BBB-1
        // and its subtask BBB-2 from the single clone, plus BBB-3.
        assertEquals("1 issues cloned to project BBB. ", run("-a cloneIssues --jql \"project = AAA and type = Bug\" --toProject BBB",
            p -> p.getCloneIssueHelper().cloneIssues(p.getCloneToProjectParameter(), p.getRequiredString("jql"), false)));
        String cloned = list("--project BBB");
        // The pattern checks that the BBB-2 row names BBB-1 as its parent, so the cloned subtask
        // was reattached to the clone.
        assertTrue(cloned.startsWith("3 issues") && cloned.matches("(?s).*\"BBB-2\",\"\\d+\",\"BBB\",\"\\d+\",\"BBB-1\".*") && cloned.contains("\"Core\"")
            && cloned.contains("\"Second\""), cloned);
        assertThrows(CliClient.ClientException.class, () -> run("-a cloneIssue --issue AAA-9 --toProject BBB",
            p -> p.getCloneIssueHelper().cloneIssue(p.getRequiredString("issue"), p.getCloneToProjectParameter(), p.getIssueTypeParameter())));
    }

    @Test
    void fieldValuesAndLabels() throws Exception {
        issues();
        create("--project AAA --type Task --summary First --labels red --custom \"Story points:3\"");
        create("--project AAA --type Task --summary Second");
        // The value follows a newline after the field name in the message.
        assertEquals("Issue AAA-1 has field 'Story points' with value: \n3", run("-a getFieldValue --issue AAA-1 --field \"Story points\"",
            p -> p.getFieldHelper().getFieldValue("AAA-1", p.getRequiredString("field"), false, p.getJsapResult().getString("dateFormat"), p.getString("reference"))));
        assertEquals("Issue AAA-1 updated. ", setFieldValue("--issue AAA-1 --field Notes --value Hello"));
        assertTrue(assertThrows(CliClient.ClientException.class, () -> setFieldValue("--issue AAA-1 --field Team --value Green")).getMessage().contains("'Green' not found"));
        // The --findReplace value has the form old:new and turns Notes from Hello into Goodbye.
        run("-a modifyFieldValue --issue AAA-1 --field Notes --findReplace Hello:Goodbye",
            p -> p.getFieldHelper().modifyFieldValue("AAA-1", p.getRequiredString("field"), p.getString("field2"), p.getJsapResult().getString("dateFormat"), false));
        // Both keys are upper-cased before the copy, and the copy carries Goodbye into AAA-2.
        run("-a copyFieldValue --issue AAA-1 --toIssue AAA-2 --field Notes", p -> p.getFieldHelper().copyFieldValue(p.getRequiredString("issue").toUpperCase(),
            p.getString("toIssue").toUpperCase(), p.getRequiredString("field"), p.getString("field2"), p.getJsapResult().getString("dateFormat"), false));
        // Labels are space-separated. Adding blue and green and then removing red leaves "blue
        // green".
        assertEquals("Labels added.", run("-a addLabels --issue AAA-1 --labels \"blue green\"", p -> p.getIssueHelper().addOrRemoveLabelsForIssue("AAA-1", p.getRequiredString("labels"), true, false)));
        assertEquals("Labels removed.", run("-a removeLabels --issue AAA-1 --labels red", p -> p.getIssueHelper().addOrRemoveLabelsForIssue("AAA-1", p.getRequiredString("labels"), false, false)));
        String first = getIssue("AAA-1");
        assertTrue(first.contains("Labels: blue green\n") && first.contains("Notes: Goodbye") && first.contains("Story points: 3"), first);
        assertTrue(getIssue("AAA-2").contains("Notes: Goodbye"));
        // The --values option sets the list p,q. The --append step that follows adds r instead of
        // replacing, giving "p q r".
        setFieldValue("--issue AAA-2 --field labels --values \"p,q\"");
        setFieldValue("--issue AAA-2 --field labels --value r --append");
        assertTrue(getIssue("AAA-2").contains("Labels: p q r\n"));
    }

    @Test
    void fieldsOfOtherProducts() throws Exception {
        issues();
        server.addOrganization("Acme");
        String account = server.addAccount("OPS", "Operations");
        run("-a createBoard", p -> p.getAgileClient().getCrossClientHelper().createBoard("Team", "scrum", null, "AAA", false));
        // Pulls the board id out of the listing by capturing the digits of the row named Team,
        // then adds the sprint to that board.
        server.addSprint(run("-a getBoardList", p -> p.getAgileClient().getCrossClientHelper().getBoardList(1, 10, null)).replaceAll("(?s).*\n\"(\\d+)\",\"Team\".*", "$1"), "Sprint 1");
        // The lower-case "acme" and "sprint 1" still match Acme and Sprint 1.
        assertTrue(create("--project AAA --type Task --summary First --field Organizations --value acme --custom \"Account:OPS,Sprint:sprint 1\"").startsWith("Issue AAA-1 created"));
        String issue = getIssue("AAA-1");
        // The account appears by name, followed in parentheses by the value that addAccount
        // returned.
        assertTrue(issue.contains("Organizations: Acme") && issue.contains("Account: Operations (" + account + ")") && issue.contains("Sprint: Sprint 1"), issue);
        assertEquals("Organization 'Nobody' not found.", assertThrows(CliClient.ClientException.class,
            () -> create("--project AAA --type Task --summary Bad --field Organizations --value Nobody")).getMessage());
        assertEquals("Account 'Nothing' not found.", assertThrows(CliClient.ClientException.class,
            () -> create("--project AAA --type Task --summary Bad --custom Account:Nothing")).getMessage());
        // An unknown sprint is rejected by the server as an invalid request rather than by the
        // client.
        assertThrows(CliClient.RemoteInvalidRequestException.class, () -> create("--project AAA --type Task --summary Bad --custom \"Sprint:Sprint 9\""));
        // None of the failed creates left an issue behind, so only AAA-1 exists.
        assertTrue(list("--jql \"project = AAA\"").startsWith("1 issues"));
    }
}
