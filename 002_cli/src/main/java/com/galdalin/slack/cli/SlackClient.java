/*
 * Implements the Slack command-line client on top of DefaultRemoteClient: main hands the arguments
 * to doWork, and handleRequest turns an action string into an Action constant and delegates to the
 * channel, chat, file, user and run helpers. getClientInfo and renderRequest run without a token,
 * and every other action first passes verifyRequiredToken. Helpers are created on first use and
 * kept for the life of the client. Server (token) information is fetched once through the
 * auth.test request and cached. A child client reuses its parent SlackClient's server information
 * and inherits its autoWait and autoCorrect switches.
 */
package com.galdalin.slack.cli;

import com.galdalin.slack.cli.helpers.ChannelHelper;
import com.galdalin.slack.cli.helpers.ChatHelper;
import com.galdalin.slack.cli.helpers.FileHelper;
import com.galdalin.slack.cli.helpers.MultipartRequestHelper;
import com.galdalin.slack.cli.helpers.RequestHelper;
import com.galdalin.slack.cli.helpers.UserHelper;
import com.galdalin.slack.cli.objects.RemoteChannel;
import com.galdalin.slack.cli.objects.TokenInfo;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.objects.ActionHelp;

/**
 * Implements JSON web API client for Slack.  See https://api.slack.com/web
 * https://api.slack.com/methods
 */

public class SlackClient extends DefaultRemoteClient {
    /**
     * Cached result of the token request; null until getRemoteServerInfo or getServerInfoAlternate
     * fills it, then reused for every later call on this client.
     */
    protected TokenInfo serverInfo;

    /**
     * The four helpers stay null until their getter first runs, then one instance each is kept and
     * shared by all later calls on this client.
     */
    protected ChannelHelper channelHelper;
    protected ChatHelper chatHelper;
    protected FileHelper fileHelper;
    protected UserHelper userHelper;

    /**
     * Value returned by getDefaultServiceExtension, so the base client treats it as the service
     * path for this client.
     */
    static final String DEFAULT_SERVICE = "/api";

    @Override
    public RequestHelper getRequestHelper() {
        // Returns a fresh helper on every call, so settings such as request type, post data and
        // parameters made on one helper are not seen by the next request.
        return new RequestHelper(this);
    }

    public MultipartRequestHelper getMultipartRequestHelper() {
        // Also a fresh instance per call, for multipart requests.
        return new MultipartRequestHelper(this);
    }

    @Override
    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    /**
     * Launch the client.
     *
     * @param args arguments.
     * @see org.ellaria.common.cli.CliClient#doWork
     */
    public static void main(String[] args) {
        CliClient.ExitCode exitCode;

        // A run with no arguments is treated as a help request instead of reaching action parsing
        // with nothing to parse.
        if (args == null || args.length == 0) {
            args = new String[]{"--help"};
        }

        SlackClient slackClient = new SlackClient();
        // doWork parses the arguments and runs the action, and its exit code becomes the process
        // exit status through System.exit.
        exitCode = slackClient.doWork(args);
        System.exit(exitCode.value());
    }

    @Override
    public String getServer() {
        // The server is fixed, which is why addParameterForServer adds no server option. The
        // slack.server system property points the client at another server.
        return System.getProperty("slack.server", "https://slack.com");
    }

    @Override
    public CliClient getNewClient() {
        // The copy gets this client's settings through cloneClient. Its helpers and cached server
        // info start as null and are created again when first needed.
        SlackClient client = new SlackClient();
        client.cloneClient(this);
        return client;
    }

    public ChatHelper getChatHelper() {
        // Lazy creation, so a client whose actions never send chat messages never builds a
        // ChatHelper. The same pattern is used by the three getters below.
        if (chatHelper == null) {
            chatHelper = new ChatHelper(this);
        }

        return chatHelper;
    }

    public FileHelper getFileHelper() {
        if (fileHelper == null) {
            fileHelper = new FileHelper(this);
        }

        return fileHelper;
    }

    public ChannelHelper getChannelHelper() {
        if (channelHelper == null) {
            channelHelper = new ChannelHelper(this);
        }

        return channelHelper;
    }

    public UserHelper getUserHelper() {
        if (userHelper == null) {
            userHelper = new UserHelper(this);
        }

        return userHelper;
    }

