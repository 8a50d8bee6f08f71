package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;

/**
 * The Remote Resolution object represents a Resolution, building on the RemoteEntity base class.
 */
public class RemoteResolutionRest extends RemoteEntity implements Comparable<RemoteEntity>
{
   /**
    * Initializes a RemoteResolutionRest with values from the specified parameters.
    * @param id The identifier of the resolution.
    * @param name Name of the resolution.
    * @param descr Description of the resolution.
    */
   public RemoteResolutionRest(Long id, String name, String descr)
   {
      super(id, name, descr);
   }
   

   /**
    * Initializes a RemoteResolutionRest with values from the specified json object.
    * @param obj the json object.
    */
   public RemoteResolutionRest(JSONObject obj)
   {
      super(obj);
   }
   
   /**
    * Formats the object into comma delimited lines
    */
   @Override
   public void appendCsv(StringBuilder bldr) throws CliClient.ClientException
   {
      super.appendCsv(bldr);
   }
   
   /**
    * Formats the object into formatted output
    */
   @Override
   public void appendFormattedOutput(StringBuilder bldr) throws CliClient.ClientException
   {
      super.appendFormattedOutput(bldr);
   }
   
   /**
    * The resolution comparator.
    */
   public static Comparator<RemoteResolutionRest> comparator = new Comparator<RemoteResolutionRest>()
   { 
        @Override
        public int compare(RemoteResolutionRest obj1, RemoteResolutionRest obj2)
        {
             // Delegates to the compareTo inherited through Comparable<RemoteEntity>, so
             // resolutions sort exactly as RemoteEntity defines. A null obj1 throws
             // NullPointerException.
             return obj1.compareTo(obj2);
        }
   };

}
