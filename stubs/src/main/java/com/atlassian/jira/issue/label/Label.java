package com.atlassian.jira.issue.label;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class Label {
    protected Long id;
    protected Long issue;
    protected Long fieldId;
    protected String label;

    public Label(Long id, Long issue, Long fieldId, String label) {
        this.id = id;
        this.issue = issue;
        this.fieldId = fieldId;
        this.label = label;
    }

    public Long getId() {
        return id;
    }

    public Long getIssue() {
        return issue;
    }

    public Long getCustomFieldId() {
        return fieldId;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
