package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * Who may see a comment or work log: a group or a project role.
 */
public class RemoteVisibility {

    protected final String type;
    protected final String value;

    public RemoteVisibility(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public RemoteVisibility(JSONObject json) {
        this(JsonUtils.getString(json, "type"), JsonUtils.getString(json, "value"));
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isGroup() {
        return "group".equals(type);
    }

    /** The role name; "" when the visibility is a group. */
    public String getRole() {
        return isGroup() ? "" : value;
    }

    /** The group name; "" when the visibility is a role. */
    public String getGroup() {
        return isGroup() ? value : "";
    }

    @SuppressWarnings("unchecked")
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("value", value);
        return json;
    }
}
