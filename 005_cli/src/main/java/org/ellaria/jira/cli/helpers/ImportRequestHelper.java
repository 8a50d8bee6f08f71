package org.ellaria.jira.cli.helpers;

import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;

/**
 * ImportRequestHelper - This makes the request to the JIRA Server import services API.
 */
public class ImportRequestHelper extends DefaultRequestHelper
{
    /**
     * Service base path for all import requests made through this helper.
     */
    static final String DEFAULT_SERVICE= "/rest/jira-importers-plugin/1.0";

    public ImportRequestHelper(final JiraClient client)
    {
        super(client, DEFAULT_SERVICE);
    }

    @Override
    protected void setErrorMessages(final String errorData)
    {
        // Delegates to the default handling unchanged.
        super.setErrorMessages(errorData);
    }
}
