/*
 * Static helpers for Jira workflow code: parsing config strings into numbers, dates and durations,
 * turning Jira objects and collections into plain strings, and finding components, versions,
 * users, issues and security levels by name or id. Date handling chains together: getDateFormats
 * reads four patterns from application properties, getTimestamp tries them in order to parse input
 * and shifts by whole days (optionally skipping weekends), and getDateFormat falls back to one of
 * those patterns by index. The replace helpers resolve the transition user before the logged-in
 * user. The log methods dump maps, property sets, modified fields and error collections, most of
 * them only when debug logging is enabled.
 */
package org.ellaria.jira.library;

import org.ellaria.common.cli.CsvUtilities;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.LocaleParser;
import com.atlassian.sal.api.component.ComponentLocator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.GenericEntity;
import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities {
    protected final static Logger log = LoggerFactory.getLogger(Utilities.class);
    protected final static String i18nKey = "org.ellaria.jira.cot";

    /**
     * Fixed 86,400,000 ms per day; day offsets below add this many milliseconds, not calendar
     * days.
     */
    public final static long DAY_MILLISECONDS = 24 * 3600 * 1000;
    public final static String PATTERN_MATCH_STRING = "pattern";
    public final static String ANONYMOUS_USER = "anonymous";
    public final static String COMMA = ",";
    public final static String BLANK = " ";
    public final static String CHECKBOX_NOT_SET = "0";
    public final static String CHECKBOX_SET = "1";

    /*
     * Returns string to match against to perform replacement on description and other fields
     * for known fields from another field.
     */
    public static String getPatternMatchString(String fieldKey, int fieldNumber, int regexPatternNumber) {
        // Example: fieldKey "x", fieldNumber 2, regexPatternNumber 3 gives "%xpattern2_3%".
        return "%" + fieldKey + PATTERN_MATCH_STRING + fieldNumber + "_" + regexPatternNumber + "%";
    }

    /*
     * Returns string to match against to perform replacement on description
     * for known fields
     */
    public static String getPatternMatchString(int fieldNumber, int regexPatternNumber) {
        // An empty key gives the form "%pattern2_3%" for field 2, pattern 3.
        return getPatternMatchString("", fieldNumber, regexPatternNumber);
    }

    /**
     * Null or all-blank input gives the default; text that fails to parse also gives the default,
     * with a debug log. The blank check trims but the parse does not, so " 12" fails to parse and
     * returns the default.
     */
    public static int getInt(String value, int defaultValue) {
        if (value == null || value.trim().equals("")) {
            return defaultValue;
        } else {
            int defaultDays = defaultValue;
            try {
                defaultDays = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                log.debug("invalid integer: " + value);
            }
            return defaultDays;
        }
    }

    /**
     * Same rules as getInt, parsing to long; the default is an int widened to long.
     */
    public static long getLong(String value, int defaultValue) {
        if (value == null || value.trim().equals("")) {
            return defaultValue;
        } else {
            long longValue = defaultValue;
            try {
                longValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
                log.debug("invalid long: " + value);
            }
            return longValue;
        }
    }

    public static String getString(String value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    public static String clean(Object object, String attribute) {
        String value = "";
        if (object != null) {
            if (object instanceof String) {
                value = (String) object;
            } else if (object instanceof Collection) {
                // Each element is cleaned recursively with the same attribute, so nested
                // collections and mixed element types work.
                Collection<Object> collection = (Collection<Object>) object;
                List<String> list = new ArrayList<String>();
                String separator = COMMA;
                for (Object objectValue : collection) {
                    list.add(clean(objectValue, attribute));
                    // Comma-separated by default; the separator switches to a blank as soon as any
                    // element is a Label and then stays blank.
                    if (separator == COMMA && objectValue instanceof Label) separator = BLANK;
                }
                // Sorting makes the output independent of the collection's order, e.g. elements
                // cleaned to "b" and "a" come out with "a" first.
                Collections.sort(list);
                value = CsvUtilities.toSeparatedString(list, separator, CsvUtilities.SINGLE_QUOTE);
            } else if (object instanceof ApplicationUser) {
                // Users are reduced to their key, not their user name.
                value = ((ApplicationUser)object).getKey();
            } else if (object instanceof Issue) {
                value = ((Issue)object).getKey();
            } else if (object instanceof Group) {
                value = ((Group)object).getName();
            } else if (object instanceof Version) {
                value = ((Version)object).getName();
            } else if (object instanceof ProjectComponent) {
                // The "description" attribute selects the component's description, cleaned again
                // so a null description becomes "".
                if ("description".equals(attribute)) {
                    value = clean(((ProjectComponent)object).getDescription());
                } else {
                    value = ((ProjectComponent)object).getName();
                }
            } else if (object instanceof ProjectCategory) {
                value = ((ProjectCategory)object).getName();
            } else if (object instanceof Project) {
                value = ((Project)object).getKey();
            } else if (object instanceof Priority) {
                value = ((Priority)object).getName();
            } else if (object instanceof Status) {
                value = ((Status)object).getName();
            } else if (object instanceof Resolution) {
                value = ((Resolution)object).getName();
            } else if (object instanceof IssueSecurityLevel) {
                value = ((IssueSecurityLevel)object).getName();
            } else if (object instanceof IssueType) {
                value = ((IssueType)object).getName();
            } else if (object instanceof GenericEntity) {
                // Any other entity is read through its "name" field.
                value = ((GenericEntity)object).getString("name");
            } else {
                value = object.toString();
            }
            log.debug("clean value: {}, class: {}", object, object.getClass().getName());
        }
        return value;
    }

    public static String clean(Object object) {
        return clean(object, null);
    }

    public static long convertToMinutes(Long jiraSeconds) {
        // Rounds to the nearest minute: 89 gives 1 (1.48), 90 gives 2 (1.5); null gives 0.
        return jiraSeconds == null ? 0 : Math.round(jiraSeconds/60.0);
    }

    /**
     * Joins two path parts with the platform separator, removing at most one trailing slash or
     * backslash from the first and one leading one from the second. Example: "a/" and "/b" give
     * "a", separator, "b". An empty first part returns the second unchanged.
     */
    public static String concatenateFileNames(String path1, String path2) {
        if ("".equals(path1)) {
            return path2;
        }
        StringBuilder buffer = new StringBuilder();

        buffer.append(path1.substring(0, path1.length() - ((path1.endsWith("/") || path1.endsWith("\\")) ? 1 : 0)));
        buffer.append(File.separatorChar);
        buffer.append(path2.substring((path2.startsWith("/") || path2.startsWith("\\") ? 1 : 0)));

        return buffer.toString();
    }

    /**
     * Parses with each format in list order and keeps the first that succeeds, then adds
     * defaultDateInterval whole days. Example: interval 2 adds 172,800,000 ms; a negative interval
     * moves back. Blank input or no matching format gives null, and the latter is logged as an
     * error.
     */
    public static Timestamp getTimestamp(String dateString, int defaultDateInterval, List<String> dateFormats) {
        Date date = null;
        if (StringUtils.isNotBlank(dateString)) {
            for (String format : dateFormats) {
                try {
                    date = new SimpleDateFormat(format).parse(dateString);
                } catch (ParseException e) {
                    continue;
                }
                // Reached only when parse returned without exception, so later formats are not
                // tried.
                break;
            }

            if (date == null) {
                log.error("Date parse error for value: " + dateString + ". Ignore value. Expected formats tested were: " + dateFormats);
                return null;
            } else {
                return new Timestamp(date.getTime() + defaultDateInterval * DAY_MILLISECONDS);
            }
        } else {
            return null;
        }
    }

    /**
     * Same parsing as the three-argument form; with excludeDatesStartingWeekend the interval
     * counts working days through handleNonWorkingDays instead of plain days.
     */
    public static Timestamp getTimestamp(String dateString, int defaultDateInterval, List<String> dateFormats, boolean excludeDatesStartingWeekend) {
        Date date = null;

        if (StringUtils.isNotBlank(dateString)) {
            for (String format : dateFormats) {
                try {
                    date = new SimpleDateFormat(format).parse(dateString);
                } catch (ParseException e) {
                    continue;
                }
                break;
            }

            if (date == null) {
                log.error("Date parse error for value: " + dateString + ". Ignore value. Expected formats tested were: " + dateFormats);
                return null;
            } else {
                if (excludeDatesStartingWeekend) {
                    return handleNonWorkingDays(defaultDateInterval, date);
                } else {
                    return new Timestamp(date.getTime() + defaultDateInterval * DAY_MILLISECONDS);                    
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Walks one calendar day at a time in the direction of the interval's sign, counting every day
     * passed, and for each requested working day keeps stepping until it lands on a weekday.
     * Example: Friday with interval 1 steps to Saturday, Sunday, Monday, so tempDays is 3 and the
     * result is Monday at the same time. Interval 0 returns the date unchanged.
     */
    public static Timestamp handleNonWorkingDays(int defaultDateInterval, Date date){
        Calendar c = Calendar.getInstance();
        int increment = 1;
        if(defaultDateInterval < 0){
            increment = -1;
        }
        c.setTime(date);
        int tempDays=0; // days to increment to consider non work days.
        for(int i = 0 ; i < Math.abs(defaultDateInterval) ; i++){
            do{
                c.add(Calendar.DAY_OF_MONTH, increment);
                if(increment == -1){
                    tempDays--;
                }else{
                    tempDays++;
                }
            }while(!isWorkingDay(c));
        }
        // The Calendar is used only to classify days; the result adds the counted days as fixed
        // milliseconds to the original date.
        return new Timestamp(date.getTime() + tempDays * DAY_MILLISECONDS);
    }

    /**
     * Only Saturday and Sunday are non-working.
     */
    private static boolean isWorkingDay(Calendar c){
        int day = c.get(Calendar.DAY_OF_WEEK);
        if(day == Calendar.SATURDAY || day == Calendar.SUNDAY){
            return false;
        }else{
            return true;
        }
    }

    /**
     * The order is significant: index 0 is the complete date format and index 1 the day-month-year
     * format, which getDateFormat uses as fallbacks by index.
     */
    public static List<String> getDateFormats() {
        final ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        List<String> dateFormats = new ArrayList<String>(4);
        dateFormats.add(applicationProperties.getDefaultBackedString("jira.lf.date.complete"));
        dateFormats.add(applicationProperties.getDefaultBackedString("jira.lf.date.dmy"));
        dateFormats.add(applicationProperties.getDefaultBackedString("jira.date.time.picker.java.format"));
        dateFormats.add(applicationProperties.getDefaultBackedString("jira.date.picker.java.format"));
        return dateFormats;
    }

    public static String getDateAsString(Date date, String dateFormat) {
        return date == null ? "" : getDateFormat(dateFormat).format(date);
    }

    public static String getDateAsStringDefaultDMY(Date date, String dateFormat) {
        // Falls back to format index 1 (the day-month-year pattern) when dateFormat is null, empty
        // or invalid.
        return date == null ? "" : getDateFormat(dateFormat, 1).format(date);
    }

    public static String getTimestampAsString(Timestamp timestamp, String dateFormat) {
        return timestamp == null ? "" : getDateAsString(new Date(timestamp.getTime()), dateFormat);
    }

    /**
     * A field written as special followed by a parenthesised pattern overrides the default.
     * Example: special "date" and field "date(yyyy-MM-dd)" has '(' at index 4 and ends with ')',
     * so the format is "yyyy-MM-dd"; otherwise defaultDateFormat is used.
     */
    public static String getTimestampAsString(Timestamp timestamp, String defaultDateFormat, String field, String special) {
        String dateFormat = defaultDateFormat;
        if (field.endsWith(")") && field.charAt(special.length()) == '(') {
            dateFormat = field.substring(special.length()+1, field.length()-1);
            log.debug("date format: {}", dateFormat);
        }
        return getTimestampAsString(timestamp, dateFormat);
    }

    public static SimpleDateFormat getDateFormat(String format) {
        return getDateFormat(format, 0);
    }

    /**
     * defaultFormatIndex must be 0 to 3, matching the four entries of getDateFormats. Null or
     * empty format uses that default pattern directly.
     */
    public static SimpleDateFormat getDateFormat(String format, int defaultFormatIndex) {
        SimpleDateFormat dateFormat;
        try {
            dateFormat = format == null || format.equals("") ? new SimpleDateFormat(getDateFormats().get(defaultFormatIndex)) : new SimpleDateFormat(format);
        } catch (IllegalArgumentException e) {
            log.error("Date format is not valid: {}, exception: {}. Using a default format instead.", format, e.toString());
            try {
                dateFormat = new SimpleDateFormat(getDateFormats().get(defaultFormatIndex));
            } catch (IllegalArgumentException e2) {
                dateFormat =  new SimpleDateFormat();  // use default format
            }
        }
        return dateFormat;
    }

    /**
     * Each element is written with toString.
     */
    public static String collectionToSeparatedString(Collection collection, String separator) {
        StringBuilder result = new StringBuilder();
        for (Object object : collection) {
            result.append(object.toString()).append(separator);
        }
        String resultString = result.toString();
        // Drops the trailing separator. ["a","b"] with "," gives "a,b,", which becomes "a,b", and
        // [""] gives "". An empty collection gives "".
        if (resultString.length() >= separator.length()) {
            resultString = resultString.substring(0, resultString.length() - separator.length());
        }
        return resultString;
    }

    /**
     * Uses user names, unlike clean, which uses user keys; the trailing separator is dropped the
     * same way as in collectionToSeparatedString.
     */
    public static String applicationUserCollectionToSeparatedString(Collection<ApplicationUser> collection, String separator) {
        StringBuilder result = new StringBuilder();
        for (ApplicationUser applicationUser : collection) {
            result.append(applicationUser.getName()).append(separator);
        }
        String resultString = result.toString();
        if (resultString.length() >= separator.length()) {
            resultString = resultString.substring(0, resultString.length() - separator.length());
        }
        return resultString;
    }

    /**
     * Joins issue keys, dropping the trailing separator; an empty list gives "".
     */
    public static String issueListToSeparatedString(List<Issue> issues, String separator) {
        StringBuilder result = new StringBuilder();
        for (Issue issue : issues) {
            result.append(issue.getKey()).append(separator);
        }
        String resultString = result.toString();
        if (resultString.length() >= separator.length()) {
            resultString = resultString.substring(0, resultString.length() - separator.length());
        }
        return resultString;
    }

    /*
     * Get user name of the transition user, falling back to the logged in user
     */
    public static String getTransitionUserName(DefaultReplaceHelper defaultReplaceHelper) {
        final ApplicationUser user = defaultReplaceHelper.getTransitionUser();
        if (user == null) {
            // With neither a transition user nor a logged-in user the result is "anonymous".
            return getLoggedInUserName(defaultReplaceHelper.getAuthenticationContext());
        } else {
            return user.getName();
        }
    }

    /*
     * Get display name of the transition user, falling back to the logged in user
     */
    public static String getTransitionUserDisplayName(DefaultReplaceHelper defaultReplaceHelper) {
        final ApplicationUser user = defaultReplaceHelper.getTransitionUser();
        if (user == null) {
            return getLoggedInUserDisplayName(defaultReplaceHelper.getAuthenticationContext());
        } else {
            return user.getDisplayName();
        }
    }

    /**
     * Returns the ANONYMOUS_USER constant when nobody is logged in.
     */
    public static String getLoggedInUserName(final JiraAuthenticationContext jiraAuthenticationContext) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return ANONYMOUS_USER;
        } else {
            return user.getName();
        }
    }

    public static String getLoggedInUserDisplayName(final JiraAuthenticationContext jiraAuthenticationContext) {
        final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return ANONYMOUS_USER;
        } else {
            return user.getDisplayName();
        }
    }

    /**
     * Tries the value as a user key first and then as a user name; returns null, with a debug log,
     * if neither matches.
     */
    public static ApplicationUser lookupUser(String userId) {
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userId);
        if (user == null) {
            user = ComponentAccessor.getUserManager().getUserByName(userId);
        }

        if (user == null) {
            log.debug("User not found for id: {}", userId);
        }
        return user;
    }

    /**
     * @return Issue associated with current transition
     */
    public static Issue getIssue(IssueManager issueManager, Map<String, Object> transientVars) {
        // The issue in transient variables takes precedence. Otherwise it is read through the
        // workflow entry id. A lookup error is logged and gives null.
        Issue issue = (Issue) transientVars.get("issue");
        if (issue == null) {
            WorkflowEntry workflowEntry = (WorkflowEntry) transientVars.get("entry");
            try {
                issue = issueManager.getIssueObjectByWorkflow(workflowEntry.getId());
            } catch (GenericEntityException e) {
                log.error("Unable to find issue for workflow entry: " + workflowEntry.getId(), e);
            }
        }
        return issue;
    }

    /**
     * @return Key of issue associated with current transition
     */
    public static String getIssueKey(IssueManager issueManager, Map<String, Object> transientVars) {
        Issue issue = getIssue(issueManager, transientVars);
        // An issue that cannot be resolved gives "" rather than null.
        return issue==null ? "" : issue.getKey();
    }

    public static String getOriginalProjectIssueKey(Issue issue) {
        // Builds the key from the project's original key and the issue number, e.g. original key
        // "ABC" and number 42 give "ABC-42", even when the project's current key differs.
        return IssueKey.format(issue.getProjectObject().getOriginalKey(), issue.getNumber());
    }

    // find existing component with name in list of components
    public static ProjectComponent findComponent(String name, Collection<ProjectComponent> options) {
        for (ProjectComponent option : options) {
            if (name.equals(option.getName())) {
                return option;
            }
        }
        if (StringUtils.isNumeric(name)) {
            for (ProjectComponent option : options) {
                if (name.equals(Long.toString(option.getId()))) {
                    return option;
                }
            }
        }
        return null;
    }

    // find existing version with name in list of versions
    public static Version findVersion(String name, Collection<Version> options) {
        for (Version option : options) {
            if (name.equals(option.getName())) {
                return option;
            }
        }
        if (StringUtils.isNumeric(name)) {
            for (Version option : options) {
                if (name.equals(Long.toString(option.getId()))) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * Maps each component name through options (unmapped names stay as they are; a name mapped to
     * null is skipped), then looks it up in validValues. Names with no match are dropped, and the
     * result keeps input order and may contain duplicates.
     */
    public static Collection<ProjectComponent> getReplacementComponents(Collection<ProjectComponent> components, Collection<ProjectComponent> validValues, Map<String, String> options) {
        Collection<ProjectComponent> replacements = new ArrayList<ProjectComponent>();
        log.debug("searchList: " + validValues.toString());
        for (ProjectComponent component : components) {
            String name = component.getName();
            if (options != null) {
                name = options.containsKey(name) ? options.get(name) : name;
            }
            if (name != null) {
                ProjectComponent validValue = findComponent(name, validValues);
                if (validValue != null) {
                    replacements.add(validValue);
                }
            }
        }
        return replacements;
    }

    /**
     * Same mapping and lookup as getReplacementComponents, applied to versions.
     */
    public static Collection<Version> getReplacementVersions(Collection<Version> components, Collection<Version> searchList, Map<String, String> options) {
        Collection<Version> replacements = new ArrayList<>();
        for (Version component : components) {
            String name = component.getName();
            if (options != null) {
                name = options.containsKey(name) ? options.get(name) : name;
            }
            if (name != null) {
                Version replacement = findVersion(name, searchList);
                if (replacement != null) {
                    replacements.add(replacement);
                }
            }
        }
        return replacements;
    }

    /**
     * Concatenates comment bodies in the order the comment manager returns them, each followed by
     * a newline; no comments gives "".
     */
    public static String getComments(Issue issue) {
        List<Comment> issueComments = ComponentAccessor.getCommentManager().getComments(issue);
        StringBuilder commentBuilder = new StringBuilder();
        if (issueComments != null) {
            for (Comment comment : issueComments) {
                commentBuilder.append(comment.getBody()).append("\n");
            }
        }
        return commentBuilder.toString();
    }

    /**
     * Unlike findComponent, each level is tested against both its name (ignoring case) and its id
     * before moving on, so the first level in iteration order that matches either way wins.
     */
    public static IssueSecurityLevel findIssueSecurityLevel(String value, Collection<IssueSecurityLevel> availableSchemeSecurityLevels) {
        for (IssueSecurityLevel availableSecurityLevel : availableSchemeSecurityLevels) {
            if (value.equalsIgnoreCase(availableSecurityLevel.getName())) {
                log.debug("replacement value found for {}", value);
                return availableSecurityLevel;
            } else if (value.equals(String.valueOf(availableSecurityLevel.getId()))) {
                return availableSecurityLevel;
            }
        }
        return null;
    }

    public static Locale getDefaultLocale() {
        Locale locale = LocaleParser.parseLocale("-1");
        // English is used when the parse yields no locale.
        return locale == null ? Locale.ENGLISH : locale;
    }

    public static String[] toArray(String string) {
        String[] result = {string};
        return result;
    }

    public static MutableIssue getIssueBeingTransitioned(Map<String, Object> transientVariables) {
        // Reads only the transient "issue" variable, with no fallback to the workflow entry as in
        // getIssue.
        return (MutableIssue) transientVariables.get("issue");
    }

    public static void setPropertySetString(PropertySet propertySet, String propertyKey, String propertyValue) {
        // Stores at most the first 255 characters; StringUtils.left keeps a null value as null.
        propertySet.setString(propertyKey, StringUtils.left(propertyValue, 255));
    }

    /**
     * Blank input gives null; text that JiraDurationUtils rejects is logged and also gives null.
     * Parsing uses getDefaultLocale.
     */
    public static Long getTimeDuration(String duration) {
        Long result = null;
        if (!StringUtils.isBlank(duration)) {
            JiraDurationUtils jiraDurationUtils = ComponentLocator.getComponent(JiraDurationUtils.class);
            try {
                result = jiraDurationUtils.parseDuration(duration, getDefaultLocale());
            } catch (InvalidDurationException e) {
                log.error("Invalid duration specified: " + duration + ". Ignored.");
            }
        }
        return result;
    }

    /**
     * Nothing is logged unless debug is enabled and the map is non-null.
     */
    public static void log(String message, Map<String,?> map) {
        if (log.isDebugEnabled() && map != null) {
            log.debug("{}, size: {}", message, map.entrySet().size());
            for (Map.Entry<String, ?> val : map.entrySet()) {
                log.debug("key: {}, value: {}", val.getKey(), val.getValue());
            }
        }
    }

    public static void log(Map<String, Object> mapHolder) {
        if (log.isDebugEnabled() && mapHolder != null) {
            for (Map.Entry<String, Object> mapItem : mapHolder.entrySet()) {
                log.debug("Field holder: {} == {}", mapItem.getKey(), mapItem.getValue());
            }
        }
    }

    public static void log(List<ChangeItemBean> changeItems) {
        if (log.isDebugEnabled() && changeItems != null) {
            log.debug("log change items, count: {}", changeItems.size());
            for (Object o : changeItems) {
                log.debug("Object: {}, class: {}", o, o.getClass().getName());
            }
        }
    }

    /**
     * The override makes the per-field lines log at info even when debug is off; the count line
     * stays at debug level. Issues with no modified-field map log nothing.
     */
    public static void logModifiedFields(MutableIssue issue, boolean overrideDebugLoggingLevel) {
        if ((overrideDebugLoggingLevel || log.isDebugEnabled()) && issue != null) {
            Map<String, ModifiedValue> map = issue.getModifiedFields();
            if (map != null) {
                log.debug("log transition fields for issue: {}, count: {}", issue.getKey(), issue.getModifiedFields().entrySet().size());
                for (Map.Entry<String, ModifiedValue> val : map.entrySet()) {
                    if (overrideDebugLoggingLevel) {
                        log.info("transition field: {}, new value: {}, old value: " + val.getValue().getOldValue(), val.getKey(), val.getValue().getNewValue());
                    } else {
                        log.debug("transition field: {}, new value: {}, old value: " + val.getValue().getOldValue(), val.getKey(), val.getValue().getNewValue());
                    }
                }
            }
        }
    }

    /**
     * The check is on debug level but each variable is written at info; null values print as ""
     * and others add their class name.
     */
    public static void logTransientVariables(Map<String, Object> transientVariables) {
        if (log.isDebugEnabled() && transientVariables != null) {
            for (Map.Entry<String,Object> variable : transientVariables.entrySet()) {
                log.info("Transition key: {}, value: {}", variable.getKey(), variable.getValue() == null ? "" : (variable.getValue().toString() + ", class: " + variable.getValue().getClass().getName()));
            }
        }
    }

    public static void log(DefaultReplaceHelper defaultReplaceHelper) {
        if (log.isDebugEnabled()) {
            try {
                log.debug("Entry: {}", defaultReplaceHelper.getEntry());
                log.debug("Entry issue: {}", (defaultReplaceHelper.getEntryIssue() == null ? "null" : defaultReplaceHelper.getEntryIssue().getKey()));
                log.debug("Original: {}", (defaultReplaceHelper.getOriginalIssue() == null ? "null" : defaultReplaceHelper.getOriginalIssue().getKey()));
                log.debug("Parent: {}", (defaultReplaceHelper.getParentIssue() == null? "null" : defaultReplaceHelper.getParentIssue().getKey()));
            } catch (Exception e) {
                // failures while logging are ignored
            }
        }
    }

    /**
     * Exceptions are caught per key so one unreadable property does not stop the rest; keys that
     * are not strings are logged without a value.
     */
    public static void log(PropertySet propertySet) {
        if (log.isDebugEnabled() && propertySet != null) {
            try {
                log.debug("Property set size: {}", propertySet.getKeys().size());
                for (Object key : propertySet.getKeys()) {
                    try {
                        if (key instanceof String) {
                            log.debug("Property set key: {}, value: {}", key, propertySet.getString((String)key));
                        } else {
                            log.debug("Key is not a string: {}", key);
                        }
                    } catch (Exception e) {
                        log.debug("Ignore exception retrieving property with key: {}, exception: {}", key, e.toString());
                    }
                }
            } catch (Exception e) {
                log.debug("Ignore exception accessing propertySet: {}, exception: {}", propertySet, e.toString());
            }
        }
    }

    /**
     * prefix is the message pattern and suffix plus the value are its arguments. With errors,
     * general messages are logged before per-field errors; without any, prefix is logged with
     * suffix and "". Reasons are logged in both cases when present.
     */
    public static void logErrors(String prefix, String suffix, ErrorCollection errorCollection, DefaultReplaceHelper defaultReplaceHelper) {
        if (errorCollection.hasAnyErrors()) {
            logErrors(prefix, suffix, errorCollection.getErrorMessages(), defaultReplaceHelper);
            logErrors(prefix, suffix, errorCollection.getErrors());
        } else {
            log.error(prefix, suffix, "");
        }
        if (errorCollection.getReasons() != null) {
            for (final ErrorCollection.Reason reason : errorCollection.getReasons()) {
                log.error("Error reason: {}", reason.toString());
            }
        }
    }

    public static void logErrors(String prefix, String suffix, Collection<String> list, DefaultReplaceHelper defaultReplaceHelper) {
        if (list != null) {
            for (String value : list) {
                // A message containing "permission", in any case, also logs the transition user at
                // debug level; only then is defaultReplaceHelper used.
                log.error(prefix, suffix, value);
                if (value.toLowerCase().contains("permission")) {
                    log.debug("User: {}", defaultReplaceHelper.getTransitionUser());
               }
            }
        }
    }

    public static void logErrors(String prefix, String suffix, Map<String, String> map) {
        if (map != null) {
            for (String key : map.keySet()) {
                // Each field error is passed as the second argument in the form "Field: key,
                // error: message".
                log.error(prefix, suffix, "Field: " + key + ", error: " + map.get(key));
            }
        }
    }
}
