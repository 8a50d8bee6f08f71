package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

public class RemoteIssueSecurityLevel extends RemoteEntity
{
   //
   // "id": "10000",
   // "name": "Trusted members only",
   // "description": "No one user can be found.",

   /**
    * Defines an issue security level from its JSON representation
    * @param jsonObject
    */
   public RemoteIssueSecurityLevel(JSONObject jsonObject)
   {
      // Only id, name and description are read, through the explicit-value superclass constructor.
      super(JsonUtils.getLong(jsonObject, "id"), JsonUtils.getString(jsonObject, "name"),
            JsonUtils.getString(jsonObject, "description"));
   }

}
