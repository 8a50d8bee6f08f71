package com.atlassian.jira.issue.fields.config;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class FieldConfig {
    protected Long id;

    public FieldConfig(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
