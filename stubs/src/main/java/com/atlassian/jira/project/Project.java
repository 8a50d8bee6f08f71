package com.atlassian.jira.project;

import com.atlassian.jira.project.version.Version;
import java.util.ArrayList;
import java.util.Collection;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class Project {
    protected Long id;
    protected String key;
    protected String name;
    protected String leadUserKey;
    protected ProjectCategory projectCategoryObject;
    protected Collection<Version> versions = new ArrayList<Version>();

    public Project(Long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getLeadUserKey() {
        return leadUserKey;
    }

    public ProjectCategory getProjectCategoryObject() {
        return projectCategoryObject;
    }

    public Collection<Version> getVersions() {
        return versions;
    }

    public void setLeadUserKey(String leadUserKey) {
        this.leadUserKey = leadUserKey;
    }

    public void setProjectCategoryObject(ProjectCategory projectCategoryObject) {
        this.projectCategoryObject = projectCategoryObject;
    }

    public void setVersions(Collection<Version> versions) {
        this.versions = versions;
    }

    /** The key the project was created with. */
    public String getOriginalKey() {
        return key;
    }
}
