package org.ellaria.common.cli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * CsvUtilities is a class to process CSV data from Excel (with commas) or strings of names
 * separated by spaces.
 */
public class CsvUtilities {
    public static char COMMA = ',';
    public static char SINGLE_QUOTE = '\'';
    public static char DOUBLE_QUOTE = '"';
    public static char EOL = '\n';
    public static final String EOL_STRING = "\n";
    public static final String COMMA_STRING = ",";

    /**
     * Splits CSV data into a list of values.
     * @param inData is the data that you want to process
     * @param inDelimiter are the character(s) that are delimiters in the data
     * @param quote is the character used to quote items with embedded quotes
     * @param eol is the character used to delimit lines
     * @return a list of values from the data
     *
     * @deprecated
     * Use <code>csvDataAsList(String, char, char, char)</code> or <code>csvDataAsList(String,
     * boolean, char, char, char)</code>
     */
    @Deprecated
    public static List<String> csvDataAsList(String inData, String inDelimiter, char quote, char eol) {
        final List<String> toReturn = new ArrayList<String>();

        if (inData != null) {
            String data = inData;
            // A null delimiter means comma.
            String delimiter = inDelimiter == null ? "," : inDelimiter;
            boolean leadingBlankWanted = true;

            // A single character delimiter other than a blank is used as a literal character
            if (delimiter.length() != 1 || delimiter.equals(" ")) {
                // Named delimiters become regexes. Whitespace, blanks and tab clear
                // leadingBlankWanted because a leading separator there is spacing, not an empty
                // first value.
                if (delimiter.equalsIgnoreCase("whitespace")) {
                    delimiter = "[ \\t\\x0B\\f]+";
                    leadingBlankWanted = false;
                } else if (delimiter.equalsIgnoreCase("blank")
                        || delimiter.equalsIgnoreCase("blanks")
                        || delimiter.equals("")
                        || delimiter.equals(" ")) {
                    delimiter = " +";
                    leadingBlankWanted = false;
                } else if (delimiter.equalsIgnoreCase("tab")) {
                    delimiter = "\\t";
                    leadingBlankWanted = false;
                } else if (delimiter.equalsIgnoreCase("pipe")) {
                    // Escaped because a bare | is alternation in a regex.
                    delimiter = "\\|";
                } else if (delimiter.length() == 3
                        && delimiter.charAt(0) == quote
                        && delimiter.charAt(2) == quote) {
                    delimiter = delimiter.substring(1, 2);
                }
            }
            // A single character that is not a letter or digit is escaped so it matches literally
            if (delimiter.length() == 1 && !Character.isLetterOrDigit(delimiter.charAt(0))) {
                delimiter = "\\" + delimiter;
            }

            // Delimiters followed by an even number of quotes, so delimiters inside quotes are ignored
            final String patternString =
                    "(?:^|"
                            + delimiter
                            + ")(?=(?:[^"
                            + quote
                            + "]*"
                            + quote
                            + "[^"
                            + quote
                            + "]*"
                            + quote
                            + ")*(?![^"
                            + quote
                            + "]*"
                            + quote
                            + "))";

            if (leadingBlankWanted) {
                // Looking for a delimiter with a newline in front of it
                final Pattern newlineDelimiterPattern = Pattern.compile(eol + delimiter);
                final Matcher newlineDelimiterMatcher = newlineDelimiterPattern.matcher(data);

                // Replace <eol><delimiter> with <eol> <delimiter> so the line gets a leading blank value
                data = newlineDelimiterMatcher.replaceAll(eol + " " + delimiter);

                // Unescaped only for the startsWith check below; patternString was already built
                // with the escaped form.
                if (delimiter.length() == 2 && delimiter.charAt(0) == '\\') {
                    delimiter = delimiter.substring(1);
                }

                if (data.startsWith(delimiter)) {
                    data = " " + data;
                }
            }

            final Pattern pattern = Pattern.compile(patternString, Pattern.MULTILINE);
            // Data of 3000 characters or more is split in chunks, each split on its own. A chunk
            // ends just after an eol outside quotes, or at the end of data if there is none.
            final int limit = 3000;

            // Long data is split in chunks ending at the first eol outside of quotes
            int start;
            int end = 0;
            while (end < data.length()) {
                start = end;
                if (data.length() >= start + limit) {
                    // Initially, 0 is even. Only an eol outside of quotes ends the chunk.
                    boolean even = true;
                    for (end = start; end < data.length(); end++) {
                        if (data.charAt(end) == quote) {
                            even = !even;
                        }

                        if (even && data.charAt(end) == eol) {
                            // The eol stays in the chunk it ends.
                            end += 1;
                            break;
                        }
                    }
                } else {
                    end = data.length();
                }

                final String[] strings = pattern.split(data.substring(start, end));
                int startingNumberOfRow = 0;
                // A leading empty string from a split at position 0 is dropped, but only when
                // other values follow.
                if ((strings.length > 1) && strings[0].equals("")) {
                    startingNumberOfRow = 1;
                }

                for (int i = startingNumberOfRow; i < strings.length; i++) {
                    final String value = CsvUtilities.getCsvDataElement(strings[i], quote, eol);
                    toReturn.add(value);
                }
            }
        }
        return toReturn;
    }

