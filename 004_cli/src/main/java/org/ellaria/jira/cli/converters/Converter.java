package org.ellaria.jira.cli.converters;

import org.ellaria.jira.cli.JiraClient;

/**
 * Joins every converter role with access to the client and a release check.
 */
public interface Converter
		extends OptionConverter, UserConverter, ProjectConverter, DateConverter, OrganizationConverter, TempoConverter, AgileConverter {

	JiraClient getClient();

	boolean validateJiraRelease(String string);

}
