/*
 * Command-line client for the Trello REST API, built on the shared DefaultRemoteClient framework,
 * which parses options and then calls handleRequest with the chosen action name. The Action enum
 * names the supported actions, and handleRequest maps each one to a RunHelper, TeamHelper,
 * BoardHelper or MemberHelper call, reading its options through the inherited getters. The helpers
 * are built lazily and receive this client, so they work through its options, token and server
 * settings. getActionHelp supplies the help text for each action, and addParameters and
 * addParametersForCredentials register the options that those actions read.
 */
package com.galdalin.trello.cli;

import com.galdalin.trello.cli.helpers.BoardHelper;
import com.galdalin.trello.cli.helpers.MemberHelper;
import com.galdalin.trello.cli.helpers.RequestHelper;
import com.galdalin.trello.cli.helpers.TeamHelper;
import com.galdalin.trello.cli.objects.Preferences;
import com.galdalin.trello.cli.objects.RemoteMember;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.objects.ActionHelp;

/**
 * CLI access to Trello.
 */
public class TrelloClient extends DefaultRemoteClient
{
	protected ServerInfo serverInfo = null;
	/**
	 * Holds the same "/1" value that getDefaultServiceExtension returns.
	 */
	static final String DEFAULT_SERVICE = "/1";
	protected TeamHelper teamHelper;
	protected BoardHelper boardHelper;
	protected MemberHelper memberHelper;
	/**
	 * Compiled form of the 24 lowercase hex character id expression, built on the first
	 * getIdPattern call and reused afterwards.
	 */
	protected Pattern idPattern;

	@Override
	public RequestHelper getRequestHelper() {
		// A new RequestHelper is returned on each call, unlike the team, board and member helpers,
		// which are cached in fields.
		return new RequestHelper(this);
	}

	/**
	 * Used by main and getNewClient, which fill in the client's state afterwards through doWork or
	 * cloneClient.
	 */
	public TrelloClient () {}

	/**
	 * Constructor for passing info from a parent client which may have derived many of these values.
	 * @param client CliClient passing traits.
	 */
	public TrelloClient(CliClient client) {
		// Copies the parent's already derived settings so they are not parsed again.
		cloneClient(client);
	}

	public String getDefaultServiceExtension() {
		return "/1";
	}

	public static void main(String[] args) {
		// With no arguments at all, the client runs as if --help were given, so it prints usage
		// instead of failing on a missing action.
		if(args == null || args.length == 0) {
			args = new String[]{"--help"};
		}
		ExitCode code = new TrelloClient().doWork(args);
		// The ExitCode value from doWork becomes the process exit status.
		System.exit(code.value());
	}

	public String getServer(){
		// The trello.server system property points the client at another server.
		return System.getProperty("trello.server", "https://trello.com");
	}

	public String getToken() {
		// The token option is read only on the first call, and later calls return the value cached
		// in the inherited field.
		if(token == null) {
			token = getString("token");
		}
		return token;
	}

	public String getKey(){
		return "YOUR_TRELLO_API_KEY";
	}

	/**
	 * Turns string into pattern for matching ids if not done already.
	 * @return Pattern for matching
	 */
	public Pattern getIdPattern() {
		// Lazy initialisation means the regex is compiled only once per client.
		if(idPattern == null) {
			idPattern = Pattern.compile("[0-9a-f]{24}");
		}
		return idPattern;
	}

	public TeamHelper getTeamHelper() {
		// Each helper is created at most once per client and keeps a reference to it, so every
		// later call shares the same instance.
		if(teamHelper == null) {
			teamHelper = new TeamHelper(this);
		}
		return teamHelper;
	}

	public BoardHelper getBoardHelper() {
		if(boardHelper == null) {
			boardHelper = new BoardHelper(this);
		}
		return boardHelper;
	}

	public MemberHelper getMemberHelper() {
		if(memberHelper == null) {
			memberHelper = new MemberHelper(this);
		}
		return memberHelper;
	}

	public CliClient getNewClient() {
		TrelloClient client = new TrelloClient();
		client.cloneClient(this);
		return client;
	}

	public String getClientName() {
		return "trello";
	}

