package com.atlassian.jira.issue.link;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class RemoteIssueLinkManager {
    protected final List<RemoteIssueLink> links = new ArrayList<RemoteIssueLink>();
    protected long nextId = 10000;

    public List<RemoteIssueLink> getRemoteIssueLinksForIssue(Issue issue) {
        List<RemoteIssueLink> list = new ArrayList<RemoteIssueLink>();
        for (RemoteIssueLink link : links) {
            if (link.getIssueId().equals(issue.getId())) {
                list.add(link);
            }
        }
        return list;
    }

    /** Stores the link under a new id. */
    public RemoteIssueLink createRemoteIssueLink(RemoteIssueLink link, ApplicationUser user) {
        RemoteIssueLink created = new RemoteIssueLinkBuilder(link).id(nextId++).build();
        links.add(created);
        return created;
    }
}
