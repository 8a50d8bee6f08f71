/*
 * Wraps one issue from a REST issue JSON object and renders it as labelled text or as CSV rows.
 * The full constructor reads id and key. It parses the "fields" object into a Fields collection,
 * using field metadata that the caller passes or that it builds from the issue's own "editmeta"
 * section. It also pulls out the project and a parent holding only id and key. getFormattedOutput
 * calls the base and extended text sections and falls back to the base alone on failure. appendCsv
 * writes a row whose columns must line up with getCsvHeader called with the same flags. Almost
 * every method reads the shared fields object, so it must be set before they are called.
 */
package org.ellaria.jira.cli.objects;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdEntity;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.fields.FieldAsArray;
import org.ellaria.jira.cli.fields.FieldComment;
import org.ellaria.jira.cli.fields.FieldComponent;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldIssue;
import org.ellaria.jira.cli.fields.FieldIssueLink;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.FieldTimeTracking;
import org.ellaria.jira.cli.fields.Fields;
import org.ellaria.jira.cli.fields.FieldsMeta;

/**
 * Issue entity: the id is held by the base entity and the key here, and project, parent and fields
 * stay null whenever the chosen constructor or setter does not supply them.
 */
public class RemoteIssue extends IdEntity {
    /**
     * Issue key; it drives sorting, the view URL, the request path callers build and the project
     * key fallback when no project was parsed.
     */
    protected String key;

    protected RemoteProject project;
    /**
     * A non-null parent is what marks this issue as a subtask; when parsed from JSON it carries
     * only id and key, with no fields.
     */
    protected RemoteIssue parent;
    /**
     * Parsed field values plus their metadata; null after the (id, key) constructor until
     * setFields is called, and most methods dereference it without a check.
     */
    protected Fields fields;

    /**
     * Optional stream for diagnostic messages; it is handed to Fields during parsing and used to
     * report link lookup failures in CSV output.
     */
    protected PrintStream verboseOut = null;

    /**
     * Minimal constructor used for parent and clone instances; leaves fields, project and parent
     * null.
     */
    public RemoteIssue(Long id, String key) {
        super(id);
        this.key = key;
    }

    /**
     * Runs the full parse with editmeta-derived metadata, then replaces the parsed fields with the
     * supplied ones; project and parent still come from the JSON.
     */
    public RemoteIssue(JSONObject json, Fields fields) {
        this(json, (FieldsMeta)null, null);
        this.fields = fields;
    }

    /**
     * Full parse: when fieldsMetaNullable is null, the metadata comes from the issue's own
     * editmeta section, so the JSON must have been requested with edit metadata for custom fields
     * to be described.
     */
    public RemoteIssue(JSONObject json, FieldsMeta fieldsMetaNullable, PrintStream verboseOut) {
        this(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "key"));
        this.verboseOut = verboseOut;

        JSONObject fieldsJson = JsonUtils.getJson(JsonUtils.getString(json, "fields"));

        // Working copy so the parameter keeps its nullable meaning while the fallback below fills
        // a local.
        FieldsMeta fieldsMeta = fieldsMetaNullable;

        if (fieldsMeta == null) {
            JSONObject editJson  = JsonUtils.getJson(JsonUtils.getString(json, "editmeta"));

            // Metadata built from "editmeta" → "fields" is tagged as EDIT type, which Fields
            // receives along with the raw values.
            fieldsMeta = new FieldsMeta(JsonUtils.getJson(JsonUtils.getString(editJson, "fields")), FieldsMeta.METATYPE.EDIT);
        }

        // Without a fields object nothing below runs, leaving fields, project and parent all null.
        if (fieldsJson != null) {
            fields = new Fields(fieldsJson, fieldsMeta, verboseOut);

            // The OrNull variants make project optional; an issue without one falls back to a
            // key-derived project key later.
            JSONObject projectJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(fieldsJson, "project"));

            if (projectJson != null) {
                project = new RemoteProject(projectJson);
            }