	/**
	 * The token-based augments are appended only when the source client is a DefaultRemoteClient,
	 * and any other CliClient gets the line back unchanged.
	 */
	public String augmentLine(String line, CliClient fromClient)
			throws ClientException, RemoteRestException {
		if(fromClient instanceof DefaultRemoteClient) {
			return line + lineAugmentsForToken(line, (DefaultRemoteClient)fromClient);
		}
		return line;
	}

	/**
	 * NOTFOUND is the sentinel that toAction returns for any name that matches no other constant.
	 */
	protected enum Action {GETCLIENTINFO,
							RENDERREQUEST, RUN, RUNIF, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST,
							RUNFROMMEMBERLIST, RUNFROMTEAMLIST, RUNFROMBOARDLIST,
							GETMEMBER, ADDMEMBERS, REMOVEMEMBERS, GETMEMBERLIST,
							GETTEAMLIST, ADDTEAM, REMOVETEAM, GETTEAM,
							GETBOARDLIST, ADDBOARD, REMOVEBOARD, GETBOARD, COPYBOARD, NOTFOUND;

		private static Action toAction(String string) {
			// valueOf is case-sensitive and exact, so "GETTEAM" maps to GETTEAM while "getTeam" or
			// null throw and are caught below.
			try {
				return Action.valueOf(string);
			} catch (Exception exception) {
				return NOTFOUND;
			}
		}
	}

	protected void addActionHelp(List<ActionHelp> list) {
		// All constants are iterated, NOTFOUND included, and NOTFOUND reaches the default branch
		// of getActionHelp, so null is added to the list for it.
		for(Action action : Action.values()) {
			list.add(getActionHelp(action.toString()));
		}
	}

	protected ActionHelp getActionHelp(String action) {
		return getActionHelp(Action.toAction(action));
	}

	public String getGeneralHelp() {
		return "\tProvides capability to make requests.\n" +
				"\tRequired parameters: action.\n" +
				"\tOther required and optional parameters depending on action requested.";
	}


	public boolean isValidAction(String action) {
		// The name is upper-cased first, so "getTeam" becomes "GETTEAM" and is accepted, and only
		// names that still match no constant are rejected.
		return !(Action.toAction(action.toUpperCase()) == Action.NOTFOUND);
	}

	public String handleRequest(String actionString) throws ClientException, RemoteRestException {
		// Unknown names become NOTFOUND, which passes the two checks below and the token check and
		// then lands in the default branch, which throws InvalidActionClientException.
		TrelloClient.Action action = Action.toAction(actionString);
		// GETCLIENTINFO and RENDERREQUEST return before verifyRequiredToken, so these two actions
		// work without a token.
		if(action.equals(Action.GETCLIENTINFO)) {
			return getClientInfo();
		}
		if(action.equals(Action.RENDERREQUEST)) {
			return renderRequest();
		}
		// Every action below this point needs a token, so the check runs once before the switch
		// rather than in each case.
		verifyRequiredToken();
		switch (action) {
			case RUN:
				// Each run-style action calls runFromSetUp before delegating. The continue, quiet
				// and simulate switches are passed as whether the user gave them on the command
				// line, not as parsed values.
				runFromSetUp();
				return getRunHelper().run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNIF:
				runFromSetUp();
				return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(),
						jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMSQL:
				runFromSetUp();
				return getRunHelper().runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMCSV:
				runFromSetUp();
				return getRunHelper().runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMLIST:
				runFromSetUp();
				return getRunHelper().runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMMEMBERLIST:
				runFromSetUp();
				// The help text lists "team or board" for the member actions, and both options are
				// checked together before either value is read.
				verifyRequired("team", "board");
				// A missing limit option falls back to its registered default of
				// Integer.MAX_VALUE.
				return getMemberHelper().runFromMemberList(getString("team"), getString("board"), getInteger("limit"), getRegexPattern());
			case RUNFROMTEAMLIST:
				runFromSetUp();
				return getTeamHelper().runFromTeamList(getInteger("limit"), getRegexPattern());
			case RUNFROMBOARDLIST:
				runFromSetUp();
				return getBoardHelper().runFromBoardList(getInteger("limit"), getRegexPattern());

			case GETMEMBER:
				return getMemberHelper().getMember(getRequiredString("name"));
			case ADDMEMBERS:
				verifyRequired("team", "board");
				return getMemberHelper().addMembers(getString("team"), getString("board"),
						getRequiredString("members"), getString("type"));
			case REMOVEMEMBERS:
				verifyRequired("team", "board");
				return getMemberHelper().removeMembers(getString("team"), getString("board"),
						getRequiredString("members"), jsapResult.userSpecified("continue"));
			case GETMEMBERLIST:
				verifyRequired("team", "board");
				return getMemberHelper().getMemberList(getString("team"), getString("board"),
						getInteger("limit"), getRegexPattern());

			case GETTEAMLIST:
				return getTeamHelper().getTeamList(getInteger("limit"), getRegexPattern());
			case ADDTEAM:
				return getTeamHelper().addTeam(getRequiredString("name"), getString("description"),
						getString("displayName"), getString("url"));
			case REMOVETEAM:
				return getTeamHelper().removeTeam(getRequiredString("team", "name"), jsapResult.userSpecified("continue"));
			case GETTEAM:
				return getTeamHelper().getTeam(getRequiredString("team", "name"));
			case GETBOARDLIST:
				return getBoardHelper().getBoardList(getInteger("limit"), getRegexPattern());
			case ADDBOARD:
				// The board name may come from either the name or the board option, and a missing
				// visibility is passed as null to toVisibility.
				return getBoardHelper().addBoard(getRequiredString("name", "board"), getString("description"),
						getStringOrNull("team"),
						Preferences.VISIBILITY.toVisibility(getStringOrNull("visibility")));
			case REMOVEBOARD:
				return getBoardHelper().removeBoard(getRequiredString("board", "name"), jsapResult.userSpecified("continue"));
			case GETBOARD:
				return getBoardHelper().getBoard(getRequiredString("board", "name"));
			case COPYBOARD:
				// Unlike the other board actions, copying reads the source board and the new name
				// from two separately required options.
				return getBoardHelper().copyBoard(getRequiredString("board"), getRequiredString("name"),
						getStringOrNull("description"), getStringOrNull("team"),
						Preferences.VISIBILITY.toVisibility(getStringOrNull("visibility")));

			default:
				throw new InvalidActionClientException("Invalid action specified: " + actionString + ".  Use --help for more information.");
		}
	}

