package org.ellaria.jira.cli.helpers;

import java.rmi.RemoteException;
import java.util.Calendar;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.soap.jira.RemoteIssue;
import org.ellaria.common.soap.jira.RemotePermissionException;
import org.ellaria.common.soap.jira.RemoteValidationException;
import org.ellaria.common.soap.jira.RemoteWorklog;
import org.ellaria.jira.cli.JiraClient;

/**
 * Used to handle all work log operations, as per the SOAP web service. This class requires an initialized JiraClient
 * to perform most of its actions.
 */
public class SoapWorkHelper extends WorkflowHelper {

	public SoapWorkHelper(final JiraClient client) {
		super(client);
	}

	/**
	 * Adds a work log for an issue key. Checks the JSAP result, and simply returns the updated message.
	 *
	 * @return a message if the call was successful
	 * @throws CliClient.ClientException a client exception
	 * @throws RemoteException         if there is an error with the SOAP webservice
	 * @throws AbstractRemoteClient.RemoteRestException if there is an error with the REST service when checking issue
	 */
	public String addWork() throws CliClient.ClientException, RemoteException,
			AbstractRemoteClient.RemoteRestException {
		// The issue is fetched first, and its returned key (not the raw argument) is what the work
		// log is added to and what appears in the message.
		RemoteIssue rIssue = client.getIssueHelper().getRemoteIssue(client.getRequiredString("issue"));
		String issue = rIssue.getKey();
		// userId falls back to user. It is only used in the returned message and is not sent with
		// the work log.
		String user = client.getString("userId", client.getString("user"));

		Calendar date;
		// A date is parsed only when the user gave one, using dateFormat. Otherwise the start is
		// the current time.
		if (client.getJsapResult().userSpecified("date")) {
			date = CliUtils.getCalendar(client.getRequiredString("date"), client.getString("dateFormat"));
		} else {
			// default to current date
			date = Calendar.getInstance();
		}

		RemoteWorklog work = new RemoteWorklog();
		work.setComment(client.getString("comment"));
		work.setStartDate(date);
		work.setTimeSpent(client.getRequiredString("timeSpent"));

		String role = client.getString("role");
		String group = client.getString("group");
		// Role takes precedence over group when both are given, so at most one visibility level is
		// set on the new work log.
		if (!role.equals("")) {
			work.setRoleLevelId(Long.toString(client.getProjectRoleHelper().getProjectRoleId(role)));
		} else if (!group.equals("")) {
			work.setGroupLevel(group);
		}

		RemoteWorklog rWorklog = null;
		// autoAdjust wins over estimate. Without it, an empty estimate keeps the remaining
		// estimate and any other value replaces it. updateWork and removeWork follow the same
		// order.
		if (client.getJsapResult().userSpecified("autoAdjust")) {
			rWorklog = client.getSoapService().addWorklogAndAutoAdjustRemainingEstimate(client.getToken(), issue, work);
		} else {
			String remains = client.getString("estimate");
			if (remains.equals("")) {
				rWorklog = client.getSoapService().addWorklogAndRetainRemainingEstimate(client.getToken(), issue, work);
			} else {
				rWorklog = client.getSoapService().addWorklogWithNewRemainingEstimate(client.getToken(), issue, work, remains);
			}
		}

		return "Work log " + rWorklog.getId() + " added for issue " + issue + " for user " + user + ".";
	}

	/**
	 * Uses the ID and the comment or time spent to update the work log. Checks the JSAP result, and simply
	 * returns the updated message. Values that are not specified are taken from the existing work log.
	 *
	 * @return a message if the call was successful
	 * @throws CliClient.ClientException a client exception
	 * @throws RemoteException     if there is an error with the SOAP webservice
	 * @throws AbstractRemoteClient.RemoteRestException if there is an error with the REST service when checking issue
	 */
	public String updateWork() throws CliClient.ClientException, RemoteException,
			AbstractRemoteClient.RemoteRestException {
		client.verifyRequired("id");
		// Fails with RemoteException when the id is not among this issue's work logs.
		RemoteWorklog existing = getRemoteWorklog(client.getLong("id"), client.getRequiredString("issue"));

		// A new work log is built, and each value the user did not specify is copied from the
		// existing one. This keeps the update from blanking those fields. Time spent is rebuilt
		// from seconds with integer division, so 5430 seconds becomes "90m".
		RemoteWorklog work = new RemoteWorklog();
		work.setComment((!client.getJsapResult().userSpecified("comment")) ? existing.getComment() : client.getString("comment"));

		if (client.getJsapResult().userSpecified("date")) {
			Calendar date = CliUtils.getCalendar(client.getString("date"), client.getString("dateFormat"));
			work.setStartDate(date);
		} else {
			work.setStartDate(existing.getStartDate());
		}

		// use 'm' for "minutes"
		work.setTimeSpent((!client.getJsapResult().userSpecified("timeSpent")) ? Long.toString(existing.getTimeSpentInSeconds() / 60) + "m" : client.getString("timeSpent"));

		String role = client.getString("role");
		String group = client.getString("group");
		// Visibility rule: an explicit role, then an explicit group, else the existing role level
		// when it is not null or "", else the existing group level.
		if (!role.equals("")) {
			work.setRoleLevelId(Long.toString(client.getProjectRoleHelper().getProjectRoleId(role)));
		} else if (!group.equals("")) {
			work.setGroupLevel(group);
		} else {
			// keep the existing visibility
			if (existing.getRoleLevelId() != null && !"".equals(existing.getRoleLevelId())) {
				work.setRoleLevelId(existing.getRoleLevelId());
			} else {
				work.setGroupLevel(existing.getGroupLevel());
			}
		}

		// The id must be carried over so the service updates the existing entry rather than a
		// blank one.
		work.setId(existing.getId());

		if (client.getJsapResult().userSpecified("autoAdjust")) {
			client.getSoapService().updateWorklogAndAutoAdjustRemainingEstimate(client.getToken(), work);
		} else {
			String remains = client.getString("estimate");
			if (remains.equals("")) {
				client.getSoapService().updateWorklogAndRetainRemainingEstimate(client.getToken(), work);
			} else {
				client.getSoapService().updateWorklogWithNewRemainingEstimate(client.getToken(), work, remains);
			}
		}

		return "Work log " + work.getId() + " updated.";
	}

