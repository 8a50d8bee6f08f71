/*
 * Stores a string, or null, and sends it as a JSON object with a single name key.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;

public class FieldAsName extends Field {
	
	public FieldAsName(String name, String value) {
		super(name, value);
	}

    @Override
    public void setValue(Object value) {
    	// Other types are silently dropped.
    	if (value == null || value instanceof String)
    		super.setValue(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject getJsonValue() {
    	// A new object is built on every call, so a null value yields name mapped to null.
    	JSONObject json = new JSONObject();
        json.put("name", this.getValue());
    	return json;
    }

}
