/*
 * Bundles the option, project, date, organization, Tempo and agile conversion contracts into one
 * type, with a release check.
 */
package org.ellaria.jira.cli.converters;

public interface Converter extends OptionConverter,
								   ProjectConverter,
								   DateConverter,
								   OrganizationConverter,
								   TempoConverter,
								   AgileConverter {

	public boolean validateJiraRelease(String minimumJiraVersion);

}
