package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import java.util.List;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class SearchResults {
    protected List<Issue> issues;

    public SearchResults(List<Issue> issues) {
        this.issues = issues;
    }

    public List<Issue> getIssues() {
        return issues;
    }
}
