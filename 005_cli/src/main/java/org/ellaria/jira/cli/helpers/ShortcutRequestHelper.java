/*
 * Request helper that points the shared DefaultRequestHelper at the /rest/projects/1.0 base path
 * for the given JiraClient.
 */
package org.ellaria.jira.cli.helpers;

import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;

public class ShortcutRequestHelper extends DefaultRequestHelper {

    public ShortcutRequestHelper(JiraClient client) {
        super(client, "/rest/projects/1.0");
    }
}
