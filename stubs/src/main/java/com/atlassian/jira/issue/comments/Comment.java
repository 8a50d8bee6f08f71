package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class Comment {
    protected ApplicationUser author;
    protected String body;

    public Comment(ApplicationUser author, String body) {
        this.author = author;
        this.body = body;
    }

    public ApplicationUser getAuthorApplicationUser() {
        return author;
    }

    public String getBody() {
        return body;
    }
}
