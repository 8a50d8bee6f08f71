/*
 * Value object for one application link, built either from its fields or from a JSON entry of the
 * links list. It is written as labelled lines or as a CSV row whose columns match appendCsvHeader.
 */
package org.ellaria.common.cli.objects;

import java.util.List;

import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.json.simple.JSONObject;

/**
 * A link from this server to another application: its id, name, url and type (jira,
 * confluence...).
 */
public class RemoteApplicationLink {
    protected String id;
    protected String name;
    protected String url;
    protected String type;

    public RemoteApplicationLink(String id, String name, String url, String type) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.type = type;
    }

    /**
     * List entries give the url under rpcUrl and the type under typeId, whereas getManifest reads
     * a url key.
     */
    public RemoteApplicationLink(JSONObject json) {
        this(JsonUtils.getString(json, "id"), JsonUtils.getString(json, "name"), JsonUtils.getString(json, "rpcUrl"),
                JsonUtils.getString(json, "typeId"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    /** The application type remote links name, like com.atlassian.jira. */
    public String getQualifiedType() {
        // Plain concatenation: the type is neither checked nor changed.
        return "com.atlassian." + type;
    }

    /** The link whose url is the server's url; null when there is none. */
    public static RemoteApplicationLink findByUrl(String serverUrl, List<RemoteApplicationLink> list) {
        for (RemoteApplicationLink link : list) {
            // Trailing slashes are stripped from both sides and case is ignored, so a url ending
            // in a slash matches the same url without it. The first match in list order wins.
            if (link.getUrl().replaceAll("/+$", "").equalsIgnoreCase(serverUrl.replaceAll("/+$", ""))) {
                return link;
            }
        }
        return null;
    }

    public static void appendCsvHeader(StringBuilder builder) {
        // Same four columns in the same order as appendCsv, which ends its last field without a
        // comma.
        builder.append("\"Id\",\"Name\",\"Url\",\"Type\"");
    }

    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, id);
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, url);
        CliUtils.appendDoubleQuoteString(builder, type);
    }

    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Id", id);
        PrettyUtils.appendLine(builder, "Name", name);
        PrettyUtils.appendLine(builder, "Url", url);
        PrettyUtils.appendLine(builder, "Type", type);
    }
}
