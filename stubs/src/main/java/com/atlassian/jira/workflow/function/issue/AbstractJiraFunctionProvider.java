package com.atlassian.jira.workflow.function.issue;

import com.opensymphony.workflow.FunctionProvider;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public abstract class AbstractJiraFunctionProvider implements FunctionProvider {
}
