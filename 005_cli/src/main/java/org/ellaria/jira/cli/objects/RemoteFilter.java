/*
 * Builds a saved-search filter record from a REST JSON object and renders it either as one CSV row
 * or as a labelled text block. The JSON constructor hands the object to the base class for id,
 * name and description, then fills the filter's own fields through its setters. The nested owner
 * and subscriptions objects are fetched as strings and parsed again to reach their inner values.
 * getCsvHeader and appendCsv must keep the same column order, which differs from the Id-first
 * order of getFormattedOutput.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class RemoteFilter extends RemoteEntity
{
   protected String  search;
   protected String  owner;
   protected String  viewUrl;
   protected String  searchUrl;
   /**
    * Taken from the size value of the nested subscriptions object, not counted from a list here.
    */
   protected Integer subscriptionCount;
   protected Boolean favorite;

   /**
    * Constructor from the basic filter data
    * @param id
    * @param name
    * @param description
    */
   RemoteFilter(long id, String name, String description)
   {
      super(id, name, description);
   }

   @SuppressWarnings("unchecked")
   public RemoteFilter(JSONObject jsonObject) throws CliClient.RemoteRestException
   {
      super(jsonObject);

      // The JSON key is spelled "favourite" while the field and CSV label use "favorite"; the key
      // must match the server's spelling.
      setFavorite(JsonUtils.getBoolean(jsonObject, "favourite"));
      setSearch(JsonUtils.getString(jsonObject, "jql"));
      // The owner value is a nested object: it is read as a string, parsed back to JSON, and only
      // its name is kept, so other owner details are dropped.
      setOwner(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(jsonObject, "owner")), "name"));
      setViewUrl(JsonUtils.getString(jsonObject, "viewUrl"));
      setSearchUrl(JsonUtils.getString(jsonObject, "searchUrl"));
      setSubscriptionCount(JsonUtils.getInteger(JsonUtils.getJson(JsonUtils.getString(jsonObject, "subscriptions")),
            "size"));
   }

   public String getSearch()
   {
      return search;
   }

   public void setSearch(String search)
   {
      this.search = search;
   }

   public String getOwner()
   {
      return owner;
   }

   public void setOwner(String owner)
   {
      this.owner = owner;
   }

   public Boolean getFavorite()
   {
      return favorite;
   }

   public String getViewUrl()
   {
      return viewUrl;
   }

   public void setViewUrl(String viewUrl)
   {
      this.viewUrl = viewUrl;
   }

   public String getSearchUrl()
   {
      return searchUrl;
   }

   public void setSearchUrl(String searchUrl)
   {
      this.searchUrl = searchUrl;
   }

   public Integer getSubscriptionCount()
   {
      return subscriptionCount;
   }

   public void setSubscriptionCount(Integer subscriptionCount)
   {
      this.subscriptionCount = subscriptionCount;
   }

   public void setFavorite(Boolean favorite)
   {
      this.favorite = favorite;
   }

   /*****************************************************************
    * 
    * Csv and formatted output generation and support
    * 
    * 
    ****************************************************************/

   public static String getCsvHeader()
   {
      // Nine columns, Name first and Search last, matching the order in which appendCsv writes
      // values.
      return "\"Name\",\"Id\",\"Description\",\"Owner\",\"Favorite\",\"Subscription Count\",\"View URL\",\"Search URL\",\"Search\"";
   }

   public void appendCsv(StringBuilder activeRow)
   {
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, name);
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, id);
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, description);
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, owner);
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, favorite);
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, subscriptionCount);
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, viewUrl);
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, searchUrl);
      // Search is the last column, so it is written without a trailing comma to end the row.
      CliUtils.appendDoubleQuoteString(activeRow, search);
   }

   public String getFormattedOutput()
   {
      StringBuilder activeRow = new StringBuilder();
      PrettyUtils.appendLine(activeRow, "Id", id);
      PrettyUtils.appendLine(activeRow, "Name", name);
      PrettyUtils.appendLine(activeRow, "Description", description);
      PrettyUtils.appendLine(activeRow, "Owner", owner);
      PrettyUtils.appendLine(activeRow, "Favorite", favorite);
      PrettyUtils.appendLine(activeRow, "Subscription Count", subscriptionCount);
      PrettyUtils.appendLine(activeRow, "View URL", viewUrl);
      PrettyUtils.appendLine(activeRow, "Search URL", searchUrl);
      PrettyUtils.appendLine(activeRow, "Search", search);
      // Adds one more newline after the last field line, ending the filter's block.
      activeRow.append('\n');
      return activeRow.toString();
   }

}
