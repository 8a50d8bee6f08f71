/*
 * Represents one link from an issue to another, parsed from a REST link object that carries a link
 * type plus either an inwardIssue or an outwardIssue. The constructor records which side was
 * present as the direction string, and getDescription and getText later use that string to choose
 * the inward or outward phrase. The two-argument constructor also stamps the source issue, which
 * the JSON itself does not carry, so CSV rows can show both ends.
 */
package org.ellaria.jira.cli.objects;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

public class RemoteIssueLink extends RemoteSimpleEntity
{
   /**
    * Key of the issue the link was read from; only set by the constructors taking an issue
    * argument or by setIssue.
    */
   protected String issue;
   protected String toIssue;
   protected long   typeId;
   protected String name;
   protected String typeName;
   protected String direction;
   protected String inwardDescription;
   protected String outwardDescription;

   /*
   Link Types JSON:
   --------
   {
       "id": "10090",
       "type": {
           "id": "10010",
           "name": "Dependency",
           "inward": "is depended on by",
           "outward": "depends on"
       },
       "inwardIssue": {
          ...
       }
   }
   --------
   {
       "id": "10090",
       "type": {
           "id": "10010",
           "name": "Dependency",
           "inward": "is depended on by",
           "outward": "depends on"
       },
       "outwardIssue": {
          ...
       }
   }  
   */

   public RemoteIssueLink(JSONObject jsonObject)
   {
      super(JsonUtils.getLong(jsonObject, "id"));
      // If any lookup below throws, parsing stops quietly and every field not yet assigned keeps
      // its default, such as null strings or 0 for typeId.
      try
      {
         JSONObject jsonType = JsonUtils.getJson(JsonUtils.getString(jsonObject, "type"));
         // A non-null inwardIssue decides the direction; any other object is treated as outward,
         // even if it has neither key.
         boolean inward = jsonObject.get("inwardIssue") != null;
         JSONObject jsonIssue = JsonUtils.getJson(JsonUtils.getString(jsonObject, inward ? "inwardIssue"
               : "outwardIssue"));

         toIssue = JsonUtils.getString(jsonIssue, "key");
         typeId = JsonUtils.getLong(jsonType, "id");
         name = JsonUtils.getString(jsonType, "name");
         inwardDescription = JsonUtils.getString(jsonType, "inward");
         outwardDescription = JsonUtils.getString(jsonType, "outward");

         // Both name and typeName come from the type's name; typeName falls back to the inward
         // phrase only when name is absent.
         typeName = JsonUtils.getStringOrNull(jsonType, "name");
         if (typeName == null)
            typeName = inwardDescription;

         direction = inward ? "inward" : "outward";
      }
      catch (Exception e)
      {
      }
   }

   /**
    * Defines a stub link object for the given issue.
    * @param issue
    */
   public RemoteIssueLink(String issue)
   {
      // Stub carrying only the source issue. Its direction is null, so getText
      // cannot be used on it.
      super();
      this.issue = issue;
   }

   public RemoteIssueLink(String issue, JSONObject jsonObject)
   {
      this(jsonObject);
      this.issue = issue;
   }

   public static void appendCsvHeader(StringBuilder activeRow)
   {
      // Seven columns in the same order appendCsv writes them, with the link id last.
      activeRow.append("\"Issue\",\"To Issue\",\"Type Name\",\"Type Id\",\"Link Description\",\"Link Direction\",\"Link Id\"");
   }

   public void appendCsv(StringBuilder activeRow)
   {
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getIssue());
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getToIssue());
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getTypeName());
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getTypeId());
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getDescription());
      CliUtils.appendDoubleQuoteStringWithComma(activeRow, getDirection());
      CliUtils.appendDoubleQuoteString(activeRow, getId());
   }

   /**
    * First tries RemoteEntity.find with the pattern. Failing that, it returns the first type, in
    * list order, whose inward or outward phrase equals the pattern ignoring case, or null if none
    * does. For example, "DEPENDS ON" matches a type whose outward phrase is "depends on".
    */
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

   @SuppressWarnings("boxing")
   public String getText(boolean showId)
   {
      // For an inward Dependency link this yields "<toIssue>: is depended on by/inward", with the
      // id string in parentheses appended when showId is true.
      String linkText = getDirection().equals("inward") ? getInwardDescription() : getOutwardDescription();
      return getToIssue() + ": " + linkText + "/" + getDirection() + (showId ? " (" + getIdString() + ")" : "");
   }

   /*****************************************************************
    * 
    * Accessors
    * 
    ****************************************************************/

   public String getIssue()
   {
      return issue;
   }

   public void setIssue(String issue)
   {
      this.issue = issue;
   }

   public String getToIssue()
   {
      return toIssue;
   }

   public void setToIssue(String toIssue)
   {
      this.toIssue = toIssue;
   }

   public long getTypeId()
   {
      return typeId;
   }

   public String getTypeIdString()
   {
      return Long.toString(typeId);
   }

   public void setTypeId(long typeId)
   {
      this.typeId = typeId;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getTypeName()
   {
      return typeName;
   }

   public void setTypeName(String name)
   {
      this.typeName = name;
   }

   public String getDirection()
   {
      return direction;
   }

   public void setDirection(String direction)
   {
      this.direction = direction;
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

   public String getDescription()
   {
      // Any direction other than "inward", including null on a stub, selects the outward phrase.
      return "inward".equals(direction) ? getInwardDescription() : getOutwardDescription();
   }

}
