package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

/**
 * The Remote Status object extends the RemoteEntity class to provide additional status specific members.
 */
public class RemoteStatusRest extends RemoteEntity
{
   // The internal variables
   protected RemoteStatusCategory statusCategory;
   /**
    * Never read from JSON; set only through setIssueType.
    */
   protected RemoteIssueTypeRest issueType;
   
   /**
    * Initializes a RemoteStatusRest with values from the parameter list.
    * @param id The identifier of the status.
    * @param name The name of the status.
    * @param description The description of the status.
    */
   public RemoteStatusRest(long id, String name, String description)
   {
      // statusCategory and issueType stay null with this constructor.
      super(id, name, description);
   }
   
   /**
    * Initializes a RemoteStatusRest with values from the specified json object.
    * @param obj the json object.
    */
   public RemoteStatusRest(JSONObject obj) throws AbstractRemoteClient.RemoteRestException
   {
      super(obj);
      // Every JSON-built status gets a RemoteStatusCategory object here, even when the
      // statusCategory field is absent.
      statusCategory = new RemoteStatusCategory(CliUtils.getJsonOrNull(CliUtils.getString(obj, "statusCategory")));
   }
   
   public RemoteStatusCategory getStatusCategory()
   {
      return statusCategory;
   }
   
   public void setStatusCategory(RemoteStatusCategory statusCategory)
   {
      this.statusCategory = statusCategory;
   }
   
   public RemoteIssueTypeRest getIssueType()
   {
      return issueType;
   }
   
   public void setIssueType(RemoteIssueTypeRest issueType)
   {
      this.issueType = issueType;
   }
}
