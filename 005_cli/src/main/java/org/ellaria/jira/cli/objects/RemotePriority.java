/*
 * Models a priority value built from an id, name and description or from a REST JSON object,
 * adding a status colour read from the JSON. Its CSV, formatted output and JSON methods delegate
 * to the base class. Its comparator reuses the compareTo inherited through
 * Comparable<RemoteEntity>.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;

public class RemotePriority extends RemoteEntity implements Comparable<RemoteEntity>
{
   //   "self": "https://jira.atlassian.com/rest/api/latest/priority/3",
   //   "iconUrl": "https://jira.atlassian.com/images/icons/priorities/major.png",
   //   "descriptionUrl": "https://jira.atlassian.com/images/icons/priority_major.gif",
   //   "name": "Major",
   protected String statusColor;

   public RemotePriority(Long id, String name, String description)
   {
      super(id, name, description);
   }

   public RemotePriority(JSONObject jsonObject)
   {
      super(jsonObject);
      // Read from the "statusColor" key; the delegating output methods here do not add it
      // themselves.
      statusColor = JsonUtils.getString(jsonObject, "statusColor");
   }

   public static void appendCsvHeader(StringBuilder activeRow)
   {
      // Three header columns; the inherited appendCsv must write its values in this Id, Name,
      // Description order.
      activeRow.append("\"Id\",\"Name\",\"Description\"");
   }

   public void appendCsv(StringBuilder activeRow) throws CliClient.ClientException
   {
      super.appendCsv(activeRow);
   }

   public void appendFormattedOutput(StringBuilder activeRow) throws CliClient.ClientException
   {
      super.appendFormattedOutput(activeRow);
   }

   public JSONObject getJson()
   {
      JSONObject json = super.getJson();
      return json;
   }

   public static Comparator<RemotePriority> comparator = new Comparator<RemotePriority>()
                                                       {
                                                          public int compare(RemotePriority priority1, RemotePriority priority2)
                                                          {
                                                             // Sorting with this comparator gives the same order
                                                             // as the inherited natural ordering.
                                                             return priority1.compareTo(priority2);
                                                          }
                                                       };

}
