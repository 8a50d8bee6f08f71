/*
 * Wraps a time-tracking JSON object and reads its estimate and time-spent entries, either as text
 * or as seconds. Case-insensitive sub-field names map onto those JSON keys. The object can drop
 * its time-spent data, and a static helper builds a one-key object for setting an estimate.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

public class FieldTimeTracking extends FieldAsJson {

	@SuppressWarnings("unchecked")
	public FieldTimeTracking(String customFieldId, JSONObject timeTracking) {
		super(customFieldId, timeTracking);
	}

	public String getOriginalEstimate(){
		return JsonUtils.getString((JSONObject)value, "originalEstimate");
	}

	public String getRemainingEstimate(){
		return JsonUtils.getString((JSONObject)value, "remainingEstimate");
	}

	public String getTimeSpent(){
		return JsonUtils.getString((JSONObject)value, "timeSpent");
	}

	public Long getOriginalEstimateInSeconds(){
		return JsonUtils.getLongOrNull((JSONObject)value, "originalEstimateSeconds");
	}

	public Long getRemainingEstimateInSeconds(){
		return JsonUtils.getLongOrNull((JSONObject)value, "remainingEstimateSeconds");
	}

	public Long getTimeSpentInSeconds(){
		return JsonUtils.getLongOrNull((JSONObject)value, "timeSpentSeconds");
	}

	/**
	 * Both the text key and the seconds key are removed, so neither form of time spent is left
	 * behind. This edits the held object in place.
	 */
	public void clearTimeSpent() {
		this.getValue().remove("timeSpent");
		this.getValue().remove("timeSpentSeconds");
	}

	public String getSubFieldString(String fieldString) {
		// Names match case-insensitively. "currentestimate" and "timeestimate" both read the
		// remaining estimate, and any other name gives null.
		switch(fieldString.toLowerCase()) {
		case "originalestimate" : return getOriginalEstimate();
		case "currentestimate"  : return getRemainingEstimate();
		case "timeestimate"		: return getRemainingEstimate();
		case "timespent"		: return getTimeSpent();
		default					: return null;
		}
	}

	/**
	 * Uses the same name mapping as getSubFieldString, but returns the counts in seconds as Long
	 * values.
	 */
	public Long getSubFieldLong(String fieldString) {
		switch(fieldString.toLowerCase()) {
		case "originalestimate" : return getOriginalEstimateInSeconds();
		case "currentestimate"  : return getRemainingEstimateInSeconds();
		case "timeestimate"	    : return getRemainingEstimateInSeconds();
		case "timespent"		: return getTimeSpentInSeconds();
		default					: return null;
		}
	}

	@Override
	public JSONObject getValue(){
		return (JSONObject)value;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject getJsonForSetSubField(String fieldString, String value) {
		String key;
		// Only the two estimates can be set. "timespent" and any unknown name return null. For
		// example, ("TimeEstimate", "2h") gives {"remainingEstimate": "2h"}.
		switch(fieldString.toLowerCase()) {
		case "originalestimate" : key = "originalEstimate"; 	break;
		case "currentestimate"	: key = "remainingEstimate";    break;
		case "timeestimate"		: key = "remainingEstimate";    break;

		default					: return null;
		}
		JSONObject json = new JSONObject();
		if (key != null){
			json.put(key, value);
		}
		return json;
	}
}
