package com.atlassian.jira.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class ConstantsManager {
    protected final List<IssueType> issueTypes = new ArrayList<IssueType>();
    protected final List<Priority> priorities = new ArrayList<Priority>();
    protected final List<Resolution> resolutions = new ArrayList<Resolution>();
    protected Priority defaultPriority;

    public void addIssueType(IssueType type) {
        issueTypes.add(type);
    }

    /** The first priority added is the default one. */
    public void addPriority(Priority priority) {
        priorities.add(priority);
        if (defaultPriority == null) {
            defaultPriority = priority;
        }
    }

    public void addResolution(Resolution resolution) {
        resolutions.add(resolution);
    }

    public IssueType getIssueType(String id) {
        for (IssueType type : issueTypes) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    public Collection<Priority> getPriorities() {
        return priorities;
    }

    public Priority getDefaultPriority() {
        return defaultPriority;
    }

    public Collection<Resolution> getResolutions() {
        return resolutions;
    }
}