    @Override
    public String augmentLine(String line, CliClient fromClient) throws ClientException, RemoteRestException {
        // Only a DefaultRemoteClient source can add token-related augments to the line. Any other
        // client gets the line back unchanged.
        if (fromClient instanceof DefaultRemoteClient) {
            return line + lineAugmentsForToken(line, (DefaultRemoteClient) fromClient);
        } else {
            return line;
        }
    }

    @Override
    protected void addActionHelp(List<ActionHelp> list) {
        // One entry per constant in declaration order, NOTFOUND included, each converted by name
        // through getActionHelp.
        for (Action action : Action.values()) {
            list.add(getActionHelp(action.toString()));
        }
    }

    /**
     * Return help information for the specified action.
     *
     * @param action action for which help is requested.
     */
    protected ActionHelp getActionHelp(String action) {
        // The string goes to toAction without changing case, so it must be the exact constant
        // name, such as GETCHANNEL, which is what Action.toString supplies.
        return getActionHelp(Action.toAction(action));
    }

    @Override
    public String getGeneralHelp() {
        return "\tProvides capability to make requests.\n" +
                "\tRequired parameters: action.\n" +
                "\tOther required and optional parameters depending on action requested.";
    }

    @Override
    public boolean isValidAction(String action) {
        // Upper-casing makes the check case-insensitive. For example, sendMessage becomes
        // SENDMESSAGE and is valid, while an unknown name maps to NOTFOUND and is rejected.
        return (Action.toAction(action.toUpperCase()) != Action.NOTFOUND);
    }

    /**
     * Supported actions.
     */
    protected enum Action {
        /**
         * Constant names are the upper-case forms of the camel-case action names shown in help,
         * for example GETCLIENTINFO for getClientInfo.
         */
        GETCLIENTINFO,
        GETSERVERINFO,
        RENDERREQUEST,
        RUN,
        RUNIF,
        RUNFROMSQL,
        RUNFROMCSV,
        RUNFROMLIST,
        RUNFROMCHANNELLIST,
        RUNFROMFILELIST,
        GETCHANNELLIST,
        GETCHANNELHISTORYLIST,
        GETFILELIST,
        CREATECHANNEL,
        UPDATECHANNEL,
        GETCHANNEL,
        DELETECHANNEL,
        ARCHIVECHANNEL,
        UNARCHIVECHANNEL,
        SENDMESSAGE,
        ADDFILE,
        REMOVEFILE,
        SHAREFILE,
        NOTFOUND;

        /**
         * Convert a string to an enum.  If the string does not match any
         * action, then NOTFOUND is returned.
         *
         * @param string string to convert.
         */
        private static Action toAction(String string) {
            // valueOf is case-sensitive and throws for an unknown or null string. Catching every
            // exception turns each such case into NOTFOUND instead of an error.
            try {
                return valueOf(string);
            } catch (Exception ex) {
                return NOTFOUND;
            }
        }
    }

