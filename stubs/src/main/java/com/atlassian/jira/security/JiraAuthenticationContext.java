package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class JiraAuthenticationContext {
    protected ApplicationUser loggedInUser;

    public ApplicationUser getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(ApplicationUser loggedInUser) {
        this.loggedInUser = loggedInUser;
    }
}
