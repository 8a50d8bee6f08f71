/*
 * Wraps a field value that must be a JSON object and returns that object unchanged as its JSON
 * form.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;

public class FieldAsJson extends Field {
	
	public FieldAsJson(String name, JSONObject value) {
		super(name, value);
	}

    @Override
    public void setValue(Object value) {
    	// Non-object values, null included, are ignored and the old value stays.
    	if (value instanceof JSONObject)
    		super.setValue(value);
    }

    @Override
    public JSONObject getJsonValue() {
    	return (value instanceof JSONObject) ? (JSONObject) value : null;
    }

}
