package org.ellaria.jira.cli.objects;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.IdNameEntity;

/**
 * A remote link of an issue: its name (the title), url, link description (relationship),
 * global id and the type of the application it points to.
 */
public class RemoteLink extends IdNameEntity {

    protected final String issue;
    protected String globalId;
    protected String url;
    protected String link;
    protected String applicationType;
    protected Map<String, String> information;

    public RemoteLink(String issue, JSONObject json) {
        super(JsonUtils.getLongOrNull(json, "id"), JsonUtils.getString(JsonUtils.getJson(json, "object"), "title"));
        this.issue = issue;
        globalId = JsonUtils.getString(json, "globalId");
        url = JsonUtils.getString(JsonUtils.getJson(json, "object"), "url");
        link = JsonUtils.getString(json, "relationship");
        applicationType = JsonUtils.getString(JsonUtils.getJson(json, "application"), "type");
    }

    public static String getRequest(String issue) {
        return "/issue/" + issue + "/remotelink";
    }

    /** The link whose id, global id or name is the value; null when none. */
    public static RemoteLink find(String value, List<RemoteLink> list) {
        for (RemoteLink entry : list) {
            if (value.equals(entry.getIdString()) || value.equals(entry.getGlobalId()) || value.equals(entry.getName())) {
                return entry;
            }
        }
        return null;
    }

    public static void appendCsvHeader(StringBuilder builder, int outputFormat) {
        builder.append("\"Issue\",\"Id\",\"Name\",\"Url\",\"Link\",\"Global Id\",\"Application Type\"");
        if (outputFormat == 999) {
            builder.append(",\"Information\"");
        }
    }

    public void appendCsv(StringBuilder builder, int outputFormat) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, issue);
        CliUtils.appendDoubleQuoteStringWithComma(builder, id);
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, url);
        CliUtils.appendDoubleQuoteStringWithComma(builder, link);
        CliUtils.appendDoubleQuoteStringWithComma(builder, globalId);
        CliUtils.appendDoubleQuoteString(builder, applicationType);
        if (outputFormat == 999) {
            builder.append(',');
            CliUtils.appendDoubleQuoteString(builder, getInformationAsString());
        }
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getUrl() {
        return url;
    }

    /** The link description (relationship). */
    public String getLink() {
        return link;
    }

    public String getApplicationType() {
        return applicationType;
    }

    /** What the linked application tells of the target, like a page's title and space. */
    public void setInformation(Map<String, String> information) {
        this.information = information;
    }

    /** The information as name: value pairs separated by commas; "" when there is none. */
    public String getInformationAsString() {
        StringBuilder builder = new StringBuilder();
        if (information != null) {
            for (Map.Entry<String, String> entry : information.entrySet()) {
                builder.append(builder.length() == 0 ? "" : ", ").append(entry.getKey()).append(": ").append(entry.getValue());
            }
        }
        return builder.toString();
    }
}
