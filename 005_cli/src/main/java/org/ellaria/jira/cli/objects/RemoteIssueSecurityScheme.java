/*
 * Wraps a JSON object as a RemoteScheme, passing it the fixed label "IssueSecurityScheme".
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;

public class RemoteIssueSecurityScheme extends RemoteScheme
{
    public RemoteIssueSecurityScheme(JSONObject json)
    {
        super(json, "IssueSecurityScheme");
    }
}
