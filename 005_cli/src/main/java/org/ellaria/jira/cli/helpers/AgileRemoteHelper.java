package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.AgileBoard;
import org.ellaria.jira.cli.objects.RemoteProjectTemplate;

/**
 * Used to communicate with JIRA to get Agile information via REST calls.
 */
public class AgileRemoteHelper extends DefaultRemoteHelper {
    protected final JiraClient client;
    protected List<RemoteProjectTemplate> projectTemplateList;
    protected String restLogin = null;
    protected String restToken = null;
    protected byte[] responseBytes;

    public int byteSize = 0;

    public boolean needBytes = false;

    static final String DEFAULT_SERVICE = "/rest/agile";

    /**
     * Constructor
     *
     * @param client Main client
     */
    public AgileRemoteHelper(JiraClient client) {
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
            // Errors are gathered from the errorMessages array, the errors field and the message
            // field. Parse failures are swallowed and printed only in debug mode.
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
     * Returns all the boards for the current user. The current user must have
     * the appropriate permissions to view the board.
     *
     * @return List of boards.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public List<AgileBoard> getBoardList()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // No limit and no name pattern, so every page is fetched.
        return (getBoardList(Integer.MAX_VALUE, null));
    }

    /**
     * Returns all the boards for the current user. The current user must have
     * the appropriate permissions to view the board.
     *
     * @param limit Maximum count of boards to include.
     * @param pattern Filter pattern.
     *
     * @return List of boards.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public List<AgileBoard> getBoardList(int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<AgileBoard> list = new ArrayList();
        String request = getStandardRequest("/board");
        // Pages of 50 are requested with startAt 0, 50, 100 and so on, until the response reports
        // isLast.
        int maxResults = 50;
        Map<String, String> parameters = new HashMap();
        parameters.put("maxResults", Integer.toString(maxResults));

        boolean isLast = false;
        int startIndex = 0;
        while (!isLast) {
            parameters.put("startAt", Integer.toString(startIndex));
            restRequest(RequestType.GET, RequestContentType.JSON, request,
                    parameters, "");
            JSONObject json = client.getJsonWithVerboseLogging(getResponseData());

            isLast = JsonUtils.getBoolean(json, "isLast");

            JSONArray views = JsonUtils.getJsonArray(JsonUtils.getString(
                    json, "values"));

            for (Object object : views) {
                // Entries that are not JSON objects are skipped and do not count toward the limit.
                if (!(object instanceof JSONObject)) {
                    continue;
                }

                AgileBoard board = new AgileBoard((JSONObject) object);

                if ((pattern == null)
                        || pattern.matcher(board.getName()).matches()) {
                    list.add(board);

                    // This break leaves only the loop over the current page; the check below stops
                    // paging. With limit 60, the first page adds 50 boards, the second adds 10,
                    // and both loops stop.
                    if (list.size() >= limit) {
                        break;
                    }
                }
            }

            if (list.size() >= limit) {
                break;
            }

            startIndex += maxResults;
        }

        // Sorting happens after the limit is applied. The result is the first matching boards in
        // server order, sorted afterwards, not the lowest-sorted boards overall.
        Collections.sort(list);
        return (list);
    }

    /**
     * Returns a board.
     *
     * @param id ID of board to return.
     *
     * @return data of Agile board.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public AgileBoard getBoard(long id)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = getStandardRequest("/board/" + id);
        restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");

        return (new AgileBoard(getResponseJson()));
    }

    /**
     * Returns an Agile board with the given ID.
     *
     * @param id ID of board to find.
     *
     * @return Instance of board if found else <code>null</code>.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public AgileBoard findBoard(long id)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        AgileBoard foundBoard = null;
        for (AgileBoard board : getBoardList()) {
            if (id == board.getId()) {
                foundBoard = board;
                break;
            }
        }

        return (foundBoard);
    }

    /**
     * Returns an Agile board with the given name, or with the given ID when
     * no board has that name and the value is numeric.
     *
     * @param name Name or ID of board to find.
     *
     * @return Instance of board if found else <code>null</code>.
     *
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    public AgileBoard findBoard(String name)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        AgileBoard foundBoard = null;
        for (AgileBoard board : getBoardList()) {
            // Exact, case-sensitive name match; the first board in sorted order wins.
            if (name.equals(board.getName())) {
                foundBoard = board;
                break;
            }
        }

        // The id fallback runs only when no name matched, so a board named "42" wins over the
        // board whose id is 42. Each pass fetches the whole list again.
        if ((foundBoard == null) && StringUtils.isNumeric(name)) {
            for (AgileBoard board : getBoardList()) {
                if (name.equals(board.getIdString())) {
                    foundBoard = board;
                    break;
                }
            }
        }

        return (foundBoard);
    }
}
