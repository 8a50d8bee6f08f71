package com.galdalin.upm.cli;

import java.util.List;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.objects.ActionHelp;

/**
 * Stand-in for the app manager client: with only the members the Jira client calls, it installs
 * and describes apps and reads an app's licence through the app manager's REST resources of the
 * server it is pointed at.
 */
public class UpmClient extends DefaultRemoteClient {

    protected AddonHelper addonHelper;

    public UpmClient(Base base) {
        super(base);
    }

    public AddonHelper getAddonHelper() {
        if (addonHelper == null) {
            addonHelper = new AddonHelper(this);
        }
        return addonHelper;
    }

    @Override
    public String getClientName() {
        return "upm";
    }

    @Override
    public boolean isValidAction(String action) {
        return action != null && (action.equalsIgnoreCase("installApp") || action.equalsIgnoreCase("getApp"));
    }

    @Override
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        if (action.equalsIgnoreCase("installApp")) {
            return getAddonHelper().installAddon(getString("url"), getString("file"), getAppParameter(), getString("version"), true);
        } else if (action.equalsIgnoreCase("getApp")) {
            return getAddonHelper().getAddon(getRequiredAppParameter());
        }
        throw new InvalidActionClientException(getActionNotFoundMessage(action));
    }

    @Override
    protected void addActionHelp(List<ActionHelp> list) {
        list.add(getActionHelpForInstallApp());
        list.add(getActionHelpForGetApp());
    }

    @Override
    protected ActionHelp getActionHelp(String action) {
        return action.equalsIgnoreCase("installApp") ? getActionHelpForInstallApp() : getActionHelpForGetApp();
    }

    @Override
    protected String getDefaultDbTableKeys(String action) {
        return "";
    }

    @Override
    protected void addParameters() {
        super.addParameters();
        addOption("app", "App key.");
        addOption("version", "App version.");
    }

    /** Quotes a value for messages. */
    static String quote(String value) {
        return CliUtils.quoteString(value);
    }
}
