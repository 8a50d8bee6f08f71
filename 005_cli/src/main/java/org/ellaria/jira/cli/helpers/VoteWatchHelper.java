package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteUser;

/**
 * Command handlers for issue watchers and votes. Arguments come from the parent client, and
 * results are returned as text for stdout.
 */
public class VoteWatchHelper extends JiraHelper
{
    //  VoteWatchHelper
    //--------------------------------------------------------------------------

    /**  Initialise the helper object.
    *
    *  @param  client           The JiraClient object.
    */
    public VoteWatchHelper(JiraClient client)
    {
        super(client);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Watchers
    ///////////////////////////////////////////////////////////////////////////

    //  addWatchers
    //--------------------------------------------------------------------------

    /**  Add watchers to an issue.
    *
    *  <p>Arguments are taken from the parent client object.
    *
    *  @return                  Results of the operation to display to stdout.
    *  @throws ClientException  Error in arguments or command execution.
    *  @throws RemoteRestException REST access error.
    */
    public String addWatchers()
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        String issue = client.getRequiredString("issue");

        // The issue is looked up first, and its returned key is used for every later call instead
        // of the raw argument.
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);

        String userId = client.getString("userId");

        // userId may hold several comma-separated users, with single quotes allowed around a
        // value.
        List<String> userIdList = CsvUtilities.csvDataAsListWithSingleQuote(userId);

        // The validated list replaces the parsed one, so the loop and the reported count both use
        // the validated list.
        userIdList = client.getUserHelper().validateUserList(userIdList);

        // Watchers are added one call at a time. If a call throws, the loop stops, watchers
        // already added stay on the issue, and no count is returned.
        for (String userId2 : userIdList)
            client.getRemoteHelper().addWatcher(remoteIssue.getKey(), userId2);

