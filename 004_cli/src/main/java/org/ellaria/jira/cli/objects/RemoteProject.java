/*
 * Holds a Jira project that is built either from an id, name and description, which starts with
 * empty lists, or from project JSON that is kept so that issue types, components, versions and
 * category are parsed only when their getters are first called. Callers attach the schemes and the
 * issue count after construction through the setters, and the output methods read them back.
 * appendFormattedOutput writes readable text, and getCsvHeader and appendCsv write CSV with
 * matching columns for the same outputFormat. Static helpers build the REST request paths and
 * check project types.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

/**
 * A Jira project with its lead, category, type, components, versions, issue types and schemes.
 * Lists and category are read from the project's JSON on first use.
 */
public class RemoteProject extends IdNameDescriptionEntity {

    /**
     * The key is also used by getUrl to build the browse link, by getName when the name is blank,
     * and by compareTo for sorting.
     */
    protected String key;
    protected String assigneeType;
    protected RemoteUser lead;
    protected String projectType;
    protected String projectUrl;
    protected String self;

    protected RemoteProjectCategory projectCategory;
    /**
     * Stays null until setIssueCount is called, and the formatted output leaves out the issue
     * count line while it is null.
     */
    protected Long issueCount = null;
    protected List<RemoteComponent> components;
    protected List<RemoteVersion> versions;
    protected List<RemoteIssueType> issueTypes;
    /**
     * Starts false, so the scheme lines are written unless setSchemeInformationNotAvailable(true)
     * is called.
     */
    protected Boolean schemeInformationNotAvailable = false;

    protected RemoteScheme issueSecurityScheme;
    protected RemoteScheme notificationScheme;
    protected RemotePermissionScheme permissionScheme;
    protected RemotePriorityScheme priorityScheme;

    /**
     * Null for a project made with the id constructor, so the lazy getters then just return
     * whatever their fields hold.
     */
    protected JSONObject constructorJson;

    public RemoteProject(Long id, String name, String description) {
        super(id, name, description);
        versions = new ArrayList<RemoteVersion>();
        components = new ArrayList<RemoteComponent>();
        issueTypes = new ArrayList<RemoteIssueType>();
    }

    /**
     * Leaves the lists and category null so their getters parse them from the kept JSON on first
     * use. The lead is read from the nested lead object. A missing projectTypeKey gives null.
     */
    public RemoteProject(JSONObject jsonProject) {
        super(jsonProject);
        this.constructorJson = jsonProject;
        key = JsonUtils.getString(jsonProject, "key");
        assigneeType = JsonUtils.getString(jsonProject, "assigneeType");
        JSONObject leadJson = JsonUtils.getJson(jsonProject, "lead");
        // A project with no nested lead object keeps a null lead, and getLeadAsString then gives
        // "".
        lead = leadJson == null ? null : new RemoteUser(leadJson);
        projectUrl = JsonUtils.getString(jsonProject, "url");
        projectType = JsonUtils.getStringOrNull(jsonProject, "projectTypeKey");
        self = JsonUtils.getString(jsonProject, "self");
    }

    /** The project types Jira knows. */
    protected static final List<String> VALID_PROJECT_TYPES = Arrays.asList("software", "business", "service_desk");

    /**
     * suppressId removes the Id line and also the ids after the scheme names. The project type,
     * category and issue count lines appear only when they are non-null. The issue security,
     * notification and permission lines are always written when scheme information is available,
     * empty when the scheme is unset, but the priority line appears only when a priority scheme is
     * set.
     */
    public void appendFormattedOutput(StringBuilder sb, boolean suppressId) {
        PrettyUtils.appendLine(sb, "Key", getKey());
        if (!suppressId) {
            PrettyUtils.appendLine(sb, "Id", getId());
        }
        PrettyUtils.appendLine(sb, "Name", getName());
        PrettyUtils.appendLine(sb, "Description", getDescription());
        PrettyUtils.appendLine(sb, "Lead", getLeadAsString());
        PrettyUtils.appendLine(sb, "Default assignee", getAssigneeType());
        if (getProjectType() != null)
            PrettyUtils.appendLine(sb, "Project type", getProjectType());
        PrettyUtils.appendLine(sb, "Project URL", getProjectUrl());
        PrettyUtils.appendLine(sb, "JIRA URL", getUrl());
        if (getProjectCategory() != null)
            PrettyUtils.appendLine(sb, "Category", getProjectCategory().getName());
        if (issueCount != null)
            PrettyUtils.appendLine(sb, "Issue count", issueCount);
        if (isSchemeInformationAvailable()) {
            appendScheme(sb, "Issue security scheme", getIssueSecurityScheme() == null ? null : getIssueSecurityScheme().getName(),
                    getIssueSecurityScheme() == null ? null : getIssueSecurityScheme().getId(), suppressId);
            appendScheme(sb, "Notification scheme", getNotificationScheme() == null ? null : getNotificationScheme().getName(),
                    getNotificationScheme() == null ? null : getNotificationScheme().getId(), suppressId);
            appendScheme(sb, "Permission scheme", getPermissionScheme() == null ? null : getPermissionScheme().getName(),
                    getPermissionScheme() == null ? null : getPermissionScheme().getId(), suppressId);
            if (getPriorityScheme() != null) {
                appendScheme(sb, "Priority scheme", getPriorityScheme().getName(), getPriorityScheme().getId(), suppressId);
            }
        }
    }

