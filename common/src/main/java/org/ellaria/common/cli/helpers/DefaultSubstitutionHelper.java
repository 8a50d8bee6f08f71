package org.ellaria.common.cli.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.Log;

/**
 * Replaces %name% substitution variables in text. This base knows the names every product has
 * (base_url, user_id, entry, now, now(format), set_regex_...) and hands functions and any other
 * name to compareAndAppend, which products extend.
 */
public class DefaultSubstitutionHelper {
    public static final String BASE_URL = "base_url";
    public static final String USER_ID = "user_id";
    public static final String ENTRY = "entry";
    public static final String NOW = "now";
    public static final String FUNCTION_PREFIX = "function_";
    public static final String SET_REGEX_PREFIX = "set_regex_";

    /** Finds function_ and values_ names with a qualifier, whose arguments are replaced first. */
    protected static final Pattern DEFAULT_QUALIFIER_PATTERN = Pattern.compile("((?:function_|values_)(([^%(]+)(?:\\((.+)\\)){0,1}))");

    protected final DefaultRemoteClient client;
    protected final Log log;
    protected String entry = null;
    protected Pattern currentPattern = null;

    public DefaultSubstitutionHelper(DefaultRemoteClient client) {
        this.client = client;
        this.log = new Log(client);
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    /** The text with its %name% variables replaced; "" for null. */
    public String findReplace(String text) {
        if (text == null) {
            return "";
        }
        if (!text.contains("%")) {
            return text;
        }
        String result = text.contains("(") ? findReplaceQualifiers(text, DEFAULT_QUALIFIER_PATTERN) : text;
        return findReplaceInternal(result);
    }

    /** Replaces the variables inside the arguments of function_ and values_ names. */
    protected String findReplaceQualifiers(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(findReplaceInternal(matcher.group(0))));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Scans for pairs of % from left to right. A name that is not known stays as it was, with its
     * % signs; a known prefix whose lookup gave nothing leaves nothing.
     */
    protected String findReplaceInternal(String text) {
        StringBuilder builder = new StringBuilder();
        int end = 0;
        while (true) {
            int start = text.indexOf('%', end);
            if (start < 0) {
                builder.append(text.substring(end));
                break;
            }
            builder.append(text, end, start);
            int close = text.indexOf('%', start + 1);
            if (close < 0) {
                builder.append(text.substring(start));
                break;
            }
            String name = text.substring(start + 1, close);
            boolean found;
            try {
                found = compareAndAppend(builder, name);
            } catch (Exception exception) {
                log.error("Error trying to substitute for: {}. {}", name, exception.toString());
                found = false;
            }
            if (!found && !startsWithKnownPrefixes(name.toLowerCase())) {
                builder.append('%');
                end = start + 1;
            } else {
                end = close + 1;
            }
        }
        return builder.toString();
    }

    /** Appends the value of a known name; false when the name is not known. */
    protected boolean compareAndAppend(StringBuilder builder, String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        String nameForCompare = name.toLowerCase();
        if (nameForCompare.equals(BASE_URL)) {
            builder.append(client.getServer());
        } else if (nameForCompare.equals(USER_ID)) {
            builder.append(client.getUser());
        } else if (nameForCompare.equals(ENTRY) && entry != null) {
            builder.append(entry);
        } else if (matchesWithFormat(nameForCompare, NOW)) {
            String format = getDateFormatFromQualifier(name, NOW);
            builder.append(format != null ? CliUtils.getDateAsString(new Date(), format)
                    : client.getDateFormatHelper().getLongDateAsString(System.currentTimeMillis()));
        } else if (nameForCompare.startsWith(SET_REGEX_PREFIX)) {
            try {
                currentPattern = Pattern.compile(name.substring(SET_REGEX_PREFIX.length()));
            } catch (RuntimeException exception) {
                log.error("Error with set regex: {}", exception.toString());
            }
        } else if (nameForCompare.startsWith(FUNCTION_PREFIX) && appendFunctionReplace(builder, name)) {
            // function appended
        } else {
            return false;
        }
        return true;
    }

    /** Appends the value of a function_ name; false when the function is not known. */
    protected boolean appendFunctionReplace(StringBuilder builder, String name) {
        return false;
    }

    /** True for names whose prefix is known, so an empty lookup leaves nothing. */
    protected boolean startsWithKnownPrefixes(String name) {
        return false;
    }

    /** True for the name alone or the name with a (format) qualifier, like now(yyyy). */
    protected boolean matchesWithFormat(String name, String compareString) {
        return name.equals(compareString)
                || name.startsWith(compareString + "(") && name.endsWith(")");
    }

    /** The format in the name's qualifier; null when there is none. */
    protected String getDateFormatFromQualifier(String name, String compareString) {
        int index = name.toLowerCase().indexOf(compareString.toLowerCase() + "(");
        return index < 0 || !name.endsWith(")") ? null : name.substring(index + compareString.length() + 1, name.length() - 1);
    }

    /** The value as text; collections become a sorted, comma separated list. */
    public String clean(Object value, String alternateAttribute) {
        if (value == null) {
            return "";
        }
        if (value instanceof Collection<?>) {
            List<String> list = new ArrayList<String>();
            for (Object item : (Collection<?>) value) {
                list.add(clean(item, alternateAttribute));
            }
            Collections.sort(list);
            return CliUtils.listToSeparatedString(list, ",");
        }
        return value.toString();
    }

    public String clean(Object value) {
        return clean(value, null);
    }
}
