package com.atlassian.jira.issue.link;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class RemoteIssueLinkBuilder {
    protected Long id;
    protected Long issueId;
    protected String url;
    protected String title;
    protected String relationship;

    public RemoteIssueLinkBuilder(RemoteIssueLink link) {
        id = link.getId();
        issueId = link.getIssueId();
        url = link.getUrl();
        title = link.getTitle();
        relationship = link.getRelationship();
    }

    public RemoteIssueLinkBuilder id(Long id) {
        this.id = id;
        return this;
    }

    public RemoteIssueLinkBuilder issueId(Long issueId) {
        this.issueId = issueId;
        return this;
    }

    public RemoteIssueLink build() {
        return new RemoteIssueLink(id, issueId, url, title, relationship);
    }
}
