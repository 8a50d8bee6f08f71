package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class Attachment {
    protected Long id;
    protected String filename;
    protected String mimetype;
    protected ApplicationUser authorObject;
    protected Long issueId;

    public Attachment(Long id, String filename, String mimetype, ApplicationUser authorObject, Long issueId) {
        this.id = id;
        this.filename = filename;
        this.mimetype = mimetype;
        this.authorObject = authorObject;
        this.issueId = issueId;
    }

    public Long getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimetype() {
        return mimetype;
    }

    public ApplicationUser getAuthorObject() {
        return authorObject;
    }

    public Long getIssueId() {
        return issueId;
    }
}
