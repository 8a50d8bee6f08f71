/*
 * Root bean holding only a nullable Long id, set from a value, from the JSON "id" key, or left
 * unset.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

// base class for entities identified only by an id

public class RemoteSimpleEntity {
    protected Long id;

    RemoteSimpleEntity() {
    }

    RemoteSimpleEntity(Long id) {
        this.id = id;
    }

    RemoteSimpleEntity(JSONObject jsonObject) {
        id = JsonUtils.getLongOrNull(jsonObject, "id");
    }

    public Long getId() {
        return id;
    }

    /**
     * Unboxes the id, so calling this while the id is null throws a NullPointerException.
     */
    public String getIdString() {
        return Long.toString(id);
    }

    public void setId(Long id) {
        this.id = id;
    }
}
