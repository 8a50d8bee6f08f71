package com.atlassian.jira.issue.history;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class ChangeItemBean {
    protected String fieldType;
    protected String field;
    protected String from;
    protected String to;

    public ChangeItemBean(String fieldType, String field, String from, String to) {
        this.fieldType = fieldType;
        this.field = field;
        this.from = from;
        this.to = to;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return field + ": " + from + " -> " + to;
    }
}
