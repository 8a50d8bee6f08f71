package com.atlassian.sal.api.component;

import com.atlassian.jira.component.ComponentAccessor;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class ComponentLocator {

    public static <T> T getComponent(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }
}
