package com.atlassian.jira.security.roles;

import java.util.Set;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class ProjectRoleActors {
    protected Set<RoleActor> roleActors;

    public ProjectRoleActors(Set<RoleActor> roleActors) {
        this.roleActors = roleActors;
    }

    public Set<RoleActor> getRoleActors() {
        return roleActors;
    }
}
