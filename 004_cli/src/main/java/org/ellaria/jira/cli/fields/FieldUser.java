/*
 * Holds a user field as a display value plus a key, using an optional UserConverter to translate
 * between the two. getKey derives the key from the value on first use and caches it.
 * getValue(String) goes the other way, from key to value. isCloud treats a missing converter as
 * cloud, and that choice decides whether the JSON sends the key as "id" or the value as "name".
 */
package org.ellaria.jira.cli.fields;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.jira.cli.converters.UserConverter;

public class FieldUser extends FieldAsName {

	protected UserConverter converter;
	String key;

	public FieldUser(String fieldName, String value, String key) {
		super(fieldName, value);
		this.key = key;
	}

	public FieldUser(String fieldName, String value, String key, UserConverter converter) {
		super(fieldName, value);
		this.key = key;
		this.converter = converter;
	}

	public void setConverter(UserConverter converter) {
		this.converter = converter;
	}

	@Override
	public void appendFormattedOutput(StringBuilder sb) {
		super.appendFormattedOutput(sb);
		PrettyUtils.appendLine(sb, "Key", getKey());
	}

	@Override
	public String getString(boolean addKey, boolean addQuoteAsNeeded) {
		String result = super.getBaseString();
		// The key in parentheses is added only for a non-empty name and a non-blank key.
		if (addKey && !"".equals(result) && StringUtils.isNotBlank(getKey())) {
			result += " (" + getKey() + ")";
		}
		return result;
	}

	public String getKey() {
		// A non-null converted key is cached; a null result leaves key null, so the converter is
		// asked again on the next call.
		if (key == null && converter != null) {
			key = converter.convertUserId((String) value);
		}
		return key;
	}

	public String getValue(String userId) {
		// Only a null userId with a converter triggers the reverse lookup from key, which also
		// overwrites the stored value; otherwise the argument comes back unchanged.
		if (userId == null && converter != null) {
			value = converter.convertUserKey(key);
			return (String) value;
		}
		return userId;
	}

	public boolean isCloud() {
		return (converter == null || converter.isCloud());
	}

	@Override
	public JSONObject getJsonValue() {
		JSONObject result = new JSONObject();
		if (isCloud()) {
			result.put("id", getKey());
		}
		else {
			result.put("name", getValue());
		}
		return result;
	}
}
