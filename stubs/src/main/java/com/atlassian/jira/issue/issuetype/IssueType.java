package com.atlassian.jira.issue.issuetype;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class IssueType {
    protected String id;
    protected String name;
    protected boolean subTask;

    public IssueType(String id, String name, boolean subTask) {
        this.id = id;
        this.name = name;
        this.subTask = subTask;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSubTask() {
        return subTask;
    }
}
