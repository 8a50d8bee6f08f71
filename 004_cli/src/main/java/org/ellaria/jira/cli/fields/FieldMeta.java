package org.ellaria.jira.cli.fields;

import java.io.PrintStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * What Jira says of one field in the create or edit metadata: its id, name, schema (type, item
 * type, custom type and id) and allowed values. Sorted by name.
 */
public class FieldMeta implements Comparable<FieldMeta> {

    protected final String id;
    protected final JSONObject json;
    protected final JSONObject schema;

    public FieldMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        JSONObject jsonSchema = JsonUtils.getJson(json, "schema");
        this.schema = jsonSchema == null ? new JSONObject() : jsonSchema;
    }

    /** A field as the field resource describes it, with its own id. */
    public FieldMeta(JSONObject json) {
        this(JsonUtils.getString(json, "id"), json);
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return JsonUtils.getString(json, "key").equals("") ? id : JsonUtils.getString(json, "key");
    }

    public String getName() {
        return JsonUtils.getString(json, "name");
    }

    /** The schema type, like string, number, user, array or option. */
    public String getType() {
        return JsonUtils.getString(schema, "type");
    }

    /** The type of the items of an array field. */
    public String getItemType() {
        return JsonUtils.getString(schema, "items");
    }

    public boolean getCustom() {
        return schema.containsKey("custom");
    }

    /** The custom field type key; "" for a system field. */
    public String getCustomType() {
        return JsonUtils.getString(schema, "custom");
    }

    public Long getCustomId() {
        return JsonUtils.getLongOrNull(schema, "customId");
    }

    public String getCustomIdString() {
        return getCustomId() == null ? "" : getCustomId().toString();
    }

    public boolean isArrayType() {
        return "array".equals(getType());
    }

    public boolean isTextType() {
        return "string".equals(getType());
    }

    public boolean isLabel() {
        return "labels".equals(getId()) || getCustomType().endsWith(":labels");
    }

    public boolean hasAllowedValues() {
        return !JsonUtils.getJsonArray(json, "allowedValues").isEmpty();
    }

    /** The id of the allowed value whose id, name, value or key is the value; null when none. */
    public String getAllowedId(String value) {
        return findAllowedId(JsonUtils.getJsonArray(json, "allowedValues"), value);
    }

    /** The id of the child value of the allowed value with the parent id; null when none. */
    public String getAllowedChildId(String parentId, String value) {
        for (Object entry : JsonUtils.getJsonArray(json, "allowedValues")) {
            if (JsonUtils.getString((JSONObject) entry, "id").equals(parentId)) {
                return findAllowedId(JsonUtils.getJsonArray((JSONObject) entry, "children"), value);
            }
        }
        return null;
    }

    protected static String findAllowedId(JSONArray values, String value) {
        for (Object entry : values) {
            JSONObject allowed = (JSONObject) entry;
            for (String key : new String[] {"id", "name", "value", "key"}) {
                if (value != null && value.equalsIgnoreCase(JsonUtils.getString(allowed, key))) {
                    return JsonUtils.getString(allowed, "id");
                }
            }
        }
        return null;
    }

    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Id\",\"Name\",\"Type\",\"Custom\",\"Custom Type\",\"Custom Id\"");
    }

    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getType());
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(getCustom()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCustomType());
        CliUtils.appendDoubleQuoteString(builder, getCustomId());
    }

    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Type", getType());
        PrettyUtils.appendLine(builder, "Item type", getItemType());
        PrettyUtils.appendLine(builder, "Custom type", getCustomType());
        PrettyUtils.appendLine(builder, "Allowed values", hasAllowedValues() ? JsonUtils.getJsonArray(json, "allowedValues").size() : 0);
    }

    public String getFormattedOutput() {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder);
        return builder.toString();
    }

    public void debugLog() {
        debugLog(System.out);
    }

    public void debugLog(PrintStream out) {
        out.println("Field meta: " + id + " " + json);
    }

    @Override
    public int compareTo(FieldMeta other) {
        int compare = getName().compareToIgnoreCase(other.getName());
        return compare != 0 ? compare : getId().compareTo(other.getId());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FieldMeta && getId().equals(((FieldMeta) other).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
