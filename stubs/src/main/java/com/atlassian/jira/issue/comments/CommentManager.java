package com.atlassian.jira.issue.comments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class CommentManager {
    protected final Map<Long, List<Comment>> comments = new HashMap<Long, List<Comment>>();

    public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        Comment comment = new Comment(author, body);
        getComments(issue).add(comment);
        return comment;
    }

    public List<Comment> getComments(Issue issue) {
        List<Comment> list = comments.get(issue.getId());
        if (list == null) {
            list = new ArrayList<Comment>();
            comments.put(issue.getId(), list);
        }
        return list;
    }
}
