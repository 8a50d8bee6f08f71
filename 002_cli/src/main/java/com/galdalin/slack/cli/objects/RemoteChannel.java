package com.galdalin.slack.cli.objects;

import com.galdalin.slack.cli.entities.ValueEntity;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdNameEntity;

/**
 * The remote channel object
 */
public class RemoteChannel extends StringIdNameEntity {
    /**
     * Topic and purpose are always set by the constructor, but the setters accept null, which the
     * output methods allow for.
     */
    protected ValueEntity topic;
    protected ValueEntity purpose;
    protected Long created;
    /**
     * Not read from the json; it stays null until setCreator is called.
     */
    protected RemoteUserProfile creator;
    protected Boolean isArchived;
    protected ACCESS access;
    
    /**
     * The channel access type can be public or private
     */
    public enum ACCESS {
        PUBLIC,
        PRIVATE;
        
        /**
         * Concatenation goes through toString, so this yields "public, private".
         */
        public static String getListOfValues() {
            return PUBLIC + ", " + PRIVATE;
        }
        
        /**
         * Case-insensitive lookup: "Private" and "PRIVATE" both give PRIVATE. An unknown name or a
         * null argument throws inside the try and comes back as null, so callers must check for
         * null.
         */
        public static ACCESS toAccess(String accessName) {
            try {
                return Enum.valueOf(ACCESS.class, accessName.toUpperCase());
            } catch (Exception e) {
                return null;
            }
        }
        
        /**
         * Lowercase output is what toAccess reads back, so printed values round-trip.
         */
        public String toString() {
            return name().toLowerCase();
        }
        
        /**
         * Matches the constructor, which falls back to PUBLIC whenever is_private is false.
         */
        public static ACCESS getDefault() {
            return PUBLIC;
        }
    }
    
    /**
     * Constructor that takes a json object
     * @param json the json
     */
    public RemoteChannel(JSONObject json) {
        super(json);
        // The nested object is fetched as text and parsed again, so ValueEntity receives a
        // JSONObject.
        purpose = new ValueEntity("Purpose", JsonUtils.getJson(JsonUtils.getString(json, "purpose")));
        topic = new ValueEntity("Topic", JsonUtils.getJson(JsonUtils.getString(json, "topic")));
        created = JsonUtils.getLong(json, "created");
        // Only a true is_private gives PRIVATE; everything else is PUBLIC.
        access = JsonUtils.getBoolean(json, "is_private") ? ACCESS.PRIVATE : ACCESS.PUBLIC;
        isArchived = JsonUtils.getBoolean(json, "is_archived");
    }
    
    /**
     * Appends the formatted output of a remote channel object to a string builder
     */
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Purpose", getPurpose() == null ? "" : getPurpose().getValue());
        PrettyUtils.appendLine(sb, "Topic", getTopic() == null ? "" : getTopic().getValue());
        PrettyUtils.appendLine(sb, "Access", getAccess());
        PrettyUtils.appendLine(sb, "Archived", CliUtils.getYesNo(isArchived()));
        PrettyUtils.appendLine(sb, "Created", getCreated(dateFormatHelper));
    }
    
    /**
     * Appends the CSV headers of a remote channel object to a string builder
     */
    public static void appendCsvHeader(StringBuilder sb, int outputDateFormat) {
        // Column order must stay in step with appendCsv; outputDateFormat does not affect the
        // header.
        sb.append("\"Id\",\"Name\",\"Purpose\",\"Topic\",\"Access\",\"Archived\",\"Created\"");
    }
    
    /**
     * Appends the CSV values of a remote channel object to a string builder
     */
    public void appendCsv(StringBuilder sb, int outputDateFormat, DateFormatHelper dateFormatHelper) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getPurpose() == null ? "" : getPurpose().getValue());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getTopic() == null ? "" : getTopic().getValue());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getAccess());
        CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(isArchived()));
        // The last field is written without a comma so the row has no trailing separator.
        CliUtils.appendDoubleQuoteString(sb, getCreated(dateFormatHelper));
    }
    
    /**
     * Gets the message segment formatted as &lt;name (id)&gt;
     * @return the message segment formatted as &lt;name (id)&gt;
     */
    public String getMessageSegment() {
        return getName() + " (" + getId() + ")";
    }
    
    public ValueEntity getTopic() {
        return topic;
    }
    
    public void setTopic(ValueEntity topic) {
        this.topic = topic;
    }
    
    public ValueEntity getPurpose() {
        return purpose;
    }
    
    public void setPurpose(ValueEntity purpose) {
        this.purpose = purpose;
    }
    
    public String getCreated(DateFormatHelper dateFormatHelper) {
        // created holds seconds and is scaled to milliseconds, e.g. 1500000000 becomes
        // 1500000000000. A null created cannot be unboxed, so this needs a created value.
        return dateFormatHelper.getLongDateAsString(getCreated() * 1000);
    }
    
    public Long getCreated() {
        return created;
    }
    
    public void setCreated(Long created) {
        this.created = created;
    }
    
    public RemoteUserProfile getCreator() {
        return creator;
    }
    
    public void setCreator(RemoteUserProfile creator) {
        this.creator = creator;
    }
    
    public ACCESS getAccess() {
        return access;
    }
    
    public void setAccess(ACCESS access) {
        this.access = access;
    }
    
    public Boolean isArchived() {
        return isArchived;
    }
    
    public void setIsArchived(Boolean isArchived) {
        this.isArchived = isArchived;
    }
    
    public static String getRequestBase() {
        return "/conversations";
    }
    
    /**
     * Gets the remote request for an operation by id (with "?channel={id}")
     * @param operation the operation
     * @return the remote request for an operation by id (with "?channel={id}")
     */
    public String getRequestWithId(String operation) {
        // For example operation "info" on channel id "C1" gives "/conversations.info?channel=C1".
        return getRequest(operation) + "?channel=" + getId();
    }
    
    /**
     * Gets the remote request for an operation (with "." separator)
     * @param operation the operation
     * @return the remote request for an operation (with "."  separator)
     */
    public static String getRequest(String operation) {
        // For example "history" gives "/conversations.history".
        return getRequestBase() + '.' + operation;
    }
    
    public static String getRequestMessageBase() {
        return "/chat";
    }
    
    /**
     * Gets the remote request for an operation (with "." separator)
     * @param operation the operation
     * @return the remote request for an operation (with "."  separator)
     */
    public static String getRequestMessage(String operation) {
        // Same dotted form under "/chat", e.g. "update" gives "/chat.update".
        return getRequestMessageBase() + '.' + operation;
    }
    
    public static String getRequestForInvite(String operation, String channelIds) {
        // channelIds is inserted as given after "/invite/".
        return getRequest(operation) + "/invite/" + channelIds;
    }
    
    public static String getRequestForMembers(String operation) {
        return getRequest(operation) + "/member";
    }
    
    /**
     * get request for the channel history
     * @param channelId the channel id
     * @return the request
     */
    public static String getRequestForHistory(String channelId) {
        return getRequest("history") + "?channel=" + channelId;
    }
}
