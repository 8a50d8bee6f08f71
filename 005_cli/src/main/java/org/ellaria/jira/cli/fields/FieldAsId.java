/*
 * Field whose value is an option id kept as a string. Display text can turn that id into a name
 * through an OptionConverter, while JSON output carries only the id. Subclasses pick a different
 * converter lookup by overriding convert(String), and getString wraps that result with quoting and
 * an id suffix.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.jira.cli.converters.Converter;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.PrettyUtils;

public class FieldAsId extends Field {

    /// TODO store separate field "ID" and return it in Json value, extend from String?
    protected OptionConverter converter;

    public FieldAsId(String externalName, String valueId) {
        this(externalName, valueId, null);
    }

    public FieldAsId(String externalName, Long valueId) {
        this(externalName, valueId == null ? null : Long.toString(valueId));
    }

    public FieldAsId(String externalName, String valueId, OptionConverter converter) {
        super(externalName, valueId);
        this.converter = converter;
    }

    public FieldAsId(String externalName, Long valueId, OptionConverter converter) {
        this(externalName, valueId == null ? null : Long.toString(valueId), converter);
    }

    /**
     * This overloads setValue(Object) rather than overriding it, so it is chosen only when the
     * argument's static type is String.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public void setConverter(OptionConverter converter) {
        this.converter = converter;
    }

    /**
     * Gives null when the value is neither a String nor a Long.
     */
    public String getIdString() {
        return this.value instanceof String ? (String) this.value : this.value instanceof Long ? Long.toString((Long) this.value) : null;
    }

    @Override
    public String getString(boolean withId, boolean needQuoted) {
        String result = getBaseString();
        // Conversion, quoting and the id suffix apply only when there is a converter and a
        // non-empty String value; otherwise the raw id is returned, or "" for null. Id "10001"
        // converted to "Blue" with withId gives "Blue (10001)", and with needQuoted the name is
        // quoted before the suffix is added.
        if (converter != null && value instanceof String && !value.equals("")) {
            result = convert(result);
            if(needQuoted) {
               result = CliUtils.quoteString(result);
            }
            if(withId) {
                result += " (" + value + ")";
            }
        }
        return result;
    }

    protected String convert(String id) {
        return converter == null ? id : converter.convertOptionId(id);
    }

    @Override
    public JSONObject getJsonValue() {
        JSONObject json = null;
        // A null value gives a null object rather than an object with a null id.
        if (getValue() != null) {
            json = new JSONObject();
            json.put("id", getValue());
        }
        return json;
    }

    public OptionConverter getConverter() {
        return converter;
    }
    
    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Converter", getConverter());
    }

}
