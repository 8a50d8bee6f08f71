/*
 * Project field holding a project id and, when known, its key. Display prefers the key, and JSON
 * carries both.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.jira.cli.converters.Converter;

import org.apache.commons.lang.math.NumberUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

public class FieldProject extends FieldAsId {

    protected String key;

    public FieldProject(String externalName, String id) {
        this(externalName, id, null);
    }
    
    public FieldProject(String externalName, JSONObject projectJson) {
        this(externalName, JsonUtils.getString(projectJson, "id"), null);
        this.key = JsonUtils.getString(projectJson, "key");
    }

    public FieldProject(String externalName, String value, Converter converter) {
        super(externalName, value);
        // A value that is not all digits is treated as a key: it is kept as the key, and the
        // converter's id for it replaces the value. So "ABC" becomes the converter's id with key
        // "ABC", while "10000" stays as the id with no key.
        if (converter != null && !NumberUtils.isDigits(value)) {
            this.setValue(converter.convertProjectKeyToId(value));
                this.key = value;
        }
    }

    @Override
    protected String getBaseString() {
        return key == null ? value.toString() : key;
    }
    
    protected String getKey() {
        return key;
    }
    
    public JSONObject getJsonValue() {
        JSONObject json = new JSONObject();
        json.put("id", value);
        json.put("key", key);
        return json;
    }

}
