/*
 * Combines option, project and date conversion and adds a release-name check.
 */
package org.ellaria.jira.cli.fields;

public interface Converter extends OptionConverter, ProjectConverter, DateConverter {

    boolean validateJiraRelease(String servicePackName);

}
