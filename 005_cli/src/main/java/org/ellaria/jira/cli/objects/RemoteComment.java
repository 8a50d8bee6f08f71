/*
 * Models an issue comment read from server JSON. It renders the comment as a CSV row, as labelled
 * lines or as one entry of a readable thread, and builds the JSON body used to add a comment. When
 * the created and updated strings are equal, the JSON constructor clears updated and updateAuthor,
 * so those fields are set only for comments changed after creation. Fields keep the server's raw
 * date strings; a caller-supplied DateFormatHelper formats them only at output time.
 */
package org.ellaria.jira.cli.objects;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Class performing all remote actions on comments and data store
 */
public class RemoteComment extends RemoteSimpleEntity {

   /**
    * Every field starts as null. The blank constructor leaves them that way until the setters fill
    * them.
    */
   protected RemoteUser         author = null;
   protected RemoteUser         updateAuthor = null;
   protected String             created = null;
   protected String             updated = null;
   protected RemoteVisibility   visibility = null;
   protected String             body = null;

   /**
    * Create a blank comment
    */
   public RemoteComment() {
   }

   /**
    * Author and update author are nested objects. Each is read as a string, parsed again and
    * wrapped in a RemoteUser.
    */
   public RemoteComment(JSONObject json) throws CliClient.RemoteRestException {
      super(json);
      // Get important elements
      this.author = new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "author")));
      this.updateAuthor = new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "updateAuthor")));
      this.body = JsonUtils.getString(json, "body");
      // Get any additional info we care about
      this.created = JsonUtils.getString(json, "created");
      this.updated = JsonUtils.getString(json, "updated");
      // An unedited comment has equal created and updated strings. Clearing both update fields
      // here lets the output methods leave them out. created must be present, because equals is
      // called on it.
      if (this.created.equals(this.updated)) {
         this.updateAuthor = null;
         this.updated = null;
      }
      // Get visibility
      String visibility = JsonUtils.getStringOrNull(json, "visibility");
      if (visibility != null) {
         this.visibility = new RemoteVisibility(JsonUtils.getJson(visibility));
      }
   }

   /**
    * An outputFormat above 1 adds a leading Issue column. appendCsv writes no issue value itself,
    * so its rows start at Id.
    */
   public static void appendCsvHeader(StringBuilder sb,int outputFormat) {
      if (outputFormat > 1) {
         sb.append("\"Issue\",");
      }
      sb.append("\"Id\",\"Author\",\"Created\",\"Update author\",\"Updated\",\"Visibility\",\"Comment\"");
   }

   /**
    * outputType is not read. A null author or update author gives an empty cell. The body comes
    * last, with no trailing comma.
    */
   public void appendCsv(StringBuilder sb, int outputType, DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
      CliUtils.appendDoubleQuoteStringWithComma(sb,getId());
      CliUtils.appendDoubleQuoteStringWithComma(sb,getAuthor() == null ? "" : getAuthor().getUserId());
      CliUtils.appendDoubleQuoteStringWithComma(sb,getCreated(dateFormatHelper));
      CliUtils.appendDoubleQuoteStringWithComma(sb,getUpdateAuthor() == null ? "" : getUpdateAuthor().getUserId());
      CliUtils.appendDoubleQuoteStringWithComma(sb,getUpdated(dateFormatHelper));
      CliUtils.appendDoubleQuoteStringWithComma(sb,getVisibilityValue());
      CliUtils.appendDoubleQuoteString(sb,getBody());
   }

   public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
      PrettyUtils.appendLine(sb,"Id",getId());
      if (getAuthor() != null) {
         PrettyUtils.appendLine(sb,"Author",getAuthor().getUserId());
         PrettyUtils.appendLine(sb,"Author name",getAuthor().getDisplayName());
      }
      PrettyUtils.appendLine(sb,"Created date",getCreated(dateFormatHelper));
      if (getUpdateAuthor() != null) {
         PrettyUtils.appendLine(sb,"Update author",getUpdateAuthor().getUserId());
         PrettyUtils.appendLine(sb,"Update author name",getUpdateAuthor().getDisplayName());
      }
      // The update date is printed only when updated is non-blank, which means the constructor
      // kept it because it differed from created.
      if (StringUtils.isNotBlank(getUpdated())) {
         PrettyUtils.appendLine(sb,"Update date",getUpdated(dateFormatHelper));
      }
      if (getVisibility() != null) {
         PrettyUtils.appendLine(sb,"Visibility",getVisibility().getValue());
         PrettyUtils.appendLine(sb,"Visibility type",getVisibility().getType());
      }
      PrettyUtils.appendLine(sb,"Comment",getBody());
   }

   /**
    * Builds one thread entry. A heading names the author and the created date; an edited note
    * follows when the updated date differs or another user edited the comment. A role or group
    * restriction adds a visibility note, and the body goes on its own line. getAuthor() must be
    * non-null.
    */
   public void appendFormatted(StringBuilder sb, DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
      sb.append('\n').append(getAuthor().getUserId()).append(" added a comment on ").append(getCreated(dateFormatHelper));
      if ((getUpdated() != null && !getUpdated().equals(getCreated())) ||
          (getUpdateAuthor() != null && !getUpdateAuthor().equals(getAuthor()))) {
         sb.append(" - edited by ").append(getUpdateAuthor().getUserId()).append(" on ").append(getUpdated(dateFormatHelper));
      }
      // getVisibilityType returns an empty string when there is no visibility, so neither branch
      // matches in that case.
      if (getVisibilityType().equals("role")) {
         sb.append(" - visible to "+getVisibilityValue());
      }
      else if (getVisibilityType().equals("group")) {
         sb.append(" - visible to "+getVisibilityValue());
      }
      sb.append('\n'+getBody());
   }

   /**
    * Puts the divider before every entry except the first, so three comments get two dividers. An
    * empty list yields only the closing newline.
    */
   public static String getFormattedComments(List<RemoteComment> comments, DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
      // Add each comment in order, separated by a divider line
      StringBuilder sb = new StringBuilder();
      String splitter = "";
      for (RemoteComment comment : comments) {
         sb.append(splitter);
         comment.appendFormatted(sb,dateFormatHelper);
         splitter = "\n- - - - - - - - - - - - - - - - - - - - - - - - - ";
      }
      sb.append('\n');
      return sb.toString();
   }

   /**
    * Only the body and, when it is set, the visibility go into the request object.
    */
   public JSONObject getJson() {
      JSONObject json = new JSONObject();
      json.put("body", getBody());
      if (getVisibility() != null) {
         json.put("visibility", getVisibility().getJson());
      }
      return json;
   }

   /**
    * Wraps the comment JSON under an add key, giving {"add":{"body":...}}.
    */
   public JSONObject getAddJson() {
      JSONObject json = new JSONObject();
      json.put("add", getJson());
      return json;
   }

   public RemoteUser getAuthor() {
      return author;
   }

   public void setAuthor(RemoteUser author) {
      this.author = author;
   }

   public RemoteUser getUpdateAuthor() {
      return updateAuthor;
   }

   public void setUpdateAuthor(RemoteUser updateAuthor) {
      this.updateAuthor = updateAuthor;
   }

   public String getBody() {
      return body;
   }

   public void setBody(String body) {
      this.body = body;
   }

   public String getCreated() {
      return created;
   }

   /**
    * Formats the raw created string through the helper, passing the flag true.
    */
   public String getCreated(DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
      return dateFormatHelper.getJsonDateAsString(getCreated(),true);
   }

   public void setCreated(String created) {
      this.created = created;
   }

   public String getUpdated() {
      return updated;
   }

   public String getUpdated(DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
      return dateFormatHelper.getJsonDateAsString(getUpdated(),true);
   }

   public void setUpdated(String updated) {
      this.updated = updated;
   }

   public RemoteVisibility getVisibility() {
      return visibility;
   }

   public void setVisibility(RemoteVisibility visibility) {
      this.visibility = visibility;
   }

   /**
    * Returns an empty string instead of null, so CSV cells and concatenated text get an empty
    * value.
    */
   public String getVisibilityValue() {
      return getVisibility() == null ? "" : getVisibility().getValue();
   }

   public String getVisibilityType() {
      return getVisibility() == null ? "" : getVisibility().getType();
   }
}
