package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class Option {
    protected String value;
    protected List<Option> childOptions;

    public Option(String value, List<Option> childOptions) {
        this.value = value;
        this.childOptions = childOptions;
    }

    public String getValue() {
        return value;
    }

    public List<Option> getChildOptions() {
        return childOptions;
    }

    @Override
    public String toString() {
        return value;
    }
}
