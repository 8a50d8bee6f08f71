/*
 * Drives the Trello command-line client in-process against a TrelloStandIn server, made before
 * each test and stopped after it, whose URL is published in the trello.server system property. run
 * appends --token with TOKEN, the token the server was built with; runWithoutToken passes
 * arguments unchanged, and both capture stdout and stderr into out and err. The tests build teams,
 * boards and members with earlier calls and then check lookups, regex-filtered lists, runFrom
 * actions and failure statuses: 0 success, 1 failed action, 2 a rejected token, 3 a missing
 * parameter.
 */
package com.galdalin.trello.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ellaria.stubs.TrelloStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrelloClientTest {
    /**
     * The same value goes to the server and onto every run call, so only it authenticates.
     */
    static final String TOKEN = "abcdef0123456789abcdef0123456789abcdef0123456789abcdef0123456789";
    TrelloStandIn standIn;
    String out;
    String err;

    @BeforeEach
    void start() throws Exception {
        standIn = new TrelloStandIn(0, TOKEN);
        System.setProperty("trello.server", standIn.getUrl());
    }

    @AfterEach
    void stop() {
        standIn.stop();
        System.clearProperty("trello.server");
    }

    /** Runs the client as main does, with the token, without exiting; returns the exit status. */
    int run(String... args) {
        List<String> list = new ArrayList<String>(Arrays.asList(args));
        list.add("--token");
        list.add(TOKEN);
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
            return new TrelloClient().doWork(args).value();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = outBytes.toString();
            err = errBytes.toString();
        }
    }

    @Test
    void helpClientInfoAndRenderRequest() {
        assertEquals(0, runWithoutToken("--help"));
        assertTrue(out.contains("  renderRequest - ") && out.contains("  addMembers - ") && out.contains("  runFromMemberList - "));
        assertEquals(0, runWithoutToken("-a", "getClientInfo"));
        assertTrue(out.startsWith("trello client"));
        // renderRequest needs no --token here because key and token go in the request parameters.
        assertEquals(0, runWithoutToken("-a", "renderRequest", "--request", "/members/me", "--requestParameters", "key=k&token=" + TOKEN));
        assertTrue(out.contains("\"username\":\"standin\""), out);
        // getBoardList without a token is a missing parameter (3).
        assertEquals(3, runWithoutToken("-a", "getBoardList"));
    }

    @Test
    void teams() {
        assertEquals(0, run("-a", "addTeam", "--name", "eng", "--description", "Engineering", "--displayName", "Engineering Team", "--url", "http://eng"));
        assertEquals(0, run("-a", "addTeam", "--name", "ops"));
        // A team can be looked up by its display name as well as by its name.
        assertEquals(0, run("-a", "getTeam", "--team", "Engineering Team"));
        assertTrue(out.contains("Description: Engineering") && out.contains("URL: http://eng"), out);
        // The regex must match the whole name, so e.* keeps eng and drops ops.
        assertEquals(0, run("-a", "getTeamList", "--regex", "e.*"));
        assertTrue(out.startsWith("1 teams in list") && out.contains("\"eng\""), out);
        // One getTeam per team, with @teamId@ replaced by each team's id; two teams give 2
        // successes.
        assertEquals(0, run("-a", "runFromTeamList", "--input", "--action getTeam --team @teamId@"));
        assertTrue(out.contains("2 action(s) were successful"));
        assertEquals(0, run("-a", "removeTeam", "--team", "ops"));
        assertEquals(1, run("-a", "removeTeam", "--team", "ops"));
        assertTrue(err.contains("Team not found with name 'ops'"));
        // With --continue a team that cannot be found is reported with "Ignore." and the status is
        // 0.
        assertEquals(0, run("-a", "removeTeam", "--team", "ops", "--continue"));
        assertTrue(out.contains("Ignore."));
    }

    @Test
    void boards() {
        run("-a", "addTeam", "--name", "eng");
        assertEquals(0, run("-a", "addBoard", "--name", "Roadmap", "--visibility", "team", "--team", "eng", "--description", "Plans"));
        assertEquals(0, run("-a", "addBoard", "--name", "Scratch", "--visibility", "public"));
        assertEquals(0, run("-a", "getBoard", "--board", "Roadmap"));
        assertTrue(out.contains("Description: Plans") && out.contains("Visibility: team"), out);
        assertEquals(0, run("-a", "copyBoard", "--board", "Roadmap", "--name", "Roadmap 2"));
        assertTrue(out.contains("based on 'Roadmap'"));
        // Road.* matches Roadmap and its copy, Roadmap 2.
        assertEquals(0, run("-a", "getBoardList", "--regex", "Road.*"));
        assertTrue(out.startsWith("2 boards in list"), out);
        // --limit 2 caps the number of boards the input runs for.
        assertEquals(0, run("-a", "runFromBoardList", "--input", "--action getBoard --board @boardId@", "--limit", "2"));
        assertTrue(out.contains("2 action(s) were successful"));
        assertEquals(0, run("-a", "removeBoard", "--board", "Roadmap 2"));
        assertEquals(0, run("-a", "getBoardList"));
        assertTrue(out.startsWith("2 boards in list"));
    }

    @Test
    void members() {
        run("-a", "addTeam", "--name", "eng");
        run("-a", "addBoard", "--name", "Roadmap");
        // Members given as address:Full Name pairs separated by commas; each is invited by address
        // under that name.
        assertEquals(0, run("-a", "addMembers", "--board", "Roadmap", "--members", "ann@example.com:Ann Lee,bob@example.com:Bob Ray"));
        assertTrue(out.contains("2 members added to board 'Roadmap'"));
        assertEquals(0, run("-a", "getMember", "--name", "ann@example.com"));
        assertTrue(out.contains("Name: Ann Lee"));
        // Takes the word after "Id: " in the getMember output; (?s) lets .* cross line breaks.
        String annId = out.replaceAll("(?s).*Id: (\\w+).*", "$1");
        assertEquals(0, run("-a", "getMember", "--name", "standin"));
        assertEquals(0, run("-a", "addMembers", "--team", "eng", "--members", annId + ",bob@example.com", "--type", "admin"));
        // Adding a member who already belongs is reported as "is already a member" and still
        // returns 0.
        assertEquals(0, run("-a", "addMembers", "--team", "eng", "--members", annId, "--type", "admin"));
        assertTrue(out.contains("is already a member"), out);
        assertEquals(0, run("-a", "getMemberList", "--team", "eng"));
        assertTrue(out.startsWith("3 members in list") && out.contains("\"ann@example.com\",\"admin\""), out);
        // .*Ray selects only Bob Ray, so getMember runs once.
        assertEquals(0, run("-a", "runFromMemberList", "--board", "Roadmap", "--regex", ".*Ray", "--input", "--action getMember --name @memberId@"));
        assertTrue(out.contains("Name: Bob Ray") && out.contains("1 action(s) were successful"), out);
        assertEquals(0, run("-a", "removeMembers", "--board", "Roadmap", "--members", "bob@example.com"));
        assertEquals(1, run("-a", "removeMembers", "--board", "Roadmap", "--members", "bob@example.com"));
        assertEquals(0, run("-a", "removeMembers", "--board", "Roadmap", "--members", "bob@example.com", "--continue"));
        // This removal fails with "Not enough admins"; out and err are both checked because the
        // message's stream is not fixed by the test.
        assertEquals(1, run("-a", "removeMembers", "--board", "Roadmap", "--members", "standin@example.com"));
        assertTrue((out + err).contains("Not enough admins"), out + err);
        // observer is not a valid type for a team, so the call fails with status 1 and lists the
        // valid types.
        assertEquals(1, run("-a", "addMembers", "--team", "eng", "--members", annId, "--type", "observer"));
        assertTrue(err.contains("Invalid type 'observer'"));
    }

    @Test
    void unknownNamesAndMissingParameters() {
        assertEquals(1, run("-a", "getBoard", "--board", "Nothing"));
        assertTrue(err.contains("Board not found with name 'Nothing'"));
        assertEquals(1, run("-a", "getTeam", "--team", "nothing"));
        assertEquals(3, run("-a", "getBoard"));
        assertEquals(3, run("-a", "addMembers", "--members", "x"));
        // A token the server does not accept is reported as "invalid token" with status 2.
        assertEquals(2, runWithoutToken("-a", "getBoardList", "--token", "ffff"));
        assertTrue(err.contains("invalid token"));
    }
}
