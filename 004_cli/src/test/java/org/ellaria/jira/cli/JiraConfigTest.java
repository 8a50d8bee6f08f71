/*
 * Exercises the workflow, workflow scheme, screen, issue type scheme, field configuration,
 * notification scheme and issue security scheme actions. Each step pairs an action's command line
 * with a call on the client and checks either the text returned or the exception thrown. The list
 * and delete helpers wrap the generic ConfigManagementHelper calls, so a test names only the
 * entity type, the related columns and the id. Steps within a test build on one another: later
 * steps rely on names created, associated or deleted earlier. The runFrom steps check printed for
 * the command lines produced by substituting each listed value.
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
import org.ellaria.jira.cli.helpers.ConfigManagementHelper;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.stubs.JiraStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Workflow and configuration actions, behind the licence check. */
class JiraConfigTest extends BehindLicenceTest {
    /**
     * Reads the limit from the parsed command line and passes up to two related column names;
     * related2 may be null when only one related column is wanted.
     */
    String list(ConfigManagementHelper.TYPE type, String related, String related2) throws Exception {
        return run("-a getList", p -> p.getConfigManagementHelper().getList(type, p.getJsapResult().getInt("limit"), p.getRegexPattern(), related, related2));
    }

    /**
     * The command line built here never carries --continue, so userSpecified("continue") is false
     * and a refused delete surfaces as a ClientException. The id travels as text in --id and is
     * read back as a long.
     */
    String delete(ConfigManagementHelper.TYPE type, String id, boolean checkUsage) throws Exception {
        return run("-a delete --id " + id, p -> p.getConfigManagementHelper().deleteEntity(type, p.getJsapResult().getLong("id"), p.getJsapResult().userSpecified("continue"), checkUsage));
    }

    @Test
    void workflows() throws Exception {
        // The temporary file first receives the export and then serves as the source for the
        // import, so the export step must come first.
        Path file = Files.createTempFile("workflow", ".xml");
        assertTrue(run("-a getWorkflowList", p -> p.getWorkflowHelper().getWorkflowList(p.getInteger("limit"), p.getRegexPattern(), p.getString("dateFormat")))
            .contains("\"Simple Workflow\",\"To Do, In Progress and Done\""));
        assertTrue(run("-a getWorkflow --workflow \"Simple Workflow\"", p -> p.getWorkflowHelper().getWorkflow("Simple Workflow", "")).contains("Step count: 3"));
        // The export is written to the --file target, and the next assertion reads the file rather
        // than the returned text.
        run("-a exportWorkflow --workflow \"Simple Workflow\" --file " + file, p -> p.getWorkflowHelper().exportWorkflow("Simple Workflow"));
        assertTrue(new String(Files.readAllBytes(file)).contains("<action id=\"21\" name=\"Start\">"));
        // The identical import that follows must throw, which shows that a workflow name already
        // in use is rejected on import.
        assertEquals("Workflow 'Imported' imported from XML", run("-a importWorkflow --name Imported --file " + file,
            p -> p.getWorkflowHelper().importWorkflow("Imported", p.getString("description"), p.getRequiredFileParameter())));
        assertThrows(CliClient.ClientException.class, () -> run("-a importWorkflow --name Imported --file " + file, p -> p.getWorkflowHelper().importWorkflow("Imported", "", p.getRequiredFileParameter())));
        run("-a copyWorkflow --workflow Imported --name Copied", p -> p.getWorkflowHelper().copyWorkflow("Imported", "Copied", p.getString("description")));
        // The transition goes from step 1 to step 3 with an empty description. The server assigns
        // the id, so the pattern accepts any digits.
        assertTrue(run("-a addTransition --workflow Copied --name Skip --step 1 --transition 3", p -> p.getWorkflowHelper().addTransition("Copied", "Skip", "", "1", "3", ""))
            .matches("Transition 'Skip' added to workflow 'Copied' with id \\d+\\."));
        // Step 9 is absent, and the error message names the missing step.
        assertTrue(assertThrows(CliClient.ClientException.class, () -> run("-a addTransition --workflow Copied --name Skip --step 9",
            p -> p.getWorkflowHelper().addTransition("Copied", "Skip", "", "9", "", ""))).getMessage().contains("Step 9 does not exist"));
        // The function key added here reappears as an arg element in the export checked below.
        run("-a addTransitionFunction", p -> p.getWorkflowHelper().addTransitionFunction("Copied", "1", "Skip", "postfunction", "org.example:assign"));
        String xml = run("-a exportWorkflow --workflow Copied", p -> p.getWorkflowHelper().exportWorkflow("Copied"));
        // Matches the exported XML including newlines and indentation, so a change in export
        // formatting breaks the check. The Skip transition's unconditional result must point at
        // step 3, which was the target given when the transition was added.
        assertTrue(xml.contains("name=\"Skip\">\n          <results>\n            <unconditional-result step=\"3\">") && xml.contains(">org.example:assign</arg>"), xml);
        // Runs the inner action once per listed workflow, with @workflow@ replaced by the name, so
        // the success count depends on the workflows the earlier steps left in place.
        assertTrue(run("-a runFromWorkflowList --input \"-a getClientInfo --name '@workflow@'\"", p -> p.getWorkflowHelper().runFromWorkflowList(p.getInteger("limit"),
            p.getRegexPattern())).contains("3 action(s) were successful"));
        // The single quotes around @workflow@ in the input carry through into each substituted
        // command line.
        assertTrue(printed.contains("--name 'Imported'"), printed);
        assertEquals("Workflow 'Copied' deleted.", run("-a deleteWorkflow --workflow Copied", p -> p.getWorkflowHelper().deleteWorkflow("Copied", false)));
        // Once the workflow is deleted, reading it must fail.
        assertThrows(CliClient.ClientException.class, () -> run("-a getWorkflow --workflow Copied", p -> p.getWorkflowHelper().getWorkflow("Copied", "")));
    }

