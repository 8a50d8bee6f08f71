/*
 * Exercises the actions on the parts of an issue: comments, attachments, links, remote links, work
 * logs, watchers and votes. Each test starts from the same three issues, created by threeIssues in
 * a fixed order so that the keys are predictable. Each step pairs an action's command line with a
 * call on a helper of the client and checks the returned text or the exception thrown. Ids the
 * server assigns, starting at 10022 in several tests, are asserted directly. The runFrom steps are
 * checked through printed, which holds the substituted inner command lines.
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

/** Actions on the parts of issues, behind the licence check. */
class JiraIssuePartsTest extends BehindLicenceTest {
    /** Issues AAA-1 and AAA-2, and BBB-1. */
    JiraClient threeIssues() throws Exception {
        // The creates below rely on projects AAA and BBB being available once issues() has run.
        JiraClient c = issues();
        // Keys follow creation order within each project, giving AAA-1, AAA-2 and BBB-1.
        create("--project AAA --type Task --summary First");
        create("--project AAA --type Task --summary Second");
        create("--project BBB --type Task --summary Third");
        return c;
    }

    @Test
    void comments() throws Exception {
        threeIssues();
        // The test expects the first comment to get id 10022, so the second becomes 10023, as the
        // runFromCommentList check below assumes.
        assertEquals("Comment with id 10022 added to AAA-1.", run("-a addComment --issue AAA-1 --comment Hello --role Developers", p -> p.getCommentHelper().addComment()));
        run("-a addComment --issue AAA-1 --comment Private --group admins", p -> p.getCommentHelper().addComment());
        // An unknown project role is rejected with a message that names the role.
        assertEquals("Project role 'Nobody' could not be found.", assertThrows(CliClient.ClientException.class,
            () -> run("-a addComment --issue AAA-1 --comment Bad --role Nobody", p -> p.getCommentHelper().addComment())).getMessage());
        // The --columns option limits the output to two columns. Rows follow creation order, with
        // the role as the visibility of the first comment and the group as the visibility of the
        // second.
        String list = run("-a getCommentList --issue AAA-1 --columns \"Comment,Visibility\"", p -> p.getCommentHelper().getCommentList());
        assertTrue(list.startsWith("2 comments associated with issue AAA-1\n\"Comment\",\"Visibility\"\n\"Hello\",\"Developers\"\n\"Private\",\"admins\""), list);
        assertTrue(run("-a getComments --issue AAA-1", p -> p.getCommentHelper().getComments()).contains("visible to admins\nPrivate"));
        // Role and group are read with getStringOrNull, so both are null here. The comment keeps
        // its role visibility, as the next check shows.
        assertEquals("Comment 10022 updated for AAA-1.", run("-a updateComment --issue AAA-1 --id 10022 --comment Changed",
            p -> p.getCommentHelper().updateComment("AAA-1", p.getRequiredLong("id"), p.getStringOrNull("comment"), p.getStringOrNull("role"), p.getStringOrNull("group"))));
        String comment = run("-a getComment --issue AAA-1 --id 10022", p -> p.getCommentHelper().getComment("AAA-1", p.getRequiredLong("id")));
        assertTrue(comment.contains("Visibility type: role") && comment.contains("Comment: Changed"), comment);
        Path file = Files.createTempFile("comment", ".txt");
        Files.write(file, "From file".getBytes());
        // No --comment is given, so the new text comes from the file passed with --file and
        // replaces "Changed" with "From file".
        run("-a updateComment --issue AAA-1 --id 10022 --file " + file, p -> p.getCommentHelper().updateComment("AAA-1", p.getRequiredLong("id"),
            p.getStringOrNull("comment"), p.getStringOrNull("role"), p.getStringOrNull("group")));
        assertTrue(run("-a getComment --issue AAA-1 --id 10022", p -> p.getCommentHelper().getComment("AAA-1", p.getRequiredLong("id"))).contains("Comment: From file"));
        // The limit of 1 restricts the run to the first comment, so only 10022 is substituted and
        // 10023 never appears in printed.
        assertTrue(run("-a runFromCommentList --issue AAA-1 --limit 1 --input \"-a getClientInfo --name @commentId@\"",
            p -> p.getCommentHelper().runFromCommentList("AAA-1", p.getInteger("limit"), null)).contains("1 action(s) were successful"));
        assertTrue(printed.contains("--name 10022") && !printed.contains("--name 10023"), printed);
        assertEquals("Comment with id 10022 removed from AAA-1.", run("-a removeComment --issue AAA-1 --id 10022", p -> p.getCommentHelper().removeComment("AAA-1", p.getRequiredLong("id"))));
        // Reading a removed comment raises the more specific RemoteResourceNotFoundException
        // rather than the plain ClientException.
        assertThrows(CliClient.RemoteResourceNotFoundException.class, () -> run("-a getComment --issue AAA-1 --id 10022", p -> p.getCommentHelper().getComment("AAA-1", p.getRequiredLong("id"))));
    }

