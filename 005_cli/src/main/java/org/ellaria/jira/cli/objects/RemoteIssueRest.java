/*
 * Holds one issue read from a REST JSON object (its id, key, project, parent and parsed field
 * values) and renders it either as labeled text lines or as one CSV row. The constructors pull
 * "id" and "key" from the JSON, parse "fields" into a Fields collection using the given field
 * metadata or the issue's own "editmeta", and keep only the id and key of any parent. The text and
 * CSV writers read values by field id through Fields, and walk FieldAsArray entries through the
 * subtask and issue link list helpers. getCsvHeader and appendCsv must stay aligned column by
 * column, including the optional link, comment and security groups. appendCsv also adds one column
 * per custom field when doCustom is set, and getCsvHeader writes none of these.
 */
package org.ellaria.jira.cli.objects;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.fields.FieldAsArray;
import org.ellaria.jira.cli.fields.FieldComment;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldIssue;
import org.ellaria.jira.cli.fields.FieldIssueLink;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.FieldTimeTracking;
import org.ellaria.jira.cli.fields.Fields;
import org.ellaria.jira.cli.fields.FieldsMeta;

/**
 * Issue entity built on RemoteSimpleEntity, which holds the numeric id; the key, project, parent
 * and parsed fields are kept here.
 */
public class RemoteIssueRest extends RemoteSimpleEntity {
    /**
     * Issue key. When no project object is set, getProjectKey derives the project key from it with
     * CliUtils.getDashSeparatedValue(key, 1).
     */
    protected String key;
    /**
     * Null when the JSON has no "fields" object or that object has no "project" entry.
     */
    protected RemoteProjectRest project;
    /**
     * Set only from "fields.parent", and only its id and key are kept; a non-null value is what
     * makes isSubtask return true.
     */
    protected RemoteIssueRest parent;
    /**
     * Null after the (id, key) constructor. The output, link, subtask and getter methods all
     * dereference it, so those calls need an issue built from JSON or given fields through
     * setFields.
     */
    protected Fields fields;
    /**
     * Set through setVerboseOut; the JSON constructor's verboseOut parameter is handed on to
     * Fields.
     */
    protected PrintStream verboseOut;

    /**
     * Lightweight issue with only id and key and no fields; the JSON constructor uses it for the
     * parent reference.
     */
    public RemoteIssueRest(Long id, String key) throws AbstractRemoteClient.RemoteRestException {
        super(id);
        this.key = key;
    }

    /**
     * The delegated constructor still parses the JSON's own "fields" against its "editmeta" before
     * the given Fields replaces the result.
     */
    public RemoteIssueRest(JSONObject json, Fields fields) throws AbstractRemoteClient.RemoteRestException {
        this(json, null, null);
        this.fields = fields;
    }

    public RemoteIssueRest(JSONObject json, FieldsMeta fieldsMetaIn, PrintStream verboseOut) throws AbstractRemoteClient.RemoteRestException {
        this(Long.valueOf(CliUtils.getLong(json, "id")), CliUtils.getString(json, "key"));

        // The "fields" entry is read as a string and parsed again into a JSONObject.
        JSONObject fieldsJson = CliUtils.getJson(CliUtils.getString(json, "fields"));

        FieldsMeta fieldsMeta = fieldsMetaIn;

        // With no metadata passed in, the metadata comes from the issue's own "editmeta.fields",
        // so a custom field is only known if editmeta lists it.
        if(fieldsMeta == null) {
            JSONObject editmeta = CliUtils.getJson(CliUtils.getString(json, "editmeta"));
            fieldsMeta = new FieldsMeta(CliUtils.getJson(CliUtils.getString(editmeta, "fields")));
        }

        // A JSON object without "fields" leaves fields, project and parent all null.
        if(fieldsJson != null) {
            fields = new Fields(fieldsJson, fieldsMeta, verboseOut);

            // The OrNull lookups make the project optional, unlike "id" and "key" above.
            JSONObject projectJson = CliUtils.getJsonOrNull(CliUtils.getStringOrNull(fieldsJson, "project"));
            if(projectJson != null)
                project = new RemoteProjectRest(projectJson);

            // Only the parent's id and key are read; the rest of the parent JSON is dropped.
            String parentString = CliUtils.getStringOrNull(fieldsJson, "parent");
            if(parentString != null) {
                JSONObject parentJson = CliUtils.getJson(parentString);
                parent = new RemoteIssueRest(Long.valueOf(CliUtils.getLong(parentJson, "id")), CliUtils.getString(parentJson, "key"));
            }
        }
    }

