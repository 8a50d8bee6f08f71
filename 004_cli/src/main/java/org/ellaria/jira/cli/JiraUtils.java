package org.ellaria.jira.cli;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;

/**
 * Static helpers for the Jira client: dates, issue keys and component assignee types.
 */
public class JiraUtils {

    /** The default assignee types of a component. */
    protected static final List<String> COMPONENT_ASSIGNEE_TYPES = Arrays.asList("PROJECT_DEFAULT", "COMPONENT_LEAD", "PROJECT_LEAD", "UNASSIGNED");

    protected static final Pattern ISSUE_KEY = Pattern.compile("\\b([A-Z][A-Z0-9_]+-\\d+)\\b");

    /** The calendar in the format, or the default date format (with the time when asked) when blank. */
    public static String convertToString(Calendar calendar, String format, boolean withTime) {
        return StringUtils.isBlank(format) ? new DateFormatHelper().getJsonDateAsString(calendar, withTime)
                : CliUtils.getCalendarAsString(calendar, format);
    }

    /** The first issue key in the text, other than the one to skip; null when there is none. */
    public static String searchForIssueKey(String text, String skip) {
        Matcher matcher = ISSUE_KEY.matcher(text == null ? "" : text);
        while (matcher.find()) {
            if (!matcher.group(1).equals(skip)) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /** Throws unless the value is blank (unassigned) or a component default assignee type. */
    public static void verifyComponentDefaultAssignee(String defaultAssignee) throws CliClient.ParameterClientException {
        if (StringUtils.isNotBlank(defaultAssignee) && !COMPONENT_ASSIGNEE_TYPES.contains(defaultAssignee.toUpperCase())) {
            throw new CliClient.ParameterClientException("Invalid defaultAssignee: " + defaultAssignee + ". Valid values are: "
                    + CliUtils.listToSeparatedString(COMPONENT_ASSIGNEE_TYPES, ", ") + ".");
        }
    }
}
