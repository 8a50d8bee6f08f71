package com.atlassian.jira.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.core.util.InvalidDurationException;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. Durations like "1w 2d 3h 30m" are read with Jira's default 8 hour day and 5 day week; a
 * bare number is minutes. It is not the host's code.
 */
public class JiraDurationUtils {
    protected static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhm]?)");

    /** The duration in seconds. */
    public Long parseDuration(String duration, Locale locale) throws InvalidDurationException {
        String text = duration == null ? "" : duration.trim().toLowerCase();
        Matcher matcher = PART.matcher(text);
        double seconds = 0;
        int end = 0;
        while (matcher.find()) {
            if (!text.substring(end, matcher.start()).trim().equals("")) {
                break;
            }
            String unit = matcher.group(2);
            double value = Double.parseDouble(matcher.group(1));
            seconds += value * (unit.equals("w") ? 5 * 8 * 3600 : unit.equals("d") ? 8 * 3600 : unit.equals("h") ? 3600 : 60);
            end = matcher.end();
        }
        if (text.equals("") || end != text.length()) {
            throw new InvalidDurationException("Invalid duration: " + duration);
        }
        return (long) seconds;
    }
}
