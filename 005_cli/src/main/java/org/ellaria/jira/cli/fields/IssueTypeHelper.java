/*
 * Contract for resolving the issue id allowed for a given subtask.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.common.cli.CliClient;

public interface IssueTypeHelper {

    public String getAllowedSubtaskIssueId(String subtaskId) throws CliClient.ClientException, CliClient.RemoteRestException;

}
