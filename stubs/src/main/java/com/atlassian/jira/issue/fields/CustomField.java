package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class CustomField {
    protected String id;
    protected String name;
    protected CustomFieldType customFieldType;
    protected FieldConfig config;

    public CustomField(String id, String name, CustomFieldType customFieldType, FieldConfig config) {
        this.id = id;
        this.name = name;
        this.customFieldType = customFieldType;
        this.config = config;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CustomFieldType getCustomFieldType() {
        return customFieldType;
    }

    /** The one configuration of this field, whatever the issue. */
    public FieldConfig getRelevantConfig(Issue issue) {
        return config;
    }
}
