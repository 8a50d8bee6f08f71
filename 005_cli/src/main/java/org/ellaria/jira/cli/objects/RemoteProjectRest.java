package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.soap.jira.RemoteProject;
import org.ellaria.common.soap.jira.RemoteScheme;

public class RemoteProjectRest extends RemoteEntity implements Comparable<RemoteEntity> {

    protected String key;
    protected String assigneeType;
    protected String lead;
    protected String projectType;
    protected String projectUrl;
    protected String self;

    protected RemoteProjectCategory projectCategory;
    protected RemoteProject soapProject;
    protected List<RemoteComponentRest> components;
    protected List<RemoteVersionRest> versions;
    protected List<RemoteIssueTypeRest> issueTypes;
    /**
     * Defaults to false, so scheme details are shown and exported unless a caller marks them
     * unavailable.
     */
    protected Boolean schemeInformationNotAvailable = false;

    protected RemoteIssueSecurityScheme issueSecurityScheme;
    protected RemoteNotificationScheme notificationScheme;
    protected RemotePermissionSchemeRest permissionScheme;

    /**
     * Kept so issue types, components, versions and category are parsed on first request, not in
     * the constructor.
     */
    protected JSONObject constructorJson;

    /**
     * Starts with empty lists, so the lazy getters never parse JSON for this instance.
     */
    public RemoteProjectRest(Long id, String name, String description) {
        super(id, name, description);
        versions = new ArrayList<>();
        components = new ArrayList<>();
        issueTypes = new ArrayList<>();
    }

    /**
     * Leaves the lists and category null so their getters parse them from the kept JSON on first
     * use. Lead is the "name" of the nested lead object. A missing projectTypeKey gives null.
     */
    public RemoteProjectRest(JSONObject jsonProject) throws AbstractRemoteClient.RemoteRestException {
        super(jsonProject);
        this.constructorJson = jsonProject;
        key = CliUtils.getString(jsonProject, "key");
        assigneeType = CliUtils.getString(jsonProject, "assigneeType");
        lead = CliUtils.getString(CliUtils.getJson(CliUtils.getString(jsonProject, "lead")), "name");
        projectUrl = CliUtils.getString(jsonProject, "url");
        projectType = CliUtils.getStringOrNull(jsonProject, "projectTypeKey");
        self = CliUtils.getString(jsonProject, "self");
    }

    /**
     * The id must be a numeric string or parseLong throws. soapProject is set before the schemes
     * so each setter also writes the converted scheme back into it. No JSON is kept, so the list
     * getters return null for this instance.
     */
    public RemoteProjectRest(RemoteProject remoteProject) throws AbstractRemoteClient.RemoteRestException {
        super(Long.parseLong(remoteProject.getId()), remoteProject.getName(), remoteProject.getDescription());
        key = remoteProject.getKey();
        lead = remoteProject.getLead();
        projectUrl = remoteProject.getProjectUrl();
        soapProject = remoteProject;
        setScheme(remoteProject.getIssueSecurityScheme(), "IssueSecurityScheme");
        setScheme(remoteProject.getNotificationScheme(), "NotificationScheme");
        setScheme(remoteProject.getPermissionScheme(), "PermissionScheme");
    }