    @Test
    void attachments() throws Exception {
        threeIssues();
        Path dir = Files.createTempDirectory("attach");
        // File sizes are checked in the attachment list: "alpha" is 5 bytes and "beta" is 4 bytes.
        Files.write(dir.resolve("a.txt"), "alpha".getBytes());
        Files.write(dir.resolve("b.txt"), "beta".getBytes());
        assertEquals("Attachment 'a.txt' with id 10022 added to issue AAA-1.", run("-a addAttachment --issue AAA-1 --file " + dir.resolve("a.txt"),
            p -> p.getAttachmentHelper().addAttachment("AAA-1", p.getRequiredFileParameter(), p.getString("name"))));
        // Passing the directory adds every file in it, giving two attachments on AAA-2. The regex
        // is whatever --regex supplied, and none is given here.
        assertEquals("2 attachments added.", run("-a addAttachments --issue AAA-2 --file " + dir,
            p -> p.getAttachmentHelper().addAttachments("AAA-2", p.getRequiredFileParameter(), false, p.getRegexPattern())));
        // A missing file is reported with a message ending in its name.
        assertTrue(assertThrows(CliClient.ClientException.class, () -> run("-a addAttachment --issue AAA-1 --file " + dir.resolve("missing.txt"),
            p -> p.getAttachmentHelper().addAttachment("AAA-1", p.getRequiredFileParameter(), p.getString("name")))).getMessage().endsWith("missing.txt' not found."));
        String list = run("-a getAttachmentList --issue AAA-2", p -> p.getAttachmentHelper().getAttachmentList("AAA-2", p.getRegexPattern(), p.getString("dateFormat"), p.getInteger("outputFormat")));
        assertTrue(list.startsWith("2 attachments for issue: AAA-2") && list.contains("\"a.txt\",\"text/plain\",\"5\"") && list.contains("\"b.txt\",\"text/plain\",\"4\""), list);
        // Selects b.txt by --name and writes its content to the --file target, which is then read
        // back as "beta".
        run("-a getAttachment --issue AAA-2 --name b.txt --file " + dir.resolve("copy.txt"), p -> p.getAttachmentHelper().getAttachment("AAA-2"));
        assertEquals("beta", new String(Files.readAllBytes(dir.resolve("copy.txt"))));
        // Both attachments of AAA-2 are copied, so BBB-1 ends up with a.txt and b.txt.
        assertTrue(run("-a copyAttachments --issue AAA-2 --toIssue BBB-1", p -> p.getAttachmentHelper().copyAttachments("AAA-2", p.getRequiredString("toIssue"),
            p.getString("name"), p.getRegexPattern())).startsWith("2 attachments copied to BBB-1."));
        // Removal matches by name, and the count of 1 shows that only a.txt was removed from
        // AAA-2.
        assertEquals("1 attachments with name: 'a.txt' removed from issue AAA-2.", run("-a removeAttachment --issue AAA-2 --name a.txt", p -> p.getAttachmentHelper().removeAttachment("AAA-2")));
        // Passes the arguments directly: no regex, an empty date format and output format 1.
        assertTrue(run("-a getAttachmentList --issue AAA-2", p -> p.getAttachmentHelper().getAttachmentList("AAA-2", null, "", 1)).startsWith("1 attachments"));
        // BBB-1 still holds both copied files, so two actions run, one per attachment name.
        assertTrue(run("-a runFromAttachmentList --issue BBB-1 --input \"-a getClientInfo --name @attachment@\"", p -> p.getAttachmentHelper().runFromAttachmentList())
            .contains("2 action(s) were successful"));
        assertTrue(printed.contains("--name a.txt") && printed.contains("--name b.txt"), printed);
    }

