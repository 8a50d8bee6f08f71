/*
 * Wraps the Jira REST filter endpoints for the command line: creating, updating, reading, deleting
 * and listing saved filters, and setting the user's default share scope. Each public action calls
 * an Internal method that builds the JSON body, uses the client's request helper and wraps the
 * response in RemoteFilter; the action then turns that into a user message. Filters named rather
 * than numbered are resolved to ids via the list methods. On cloud, a non-favourite list pages
 * through filter search; otherwise only the favourite list is read.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteFilter;

public class FilterHelper extends Helper
{
    public FilterHelper(JiraClient client)
    {
        super(client);
    }

    /**
     * The favorite flag is always sent, so a created filter is favourited only when it is true.
     */
    public String createFilter(String name, String jql, String description, boolean favorite) throws ClientException, RemoteRestException
    {
        RemoteFilter filter = createFilterInternal(name, jql, description, favorite);
        return getCreateFilterMessage(filter);
    }

    public String getCreateFilterMessage(RemoteFilter filter)
    {
        return "Filter " + CliUtils.quoteString(filter.getName()) + " created with id " + filter.getId() + ".";
    }

    /**
     * Every field is put even when null, so a null description becomes a JSON null in the POST
     * body rather than being left out.
     */
    public RemoteFilter createFilterInternal(String name, String search, String description, boolean favorite) throws ClientException, RemoteRestException
    {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("description", description);
        json.put("jql", search);
        json.put("favourite", favorite);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("filter");
        RemoteFilter filter = new RemoteFilter(helper.getResponseJson());
        return filter;
    }

    public String updateFilter(Long id, String name, String jql, String description, boolean favorite) throws ClientException, RemoteRestException
    {
        RemoteFilter filter = updateFilterInternal(id, name, jql, description, favorite);
        return "Filter " + CliUtils.quoteString(filter.getName()) + " with id " + filter.getId() + " updated.";
    }

    /**
     * Builds a partial body: only non-null name, description and favourite, and a non-blank JQL,
     * are sent, so omitted fields keep their server values. Called from updateFilter, favorite is
     * autoboxed from a primitive and so is always included.
     */
    protected RemoteFilter updateFilterInternal(long id, String name, String search, String description, Boolean favorite) throws ClientException, RemoteRestException
    {
        JSONObject json = new JSONObject();
        if (name != null)
            json.put("name", name);
        if (description != null)
            json.put("description", description);
        if (!StringUtils.isBlank(search))
            json.put("jql", search);
        if (favorite != null)
            json.put("favourite", favorite);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("filter/" + id);
        helper.setRequestType(RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("filter/" + id);
        RemoteFilter filter = new RemoteFilter(helper.getResponseJson());
        return filter;
    }

    /**
     * The formatted filter data is passed to the client's standard finish, which builds the output
     * from the message and that data.
     */
    public String getFilter(Long id) throws ClientException, RemoteRestException
    {
        RemoteFilter filter = getFilterInternal(id);
        String message = "Data for filter " + CliUtils.quoteString(filter.getName());
        return client.standardFinishNew(message, filter.getFormattedOutput());
    }

    protected RemoteFilter getFilterInternal(long id) throws ClientException, RemoteRestException
    {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("filter/" + id);
        return new RemoteFilter(helper.getResponseJson());
    }

    /**
     * With doContinue set, a not-found error from the lookup or from the server is returned as a
     * message ending in " Ignore." instead of being thrown; any other error is rethrown either
     * way.
     */
    public String deleteFilter(boolean doContinue) throws ClientException, RemoteRestException
    {
        try
        {
            Long id = getFilterId(true);
            return deleteFilter(id);
        }
        catch (ClientException | RemoteRestException ex)
        {
            if ((ex.getMessage().contains("could not be found") || ex.getMessage().contains("does not currently exist")) && doContinue)
                return ex.getMessage() + " Ignore.";
            else
                throw ex;
        }
    }

    protected String deleteFilter(long id) throws ClientException, RemoteRestException
    {
        deleteFilterInternal(id);
        return "Filter with id " + id + " deleted.";
    }

    public void deleteFilterInternal(long id) throws ClientException, RemoteRestException
    {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.DELETE);
        helper.makeStandardRequest("filter/" + id);
    }

    /**
     * An explicitly given id parameter wins; otherwise the filter parameter, falling back to name,
     * is resolved through getRemoteFilter. When throwException is false and nothing matches, null
     * is returned.
     */
    public Long getFilterId(boolean throwException) throws ClientException, RemoteRestException
    {
        Long id = client.getJsapResult().userSpecified("id") ? client.getLong("id") : null;
        String name = null;
        if (id == null)
        {
            name = client.getString("filter", client.getString("name"));
            if (name.equals(""))
                throw new CliClient.ParameterClientException("This function requires a non-blank value for either id or filter parameters.");
            RemoteFilter filter = getRemoteFilter(name, throwException);
            if (filter != null)
                id = filter.getId();
        }
        return id;
    }

    public RemoteFilter getRemoteFilter(String name) throws ClientException, RemoteRestException
    {
        return getRemoteFilter(name, true);
    }

    /**
     * On cloud, every filter is paged in (limit Integer.MAX_VALUE, no pattern) and matched by name
     * or id, with no further lookup. Otherwise only favourite filters are searched, with a literal
     * pattern that must match the whole name, and the search stops at the first hit.
     */
    public RemoteFilter getRemoteFilter(String name, boolean throwException) throws ClientException, RemoteRestException
    {
        RemoteFilter filter = null;
        if (client.isCloud())
            filter = (RemoteFilter) RemoteFilter.findByNameOrId(name, getFilterListInternalByPagination(false, Integer.MAX_VALUE, null));
        if (filter == null && !client.isCloud())
            filter = (RemoteFilter) RemoteFilter.findByNameOrId(name, getFilterListInternal(true, 1, Pattern.compile(name, Pattern.LITERAL)));

        if (filter == null && throwException)
        {
            throw new ClientException("Filter " + CliUtils.quoteString(name) + " could not be found.");
        }
        return filter;
    }

    /**
     * The CSV header is written only when output is not being appended to an existing file, so
     * appended rows are not preceded by a second header.
     */
    public String getFilterList(boolean favorite, int limit, Pattern pattern) throws ClientException, RemoteRestException
    {
        List<RemoteFilter> list = null;

        list = getFilterListInternal(favorite, limit, pattern);

        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend())
        {
            builder.append(RemoteFilter.getCsvHeader());
            builder.append('\n');
        }

        for (RemoteFilter entry : list)
        {
            entry.appendCsv(builder);
            builder.append('\n');
        }

        String message = list.size() + " filters in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * The limit is checked after every array entry, matching or not. With limit 1 the loop ends at
     * the first match, and with a limit of 0 or less it ends after the first entry with an empty
     * list.
     */
    public List<RemoteFilter> getFilterListInternal(boolean favorite, int limit, Pattern pattern) throws ClientException, RemoteRestException
    {
        List<RemoteFilter> list = new ArrayList<>();

        // Only a cloud request for all filters uses paged search; a favourite request, or any
        // non-cloud request, reads the favourite endpoint, so on non-cloud only favourite filters
        // are ever listed.
        if (client.isCloud() && !favorite)
        {
            list = getFilterListInternalByPagination(favorite, limit, pattern);
        }
        else
        {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.makeStandardRequest("filter/favourite");

            for (Object entryObject : helper.getResponseJsonArray())
            {
                if (entryObject instanceof JSONObject)
                {
                    RemoteFilter filter = new RemoteFilter((JSONObject) entryObject);
                    if (pattern == null ||
                            pattern.matcher(filter.getName()).matches())
                    {
                        list.add(filter);
                    }
                }
                if (list.size() >= limit)
                    break;
            }
        }
        return list;
    }

    /**
     * Requests pages of 50 with startAt 0, 50, 100 and so on until the response reports isLast. A
     * filter is kept when the pattern fully matches its id string or its name. For limit 120 the
     * third page (startAt 100) supplies the last 20 matches and the loop stops there.
     */
    public List<RemoteFilter> getFilterListInternalByPagination(boolean favorite, int limit, Pattern pattern) throws ClientException, RemoteRestException
    {
        int maxResults = 50;
        boolean isLast = false;
        List<RemoteFilter> list = new ArrayList<>();
        Map<String, String> parameters = new HashMap<>();
        // The expand list asks the search to include the fields that the default filter search
        // leaves out, such as jql, owner and share permissions.
        parameters.put("expand", "description,favourite,favouritedCount,jql,owner,searchUrl,sharePermissions,subscriptions,viewUrl");
        parameters.put("maxResults", Integer.toString(maxResults));
        DefaultRequestHelper helper = client.getRequestHelper();
        int startVal = 0;
        while(!isLast)
        {
            parameters.put("startAt", Integer.toString(startVal));
            helper.setParameters(parameters);
            helper.makeStandardRequest("filter/search");
            JSONObject json = client.getJsonWithVerboseLogging(helper.getResponseData());
            isLast = JsonUtils.getBoolean(json, "isLast");
            JSONArray values = JsonUtils.getJsonArray(JsonUtils.getString(json, "values"));
            for (Object valueObject : values)
            {
                if (valueObject instanceof JSONObject)
                {
                    RemoteFilter filter = new RemoteFilter((JSONObject) valueObject);
                    if (pattern == null ||
                            pattern.matcher(filter.getIdString()).matches() ||
                            pattern.matcher(filter.getName()).matches())
                    {
                        list.add(filter);
                        // This break leaves only the loop over the page's values; the check after
                        // that loop is what ends the paging.
                        if (list.size() >= limit)
                            break;
                    }
                }
            }
            if (list.size() >= limit)
                break;
            startVal += maxResults;
        }
        return list;
    }

    public String setShareScope(String scope) throws ClientException, RemoteRestException
    {
        setShareScopeInternal(scope);
        return "Default filter share scope for current user set to " + scope + ".";
    }

    public void setShareScopeInternal(String scope) throws ClientException, RemoteRestException
    {
        JSONObject json = new JSONObject();
        // The scope is upper-cased for the request, while the returned message repeats it exactly
        // as given.
        json.put("scope", scope.toUpperCase());
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("filter/defaultShareScope");
    }
}
