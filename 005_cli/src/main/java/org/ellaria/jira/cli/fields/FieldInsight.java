/*
 * Turns a string ending in a parenthesised key into a JSON object carrying that key, wrapped for
 * updates in a set list.
 */
package org.ellaria.jira.cli.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class FieldInsight extends FieldAsString {

    public FieldInsight(String name, String value) {
        super(name, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getJsonValue() {
        // A null string yields null rather than an empty object.
        JSONObject json = null;
        if (this.getString() != null) {
            json = new JSONObject();
            // The greedy prefix picks the last parentheses: "Server (X) (ABC-12)" gives key
            // ABC-12. A string not ending in ")" yields an empty object.
            Pattern p = Pattern.compile(".*\\((.*)\\)");
            Matcher m = p.matcher(this.getString());
            if (m.matches()) {
                json.put("key", m.group(1));
            }
        }
        return json;
    }
        
    @Override
    @SuppressWarnings("unchecked")
    public Object getJsonValue(boolean forUpdate) {
        Object result;
        // Updates produce {"set": [value]}, where the single element may be null.
        if (forUpdate) {
        	result = new JSONObject();
        	List<Object> list = new ArrayList<Object>();
        	list.add(this.getJsonValue());
        	((JSONObject) result).put("set", list);
        } else {
        	result = this.getJsonValue();
        }
        return result;
    }

}
