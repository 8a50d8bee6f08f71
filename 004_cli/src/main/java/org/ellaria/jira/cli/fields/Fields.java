/*
 * Holds one issue's field values as typed Field objects and converts them between the REST JSON
 * shape and CLI input. Values read from a raw "fields" JSON object are converted lazily by get,
 * which uses FieldsMeta and tries getFieldByCustomType before getFieldByMetaType, then caches the
 * result in map. CLI input goes through setField, which resolves names to ids using the metadata
 * or the converter and stores the result with put. Once trackUpdates has been called, put records
 * each name it stores, and getJson then emits only those names. Any path that reaches getConverter
 * needs setConverter to have been called first.
 */
package org.ellaria.jira.cli.fields;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.NotDefinedException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.jira.cli.converters.Converter;

/**
 * Values come from two places: the raw JSON object, which is converted on demand, and the map,
 * which holds converted or explicitly set fields. When raw JSON is present, keySet follows it
 * rather than the map.
 */
public class Fields {

	/**
	 * Cache of converted fields and store for set fields, keyed by the name passed to get or put.
	 * getJson reads only from here, so raw values that were never converted through get are not
	 * serialized.
	 */
	protected Map<String, Field> map = new HashMap<String, Field>();
	/**
	 * Raw REST "fields" object. When it is non-null it defines keySet and supplies the values that
	 * get converts.
	 */
	protected JSONObject fields;
	protected FieldsMeta meta;
	/**
	 * Null means no tracking. Once it is non-null, put adds every stored name, and getJson
	 * switches to update mode and emits only these names.
	 */
	protected Set<String> updatedFields;
	/**
	 * Used only by setField for "issuetype" when a parent field exists, to pick a subtask issue
	 * type id.
	 */
	protected IssueTypeHelper issueTypeHelper;
	/**
	 * Used for id lookups and passed into many Field constructors; getConverter throws when it is
	 * null.
	 */
	protected Converter converter;
	/**
	 * Optional sink for diagnostics and swallowed exceptions; null keeps them silent.
	 */
	protected PrintStream verboseOut;

	/**
	 * With no raw JSON, values exist only through put or setField, and keySet reflects the map.
	 */
	public Fields(FieldsMeta meta, PrintStream verboseOut) {
		this.meta = meta;
		this.verboseOut = verboseOut;
	}

	/**
	 * Wraps raw REST data; nothing is converted until get is called for a name.
	 */
	public Fields(JSONObject fields, FieldsMeta meta, PrintStream verboseOut) {
		this.fields = fields;
		this.meta = meta;
		this.verboseOut = verboseOut;
	}

	/**
	 * Stores the given map reference as the cache, so later puts write into the caller's map as
	 * well.
	 */
	public Fields(FieldsMeta meta, Map<String, Field> map, PrintStream verboseOut) {
		this.map = map;
		this.meta = meta;
		this.verboseOut = verboseOut;
	}

	/**
	 * The clone shares the raw JSON object, converter and helper, but starts with an empty cache
	 * and no update tracking. Its fields are therefore converted again, lazily, against the new
	 * metadata.
	 */
	public Fields clone(FieldsMeta meta) {
		Fields clone = new Fields(getFields(), meta, getVerboseOut());
		clone.setConverter(converter);
		clone.setIssueTypeHelper(issueTypeHelper);
		return clone;
	}

	/**
	 * Converts on the first request and caches the result. It returns null when the metadata has
	 * no entry, raw JSON is absent, the metadata name is blank, or conversion throws. A null
	 * result is not cached, so the next call tries again.
	 */
	public Field get(String fieldName) {
		final boolean debug = false;
		if (map.get(fieldName) == null) {
			// Lookup by the requested name; a custom field may still be stored in the raw JSON
			// under its id, which the next step handles.
			FieldMeta fieldMeta = meta.get(fieldName);
			if (fieldMeta != null && fields != null) {
				try {
					Object value = fields.get(fieldName);
					// Custom fields may appear in the raw JSON keyed by their id rather than the
					// requested name, so the id is tried as a fallback.
					if (value == null && fieldMeta.getCustom()) {
						value = fields.get(fieldMeta.getId());
					}
					if (debug) {
						fieldMeta.debugLog();
						CliUtils.debugObject(value);
					}
					// Fields whose metadata has a blank name are never converted or cached, so get
					// keeps returning null for them.
					if (StringUtils.isNotBlank(fieldMeta.getName())) {
						Field field = getField(fieldName, value, fieldMeta, null);
						map.put(fieldName, field);
						if (debug) {
							CliUtils.debugObject(field);
						}
					}
				}
				catch(Exception e) {
					if (verboseOut != null) {
						verboseOut.println("Unexpected exception: " + e);
						e.printStackTrace(verboseOut);
					}
					else if (debug) {
						e.printStackTrace();
					}
				}
			}
		}
		return map.get(fieldName);
	}

	/**
	 * Accepts an already parsed object or JSON text; any other type, or text that does not parse,
	 * yields null.
	 */
	protected JSONObject getJsonSafely(Object value) {
		return value instanceof JSONObject ? (JSONObject) value : value instanceof String ? JsonUtils.getJsonOrNull((String) value) : null;
	}

	/**
	 * Same rule as getJsonSafely, for arrays.
	 */
	protected JSONArray getJsonArraySafely(Object value) {
		return value instanceof JSONArray ? (JSONArray) value : value instanceof String ? JsonUtils.getJsonArrayOrNull((String) value) : null;
	}

	/**
	 * Tries the custom-type mapping first. A null result, caused by an unhandled custom type or a
	 * required JSON value that is missing, falls back to the generic type mapping. overrideType
	 * lets array elements be converted by their item type instead of the field's own type.
	 */
	public Field getField(String fieldHint, Object value, FieldMeta fieldMeta, String overrideType) throws RemoteRestException, ClientException {
		Field field = null;
		if (verboseOut != null) {
			fieldMeta.debugLog(verboseOut);
		}
		if (fieldMeta.getCustom()) {
			field = getFieldByCustomType(fieldHint, value, fieldMeta);
		}
		if (field == null) {
			field = getFieldByMetaType(fieldHint, value, fieldMeta, overrideType);
		}
		return field;
	}

