/*
 * Holds a Tempo account field value as a string account id and renders it back through the
 * Converter for output. The constructor accepts a name string, a number or a JSON object, and
 * looks up names and keys through the converter. A blank string becomes null. A null or any other
 * type makes both rendering methods return an empty string.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.jira.cli.converters.Converter;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

public class FieldTempoAccount extends Field {

    final protected Converter converter;

    public FieldTempoAccount(String name, Object inValue, Converter converter) throws CliClient.ClientException, CliClient.RemoteRestException {
        super(name, inValue);
        this.converter = converter;

        // Strings are treated as account names and replaced by the id the converter returns.
        if (value instanceof String) {
            if (StringUtils.isBlank((String) value)) {
                value = null;
            } else {
                value = converter.convertTempoAccountNameToId((String) value);
            }
        } else if (value instanceof Number) {
            // Numbers are taken as ids already and kept as text, so 42 becomes "42".
            value = ((Number) value).toString();
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // An id present in the JSON is used directly, with no converter call.
            value = JsonUtils.getString(json, "id");

            if (value == null) {
                // No id given, so look the account up by its key
                String key = JsonUtils.getString(json, "key");
                if (key != null) {
                    value = converter.convertTempoAccountNameToId(key);
                }
            }
        }
    }

    @Override
    protected String getBaseString() {
        if (!(value instanceof String)) {
            return "";
        }
        // Without a converter, the stored id itself is shown.
        return converter != null ? converter.convertTempoAccountId((String) value) : (String) value;
    }

    @Override
    public String getString(boolean withId, boolean needQuoted) {
        String result = getBaseString();
        // Only a non-empty string id with a converter gets quoting and the id suffix. Otherwise
        // the base string is returned unquoted. Example: id 17 converted to Ops, with withId set,
        // yields "Ops (17)".
        if (converter != null && value instanceof String) {
            if (!value.equals("")) {
                result = converter.convertTempoAccountId((String) value);
                if (needQuoted) {
                    result = CliUtils.quoteString(result);
                }
                if (withId) {
                    result = result + " (" + value + ")";
                }
            }
        }
        return result;
    }
}
