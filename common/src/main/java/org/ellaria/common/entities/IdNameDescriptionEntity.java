/*
 * Adds a description to the id and name: it is read from JSON and written as a third CSV column, a
 * third text line and a "description" JSON key.
 */
package org.ellaria.common.entities;

import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.json.simple.JSONObject;

/**
 * Entity with a numeric id, a name and a description.
 */
public class IdNameDescriptionEntity extends IdNameEntity {
    protected String description;

    protected IdNameDescriptionEntity() {
    }

    public IdNameDescriptionEntity(Long id, String name, String description) {
        super(id, name);
        this.description = description;
    }

    public IdNameDescriptionEntity(JSONObject json) {
        // Takes the three values from the "id", "name" and "description" keys.
        this(JsonUtils.getLongOrNull(json, "id"), JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Column order matches appendCsv: id, name, description.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Id\",\"Name\",\"Description\"");
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        // The parent writes id and name with no trailing comma, so the separator is added here
        // before the description.
        super.appendCsv(builder);
        builder.append(',');
        CliUtils.appendDoubleQuoteString(builder, description);
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, int level) {
        super.appendFormattedOutput(builder, level);
        // Comes after the Id and Name lines that the parent chain writes.
        PrettyUtils.appendLine(builder, "Description", description, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject getJson() {
        JSONObject json = super.getJson();
        // Put even when null, so the key is always present in the JSON.
        json.put("description", description);
        return json;
    }
}
