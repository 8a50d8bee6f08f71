/*
 * Creates, deletes, lists and iterates over issue links through the client's remote helper.
 * Listing builds RemoteIssueLink entries from an issue's issuelinks plus synthetic Sub-Task
 * entries for its subtasks and parent. The entries are filtered by the outward/inward options and
 * a pattern and capped by a limit; the JQL variant repeats this across matching issues. The lists
 * feed CSV output, per-link action runs that fill replacement variables, and copyLinks, which
 * re-creates each link on another issue through linkIssue.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueLink;
import org.ellaria.jira.cli.objects.RemoteIssueLinkType;

public class LinkHelper extends JiraHelper {
	
	public LinkHelper(JiraClient client) {
		super(client);
	}

	/////// linkIssue actions ///////
	
	public String linkIssue() throws ClientException, RemoteRestException {
		// Both issues are resolved through getIssueSimple, so the target key passed on is the one
		// the server returns; comment, role and group are optional.
		String issue = client.getRequiredString("issue");
		String toIssue = client.getRequiredString("toIssue");
		String link = client.getRequiredString("link");
		String comment = client.getString("comment");
		String role = client.getString("role");
		String group = client.getString("group");
		return linkIssue(client.getIssueHelper().getIssueSimple(issue), client.getIssueHelper().getIssueSimple(toIssue).getKey(), link, comment, role, group);
	}
	
	protected String linkIssue(RemoteIssue remoteIssue, String issue, String inLink, String comment, String role, String group) throws ClientException, RemoteRestException {
		String linkName = null;
		try {
			// resolve the given link to a known link type name, falling back to the value as given
			RemoteIssueLinkType linkType = RemoteIssueLinkType.findLink(inLink, client.getRemoteHelper().getLinkTypeList());
			linkName = linkType == null ? null : linkType.getName();
		}
		catch (RemoteRestException | ClientException exception) {}
		if (linkName == null)
			linkName = inLink;
		
		JSONObject json = new JSONObject();
		
		String roleIndicator = "role";
		String groupIndicator = "group";
		
		JSONObject jsonType = new JSONObject();
		jsonType.put("name", linkName);
		json.put("type", jsonType);

		JSONObject jsonIssue = new JSONObject();
		jsonIssue.put("key", remoteIssue.getKey());
		// The first issue is sent as inwardIssue and the second key, uppercased, as outwardIssue.
		json.put("inwardIssue", jsonIssue);

		JSONObject jsonToIssue = new JSONObject();
		jsonToIssue.put("key", issue.toUpperCase());
		json.put("outwardIssue", jsonToIssue);

		JSONObject commentJson = new JSONObject();
		// Role and group only matter when a non-blank comment is given; otherwise no comment
		// object is sent.
		if (StringUtils.isNotBlank(comment)) {
			commentJson.put("body", comment);

			JSONObject visibilityJson = new JSONObject();
			if (StringUtils.isNotBlank(role)) {
				visibilityJson.put("type", roleIndicator);
				visibilityJson.put("value", role);
				commentJson.put("visibility", visibilityJson);
			}
			// When both role and group are given, the group values overwrite the role values in
			// the same visibility object, so group visibility is what gets sent.
			if (StringUtils.isNotBlank(group)) {
				visibilityJson.put("type", groupIndicator);
				visibilityJson.put("value", group);
				commentJson.put("visibility", visibilityJson);
			}
			json.put("comment", commentJson);
		}

		client.getRemoteHelper().linkIssue(json);
		return "Issues " + remoteIssue.getKey() + " and " + issue.toUpperCase() + " linked with type '" + linkName + "'.";
	}

	/////// deleteLink actions ///////
	
	public String deleteLink() throws ClientException, RemoteRestException {
		String issue = client.getRequiredString("issue");
		String toIssue = client.getRequiredString("toIssue");
		String link = client.getRequiredString("link");
		// Only key and issuelinks are fetched, which is enough for findLink to match the existing
		// link against the resolved target key and link name.
		RemoteIssue remoteIssue = client.getRemoteHelper().getIssueRest(issue, client.getCacheHelper().getAllFieldsMeta(), "key,issuelinks");
		RemoteIssue remoteToIssue = client.getIssueHelper().getIssueSimple(toIssue);
		RemoteIssueLink remoteIssueLink = remoteIssue.findLink(remoteToIssue.getKey(), link);
		if (remoteIssueLink == null)
			throw new ClientException("Link '" + link + "' could not be found.");
		try {
			client.getRemoteHelper().deleteLink(remoteIssueLink.getIdString());
		}
		catch (RemoteResourceNotFoundException exception) {
			// A not-found reply on delete becomes a client error that points at permissions, since
			// the link was found just before.
			throw new ClientException("Cannot find link matching these parameters. You may not have permission to the link or to delete this link.");
		}
		return "Link '" + remoteIssueLink.getName() + "' deleted between " + remoteIssue.getKey() + " and " + remoteToIssue.getKey();
	}

	/////// getLinkTypeList actions ///////
	
	public String getLinkTypeList() throws ClientException, RemoteRestException {
		List<RemoteIssueLinkType> list = client.getRemoteHelper().getLinkTypeList();
		
		StringBuilder returnBuilder = new StringBuilder();
		// One header line, then one CSV line per link type; standardFinishNew is told whether any
		// types exist.
		returnBuilder.append(RemoteIssueLinkType.getCsvHeader());
		returnBuilder.append("\n");
		for (RemoteIssueLinkType entry:list) {
			entry.appendCsv(returnBuilder);
			returnBuilder.append("\n");
		}

		String message = list.size() + " issue link types";
		return client.standardFinishNew(message, list.size() > 0, returnBuilder);
	}								

	/////// getLinkList actions ///////
	
	public String getLinkList(String issueOrJql, boolean isIssue, int limit, Pattern pattern) throws ClientException, RemoteRestException {
		String message = "";
		List<RemoteIssueLink> list;
		// Issue mode uppercases the key and adds it to the message; both modes include subtasks
		// and the parent as links.
		if (isIssue) {
			String issue = issueOrJql.toUpperCase();
			message += " for issue: " + issue;
			list = getLinkList(issue, true, true, limit, pattern);
		}
		else {
			String jql = issueOrJql;
			list = getIssueLinkListFromJql(jql, limit, pattern);
		}
		
		StringBuilder returnBuilder = new StringBuilder();
		// The header is skipped when appending to an existing file, so the file keeps a single
		// header.
		if (!client.isExistingFileWithAppend()) {
			RemoteIssueLink.appendCsvHeader(returnBuilder);
			returnBuilder.append("\n");
		}
			
		for (RemoteIssueLink entry:list) {
			entry.appendCsv(returnBuilder);
			returnBuilder.append("\n");
		}
		return client.standardFinishNew(list.size() + " links" + message, list.size() > 0, returnBuilder);
	}								

	protected List<RemoteIssueLink> getIssueLinkListFromJql(String jql, int limit, Pattern pattern) throws ClientException, RemoteRestException {
		List<RemoteIssueLink> list = new ArrayList<RemoteIssueLink>(); 
		List<JSONObject> issueList = client.getIssueHelper().getIssueListJson(jql, "key");
		for (JSONObject json:issueList) {
			String issue = JsonUtils.getString(json, "key");
			// Each issue is asked only for the remaining capacity; e.g. with limit 10 and 7 links
			// from the first issue, the next one can add at most 3, and the loop stops once 10 is
			// reached.
			list.addAll(getLinkList(issue, true, true, limit - list.size(), pattern));
			if (list.size() >= limit)
				break;
		}
		return list;
	}

	protected List<RemoteIssueLink> getLinkList(String issue, boolean includeSubtasks, boolean includeParent, int limit, Pattern pattern) throws ClientException, RemoteRestException {
		// The outward option wins: when both options are set, inwardOnly is false and only outward
		// links pass.
		boolean outwardOnly = client.hasOption("outward");
		boolean inwardOnly = !outwardOnly && client.hasOption("inward");
		List<String> itemList = new ArrayList<String>(); 
		itemList.add("issuelinks");
		
		// With both flags set the request asks for "key,issuelinks,subtasks,parent"; itemList
		// keeps issuelinks before subtasks, so real links fill the limit first.
		String fieldString = "key,issuelinks";
		if (includeSubtasks) {
			fieldString += ",subtasks";
			itemList.add("subtasks");
		}
		if (includeParent )
			fieldString += ",parent";
			
		JSONObject issueJson = client.getRemoteHelper().getJsonIssue(issue, fieldString, false, false, false, true);
		List<RemoteIssueLink> list = new ArrayList<RemoteIssueLink>();
		JSONObject fields = JsonUtils.getJson(issueJson, "fields");
		for (String item:itemList) {
			// The limit is checked before each group and after each add, so these groups never
			// return more than limit entries.
			if (list.size() >= limit)
				break;
			JSONArray jsonArray = JsonUtils.getJsonArray(fields, item);
			if (jsonArray == null)
				continue;
			for (Object object: jsonArray) {
				if (!(object instanceof JSONObject))
					continue;
				JSONObject json = (JSONObject)object;
				RemoteIssueLink link;
				if (item.equals("issuelinks"))
					link = new RemoteIssueLink(issue.toUpperCase(), json);
				else {
					// Each subtask becomes an outward Sub-Task entry from this issue.
					link = getParentSubtaskLinkType(issue, json, true);
				}

				if (includeLink(link, outwardOnly, inwardOnly, pattern)) {
					list.add(link);
					if (list.size() >= limit)
						break;
				}
			}
		}
		// The parent is considered last, and only while capacity remains, as an inward Sub-Task
		// entry.
		if (list.size() < limit && includeParent) {
			JSONObject parentJson = JsonUtils.getJson(fields, "parent");
			if (parentJson != null) {
				RemoteIssueLink link = getParentSubtaskLinkType(issue, parentJson, false);
				if (includeLink(link, outwardOnly, inwardOnly, pattern)) {
					list.add(link);
				}
			}
		}
		return list;
	}

	/**
	 * Direction is checked first; the pattern must match a whole string (matches, not find) of the
	 * type name, the description or the name when present, and a null pattern accepts every link
	 * that passes the direction check.
	 */
	protected boolean includeLink(RemoteIssueLink link, boolean outwardOnly, boolean inwardOnly, Pattern pattern) {
		// check direction
		boolean include = (!outwardOnly || link.getDirection().equals("outward")) && (!inwardOnly || link.getDirection().equals("inward")); 
		
		// check pattern match
		return include && (pattern == null 
						|| pattern.matcher(link.getTypeName()).matches() // this is the type.name 
						|| pattern.matcher(link.getDescription()).matches() // this is one of the L.in or L.out description
						|| (link.getName() != null && pattern.matcher(link.getName()).matches()));
	}

	/**
	 * Builds a synthetic link for a parent/subtask relation: subtask true means json is a subtask
	 * of issue (outward), false means json is its parent (inward); the fixed type id and Sub-Task
	 * names let pattern filters select these entries.
	 */
	protected RemoteIssueLink getParentSubtaskLinkType(String issue, JSONObject json, boolean subtask) {
		RemoteIssueLink link = new RemoteIssueLink(issue.toUpperCase());
		link = new RemoteIssueLink(issue.toUpperCase());
		link.setToIssue(JsonUtils.getString(json, "key"));
		link.setId(JsonUtils.getLong(json, "id"));
		link.setDirection(subtask ? "outward" : "inward");
		link.setTypeId(10000L);
		link.setInwardDescription("Parent");
		link.setOutwardDescription("Sub-Task");
		link.setTypeName("Sub-Task");
		return link;
	}
	/////// runFromLinkActions action ///////

	public String runFromLinkList(String issueOrJql, boolean isIssue, int limit, Pattern pattern) throws ClientException, RemoteRestException {
		TrackingCounts tracking = new TrackingCounts();
		List<RemoteIssueLink> list;
		if (isIssue) {
			String issue = issueOrJql.toUpperCase();
			list = getLinkList(issue, true, true, limit, pattern);
		}
		else {
			String jql = issueOrJql;
			list = getIssueLinkListFromJql(jql, limit, pattern);
		}

		// Without a file, lines stays empty and splitting gives one empty line, and isActionLine
		// is told that no file is in use.
		String lines = "";
		String file = client.getFileParameter();
		boolean usingFile = !file.equals("");
		if (usingFile)
			lines = client.getFileAsString(file, client.getString("encoding"));
		String[] lineArray = lines.split("\n"); 

		boolean quiet = client.getJsapResult().userSpecified("quiet");
		// TODO: not sure all line actions support simulate
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean continueOnError = client.getJsapResult().userSpecified("continue");
		for (RemoteIssueLink entry:list) {
			// After the first bad result, remaining links are skipped unless continue was given;
			// the loop still runs but does nothing.
			if (!tracking.noBad() && !continueOnError)
				continue;

			// Replacement variables are refreshed per link before its lines run, so each line sees
			// that link's issues, type and id.
			client.getReplaceMap().put("fromIssue", entry.getIssue());
			client.getReplaceMap().put("toIssue", entry.getToIssue());
			client.getReplaceMap().put("linkType", entry.getTypeName());
			client.getReplaceMap().put("linkTypeId", entry.getTypeIdString());
			client.getReplaceMap().put("linkDescription", entry.getDescription());
			client.getReplaceMap().put("linkId", entry.getIdString());
			
			for (String line:lineArray) {
				line = client.findReplace(line.trim()); // find replacements here in case --lines were passed and replacements are desired
				if (client.isActionLine(line, quiet, !usingFile)) {
					line = client.updateLineWithCommon(line);
					// findReplace runs again after updateLineWithCommon, so replacement variables
					// in text added by the common parameters are substituted too.
					if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
						tracking.addGood();
					else
						tracking.addBad();
				}
			}
		}
		return client.getRunActionCompletionMessage(tracking, quiet);
	}

	/////// copyLinks action ///////

	public String copyLinks(CopyResult copyResult, RemoteIssue remoteIssue, RemoteIssue remoteIssue2, boolean blankMessageOnZero, boolean throwException) throws ClientException, RemoteRestException {
		// Only the source issue's own issuelinks are read, with no subtasks, parent, limit or
		// pattern, though the outward/inward options still filter; each is re-created from
		// remoteIssue2 to the same target with the same type name.
		List<RemoteIssueLink> list = getLinkList(remoteIssue.getKey(), false, false, Integer.MAX_VALUE, null);
		CopyResult localResult = new CopyResult(remoteIssue2);
		for (RemoteIssueLink entry:list) {
			try {
				String message = linkIssue(remoteIssue2, entry.getToIssue(), entry.getTypeName(), null, null, null);
				
				// TODO: save the link IDs so that copyIssue can try again later?
				localResult.incrementSuccessCount(CopyResult.KEY.LINKS);
				copyResult.incrementSuccessCount(CopyResult.KEY.LINKS);
				if (!client.getJsapResult().userSpecified("quiet"))
					client.getOut().println(message);
			}
			catch (ClientException exception) {
				// TODO: would be good to know if the link already exists (so we can report that) or if it failed do something else
				client.getOut().println("Link '" + entry.getTypeName() + "' not copied. Error: " + exception.getMessage());
				localResult.incrementFailedCount(CopyResult.KEY.LINKS);
				copyResult.incrementFailedCount(CopyResult.KEY.LINKS);
			}
		}
		// The message reflects only this call's counts; failures are appended and, when
		// throwException is set, thrown instead of returned.
		String message = localResult.getSuccessMessage(CopyResult.KEY.LINKS, blankMessageOnZero);
		if (localResult.hasFailed(CopyResult.KEY.LINKS)) {
			message += localResult.getFailedMessage(CopyResult.KEY.LINKS);
			if (throwException)
				throw new ClientException(message);
		}
		return message;
	}


}
