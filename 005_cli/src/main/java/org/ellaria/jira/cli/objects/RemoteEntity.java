/*
 * Base for server entities that carry an id, a name and a description. It is built from explicit
 * values or from a JSON object's id, name and description keys. It writes a three-column CSV row
 * or labelled lines and produces a request JSON object, which subclasses extend by overriding
 * appendCsv, appendFormattedOutput and getJson. The static find methods look up an entity in a
 * list by name, by numeric id text or by Long id.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

/**
 * A remote JIRA entity with id, name, description
 *
 */
public class RemoteEntity extends IdNameDescriptionEntity {

   /**
    * These copies are the values that the getters and setters here read and write.
    */
   protected String name;
   protected String description;

   /**
    * Constructor for other configuration entities
    * @param id of the object
    * @param name of the object
    * @param description of the object
    */
   public RemoteEntity(Long id, String name, String description) {
      super(id, name, description);
      this.name = name;
      this.description = description;
   }

   /**
    * Constructor for JSON responses
    * @param json from server
    */
   RemoteEntity(JSONObject json) {
      // Pulls id, name and description from the JSON and passes them to the value constructor.
      this(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
   }

   public static void appendCsvHeader(StringBuilder sb) {
      sb.append("\"Id\",\"Name\",\"Description\"");
   }

   public void appendCsv(StringBuilder sb) {
      CliUtils.appendDoubleQuoteStringWithComma(sb,getId());
      CliUtils.appendDoubleQuoteStringWithComma(sb,getName());
      CliUtils.appendDoubleQuoteString(sb,getDescription());
   }

   public void appendFormattedOutput(StringBuilder sb) {
      PrettyUtils.appendLine(sb,"Id",getId());
      PrettyUtils.appendLine(sb,"Name",getName());
      PrettyUtils.appendLine(sb,"Description",getDescription());
   }

   /**
    * Prints the labelled output to standard output.
    */
   public void debug() throws CliClient.ClientException {
      StringBuilder sb = new StringBuilder();
      this.appendFormattedOutput(sb);
      System.out.println(sb.toString());
   }

   /**
    * The id is sent as a string and left out when null. The name is always put in, even when it is
    * null.
    */
   public JSONObject getJson() {
      JSONObject json = new JSONObject();
      if (getId() != null) {
         json.put("id", getIdString());
      }
      json.put("name", getName());
      if (getDescription() != null) {
         json.put("description", getDescription());
      }
      return json;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * A case-insensitive name match wins first. Only when no name matches and the text is numeric
    * is it compared with each id string. For example, with entities named 10 (id 5) and X (id 10),
    * find("10") returns the one named 10. A null list or blank name returns null.
    */
   public static RemoteEntity find(String name, List<? extends RemoteEntity> validValues) {
      if (validValues != null && StringUtils.isNotBlank(name)) {
         for (RemoteEntity validValue : validValues) {
            if (name.equalsIgnoreCase(validValue.getName())) {
               return validValue;
            }
         }
         if (CliUtils.isNumeric(name)) {
            for (RemoteEntity validValue : validValues) {
               if (name.equals(validValue.getIdString())) {
                  return validValue;
               }
            }
         }
      }
      return null;
   }

   /**
    * A null id or null list returns null. Otherwise the first entity with an equal id is returned.
    */
   public static RemoteEntity find(Long id, List<? extends RemoteEntity> validValues) {
      if (validValues != null && id != null) {
         for (RemoteEntity validValue : validValues) {
            if (id.equals(validValue.getId())) {
               return validValue;
            }
         }
      }
      return null;
   }

   /**
    * Orders by name, case-sensitive. Both names must be non-null.
    */
   public int compareTo(RemoteEntity other) {
      return this.getName().compareTo(other.getName());
   }

   /**
    * Shared comparator that hands each comparison to compareTo, for sorting lists of entities by
    * name.
    */
   public static Comparator<RemoteEntity> comparator = new Comparator<RemoteEntity>() {
      public int compare(RemoteEntity o1,RemoteEntity o2) {
         return o1.compareTo(o2);
      }
   };

}
