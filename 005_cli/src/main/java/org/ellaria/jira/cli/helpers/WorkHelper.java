package org.ellaria.jira.cli.helpers;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteUser;
import org.ellaria.jira.cli.objects.RemoteVisibility;
import org.ellaria.jira.cli.objects.RemoteWork;

/**
 * Command handlers for issue work logs. Arguments come from the parent client.
 */
public class WorkHelper extends JiraHelper
{
    //  WorkHelper
    //--------------------------------------------------------------------------

    /**  Initialise the helper object.
    *
    *  @param  client           The JiraClient object.
    */
    public WorkHelper(JiraClient client)
    {
        super(client);
    }


    //  addWork
    //--------------------------------------------------------------------------

    /**  Add work log entry to an issue.
    *
    *  <p>Arguments are taken from the parent client object.
    *
    *  @return                  Results of the operation to display to stdout.
    *  @throws ClientException  Error in arguments or command execution.
    *  @throws RemoteRestException REST access error.
    */
    public String addWork()
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        //  Get and check arguments.
        //
        String  issue         = client.getRequiredString("issue");
        // The author defaults to the client's own user when userId is not given.
        String  user          = client.getString("userId", client.getUser());
        String  date          = client.getStringOrNull("date");
        String  timeSpent     = client.getRequiredString("timeSpent");
        String  comment       = client.getString("comment");
        String  estimate      = client.getString("estimate");
        // True only when autoAdjust was given on the command line. Its value is not read.
        boolean autoAdjust    = client.getJsapResult().userSpecified("autoAdjust");
        String  role          = client.getString("role");
        String  group         = client.getString("group");

        //  Add the work log entry.
        //
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        // For adding, a blank comment counts as no comment. updateWork tests only for null, so
        // there a blank comment is still sent.
        boolean commentSpecified = StringUtils.isNotBlank(comment);
        boolean roleSpecified = StringUtils.isNotBlank(role);
        // Role takes precedence: a group is ignored whenever a role is given.
        boolean groupSpecified = !roleSpecified && StringUtils.isNotBlank(group);

        if (roleSpecified)
        {
            // The result is not used. The lookup runs before anything is sent, so any error it
            // raises stops the command before a work log is written.
            client.getProjectRoleHelper().getProjectRole(remoteIssue.getProjectKey(), role);
        }

        // Visibility is restricted only when a role or group is given, for example ("role", role).
        // Otherwise it stays unset.
        RemoteVisibility remoteVisibility = roleSpecified || groupSpecified ?
          new RemoteVisibility(roleSpecified ? "role" : "group", roleSpecified ? role : group) : null;

        RemoteWork work = new RemoteWork();

        work.setTimeSpent(timeSpent);

        if (commentSpecified)
            work.setComment(comment);

        if (remoteVisibility != null)
            work.setVisibility(remoteVisibility);

        work.setAuthor(new RemoteUser(user));
        work.setStartDate(date, client.getDateFormatHelper());

        // The returned entry replaces the local one, so the message shows the id the server
        // assigned.
        work = client.getRemoteHelper().addWork(
            remoteIssue.getKey(), work, autoAdjust, estimate);

