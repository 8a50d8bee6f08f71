/*
 * Status category entity that adds a key and a color name to the parent's id, name and
 * description. It is built either from an id, key and color with an empty name and description, or
 * from a JSON object whose color comes from the "colorName" field. The CSV header, the CSV row and
 * the formatted output all list id, name, key and color in that order. getNumberOfColumns reports
 * that count, so all four must change together.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

public class RemoteStatusCategory extends IdNameDescriptionEntity {
	// "statusCategory": { "self":
	// "/rest/api/latest/statuscategory/4",
	// "id": 4, "key": "indeterminate",
	// "colorName": "yellow", "name": "In Progress" } },
	protected String key;
	protected String color;

	public RemoteStatusCategory(long id, String key, String color) {
		// Name and description are set to empty strings, so a category built this way prints an
		// empty Category Name column.
		super(Long.valueOf(id), "", "");
		this.key = key;
		this.color = color;
	}

	public RemoteStatusCategory(JSONObject json) {
		super(json);
		key = JsonUtils.getString(json, "key");
		color = JsonUtils.getString(json, "colorName");
	}

	public static void appendCsvHeader(StringBuilder builder) {
		builder.append("\"Category Id\",\"Category Name\",\"Category Key\",\"Category Color\"");
	}

	@Override
	public void appendCsv(StringBuilder builder) {
		CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
		// The final value is written without a trailing comma to end the row.
		CliUtils.appendDoubleQuoteString(builder, getColor());
	}

	@Override
	public void appendFormattedOutput(StringBuilder builder) {
		PrettyUtils.appendLine(builder, "Category id", getId());
		PrettyUtils.appendLine(builder, "Category name", getName());
		PrettyUtils.appendLine(builder, "Category key", getKey());
		PrettyUtils.appendLine(builder, "Category color", getColor());
	}

	public static int getNumberOfColumns() {
		// Must match the four columns written by appendCsvHeader and appendCsv.
		return 4; // Id, name, key, color
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

}
