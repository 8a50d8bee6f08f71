/*
 * Serializes a list of nested field values as a JSON array, collecting each element's own JSON
 * value in list order. The flagged variant can wrap that array in a single "set" operation for
 * edit metadata. It also reports that this field needs an update method.
 */
package org.ellaria.jira.cli.fields;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FieldInsightArray extends FieldAsArray {

	public FieldInsightArray(String id, List<? extends Field> fieldArray) {
		super(id, fieldArray);
	}

	@Override 
	public Object getJsonValue(){
		JSONArray jsonArray = new JSONArray();
		// A value that is not a List gives an empty array, and elements that are not Field
		// instances are skipped.
		if (value instanceof List<?>){
			List<?> array = (List<?>)value;
			for (Object obj1 : array){
				if (obj1 instanceof Field){
					Object fieldjson = ((Field)obj1).getJsonValue();
					jsonArray.add(fieldjson);
				}
			}
		}
		return jsonArray; 
	}
	
	@Override 
	public Object getJsonValue(boolean forEditMeta){
		JSONArray jsonArray = new JSONArray();
		if (value instanceof List<?>){
			List<?> array = (List<?>)value;
			for (Object obj1 : array){
				if (obj1 instanceof Field){
					// With the flag set, each element uses its plain JSON value; otherwise the
					// element's flagged variant is called with false.
					Object fieldjson = forEditMeta ? ((Field)obj1).getJsonValue() : ((Field)obj1).getJsonValue(forEditMeta);
					jsonArray.add(fieldjson);
				}
			}
		}

		// For edit metadata, the element values are wrapped in one {"set": [...]} operation;
		// an empty result gives {"set": []}.
		if (forEditMeta){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("set", jsonArray);
			jsonArray = new JSONArray();
			jsonArray.add(jsonObject);
		}
		return jsonArray;
	}

	@Override
	public boolean requiresUpdateMethod(){
		return true;
	}	

}