        return userIdList.size()
          + " watchers added to issue "
          + remoteIssue.getKey();
    }


    //  removeWatchers
    //--------------------------------------------------------------------------

    /**  Remove watchers from an issue.
    *
    *  <p>Arguments are taken from the parent client object.
    *
    *  @return                  Results of the operation to display to stdout.
    *  @throws ClientException  Error in arguments or command execution.
    *  @throws RemoteRestException REST access error.
    */
    public String removeWatchers()
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        String issue = client.getRequiredString("issue");

        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);

        String userId = client.getString("userId");

        // Parsed and validated the same way as in addWatchers, so both commands accept the same
        // userId forms.
        List<String> userIdList = CsvUtilities.csvDataAsListWithSingleQuote(userId);

        userIdList = client.getUserHelper().validateUserList(userIdList);

        for (String userId2 : userIdList)
            client.getRemoteHelper().removeWatcher(remoteIssue.getKey(), userId2);

        return userIdList.size()
          + " watchers removed from issue "
          + remoteIssue.getKey();
    }


    //  getWatcherList
    //--------------------------------------------------------------------------

    /**  Get the list of issue watchers.
    *
    *  <p>Arguments are taken from the parent client object.
    *
    *  @return                  Results of the operation to display to stdout.
    *  @throws ClientException  Error in arguments or command execution.
    *  @throws RemoteRestException REST access error.
    */
    public String getWatcherList()
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        //  Get and check arguments.
        //
        String issue       = client.getRequiredString("issue");

        //  Get the user list.
        //
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        List<RemoteUser> list = client.getRemoteHelper().getWatcherList(remoteIssue.getKey());

        //  Write the results.
        //
        StringBuilder sb = new StringBuilder();
        // Output formats: 1 or lower gives plain user ids, one per line. 2 gives quoted CSV with
        // issue and watcher columns. 3 or higher also adds the partial user columns.
        int outputFormat = client.getInteger("outputFormat");

        if (outputFormat > 1)
        {
            // The header is left out when appending to an existing file, so that file keeps a
            // single header row.
            if (!client.isExistingFileWithAppend())
            {
                sb.append(
                    "\"Issue\"," +
                    "\"Watcher\"");

                if (outputFormat > 2)
                {
                    // This comma joins the fixed columns to the partial user header. The same
                    // pattern is repeated for each row below, so header and rows stay aligned.
                    sb.append(",");
                    RemoteUser.appendPartialCsvHeader(sb);
                }

                sb.append("\n");
            }
        }

        for (RemoteUser user : list)
        {
            if (outputFormat > 1)
            {
                sb.append(CliUtils.doubleQuoteString(remoteIssue.getKey()));
                sb.append(",");
                sb.append(CliUtils.doubleQuoteString(user.getUserId()));

                if (outputFormat > 2)
                {
                    sb.append(",");
                    user.appendPartialCsv(sb);
                }
            }
            else
            {
                sb.append(user.getUserId());
            }

            sb.append("\n");
        }

        // The second argument is true only when at least one watcher was found.
        return client.standardFinishNew(list.size() + " watchers for issue " + remoteIssue.getKey(),
            list.size() > 0, sb);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Votes
    ///////////////////////////////////////////////////////////////////////////

    //  handleVote
    //--------------------------------------------------------------------------

    /**  Handle adding or removing a vote on an issue.
     *
     *  <p>Arguments are taken from the parent client object.
     *
     *  @param add            True to add, false to remove.
     *  @return                  Results of the operation to display to stdout.
     *  @throws ClientException  Error in arguments or command execution.
     *  @throws RemoteRestException REST access error.
     */
    public String handleVote(boolean add)
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        //  Get and check arguments.
        //
        String issue = client.getRequiredString("issue").toUpperCase();
        String user = client.getUser();

        // Resolves the current user to an id so it can be compared with the reporter and voter ids
        // below.
        user = client.getUserHelper().getUserId(user, false, false, true);

        // Check to see if the user is the reporter
        String reporter = client.getFieldHelper().getFieldValue(issue, "reporter", null);
        // The reporter may not vote. This is checked before any voter lookup or vote call.
        if (reporter != null && reporter.equals(user))
            throw new CliClient.ClientException("Voting not allowed for issue reporter.");

        List<RemoteUser> voters = client.getRemoteHelper().getVoterList(issue);
        List<String> userList = new ArrayList<String>();
        // Voters are reduced to ids so that contains() compares against the resolved user id.
        for (RemoteUser u : voters)
            userList.add(u.getUserId());

        String response;
        // Check to see if the user has already voted
        if (add && userList.contains(user))
            response = user + " has already voted for issue " + issue;
        else if (!add && !userList.contains(user))
            response = user + " has not voted for issue " + issue;
        else
        {
            // Reached only when adding for a user who has not voted, or removing for a user who
            // has.
            client.getRemoteHelper().handleVote(issue, add);
            response = "Vote " + (add ? "added to " : "removed from ") + issue + " for user '" + user + "'.";
        }

        return response;
    }

    //  getVoterList
    //--------------------------------------------------------------------------

    /**  Get the list of issue voters.
   *
   *  <p>Arguments are taken from the parent client object.
   *
   *  @return                  Results of the operation to display to stdout.
   *  @throws ClientException  Error in arguments or command execution.
   *  @throws RemoteRestException REST access error.
   */
    public String getVoterList()
    throws CliClient.ClientException,
           CliClient.RemoteRestException
    {
        //  Get and check arguments.
        //
        String issue       = client.getRequiredString("issue");

        //  Get the user list.
        //
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        List<RemoteUser> list = client.getRemoteHelper().getVoterList(remoteIssue.getKey());

        //  Write the results.
        //
        StringBuilder sb = new StringBuilder();
        int outputFormat = client.getInteger("outputFormat");

        // Same format levels and append rule as getWatcherList, with a Voter column instead of
        // Watcher.
        if (outputFormat > 1)
        {
            if (!client.isExistingFileWithAppend())
            {
                sb.append(
                    "\"Issue\"," +
                    "\"Voter\"");

                if (outputFormat > 2)
                {
                    sb.append(",");
                    RemoteUser.appendPartialCsvHeader(sb);
                }

                sb.append("\n");
            }
        }

        for (RemoteUser user : list)
        {
            if (outputFormat > 1)
            {
                sb.append(CliUtils.doubleQuoteString(remoteIssue.getKey()));
                sb.append(",");
                sb.append(CliUtils.doubleQuoteString(user.getUserId()));

                if (outputFormat > 2)
                {
                    sb.append(",");
                    user.appendPartialCsv(sb);
                }
            }
            else
            {
                sb.append(user.getUserId());
            }

            sb.append("\n");
        }

        return client.standardFinishNew(list.size()
          + " voters for " + remoteIssue.getKey(), list.size() > 0, sb);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Supporting
    ///////////////////////////////////////////////////////////////////////////

    //  getSimpleWatcherList
    //--------------------------------------------------------------------------

    /** Get a simplified list of watchers for a JIRA issue.
    *
    *  @param key               The JIRA issue key.
    *  @return                  Simplified watcher list.
    *  @throws ClientException  A command error, including issue not found.
    *  @throws RemoteRestException Watcher list extraction error.
    */
    public List<String> getSimpleWatcherList(String key)
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        // Returns user ids only, in the order the remote call returns them. An issue with no
        // watchers gives an empty list.
        List<String> watchers = new ArrayList<String>();
        List<RemoteUser> remoteWatchers = client.getRemoteHelper().getWatcherList(key);

        for (RemoteUser remoteWatcher : remoteWatchers)
            watchers.add(remoteWatcher.getUserId());

        return watchers;
    }


    //  getSimpleVoterList
    //--------------------------------------------------------------------------

    /** Get a simplified list of issue voters.
    *
    *  @param key               The JIRA issue key.
    *  @return                  Simplified voter list.
    *  @throws ClientException  A command error, including issue not found.
    *  @throws RemoteRestException Voter list extraction error.
    */
    public List<String> getSimpleVoterList(String key)
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        // Returns user ids only. An issue with no voters gives an empty list.
        List<String> voters = new ArrayList<String>();
        List<RemoteUser> remoteVoters = client.getRemoteHelper().getVoterList(key);

        for (RemoteUser remoteVoter : remoteVoters)
            voters.add(remoteVoter.getUserId());

        return voters;
    }


    //  copyWatchers
    //--------------------------------------------------------------------------

    /**  Copy the watchers.
   *
   *  @param summary           The summary object to increment the counts on.
   *  @param srcIssue          The source issue.
   *  @param destIssue         The destination issue.
   *  @param verbose           True to return blank message if nothing copied.
   *  @param copyFailuresAsExceptions True to throw an exception if any watcher failed to copy, false to just report it
   *  @return                  Message with the watcher copy counts.
   *  @throws ClientException  Error in command execution.
   *  @throws RemoteRestException REST access error.
   */
    public String copyWatchers(
        CopyResult            summary,
        RemoteIssue srcIssue,
        RemoteIssue destIssue,
        boolean               verbose,
        boolean               copyFailuresAsExceptions)
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        // Watchers are read from the source issue and added to the destination one by one.
        List<RemoteUser> watcherList = client.getRemoteHelper().getWatcherList(srcIssue.getKey());
        // counts covers this destination only. summary is owned by the caller and accumulates
        // across calls, so both are incremented together.
        CopyResult counts = new CopyResult(destIssue);

        for (RemoteUser watcher : watcherList)
        {
            try
            {
                // Only a ClientException is caught, so one failing watcher does not stop the rest.
                // A RemoteRestException ends the copy, and earlier watchers remain copied.
                client.getRemoteHelper().addWatcher(destIssue.getKey(), watcher.getUserId());
                counts.incrementSuccessCount(CopyResult.KEY.WATCHERS);
                summary.incrementSuccessCount(CopyResult.KEY.WATCHERS);
            }
            catch (CliClient.ClientException e)
            {
                // The failure is printed at once, so the reason is reported even when the final
                // message only carries counts.
                client.getOut().println("Watcher '" + watcher.getUserId() + "' not copied. Error: " + e.getMessage());
                counts.incrementFailedCount(CopyResult.KEY.WATCHERS);
                summary.incrementFailedCount(CopyResult.KEY.WATCHERS);
            }
        }

        String msg = counts.getSuccessMessage(CopyResult.KEY.WATCHERS, verbose);
        // The exception is raised only after every watcher was attempted, so successful copies are
        // kept and already counted in summary.
        if (counts.hasFailed(CopyResult.KEY.WATCHERS))
        {
            msg += counts.getFailedMessage(CopyResult.KEY.WATCHERS);

            if (copyFailuresAsExceptions)
                throw new CliClient.ClientException(msg);
        }

        return msg;
    }

}