    /**
     * Same as passing null metadata and null verbose output, so the metadata comes from
     * "editmeta".
     */
    public RemoteIssueRest(JSONObject json) throws AbstractRemoteClient.RemoteRestException {
        this(json, null, null);
    }

    /**
     * Appends one "\n"-prefixed labeled line per value through CliUtils.prettyOutput. When
     * formatId is true, the Parent, Subtask and several Fields values also carry ids; for example
     * a parent key ABC-1 with id 10001 prints as "ABC-1 (10001)".
     */
    public void appendFormattedOutput(StringBuilder b, String dateFormat, boolean formatId) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        b.append("\n").append(CliUtils.prettyOutput("Issue key", getKey()));
        b.append("\n").append(CliUtils.prettyOutput("Issue id", getId()));

        if(isSubtask())
            b.append("\n").append(CliUtils.prettyOutput("Parent", getParent().getKey() + (formatId ? (" (" + getParent().getId() + ")") : "")));

        b.append("\n").append(CliUtils.prettyOutput("Summary", fields.getString("summary")));

        b.append("\n").append(CliUtils.prettyOutput("Type", fields.getString("issuetype", formatId)));
        b.append("\n").append(CliUtils.prettyOutput("Status", fields.getString("status", formatId)));
        b.append("\n").append(CliUtils.prettyOutput("Priority", fields.getString("priority", formatId)));
        // Resolution is the only standard field skipped when blank; the other labels print even
        // with empty values.
        String resolution = fields.getString("resolution", formatId);
        if(StringUtils.isNotBlank(resolution))
            b.append("\n").append(CliUtils.prettyOutput("Resolution", resolution));

        b.append("\n").append(CliUtils.prettyOutput("Assignee", fields.getString("assignee", formatId)));
        b.append("\n").append(CliUtils.prettyOutput("Reporter", fields.getString("reporter", formatId)));
        b.append("\n").append(CliUtils.prettyOutput("Created by user", fields.getString("creator", formatId)));

        // Dates are converted from the REST timestamp pattern in convertDate to the caller's
        // dateFormat.
        b.append("\n").append(CliUtils.prettyOutput("Created", convertDate(fields.getString("created"), dateFormat)));
        b.append("\n").append(CliUtils.prettyOutput("Updated", convertDate(fields.getString("updated"), dateFormat)));
        b.append("\n").append(CliUtils.prettyOutput("Due date", convertDate(fields.getString("duedate"), dateFormat)));
        b.append("\n").append(CliUtils.prettyOutput("Resolution date", convertDate(fields.getString("resolutiondate"), dateFormat)));
        b.append("\n").append(CliUtils.prettyOutput("Security level", fields.getString("security", formatId)));

        b.append("\n").append(CliUtils.prettyOutput("Components", fields.getString("components", formatId)));
        b.append("\n").append(CliUtils.prettyOutput("Affects versions", fields.getString("versions", formatId)));
        b.append("\n").append(CliUtils.prettyOutput("Fix versions", fields.getString("fixVersions", formatId)));

        b.append("\n").append(CliUtils.prettyOutput("Description", fields.getString("description")));
        b.append("\n").append(CliUtils.prettyOutput("Environment", fields.getString("environment")));

        b.append("\n").append(CliUtils.prettyOutput("Votes", fields.getString("votes")));
        b.append("\n").append(CliUtils.prettyOutput("Watches", fields.getString("watches")));

