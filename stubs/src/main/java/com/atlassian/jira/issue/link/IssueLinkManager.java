package com.atlassian.jira.issue.link;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class IssueLinkManager {
    protected final List<IssueLink> links = new ArrayList<IssueLink>();

    /** Links the issues with the link type; the issues and the type must exist. */
    public void createIssueLink(Long sourceId, Long destinationId, Long linkTypeId, Long sequence, ApplicationUser user)
            throws CreateException {
        IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
        Issue source = issueManager.getIssueObject(sourceId);
        Issue destination = issueManager.getIssueObject(destinationId);
        IssueLinkType type = ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkType(linkTypeId);
        if (source == null || destination == null || type == null) {
            throw new CreateException("Unable to link " + sourceId + " to " + destinationId + " with link type " + linkTypeId);
        }
        links.add(new IssueLink(source, destination, type));
    }

    public List<IssueLink> getInwardLinks(Long issueId) {
        List<IssueLink> list = new ArrayList<IssueLink>();
        for (IssueLink link : links) {
            if (link.getDestinationObject().getId().equals(issueId)) {
                list.add(link);
            }
        }
        return list;
    }

    public List<IssueLink> getOutwardLinks(Long issueId) {
        List<IssueLink> list = new ArrayList<IssueLink>();
        for (IssueLink link : links) {
            if (link.getSourceObject().getId().equals(issueId)) {
                list.add(link);
            }
        }
        return list;
    }
}
