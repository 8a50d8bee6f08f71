/*
 * Builds a permission scheme from JSON: id, name, description, and whether it is the default
 * scheme, meaning its id is 0. Each entry of the "permissions" array is matched by its permission
 * key against a map of known permissions and becomes a RemotePermissionHolder. Grants that share a
 * permission label are then folded into one holder, whose projectRole lists every holder name. The
 * output has a CSV row with a Default column, and the formatted view nests each permission under a
 * "Permissions" heading.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

public class RemotePermissionScheme extends IdNameDescriptionEntity {
	protected Boolean defaultScheme;
	protected List<RemotePermissionHolder> permissionHolderList;
	public RemotePermissionScheme(Long id, String name, String description) {
		super(id, name, description);
	}
	/**
	 * The id, name and description are read again after super(json). The default flag is true only
	 * when the id equals 0.
	 */
	public RemotePermissionScheme(JSONObject json, Map<String, RemotePermission> permissionKeyValues, Map<String, String> holderTypes) throws CliClient.ClientException {
		super(json);
		setId(JsonUtils.getLong(json, "id"));
		setName(JsonUtils.getString(json, "name"));
		setDescription(JsonUtils.getString(json, "description"));
		setDefaultScheme(getId() == 0);
		String permission = JsonUtils.getString(json, "permissions");
		// When the permissions text is blank or either map is null, permissionHolderList stays
		// null, and appendFormattedOutput checks for that.
		if (StringUtils.isNotBlank(permission) && permissionKeyValues != null && holderTypes != null) {
			JSONArray permissions = JsonUtils.getJsonArray(permission);
			List<RemotePermissionHolder> list = new ArrayList<RemotePermissionHolder>();
			List<RemotePermissionHolder> duplicates = new ArrayList<RemotePermissionHolder>();
			if (!permissions.isEmpty()) {
				for (Object entry : permissions) {
					// Entries that are not JSON objects are skipped. So are entries whose
					// permission key is missing from permissionKeyValues, without any error.
					if (entry != null && entry instanceof JSONObject) {
						RemotePermission remotePermission = permissionKeyValues.get(JsonUtils.getString((JSONObject) entry, "permission"));
						if (remotePermission != null) {
							RemotePermissionHolder permissionScheme = new RemotePermissionHolder((JSONObject) entry, remotePermission != null ? remotePermission.getName() : null, holderTypes);
							// The first grant for each label is kept in list, and later grants go
							// to duplicates for merging. Example: BROWSE granted to group A, then
							// to role B, leaves A's holder in list and B's in duplicates.
							if (!findByPermission(permissionScheme.getPermission(), list)) {
								list.add(permissionScheme);
							} else {
								duplicates.add(permissionScheme);
							}
						}
					}
				}
			}
			setPermissionHolderList(list, duplicates);
		}
	}
	public static void appendCsvHeader(StringBuilder builder) {
		builder.append("\"Id\",\"Name\",\"Description\",\"Default\"");
	}
	/**
	 * Follows appendCsvHeader: the base id, name and description, then a comma and Default as Yes
	 * or No.
	 */
	public void appendCsv(StringBuilder builder) {
		super.appendCsv(builder);
		builder.append(",");
		CliUtils.appendDoubleQuoteString(builder, CliUtils.getYesNo(defaultScheme));
	}
	/**
	 * Each permission gets a "Permission" line at level 1, with its label and merged holder names
	 * at level 2.
	 */
	public void appendFormattedOutput(StringBuilder builder) {
		super.appendFormattedOutput(builder);
		PrettyUtils.appendLine(builder, "Default", CliUtils.getYesNo(defaultScheme));
		if (getPermissionHolderList() != null && !getPermissionHolderList().isEmpty()) {
			PrettyUtils.appendLine(builder, "Permissions", "");
			for (RemotePermissionHolder entry : getPermissionHolderList()) {
				PrettyUtils.appendLine(builder, "Permission", "", 1);
				entry.appendFormattedOutput(builder, 2);
			}
		}
	}
	public Boolean getDefaultScheme() {
		return defaultScheme;
	}
	public void setDefaultScheme(Boolean defaultScheme) {
		this.defaultScheme = defaultScheme;
	}
	public List<RemotePermissionHolder> getPermissionHolderList() {
		return permissionHolderList;
	}
	/**
	 * For each unique holder, its own name comes first, followed by the names of all duplicates
	 * with an equal label, in input order. The list is joined with listToSeparatedString, and the
	 * holder's projectRole is changed in place. When there are no duplicates, the list is stored
	 * unchanged. duplicatePermissionList must not be null.
	 */
	public void setPermissionHolderList(List<RemotePermissionHolder> permissionHolderList, List<RemotePermissionHolder> duplicatePermissionList) {
		if (!duplicatePermissionList.isEmpty()) {
			for (RemotePermissionHolder uniquePermission : permissionHolderList) {
				List<String> projectRoles = new ArrayList<String>();
				projectRoles.add(uniquePermission.getProjectRole());
				for (RemotePermissionHolder dupPermission : duplicatePermissionList) {
					if (dupPermission.getPermission().equals(uniquePermission.getPermission())) {
						projectRoles.add(dupPermission.getProjectRole());
					}
				}
				uniquePermission.setProjectRole(CliUtils.listToSeparatedString(projectRoles));
			}
		}
		this.permissionHolderList = permissionHolderList;
	}
	/**
	 * A null list counts as empty. The check is a linear scan with equals on each entry's
	 * permission label.
	 */
	private boolean findByPermission(String name, List<RemotePermissionHolder> roles) {
		return Optional.ofNullable(roles)
	      .orElseGet(Collections::emptyList)
	      .stream()
	      .anyMatch(entry -> entry.getPermission().equals(name));
	}
}
