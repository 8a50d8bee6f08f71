package org.ellaria.jira.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.ellaria.common.cli.Base;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.stubs.JiraStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The Jira tests of gated actions start here, behind the licence check: each client is set up from
 * real arguments as doWork does, then the test calls the helper that handleRequest calls for the
 * action, against a Jira stand-in started in-process.
 */
abstract class BehindLicenceTest {
    JiraStandIn server;
    /**
     * Standard output of the most recent run; set in the finally block, so it holds the output
     * even when the call threw.
     */
    String printed;

    /**
     * Unlike java.util.function.Function, this lets each test's lambda throw the checked
     * exceptions the helpers declare.
     */
    interface Call {
        String apply(JiraClient client) throws Exception;
    }

    @BeforeEach
    void start() throws Exception {
        server = new JiraStandIn(0, JiraStandIn.DEFAULT_VERSION);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    JiraClient client(String arguments) throws Exception {
        JiraClient client = new JiraClient(new Base());
        // Connection options always come after the action's own arguments; parseLine turns the
        // whole line into the parsed result the client then reads its options from.
        client.setJsapResult(client.parseLine(arguments + " --server " + server.getUrl() + " --user admin --password admin"));
        return client;
    }

    /** Runs one action's helper call on a client made while standard output is captured in printed. */
    String run(String arguments, Call call) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true));
            // The client is made inside the capture, so anything it prints while being set up
            // lands in printed too.
            return call.apply(client(arguments));
        } finally {
            // Restoring the old stream in finally keeps a failing call from leaving standard
            // output redirected for later tests.
            System.setOut(old);
            printed = bytes.toString();
        }
    }

    /** Two projects, AAA and BBB, led by admin. */
    JiraClient twoProjects() throws Exception {
        JiraClient c = client("-a createProject");
        for (String key : new String[] {"AAA", "BBB"}) {
            // Each project is led by admin, looked up through the user helper, with schemes taken
            // from the client's parameters and the remaining options null, empty or false.
            c.getProjectHelper().createProject(key, null, "Project " + key, c.getUserHelper().getUserRespectingLookup("admin", false),
                ProjectSchemes.getInstanceFromParameters(c), null, "", "", null, null, null, null, false);
        }
        return c;
    }

    JiraClient issues() throws Exception {
        JiraClient c = twoProjects();
        c.getVersionHelper().addVersion("AAA", "1.0", "", null, null, null, false);
        c.getComponentHelper().addComponent("AAA", "Core", "", "", "", false);
        return c;
    }

    String create(String arguments) throws Exception {
        // The result of this check is discarded; it runs before createIssue, which takes the
        // project, the issue type and the parent.
        return run("-a createIssue " + arguments, p -> {
            p.getRequiredString("project", "parent");
            return p.getIssueHelper().createIssue(p.getString("project"), p.getRequiredIssueTypeParameter(), p.getString("parent"));
        });
    }

    String getIssue(String key) throws Exception {
        return run("-a getIssue --issue " + key, p -> p.getIssueHelper().getIssue(p.getRequiredString("issue"), p.getString("dateFormat"), false));
    }

    String update(String arguments) throws Exception {
        return run("-a updateIssue " + arguments, p -> p.getIssueHelper().updateIssue(p.getString("issue"), p.getString("jql"), p.getJsapResult().getString("dateFormat"), false));
    }

    String createOrUpdate(String action, String arguments) throws Exception {
        return run("-a " + action + " " + arguments, p -> p.getIssueHelper().createOrUpdate(p.getRequiredString("jql"), p.getString("project"),
            p.getRequiredIssueTypeParameter(), p.getString("parent"), p.getJsapResult().getString("dateFormat"), false));
    }

    String list(String arguments) throws Exception {
        return run("-a getIssueList " + arguments, p -> p.getIssueHelper().getIssueList(p.getJqlParameter(), p.getString("project"), false));
    }

    String transition(String arguments) throws Exception {
        // The issue key is upper-cased first, so "--issue aaa-1" reaches the helper as "AAA-1".
        return run("-a transitionIssue " + arguments, p -> p.getIssueHelper().transitionIssue(p.getRequiredString("issue").toUpperCase(),
            p.getRequiredString("transition", "step"), p.getString("comment"), p.getString("role"), p.getString("group"), p.getJsapResult().getString("dateFormat")));
    }

    String setFieldValue(String arguments) throws Exception {
        return run("-a setFieldValue " + arguments, p -> p.getFieldHelper().setFieldValue(p.getRequiredString("issue"), p.getRequiredString("field"),
            p.getStringOrNull("value"), p.getStringOrNull("values"), p.getFileParameter(), p.getString("field2"), p.getStringOrNull("values2"),
            p.getJsapResult().userSpecified("appendText"), p.getJsapResult().userSpecified("append"), p.getJsapResult().userSpecified("subtract"),
            p.getJsapResult().getString("dateFormat"), false));
    }
}
