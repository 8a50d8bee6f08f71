/*
 * Represents a project component with its lead user, default assignee type and owning project,
 * built either from values or from a JSON object. It adds CSV rows, formatted text and a JSON
 * request body on top of the shared id, name and description entity. CSV output has two columns,
 * or five when the output level is above 2, and appendCsvHeader and appendCsv follow the same rule
 * so the columns line up. Components sort by name through a shared static comparator.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

public class RemoteComponent extends IdNameDescriptionEntity {

	protected RemoteUser lead;
	protected String assigneeType;
	protected String projectKey;
	protected Long projectId;
	
	public RemoteComponent(Long id, String name, String description) {
		super(id, name, description);
	}
	
	public RemoteComponent(JSONObject json) {
		super(json);
		// The lead is read as a string and parsed as a nested object. A lead object is created
		// even when the JSON has no lead.
		this.lead = new RemoteUser(
				JsonUtils.getJson(JsonUtils.getString(json, "lead")));
		this.assigneeType = JsonUtils.getString(json, "assigneeType");
		this.projectKey = JsonUtils.getString(json, "projectKey");
		this.projectId = JsonUtils.getLong(json, "projectId");
	}

	/**
	 * Output levels 1 and 2 give only Id and Name. Levels above 2 add Description, Lead and
	 * Assignee Type, matching appendCsv.
	 */
	public static void appendCsvHeader(StringBuilder builder, int output) {
		builder.append("\"Id\",\"Name\"");
		if (output > 2) {
			builder.append(",\"Description\",\"Lead\",\"Assignee Type\"");
		}
	}

	/**
	 * The comma before the extra columns is appended separately, because Name is written without a
	 * trailing comma.
	 */
	public void appendCsv(StringBuilder builder, int output) {
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.getId());
		CliUtils.appendDoubleQuoteString(builder, this.getName());
		if (output > 2) {
			builder.append(",");
			CliUtils.appendDoubleQuoteStringWithComma(builder, this.getDescription());
			CliUtils.appendDoubleQuoteStringWithComma(builder, this.getLeadAsString());
			CliUtils.appendDoubleQuoteString(builder, this.getAssigneeType());
		}
	}

	@Override
	public void appendFormattedOutput(StringBuilder builder) {
		super.appendFormattedOutput(builder);
		PrettyUtils.appendLine(builder, "Lead", this.getLeadAsString());
		PrettyUtils.appendLine(builder, "Default assignee", this.getAssigneeType());
	}

	@Override
	public JSONObject getJson() {
		JSONObject json = super.getJson();
		json.put("project", this.getProjectKey());
		if (this.getAssigneeType() != null) {
			json.put("assigneeType", this.getAssigneeType());
		}
		if (StringUtils.isNotBlank(this.getLeadAsString())) {
			// user keys in account id form are sent as leadAccountId, others as leadUserName
			final String keyPattern = "[a-f0-9]{24,}|\\d{6,}:[-a-f0-9]{36,}";
			if (Pattern.matches(keyPattern, this.getLead().getUserKey())) {
				json.put("leadAccountId", this.getLead().getUserKey());
			} else {
				json.put("leadUserName", this.getLead().getUserId());
			}
			// isAssigneeTypeValid is false when a lead is present and true when the lead is blank
			// or absent.
			json.put("isAssigneeTypeValid", false);
		} else {
			json.put("isAssigneeTypeValid", true);
		}
		return json;
	}

	public RemoteUser getLead() {
		return lead;
	}

	public String getLeadAsString() {
		// Returns an empty string for a missing lead, so callers can test it with isNotBlank.
		return lead == null ? "" : lead.getUserId();
	}

	public void setLead(RemoteUser lead) {
		this.lead = lead;
	}

	public String getAssigneeType() {
		return assigneeType;
	}

	public void setAssigneeType(String assigneeType) {
		this.assigneeType = assigneeType;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public static Comparator<RemoteComponent> getComparator() {
		return comparator;
	}

	/**
	 * Replaces the comparator held in a static field, so the change affects every caller that uses
	 * getComparator.
	 */
	public static void setComparator(Comparator<RemoteComponent> comparator) {
		RemoteComponent.comparator = comparator;
	}

	/**
	 * A null array gives an empty list, and elements that are not JSON objects are skipped.
	 */
	public static List<RemoteComponent> getList(JSONArray jsonArray) {
		List<RemoteComponent> list = new ArrayList<RemoteComponent>();
		if (jsonArray != null) {
			for (Object object : jsonArray) {
				if (object instanceof JSONObject) {
					list.add(new RemoteComponent((JSONObject) object));
				}
			}
		}
		return list;
	}

	public int compareTo(final RemoteComponent object) {
		// Orders components by plain String comparison of their names, so the order is
		// case-sensitive.
		return this.getName().compareTo(object.getName());
	}
	
	/**
	 * The default comparator delegates to compareTo, which orders by name.
	 */
	public static Comparator<RemoteComponent> comparator = new Comparator<RemoteComponent>() {
		@Override
		public int compare(RemoteComponent o1, RemoteComponent o2) {
			return o1.compareTo(o2);
		}
	};
}
