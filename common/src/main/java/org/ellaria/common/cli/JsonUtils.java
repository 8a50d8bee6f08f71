package org.ellaria.common.cli;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Null-tolerant readers for json-simple objects: a missing key or object gives the default.
 */
public class JsonUtils {

    /** Parsed text, or null when it is not JSON. */
    public static Object parse(String text) {
        if (text == null || text.trim().equals("")) {
            return null;
        }
        try {
            return new JSONParser().parse(text);
        } catch (ParseException exception) {
            return null;
        }
    }

    protected static Object get(JSONObject json, String key) {
        return json == null ? null : json.get(key);
    }

    /** Value as text (objects and arrays as JSON text); "" when missing. */
    public static String getString(JSONObject json, String key) {
        Object value = get(json, key);
        return value == null ? "" : value.toString();
    }

    /** Value at a nested path of keys; "" when missing. */
    public static String getString(JSONObject json, String... keys) {
        JSONObject current = json;
        for (int i = 0; i < keys.length - 1; i++) {
            current = getJson(current, keys[i]);
        }
        return getString(current, keys[keys.length - 1]);
    }

    public static String getStringOrNull(JSONObject json, String key) {
        Object value = get(json, key);
        return value == null ? null : value.toString();
    }

    public static boolean getBoolean(JSONObject json, String key) {
        Boolean value = getBooleanOrNull(json, key);
        return value != null && value;
    }

    public static Boolean getBooleanOrNull(JSONObject json, String key) {
        Object value = get(json, key);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    public static long getLong(JSONObject json, String key) {
        Long value = getLongOrNull(json, key);
        return value == null ? 0 : value;
    }

    public static Long getLongOrNull(JSONObject json, String key) {
        Object raw = get(json, key);
        if (raw instanceof Long || raw instanceof Integer) {
            return ((Number) raw).longValue();
        }
        if (raw instanceof String) {
            try {
                return Long.valueOf(((String) raw).trim());
            } catch (NumberFormatException exception) {
                // not a plain integer; read it as a double below
            }
        }
        Double value = getDoubleOrNull(json, key);
        return value == null ? null : value.longValue();
    }

    /** Numbers, including numbers given as text; null when missing or not a number. */
    public static Double getDoubleOrNull(JSONObject json, String key) {
        Object value = get(json, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? null : Double.valueOf(value.toString());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    public static int getInteger(JSONObject json, String key) {
        return (int) getLong(json, key);
    }

    /** Child object; null when missing or not an object. */
    public static JSONObject getJson(JSONObject json, String key) {
        Object value = get(json, key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** Object at a nested path of keys; null when missing. */
    public static JSONObject getJson(JSONObject json, String key1, String key2) {
        return getJson(getJson(json, key1), key2);
    }

    /** Parsed object; an empty object for blank or invalid text. */
    public static JSONObject getJson(String text) {
        JSONObject json = getJsonOrNull(text);
        return json == null ? new JSONObject() : json;
    }

    public static JSONObject getJsonOrNull(String text) {
        Object value = parse(text);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** Child array; empty when missing. */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        Object value = get(json, key);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /** Parsed array; empty for blank or invalid text. */
    public static JSONArray getJsonArray(String text) {
        Object value = parse(text);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /** Object with the single key. */
    @SuppressWarnings("unchecked")
    public static JSONObject getElementJson(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    public static String listToSeparatedString(List<?> list, String separator) {
        return CliUtils.listToSeparatedString(list == null ? new JSONArray() : list, separator);
    }

    public static Integer getIntegerOrNull(JSONObject json, String key) {
        Long value = getLongOrNull(json, key);
        return value == null ? null : value.intValue();
    }

    /** Parsed array; null for blank or invalid text. */
    public static JSONArray getJsonArrayOrNull(String text) {
        Object value = parse(text);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /** The date under the key, read like a server date; null when missing or unreadable. */
    public static java.util.Calendar getCalendar(JSONObject json, String key) {
        java.util.Date date = new DateFormatHelper().parse(getStringOrNull(json, key), null);
        if (date == null) {
            return null;
        }
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /** Why the text is not valid JSON; "" when it is. */
    public static String debugJsonString(String text) {
        try {
            new JSONParser().parse(text);
            return "";
        } catch (ParseException exception) {
            return exception.toString();
        }
    }

    /** An array with the one value. */
    @SuppressWarnings("unchecked")
    public static JSONArray getElementJsonArray(String value) {
        JSONArray array = new JSONArray();
        array.add(value);
        return array;
    }
}
