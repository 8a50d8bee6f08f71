/*
 * Stores an organization field value as a JSON object with an id key and, when built from a name,
 * a name key too, and renders it as text. The name-based constructor resolves the id through an
 * OrganizationConverter before filling the object. getString builds on getBaseString and
 * getIdString, and appends the id only when the name is non-empty.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

public class FieldOrganization extends FieldAsJson {

    public FieldOrganization(String name, JSONObject value) {
        super(name, value);
    }

    public FieldOrganization(String name, Long value) {
        super(name, JsonUtils.getElementJson("id", value));
    }

    public FieldOrganization(String name, String value, OrganizationConverter converter) throws CliClient.ClientException, CliClient.RemoteRestException {
        // The object is created empty and then filled in place through getJsonValue. A failed
        // converter lookup throws its exception out of the constructor.
        super(name, new JSONObject());
        Long id = converter.convertOrganizationNameToId(value);
        JSONObject json = getJsonValue();
        json.put("name", value);
        json.put("id", id);
    }

    @Override
    protected String getBaseString() {
        return value != null && value instanceof JSONObject ? JsonUtils.getString(((JSONObject) value), "name") : "";
    }

    protected String getIdString() {
        return value != null && value instanceof JSONObject ? JsonUtils.getString(((JSONObject) value), "id") : "";
    }

    protected Integer getId() {
        return value != null && value instanceof JSONObject ? Integer.valueOf(JsonUtils.getInteger(((JSONObject) value), "id")) : null;
    }

    @Override
    public String getString(boolean withId, boolean needQuoted) {
        String result = getBaseString();
        // An empty name skips quoting and the id suffix, so the result is an empty string rather
        // than " ()". Example: name Acme with id 5 and both flags set gives the quoted name
        // followed by " (5)".
        if (!"".equals(result)) {
            if (needQuoted) {
                result = CliUtils.quoteString(result);
            }
            if (withId) {
                result = result + " (" + getIdString() + ")";
            }
        }
        return result;
    }
}
