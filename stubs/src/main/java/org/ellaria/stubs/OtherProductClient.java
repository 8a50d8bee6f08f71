package org.ellaria.stubs;

import java.util.List;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.helpers.CrossClientHelper;
import org.ellaria.common.cli.objects.ActionHelp;

/**
 * The common part of the stand-ins for the clients of other products that the Jira client loads by
 * name: each offers its services to the Jira client itself and takes no action unless it says so.
 */
public abstract class OtherProductClient extends DefaultRemoteClient implements CrossClientHelper {

    protected OtherProductClient(Base base) {
        super(base);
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
