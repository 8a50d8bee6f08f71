/*
 * Turns a cloud user's nested attribute JSON into four security fields and writes them as four
 * quoted CSV columns. The constructor fills the fields. getCsvHeader gives the column titles,
 * addCsvPartial writes this user's values in the same order, and addCsvPartialEmpty writes four
 * blank columns instead.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * <p/>
 * Jira entity for cloud user
 */
public class UserCloud {

    /**
     * These defaults remain whenever an attribute is absent.
     */
    protected long lastAuthenticated = 0L;
    protected long passwordLastChanged = 0L;
    protected int invalidPasswordAttempts = 0;
    protected boolean requiresPasswordChange = false;


    /*
     * Construct from JSON representation
     *
     * @param json JSON entity
     */
    public UserCloud(JSONObject json) {
        // The attributes arrive as JSON text inside string fields, so they are decoded twice:
        // first the outer "attributes" object, then its inner "attributes" array.
        JSONObject jsonAttributes = JsonUtils.getJson(JsonUtils.getString(json, "attributes"));
        JSONArray attributeList = JsonUtils.getJsonArray(JsonUtils.getString(jsonAttributes, "attributes"));
        // find the attributes
        for (Object object : attributeList) {
            String name = JsonUtils.getString((JSONObject) object, "name");
            JSONArray valueArray = JsonUtils.getJsonArray(JsonUtils.getString((JSONObject) object, "values"));
            // Only the first entry of "values" is used, so each attribute needs at least one
            // value.
            String value = (String) valueArray.get(0);
            // The current field value is passed as the fallback, so unparseable text leaves the
            // default in place; unknown names are ignored.
            if (name.equals("lastAuthenticated")) lastAuthenticated = CliUtils.getLong(value, lastAuthenticated);
            else if (name.equals("passwordLastChanged")) passwordLastChanged = CliUtils.getLong(value, passwordLastChanged);
            else if (name.equals("invalidPasswordAttempts")) invalidPasswordAttempts = CliUtils.getInteger(value, invalidPasswordAttempts);
            else if (name.equals("requiresPasswordChange")) requiresPasswordChange = value.equals("true");
        }
    }


    /*
     * Get a representation of this class as a CSV header record
     *
     * @return CSV header line
     */
    public static String getCsvHeader() {
        StringBuilder result = new StringBuilder();
        result.append("\"Last Authenticated\",");
        result.append("\"Last Password Change\",");
        result.append("\"Invalid Password Attempts\",");
        // The column order and count here must match addCsvPartial and the four fields in
        // addCsvPartialEmpty.
        result.append("\"Password Change Required\"");
        return result.toString();
    }


    /*
     * Add a partial CSV line
     *
     * @param builder   current builder with line
     */
    public void addCsvPartial(StringBuilder builder, String dateFormatString) throws CliClient.ClientException {
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getCalendarAsString(CliUtils.getCalendar(lastAuthenticated), dateFormatString));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getCalendarAsString(CliUtils.getCalendar(passwordLastChanged), dateFormatString));
        CliUtils.appendDoubleQuoteStringWithComma(builder, Integer.toString(invalidPasswordAttempts));
        // The last column has no trailing comma.
        CliUtils.appendDoubleQuoteString(builder, requiresPasswordChange);
    }


    /*
     * Add a partial null CSV line
     */
    public static void addCsvPartialEmpty(StringBuilder builder) throws CliClient.ClientException {
        // Four blank fields keep later columns aligned with the header when there is no user data.
        CliUtils.appendEmptyFields(builder, 4);
    }

}
