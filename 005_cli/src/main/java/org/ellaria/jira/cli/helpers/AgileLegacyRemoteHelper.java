package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.AgileLegacyBoard;

/**
 * Used to communicate with JIRA to get Greenhopper information via REST calls.
 */
public class AgileLegacyRemoteHelper extends DefaultRemoteHelper {
    protected final JiraClient client;
    protected String restLogin = null;
    protected String restToken = null;
    protected byte[] responseBytes;

    public int byteSize = 0;

    public boolean needBytes = false;

    /**
     * Service path given to DefaultRemoteHelper for this helper's requests.
     */
    static final String DEFAULT_SERVICE = "/rest/greenhopper";

    /**
     * Constructor
     *
     * @param client Main client
     */
    public AgileLegacyRemoteHelper(JiraClient client) {
        super(client, DEFAULT_SERVICE);
        this.client = client;
    }

    /**
     * Set's the error messages in the global collection
     *
     * @param errorData Error information
     */
    @Override
    protected void setErrorMessages(String errorData) {
        try {
            JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);
            // Errors are gathered from three places: the errorMessages array, the errors field as
            // a string, and the message field.
            List<String> list = (List) jsonResponse.get("errorMessages");
            if (list != null) {
                for (String message : list) {
                    addError(message);
                }
            }

            addError(JsonUtils.getString(jsonResponse, "errors"));
            addError(jsonResponse, "message");
        } catch (Exception ignore) {
            if (client.getDebug()) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * Creates a board.
     *
     * @param name Name of new board.
     * @param type Type of new board.
     * @param projectIds Project IDs to associate with the new board.
     *
     * @return  Created board.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public AgileLegacyBoard createBoard(String name, String type,
            List<Long> projectIds)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request =
                getStandardRequest("rapidview/create/presets");

        JSONArray projectIdList = new JSONArray();
        for (Long id : projectIds) {
            projectIdList.add(id);
        }

        JSONObject json = new JSONObject();
        json.put("name", name);
        // The preset is sent in lower case, so "Scrum" and "SCRUM" both become "scrum".
        json.put("preset", type.toLowerCase());
        json.put("projectIds", projectIdList);
        if (client.isCloud()) {
            json.put("locationType", "project");
            // On cloud the board is placed under the first project listed, so projectIds must hold
            // at least one id or get(0) throws.
            json.put("locationId", projectIdList.get(0));
        }

        restRequest(RequestType.POST, RequestContentType.JSON, request, "",
                json.toString());

        return (new AgileLegacyBoard(getResponseJson()));
    }

    /**
     * Delete a board.
     *
     * @param id Board to delete.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public void deleteBoard(long id)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = getStandardRequest("rapidview/" + id);
        restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", "");
    }

    /**
     * Returns all the boards for the current user. The current user must have
     * the appropriate permissions to view the board.
     *
     * @return List of boards.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public List<AgileLegacyBoard> getBoardList()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = getStandardRequest("rapidviews/list");
        Map<String, String> parameters = null;
        restRequest(RequestType.GET, RequestContentType.JSON, request,
                parameters, "");

        JSONObject json = client.getJsonWithVerboseLogging(getResponseData());

        // The boards come from the "views" array of a single response; this list is not paged.
        JSONArray views = JsonUtils.getJsonArray(JsonUtils.getString(
                json, "views"));
        List<AgileLegacyBoard> list = new ArrayList();

        for (Object object : views) {
            list.add(new AgileLegacyBoard((JSONObject) object));
        }

        Collections.sort(list, new Comparator<AgileLegacyBoard>() {
            @Override
            public int compare(AgileLegacyBoard board1, AgileLegacyBoard board2) {
                // Boards are ordered by lower-cased name. Equal names, including names differing
                // only in case, put the higher id first: boards 3 and 7 both named "Team" come out
                // as 7, then 3.
                int compareName = board1.getName().toLowerCase().compareTo(
                        board2.getName().toLowerCase());

                // Compare name alphabetically and then ID numerically.
                return (compareName != 0 ? compareName
                        : (board2.getId() < board1.getId() ? -1
                        : (board2.getId() == board1.getId() ? 0 : 1)));
            }
        });

        return (list);
    }

    /**
     * Returns a board.
     *
     * @param id ID of board to return.
     *
     * @return Data of Agile legacy board.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public AgileLegacyBoard getBoard(long id)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = getStandardRequest("rapidview/" + id);
        restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");

        return (new AgileLegacyBoard(getResponseJson()));
    }

    /**
     * Requests the configuration of a board.
     *
     * @param board Instance of board.
     *
     * @return Always <code>null</code>.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public Long getFilterId(AgileLegacyBoard board)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = getStandardRequest("board/" + board.getIdString()
                + "/config");
        restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");

        return (null);
    }

    /**
     * Returns an Agile legacy board with the given ID.
     *
     * @param id ID of board to find.
     *
     * @return Instance of board if found else <code>null</code>.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public AgileLegacyBoard findBoard(long id)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        AgileLegacyBoard foundBoard = null;
        // Fetches the full board list on every call; the first board with the id wins.
        for (AgileLegacyBoard board : getBoardList()) {
            if (id == board.getId()) {
                foundBoard = board;
                break;
            }
        }

        return (foundBoard);
    }

    /**
     * Returns an Agile legacy board with the given name.
     *
     * @param name Name of board to find.
     *
     * @return Instance of board if found else <code>null</code>.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public AgileLegacyBoard findBoard(String name)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        AgileLegacyBoard foundBoard = null;
        for (AgileLegacyBoard board : getBoardList()) {
            // The name match is exact and case-sensitive, unlike the case-insensitive sort of the
            // list.
            if (name.equals(board.getName())) {
                foundBoard = board;
                break;
            }
        }

        return (foundBoard);
    }
}