	protected ActionHelp getActionHelp(TrelloClient.Action action) {
		// The fragments below are concatenated into parameter lists. For RUNFROMTEAMLIST, the
		// optional list comes out as "regex, limit, common, continue, simulate,
		// clearFileBeforeAppend, findReplace, findReplaceRegex, input, file, encoding".
		String clearFileBeforeAppend = ", clearFileBeforeAppend";
		String findReplace = ", findReplace, findReplaceRegex";
		String fileAndReplace = findReplace + ", input, file, encoding";
		String regex = "regex";
		String common = ", common";
		String limit = "limit";
		// Evaluates to "limit, regex" and is shared by the three list actions.
		String limitAndRegex = limit + ", " + regex;
		String continueAsks = "continue";
		String simulate = ", simulate";
		switch(action) {
			case RENDERREQUEST:
				return new ActionHelp("renderRequest",
						"Render url based request. The response data modified by findReplace processing is returned.",
						"request", "requestParameters, requestType, file, encoding" + findReplace);
			case RUN:
				return getRunHelper().actionHelpForRun();

			case RUNIF:
				return getRunHelper().actionHelpForRunIf();

			case RUNFROMSQL:
				return getRunHelper().actionHelpForRunFromSql();

			case RUNFROMCSV:
				return getRunHelper().actionHelpForRunFromCsv();

			case RUNFROMLIST:
				return getRunHelper().actionHelpForRunFromList();

			case RUNFROMMEMBERLIST:
				// The six-argument ActionHelp form adds two more strings after the optional list,
				// here an empty one and a name/id pair.
				return new ActionHelp("runFromMemberList",
						"Run an action for each team or board member matching regex filtering on member name.",
						"team or board",
						regex + ", " + limit + common + ", " + continueAsks + simulate + clearFileBeforeAppend + fileAndReplace,
						"", "member, memberId");

			case RUNFROMTEAMLIST:
				return new ActionHelp("runFromTeamList",
						"Run an action for each team matching regex filtering on team name.",
						"",
						regex + ", " + limit + common + ", " + continueAsks + simulate + clearFileBeforeAppend + fileAndReplace,
						"", "team, teamId");

			case RUNFROMBOARDLIST:
				return new ActionHelp("runFromBoardList",
						"Run an action for each board matching regex filtering on board name.",
						"",
						regex + ", " + limit + common + ", " + continueAsks + simulate + clearFileBeforeAppend + fileAndReplace,
						"", "board, boardId");

			case GETMEMBER:
				return new ActionHelp("getMember",
						"Get member information.",
						"name", "");
			case ADDMEMBERS:
				return new ActionHelp("addMembers", "Add members to a team or board. No error is generated if already a member.",
						"team or board, members", "type");
			case REMOVEMEMBERS:
				return new ActionHelp("removeMembers", "Remove members from a team or board. Specify continue to ignore not a member errors.",
						"team or board, members", "continue");
			case GETMEMBERLIST:
				return new ActionHelp("getMemberList", "Get a list of members with regex filtering on name or display name.",
						"",
						limitAndRegex);

			case GETTEAMLIST:
				return new ActionHelp("getTeamList", "Get a list of teams with regex filtering on team name or display name.",
						"",
						limitAndRegex);
			case ADDTEAM:
				return new ActionHelp("addTeam", "Add a team.", "name", "displayName, url, visibility", "", "team, teamId");
			case REMOVETEAM:
				return new ActionHelp("removeTeam", "Remove team.", "team",continueAsks);
			case GETTEAM:
				return new ActionHelp("getTeam", "Get team information.",
						"team", "");

			case GETBOARDLIST:
				return new ActionHelp("getBoardList", "Get a list of boards with regex filtering on board name.",
						"",
						limitAndRegex);
			case ADDBOARD:
				return new ActionHelp("addBoard", "Add a board.", "name", "team, visibility", "", "board, boardId");
			case REMOVEBOARD:
				return new ActionHelp("removeBoard", "Remove board.", "board",continueAsks);
			case GETBOARD:
				return new ActionHelp("getBoard", "Get board information.",
						"board", "");
			case COPYBOARD:
				return new ActionHelp("copyBoard", "Copy a board to create a new board with provided name.",
						"board, name", "description, team, visibility");

			case GETCLIENTINFO:
				return actionHelpForGetClientInfo();

			// NOTFOUND reaches this branch and yields null.
			default://either there are no specific parameters or we don't know whether there are or not
				return null;
		}
	}

