package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * A field of a transition's screen: its id, name and whether it is required.
 */
public class RemoteField {

    protected final String id;
    protected final String name;
    protected final boolean required;

    public RemoteField(String id, JSONObject json) {
        this.id = id;
        this.name = JsonUtils.getString(json, "name");
        this.required = JsonUtils.getBoolean(json, "required");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getRequired() {
        return required;
    }
}
