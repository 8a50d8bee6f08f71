/*
 * Specializes the user field for an issue assignee so that "-1" or "@default" (any case) mean the
 * default assignee. This holds both when the key is resolved lazily and when the JSON is built.
 * Cloud JSON carries "id"; other servers get "name", with "@default" sent as "-1".
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;
import org.ellaria.jira.cli.converters.UserConverter;

public class FieldAssignee extends FieldUser {

	public FieldAssignee(String fieldName, String value, String key) {
		super(fieldName, value, key);
	}

	public FieldAssignee(String fieldName, String value, String key, UserConverter converter) {
		super(fieldName, value, key, converter);
	}

	// "-1" and "@default" select the default assignee
	@Override
	public String getKey() {
		if (key == null && converter != null) {
			if ("-1".equals(value) || "@default".equalsIgnoreCase((String) value)) {
				key = "-1";
			}
			else {
				key = converter.convertUserId((String) value);
			}
		}
		return key;
	}

	@Override
	public JSONObject getJsonValue() {
		JSONObject result = new JSONObject();
		if (isCloud()) {
			// An empty key is sent as JSON null, not as an empty id string.
			result.put("id", "".equals(getKey()) ? null : getKey());
		}
		else {
			result.put("name", "@default".equalsIgnoreCase((String) getValue()) ? "-1" : getValue());
		}
		return result;
	}

}
