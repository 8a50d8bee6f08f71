/*
 * Base for helpers, holding the client that subclasses make their calls through.
 */
package org.ellaria.jira.cli.helpers;

import org.ellaria.jira.cli.JiraClient;

public class JiraHelper {

	protected JiraClient client;

	JiraHelper(JiraClient client) {
		this.client = client;
	}

}
