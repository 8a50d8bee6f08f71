/*
 * Gathers all the field converter interfaces into one type, and adds access to the owning client
 * and a release check, so that one object serves every field kind.
 */
package org.ellaria.jira.cli.converters;

import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.fields.DateConverter;
import org.ellaria.jira.cli.fields.OptionConverter;
import org.ellaria.jira.cli.fields.OrganizationConverter;
import org.ellaria.jira.cli.fields.ProjectConverter;
import org.ellaria.jira.cli.fields.TempoConverter;

public interface Converter
		extends OptionConverter, UserConverter, ProjectConverter, DateConverter, OrganizationConverter, TempoConverter, AgileConverter {

	JiraClient getClient();

	boolean validateJiraRelease(String string);

}
