package org.ellaria.jira.cli.objects;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Issue comment built from REST JSON or filled through setters. getJson and getAddJson produce the
 * request bodies.
 */
public class RemoteCommentRest extends RemoteSimpleEntity {

    protected RemoteUserRest author;
    protected RemoteUserRest updateAuthor;
    protected String created;
    protected String updated;
    protected RemoteVisibility visibility;
    protected String body;

    /**
     * Simple constructor.
     */
    public RemoteCommentRest() {
    }

    /**
     * Constructor which uses the JSON object to create everything.
     *
     * @param rest object to use
     * @throws AbstractRemoteClient.RemoteRestException on any JSON exception
     */
    public RemoteCommentRest(final JSONObject rest) throws AbstractRemoteClient.RemoteRestException {

        super(rest);
        // author and updateAuthor are nested objects, read as text and parsed again into JSON.
        author = new RemoteUserRest(CliUtils.getJson(CliUtils.getString(rest, "author")));
        updateAuthor = new RemoteUserRest(CliUtils.getJson(CliUtils.getString(rest, "updateAuthor")));
        body = CliUtils.getString(rest, "body");

        // An unedited comment has the same created and updated date, so the update fields are cleared
        created = CliUtils.getString(rest, "created");
        updated = CliUtils.getString(rest, "updated");
        // created must be present here or equals throws. After this, a null updateAuthor marks an
        // unedited comment, which appendCsv and appendFormatted check for.
        if (created.equals(updated)) {
            updateAuthor = null;
            updated = null;
        }
        // Visibility is always built in this constructor, even when the JSON has none, because the
        // output methods call it without a null check.
        visibility = new RemoteVisibility(CliUtils.getJson(CliUtils.getString(rest, "visibility")));

    }

    /**
     * Appends the header row in CSV format.
     *
     * @param sb           the string builder to use
     * @param outputFormat the number of additional columns
     */
    public static void appendCsvHeader(final StringBuilder sb, int outputFormat) {
        // An outputFormat above 1 adds an Issue header column. appendCsv does not write the issue,
        // so the caller must write it before each row.
        if (outputFormat > 1) {
            sb.append("\"Issue\",");
        }
        sb.append("\"Id\",\"Author\",\"Created\",\"Update author\",\"Updated\",\"Visibility\",\"Comment\"");
    }

    /**
     * Appends the string to the builder in CSV format.
     *
     * @param sb         the string builder being used
     * @param commaCount the output format
     * @param dateParse  the date format in JIRA
     * @throws CliClient.ClientException a client exception
     */
    public void appendCsv(final StringBuilder sb, final int commaCount, final String dateParse) throws CliClient.ClientException {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getAuthor().getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(dateParse));
        // Unedited comments have no update author, so this column is empty for them.
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUpdateAuthor() == null ? "" : getUpdateAuthor().getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getUpdated(dateParse));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getVisibility().getValue());
        CliUtils.appendDoubleQuoteString(sb, getBody());
    }

    /**
     * Appends the formatted comment to the builder in a pretty output format.
     *
     * @param sb        the string builder being used
     * @param dateParse the date format in JIRA
     * @throws CliClient.ClientException a client exception
     */
    public void appendFormatted(final StringBuilder sb, final String dateParse) throws CliClient.ClientException {
        sb.append('\n').append(getAuthor().getUserId()).append(" added a comment on ").append(getCreated(dateParse));
        // The edited note appears only when the updated date or the update author differs from the
        // original. The constructor clears both for unedited comments.
        if ((getUpdated() != null && !getUpdated().equals(getCreated()))
                || (getUpdateAuthor() != null && !getUpdateAuthor().equals(getAuthor()))) {
            sb.append(" - edited by ").append(getUpdateAuthor().getUserId()).append(" on ").append(getUpdated(dateParse));
        }
        // Role and group visibility print the same way. Any other type adds nothing.
        if (getVisibility().getType().equals("role")) {
            sb.append(" - visible to " + getVisibility().getValue());
        } else if (getVisibility().getType().equals("group")) {
            sb.append(" - visible to " + getVisibility().getValue());
        }
        sb.append('\n' + getBody());
    }


    /* Helper methods */

    /**
     * Returns the entire list of comments in a well formatted string.
     *
     * @param comments  the list of comments
     * @param dateParse the date format in JIRA
     * @return the complete list formatted for output
     */
    public static String getFormattedComments(List<RemoteCommentRest> comments, final String dateParse)
            throws CliClient.ClientException {

        StringBuilder sb = new StringBuilder();
        String sep = "";
        // The separator is placed before every comment except the first. An empty list yields just
        // "\n".
        for (RemoteCommentRest comment : comments) {
            sb.append(sep);
            comment.appendFormatted(sb, dateParse);
            sep = "\n- - - - - - - - - - - - - - - - - - - - - - - - - ";
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Only body and visibility go into the request. Visibility is left out when null, as with the
     * no-argument constructor.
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
     * Wraps the comment as {"add": {...}}, for example {"add":{"body":"text"}}.
     */
    public JSONObject getAddJson() {
        JSONObject json = new JSONObject();
        json.put("add", getJson());
        return json;
    }

    /* Traditional getters and setters */

    /**
     * Returns the field author.
     *
     * @return the field author.
     */
    public RemoteUserRest getAuthor() {
        return author;
    }

    /**
     * Sets the author.
     *
     * @param author the new author
     */
    public void setAuthor(final RemoteUserRest author) {
        this.author = author;
    }

    /**
     * Returns the field updateAuthor.
     *
     * @return the field updateAuthor.
     */
    public RemoteUserRest getUpdateAuthor() {
        return updateAuthor;
    }

    /**
     * Sets the updateAuthor.
     *
     * @param updateAuthor the new updateAuthor
     */
    public void setUpdateAuthor(final RemoteUserRest updateAuthor) {
        this.updateAuthor = updateAuthor;
    }

    /**
     * Returns the field body.
     *
     * @return the field body.
     */
    public String getBody() {
        return body;
    }

    /**
     * Sets the body.
     *
     * @param body the new body
     */
    public void setBody(final String body) {
        this.body = body;
    }

    /**
     * Returns the field created in the JSON format for rest.
     *
     * @return the field created.
     */
    public String getCreated() {
        return created;
    }

    /**
     * Returns the date as a parsable and readable string value in CSV format.
     *
     * @return the field created.
     */
    public String getCreated(final String dateParse) throws CliClient.ClientException {
        // Converts the stored JSON date text using dateParse.
        return CliUtils.getJsonDateAsString(getCreated(), dateParse);
    }

    /**
     * Sets the created.
     *
     * @param created the new created
     */
    public void setCreated(final String created) {
        this.created = created;
    }

    /**
     * Returns the field updated in the JSON format.
     *
     * @return the field updated.
     */
    public String getUpdated() {
        return updated;
    }

    /**
     * Returns the date as a parsable and readable string value in CSV format.
     *
     * @param dateParse the date format in JIRA
     * @return the field updated.
     */
    public String getUpdated(final String dateParse) throws CliClient.ClientException {
        return CliUtils.getJsonDateAsString(getUpdated(), dateParse);
    }

    /**
     * Sets the updated.
     *
     * @param updated the new updated
     */
    public void setUpdated(final String updated) {
        this.updated = updated;
    }

    /**
     * Returns the field visibility.
     *
     * @return the field visibility.
     */
    public RemoteVisibility getVisibility() {
        return visibility;
    }

    /**
     * Sets the visibility.
     *
     * @param visibility the new visibility
     */
    public void setVisibility(final RemoteVisibility visibility) {
        this.visibility = visibility;
    }
}
