/*
 * Date-time field that keeps the date as an internal string and turns it into external text for
 * display through an optional date converter, using the stored internal format.
 */
package org.ellaria.jira.cli.fields;

public class FieldAsDateTime extends FieldAsString {

    protected DateConverter converter;
    protected String internalDateFormat;

    public FieldAsDateTime(String externalName, String value, String internalDateFormat) {
        this(externalName, value, null, internalDateFormat);
    }

    public FieldAsDateTime(String externalName, String value, DateConverter converter, String internalDateFormat) {
        // An empty string is stored as null, so it renders and serialises as absent.
        super(externalName, "".equals(value) ? null : value);
        this.converter = converter;
        this.internalDateFormat = internalDateFormat;
    }

    @Override
    public Object getJsonValue() {
        return "".equals(value) ? null : value;
    }

    protected String convert() {
        // Returns null for a null value, so the display text can be null rather than "". Without a
        // converter the stored string is shown unchanged.
        return value == null ? null : converter instanceof DateConverter ? converter.convertToExternalDateString((String)value, internalDateFormat) : (String)value;
    }

    protected void convertToInternal() {
        setValue(converter instanceof DateConverter ? converter.convertToInternalDateString((String)value, internalDateFormat) : (String)value);
    }
    
    @Override
    public String getBaseString() {
        return convert();
    }


}
