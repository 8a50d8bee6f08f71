package com.atlassian.jira.issue;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class IssueKey {

    public static String format(String projectKey, long number) {
        return projectKey + "-" + number;
    }
}
