/*
 * Placeholder for an approvals field: the JSON passed in is not stored, the value is the empty
 * string, and display always shows a fixed notice.
 */
package org.ellaria.jira.cli.fields;

import org.json.simple.JSONObject;

public class FieldApprovals extends FieldAsString {

    public FieldApprovals(String externalName, JSONObject jsonValue){
        super(externalName, ""); //TODO process
    }

    @Override
    public String getString(boolean withId, boolean needQuoted) {
        return "Field value is not available";
    }

}
