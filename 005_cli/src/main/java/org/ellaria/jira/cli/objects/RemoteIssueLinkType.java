/*
 * Describes one kind of issue link, with its name and the phrase used for each direction, built
 * from a REST link-type object and written as a four-column CSV row. findLink resolves a
 * user-supplied pattern to one of these types, first through the base class lookup and then by
 * matching either direction phrase.
 */
package org.ellaria.jira.cli.objects;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

public class RemoteIssueLinkType extends RemoteEntity
{
   protected String inwardDescription;
   protected String outwardDescription;

   /*
   Link Types JSON e.g. for a Dependency link type:
   --------
   "id": "10010",
   "name": "Dependency",
   "inward": "is depended on by",
   "outward": "depends on"
   */

   public RemoteIssueLinkType(JSONObject jsonObject)
   {
      super(jsonObject);
      // The name is read here from the "name" key after the base constructor has run, so this
      // value is what the accessors return.
      name = JsonUtils.getString(jsonObject, "name");
      inwardDescription = JsonUtils.getString(jsonObject, "inward");
      outwardDescription = JsonUtils.getString(jsonObject, "outward");
   }

   public static String getCsvHeader()
   {
      // Column order Id, Name, Inward, Outward matches appendCsv, whose last value has no trailing
      // comma.
      return "\"Id\",\"Name\",\"Inward\",\"Outward\"";
   }

   public void appendCsv(StringBuilder activeRow)
   {
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getId());
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getName());
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getInwardDescription());
      CliUtils.appendDoubleQuoteString(activeRow, getOutwardDescription());
   }

   public static RemoteIssueLinkType findLink(String pattern, List<RemoteIssueLinkType> remoteIssueLinkTypes)
   {
      RemoteIssueLinkType link = (RemoteIssueLinkType) RemoteEntity.find(pattern, remoteIssueLinkTypes);
      if (link == null)
      {
         for (RemoteIssueLinkType entry : remoteIssueLinkTypes)
            if (entry.getInwardDescription().equalsIgnoreCase(pattern)
                  || entry.getOutwardDescription().equalsIgnoreCase(pattern))
            {
               link = entry;
               break;
            }
      }
      return link;
   }

   /*****************************************************************
    * 
    * Accessors
    * 
    ****************************************************************/

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getInwardDescription()
   {
      return inwardDescription;
   }

   public void setInwardDescription(String inwardDescription)
   {
      this.inwardDescription = inwardDescription;
   }

   public String getOutwardDescription()
   {
      return outwardDescription;
   }

   public void setOutwardDescription(String outwardDescription)
   {
      this.outwardDescription = outwardDescription;
   }

}
