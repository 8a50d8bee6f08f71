package com.atlassian.jira.issue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ofbiz.core.entity.GenericEntityException;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class IssueManager {
    protected final Map<Long, MutableIssue> issues = new LinkedHashMap<Long, MutableIssue>();

    public MutableIssue addIssue(MutableIssue issue) {
        issues.put(issue.getId(), issue);
        return issue;
    }

    public Map<Long, MutableIssue> getIssues() {
        return issues;
    }

    public MutableIssue getIssueObject(Long id) {
        return id == null ? null : issues.get(id);
    }

    public MutableIssue getIssueObject(String key) {
        for (MutableIssue issue : issues.values()) {
            if (issue.getKey().equalsIgnoreCase(String.valueOf(key))) {
                return issue;
            }
        }
        return null;
    }

    public MutableIssue getIssueByCurrentKey(String key) {
        return getIssueObject(key);
    }

    public MutableIssue getIssueObjectByWorkflow(Long workflowId) throws GenericEntityException {
        for (MutableIssue issue : issues.values()) {
            if (workflowId != null && workflowId.equals(issue.getWorkflowId())) {
                return issue;
            }
        }
        return null;
    }
}