    /**
     * Performs CSV data as a list with removeQuotes set to <code>true</code>.
     * @see #csvDataAsList(String, boolean, char, char, char)
     * @param inData the data to process
     * @param inDelimiter the delimiter character
     * @param quote character to place quotes around elements that have special characters
     * @param eol The EOL character
     * @return list of strings from inData
     */
    public static List<String> csvDataAsList(String inData, char inDelimiter, char quote, char eol) {
        // Quotes are removed by default.
        return csvDataAsList(inData, true, inDelimiter, quote, eol);
    }

    /**
     * Use this method to process delimiter separated values where quoted values can contain
     * delimiters and eols. An eol outside of quotes ends the value and is appended to it.
     * Values are trimmed.
     * @param data the data to process
     * @param removeQuotes should quotes be removed
     * @param delimiter the delimiter character
     * @param quote optional quote character
     * @param eol end if line character
     * @return list of strings from data
     */
    public static List<String> csvDataAsList(String data, boolean removeQuotes, char delimiter, char quote, char eol) {

        final List<String> toReturn = new ArrayList<String>();

        // Null or empty data gives an empty list.
        if (data != null) {
            // Only trailing "\n" characters are stripped, whatever eol is, so trailing blank lines
            // produce no values.
            data = StringUtils.stripEnd(data, EOL_STRING);
            final int lengthOfData = data.length();

            int start = 0;
            int previousDelimiterLocation = 0;

            while (start < lengthOfData) {
                // Looking for the next delimiter; if none, the value ends at the end of the data
                int truncateLocation = data.indexOf(delimiter, previousDelimiterLocation);
                if (truncateLocation < 0) {
                    truncateLocation = lengthOfData;
                }

                // These will need to be reset for every list entry processed so declare them here
                int truncateOffset = 0;
                int eolSearchStart = start;
                boolean eolEnd = false;

                // Is the first character a quote? Leading spaces before a quote are skipped.
                boolean containsQuotes = (data.charAt(start) == quote);
                if (!containsQuotes) {
                    int i = start + 1;
                    for (;((data.charAt(i - 1) == ' ') && (i < data.length())); i++) {
                        containsQuotes = (data.charAt(i) == quote);
                    }
                }

                // An eol before the delimiter ends the value unless it is inside quotes
                int eolLocation;
                for (; eolSearchStart < lengthOfData; eolSearchStart = eolLocation + 1) {
                    eolLocation = data.indexOf(eol, eolSearchStart);
                    if (eolLocation < 0) {
                        eolLocation = lengthOfData;
                    }

                    // The delimiter comes before the next eol. The quote count up to it decides
                    // whether it is inside quotes; at the end of the data the count is forced to
                    // 0, so the last value always ends.
                    if (eolLocation >= truncateLocation) {
                        if (containsQuotes) {
                            truncateOffset = truncateLocation < lengthOfData
                                    ? getNumberOfQuotes(data, start, truncateLocation, quote) : 0;
                        }
                        break;
                    }

                    if (containsQuotes) {
                        truncateOffset = getNumberOfQuotes(data, start, eolLocation, quote);
                    }

                    // An even number of quotes means the eol is outside of quotes
                    eolEnd = ((truncateOffset & 1) == 0);
                    if (eolEnd) {
                        truncateLocation = eolLocation;
                        break;
                    }
                }

                // An odd count means the delimiter or eol is inside quotes. For "a,b",c the first
                // comma sees 1 quote and is skipped; the second sees 2 and ends the value "a,b".
                if ((truncateOffset & 1) == 0) {
                    String value = data.substring(start, truncateLocation).trim();
                    if (removeQuotes) {
                        value = stripQuotes(value, quote);
                    }
                    if (eolEnd) {
                        // The eol is put back so callers can tell where a row ended.
                        value = value + eol;
                    }
                    toReturn.add(value);
                    // Skips the delimiter or eol that ended the value.
                    start = truncateLocation + 1;
                    previousDelimiterLocation = start;
                } else {
                    // The delimiter is inside quotes, so look for the next one
                    previousDelimiterLocation = truncateLocation + 1;
                }
            }
        }
        return toReturn;
    }

    /**
     * Use this method to get the number of quotes in a CSV field.
     * @param data the string that we're trying to process
     * @param start offset to start the count at
     * @param end end position to stop the count at (included)
     * @param quote character to check for
     * @return number of quotes
     */
    protected static int getNumberOfQuotes(String data, int start, int end, char quote) {
        // Both ends are inclusive; starting one position early lets a quote at start be counted.
        // For data "a"b with start 0 and end 2 the result is 2.
        int counter = 0;
        int startFrom = start;
        startFrom -= 1;
        do {
            startFrom = data.indexOf(quote, startFrom + 1);
            if (startFrom >= 0 && startFrom <= end) {
                counter++;
            } else {
                break;
            }
        } while (true);
        return counter;
    }

