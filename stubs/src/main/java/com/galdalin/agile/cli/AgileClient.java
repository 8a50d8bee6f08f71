package com.galdalin.agile.cli;

import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.stubs.OtherProductClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the agile client that the Jira client loads by name: with only what the Jira client
 * calls, it lists, creates and deletes boards and finds sprints by name through the agile REST
 * resources of the Jira server it is pointed at, and lists a board's sprints when handed
 * getSprintList.
 */
@SuppressWarnings("unchecked")
public class AgileClient extends OtherProductClient {

    public AgileClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "agile";
    }

    @Override
    public boolean isValidAction(String action) {
        return "getSprintList".equalsIgnoreCase(action);
    }

    @Override
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        if (!isValidAction(action)) {
            throw new InvalidActionClientException(getActionNotFoundMessage(action));
        }
        JSONObject board = findBoard(getRequiredString("board"));
        if (board == null) {
            throw new ClientException("Board " + CliUtils.quoteString(getString("board")) + " not found.");
        }
        DefaultRequestHelper helper = agile();
        helper.makeRequest("/board/" + JsonUtils.getString(board, "id") + "/sprint");
        StringBuilder builder = new StringBuilder("\"Id\",\"Name\",\"State\"\n");
        JSONArray sprints = JsonUtils.getJsonArray(helper.getResponseJson(), "values");
        for (Object sprint : sprints) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString((JSONObject) sprint, "id"));
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString((JSONObject) sprint, "name"));
            CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString((JSONObject) sprint, "state"));
            builder.append('\n');
        }
        return standardFinishNew(sprints.size() + " sprints in list", builder);
    }

    @Override
    protected void addParameters() {
        super.addParameters();
        addOption("board", "Board name or id.");
    }

    @Override
    protected void addActionHelp(List<ActionHelp> list) {
        list.add(getActionHelp("getSprintList"));
    }

    @Override
    protected ActionHelp getActionHelp(String action) {
        return new ActionHelp("getSprintList", "List the sprints of a board.", "board", "");
    }

    protected DefaultRequestHelper agile() {
        return getRequestHelper("/rest/agile/1.0");
    }

    protected JSONArray boards() throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = agile();
        helper.makeRequest("/board");
        return JsonUtils.getJsonArray(helper.getResponseJson(), "values");
    }

    protected JSONObject findBoard(String nameOrId) throws ClientException, RemoteRestException {
        for (Object board : boards()) {
            JSONObject json = (JSONObject) board;
            if (nameOrId.equalsIgnoreCase(JsonUtils.getString(json, "name")) || nameOrId.equals(JsonUtils.getString(json, "id"))) {
                return json;
            }
        }
        return null;
    }

    @Override
    public String createBoard(String name, String type, String filter, String projects, boolean favorite) throws ClientException, RemoteRestException {
        // With no filter handed in, the filter option of the shared parameters names one, by id or
        // by the name of a favourite filter.
        String filterId = filter == null ? getStringOrNull("filter") : filter;
        if (filterId != null && !CliUtils.isLong(filterId)) {
            DefaultRequestHelper helper = getRequestHelper("");
            helper.makeStandardRequest("/filter/favourite");
            for (Object favourite : helper.getResponseJsonArray()) {
                if (filterId.equalsIgnoreCase(JsonUtils.getString((JSONObject) favourite, "name"))) {
                    filterId = JsonUtils.getString((JSONObject) favourite, "id");
                }
            }
            if (!CliUtils.isLong(filterId)) {
                throw new ClientException("Filter " + CliUtils.quoteString(filterId) + " not found.");
            }
        }
        if (filterId == null) {
            JSONObject filterJson = new JSONObject();
            filterJson.put("name", "Filter for " + name);
            filterJson.put("jql", "project in (" + projects + ") order by Rank");
            filterJson.put("favourite", favorite);
            DefaultRequestHelper helper = getRequestHelper("");
            helper.setRequestType(RequestType.POST);
            helper.setPostData(filterJson);
            helper.makeStandardRequest("/filter");
            filterId = JsonUtils.getString(helper.getResponseJson(), "id");
        }
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("type", type.toLowerCase());
        json.put("filterId", Long.valueOf(filterId));
        DefaultRequestHelper helper = agile();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeRequest("/board");
        String id = JsonUtils.getString(helper.getResponseJson(), "id");
        getReplaceMap().put("boardId", id);
        return "Board " + CliUtils.quoteString(name) + " created with id " + id + ".";
    }

    @Override
    public String deleteBoard(boolean deleteFilter, boolean doContinue) throws ClientException, RemoteRestException {
        String name = getRequiredString("board", "name");
        JSONObject board = findBoard(name);
        if (board == null) {
            if (doContinue) {
                return "Board " + CliUtils.quoteString(name) + " not found. Ignore.";
            }
            throw new ClientException("Board " + CliUtils.quoteString(name) + " not found.");
        }
        DefaultRequestHelper helper = agile();
        helper.setRequestType(RequestType.DELETE);
        helper.makeRequest("/board/" + JsonUtils.getString(board, "id"));
        if (deleteFilter) {
            DefaultRequestHelper filterHelper = getRequestHelper("");
            filterHelper.setRequestType(RequestType.DELETE);
            filterHelper.makeStandardRequest("/filter/" + JsonUtils.getString(board, "filterId"));
        }
        return "Board " + CliUtils.quoteString(JsonUtils.getString(board, "name")) + " deleted" + (deleteFilter ? " with its filter." : ".");
    }

    @Override
    public String getBoardList(int outputFormat, int limit, Pattern regex) throws ClientException, RemoteRestException {
        StringBuilder builder = new StringBuilder("\"Id\",\"Name\",\"Type\",\"Filter Id\"\n");
        int count = 0;
        for (Object board : boards()) {
            JSONObject json = (JSONObject) board;
            if (count < limit && (regex == null || regex.matcher(JsonUtils.getString(json, "name")).matches())) {
                count++;
                for (String key : new String[] {"id", "name", "type"}) {
                    CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, key));
                }
                CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(json, "filterId"));
                builder.append('\n');
            }
        }
        return standardFinishNew(count + " boards in list", builder);
    }

    @Override
    public Long convertSprintNameToId(String name) throws ClientException, RemoteRestException {
        for (Object board : boards()) {
            DefaultRequestHelper helper = agile();
            helper.makeRequest("/board/" + JsonUtils.getString((JSONObject) board, "id") + "/sprint");
            for (Object sprint : JsonUtils.getJsonArray(helper.getResponseJson(), "values")) {
                if (name.equalsIgnoreCase(JsonUtils.getString((JSONObject) sprint, "name"))) {
                    return JsonUtils.getLong((JSONObject) sprint, "id");
                }
            }
        }
        throw new ClientException("Sprint " + CliUtils.quoteString(name) + " not found.");
    }
}
