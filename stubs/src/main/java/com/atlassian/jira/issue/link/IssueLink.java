package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class IssueLink {
    protected Issue sourceObject;
    protected Issue destinationObject;
    protected IssueLinkType issueLinkType;

    public IssueLink(Issue sourceObject, Issue destinationObject, IssueLinkType issueLinkType) {
        this.sourceObject = sourceObject;
        this.destinationObject = destinationObject;
        this.issueLinkType = issueLinkType;
    }

    public Issue getSourceObject() {
        return sourceObject;
    }

    public Issue getDestinationObject() {
        return destinationObject;
    }

    public IssueLinkType getIssueLinkType() {
        return issueLinkType;
    }

    /** Links made here are never system links. */
    public boolean isSystemLink() {
        return false;
    }
}
