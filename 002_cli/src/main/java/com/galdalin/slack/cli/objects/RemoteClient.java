package com.galdalin.slack.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Represents a remote client object
 */
public class RemoteClient {
    protected String version;
    protected String type;
    
    /**
     * Constructor that takes a json object
     * @param json the json
     */
    public RemoteClient(JSONObject json) {
        // No base entity here; only version and type are read from the json.
        version = JsonUtils.getString(json, "version");
        type = JsonUtils.getString(json, "type");
    }
    
    /**
     * Appends the formatted output of a remote client object to a string builder
     */
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Client version", getVersion());
        PrettyUtils.appendLine(sb, "Client type", getType());
    }
    
    /**
     * Appends the CSV headers of a remote client object to a string builder
     */
    public static void appendCsvHeader(StringBuilder sb) {
        // Two columns, in the same order that appendCsv writes them.
        sb.append("\"Client Version\",\"Client Type\"");
    }
    
    /**
     * Appends the CSV values of a remote client object to a string builder
     */
    public void appendCsv(StringBuilder sb) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getVersion());
        // The last field has no trailing comma, so the row ends cleanly.
        CliUtils.appendDoubleQuoteString(sb, getType());
    }
    
    /**
     * Appends two empty fields
     */
    public static void appendEmptyFields(StringBuilder sb) {
        // Writes two blanks to stand for a missing client, keeping later columns aligned with the
        // two-column header.
        CliUtils.appendEmptyFields(sb, 2);
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
}