    @Test
    void workflowSchemes() throws Exception {
        assertEquals("Workflow scheme 'Flow' created.", run("-a createWorkflowScheme", p -> p.getWorkflowHelper().createWorkflowScheme("Flow", "", "Simple Workflow")));
        run("-a copyWorkflow", p -> p.getWorkflowHelper().copyWorkflow("Simple Workflow", "Other", ""));
        // After this association, the scheme's default workflow is Other rather than the Simple
        // Workflow it was created with.
        assertEquals("Workflow 'Other' associated to 'Flow'.", run("-a associateWorkflow", p -> p.getWorkflowHelper().associateWorkflow("Other", "Flow")));
        assertTrue(run("-a getWorkflowScheme --name Flow", p -> p.getWorkflowHelper().getWorkflowScheme("Flow")).contains("Default workflow: Other"));
        assertTrue(list(ConfigManagementHelper.TYPE.WORKFLOW_SCHEME, "Projects", null).contains("\"Flow\",\"\",\"Yes\""));
        // Output format 2 adds one detail row per workflow in each scheme. The row for Other ends
        // with an empty field followed by a newline.
        String detail = run("-a getWorkflowSchemeList --outputFormat 2", p -> p.getWorkflowHelper().getWorkflowSchemeList(p.getInteger("limit"), p.getRegexPattern(), 2));
        assertTrue(detail.contains("\"Other\",\"false\",\"\"\n"), detail);
        // Other stays in use by Flow, so deleting it is refused and the message names the scheme.
        assertTrue(assertThrows(CliClient.ClientException.class, () -> run("-a deleteWorkflow --workflow Other", p -> p.getWorkflowHelper().deleteWorkflow("Other", false)))
            .getMessage().contains("used by the workflow scheme 'Flow'"));
        assertTrue(run("-a runFromWorkflowSchemeList --input \"-a getClientInfo --name @schemeId@\"", p -> p.getWorkflowHelper().runFromWorkflowSchemeList(p.getInteger("limit"),
            p.getRegexPattern())).contains("1 action(s) were successful"));
        // The scheme is identified by name, so the id argument is null.
        assertEquals("Workflow scheme 'Flow' deleted.", run("-a deleteWorkflowScheme --name Flow", p -> p.getWorkflowHelper().deleteWorkflowScheme(null, "Flow", false)));
        assertThrows(CliClient.ClientException.class, () -> run("-a getWorkflowScheme --name Flow", p -> p.getWorkflowHelper().getWorkflowScheme("Flow")));
    }

