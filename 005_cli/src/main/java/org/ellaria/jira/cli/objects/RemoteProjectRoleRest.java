package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Parsed role, its actors attached when the role's JSON carries a parseable actors list.
 */
public class RemoteProjectRoleRest extends RemoteEntity
{
   // Internal variables
   protected List<RemoteProjectRoleActor> actors;
   
   /**
    * Initializes a RemoteProjectRoleRest with values from the specified json object.
    * @param obj the json object.
    */
   public RemoteProjectRoleRest(JSONObject obj)
   {
      super(CliUtils.getLong(obj, "id"), CliUtils.getString(obj, "name"), CliUtils.getString(obj, "description"));
      try
      {
         // If the actors text fails to parse, the exception is swallowed before the list is
         // created, so actors stays null rather than empty.
         List<JSONObject> jactors = CliUtils.getJsonArray(CliUtils.getString(obj, "actors"));
         actors = new ArrayList<RemoteProjectRoleActor>();
         // Each actor receives this role while the constructor is still running.
         for (JSONObject jactor : jactors)
            actors.add(new RemoteProjectRoleActor(this, jactor));
      }
      catch (AbstractRemoteClient.RemoteRestException e)
      {
      }
   }
   
   /**
    * Returns a comma delimited list of the table column headers for a role.
    * @return headerRow the string containing the table header row.
    */
   public static String getCsvHeader()
   {
      StringBuilder headerRow = new StringBuilder();
      headerRow.append("\"Name\",");
      headerRow.append("\"Description\",");
      headerRow.append("\"Id\"");
      return headerRow.toString();
   }
   
   /**
    * Formats the object into comma delimited values (role name, description, id)
    */
   @Override
   public void appendCsv(StringBuilder sb)
   {
      CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
      CliUtils.appendDoubleQuoteStringWithComma(sb, getDescription());
      // Column order must match getCsvHeader: name, description, id.
      CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
      if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',')
         sb.setLength(sb.length() - 1);
   }
   
   public List<RemoteProjectRoleActor> getActors()
   {
      // Null when the actors text could not be parsed; empty only when it parsed with no entries.
      return actors;
   }
   
   public void setActors(List<RemoteProjectRoleActor> actors)
   {
      this.actors = actors;
   }

   /**
    * Get the request URL string without hostname.
    * @return request URL (without hostname)
    */
   public static String getRequestBase() 
   {
      return "/role";
   }
}
