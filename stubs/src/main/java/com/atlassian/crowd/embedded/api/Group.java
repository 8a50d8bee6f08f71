package com.atlassian.crowd.embedded.api;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class Group {
    protected String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
