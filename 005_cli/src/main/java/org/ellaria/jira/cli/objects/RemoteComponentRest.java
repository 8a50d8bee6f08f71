package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;

/**
 * Component built from REST JSON. Sorting through comparator orders by name.
 */
public class RemoteComponentRest extends RemoteEntity implements Comparable<RemoteEntity> {

    protected String lead;
    protected String assigneeType;
    protected String projectKey;
    protected Long projectId;

    /**
     * Constructor which requires an id and a name.
     *
     * @param id          the id for the component, as a number
     * @param name        the name for the component
     * @param description the description for the component
     */
    public RemoteComponentRest(final Long id, final String name, final String description) {
        super(id, name, description);
    }

    /**
     * Constructor which uses the JSON object to create everything.
     *
     * @param rest object to use
     */
    public RemoteComponentRest(final JSONObject rest) {
        super(rest);
        lead = CliUtils.getString(rest, "lead");
        assigneeType = CliUtils.getString(rest, "assigneeType");
        projectKey = CliUtils.getString(rest, "projectKey");
        projectId = CliUtils.getLong(rest, "projectId");
    }

    /**
     * Appends the header row in CSV format.
     *
     * @param sb           the string builder to use
     * @param outputFormat the number of additional columns
     */
    public static void appendCsvHeader(final StringBuilder sb, int outputFormat) {
        sb.append("\"Id\",\"Name\"");
        // Extra columns appear only when outputFormat is above 2. appendCsv uses the same
        // threshold, so header and rows stay aligned.
        if (outputFormat > 2) {
            sb.append(",\"Description\",\"Lead\",\"Assignee Type\"");
        }
    }

    /**
     * Appends the string to the builder in CSV format.
     *
     * @param sb the string builder being used
     */
    public void appendCsv(final StringBuilder sb, int outputFormat) {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteString(sb, getName());
        if (outputFormat > 2) {
            // The name above is written without a trailing comma, so the separator for the extra
            // columns is added here.
            sb.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(sb, getDescription());
            CliUtils.appendDoubleQuoteStringWithComma(sb, getLead());
            CliUtils.appendDoubleQuoteString(sb, getAssigneeType());
        }
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = super.getJson();

        // The project is sent as its key, not its id.
        json.put("project", getProjectKey());

        json.put("assigneeType", getAssigneeType());
        // A non-blank lead is sent as leadUserName together with isAssigneeTypeValid false. A
        // blank or null lead sends only isAssigneeTypeValid true.
        if (StringUtils.isNotBlank(getLead())) {
            json.put("leadUserName", lead);
            json.put("isAssigneeTypeValid", false);
        } else {
            json.put("isAssigneeTypeValid", true);
        }

        return json;
    }

    /* Getters and setters */

    /**
     * Returns the field lead.
     *
     * @return the field lead.
     */
    public String getLead() {
        return lead;
    }

    /**
     * Sets the lead.
     *
     * @param lead the new lead
     */
    public void setLead(final String lead) {
        this.lead = lead;
    }

    /**
     * Returns the field assigneeType.
     *
     * @return the field assigneeType.
     */
    public String getAssigneeType() {
        return assigneeType;
    }

    /**
     * Sets the assignee type.
     *
     * @param assigneeType the new assigneeType
     */
    public void setAssigneeType(final String assigneeType) {
        this.assigneeType = assigneeType;
    }

    /**
     * Returns the field projectKey.
     *
     * @return the field projectKey.
     */
    public String getProjectKey() {
        return projectKey;
    }

    /**
     * Sets the projectKey.
     *
     * @param projectKey the new projectKey
     */
    public void setProjectKey(final String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * Returns the field projectId.
     *
     * @return the field projectId.
     */
    public Long getProjectId() {
        return projectId;
    }

    /**
     * Sets the projectId.
     *
     * @param projectId the new projectId
     */
    public void setProjectId(final Long projectId) {
        this.projectId = projectId;
    }

    public static Comparator<RemoteComponentRest> getComparator() {
        return comparator;
    }

    /**
     * Replaces the shared static comparator for every caller, not only this instance.
     */
    public static void setComparator(Comparator<RemoteComponentRest> comparator) {
        RemoteComponentRest.comparator = comparator;
    }

    /**
     * Creates a list of components, based upon a JSONArray from the JIRA REST call.
     *
     * @param array the array of components, as a JSONArray
     * @return the list of components corresponding to the JSON objects
     */
    public static List<RemoteComponentRest> getList(final JSONArray array) {
        List<RemoteComponentRest> list = new ArrayList<RemoteComponentRest>();
        // A null array gives an empty list, and elements that are not JSON objects are skipped.
        if (array != null) {
            for (Object object : array) {
                if (object instanceof JSONObject) {
                    list.add(new RemoteComponentRest((JSONObject) object));
                }
            }
        }
        return list;
    }

    /**
     * Compares the component to another by name.
     *
     * @param object the other component
     * @return the comparison of the two
     */
    public int compareTo(final RemoteComponentRest object) {
        // The name comparison is case-sensitive, unlike attachments. A null name throws
        // NullPointerException.
        return (getName().compareTo(object.getName()));
    }

    /**
     * Public static comparator used when sort an arrays/maps with these objects.
     */
    public static Comparator<RemoteComponentRest> comparator = new Comparator<RemoteComponentRest>() {
        @Override
        public int compare(final RemoteComponentRest o1, final RemoteComponentRest o2) {
            return o1.compareTo(o2);
        }
    };
}