    @Override
    public String handleRequest(String actionString) throws ClientException, RemoteRestException {
        // toAction does not change case here, so only an exact constant name selects a case.
        // Anything else becomes NOTFOUND and reaches the default branch.
        Action action = Action.toAction(actionString);

        // Both checks run before verifyRequiredToken, so client info and request rendering work
        // without a token.
        if (action.equals(Action.GETCLIENTINFO)) {
            return getClientInfo();
        }

        if (action.equals(Action.RENDERREQUEST)) {
            return renderRequest();
        }

        // Every action from this point on needs a token, and the check happens before any helper
        // is created or any request is made.
        verifyRequiredToken();

        switch (action) {
            case GETSERVERINFO:
                return getServerInfo();
            case RENDERREQUEST:
                return renderRequest();
            case RUN:
                // Each run-style action calls runFromSetUp before it delegates to its helper.
                runFromSetUp();
                // continue, quiet and simulate are passed as flags that are true only when the
                // user gave the switch on the command line.
                return getRunHelper().run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNIF:
                runFromSetUp();
                return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMSQL:
                this.runFromSetUp();
                return getRunHelper().runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMCSV:
                runFromSetUp();
                return getRunHelper().runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMLIST:
                runFromSetUp();
                return getRunHelper().runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMCHANNELLIST:
                runFromSetUp();
                // limit defaults to Integer.MAX_VALUE (see addParameters), so nothing is capped
                // unless the user sets it.
                return getChannelHelper().runFromChannelList(jsapResult.getInt("limit"), getRegexPattern());
            case RUNFROMFILELIST:
                runFromSetUp();
                return getFileHelper().runFromFileList(getString("channel"), jsapResult.getInt("limit"), getRegexPattern());
            case GETCHANNELHISTORYLIST:
                return getChannelHelper().getChannelHistoryList(getRequiredString("channel"), jsapResult.getInt("limit"), getRegexPattern());
            case GETCHANNELLIST:
                return getChannelHelper().getChannelList(jsapResult.getInt("limit"), getRegexPattern());
            case GETFILELIST:
                return getFileHelper().getFileList(getString("channel"), jsapResult.getInt("limit"), getRegexPattern());
            case CREATECHANNEL:
                // access defaults to public in addParameters and is converted through
                // RemoteChannel.ACCESS before it reaches the channel helper.
                return getChannelHelper().createChannel(getRequiredString("channel", "name"), getStringOrNull("purpose"), getString("topic"),
                        RemoteChannel.ACCESS.toAccess(getString("access")), jsapResult.userSpecified("continue"));
            case UPDATECHANNEL:
                return getChannelHelper().updateChannel(getRequiredString("channel"), getStringOrNull("name"), getStringOrNull("purpose"), getStringOrNull("topic"));
            case GETCHANNEL:
                return getChannelHelper().getChannel(getRequiredString("channel"));
            case DELETECHANNEL:
                return getChannelHelper().deleteChannel(getRequiredString("channel"), jsapResult.userSpecified("continue"));
            case ARCHIVECHANNEL:
                return getChannelHelper().archiveChannel(getRequiredString("channel"), jsapResult.userSpecified("continue"));
            case UNARCHIVECHANNEL:
                return getChannelHelper().unarchiveChannel(getRequiredString("channel"), jsapResult.userSpecified("continue"));
            case SENDMESSAGE:
                // The help for sendMessage names text or file as required, and this check runs
                // before the channel is read.
                verifyRequired("text", "file");
                return getChatHelper().sendMessage(getRequiredString("channel"), getString("text"), getFileParameter());
            case ADDFILE:
                return getFileHelper().addFile(getRequiredFileParameter(), getString("channel"), getString("fileName"), getString("text"), getString("mimeType"));
            case SHAREFILE:
                return getFileHelper().shareFile(getRequiredString("name"), getRequiredString("channel"), getString("text"));
            case REMOVEFILE:
                return getFileHelper().removeFile(getString("name"), jsapResult.userSpecified("continue"));
            default:
                // Every constant except GETCLIENTINFO, which returned earlier, has a case, so only
                // NOTFOUND arrives here.
                throw new CliClient.InvalidActionClientException("Invalid action specified: " + actionString + ".  Use --help for more information.");
        }
    }

