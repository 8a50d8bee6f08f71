/*
 * Issue reference field whose value is the issue's JSON object. It can be wrapped as a RemoteIssue
 * or read for its key.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.jira.cli.objects.RemoteIssue;

public class FieldIssue extends FieldAsJson {

    public FieldIssue(String externalName, JSONObject jsonValue) {
        super(externalName, jsonValue);
    }

    public FieldIssue(String externalName, String issueKey) {
        super(externalName, null);
        if (issueKey != null) {
            JSONObject json = new JSONObject();
            // The key is upper-cased, so "abc-12" is stored as {"key":"ABC-12"}. A null key leaves
            // the value null, and then getKey and getRemoteIssue return null.
            json.put("key", issueKey.toUpperCase());
            this.setValue(json);
        }
    }

    public RemoteIssue getRemoteIssue() {
        return getJsonValue() == null ? null : new RemoteIssue(getJsonValue());
    }

    public String getKey() {
        return getJsonValue() == null ? null : JsonUtils.getString(this.getJsonValue(), "key");
    }
    
}