    protected void appendScheme(StringBuilder sb, String heading, String name, Long id, boolean suppressId) {
        // For example, name "Default" with id 10000 gives "Default (10000)", or just "Default"
        // with suppressId; a null name gives "" whatever the id is.
        PrettyUtils.appendLine(sb, heading, (name == null) ? "" : name + (suppressId ? "" : " (" + id + ")"));
    }

    /**
     * Must give the same columns as appendCsv for the same arguments. outputFormat above 1 adds
     * the issue count and above 2 the scheme columns, with the priority scheme when asked for.
     */
    public static String getCsvHeader(int outputFormat, boolean includePriorityScheme) {
        StringBuilder sb = new StringBuilder();
        // Ten base columns, so outputFormat 3 with the priority scheme gives 10 + 1 + 4 = 15
        // columns.
        sb.append("\"Key\",\"Id\",\"Name\",\"Description\",\"Lead\",\"Default Assignee\",\"Project Type\",\"Category\",\"Project URL\",\"JIRA URL\"");
        if (outputFormat > 1)
            sb.append(",\"Issue Count\"");
        if (outputFormat > 2)
            sb.append(",\"Issue Security Scheme\",\"Notification Scheme\",\"Permission Scheme\"").append(includePriorityScheme ? ",\"Priority Scheme\"" : "");
        return sb.toString();
    }

    @Override
    public void appendCsv(StringBuilder sb) {
        // Format 1 gives only the ten base columns, the same as getCsvHeader(1, false).
        appendCsv(sb, 1, false);
    }

