package org.ellaria.jira.cli.fields;

import org.ellaria.common.cli.CliClient;

/**
 * Lets FieldOrganization resolve an organization name to its numeric id.
 */
public interface OrganizationConverter {
    Long convertOrganizationNameToId(String value) throws CliClient.ClientException, CliClient.RemoteRestException;
}
