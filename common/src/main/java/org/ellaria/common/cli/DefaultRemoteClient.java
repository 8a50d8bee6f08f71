package org.ellaria.common.cli;

import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.GaldalinRequestHelper;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

/**
 * Base of clients that make requests to a remote server.
 */
public abstract class DefaultRemoteClient extends CliClient {
    protected String token = null;
    protected GaldalinRequestHelper galdalinRequestHelper = null;

    public DefaultRequestHelper getRequestHelper() {
        return new DefaultRequestHelper(this);
    }

    /** Path after the server that requests are relative to. */
    public String getDefaultServiceExtension() {
        return "";
    }

    public String getServer() {
        return getString("server");
    }

    public GaldalinRequestHelper getGaldalinRequestHelper() {
        if (galdalinRequestHelper == null) {
            galdalinRequestHelper = new GaldalinRequestHelper(this);
        }
        return galdalinRequestHelper;
    }

    @Override
    protected void addParameters() {
        super.addParameters();
        addOption("request", "URL fragment for a request.");
        addOption("requestParameters", "URL request parameters or post data.");
        addParameterForServer();
        addParametersForCredentials();
    }

    protected void addParameterForServer() {
        addParameter(new FlaggedOption("server", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 's', "server", "Server URL."));
    }

    protected void addParametersForCredentials() {
        addParameter(new FlaggedOption("user", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'u', "user", "User name for remote access."));
        addParameter(new FlaggedOption("password", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'p', "password", "User password for remote access."));
    }

    /** The getServerInfo action. */
    public String getServerInfo() throws ClientException, RemoteRestException {
        StringBuilder builder = new StringBuilder();
        getRemoteServerInfo().appendFormattedOutput(builder);
        return standardFinishNew("", builder);
    }

    public ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
        return getServerInfoAlternate();
    }

    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        ServerInfo info = new ServerInfo();
        info.setProduct(getClientName());
        info.setBaseUrl(getServer());
        getGaldalinRequestHelper().setServerInfo(info);
        return info;
    }

    /**
     * The renderRequest action: requests the URL and returns the response after findReplace.
     */
    public String renderRequest() throws ClientException, RemoteRestException {
        String request = findReplace(getRequiredString("request"));
        String requestParameters = findReplace(getString("requestParameters"));
        DefaultRequestHelper.RequestType requestType = CliUtils.getRequestType(getString("requestType"));
        DefaultRequestHelper helper = getRequestHelper();
        helper.setRequestType(requestType);
        helper.setPostData(CliUtils.getPostData(requestType, requestParameters));
        helper.setParameters(CliUtils.getRequestParameters(requestType, requestParameters));
        return standardFinishNew("", new StringBuilder(helper.renderRequest(request)));
    }

    protected void verifyRequiredToken() throws ParameterClientException {
        getRequiredString("token");
    }

    /**
     * Text to add to an action line so it runs with the token of the client that runs it; "" when
     * the line has a token already or there is none.
     */
    protected String lineAugmentsForToken(String line, DefaultRemoteClient from) {
        String fromToken = from.getString("token");
        if (fromToken.equals("") || CliUtils.parseArguments(line).contains("--token") || CliUtils.parseArguments(line).contains("-t")) {
            return "";
        }
        return " --token \"" + fromToken.replace("\"", "\"\"") + "\"";
    }
}
