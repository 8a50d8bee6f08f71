/*
 * Adds a name to the text-id entity. It orders entities by name, ignoring case, and writes the
 * name after the id in the text and CSV forms.
 */
package org.ellaria.common.entities;

import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.json.simple.JSONObject;

/**
 * Entity with a String id and a name; sorted by name.
 */
public class StringIdNameEntity extends StringIdEntity implements Comparable<StringIdNameEntity> {
    protected String name;

    public StringIdNameEntity(String id, String name) {
        super(id);
        this.name = name;
    }

    public StringIdNameEntity(JSONObject json) {
        this(JsonUtils.getString(json, "id"), JsonUtils.getString(json, "name"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static void appendCsvHeader(StringBuilder builder) {
        // Header columns match the order appendCsv writes: id, then name.
        CliUtils.appendDoubleQuoteStringWithComma(builder, "Id");
        CliUtils.appendDoubleQuoteString(builder, "Name");
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        // Writes the id with its own comma instead of calling the parent, whose CSV has no
        // separator.
        CliUtils.appendDoubleQuoteStringWithComma(builder, id);
        CliUtils.appendDoubleQuoteString(builder, name);
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Name", name);
    }

    @Override
    public int compareTo(StringIdNameEntity other) {
        // A null name compares as "null", so sorting does not throw.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }
}
