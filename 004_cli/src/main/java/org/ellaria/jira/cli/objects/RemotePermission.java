/*
 * Represents a permission with a key, a name and a description from KeyNameDescriptionEntity, plus
 * a "type" string read from the same JSON. It writes one CSV row of four quoted columns that
 * matches appendCsvHeader, and the formatted output reuses that same CSV row. Sorting goes by key.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.KeyNameDescriptionEntity;
import org.ellaria.common.entities.KeyNameEntity;

public class RemotePermission extends KeyNameDescriptionEntity {
	private String type;
	public RemotePermission(JSONObject json) {
		super(json);
		type = JsonUtils.getString(json, "type");
	}
	public static void appendCsvHeader(StringBuilder builder) {
		builder.append("\"Key\",\"Name\",\"Type\",\"Description\"");
	}
	/**
	 * Column order must match appendCsvHeader: key, name, type, description. Only the last column
	 * is written without a trailing comma.
	 */
	public void appendCsv(StringBuilder builder) {
		CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
		CliUtils.appendDoubleQuoteStringWithComma(builder, getType());
		CliUtils.appendDoubleQuoteString(builder, getDescription());
	}
	public void appendFormattedOutput(StringBuilder builder) {
		appendCsv(builder);
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Ordering uses only the keys, compared as Strings, so two permissions with the same key
	 * compare as equal whatever their names are.
	 */
	@Override
	public int compareTo(KeyNameEntity object) {
		return getKey().compareTo(object.getKey());
	}
	/**
	 * Delegates to compareTo, so for RemotePermission elements the list is sorted by key.
	 */
	public static Comparator<? extends KeyNameDescriptionEntity> comparator = new Comparator<KeyNameDescriptionEntity>() {
		public int compare(KeyNameDescriptionEntity o1, KeyNameDescriptionEntity o2) {
			return o1.compareTo(o2);
		}
	};
}
