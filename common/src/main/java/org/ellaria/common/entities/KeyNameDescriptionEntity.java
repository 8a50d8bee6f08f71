package org.ellaria.common.entities;

import org.ellaria.common.cli.JsonUtils;
import org.json.simple.JSONObject;

/**
 * Entity known by a key, with a name and a description.
 */
public class KeyNameDescriptionEntity extends KeyNameEntity {
    protected String description;

    public KeyNameDescriptionEntity(JSONObject json) {
        super(json);
        description = JsonUtils.getString(json, "description");
    }

    public String getDescription() {
        return description;
    }
}