	/**
	 * Returns null for any custom type not listed, which tells getField to use getFieldByMetaType.
	 */
	protected Field getFieldByCustomType(String fieldHint, Object value, FieldMeta fieldMeta) {
		Field field = null;
		JSONObject jsonValue = getJsonSafely(value);
		// When a request-related custom field returns an object whose text contains an
		// "errorMessage" key, it is replaced with a fixed placeholder string instead of being
		// parsed.
		if (jsonValue != null && fieldMeta.getCustomType().contains("com.atlassian.servicedesk") && jsonValue.toString().contains("\"errorMessage\"")) {
			field = new FieldAsString(fieldMeta.getId(), "Field value is not available");
		}
		else {
			switch(fieldMeta.getCustomType()) {
			case "com.atlassian.servicedesk:vp-origin":
				// Request-type and SLA values need a JSON object; without one, field stays null
				// and the generic type mapping is used.
				if (jsonValue != null) {
					field = new FieldRequestType(fieldMeta.getId(), jsonValue);
				}
				break;
			case "com.atlassian.servicedesk:sd-sla-field":
				if (jsonValue !=  null) {
					field = new FieldTimeToResolution(fieldMeta.getId(), jsonValue);
				}
				break;
			case "com.atlassian.servicedesk.approvals-plugin:sd-approvals":
				// Built even when jsonValue is null, so this type never falls back.
				field = new FieldApprovals(fieldMeta.getId(), jsonValue);
				break;
			case "com.atlassian.servicedesk:sd-customer-organizations":
				// Accepts either a JSON array or array text; anything else is passed on as null.
				field = FieldOrganizations.getInstance(fieldMeta.getId(), getJsonArraySafely(value));
				break;
			case "com.pyxis.greenhopper.jira:gh-epic-link":
				// Only string values are kept; any other type becomes a null value.
				field = new FieldAsStringWithNull(fieldMeta.getName(), (value instanceof String) ? (String) value : null);
				break;
			case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object":
			case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi":
			case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference":
			case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi": {
				// Only the string elements of an array are kept. A value that is not an array
				// gives an empty list, not null.
				List<FieldInsight> list = new ArrayList<FieldInsight>();
				if (value instanceof JSONArray) {
					for (Object object : (JSONArray) value) {
						if (object instanceof String) {
							list.add(new FieldInsight(fieldMeta.getName(), (String) object));
						}
					}
				}
				field = new FieldInsightArray(fieldMeta.getName(), list);
				break;
			}
			case "com.tempoplugin.tempo-accounts:accounts.customfield":
			case "com.atlassian.plugins.atlassian-connect-plugin:io.tempo.jira__account":
				try {
					// The parsed object is preferred when the value parses as JSON; otherwise the
					// raw value is passed through. On a client or remote error, field stays null
					// and getField falls back to the type mapping.
					field = new FieldTempoAccount(fieldMeta.getName(), jsonValue == null ? value : jsonValue, getConverter());
				}
				catch (ClientException | RemoteRestException e) {
					if (verboseOut != null) {
						verboseOut.println("Ignore exception: " + e);
					}
				}
				break;
			default:
				break;
			}
		}
		return field;
	}

	/**
	 * Dispatches on overrideType when given, otherwise on the metadata type. Unknown types become
	 * plain string fields. Every field returned gets its metadata attached at the end.
	 */
	protected Field getFieldByMetaType(String fieldHint, Object value, FieldMeta fieldMeta, String overrideType) throws RemoteRestException, ClientException {
		Field field = null;
		switch (overrideType != null ? overrideType : fieldMeta.getType()) {
		case "array":
		{
			List<Field> list = new ArrayList<Field>();
			// An "array" field is expected to hold a JSON array. When it holds an object instead,
			// the field hint or custom type decides how that object is read.
			JSONArray jsonArray = value instanceof JSONArray ? (JSONArray) value : null;
			if (jsonArray == null) {
				JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
				switch(fieldHint) {
				case "comment":
					// The comment field arrives as a page object. Its "comments" list is read back
					// from string form into jsonArray so that the element loop below converts it.
					if (fieldHint.equals("comment") && value instanceof JSONObject) {
						jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "comments"));
					}
					break;
				case "votes":
					// Votes and watches arrive as summary objects, so only their counts are kept
					// as numbers.
					field = new FieldAsNumber(fieldMeta.getId(), JsonUtils.getInteger(json, "votes"));
					break;
				case "watches":
					field = new FieldAsNumber(fieldMeta.getId(), JsonUtils.getInteger(json, "watchCount"));
					break;
				default:
					// For other hints, a non-array value is interpreted according to its custom
					// type.
					switch(fieldMeta.getCustomType()) {

					case "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect":
						if (json != null) {
							String value1 = JsonUtils.getString(json, "id");
                            // The child option is read from the nested "child" object, which is
                            // re-parsed from its string form. A missing child gives whatever id
                            // lookup JsonUtils returns for a null object.
                            JSONObject childJson = JsonUtils.getJson(JsonUtils.getString(json, "child"));
                            String value2 = JsonUtils.getString(childJson, "id");
							field = new FieldCascadeSelect(fieldMeta.getName(), value1, value2, converter);
						}
						else {
							// A cascading select without an object keeps its text form, or a null
							// value.
							field = new FieldAsString(fieldMeta.getName(), value == null ? (String) null : value.toString());
						}
						break;

					case "com.pyxis.greenhopper.jira:gh-epic-link":
					case "com.pyxis.greenhopper.jira:gh-lexo-rank":
						field = new FieldAsStringWithNull(fieldMeta.getName(), (value instanceof String) ? (String) value : null);
						break;

					default:
						// Wraps the object as JSON; json is null here when the value was not an
						// object.
						field = new FieldAsJson(fieldMeta.getName(), (JSONObject) json);
						break;
					}
					break;
				}
			}
			// Object elements are converted recursively through getField with the item type as the
			// override, so each element becomes the typed field for that item type. String
			// elements become sprint fields for the sprint custom type, and plain strings
			// otherwise.
			if (jsonArray != null) {
				for(Object element : jsonArray) {
					if (element instanceof JSONObject) {
						list.add(getField(fieldHint, element, fieldMeta, fieldMeta.getItemType()));
					}
					else if (element instanceof String) {
						switch(fieldMeta.getCustomType()) {
						case "com.pyxis.greenhopper.jira:gh-sprint":
							list.add(new FieldSprint(fieldMeta.getName(), (String) element, getConverter()));
							break;
						default:
							list.add(new FieldAsString(fieldHint, (String) element));
							break;
						}
					}
				}
				// The system labels field is matched by id and custom labels by custom type;
				// anything else becomes a generic array.
				switch (fieldMeta.getId()) {
				case "labels":
					field = new FieldLabels(fieldMeta.getId(), list);;
					break;
				default:
					switch (fieldMeta.getCustomType()) {
					case "com.atlassian.jira.plugin.system.customfieldtypes:labels":
						field = new FieldLabels(fieldMeta.getName(), list);
						break;
					default:
						field = new FieldAsArray(fieldMeta.getName(), list);
						break;
					}
					break;
				}
			}
			// Guarantees a non-null result. For example, a comment hint with a non-object value
			// leaves both jsonArray and field null and yields an empty array.
			if (field == null) {
				field = new FieldAsArray(fieldMeta.getName(), list);
			}
			break;
		}
		case "option":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			// Only the option id is kept; a missing object gives a null id.
			field = new FieldAsId(fieldMeta.getName(), json == null ? null : JsonUtils.getString(json, "id"), getConverter());
			break;
		}
		case "option-with-child":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			if (json != null) {
                String value1 = JsonUtils.getString(json, "id");
                JSONObject childJson = JsonUtils.getJson(JsonUtils.getString(json, "child"));
                String value2 = JsonUtils.getString(childJson, "id");
				// An empty child id is normalized to null, so a parent-only selection carries no
				// child.
				field = new FieldCascadeSelect(fieldMeta.getName(), value1, StringUtils.isEmpty(value2) ? null : value2, converter);
			}
			else {
				field = new FieldCascadeSelect(fieldMeta.getName(), null, null, converter);
			}
			break;
		}
		case "votes":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldAsNumber(fieldMeta.getId(), JsonUtils.getInteger(json, "votes"));
			break;
		}
		case "watches":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldAsNumber(fieldMeta.getId(), JsonUtils.getInteger(json, "watchCount"));
			break;
		}
		case "issuelink":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldIssue(fieldMeta.getId(), json);
			break;
		}
		case "parent":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			// The parent is represented by its issue key alone, under the fixed name "parent".
			field = new FieldProject("parent", JsonUtils.getStringOrNull(json, "key"), null);
			break;
		}
		case "user":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			// An object with "accountId" is read as displayName plus accountId; otherwise it is
			// read as name plus key. A non-object value gives an empty user.
			if (value instanceof JSONObject) {
				if (json.containsKey("accountId")) {
					field = new FieldUser(fieldMeta.getName(), JsonUtils.getStringOrNull(json, "displayName"), JsonUtils.getStringOrNull(json, "accountId"), converter);
				}
				else {
					field = new FieldUser(fieldMeta.getName(), JsonUtils.getStringOrNull(json, "name"), JsonUtils.getStringOrNull(json, "key"), converter);
				}
			}
			else {
				field = new FieldUser(fieldMeta.getName(), null, null, converter);
			}
			break;
		}
		case "group":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			// Groups keep only their name; a non-object value gives a null name.
			field = new FieldAsName(fieldMeta.getName(), JsonUtils.getStringOrNull(json, "name"));
			break;
		}
		case "issuetype":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			// Issue type, priority, status and resolution keep only a numeric id and rely on the
			// converter for display.
			field = new FieldIssueType(fieldMeta.getName(), JsonUtils.getLongOrNull(json, "id"), getConverter());
			break;
		}
		case "priority":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldPriority(fieldMeta.getName(), JsonUtils.getLongOrNull(json, "id"), getConverter());
			break;
		}
		case "status":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldStatus(fieldMeta.getName(), JsonUtils.getLongOrNull(json, "id"), getConverter());
			break;
		}
		case "resolution":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldResolution(fieldMeta.getName(), JsonUtils.getLongOrNull(json, "id"), getConverter());
			break;
		}
		case "version":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			// Version, component and security keep their id as a string, not as a number.
			field = new FieldVersion(fieldMeta.getName(), JsonUtils.getStringOrNull(json, "id"), getConverter());
			break;
		}
		case "component":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldComponent(fieldMeta.getName(), JsonUtils.getStringOrNull(json, "id"), getConverter());
			break;
		}
		case "securitylevel":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldSecurity(fieldMeta.getName(), JsonUtils.getStringOrNull(json, "id"), getConverter());
			break;
		}
		case "comment":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldComment(fieldMeta.getName(), json);
			break;
		}
		case "comments-page":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			// The page object's "comments" list is converted element by element, and non-object
			// entries are skipped. A missing page gives an empty array.
			JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "comments"));
			List<FieldComment> list = new ArrayList<FieldComment>();
			if (jsonArray != null) {
				for(Object element : jsonArray) {
					if (element instanceof JSONObject) {
						list.add(new FieldComment(fieldMeta.getName(), (JSONObject) element));
					}
				}
			}
			field = new FieldAsArray(fieldMeta.getName(), list);
			break;
		}
		case "date":
			// Dates and datetimes are passed as text together with the pattern used to parse them.
			field = new FieldAsDateTime(fieldMeta.getName(), value == null ? null : value.toString(), getConverter(), "yyyy-MM-dd");
			break;
		case "datetime":
			field = new FieldAsDateTime(fieldMeta.getName(), value == null ? null : value.toString(), getConverter(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			break;
		case "aggregateTimetracking":
		case "timetracking":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldTimeTracking(fieldMeta.getName(), json);
			break;
		}
		case "number":
			// A Number is kept as is, a blank string becomes null, and any other string is parsed
			// by NumberUtils.createNumber; for example "12" becomes a number. Text that cannot be
			// parsed throws, and get swallows the exception.
			field = new FieldAsNumber(fieldMeta.getName(), (value instanceof Number) ? (Number) value : (value instanceof String) ? (StringUtils.isBlank((String) value) ? null : NumberUtils.createNumber((String) value)) : null);
			break;
		case "issuelinks":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			// Subtasks share this type but are built as single linked issues named "subtask"; all
			// other links become issue-link fields.
			if (fieldMeta.getId().equals("subtasks")) {
				field = new FieldIssue("subtask", json);
			}
			else {
				field = new FieldIssueLink(fieldMeta.getName(), json);
			}
			break;
		}
		case "project":
		{
			JSONObject json = value instanceof JSONObject ? (JSONObject) value : null;
			field = new FieldProject(fieldMeta.getName(), json);
			break;
		}
		case "any":
		case "string":
			// For custom string-like fields, select-style types keep only the chosen option's id
			// and sprint types keep the sprint id. System string fields keep plain text.
			if (fieldMeta.getCustom()) {
				switch(fieldMeta.getCustomType()) {

				case "jira.plugin.projectspecificselectfield.jpssf:singlecftype":
				case "jira.plugin.projectspecificselectfield.jpssf:multicftype":
				case "com.atlassian.jira.plugin.system.customfieldtypes:select":
				case "com.atlassian.jira.plugin.system.customfieldtypes:multiselect":
				case "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect":
				case "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes":
				case "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons":
					if (value instanceof JSONObject) {
						String id = JsonUtils.getString((JSONObject) value, "id");
						field = new FieldAsId(fieldMeta.getName(), id, getConverter());
					}
					else {
						field = new FieldAsId(fieldMeta.getName(), (String) null);
					}
					break;

				case "com.pyxis.greenhopper.jira:gh-epic-link":
					field = new FieldAsStringWithNull(fieldMeta.getName(), value == null ? null : value.toString());
					// falls through to the sprint handling

				case "com.pyxis.greenhopper.jira:gh-sprint":
					if (value instanceof JSONObject) {
						String id = JsonUtils.getString((JSONObject) value, "id");
						field = new FieldSprint(fieldMeta.getName(), id, getConverter());
					}
					else {
						field = new FieldSprint(fieldMeta.getName(), null, getConverter());
					}
					break;

				default:
					if (value instanceof JSONObject) {
						String id = JsonUtils.getString((JSONObject) value, "id");
						// An object whose "self" URL contains "/customFieldOption" is treated as
						// an option reference and kept by id. An object with an "errorMessage" key
						// becomes an empty string and is logged. Any other object is kept as its
						// JSON text.
						if (id != null && JsonUtils.getString((JSONObject) value, "self").contains("/customFieldOption")) {
							field = new FieldAsId(fieldMeta.getName(), id, getConverter());
						}
						else if (((JSONObject) value).containsKey("errorMessage")) {
							field = new FieldAsString(fieldMeta.getName(), "");
							if (verboseOut != null) {
								verboseOut.println("Unexpected data returned from REST API: " + value.toString());
							}
						}
						else {
							field = new FieldAsString(fieldMeta.getName(), value.toString());
						}
					}
					else {
						field = new FieldAsString(fieldMeta.getName(), value == null ? null : value.toString());
					}
					break;
				}
			}
			else {
				field = new FieldAsString(fieldMeta.getName(), value == null ? null : value.toString());
			}
			break;
		default:
			field = new FieldAsString(fieldMeta.getName(), value == null ? null : value.toString());
			break;
		}
		// Metadata is attached to every field produced here, including the elements produced for
		// arrays.
		if (field != null) {
			field.setFieldMeta(fieldMeta);
		}
		return field;
	}

	/**
	 * A null value is ignored and nothing is stored. valueString is the string value, or the first
	 * list element, or "" for an empty list; other types give null. For example, ["a","b"] gives
	 * valueString "a" and valueList ["a","b"].
	 */
	public void setField(String name, Object value) throws RemoteRestException, ClientException {
		if (value != null) {
			String valueString = (value instanceof String) ? (String) value : null;
			List<String> valueList = getValueList(value);
			if (valueList != null) {
				valueString = valueList.size() > 0 ? valueList.get(0) : "";
			}
			switch(name) {
			case "parent":
				// The parent can be given as a JSON object or as a key string, which is wrapped as
				// {"key": value}.
				if (value instanceof JSONObject) {
					put(name, new FieldIssue(name, (JSONObject) value));
				}
				else if (valueString != null){
					JSONObject json = new JSONObject();
					json.put("key", valueString);
					put(name, new FieldIssue(name, json));
				}
				else {
					put(name, new FieldIssue(name, value instanceof JSONObject ? (JSONObject) value : null));
				}
				break;
			case "summary":
			case "description":
			case "environment":
				put(name, new FieldAsString(name, valueString));
				break;
			case "comment":
				if (value instanceof JSONObject) {
					put(name, new FieldComment(name, (JSONObject) value));
				}
				break;
			case "duedate":
			{
				// The due date is converted to its internal form immediately, before it is stored.
				FieldAsDateTime field = new FieldAsDateTime(name, valueString, getConverter(), "yyyy-MM-dd");
				field.convertToInternal();
				put(name, field);
				break;
			}
			case "issuetype":
				// When a parent exists, the issue type is resolved among subtask types through the
				// helper. get("parent") may convert the parent from raw JSON as a side effect.
				if (issueTypeHelper != null && get("parent") != null) {
					put(name, new FieldAsId(name, issueTypeHelper.getAllowedSubtaskIssueId(valueString)));
				}
				else {
					put(name, new FieldAsId(name, getMeta().getAllowedId(name, valueString)));
				}
				break;
			case "security":
				// A blank security value is stored as "-1"; other values are resolved to allowed
				// ids through the metadata.
				put(name, new FieldSecurity(name, StringUtils.isBlank(valueString) ? "-1" : getMeta().getAllowedId(name, valueString)));
				break;
			case "priority":
			case "resolution":
				put(name, new FieldAsId(name, getMeta().getAllowedId(name, valueString)));
				break;
			case "reporter":
				// Reporter and assignee store the given text as the user name, with no key.
				put(name, new FieldUser(name, valueString, null, converter));
				break;
			case "assignee":
				put(name, new FieldAssignee(name, valueString, null, converter));
				break;
			case "components":
			case "versions":
			case "fixVersions":
				// A single string is treated as a one-element list. Each entry is resolved to an
				// id by the converter and stored as a "component" or "version" element.
				if (valueList == null) {
					valueList = new ArrayList<String>();
					valueList.add(valueString);
				}
				if (valueList != null) {
					List<FieldAsId> list = new ArrayList<FieldAsId>();
					for (String entry : valueList) {
						FieldAsId fieldById;
						if (name.equals("components")) {
							fieldById = new FieldAsId("component", getConverter().convertComponentToId(entry));
						}
						else {
							fieldById = new FieldAsId("version", getConverter().convertVersionToId(entry));
						}
						list.add(fieldById);
					}
					put(name, new FieldAsArray(name, list));
				}
				break;
			case "labels":
				if (valueString != null) {
					// Each entry of a list, or the single value, splits on single spaces. "a b"
					// gives two labels, while "a  b" also yields an empty label between them.
					List<Field> list = new ArrayList<Field>();
					for (String entry : valueList == null ? Arrays.asList(valueString) : valueList) {
						for (String element : entry.split(" ")) {
							list.add(new FieldAsString("label", element));
						}
					}
					// Stored only when valueString is non-null; any other non-list, non-string
					// value stores nothing.
					put(name, new FieldLabels(name, list));
				}
				break;
			case "timetracking":
				if (value instanceof JSONObject) {
					put(name, new FieldTimeTracking(name, (JSONObject) value));
				}
				break;
			case "issuelinks":
				if (value instanceof JSONObject) {
					put(name, new FieldIssueLink(name, (JSONObject) value));
				}
				break;
			default:
				// Any other name must be found in the metadata; otherwise NotDefinedException is
				// thrown. Its message depends on whether the converter recognizes the name as a
				// custom field, and getConverter itself throws if no converter is set.
				FieldMeta fieldMeta = (FieldMeta) meta.find(name);
				if (fieldMeta == null) {
					throw new NotDefinedException("Custom field '" + name + "' " +
							(getConverter().isCustomField(name) ? "cannot be changed as it is not defined on the appropriate screen." : "is not defined."));
				}
				else if (fieldMeta.getCustom()) {
					// Custom user fields take the text as the user name.
					if (fieldMeta.getType().equals("user")) {
						put(name, new FieldUser(name, valueString, null, converter));
					}
					else if (fieldMeta.isArrayType()) {
						switch (fieldMeta.getCustomType()) {

						case "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect":
							// Sets a parent option and an optional child. A single string such as
							// "Hardware - Laptop" that is not itself an allowed parent is split at
							// the first " - " into "Hardware" and "Laptop". The parent is resolved
							// to its id, and the child is then looked up under that parent id. An
							// unknown parent or child throws ClientException, while an empty input
							// stores a selection with both values null.
							if (valueList == null) {
								valueList = new ArrayList<String>();
								if (valueString != null) {
									valueList.add(valueString);
								}
							}
							String value1 = valueList.size() > 0 ? fieldMeta.getAllowedId(valueList.get(0)) : null;
							if (value1 == null && valueList.size() == 1 && valueString.contains(" - ")) {
								valueList = Arrays.asList(valueString.split(" - ", 2));
								value1 = fieldMeta.getAllowedId(valueList.get(0).trim());
							}
							if (value1 == null && valueList.size() > 0) {
								throw new ClientException("'" + value + "' is not an allowed value for " + FieldConstants.toCliName(fieldMeta.getName()) + ".");
							}
							String value2 = null;
							if (valueList.size() > 1) {
								value2 = fieldMeta.getAllowedChildId(value1, valueList.get(1).trim());
								if (value2 == null) {
									throw new ClientException("'" + valueList.get(1).trim() + "' is not an allowed child value with parent '" + valueList.get(0).trim() + "' for " + FieldConstants.toCliName(fieldMeta.getName()) + ".");
								}
							}
							// Array-type custom fields are stored under the metadata id, not under
							// the name passed in.
							put(fieldMeta.getId(), new FieldCascadeSelect(fieldMeta.getName(), value1, value2, getConverter()));
							break;

						case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object":
						case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi":
						case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference":
						case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi": {
							// Only string items from a List value are kept, each labeled with the
							// item type. Any other value stores an empty array, which clears the
							// field.
							List<FieldInsight> list = new ArrayList<FieldInsight>();
							if (value instanceof List<?>) {
								for (Object object : (List<?>) value) {
									if (object instanceof String) {
										list.add(new FieldInsight(fieldMeta.getItemType(), (String) object));
									}
								}
							}
							put(fieldMeta.getId(), new FieldInsightArray(fieldMeta.getItemType(), list));
							break;
						}
						default:
							// A blank single value gives an empty list, which clears the field.
							// Each entry is converted by its item type and then wrapped according
							// to the custom type.
							if (valueList == null) {
								valueList = new ArrayList<String>();
								if (StringUtils.isNotBlank(valueString)) {
									valueList.add(valueString);
								}
							}
							List<Field> list = new ArrayList<Field>();
							for(String entry : valueList) {
								list.add(getFieldAfterSettingValue(fieldMeta.getItemType(), fieldMeta, entry));
							}
							switch (fieldMeta.getCustomType()) {
							case "com.atlassian.jira.plugin.system.customfieldtypes:labels":
								put(fieldMeta.getId(), new FieldLabels(fieldMeta.getName(), list));
								break;
							case "com.atlassian.servicedesk:sd-customer-organizations":
								put(fieldMeta.getId(), new FieldOrganizations(fieldMeta.getName(), list));
								break;
							default:
								put(fieldMeta.getId(), new FieldAsArray(name, list));
								break;
							}
							break;
						}
					}
					else {
						// Non-array custom fields keep the original value, which may be
						// non-string, for conversion by the metadata type, and are stored under
						// the given name.
						Field field = getFieldAfterSettingValue(fieldMeta.getType(), fieldMeta, value);
						put(name, field);
					}
				}
				else {
					// Non-custom fields not handled above are stored as text; a non-string,
					// non-list value stores a null string.
					put(name, new FieldAsString(name, valueString));
				}
				break;
			}
		}
	}

	/**
	 * Converts one input value to a Field of the given type. If the string holds a JSON object,
	 * the parsed object replaces value while valueString keeps the text, so only the branches that
	 * read value see the object.
	 */
	protected Field getFieldAfterSettingValue(String type, FieldMeta fieldMeta, Object value) throws ClientException, RemoteRestException {
		Field field;
		String valueString = value instanceof String ? (String) value : null;
		JSONObject jsonValue = JsonUtils.getJsonOrNull(valueString);
		if (jsonValue != null) {
			value = jsonValue;
		}
		switch(type) {
		case "version":
		{
			String id = null;
			// Allowed values from the metadata are tried first, and the converter lookup is used
			// only when they give no id.
			if (fieldMeta.hasAllowedValues()) {
				id = fieldMeta.getAllowedId(valueString);
			}
			if (id == null) {
				id = getConverter().convertVersionToId(valueString);
			}
			field = new FieldAsId(fieldMeta.getItemType(), id);
			break;
		}
		case "component":
		{
			String id = null;
			if (fieldMeta.hasAllowedValues()) {
				id = fieldMeta.getAllowedId(valueString);
			}
			if (id == null) {
				id = getConverter().convertComponentToId(valueString);
			}
			field = new FieldAsId(fieldMeta.getItemType(), id);
			break;
		}
		case "user":
			field = new FieldUser(fieldMeta.getItemType(), valueString, null, converter);
			break;
		case "group":
			field = new FieldAsName(fieldMeta.getItemType(), valueString);
			break;
		case "date":
			field = new FieldAsDateTime(fieldMeta.getItemType(), valueString, getConverter(), "yyyy-MM-dd");
			((FieldAsDateTime) field).convertToInternal();
			break;
		case "datetime":
			field = new FieldAsDateTime(fieldMeta.getItemType(), valueString, getConverter(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			((FieldAsDateTime) field).convertToInternal();
			break;
		case "number":
			Number number = null;
			// A Number is kept and a creatable string is parsed. Anything else gives a null
			// number, so invalid text does not throw here.
			if (value instanceof Number) {
				number = (Number) value;
			}
			else if (NumberUtils.isCreatable(valueString)){
				number = NumberUtils.createNumber(valueString);
			}
			field = new FieldAsNumber(fieldMeta.getItemType(), number);
			break;
		case "com.atlassian.jira.plugin.system.customfieldtypes:multiversion":
			field = new FieldAsId(fieldMeta.getItemType(), fieldMeta.getAllowedId(valueString));
			break;
		default:
			switch (fieldMeta.getCustomType()) {

			// Some select list types can allow the field to be set to an empty value (based on field options).
			case "jira.plugin.projectspecificselectfield.jpssf:singlecftype":
			case "jira.plugin.projectspecificselectfield.jpssf:multicftype":
			case "com.atlassian.jira.plugin.system.customfieldtypes:select":
			case "com.atlassian.jira.plugin.system.customfieldtypes:multiselect":
			case "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes":
			case "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons":
			{
				// A non-blank value that is not an allowed option throws, and the message names
				// the field and its id. A blank value passes through with whatever id the lookup
				// returns.
				String id = fieldMeta.getAllowedId(valueString);
				if (id == null && StringUtils.isNotBlank(valueString)) {
					throw new ClientException("Option " + CliUtils.quoteString(valueString) + " not found for field " + CliUtils.quoteString(fieldMeta.getName()) + " with id " + fieldMeta.getId() + ".");
				}
				field = new FieldAsId(fieldMeta.getItemType(), fieldMeta.getAllowedId(valueString));
				break;
			}
			case "com.atlassian.jira.plugin.system.customfieldtypes:multiversion":
				field = new FieldAsId(fieldMeta.getItemType(), fieldMeta.getAllowedId(valueString));
				break;

			// Any custom field type with user id lookup should be added below.
			case "com.atlassian.jira.plugin.system.customfieldtypes:userpicker":
			case "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker":
			case "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker":
			case "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker":
				// Picker types are stored by name, and no id lookup happens here.
				field = new FieldAsName(fieldMeta.getItemType(), valueString);
				break;

			case "com.atlassian.jira.plugin.system.customfieldtypes:project":
				// A project given as text is resolved through the converter; otherwise it is built
				// from the JSON object, or from null.
				if (valueString != null) {
					field = new FieldProject(fieldMeta.getItemType(), valueString, getConverter());
				}
				else {
					field = new FieldProject(fieldMeta.getItemType(), (JSONObject) (value instanceof JSONObject ? (JSONObject) value : null));
				}
				break;

			case "com.pyxis.greenhopper.jira:gh-sprint":
				field = new FieldSprint(fieldMeta.getItemType(), valueString, getConverter());
				break;

			case "com.pyxis.greenhopper.jira:gh-epic-link":
				// Epic keys are upper-cased, so "abc-12" becomes "ABC-12".
				field = new FieldAsStringWithNull(fieldMeta.getItemType(), valueString == null ? null : valueString.toUpperCase());
				break;

			case "com.tempoplugin.tempo-accounts:accounts.customfield":
			case "com.atlassian.plugins.atlassian-connect-plugin:io.tempo.jira__account":
				field = new FieldTempoAccount(fieldMeta.getItemType(), value, getConverter());
				break;

			case "com.atlassian.servicedesk:sd-customer-organizations":
				// A text value is resolved through the converter; a null value gives a null string
				// field.
				if (valueString != null) {
					field = new FieldOrganization(fieldMeta.getItemType(), valueString, getConverter());
				}
				else {
					field = new FieldAsString(fieldMeta.getItemType(), valueString);
				}
				break;

			default:
				// Unknown custom types are wrapped by runtime type: JSON object, Number, or else
				// the string form, which is null for other types.
				if (value instanceof JSONObject){
					field = new FieldAsJson(fieldMeta.getItemType(), (JSONObject) value);
				}
				else if (value instanceof Number) {
					field = new FieldAsNumber(fieldMeta.getItemType(), (Number) value);
				}
				else {
					field = new FieldAsString(fieldMeta.getItemType(), valueString);
				}
				break;
			}
			break;
		}
		return field;
	}

	/**
	 * Any List is treated as a list of strings. A non-list value returns null, which callers treat
	 * as single-value input.
	 */
	protected List<String> getValueList(Object value) {
		if (value instanceof List<?>) {
			return (List<String>) value;
		}
		return null;
	}

	/**
	 * Keys that cloneForCopy never copies through its general loop; timetracking can still be
	 * copied through the copyEstimates option.
	 */
	protected static final String[] OMIT_FIELD_FROM_COPY_LIST = new String[] {
			"timetracking", "comment", "attachment", "issuelinks", "worklog",
			"com.atlassian.jira.plugins.jira-development-integration-plugin:devsummary"
	};

	/**
	 * Custom array types that cloneForCopy is allowed to copy; other custom array fields are
	 * skipped.
	 */
	protected static final String[] COPY_SUPPORTED_ARRAY_TYPE_LIST = new String[] {
			"com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes",
			"com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker",
			"com.atlassian.jira.plugin.system.customfieldtypes:multiselect",
			"com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker",
			"com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker",
			"com.atlassian.jira.plugin.system.customfieldtypes:multiversion",
			"com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons",
			"jira.plugin.projectspecificselectfield.jpssf:singlecftype",
			"jira.plugin.projectspecificselectfield.jpssf:multicftype",
			"com.riadalabs.jira.plugins.insight:rlabs-customfield-object",
			"com.riadalabs.jira.plugins.insight:rlabs-customfield-object",
			"com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi",
			"com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi",
			"com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference",
			"com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference",
			"com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi",
			"com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi",
	};

	// Clones 'this' object and also copies supported fields. The cloned fields may then be cloned for the target environment.
	public Fields cloneForCopy(Converter targetConverter, boolean copyEstimates, List<String> excludeFieldList) throws RemoteRestException, ClientException {
		// Iterates keySet, which means the raw JSON keys when raw data is present, and converts
		// each field through get before deciding whether to copy it.
		Map<String, Field> newMap = new HashMap<String, Field>();
		List<String> omitFieldList = Arrays.asList(OMIT_FIELD_FROM_COPY_LIST);
		List<String> supportedArrayTypes = Arrays.asList(COPY_SUPPORTED_ARRAY_TYPE_LIST);
		for(String key : keySet()) {

			// The parent is always copied, as a JSON object holding only its key, regardless of
			// the metadata or the omit and exclude lists.
			if ("parent".equals(key)) {
				Field field = get(key);
				if (field instanceof FieldIssue) {
					JSONObject json = new JSONObject();
					json.put("key", ((FieldIssue) field).getKey());
					newMap.put(key, new FieldAsJson(key, json));
				}
				else if (verboseOut != null) {
					verboseOut.println("Parent field not FieldIssue as expected");
				}
				continue;
			}

			FieldMeta fieldMeta = meta.find(key);
			boolean includeField = (fieldMeta != null);
			Field field = get(key);
			// A field is copied only if it has metadata and is in neither list. excludeFieldList
			// must be non-null because contains is called on it.
			includeField = includeField && !omitFieldList.contains(key) && !excludeFieldList.contains(key);
			// Custom array fields are further limited to the supported type list.
			if (includeField && (fieldMeta.isArrayType() && fieldMeta.getCustom())) {
				includeField = supportedArrayTypes.contains(fieldMeta.getCustomType());
			}
			if (includeField) {
				// Sprints are copied as their id alone; a value that is not a FieldSprint is
				// dropped.
				if (fieldMeta != null && fieldMeta.getCustomType().equals("com.pyxis.greenhopper.jira:gh-sprint")) {
					if (field instanceof FieldSprint) {
						newMap.put(key, new FieldAsId(key, ((FieldSprint) field).getId()));
					}
				}
				else {
					// Other fields are cloned for the target converter when one is given.
					copyField(key, newMap, targetConverter);
				}
			}
		}
		// Time tracking is copied here even though the general loop omits it, and its time spent
		// is cleared so that only estimates carry over.
		if (copyEstimates) {
			copyField("timetracking", newMap, targetConverter);
			Object object = newMap.get("timetracking");
			if (object instanceof FieldTimeTracking) {
				((FieldTimeTracking) object).clearTimeSpent();
			}
		}
		// The copy holds only the converted map, with no raw JSON, and keeps this instance's
		// metadata and converter rather than the target converter.
		Fields newFields = new Fields(meta, newMap, verboseOut);
		newFields.setIssueTypeHelper(issueTypeHelper);
		newFields.setConverter(converter);
		return newFields;
	}

	/**
	 * Writes straight into the other instance's map, bypassing put, so the copied name is not
	 * recorded in that instance's updatedFields.
	 */
	public void copyField(String fieldId, Fields targetFields) throws RemoteRestException, ClientException {
		copyField(fieldId, targetFields.map, targetFields.getConverter());
	}

	protected void copyField(String fieldId, Map<String, Field> map, Converter targetConverter) throws RemoteRestException, ClientException {
		Field field = get(fieldId);
		// A missing field is stored as a null entry. A field is cloned only when a target
		// converter is supplied; otherwise the same object is shared.
		map.put(fieldId, (targetConverter == null || field == null) ? field : field.clone(targetConverter));
	}

	public Long getLong(String name) {
		// Returns null when the field is absent or cannot be converted.
		return get(name) == null ? null : get(name).getLong();
	}

	public String getString(String name) {
		// Absent or unconvertible fields read as "", not null.
		return get(name) == null ? "" : get(name).getString();
	}

	public String getString(String name, boolean includeIdIfFromSet) {
		return get(name) == null ? "" : get(name).getString(includeIdIfFromSet);
	}

	public String getString(String name, boolean includeIdIfFromSet, boolean quotedIfStringType) {
		return get(name) == null ? "" : get(name).getString(includeIdIfFromSet, quotedIfStringType);
	}

	public Set<String> keySet() {
		// Keys set through put but absent from the raw JSON are not included while raw JSON is
		// present, which also affects size and non-update getJson.
		return fields == null ? map.keySet() : fields.keySet();
	}

	public Set<String> getDefinedFieldKeySet() {
		// Only fields already converted or set, whatever the raw JSON contains.
		return map.keySet();
	}

	public void remove(String fieldName) {
		// Removes the field from the cache only; with raw JSON present, the next get converts it
		// again.
		map.remove(fieldName);
	}

	public void clear() {
		// Replaces the cache but leaves the raw JSON and updatedFields as they are.
		map = new HashMap<String, Field>();
	}

	public void trackUpdates() {
		// Calling it again keeps the names already recorded.
		if (updatedFields == null) {
			updatedFields = new HashSet<String>();
		}
	}

	public int size() {
		// Counts keySet, so with raw JSON it is the number of raw keys, whether or not they have
		// been converted.
		return keySet().size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public Field put(String fieldName, Field field) {
		// Records the name only while tracking is on; the previous value, if any, is returned.
		if (updatedFields != null) {
			updatedFields.add(fieldName);
		}
		return map.put(fieldName, field);
	}

	public FieldsMeta getMeta() {
		return meta;
	}

	public void setMeta(FieldsMeta meta) {
		this.meta = meta;
	}

	/**
	 * Builds {"fields": {...}}, adding "update": {...} when needed. In update mode it walks
	 * updatedFields; otherwise it walks keySet. It reads from map only, so unconverted raw values
	 * and names without an entry are skipped. For example, after trackUpdates and
	 * setField("summary", "x"), only summary is emitted.
	 */
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		JSONObject jsonForUpdate = null;
		boolean forUpdate = updatedFields != null;
		for(String key : forUpdate? updatedFields : keySet()) {
			Field field = map.get(key);
			if (field != null) {
				// Fields that need the update method are separated only in update mode; in a full
				// dump every field goes under "fields".
				if (forUpdate && field.requiresUpdateMethod()) {
					if (jsonForUpdate == null) {
						jsonForUpdate = new JSONObject();
					}
					jsonForUpdate.put(key, field.getJsonValue(forUpdate));
				}
				else {
					json.put(key, field.getJsonValue(forUpdate));
				}
			}
		}
		JSONObject fields = new JSONObject();
		fields.put("fields", json);
		if (jsonForUpdate != null) {
			fields.put("update", jsonForUpdate);
		}
		return fields;
	}

	public void debugLog() {
		// Writes to standard output regardless of verboseOut, and converts every key through get
		// as it goes.
		System.out.println("\nDebug fields: \n");
		try {
			for(String fieldId : keySet()) {
				Field field = get(fieldId);
				if (field != null) {
					StringBuilder builder = new StringBuilder();
					field.appendFormattedOutput(builder);
					if (field.getValue() != null) {
						PrettyUtils.appendLine(builder, "Value class", field.getValue().getClass().getName());
					}
					System.out.println(builder.toString());
				}
			}
		}
		catch(Exception e) {
			System.out.println("\nException logging fields: " + e.toString());
		}
		System.out.println("\n");
	}

	public Converter getConverter() throws NotDefinedException {
		// Logs when verbose output is available, then throws NotDefinedException instead of
		// returning null.
		if (converter == null) {
			if (verboseOut != null) {
				verboseOut.println("Unexpected error: No converter available.");
			}
			throw new NotDefinedException("No converter available. Report this problem to Acme Plugins support.");
		}
		return converter;
	}

	public void setConverter(Converter converter) {
		this.converter = converter;
	}

	public void setIssueTypeHelper(IssueTypeHelper issueTypeHelper) {
		this.issueTypeHelper = issueTypeHelper;
	}

	public void setMap(Map<String, Field> map) {
		// Replaces the cache reference outright; no existing entries or tracking are merged.
		this.map = map;
	}

	public void setFields(JSONObject fields) {
		// The cache is not cleared, so values converted from the previous raw data remain and take
		// precedence in get.
		this.fields = fields;
	}

	public JSONObject getFields() {
		return fields;
	}

	public Set<String> getUpdatedFields() {
		return updatedFields;
	}

	public void setUpdatedFields(Set<String> updatedFields) {
		// Passing null turns update tracking off, and getJson returns to emitting all keys.
		this.updatedFields = updatedFields;
	}

	public PrintStream getVerboseOut() {
		return verboseOut;
	}

	public void setVerboseOut(PrintStream verboseOut) {
		this.verboseOut = verboseOut;
	}
}
