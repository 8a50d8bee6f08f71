/*
 * Wraps a JSON object as a RemoteScheme, passing it the fixed label "NotificationScheme".
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;

public class RemoteNotificationScheme extends RemoteScheme
{
    public RemoteNotificationScheme(JSONObject json)
    {
        super(json, "NotificationScheme");
    }
}
