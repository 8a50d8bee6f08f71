package com.atlassian.jira.security.roles;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class ProjectRoleManager {
    protected final Map<String, ProjectRole> roles = new HashMap<String, ProjectRole>();
    protected final Map<String, Set<ApplicationUser>> actors = new HashMap<String, Set<ApplicationUser>>();

    public void addActor(ProjectRole role, Project project, ApplicationUser user) {
        roles.put(role.getName(), role);
        String key = role.getId() + "|" + project.getId();
        if (!actors.containsKey(key)) {
            actors.put(key, new LinkedHashSet<ApplicationUser>());
        }
        actors.get(key).add(user);
    }

    public ProjectRole getProjectRole(String name) {
        return roles.get(name);
    }

    public ProjectRoleActors getProjectRoleActors(ProjectRole role, Project project) {
        Set<ApplicationUser> users = actors.get(role.getId() + "|" + project.getId());
        Set<RoleActor> set = new LinkedHashSet<RoleActor>();
        set.add(new RoleActor(users == null ? Collections.<ApplicationUser>emptySet() : users));
        return new ProjectRoleActors(set);
    }
}