    /**
     * Return help information for the specified action.
     *
     * @param action action for which help is requested.
     */
    protected ActionHelp getActionHelp(Action action) {
        String fileAndReplace = ", findReplace, findReplaceRegex, input, file, encoding";

        switch (action) {
            case GETSERVERINFO:
                // Help entries take the action name, description, required parameters and optional
                // parameters. This one adds output levels that match the outputFormat test in
                // getServerInfo, where values above 1 give the detailed form.
                return new ActionHelp("getServerInfo",
                        "Get information about the Slack server.",
                        "",
                        "dateFormat, file, append, encoding",
                        "1 - basic, 2 - detail, 999 - all");
            case RENDERREQUEST:
                return new ActionHelp("renderRequest",
                        "Render url based request. The response data modified by findReplace processing is returned.",
                        "request",
                        "requestParameters, file, encoding, findReplace, findReplaceRegex");
            case RUN:
                // Help for the run-style actions comes from the run helper, which also carries
                // them out.
                return getRunHelper().actionHelpForRun();
            case RUNIF:
                return getRunHelper().actionHelpForRunIf();
            case RUNFROMSQL:
                return getRunHelper().actionHelpForRunFromSql();
            case RUNFROMCSV:
                return getRunHelper().actionHelpForRunFromCsv();
            case RUNFROMLIST:
                return getRunHelper().actionHelpForRunFromList();
            case RUNFROMCHANNELLIST:
                return new ActionHelp("runFromChannelList",
                        "Run an action for each channel matching regex filtering on channel name and other selection criteria.",
                        "",
                        "regex, includePrivate, includeArchived, limit, common, continue, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex, input, file, encoding");
            case RUNFROMFILELIST:
                return new ActionHelp("runFromFileList",
                        "Run an action for each file matching regex filtering on file name and other selection criteria.",
                        "",
                        "regex, limit, common, continue, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex, input, file, encoding");
            case GETCHANNELHISTORYLIST:
                return new ActionHelp("getChannelHistoryList",
                        "Get a list of messages for a channel matching regex filtering base on message text. By default, the most recent 1000 entries are returned unless the limit parameter is explicitly set.",
                        "channel",
                        "regex, limit, file, encoding, append");
            case GETCHANNELLIST:
                return new ActionHelp("getChannelList",
                        "Get a list of channel matching regex filtering on channel name and other selection criteria.",
                        "",
                        "regex, includePrivate, includeArchived, limit, file, encoding, append");
            case GETFILELIST:
                return new ActionHelp("getFileList",
                        "Get a list of files matching regex filtering on file name and other selection criteria.",
                        "",
                        "regex, limit, file, encoding, append");
            case CREATECHANNEL:
                return new ActionHelp("createChannel",
                        "Create a new channel. Specify continue to ignore already exists error.",
                        "channel",
                        "topic, owner, access, access, autoCorrect, continue");
            case UPDATECHANNEL:
                return new ActionHelp("updateChannel",
                        "Update a channel's name, purpose, and topic.",
                        "channel",
                        "name, purpose, topic");
            case GETCHANNEL:
                return new ActionHelp("getChannel",
                        "Get channel information by name or id.",
                        "channel",
                        "file, encoding");
            case DELETECHANNEL:
                return new ActionHelp("deleteChannel",
                        "Delete a channel by name or id.",
                        "channel",
                        "");
            case ARCHIVECHANNEL:
                return new ActionHelp("archiveChannel",
                        "Archive the channel. Use the continue parameter to ignore error if channel is already archived.",
                        "channel",
                        "continue");
            case UNARCHIVECHANNEL:
                return new ActionHelp("unarchiveChannel",
                        "Unarchive an archived channel. Use the continue parameter to ignore error if channel is not archived.",
                        "channel",
                        "continue");
            case SENDMESSAGE:
                return new ActionHelp("sendMessage",
                        "Send message to a channel by name or id. File contents are appended to the message text. Message text is limited to 40000 characters - longer text will be automatically sent as a file.",
                        "channel, text or file",
                        "input, autoSplit, encoding");
            case ADDFILE:
                return new ActionHelp("addFile",
                        "Add (upload) a file. Optionally, share with a channel.",
                        "file",
                        "channel, text, fileName");
            case SHAREFILE:
                return new ActionHelp("shareFile",
                        "Share an exist file identified by name or id with a channel. Use addFile if you need to add and share a file.",
                        "name, channel",
                        "text");
            case REMOVEFILE:
                return new ActionHelp("removeFile",
                        "Remove a file by name or identifier.",
                        "name",
                        "continue");
            case GETCLIENTINFO:
                // Help for client info comes from the base client.
                return this.actionHelpForGetClientInfo();
            default:
                // Only NOTFOUND falls through to here, so unknown actions get null help.
                return null;
        }
    }

    @Override
    protected String getDefaultDbTableKeys(String action) {
        String fields;

        // The action is upper-cased first, so any case works. For example, getChannelList maps to
        // GETCHANNELLIST and returns id, while actions without keys get an empty string.
        switch (Action.toAction(action.toUpperCase())) {
            case GETCHANNELHISTORYLIST:
                fields = "message_id";
                break;
            case GETCHANNELLIST:
                fields = "id";
                break;
            case GETCLIENTINFO:
                fields = "client,version,name";
                break;
            default:
                fields = "";
                break;
        }

        return fields;
    }


    @Override
    public String getClientName() {
        // Returned as this client's name, slack, through getClientName.
        return "slack";
    }

