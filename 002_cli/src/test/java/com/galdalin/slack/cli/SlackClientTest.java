/*
 * Drives the Slack command-line client in-process against a SlackStandIn server; a new server
 * object is made before each test and stopped after it. run appends the --token value the server
 * was built with, while runWithoutToken passes the arguments unchanged; both leave the captured
 * stdout and stderr in out and err. Many tests first build state with unchecked calls (creating
 * and archiving channels, sending messages, adding files) and then check list, history or lookup
 * output. Statuses seen: 0 success, 1 failed action, 2 an error reported by the server, 3 a
 * missing or invalid parameter.
 */
package com.galdalin.slack.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ellaria.stubs.SlackStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlackClientTest {
    @TempDir
    File dir;
    SlackStandIn standIn;
    String out;
    String err;

    @BeforeEach
    void start() throws Exception {
        // The token given here is the same one run appends, so calls through run authenticate and
        // any other token is rejected.
        standIn = new SlackStandIn(0, "xoxp-test");
        // Publishes the server URL in the slack.server system property; stop clears it so it does
        // not leak into later tests.
        System.setProperty("slack.server", standIn.getUrl());
    }

    @AfterEach
    void stop() {
        standIn.stop();
        System.clearProperty("slack.server");
    }

    /** Runs the client as main does, with the token, without exiting; returns the exit status. */
    int run(String... args) {
        // Copied into an ArrayList because the list from Arrays.asList cannot grow; the token pair
        // goes after the test's own arguments.
        List<String> list = new ArrayList<String>(Arrays.asList(args));
        list.add("--token");
        list.add("xoxp-test");
        return runWithoutToken(list.toArray(new String[0]));
    }

    int runWithoutToken(String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            return new SlackClient().doWork(args).value();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = outBytes.toString();
            err = errBytes.toString();
        }
    }

    File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void helpClientInfoAndTokenRequired() {
        assertEquals(0, runWithoutToken("--help"));
        assertTrue(out.contains("  sendMessage - ") && out.contains("  getChannelList - "));
        assertEquals(0, runWithoutToken("-a", "getClientInfo"));
        assertTrue(out.startsWith("slack client"));
        // Without a token a token-needing action fails as a missing parameter (3); a wrong token
        // reaches the server and comes back as invalid_auth (2).
        assertEquals(3, runWithoutToken("-a", "getChannelList"));
        assertTrue(err.contains("Missing required parameter: token"));
        assertEquals(2, runWithoutToken("-a", "getChannelList", "--token", "wrong"));
        assertTrue(err.contains("invalid_auth"));
    }

    @Test
    void serverInfoAndRenderRequest() throws Exception {
        assertEquals(0, run("-a", "getServerInfo"));
        // The default format is one summary line; --outputFormat 2 gives the fuller listing with
        // team id and product.
        assertEquals("Slack url: " + standIn.getUrl() + "/, user: stand-in, team: Stand-in Team", out.trim());
        assertEquals(0, run("-a", "getServerInfo", "--outputFormat", "2"));
        assertTrue(out.contains("Team id: T0000001") && out.contains("Product: Slack"));
        // --findReplace edits the rendered response, so the channel name general shows as main.
        assertEquals(0, run("-a", "renderRequest", "--request", "/conversations.list", "--requestParameters", "limit=1",
                "--findReplace", "general:main"));
        assertTrue(out.contains("\"name\":\"main\""), out);
        File rendered = new File(dir, "rendered.json");
        // With --file the response goes to the file and is not edited, so general is still there.
        assertEquals(0, run("-a", "renderRequest", "--request", "/conversations.list", "--file", rendered.getPath()));
        assertTrue(new String(Files.readAllBytes(rendered.toPath()), StandardCharsets.UTF_8).contains("\"name\":\"general\""));
    }

    @Test
    void channelLifecycle() {
        assertEquals(0, run("-a", "createChannel", "--channel", "dev", "--purpose", "Dev work", "--topic", "Builds"));
        assertEquals(0, run("-a", "createChannel", "--channel", "vault", "--access", "private"));
        assertTrue(out.contains("Access is private"));
        // A second channel named dev is a server error, name_taken (2); with --continue the same
        // call returns 0.
        assertEquals(2, run("-a", "createChannel", "--channel", "dev"));
        assertTrue(err.contains("name_taken"));
        assertEquals(0, run("-a", "createChannel", "--channel", "dev", "--continue"));
        // After the rename, later steps must use dev2.
        assertEquals(0, run("-a", "updateChannel", "--channel", "dev", "--name", "dev2", "--topic", "Releases"));
        assertEquals(0, run("-a", "getChannel", "--channel", "dev2"));
        assertTrue(out.contains("Purpose: Dev work") && out.contains("Topic: Releases"), out);
        // The channel is given by id C0000001 here, and the output shows it by its name, general.
        assertEquals(0, run("-a", "getChannel", "--channel", "C0000001", "--autoCorrect"));
        assertTrue(out.startsWith("Information for channel general"), out);
        assertEquals(0, run("-a", "archiveChannel", "--channel", "dev2"));
        // Archiving an already archived channel fails the action (1), and --continue again turns
        // that into 0; unarchiving behaves the same.
        assertEquals(1, run("-a", "archiveChannel", "--channel", "dev2"));
        assertEquals(0, run("-a", "archiveChannel", "--channel", "dev2", "--continue"));
        assertEquals(0, run("-a", "unarchiveChannel", "--channel", "dev2"));
        assertEquals(1, run("-a", "unarchiveChannel", "--channel", "dev2"));
        assertEquals(0, run("-a", "deleteChannel", "--channel", "dev2"));
        // After deleteChannel the channel can no longer be found.
        assertEquals(1, run("-a", "getChannel", "--channel", "dev2"));
        assertTrue(err.contains("not found"));
    }

    @Test
    void channelListsAndHistory() throws Exception {
        run("-a", "createChannel", "--channel", "alpha");
        run("-a", "createChannel", "--channel", "secret", "--access", "private");
        run("-a", "createChannel", "--channel", "old");
        run("-a", "archiveChannel", "--channel", "old");
        assertEquals(0, run("-a", "getChannelList"));
        // By default private and archived channels are left out, so only general and alpha count.
        assertTrue(out.startsWith("2 channels in list") && !out.contains("secret") && !out.contains("old"), out);
        assertEquals(0, run("-a", "getChannelList", "--includePrivate", "--regex", "s.*"));
        assertTrue(out.startsWith("1 channels in list") && out.contains("secret"));
        String list = new File(dir, "c.csv").getPath();
        // The first call writes a header and two rows; the appended call, filtered by a.*, adds
        // only alpha, since general does not match, giving 4 lines.
        assertEquals(0, run("-a", "getChannelList", "--file", list, "--columns", "Name,Id"));
        assertEquals(0, run("-a", "getChannelList", "--file", list, "--columns", "Name,Id", "--regex", "a.*", "--append"));
        List<String> lines = Files.readAllLines(new File(list).toPath());
        assertEquals("\"Name\",\"Id\"", lines.get(0));
        assertTrue(lines.size() == 4 && lines.get(3).startsWith("\"alpha\",\"C"), lines.toString());
        assertEquals(0, run("-a", "getChannelList", "--includeArchived"));
        // With --includeArchived, old is listed too, making 3; --limit 1 cuts the list to one.
        assertTrue(out.startsWith("3 channels in list") && out.contains("\"old\""));
        assertEquals(0, run("-a", "getChannelList", "--includeArchived", "--limit", "1"));
        assertTrue(out.startsWith("1 channels in list"));

        for (String text : new String[] {"one", "two", "three"}) {
            run("-a", "sendMessage", "--channel", "alpha", "--text", text);
        }
        // The regex t.* matches two and three but not one, so 2 of the 3 messages are listed.
        assertEquals(0, run("-a", "getChannelHistoryList", "--channel", "alpha", "--regex", "t.*"));
        assertTrue(out.contains("2 entries in list") && out.contains("\"two\"") && !out.contains("\"one\""), out);
    }

    @Test
    void sendMessageTextFileSplitAndAsFile() throws Exception {
        File note = write("note.txt", " and <more>");
        // The file text is appended to --text, giving "Hello and <more>", which the history shows
        // HTML-escaped.
        assertEquals(0, run("-a", "sendMessage", "--channel", "general", "--text", "Hello", "--file", note.getPath()));
        assertTrue(out.startsWith("Message sent to general with id "));
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // An array of 30000 zero chars with each replaced by x gives a 30000-character line;
            // three such lines make the long file.
            lines.append(new String(new char[30000]).replace('\0', 'x')).append('\n');
        }
        File longFile = write("long.txt", lines.toString());
        // --autoSplit sends the long text as 3 messages, one per line; without it the text goes to
        // general as a file, listed as text/plain.
        assertEquals(0, run("-a", "sendMessage", "--channel", "general", "--file", longFile.getPath(), "--autoSplit"));
        assertTrue(out.startsWith("3 messages sent to general."));
        assertEquals(0, run("-a", "sendMessage", "--channel", "general", "--file", longFile.getPath()));
        assertTrue(out.startsWith("Message sent to general as a file"));
        assertEquals(0, run("-a", "getFileList", "--channel", "general"));
        assertTrue(out.startsWith("1 files in list") && out.contains("\"text/plain\""), out);
        assertEquals(0, run("-a", "getChannelHistoryList", "--channel", "general", "--limit", "10"));
        assertTrue(out.contains("Hello and &lt;more&gt;"), out);
        // sendMessage with neither --text nor --file is a parameter error (3).
        assertEquals(3, run("-a", "sendMessage", "--channel", "general"));
    }

    @Test
    void filesAddShareListRemove() throws Exception {
        File note = write("note.txt", "file body");
        run("-a", "createChannel", "--channel", "docs");
        assertEquals(0, run("-a", "addFile", "--file", note.getPath(), "--channel", "docs", "--text", "A note"));
        assertTrue(out.contains("File shared with channel docs"));
        // --fileName gives the upload a name other than the local file's, and shareFile later
        // finds it by that name.
        assertEquals(0, run("-a", "addFile", "--file", note.getPath(), "--fileName", "other.txt"));
        assertEquals(0, run("-a", "shareFile", "--name", "other.txt", "--channel", "general", "--text", "see"));
        assertEquals(0, run("-a", "getFileList"));
        assertTrue(out.startsWith("2 files in list") && out.contains("\"other.txt\""));
        assertEquals(0, run("-a", "getFileList", "--channel", "docs"));
        // Filtering by channel docs lists only note.txt; other.txt was shared to general.
        assertTrue(out.startsWith("1 files in list") && out.contains("\"note.txt\""));
        assertEquals(0, run("-a", "removeFile", "--name", "other.txt"));
        // A second removal of the same name fails the action (1); addFile with no file is a
        // parameter error (3).
        assertEquals(1, run("-a", "removeFile", "--name", "other.txt"));
        assertEquals(3, run("-a", "addFile"));
    }

    @Test
    void runActionsOverChannelsAndFiles() throws Exception {
        run("-a", "createChannel", "--channel", "dev");
        File note = write("note.txt", "body");
        run("-a", "addFile", "--file", note.getPath(), "--channel", "dev");
        // The input runs once per listed channel, with @channelId@ and @channel@ replaced by that
        // channel's id and name; general and dev give 2 successes, and dev's history then holds
        // "to dev".
        assertEquals(0, run("-a", "runFromChannelList", "--input", "--action sendMessage --channel @channelId@ --text \"to @channel@\""));
        assertTrue(out.contains("Message sent to C") && out.contains("2 action(s) were successful"), out);
        assertEquals(0, run("-a", "getChannelHistoryList", "--channel", "dev"));
        assertTrue(out.contains("to dev"));
        // Only one file exists, so removeFile runs once.
        assertEquals(0, run("-a", "runFromFileList", "--input", "--action removeFile --name @fileId@"));
        assertTrue(out.contains("1 action(s) were successful"));
        // Input text holding several lines runs one action per line, in order, so ops exists
        // before getChannel looks it up.
        assertEquals(0, run("-a", "run", "--input", "--action createChannel --channel ops\n--action getChannel --channel ops"));
        assertTrue(out.contains("Information for channel ops"));
    }
}
