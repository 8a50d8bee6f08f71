package com.atlassian.jira.issue.customfields.option;

import java.util.ArrayList;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class Options extends ArrayList<Option> {
    private static final long serialVersionUID = 1L;
}
