/*
 * Represents a workflow status that can also carry its status category, issue type and project
 * key. The project key decides which of two CSV layouts is written, and the static header method
 * chooses the same layouts through its isProjects flag. Callers must therefore pass a flag that
 * agrees with whether project is set on the rows.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

// RestClient version of a JIRA status bean
public class RemoteStatus extends RemoteEntity {
    protected RemoteStatusCategory statusCategory;
    protected RemoteIssueType issueType;
    protected String project;

    public RemoteStatus(long id, String name, String description) {
        super(id, name, description);
    }

    /**
     * A status category object is always built, even when the JSON has no parseable category. The
     * category is read as a string and parsed again into JSON before construction.
     */
    public RemoteStatus(JSONObject jsonObject) throws CliClient.RemoteRestException {
        super(jsonObject);
        statusCategory = new RemoteStatusCategory(JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "statusCategory")));
    }

    /**
     * With projects, the columns are Project, the issue type status columns, then the entity
     * columns. Without projects, they are the entity columns followed by the status category
     * columns. The two layouts never both include the category.
     */
    public static void appendCsvHeader(StringBuilder sb, boolean isProjects) {
        if (isProjects) {
            sb.append("\"Project\",");
            RemoteIssueType.appendCsvHeaderForStatus(sb);
            sb.append(',');
        }
        RemoteEntity.appendCsvHeader(sb);
        if (!isProjects) {
            sb.append(',');
            RemoteStatusCategory.appendCsvHeader(sb);
        }
    }

    /**
     * A non-null project selects the project layout. The two empty fields fill the issue type
     * columns, and their count must match what appendCsvForStatus writes. Without a project, an
     * absent category is padded to the category's column count so the row keeps its width.
     */
    @Override
    public void appendCsv(StringBuilder sb) {
        if (project != null) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, getProject());
            if (issueType != null) issueType.appendCsvForStatus(sb);
            else CliUtils.appendEmptyFields(sb , 2);
            sb.append(',');
        }

        super.appendCsv(sb);
        if (project == null) {
            sb.append(',');
            if (statusCategory != null)
                statusCategory.appendCsv(sb);
            else
                CliUtils.appendEmptyFields(sb, RemoteStatusCategory.getNumberOfColumns());
        }
    }

    /**
     * Project and issue type are left out here; only the entity fields and any category are
     * printed.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Description", getDescription());
        if (statusCategory != null)
            statusCategory.appendFormattedOutput(sb);
    }

    public RemoteStatusCategory getStatusCategory() {
        return statusCategory;
    }

    public void setStatusCategory(RemoteStatusCategory statusCategory) {
        this.statusCategory = statusCategory;
    }

    public RemoteIssueType getIssueType() {
        return issueType;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setIssueType(RemoteIssueType issueType) {
        this.issueType = issueType;
    }
}