            // Parent is read as a string first so a missing parent leaves this issue a
            // non-subtask; only its id and key are kept.
            String parentString = JsonUtils.getStringOrNull(fieldsJson, "parent");

            if (parentString != null) {
                JSONObject parentJson = JsonUtils.getJson(parentString);

                parent = new RemoteIssue(JsonUtils.getLong(parentJson, "id"), JsonUtils.getString(parentJson, "key"));
            }
        }
    }

    public RemoteIssue(JSONObject json) {
        this(json, (FieldsMeta)null, null);
    }

    /**
     * Copies identity, project and parent references (the same objects, not copies) and attaches
     * the given fields; verboseOut is not carried over and stays null on the new instance.
     */
    public RemoteIssue clone(Fields fields) {
        RemoteIssue newInstance = new RemoteIssue(this.getId(), this.getKey());

        newInstance.setProject(this.project);
        newInstance.setParent(this.parent);
        newInstance.setFields(fields);

        return newInstance;
    }

    /**
     * Base section first, then the extended one; getFormattedOutput relies on this split to retry
     * with the base section alone.
     */
    public void appendFormattedOutput(StringBuilder builder, boolean showIds) {
        appendFormattedOutputBase(builder, showIds);
        appendFormattedOutputExtended(builder, showIds);
    }

    /**
     * Writes the core attributes; with showIds the parent shows as "KEY (id)", for example "ABC-1
     * (10001)", and the same flag is passed to each field lookup that accepts it.
     */
    public void appendFormattedOutputBase(StringBuilder builder, boolean showIds) {
        PrettyUtils.appendLine(builder, "Issue key", this.getKey());
        PrettyUtils.appendLine(builder, "Issue id", this.getId());
        if (isSubtask()) {
             PrettyUtils.appendLine(builder, "Parent", this.getParent().getKey() + (showIds ? " (" + this.getParent().getId() + ")" : ""));
        }
        PrettyUtils.appendLine(builder, "Summary", fields.getString("summary"));
        PrettyUtils.appendLine(builder, "Type", fields.getString("issuetype", showIds));
        PrettyUtils.appendLine(builder, "Status", fields.getString("status", showIds));
        PrettyUtils.appendLine(builder, "Priority", fields.getString("priority", showIds));
        // Resolution is printed only when non-blank, whereas every other line here is appended
        // whatever its value.
        String resolution = fields.getString("resolution", showIds);
        if (StringUtils.isNotBlank(resolution)) {
            PrettyUtils.appendLine(builder, "Resolution", resolution);
        }

        PrettyUtils.appendLine(builder, "Assignee", fields.getString("assignee", showIds));
        PrettyUtils.appendLine(builder, "Reporter", fields.getString("reporter", showIds));
        PrettyUtils.appendLine(builder, "Created by user", fields.getString("creator", showIds));
        PrettyUtils.appendLine(builder, "Created", this.getCreatedDate());
        PrettyUtils.appendLine(builder, "Updated", this.getUpdatedDate());
        PrettyUtils.appendLine(builder, "Due date", this.getDueDate());
        PrettyUtils.appendLine(builder, "Resolution date", this.getResolutionDate());
        PrettyUtils.appendLine(builder, "Security level", fields.getString("security", showIds));
        PrettyUtils.appendLine(builder, "Components", fields.getString("components", showIds));
        PrettyUtils.appendLine(builder, "Affects versions", fields.getString("versions", showIds));
        PrettyUtils.appendLine(builder, "Fix versions", fields.getString("fixVersions", showIds));

        PrettyUtils.appendLine(builder, "Description", fields.getString("description"));
        PrettyUtils.appendLine(builder, "Environment", fields.getString("environment"));
        PrettyUtils.appendLine(builder, "Votes", fields.getString("votes"));
        PrettyUtils.appendLine(builder, "Watches", fields.getString("watches"));
    }

    /**
     * Writes time tracking, labels, subtasks, links and custom fields; it may throw, for example
     * when the links field is missing from fields.
     */
    public void appendFormattedOutputExtended(StringBuilder builder, boolean showIds) {

        // Estimate lines appear only when the timetracking field was parsed as FieldTimeTracking;
        // other shapes are silently skipped.
        if (fields.get("timetracking") instanceof FieldTimeTracking) {
            FieldTimeTracking timeTracking = (FieldTimeTracking) fields.get("timetracking");

            PrettyUtils.appendLine(builder, "Original estimate", timeTracking.getOriginalEstimate());
            PrettyUtils.appendLine(builder, "Remaining estimate", timeTracking.getRemainingEstimate());
            PrettyUtils.appendLine(builder, "Original estimate (minutes)", CliUtils.convertSecondsToMinutes(timeTracking.getOriginalEstimateInSeconds()));
            PrettyUtils.appendLine(builder, "Remaining estimate (minutes)", CliUtils.convertSecondsToMinutes(timeTracking.getRemainingEstimateInSeconds()));
        }
        // Time spent is written regardless of whether time tracking was present above.
        PrettyUtils.appendLine(builder, "Time spent (minutes)", CliUtils.convertSecondsToMinutes(fields.getLong("timespent")));

        PrettyUtils.appendLine(builder, "Labels", fields.getString("labels"));

        // Null when the subtasks field is absent or not an array, in which case no Subtask lines
        // are written.
        List<RemoteIssue> subtaskList = this.getSubtaskList();

        if (subtaskList != null) {
            for (RemoteIssue entry : subtaskList) {
                PrettyUtils.appendLine(builder, "Subtask", entry.getKey() + (showIds ? " (" + entry.getId() + ")" : ""));
            }
        }

        // A missing issuelinks field is shown as a single Link line holding the error message
        // instead of aborting the output.
        try {
            List<RemoteIssueLink> linkList = this.getRemoteIssueLinkList();

            for (RemoteIssueLink entry : linkList) {
                PrettyUtils.appendLine(builder, "Link", entry.getText(showIds));
            }
        } catch (CliClient.ClientException e) {
            PrettyUtils.appendLine(builder, "Link", e.getMessage());
        }

        // Custom fields come from this issue's metadata; each one passes through
        // includeCustomField, and blank values are dropped.
        for (FieldMeta entry : fields.getMeta().getCustomFieldMetaSet()) {
            if (includeCustomField(entry.getCustomType())) {
                String field = fields.getString(entry.getId(), showIds);

                if (StringUtils.isNotBlank(field)) {
                    PrettyUtils.appendLine(builder, entry.getName(), field);
                }
            }
        }
    }

    /**
     * Never throws: if the full output fails, the partial text is discarded and only the base
     * section is rebuilt, followed by the error message.
     */
    public String getFormattedOutput(boolean showIds) {
        StringBuilder builder = new StringBuilder();

        try {
            appendFormattedOutput(builder, showIds);
        } catch (Exception e) {
            try {
                // Clearing first prevents the base lines from appearing twice, since the failed
                // attempt already wrote them.
                builder.setLength(0);
                appendFormattedOutputBase(builder, showIds);

                builder.append("\nSome information not available. " + e.getMessage());
            } catch (Exception e2) {
            }
        }

        return builder.toString();
    }

    /**
     * Builds the CSV header: 39 fixed columns, then optional groups in this order: 6 link columns,
     * 3 comment columns, 2 security columns and one column per included custom field. The flag
     * order here differs from appendCsv's parameter order, so callers must map them carefully.
     */
    public static String getCsvHeader(boolean security, boolean includeComments, boolean includeLinks, boolean includeCustomFields, FieldsMeta fieldsMeta) {
        StringBuilder builder = new StringBuilder();

        builder.append("\"Key\",\"Id\",\"Project\",\"Project Id\",\"Parent\",\"Parent Id\"");
        builder.append(",\"Type\",\"Type Id\",\"Status\",\"Status Id\",\"Priority\",\"Priority Id\",\"Resolution\",\"Resolution Id\"");
        builder.append(",\"Assignee\",\"Reporter\"");
        builder.append(",\"Created\",\"Updated\",\"Due\",\"Resolution Date\"");
        builder.append(",\"Summary\",\"Description\",\"Environment\"");
        builder.append(",\"Components\",\"Component Ids\",\"Affects Versions\",\"Affects Version Ids\",\"Fix Versions\",\"Fix Version Ids\"");

        builder.append(",\"Original Estimate\",\"Current Estimate\",\"Time Spent\"");
        builder.append(",\"Aggregate Original Estimate\",\"Aggregate Current Estimate\",\"Aggregate Time Spent\"");

        builder.append(",\"Vote Count\",\"Watch Count\"");

        builder.append(",\"Labels\"");
        builder.append(",\"Subtasks\"");

        if (includeLinks) {
            builder.append(",\"Link Keys\",\"Link Ids\",\"Link Type Ids\",\"Link Names\",\"Link Directional Names\",\"Link Directions\"");
        }

        if (includeComments) {
            builder.append(",\"Last Comment User\",\"Last Comment Date\",\"Last Comment\"");
        }

        if (security) {
            builder.append(",\"Security Level\"");
            builder.append(",\"Security Level Id\"");
        }

        if (includeCustomFields) {
            // fieldsMeta is read only when custom fields are requested, so it may be null
            // otherwise; its included fields must match, in iteration order, the set each row
            // reads from its own metadata, or the columns shift.
            for (FieldMeta entry : fieldsMeta.getCustomFieldMetaSet()) {
                if (includeCustomField(entry.getCustomType())) {
                    builder.append(",");

                    CliUtils.appendDoubleQuoteString(builder, entry.getName());
                }
            }
        }

        return builder.toString();
    }

    /**
     * Appends one row matching getCsvHeader. Each fixed value is written quoted with a trailing
     * comma, except Subtasks, which ends the fixed part; every optional group then adds its own
     * leading comma. Every branch writes its full column count, so rows stay aligned.
     */
    public void appendCsv(StringBuilder builder, boolean includeCustomFields, boolean security, boolean includeComments, boolean includeLinks, boolean showIds, DateFormatHelper dateFormatHelper) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getId());
        // Project key may come from the key itself when no project was parsed, while the project
        // id column is then empty.
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getProjectKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getProject() == null ? null : this.getProject().getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getParentKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getParent() == null ? "" : this.getParent().getIdString());
        // Each reference field is read twice, once as text and once as a number, to fill the name
        // and id column pairs declared in the header.
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("issuetype"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getLong("issuetype"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("status"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getLong("status"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("priority"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getLong("priority"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("resolution"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getLong("resolution"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("assignee", showIds));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("reporter", showIds));
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getCreatedDate());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getUpdatedDate());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getDueDate());
        CliUtils.appendDoubleQuoteStringWithComma(builder, this.getResolutionDate());
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("summary"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("description"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("environment"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("components"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getLong("components"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("versions"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getLong("versions"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("fixVersions"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getLong("fixVersions"));

        // The fallback writes three empty quoted values with a trailing comma, keeping the column
        // count equal to the populated branch; time spent is only written when time tracking
        // exists.
        if (fields.get("timetracking") instanceof FieldTimeTracking) {
            FieldTimeTracking timeTracking = (FieldTimeTracking)fields.get("timetracking");

            CliUtils.appendDoubleQuoteStringWithComma(builder, timeTracking.getOriginalEstimateInSeconds());
            CliUtils.appendDoubleQuoteStringWithComma(builder, timeTracking.getRemainingEstimateInSeconds());
            CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getLong("timespent"));
        } else {
            builder.append("\"\",\"\",\"\",");
        }

        // Aggregate values use their own keys ("aggregateTimetracking", "aggregatetimespent") and
        // the same three-column fallback.
        if (fields.get("aggregateTimetracking") instanceof FieldTimeTracking) {
            FieldTimeTracking aggregateTimeTracking = (FieldTimeTracking)fields.get("aggregateTimetracking");

            CliUtils.appendDoubleQuoteStringWithComma(builder, aggregateTimeTracking.getOriginalEstimateInSeconds());
            CliUtils.appendDoubleQuoteStringWithComma(builder, aggregateTimeTracking.getRemainingEstimateInSeconds());
            CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getLong("aggregatetimespent"));
        } else {
            builder.append("\"\",\"\",\"\",");
        }

        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("votes"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("watches"));

        CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("labels"));
        // Written without a trailing comma because this is the last fixed column; each optional
        // group below starts with a comma.
        CliUtils.appendDoubleQuoteString(builder, getSubtasksAsCommaSeparated());

        if (includeLinks) {
            builder.append(",");

            appendIssueLinksColumns(builder);
        }

        // Only the final entry of the comment list is exported, and only if it is a FieldComment;
        // otherwise three empty columns keep the row aligned.
        if (includeComments) {
            builder.append(",");

            boolean wroteLastComment = false;

            Field comments = fields.get("comment");

            if (comments instanceof FieldAsArray) {
                List<Field> commentList = ((FieldAsArray) comments).getList();

                // Use the last comment in the list
                if (commentList != null && commentList.size() > 0) {
                    // The element is typed Object, so the instanceof check below decides whether
                    // the entry can be exported.
                    Object lastComment = commentList.get(commentList.size() - 1);

                    if (lastComment instanceof FieldComment) {
                        FieldComment fieldComment = (FieldComment) lastComment;

                        CliUtils.appendDoubleQuoteStringWithComma(builder, fieldComment.getAuthor());
                        CliUtils.appendDoubleQuoteStringWithComma(builder, fieldComment.getCreated(dateFormatHelper));
                        CliUtils.appendDoubleQuoteString(builder, fieldComment.getBody());

                        wroteLastComment = true;
                    }
                }
            }

            if (! wroteLastComment) {
                builder.append("\"\",\"\",\"\"");
            }
        }

        // Two columns, name then id, matching the header's Security Level pair.
        if (security) {
            builder.append(",");

            CliUtils.appendDoubleQuoteStringWithComma(builder, fields.getString("security"));
            CliUtils.appendDoubleQuoteString(builder, fields.getLong("security"));
        }

        // A null custom value becomes an empty string so every included custom field still
        // produces exactly one column.
        if (includeCustomFields) {
            for (FieldMeta entry : fields.getMeta().getCustomFieldMetaSet()) {
                if (includeCustomField(entry.getCustomType())) {
                    builder.append(",");

                    String field = fields.getString(entry.getId(), showIds);

                    CliUtils.appendDoubleQuoteString(builder, field == null ? "" : field);
                }
            }
        }
    }

    /**
     * Filters custom fields for both text and CSV output: exactly one custom type string is
     * excluded and every other type, including unknown ones, is kept. A null type throws
     * NullPointerException, because switching on a String dereferences it.
     */
    protected static boolean includeCustomField(String customType) {
        switch (customType) {
            case "com.atlassian.jira.plugins.jira-development-integration-plugin:devsummary":
                return false;

            default:
                return true;
        }
    }

    /**
     * Joins subtask keys with ",", for example "ABC-2,ABC-3", in the order the subtasks field
     * lists them.
     */
    public String getSubtasksAsCommaSeparated() {
        return CliUtils.listToSeparatedString(getSubtaskKeyList(), ",");
    }

    /**
     * Target keys of all links; if the links field is missing, the error message is returned in
     * place of the list.
     */
    public String getIssueLinksAsCommaSeparated() {
        List<String> linkList = new ArrayList<>();

        try {
            for (RemoteIssueLink link : this.getRemoteIssueLinkList()) {
                linkList.add(link.getToIssue());
            }
        } catch (CliClient.ClientException e) {
            linkList.add(e.getMessage());
        }

        return CliUtils.listToSeparatedString(linkList, ",");
    }

    /**
     * Writes six link columns (targets, link ids, type ids, names, directional names, directions),
     * each holding one value per link in the same order, so position n in every column describes
     * the same link.
     */
    protected void appendIssueLinksColumns(StringBuilder builder) {
        // Multiple values are comma separated inside each quoted column, not spread over separate quoted
        // strings, so that each column keeps its quotes in case any of the values contain the separator.
        List<String> issueList = new ArrayList<>();
        List<String> idList = new ArrayList<>();
        List<String> typeIdList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        List<String> typeNameList = new ArrayList<>();
        List<String> directionList = new ArrayList<>();

        List<RemoteIssueLink> linksList;

        // A lookup failure is not fatal for CSV output: the message goes to verboseOut when set
        // and the columns are left empty.
        try {
            linksList = this.getRemoteIssueLinkList();
        } catch (CliClient.ClientException e) {
            linksList = null;

            if (this.getVerboseOut() != null) {
                this.getVerboseOut().println(e.getMessage());
            }
        }

        // Null covers both the exception path and a links field that is not an array; either way
        // six empty fields keep the column count.
        if (linksList == null) {
            CliUtils.appendEmptyFields(builder, 6);
        } else {
            for (RemoteIssueLink link : linksList) {
                issueList.add(link.getToIssue());
                // Ids are converted to text so all six lists can be joined alike, for example ids
                // 10 and 11 give "10,11".
                idList.add(Long.toString(link.getId()));
                typeIdList.add(Long.toString(link.getTypeId()));
                nameList.add(link.getName());
                typeNameList.add(link.getTypeName());
                directionList.add(link.getDirection());
            }

            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.listToSeparatedString(issueList, ","));
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.listToSeparatedString(idList, ","));
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.listToSeparatedString(typeIdList, ","));
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.listToSeparatedString(nameList, ","));
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.listToSeparatedString(typeNameList, ","));
            // Last link column has no trailing comma because the next optional group adds its own
            // leading one.
            CliUtils.appendDoubleQuoteString(builder, CliUtils.listToSeparatedString(directionList, ","));
        }
    }

    /**
     * Subtask status depends only on whether a parent was set, by parsing or by setParent.
     */
    public boolean isSubtask() {
        return parent != null;
    }

    public RemoteIssue getParent() {
        return parent;
    }

    public void setParent(RemoteIssue parent) {
        this.parent = parent;
    }

    public String getParentKey() {
        return parent == null ? null : parent.getKey();
    }

    public String getProjectKey() {
        // Without a parsed project, the project key is taken from a dash-separated part of the
        // issue key, so instances built from just id and key still report one.
        return (project == null ? CliUtils.getDashSeparatedValue(key, 1) : project.getKey());
    }

    /**
     * Parses dates in the pattern year-month-day T hour:minute:second.millis with zone offset and
     * reformats them to targetFormat.
     */
    protected String convertDate(String dateString, String targetFormat) {
        return CliUtils.convertDateStringNoException(dateString, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", targetFormat);
    }

    /**
     * Resolves a user-supplied field name in three steps: the name as given, then its mapping
     * through FieldConstants.fromCliName, then case-insensitive time tracking aliases. For example
     * "originalEstimate" lowercases to "originalestimate" and resolves to the "timetracking"
     * metadata. Anything still unresolved raises NotDefinedException.
     */
    public FieldMeta getFieldMeta(String field) throws CliClient.RemoteRestException, CliClient.ClientException {
        FieldMeta fieldMeta = getFields().getMeta().find(field);

        if (fieldMeta == null) {
            // Try again looking by mapping the command line name to the internal field name.
            fieldMeta = getFields().getMeta().find(FieldConstants.fromCliName(field));

            if (fieldMeta == null) {
                // Try mapping one of the time tracking identifiers
                switch (field.toLowerCase()) {
                    case "originalestimate":
                    case "currentestimate":
                    case "timeestimate":
                        fieldMeta = getFields().getMeta().find("timetracking");
                        break;
                }
            }

            if (fieldMeta == null) {
                throw new CliClient.NotDefinedException(CliUtils.quoteString(field)+" is not a defined field or is not valid in this context (for instance, not being available on the appropriate screen).");
            }
        }

        return fieldMeta;
    }

    /**
     * Finds a link to linkIssueKey, where the key match is exact and case-sensitive. Pass one
     * matches the link name (ignoring case) or the link id. Only if pass one finds nothing does
     * pass two match the inward or outward description (ignoring case) or the type id. The first
     * match wins, so a link id match beats a description match on another link. Returns null when
     * nothing matches.
     */
    public RemoteIssueLink findLink(String linkIssueKey, String typeIdentifier) throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteIssueLink linkFound = null;

        List<RemoteIssueLink> remoteIssueLinkList = getRemoteIssueLinkList();

        // First, search by link name or link id.
        for (RemoteIssueLink link : remoteIssueLinkList) {
            if (link.toIssue.equals(linkIssueKey)) {
                if (link.getName().equalsIgnoreCase(typeIdentifier) || link.getIdString().equals(typeIdentifier)) {
                    linkFound = link;
                }
            }

            if (linkFound != null) {
                break;
            }
        }

        if (linkFound == null) {
            // Search by the link type, either inward or outward description, or type id.
            for (RemoteIssueLink link : remoteIssueLinkList) {
                if (link.toIssue.equals(linkIssueKey)) {
                    if (link.getInwardDescription().equalsIgnoreCase(typeIdentifier) ||
                            link.getOutwardDescription().equalsIgnoreCase(typeIdentifier) ||
                            Long.toString(link.getTypeId()).equals(typeIdentifier)
                            ) {
                        linkFound = link;
                    }
                }

                if (linkFound != null) {
                    break;
                }
            }
        }

        return linkFound;
    }

    /**
     * Throws ClientException when the issuelinks field is absent; returns null when it exists but
     * is not an array. Entries that are not FieldIssueLink are skipped.
     */
    public List<RemoteIssueLink> getRemoteIssueLinkList() throws CliClient.ClientException {
        Field field = fields.get("issuelinks");

        if (field == null) {
            throw new CliClient.ClientException("Unexpected failure. Could not find issue links field. Contact support.");
        }

        List<RemoteIssueLink> retval = null;

        if (field instanceof FieldAsArray) {
            retval = new ArrayList<RemoteIssueLink>();

            for (Field entry : ((FieldAsArray)field).getList()) {
                if (entry instanceof FieldIssueLink) {
                    retval.add(((FieldIssueLink)entry).getIssueLink());
                }
            }
        }

        return retval;
    }

    /**
     * Null when subtasks is absent or not an array, otherwise a new list with one issue per
     * FieldIssue entry, in field order.
     */
    public List<RemoteIssue> getSubtaskList() {
        Field field = fields.get("subtasks");
        List<RemoteIssue> retval = null;

        if (field instanceof FieldAsArray) {
            retval = new ArrayList<RemoteIssue>();

            for (Field entry : ((FieldAsArray)field).getList()) {
                if (entry instanceof FieldIssue) {
                    retval.add(((FieldIssue)entry).getRemoteIssue());
                }
            }
        }

        return retval;
    }

    /**
     * Same shape as getSubtaskList but collects only keys; getSubtasksAsCommaSeparated depends on
     * it.
     */
    protected List<String> getSubtaskKeyList() {
        Field field = fields.get("subtasks");
        List<String> retval = null;

        if (field instanceof FieldAsArray) {
            retval = new ArrayList<String>();

            for (Field entry : ((FieldAsArray)field).getList()) {
                if (entry instanceof FieldIssue) {
                    retval.add(((FieldIssue)entry).getKey());
                }
            }
        }

        return retval;
    }

    /**
     * Keeps input order and duplicates; an empty input gives an empty list.
     */
    public static List<String> getIssueKeyList(List<RemoteIssue> issueList) {
        List<String> keyList = new ArrayList<String>();

        for (RemoteIssue entry : issueList) {
            keyList.add(entry.getKey());
        }

        return keyList;
    }

    /**
     * Minimal reference form holding the id as a string and the key, nothing from fields.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        json.put("id", this.getIdString());
        json.put("key", this.getKey());

        return json;
    }

    /**
     * Plain string comparison of keys, so "ABC-10" sorts before "ABC-9" because '1' is less than
     * '9' at the first differing character.
     */
    public int compareTo(RemoteIssue remoteIssue) {
        return this.getKey().compareTo(remoteIssue.getKey());
    }

    /**
     * Shared comparator ordering issues by key through compareTo.
     */
    public static Comparator<RemoteIssue> comparator =  new Comparator<RemoteIssue>() {
        @Override
        public int compare(RemoteIssue remoteIssue1, RemoteIssue remoteIssue2) {
            return remoteIssue1.compareTo(remoteIssue2);
        }
    };

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public RemoteProject getProject() {
        return project;
    }

    public void setProject(RemoteProject project) {
        this.project = project;
    }

    public Fields getFields() {
        return fields;
    }

    public void setFields(Fields fields) {
        this.fields = fields;
    }

    public String getSummary() {
        return getFields().getString("summary");
    }

    public String getDescription() {
        return getFields().getString("description");
    }

    public String getEnvironment() {
        return getFields().getString("environment");
    }

    public String getIssueType() {
        return getFields().getString("issuetype");
    }

    public String getPriority() {
        return getFields().getString("priority");
    }

    public String getStatus() {
        return getFields().getString("status");
    }

    public String getResolution() {
        return getFields().getString("resolution");
    }

    /**
     * Date getters return the raw stored string; no conversion through convertDate happens here.
     */
    public String getResolutionDate() {
        return fields.getString("resolutiondate");
    }

    public String getCreatedDate() {
        return fields.getString("created");
    }

    public String getUpdatedDate() {
        return fields.getString("updated");
    }

    public String getDueDate() {
        return fields.getString("duedate");
    }

    public String getReporter() {
        return getFields().getString("reporter");
    }

    public String getAssignee() {
        return getFields().getString("assignee");
    }

    public String getLabels() {
        return getFields().getString("labels");
    }

    public String getComponents() {
        return getFields().getString("components");
    }

    public String getAffectedVersions() {
        return getFields().getString("versions");
    }

    public String getFixVersions() {
        return getFields().getString("fixVersions");
    }

    public String getVotes() {
        return getFields().getString("votes");
    }

    public String getWatches() {
        return getFields().getString("watches");
    }

    public String getSecurity() {
        return getFields().getString("security");
    }

    /**
     * Unlike the subtask lists, this returns an empty list, not null, when components are missing
     * or not an array.
     */
    public List<Long> getComponentIdList() {
        List<Long> retval = new ArrayList<Long>();
        Field field = getFields().get("components");

        if (field instanceof FieldAsArray) {
            for (Field entry : ((FieldAsArray) field).getList()) {
                if (entry instanceof FieldComponent) {
                    retval.add(((FieldComponent) entry).getLong());
                }
            }
        }

        return retval;
    }

    public PrintStream getVerboseOut() {
        return verboseOut;
    }

    public void setVerboseOut(PrintStream verboseOut) {
        this.verboseOut = verboseOut;
    }

    /**
     * Concatenates without normalising, so a baseUrl ending in "/" yields a double slash before
     * "browse".
     */
    public String getViewUrl(String baseUrl) {
        return baseUrl + "/browse/" + key;
    }

    /**
     * Resource path "/issue"; the overload appends an identifier, for example getRequest("ABC-1")
     * gives "/issue/ABC-1".
     */
    public static String getRequest() {
        return "/" + "issue";
    }

    public static String getRequest(String id) {
        return getRequest() + "/" + id;
    }
}
