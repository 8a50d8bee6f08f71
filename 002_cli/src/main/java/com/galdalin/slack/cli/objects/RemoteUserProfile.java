/*
 * Holds a user's display name, real name, email and team id, as read from a profile JSON object.
 * It prints the first three as lines or CSV columns, and offers a short one-line form for
 * embedding under a prefix.
 */
package com.galdalin.slack.cli.objects;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.NameEntity;

/**
 * The remote user profile object
 */
public class RemoteUserProfile extends NameEntity {
    protected String realName;
    protected String email;
    protected String teamId;
    
    /**
     * Constructor that takes a json object
     * @param json the json
     */
    public RemoteUserProfile(JSONObject json) {
        // The display name becomes the inherited name that getName returns.
        super(JsonUtils.getString(json, "display_name"));
        realName = JsonUtils.getString(json, "real_name");
        email = JsonUtils.getString(json, "email");
        teamId = JsonUtils.getString(json, "team");
    }
    
    /**
     * The team id is read but printed by neither this method nor appendCsv.
     */
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Real name", getRealName());
        PrettyUtils.appendLine(sb, "Email", getEmail());
    }
    
    public void appendFormattedOutput(StringBuilder sb, String prefix) {
        // A null, empty or whitespace prefix counts as blank and falls back to the three-line
        // form.
        if (StringUtils.isBlank(prefix)) {
            appendFormattedOutput(sb);
        } else {
            // Worked case: the prefix "Creator" prints a single line labelled "Creator name".
            PrettyUtils.appendLine(sb, prefix + " name", getName());
        }
    }
    
    /**
     * Appends the CSV headers of a remote user profile object to a string builder
     */
    public static void appendCsvHeader(StringBuilder sb) {
        sb.append("\"Name\",\"Real Name\",\"Email\"");
    }
    
    /**
     * Appends the CSV values of a remote user profile object to a string builder
     */
    public void appendCsv(StringBuilder sb) {
        // Every value, email included, is followed by a comma, so a caller like RemoteUser can
        // append its next column directly.
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getRealName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getEmail());
    }
    
    /**
     * Appends three empty fields
     */
    public static void appendEmptyFields(StringBuilder sb) {
        // Matches the three columns of appendCsv, for rows that lack a profile.
        CliUtils.appendEmptyFields(sb, 3);
    }
    
    public String getRealName() {
        return realName;
    }
    
    public void setRealName(String realName) {
        this.realName = realName;
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getTeamId() {
        return teamId;
    }
    
    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }
    
    public static String getRequestBase() {
        return "/user";
    }
    
    /**
     * Builds the same paths as RemoteUser.getRequest: "info" gives "/user/info".
     */
    public static String getRequest(String operation) {
        return getRequestBase() + '/' + operation;
    }
}
