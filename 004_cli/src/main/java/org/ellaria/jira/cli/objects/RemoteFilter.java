/*
 * Represents a saved filter: its search text, owner, favourite flag, subscription count and view
 * and search URLs, read from a filter JSON object. It offers a fixed CSV header with matching
 * rows, and a labelled text block. The CSV puts Name before Id, while the formatted output starts
 * with Id.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

public class RemoteFilter extends IdNameDescriptionEntity {
	
	protected String search;
	protected RemoteUser owner;
	protected String viewUrl;
	protected String searchUrl;
	protected Integer subscriptionCount;
	protected Boolean favorite;
	
	/**
	 * This constructor is package-private, so only code in the same package can build a filter
	 * from plain values.
	 */
	RemoteFilter(long id, String name, String description) {
		super(id, name, description);
	}
	
	public RemoteFilter(JSONObject json) {
		super(json);
		// The JSON uses the spelling "favourite" and the key "jql" for the search text.
		setFavorite(JsonUtils.getBoolean(json, "favourite"));
		setSearch(JsonUtils.getString(json, "jql"));
		setOwner(new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "owner"))));
		setViewUrl(JsonUtils.getString(json, "viewUrl"));
		setSearchUrl(JsonUtils.getString(json, "searchUrl"));
		// The subscription count is the size field of the nested subscriptions object, which is
		// read as a string and then parsed.
		setSubscriptionCount(JsonUtils.getInteger(JsonUtils.getJson(JsonUtils.getString(json, "subscriptions")), "size"));
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}
	
	public RemoteUser getOwner() {
		return owner;
	}

	public String getOwnerAsString() {
		// Returns an empty string when there is no owner, so CSV and formatted output never print
		// null here.
		return owner == null ? "" : owner.getUserId();
	}

	public void setOwner(RemoteUser owner) {
		this.owner = owner;
	}

	public Boolean getFavorite() {
		return favorite;
	}

	public String getViewUrl() {
		return viewUrl;
	}

	public void setViewUrl(String viewUrl) {
		this.viewUrl = viewUrl;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	public Integer getSubscriptionCount() {
		return subscriptionCount;
	}

	public void setSubscriptionCount(Integer subscriptionCount) {
		this.subscriptionCount = subscriptionCount;
	}

	public void setFavorite(Boolean favorite) {
		this.favorite = favorite;
	}

	public static String getCsvHeader() {
		// The column order must stay in step with appendCsv, which writes the same nine fields in
		// this order.
		return "\"Name\",\"Id\",\"Description\",\"Owner\",\"Favorite\",\"Subscription Count\",\"View URL\",\"Search URL\",\"Search\"";
	}

	@Override
	public void appendCsv(StringBuilder builder) {
		CliUtils.appendDoubleQuoteStringWithComma(builder, name);
		CliUtils.appendDoubleQuoteStringWithComma(builder, id);
		CliUtils.appendDoubleQuoteStringWithComma(builder, description);
		CliUtils.appendDoubleQuoteStringWithComma(builder, this.getOwnerAsString());
		CliUtils.appendDoubleQuoteStringWithComma(builder, favorite);
		CliUtils.appendDoubleQuoteStringWithComma(builder, subscriptionCount);
		CliUtils.appendDoubleQuoteStringWithComma(builder, viewUrl);
		CliUtils.appendDoubleQuoteStringWithComma(builder, searchUrl);
		// The last field is written without a trailing comma, which ends the row.
		CliUtils.appendDoubleQuoteString(builder, search);
	}
	
	public String getFormattedOutput() {
		StringBuilder builder = new StringBuilder();
		PrettyUtils.appendLine(builder, "Id", id);
		PrettyUtils.appendLine(builder, "Name", name);
		PrettyUtils.appendLine(builder, "Description", description);
		PrettyUtils.appendLine(builder, "Owner", this.getOwnerAsString());
		PrettyUtils.appendLine(builder, "Favorite", favorite);
		PrettyUtils.appendLine(builder, "Subscription Count", subscriptionCount);
		PrettyUtils.appendLine(builder, "View URL", viewUrl);
		PrettyUtils.appendLine(builder, "Search URL", searchUrl);
		PrettyUtils.appendLine(builder, "Search", search);
		// The extra newline leaves a blank line after the block, separating consecutive filters.
		builder.append('\n');
		return builder.toString();
	}
}
