/*
 * Reads, writes, copies and rewrites issue field values, and adds or removes custom field
 * definitions, through the client's issue, cache and request helpers. Each write follows one path:
 * load the issue for update, attach a DefaultConverter for the issue's project, resolve the
 * FieldMeta, turn the raw text into a typed value with getModifiedFieldValue, check version and
 * component values, call trackUpdates, set the field, and hand the issue to updateIssue. Reads go
 * through the getFieldValue overloads, which handle parent, subtasks, issue links, time tracking
 * and cascading selects as special cases. Field metadata lookups use the client's cached
 * all-fields metadata, which addCustomField and removeCustomField clear after they change the
 * server.
 */
package org.ellaria.jira.cli.helpers;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.NotDefinedException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteDisallowedException;
import org.ellaria.common.cli.CliClient.RemoteInternalServerErrorException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.converters.Converter;
import org.ellaria.jira.cli.converters.DefaultConverter;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.fields.FieldAsArray;
import org.ellaria.jira.cli.fields.FieldAsDateTime;
import org.ellaria.jira.cli.fields.FieldAsNumber;
import org.ellaria.jira.cli.fields.FieldCascadeSelect;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.FieldTimeTracking;
import org.ellaria.jira.cli.fields.Fields;
import org.ellaria.jira.cli.fields.FieldsMeta;
import org.ellaria.jira.cli.objects.RemoteIssue;

/**
 * Holds no state of its own; the server connection, caches, options and output stream all come
 * from the client passed to the constructor.
 */
public class FieldHelper extends Helper {
    public FieldHelper(JiraClient client) {
        super(client);
    }

    /**
     * Returns false both for an unknown field, when the lookup yields null, and for a known field
     * whose metadata is not marked custom.
     */
    public boolean isCustomField(String field, boolean caseInsensitiveCustomFieldCheck)
            throws ClientException, RemoteRestException {
        FieldMeta fieldMeta = getFieldMeta(field, caseInsensitiveCustomFieldCheck);
        return fieldMeta != null && fieldMeta.getCustom();
    }

    /**
     * Sets one value with every optional feature off: no file, no second field, no append or
     * subtract, and the default date format. The result message from the update is dropped.
     */
    public void setFieldValueInternal(RemoteIssue remoteIssue, String fieldName, String value, boolean suppressNotify)
            throws ClientException, RemoteRestException {
        setFieldValue(remoteIssue, fieldName, value, null, null, null, null, false, false, false, null, suppressNotify);
    }

