package com.atlassian.jira.bc.project.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class ProjectComponentManager {
    protected final Map<Long, List<ProjectComponent>> components = new HashMap<Long, List<ProjectComponent>>();

    public void addComponent(Long projectId, ProjectComponent component) {
        if (!components.containsKey(projectId)) {
            components.put(projectId, new ArrayList<ProjectComponent>());
        }
        components.get(projectId).add(component);
    }

    public ProjectComponent findByComponentName(Long projectId, String name) {
        for (ProjectComponent component : components.containsKey(projectId) ? components.get(projectId) : new ArrayList<ProjectComponent>()) {
            if (component.getName().equalsIgnoreCase(name)) {
                return component;
            }
        }
        return null;
    }
}
