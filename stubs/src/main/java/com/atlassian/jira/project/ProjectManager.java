package com.atlassian.jira.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class ProjectManager {
    protected final List<Project> projects = new ArrayList<Project>();

    public Project addProject(Project project) {
        projects.add(project);
        return project;
    }

    public Project getProjectObj(Long id) {
        for (Project project : projects) {
            if (project.getId().equals(id)) {
                return project;
            }
        }
        return null;
    }

    public Project getProjectObjByKey(String key) {
        for (Project project : projects) {
            if (project.getKey().equals(key)) {
                return project;
            }
        }
        return null;
    }

    public Project getProjectObjByKeyIgnoreCase(String key) {
        for (Project project : projects) {
            if (project.getKey().equalsIgnoreCase(key)) {
                return project;
            }
        }
        return null;
    }

    public Project getProjectObjByName(String name) {
        for (Project project : projects) {
            if (project.getName().equals(name)) {
                return project;
            }
        }
        return null;
    }

    /** The lead of the first component that has one, else the project lead. */
    public ApplicationUser getDefaultAssignee(Project project, Collection<ProjectComponent> components) {
        String lead = project.getLeadUserKey();
        for (ProjectComponent component : components == null ? new ArrayList<ProjectComponent>() : components) {
            if (component.getLead() != null) {
                lead = component.getLead();
                break;
            }
        }
        return ComponentAccessor.getUserManager().getUserByKey(lead);
    }
}
