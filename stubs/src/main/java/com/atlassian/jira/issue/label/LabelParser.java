package com.atlassian.jira.issue.label;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class LabelParser {

    /** Makes a label object from its text. */
    public interface CreateFromString<T> {
        T create(String text);
    }
}