    /**
     * getCsvDataElement returns an element trimmed and without quotes, keeping a trailing eol
     * @param inElement the element value to use
     * @param quote that delimits the start and end of strings to escape built-in elements
     * @param eol that delimits the end of an item
     * @return the element
     */
    public static String getCsvDataElement(String inElement, char quote, char eol) {
        // Checked before trim, because trim removes a trailing '\n'.
        final boolean eolEnd = endsWithChar(inElement, eol);
        final String inElementTrim = inElement.trim();
        String element = stripQuotes(inElementTrim, quote);

        if (eolEnd) {
            element += eol;
        } else if (element.length() != inElementTrim.length() && endsWithChar(element, eol)) {
            // Drop an eol left at the end of a value whose quotes were stripped
            element = element.substring(0, element.length() - 1);
        }
        return element;
    }

    public static boolean endsWithChar(String toCheck, char lookFor) {
        if (toCheck != null && toCheck.length() > 0 && toCheck.charAt(toCheck.length() - 1) == lookFor) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * quoteString adds quote to the ends of the string
     * @param string to quote
     * @param quote around terms that have special characters
     * @return the quoted string
     */
    public static String quoteString(String string, char quote) {
        // Embedded quotes are doubled, so a"b with '"' becomes "a""b".
        final StringBuilder result = new StringBuilder(string.length() + 20);
        result.append(quote);
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == quote) {
                result.append(quote);
            }
            result.append(string.charAt(i));
        }
        result.append(quote);
        return result.toString();
    }

    /**
     * stripQuotes returns a quoted string without the quotes
     * @param inString to dequote
     * @param quote around terms that have special characters
     * @return the dequoted string
     */
    public static String stripQuotes(String inString, char quote) {
        final String string = inString.trim();

        // Only a string of length 2 or more with a quote at both ends is dequoted; a single quote
        // character is returned trimmed but unchanged.
        if (string.length() > 1
                && string.charAt(0) == quote
                && string.charAt(string.length() - 1) == quote) {
            final StringBuilder result = new StringBuilder(string.length());
            boolean insideQuoted = false;

            // intentionally exclude the first and last characters
            for (int i = 1; i < string.length() - 1; i++) {
                // A doubled quote keeps one of its quotes, so "a""b" becomes a"b. A lone inner
                // quote is kept as is.
                if ( (!insideQuoted) && string.charAt(i) == quote && i != string.length() - 1) {
                    if (string.charAt(i + 1) == quote) {
                        insideQuoted = true;
                    } else {
                        result.append(string.charAt(i));
                    }
                } else {
                    result.append(string.charAt(i));
                    insideQuoted = false;
                }
            }
            return result.toString();
        } else {
            return string;
        }
    }

    /**
     * Convert a collection into a string separated by a delimiter, quoting items as necessary.
     * @param collection that is to be converted
     * @param delimiter between each term
     * @param quote used to surround string values if delimiters found in string
     * @return a separated list of the items in the collection, quoting as necessary
     */
    public static String toSeparatedString(Collection<String> collection, String delimiter, char quote) {
        // A null collection gives an empty string.
        boolean first = true;
        final StringBuilder result = new StringBuilder();
        if (collection != null) {
            for (String item : collection) {
                if (!first) {
                    result.append(delimiter);
                } else {
                    first = false;
                }

                // Only items containing the delimiter are quoted; an item with a quote but no
                // delimiter is appended unquoted.
                if (item.contains(delimiter)) {
                    item = quoteString(item, quote);
                }
                result.append(item);
            }
        }
        return result.toString();
    }

    /**
     * Splits a comma separated list; single or double quotes group values that hold commas.
     * Values are trimmed and blank ones dropped.
     * @param data the list to split
     * @return the values
     */
    public static List<String> csvDataAsListWithSingleQuote(String data) {
        return csvDataAsListWithSingleQuote(data, COMMA);
    }

    /**
     * Splits a list separated by the delimiter; single or double quotes group values that hold
     * it. Values are trimmed and blank ones dropped.
     * @param data the list to split
     * @param delimiter the separator, like a comma or a blank
     * @return the values
     */
    public static List<String> csvDataAsListWithSingleQuote(String data, char delimiter) {
        final List<String> toReturn = new ArrayList<String>();
        for (String value : csvDataAsList(data, true, delimiter, SINGLE_QUOTE, EOL)) {
            value = stripQuotes(value.trim(), DOUBLE_QUOTE);
            if (!value.equals("")) {
                toReturn.add(value);
            }
        }
        return toReturn;
    }
}
