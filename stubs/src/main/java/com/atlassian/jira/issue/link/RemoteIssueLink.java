package com.atlassian.jira.issue.link;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class RemoteIssueLink {
    protected Long id;
    protected Long issueId;
    protected String url;
    protected String title;
    protected String relationship;

    public RemoteIssueLink(Long id, Long issueId, String url, String title, String relationship) {
        this.id = id;
        this.issueId = issueId;
        this.url = url;
        this.title = title;
        this.relationship = relationship;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getRelationship() {
        return relationship;
    }
}
