/*
 * Holds one remote file read from a JSON object and renders it either as labelled lines or as one
 * CSV row. The constructor copies every field from its JSON key, and the output methods read them
 * back through the getters, so a setter call changes later output. The CSV header and appendCsv
 * must stay in step: both start with the columns of StringIdNameEntity, then add title, created,
 * user, type, pretty type, mime type, public, editable and channels in that order.
 */
package com.galdalin.slack.cli.objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdNameEntity;

/**
 * The remote file object
 */
public class RemoteFile extends StringIdNameEntity {
    /**
     * Seconds, as read from "created"; scaled to milliseconds only when formatted.
     */
    protected Long created;
    protected String title;
    protected String fileType;
    protected String prettyType;
    protected String mimeType;
    protected String userId;
    protected String username;
    protected String mode;
    protected boolean isEditable;
    protected boolean isPublic;
    /**
     * May stay null when "size" is missing, because the constructor reads it with getLongOrNull.
     */
    protected Long size;
    /**
     * Raw array of channel ids; it is joined into text only for output, by getChannelsAsString.
     */
    protected JSONArray channels;
    protected JSONArray groups;
    
    /**
     * Constructor that takes a json object
     * @param json the json
     */
    public RemoteFile(JSONObject json) {
        // The superclass reads its own fields from the same JSON before the subclass fields are
        // filled in.
        super(json);
        username = JsonUtils.getString(json, "username");
        userId = JsonUtils.getString(json, "user");
        title = JsonUtils.getString(json, "title");
        fileType = JsonUtils.getString(json, "filetype");
        prettyType = JsonUtils.getString(json, "pretty_type");
        mimeType = JsonUtils.getString(json, "mimetype");
        mode = JsonUtils.getString(json, "mode");
        // The OrNull readers keep a missing created or size as null rather than a number, which is
        // why getCreated(DateFormatHelper) checks for null.
        created = JsonUtils.getLongOrNull(json, "created");
        size = JsonUtils.getLongOrNull(json, "size");
        // These land in primitive booleans, so the output always shows a value for public and
        // editable.
        isEditable = JsonUtils.getBoolean(json, "editable");
        isPublic = JsonUtils.getBoolean(json, "is_public");
        channels = JsonUtils.getJsonArray(json, "channels");
        groups = JsonUtils.getJsonArray(json, "groups");
    }
    
    /**
     * Appends the formatted output of a remote file object to a string builder
     */
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        // The superclass lines come first, so each file's listing opens with the inherited fields
        // before its title.
        super.appendFormattedOutput(sb);
        
        PrettyUtils.appendLine(sb, "title", getTitle());
        PrettyUtils.appendLine(sb, "Created", getCreated(dateFormatHelper));
        PrettyUtils.appendLine(sb, "Type", getFileType());
        PrettyUtils.appendLine(sb, "Pretty type", getPrettyType());
        PrettyUtils.appendLine(sb, "Mime type", getMimeType());
        PrettyUtils.appendLine(sb, "User", getUserId());
        PrettyUtils.appendLine(sb, "Public", isPublic());
        PrettyUtils.appendLine(sb, "Editable", isEditable());
        PrettyUtils.appendLine(sb, "Channels", getChannelsAsString());
    }
    
    /**
     * Appends the CSV headers of a remote file object to a string builder
     */
    public static void appendCsvHeader(StringBuilder sb, int outputDateFormat) {
        // The inherited header carries no trailing comma, so the file's own header string starts
        // with one.
        StringIdNameEntity.appendCsvHeader(sb);
        sb.append(",\"Title\",\"Created\",\"User\",\"Type\",\"Pretty Type\",\"Mime Type\",\"Public\",\"Editable\",\"Channels\"");
    }
    
    /**
     * Appends the CSV values of a remote file object to a string builder
     */
    public void appendCsv(StringBuilder sb, int outputDateFormat, DateFormatHelper dateFormatHelper) {
        // The inherited values end without a separator, so the explicit comma keeps the title in
        // its own column next to the inherited ones.
        super.appendCsv(sb);
        sb.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(sb, getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getFileType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getPrettyType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getMimeType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, isPublic());
        CliUtils.appendDoubleQuoteStringWithComma(sb, isEditable());
        // The last column uses the variant without a comma, so the row ends with no trailing
        // separator.
        CliUtils.appendDoubleQuoteString(sb, getChannelsAsString());
    }
    
    public String getCreated(DateFormatHelper dateFormatHelper) {
        // created holds seconds, as for channels, and is scaled to milliseconds; it may be null.
        return dateFormatHelper.getLongDateAsString(getCreated() == null ? null : getCreated() * 1000);
    }
    
    public Long getCreated() {
        return created;
    }
    
    public void setCreated(Long created) {
        this.created = created;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getFileType() {
        return fileType;
    }
    
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    
    public String getPrettyType() {
        return prettyType;
    }
    
    public void setPrettyType(String prettyType) {
        this.prettyType = prettyType;
    }
    
    public String getMimeType() {
        return mimeType;
    }
    
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    
    public String getMode() {
        return mode;
    }
    
    public void setMode(String mode) {
        this.mode = mode;
    }
    
    public boolean isEditable() {
        return isEditable;
    }
    
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }
    
    public boolean isPublic() {
        return isPublic;
    }
    
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
    
    public Long getSize() {
        return size;
    }
    
    public void setSize(Long size) {
        this.size = size;
    }
    
    public JSONArray getChannels() {
        return channels;
    }
    
    /**
     * Joins the channel ids with commas, for example an array of C1 and C2 gives "C1,C2", which
     * becomes a single CSV value rather than two columns.
     */
    public String getChannelsAsString() {
        return JsonUtils.listToSeparatedString(getChannels(), ",");
    }
    
    public void setChannels(JSONArray channels) {
        this.channels = channels;
    }
    
    public JSONArray getGroups() {
        return groups;
    }
    
    /**
     * Gets the groups as a comma-separated list of ids
     * @return the groups as a comma-separated list of ids
     */
    public String getGroupsAsString() {
        // Uses the same joining as getChannelsAsString, but on the groups array.
        return JsonUtils.listToSeparatedString(getGroups(), ",");
    }
    
    public void setGroups(JSONArray groups) {
        this.groups = groups;
    }
}
