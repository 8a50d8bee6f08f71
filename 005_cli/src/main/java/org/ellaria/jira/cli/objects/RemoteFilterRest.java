/*
 * Builds a saved-search filter record from a JSON object and renders it either as one CSV row or
 * as labelled text lines. The JSON constructor adds the favourite flag, the query, the owner name,
 * two URLs and the subscription count to the id, name and description that RemoteEntity reads.
 * Owner and subscription count are optional, and a lookup that fails leaves them null.
 * getCsvHeader and addCsv must keep the same nine-column order.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

public class RemoteFilterRest extends RemoteEntity {

    protected String search;
    protected String owner;
    protected Boolean favorite;
    protected String viewUrl;
    protected String searchUrl;
    protected Integer subscriptionCount;

    RemoteFilterRest(long filterId, String name, String description) {
        super(Long.valueOf(filterId), name, description);
    }
    
    /**
     * The owner and subscription blocks each catch RemoteRestException, but reading the favourite,
     * query and URL fields can still throw out of the constructor.
     */
    public RemoteFilterRest(JSONObject jsonFilter) throws AbstractRemoteClient.RemoteRestException {
        super(jsonFilter);
        setFavorite(CliUtils.getBoolean(jsonFilter, "favourite"));
        setSearch(CliUtils.getString(jsonFilter, "jql"));
        try {
            // Reads "owner" as a string, parses that as JSON and takes its "name". If any step
            // throws RemoteRestException, owner stays null.
            setOwner(CliUtils.getString(CliUtils.getJson(CliUtils.getString(jsonFilter, "owner")), "name"));
        } catch (AbstractRemoteClient.RemoteRestException e) {
            // Ignore; the owner stays unset.
        }
        setViewUrl(CliUtils.getString(jsonFilter, "viewUrl"));
        setSearchUrl(CliUtils.getString(jsonFilter, "searchUrl"));
        try {
            // The count is the "size" entry of the nested "subscriptions" object, so a filter with
            // three subscriptions gets 3. On RemoteRestException the field stays null.
            setSubscriptionCount(CliUtils.getInteger(CliUtils.getJson(CliUtils.getString(jsonFilter, "subscriptions")), "size"));
        } catch (AbstractRemoteClient.RemoteRestException e) {
            // Ignore.
        }
    }

    public String getSearch() { return search; }
    public void setSearch(String search) { this.search = search; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public Boolean getFavorite() { return favorite; }
    public String getViewUrl() { return viewUrl; }
    public void setViewUrl(String viewUrl) { this.viewUrl = viewUrl; }
    public String getSearchUrl() { return searchUrl; }
    public void setSearchUrl(String searchUrl) { this.searchUrl = searchUrl; }
    public Integer getSubscriptionCount() { return subscriptionCount; }
    public void setSubscriptionCount(Integer subscriptionCount) { this.subscriptionCount = subscriptionCount; }
    public void setFavorite(Boolean favorite) { this.favorite = favorite; }

    /**
     * The column order here must match the append order in addCsv, or values land under the wrong
     * headings.
     */
    public static String getCsvHeader() {
        return "\"Name\",\"Id\",\"Description\",\"Owner\",\"Favorite\",\"Subscription Count\",\"View URL\",\"Search URL\",\"Search\"";
    }

    /**
     * Every column but the last is written quoted with a trailing comma, and the row ends with a
     * newline, so repeated calls build a multi-row CSV under getCsvHeader.
     */
    public void addCsv(StringBuilder sb, int outputFormat) {
        // Name, ID, Description, Owner, Favorite, Subscription Count, View URL, Search URL, Search
        CliUtils.appendDoubleQuoteStringWithComma(sb, name);
        CliUtils.appendDoubleQuoteStringWithComma(sb, id);
        CliUtils.appendDoubleQuoteStringWithComma(sb, description);
        CliUtils.appendDoubleQuoteStringWithComma(sb, owner);
        CliUtils.appendDoubleQuoteStringWithComma(sb, favorite);
        // A null count is written as an empty quoted string; 3 becomes "3".
        CliUtils.appendDoubleQuoteStringWithComma(sb, (subscriptionCount == null) ? "" : subscriptionCount.toString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, viewUrl);
        CliUtils.appendDoubleQuoteStringWithComma(sb, searchUrl);
        // The last column has no trailing comma, so the row has exactly nine fields.
        CliUtils.appendDoubleQuoteString(sb, search);
        sb.append('\n');
    }

    /**
     * Puts Id before Name, unlike the CSV order. Each field line is preceded by a newline, and one
     * more newline ends the text.
     */
    public String getFormattedOutput() {
        // Id, Name, Description, Owner, Favorite, Subscription Count, View URL, Search URL, Search
        StringBuilder sb = new StringBuilder();
        sb.append('\n').append(CliUtils.prettyOutput("Id", id));
        sb.append('\n').append(CliUtils.prettyOutput("Name", name));
        sb.append('\n').append(CliUtils.prettyOutput("Description", description));
        sb.append('\n').append(CliUtils.prettyOutput("Owner", owner));
        sb.append('\n').append(CliUtils.prettyOutput("Favorite", favorite));
        sb.append('\n').append(CliUtils.prettyOutput("Subscription Count", subscriptionCount));
        sb.append('\n').append(CliUtils.prettyOutput("View URL", viewUrl));
        sb.append('\n').append(CliUtils.prettyOutput("Search URL", searchUrl));
        sb.append('\n').append(CliUtils.prettyOutput("Search", search));
        sb.append('\n');
        return sb.toString();
    }

}
