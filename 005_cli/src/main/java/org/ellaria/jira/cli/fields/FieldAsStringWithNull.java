package org.ellaria.jira.cli.fields;

/**
 * Lorsque la valeur est vide, renvoi json Null et non une chaîne vide.
 *
 */
public class FieldAsStringWithNull extends FieldAsString {

	public FieldAsStringWithNull(String name, String value) {
		super(name, value);
	}
	
	@Override
	public Object getJsonValue() {
		// Both null and "" map to JSON null. Anything else is sent as its text.
		return (value == null || (value instanceof String && "".equals(value))) ? null : getString();
	}
	
}
