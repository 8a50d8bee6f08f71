/*
 * Extends the id/name/description entity with a delete-enabled flag and up to two lists of related
 * names. The header overloads and appendCsv must agree. A relation column appears in the header
 * only when its label is non-blank, but in a row only when the matching list is non-null, so pass
 * a label exactly when the matching list is set. isReferenced reports whether either list has
 * entries.
 */
package org.ellaria.jira.cli.objects;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * A remote configuration enhanced entity with id, name, description
 *
 */
public class RemoteConfigEntity extends RemoteEntity {

   protected Boolean       deleteEnabled;
   protected List<String>  relatedList;
   protected List<String>  related2List;

   public RemoteConfigEntity(Long id, String name, String description) {
      super(id,name,description);
   }

   /**
    * Package-private JSON constructor. deleteEnabled and both lists stay null until their setters
    * are called.
    */
   RemoteConfigEntity(JSONObject json) {
      super(json);
   }

   public static void appendCsvHeader(StringBuilder sb) {
      RemoteConfigEntity.appendCsvHeader(sb,null,null);
   }

   public static void appendCsvHeader(StringBuilder sb, String relation) {
      RemoteConfigEntity.appendCsvHeader(sb,relation,null);
   }

   /**
    * Each label is wrapped in double quotes. For example, the relation label Projects with no
    * second label yields five columns.
    */
   public static void appendCsvHeader(StringBuilder sb, String relation, String relation2) {
      sb.append("\"Id\",\"Name\",\"Description\",\"Delete Enabled\"");
      if (StringUtils.isNotBlank(relation)) {
         sb.append(",").append(CliUtils.doubleQuoteString(relation));
      }
      if (StringUtils.isNotBlank(relation2)) {
         sb.append(",").append(CliUtils.doubleQuoteString(relation2));
      }
   }

   @Override
   public void appendCsv(StringBuilder sb) {
      super.appendCsv(sb);
      sb.append(",");
      CliUtils.appendDoubleQuoteString(sb,CliUtils.getYesNo(this.deleteEnabled));
      if (this.relatedList != null) {
         sb.append(",");
         CliUtils.appendDoubleQuoteString(sb,CliUtils.listToSeparatedStringNoBlank(this.relatedList));
      }
      if (this.related2List != null) {
         sb.append(",");
         CliUtils.appendDoubleQuoteString(sb,CliUtils.listToSeparatedStringNoBlank(this.related2List));
      }
   }

   /**
    * The relation labels become the line labels for the two lists. Lists that are null print no
    * line.
    */
   public void appendFormattedOutput(StringBuilder sb, String relation, String relation2) throws CliClient.ClientException {
      super.appendFormattedOutput(sb);
      PrettyUtils.appendLine(sb,"Delete enabled",CliUtils.getYesNo(this.deleteEnabled));
      if (this.relatedList != null) {
         PrettyUtils.appendLine(sb,relation,CliUtils.listToSeparatedStringNoBlank(this.relatedList));
      }
      if (this.related2List != null) {
         PrettyUtils.appendLine(sb,relation2,CliUtils.listToSeparatedStringNoBlank(this.related2List));
      }
   }

   @Override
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

   /**
    * @return the deleteEnabled
    */
   public Boolean isDeleteEnabled() {
      return deleteEnabled;
   }

   /**
    * @param deleteEnabled the deleteEnabled to set
    */
   public void setDeleteEnabled(Boolean deleteEnabled) {
      this.deleteEnabled = deleteEnabled;
   }

   /**
    * @return the relatedList
    */
   public List<String> getRelatedList() {
      return relatedList;
   }

   /**
    * @param relatedList the relatedList to set
    */
   public void setRelatedList(List<String> relatedList) {
      this.relatedList = relatedList;
   }

   /**
    * @return the related2List
    */
   public List<String> getRelated2List() {
      return related2List;
   }

   /**
    * @param related2List the related2List to set
    */
   public void setRelated2List(List<String> related2List) {
      this.related2List = related2List;
   }

   /**
    * Is this object referenced anywhere?
    * @return true if referenced, false otherwise
    */
   public boolean isReferenced() {
      // An empty list counts as unreferenced, just like null. For example, an empty relatedList
      // with one entry in related2List gives true.
      return (relatedList != null && relatedList.size() > 0) ||
             (related2List != null && related2List.size() > 0);
   }

}