        //Estimates are only shown when the time tracking field is present.
        if(fields.get("timetracking") instanceof FieldTimeTracking) {
            FieldTimeTracking fieldTimeTracking = (FieldTimeTracking)fields.get("timetracking");
            b.append("\n").append(CliUtils.prettyOutput("Original estimate", fieldTimeTracking.getOriginalEstimate()));
            b.append("\n").append(CliUtils.prettyOutput("Remaining estimate", fieldTimeTracking.getRemainingEstimate()));
            // The estimates arrive in seconds and are converted to minutes for these two lines;
            // the text estimates above are printed as given.
            b.append("\n").append(CliUtils.prettyOutput("Original estimate (minutes)", CliUtils.convertSecondsToMinutes(fieldTimeTracking.getOriginalEstimateInSeconds())));
            b.append("\n").append(CliUtils.prettyOutput("Remaining estimate (minutes)", CliUtils.convertSecondsToMinutes(fieldTimeTracking.getRemainingEstimateInSeconds())));
        }

        // Time spent is read outside the time tracking check, so this line appears whether or not
        // that field is present.
        b.append("\n").append(CliUtils.prettyOutput("Time spent (minutes)", CliUtils.convertSecondsToMinutes(fields.getLong("timespent"))));

        b.append("\n").append(CliUtils.prettyOutput("Labels", fields.getString("labels")));

        // getSubtaskList returns null when the subtasks field is not an array, which this check
        // guards against.
        List<RemoteIssueRest> subtaskList = getSubtaskList();
        if(subtaskList != null) {
            for(RemoteIssueRest subtask : subtaskList)
                b.append("\n").append(CliUtils.prettyOutput("Subtask", subtask.getKey() + (formatId ? (" (" + subtask.getId() + ")") : "")));
        }

        // getRemoteIssueLinkList throws ClientException when the issuelinks field is absent, which
        // makes the whole text output fail.
        List<RemoteIssueLink> linkList = getRemoteIssueLinkList();
        for(RemoteIssueLink link : linkList) {
            b.append("\n").append(CliUtils.prettyOutput("Link", link.getText(formatId)));
        }

