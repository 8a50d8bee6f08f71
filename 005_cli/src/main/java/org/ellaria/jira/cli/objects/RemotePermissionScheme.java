/*
 * Wraps a JSON object as a RemoteScheme, passing it the fixed label "PermissionScheme".
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;

public class RemotePermissionScheme extends RemoteScheme
{
    public RemotePermissionScheme(JSONObject json)
    {
        super(json, "PermissionScheme");
    }
}