    @Test
    void screens() throws Exception {
        // Requests two related columns, Screen Schemes and Workflows, so each row ends with those
        // values.
        String screens = list(ConfigManagementHelper.TYPE.SCREEN, "Screen Schemes", "Workflows");
        assertTrue(screens.contains("\"20000\",\"Default Screen\",\"Default Screen for the stand-in\",\"No\",\"Default Screen Scheme\"") && screens.contains("\"Spare Screen\""), screens);
        assertTrue(list(ConfigManagementHelper.TYPE.SCREEN_SCHEME, "Issue Type Screen Schemes", null).contains("\"No\",\"Default Issue Type Screen Scheme\""));
        assertTrue(list(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCREEN_SCHEME, "Projects", null).startsWith("2 issue type screen schemes in list"));
        // Screen 20000 is in use, so its delete is refused with exactly this message. Screen 20001
        // deletes on the next line.
        assertEquals("'Default Screen' is in use and cannot be deleted.", assertThrows(CliClient.ClientException.class,
            () -> delete(ConfigManagementHelper.TYPE.SCREEN, "20000", false)).getMessage());
        assertEquals("Screen with id 20001 deleted.", delete(ConfigManagementHelper.TYPE.SCREEN, "20001", false));
        assertEquals("Screen scheme with id 20003 deleted.", delete(ConfigManagementHelper.TYPE.SCREEN_SCHEME, "20003", false));
        assertEquals("Issue type screen scheme with id 20005 deleted.", delete(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCREEN_SCHEME, "20005", false));
        // Uses a limit of 100 and no regex. Only one action succeeds because screen 20001 was
        // deleted above, and the printed check confirms that 20000 is the screen that remained.
        assertTrue(run("-a runFromScreenList --input \"-a getClientInfo --name @screenId@\"", p -> p.getConfigManagementHelper().runFromList(ConfigManagementHelper.TYPE.SCREEN,
            100, null, "screen")).contains("1 action(s) were successful"));
        assertTrue(printed.contains("--name 20000") && !printed.contains("--name 20001"), printed);
    }

    @Test
    void issueTypeAndFieldConfigurationSchemes() throws Exception {
        assertTrue(list(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCHEME, "Issue Types", "Projects").startsWith("2 issue type schemes in list"));
        assertTrue(list(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION, "Field Configuration Schemes", null).contains("\"No\",\"Default Field Configuration Scheme\""));
        assertTrue(list(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION_SCHEME, "Projects", null).startsWith("2 field configuration schemes in list"));
        assertEquals("Issue type scheme with id 20007 deleted.", delete(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCHEME, "20007", false));
        // Here checkUsage is true. Field configuration 20011 passes the usage check, while 20010
        // fails it with the "referenced" message.
        assertEquals("Field configuration with id 20011 deleted.", delete(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION, "20011", true));
        assertEquals("Field configuration is not eligible to be deleted. Element is referenced.", assertThrows(CliClient.ClientException.class,
            () -> delete(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION, "20010", true)).getMessage());
        assertEquals("Field configuration scheme with id 20009 deleted.", delete(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION_SCHEME, "20009", false));
        // Deleting scheme 20009 drops the count from the two seen earlier to one.
        assertTrue(list(ConfigManagementHelper.TYPE.FIELD_CONFIGURATION_SCHEME, "Projects", null).startsWith("1 field configuration schemes in list"));
    }

    @Test
    void notificationAndSecuritySchemes() throws Exception {
        // The command line is only -a createProject, so ProjectSchemes is built from no scheme
        // options. The project lead comes from looking up the admin user.
        JiraClient c = client("-a createProject");
        c.getProjectHelper().createProject("AAA", null, "Project AAA", c.getUserHelper().getUserRespectingLookup("admin", false), ProjectSchemes.getInstanceFromParameters(c),
            null, "", "", null, null, null, null, false);
        // Assigning both schemes to AAA makes them in use, which the list rows and the refused
        // security scheme delete below depend on.
        client("-a updateProject --project AAA --issueSecurityScheme \"Default security scheme\" --notificationScheme \"Default Notification Scheme\"").getProjectHelper()
            .updateProject("AAA", null, null, false, true);
        String notifications = list(ConfigManagementHelper.TYPE.NOTIFICATION_SCHEME, "Projects", null);
        assertTrue(notifications.contains("\"Default Notification Scheme\",\"\",\"No\",\"AAA\"") && notifications.contains("\"Quiet notifications\",\"\",\"Yes\",\"\""), notifications);
        assertTrue(list(ConfigManagementHelper.TYPE.ISSUE_SECURITY_SCHEME, "Projects", null).contains("\"10100\",\"Default security scheme\",\"\",\"No\",\"AAA\""));
        // With --continue passed as true, the in-use refusal becomes a returned message ending in
        // "Ignore." instead of the exception seen for screen 20000.
        assertEquals("'Default security scheme' is in use and cannot be deleted. Ignore.", run("-a deleteIssueSecurityScheme --id 10100 --continue",
            p -> p.getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.ISSUE_SECURITY_SCHEME, 10100L, true, false)));
        assertEquals("Notification scheme with id 10005 deleted.", delete(ConfigManagementHelper.TYPE.NOTIFICATION_SCHEME, "10005", false));
        // After scheme 10005 is deleted, one notification scheme remains, and the printed check
        // shows it is 10004.
        assertTrue(run("-a runFromNotificationSchemeList --input \"-a getClientInfo --name @schemeId@\"", p -> p.getConfigManagementHelper().runFromList(
            ConfigManagementHelper.TYPE.NOTIFICATION_SCHEME, 100, null, "scheme")).contains("1 action(s) were successful"));
        assertTrue(printed.contains("--name 10004"), printed);
    }
}
