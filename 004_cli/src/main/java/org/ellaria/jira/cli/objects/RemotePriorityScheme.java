/*
 * Represents a priority scheme read from JSON: a default flag, the default option id, an ordered
 * list of option ids and the project keys. The JSON holds only ids. The caller must pass a map of
 * priorities to setPriorityList(Map) so they are resolved into RemotePriority objects, because the
 * CSV output, the formatted output and getDefaultPriorityName all read priorityList. Sorting uses
 * the base comparison first and then the id in descending order.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;
import org.ellaria.common.entities.IdNameEntity;

public class RemotePriorityScheme extends IdNameDescriptionEntity {
	private boolean defaultScheme;
	private String defaultPriorityId;
	private List<String> priorityIds;
	private List<String> projectKeys;
	private List<RemotePriority> priorityList;
	/**
	 * "optionIds" and "projectKeys" are read as strings, parsed into arrays and copied into new
	 * lists. The elements are added without a type check, so they are assumed to be strings.
	 */
	public RemotePriorityScheme(JSONObject json) {
		super(json);
		defaultScheme = JsonUtils.getBoolean(json, "defaultScheme");
		defaultPriorityId = JsonUtils.getString(json, "defaultOptionId");
		JSONArray optionValues = JsonUtils.getJsonArray(JsonUtils.getString(json, "optionIds"));
		priorityIds = new ArrayList<String>();
		priorityIds.addAll(optionValues);
		JSONArray projectKeyValues = JsonUtils.getJsonArray(JsonUtils.getString(json, "projectKeys"));
		projectKeys = new ArrayList<String>();
		projectKeys.addAll(projectKeyValues);
	}
	/**
	 * The given lists are stored as they are, without copying, and priorityList stays null until a
	 * setPriorityList call.
	 */
	public RemotePriorityScheme(Long id, String name, String description, boolean defaultScheme,
			String defaultPriorityId, List<String> priorityIds, List<String> projectKeys) {
		super(id, name, description);
		this.defaultScheme = defaultScheme;
		this.defaultPriorityId = defaultPriorityId;
		this.priorityIds = priorityIds;
		this.projectKeys = projectKeys;
	}
	/**
	 * Adds four columns after the base header. appendCsv writes its values in this same order.
	 */
	public static void appendCsvHeader(StringBuilder builder) {
		IdNameDescriptionEntity.appendCsvHeader(builder);
		builder.append(",\"Default\",\"Default Priority\",\"Priorities\",\"Projects\"");
	}
	public void appendCsv(StringBuilder builder) {
		super.appendCsv(builder);
		builder.append(",");
		// The primitive flag is boxed because getYesNo is called with a Boolean.
		CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(Boolean.valueOf(getDefaultScheme())));
		CliUtils.appendDoubleQuoteStringWithComma(builder, getDefaultPriorityName());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getNameListAsString(getPriorityList()));
		CliUtils.appendDoubleQuoteString(builder, getProjectKeysAsString());
	}
	public void appendFormattedOutput(StringBuilder builder) {
		super.appendFormattedOutput(builder);
		PrettyUtils.appendLine(builder, "Default", Boolean.valueOf(getDefaultScheme()));
		PrettyUtils.appendLine(builder, "Default priority", getDefaultPriorityName());
		if (!getPriorityList().isEmpty()) {
			PrettyUtils.appendLine(builder, "Priorities", "");
			for (RemotePriority entry : getPriorityList()) {
				PrettyUtils.appendLine(builder, "Priority", "", 1);
				entry.appendFormattedOutput(builder, 2);
			}
		}
		if (!getProjectKeys().isEmpty()) {
			PrettyUtils.appendLine(builder, "Projects", "");
			for (String entry : getProjectKeys()) {
				PrettyUtils.appendLine(builder, "Project", entry, 1);
			}
		}
	}
	/**
	 * Joins the project keys with listToSeparatedStringNoBlank.
	 */
	public String getProjectKeysAsString() {
		return CliUtils.listToSeparatedStringNoBlank(getProjectKeys());
	}
	/**
	 * Must run before appendCsv, appendFormattedOutput or getDefaultPriorityName, since they
	 * iterate priorityList. The order follows priorityIds. An id missing from the map is skipped.
	 */
	public void setPriorityList(Map<String, RemotePriority> map) {
		// Each call builds a new list instead of adding to the old one, and ids repeated in
		// priorityIds produce repeated entries. Example: ids ["3","1","9"] with a map holding only
		// 1 and 3 gives [priority 3, priority 1].
		priorityList = new ArrayList<RemotePriority>();
		priorityIds.forEach(entry -> {
			RemotePriority priority = map.get(entry);
			if (priority != null) {
				priorityList.add(priority);
			}
		});
	}
	/**
	 * Uses the base comparison first. On a tie it compares the other object's id with this one,
	 * which is descending. Example: equal base keys, this id 5, other id 7 gives a positive
	 * result, so 7 sorts first.
	 */
	public int compareTo(IdNameEntity object) {
		int compareName = super.compareTo(object);
		return compareName != 0 ? compareName : object.getId().compareTo(getId());
	}
	public boolean getDefaultScheme() {
		return defaultScheme;
	}
	public void setDefaultScheme(boolean defaultScheme) {
		this.defaultScheme = defaultScheme;
	}
	/**
	 * Compares each priority's id string with defaultPriorityId and returns the first matching
	 * name. When nothing matches, it returns the raw id: a default of "4" that is not in the list
	 * returns "4". A null id returns null.
	 */
	public String getDefaultPriorityName() {
		String name = defaultPriorityId;
		for (RemotePriority entry : getPriorityList()) {
			if (entry.getIdString().equals(defaultPriorityId)) {
				name = entry.getName();
				break;
			}
		}
		return name;
	}
	public String getDefaultPriorityId() {
		return defaultPriorityId;
	}
	/**
	 * Despite its name, this setter writes defaultPriorityId, the same field that
	 * getDefaultPriorityId reads.
	 */
	public void setDefaultOptionId(String defaultOptionId) {
		this.defaultPriorityId = defaultOptionId;
	}
	public List<String> getProjectKeys() {
		return projectKeys;
	}
	public void setProjectKeys(List<String> projectKeys) {
		this.projectKeys = projectKeys;
	}
	public List<String> getPriorityIds() {
		return priorityIds;
	}
	public void setPriorityIds(List<String> priorityIds) {
		this.priorityIds = priorityIds;
	}
	public List<RemotePriority> getPriorityList() {
		return priorityList;
	}
	/**
	 * Replaces the list directly without checking priorityIds, so the order and content can differ
	 * from the ids.
	 */
	public void setPriorityList(List<RemotePriority> priorityList) {
		this.priorityList = priorityList;
	}
}
