package com.atlassian.jira.issue;

import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.issue.fields.CustomField;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class CustomFieldManager {
    protected final Map<String, CustomField> fields = new LinkedHashMap<String, CustomField>();

    public CustomField addCustomField(CustomField field) {
        fields.put(field.getId(), field);
        return field;
    }

    public CustomField getCustomFieldObject(String id) {
        return fields.get(id);
    }

    public CustomField getCustomFieldObjectByName(String name) {
        for (CustomField field : fields.values()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }
}
