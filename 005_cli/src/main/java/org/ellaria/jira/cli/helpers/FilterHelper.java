/*
 * Creates, reads, updates, deletes and lists saved search filters over REST, and sets the current
 * user's default filter share scope. Most public actions delegate to an Internal method that gets
 * a request helper from the client, sets the request type and JSON body, sends to a path under
 * filter, and wraps the response JSON in a RemoteFilter; the public method then turns that into a
 * one-line message or formatted output. Lookup by name runs from getFilterId through
 * getRemoteFilter to getFilterListInternal, reading the id, filter and name parameters from the
 * client.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteFilter;

public class FilterHelper extends Helper {

    public FilterHelper(JiraClient client) {
        super(client);
    }

    /**
     * Returns only a confirmation message; callers that need the created filter object use
     * createFilterInternal directly.
     */
    public String createFilter(String filterName, String jql, String desc, boolean isFavorite)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteFilter newFilter = createFilterInternal(filterName, jql, desc, isFavorite);
        return getCreateFilterMessage(newFilter);
    }

    public String getCreateFilterMessage(RemoteFilter newFilter) {
        return "Filter " + CliUtils.quoteString(newFilter.getName()) +
                " created with id " + newFilter.getId() + ".";
    }

    /**
     * Posts name, description, jql and the favourite flag together to the filter resource and
     * builds the RemoteFilter from the response body, so the returned id is the one the server
     * assigned.
     */
    public RemoteFilter createFilterInternal(String filterName, String jql, String desc, boolean isFavorite)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // jql, name, description, isFavorite
        JSONObject postData = new JSONObject();
        postData.put("name", filterName);
        postData.put("description", desc);
        postData.put("jql", jql);
        postData.put("favourite", isFavorite);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(postData);
        requestHelper.makeStandardRequest("filter");
        RemoteFilter remoteFilter = new RemoteFilter(requestHelper.getResponseJson());
        return remoteFilter;
    }

    public String updateFilter(Long id, String filterName, String jql,
                               String desc, boolean isFavorite) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteFilter remoteFilter = updateFilterInternal(id,
                filterName, jql, desc, isFavorite);
        return "Filter " + CliUtils.quoteString(remoteFilter.getName()) + " with id " + remoteFilter.getId()
                + " updated.";
    }

    /**
     * Only supplied fields go into the PUT body: a null title, description or favourite flag is
     * left out, and jql is also left out when blank, so jql of three spaces is not sent. Called
     * from updateFilter, the flag is a primitive boolean and is therefore always sent.
     */
    protected RemoteFilter updateFilterInternal(long id, String title, String jql,
                                                String desc, Boolean isFavorite) throws CliClient.ClientException, CliClient.RemoteRestException {
        // jql, name, description, isFavorite
        JSONObject postData = new JSONObject();
        if (title != null) {
            postData.put("name", title);
        }
        if (desc != null) {
            postData.put("description", desc);
        }
        if (!StringUtils.isBlank(jql)) {
            postData.put("jql", jql);
        }
        if (isFavorite != null) {
            postData.put("favourite", isFavorite);
        }
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // A request to the same filter path is made before the type is switched to PUT; if that
        // request throws, the update is never sent.
        requestHelper.makeStandardRequest("filter/" + id);
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(postData);
        requestHelper.makeStandardRequest("filter/" + id);
        RemoteFilter remoteFilter = new RemoteFilter(requestHelper.getResponseJson());
        return remoteFilter;
    }

    public String getFilter(Long id)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteFilter remoteFilter = getFilterInternal(id);
        String title = "Data for filter " + CliUtils.quoteString(remoteFilter.getName());
        return client.standardFinishNew(title, remoteFilter.getFormattedOutput());
    }

    /**
     * Reads one filter by numeric id; the response body becomes the RemoteFilter.
     */
    protected RemoteFilter getFilterInternal(long id) throws CliClient.ClientException, CliClient.RemoteRestException  {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeStandardRequest("filter/" + id);
        RemoteFilter remoteFilter = new RemoteFilter(requestHelper.getResponseJson());
        return remoteFilter;
    }

    /**
     * With ignore set, a lookup or delete failure whose message says the filter could not be found
     * or does not currently exist becomes a message ending in Ignore. instead of an exception; any
     * other failure, or any failure with ignore off, is rethrown. The id comes from
     * getFilterId(true), so a name matching no filter raises the could-not-be-found exception from
     * getRemoteFilter.
     */
    public String deleteFilter(boolean ignore) throws CliClient.ClientException, CliClient.RemoteRestException {
        try {
            return deleteFilter(getFilterId(true).longValue());
        } catch (CliClient.ClientException | CliClient.RemoteRestException ce) {
            if ((ce.getMessage().contains("could not be found")
                    || ce.getMessage().contains("does not currently exist"))
                    && ignore) {
                return ce.getMessage() + " Ignore.";
            } else {
                throw ce;
            }
        }
    }


    protected String deleteFilter(long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        deleteFilterInternal(id);
        return "Filter with id " + id + " deleted.";
    }

    public void deleteFilterInternal(long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // Only the request type is set; no body is attached for the delete.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.makeStandardRequest("filter/" + id);
    }

    /**
     * A user-specified id parameter takes precedence and skips any lookup. Otherwise the filter
     * parameter, defaulting to the name parameter, is resolved to an id through getRemoteFilter;
     * with throwException false an unmatched name yields null.
     */
    public Long getFilterId(boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException {
        Long id = null;
        if (client.getJsapResult().userSpecified("id")) {
            id = Long.valueOf(client.getLong("id"));
        }
        String filterString = null;
        if (id == null) {
            filterString = client.getString("filter", client.getString("name"));
            // An empty filter and name value is rejected before any request is made.
            if (filterString.equals("")) {
                throw new CliClient.ParameterClientException("This function requires a non-blank value for either id " +
                        "or filter parameters.");
            }
            RemoteFilter remoteFilter = getRemoteFilter(filterString, throwException);
            if (remoteFilter != null) {
                id = remoteFilter.getId();
            }
        }
        return id;
    }

    public RemoteFilter getRemoteFilter(String filterString) throws CliClient.ClientException, CliClient.RemoteRestException {
        return getRemoteFilter(filterString, true);
    }

    /**
     * On cloud, all filters from the bare filter path are searched first. If that finds nothing,
     * or off cloud, favourites are searched with a literal pattern that must match the whole name,
     * keeping at most one hit: for a.b only a filter named exactly a.b qualifies, not axb or a.b2.
     */
    public RemoteFilter getRemoteFilter(String filterString, boolean throwException)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteFilter filter = null;
        if (client.isCloud()) {
            filter = (RemoteFilter)RemoteFilter.findByNameOrId(filterString, getFilterListInternal(false, Integer.MAX_VALUE, null));
        }
        if (filter == null) {
            filter = (RemoteFilter)RemoteFilter.findByNameOrId(filterString,
                getFilterListInternal(true, 1, Pattern.compile(filterString, Pattern.LITERAL)));
        }
        // A miss returns null unless throwException is set.
        if (filter == null && throwException) {
            throw new CliClient.ClientException("Filter " + CliUtils.quoteString(filterString) + " could not be found.");
        }
        return filter;
    }

    /**
     * Formats the list as CSV, one filter per line; the header is left out when appending to an
     * existing file. The title carries the count, such as 3 filters in list, and the boolean
     * passed says whether any rows exist.
     */
    public String getFilterList(boolean favorites, int maxResults, Pattern fuzzyPattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteFilter> filterList = getFilterListInternal(favorites, maxResults, fuzzyPattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteFilter.getCsvHeader());
            builder.append('\n');
        }
        for (RemoteFilter remoteFilter : filterList) {
            remoteFilter.appendCsv(builder);
            builder.append('\n');
        }
        String title = filterList.size() + " filters in list";
        return client.standardFinishNew(title, filterList.size() > 0, builder);
    }

    public List<RemoteFilter> getFilterListInternal(boolean favorites, int maxResults, Pattern fuzzyPattern)
            throws CliClient.ClientException, CliClient.RemoteRestException  {

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The filter/favourite path is used whenever favourites are requested and always off
        // cloud; only on cloud with favorites false is the bare filter path used.
        requestHelper.makeStandardRequest("filter/" + (favorites || !client.isCloud() ? "favourite" : ""));
        List<RemoteFilter> list = new ArrayList<RemoteFilter>();
        // Non-object array entries are skipped. The size limit is checked after every entry, so
        // the loop stops once maxResults filters are kept; with Integer.MAX_VALUE the whole
        // response is scanned.
        for (Object obj : requestHelper.getResponseJsonArray()) {
            if (obj instanceof JSONObject) {
                RemoteFilter filter = new RemoteFilter((JSONObject) obj);
                // A null pattern keeps every filter; otherwise matches() requires the pattern to
                // cover the full name, not just part of it.
                if (fuzzyPattern == null
                        || fuzzyPattern.matcher(filter.getName()).matches()) {
                    list.add(filter);
                }
            }
            if (list.size() >= maxResults) {
                break;
            }
        }
        return list;
    }

    public String setShareScope(String shareScope)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        setShareScopeInternal(shareScope);
        return "Default filter share scope for current user set to " + shareScope + ".";
    }

    /**
     * The scope is upper-cased before sending, so global is sent as GLOBAL.
     */
    public void setShareScopeInternal(String shareScope) throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject postData = new JSONObject();
        postData.put("scope", shareScope.toUpperCase());
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(postData);
        requestHelper.makeStandardRequest("filter/defaultShareScope");
    }
}
