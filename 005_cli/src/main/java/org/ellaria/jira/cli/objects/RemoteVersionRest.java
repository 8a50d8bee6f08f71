package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * The RemoteVersionRest object has specific attributes (projectId, archive, released) and inherits
 * the basic ones (id, name, etc) from the RemoteEntity base class
 */
public class RemoteVersionRest extends RemoteEntity implements Comparable<RemoteEntity>
{
   // The internal variables
   protected String startDate;
   protected String userStartDate;
   protected String releaseDate;
   protected String userReleaseDate;
   protected Boolean archived;
   protected Boolean released;
   protected Boolean overdue;
   /**
    * Not read from JSON; getList sets it to the 1-based position among object entries, otherwise
    * it stays null until setSequence.
    */
   protected Integer sequence;
   protected String projectKey;
   protected Long projectId;
   
   /**
    * Initializes a RemoteVersionRest with values from the parameter list.
    * @param id The identifier of the version.
    * @param name Name of the version.
    * @param description Description of the version.
    */
   public RemoteVersionRest(Long id, String name, String description)
   {
      // All version-specific fields, including dates, flags and sequence, stay null.
      super(id, name, description);
   }
   
   /**
    * Initializes a RemoteVersionRest with values from the specified json object.
    * @param obj the json object.
    */
   public RemoteVersionRest(JSONObject obj)
   {
      super(obj);
      startDate = CliUtils.getString(obj, "startDate");
      releaseDate = CliUtils.getString(obj, "releaseDate");
      userStartDate = CliUtils.getString(obj, "userStartDate");
      userReleaseDate = CliUtils.getString(obj, "userReleaseDate");
      archived = CliUtils.getBoolean(obj, "archived");
      released = CliUtils.getBoolean(obj, "released");
      overdue = CliUtils.getBoolean(obj, "overdue");
      // The project key is read from the "project" field, and getJson writes it back under the
      // same key.
      projectKey = CliUtils.getString(obj, "project");
      projectId = CliUtils.getLong(obj, "projectId");
   }
   
   /**
    * Appends the table header row to the specified string buffer.
    * @param bldr Append header row to this string buffer.
    * @param format Output format level.
    */
   public static void appendCsvHeader(StringBuilder bldr, int format)
   {
      // Format 1 or lower gives five columns; 2 adds Description; 3 or more adds Start Date before
      // Description. appendCsv must emit the same columns in the same order.
      bldr.append("\"Id\",\"Name\",\"Sequence\",\"Released\",\"Release Date\"");
      if (format > 2)
         bldr.append(",\"Start Date\"");
      if (format > 1)
           bldr.append(",\"Description\"");
   }
   
   /**
    * Formats the object into comma delimited lines
    */
   public void appendCsv(StringBuilder bldr, int format, String dateFormat) throws CliClient.ClientException
   {
      CliUtils.appendDoubleQuoteStringWithComma(bldr, getId());
      CliUtils.appendDoubleQuoteStringWithComma(bldr, getName());
      CliUtils.appendDoubleQuoteStringWithComma(bldr, sequence);
      CliUtils.appendDoubleQuoteStringWithComma(bldr, getReleased());
      // No trailing comma here; each optional column below prepends its own, so a row never ends
      // with a comma.
      CliUtils.appendDoubleQuoteString(bldr, getReleaseDate(dateFormat));
      // Start Date goes before Description, matching appendCsvHeader.
      if (format > 2)
      {
         bldr.append(",");
         CliUtils.appendDoubleQuoteString(bldr, getStartDate(dateFormat));
      }
      if (format > 1)
      {
         bldr.append(",");
         CliUtils.appendDoubleQuoteString(bldr, getDescription());
      }
   }
   
   /**
    * Formats the object into formatted output
    */
   public void appendFormattedOutput(StringBuilder bldr, String dateFormat) throws CliClient.ClientException
   {
      super.appendFormattedOutput(bldr);
      bldr.append("\n");
      bldr.append(CliUtils.prettyOutput("Released", CliUtils.getYesNo(getReleased())));
      bldr.append("\n");
      bldr.append(CliUtils.prettyOutput("Archived", CliUtils.getYesNo(getArchived())));
      // Overdue is printed only when present, while Released and Archived are always printed.
      if (getOverdue() != null)
      {
         bldr.append("\n");
         bldr.append(CliUtils.prettyOutput("Overdue", CliUtils.getYesNo(getOverdue())));
      }
      bldr.append("\n");
      // Blank dates print as empty instead of being passed to the date formatter.
      bldr.append(CliUtils.prettyOutput("Release date", StringUtils.isBlank(releaseDate) ? "" : getReleaseDate(dateFormat)));
      bldr.append("\n");
      bldr.append(CliUtils.prettyOutput("Start date", StringUtils.isBlank(startDate) ? "" : getStartDate(dateFormat)));
   }
   
