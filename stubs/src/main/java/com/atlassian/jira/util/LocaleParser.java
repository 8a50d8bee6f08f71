package com.atlassian.jira.util;

import java.util.Locale;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class LocaleParser {

    /** Locale from text like en or en_US; null for text that is not a locale. */
    public static Locale parseLocale(String text) {
        if (text == null || !text.trim().matches("[a-zA-Z]+(_[a-zA-Z]+)?")) {
            return null;
        }
        String[] parts = text.trim().split("_");
        return parts.length == 1 ? new Locale(parts[0]) : new Locale(parts[0], parts[1]);
    }
}
