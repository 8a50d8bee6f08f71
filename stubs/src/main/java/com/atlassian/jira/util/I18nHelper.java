package com.atlassian.jira.util;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public interface I18nHelper {
    String getText(String key);

    /** Makes I18nHelpers. */
    interface BeanFactory {
    }
}
