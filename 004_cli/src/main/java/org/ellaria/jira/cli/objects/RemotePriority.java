/*
 * Represents a priority read from JSON. The base entity supplies id, name and description, and
 * this class adds the status color and the icon URL. It writes a five-column CSV row that matches
 * appendCsvHeader. The formatted output at level 0 delegates to the overload that takes an indent
 * level, which RemotePriorityScheme uses to nest priorities under a scheme.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

public class RemotePriority extends IdNameDescriptionEntity {
	protected String statusColor;
	protected String iconUrl;
	public RemotePriority(Long id, String name, String description) {
		super(id, name, description);
	}
	public RemotePriority(JSONObject json) {
		super(json);
		statusColor = JsonUtils.getString(json, "statusColor");
		iconUrl = JsonUtils.getString(json, "iconUrl");
	}
	public static void appendCsvHeader(StringBuilder builder) {
		builder.append("\"Id\",\"Name\",\"Description\",\"Status Color\",\"Icon URL\"");
	}
	/**
	 * Column order must match appendCsvHeader: the base id, name and description, a separating
	 * comma, then status color and icon URL. The last column has no trailing comma.
	 */
	public void appendCsv(StringBuilder builder) {
		super.appendCsv(builder);
		builder.append(",");
		CliUtils.appendDoubleQuoteStringWithComma(builder, getStatusColor());
		CliUtils.appendDoubleQuoteString(builder, getIconUrl());
	}
	public void appendFormattedOutput(StringBuilder builder) {
		appendFormattedOutput(builder, 0);
	}
	/**
	 * Every line, including the base entity's lines, uses the same level, so a nested priority
	 * stays aligned as a block.
	 */
	public void appendFormattedOutput(StringBuilder builder, int level) {
		super.appendFormattedOutput(builder, level);
		PrettyUtils.appendLine(builder, "Status color", getStatusColor(), level);
		PrettyUtils.appendLine(builder, "Icon URL", getIconUrl(), level);
	}
	/**
	 * Delegates to the inherited compareTo, so the sort order is whatever the base entity defines.
	 */
	public static Comparator<RemotePriority> comparator = new Comparator<RemotePriority>() {
		public int compare(RemotePriority o1, RemotePriority o2) {
			return o1.compareTo(o2);
		}
	};
	public String getStatusColor() {
		return statusColor;
	}
	public void setStatusColor(String statusColor) {
		this.statusColor = statusColor;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
