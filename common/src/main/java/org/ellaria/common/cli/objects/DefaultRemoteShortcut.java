/*
 * Builds a project shortcut from its JSON and writes it as labelled lines or as a CSV row.
 * IdNameEntity reads the id and name, and url, type and canHide are read here.
 */
package org.ellaria.common.cli.objects;

import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameEntity;
import org.json.simple.JSONObject;

/**
 * A shortcut link of a project: id, name, url and type.
 */
public class DefaultRemoteShortcut extends IdNameEntity {
    protected String url;
    protected String type;
    /**
     * A Boolean object rather than a boolean, so it can hold null. Neither output method writes
     * it.
     */
    protected Boolean canHide;

    public DefaultRemoteShortcut(JSONObject json) {
        super(json);
        url = JsonUtils.getString(json, "url");
        type = JsonUtils.getString(json, "type");
        canHide = JsonUtils.getBooleanOrNull(json, "canHide");
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public Boolean getCanHide() {
        return canHide;
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Url", url);
        PrettyUtils.appendLine(builder, "Type", type);
    }

    public String getFormattedOutput() {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder);
        return builder.toString();
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        super.appendCsv(builder);
        // The comma separates the parent's CSV columns from url and type, which follow in that
        // order with no trailing comma.
        builder.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(builder, url);
        CliUtils.appendDoubleQuoteString(builder, type);
    }
}
