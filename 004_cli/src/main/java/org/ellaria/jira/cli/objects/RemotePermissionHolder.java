/*
 * Represents one grant in a permission scheme: which holder receives a permission. The caller
 * supplies the permission label and a map from lower-cased holder type to a category. The
 * constructor stores the id, the map and holder.type, then resolves a display name into
 * projectRole and stores the label. setPermissionGrants reads the map and the type, so both must
 * be set before it runs. RemotePermissionScheme later merges the projectRole values of grants that
 * share a label.
 */
package org.ellaria.jira.cli.objects;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

public class RemotePermissionHolder extends IdNameDescriptionEntity {
	private Long holderId;
	private Map<String, String> holderType;
	private String projectRole;
	private String type;
	private String permission;
	private String permissionGrants;
	/**
	 * Keep this order: setPermissionGrants needs holderTypes and type to be set already. holderId
	 * is not filled here.
	 */
	public RemotePermissionHolder(JSONObject json, String permissionLabel, Map<String, String> holderTypes) throws CliClient.ClientException {
		setId(JsonUtils.getLong(json, "id"));
		setHolderType(holderTypes);
		setType(JsonUtils.getString(JsonUtils.getJson(json, "holder"), "type"));
		setPermissionGrants(json);
		setPermission(permissionLabel);
	}
	/**
	 * Writes only a fixed header-like text. It does not write any of this holder's values.
	 */
	public void appendFormattedOutput(StringBuilder builder) {
		builder.append("\"Id\",\"Role\",\"Permission\"");
	}
	/**
	 * Writes one line at the given indent level, with the permission label as the caption and the
	 * resolved holder name as the value.
	 */
	public void appendFormattedOutput(StringBuilder builder, int level) {
		PrettyUtils.appendLine(builder, getPermission(), getProjectRole(), level);
	}
	@Override
	public void appendCsv(StringBuilder builder) {
		super.appendCsv(builder);
	}
	@Override
	public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) {
		super.appendCsv(builder, dateFormatHelper);
	}
	public Long getHolderId() {
		return holderId;
	}
	public void setHolderId(Long holderId) {
		this.holderId = holderId;
	}
	public String getProjectRole() {
		return projectRole;
	}
	public void setProjectRole(String projectRole) {
		this.projectRole = projectRole;
	}
	public void setPermission(String permission) {
		this.permission = permission;
	}
	public String getPermission() {
		return permission;
	}
	/**
	 * The holder type is lower-cased and looked up in the map, and the result picks the case.
	 * Every type that can occur needs an entry, because switching on a null String throws
	 * NullPointerException.
	 */
	public void setPermissionGrants(JSONObject json) {
		switch (getHolderType().get(getType().toLowerCase())) {
		// Group, project role and user read a name from the matching object nested under "holder".
		// The other categories use fixed labels.
		case "group":
			JSONObject group = JsonUtils.getJson(JsonUtils.getJson(json, "holder"), "group");
			setProjectRole(JsonUtils.getString(group, "name"));
			break;
		case "assignee":
			setProjectRole("Current assignee");
			break;
		case "reporter":
			setProjectRole("Reporter");
			break;
		case "anyone":
			setProjectRole("Any-one");
			break;
		case "projectrole":
			JSONObject role = JsonUtils.getJson(JsonUtils.getJson(json, "holder"), "projectRole");
			setProjectRole(JsonUtils.getString(role, "name"));
			break;
		case "projectlead":
			setProjectRole("Project lead");
			break;
		case "applicationrole":
			setProjectRole("Any-logged-in-user");
			break;
		case "user":
			JSONObject user = JsonUtils.getJson(JsonUtils.getJson(json, "holder"), "user");
			setProjectRole(JsonUtils.getString(user, "displayName"));
			break;
		// Both custom-field cases take index 1 of holder.field.clauseNames, so that array needs at
		// least two entries, or get fails.
		case "groupcustomfield":
			JSONArray groupCustomfield = JsonUtils.getJsonArray(JsonUtils.getJson(JsonUtils.getJson(json, "holder"), "field"), "clauseNames");
			setProjectRole((String) groupCustomfield.get(1));
			break;
		case "usercustomfield":
			JSONArray userCustomfield = JsonUtils.getJsonArray(JsonUtils.getJson(JsonUtils.getJson(json, "holder"), "field"), "clauseNames");
			setProjectRole((String) userCustomfield.get(1));
			break;
		// An unknown category leaves projectRole as it is, which is null for a new object.
		default:
			break;
		}
	}
	public String getPermissionGrants() {
		return permissionGrants;
	}
	public Map<String, String> getHolderType() {
		return holderType;
	}
	public void setHolderType(Map<String, String> holderType) {
		this.holderType = holderType;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
