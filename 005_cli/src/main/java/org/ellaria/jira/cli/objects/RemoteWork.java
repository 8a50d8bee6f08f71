/*
 * Wraps a single worklog entry read from a JSON object and turns it back into CSV rows, aligned
 * text or a JSON request body. The JSON constructor fills the fields, with the author, update
 * author and visibility built as nested objects. The output methods read those fields through the
 * getters, and dates go through a DateFormatHelper on the way out. Instances sort by their raw
 * start-date text, either through compareTo or through the shared static comparator.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class RemoteWork extends RemoteSimpleEntity implements Comparable<RemoteWork>
{
    /**
     * Duration text as the server supplied it. It is kept separately from the numeric seconds
     * value below, and output methods print both.
     */
    protected String timeSpent;
    protected Long timeSpentInSeconds;
    protected String comment;
    protected String startDate;
    protected String createDate;
    protected String updateDate;
    protected RemoteVisibility visibility;
    protected RemoteUser author;
    protected RemoteUser updateAuthor;

    public RemoteWork()
    {

    }

    /**
     * Nested values (author, updateAuthor, visibility) are fetched as strings and re-parsed into
     * JSONObjects before wrapping. The author is always wrapped. The update author and visibility
     * stay null when getJsonOrNull yields null for their text.
     */
    public RemoteWork(JSONObject json) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        super(JsonUtils.getLong(json, "id"));
        this.timeSpent = JsonUtils.getString(json, "timeSpent");
        this.timeSpentInSeconds = JsonUtils.getLong(json, "timeSpentSeconds");
        this.startDate = JsonUtils.getString(json, "started");
        this.createDate = JsonUtils.getString(json, "created");
        this.updateDate = JsonUtils.getString(json, "updated");
        this.author = new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "author")));

        JSONObject updateAuthorJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "updateAuthor"));
        this.updateAuthor = (updateAuthorJson == null ? null : new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "updateAuthor"))));

        this.comment = JsonUtils.getString(json, "comment");

        JSONObject visibilityJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "visibility"));
        this.visibility = (visibilityJson == null ? null : new RemoteVisibility(JsonUtils.getJson(JsonUtils.getString(json, "visibility"))));
    }

    /**
     * Ten quoted column names. Their order must match the value order in appendCsv, and the last
     * one has no trailing comma.
     */
    public static void appendCsvHeader(StringBuilder builder)
    {
        builder.append("\"Id\",\"Start\",\"Time Spent\",\"Time Spent (seconds)\",");
        builder.append("\"Author\",\"Update Author\",\"Created\",\"Updated\",\"Comment\",\"Visibility\"");
    }

    /**
     * Writes one CSV row matching appendCsvHeader. Every value except the last is followed by a
     * comma. A missing author or update author becomes an empty field, so the column count stays
     * the same.
     */
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getStartDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getTimeSpent());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getTimeSpentInSeconds());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getAuthor() == null ? "" : getAuthor().getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUpdateAuthor() == null ? "" : getUpdateAuthor().getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCreateDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUpdateDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getComment());
        // The final column uses the variant without a trailing comma, so the row ends cleanly
        // after ten fields.
        CliUtils.appendDoubleQuoteString(builder, visibility == null ? "" : visibility.getValue());
    }

    /**
     * Convenience wrapper that collects appendFormattedOutput into a fresh builder.
     */
    public String getFormattedOutput(DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder, dateFormatHelper);
        return builder.toString();
    }

    /**
     * Labelled lines in an order that differs from the CSV columns. Null users and visibility
     * print as empty strings.
     */
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Time spent", getTimeSpent());
        PrettyUtils.appendLine(builder, "Time spent (seconds)", getTimeSpentInSeconds());
        PrettyUtils.appendLine(builder, "Start date", getStartDate(dateFormatHelper));
        PrettyUtils.appendLine(builder, "Create date", getCreateDate(dateFormatHelper));
        PrettyUtils.appendLine(builder, "Update date", getUpdateDate(dateFormatHelper));
        PrettyUtils.appendLine(builder, "Comment", getComment());
        PrettyUtils.appendLine(builder, "Visibility", visibility == null ? "" : visibility.getValue());
        PrettyUtils.appendLine(builder, "Author", getAuthor() == null ? "" : getAuthor().getUserId());
        PrettyUtils.appendLine(builder, "Update author", getUpdateAuthor() == null ? "" : getUpdateAuthor().getUserId());
    }

    /**
     * Builds a request body containing only non-null fields, with id written in string form via
     * getIdString. The seconds value, create date and update date are never included. timeSpent is
     * added whenever the flag is true, even if it is null.
     */
    @SuppressWarnings("unchecked")
    public JSONObject getJson(boolean includeTimeSpent) throws CliClient.RemoteRestException
    {
        JSONObject json = new JSONObject();

        if (getId() != null)
            json.put("id", getIdString());

        if (includeTimeSpent)
            json.put("timeSpent", getTimeSpent());

        if (getStartDate() != null)
            json.put("started", getStartDate());

        if (getAuthor() != null)
            json.put("author", author.getJson());

        if (getUpdateAuthor() != null)
            json.put("updateAuthor", updateAuthor.getJson());

        if (getComment() != null)
            json.put("comment", getComment());

        if (getVisibility() != null)
            json.put("visibility", visibility.getJson());

        return (json);
    }

    public String getTimeSpent()
    {
        return (timeSpent);
    }

    public void setTimeSpent(String timeSpent)
    {
        this.timeSpent = timeSpent;
    }

    public Long getTimeSpentInSeconds()
    {
        return (timeSpentInSeconds);
    }

    public void setTimeSpentInSeconds(Long timeSpentInSeconds)
    {
        this.timeSpentInSeconds = timeSpentInSeconds;
    }

    public String getStartDate()
    {
        return (startDate);
    }

    /**
     * Runs the raw JSON start date through the helper for display. The create and update date
     * variants below work the same way.
     */
    public String getStartDate(DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        return (dateFormatHelper.getJsonDateAsString(getStartDate(), true));
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    /**
     * A null input clears the start date. Otherwise the helper converts the input using the given
     * timestamp pattern, and a conversion failure surfaces as ClientException.
     */
    public void setStartDate(String date, DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        this.startDate = (date == null ? null : dateFormatHelper.convertDateStringWithException(date, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
    }

    public String getCreateDate()
    {
        return (createDate);
    }

    public String getCreateDate(DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        return (dateFormatHelper.getJsonDateAsString(getCreateDate(), true));
    }

    public void setCreateDate(String createDate)
    {
        this.createDate = createDate;
    }

    public String getUpdateDate()
    {
        return (updateDate);
    }

    public String getUpdateDate(DateFormatHelper dateFormatHelper) throws CliClient.ClientException
    {
        return (dateFormatHelper.getJsonDateAsString(getUpdateDate(), true));
    }

    public void setUpdateDate(String updateDate)
    {
        this.updateDate = updateDate;
    }

    public String getComment()
    {
        return (comment);
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public RemoteVisibility getVisibility()
    {
        return (visibility);
    }

    public void setVisibility(RemoteVisibility visibility)
    {
        this.visibility = visibility;
    }

    public RemoteUser getAuthor()
    {
        return (author);
    }

    public void setAuthor(RemoteUser author)
    {
        this.author = author;
    }

    public RemoteUser getUpdateAuthor()
    {
        return (updateAuthor);
    }

    public void setUpdateAuthor(RemoteUser updateAuthor)
    {
        this.updateAuthor = updateAuthor;
    }

    /**
     * Ordering compares the start date strings character by character, so the sort follows the
     * text as stored rather than parsed dates. Both objects need a non-null start date.
     */
    @Override
    public int compareTo(RemoteWork object)
    {
        return (this.getStartDate().compareTo(object.getStartDate()));
    }

    /**
     * Shared Comparator instance that simply delegates to compareTo, for APIs that need a
     * Comparator object.
     */
    public static Comparator<RemoteWork> comparator = new Comparator<RemoteWork>()
    {
        @Override
        public int compare(RemoteWork object1, RemoteWork object2)
        {
            return (object1.compareTo(object2));
        }
    };
}