    /**
     * Loads the issue by key in its update form, then delegates to the RemoteIssue overload, which
     * does the work and the single update.
     */
    public String setFieldValue(String issue, String fieldString, String value, String values, String file,
            String secondField, String secondValues, boolean appendText, boolean append, boolean subtract,
            String dateFormat, boolean suppressNotify) throws ClientException, RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestForUpdate(issue);
        return setFieldValue(remoteIssue, fieldString, value, values, file, secondField, secondValues, appendText,
                append, subtract, dateFormat, suppressNotify);
    }

    public String setFieldValue(RemoteIssue remoteIssue, String fieldString, String value, String values, String file,
            String secondField, String secondValues, boolean appendText, boolean append, boolean subtract,
            String dateFormat, boolean suppressNotify) throws ClientException, RemoteRestException {
        // The converter is attached before any field is resolved or set, because both the value
        // conversion and the version and component checks below read the project through it.
        DefaultConverter converter = new DefaultConverter(client, remoteIssue.getProject().getKey(), dateFormat);
        remoteIssue.getFields().setConverter(converter);
        // Registers the issue as the original for substitution, so that references in the value
        // are resolved against this issue.
        client.getSubstitutionHelper().setOriginalIssue(remoteIssue);

        FieldMeta fieldMeta = remoteIssue.getFieldMeta(fieldString);
        // When both are given, values wins over value. If both are null, a file is required.
        String fieldValue = values == null ? value : values;
        if (fieldValue == null) {
            if (StringUtils.isBlank(file)) { throw new ParameterClientException(
                    "Either values or file parameter must be specified"); }
            // File content is read with the configured encoding and passed through findReplace
            // only. Newline conversion, substitution and first-entry selection apply only on the
            // else branch.
            fieldValue = client.findReplace(client.getFileAsString(client.getFileParameter(), client
                    .getString("encoding")));
        } else {
            // A non-array field takes only the first CSV entry of values, so values "x,y" on a
            // single-valued field sets "x".
            if (StringUtils.isNotBlank(values) && !fieldMeta.isArrayType()) {
                List<String> fieldValueList = CsvUtilities.csvDataAsListWithSingleQuote(values);
                fieldValue = fieldValueList.get(0);
            }
            // Newline escapes are converted for text fields, except summary.
            if (!fieldMeta.getType().equals("summary") && fieldMeta.isTextType()) {
                fieldValue = CliUtils.convertNewLine(fieldValue);
            }
            fieldValue = client.substitutionReplace(fieldValue);
        }
        if (client.getDebug()) {
            fieldMeta.debugLog(client.getOut());
            client.getOut().println("field value: " + fieldValue);
        }

        // Checking is skipped only for a pure subtract; if append is set as well, the check still
        // runs.
        if (!subtract || append) {
            validateSpecialFieldTypes(fieldMeta, fieldValue, converter);
        }

        // The new value is computed against the fields as loaded, so append and subtract see the
        // issue's current value.
        Object newFieldValue = getModifiedFieldValue(remoteIssue.getFields(), fieldMeta, fieldValue, appendText,
                append, subtract);

        // A subtask whose type is changed gets its parent put back on the fields, whether the
        // caller named the field by its id or as "type".
        if (remoteIssue.isSubtask() && (fieldMeta.getId().equals("issuetype") || fieldString.equals("type"))) {
            remoteIssue.getFields().setIssueTypeHelper(client.getCacheHelper());
            remoteIssue.getFields().setField("parent", remoteIssue.getParent());
        }

        // The order matters: parent is set before trackUpdates, and the target fields are set
        // after it.
        remoteIssue.getFields().trackUpdates();
        if (fieldMeta.getId().equalsIgnoreCase("timetracking")) {
            // For time tracking, the name as the caller typed it, not the resolved id, picks the
            // sub-field. The raw text replaces the converted value.
            newFieldValue = FieldTimeTracking.getJsonForSetSubField(fieldString, fieldValue);
        }
        remoteIssue.getFields().setField(fieldMeta.getId(), newFieldValue);

        // The second field is used only when its name is non-blank and its values are non-null. It
        // gets substitution but no newline conversion and no first-entry selection.
        if (StringUtils.isNotBlank(secondField) && secondValues != null) {
            FieldMeta secondFieldMeta = remoteIssue.getFieldMeta(secondField);
            secondValues = client.substitutionReplace(secondValues);
            if (!subtract || append) {
                validateSpecialFieldTypes(secondFieldMeta, secondValues, converter);
            }
            Object secondNewFieldValue = getModifiedFieldValue(remoteIssue.getFields(), secondFieldMeta, secondValues,
                    appendText, append, subtract);
            remoteIssue.getFields().setField(secondFieldMeta.getId(), secondNewFieldValue);
        }

        // Both fields go to the server in one update, and its message is returned.
        return client.getIssueHelper().updateIssue(remoteIssue, suppressNotify);
    }

    /**
     * Rewrites the current value of one or two fields by running the client's find and replace
     * over each value's string form. The result is converted as a plain set, with no append or
     * subtract, and no version or component check runs. Both fields are sent in one update.
     */
    public String modifyFieldValue(String issue, String firstField, String secondField, String dateFormat,
            boolean suppressNotify) throws ClientException, RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestForUpdate(issue);
        DefaultConverter converter = new DefaultConverter(client, remoteIssue.getProject().getKey(), dateFormat);
        remoteIssue.getFields().setConverter(converter);

        List<String> list = new ArrayList<String>();
        list.add(firstField);
        if (StringUtils.isNotBlank(secondField)) {
            list.add(secondField);
        }

        for (String entry : list) {
            FieldMeta fieldMeta = remoteIssue.getFieldMeta(entry);
            Field field = remoteIssue.getFields().get(fieldMeta.getId());
            // The current value is read in its display form, and the replacement rules are applied
            // to that string.
            String newStringValue = client.findReplace(field.getString());
            if (client.getDebug()) {
                client.getOut().println(
                        "field: " + entry + ", current field value: " + field.getString() + ", new string value: "
                                + newStringValue);
                fieldMeta.debugLog(client.getOut());
            }
            Object newFieldValue = getModifiedFieldValue(remoteIssue.getFields(), fieldMeta, newStringValue, false,
                    false, false);

            if (remoteIssue.isSubtask() && (fieldMeta.getId().equals("issuetype") || entry.equals("type"))) {
                remoteIssue.getFields().setIssueTypeHelper(client.getCacheHelper());
                remoteIssue.getFields().setField("parent", remoteIssue.getParent());
            }
            // trackUpdates runs on every pass, after any parent placement and before the field is
            // set, matching the order in setFieldValue.
            remoteIssue.getFields().trackUpdates();
            if (fieldMeta.getId().equalsIgnoreCase("timetracking")) {
                // As in setFieldValue, the entry name, not the id, selects the time tracking
                // sub-field.
                newFieldValue = FieldTimeTracking.getJsonForSetSubField(entry, newStringValue);
            }
            remoteIssue.getFields().setField(fieldMeta.getId(), newFieldValue);
        }
        return client.getIssueHelper().updateIssue(remoteIssue, suppressNotify);
    }

    /**
     * Turns input text into the object setField expects: a list of strings for array fields,
     * otherwise a string. A JSONObject input supplies "value" and may supply "offset". For arrays,
     * append puts the new entries after the current ones and keeps duplicates. Subtract keeps the
     * current entries, in their order, that are not among the new ones; for example, current
     * "a,b,c" minus "b" gives [a, c].
     */
    protected Object getModifiedFieldValue(Fields fields, FieldMeta fieldMeta, Object valueObject, boolean appendText,
            boolean append, boolean subtract) throws ClientException, RemoteRestException {
        // valueObject must be non-null. A JSONObject contributes only its "value" key here, which
        // may be null.
        String value = valueObject instanceof JSONObject ? JsonUtils.getString((JSONObject) valueObject, "value")
                : valueObject.toString();
        if (client.getDebug()) {
            client.getOut().println(
                    "\nvalue: " + value + ", class: "
                            + (value == null ? "" : valueObject.getClass().getName()));
        }
        Object fieldValue = null;

        if (fieldMeta.isArrayType()) {
            // A null value becomes an empty list. Appending nothing then leaves the current list,
            // and subtracting nothing keeps every current entry.
            List<String> fieldValueList = CsvUtilities.csvDataAsListWithSingleQuote(value == null ? "" : value);
            if (append || subtract) {
                Field field = fields.get(fieldMeta.getId());
                // If the current field is not a FieldAsArray, or its string is null, append and
                // subtract fall back to the new list alone.
                if (field instanceof FieldAsArray) {
                    String currentValue = ((FieldAsArray) field).getString();
                    if (currentValue != null) {
                        List<String> currentList = CsvUtilities.csvDataAsListWithSingleQuote(
                                ((FieldAsArray) field).getString(), fieldMeta.isLabel() ? ' ' : ',');
                        if (append) {
                            currentList.addAll(fieldValueList);
                            fieldValueList = currentList;
                        } else if (subtract) {
                            List<String> newList = fieldValueList;
                            fieldValueList = new ArrayList<String>();
                            for (String entry : currentList) {
                                if (!newList.contains(entry)) {
                                    fieldValueList.add(entry);
                                }
                            }
                        }
                    }
                }
            }
            fieldValue = fieldValueList;
        } else {
            if (appendText) {
                // The current display string and the new text are joined with no separator, so
                // "abc" plus "def" gives "abcdef".
                fieldValue = getFieldValue(fields, fieldMeta.getId(), false) + value;
            } else {
                String offsetString = null;
                if (value != null && valueObject instanceof JSONObject) {
                    value = JsonUtils.getString((JSONObject) valueObject, "value");
                    // The offset is read only from a JSONObject input; plain strings never carry
                    // one.
                    offsetString = JsonUtils.getStringOrNull((JSONObject) valueObject, "offset");
                }
                fieldValue = value;
                // Typed handling applies only to custom fields and duedate. Any other field gets
                // the string as given.
                if (value != null && (fieldMeta.getCustom() || fieldMeta.getId().equalsIgnoreCase("duedate"))) {
                    // A typed Field is built from the new value only to learn its kind, date or
                    // number. The current issue value plays no part in this.
                    Field field = fields.getField(fieldMeta.getId(), value, fieldMeta, null);
                    if (client.getDebug()) {
                        client.getOut().println("\nfield: " + field.getClass().getName());
                    }
                    if (field instanceof FieldAsDateTime) {
                        if (StringUtils.isBlank((String) fieldValue)) {
                            // A blank date or number becomes the empty string instead of going
                            // through date or number conversion.
                            fieldValue = "";
                        } else {
                            fieldValue = getDateValueWithOffsetHandling((String) fieldValue, offsetString);
                        }
                    } else if (field instanceof FieldAsNumber) {
                        if (StringUtils.isBlank((String) fieldValue)) {
                            fieldValue = "";
                        } else {
                            // A null result means the offset was absent, zero, unparseable or
                            // unsupported for the number type, so the value stays as typed. With a
                            // Double 5.0 and offset "2", the result is "7.0".
                            String newValue = getNumberValue(((FieldAsNumber) field).getNumber(), offsetString);
                            if (newValue != null) {
                                fieldValue = newValue;
                            }
                        }
                    }
                }
            }
        }
        if (client.getDebug()) {
            client.getOut().println("modified value: " + fieldValue);
        }
        return fieldValue;
    }

    /**
     * Converts the input to a string in the "yyyy-MM-dd'T'HH:mm:ss.SSSZ" pattern. When an offset
     * is present, it parses that back to a Date and adds whole days. Calendar handles month and
     * year rollover, so 3 days after the 30th of a 31-day month falls on the 2nd of the next
     * month, and a negative offset moves the date back.
     */
    protected String getDateValueWithOffsetHandling(String fieldValue, String offsetString) throws ClientException {
        String value;
        value = client.getDateFormatHelper().convertDateStringWithException(fieldValue, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if (StringUtils.isNotBlank(offsetString)) {
            Date date = client.getDateFormatHelper().getDateFromValueNotNull(value);
            // An unparseable offset counts as 0, so the date only gets the JSON date format.
            int offset = CliUtils.getInteger(offsetString, 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, offset);
            // With an offset, the output uses the JSON date format, not the pattern above.
            value = DateFormatHelper.getCalendarAsString(calendar, client.getDateFormatHelper().getJsonDateFormat());
        }
        return value;
    }

    /**
     * Adds the offset in the number's own type and returns its string, or returns null when the
     * number is null, the offset is zero or unparseable, or the type is none of those listed. Long
     * and Integer sums wrap on overflow under Java arithmetic, so Integer.MAX_VALUE plus 1 gives a
     * negative number.
     */
    protected String getNumberValue(Number number, String offsetString) {
        String value = null;
        if (number != null) {
            if (number instanceof Double) {
                double offset = CliUtils.getDouble(offsetString, 0);
                if (offset != 0) {
                    value = Double.toString(((Double) number).doubleValue() + offset);
                }
            } else if (number instanceof Float) {
                float offset = CliUtils.getFloat(offsetString, new Float(0));
                if (offset != 0) {
                    value = Float.toString(((Float) number).floatValue() + offset);
                }
            } else if (number instanceof Long) {
                long offset = CliUtils.getLong(offsetString, 0);
                if (offset != 0) {
                    value = Long.toString(((Long) number).longValue() + offset);
                }
            } else if (number instanceof Integer) {
                int offset = CliUtils.getInteger(offsetString, 0);
                if (offset != 0) {
                    value = Integer.toString(((Integer) number).intValue() + offset);
                }
            } else if (number instanceof Short) {
                int offset = CliUtils.getInteger(offsetString, 0);
                if (offset != 0) {
                    // Short arithmetic is done as int, so 32767 plus 1 gives "32768", not a
                    // wrapped short.
                    value = Integer.toString(((Short) number).shortValue() + offset);
                }
            } else if (number instanceof BigInteger) {
                BigInteger offset = CliUtils.getBigInteger(offsetString, new BigInteger("0"));
                // The null check runs after equals, so a null offset also produces no change.
                if (!BigInteger.ZERO.equals(offset) && offset != null) {
                    value = "" + ((BigInteger) number).add(offset);
                }
            }
        }
        return value;
    }

    /**
     * Copies one field's display value to another field on the same issue or on another issue. The
     * guard needs either a distinct target issue or a target field, and always rejects equal field
     * names. For example, from A to B with both fields "x" is rejected, while the same copy with
     * the target field blank passes and the target defaults to "x".
     */
    public String copyFieldValue(String fromIssue, String toIssue, String fromField, String toField, String dateFormat,
            boolean suppressNotify) throws ClientException, RemoteRestException {
        if (((fromIssue.equals(toIssue) || StringUtils.isBlank(toIssue)) && StringUtils.isBlank(toField))
                || fromField.equals(toField)) { throw new ParameterClientException(
                "Either toIssue or field2 must be specified and one must differ from issue"
                        + " and field respectively."); }
        if (StringUtils.isBlank(toField)) {
            toField = fromField;
        }

        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestForUpdate(fromIssue);
        Converter converter = new DefaultConverter(client, remoteIssue.getProject().getKey(), dateFormat);

        remoteIssue.getFields().setConverter(converter);
        Converter toConverter = converter;

        RemoteIssue toRemoteIssue;
        // Copying within one issue reuses the loaded object, so the source and target share a
        // single update.
        if (StringUtils.isBlank(toIssue) || fromIssue.equals(toIssue)) {
            toRemoteIssue = remoteIssue;
        } else {
            toRemoteIssue = client.getIssueHelper().getRemoteIssueRestForUpdate(toIssue);
            if (!toRemoteIssue.getProject().getKey().equals(remoteIssue.getProject().getKey())) {
                // A converter is tied to a project key, so a target in another project gets its
                // own. The version and component checks below then resolve in the target's
                // project.
                toConverter = new DefaultConverter(client, toRemoteIssue.getProject().getKey(), dateFormat);
            }
            toRemoteIssue.getFields().setConverter(toConverter);
        }
        toRemoteIssue.getFields().trackUpdates();

        remoteIssue.getFieldMeta(fromField);
        FieldMeta toFieldMeta = toRemoteIssue.getFieldMeta(toField);
        // The value is read as display text, not ids. Parent, subtasks and issue links use the
        // special cases in the RemoteIssue overload.
        String value = getFieldValue(remoteIssue, fromField, false);
        List<String> valueList = null;

        if (toFieldMeta.isArrayType()) {
            // For array targets the text is split as CSV, and that list is what gets both checked
            // and set.
            valueList = CsvUtilities.csvDataAsListWithSingleQuote(value);
        }
        validateSpecialFieldTypes(toFieldMeta, valueList != null ? valueList : value, toConverter);
        toRemoteIssue.getFields().setField(toFieldMeta.getId(), valueList != null ? valueList : value);
        return client.getIssueHelper().updateIssue(toRemoteIssue, suppressNotify);
    }

    /**
     * Checks values only for version or component fields, whether single or item-typed, by looking
     * each name up in the converter's project through the helpers' auto variants. Any return value
     * is ignored; the effect is the helpers' behavior, including any exception. Other field types
     * are not checked.
     */
    protected void validateSpecialFieldTypes(FieldMeta fieldMeta, Object value, Converter converter)
            throws ClientException, RemoteRestException {
        if (fieldMeta.isArrayType() && value instanceof String) {
            // A string for an array field is split first, so each entry is looked up on its own.
            value = CsvUtilities.csvDataAsListWithSingleQuote((String) value);
        }
        if ("version".equals(fieldMeta.getType()) || "version".equals(fieldMeta.getItemType())) {
            if (value instanceof String) {
                client.getVersionHelper().getRemoteVersionWithAutoVersion(converter.getRemoteProject(), (String) value,
                        true);
            } else if (value instanceof List) {
                client.getVersionHelper().getRemoteVersionWithAutoVersion(converter.getRemoteProject(), (List) value,
                        true);
            }
        } else if ("component".equals(fieldMeta.getType()) || "component".equals(fieldMeta.getItemType())) {
            if (value instanceof String) {
                client.getComponentHelper().getRemoteComponentWithAutoComponent(converter.getRemoteProject(),
                        (String) value, true);
            } else if (value instanceof List) {
                client.getComponentHelper().getRemoteComponentWithAutoComponent(converter.getRemoteProject(),
                        (List) value, true);
            }
        }
    }

    /**
     * Merges two arrays in one of two ways. With appendText, entries are joined by position and
     * the result is as long as the longer array: current [a, b] with values [x] gives [ax, b].
     * When valuesArray is at least as long as currentArray, the joined entries are written into
     * valuesArray itself. Otherwise the arrays are concatenated: [a, b] with [x] gives [a, b, x].
     * A null current array returns valuesArray unchanged.
     */
    protected String[] appendFieldValues(String[] currentArray, String[] valuesArray, boolean appendText) {
        String[] returnArray = valuesArray;
        if (currentArray != null) {
            if (appendText) {
                if (currentArray.length > valuesArray.length) {
                    returnArray = new String[currentArray.length];
                }
                for (int i = 0; i < returnArray.length; i++) {
                    returnArray[i] = (i < currentArray.length ? currentArray[i] : "")
                            + (i < valuesArray.length ? valuesArray[i] : "");
                }
            } else {
                returnArray = new String[currentArray.length + valuesArray.length];
                for (int i = 0; i < currentArray.length; i++) {
                    returnArray[i] = currentArray[i];
                }
                for (int i = 0; i < valuesArray.length; i++) {
                    returnArray[currentArray.length + i] = valuesArray[i];
                }
            }
        }
        return returnArray;
    }

    /**
     * Each entry to subtract removes only the first equal entry, so current [a, a, b] minus [a]
     * gives [a, b]. A null current array returns null.
     */
    protected String[] subtractFieldValues(String[] currentArray, String[] subtractArray) {
        if (currentArray != null) {
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(currentArray));
            for (int i = 0; i < subtractArray.length; i++) {
                list.remove(subtractArray[i]);
            }
            return list.toArray(new String[list.size()]);
        }
        return null;
    }

    public String getFieldValue(String issue, String field, boolean withId, String dateFormat, String reference)
            throws ClientException, RemoteRestException {
        // Only the named fields are fetched, plus project and parent, which the converter and the
        // parent special case need.
        String fields = CliUtils.listToSeparatedString(getFieldListForRequest(field, false), ",");
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueRest(issue, fields, false, false, false, true);

        // The full metadata from the cache is attached so that the field can be found by name, not
        // just by the ids that were fetched.
        remoteIssue.getFields().setMeta(client.getCacheHelper().getAllFieldsMeta());
        remoteIssue.getFields().setConverter(
                new DefaultConverter(client, remoteIssue.getProject().getKey(), dateFormat));
        String result = getFieldValue(remoteIssue, field, withId);

        if (StringUtils.isNotBlank(reference)) {
            // Storing the result under the reference name lets later substitutions in the same run
            // use this value.
            client.getReplaceMap().put(reference, result);
        }
        String message = "Issue " + remoteIssue.getKey() + " has field " + CliUtils.quoteString(field)
                + " with value: ";
        return client.standardFinishNew(message, result);
    }

    /**
     * Builds the field ids for a fetch. Each CSV name is mapped from its CLI form and resolved
     * through the cached metadata, and unknown names are dropped silently. Either every non-custom
     * field or just project is added, and parent is always added. The set removes duplicates.
     */
    protected Set<String> getFieldListForRequest(String fields, boolean includeNonCustom) throws ClientException,
            RemoteRestException {
        Set<String> list = new HashSet<String>();
        FieldsMeta fieldsMeta = client.getCacheHelper().getAllFieldsMeta();

        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(fields)) {
            entry = FieldConstants.fromCliName(entry);
            FieldMeta fieldMeta = fieldsMeta.find(entry);
            if (fieldMeta != null) {
                list.add(fieldMeta.getId());
            }
        }
        if (includeNonCustom) {
            for (String key : fieldsMeta.keySet()) {
                FieldMeta entry = fieldsMeta.get(key);
                if (!entry.getCustom()) {
                    list.add(entry.getId());
                }
            }
        } else {
            list.add("project");
        }
        list.add("parent");
        return list;
    }

    /**
     * Parent returns the empty string for an issue that is not a subtask. Subtasks and issue links
     * come back as comma-separated keys. Any other name is resolved through the fields.
     */
    public String getFieldValue(RemoteIssue remoteIssue, String fieldString, boolean withId) throws ClientException,
            RemoteRestException {
        if (fieldString.equalsIgnoreCase("parent")) {
            return remoteIssue.isSubtask() ? remoteIssue.getParentKey() : "";
        } else if (fieldString.equalsIgnoreCase("subtasks")) {
            return remoteIssue.getSubtasksAsCommaSeparated();
        } else if (fieldString.equalsIgnoreCase("issuelinks")) {
            return remoteIssue.getIssueLinksAsCommaSeparated();
        } else {
            return getFieldValue(remoteIssue.getFields(), fieldString, withId);
        }
    }

    /**
     * A field absent from the issue gives null. Time tracking uses the name as given to choose its
     * sub-field. For cascading selects, the parent or child option picks a level, and parent wins
     * when both are set. The hex option only prints the UTF-8 bytes; the returned value is
     * unchanged.
     */
    public String getFieldValue(Fields fields, String fieldString, boolean withId) throws ClientException,
            RemoteRestException {
        FieldMeta fieldMeta = fields.getMeta().find(FieldConstants.fromCliName(fieldString), false, true);
        Field field = fields.get(fieldMeta.getId());
        if (client.getDebug() && field != null) {
            field.debugLog(client.getOut());
        }
        String value = null;
        if (field != null) {
            if (field instanceof FieldTimeTracking) {
                value = ((FieldTimeTracking) field).getSubFieldString(fieldString);
            } else if (field instanceof FieldCascadeSelect) {
                if (client.hasOption("parent")) {
                    value = ((FieldCascadeSelect) field).getStringForParent(withId, false);
                } else if (client.hasOption("child")) {
                    value = ((FieldCascadeSelect) field).getStringForChild(withId, false);
                } else {
                    value = field.getString(withId, false);
                }
            } else {
                value = field.getString(withId, false);
            }
        }
        if (client.hasOption("hex") && value != null) {
            try {
                client.getOut().println("Value in hex (UTF8): " + Hex.encodeHexString(value.getBytes("UTF8")));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return value;
    }

    public String getFieldValue(String issue, String field, String dateFormat) throws ClientException,
            RemoteRestException {
        // Unlike the other lookup, this loads the issue with all metadata in one call and returns
        // the value with ids.
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestAllMeta(issue, field);
        remoteIssue.getFields().setConverter(
                new DefaultConverter(client, remoteIssue.getProject().getKey(), dateFormat));
        return getFieldValue(remoteIssue.getFields(), field, true);
    }

    /**
     * Writes the field metadata as CSV, with a header only when not appending to an existing file,
     * one line per field in sorted key order. An empty list is reported as unsuccessful to
     * standardFinishNew.
     */
    public String getFieldList(boolean customOnly, Pattern pattern) throws ClientException, RemoteRestException {
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            FieldMeta.appendCsvHeader(builder);
            builder.append('\n');
        }

        List<FieldMeta> list = getFieldMetaList(customOnly, pattern);
        for (FieldMeta fieldMeta : list) {
            fieldMeta.appendCsv(builder);
            builder.append('\n');
        }

        String message = list.size() + " fields in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * An exact, case-sensitive match on id, name or custom id string wins first. Then the first
     * field in list order whose id or name matches ignoring case is taken. So "Story Points" finds
     * an exact "Story Points" even when "story points" comes earlier in the list.
     */
    public FieldMeta findField(String name, List<FieldMeta> list, boolean throwException) throws ClientException {
        FieldMeta exactMatch = findFieldCaseSensitive(name, list);
        if (exactMatch != null) { return exactMatch; }

        for (FieldMeta fieldMeta : list) {
            if (name.equalsIgnoreCase(fieldMeta.getId()) || name.equalsIgnoreCase(fieldMeta.getName())) { return fieldMeta; }
        }
        if (throwException) { throw new NotDefinedException(
                CliUtils.quoteString(name)
                        + " is not a defined field or is not valid in this context (for instance, not being "
                        + "available on the appropriate screen)."); }
        return null;
    }

    /**
     * This is the only search that compares the custom id string, and it does so only
     * case-sensitively.
     */
    protected FieldMeta findFieldCaseSensitive(String name, List<FieldMeta> list) throws ClientException {
        for (FieldMeta fieldMeta : list) {
            if (name.equals(fieldMeta.getId()) || name.equals(fieldMeta.getName())
                    || name.equals(fieldMeta.getCustomIdString())) { return fieldMeta; }
        }
        return null;
    }

    /**
     * The first custom type that matches, ignoring case, wins; later fields of the same type are
     * not reachable.
     */
    protected FieldMeta findFieldByCustomType(String type, List<FieldMeta> list) throws ClientException {
        for (FieldMeta fieldMeta : list) {
            if (type.equalsIgnoreCase(fieldMeta.getCustomType())) { return fieldMeta; }
        }
        return null;
    }

    /**
     * Searches custom fields only. Case-insensitive mode uses findField's two passes and never
     * throws from it; throwing is decided here.
     */
    public FieldMeta getCustomField(String name, boolean caseSensitive, boolean throwException) throws ClientException,
            RemoteRestException {
        FieldMeta fieldMeta = null;
        List<FieldMeta> list = getFieldMetaList(true, null);
        fieldMeta = caseSensitive ? findFieldCaseSensitive(name, list) : findField(name, list, false);
        if (throwException && fieldMeta == null) { throw new NotDefinedException(
                CliUtils.quoteString(name)
                        + " is not a defined field or is not valid in this context (for instance, not being "
                        + "available on the appropriate screen)."); }
        return fieldMeta;
    }

    public FieldMeta getCustomFieldByCustomType(String type, boolean throwException) throws ClientException,
            RemoteRestException {
        FieldMeta fieldMeta = null;
        List<FieldMeta> list = getFieldMetaList(true, null);
        fieldMeta = findFieldByCustomType(type, list);
        if (throwException && fieldMeta == null) { throw new NotDefinedException(
                CliUtils.quoteString(type)
                        + " is not a defined field or is not valid in this context (for instance, not being "
                        + "available on the appropriate screen)."); }
        return fieldMeta;
    }

    /**
     * Keys are sorted first, so the list order, and with it the first-match rules of the finders,
     * is stable. Because && binds tighter than ||, a field is skipped when customOnly excludes it
     * or when a pattern matches neither the whole id nor the whole name.
     */
    public List<FieldMeta> getFieldMetaList(boolean customOnly, Pattern pattern) throws ClientException,
            RemoteRestException {
        List<FieldMeta> list = new ArrayList<FieldMeta>();
        FieldsMeta fieldsMeta = client.getCacheHelper().getAllFieldsMeta();
        for (String key : CliUtils.asSortedList(fieldsMeta.keySet())) {
            FieldMeta fieldMeta = fieldsMeta.get(key);
            if (customOnly && !fieldMeta.getCustom()
                    || (pattern != null && !(pattern.matcher(fieldMeta.getId()).matches() || pattern.matcher(
                            fieldMeta.getName()).matches()))) {
                continue;
            }
            list.add(fieldMeta);
        }
        return list;
    }

    public String addCustomField(String name, String description, String type, String searchKey, boolean doContinue)
            throws ClientException, RemoteRestException {
        if (!doContinue) {
            for (FieldMeta fieldMeta : getFieldMetaList(true, null)) {
                // Only an exact, case-sensitive name counts as a duplicate, and doContinue skips
                // the check entirely.
                if (fieldMeta.getName().equals(name)) { throw new ClientException("A custom field with name '" + name
                        + "' already exists. Use --continue if you want to add a custom field with the same name."); }
            }
        }
        FieldMeta fieldMeta = createCustomField(name, description, type, searchKey);
        // The cache is cleared after creation so that later lookups in this run see the new field.
        client.getCacheHelper().clearAllFieldsMetaCache();
        return "Custom field '" + name + "' added with id " + fieldMeta.getId() + ".";
    }

    public FieldMeta createCustomField(String name, String description, String type, String search)
            throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("description", description);
        json.put("type", type);
        // The search parameter is sent as searcherKey.
        json.put("searcherKey", search);

        try {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(RequestType.POST);
            helper.setPostData(json);
            helper.makeStandardRequest("/field");
            return new FieldMeta(helper.getResponseJson());
        } catch (RemoteInternalServerErrorException exception) {
            // Only a server error is reworded; any other failure from the request propagates as it
            // is.
            throw new ClientException(
                    "Server error trying to handle the request. Likely cause is an invalid key provided in "
                            + "the search parameter.");
        }
    }

    public String removeCustomField(String name, boolean doContinue) throws ClientException, RemoteRestException {
        // The admin login runs before anything else, including the lookup.
        client.doWebSudoLogin();
        FieldMeta fieldMeta = findFieldCaseSensitive(name, getFieldMetaList(true, null));
        String message;
        if (fieldMeta == null) {
            // With doContinue, a missing field is reported in the message instead of thrown.
            if (!doContinue) { throw new NotDefinedException("'" + name + "' is not a defined custom field."); }
            message = "'" + name + "' is not a defined custom field. Ignore.";
        } else {
            // The message is built from the metadata before removal, since the field is gone
            // afterwards.
            message = "Custom field '" + fieldMeta.getName() + "'"
                    + " removed. Field had id " + fieldMeta.getId() + ".";
            try {
                removeCustomField(fieldMeta.getCustomId().longValue());
            } catch (RemoteDisallowedException exception) {
                // on Cloud, a disallowed response is ignored
                if (!client.isCloud()) { throw exception; }
            }
            // The cache must be cleared before the check below, or the re-read would still list
            // the removed field.
            client.getCacheHelper().clearAllFieldsMetaCache();

            // check to make sure it is gone
            if (findFieldCaseSensitive(name, getFieldMetaList(true, null)) != null) { throw new ClientException(
                    "Custom field '"
                            + fieldMeta.getName() + "' may not have been successfully removed or there may be "
                            + "another custom field with the same name."); }
        }
        return message;
    }

    /**
     * Deletes by numeric custom id by posting the form fields of the admin page through the pseudo
     * request helper, not the REST helper.
     */
    public void removeCustomField(long id) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", Long.toString(id));
        parameters.put("Delete", "Delete");
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setContentType(RequestContentType.URL_ENCODED);
        helper.setParameters(parameters);

        // prevent redirect on Cloud
        if (client.isCloud()) {
            helper.setRedirectCount(-1);
        }

        helper.makeRequest("/secure/admin/DeleteCustomField.jspa");
    }

    /**
     * May return null for an unknown name; isCustomField relies on that.
     */
    public FieldMeta getFieldMeta(String field, boolean caseInsensitiveCustomFieldCheck) throws RemoteRestException,
            ClientException {
        return client.getCacheHelper().getAllFieldsMeta().find(field, caseInsensitiveCustomFieldCheck, false);
    }
}
