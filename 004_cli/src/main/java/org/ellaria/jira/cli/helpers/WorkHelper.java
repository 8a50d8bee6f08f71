/*
 * Adds, changes, deletes, fetches and lists the worklog entries of one issue through REST
 * endpoints under issue/KEY/worklog. Each public String method reads its options from the client,
 * resolves the issue through the issue helper, and returns a short message. The actual request is
 * made by a lower-level overload that works on an issue key and a RemoteWork. That overload takes
 * the client's shared request helper, sets the type, body and query parameters it uses, calls
 * makeStandardRequest, and reads getResponseJson straight after. Estimate handling becomes an
 * adjustEstimate query parameter, chosen from the autoAdjust flag and the estimate text.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteUser;
import org.ellaria.jira.cli.objects.RemoteVisibility;
import org.ellaria.jira.cli.objects.RemoteWork;

public class WorkHelper extends Helper {

	public WorkHelper(JiraClient client) {
		super(client);
	}

	/**
	 * Builds a new worklog from the client options and posts it to the resolved issue. The message
	 * it returns carries the id assigned in the response.
	 */
	public String addWork(String task, String estimateParam, boolean autoAdjust,
			boolean suppressNotify) throws CliClient.ClientException, CliClient.RemoteRestException {
		// When no userId option is given, the author defaults to the id of the currently
		// authenticated user.
		String user = client.getStringOrNull("userId");
		if (user == null) {
			user = client.getUserHelper().getCurrentUser().getUserId();
		}
		String date = client.getStringOrNull("date");
		// Time spent is mandatory when adding, unlike in updateWork where every field is optional.
		String timeSpent = client.getRequiredString("timeSpent");
		String comment = client.getString("comment");
		String role = (client.getString("role"));
		String group = (client.getString("group"));

		RemoteIssue entry = client.getIssueHelper().getIssueSimple(task);
		boolean hasComment = StringUtils.isNotBlank(comment);
		boolean isRole = StringUtils.isNotBlank(role);
		// A role takes precedence over a group: with role "Developers" and group "staff", isGroup
		// is false and visibility becomes ("role", "Developers").
		boolean isGroup = !isRole && StringUtils.isNotBlank(group);
		// The returned project role is not kept. The lookup only runs, against the issue's
		// project, before any worklog request is built.
		if (isRole) {
			client.getProjectRoleHelper().getProjectRole(entry.getProjectKey(),
					role);
		}
		// Visibility stays null when neither option is non-blank, so no visibility is set on the
		// entry.
		RemoteVisibility visibility = !isRole && !isGroup ? null
				: new RemoteVisibility(isRole ? "role" : "group",
						isRole ? role : group);
		RemoteWork remoteWork = new RemoteWork();
		remoteWork.setTimeSpent(timeSpent);
		if (hasComment) {
			remoteWork.setComment(comment);
		}
		if (visibility != null) {
			remoteWork.setVisibility(visibility);
		}
		remoteWork.setAuthor(new RemoteUser(user));
		remoteWork.setStartDate(date, client.getDateFormatHelper());
		RemoteWork newWork = this.addWork(entry.getKey(), remoteWork,
				estimateParam, autoAdjust, suppressNotify);
		return "Work log " + newWork.getId() + " added for issue "
				+ entry.getKey() + ".";
	}

	public RemoteWork addWork(String issueKey, RemoteWork remoteWork,
			String estimateParam, boolean autoAdjust, boolean suppressNotify)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// Every endpoint in this class upper-cases the issue key before use.
		String endpoint = "issue/" + issueKey.toUpperCase() + "/worklog";
		Map<String, String> parameters = new HashMap<String, String>();
		// autoAdjust wins; otherwise a blank estimate gives "leave" and any other gives "new". For
		// example, autoAdjust false with estimate "2h" gives "new".
		parameters.put("adjustEstimate", autoAdjust ? "auto"
				: StringUtils.isBlank(estimateParam) ? "leave" : "new");
		parameters.put("newEstimate", estimateParam);
		if (suppressNotify) {
			parameters.put("notifyUsers", "false");
		}
		// Adding always passes true to getJson, while updateWork passes whether timeSpent was
		// supplied.
		JSONObject postData = remoteWork.getJson(true);
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
		requestHelper.setPostData(postData);
		requestHelper.setParameters(parameters);
		requestHelper.makeStandardRequest(endpoint);
		return new RemoteWork(requestHelper.getResponseJson());
	}
	
	/**
	 * Fetches the existing worklog and overlays only the options that were supplied, then sends
	 * the whole entry back with PUT.
	 */
	public String updateWork(String task, Long id, String estimateParam, boolean autoAdjust,
			boolean suppressNotify) throws CliClient.ClientException, CliClient.RemoteRestException {
		String user = client.getStringOrNull("userId");
		String date = client.getStringOrNull("date");
		// All fields are optional here. A null value leaves the fetched entry's value in place.
		String timeSpent = client.getStringOrNull("timeSpent");
		String comment = client.getStringOrNull("comment");
		String role = (client.getString("role"));
		String group = (client.getString("group"));

		RemoteIssue entry = client.getIssueHelper().getIssueSimple(task);
		RemoteWork remoteWork = getWork(entry.getKey(), id);
		// Any non-null comment, even a blank one, replaces the existing comment. This differs from
		// addWork, which skips blank comments.
		boolean hasComment = comment != null;
		boolean isRole = StringUtils.isNotBlank(role);
		boolean isGroup = !isRole && StringUtils.isNotBlank(group);
		RemoteVisibility visibility = !isRole && !isGroup ? null
				: new RemoteVisibility(isRole ? "role" : "group",
						isRole ? role : group);
		// This role lookup happens only after the existing worklog has been fetched.
		if (isRole) {
			client.getProjectRoleHelper().getProjectRole(entry.getProjectKey(),
					role);
		}
		if (timeSpent != null) {
			remoteWork.setTimeSpent(timeSpent);
		}
		if (hasComment) {
			remoteWork.setComment(comment);
		}
		if (visibility != null) {
			remoteWork.setVisibility(visibility);
		}
		if (user != null) {
			remoteWork.setAuthor(new RemoteUser(user));
		}
		if (date != null) {
			remoteWork.setStartDate(date, client.getDateFormatHelper());
		}
		updateWork(entry.getKey(), id, remoteWork, estimateParam, autoAdjust,
				timeSpent != null, suppressNotify);
		// The id in the message comes from the fetched entry, not from the PUT response.
		return "Work log " + remoteWork.getId() + " updated.";
	}

	public RemoteWork updateWork(String issueKey, Long id,
			RemoteWork remoteWork, String estimateParam, boolean autoAdjust,
			boolean timeSpentWasUpdated, boolean suppressNotify)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String endpoint = "issue/" + issueKey.toUpperCase() + "/worklog/" + id;
		boolean hasEstimate = StringUtils.isNotBlank(estimateParam);
		Map<String, String> parameters = new HashMap<String, String>();
		// This uses the same precedence as addWork. Unlike addWork, newEstimate is only sent when
		// the estimate is non-blank.
		parameters.put("adjustEstimate", autoAdjust ? "auto"
				: hasEstimate ? "new" : "leave");
		if(hasEstimate) {
			parameters.put("newEstimate", estimateParam);
		}
		if (suppressNotify) {
			parameters.put("notifyUsers", "false");
		}
		// The flag tells getJson whether time spent was changed.
		JSONObject postData = remoteWork.getJson(timeSpentWasUpdated);
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
		requestHelper.setPostData(postData);
		requestHelper.setParameters(parameters);
		requestHelper.makeStandardRequest(endpoint);
		return new RemoteWork(requestHelper.getResponseJson());
	}

	public String removeWork(String taskKey, Long workId, String estimateParam,
			boolean autoAdjust, boolean suppressNotify) throws CliClient.ClientException,
			CliClient.RemoteRestException {
		removeWorkInternal(taskKey.toUpperCase(), workId, estimateParam,
				autoAdjust, suppressNotify);
		return "Work log " + workId + " removed.";
	}

	/**
	 * Deletes one worklog by id. The DELETE has no body; only the query parameters are set.
	 */
	public void removeWorkInternal(String issueKey, Long id,
			String estimateParam, boolean autoAdjust, boolean suppressNotify)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String endpoint = "issue/" + issueKey.toUpperCase() + "/worklog/" + id;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("adjustEstimate", autoAdjust ? "auto"
				: StringUtils.isBlank(estimateParam) ? "leave" : "new");
		// On delete, the estimate is sent under the parameter name "estimate", not "newEstimate".
		parameters.put("estimate", estimateParam);
		if (suppressNotify) {
			parameters.put("notifyUsers", "false");
		}
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
		requestHelper.setParameters(parameters);
		requestHelper.makeStandardRequest(endpoint);
	}

	public RemoteWork getWork(String issueKey, Long id) throws CliClient.ClientException,
			CliClient.RemoteRestException {
		// No request type, body or parameters are set before this request; it uses whatever the
		// request helper already holds.
		String endpoint = "issue/" + issueKey.toUpperCase() + "/worklog/" + id;
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.makeStandardRequest(endpoint);
		return new RemoteWork(requestHelper.getResponseJson());
	}

	/**
	 * Renders the issue's worklogs as CSV, one row per entry, and hands the text and a count
	 * message to standardFinishNew.
	 */
	public String getWorkList(String issueText, int output, int limit,
			Pattern pattern) throws CliClient.ClientException, NumberFormatException,
			CliClient.RemoteRestException {
		RemoteIssue entry = client.getIssueHelper().getIssueSimple(issueText);
		List<RemoteWork> list = getWorkList(entry.getKey(), limit, pattern);
		StringBuilder builder = new StringBuilder();
		// When appending to an existing file the header row is left out, so it is not repeated.
		if (!client.isExistingFileWithAppend()) {
			// An output level above 1 adds a leading Issue column to the header and to every row.
			if (output > 1) {
				builder.append("\"Issue\",");
			}
			RemoteWork.appendCsvHeader(builder);
			builder.append("\n");
		}
		for (RemoteWork task : list) {
			if (output > 1) {
				CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getKey());
			}
			task.appendCsv(builder, client.getDateFormatHelper());
			builder.append("\n");
		}
		String message = list.size() + " work logs in list.";
		// The second argument tells standardFinishNew whether any rows were produced.
		return client.standardFinishNew (message, list.size() > 0, builder);
	}

	/**
	 * Fetches all worklogs of the issue and keeps those whose comment fully matches the optional
	 * pattern, stopping once the limit is reached.
	 */
	public List<RemoteWork> getWorkList(String issueKey, int limit,
			Pattern commentPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteWork> list = new ArrayList<RemoteWork>();
		Map<String, String> parameters = new HashMap<String, String>();
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setParameters(parameters);
		requestHelper.makeStandardRequest("issue/" + issueKey.toUpperCase()
				+ "/worklog");
		JSONObject responseJson = requestHelper.getResponseJson();
		// The worklogs value is turned back into a string and parsed as an array by JsonUtils.
		JSONArray workLogs = JsonUtils.getJsonArray(JsonUtils.getString(
				responseJson, "worklogs"));
		for (Object objectInList : workLogs) {
			// Array elements that are not JSON objects are skipped.
			if (!(objectInList instanceof JSONObject)) {
				continue;
			}
			RemoteWork remoteWork = new RemoteWork((JSONObject) objectInList);
			// matches() needs the whole comment to match, not just a part of it.
			if (commentPattern != null
					&& !commentPattern.matcher(remoteWork.getComment())
							.matches()) {
				continue;
			}
			list.add(remoteWork);
			// The size check runs after the add, so a limit of zero or less still returns the
			// first matching worklog.
			if (list.size() >= limit) {
				break;
			}
		}
		return list;
	}
}
