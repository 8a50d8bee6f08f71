/*
 * Base class that stores the JiraClient in a protected field for helper subclasses to use.
 */
package org.ellaria.jira.cli.helpers;

import org.ellaria.jira.cli.JiraClient;

public class Helper
{

    protected JiraClient client;

    public Helper(final JiraClient client)
    {
        super();
        this.client = client;
    }
}
