/*
 * Holds a string field value, accepting null, and returns what getString gives as its JSON form.
 */
package org.ellaria.jira.cli.fields;

public class FieldAsString extends Field {

	public FieldAsString(String name, String value) {
		super(name, value);
	}

	@Override
	public void setValue(Object value) {
		if (value == null || value instanceof String)
			super.setValue(value);
	}

	@Override
	public Object getJsonValue() {
		return getString();
	}

}
