package com.atlassian.jira.util;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public interface BuildUtilsInfo {
}
