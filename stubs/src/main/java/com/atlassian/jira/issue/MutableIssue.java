package com.atlassian.jira.issue;

import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class MutableIssue extends Issue {
    protected Map<String, ModifiedValue> modifiedFields = new LinkedHashMap<String, ModifiedValue>();

    public MutableIssue(Long id, String key, Project projectObject, IssueType issueType, String summary) {
        super(id, key, projectObject, issueType, summary);
    }

    /** Fields changed in the current transition, by field id. */
    public Map<String, ModifiedValue> getModifiedFields() {
        return modifiedFields;
    }
}