        return "Work log " + work.getId() + " added for issue "
            + remoteIssue.getKey() + ".";
    }


    //  updateWork
    //--------------------------------------------------------------------------

    /**  Update a work log entry.
    *
    *  <p>Arguments are taken from the parent client object.
    *
    *  @return                  Results of the operation to display to stdout.
    *  @throws ClientException  Error in arguments or command execution.
    *  @throws RemoteRestException REST access error.
    */
    public String updateWork()
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        //  Get and check arguments.
        //
        String  issue         = client.getRequiredString("issue");
        // The id must parse as a long before it is turned back into a string for the remote call.
        String  id            = Long.toString(client.getRequiredLong("id"));
        // A null value here means "keep the existing value". Only the options that were given
        // overwrite fields of the fetched entry.
        String  user          = client.getStringOrNull("userId");
        String  date          = client.getStringOrNull("date");
        String  timeSpent     = client.getStringOrNull("timeSpent");
        String  comment       = client.getStringOrNull("comment");
        String  estimate      = client.getStringOrNull("estimate");
        boolean autoAdjust    = client.getJsapResult().userSpecified("autoAdjust");
        String  role          = client.getString("role");
        String  group         = client.getString("group");

        //  Update the work log entry.
        //
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        // The existing entry is fetched first and then overlaid, so fields not given are sent back
        // unchanged.
        RemoteWork work = client.getRemoteHelper().getWork(remoteIssue.getKey(), id);
        boolean commentSpecified = (comment != null);
        boolean roleSpecified = StringUtils.isNotBlank(role);
        boolean groupSpecified = !roleSpecified && StringUtils.isNotBlank(group);

        RemoteVisibility remoteVisibility = roleSpecified || groupSpecified ?
            new RemoteVisibility(roleSpecified ? "role" : "group", roleSpecified ? role : group) : null;

        // The role check still runs before updateWork, so any error it raises leaves the entry
        // untouched.
        if (roleSpecified)
        {
            client.getProjectRoleHelper().getProjectRole(remoteIssue.getProjectKey(), role);
        }

        if (timeSpent != null)
            work.setTimeSpent(timeSpent);

        if (commentSpecified)
            work.setComment(comment);

        if (remoteVisibility != null)
            work.setVisibility(remoteVisibility);

        if (user != null)
            work.setAuthor(new RemoteUser(user));

        if (date != null)
            work.setStartDate(date, client.getDateFormatHelper());

        // The last argument tells the remote call whether time spent was changed.
        client.getRemoteHelper().updateWork(remoteIssue.getKey(), id,
            work, autoAdjust, estimate, (timeSpent != null));

        return "Work log " + work.getId() + " updated.";
    }


    //  removeWork
    //--------------------------------------------------------------------------

    /**  Remove a work log entry from an issue.
    *
    *  <p>Arguments are taken from the parent client object.
    *
    *  @return                  Results of the operation to display to stdout.
    *  @throws ClientException  Error in arguments or command execution.
    *  @throws RemoteRestException REST access error.
    */
    public String removeWork()
        throws CliClient.ClientException,
               CliClient.RemoteRestException
    {
        //  Get and check arguments.
        //
        String  issue         = client.getRequiredString("issue");
        // Removal uses the upper-cased argument directly, with no issue lookup. The message
        // repeats the requested id.
        Long    id            = client.getRequiredLong("id");
        String  estimate      = client.getString("estimate");
        boolean autoAdjust    = client.getJsapResult().userSpecified("autoAdjust");

        //  Remove the work log entry.
        //
        client.getRemoteHelper().removeWork(
            issue.toUpperCase(), Long.toString(id), autoAdjust, estimate);

        return "Work log " + id + " removed.";
    }


    //  getWorkList
    //--------------------------------------------------------------------------

    /**  Get the list of work logs on an issue.
    *
    *  <p>Arguments are taken from the parent client object.
    *
    *  @return                  Results of the operation to display to stdout.
    *  @throws ClientException  Error in arguments or command execution.
    *  @throws RemoteRestException REST access error.
    */
    public String getWorkList()
        throws CliClient.ClientException,
               NumberFormatException,
               CliClient.RemoteRestException
    {
        //  Get and check arguments.
        //
        String          issue             = client.getRequiredString("issue");
        int             outputFormat      = client.getInteger("outputFormat");

        RemoteIssue     remoteIssue       = client.getIssueHelper().getIssueSimple(issue);

        //  Get the work logs.
        //
        List<RemoteWork> workList = client.getRemoteHelper().getWorkList(
            remoteIssue.getKey(), Integer.MAX_VALUE, null);

        //  Write the results.
        //
        StringBuilder sb = new StringBuilder();

        // Unlike the watcher and voter lists, the CSV header is written for every format. Only the
        // leading Issue column depends on outputFormat being above 1.
        if (!client.isExistingFileWithAppend())
        {
            if (outputFormat > 1)
                sb.append("\"Issue\",");

            RemoteWork.appendCsvHeader(sb);

            sb.append("\n");
        }

        for (RemoteWork workLog : workList)
        {
            if (outputFormat > 1)
            {
                // Adds the quoted key plus a comma, matching the Issue header column.
                CliUtils.appendDoubleQuoteStringWithComma(sb, remoteIssue.getKey());
            }

            workLog.appendCsv(sb, client.getDateFormatHelper());

            sb.append("\n");
        }

        String status = workList.size() + " work logs in list." ;
        return client.standardFinishNew(status, workList.size() > 0, sb);
    }

}