    public void appendFormattedOutput(StringBuilder sb, boolean suppressId) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        sb.append('\n').append(CliUtils.prettyOutput("Key", getKey()));
        sb.append('\n').append(CliUtils.prettyOutput("Id", getId()));
        sb.append('\n').append(CliUtils.prettyOutput("Name", getName()));
        sb.append('\n').append(CliUtils.prettyOutput("Description", getDescription()));
        sb.append('\n').append(CliUtils.prettyOutput("Lead", getLead()));
        sb.append('\n').append(CliUtils.prettyOutput("Default assignee", getAssigneeType()));
        // Omitted when null rather than printed empty.
        if (getProjectType() != null)
            sb.append('\n').append(CliUtils.prettyOutput("Project type", getProjectType()));
        sb.append('\n').append(CliUtils.prettyOutput("Project URL", getProjectUrl()));
        sb.append('\n').append(CliUtils.prettyOutput("JIRA URL", getUrl()));
        if (getProjectCategory() != null)
            sb.append('\n').append(CliUtils.prettyOutput("Category", getProjectCategory().getName()));
        // The Special getters fall back to the SOAP project's schemes when no REST scheme is set.
        if (isSchemeInformationAvailable()) {
            appendScheme(sb, "Issue security scheme", getIssueSecuritySchemeSpecial(), suppressId);
            appendScheme(sb, "Notification scheme", getNotificationSchemeSpecial(), suppressId);
            appendScheme(sb, "Permission scheme", getPermissionSchemeSpecial(), suppressId);
        }
    }

    /**
     * Example: name "Default" with id 10000 gives "Default (10000)", or "Default" when suppressId
     * is set. A null scheme prints an empty value.
     */
    protected void appendScheme(StringBuilder sb, String heading, RemoteScheme remoteScheme, boolean suppressId) {
        sb.append('\n').append(
                CliUtils.prettyOutput(heading,
                        (remoteScheme == null) ? "" : remoteScheme.getName() + (suppressId ? "" : " (" + remoteScheme.getId() + ")")));
    }

    /**
     * Must give the same columns as appendCsv for the same arguments. isJira70OrHigher adds two
     * columns, and outputFormat above 1 adds three scheme columns.
     */
    public static String getCsvHeader(int outputFormat, boolean isJira70OrHigher) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"Key\",\"Id\",\"Name\",\"Description\",\"Lead\",");
        if (isJira70OrHigher) {
            sb.append("\"Default Assignee\",\"Project Type\",");
        }
        sb.append("\"Project URL\",\"JIRA URL\"");
        if (outputFormat > 1)
            sb.append(",\"Issue Security Scheme\",\"Notification Scheme\",\"Permission Scheme\"");
        return sb.toString();
    }

    public void appendCsv(StringBuilder sb, int outputFormat, boolean isJira70OrHigher) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getLead());
        if (isJira70OrHigher) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, getAssigneeType());
            CliUtils.appendDoubleQuoteStringWithComma(sb, getProjectType());
        }
        CliUtils.appendDoubleQuoteStringWithComma(sb, getProjectUrl());
        // The last base field has no trailing comma, so the scheme block supplies its own leading
        // comma.
        CliUtils.appendDoubleQuoteString(sb, getUrl());
        if (outputFormat > 1) {
            if (isSchemeInformationAvailable()) {
                sb.append(",");
                CliUtils.appendDoubleQuoteStringWithComma(sb, (getIssueSecurityScheme() == null) ? "" : getIssueSecurityScheme().getName());
                CliUtils.appendDoubleQuoteStringWithComma(sb, (getNotificationScheme() == null) ? "" : getNotificationScheme().getName());
                CliUtils.appendDoubleQuoteString(sb, (getPermissionScheme() == null) ? "" : getPermissionScheme().getName());
            }
            else {
                // Three empty fields keep the row aligned with the header's scheme columns.
                sb.append(",\"\",\"\",\"\"");
            }
        }
    }

    public String getKey()  { return key; }
    public void setKey(String key) { this.key = key; }

    public String getAssigneeType() { return assigneeType; }
    /**
     * Stored uppercase, and null stays null. The JSON constructor assigns the field directly and
     * keeps the server's case.
     */
    public void setAssigneeType(String assigneeType) { this.assigneeType = (assigneeType == null) ? null : assigneeType.toUpperCase(); }

    public String getLead() { return lead; }
    public void setLead(String lead) { this.lead = lead; }

    public String getProjectType() { return projectType; }
    public void setProjectType(String projectType) { this.projectType = projectType; }

    public String getProjectUrl() { return projectUrl; }
    public void setProjectUrl(String projectUrl) { this.projectUrl = projectUrl; }

    public String getSelf() { return self; }
    public void setSelf(String self) { this.self = self; }

    public List<RemoteIssueTypeRest> getIssueTypes() throws AbstractRemoteClient.RemoteRestException {
        // Parsed once from the kept JSON and cached. A list given by setIssueTypes or by the id
        // constructor is returned unchanged.
        if (issueTypes == null && constructorJson != null) {
            issueTypes = RemoteIssueTypeRest.getList(CliUtils.getJsonArray(CliUtils.getString(constructorJson, "issueTypes")));
            Collections.sort(issueTypes, RemoteIssueTypeRest.comparator);
        }
        return issueTypes;
    }

    /**
     * Sorts the cached list in place, so later getIssueTypes calls also return id order.
     */
    public List<RemoteIssueTypeRest> getIssueTypesSortedById() throws AbstractRemoteClient.RemoteRestException {
        List<RemoteIssueTypeRest> sortedIssueTypes = getIssueTypes();
        Collections.sort(sortedIssueTypes, new Comparator<RemoteIssueTypeRest>() {
            @Override
            public int compare(RemoteIssueTypeRest a, RemoteIssueTypeRest b) {
                // Compares directly instead of subtracting, so large ids cannot overflow the int
                // result.
                return (a.getId().longValue() < b.getId().longValue()) ? -1 : ((a.getId().longValue() == b.getId().longValue()) ? 0 : 1);
            }
        });
        return sortedIssueTypes;
    }

    public List<RemoteComponentRest> getComponents() throws AbstractRemoteClient.RemoteRestException {
        if (components == null && constructorJson != null) {
            components = RemoteComponentRest.getList(CliUtils.getJsonArray(CliUtils.getString(constructorJson, "components")));
            Collections.sort(components, RemoteComponentRest.comparator);
        }
        return components;
    }

    public void setComponents(List<RemoteComponentRest> components) {
        this.components = components;
    }

    /**
     * Unlike issue types and components, versions keep the order of the JSON array.
     */
    public List<RemoteVersionRest> getVersions() throws AbstractRemoteClient.RemoteRestException {
        if (versions == null && constructorJson != null)
            versions = RemoteVersionRest.getList(CliUtils.getJsonArray(CliUtils.getString(constructorJson, "versions")));
        return versions;
    }

    public void setVersions(List<RemoteVersionRest> versions) {
        this.versions = versions;
    }

    public static Comparator<RemoteProjectRest> getComparator() {
        return comparator;
    }

    public static void setComparator(Comparator<RemoteProjectRest> comparator) {
        RemoteProjectRest.comparator = comparator;
    }

    public RemoteProject getSoapProject() {
        return soapProject;
    }

    public void setSoapProject(RemoteProject soapProject) {
        this.soapProject = soapProject;
    }

    public RemoteIssueSecurityScheme getIssueSecurityScheme() {
        return issueSecurityScheme;
    }

    /**
     * Prefers the REST scheme, then the SOAP project's, else null.
     */
    public RemoteScheme getIssueSecuritySchemeSpecial() {
        return issueSecurityScheme == null ?
                (soapProject == null ? null : soapProject.getIssueSecurityScheme()) : issueSecurityScheme;
    }

    /**
     * Mirrors into soapProject so both stay in step, including clearing with null.
     */
    public void setIssueSecurityScheme(RemoteIssueSecurityScheme issueSecurityScheme) {
        this.issueSecurityScheme = issueSecurityScheme;
        if (soapProject != null)
            soapProject.setIssueSecurityScheme(issueSecurityScheme);
    }

    public RemoteNotificationScheme getNotificationScheme() {
        return notificationScheme;
    }

    public RemoteScheme getNotificationSchemeSpecial() {
        return notificationScheme == null ?
                (soapProject == null ? null : soapProject.getNotificationScheme()) : notificationScheme;
    }

    public void setNotificationScheme(RemoteNotificationScheme notificationScheme) {
        this.notificationScheme = notificationScheme;
        if (soapProject != null)
            soapProject.setNotificationScheme(notificationScheme);
    }

    public RemotePermissionSchemeRest getPermissionScheme() {
        return permissionScheme;
    }

    public RemoteScheme getPermissionSchemeSpecial() {
        return permissionScheme == null ?
                (soapProject == null ? null : soapProject.getPermissionScheme()) : permissionScheme;
    }

    /**
     * Null clears only this field. The SOAP project's permission scheme is left as it was.
     */
    public void setPermissionScheme(RemotePermissionSchemeRest permissionScheme) {
        this.permissionScheme = permissionScheme;
        if (soapProject != null && permissionScheme != null)
            soapProject.setPermissionScheme(permissionScheme.getRemotePermissionSchemeSoap());
    }

    /**
     * Unknown scheme types are ignored. The names match those passed by the SOAP constructor.
     */
    public void setScheme(RemoteScheme remoteScheme, String schemeType) {
        switch (schemeType) {
            case "IssueSecurityScheme":
                setIssueSecurityScheme((remoteScheme == null) ? null : new RemoteIssueSecurityScheme(remoteScheme));
                break;
            case "NotificationScheme":
                setNotificationScheme((remoteScheme == null) ? null : new RemoteNotificationScheme(remoteScheme));
                break;
            case "PermissionScheme":
                setPermissionScheme((remoteScheme == null) ? null : new RemotePermissionSchemeRest(remoteScheme));
                break;
        }
    }

    public void setIssueTypes(List<RemoteIssueTypeRest> issueTypes) {
        this.issueTypes = issueTypes;
    }

    /**
     * Without a SOAP project, the URL is derived from self by replacing everything from
     * "rest/api/" on. Example: ".../rest/api/2/project/10000" with key ABC gives ".../browse/ABC".
     * self must be set.
     */
    public String getUrl() {
        return (soapProject != null) ?
                soapProject.getUrl() : getSelf().replaceFirst("rest/api/.*", "browse/" + getKey());
    }

    public void setSchemeInformationNotAvailable(boolean schemeInformationNotAvailable) {
        this.schemeInformationNotAvailable = schemeInformationNotAvailable;
    }

    // Falls back to the project key when the name is blank.

    @Override
    public String getName() {
        String name = super.getName();
        return StringUtils.isBlank(name) ? getKey() : name;
    }

    public RemoteProjectCategory getProjectCategory() throws AbstractRemoteClient.RemoteRestException {
        if (projectCategory == null && constructorJson != null) {
            JSONObject json = CliUtils.getJsonOrNull(CliUtils.getString(constructorJson, "projectCategory"));
            if (json != null) // projectCategory may be null
                projectCategory = new RemoteProjectCategory(json);
        }
        return projectCategory;
    }

    public void setProjectCategory(RemoteProjectCategory projectCategory) {
        this.projectCategory = projectCategory;
    }

    public boolean isSchemeInformationAvailable() {
        return !schemeInformationNotAvailable;
    }

    /**
     * Built once and cached. Its URL is set empty, so getUrl returns "" afterwards instead of
     * deriving it from self. Later field changes reach it only through the scheme setters.
     */
    public RemoteProject getRemoteProjectSoap() {
        if (soapProject == null) {
            soapProject = new RemoteProject();
            soapProject.setId(getIdString());
            soapProject.setName(getName());
            soapProject.setDescription(getDescription());
            soapProject.setKey(getKey());
            soapProject.setLead(getLead());
            soapProject.setProjectUrl(getProjectUrl());
            soapProject.setUrl("");
            soapProject.setIssueSecurityScheme(getIssueSecurityScheme());
            soapProject.setNotificationScheme(getNotificationScheme());
            soapProject.setPermissionScheme((getPermissionScheme() == null) ? null : getPermissionScheme().getRemotePermissionSchemeSoap());
            return soapProject;
        }
        else {
            return soapProject;
        }
    }

    public void debugLog() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        StringBuilder sb = new StringBuilder();
        appendFormattedOutput(sb, false);
        // Writes to standard output.
        System.out.println("project: " + sb.toString());
    }

    public static String getRequestBase() {
        return "/project";
    }

    public static String getRequest(String projectKey) {
        // The key is uppercased, so "abc" gives "/project/ABC".
        return getRequestBase() + '/' + projectKey.toUpperCase();
    }

    public static String getRequest(String projectKey, String schemeType) {
        // Example: "IssueSecurityScheme" gives "/project/ABC/issuesecuritylevelscheme", and
        // "PermissionScheme" gives "/project/ABC/permissionscheme".
        String description = schemeType.equals("IssueSecurityScheme") ? "issuesecuritylevelscheme" : schemeType.toLowerCase();
        return getRequest(projectKey) + '/' + description;
    }

    public static String getRequestRole(String projectKey) {
        return getRequest(projectKey) + "/role";
    }

    public static String getRequestRole(String projectKey, long roleId) {
        return getRequestRole(projectKey) + "/" + roleId;
    }

    /**
     * This overload is used by comparator and is not the Comparable<RemoteEntity> method. It
     * orders by key, case-sensitively.
     */
    public int compareTo(RemoteProjectRest o) {
        return this.getKey().compareTo(o.getKey());
    }

    public static Comparator<RemoteProjectRest> comparator = new Comparator<RemoteProjectRest>() {
        @Override
        public int compare(RemoteProjectRest o1, RemoteProjectRest o2) {
            return o1.compareTo(o2);
        }
    };

}
