/*
 * Holds one workspace user read from JSON, with a nested RemoteUserProfile for name, real name and
 * email, and renders the user as labelled lines or as one CSV row. Both outputs write the user's
 * id, then hand off to the profile, then add time zone, role flags and the last-active time. The
 * static methods build request paths under "/user" by joining segments with slashes.
 */
package com.galdalin.slack.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdEntity;

/**
 * The user object
 */
public class RemoteUser extends StringIdEntity {
    /**
     * Always set by the constructor, but a setter may replace it with null, so every reader checks
     * it first.
     */
    protected RemoteUserProfile profile;
    /**
     * Read from "updated" and passed to the date helper as stored, without the scaling that
     * RemoteChannel applies to its created value.
     */
    protected Long updated;
    protected String timeZone;
    protected Boolean isAdmin;
    protected Boolean isOwner;
    protected Boolean isBot;
    protected Boolean isAppUser;
    protected Boolean isDeleted;
    
    /**
     * Constructor that takes a json object
     * @param json the json
     */
    public RemoteUser(JSONObject json) {
        // Only "id" goes to the superclass; the name lives in the profile and is reached through
        // getName.
        super(JsonUtils.getString(json, "id"));
        // The nested "profile" object is read as a string and parsed again with JsonUtils.getJson
        // before it reaches RemoteUserProfile.
        profile = new RemoteUserProfile(JsonUtils.getJson(JsonUtils.getString(json, "profile")));
        updated = JsonUtils.getLong(json, "updated");
        timeZone = JsonUtils.getString(json, "tz");
        isAdmin = JsonUtils.getBoolean(json, "is_admin");
        isOwner = JsonUtils.getBoolean(json, "is_owner");
        isBot = JsonUtils.getBoolean(json, "is_bot");
        isAppUser = JsonUtils.getBoolean(json, "is_app_user");
        isDeleted = JsonUtils.getBoolean(json, "deleted");
    }
    
    /**
     * Appends the formatted output of a remote user object to a string builder
     */
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        // Inherited lines come first; the profile's name, real name and email follow, and are left
        // out when there is no profile.
        super.appendFormattedOutput(sb);
        if (getProfile() != null) {
            getProfile().appendFormattedOutput(sb);
        }
        PrettyUtils.appendLine(sb, "Time zone", getTimeZone());
        PrettyUtils.appendLine(sb, "Administrator", CliUtils.getYesNo(getIsAdmin()));
        PrettyUtils.appendLine(sb, "Owner", CliUtils.getYesNo(getIsOwner()));
        PrettyUtils.appendLine(sb, "Bot", CliUtils.getYesNo(getIsBot()));
        PrettyUtils.appendLine(sb, "Deleted", CliUtils.getYesNo(getIsDeleted()));
        PrettyUtils.appendLine(sb, "Last active", getUpdated(dateFormatHelper));
    }
    
    /**
     * Appends the CSV headers of a remote user object to a string builder
     */
    public static void appendCsvHeader(StringBuilder sb) {
        // Column order here must match appendCsv: id, the three profile columns, then last active,
        // time zone and the four flags.
        sb.append("\"Id\",\"Name\",\"Real Name\",\"Email\",");
        sb.append("\"Last Active\",\"Time Zone\",\"Administrator\",\"Owner\",\"Bot\",\"Deleted\",");
    }
    
    /**
     * Appends the CSV values of a remote user object to a string builder
     */
    public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        // The profile writes its three values, each followed by a comma, so the next column
        // follows on directly.
        if (getProfile() != null) {
            getProfile().appendCsv(sb);
        } else {
            // With no profile, three empty fields fill the profile columns, so the later columns
            // keep their positions.
            RemoteUserProfile.appendEmptyFields(sb);
        }
        // Unlike RemoteFile, every value here, the last included, is followed by a comma.
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUpdated(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getTimeZone());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getIsAdmin());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getIsOwner());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getIsBot());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getIsDeleted());
    }
    
    /**
     * Appends nine empty fields
     * @param sb the string builder
     */
    public static void appendEmptyFields(StringBuilder sb) {
        // Lets a caller fill a row where no user exists, keeping the columns after it in place.
        CliUtils.appendEmptyFields(sb, 9);
    }
    
    /**
     * Gets the name from the profile, or an empty string if there is no profile
     */
    public String getName() {
        // Returns an empty string rather than null when the profile is missing, so callers can
        // print it directly.
        return getProfile() == null ? "" : getProfile().getName();
    }
    
    public String getTimeZone() {
        return timeZone;
    }
    
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
    
    public RemoteUserProfile getProfile() {
        return profile;
    }
    
    public void setProfile(RemoteUserProfile profile) {
        this.profile = profile;
    }
    
    public String getUpdated(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getLongDateAsString(getUpdated());
    }
    
    public Long getUpdated() {
        return updated;
    }
    
    public void setUpdated(Long updated) {
        this.updated = updated;
    }
    
    public Boolean getIsOwner() {
        return isOwner;
    }
    
    public void setIsOwner(Boolean isOwner) {
        this.isOwner = isOwner;
    }
    
    public Boolean getIsBot() {
        return isBot;
    }
    
    public void setIsBot(Boolean isBot) {
        this.isBot = isBot;
    }
    
    public Boolean getIsAppUser() {
        return isAppUser;
    }
    
    public void setIsAppUser(Boolean isAppUser) {
        this.isAppUser = isAppUser;
    }
    
    public Boolean getIsAdmin() {
        return isAdmin;
    }
    
    public void setIsAdmin(Boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
    
    public Boolean getIsDeleted() {
        return isDeleted;
    }
    
    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
    
    public static String getRequestBase() {
        return "/user";
    }
    
    /**
     * Worked case: "info" gives "/user/info".
     */
    public static String getRequest(String operation) {
        return getRequestBase() + '/' + operation;
    }

    /**
     * The extra segment goes after the operation: "abc" gives "/user/abc/photo".
     */
    public static String getRequestForPhoto(String operation) {
        return getRequest(operation) + "/photo";
    }

	public static String getRequestForMessage(String operation) {
		return getRequest(operation) + "/message";
	}
	
	/**
	 * get request for the message history
	 * @param userId the user id
	 * @return the request
	 */
	public static String getRequestForHistory(String userId) {
        // The user id takes the operation's place: "U1" gives "/user/U1/history/latest".
        return getRequest(userId) + "/history/latest";
    }
	
	public static String getRequestForShareLink(String operation) {
        return getRequest(operation) + "/share/link";
    }
	
	public static String getRequestForShareFile(String operation) {
        return getRequest(operation) + "/share/file";
    }
	
	/**
	 * Fixed path that does not start from getRequestBase.
	 */
	public static String getRequestForInvite() {
        return "/invite/user";
    }

}
