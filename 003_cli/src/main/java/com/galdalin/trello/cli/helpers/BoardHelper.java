/*
 * Provides the board commands of the Trello command-line client: resolving a board name to its id,
 * creating, copying, removing, fetching and listing boards, and running a set of action lines once
 * per board. Most methods resolve names through getBoardId, which lists the current member's
 * boards via getBoardListInternal, and every request goes through the client's shared
 * DefaultRequestHelper, which is configured with type, parameters or post data before makeRequest.
 * Creating a board and running actions both write "board" and "boardId" into the client's replace
 * map, so later action lines can substitute the current board. The public String methods return
 * user messages, while the Internal variants return RemoteBoard objects for reuse.
 */
package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;
import com.galdalin.trello.cli.objects.Preferences;
import com.galdalin.trello.cli.objects.RemoteBoard;
import com.galdalin.trello.cli.objects.RemoteTeam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.objects.TrackingCounts;

//
// Methods for interacting with boards.
//
public class BoardHelper
        extends Helper {

    //
    // Constructor.
    //
    public BoardHelper(TrelloClient client) {
        super(client);
    }

    //
    // This method returns the Trello id of a board.
    //
    protected String getBoardId(String boardNameOrId)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        // Anything that is not a 24-character string matching the client's id pattern is treated
        // as a name and looked up; an id is returned unchecked without a request.
        if (!isId(boardNameOrId)) {
            // The list is capped at 2 because two matches are enough to prove ambiguity. The
            // LITERAL pattern with matches() requires the whole name to equal the input exactly,
            // so "Sprint" finds "Sprint" but not "Sprint 2", and regex characters in a name have
            // no special meaning.
            List<RemoteBoard> boardList = getBoardListInternal(2, Pattern.compile(boardNameOrId, Pattern.LITERAL));
            if (boardList.size() > 1) {
                throw new CliClient.ClientException(
                        "More than one board with name " + CliUtils.quoteString(boardNameOrId) +
                                " found. Use the board id to uniquely identify the board.");
            }
            if (boardList.size() == 0) {
                throw new CliClient.ClientException("Board not found with name " + CliUtils.quoteString(boardNameOrId) + ".");
            }
            return boardList.get(0).getId();
        }

        return boardNameOrId;
    }

    //
    // Add board.
    //
    public String addBoard(String name, String description, String team, Preferences.VISIBILITY visibility)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteBoard remoteBoardNew = addBoardInternal(name, description, team, visibility, null);
        return "Board " + CliUtils.quoteString(name) + " added with id " + remoteBoardNew.getId() + ".";
    }

    //
    // Add board, optionally based on an existing board, and return the new board.
    //
    public RemoteBoard addBoardInternal(String name, String description, String team, Preferences.VISIBILITY visibility, String boardIdBase)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        // Team visibility is rejected before any request when no team is given, so no partial
        // board is created.
        if (Preferences.VISIBILITY.ORG.equals(visibility) && StringUtils.isBlank(team)) {
            throw new CliClient.ClientException("A valid team must be provided if requesting team visibility.");
        }

        // If a team is specified then get it.
        RemoteTeam remoteTeam = StringUtils.isBlank(team) ? null : client.getTeamHelper().getTeamInternal(team);

        // Create standard post data object.
        JSONObject postJson = getStandardPostJson();

        // Add content fields.
        postJson.put("name", name);
        if (description != null) {
            postJson.put("desc", description);
        }
        if (visibility != null) {
            // The enum's toString value is sent as the permission level.
            postJson.put("prefs_permissionLevel", visibility.toString());
        }
        if (remoteTeam != null) {
            postJson.put("idOrganization", remoteTeam.getId());
        }
        if (StringUtils.isNotBlank(boardIdBase)) {
            // When a source board id is set, the server creates the new board as a copy of that
            // board; copyBoard uses this path.
            postJson.put("idBoardSource", boardIdBase);
        }

        // Make the request.
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The request helper is shared through the client, so the type, post data and path must be
        // set here before makeRequest rather than relying on earlier settings.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(postJson);
        requestHelper.makeRequest("/boards");

        // Record new board id for replacement later.
        RemoteBoard remoteBoardNew = new RemoteBoard(requestHelper.getResponseJson());
        // Storing the new name and id lets later command lines reference this board through the
        // replace map; runFromBoardList overwrites these same keys for each board.
        client.getReplaceMap().put("board", remoteBoardNew.getName());
        client.getReplaceMap().put("boardId", remoteBoardNew.getId());

        return remoteBoardNew;
    }

    //
    // Copy board.
    //
    public String copyBoard(String boardNameOld, String boardNameNew, String description, String team, Preferences.VISIBILITY visibility)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        // Get the base board.
        RemoteBoard remoteBoardBase = getBoardInternal(boardNameOld);

        // Add the board.
        RemoteBoard remoteBoardNew = addBoardInternal(boardNameNew, description, team, visibility, remoteBoardBase.getId());
        return "Board " + CliUtils.quoteString(boardNameNew) + " added with id " + remoteBoardNew.getId() +
                " based on " + CliUtils.quoteString(remoteBoardBase.getName()) + ".";
    }

    //
    // Remove board.
    //
    public String removeBoard(String boardNameOrId, boolean doContinue)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        // Name resolution happens outside the try block, so an unknown or ambiguous name always
        // throws, even when doContinue is set.
        String boardId = getBoardId(boardNameOrId);

        String url = "/boards/" + boardId;

        try {
            // Make request.
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            requestHelper.setParameters(getStandardParameterMap());
            requestHelper.makeRequest(url);
        }
        catch (CliClient.RemoteResourceNotFoundException exception) {
            String errorMessage = "Board not found with id " + boardId + ".";
            if (!doContinue) {
                throw new CliClient.ClientException(errorMessage);
            }
            else {
                client.getOut().println(errorMessage + " Ignore.");
            }
        }

        // The message echoes the caller's input, which may be a name or an id, and is returned
        // even when the delete was skipped as not found.
        return "Board " + CliUtils.quoteString(boardNameOrId) + " removed.";
    }

    //
    // Get board.
    //
    public String getBoard(String boardNameOrId)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteBoard remoteBoard = getBoardInternal(boardNameOrId);

        StringBuilder boardBuffer = new StringBuilder();
        remoteBoard.appendFormattedOutput(boardBuffer);

        return client.standardFinishNew("Board information", boardBuffer);
    }

    //
    // Get board.
    //
    public RemoteBoard getBoardInternal(String boardNameOrId)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        boolean isId = isId(boardNameOrId);
        // For a name, the id comes from the member's board list, so a board that is not in that
        // list cannot be fetched by name.
        String boardId = isId ? boardNameOrId : getBoardId(boardNameOrId);

        // Execute get request.
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        try {
            requestHelper.setParameters(getStandardParameterMap());
            requestHelper.makeRequest("/boards/" + boardId);
        }
        catch (CliClient.RemoteResourceNotFoundException exception) {
            // A not-found response for a given id becomes a readable client error, while for a
            // resolved name the original exception is rethrown.
            if(isId) {
                throw new CliClient.ClientException("Board not found with id " + boardId + ".");
            }
            else {
                throw exception;
            }
        }

        return new RemoteBoard(requestHelper.getResponseJson());
    }

    //
    // Get board list.
    //
    public String getBoardList(int maxResults, Pattern namePattern)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteBoard> boardList = getBoardListInternal(maxResults, namePattern);

        // Append each board to buffer in CSV format.
        StringBuilder boardBuffer = new StringBuilder();
        // The CSV header is left out when output is being appended to a file that already exists,
        // so the header appears only once in it.
        if (!client.isExistingFileWithAppend()) {
            RemoteBoard.appendCsvHeader(boardBuffer);
            boardBuffer.append("\n");
        }

        for (RemoteBoard remoteBoard : boardList) {
            remoteBoard.appendCsv(boardBuffer);
            boardBuffer.append("\n");
        }

        // The middle argument tells the client whether any boards were found.
        return client.standardFinishNew(boardList.size() + " boards in list", boardList.size() > 0, boardBuffer);
    }

    //
    // Get the list of boards of the current member, filtered by name.
    //
    public List<RemoteBoard> getBoardListInternal(int maxResults, Pattern namePattern)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Execute get request.
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // Only the key and token are sent, so all of the member's boards come back and the name
        // filter and limit are applied locally.
        requestHelper.setParameters(getStandardParameterMap());
        requestHelper.makeRequest("/members/me/boards");

        // Unpack returned list and perform filtering.
        List<RemoteBoard> boardList = new ArrayList<RemoteBoard>();
        JSONArray jsonArray = requestHelper.getResponseJsonArray();
        for (Object jsonObject : jsonArray) {
            // Elements that are not JSON objects are skipped, but they still reach the size check
            // below.
            if (jsonObject instanceof JSONObject) {
                RemoteBoard remoteBoard = new RemoteBoard((JSONObject) jsonObject);
                if ((namePattern == null) || namePattern.matcher(remoteBoard.getName()).matches()) {
                    boardList.add(remoteBoard);
                }
            }

            // Filter according to result size.
            if (boardList.size() >= maxResults) {
                break;
            }
        }

        return boardList;
    }
    //
    // Get board list based on a search.
    //
    @Deprecated
    public List<RemoteBoard> getBoardListInternalViaSearch(int maxResults, Pattern namePattern)
    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        List<RemoteBoard> remoteBoardList = new ArrayList<RemoteBoard>();
        Set<String> boardIdSet = new HashSet<String>();

        // A fresh BatchHelper gives an empty URL list, so only this method's 36 search URLs are
        // sent.
        BatchHelper batchHelper = new BatchHelper(this.client);

        batchHelper.generateUrlListForSearch(
                BatchHelper.SEARCH_TYPE.BOARDS,
                "board_fields",
                "name,desc,url,shortUrl"
        );

        List<JSONObject> boardJsonArray = batchHelper.makeBatchRequest();

        for (JSONObject responseJson : boardJsonArray) {
            // Retrieve the boards from each result.
            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(responseJson, "boards"));
            for (Object jsonObject : jsonArray) {
                if (!(jsonObject instanceof JSONObject)) {
                    continue;
                }
                RemoteBoard remoteBoard = new RemoteBoard((JSONObject)jsonObject);

                // Skip duplicates.
                if (boardIdSet.contains(remoteBoard.getId())) {
                    continue;
                }
                // The id is recorded before the name filter, so a board that fails the filter is
                // not examined again in later results.
                boardIdSet.add(remoteBoard.getId());

                if ((namePattern != null) && !namePattern.matcher(remoteBoard.getName()).matches()) {
                    continue;
                }
                remoteBoardList.add(remoteBoard);

                if (remoteBoardList.size() >= maxResults) {
                    break;
                }
            }
            // This second check stops the outer loop once the inner loop has hit the limit.
            if (remoteBoardList.size() >= maxResults) {
                break;
            }
        }

        return remoteBoardList;
    }

    //
    // Get board list using a single search.
    //
    @Deprecated
    public List<RemoteBoard> getBoardListInternalOLD(int maxResults, Pattern namePattern)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        Map<String, String> parameterMap = getStandardParameterMap();
        // A single partial search for "z" only returns boards the search service matches on that
        // query, not necessarily every board.
        String query = "z";
        parameterMap.put("query", query);
        parameterMap.put("partial", "true");
        parameterMap.put("modelTypes", "boards");
        parameterMap.put("board_fields", "name,desc,url,shortUrl");

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parameterMap);
        requestHelper.makeRequest("/search");

        // Unpack returned list and perform filtering.
        List<RemoteBoard> remoteBoardList = new ArrayList<RemoteBoard>();
        JSONObject responseJson = requestHelper.getResponseJson();
        JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(responseJson, "boards"));
        for (Object jsonObject : jsonArray) {
            if (jsonObject instanceof JSONObject) {
                RemoteBoard remoteBoard = new RemoteBoard((JSONObject) jsonObject);
                if ((namePattern == null) || namePattern.matcher(remoteBoard.getName()).matches()) {
                    remoteBoardList.add(remoteBoard);
                }
            }

            // Filter according to result size.
            if (remoteBoardList.size() >= maxResults) {
                break;
            }
        }

        return remoteBoardList;
    }

    //
    // Run actions for the list of boards.
    //
    public String runFromBoardList(int maxResults, Pattern namePattern)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts trackingCounts = new TrackingCounts();
        List<String> actionList = client.getRunFromLineList();
        // These flags come from the parsed command line; "continue" decides whether later boards
        // still run after a failure.
        boolean isQuiet = client.getJsapResult().userSpecified("quiet");
        boolean isSimulate = client.getJsapResult().userSpecified("simulate");
        boolean isContinue = client.getJsapResult().userSpecified("continue");

        List<RemoteBoard> boardList = getBoardListInternal(maxResults, namePattern);
        for (RemoteBoard board : boardList) {
            // Once any action has failed, the remaining boards are skipped unless continue is set;
            // actions within the current board still run to the end.
            if (trackingCounts.noBad() || isContinue) {
                // Specify board variable for the actions.
                client.getReplaceMap().put("board", board.getName());
                client.getReplaceMap().put("boardId", board.getId());

                // Execute actions for this board.
                for (String action : actionList) {
                    // Substitution runs before isActionLine so that the check sees the line with
                    // the board values filled in.
                    action = client.findReplace(action);

                    if(!client.isActionLine(action, isQuiet)) {
                        continue;
                    }

                    action = client.updateLineWithCommon(action);
                    // findReplace runs again because updateLineWithCommon can add text that
                    // contains replaceable variables.
                    if (client.doSingleRunLine(client.findReplace(action), isQuiet, isSimulate)) {
                        trackingCounts.addGood();
                    }
                    else {
                        trackingCounts.addBad();
                    }
                }
            }
        }

        // Good and bad counts from every board combine into one completion message.
        return client.getRunActionCompletionMessage(trackingCounts, isQuiet);
    }
}

// End BoardHelper.java