        // Custom fields come from the metadata, are labeled with the field's display name, and
        // print only when their value is not blank.
        for(FieldMeta metaField : fields.getMeta().getCustomFieldMetaSet()) {
            String value = fields.getString(metaField.getId(), formatId);
            if(StringUtils.isNotBlank(value))
                b.append("\n").append(CliUtils.prettyOutput(metaField.getName(), value));
        }
    }

    /**
     * Builds into a fresh builder so that the exceptions declared by appendFormattedOutput never
     * reach the caller.
     */
    public String getFormattedOutput(String dateFormat, boolean formatId) {
        StringBuilder b = new StringBuilder();

        try {
            appendFormattedOutput(b, dateFormat, formatId);
        }
        catch(Exception ex) {
            // Errors are ignored; whatever was built so far is returned.
        }

        return b.toString();
    }

    /**
     * The flag order here (security, comment, link) differs from appendCsv's parameters, but the
     * groups are written in the same order as in appendCsv: links, then comments, then security.
     * The fixed part is 39 columns, and with all three flags set the header has 50.
     */
    public static String getCsvHeader(boolean doSecurityColumns, boolean doCommentColumns, boolean doLinkColumns) {
        StringBuilder b = new StringBuilder();

        // Each optional group below starts with its own comma, because the fixed part ends without
        // one after "Subtasks".
        b.append("\"Key\",\"Id\",\"Project\",\"Project Id\",\"Parent\",\"Parent Id\"");
        b.append(",\"Type\",\"Type Id\",\"Status\",\"Status Id\",\"Priority\",\"Priority Id\",\"Resolution\",\"Resolution Id\"");
        b.append(",\"Assignee\",\"Reporter\"");
        b.append(",\"Created\",\"Updated\",\"Due\",\"Resolution Date\"");
        b.append(",\"Summary\",\"Description\",\"Environment\"");

        b.append(",\"Components\",\"Component Ids\",\"Affects Versions\",\"Affects Version Ids\",\"Fix Versions\",\"Fix Version Ids\"");
        b.append(",\"Original Estimate\",\"Current Estimate\",\"Time Spent\"");
        b.append(",\"Aggregate Original Estimate\",\"Aggregate Current Estimate\",\"Aggregate Time Spent\"");
        b.append(",\"Vote Count\",\"Watch Count\"");

        b.append(",\"Labels\"");
        b.append(",\"Subtasks\"");

        if(doLinkColumns)
            b.append(",\"Link Keys\",\"Link Ids\",\"Link Type Ids\",\"Link Names\",\"Link Directional Names\",\"Link Directions\"");

        if(doCommentColumns)
            b.append(",\"Last Comment User\",\"Last Comment Date\",\"Last Comment\"");

        if(doSecurityColumns) {
            b.append(",\"Security Level\"");
            b.append(",\"Security Level Id\"");
        }

        return b.toString();
    }

    /**
     * The WithComma helpers end each column with a comma. The last fixed column (subtasks) uses
     * appendDoubleQuoteString instead, so each optional group appends its own leading comma, and
     * the row matches getCsvHeader for the same flags.
     */
    public void appendCsv(StringBuilder b, boolean doCustom, boolean doSecurity, boolean doComments, boolean doLinks, boolean formatId, String dateFormat) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        CliUtils.appendDoubleQuoteStringWithComma(b, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(b, getId());
        CliUtils.appendDoubleQuoteStringWithComma(b, getProjectKey());
        // Empty without a project object. Unlike getProjectKey, there is no fallback from the issue key.
        if(getProject() == null)
            CliUtils.appendDoubleQuoteStringWithComma(b, "");
        else
            CliUtils.appendDoubleQuoteStringWithComma(b, getProject().getId());
        // Parent key and id are empty for an issue that is not a subtask.
        CliUtils.appendDoubleQuoteStringWithComma(b, getParentKey());
        CliUtils.appendDoubleQuoteStringWithComma(b, (getParent() == null) ? "" : getParent().getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("issuetype"));
        // Each name column is followed by its id column, read with getLong from the same field.
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getLong("issuetype"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("status"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getLong("status"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("priority"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getLong("priority"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("resolution"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getLong("resolution"));
        // In the CSV, only assignee and reporter pass formatId through; the other names use the
        // plain getString form.
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("assignee", formatId));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("reporter", formatId));
        CliUtils.appendDoubleQuoteStringWithComma(b, convertDate(fields.getString("created"), dateFormat));
        CliUtils.appendDoubleQuoteStringWithComma(b, convertDate(fields.getString("updated"), dateFormat));
        CliUtils.appendDoubleQuoteStringWithComma(b, convertDate(fields.getString("duedate"), dateFormat));
        CliUtils.appendDoubleQuoteStringWithComma(b, convertDate(fields.getString("resolutiondate"), dateFormat));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("summary"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("description"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("environment"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("components"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getLong("components"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("versions"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getLong("versions"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("fixVersions"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getLong("fixVersions"));

        //Without the time tracking field, empty columns keep the row aligned with the header.
        if(fields.get("timetracking") instanceof FieldTimeTracking) {
            FieldTimeTracking fieldTimeTracking = (FieldTimeTracking)fields.get("timetracking");
            // Estimates go into the CSV as raw seconds, unlike the minutes shown in the text
            // output.
            CliUtils.appendDoubleQuoteStringWithComma(b, fieldTimeTracking.getOriginalEstimateInSeconds());
            CliUtils.appendDoubleQuoteStringWithComma(b, fieldTimeTracking.getRemainingEstimateInSeconds());
            CliUtils.appendDoubleQuoteStringWithComma(b, fields.getLong("timespent"));
        }
        else
            b.append("\"\",\"\",\"\",");

        // Aggregate values use the "aggregateTimetracking" field and the "aggregatetimespent"
        // long, with the same three-column fallback.
        if(fields.get("aggregateTimetracking") instanceof FieldTimeTracking) {
            FieldTimeTracking fieldTimeTracking = (FieldTimeTracking)fields.get("aggregateTimetracking");
            CliUtils.appendDoubleQuoteStringWithComma(b, fieldTimeTracking.getOriginalEstimateInSeconds());
            CliUtils.appendDoubleQuoteStringWithComma(b, fieldTimeTracking.getRemainingEstimateInSeconds());
            CliUtils.appendDoubleQuoteStringWithComma(b, fields.getLong("aggregatetimespent"));
        }
        else
            b.append("\"\",\"\",\"\",");

        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("votes"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("watches"));
        CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("labels"));

        // Subtask keys are joined into one quoted column with the CliUtils default separator.
        CliUtils.appendDoubleQuoteString(b, CliUtils.listToSeparatedString(getSubtaskKeyList()));

        if(doLinks) {
            b.append(",");
            // Writes six quoted columns, each a comma-joined list over all links; for example two
            // links give "ABC-2,ABC-3" under Link Keys.
            appendIssueLinksColumns(b);
        }

        if(doComments) {
            b.append(",");
            Field comments = fields.get("comment");
            boolean wroteRow = false;
            if(comments instanceof FieldAsArray) {
                FieldAsArray fieldAsArray = (FieldAsArray)comments;
                List<Field> list = fieldAsArray.getList();
                if(list != null && list.size() > 0) {
                    // The last entry of the comment list fills the Last Comment columns. If it is
                    // not a FieldComment, or the list is empty or the field is not an array, the
                    // three columns are written empty.
                    Field topField = list.get(list.size()-1);
                    if(topField instanceof FieldComment) {
                        FieldComment fieldComment = (FieldComment)topField;
                        CliUtils.appendDoubleQuoteStringWithComma(b, fieldComment.getAuthor());
                        CliUtils.appendDoubleQuoteStringWithComma(b, fieldComment.getCreated(dateFormat));
                        CliUtils.appendDoubleQuoteString(b, fieldComment.getBody());
                        wroteRow = true;
                    }
                }
            }

            // Three empty quoted columns keep the row aligned with the header's comment group.
            if(!wroteRow)
                b.append("\"\",\"\",\"\"");
        }

        // Security name and id columns, matching the header's last optional group.
        if(doSecurity) {
            b.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(b, fields.getString("security"));
            CliUtils.appendDoubleQuoteString(b, fields.getLong("security"));
        }

        // One column per custom field in the metadata set's iteration order; a null value is
        // written as an empty quoted string.
        if(doCustom) {
            for(FieldMeta field : fields.getMeta().getCustomFieldMetaSet()) {
                b.append(",");
                String value = fields.getString(field.getId(), formatId);
                CliUtils.appendDoubleQuoteString(b, (value == null) ? "" : value);
            }
        }
    }

    /**
     * Fills six parallel lists, one entry per link in list order, so the nth item of each column
     * describes the same link. The last column is written without a trailing comma.
     */
    protected void appendIssueLinksColumns(StringBuilder b) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        List<String> linkIssueKeyList = new ArrayList<>();
        List<String> linkIdList = new ArrayList<>();
        List<String> linkTypeIdList = new ArrayList<>();
        List<String> linkNameList = new ArrayList<>();
        List<String> linkTypeNameList = new ArrayList<>();
        List<String> linkDirectionList = new ArrayList<>();

        for(RemoteIssueLink link : getRemoteIssueLinkList()) {
            linkIssueKeyList.add(link.getToIssue());
            linkIdList.add(Long.toString(link.getId()));
            linkTypeIdList.add(Long.toString(link.getTypeId()));
            linkNameList.add(link.getName());
            linkTypeNameList.add(link.getTypeName());
            linkDirectionList.add(link.getDirection());
        }

        CliUtils.appendDoubleQuoteStringWithComma(b, CliUtils.listToSeparatedString(linkIssueKeyList, ","));
        CliUtils.appendDoubleQuoteStringWithComma(b, CliUtils.listToSeparatedString(linkIdList, ","));
        CliUtils.appendDoubleQuoteStringWithComma(b, CliUtils.listToSeparatedString(linkTypeIdList, ","));
        CliUtils.appendDoubleQuoteStringWithComma(b, CliUtils.listToSeparatedString(linkNameList, ","));
        CliUtils.appendDoubleQuoteStringWithComma(b, CliUtils.listToSeparatedString(linkTypeNameList, ","));
        CliUtils.appendDoubleQuoteString(b, CliUtils.listToSeparatedString(linkDirectionList, ","));
    }

    /**
     * An issue counts as a subtask exactly when a parent was parsed or set.
     */
    public boolean isSubtask() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        return parent != null;
    }

    public RemoteIssueRest getParent() {
        return parent;
    }

    /**
     * (no comment)
     */
    public String getParentKey() {
        return (parent == null) ? null : parent.getKey();
    }

    /**
     * Falls back to a part of the issue key when no project object was parsed.
     */
    public String getProjectKey() {
        return (project == null) ? CliUtils.getDashSeparatedValue(key, 1) : project.getKey();
    }

    /**
     * The source pattern matches REST timestamps with milliseconds and a numeric zone offset; the
     * result is in the caller's dateFormat.
     */
    protected String convertDate(String date, String dateFormat) throws CliClient.ClientException {
        return CliUtils.convertDateStringNoException(date, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", dateFormat);
    }

    /**
     * Tries three lookups in order. First the name as given, then the id that
     * FieldConstants.fromCliName maps it to, then, case-insensitively, the estimate aliases that
     * all resolve to "timetracking". For example "OriginalEstimate" lowercases to
     * "originalestimate" and finds timetracking if the first two lookups miss. Throws
     * NotDefinedException when all three fail.
     */
    public FieldMeta getFieldMeta(String name) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException
    {
        FieldMeta fieldMeta = null;

        fieldMeta = getFields().getMeta().find(name);

        if(fieldMeta == null) {
            //Find the field by the id mapped from its CLI name.
            fieldMeta = getFields().getMeta().find(FieldConstants.fromCliName(name));

            if(fieldMeta == null) {
                //Estimate names all belong to the "timetracking" field.
                switch(name.toLowerCase()) {
                    case "originalestimate":
                    case "currentestimate":
                    case "timeestimate":
                        fieldMeta = getFields().getMeta().find("timetracking");
                        break;
                    default:
                        break;
                }
            }

            if(fieldMeta == null)
                throw new CliClient.NotDefinedException("'" + name + "'" + " is not a defined field or is not valid in this context (for instance, not being available on the appropriate screen).");
        }

        return fieldMeta;
    }

    /**
     * Makes two passes over the links and returns null when neither finds a match. Both require
     * toIssue to equal otherIssueKey exactly (case-sensitive). A first-pass match on link name
     * (ignoring case) or link id beats any second-pass match on inward or outward description or
     * type id, even one earlier in the list.
     */
    public RemoteIssueLink findLink(String otherIssueKey, String findLink) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        RemoteIssueLink foundLink = null;

        List<RemoteIssueLink> links = getRemoteIssueLinkList();
        //First look for the other issue and the link name or link id.
        for(RemoteIssueLink link : links) {
           if(link.toIssue.equals(otherIssueKey) &&
                (link.getName().equalsIgnoreCase(findLink) || link.getIdString().equals(findLink)))
               foundLink = link;

            if(foundLink != null)
                break;
        }

        //Otherwise, look for the inward or outward description or the link type id.
        if(foundLink == null) {
            for(RemoteIssueLink link : links) {
                if(link.toIssue.equals(otherIssueKey) &&
                    (link.getInwardDescription().equalsIgnoreCase(findLink) || link.getOutwardDescription().equalsIgnoreCase(findLink) || Long.toString(link.getTypeId()).equals(findLink)))
                    foundLink = link;

                if(foundLink != null)
                    break;
            }
        }

        return foundLink;
    }

    /**
     * Wraps each FieldIssueLink entry and skips entries of other types. Returns null when the
     * field exists but is not an array, and throws when it is missing.
     */
    public List<RemoteIssueLink> getRemoteIssueLinkList() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        Field fieldIssueLinks = fields.get("issuelinks");

        if(fieldIssueLinks == null)
            throw new CliClient.ClientException("Unexpected failure. Could not find issue links field. Contact support.");

        List<RemoteIssueLink> links = null;

        if(fieldIssueLinks instanceof FieldAsArray) {
            links = new ArrayList<>();

            for(Field valueField : ((FieldAsArray)fieldIssueLinks).getList()) {
                if(valueField instanceof FieldIssueLink) {
                    FieldIssueLink fieldVersion = (FieldIssueLink)valueField;
                    links.add(fieldVersion.getIssueLink());
                }
            }
        }

        return links;
    }

    /**
     * Returns null when the subtasks field is missing or not an array, and an empty list when it
     * is an array with no FieldIssue entries.
     */
    public List<RemoteIssueRest> getSubtaskList() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        Field fieldSubtasks = fields.get("subtasks");
        List<RemoteIssueRest> subtasks = null;

        if(fieldSubtasks instanceof FieldAsArray) {
            subtasks = new ArrayList<>();

            for(Field valueField : ((FieldAsArray)fieldSubtasks).getList()) {
                if(valueField instanceof FieldIssue) {
                    FieldIssue fieldFixVersion = (FieldIssue)valueField;
                    RemoteIssueRest remoteIssue = fieldFixVersion.getRemoteIssue();
                    subtasks.add(remoteIssue);
                }
            }
        }

        return subtasks;
    }

    /**
     * Same traversal as getSubtaskList but keeps only the keys, which is what the CSV subtask
     * column needs.
     */
    protected List<String> getSubtaskKeyList() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        Field fieldSubtasks = fields.get("subtasks");
        List<String> subtasks = null;

        if(fieldSubtasks instanceof FieldAsArray) {
            subtasks = new ArrayList<>();

            for(Field valueField : ((FieldAsArray)fieldSubtasks).getList()) {
                if(valueField instanceof FieldIssue) {
                    FieldIssue fieldFixVersion = (FieldIssue)valueField;
                    subtasks.add(fieldFixVersion.getKey());
                }
            }
        }

        return subtasks;
    }

    /**
     * Keeps the input order, one key per issue, including null keys.
     */
    public static List<String> getIssueKeyList(List<RemoteIssueRest> remoteIssueList) {
        List<String> keyList = new ArrayList<>();

        for(RemoteIssueRest remoteIssue : remoteIssueList) {
            keyList.add(remoteIssue.getKey());
        }

        return keyList;
    }

    /**
     * Plain lexicographic String comparison, so "ABC-10" sorts before "ABC-9", because '1' sorts
     * before '9'.
     */
    public int compareTo(RemoteIssueRest another) {
        return getKey().compareTo(another.getKey());
    }

    /**
     * Shared comparator that delegates to compareTo, for sorting issue lists by key.
     */
    public static Comparator<RemoteIssueRest> comparator = new Comparator<RemoteIssueRest>() {
        @Override
        public int compare(RemoteIssueRest o1, RemoteIssueRest o2) {
            return o1.compareTo(o2);
        }
    };

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public RemoteProjectRest getProject() {
        return project;
    }
    public void setProject(RemoteProjectRest project) {
        this.project = project;
    }
    public Fields getFields() {
        return fields;
    }
    public void setFields(Fields fields) {
        this.fields = fields;
    }
    /**
     * These getters return the Fields string form without ids, the same as getString without the
     * formatId argument.
     */
    public String getSummary() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("summary"); }
    public String getDescription() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("description"); }
    public String getEnvironment() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("environment"); }
    public String getIssueType() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("issuetype"); }
    public String getPriority() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("priority"); }
    public String getStatus() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("status"); }
    public String getResolution() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("resolution"); }
    public String getReporter() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("reporter"); }
    public String getAssignee() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("assignee"); }
    public String getLabels() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("labels"); }
    public String getComponents() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("components"); }
    public String getAffectedVersions() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("versions"); }
    public String getFixVersions() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("fixVersions"); }
    public String getVotes() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("votes"); }
    public String getWatches() throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException { return getFields().getString("watches"); }
    public PrintStream getVerboseOut() {
        return verboseOut;
    }
    public void setVerboseOut(PrintStream verboseOut) {
        this.verboseOut = verboseOut;
    }

}
