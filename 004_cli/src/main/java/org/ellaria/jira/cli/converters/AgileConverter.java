package org.ellaria.jira.cli.converters;

/**
 * Converts agile names to ids.
 */
public interface AgileConverter {

    /** The id of the sprint with the name; null when it cannot be found. */
    Long convertSprintNameToId(String name);
}
