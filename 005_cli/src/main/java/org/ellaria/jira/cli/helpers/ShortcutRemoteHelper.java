package org.ellaria.jira.cli.helpers;

import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

public class ShortcutRemoteHelper extends DefaultRemoteHelper {

    public ShortcutRemoteHelper(DefaultRemoteClient client) {
        super(client);
    }

    @Override
    public String getService() {
        return "/rest/projects";
    }
}
