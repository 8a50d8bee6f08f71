/*
 * Declares a Tempo account name-to-id lookup and an id conversion that, unlike the lookup, throws
 * no checked exceptions.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.common.cli.CliClient;

public interface TempoConverter {
    String convertTempoAccountNameToId(String value) throws CliClient.ClientException, CliClient.RemoteRestException;

    String convertTempoAccountId(String value);
}
