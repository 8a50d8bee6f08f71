/*
 * Holds one named value taken from a JSON response, with optional metadata, and renders it for
 * display, for JSON requests and for debug output. Display text runs through one chain:
 * getString() and getString(withId) call getString(withId, needQuoted), which here returns
 * getBaseString(). A subclass can change display by overriding either step. The formatted and
 * debug output both build on appendFormattedOutput, so overriding it changes both.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.jira.cli.converters.Converter;

import java.io.PrintStream;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Field class to store values from JSON responses with formatting functions.
 */
public abstract class Field {

    protected String name;
    protected Object value;
    protected FieldMeta fieldMeta;

    public Field(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /*
     * Format for displaying on STDOUT
     */
    public String getString() {
        return getString(false, false);
    }

    /**
     * Returns a Long as it is, parses a String through CliUtils.getLong with null as the fallback
     * argument, and gives null for null or any other type, such as an Integer.
     */
    public Long getLong() {
        return value == null ? null : value instanceof Long ? (Long) value : value instanceof String ? CliUtils.getLong((String) value,null) : null;
    }

    /**
     * Wraps the display string in a one-element array.
     */
    public String[] getStringArray() {
        String[] result = new String[1];
        result[0] = getString();
        return result;
        
    }

    public String getString(boolean withId) {
        return getString(withId, false);
    }

    public String getString(boolean withId, boolean needQuoted) {
        return getBaseString();
    }

    /**
     * A null value renders as the empty string, never as "null".
     */
    protected String getBaseString() {
        return value == null ? "" : value.toString();
    }

    /**
     * Same as getString, but allow conversion
     */
    public String getString(boolean withId, boolean needQuoted, OptionConverter converter) {
        // The converter is ignored at this level and the call falls through to getString(withId,
        // needQuoted).
        return getString(withId, needQuoted);
    }

    /*
     * Format for building JSON object or for display
     */
    public Object getJsonValue() {
        return value;
    }
    
    public Object getJsonValue(boolean needIdInResult) {
        return getJsonValue();
    }

    public String getFormattedOutput() throws CliClient.ClientException {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder);
        builder.append('\n');
        return builder.toString();
    }

    /**
     * Returns the same instance, not a copy, so a caller shares state with the original unless a
     * subclass overrides this.
     */
    public Field clone(Converter converter) {
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String externalName) {
        this.name = externalName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public FieldMeta getFieldMeta() {
        return fieldMeta;
    }

    public void setFieldMeta(FieldMeta fieldMeta) {
        this.fieldMeta = fieldMeta;
    }

    public boolean requiresUpdateMethod() {
        return false;
    }

    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Value", getValue());
        PrettyUtils.appendLine(builder, "String value", getString());
    }

    /**
     * Builds a blank line, the name, value and string lines, a blank line, the class name, the
     * metadata lines when metadata is set and a closing newline, then prints it all in one
     * println.
     */
    public void debugLog(PrintStream out) throws CliClient.ClientException {
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        this.appendFormattedOutput(builder);
        builder.append("\n");
        PrettyUtils.appendLine(builder, "Class", this.getClass().getSimpleName());
        if(this.getFieldMeta() != null) {
            this.getFieldMeta().appendFormattedOutput(builder);    
        }
        builder.append("\n");
        out.println(builder.toString());
    }

    public void debugLog() throws CliClient.ClientException {
        debugLog(System.out);
    }

}
