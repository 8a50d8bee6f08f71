/*
 * Adds a description to the text-id-and-name entity for the text output only; the CSV inherited
 * from the parent stays id and name.
 */
package org.ellaria.common.entities;

import org.ellaria.common.cli.PrettyUtils;

/**
 * Entity with a String id, a name and a description.
 */
public class StringIdNameDescriptionEntity extends StringIdNameEntity {
    protected String description;

    public StringIdNameDescriptionEntity(String id, String name, String description) {
        super(id, name);
        this.description = description;
    }

    public StringIdNameDescriptionEntity(org.json.simple.JSONObject json) {
        this(org.ellaria.common.cli.JsonUtils.getString(json, "id"), org.ellaria.common.cli.JsonUtils.getString(json, "name"),
                org.ellaria.common.cli.JsonUtils.getString(json, "description"));
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        // The Id and Name lines come first, then Description.
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Description", description);
    }
}
