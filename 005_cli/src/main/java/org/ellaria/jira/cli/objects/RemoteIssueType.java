/*
 * Models an issue type with its icon URL and subtask flag, parsed from REST JSON either singly or
 * from an array. It can also write its id and name as two CSV columns for status listings. It
 * supplies the relative resource path used to request issue types.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

public class RemoteIssueType extends RemoteEntity
{
   protected String  iconUrl;
   /**
    * Filled from the JSON "subtask" flag; true marks a subtask type.
    */
   protected Boolean isSubtask;

   /*
          {
             "description": "Created by Jira for subtask migration from type id 5 - subtask.",
             "iconUrl": "/icons/ico_subtask.gif",
             "id": "12044",
             "name": "Subtask",
             "subtask": true
          },
          */

   /**
    * Defines an issue type from its id, name and description
    * @param id
    * @param name
    * @param description
    */
   public RemoteIssueType(long id, String name, String description)
   {
      super(id, name, description);
   }

   public RemoteIssueType(JSONObject jsonObject)
   {
      super(jsonObject);
      iconUrl = JsonUtils.getString(jsonObject, "iconUrl");
      isSubtask = JsonUtils.getBoolean(jsonObject, "subtask");
   }

   public static void appendCsvHeaderForStatus(StringBuilder activeRow)
   {
      // Two columns matching appendCsvForStatus: the id, then the name without a trailing comma.
      activeRow.append("\"Issue Type Id\",\"Issue Type\"");
   }

   public void appendCsvForStatus(StringBuilder activeRow)
   {
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getId());
      CliUtils.appendDoubleQuoteString(activeRow, getName());
   }

   public String getIconUrl()
   {
      return iconUrl;
   }

   public void setIconUrl(String iconUrl)
   {
      this.iconUrl = iconUrl;
   }

   public Boolean isSubtask()
   {
      return isSubtask;
   }

   public void setSubtask(Boolean isSubtask)
   {
      this.isSubtask = isSubtask;
   }

   public static List<RemoteIssueType> getList(JSONArray jsonArray)
   {
      List<RemoteIssueType> list = new ArrayList<RemoteIssueType>();
      // Elements that are not JSON objects are skipped rather than rejected, and an empty array
      // yields an empty list; order follows the array.
      for (Object object : jsonArray)
      {
         if (object instanceof JSONObject)
            list.add(new RemoteIssueType((JSONObject) object));
      }
      return list;
   }

   public static String getRequestBase()
   {
      return "/issuetype";
   }

}