	protected String getDefaultDbTableKeys(String action) {
		// Only GETCLIENTINFO has default table keys ("client,version,name"), and every other
		// action, including unknown names, returns the empty string.
		switch (Action.toAction(action.toUpperCase())) {
			case GETCLIENTINFO:
				return "client,version,name";
		}
		return "";
	}

	@Override
	protected void addParameters()
	{
		// The base options are registered first, and the Trello-specific options below are added
		// to that list.
		super.addParameters();

		addOption("name", "Name.");
		addOption("displayName", "Display name.");
		addOption("description", "Description.");
		addOption("team", "Team name. Also called organizations.");
		addOption("board", "Board name or id.");
		addOption("members", "Comma separated list of email addresses. "
				+ "Optionally, you can also specify a members full name by following the email address with a colon (:) and the name.");
		addOption("visibility", "Defaults to private. Valid values are " + Preferences.VISIBILITY.getListOfValues() + ".");
		// Team and board members accept different type sets, chosen by the boolean passed to
		// getListOfValues.
		addOption("type", "Type of entry depending on context. For team members, type can be one of " +
				RemoteMember.TYPE.getListOfValues(true) + ". For board members, type can be one of " +
				RemoteMember.TYPE.getListOfValues(false) + ".");
		// Integer.MAX_VALUE is the default when limit is absent, so list results are not cut short
		// unless the user gives a limit.
		addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);

	}

	/**
	 * Left empty, so no server option is registered here, and getServer reads the trello.server
	 * system property instead.
	 */
	protected void addParameterForServer() {
	}

	protected void addParametersForCredentials() {
		// Registers only a token credential, with -t or --token, not required by the parser and
		// without a default. The token check in handleRequest enforces it for the actions that
		// need it.
		parameterList.add(new FlaggedOption("token", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't', "token",
				"Authentication token for remote access."));
	}

	public static boolean isId(String string) {
		// String.matches must match the whole string, so only exactly 24 characters from 0-9 and
		// a-f pass, and 23 characters or any uppercase letter fail.
		return string.matches("[0-9a-f]{24}");
	}
}