   /**
    * Returns a Json version of the object.
    */
   @Override
   public JSONObject getJson()
   {
      JSONObject obj = super.getJson();
      // These four keys are always written, with a null value when unset.
      obj.put("project", getProjectKey());
      obj.put("archived", getArchived());
      obj.put("released", getReleased());
      obj.put("overdue", getOverdue());
      // Three cases: a non-blank date is sent as is, exactly "" is sent as an explicit null, and
      // null or whitespace-only leaves the key out.
      if (StringUtils.isNotBlank(getStartDate()))
         obj.put("startDate", getStartDate());
      else if ("".equals(getStartDate()))
         obj.put("startDate", null);
      if (StringUtils.isNotBlank(getReleaseDate()))
         obj.put("releaseDate", getReleaseDate());
      else if ("".equals(getReleaseDate()))
         obj.put("releaseDate", null);
      return obj;
   }
   
   /**
    * Access methods for all the members.
    */
   public String getStartDate()
   {
      return startDate;
   }
   
   public String getStartDate(String dateFormat) throws CliClient.ClientException
   {
      return CliUtils.getJsonDateAsString(getStartDate(), dateFormat);
   }
   
   public void setStartDate(String startDate)
   {
      this.startDate = startDate;
   }
   
   public String getUserStartDate()
   {
      return userStartDate;
   }
   
   public void setUserStartDate(String userStartDate)
   {
      this.userStartDate = userStartDate;
   }
   
   public String getReleaseDate()
   {
      return releaseDate;
   }
   
   public String getReleaseDate(String dateFormat) throws CliClient.ClientException
   {
      return CliUtils.getJsonDateAsString(getReleaseDate(), dateFormat);
   }
   
   public void setReleaseDate(String releaseDate)
   {
      this.releaseDate = releaseDate;
   }
   
   public String getUserReleaseDate()
   {
      return userReleaseDate;
   }
   
   public void setUserReleaseDate(String userReleaseDate)
   {
      this.userReleaseDate = userReleaseDate;
   }
   
   public Boolean getArchived()
   {
      return archived;
   }
   
   public void setArchived(Boolean archived)
   {
      this.archived = archived;
   }
   
   public Boolean getReleased()
   {
      return released;
   }
   
   public void setReleased(Boolean released)
   {
      this.released = released;
   }
   
   public Boolean getOverdue()
   {
      return overdue;
   }
   
   public void setOverdue(Boolean overdue)
   {
      this.overdue = overdue;
   }
   
   public Integer getSequence()
   {
      return sequence;
   }
   
   public void setSequence(Integer sequence)
   {
      this.sequence = sequence;
   }
   
   public String getProjectKey()
   {
      return projectKey;
   }
   
   public void setProjectKey(String projectKey)
   {
      this.projectKey = projectKey;
   }
   
   public Long getProjectId()
   {
      return projectId;
   }
   
   public void setProjectId(Long projectId)
   {
      this.projectId = projectId;
   }
   
   /**
    * The version comparator.
    */
   public static Comparator<RemoteVersionRest> getComparator()
   {
      return comparator;
   }
   
   /**
    * The version comparator.
    */
   public static void setComparator(Comparator<RemoteVersionRest> comparator)
   {
      // Replaces the public static comparator shared by every caller, so getComparator returns
      // whatever was set last.
      RemoteVersionRest.comparator = comparator;
   }
   
   /**
    * Parses a jsonArray of versions and returns a list of RemoteVersionRest objects.
    * @param jsonArray The json version array.
    */
   public static List<RemoteVersionRest> getList(JSONArray jsonArray)
   {
      List<RemoteVersionRest> versions = new ArrayList<RemoteVersionRest>();
      // Only JSONObject entries advance the count, e.g. [version, "x", version] numbers the two
      // versions 1 and 2.
      int seq = 0;
      // A null array yields an empty list, never null.
      if (jsonArray != null)
         for (Object obj : jsonArray)
            if (obj instanceof JSONObject)
            {
               seq++;
               RemoteVersionRest version = new RemoteVersionRest((JSONObject) obj);
               version.setSequence(seq);
               versions.add(version);
            }
      return versions;
   }

   /**
    * Compares this object with the specified object for order.
    */
   public int compareTo(RemoteVersionRest obj)
   {
      // This overload takes RemoteVersionRest, so it does not implement Comparable<RemoteEntity>.
      // Natural-order sorting uses compareTo(RemoteEntity), while comparator resolves here. Order
      // is case-sensitive by name, and a null name throws NullPointerException.
      return getName().compareTo(obj.getName());
   }
   
   /**
    * The version comparator.
    */
   public static Comparator<RemoteVersionRest> comparator = new Comparator<RemoteVersionRest>()
   { 
        @Override
        public int compare(RemoteVersionRest obj1, RemoteVersionRest obj2)
        {
             // obj2 is typed RemoteVersionRest, so this picks the name-based overload above.
             return obj1.compareTo(obj2);
        }
   };
}
