package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class MessageSet {
    protected final Set<String> errorMessages = new LinkedHashSet<String>();
    protected final Set<String> warningMessages = new LinkedHashSet<String>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }

    public Set<String> getErrorMessages() {
        return errorMessages;
    }

    public Set<String> getWarningMessages() {
        return warningMessages;
    }
}
