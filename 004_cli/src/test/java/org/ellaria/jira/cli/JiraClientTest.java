package org.ellaria.jira.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.stubs.JiraStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JiraClientTest {
    JiraStandIn server;
    JiraStandIn cloud;
    String out;
    String err;

    @BeforeEach
    void start() throws Exception {
        server = new JiraStandIn(0, JiraStandIn.DEFAULT_VERSION);
        cloud = new JiraStandIn(0, "1001.0.0");
    }

    @AfterEach
    void stop() {
        server.stop();
        cloud.stop();
    }

    /** Runs the client as its main does, without exiting; returns the exit status. */
    int run(Supplier<CliClient> client, String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            // doWork returns a status object, and value() turns it into the exit code.
            return client.get().doWork(args).value();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = outBytes.toString();
            err = errBytes.toString();
        }
    }

    int jira(JiraStandIn standIn, String... args) {
        List<String> list = new ArrayList<String>(Arrays.asList(args));
        // The connection options are added after the caller's arguments, so each test lists only
        // the action and its options.
        list.addAll(Arrays.asList("--server", standIn.getUrl(), "--user", "admin", "--password", "admin"));
        return run(() -> new JiraClient(new Base()), list.toArray(new String[0]));
    }

    @Test
    void helpAndClientInfo() {
        assertEquals(0, run(() -> new JiraClient(new Base()), "--help"));
        assertTrue(out.contains("  createProject - ") && out.contains("  getServerInfo - "));
        assertEquals(0, run(() -> new JiraClient(new Base()), "-a", "getClientInfo"));
        assertTrue(out.startsWith("jira client"));
        assertEquals(0, run(() -> new JiraCloudClient(new Base()), "-a", "getClientInfo"));
        assertTrue(out.startsWith("jiracloud client"));
    }

    @Test
    void serverInfoOnServerAndCloud() {
        assertEquals(0, jira(server, "-a", "getServerInfo"));
        assertTrue(out.startsWith("Jira version: 8.20.0, build: 820000") && out.contains("url: " + server.getUrl()), out);
        assertEquals(0, jira(server, "-a", "getServerInfo", "--outputFormat", "2"));
        assertTrue(out.contains("Connector available: Yes") && out.contains("Cloud: No"), out);
        assertEquals(0, jira(cloud, "-a", "getServerInfo", "--outputFormat", "2"));
        assertTrue(out.contains("Version: 1001.0.0") && out.contains("Cloud: Yes") && out.contains("Invalid license"), out);
        // The cloud client is given --token where the server client is given --password.
        assertEquals(0, run(() -> new JiraCloudClient(new Base()), "-a", "getServerInfo", "--server", cloud.getUrl(), "--user", "admin", "--token", "admin"));
        assertTrue(out.startsWith("Jira version: 1001.0.0"), out);
    }

    @Test
    void loginLoginInfoAndLogout() {
        assertEquals(0, jira(server, "-a", "login"));
        String session = out.trim();
        assertTrue(session.startsWith("JSESSIONID="), session);
        // The session text printed by login is passed back with --login; after logout the same
        // session gets a 401 and exit code 2.
        assertEquals(0, jira(server, "-a", "getLoginInfo", "--login", session));
        assertTrue(out.contains("User: admin") && out.contains("Login count: 1"), out);
        assertEquals(0, jira(server, "-a", "logout", "--login", session));
        assertTrue(out.startsWith("Session logged out."));
        assertEquals(2, jira(server, "-a", "getLoginInfo", "--login", session));
        assertTrue(err.contains("401"), err);
        assertEquals(0, jira(cloud, "-a", "login"));
        assertEquals("", out.trim());
    }

    @Test
    void licenceIsRefusedOnServerAndCloud() {
        assertEquals(1, jira(server, "-a", "validateLicense"));
        assertTrue(err.contains("No valid license for org.ellaria.jira.cli"), err);
        assertEquals(1, jira(server, "-a", "getProjectList"));
        assertTrue(err.contains("No valid license"), err);
        assertEquals(1, run(() -> new JiraCloudClient(new Base()), "-a", "getProjectList", "--server", cloud.getUrl(), "--user", "admin", "--token", "admin"));
        assertTrue(err.contains("Invalid license for org.ellaria.jira.cli"), err);
        // Even the runFromProjectList action is refused on cloud, with exit code 1.
        assertEquals(1, run(() -> new JiraCloudClient(new Base()), "-a", "runFromProjectList", "--input", "-a getClientInfo",
                "--server", cloud.getUrl(), "--user", "admin", "--token", "admin"));
    }

    @Test
    void missingServerAndWrongPasswordFail() {
        assertEquals(3, run(() -> new JiraClient(new Base()), "-a", "getServerInfo", "--user", "admin", "--password", "admin"));
        assertTrue(err.contains("Missing required parameter: server"));
        // Without --password or --token the client exits with 3 before contacting the server; with
        // a wrong password the server answers 401 and the exit code is 2.
        assertEquals(3, run(() -> new JiraClient(new Base()), "-a", "getServerInfo", "--server", server.getUrl(), "--user", "admin"));
        assertTrue(err.contains("password or token"));
        assertEquals(2, run(() -> new JiraClient(new Base()), "-a", "getServerInfo", "--server", server.getUrl(), "--user", "admin", "--password", "wrong"));
        assertTrue(err.contains("code 401"), err);
        assertEquals(4, jira(server, "-a", "noSuchAction"));
    }

    @Test
    void appsInstalledAndShownFromMain() throws Exception {
        // The app name comes from the file name without its version: myapp-1.2.0.jar installs as
        // myapp, and other-app-2.0.jar as other-app with version 2.0.
        java.nio.file.Path file = java.nio.file.Files.createTempDirectory("apps").resolve("myapp-1.2.0.jar");
        java.nio.file.Files.write(file, "app".getBytes());
        assertEquals(0, jira(server, "-a", "installApp", "--file", file.toString()));
        assertEquals("App 'myapp' installed.", out.trim());
        assertEquals(0, jira(server, "-a", "installApp", "--url", "http://example.org/other-app-2.0.jar"));
        assertEquals(0, jira(server, "-a", "getApp", "--app", "other-app"));
        assertTrue(out.contains("Version: 2.0") && out.contains("License: Invalid license"), out);
        assertEquals(1, jira(server, "-a", "getApp", "--app", "nothing"));
        assertTrue(err.contains("App 'nothing' not found."), err);
    }
}