    @Test
    void links() throws Exception {
        threeIssues();
        // The link name "blocks" is given in lower case but resolves to the type 'Blocks'.
        assertEquals("Issues AAA-1 and AAA-2 linked with type 'Blocks'.", run("-a linkIssue --issue AAA-1 --toIssue AAA-2 --link blocks",
            p -> p.getLinkHelper().linkIssue("AAA-1", p.getRequiredString("toIssue"), p.getRequiredString("link"))));
        run("-a linkIssue --issue AAA-1 --toIssue BBB-1 --link Relates", p -> p.getLinkHelper().linkIssue("AAA-1", p.getRequiredString("toIssue"), p.getRequiredString("link")));
        // An unknown link type makes the server reject the request with a RemoteRestException.
        assertThrows(CliClient.RemoteRestException.class, () -> run("-a linkIssue --issue AAA-1 --toIssue BBB-1 --link Owns",
            p -> p.getLinkHelper().linkIssue("AAA-1", p.getRequiredString("toIssue"), p.getRequiredString("link"))));
        // Each link type row lists the name, then the inward text, then the outward text.
        assertTrue(run("-a getLinkTypeList", p -> p.getLinkHelper().getLinkTypeList()).contains("\"Blocks\",\"is blocked by\",\"blocks\""));
        String list = run("-a getLinkList --issue AAA-1", p -> p.getLinkHelper().getLinkList("AAA-1", true, p.getJsapResult().getInt("limit"), null));
        assertTrue(list.startsWith("2 links for issue: AAA-1") && list.contains("\"AAA-1\",\"AAA-2\",\"Blocks\"") && list.contains("\"AAA-1\",\"BBB-1\",\"Relates\""), list);
        // Seen from AAA-2, the same link is listed as inward, with the "is blocked by" text.
        assertTrue(run("-a getLinkList --issue AAA-2", p -> p.getLinkHelper().getLinkList("AAA-2", true, 100, null)).contains("\"AAA-2\",\"AAA-1\",\"Blocks\",\"10006\",\"is blocked by\",\"inward\""));
        assertTrue(run("-a runFromLinkList --issue AAA-1 --input \"-a getClientInfo --name @toIssue@\"",
            p -> p.getLinkHelper().runFromLinkList("AAA-1", true, p.getInteger("limit"), null)).contains("2 action(s) were successful"));
        assertTrue(printed.contains("--name AAA-2") && printed.contains("--name BBB-1"), printed);
        // The delete also accepts the lower-case link name. The message has no trailing period.
        assertEquals("Link 'Blocks' deleted between AAA-1 and AAA-2", run("-a deleteLink --issue AAA-1 --toIssue AAA-2 --link blocks",
            p -> p.getLinkHelper().deleteLink("AAA-1", p.getRequiredString("toIssue"), p.getRequiredString("link"))));
        assertTrue(run("-a getLinkList --issue AAA-1", p -> p.getLinkHelper().getLinkList("AAA-1", true, 100, null)).startsWith("1 links"));
    }

    String addRemoteLink(String arguments) throws Exception {
        // Every value comes from the option line: the issue, the name, link, url, toIssue, the
        // optional reverse link and the target server. The final argument is null.
        return run("-a addRemoteLink " + arguments, p -> p.getRemoteLinkHelper().addRemoteLink(p.getRequiredString("issue"), p.getRequiredString("name", "link"),
            p.getString("link"), p.getString("url"), p.getString("toIssue"), p.getStringOrNull("reverseLink"), p.getTargetServerParameter(), null));
    }

    @Test
    void remoteLinks() throws Exception {
        threeIssues();
        assertEquals("Remote link added with id 10022.", addRemoteLink("--issue AAA-1 --name Home --url http://example.org"));
        addRemoteLink("--issue AAA-1 --name Wiki --url http://example.org/wiki");
        // The call is stored once so that the same listing runs before and after the removal.
        Call list = p -> p.getRemoteLinkHelper().getRemoteLinkList("AAA-1", p.getString("link"), p.getInteger("outputFormat"), p.getInteger("limit"), p.getRegexPattern(), p.getRegexPattern("regex2"));
        String links = run("-a getRemoteLinkList --issue AAA-1", list);
        assertTrue(links.startsWith("2 remote links for issue: AAA-1") && links.contains("\"Wiki\",\"http://example.org/wiki\""), links);
        assertTrue(run("-a runFromRemoteLinkList --issue AAA-1 --input \"-a getClientInfo --name @remoteLinkId@\"", p -> p.getRemoteLinkHelper().runFromRemoteLinkList("AAA-1",
            p.getString("link"), p.getInteger("limit"), p.getRegexPattern(), p.getRegexPattern("regex2"))).contains("2 action(s) were successful"));
        assertTrue(printed.contains("--name 10022") && printed.contains("--name 10023"), printed);
        assertEquals("Remote link 'Home' removed.", run("-a removeRemoteLink --issue AAA-1 --name Home", p -> p.getRemoteLinkHelper().removeRemoteLink("AAA-1", p.getRequiredString("name"))));
        assertTrue(run("-a getRemoteLinkList --issue AAA-1", list).startsWith("1 remote links"));
        // Home is gone after the removal above, so a second removal of the same name fails.
        assertThrows(CliClient.ClientException.class, () -> run("-a removeRemoteLink --issue AAA-1 --name Home", p -> p.getRemoteLinkHelper().removeRemoteLink("AAA-1", "Home")));
    }

