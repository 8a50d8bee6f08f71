/*
 * Builds a list of request URLs and sends them together to the Trello "/batch/" endpoint,
 * unpacking each successful sub-response into a JSON object. URLs accumulate in urlList through
 * addUrl or generateUrlListForSearch, and makeBatchRequest must come after them because it sends
 * whatever the list holds at that moment. The list is never cleared here, so a second
 * makeBatchRequest call resends every earlier URL as well.
 */
package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;

//
// Methods for making batch request calls.
//
public class BatchHelper
        extends Helper {

    //
    // Properties.
    //
    protected List<String> urlList = new ArrayList<String>();

    //
    // Enum containing root options for search.
    //
    public enum SEARCH_TYPE {
        BOARDS, ORGANIZATIONS
    }

    //
    // Constructor.
    //
    public BatchHelper(TrelloClient client) {
        super(client);
    }

    //
    // Make a "batch" call.
    //
    public List<JSONObject> makeBatchRequest()
                throws CliClient.ClientException, CliClient.RemoteRestException {
        Map<String, String> parameterMap = getStandardParameterMap();
        // All queued URLs go out as one comma-joined "urls" parameter alongside the key and token,
        // so three queued URLs become a single request.
        parameterMap.put("urls", CliUtils.listToSeparatedString(urlList, ","));

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parameterMap);
        requestHelper.makeRequest("/batch/");

        // Unpack returned list.
        List<JSONObject> responseList = new ArrayList<JSONObject>();
        JSONArray jsonArray = requestHelper.getResponseJsonArray();
        for (Object jsonObject : jsonArray) {
            if (jsonObject instanceof JSONObject) {
                // Each array element wraps one sub-response keyed by status code; only the "200"
                // value is read and parsed, so failed sub-requests and anything that does not
                // parse to a JSON object are dropped without error.
                JSONObject entryJson = JsonUtils.getJsonOrNull(JsonUtils.getString((JSONObject) jsonObject, "200"));
                if (entryJson != null) {
                    responseList.add(entryJson);
                }
            }
        }

        // The result can be shorter than urlList, and its order follows the response array, not
        // necessarily the URLs one to one.
        return responseList;
    }

    //
    // Add a URL to the list.
    //
    public void addUrl(String url) {
        this.urlList.add(url);
    }

    //
    // This method generates the url list for a search
    //
    public void generateUrlListForSearch(SEARCH_TYPE searchOption, String fieldKey, String fields) {

        Map<String, String> parameterMap = new HashMap<String, String>();
        // The first URL carries the query "a"; the loop below derives the rest by swapping this
        // value, so lead must stay a string that appears only as the query value.
        String lead = "a";
        parameterMap.put("query", lead);
        parameterMap.put("partial", "true");
        // SEARCH_TYPE values are lower-cased, so BOARDS becomes "boards" as the model type.
        parameterMap.put("modelTypes", searchOption.toString().toLowerCase());
        parameterMap.put(fieldKey, StringUtils.isBlank(fields) ? "all" : fields);

        String url = "/search" + CliUtils.generateParameterString(parameterMap, false);

        if (getClient().getVerbose()) {
            getClient().getOut().println("Single search: " + url);
        }

        this.addUrl(url);

        // Together with the lead "a", these 25 letters and 10 digits give 36 searches in total,
        // one per starting character.
        String vowels = "bcdefghijklmnopqrstuvwxyz0123456789";

        for (int ii = 0; ii < vowels.length(); ii++) {
            // String.replace swaps every "query=a" in the URL, turning "/search?query=a&..." into
            // "/search?query=b&..." and so on.
            this.addUrl(url.replace("query=" + lead, "query=" + vowels.charAt(ii)));
        }
    }
}

// End BatchHelper.java
