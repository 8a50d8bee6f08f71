/*
 * Option field that keeps a display value in the inherited value slot and a separate id, showing
 * the value but sending only the id in JSON.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;

public class FieldAsIdAndValue extends FieldAsId {

    protected String id;

    public FieldAsIdAndValue(String externalName, String id, String value) {
        super(externalName, value);
        this.id = id;
    }

    public FieldAsIdAndValue(String externalName, Long id, String value) {
        this(externalName, Long.toString(id), value, null);
    }

    public FieldAsIdAndValue(String externalName, String id, String value,
            OptionConverter converter) {
        super(externalName, value, converter);
        this.id = id;
    }

    public FieldAsIdAndValue(String externalName, Long id, String value,
            OptionConverter converter) {
        this(externalName, Long.toString(id), value, converter);
    }

    @Override
    public String getString(boolean withId, boolean needQuote) {
        // With withId, the stored value is followed by the id in parentheses, so value "High" with
        // id "2" gives "High (2)". That path applies no conversion and no quoting.
        return withId ? super.getBaseString() + " (" + id + ")" : getString();
    }

    @Override
    public JSONObject getJsonValue() {
        JSONObject json = new JSONObject();
        // The "id" key receives the separate id member, not the stored value.
        json.put("id", id);
        return json;
    }

}
