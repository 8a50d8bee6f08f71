package org.ellaria.common.cli;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellaria.common.cli.helpers.DefaultRequestHelper;

/**
 * Static helpers for quoting, CSV fields, URL parameters and action lines.
 */
public class CliUtils {

    private static final Pattern ARGUMENT = Pattern.compile("\"((?:[^\"]|\"\")*)\"|'((?:[^']|'')*)'|(\\S+)");

    /** Puts the value in single quotes for messages. */
    public static String quoteString(String value) {
        return "'" + value + "'";
    }

    /** CSV field in double quotes, embedded double quotes doubled. */
    public static String doubleQuoteString(String value) {
        return "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"";
    }

    public static void appendDoubleQuoteString(StringBuilder builder, Object value) {
        builder.append(doubleQuoteString(value == null ? "" : value.toString()));
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Object value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }

    public static void appendEmptyFields(StringBuilder builder, int count) {
        for (int i = 0; i < count; i++) {
            appendDoubleQuoteStringWithComma(builder, "");
        }
    }

    public static String getYesNo(Boolean value) {
        return value == null ? "" : value ? "Yes" : "No";
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException discard) {
            Thread.currentThread().interrupt();
        }
    }

    /** File extension without the dot; "" when there is none. */
    public static String getExtension(String path) {
        int index = path.lastIndexOf('.');
        return index < 0 || index < path.lastIndexOf('/') ? "" : path.substring(index + 1);
    }

    public static String listToSeparatedString(List<?> list, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object item : list) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Query string starting with "?" from the map; values are URL encoded when encode is true.
     */
    public static String generateParameterString(Map<String, String> parameters, boolean encode) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.append(builder.length() == 0 ? '?' : '&').append(entry.getKey()).append('=')
                    .append(encode ? encode(entry.getValue()) : entry.getValue());
        }
        return builder.toString();
    }

    /** URL-encodes a value for a path segment or query parameter. */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Request type from its name; blank means GET. */
    public static DefaultRequestHelper.RequestType getRequestType(String type) throws CliClient.ParameterClientException {
        if (type == null || type.trim().equals("")) {
            return DefaultRequestHelper.RequestType.GET;
        }
        try {
            return DefaultRequestHelper.RequestType.valueOf(type.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            throw new CliClient.ParameterClientException("Invalid request type: " + type + ".");
        }
    }

    /** Post data for POST and PUT requests; "" for other types. */
    public static String getPostData(DefaultRequestHelper.RequestType type, String requestParameters) {
        return isPostType(type) && requestParameters != null ? requestParameters : "";
    }

    /** URL parameters (a=b&c=d) for GET and DELETE requests; empty for other types. */
    public static Map<String, String> getRequestParameters(DefaultRequestHelper.RequestType type, String requestParameters) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (!isPostType(type) && requestParameters != null) {
            for (String pair : requestParameters.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    map.put(pair.substring(0, index), pair.substring(index + 1));
                } else if (!pair.trim().equals("")) {
                    map.put(pair, "");
                }
            }
        }
        return map;
    }

    private static boolean isPostType(DefaultRequestHelper.RequestType type) {
        return type == DefaultRequestHelper.RequestType.POST || type == DefaultRequestHelper.RequestType.PUT;
    }

    /**
     * Splits an action line into arguments like a command line: double or single quotes group
     * text, and a doubled quote inside them stands for one quote.
     */
    public static List<String> parseArguments(String line) {
        List<String> list = new ArrayList<String>();
        Matcher matcher = ARGUMENT.matcher(line);
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                list.add(matcher.group(1).replace("\"\"", "\""));
            } else if (matcher.group(2) != null) {
                list.add(matcher.group(2).replace("''", "'"));
            } else {
                list.add(matcher.group(3));
            }
        }
        return list;
    }
}
