package org.ellaria.common.cli;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.helpers.CrossClientHelper;
import org.ellaria.common.cli.helpers.CsvHelper;
import org.ellaria.common.cli.helpers.DefaultAuthenticationHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultSubstitutionHelper;
import org.ellaria.common.cli.helpers.GaldalinRequestHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.RemoteApplicationLink;
import org.ellaria.common.cli.requesthelpers.ApplicationLinksRequestHelper;
import org.json.simple.JSONObject;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

/**
 * Base of clients that make requests to a remote server: server and credentials, the session,
 * the vendor connector's server information and licence answer, and the clients of other
 * products that actions are handed on to.
 */
public abstract class DefaultRemoteClient extends CliClient {

    /** The licence of this app is missing or not valid. */
    public static class LicenseValidationException extends ClientException {
        private static final long serialVersionUID = 1L;

        public LicenseValidationException(String message) {
            super(message);
        }
    }

    /** The server has no vendor connector to ask about the licence. */
    public static class LicenseValidationNotAvailableException extends Exception {
        private static final long serialVersionUID = 1L;

        public LicenseValidationNotAvailableException(String message) {
            super(message);
        }
    }

    protected Base base;
    protected String token = null;
    protected String server = null;
    protected String user = null;
    protected String password = null;
    protected boolean connectorRequired = true;
    protected boolean logoutOnExit = true;
    protected CliClient sourceClient = null;
    protected CookieManager cookieManager = null;
    protected DefaultAuthenticationHelper authenticationHelper = null;
    protected GaldalinRequestHelper galdalinRequestHelper = null;
    protected ApplicationLinksRequestHelper applicationLinksRequestHelper = null;

    public DefaultRemoteClient() {
        this(new Base());
    }

    public DefaultRemoteClient(Base base) {
        this.base = base;
    }

    public Base getBase() {
        return base;
    }

    public DefaultRequestHelper getRequestHelper() {
        return new DefaultRequestHelper(this);
    }

    /** A request helper whose requests are relative to the service path. */
    public org.ellaria.common.cli.requesthelpers.DefaultRequestHelper getRequestHelper(String service) {
        return new org.ellaria.common.cli.requesthelpers.DefaultRequestHelper(this, service);
    }

    /** Path after the server that requests are relative to. */
    public String getDefaultServiceExtension() {
        return "";
    }

    /** Takes the server from the server option, or keeps the one a parent client gave. */
    @Override
    protected void parametersParsed() {
        if (jsapResult.userSpecified("server") || server == null) {
            setServer(getString("server"));
        }
    }

    /** The server URL, without a trailing slash. */
    public String getServer() {
        return server != null ? server : StringUtils.removeEnd(getString("server"), "/");
    }

    public void setServer(String server) {
        this.server = StringUtils.removeEnd(server, "/");
    }

    public String getUser() {
        return user != null ? user : getString("user");
    }

    public void setUser(String user) {
        this.user = user;
    }

