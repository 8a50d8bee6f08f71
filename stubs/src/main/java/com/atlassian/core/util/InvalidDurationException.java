package com.atlassian.core.util;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class InvalidDurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidDurationException(String message) {
        super(message);
    }
}
