/*
 * Represents a name/value pair, either supplied directly or parsed lazily from one text entry;
 * getName and getValue split the entry on first access, while name is still null. Separator and
 * quote settings take effect only if changed before that first access.
 */
package org.ellaria.jira.cli.objects;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class NameValueEntry {
    protected String name;
    protected Object value;
    protected String entry;
    protected char separator = ':';
    protected char quote = '\'';

    public String getName() throws CliClient.ClientException {
        if (name == null)
            splitEntry();
        return name;
    }

    public Object getValue() throws CliClient.ClientException {
        if (name == null)
            splitEntry();
        return value;
    }

    /**
     * A null value yields an empty string rather than "null".
     */
    public String getValueAsString() throws CliClient.ClientException {
        return getValue() == null ? "" : getValue().toString();
    }

    protected void splitEntry() throws CliClient.ClientException {
        entry = entry.trim();
        int size = entry.length();
        entry = CliUtils.stripQuotes(entry, quote);
        // The entry counts as quoted when stripping quotes shortened it.
        boolean quoted = size != entry.length();
        int position = entry.indexOf(separator);
        if (position < 0)
            throw new CliClient.ClientException("Entry: '" + entry + "' is not in name:value format.");
        // Splitting at the first separator keeps later ones in the value, so "a:b:c" gives name
        // "a" and value "b:c".
        name = entry.substring(0, position).trim();
        value = entry.substring(position + 1);
        // quoted values keep their surrounding whitespace
        if (!quoted)
            value = ((String) value).trim();
    }

    public char getSeparator() {
        return separator;
    }

    public void setSeparator(char separator) {
        this.separator = separator;
    }

    public char getQuote() {
        return quote;
    }

    public void setQuote(char quote) {
        this.quote = quote;
    }

    /**
     * With a non-null name given here, the getters never call splitEntry.
     */
    public NameValueEntry(String name, Object value) throws CliClient.ClientException {
        super();
        this.name = name;
        this.value = value;
    }

    public NameValueEntry(String entry) throws CliClient.ClientException {
        super();
        this.entry = entry;
    }
}
