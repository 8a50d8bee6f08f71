/*
 * Represents a project component. It adds lead, assignee type, project key and project id, read
 * from server JSON, to the id/name/description entity. These fields go into CSV rows, labelled
 * output and the request JSON. getList turns a JSON array into components and skips any element
 * that is not an object. The public static comparator compares names through
 * compareTo(RemoteComponent) by default, and setComparator can replace it for every caller.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * A remote JIRA child component
 */
public class RemoteComponent extends RemoteEntity implements Comparable<RemoteEntity> {

   protected String                 lead;
   protected String                 assigneeType;
   protected String                 projectKey;
   protected Long                   projectId;

   /**
    * Create a component with minimal fields.
    */
   public RemoteComponent(Long id, String name, String description) {
      super(id,name,description);
   }

   /**
    * Create remote component from a JSON object (bean from Jira server)
    * @param json from JIRA server
    */
   public RemoteComponent(JSONObject json) {
      super(json);
      this.lead = JsonUtils.getString(json, "lead","name");
      this.assigneeType = JsonUtils.getString(json, "assigneeType");
      this.projectKey = JsonUtils.getString(json, "projectKey");
      this.projectId = JsonUtils.getLong(json, "projectId");
   }

   /**
    * An outputFormat of 3 or more adds Description, Lead and Assignee Type. appendCsv uses the
    * same threshold, so the header and the rows keep the same columns.
    */
   public static void appendCsvHeader(StringBuilder sb, int outputFormat) {
      sb.append("\"Id\",\"Name\"");
      if (outputFormat > 2) {
         sb.append(",\"Description\",\"Lead\",\"Assignee Type\"");
      }
   }

   public void appendCsv(StringBuilder sb, int outputFormat) {
      CliUtils.appendDoubleQuoteStringWithComma(sb,getId());
      CliUtils.appendDoubleQuoteString(sb,getName());
      // The name was written without a trailing comma, so a separator must come before the extra
      // columns.
      if (outputFormat > 2) {
         sb.append(",");
         CliUtils.appendDoubleQuoteStringWithComma(sb,getDescription());
         CliUtils.appendDoubleQuoteStringWithComma(sb,getLead());
         CliUtils.appendDoubleQuoteString(sb,getAssigneeType());
      }
   }

   @Override
   public void appendFormattedOutput(StringBuilder sb) throws CliClient.ClientException {
      super.appendFormattedOutput(sb);
      PrettyUtils.appendLine(sb,"Lead",getLead());
      PrettyUtils.appendLine(sb,"Default assignee",getAssigneeType());
   }

   /**
    * Catches ClientException instead of passing it on, so this override declares no checked
    * exception. Whatever was appended before a failure is still printed.
    */
   @Override
   public void debug() {
      StringBuilder sb = new StringBuilder();
      try {
         this.appendFormattedOutput(sb);
      } catch (CliClient.ClientException ignore) {
      }
      System.out.println(sb.toString());
   }

   /**
    * Starts from the parent's id, name and description, then adds the project key. A non-blank
    * lead sends leadUserName with isAssigneeTypeValid set to false; without a lead the flag is
    * sent as true.
    */
   @Override
   public JSONObject getJson() {
      JSONObject json = super.getJson();
      json.put("project", getProjectKey());
      if (getAssigneeType() != null) {
         json.put("assigneeType", getAssigneeType());
      }
      if (StringUtils.isNotBlank(getLead())) {
         json.put("leadUserName", lead);
         json.put("isAssigneeTypeValid", false);
      } else {
         json.put("isAssigneeTypeValid", true);
      }
      return json;
   }

   public String getLead() {
      return lead;
   }

   public void setLead(String lead) {
      this.lead = lead;
   }

   public String getAssigneeType() {
      return assigneeType;
   }

   public void setAssigneeType(String assigneeType) {
      this.assigneeType = assigneeType;
   }

   public String getProjectKey() {
      return projectKey;
   }

   public void setProjectKey(String projectKey) {
      this.projectKey = projectKey;
   }

   public Long getProjectId() {
      return projectId;
   }

   public void setProjectId(Long projectId) {
      this.projectId = projectId;
   }

   /**
    * @return the comparator
    */
   public static Comparator<RemoteComponent> getComparator() {
      return comparator;
   }

   /**
    * @param comparator the comparator to set
    */
   public static void setComparator(Comparator<RemoteComponent> comparator) {
      RemoteComponent.comparator = comparator;
   }

   /**
    * A null array gives an empty list, never null.
    */
   public static List<RemoteComponent> getList(JSONArray array) {
      List<RemoteComponent> list = new ArrayList<RemoteComponent>();
      if (array != null) {
         for (Object element : array) {
            if (element instanceof JSONObject) {
               list.add(new RemoteComponent((JSONObject)element));
            }
         }
      }
      return list;
   }

   /**
    * Orders by name, case-sensitive. This overload takes a RemoteComponent; the
    * Comparable<RemoteEntity> contract is met by the inherited compareTo(RemoteEntity).
    */
   public int compareTo(RemoteComponent other) {
      return this.getName().compareTo(other.getName());
   }

   /**
    * A mutable public static field, so setComparator changes the sort order for every user of
    * getComparator.
    */
   public static Comparator<RemoteComponent> comparator = new Comparator<RemoteComponent>() {
      public int compare(RemoteComponent o1,RemoteComponent o2) {
         return o1.compareTo(o2);
      }
   };

}