    /** The password, or the token when no password is given. */
    public String getPassword() {
        return password != null ? password : getString("password", getString("token"));
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordNoException() {
        return getPassword();
    }

    public String getToken() {
        return token != null ? token : getString("token");
    }

    @Override
    public void cloneClient(CliClient from) {
        super.cloneClient(from);
        if (from instanceof DefaultRemoteClient) {
            DefaultRemoteClient remote = (DefaultRemoteClient) from;
            server = remote.server;
            user = remote.user;
            password = remote.password;
            token = remote.token;
            cookieManager = remote.getCookieManager();
        }
    }

    /** With named columns the list keeps its heading row, from which standardFinishNew picks the columns. */
    @Override
    public boolean isExistingFileWithAppend() {
        return super.isExistingFileWithAppend() && StringUtils.isBlank(getStringOrNull("columns"));
    }

    /**
     * List output keeps only the columns that the columns option names, in the order given;
     * appended to an existing file, it leaves out the heading row.
     */
    @Override
    public String standardFinishNew(String message, boolean hasContent, StringBuilder content) throws ClientException {
        String columns = getStringOrNull("columns");
        if (hasContent && StringUtils.isNotBlank(columns)) {
            String subset = new CsvHelper(this, null).subsetColumns(content.toString(), columns);
            content = new StringBuilder(super.isExistingFileWithAppend() ? subset.substring(subset.indexOf('\n') + 1) : subset);
        }
        return super.standardFinishNew(message, hasContent, content);
    }

    /** Gives a client of another product this client's options and streams, and its connection where the other has none of its own. */
    public void setInfoForDelegatedClient(DefaultRemoteClient delegate) {
        delegate.jsapResult = jsapResult;
        delegate.parentClient = this;
        delegate.out = out;
        delegate.err = err;
        delegate.replaceMap = getReplaceMap();
        delegate.server = delegate.server == null ? getServer() : delegate.server;
        delegate.user = delegate.user == null ? getUser() : delegate.user;
        delegate.password = delegate.password == null ? getPassword() : delegate.password;
        delegate.token = delegate.token == null ? getToken() : delegate.token;
        delegate.cookieManager = getCookieManager();
        delegate.connectorRequired = connectorRequired;
    }

    public CliClient getSourceClient() {
        return sourceClient == null ? this : sourceClient;
    }

    public void setSourceClient(CliClient sourceClient) {
        this.sourceClient = sourceClient;
    }

    public String getTargetServerParameter() {
        return getStringOrNull("targetServer");
    }

    public String getTargetUserParameter() {
        return getString("targetUser", getUser());
    }

    public String getTargetPasswordParameter() {
        return getString("targetPassword", getString("targetToken", getPassword()));
    }

    /**
     * Turns this client to the target server and its credentials, and checks that the server is
     * the product expected.
     */
    public void verifyTargetClient(String product) throws ClientException, RemoteRestException {
        if (getTargetServerParameter() == null) {
            throw new ParameterClientException("Missing required parameter: targetServer.");
        }
        setServer(getTargetServerParameter());
        setUser(getTargetUserParameter());
        setPassword(getTargetPasswordParameter());
        token = getString("targetToken");
        authenticationHelper = null;
        String found = getServerInfoAlternate().getProduct();
        if (!product.equalsIgnoreCase(found)) {
            throw new ClientException("Target server " + getServer() + " is not a " + product + " server.");
        }
    }

    public CookieManager getCookieManager() {
        if (cookieManager == null) {
            cookieManager = new CookieManager();
        }
        return cookieManager;
    }

    public void setLogoutOnExit(boolean logoutOnExit) {
        this.logoutOnExit = logoutOnExit;
    }

    public DefaultAuthenticationHelper getAuthenticationHelper() throws ClientException, RemoteRestException {
        if (authenticationHelper == null) {
            authenticationHelper = new DefaultAuthenticationHelper(this, "", getToken());
            authenticationHelper.handleCookies();
        }
        return authenticationHelper;
    }

    public DefaultSubstitutionHelper getSubstitutionHelper() {
        return new DefaultSubstitutionHelper(this);
    }

    /** The text with the substitution variables, like %now%, replaced. */
    public String substitutionReplace(String text) throws ClientException, RemoteRestException {
        return getSubstitutionHelper().findReplace(text);
    }

    /** The answer as JSON, shown with --verbose: empty for an empty answer, an error when it is not a JSON object. */
    public JSONObject getJsonWithVerboseLogging(String data) throws ClientException {
        if (getVerbose()) {
            getOut().println("Response: " + data);
        }
        JSONObject json = data == null || data.trim().isEmpty() ? new JSONObject() : JsonUtils.getJsonOrNull(data);
        if (json == null) {
            throw new ClientException("Response is not valid JSON. " + JsonUtils.debugJsonString(data));
        }
        return json;
    }

    public GaldalinRequestHelper getGaldalinRequestHelper() {
        if (galdalinRequestHelper == null) {
            galdalinRequestHelper = new GaldalinRequestHelper(this);
        }
        return galdalinRequestHelper;
    }

    public ApplicationLinksRequestHelper getApplicationLinksRequestHelper() {
        if (applicationLinksRequestHelper == null) {
            applicationLinksRequestHelper = new ApplicationLinksRequestHelper(this);
        }
        return applicationLinksRequestHelper;
    }

    /** This server as the application link that other servers use for it. */
    public RemoteApplicationLink getApplicationLink() throws ClientException, RemoteRestException {
        return getApplicationLinksRequestHelper().getManifest();
    }

    public boolean isConnectorRequired() {
        return connectorRequired;
    }

    public void setConnectorRequired(boolean connectorRequired) {
        this.connectorRequired = connectorRequired;
    }

    public boolean isCloud() throws ClientException, RemoteRestException {
        return isCloudAddress();
    }

    public boolean isCloudAddress() {
        return isCloudAddress(getServer());
    }

    /** True for the address of a cloud site, like https://example.atlassian.net. */
    public boolean isCloudAddress(String url) {
        return url != null && url.matches("(?i)https?://[^/]*\\.(atlassian\\.net|jira\\.com|jira-dev\\.com)(/.*)?");
    }

    /** The vendor connector is asked only on a server, not on a cloud site. */
    public boolean okToTryGaldalinClientForCloudClients() {
        return !isCloudAddress();
    }

    /** The licence message of this app on a cloud site; subclasses ask the app manager. */
    protected String getCloudLicenseMessage() {
        return "";
    }

    /** The key this app is known by on the server. */
    public String getAppKey() {
        return getClass().getPackage().getName();
    }

    /**
     * Asks the vendor connector on the server for this app's licence. Returns its message when the
     * licence is valid; throws when it is not, or when no connector answers.
     */
    public String validateLicense() throws LicenseValidationException, ClientException, RemoteRestException {
        org.ellaria.common.cli.requesthelpers.DefaultRequestHelper helper = getRequestHelper("");
        try {
            helper.makeRequest(GaldalinRequestHelper.CONNECTOR_SERVICE + "/license/" + CliUtils.encode(getAppKey()));
        } catch (RemoteResourceNotFoundException exception) {
            throw new LicenseValidationException("License for " + getAppKey() + " could not be validated: the connector is not available on "
                    + getServer() + ".");
        }
        JSONObject json = getJsonWithVerboseLogging(helper.getResponseData());
        String message = JsonUtils.getString(json, "message");
        if (!JsonUtils.getBoolean(json, "valid")) {
            throw new LicenseValidationException(message);
        }
        return message;
    }

    public void verifyRequiredServer() throws ParameterClientException {
        if (getServer().equals("")) {
            throw new ParameterClientException("Missing required parameter: server.");
        }
    }

    public void verifyRequiredTokenOrPassword() throws ParameterClientException {
        if (getPassword().equals("") && getToken().equals("")) {
            throw new ParameterClientException("Missing required parameter: password or token.");
        }
    }

    /**
     * Loads the client of another product by class name, made with this client's Base.
     */
    public DefaultRemoteClient getDelegatedClient(String className) throws ClientException {
        try {
            return (DefaultRemoteClient) Class.forName(className).getConstructor(Base.class).newInstance(base);
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new ClientException("Client " + className + " is not available. Put it on the class path.");
        }
    }

    /** The services this client offers the clients of other products. */
    public CrossClientHelper getCrossClientHelper() throws ClientException {
        throw new ClientException(getClientName() + " client does not offer services to other clients.");
    }

    /** The client of another product that takes the action line; null when none does. */
    protected DefaultRemoteClient getDelegatedRunner(String commandLine) throws ClientException, RemoteRestException {
        return null;
    }

    /**
     * Runs the action line with the client of another product that takes it, printing its result.
     */
    public ExitCode handleDelegatesInternal(String commandLine) throws ClientException, RemoteRestException {
        String result = runDelegate(commandLine);
        if (!StringUtils.isEmpty(result)) {
            out.println(StringUtils.removeEnd(result, "\n"));
        }
        return ExitCode.SUCCESS;
    }

    protected String runDelegate(String commandLine) throws ClientException, RemoteRestException {
        DefaultRemoteClient runner = getDelegatedRunner(commandLine);
        if (runner == null) {
            throw new InvalidActionClientException(getActionNotFoundMessage(CliUtils.getActionFromLine(commandLine)));
        }
        JSAPResult result = runner.getJsapResult();
        return runner.handleRequest(result.getString("action").toUpperCase());
    }

    @Override
    protected String handleInvalidAction(String action, String[] args) throws ClientException, RemoteRestException {
        StringBuilder line = new StringBuilder();
        for (String arg : args) {
            line.append(line.length() == 0 ? "" : " ").append('"').append(arg.replace("\"", "\"\"")).append('"');
        }
        return runDelegate(line.toString());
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

    /** User, password and API token, for products that run on a server or a cloud site. */
    protected void addParametersForCredentialsAtlassianCloud() {
        addParameter(new FlaggedOption("user", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'u', "user", getUserParameterDescriptionAtlassianCloud()));
        addParameter(new FlaggedOption("password", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'p', "password", "User password for remote access."));
        addParameter(new FlaggedOption("token", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't', "token", getTokenParameterDescriptionAtlassianCloud()));
    }

    protected String getUserParameterDescriptionAtlassianCloud() {
        return "User name for remote access. On Cloud, the e-mail address of the user.";
    }

    protected String getTokenParameterDescriptionAtlassianCloud() {
        return "API token for remote access, used in place of a password on Cloud.";
    }

    /** The app option: an app key. */
    public String getAppParameter() {
        return getString("app", getString("addon"));
    }

    public String getRequiredAppParameter() throws ParameterClientException {
        return getRequiredString("app", "addon");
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
     * The renderRequest action: requests the URL and finishes the response after findReplace.
     */
    public String renderRequest() throws ClientException, RemoteRestException {
        String request = findReplace(getRequiredString("request"));
        String requestParameters = findReplace(getString("requestParameters"));
        DefaultRequestHelper.RequestType requestType = CliUtils.getRequestType(getString("requestType"));
        DefaultRequestHelper helper = getRequestHelper();
        helper.setRequestType(requestType);
        helper.setPostData(CliUtils.getPostData(requestType, requestParameters));
        helper.setParameters(CliUtils.getRequestParameters(requestType, requestParameters));
        return helper.renderRequest(request);
    }

    protected void verifyRequiredToken() throws ParameterClientException {
        getRequiredString("token");
    }

    /**
     * An action line run for another client of this product reaches the same server as that
     * client: its server, user and password are added where the line gives none.
     */
    @Override
    public String augmentLine(String line, CliClient fromClient) throws ClientException, RemoteRestException {
        if (!(fromClient instanceof DefaultRemoteClient)) {
            return line;
        }
        DefaultRemoteClient from = (DefaultRemoteClient) fromClient;
        List<String> arguments = CliUtils.parseArguments(line);
        StringBuilder augmented = new StringBuilder(line);
        String[][] settings = {{"server", from.getServer()}, {"user", from.getUser()}, {"password", from.password != null ? from.password : from.getString("password")}};
        for (String[] setting : settings) {
            if (getJsap().getByID(setting[0]) != null && !arguments.contains("--" + setting[0]) && !arguments.contains("-" + setting[0].charAt(0))
                    && !setting[1].equals("")) {
                augmented.append(" --").append(setting[0]).append(" \"").append(setting[1].replace("\"", "\"\"")).append('"');
            }
        }
        return augmented.toString();
    }

    /**
     * Text to add to an action line so it runs with the token of the client that runs it; "" when
     * the line has a token already or there is none.
     */
    protected String lineAugmentsForToken(String line, DefaultRemoteClient from) {
        String fromToken = from.getString("token");
        List<String> arguments = CliUtils.parseArguments(line);
        if (fromToken.equals("") || arguments.contains("--token") || arguments.contains("-t")) {
            return "";
        }
        return " --token \"" + fromToken.replace("\"", "\"\"") + "\"";
    }

    public ActionHelp actionHelpForValidateLicense() {
        return new ActionHelp("validateLicense", "Validate the license of this app on the server.", "", "");
    }

    public ActionHelp getActionHelpForInstallApp() {
        return new ActionHelp("installApp", "Install an app from a URL or a file.", "url or file", "app, version, wait");
    }

    public ActionHelp getActionHelpForGetApp() {
        return new ActionHelp("getApp", "Get information about an installed app.", "app", "file, encoding");
    }

    public ActionHelp getActionHelpForAddApplicationLink() {
        return new ActionHelp("addApplicationLink", "Add an application link to another server.", "url", "name, continue");
    }

    public ActionHelp getActionHelpForGetApplicationLink() {
        return new ActionHelp("getApplicationLink", "Get an application link by name or url.", "name or url", "file, encoding");
    }

    public ActionHelp getActionHelpForGetApplicationLinkList() {
        return new ActionHelp("getApplicationLinkList", "Get a list of application links.", "", "type, regex, limit, outputFormat, file, append, encoding");
    }

    public ActionHelp getActionHelpForRemoveApplicationLink() {
        return new ActionHelp("removeApplicationLink", "Remove an application link by name or url.", "name or url", "continue");
    }

    public ActionHelp getActionHelpForRunFromApplicationLinkList() {
        return new ActionHelp("runFromApplicationLinkList", "Run the action lines for each application link.", "",
                "type, regex, limit, common, continue, simulate, input, file, encoding", "", "applicationLink, applicationLinkId");
    }
}
