package com.atlassian.jira.security.roles;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class RoleActor {
    protected Set<ApplicationUser> users;

    public RoleActor(Set<ApplicationUser> users) {
        this.users = users;
    }

    public Set<ApplicationUser> getUsers() {
        return users;
    }
}
