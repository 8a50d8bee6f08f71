/*
 * Builds a customer-organizations field from a JSON array of organization objects. It wraps each
 * object in a FieldOrganization under one fixed id, and serializes the list back as an array of
 * organization ids.
 */
package org.ellaria.jira.cli.fields;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FieldOrganizations extends FieldAsArray {

    public FieldOrganizations(String customFieldId, List<? extends Field> array) {
        super(customFieldId, array);
    }

    public static FieldOrganizations getInstance(String customFieldId, JSONArray array){
        List<Field> fieldList = new ArrayList<>();
        // A null array gives an empty field list, and array elements that are not JSON objects are
        // skipped.
        if (array != null){
            for (Object obj : array){
                if (obj instanceof JSONObject){
                    Field field = new FieldOrganization("sd-customerorganization", (JSONObject) obj);
                    fieldList.add(field);
                }
            }
        }
        return new FieldOrganizations("com.atlassian.servicedesk:sd-customer-organizations", fieldList);
    }

    @Override
    public Object getJsonValue(){
        JSONArray jsonArray = new JSONArray();
        if (value instanceof List<?>){
            List<?> array = (List<?>)value;
            for (Object obj : array){
                if (obj instanceof FieldOrganization){
                    // The output holds only the ids, for example [3, 7]. Elements that are not
                    // FieldOrganization instances are left out.
                    Integer id = ((FieldOrganization)obj).getId();
                    jsonArray.add(id);
                }
            }
        }
        return jsonArray;
    }
}
