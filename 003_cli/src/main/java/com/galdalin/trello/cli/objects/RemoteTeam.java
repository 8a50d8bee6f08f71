package com.galdalin.trello.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdNameDescriptionEntity;

/**
 * RemoteTeam
 *
 */
@SuppressWarnings("unused")
public class RemoteTeam extends StringIdNameDescriptionEntity {

    protected String displayName;
    protected String url;
    protected Preferences preferences;

    /*
     * Public methods.
     */

    /**
     * Create a new RemoteTeam object using the specified parameters.
     *
     * @param id The team ID.
     * @param name The team name.
     * @param description The team description.
     */
    public RemoteTeam(String id, String name, String description) {

        super(id, name, description);

    }

    /**
     * Create a new RemoteTeam object from a Trello JSONObject.
     *
     * @param json A team JSONObject.
     */
    @SuppressWarnings("unused")
    public RemoteTeam(JSONObject json) {

        this(JsonUtils.getString(json, "id"),
                JsonUtils.getString(json, "name"),
                JsonUtils.getString(json, "desc"));

        displayName = JsonUtils.getString(json, "displayName");
        // The team URL comes from the "website" key, not from "url" as for boards.
        url = JsonUtils.getString(json, "website");

        // The prefs value is parsed from its string form. When no object results, preferences
        // stays null.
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
    public static void appendCsvHeader(StringBuilder csv) {

        // Six columns that must stay in the order appendCsv writes them.
        csv.append("\"Id\",\"Name\",\"Display Name\",\"Description\",\"Visibility\",\"URL\"");

    }

    /**
     * Generated one row for CSV output.
     *
     * @param csv The buffer where to add the row.
     */
    public void appendCsv(StringBuilder csv) {

        CliUtils.appendDoubleQuoteStringWithComma(csv, getId());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getName());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getDisplayName());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getDescription());
        // Without preferences the Visibility cell is an empty string. With preferences but no
        // recognised level, the value passed is null.
        CliUtils.appendDoubleQuoteStringWithComma(csv, preferences == null ? "" : preferences.getVisibilityAsExternalString());
        CliUtils.appendDoubleQuoteString(csv, getUrl());

    }

    /**
     * Append this object as formatter output.
     *
     * @param builder The string builder object to build the object string in.
     */
    public void appendFormattedOutput(StringBuilder builder) {

        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Display name", getDisplayName());
        PrettyUtils.appendLine(builder, "Description", getDescription());

        // Visibility is left out entirely, rather than printed empty, when there are no
        // preferences.
        if (preferences != null) {

            PrettyUtils.appendLine(builder, "Visibility", preferences.getVisibilityAsExternalString());

        }

        PrettyUtils.appendLine(builder, "URL", getUrl());

    }

    /*
     * Getters and setters.
     */

    /**
     * @return Display name string.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName New display name string.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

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

}
