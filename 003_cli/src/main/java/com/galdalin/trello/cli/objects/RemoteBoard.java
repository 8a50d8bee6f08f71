package com.galdalin.trello.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdNameDescriptionEntity;

/**
 * <p>Class for Trello Board.</p>
 *
 */
@SuppressWarnings("unused")
public class RemoteBoard extends StringIdNameDescriptionEntity {

    protected String url;
    protected String shortUrl;
    protected String organizationId;
    protected Boolean pinned;
    protected Boolean closed;
    protected Preferences preferences;

    /*
     * Public methods.
     */

    /**
     * Create a new RemoteBoard object using the specified parameters.
     *
     * @param id          The board's ID.
     * @param name        The board's name.
     * @param description The board's description.
     */
    public RemoteBoard(String id, String name, String description) {

        super(id, name, description);

    }

    /**
     * Create a new RemoteBoard from a Trello API JSONObject.
     *
     * @param json A board JSONObject.
     */
    @SuppressWarnings("unused")
    public RemoteBoard(JSONObject json) {

        // The API sends the description under "desc".
        this(JsonUtils.getString(json, "id"), JsonUtils.getString(json, "name"),
                JsonUtils.getString(json, "desc"));

        url = JsonUtils.getString(json, "url");
        shortUrl = JsonUtils.getString(json, "shortUrl");

        // The prefs value is taken as a string and parsed back into a JSONObject. When that yields
        // no object, preferences stays null and the formatted output omits the Preferences
        // section.
        JSONObject jsonObject = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(json, "prefs"));

        if (jsonObject != null) {
            preferences = new Preferences(jsonObject);
        }

    }

    /**
     * Generated header row for CSV output.
     *
     * @param csv The buffer where to add the header.
     */
    @SuppressWarnings("unused")
    public static void appendCsvHeader(StringBuilder csv) {

        // Column order and count must match appendCsv, which writes the same five fields in the
        // same order.
        csv.append("\"Id\",\"Name\",\"Description\",\"URL\",\"Short URL\"");

    }

    /**
     * Generated one row for CSV output.
     *
     * @param csv The buffer where to add the row.
     */
    public void appendCsv(StringBuilder csv) {

        CliUtils.appendDoubleQuoteStringWithComma(csv, getId());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getName());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getUrl());
        // The last field has no trailing comma, and no line break is added here, so callers end
        // the row.
        CliUtils.appendDoubleQuoteString(csv, getShortUrl());

    }

    /**
     * Append this object as formatter output.
     *
     * @param builder The string builder object to build the object string in.
     */
    @SuppressWarnings("unused")
    public void appendFormattedOutput(StringBuilder builder) {

        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Description", getDescription());
        PrettyUtils.appendLine(builder, "URL", getUrl());
        PrettyUtils.appendLine(builder, "Short URL", getShortUrl());

        if (preferences != null) {

            // A header line with an empty value. The preference lines after it are indented one
            // level to nest under it.
            PrettyUtils.appendLine(builder, "Preferences", "");
            preferences.appendFormattedOutput(builder, 1);

        }

    }

    /*
     * Getters and setters.
     */

    /**
     * @return URL string.
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url New URL string.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return Short URL string.
     */
    @SuppressWarnings("unused")
    public String getShortUrl() {
        return shortUrl;
    }

    /**
     * @param shortUrl New Short URL string.
     */
    @SuppressWarnings("unused")
    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

}
