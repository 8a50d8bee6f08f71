package com.galdalin.structure.cli;

import java.util.List;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.helpers.CrossClientHelper;
import org.ellaria.common.cli.objects.ActionHelp;

/**
 * Stand-in for the Structure client that the Jira client loads by name and asks, as a runner,
 * whether it takes an action. It takes none and offers no services.
 */
public class StructureClient extends DefaultRemoteClient implements CrossClientHelper {

    public StructureClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "structure";
    }

    @Override
    public CrossClientHelper getCrossClientHelper() {
        return this;
    }

    @Override
    public boolean isValidAction(String action) {
        return false;
    }

    @Override
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        throw new InvalidActionClientException(getActionNotFoundMessage(action));
    }

    @Override
    protected void addActionHelp(List<ActionHelp> list) {
    }

    @Override
    protected ActionHelp getActionHelp(String action) {
        return null;
    }

    @Override
    protected String getDefaultDbTableKeys(String action) {
        return "";
    }
}
