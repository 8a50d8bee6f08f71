/*
 * Runs the comment actions of a Jira command-line client against the REST comment resource of an
 * issue: add, update, get, list, remove, copy, and running action lines for each comment. Command
 * entry points read parameters from the client, apply find/replace and substitution to the text,
 * and then pass on to lower-level methods that build JSON and send it through the client's shared
 * request helper. Adding or updating a comment first fetches the issue and registers it as the
 * substitution source, so issue values can be put into the text. Listing, copying and running
 * actions all go through the paged comment fetch at the end of the class, which can filter
 * comments by a regex and stop at a limit. After each comment is added or visited, its id is
 * stored in the client's replace map under commentId, where later find/replace steps can read it.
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
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.converters.DefaultConverter;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.RemoteComment;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteVisibility;

/**
 * Helper class to process jira comment commands.
 */
public class CommentHelper extends Helper {

	public CommentHelper(JiraClient value) {
		super(value);
	}

	/**
	 * Requires a comment or file parameter. Text from both is combined: the comment text has its
	 * newline escapes converted and find/replace applied, then any file content is appended after
	 * it.
	 */
	public String addComment()
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String out = null;
		if (client.getJsapResult().userSpecified("file")
				|| client.getJsapResult().userSpecified(
						"comment")) {
			String issue = client.getRequiredString("issue").toUpperCase();
			String comment = client.findReplace(CliUtils
					.convertNewLine(client.getString("comment")));
			String role = client.getString("role");
			String group = client.getString("group");
			String dateFormat  = client.getString("dateFormat");
			comment = addToCommentFromFileParameter(comment);
			out = addComment(issue, comment, role, group, dateFormat);
		}
		else {
			throw new CliClient.ParameterClientException(
					"Either comment or file parameters must be specified");
		}
		return out;
	}

	/**
	 * Returns the argument unchanged unless a file was given. If one was, a null comment is
	 * treated as empty and the file content (read with the encoding parameter, invalid XML
	 * characters removed, find/replace applied) is appended. For example, comment "A" and file
	 * content "B" give "AB".
	 */
	protected String addToCommentFromFileParameter(String paramComment)
			throws CliClient.ClientException {
		if (client.getJsapResult().userSpecified("file")) {
			paramComment = StringUtils.defaultString(paramComment) + client.findReplace(CliUtils.removeInvalidXmlChars(
			        client.getFileAsString(
			                client.getFileParameter(), 
			                client.getString("encoding"))));
		}
		return paramComment;
	}

	/**
	 * Fetches the issue first so the date converter gets the issue's project key. The issue is
	 * also registered as the substitution source before the comment text is substituted in the
	 * next overload.
	 */
	public String addComment(String issue, String comment, String role,
	        String group, String dateFormat)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
		remoteIssue.getFields().setConverter(new DefaultConverter(
				client, remoteIssue.getProject().getKey(), dateFormat));
		client.getSubstitutionHelper().setOriginalIssue(remoteIssue);
		return addComment(remoteIssue, comment, role, group);
	}

	public String addComment(RemoteIssue remoteIssue, String comment, String role, String group)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// Substitution runs before the blank check, so text that substitutes to whitespace is
		// rejected. Because of this check, getRemoteComment never returns null here.
		comment = client.substitutionReplace(comment);
		if (StringUtils.isBlank(comment)) {
			throw new CliClient.ParameterClientException("Comment cannot be blank. Comment not added.");
		}
		RemoteComment remoteComment = getRemoteComment(remoteIssue.getProject().getKey(), comment, role, group);
		remoteComment = addComment(remoteIssue.getKey(), remoteComment);
		// Records the server-assigned id so later find/replace steps in the same run can refer to
		// the new comment.
		client.getReplaceMap().put("commentId", remoteComment.getIdString());
		return "Comment with id " + remoteComment.getId() + " added to " + remoteIssue.getKey() + ".";
	}

	/**
	 * POSTs only the body and, when present, the visibility. The returned comment is built from
	 * the server response, so it carries the id and other fields the server assigns.
	 */
	public RemoteComment addComment(String issue, RemoteComment remoteComment)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		JSONObject postData = new JSONObject();
		postData.put("body", remoteComment.getBody());
		if (remoteComment.getVisibility() != null) {
			postData.put("visibility", remoteComment.getVisibility().getJson());
		}
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
		requestHelper.setPostData(postData);
		requestHelper.makeStandardRequest("issue/" + issue.toUpperCase() + "/comment");
		return new RemoteComment(requestHelper.getResponseJsonLegacy());
	}

	/**
	 * The visibility is rebuilt from role and group. Group takes precedence over role. With both
	 * given blank the comment is sent without visibility; with neither given it keeps its own.
	 */
	public String updateComment(String issue, long id, String comment, String role, String group)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
		RemoteComment remoteComment = getComment(remoteIssue, id);
		// When neither a comment nor a file is given, the body stays as it is. Otherwise,
		// @commentBody@ in the new text is replaced by the existing body after substitution and
		// before find/replace, so "@commentBody@ more" appends to the old text and find/replace
		// also reaches the old text.
		if (comment != null || client.getJsapResult().userSpecified("file")) {
			client.getSubstitutionHelper().setOriginalIssue(remoteIssue);
			remoteComment.setBody(client.findReplace(client.substitutionReplace(
					addToCommentFromFileParameter(comment))
					.replace("@commentBody@", remoteComment.getBody())));
		}
		// Cases: role null and group null keep the existing visibility. Role "" with group null
		// clears it. Role "dev" with group "admins" gives group visibility.
		if (StringUtils.isBlank(role) && StringUtils.isBlank(group) && (role != null || group != null)) {
			remoteComment.setVisibility(null);
		}
        RemoteVisibility remoteVisibility = remoteComment.getVisibility();
		if (StringUtils.isNotBlank(group)) {
			remoteVisibility = new RemoteVisibility("group", group);
		} else if (StringUtils.isNotBlank(role)) {
			// The project role is looked up for the issue's project before a role visibility is
			// built. The lookup's return value is discarded.
			client.getProjectRoleHelper().getProjectRole(remoteIssue.getProjectKey(), role);
			remoteVisibility = new RemoteVisibility("role", role);
		} else if (role != null || group != null) {
			remoteVisibility = null; 
		}
		remoteComment.setVisibility(remoteVisibility);
		this.updateComment(issue, remoteComment);
		return "Comment " + id + " updated for " + remoteIssue.getKey() + ".";
	}
	/**
	 * Sends a PUT to the comment's own URL with the comment id. With a null visibility the field
	 * is left out of the request.
	 */
	public void updateComment(String issue, RemoteComment remoteComment)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		JSONObject postData = new JSONObject();
		postData.put("body", remoteComment.getBody());
		if (remoteComment.getVisibility() != null) {
			postData.put("visibility", remoteComment.getVisibility().getJson());
		}
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
		requestHelper.setPostData(postData);
		requestHelper.makeStandardRequest("issue/" + issue.toUpperCase()
		        + "/comment" + "/" + remoteComment.getId());
	}

	/**
	 * Uses the issue key as stored on the issue, without upper-casing. The request type is not set
	 * here, so it is whatever the shared request helper currently holds.
	 */
	public RemoteComment getComment(RemoteIssue remoteIssue, long id)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.makeStandardRequest("issue/" + remoteIssue.getKey() + "/comment" + "/" + id);
		return new RemoteComment(requestHelper.getResponseJsonLegacy());
	}

	/**
	 * The comment is looked up first, so the delete only runs after that lookup returns. The
	 * formatted text of the lookup is discarded.
	 */
	public String removeComment(String issue, long id)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		getComment(issue, id);
		removeCommentInternal(issue, id);
		return "Comment with id " + id + " removed from " + issue + ".";
	}

	public void removeCommentInternal(String issue, long id)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
		requestHelper.makeStandardRequest("issue/" + issue.toUpperCase() + "/comment" + "/" + id);
	}

	/**
	 * Returns the single comment formatted with the client's date format, wrapped in the client's
	 * standard finish output.
	 */
	public String getComment(String issue, long id)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteComment remoteComment = getCommentInternal(issue, id);
		StringBuilder out = new StringBuilder();
		remoteComment.appendFormattedOutput(out, client.getDateFormatHelper());
        String message = "Information for comment:";
		return client.standardFinishNew(message, out);
	}

	public RemoteComment getCommentInternal(String issue, long id)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
		return getComment(remoteIssue, id);
	}

	/**
	 * Returns null for a blank comment. Role and group must be non-null, because they are compared
	 * with equals. An empty string means none. Group is checked last, so it wins: role
	 * "Developers" with group "users" still looks up the role but ends with group visibility.
	 */
	public RemoteComment getRemoteComment(String project, String comment, String role, String group)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteComment remoteComment = StringUtils.isBlank(comment) ? null : new RemoteComment();
		if (remoteComment != null) {
            RemoteVisibility remoteVisibility = null;
			remoteComment.setBody(comment);
			if (!role.equals("")) {
				client.getProjectRoleHelper().getProjectRole(project, role);
				remoteVisibility = new RemoteVisibility("role", role);
			}
			if (!group.equals("")) {
				remoteVisibility = new RemoteVisibility("group", group);
			}
			remoteComment.setVisibility(remoteVisibility);
		}
		return remoteComment;
	}

	/**
	 * Makes at most three attempts. Only RemoteRestException causes a retry, after a one-second
	 * pause. Other client exceptions propagate at once. A missing or empty comment parameter
	 * counts as success and returns null.
	 */
	protected String addCommentForCombinedOperation(String issue)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		boolean added = false;
		int i = 0;
		String out = null;
		// retry a few times on remote errors
		while (i < 3 && !added) {
			try {
				if (client.getJsapResult().userSpecified("comment")) {
					String comment = client.findReplace(CliUtils.convertNewLine(client.getString("comment")));
					if (!comment.equals("")) {
						out = addComment(issue, comment,
                                client.getString("role"),
                                client.getString("group"),
                                client.getString("dateFormat"));
						if (client.getVerbose()) {
							client.getOut().println(out);
						}
					}
				}
				added = true;
			} catch (CliClient.RemoteRestException e) {
				if (client.getVerbose()) {
					client.getOut().println(e.getMessage());
				}
				try {
					Thread.sleep(1000);
				} catch (java.lang.InterruptedException ex) {
					// Restores the interrupt flag that sleep cleared, so callers can still see the
					// interruption. The loop carries on to its next attempt.
					Thread.currentThread().interrupt();
				}
			}
			i++;
		}
		if (!added) {
			out = "Comment was not added because of an error.";
		}
		return out;
	}

	public String getCommentList()
			throws CliClient.ClientException, CliClient.RemoteRestException {
		StringBuilder builder = new StringBuilder();
		String issue = client.getRequiredString("issue").toUpperCase();
		int format = client.getInteger("outputFormat");
		RemoteIssue remoteIssue = client.getIssueHelper()
				.getRemoteIssueRest(issue);
		// The limit parameter caps how many comments are collected, and the client's regex
		// pattern, if any, filters them by whole body.
		List<RemoteComment> commentList = getCommentList(remoteIssue.getKey(), client.getJsapResult().getInt("limit"), client.getRegexPattern());
		// The CSV header is left out when appending to an existing file, so the header is not
		// repeated partway through the file.
		if (!client.isExistingFileWithAppend()) {
			RemoteComment.appendCsvHeader(builder, format);
			builder.append('\n');
		}
		for (RemoteComment rc : commentList) {
			// Output formats above 1 add a leading issue key column to each row.
			if (format > 1) {
				CliUtils.appendDoubleQuoteStringWithComma(builder,
						remoteIssue.getKey());
			}
			rc.appendCsv(builder, format, client.getDateFormatHelper());
			builder.append('\n');
		}
        String message = String.valueOf(commentList.size()) + " comments associated with issue " + remoteIssue.getKey();
		return client.standardFinishNew(message, commentList.size() > 0, builder);
	}

	/**
	 * For each comment, every run line has find/replace applied, with commentId set to that
	 * comment. Only action lines are run. Once a line fails, later comments are skipped unless
	 * continue was given, although the remaining lines for the current comment still run.
	 */
	public String runFromCommentList(String issue, int limit, Pattern pattern) 
	        throws CliClient.ClientException, CliClient.RemoteRestException {
		TrackingCounts trackingCounts = new TrackingCounts();
		List<String> lines = client.getRunFromLineList();
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean readOnly = client.getJsapResult().userSpecified("simulate");
		boolean runAll = client.getJsapResult().userSpecified("continue");
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
		List<RemoteComment> commentList = getCommentList(remoteIssue.getKey(), limit, pattern);
		for (RemoteComment rc : commentList) {
			if (trackingCounts.noBad() || runAll) {
				client.getReplaceMap().put("commentId", rc.getIdString());
				for (String tempLine : lines) {
					tempLine = client.findReplace(tempLine);
					if (client.isActionLine(tempLine, quiet)) {
						// Find/replace runs again after the common parameters are merged in, so
						// placeholders those parameters bring in are resolved too.
						tempLine = client.updateLineWithCommon(tempLine);
						tempLine = client.findReplace(tempLine);
						if (client.doSingleRunLine(tempLine, quiet, readOnly)) {
							trackingCounts.addGood();
						} else {
							trackingCounts.addBad();
						}
					}
				}
			}
		}
        return client.getRunActionCompletionMessage(trackingCounts, quiet);
	}

	public String getComments()
            throws CliClient.ClientException, CliClient.RemoteRestException {
		String issue = client.getRequiredString("issue").toUpperCase();
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(issue);
		// Fetches every comment with no filter, using Integer.MAX_VALUE as the limit.
		List<RemoteComment> commentList = getCommentList(remoteIssue.getKey(), Integer.MAX_VALUE, null);
		String out = RemoteComment.getFormattedComments(commentList, client.getDateFormatHelper());
        String message = "Data for " + commentList.size() + " comments associated with issue: " + remoteIssue.getKey();
		return client.standardFinishNew(message, out);
	}

	/**
	 * Each comment that is role restricted and would go to a different project is skipped with a
	 * warning, because roles are looked up per project. Comments without visibility or with group
	 * visibility are copied anywhere. Counts go both to the caller's copyResult, which accumulates
	 * across calls, and to a local result used only for this call's message.
	 */
	public String copyComments(CopyResult copyResult, RemoteIssue remoteIssue, RemoteIssue copyIssue, boolean doBlank, boolean reThrowError)
	        throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteComment> remoteComments = this.getCommentList(remoteIssue.getKey(), Integer.MAX_VALUE, null);
        CopyResult tempCopyResult = new CopyResult(copyIssue);
        boolean sameProject = remoteIssue.getProjectKey().equals(copyIssue.getProjectKey());
        for (RemoteComment rc : remoteComments) {
			if (sameProject || rc.getVisibility() == null || rc.getVisibility().isGroup()) {
			    try {
	                // A null visibility becomes empty role and group strings, because
	                // getRemoteComment calls equals on both.
	                String role = (rc.getVisibility() == null ? "" : rc.getVisibility().getRole());
	                String group = (rc.getVisibility() == null ? "" : rc.getVisibility().getGroup());
	                this.addComment(copyIssue, rc.getBody(), role, group);
                    tempCopyResult.incrementSuccessCount(CopyResult.KEY.COMMENTS);
                    copyResult.incrementSuccessCount(CopyResult.KEY.COMMENTS);
			    } catch (CliClient.ClientException e) {
    	            client.getOut().println("Comment '" + rc.getIdString() + "' not copied. Error: " + e.getMessage());
                    tempCopyResult.incrementFailedCount(CopyResult.KEY.COMMENTS);
                    copyResult.incrementFailedCount(CopyResult.KEY.COMMENTS);
			    }
			} else {
		        client.getOut().println("Warning. Comment '" + rc.getIdString() + "' not copied as it is role restricted and would go to a different project.");
                tempCopyResult.incrementWarningCount(CopyResult.KEY.COMMENTS);
                copyResult.incrementWarningCount(CopyResult.KEY.COMMENTS);
			}
		}
		String out = tempCopyResult.getSuccessMessage(CopyResult.KEY.COMMENTS, doBlank);
		if (tempCopyResult.hasFailed(CopyResult.KEY.COMMENTS)) {
		    out += tempCopyResult.getFailedMessage(CopyResult.KEY.COMMENTS);
			if (reThrowError) {
				throw new CliClient.ClientException(out);
			}
		}
		return out;
	}

	/**
	 * Pages through the comments 50 at a time. Total starts at Integer.MAX_VALUE, so the first
	 * page is always requested, and then it takes the server's reported total. A limit of 0 or
	 * less skips the loop and returns an empty list. The pattern must match the whole body.
	 */
	public List<RemoteComment> getCommentList(String issue, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteComment> commentList = new ArrayList<>();
		int total = Integer.MAX_VALUE;
		int startAt = 0;
		int pageSize = 50;
		Map<String, String> params = new HashMap<>();
		params.put("maxResults", Integer.toString(pageSize));
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		while (startAt < total && commentList.size() < limit) {
			params.put("startAt", Integer.toString(startAt));
			requestHelper.setParameters(params);
			requestHelper.makeStandardRequest("issue/" + issue.toUpperCase() + "/comment");
			JSONObject json = requestHelper.getResponseJsonLegacy();
			total = JsonUtils.getInteger(json, "total");
			// The comments value is read as a string and parsed back into an array. Entries that
			// are not JSON objects are skipped.
			JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "comments"));
			for (Object commentObject : jsonArray) {
				if (commentObject instanceof JSONObject) {
					RemoteComment remoteComment = new RemoteComment((JSONObject) commentObject);
					if (pattern == null || pattern.matcher(remoteComment.getBody()).matches()) {
    	                commentList.add(remoteComment);
    	                // Stopping here means the last page is only partly used. With limit 120
    	                // and every comment matching, the pages at 0 and 50 give 100 comments, and
    	                // the page at 100 stops after 20 more.
    	                if (commentList.size() >= limit) {
    	                    break;
    	                }
					}
				}
                // Also leaves the page loop once the limit is reached, so no further entries on
                // the page are looked at.
                if (commentList.size() >= limit) {
                    break;
                }
			}
			// The offset grows by the page size, not by the number of comments kept, because
			// filtered-out comments still use up places on the server's page.
			startAt += pageSize;
		}
		return commentList;
	}
}
