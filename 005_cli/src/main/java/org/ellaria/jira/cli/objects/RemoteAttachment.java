/*
 * Holds one attachment read from a server JSON object and turns it into a CSV row or into labelled
 * lines. The JSON constructor fills every field and wraps the nested author in a RemoteUser. The
 * minimal constructor sets only the id and file name, so author, created and the other fields stay
 * null. appendCsv writes its columns in the order appendCsvHeader names them. compareTo orders
 * attachments by file name ignoring case, then by the created strings in reverse order.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Class performing all attachment related actions or data store
 *
 */
public class RemoteAttachment extends RemoteSimpleEntity implements Comparable<RemoteAttachment> {

   protected String       fileName;
   protected RemoteUser   author;
   protected String       created;
   protected String       mimeType;
   protected String       thumbnailUrl;
   protected String       contentUrl;
   protected Integer      size;

   /**
    * Minimal constructor
    * @param id File Id
    * @param fileName File name
    */
   public RemoteAttachment(Long id, String fileName) {
      super(id);
      this.fileName = fileName;
   }

   /**
    * Reads each field by its JSON key. The author value is fetched as a string, parsed again with
    * JsonUtils.getJson and wrapped in a RemoteUser.
    */
   public RemoteAttachment(JSONObject json) throws CliClient.RemoteRestException {
      super(json);
      // Get important elements
      fileName = JsonUtils.getString(json, "filename");
      // Get any additional info we care about
      author = new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "author")));
      created = JsonUtils.getString(json, "created");
      mimeType = JsonUtils.getString(json, "mimeType");
      thumbnailUrl = JsonUtils.getString(json, "thumbnail");
      contentUrl = JsonUtils.getString(json, "content");
      size = JsonUtils.getInteger(json, "size");
   }

   /**
    * The column order must match appendCsv: id, name, MIME type, size, created, author.
    */
   public static void appendCsvHeader(StringBuilder sb) {
      sb.append("\"Id\",\"Name\",\"MIME Type\",\"Size\",\"Date Created\",\"Author\"");
   }

   /**
    * The last column uses appendDoubleQuoteString, which adds no trailing comma, so the row ends
    * without a separator. getAuthor().getUserId() is called directly, so the author must be set,
    * as the JSON constructor does.
    */
   public void appendCsv(StringBuilder sb, String pattern) throws CliClient.ClientException {
      CliUtils.appendDoubleQuoteStringWithComma(sb,getId());
      CliUtils.appendDoubleQuoteStringWithComma(sb,getFileName());
      CliUtils.appendDoubleQuoteStringWithComma(sb,getMimeType());
      CliUtils.appendDoubleQuoteStringWithComma(sb,getSize());
      // Parses the raw created string with the pattern yyyy-MM-dd'T'HH:mm:ss.SSSZ and writes it
      // back in the caller's pattern.
      CliUtils.appendDoubleQuoteStringWithComma(sb,CliUtils.convertDateStringNoException(getCreated(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", pattern));
      CliUtils.appendDoubleQuoteString(sb,getAuthor().getUserId());
   }

   /**
    * Shows only the id and file name, far less than the CSV row carries.
    */
   public void appendFormattedOutput(StringBuilder sb) throws CliClient.ClientException {
      PrettyUtils.appendLine(sb,"Id",getId());
      PrettyUtils.appendLine(sb,"File Name",getFileName());
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public RemoteUser getAuthor() {
      return author;
   }

   public void setAuthor(RemoteUser author) {
      this.author = author;
   }

   public String getCreated() {
      return created;
   }

   public void setCreated(String created) {
      this.created = created;
   }

   public String getMimeType() {
      return mimeType;
   }

   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public String getThumbnailUrl() {
      return thumbnailUrl;
   }

   public void setThumbnailUrl(String thumbnailUrl) {
      this.thumbnailUrl = thumbnailUrl;
   }

   public String getContentUrl() {
      return contentUrl;
   }

   public void setContentUrl(String contentUrl) {
      this.contentUrl = contentUrl;
   }

   public Integer getSize() {
      return size;
   }

   public void setSize(Integer size) {
      this.size = size;
   }


   /**
    * Compares lowercased file names, so Report.pdf and report.pdf tie. A tie is broken by
    * comparing other's created string with this one's, which reverses their natural string order.
    * Both file names must be non-null, and on a tie both created values must be too.
    */
   @Override
   public int compareTo(RemoteAttachment other) {
      int nameCompare = this.getFileName().toLowerCase().compareTo(other.getFileName().toLowerCase());
      return nameCompare != 0 ? nameCompare : other.getCreated().compareTo(getCreated());
   }

   /**
    * Shared comparator that hands each comparison to compareTo, for sorting attachment lists.
    */
   public static Comparator<RemoteAttachment> comparator = new Comparator<RemoteAttachment>() {
      public int compare(RemoteAttachment o1,RemoteAttachment o2) {
         return o1.compareTo(o2);
      }
   };

}
