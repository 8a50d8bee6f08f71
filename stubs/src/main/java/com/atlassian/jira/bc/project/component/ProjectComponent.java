package com.atlassian.jira.bc.project.component;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class ProjectComponent {
    protected Long id;
    protected String name;
    protected String description;
    protected String lead;

    public ProjectComponent(Long id, String name, String description, String lead) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.lead = lead;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLead() {
        return lead;
    }
}
