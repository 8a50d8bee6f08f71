/*
 * Extends the shared shortcut model with a DVCS repository's icon, DVCS type and pending-approval
 * flag read from JSON. It also carries a project key that the caller supplies, because the JSON
 * does not include it. The project is placed first in both the formatted output and the CSV row,
 * ahead of the fields the parent class writes.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.cli.objects.DefaultRemoteShortcut;

// RestClient version of the ShortcutBean
// Shortcut bean for shortcut configuration of dvcs repositories for an associated project

public class RemoteShortcut extends DefaultRemoteShortcut {
    protected String icon;
    protected String dvcsType;
    protected Boolean isPendingApproval;

    // not part of returned json
    protected String project;

    /**
     * The parent constructor parses the common shortcut fields first. The fields specific to this
     * class are then read from the same JSON, and the project comes from the caller.
     */
    public RemoteShortcut(String project, JSONObject jsonObject) {
        super(jsonObject);
        this.project = project;
        icon = JsonUtils.getString(jsonObject, "icon");
        dvcsType = JsonUtils.getString(jsonObject, "dvcsType");
        isPendingApproval = JsonUtils.getBoolean(jsonObject, "isPendingApproval");
    }

    /**
     * Lists five columns. Project is written by appendCsv here, and the rest must come from the
     * parent's appendCsv in this same order, so a change on either side has to be matched on the
     * other.
     */
    public static void appendCsvHeader(StringBuilder sb) {
        sb.append("\"Project\",\"Id\",\"Name\",\"Url\",\"Type\"");
    }

    /**
     * Wraps the parent's lines with Project first and the DVCS-specific lines after them. Can hide
     * is read through a getter inherited from the parent.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Project", getProject());
        super.appendFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "DVCS type", getDvcsType());
        PrettyUtils.appendLine(sb, "Icon", getIcon());
        PrettyUtils.appendLine(sb, "Is pending approval", isPendingApproval());
        PrettyUtils.appendLine(sb, "Can hide", getCanHide());
    }

    /**
     * Writes the project with its trailing comma and then the parent's columns, matching the
     * header's column order.
     */
    @Override
    public void appendCsv(StringBuilder sb) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProject());
        super.appendCsv(sb);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDvcsType() {
        return dvcsType;
    }

    public void setDvcsType(String dvcsType) {
        this.dvcsType = dvcsType;
    }

    public Boolean isPendingApproval() {
        return isPendingApproval;
    }

    public void setIsPendingApproval(Boolean isPendingApproval) {
        this.isPendingApproval = isPendingApproval;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }
}
