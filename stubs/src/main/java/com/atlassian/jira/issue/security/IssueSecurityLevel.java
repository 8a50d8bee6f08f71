package com.atlassian.jira.issue.security;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class IssueSecurityLevel {
    protected Long id;
    protected String name;

    public IssueSecurityLevel(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
