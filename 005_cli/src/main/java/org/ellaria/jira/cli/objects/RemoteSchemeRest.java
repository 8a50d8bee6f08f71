package org.ellaria.jira.cli.objects;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.soap.jira.RemoteScheme;

/**
 * The RemoteSchemeRest object inherits from the RemoteScheme class.
 */
public class RemoteSchemeRest extends RemoteScheme
{
   private static final long serialVersionUID = 1L;
   
   // Some internal values
   RemoteScheme soapScheme;

   // Scheme types
   public static final String NOTIFICATION_SCHEME    = "NotificationScheme";
   public static final String PERMISSION_SCHEME      = "PermissionScheme";
   /**
    * Through getRequest this type maps to "/issuesecurityschemes", the only one given a trailing
    * "s".
    */
   public static final String ISSUE_SECURITY_SCHEME  = "IssueSecurityScheme";
   public static final String WORKFLOW_SCHEME        = "WorkflowScheme";

   /**
    * Initializes a RemoteScheme with values from the specified json object.
    * @param obj the json object.
    */
   public RemoteSchemeRest(JSONObject obj, String typeKey)
   {
      // The JSON fields are read in constructor order (description, id, name); the type is never
      // read from the JSON but taken from the caller.
      this(CliUtils.getString(obj, "description"), CliUtils.getLong(obj, "id"), CliUtils.getString(obj, "name"), typeKey);
   }
   
   /**
    * Initializes a RemoteScheme with values from the parameter list.
    * @param description The description of the scheme.
    * @param id The identifier of the scheme.
    * @param name The name of the scheme.
    * @param type The type of the scheme.
    */
   public RemoteSchemeRest(String description, Long id, String name, String type)
   {
      super(description, id, name, type);
   }
   
   /**
    * Returns the scheme with matching name or id strings (Used with Soap/BaseClient)
    * @param schemes collection of schemes to search
    * @param nameOrId string for searching.
    * @return theScheme the matching scheme in the specified collection (or null if not found).
    */
   public static RemoteScheme lookupSchemeSoap(Collection<RemoteScheme> schemes, String nameOrId)
   {
      // Blank or null input returns null without scanning. Otherwise the first scheme in iteration
      // order wins, whether it matched by exact, case-sensitive name or by numeric id. isNumeric
      // rejects signs, so "-1" can only match a name.
      RemoteScheme theScheme = null;
   
      // First check the parameter value
      if (StringUtils.isNotBlank(nameOrId))
         for (RemoteScheme scheme : schemes)
            if ((nameOrId.equals(scheme.getName())) || (StringUtils.isNumeric(nameOrId) && CliUtils.getLong(nameOrId, -1L).equals(scheme.getId())))
            {
               theScheme = scheme;
               break;
            }
      
      // Finally return what was found
      return theScheme;
   }

   /**
    * Returns the scheme with matching name or id strings (Used with RestClient)
    * @param schemes collection of schemes to search
    * @param nameOrId string for searching.
    * @return theScheme the matching scheme in the specified collection (or null if not found).
    */
   public static RemoteSchemeRest lookupScheme(Collection<RemoteSchemeRest> schemes, String nameOrId)
   {
      // Same matching rules as lookupSchemeSoap: blank gives null, first name or numeric id match
      // wins.
      RemoteSchemeRest theScheme = null;
   
      // First check the parameter value
      if (StringUtils.isNotBlank(nameOrId))
         for (RemoteSchemeRest scheme : schemes)
            if ((nameOrId.equals(scheme.getName())) || (StringUtils.isNumeric(nameOrId) && CliUtils.getLong(nameOrId, -1L).equals(scheme.getId())))
            {
               theScheme = scheme;
               break;
            }
      
      // Finally return what was found
      return theScheme;
   }

   /**
    * Get the request URL string for schemes without an id.
    * @param xref The scheme cross-reference (notification, permission, workflow).
    * @return request URL for the scheme.
    */
   public static String getRequest(String xref) 
   {
      // Spaces are dropped and case folded, e.g. "Permission Scheme" gives "/permissionscheme" and
      // "Issue Security Scheme" gives "/issuesecurityschemes". A null xref throws
      // NullPointerException.
      xref = xref.replace(" ", "").toLowerCase();
      return '/' + xref + (xref.contains("security") ? "s" : "");
   }

   /**
    * Get the request URL string for schemes with an id.
    * @param id The id of the scheme.
    * @param xref The scheme cross-reference (notification, permission, workflow).
    * @return request URL for the scheme.
    */
   public static String getRequest(String id, String xref) 
   {
      // e.g. ("10000", "Notification Scheme") gives "/notificationscheme/10000".
      return getRequest(xref) + '/' + id;
   }
}
