/*
 * Holds one issue read from a REST JSON response: its id and key, an optional project, an optional
 * parent and a Fields container that knows each field's metadata. The JSON constructors parse
 * those pieces, and the other methods read from the shared fields container. Those methods turn
 * the issue into labelled text lines or a CSV row, list its links and subtasks, and resolve CLI
 * field names to metadata. Nearly every method reads fields, so an instance built from only an id
 * and key needs setFields first.
 */
package org.ellaria.jira.cli.objects;

import static org.ellaria.common.cli.CliUtils.appendDoubleQuoteString;
import static org.ellaria.common.cli.CliUtils.appendDoubleQuoteStringWithComma;
import static org.ellaria.common.cli.CliUtils.convertDateStringNoException;
import static org.ellaria.common.cli.CliUtils.listToSeparatedString;
import static org.ellaria.common.cli.PrettyUtils.appendLine;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.NotDefinedException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.fields.FieldAsArray;
import org.ellaria.jira.cli.fields.FieldComment;
import org.ellaria.jira.cli.fields.FieldComponent;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldIssue;
import org.ellaria.jira.cli.fields.FieldIssueLink;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.FieldTimeTracking;
import org.ellaria.jira.cli.fields.Fields;
import org.ellaria.jira.cli.fields.FieldsMeta;

public class RemoteIssue extends RemoteSimpleEntity {
	
	/**
	 * Read by getProjectKey when no project is set, and used by getViewUrl, getJson and compareTo.
	 */
	protected String key; // AAA-####
	protected RemoteProject project;
	/**
	 * When parsed from JSON, only the parent's id and key are filled in. A non-null value is what
	 * makes isSubtask true.
	 */
	protected RemoteIssue parent;
	protected Fields fields;
	/**
	 * Only setVerboseOut assigns this. The JSON constructor passes its stream to Fields, not to
	 * this field.
	 */
	protected PrintStream verboseOut;

	/**
	 * Leaves project, parent and fields null. Any method that reads fields fails with a
	 * NullPointerException until setFields is called.
	 */
	public RemoteIssue(Long id, String key) throws RemoteRestException {
		super(id);
		this.key = key;
	}
	
	/**
	 * The json is needed in case the fields have editmeta/fields as well
	 */
	public RemoteIssue(JSONObject json, Fields fields) throws RemoteRestException {
		// Parsing still reads project and parent from json and builds a container from its edit
		// metadata. That container is then replaced by the one passed in.
		this(json, (FieldsMeta)null, (PrintStream)null);
		this.fields = fields;
	}
	
	public RemoteIssue(JSONObject json, FieldsMeta fieldsMeta, PrintStream verboseOut) throws RemoteRestException {
		// Id and key come from the top-level JSON object, so even a response without "fields"
		// yields a usable id and key.
		this(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "key"));

		// Grab the fields
		JSONObject jsonFields = JsonUtils.getJson(JsonUtils.getString(json, "fields"));
		
		// Grab the fields metadata from the edit meta. These contain the cli names
		if (fieldsMeta == null) {
			// With no metadata supplied, the "fields" map inside the response's "editmeta" becomes
			// EDIT-type metadata. This is where the CLI names that getFieldMeta searches come
			// from.
			JSONObject jsonEditMeta = JsonUtils.getJson(JsonUtils.getString(json, "editmeta"));
			fieldsMeta = new FieldsMeta(JsonUtils.getJson(JsonUtils.getString(jsonEditMeta, "fields")), FieldsMeta.METATYPE.EDIT);
		}

		// Make this fields container
		if (jsonFields != null) {
			// Built only when the response has a "fields" object. Otherwise this.fields stays null
			// and the output and lookup methods cannot be used.
			this.fields = new Fields(jsonFields, fieldsMeta, verboseOut);
			
			// Grab the pieces
			JSONObject jsonProject = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(jsonFields, "project"));
			// Project is optional. Without it, getProjectKey derives the project key from the
			// issue key instead.
			if (jsonProject != null) {
				this.project = new RemoteProject(jsonProject);
			}
			
