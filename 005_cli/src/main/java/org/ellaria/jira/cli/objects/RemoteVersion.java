/*
 * Models a project version parsed from REST JSON. It adds release and start dates, status flags
 * and project identity to the base entity, plus a client-side sequence number. getList numbers the
 * versions in the order they arrive, and a replaceable static comparator sorts them by name. The
 * CSV writers widen the output with the level argument, with the header and the row kept in the
 * same column order. getJson builds the body sent back, encoding how each date is to be treated.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

// version bean for REST clients

public class RemoteVersion extends RemoteEntity {
    /**
     * The date fields keep the raw JSON strings; they are only formatted when passed through a
     * DateFormatHelper.
     */
    protected String startDate;
    /**
     * The user-formatted dates are stored and exposed by getters, but no output or getJson in this
     * class uses them.
     */
    protected String userStartDate;
    protected String releaseDate;
    protected String userReleaseDate;
    protected Boolean archived;
    protected Boolean released;
    protected Boolean overdue;
    // sequence is client-maintained and indicates initial order, starting at 1: not part of the rest response
    protected Integer sequence;
    protected String projectKey;
    protected Long projectId;

    public RemoteVersion(Long id, String name, String description) {
        super(id, name, description);
    }

    /**
     * The project key comes from the JSON "project" key. Sequence stays null unless getList or a
     * setter assigns it.
     */
    public RemoteVersion(JSONObject jsonObject) {
        super(jsonObject);
        startDate = JsonUtils.getString(jsonObject, "startDate");
        releaseDate = JsonUtils.getString(jsonObject, "releaseDate");
        userStartDate = JsonUtils.getString(jsonObject, "userStartDate");
        userReleaseDate = JsonUtils.getString(jsonObject, "userReleaseDate");
        archived = JsonUtils.getBoolean(jsonObject, "archived");
        released = JsonUtils.getBoolean(jsonObject, "released");
        overdue = JsonUtils.getBoolean(jsonObject, "overdue");
        projectKey = JsonUtils.getString(jsonObject, "project");
        projectId = JsonUtils.getLong(jsonObject,"projectId");
    }

    /**
     * Level 1 gives five columns, level 2 adds Description, and level 3 or above adds Start Date
     * before Description.
     */
    public static void appendCsvHeader(StringBuilder sb, int level) {
        sb.append("\"Id\",\"Name\",\"Sequence\",\"Released\",\"Release Date\"");
        if (level > 2) sb.append(",\"Start Date\"");
        if (level > 1) sb.append(",\"Description\"");
    }

    /**
     * Release Date is written without a trailing comma, so each optional column writes its own
     * leading comma. Those columns follow the header's order, with Start Date first and
     * Description last.
     */
    public void appendCsv(StringBuilder sb, int level, DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, sequence);
        CliUtils.appendDoubleQuoteStringWithComma(sb, getReleased());
        CliUtils.appendDoubleQuoteString(sb, getReleaseDate(dateFormatHelper));
        if (level > 2) {
            sb.append(",");
            CliUtils.appendDoubleQuoteString(sb, getStartDate(dateFormatHelper));
        }
        if (level > 1) {
            sb.append(",");
            CliUtils.appendDoubleQuoteString(sb, getDescription());
        }
    }

    /**
     * A blank date prints as empty without calling the helper. Overdue is printed only when the
     * JSON supplied it.
     */
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        super.appendFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "Released", CliUtils.getYesNo(getReleased()));
        PrettyUtils.appendLine(sb, "Archived", CliUtils.getYesNo(getArchived()));
        if (getOverdue() != null) PrettyUtils.appendLine(sb, "Overdue", CliUtils.getYesNo(getOverdue()));
        PrettyUtils.appendLine(sb, "Release date", StringUtils.isBlank(releaseDate)?"":getReleaseDate(dateFormatHelper));
        PrettyUtils.appendLine(sb, "Start date", StringUtils.isBlank(startDate)?"":getStartDate(dateFormatHelper));
    }

    /**
     * Each date has three outcomes. A non-blank value is sent as is, an empty string sends an
     * explicit null that clears the date, and a null value leaves the key out. For example,
     * startDate " " is blank but is not "", so the key is omitted.
     */
    @Override
    public JSONObject getJson() {
        JSONObject versionJsonObject = super.getJson();

        // additional fields required as well
        versionJsonObject.put("project", getProjectKey());
        versionJsonObject.put("archived", getArchived());
        versionJsonObject.put("released", getReleased());
        versionJsonObject.put("overdue", getOverdue());

        // start date not required, but must be set to null if not present
        if (StringUtils.isNotBlank(getStartDate()))
            versionJsonObject.put("startDate", getStartDate());
        // careful: will flag empty string as null
        else if ("".equals(getStartDate()))
            versionJsonObject.put("startDate", null);

        // same thing for release date: empty string must be flagged as null to delete date
        if (StringUtils.isNotBlank(getReleaseDate()))
            versionJsonObject.put("releaseDate", getReleaseDate());
        // careful: will flag empty string as null
        else if ("".equals(getReleaseDate()))
            versionJsonObject.put("releaseDate", null);

        return versionJsonObject;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * Formats the raw start date through the helper, passing false as the second argument.
     */
    public String getStartDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getStartDate(), false);
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getUserStartDate() {
        return userStartDate;
    }

    public void setUserStartDate(String userStartDate) {
        this.userStartDate = userStartDate;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getReleaseDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getReleaseDate(), false);
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getUserReleaseDate() {
        return userReleaseDate;
    }

    public void setUserReleaseDate(String userReleaseDate) {
        this.userReleaseDate = userReleaseDate;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public Boolean getReleased() {
        return released;
    }

    public void setReleased(Boolean released) {
        this.released = released;
    }

    public Boolean getOverdue() {
        return overdue;
    }

    public void setOverdue(Boolean overdue) {
        this.overdue = overdue;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public static Comparator<RemoteVersion> getComparator() {
        return comparator;
    }

    /**
     * The comparator is a public static field, so replacing it changes sorting for every caller in
     * the process.
     */
    public static void setComparator(Comparator<RemoteVersion> comparator) {
        RemoteVersion.comparator = comparator;
    }

    /**
     * A null array gives an empty list. Only JSONObject elements are counted, so [version, "x",
     * version] gives sequences 1 and 2.
     */
    public static List<RemoteVersion> getList(JSONArray jsonArray) {
        List<RemoteVersion> list = new ArrayList<RemoteVersion>();
        int sequence = 0;
        if (jsonArray != null) for (Object o : jsonArray) {
            if (o instanceof JSONObject) {
                sequence++;
                RemoteVersion version = new RemoteVersion((JSONObject) o);
                version.setSequence(sequence);
                list.add(version);
            }
        }
        return list;
    }

    /**
     * Compares names with String.compareTo, which is case-sensitive, so "B" sorts before "a"; a
     * null name throws.
     */
    public int compareTo(RemoteVersion object) {
        return this.getName().compareTo(object.getName());
    }

    /**
     * The default comparator delegates to compareTo and so orders versions by name.
     */
    public static Comparator<RemoteVersion> comparator = new Comparator<RemoteVersion>() {
        public int compare(RemoteVersion first, RemoteVersion second) {
            return first.compareTo(second);
        }
    };

}
