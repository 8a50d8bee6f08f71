package org.ellaria.jira.cli.fields;

/**
 * Cette classe représente un champ non encore implantée.
 * Dans la plupart de cas, on devrait utiliser une implantation plus spécifique
 * (FieldAsId, FieldAsArray, FieldAsString, FieldAsDate...)
 *
 */
public class FieldCustom extends Field {

	/**
	 * Stores the value as given, with no type check, and its JSON is that raw value.
	 */
	public FieldCustom(String name, Object value) {
		super(name, value);
	}

}