			String jsonParentString = JsonUtils.getStringOrNull(jsonFields, "parent");
			if (jsonParentString != null) {
				JSONObject jsonParent = JsonUtils.getJson(jsonParentString);
				// The parent gets only id and key, not its own fields or project, so calling
				// methods that read fields on it would fail.
				this.parent = new RemoteIssue(JsonUtils.getLong(jsonParent, "id"), JsonUtils.getString(jsonParent, "key"));
			}
		}
	}
	
	public RemoteIssue(JSONObject json) throws RemoteRestException {
		this(json, (FieldsMeta)null, (PrintStream)null);
	}
	
	/**
	 * This is the BASIC clone - nothing beyond the bare essentials (project, parent, fields)
	 */
	public RemoteIssue clone(Fields customFields) throws RemoteRestException {
		// The clone shares the same project and parent objects by reference. verboseOut is not
		// carried over, and the fields are exactly the container passed in.
		RemoteIssue clone = new RemoteIssue(this.getId(), this.getKey());
		clone.setProject(project);
		clone.setParent(parent);
		
		clone.setFields(customFields);
		
		return clone;
	}
	
	/**
	 * Writes one label/value line per item in a fixed order. showIds is passed to fields.getString
	 * for entity-valued fields so the Fields class can add ids. Resolution and custom fields are
	 * written only when non-blank. Estimate lines are written only when "timetracking" is a
	 * FieldTimeTracking.
	 */
	public void appendFormattedOutput(StringBuilder sb, String dateFormat, boolean showIds) throws ClientException, RemoteRestException {
		appendLine(sb, "Issue key", getKey());
		appendLine(sb, "Issue id", getId());
		if (isSubtask()) {
			// For example, parent key ABC-1 with id 10001 shows as "ABC-1 (10001)" when showIds is
			// true, and as "ABC-1" otherwise.
			appendLine(sb, "Parent", getParent().getKey() + (showIds ? " (" + getParent().getId() + ")" : ""));
		}
		appendLine(sb, "Summary", this.fields.getString("summary"));
		appendLine(sb, "Type", this.fields.getString("issuetype", showIds));
		appendLine(sb, "Status", this.fields.getString("status", showIds));
		appendLine(sb, "Priority", this.fields.getString("priority", showIds));
		String resolution = this.fields.getString("resolution", showIds);
		if (StringUtils.isNotBlank(resolution)) {
			appendLine(sb, "Resolution", resolution);
		}
		appendLine(sb, "Assignee", this.fields.getString("assignee", showIds));
		appendLine(sb, "Reporter", this.fields.getString("reporter", showIds));
		appendLine(sb, "Created by user", this.fields.getString("creator", showIds));
		appendLine(sb, "Created", getCreatedDate());
		appendLine(sb, "Updated", getUpdatedDate());
		appendLine(sb, "Due date", getDueDate());
		appendLine(sb, "Resolution date", getResolutionDate());
		appendLine(sb, "Security level", this.fields.getString("security", showIds));
		
		appendLine(sb, "Components", this.fields.getString("components", showIds));
		appendLine(sb, "Affects versions", this.fields.getString("versions", showIds));
		appendLine(sb, "Fix versions", this.fields.getString("fixVersions", showIds));
		
		appendLine(sb, "Description", this.fields.getString("description"));
		appendLine(sb, "Environment", this.fields.getString("environment"));
		
		appendLine(sb, "Votes", this.fields.getString("votes"));
		appendLine(sb, "Watches", this.fields.getString("watches"));
		
		if (this.fields.get("timetracking") instanceof FieldTimeTracking) {
			FieldTimeTracking timetracking = (FieldTimeTracking)this.fields.get("timetracking");
			appendLine(sb, "Original estimate", timetracking.getOriginalEstimate());
			appendLine(sb, "Remaining estimate", timetracking.getRemainingEstimate());
			// Estimates are kept in seconds and shown both as the tracking text and converted to
			// minutes.
			appendLine(sb, "Original estimate (minutes)", CliUtils.convertSecondsToMinutes(timetracking.getOriginalEstimateInSeconds()));
			appendLine(sb, "Remaining estimate (minutes)", CliUtils.convertSecondsToMinutes(timetracking.getRemainingEstimateInSeconds()));
		}
		appendLine(sb, "Time spent (minutes)", CliUtils.convertSecondsToMinutes(this.fields.getLong("timespent")));
		
		appendLine(sb, "Labels", this.fields.getString("labels"));
		
		// Subtasks
		List<RemoteIssue> subtasks = getSubtaskList();
		// getSubtaskList returns null when "subtasks" is not an array field, so the null check is
		// needed here.
		if (subtasks != null) {
			for (RemoteIssue subtask : subtasks) {
				appendLine(sb, "Subtask", subtask.getKey() + (showIds ? " (" + subtask.getId() + ")" : ""));
			}
		}
		
		// Linked issues
		List<RemoteIssueLink> links = getRemoteIssueLinkList();
		// getRemoteIssueLinkList throws a ClientException when the "issuelinks" field is absent,
		// which ends the output at this point.
		for (RemoteIssueLink link : links) {
			appendLine(sb, "Link", link.getText(showIds));
		}
		
		// Custom fields, not with blank values
		for (FieldMeta meta : this.fields.getMeta().getCustomFieldMetaSet()) {
			String text = this.fields.getString(meta.getId(), showIds);
			if (StringUtils.isNotBlank(text)) {
				appendLine(sb, meta.getName(), text);
			}
		}
	}
	
	/**
	 * Any exception is swallowed. The caller gets whatever lines were appended before the failure,
	 * which can be partial or empty text.
	 */
	public String getFormattedOutput(String dateFormat, boolean showIds) {
		StringBuilder sb = new StringBuilder();
		try {
			appendFormattedOutput(sb, dateFormat, showIds);
		} catch (Exception e) {
		}
		return sb.toString();
	}
	
	public String debug() {
		// Shows ids alongside names and passes no date format.
		return getFormattedOutput(null, true);
	}
	
	/**
	 * Fixed columns come first, then optional groups in this order: links, last comment, security.
	 * appendCsv writes its values in the same order, so both must change together. Custom-field
	 * columns that appendCsv adds under includeAll have no header here.
	 */
	public static String getCsvHeader(boolean includeSecurity, boolean includeComment, boolean includeLinks) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("\"Key\",\"Id\",\"Project\",\"Project Id\",\"Parent\",\"Parent Id\"");
		sb.append(",\"Type\",\"Type Id\",\"Status\",\"Status Id\",\"Priority\",\"Priority Id\",\"Resolution\",\"Resolution Id\"");
		sb.append(",\"Assignee\",\"Reporter\"");
		sb.append(",\"Created\",\"Updated\",\"Due\",\"Resolution Date\"");
		sb.append(",\"Summary\",\"Description\",\"Environment\"");
		sb.append(",\"Components\",\"Component Ids\",\"Affects Versions\",\"Affects Version Ids\",\"Fix Versions\",\"Fix Version Ids\"");
		sb.append(",\"Original Estimate\",\"Current Estimate\",\"Time Spent\"");
		sb.append(",\"Aggregate Original Estimate\",\"Aggregate Current Estimate\",\"Aggregate Time Spent\"");
		sb.append(",\"Vote Count\",\"Watch Count\"");
		sb.append(",\"Labels\"");
		sb.append(",\"Subtasks\"");
		if (includeLinks) {
			sb.append(",\"Link Keys\",\"Link Ids\",\"Link Type Ids\",\"Link Names\",\"Link Directional Names\",\"Link Directions\"");
		}
		if (includeComment) {
			sb.append(",\"Last Comment User\",\"Last Comment Date\",\"Last Comment\"");
		}
		if (includeSecurity) {
			sb.append(",\"Security Level\"");
			sb.append(",\"Security Level Id\"");
		}
		return sb.toString();
	}
	
	/**
	 * Every value is double-quoted. Each fixed column except the last (Subtasks) is followed by a
	 * comma. Each optional group starts with its own comma, so the row never ends with a comma.
	 * includeIds only affects the assignee, reporter and custom-field text. The other id columns
	 * come from fields.getLong.
	 */
	public void appendCsv(StringBuilder sb, boolean includeAll, boolean includeSecurity, boolean includeComment, boolean includeLinks, boolean includeIds, DateFormatHelper dateFormat) throws RemoteRestException, ClientException {
		// "Key","Id","Project","Project Id","Parent","Parent Id"
		appendDoubleQuoteStringWithComma(sb, getKey());
		appendDoubleQuoteStringWithComma(sb, getId());
		appendDoubleQuoteStringWithComma(sb, getProjectKey());
		// The "Project Id" cell stays an empty quoted string when there is no project, while
		// "Project" still falls back to the key-derived value.
		if (getProject() == null) {
			appendDoubleQuoteStringWithComma(sb, "");
		} else {
			appendDoubleQuoteStringWithComma(sb, getProject().getId());
		}
		appendDoubleQuoteStringWithComma(sb, getParentKey());
		appendDoubleQuoteStringWithComma(sb, getParent() == null ? "" : getParent().getIdString());
		// ,"Type","Type Id","Status","Status Id","Priority","Priority Id","Resolution","Resolution Id","Assignee","Reporter"
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("issuetype"));
		// Each name column is followed by the same field read through getLong, which fills the
		// matching "Id" header column.
		appendDoubleQuoteStringWithComma(sb, this.fields.getLong("issuetype"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("status"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getLong("status"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("priority"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getLong("priority"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("resolution"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getLong("resolution"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("assignee", includeIds));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("reporter", includeIds));
		// ,"Created","Updated","Due","Resolution Date"
		appendDoubleQuoteStringWithComma(sb, getCreatedDate());
		appendDoubleQuoteStringWithComma(sb, getUpdatedDate());
		appendDoubleQuoteStringWithComma(sb, getDueDate());
		appendDoubleQuoteStringWithComma(sb, getResolutionDate());
		// ,"Summary","Description","Environment"
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("summary"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("description"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("environment"));
		// ,"Components","Component Ids","Affects Versions","Affects Version Ids","Fix Versions","Fix Version Ids"
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("components"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getLong("components"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("versions"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getLong("versions"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("fixVersions"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getLong("fixVersions"));
		// ,"Original Estimate","Current Estimate","Time Spent"
		if (this.fields.get("timetracking") instanceof FieldTimeTracking) {
			FieldTimeTracking timetracking = (FieldTimeTracking)this.fields.get("timetracking");
			appendDoubleQuoteStringWithComma(sb, timetracking.getOriginalEstimateInSeconds());
			appendDoubleQuoteStringWithComma(sb, timetracking.getRemainingEstimateInSeconds());
			appendDoubleQuoteStringWithComma(sb, this.fields.getLong("timespent"));
		} else {
			// The literal ends with a comma to match what appendDoubleQuoteStringWithComma would
			// have left after the third value.
			sb.append("\"\",\"\",\"\",");
		}
		// ,"Aggregate Original Estimate","Aggregate Current Estimate","Aggregate Time Spent"
		if (this.fields.get("aggregateTimetracking") instanceof FieldTimeTracking) {
			FieldTimeTracking timetracking = (FieldTimeTracking)this.fields.get("aggregateTimetracking");
			appendDoubleQuoteStringWithComma(sb, timetracking.getOriginalEstimateInSeconds());
			appendDoubleQuoteStringWithComma(sb, timetracking.getRemainingEstimateInSeconds());
			appendDoubleQuoteStringWithComma(sb, this.fields.getLong("aggregatetimespent"));
		} else {
			sb.append("\"\",\"\",\"\",");
		}
		// ,"Vote Count","Watch Count"
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("votes"));
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("watches"));
		// ,"Labels"
		appendDoubleQuoteStringWithComma(sb, this.fields.getString("labels"));
		// ,"Subtasks"
		appendDoubleQuoteString(sb, getSubtasksAsCommaSeparated());
		// Linked issues
		if (includeLinks) {
			sb.append(",");
			appendIssueLinksColumns(sb);
		}
		// Only the last comment is included
		if (includeComment) {
			sb.append(",");
			// Only the final element of the comment array is used. Whichever comment the server
			// lists last becomes "Last Comment".
			Field field = this.fields.get("comment");
			boolean found = false;
			if (field instanceof FieldAsArray) {
				List<Field> list = ((FieldAsArray)field).getList();
				if (list != null && list.size() > 0) {
					Field o = list.get(list.size()-1);
					if (o instanceof FieldComment) {
						FieldComment comment = (FieldComment)o;
						appendDoubleQuoteStringWithComma(sb, comment.getAuthor());
						appendDoubleQuoteStringWithComma(sb, comment.getCreated(dateFormat));
						appendDoubleQuoteString(sb, comment.getBody());
						found = true;
					}
				}
			}
			if (!found) {
				// Keeps the three comment columns present when there are no comments or the last
				// element is not a FieldComment.
				sb.append("\"\",\"\",\"\"");
			}
		}		
		// ,"Security Level","Security Level Id"
		if (includeSecurity) {
			sb.append(",");
			appendDoubleQuoteStringWithComma(sb, this.fields.getString("security"));
			// No trailing comma here either, because security is the last header group.
			appendDoubleQuoteString(sb, this.fields.getLong("security"));
		}
		if (includeAll) {
			for (FieldMeta meta : this.fields.getMeta().getCustomFieldMetaSet()) {
				sb.append(",");
				String text = this.fields.getString(meta.getId(), includeIds);
				// A null custom value becomes an empty quoted cell, so each custom field in the
				// metadata set still gets exactly one column.
				appendDoubleQuoteString(sb, (text == null ? "" : text));
			}
		}
	}
	
	public String getSubtasksAsCommaSeparated() throws RemoteRestException, ClientException {
		// The keys end up joined by commas in one quoted CSV cell, for example "ABC-2,ABC-3".
		return listToSeparatedString(getSubtaskKeyList(), ",");
	}

	public String getIssueLinksAsCommaSeparated() throws RemoteRestException, ClientException {
		List<String> keyList = new ArrayList<String>();
		List<RemoteIssueLink> links = getRemoteIssueLinkList();
		for (RemoteIssueLink link : links) {
			keyList.add(link.getToIssue());
		}
		return listToSeparatedString(keyList, ",");
	}

	/**
	 * Six parallel lists share one index per link, and each list becomes one quoted cell. For two
	 * links to ABC-2 and ABC-3, the key cell is "ABC-2,ABC-3" and the other cells list those
	 * links' values in the same order.
	 */
	protected void appendIssueLinksColumns(StringBuilder sb) throws RemoteRestException, ClientException {
		List<String> keyList = new ArrayList<String>();
		List<String> idList = new ArrayList<String>();
		List<String> typeIdList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		List<String> typeNameList = new ArrayList<String>();
		List<String> directionList = new ArrayList<String>();

		// Linked issues
		List<RemoteIssueLink> links = getRemoteIssueLinkList();
		for (RemoteIssueLink link : links) {
			keyList.add(link.getToIssue());
			idList.add(Long.toString(link.getId()));
			typeIdList.add(Long.toString(link.getTypeId()));
			nameList.add(link.getName());
			typeNameList.add(link.getTypeName());
			directionList.add(link.getDirection());
		}
		appendDoubleQuoteStringWithComma(sb, listToSeparatedString(keyList, ","));
		appendDoubleQuoteStringWithComma(sb, listToSeparatedString(idList, ","));
		appendDoubleQuoteStringWithComma(sb, listToSeparatedString(typeIdList, ","));
		appendDoubleQuoteStringWithComma(sb, listToSeparatedString(nameList, ","));
		appendDoubleQuoteStringWithComma(sb, listToSeparatedString(typeNameList, ","));
		appendDoubleQuoteString(sb, listToSeparatedString(directionList, ","));
	}
	
	/**
	 * Subtask status depends only on whether a parent was parsed or set, not on the issue type.
	 */
	public boolean isSubtask() throws RemoteRestException, ClientException {
		return this.parent != null;
	}
	
	public RemoteIssue getParent() {
		return parent;
	}

	public void setParent(RemoteIssue parent) {
		this.parent = parent;
	}
	
	public String getParentKey() {
		return this.parent == null ? null : this.parent.getKey();
	}
	
	public String getProjectKey() {
		// Without a project, this falls back to the part of the key that
		// CliUtils.getDashSeparatedValue picks for index 1.
		return this.project == null ? CliUtils.getDashSeparatedValue(this.key, 1) : this.project.getKey();
	}
	
	protected String convertDate(String originalDateString, String newDateFormat) throws ClientException {
		// The JIRA date format
		String oldDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		return convertDateStringNoException(originalDateString, oldDateFormat, newDateFormat);
	}

	/**
	 * Three lookups are tried in turn: the name as given, then the name mapped by
	 * FieldConstants.fromCliName, then the estimate aliases, which all map to "timetracking". If
	 * all three fail, a NotDefinedException is thrown, so callers never receive null.
	 */
	public FieldMeta getFieldMeta(String cliFieldName) throws RemoteRestException, ClientException {
		FieldMeta meta = getFields().getMeta().find(cliFieldName);
		if (meta == null) {
			meta = getFields().getMeta().find(FieldConstants.fromCliName(cliFieldName));
			if (meta == null) {
				// Only this alias step ignores case. The first two lookups pass the name as given.
				switch (cliFieldName.toLowerCase()) {
				case "originalestimate":
				case "currentestimate":
				case "timeestimate":
					meta = getFields().getMeta().find("timetracking");
					break;
				}
			}
			if (meta == null) {
				throw new NotDefinedException("'" + cliFieldName + "' is not a defined field or is not valid in this context (for instance, not being available on the appropriate screen).");
			}
		}
		return meta;
	}
	
	/**
	 * Both passes require the destination key to match exactly. The first pass matches the link's
	 * name, ignoring case, or its id. Only if that finds nothing does the second pass match inward
	 * or outward descriptions, ignoring case, or the type id. The first match wins, and null is
	 * returned when nothing matches.
	 */
	public RemoteIssueLink findLink(String destinationKey, String linkDescriptor) throws RemoteRestException, ClientException {
		RemoteIssueLink foundLink = null;
		List<RemoteIssueLink> links = getRemoteIssueLinkList();
		for (RemoteIssueLink link : links) {
			if (link.toIssue.equals(destinationKey) && (link.getName().equalsIgnoreCase(linkDescriptor) || link.getIdString().equals(linkDescriptor))) {
				foundLink = link;
			}
			if (foundLink != null) break;
		}
		if (foundLink == null) {
			for (RemoteIssueLink link : links) {
				if (link.toIssue.equals(destinationKey) && (link.getInwardDescription().equalsIgnoreCase(linkDescriptor) || link.getOutwardDescription().equalsIgnoreCase(linkDescriptor) || Long.toString(link.getTypeId()).equals(linkDescriptor))) {
					foundLink = link;
				}
				if (foundLink != null) break;
			}
		}
		return foundLink;
	}
	
	public List<RemoteIssueLink> getRemoteIssueLinkList() throws RemoteRestException, ClientException {
		List<RemoteIssueLink> list = null;
		// A missing field throws. A field that is not an array yields null. Array elements that
		// are not FieldIssueLink are skipped.
		Field field = this.fields.get("issuelinks");
		if (field == null) {
			throw new ClientException("Unexpected failure. Could not find issue links field. Contact support.");
		} else if (field instanceof FieldAsArray) {
			List<Field> linkList = ((FieldAsArray)field).getList();
			list = new ArrayList<RemoteIssueLink>();
			for (Field fieldLink : linkList) {
				if (fieldLink instanceof FieldIssueLink) {
					list.add(((FieldIssueLink)fieldLink).getIssueLink());
				}
			}
		}
		return list;
	}
	
	public List<RemoteIssue> getSubtaskList() throws RemoteRestException, ClientException {
		List<RemoteIssue> list = null;
		Field field = this.fields.get("subtasks");
		// Returns null, not an empty list, when "subtasks" is not an array field. Callers such as
		// appendFormattedOutput check for this.
		if (field instanceof FieldAsArray) {
			List<Field> subtaskList = ((FieldAsArray)field).getList();
			list = new ArrayList<RemoteIssue>();
			for (Field fieldIssue : subtaskList) {
				if (fieldIssue instanceof FieldIssue) {
					list.add(((FieldIssue)fieldIssue).getRemoteIssue());
				}
			}
		}
		return list;
	}
	
	protected List<String> getSubtaskKeyList() throws RemoteRestException, ClientException {
		List<String> list = null;
		Field field = this.fields.get("subtasks");
		// Same selection as getSubtaskList, but it reads only each element's key and builds no
		// RemoteIssue.
		if (field instanceof FieldAsArray) {
			List<Field> subtaskList = ((FieldAsArray)field).getList();
			list = new ArrayList<String>();
			for (Field fieldIssue : subtaskList) {
				if (fieldIssue instanceof FieldIssue) {
					list.add(((FieldIssue)fieldIssue).getKey());
				}
			}
		}
		return list;
	}
	
	public static List<String> getIssueKeyList(List<RemoteIssue> issues) {
		// Keeps the input order, one key per issue.
		List<String> list = new ArrayList<String>();
		for (RemoteIssue issue : issues) {
			list.add(issue.getKey());
		}
		return list;
	}
	
	public JSONObject getJson() {
		// A minimal reference holding only id (as a string) and key, without fields.
		JSONObject json = new JSONObject();
		json.put("id", getIdString());
		json.put("key", getKey());
		return json;
	}
	
	public int compareTo(RemoteIssue compareIssue) {
		// Plain string ordering of keys, so "ABC-10" sorts before "ABC-9" because '1' is less than
		// '9'.
		return this.getKey().compareTo(compareIssue.getKey());
	}
	
	/**
	 * Shared comparator that delegates to compareTo, so it sorts by key text the same way.
	 */
	public static Comparator<RemoteIssue> comparator = new Comparator<RemoteIssue>() {
		@Override
		public int compare(RemoteIssue e1, RemoteIssue e2) {
			return e1.compareTo(e2);
		}
	};

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public RemoteProject getProject() {
		return project;
	}

	public void setProject(RemoteProject project) {
		this.project = project;
	}

	public Fields getFields() {
		return fields;
	}

	public void setFields(Fields fields) {
		this.fields = fields;
	}

	public String getSummary() throws RemoteRestException, ClientException {
		return getFields().getString("summary");
	}

	public String getDescription() throws RemoteRestException, ClientException {
		return getFields().getString("description");
	}

	public String getEnvironment() throws RemoteRestException, ClientException {
		return getFields().getString("environment");
	}
	
	public String getIssueType() throws RemoteRestException, ClientException {
		return getFields().getString("issuetype");
	}

	public String getPriority() throws RemoteRestException, ClientException {
		return getFields().getString("priority");
	}

	public String getStatus() throws RemoteRestException, ClientException {
		return getFields().getString("status");
	}

	public String getResolution() throws RemoteRestException, ClientException {
		return getFields().getString("resolution");
	}
	
	public String getResolutionDate() throws RemoteRestException, ClientException {
		return this.fields.getString("resolutiondate");
	}

	public String getCreatedDate() throws RemoteRestException, ClientException {
		return this.fields.getString("created");
	}

	public String getUpdatedDate() throws RemoteRestException, ClientException {
		return this.fields.getString("updated");
	}

	public String getDueDate() throws RemoteRestException, ClientException {
		return this.fields.getString("duedate");
	}

	public String getReporter() throws RemoteRestException, ClientException {
		return getFields().getString("reporter");
	}
	
	public String getAssignee() throws RemoteRestException, ClientException {
		return getFields().getString("assignee");
	}
	
	public String getLabels() throws RemoteRestException, ClientException {
		return getFields().getString("labels");
	}
	
	public String getComponents() throws RemoteRestException, ClientException {
		return getFields().getString("components");
	}
	
	public String getAffectedVersions() throws RemoteRestException, ClientException {
		return getFields().getString("versions");
	}
	
	public String getFixVersions() throws RemoteRestException, ClientException {
		return getFields().getString("fixVersions");
	}
	
	public String getVotes() throws RemoteRestException, ClientException {
		return getFields().getString("votes");
	}
	
	public String getWatches() throws RemoteRestException, ClientException {
		return getFields().getString("watches");
	}
	
	public String getSecurity() throws RemoteRestException, ClientException {
		return getFields().getString("security");
	}
	
	/**
	 * Unlike the subtask methods, this returns an empty list when "components" is not an array
	 * field. Non-component elements are skipped.
	 */
	public List<Long> getComponentIdList() throws RemoteRestException, ClientException {
		List<Long> list = new ArrayList<Long>();
		Field components = getFields().get("components");
		if (components instanceof FieldAsArray) {
			List<Field> componentList = ((FieldAsArray)components).getList();
			for (Field fieldComponent : componentList) {
				if (fieldComponent instanceof FieldComponent) {
					list.add(((FieldComponent)fieldComponent).getLong());
				}
			}
		}
		return list;
	}

	public PrintStream getVerboseOut() {
		return verboseOut;
	}

	public void setVerboseOut(PrintStream verboseOut) {
		this.verboseOut = verboseOut;
	}

	public String getViewUrl(String baseUrl) {
		// With key ABC-1, the result is the base URL followed by "/browse/ABC-1". No slash
		// handling is done on baseUrl.
		return baseUrl + "/browse/" + key;
	}

	public static String getRequest() {
		// REST path fragment for issues. getRequest("ABC-1") gives "/issue/ABC-1".
		return "/issue";
	}

	public static String getRequest(String id) {
		return getRequest() + "/" + id;
	}
}
