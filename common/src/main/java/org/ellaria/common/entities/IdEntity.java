/*
 * Holds a nullable Long id and renders it as a text line, a quoted CSV field or a JSON object;
 * subclasses extend each of these forms by calling the parent first.
 */
package org.ellaria.common.entities;

import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.json.simple.JSONObject;

/**
 * Entity with a numeric id.
 */
public class IdEntity extends AbstractEntity {
    /**
     * Null means no id: getIdString then gives "" and getJson leaves out the "id" key.
     */
    protected Long id;

    /**
     * Leaves the id null; for subclasses that fill their fields themselves.
     */
    protected IdEntity() {
    }

    public IdEntity(Long id) {
        this.id = id;
    }

    public IdEntity(JSONObject json) {
        this(JsonUtils.getLongOrNull(json, "id"));
    }

    public Long getId() {
        return id;
    }

    public String getIdString() {
        return id == null ? "" : id.toString();
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        // Level 0, the outermost indentation.
        appendFormattedOutput(builder, 0);
    }

    /** The lines indented by the level. */
    public void appendFormattedOutput(StringBuilder builder, int level) {
        PrettyUtils.appendLine(builder, "Id", id, level);
    }

    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteString(builder, id);
    }

    public void appendCsv(StringBuilder builder, org.ellaria.common.cli.DateFormatHelper dateFormatHelper) {
        // The date format is ignored, since an id has no dates.
        appendCsv(builder);
    }

    /** The entity as JSON for a request. */
    @SuppressWarnings("unchecked")
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        if (id != null) {
            // Written as a string, so id 10000 gives "10000" rather than a JSON number.
            json.put("id", getIdString());
        }
        return json;
    }
}
