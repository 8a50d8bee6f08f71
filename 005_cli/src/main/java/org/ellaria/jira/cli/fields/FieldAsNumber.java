/*
 * Keeps a numeric field value and passes it through unchanged as its JSON form.
 */
package org.ellaria.jira.cli.fields;

public class FieldAsNumber extends Field {
	
	public FieldAsNumber(String name, Number value) {
		super(name, value);
	}

    @Override
    public void setValue(Object value) {
    	// Null and non-numbers are ignored, leaving the stored value as it was.
    	if (value instanceof Number)
    		super.setValue(value);
    }

    @Override
    public Object getJsonValue() {
        return this.value;
    }

	public Number getNumber() {
		return (getValue() instanceof Number) ? (Number) getValue() : null;
	}

}
