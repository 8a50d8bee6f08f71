/*
 * Holds a JSON value whose text rendering is always a fixed unavailable message, whatever flags
 * are passed.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;

public class FieldTimeToResolution extends FieldAsJson {

	public FieldTimeToResolution(String customFieldId, JSONObject workRatio) {
		super(customFieldId, workRatio);
	}

	@Override 
	public String getString(boolean withId, boolean needQuoted) {
		return "Field value is not available";
	}

}
