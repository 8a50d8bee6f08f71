package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class ErrorCollection {
    protected final Collection<String> errorMessages = new ArrayList<String>();
    protected final Map<String, String> errors = new LinkedHashMap<String, String>();
    protected final Set<Reason> reasons = new LinkedHashSet<Reason>();

    /** Why a request failed. */
    public enum Reason {
        NOT_FOUND, NOT_LOGGED_IN, FORBIDDEN, VALIDATION_FAILED, SERVER_ERROR
    }

    public void addErrorMessage(String message, Reason reason) {
        errorMessages.add(message);
        reasons.add(reason);
    }

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty() || !errors.isEmpty();
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Set<Reason> getReasons() {
        return reasons;
    }
}
