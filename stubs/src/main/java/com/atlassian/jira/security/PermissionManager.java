package com.atlassian.jira.security;

import java.util.HashSet;
import java.util.Set;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class PermissionManager {
    protected final Set<String> grants = new HashSet<String>();

    public void grant(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        grants.add(permission.getKey() + "|" + project.getId() + "|" + user.getKey());
    }

    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        return project != null && user != null && grants.contains(permission.getKey() + "|" + project.getId() + "|" + user.getKey());
    }

    public boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
        return issue != null && hasPermission(permission, issue.getProjectObject(), user);
    }
}