    @Override
    protected void addParameters() {
        // Base parameters are registered before the Slack-specific options and switches added
        // below.
        super.addParameters();
        addOption("name", "Item name. In most cases, an item's id can be a substitute for a name. Example: channel, file, user. " +
                "Channel names are restricted to 21 characters or less.");
        addOption("newName", "New entity name for an update.");
        addOption("channel", "Channel name or id.");
        addOption("purpose", "Channel purpose.");
        addOption("topic", "Channel topic.");
        addOption("owner", "Channel owner by name or id.");
        addOption("text", "Message text. Length is limited to 10000 characters.");
        // The third argument, public, is the default value, and the help lists every value ACCESS
        // accepts.
        addOption("access", "Channel access setting. Valid values are: " + RemoteChannel.ACCESS.getListOfValues(), "public");

        addOption("replacement", "Replacement string when matching content with a regular expression. Use $1 and similar for capture groups.");
        addSwitch("includePrivate", "Include private channels in the list.");
        addSwitch("includeArchived", "Include archived channels in the list.");
        addSwitch("includeDeleted", "Include deleted users in the list.");
        addSwitch("isAdmin", "Set user to be an administrator.");

        // Read by doAutoWait, which also returns true when any parent SlackClient had this switch.
        addSwitch("autoWait", "Slack limits the rate of requests it will handle in a period of time. " +
                "Use this switch to automatically handle rate limit failures and retry. " +
                "The action may take a few minutes to complete. " +
                "Do not use this switch in performance critical contexts like JIRA post functions or Confluence renderings.");

        addSwitch("autoSplit", "Automatically attempt to split message text that exceed Slack's maximum message length. Message text with lines within the length limit qualify for auto splitting.");
        addSwitch("autoCorrect", "Automatically correct and trim values that exceed Slack length limits or contain invalid characters.");
        addOption("request", "URL fragment for a request.");
        addOption("requestParameters", "URL request parameters or post data.");
        addOption("mimeType", "File mime type if you want to override automatic determination by file extension.");
        addSwitch("accending", "Order history in date accending order (earliest first).");
        addOption("fileName", "Name of file when shared. Defaults to the name of the file represented by the file parameter.");
        // An integer option whose default of Integer.MAX_VALUE means there is effectively no
        // limit.
        addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);
    }

    @Override
    protected void addParameterForServer() {
        // Not used for Slack
    }

    @Override
    protected void addParametersForCredentials() {
        // The token option is marked not required (false) at parse time, so help and client info
        // still work without it; handleRequest enforces it through verifyRequiredToken for every
        // other action.
        parameterList.add(new FlaggedOption("token", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't', "token", "Authentication token for remote access. Obtain the 40 character token by logging in to Slack and going to 'Account Settings' then 'API access'."));
    }

    @Override
    public String getServerInfo() throws CliClient.ClientException, CliClient.RemoteRestException {
        // Called first so the token request runs and its result is cached and handed to the
        // request helper before either output branch.
        TokenInfo info = getRemoteServerInfo();

        // An outputFormat above 1 gives the detailed form from the request helper, and 1 or less
        // gives the one-line summary built below.
        if (jsapResult.getInt("outputFormat") > 1) {
            return getGaldalinRequestHelper().getServerInfoWithFormat();
        } else {
            StringBuilder builder = new StringBuilder();

            builder.append("Slack url: ").append(info.getBaseUrl());
            builder.append(", user: ").append(info.getUser());
            builder.append(", team: ").append(info.getTeam());

            return standardFinishNew("", builder);
        }
    }

    @Override
    public TokenInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
        // Fetched at most once per client. A child of a SlackClient takes its parent's cached
        // information, so nested runs do not repeat the auth.test request.
        if (serverInfo == null) {
            if (parentClient != null && parentClient instanceof SlackClient) {
                serverInfo = ((SlackClient) parentClient).getRemoteServerInfo();
            } else {
                serverInfo = getServerInfoAlternate();
            }
        }

        return serverInfo;
    }

    @Override
    public TokenInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        JSONObject json;

        // Assigns the field directly, so calling this method also refreshes the cache that
        // getRemoteServerInfo reads.
        this.serverInfo = new TokenInfo();
        serverInfo.setProduct("Slack");
        serverInfo.setConnectorAvailable(false);
        serverInfo.setLicenseMessage("Not available");

        // Time is measured in milliseconds around the token request only, so the JSON parsing
        // below is not counted.
        long responseTime = System.currentTimeMillis();
        json = getTokenInfo();
        responseTime = System.currentTimeMillis() - responseTime;
        serverInfo.setBaseUrl(JsonUtils.getString(json, "url"));
        serverInfo.setTeam(JsonUtils.getString(json, "team"));
        serverInfo.setTeamId(JsonUtils.getString(json, "team_id"));
        serverInfo.setUser(JsonUtils.getString(json, "user"));
        serverInfo.setUserId(JsonUtils.getString(json, "user_id"));
        serverInfo.setResponseTime(responseTime);

        // Save server information in galdalin request helper.
        getGaldalinRequestHelper().setServerInfo(serverInfo);
        // The same object is cached in this client, stored in the request helper and returned.
        return serverInfo;
    }

    /**
     * Return information about the authentication token.
     *
     * @return get token information.
     * @throws org.ellaria.common.cli.CliClient.ClientException     on error.
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException on error.
     */
    public JSONObject getTokenInfo() throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getRequestHelper();

        // Slack's auth.test method reports the workspace url, team and user for the token. Its
        // JSON fields are read in getServerInfoAlternate.
        helper.makeRequest("/auth.test");
        return helper.getResponseJson();
    }

    @Override
    public String renderRequest() throws ClientException, RemoteRestException {
        // Find/replace runs on both the request and its parameters before they are used, so
        // substitutions can change the URL fragment.
        String request = this.findReplace(getString("request"));
        String requestParameters = this.findReplace(getString("requestParameters"));
        DefaultRequestHelper.RequestType requestType =
                CliUtils.getRequestType(getString("requestType"));

        DefaultRequestHelper helper = getRequestHelper();
        // The request type is set first, and the same type is used to split the parameters into
        // post data or URL parameters.
        helper.setRequestType(requestType);
        helper.setPostData(CliUtils.getPostData(requestType, requestParameters));
        helper.setParameters(CliUtils.getRequestParameters(requestType, requestParameters));
        return helper.renderRequest(request);
    }

    /**
     * Return true if action should automatically wait and retry when rate
     * limit exceeded.
     */
    public boolean doAutoWait() {
        // Recurses up the parent chain and returns true if this client or any SlackClient ancestor
        // has the switch. The walk stops at the first parent that is not a SlackClient, or at a
        // null parent.
        return (getJsapResult().userSpecified("autoWait") ||
                (getParentClient() instanceof SlackClient && ((SlackClient) getParentClient()).doAutoWait()));
    }

    /**
     * Return true if action should automatically correct invalid values.
     */
    public boolean doAutoCorrect() {
        // Same inheritance rule as doAutoWait, applied to the autoCorrect switch.
        return (getJsapResult().userSpecified("autoCorrect") ||
                (getParentClient() instanceof SlackClient && ((SlackClient) getParentClient()).doAutoCorrect()));
    }

    /**
     * Return true if name is formatted like a Slack id.
     *
     * @param name name to check.
     */
    public boolean isId(String name) {
        // The whole string must be one upper-case letter followed by at least one upper-case
        // letter or digit. For example, C024BE91L matches, while general, a single C and c024 do
        // not.
        return name.matches("[A-Z][A-Z0-9]+");
    }

    /**
     * Return true if name is formatted like a Slack channel id.
     *
     * @param name name to check.
     */
    public boolean isChannelId(String name) {
        // Channel, team and user ids all use the same isId rule, so the format alone cannot tell
        // them apart.
        return this.isId(name);
    }

    /**
     * Return true if name is formatted like a Slack team id.
     *
     * @param name name to check.
     */
    public boolean isTeamId(String name) {
        return this.isId(name);
    }

    /**
     * Return true if name is formatted like a Slack user id.
     *
     * @param name name to check.
     */
    public boolean isUserId(String name) {
        return this.isId(name);
    }


    /**
     * Return true if name is formatted like a Slack file id.
     *
     * @param name name to check.
     */
    public boolean isFileId(String name) {
        // Requires a leading F followed by at least one upper-case letter or digit. For example,
        // F0123ABC matches and C0123ABC does not, though both pass isId.
        return name.matches("F[A-Z0-9]+");
    }
}