	/**
	 * Removes a work log for an issue.
	 *
	 * @return a message if the call was successful
	 * @throws CliClient.ClientException a client exception
	 * @throws RemoteException     if there is an error with the SOAP webservice
	 */
	public String removeWork() throws CliClient.ClientException, RemoteException {
		client.verifyRequired("id");
		// Only the numeric id identifies the work log here. No issue is looked up, and the id is
		// passed as its decimal text.
		String id = Long.toString(client.getLong("id"));

		if (client.getJsapResult().userSpecified("autoAdjust")) {
			client.getSoapService().deleteWorklogAndAutoAdjustRemainingEstimate(client.getToken(), id);
		} else {
			String remains = client.getString("estimate");
			if (remains.equals("")) {
				client.getSoapService().deleteWorklogAndRetainRemainingEstimate(client.getToken(), id);
			} else {
				client.getSoapService().deleteWorklogWithNewRemainingEstimate(client.getToken(), id, remains);
			}
		}

		return "Work log " + id + " removed.";
	}

	/**
	 * Gets a complete list of work logs for an issue. The header row is left out when appending to an
	 * existing file.
	 *
	 * @return a message if the call was successful
	 * @throws CliClient.ClientException  a client exception
	 * @throws RemoteException            if there is an error with the SOAP webservice
	 * @throws NumberFormatException      if a role level id is not a number
	 * @throws AbstractRemoteClient.RemoteRestException if there is an error with the REST service when checking issue
	 */
	public String getWorkList() throws RemoteException, CliClient.ClientException, NumberFormatException, AbstractRemoteClient.RemoteRestException {
		RemoteIssue rIssue = client.getIssueHelper().getRemoteIssue(client.getRequiredString("issue"));
		String dateFormat = client.getString("dateFormat");
		int outputFormat = client.getInteger("outputFormat");

		StringBuilder report = new StringBuilder();

		// The header row is written only when not appending to an existing file, so an appended
		// file keeps a single header.
		if (!client.isExistingFileWithAppend()) {
			// An outputFormat above 1 adds a leading Issue column. The row loop below must add the
			// same column to stay aligned.
			if (outputFormat > 1) {
				report.append("\"Issue\",");
			}
			report.append("\"Id\",\"Start\",\"Time spent\",\"Time spent (seconds)\",");
			report.append("\"Author\",\"Update author\",\"Created\",\"Updated\",\"Comment\",\"Visibility\"");
			report.append('\n');
		}

		RemoteWorklog[] entries = client.getSoapService().getWorklogs(client.getToken(), rIssue.getKey());
		String visibility;

		for (RemoteWorklog entry : entries) {
			if (outputFormat > 1) {
				report.append('"').append(rIssue.getKey()).append("\",");
			}
			report.append("\"").append(entry.getId()).append("\",");
			report.append(CliUtils.doubleQuoteString(CliUtils.getCalendarAsString(entry.getStartDate(), dateFormat))).append(",");
			report.append(CliUtils.doubleQuoteString(entry.getTimeSpent())).append(",\"");
			report.append(entry.getTimeSpentInSeconds()).append("\",");

			report.append(CliUtils.doubleQuoteString(entry.getAuthor())).append(",").append(CliUtils.doubleQuoteString(entry.getUpdateAuthor())).append(",");
			report.append(CliUtils.doubleQuoteString(CliUtils.getCalendarAsString(entry.getCreated(), dateFormat))).append(",");
			report.append(CliUtils.doubleQuoteString(CliUtils.getCalendarAsString(entry.getUpdated(), dateFormat))).append(",");
			report.append(CliUtils.doubleQuoteString(entry.getComment()));

			// The role level id is parsed as a long and shown by role name. Otherwise the group is
			// shown, else an empty cell. A non-numeric role id throws NumberFormatException.
			visibility = (entry.getRoleLevelId() != null) ? client.getProjectRoleHelper().getProjectRoleName(Long.parseLong(entry.getRoleLevelId())) :
					(entry.getGroupLevel() != null) ? entry.getGroupLevel() :
							"";
			report.append(",").append(CliUtils.doubleQuoteString(visibility));

			report.append('\n');
		}

		String outputString = entries.length + " work logs in list.";
		// The second argument is true only when at least one work log was listed.
		return client.standardFinish(outputString, entries.length > 0, report.toString(),
				client.getString("encoding"), client.getJsapResult().userSpecified("append"));
	}


	/* Helper methods */
	public RemoteWorklog getRemoteWorklog(long id, String issue) throws RemotePermissionException,
			RemoteValidationException, org.ellaria.common.soap.jira.RemoteException, RemoteException {
		// Linear search of the issue's work logs, matching on the decimal string form of the id,
		// so id 10100 matches "10100". A miss throws java.rmi.RemoteException, not the SOAP
		// exception type.
		RemoteWorklog[] entries = client.getSoapService().getWorklogs(client.getToken(), issue);
		String idString = Long.toString(id);

		for (RemoteWorklog entry : entries) {
			if (entry.getId().equals(idString)) {
				return entry;
			}
		}

		throw new RemoteException("Work log with id " + id + " not found.");
	}

}
