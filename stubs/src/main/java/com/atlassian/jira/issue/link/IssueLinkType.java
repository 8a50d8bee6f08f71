package com.atlassian.jira.issue.link;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class IssueLinkType {
    protected Long id;
    protected String name;
    protected String outward;
    protected String inward;

    public IssueLinkType(Long id, String name, String outward, String inward) {
        this.id = id;
        this.name = name;
        this.outward = outward;
        this.inward = inward;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOutward() {
        return outward;
    }

    public String getInward() {
        return inward;
    }
}