    public void appendCsv(StringBuilder sb, int outputFormat, boolean includePriorityScheme) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getLeadAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getAssigneeType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProjectType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProjectCategoryName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProjectUrl());
        // The last base field has no trailing comma, so the later blocks supply their own leading
        // comma.
        CliUtils.appendDoubleQuoteString(sb, getUrl());
        // With outputFormat 2 the row ends with the JIRA URL, then a comma, then the quoted issue
        // count.
        if (outputFormat > 1) {
            sb.append(",");
            CliUtils.appendDoubleQuoteString(sb, issueCount);
        }
        if (outputFormat > 2) {
            sb.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(sb, (getIssueSecurityScheme() == null) ? "" : getIssueSecurityScheme().getName());
            CliUtils.appendDoubleQuoteStringWithComma(sb, (getNotificationScheme() == null) ? "" : getNotificationScheme().getName());
            // The permission scheme has no trailing comma, so that the row ends cleanly when the
            // priority scheme is not included; the priority block adds its own leading comma.
            CliUtils.appendDoubleQuoteString(sb, (getPermissionScheme() == null) ? "" : getPermissionScheme().getName());
            if (includePriorityScheme) {
                sb.append(",");
                CliUtils.appendDoubleQuoteString(sb, (getPriorityScheme() == null) ? "" : getPriorityScheme().getName());
            }
        }
    }

    public String getKey()  { return key; }
    public void setKey(String key) { this.key = key; }
    public String getAssigneeType() { return assigneeType; }
    /**
     * Only this setter upper-cases the value; the JSON constructor stores the assignee type
     * exactly as Jira sends it.
     */
    public void setAssigneeType(String assigneeType) { this.assigneeType = (assigneeType == null) ? null : assigneeType.toUpperCase(); }
    public RemoteUser getLead() { return lead; }
    public void setLead(RemoteUser lead) { this.lead = lead; }

    /** The lead's user id; "" when there is no lead. */
    public String getLeadAsString() {
        return getLeadAsString(false);
    }

    /** The lead's key (the account id on Cloud) when asked for, else its user id. */
    public String getLeadAsString(boolean useKey) {
        // defaultString turns a lead without the chosen id into "", so the CSV and text output
        // never get null from here.
        return lead == null ? "" : StringUtils.defaultString(useKey ? lead.getUserKey() : lead.getUserId());
    }

    public String getProjectType() { return projectType; }
    public void setProjectType(String projectType) { this.projectType = projectType; }
    public String getProjectUrl() { return projectUrl; }
    public void setProjectUrl(String projectUrl) { this.projectUrl = projectUrl; }
    public String getSelf() { return self; }
    public void setSelf(String self) { this.self = self; }

    /** True for a team-managed (next-gen) project, whose schemes cannot be changed. */
    public boolean isNextGen() {
        // Compares the style field of the kept JSON with "next-gen", so any other style value
        // gives false.
        return "next-gen".equals(JsonUtils.getString(constructorJson, "style"));
    }

    public List<RemoteIssueType> getIssueTypes() {
        // Parsed once from the kept JSON and cached. A list given by the id constructor is
        // returned unchanged.
        if (issueTypes == null && constructorJson != null) {
            issueTypes = RemoteIssueType.getList(JsonUtils.getJsonArray(constructorJson, "issueTypes"));
        }
        return issueTypes;
    }

    public List<RemoteComponent> getComponents() {
        if (components == null && constructorJson != null) {
            components = RemoteComponent.getList(JsonUtils.getJsonArray(constructorJson, "components"));
            // Only the list parsed from the JSON is sorted here; lists given through setComponents
            // or made by the id constructor keep the order they came in.
            Collections.sort(components, RemoteComponent.comparator);
        }
        return components;
    }

    public void setComponents(List<RemoteComponent> components) {
        this.components = components;
    }

    public List<RemoteVersion> getVersions() {
        if (versions == null && constructorJson != null)
            versions = RemoteVersion.getList(JsonUtils.getJsonArray(constructorJson, "versions"));
        return versions;
    }

    public void setVersions(List<RemoteVersion> versions) {
        this.versions = versions;
    }

    public RemoteScheme getIssueSecurityScheme() {
        return issueSecurityScheme;
    }

    public void setIssueSecurityScheme(RemoteScheme issueSecurityScheme) {
        this.issueSecurityScheme = issueSecurityScheme;
    }

    public RemoteScheme getNotificationScheme() {
        return notificationScheme;
    }

    public void setNotificationScheme(RemoteScheme notificationScheme) {
        this.notificationScheme = notificationScheme;
    }

    public RemotePermissionScheme getPermissionScheme() {
        return permissionScheme;
    }

    public void setPermissionScheme(RemotePermissionScheme permissionScheme) {
        this.permissionScheme = permissionScheme;
    }

    public RemotePriorityScheme getPriorityScheme() {
        return priorityScheme;
    }

    public void setPriorityScheme(RemotePriorityScheme priorityScheme) {
        this.priorityScheme = priorityScheme;
    }

    /** Sets the scheme of the scheme's own type. */
    public void setScheme(RemoteScheme remoteScheme) {
        // A null scheme is ignored here and clears nothing, because no type can be read from it.
        if (remoteScheme != null) {
            setScheme(remoteScheme, remoteScheme.getType());
        }
    }

    /**
     * Unknown scheme types are ignored.
     */
    public void setScheme(RemoteScheme remoteScheme, String schemeType) {
        // schemeType must not be null, because a switch on a null String throws
        // NullPointerException. A null remoteScheme with a known type clears that scheme. The
        // priority scheme is never set here and can only be set through setPriorityScheme.
        switch (schemeType) {
            case "IssueSecurityScheme":
                setIssueSecurityScheme(remoteScheme);
                break;
            case "NotificationScheme":
                setNotificationScheme(remoteScheme);
                break;
            case "PermissionScheme":
                // The permission scheme is stored as a new RemotePermissionScheme that copies only
                // the id, name and description.
                setPermissionScheme((remoteScheme == null) ? null
                        : new RemotePermissionScheme(remoteScheme.getId(), remoteScheme.getName(), remoteScheme.getDescription()));
                break;
            default:
                break;
        }
    }

    public void setIssueTypes(List<RemoteIssueType> issueTypes) {
        this.issueTypes = issueTypes;
    }

    /**
     * The browse URL derived from self by replacing everything from "rest/api/" on. Example:
     * ".../rest/api/2/project/10000" with key ABC gives ".../browse/ABC". "" without self.
     */
    public String getUrl() {
        // The pattern is greedy, so everything after "rest/api/" up to the end of self is
        // replaced.
        return StringUtils.isBlank(getSelf()) ? "" : getSelf().replaceFirst("rest/api/.*", "browse/" + getKey());
    }

    public String getIconUrl() {
        return JsonUtils.getString(JsonUtils.getJson(constructorJson, "avatarUrls"), "48x48");
    }

    public void setSchemeInformationNotAvailable(boolean schemeInformationNotAvailable) {
        this.schemeInformationNotAvailable = schemeInformationNotAvailable;
    }

    public void setIssueCount(long issueCount) {
        this.issueCount = issueCount;
    }

    /** True for the short form of a project that an issue carries, without lead and lists. */
    public boolean isMinimal() {
        // False for the id constructor, because there is no kept JSON to check.
        return constructorJson != null && !constructorJson.containsKey("lead");
    }

    public Long getIssueCount() {
        return issueCount;
    }

    // Falls back to the project key when the name is blank.
    @Override
    public String getName() {
        // Both the text and the CSV output call this, so a project with a blank name shows its key
        // in the Name column.
        String name = super.getName();
        return StringUtils.isBlank(name) ? getKey() : name;
    }

    public RemoteProjectCategory getProjectCategory() {
        // When the JSON has no projectCategory the field stays null, so the check runs again on
        // each call, but nothing is cached.
        if (projectCategory == null && constructorJson != null) {
            JSONObject json = JsonUtils.getJson(constructorJson, "projectCategory");
            if (json != null) // projectCategory may be null
                projectCategory = new RemoteProjectCategory(json);
        }
        return projectCategory;
    }

    public String getProjectCategoryName() {
        // A project with no category gives "", which keeps the Category CSV column filled.
        return getProjectCategory() == null ? "" : getProjectCategory().getName();
    }

    public void setProjectCategory(RemoteProjectCategory projectCategory) {
        this.projectCategory = projectCategory;
    }

    public boolean isSchemeInformationAvailable() {
        return !schemeInformationNotAvailable;
    }

    public static String getRequestBase() {
        return "/project";
    }

    public static String getRequest(String projectKey) {
        // The key is upper-cased, so "abc" gives "/project/ABC".
        return getRequestBase() + '/' + projectKey.toUpperCase();
    }

    public static String getRequest(String projectKey, String schemeType) {
        // "IssueSecurityScheme" maps to its own path segment, and any other type is just
        // lower-cased, so "NotificationScheme" with key ABC gives
        // "/project/ABC/notificationscheme".
        String description = schemeType.equals("IssueSecurityScheme") ? "issuesecuritylevelscheme" : schemeType.toLowerCase();
        return getRequest(projectKey) + '/' + description;
    }

    public static String getRequestRole(String projectKey) {
        return getRequest(projectKey) + "/role";
    }

    public static String getRequestRole(String projectKey, long roleId) {
        // For example, key "abc" and role 10002 give "/project/ABC/role/10002".
        return getRequestRole(projectKey) + "/" + roleId;
    }

    public static String getValidProjectTypes() {
        return CliUtils.listToSeparatedString(VALID_PROJECT_TYPES, ", ");
    }

    public static String getInvalidTypeMessage(String type) {
        return "Project type " + CliUtils.quoteString(type) + " is not valid. Valid types are " + getValidProjectTypes() + ".";
    }

    /** True for a known project type; with throwException an unknown type is an error. */
    public static boolean isValidProjectType(String type, boolean throwException) throws CliClient.ClientException {
        // The check ignores case, so "Software" is valid. A null type is invalid, and the error
        // message quotes the given type.
        boolean valid = type != null && VALID_PROJECT_TYPES.contains(type.toLowerCase());
        if (!valid && throwException) {
            throw new CliClient.ClientException(getInvalidTypeMessage(type));
        }
        return valid;
    }

    /**
     * This overload is used by comparator. It orders by key, case-sensitively.
     */
    public int compareTo(RemoteProject o) {
        // Both keys must be non-null. Upper-case letters sort before lower-case ones, so "ZED"
        // comes before "abc".
        return this.getKey().compareTo(o.getKey());
    }

    /**
     * A shared comparator that hands each pair to compareTo, so any sort that uses it orders
     * projects by key.
     */
    public static Comparator<RemoteProject> comparator = new Comparator<RemoteProject>() {
        @Override
        public int compare(RemoteProject o1, RemoteProject o2) {
            return o1.compareTo(o2);
        }
    };
}
