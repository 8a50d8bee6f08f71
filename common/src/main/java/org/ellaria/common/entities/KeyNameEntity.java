/*
 * Holds a key and a name read from JSON, prints them as two lines and orders entities by name,
 * ignoring case.
 */
package org.ellaria.common.entities;

import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.json.simple.JSONObject;

/**
 * Entity known by a key, with a name; sorted by name.
 */
public class KeyNameEntity extends AbstractEntity implements Comparable<KeyNameEntity> {
    protected String key;
    protected String name;

    public KeyNameEntity(JSONObject json) {
        // Both fields come from the "key" and "name" JSON keys.
        key = JsonUtils.getString(json, "key");
        name = JsonUtils.getString(json, "name");
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Key", key);
        PrettyUtils.appendLine(builder, "Name", name);
    }

    @Override
    public int compareTo(KeyNameEntity other) {
        // A null name compares as the text "null" instead of throwing.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }
}
