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

    public static String listToSeparatedString(java.util.Collection<?> list, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object item : list == null ? new ArrayList<Object>() : list) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Query string starting with "?" from the map, its values URL encoded, as URLs and form bodies
     * need them; the names are encoded too when encodeNames is true.
     */
    public static String generateParameterString(Map<String, String> parameters, boolean encodeNames) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.append(builder.length() == 0 ? '?' : '&').append(encodeNames ? encode(entry.getKey()) : entry.getKey()).append('=')
                    .append(encode(entry.getValue()));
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

    /** Joins the list with ", ". */
    public static String listToSeparatedString(java.util.Collection<?> list) {
        return listToSeparatedString(list, ", ");
    }

    /** Joins the list with a comma and no blank. */
    public static String listToSeparatedStringNoBlank(java.util.Collection<?> list) {
        return listToSeparatedString(list, ",");
    }

    public static <T extends Comparable<? super T>> List<T> asSortedList(java.util.Collection<T> collection) {
        List<T> list = new ArrayList<T>(collection);
        java.util.Collections.sort(list);
        return list;
    }

    /** The text with the two characters \\n turned into new lines. */
    public static String convertNewLine(String text) {
        return text == null ? null : text.replace("\\n", "\n");
    }

    public static String[] convertNewLine(String[] texts) {
        String[] result = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            result[i] = convertNewLine(texts[i]);
        }
        return result;
    }

    /** Readable text for an exception. */
    public static String exceptionMessage(Exception exception) {
        String message = exception.getMessage();
        if (exception instanceof CliClient.ClientException || exception instanceof CliClient.RemoteRestException) {
            return message;
        }
        return exception.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    public static long getLong(String value, long defaultValue) {
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    public static Long getLong(String value, Long defaultValue) {
        try {
            return value == null ? defaultValue : Long.valueOf(value.trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    public static int getInteger(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    public static double getDouble(String value, double defaultValue) {
        try {
            return value == null ? defaultValue : Double.parseDouble(value.trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    public static Float getFloat(String value, Float defaultValue) {
        try {
            return value == null ? defaultValue : Float.valueOf(value.trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    public static java.math.BigInteger getBigInteger(String value, java.math.BigInteger defaultValue) {
        try {
            return value == null ? defaultValue : new java.math.BigInteger(value.trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    public static boolean isLong(String value) {
        return value != null && value.trim().matches("-?\\d{1,18}");
    }

    public static boolean isNumeric(String value) {
        return value != null && value.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** The first group of the regex's first match, or "" when it does not match. */
    public static String matchRegex(String text, String regex) {
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text == null ? "" : text);
        return matcher.find() ? (matcher.groupCount() > 0 ? matcher.group(1) : matcher.group()) : "";
    }

    /** A part of a dash separated value, counted from 1, like the project key (part 1) of an issue key ABC-12. */
    public static String getDashSeparatedValue(String value, int part) {
        String[] parts = value == null ? new String[0] : value.split("-");
        return part >= 1 && part <= parts.length ? parts[part - 1] : "";
    }

    public static String stripQuotes(String value, char quote) {
        return CsvUtilities.stripQuotes(value, quote);
    }

    public static long convertSecondsToMinutes(Long seconds) {
        return seconds == null ? 0 : seconds / 60;
    }

    public static String cleanString(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /** Masks a password=... value in text before it is shown. */
    public static String hidePassword(String text) {
        return text == null ? null : text.replaceAll("(?i)(password=)[^&\\s]*", "$1***");
    }

    /** Shows only the start of cookie values in text that is logged. */
    public static String obscureCookieData(String text) {
        return text == null ? null : text.replaceAll("(=[^;\\s]{4})[^;\\s]*", "$1***");
    }

    /** Drops the characters that XML 1.0 does not allow. */
    public static String removeInvalidXmlChars(String text) {
        return text == null ? null : text.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
    }

    public static String xmlDecodeQuote(String text) {
        return text == null ? null : text.replace("&quot;", "\"").replace("&#39;", "'").replace("&#34;", "\"");
    }

    public static String decode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** The error text of an AUI error message in an HTML page; null when there is none. */
    public static String getAuiErrorMessage(String html) {
        String message = matchRegex(html, "<div class=\"aui-message (?:aui-message-)?error\">(?:\\s*<[^>]*>)*\\s*([^<]+)").trim();
        return message.isEmpty() ? null : message;
    }

    /** Text of an object's fields, for debug output. */
    public static String debugObject(Object object) {
        return object == null ? "null" : org.apache.commons.lang3.builder.ToStringBuilder.reflectionToString(object);
    }

    /** Query text of parameters with several values each, like a=1&a=2, each preceded by &. */
    public static String generateParameterStringFromArray(Map<String, String[]> parameters) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            for (String value : parameter.getValue()) {
                builder.append('&').append(encode(parameter.getKey())).append('=').append(encode(value));
            }
        }
        return builder.toString();
    }

    /** Compares dotted versions part by part as numbers: 7.10 is greater than 7.2. */
    public static boolean compareSeparatedGreaterThanOrEqual(String value, String compareTo, String separator) {
        String[] first = value == null ? new String[0] : value.split(Pattern.quote(separator));
        String[] second = compareTo == null ? new String[0] : compareTo.split(Pattern.quote(separator));
        for (int i = 0; i < Math.max(first.length, second.length); i++) {
            long a = i < first.length ? getLong(first[i].replaceAll("\\D.*", ""), 0L) : 0;
            long b = i < second.length ? getLong(second[i].replaceAll("\\D.*", ""), 0L) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    /** The date in the text; a ClientException when it does not match the format. */
    public static java.util.Date getDate(String value, String format) throws CliClient.ClientException {
        java.util.Date date = parseDate(value, format);
        if (date == null) {
            throw new CliClient.ClientException("Date " + quoteString(String.valueOf(value)) + " does not match the format " + quoteString(format) + ".");
        }
        return date;
    }

    protected static java.util.Date parseDate(String value, String format) {
        try {
            return value == null ? null : new java.text.SimpleDateFormat(format).parse(value);
        } catch (java.text.ParseException exception) {
            return null;
        }
    }

    /** The date in the format, or in the default format when none is given. */
    public static String getDateAsString(java.util.Date date, String format) {
        return date == null ? "" : new java.text.SimpleDateFormat(format == null || format.isEmpty() ? DateFormatHelper.DEFAULT_FORMAT : format).format(date);
    }

    public static String getCalendarAsString(java.util.Calendar calendar, String format) {
        return calendar == null ? "" : getDateAsString(calendar.getTime(), format);
    }

    /** The date text in another format; a ClientException when it does not parse. */
    public static String convertDateString(String value, String fromFormat, String toFormat) throws CliClient.ClientException {
        return getDateAsString(getDate(value, fromFormat), toFormat);
    }

    /** The date text in another format, or the text as given when it does not parse or no format is given. */
    public static String convertDateStringNoException(String value, String fromFormat, String toFormat) {
        java.util.Date date = toFormat == null || toFormat.isEmpty() ? null : parseDate(value, fromFormat);
        return date == null ? value : getDateAsString(date, toFormat);
    }

    /**
     * Copies what the URL answers, with the client's authentication, to the file.
     */
    public static java.io.File copyUrlToFile(DefaultRemoteClient client, String url, java.io.File file, String name, String encoding)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        org.ellaria.common.cli.requesthelpers.DefaultRequestHelper helper = client.getRequestHelper("");
        helper.setNeedBytes(true);
        helper.makeUrlRequest(url);
        try (java.io.OutputStream stream = new java.io.FileOutputStream(file)) {
            stream.write(helper.getResponseBytes());
        } catch (java.io.IOException exception) {
            throw new CliClient.ClientException("Unable to write " + (name == null || name.equals("") ? file.getPath() : name) + ". "
                    + exceptionMessage(exception));
        }
        return file;
    }

    /** The action named in an action line; "" when there is none. */
    public static String getActionFromLine(String line) {
        List<String> arguments = parseArguments(line);
        for (int i = 0; i < arguments.size() - 1; i++) {
            if (arguments.get(i).equals("--action") || arguments.get(i).equals("-a")) {
                return arguments.get(i + 1);
            }
        }
        return "";
    }
}
