/*
 * Parses a legacy permission scheme through the shared RemoteScheme constructor, with the type
 * label "PermissionScheme".
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;

public class RemotePermissionSchemeLegacy extends RemoteScheme {
	public RemotePermissionSchemeLegacy(JSONObject json) {
		super(json, "PermissionScheme");
	}
}
