/*
 * Wraps one channel message built from its JSON and the id of the channel it came from, and
 * renders it as labelled lines or as one CSV row whose columns follow appendCsvHeader. The
 * message's "ts" value does double duty: its text becomes the id, and read as a number it gives
 * the created time in milliseconds.
 */
package com.galdalin.slack.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdEntity;

/**
 * The message object
 */
public class RemoteMessage extends StringIdEntity {
    /**
     * The message JSON is not searched for a channel id; the caller supplies it to the
     * constructor.
     */
    protected String channelId;
    /**
     * Milliseconds, unlike RemoteFile and RemoteChannel, which keep seconds and scale on output;
     * stays null when "ts" yields no number.
     */
    protected Long created;
    protected String message;
    protected String type;
    protected String subtype;
    protected String username;
    protected String userId;
    
    /**
     * Constructor that takes a json object
     * @param channelId the channel id
     * @param json the json
     */
    public RemoteMessage(String channelId, JSONObject json) {
        // The raw "ts" text is the id, so the id keeps every fractional digit that created drops.
        super(JsonUtils.getString(json, "ts"));
        this.channelId = channelId;
        message = JsonUtils.getString(json, "text");
        type = JsonUtils.getString(json, "type");
        subtype = JsonUtils.getString(json, "subtype");
        username = JsonUtils.getString(json, "username");
        userId = JsonUtils.getString(json, "user");
        // Worked case: a "ts" of 1512085950.000216 times 1000 is 1512085950000.216, and longValue
        // truncates it to 1512085950000 milliseconds.
        Double timestamp = JsonUtils.getDoubleOrNull(json, "ts");
        if (timestamp != null) {
            // Without the null check, a message lacking "ts" would throw on the multiplication; it
            // keeps created null instead.
            created = new Double(timestamp * 1000).longValue();
        }
    }
    
    /**
     * Appends the formatted output of a remote message object to a string builder
     */
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        PrettyUtils.appendLine(sb, "Channel id", getChannelId());
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Created", getCreated(dateFormatHelper));
        PrettyUtils.appendLine(sb, "Type", getType());
        PrettyUtils.appendLine(sb, "Sub type", getSubtype());
        PrettyUtils.appendLine(sb, "User", getUserId());
        PrettyUtils.appendLine(sb, "Message", getMessage());
    }
    
    /**
     * Appends the CSV headers of a remote message object to a string builder
     */
    public static void appendCsvHeader(StringBuilder sb, int outputDateFormat) {
        sb.append("\"Channel Id\",\"Id\",\"Created\",\"Type\",\"Sub Type\",\"User\",\"Message\"");
    }
    
    /**
     * Appends the CSV values of a remote message object to a string builder
     */
    public void appendCsv(StringBuilder sb, int outputDateFormat, DateFormatHelper dateFormatHelper) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getChannelId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getSubtype());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUserId());
        // The final column is written without a comma, so the row closes cleanly.
        CliUtils.appendDoubleQuoteString(sb, getMessage());
    }
    
    public String getChannelId() {
        return channelId;
    }
    
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
    
    /**
     * No scaling here, because the constructor already converted created to milliseconds.
     */
    public String getCreated(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getLongDateAsString(getCreated());
    }
    
    public Long getCreated() {
        return created;
    }
    
    public void setCreated(Long created) {
        this.created = created;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String getSubtype() {
        return subtype;
    }
    
    public void setSubtype(String subtype) {
        this.subtype = subtype;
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
}
