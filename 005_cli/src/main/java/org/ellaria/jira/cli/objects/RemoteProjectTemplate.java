/*
 * Wraps one project template entry parsed from a JSON object, adding template-specific keys to the
 * id, name and description held by the parent entity. The constructor copies each key from the
 * JSON and then reuses the item module key as the id. As a result, getKey and the "Key" column in
 * both the CSV and the formatted output all show that value. appendCsvHeader writes its four
 * column names in the same order that appendCsv writes its values, so the two must change
 * together. findTemplate picks one template from a list by name or by template module key.
 */
package org.ellaria.jira.cli.objects;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdNameDescriptionEntity;

public class RemoteProjectTemplate extends StringIdNameDescriptionEntity {
	// {"itemModuleCompleteKey":"com.pyxis.greenhopper.jira:gh-simplified-blank-working","projectTemplateModuleCompleteKey":"com.pyxis.greenhopper.jira:gh-simplified-basic","key":"gh-simplified-blank-working","name":"Working on a software project.","description":"","projectTypeKey":"business","iconUrl":null,"longDescription":"","createProject":true},

	public String itemModuleCompleteKey;
	protected String projectTemplateModuleCompleteKey;
	protected String projectTypeKey;
	protected Boolean allowCreateProject;

	public RemoteProjectTemplate(JSONObject json) {
		super(json);
		setItemModuleCompleteKey(JsonUtils.getString(json, "itemModuleCompleteKey"));
		setProjectTemplateModuleCompleteKey(JsonUtils.getString(json, "projectTemplateModuleCompleteKey"));
		setProjectTypeKey(JsonUtils.getString(json, "projectTypeKey"));
		// The JSON field is named createProject but is kept as allowCreateProject.
		setAllowCreateProject(JsonUtils.getBoolean(json, "createProject"));
		// The id is set last, from the item module key, which replaces any id the parent
		// constructor read from the JSON.
		setId(getItemModuleCompleteKey());
	}

	public static void appendCsvHeader(StringBuilder builder) {
		builder.append("\"Key\",\"Name\",\"Description\",\"Type\"");
	}

	public void appendFormattedOutput(StringBuilder builder) {
		PrettyUtils.appendLine(builder, "Key", getId());
		PrettyUtils.appendLine(builder, "Name", getName());
		PrettyUtils.appendLine(builder, "Description", getDescription());
		PrettyUtils.appendLine(builder, "Type", getProjectTypeKey());
	}

	public String getFormattedOutput() {
		StringBuilder builder = new StringBuilder();
		appendFormattedOutput(builder);
		return builder.toString();
	}

	public void appendCsv(StringBuilder builder) {
		// Only the last value is written without a trailing comma, so the row ends without a
		// separator; the column order matches appendCsvHeader.
		CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getDescription());
		CliUtils.appendDoubleQuoteString(builder, getProjectTypeKey());
	}

	/**
	 * Returns the first template whose name or template module key equals templateName, ignoring
	 * case. It returns null when either argument is null or when nothing matches. For example,
	 * "working on a software project." matches the sample name above. The id and the item module
	 * key are not compared.
	 */
	public static RemoteProjectTemplate findTemplate(String templateName, List<? extends RemoteProjectTemplate> list) {
		RemoteProjectTemplate result = null;
		if ((list != null) && (templateName != null)) {
			for (RemoteProjectTemplate template : list) {
				if (templateName.equalsIgnoreCase(template.getName()) //
						|| templateName.equalsIgnoreCase(template.getProjectTemplateModuleCompleteKey())) {
					result = template;
					break;
				}
			}
		}
		return result;
	}

	public String getKey() {
		return getId();
	}

	public String getItemModuleCompleteKey() {
		return itemModuleCompleteKey;
	}

	public void setItemModuleCompleteKey(String itemModuleCompleteKey) {
		this.itemModuleCompleteKey = itemModuleCompleteKey;
	}

	public String getProjectTemplateModuleCompleteKey() {
		return projectTemplateModuleCompleteKey;
	}

	public void setProjectTemplateModuleCompleteKey(String projectTemplateModuleCompleteKey) {
		this.projectTemplateModuleCompleteKey = projectTemplateModuleCompleteKey;
	}

	public String getProjectTypeKey() {
		return projectTypeKey;
	}

	public void setProjectTypeKey(String projectTypeKey) {
		this.projectTypeKey = projectTypeKey;
	}

	public Boolean getAllowCreateProject() {
		return allowCreateProject;
	}

	public void setAllowCreateProject(Boolean allowCreateProject) {
		this.allowCreateProject = allowCreateProject;
	}

	@Override
	public String toString() {
		return "[name: " + getName() //
				+ ", projectTemplateModuleCompleteKey: " + getProjectTemplateModuleCompleteKey() //
				+ ", projectTypeKey: " + getProjectTypeKey() //
				+ ", itemModuleCompleteKey: " + getItemModuleCompleteKey() //
				+ ", allowCreateProject: " + getAllowCreateProject() //
				+ "]";
	}

}
