package org.ellaria.common.cli;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats and reads dates: output uses the dateFormat option or a default; input is read with the
 * dateFormat option, the JSON format servers send, or a few common forms.
 */
public class DateFormatHelper {
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DEFAULT_SHORT_FORMAT = "yyyy-MM-dd";
    public static final String JSON_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    protected static final String[] INPUT_FORMATS = {JSON_FORMAT, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", DEFAULT_SHORT_FORMAT};

    /** The user's format; null when none was given. */
    protected final String userFormat;

    public DateFormatHelper() {
        this(null);
    }

    public DateFormatHelper(String format) {
        this.userFormat = format == null || format.trim().equals("") ? null : format;
    }

    protected String getOutputFormat(boolean withTime) {
        return userFormat != null ? userFormat : withTime ? DEFAULT_FORMAT : DEFAULT_SHORT_FORMAT;
    }

    /** Epoch milliseconds formatted; "" for null. */
    public String getLongDateAsString(Long millis) {
        return millis == null ? "" : new SimpleDateFormat(getOutputFormat(true)).format(new Date(millis));
    }

    public String getJsonDateFormat() {
        return JSON_FORMAT;
    }

    public String getDefaultShortDateFormat() {
        return DEFAULT_SHORT_FORMAT;
    }

    public static String getCalendarAsString(Calendar calendar, String format) {
        return CliUtils.getCalendarAsString(calendar, format);
    }

    /** A date from a server, in the output format; "" when blank, as given when unreadable. */
    public String getJsonDateAsString(String jsonDate, boolean withTime) {
        Date date = parse(jsonDate, null);
        return jsonDate == null || jsonDate.trim().equals("") ? "" : date == null ? jsonDate
                : new SimpleDateFormat(getOutputFormat(withTime)).format(date);
    }

    public String getJsonDateAsString(Calendar calendar, boolean withTime) {
        return calendar == null ? "" : new SimpleDateFormat(getOutputFormat(withTime)).format(calendar.getTime());
    }

    /** A user's date as a server date (yyyy-MM-dd); the format, when given, is tried first. */
    public String getStringAsJsonDate(String value, String format) throws CliClient.ClientException {
        return new SimpleDateFormat(DEFAULT_SHORT_FORMAT).format(getDateFromValueNotNull(value, format));
    }

    /** A user's date in another format; "" for blank, an error when it does not read as a date. */
    public String convertDateString(String value, String toFormat) throws CliClient.ClientException {
        return convertDateString(value, null, toFormat);
    }

    /** A date in the from format (or a known one) written in the other format. */
    public String convertDateString(String value, String fromFormat, String toFormat) throws CliClient.ClientException {
        return value == null || value.trim().equals("") ? "" : new SimpleDateFormat(toFormat).format(getDateFromValueNotNull(value, fromFormat));
    }

    public String convertDateStringWithException(String value, String toFormat) throws CliClient.ClientException {
        return new SimpleDateFormat(toFormat).format(getDateFromValueNotNull(value));
    }

    public Date getDateFromValueNotNull(String value) throws CliClient.ClientException {
        return getDateFromValueNotNull(value, null);
    }

    protected Date getDateFromValueNotNull(String value, String format) throws CliClient.ClientException {
        Date date = parse(value, format);
        if (date == null) {
            throw new CliClient.ParameterClientException("Invalid date: " + CliUtils.quoteString(String.valueOf(value))
                    + (userFormat == null ? "" : ". Expected format: " + userFormat) + ".");
        }
        return date;
    }

    /** Reads the text with the format given, the user's format, or a known one; null when none fits. */
    protected Date parse(String value, String format) {
        if (value == null || value.trim().equals("")) {
            return null;
        }
        String[] formats = new String[INPUT_FORMATS.length + 2];
        formats[0] = format;
        formats[1] = userFormat;
        System.arraycopy(INPUT_FORMATS, 0, formats, 2, INPUT_FORMATS.length);
        for (String candidate : formats) {
            if (candidate != null) {
                try {
                    SimpleDateFormat parser = new SimpleDateFormat(candidate);
                    parser.setLenient(false);
                    String text = value.trim();
                    ParsePosition position = new ParsePosition(0);
                    Date date = parser.parse(text, position);
                    if (date != null && position.getIndex() == text.length()) {
                        return date;
                    }
                } catch (IllegalArgumentException ignore) {
                    // try the next format
                }
            }
        }
        return null;
    }
}
