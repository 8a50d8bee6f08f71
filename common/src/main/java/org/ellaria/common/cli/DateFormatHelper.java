package org.ellaria.common.cli;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates with the format from the dateFormat option, or a default one.
 */
public class DateFormatHelper {
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected final String format;

    public DateFormatHelper() {
        this(null);
    }

    public DateFormatHelper(String format) {
        this.format = format == null || format.trim().equals("") ? DEFAULT_FORMAT : format;
    }

    /** Epoch milliseconds formatted; "" for null. */
    public String getLongDateAsString(Long millis) {
        return millis == null ? "" : new SimpleDateFormat(format).format(new Date(millis));
    }
}