    @Test
    void work() throws Exception {
        threeIssues();
        Call list = p -> p.getWorkHelper().getWorkList("AAA-1", p.getInteger("outputFormat"), p.getInteger("limit"), p.getRegexPattern());
        // The autoAdjust flag is true only when --autoAdjust is given, and it is not given here.
        assertEquals("Work log 10022 added for issue AAA-1.", run("-a addWork --issue AAA-1 --timeSpent 1h --comment Coding",
            p -> p.getWorkHelper().addWork("AAA-1", p.getString("estimate"), p.getJsapResult().userSpecified("autoAdjust"), false)));
        run("-a addWork --issue AAA-1 --timeSpent \"2h 30m\"", p -> p.getWorkHelper().addWork("AAA-1", p.getString("estimate"), false, false));
        // "soon" is not a time span, so the server rejects the request.
        assertThrows(CliClient.RemoteInvalidRequestException.class, () -> run("-a addWork --issue AAA-1 --timeSpent soon", p -> p.getWorkHelper().addWork("AAA-1", "", false, false)));
        String logs = run("-a getWorkList --issue AAA-1", list);
        // The time spent is listed both as text and in seconds: 1h is 3600, and 2h 30m is 2*3600 +
        // 30*60 = 9000.
        assertTrue(logs.startsWith("2 work logs in list.") && logs.contains("\"1h\",\"3600\"") && logs.contains("\"2h 30m\",\"9000\""), logs);
        assertEquals("Work log 10022 updated.", run("-a updateWork --issue AAA-1 --id 10022 --timeSpent 3h", p -> p.getWorkHelper().updateWork("AAA-1", p.getRequiredLong("id"), null, false, false)));
        // Removing 10023, the 2h 30m log, leaves only 10022, which now holds 3h, or 10800 seconds,
        // and keeps its comment "Coding".
        assertEquals("Work log 10023 removed.", run("-a removeWork --issue AAA-1 --id 10023", p -> p.getWorkHelper().removeWork("AAA-1", p.getRequiredLong("id"), "", false, false)));
        logs = run("-a getWorkList --issue AAA-1", list);
        assertTrue(logs.startsWith("1 work logs in list.") && logs.contains("\"3h\",\"10800\"") && logs.contains("\"Coding\""), logs);
    }

    @Test
    void watchersAndVotes() throws Exception {
        threeIssues();
        // The --userId value is a comma-separated list, so two watchers are added.
        assertEquals("2 watchers added to issue AAA-1", run("-a addWatchers --issue AAA-1 --userId developer,admin", p -> p.getVoteWatchHelper().addWatchers("AAA-1", p.getString("userId"))));
        assertEquals("Invalid users specified: nobody", assertThrows(CliClient.ClientException.class,
            () -> run("-a addWatchers --issue AAA-1 --userId nobody", p -> p.getVoteWatchHelper().addWatchers("AAA-1", p.getString("userId")))).getMessage());
        // The list shows admin before developer even though they were added in the other order.
        assertTrue(run("-a getWatcherList --issue AAA-1", p -> p.getVoteWatchHelper().getWatcherList("AAA-1")).startsWith("2 watchers for issue AAA-1\nadmin\ndeveloper"));
        assertEquals("1 watchers removed from issue AAA-1", run("-a removeWatchers --issue AAA-1 --userId admin", p -> p.getVoteWatchHelper().removeWatchers("AAA-1", p.getString("userId"))));
        assertTrue(run("-a getWatcherList --issue AAA-1", p -> p.getVoteWatchHelper().getWatcherList("AAA-1")).startsWith("1 watchers for issue AAA-1\ndeveloper"));
        // The default user of run is refused a vote, so voting is exercised below with a separate
        // client.
        assertTrue(assertThrows(CliClient.ClientException.class, () -> run("-a addVote --issue AAA-1", p -> p.getVoteWatchHelper().handleVote(true))).getMessage().startsWith("Voting not allowed."));
        // A second client signs in as developer. Each vote call is preceded by parsing a new
        // command line, because handleVote takes its issue from the parsed result.
        JiraClient developer = new JiraClient(new Base());
        developer.setJsapResult(developer.parseLine("-a addVote --issue AAA-1 --server " + server.getUrl() + " --user developer --password developer"));
        assertEquals("Vote added to AAA-1 for user 'developer'.", developer.getVoteWatchHelper().handleVote(true));
        assertTrue(run("-a getVoterList --issue AAA-1", p -> p.getVoteWatchHelper().getVoterList("AAA-1")).startsWith("1 voters for AAA-1\ndeveloper"));
        developer.setJsapResult(developer.parseLine("-a removeVote --issue AAA-1 --server " + server.getUrl() + " --user developer --password developer"));
        assertEquals("Vote removed from AAA-1 for user 'developer'.", developer.getVoteWatchHelper().handleVote(false));
        // After the vote is removed, the voter count returns to zero.
        assertTrue(run("-a getVoterList --issue AAA-1", p -> p.getVoteWatchHelper().getVoterList("AAA-1")).startsWith("0 voters"));
    }
}
