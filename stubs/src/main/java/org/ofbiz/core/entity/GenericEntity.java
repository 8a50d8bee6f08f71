package org.ofbiz.core.entity;

import java.util.Map;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class GenericEntity {
    protected Map<String, Object> fields;

    public GenericEntity(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }
}
