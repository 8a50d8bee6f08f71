/*
 * Remote helper whose requests go to the importer plugin's REST base path, so ImportHelper can
 * pass paths relative to that service.
 */
package org.ellaria.jira.cli.helpers;

import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.jira.cli.JiraClient;

public class ImportRemoteHelper extends DefaultRemoteHelper {

	static final String DEFAULT_SERVICE = "/rest/jira-importers-plugin/1.0";

	public ImportRemoteHelper(JiraClient client) {
		super(client, DEFAULT_SERVICE);
	}

	@Override
	protected void setErrorMessages(String errorData) {
		super.setErrorMessages(errorData);
	}

}
