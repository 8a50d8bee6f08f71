/*
 * Models a named scheme entity whose kind is one of the notification, permission, issue security
 * or workflow type strings declared below, built from a JSON object or from plain values. Static
 * helpers find a scheme in a collection by name or id and turn a type string into a REST path.
 */
package org.ellaria.jira.cli.objects;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

// abstract class to hold notification, permission, issue security and workflow schemes
@SuppressWarnings("AccessStaticViaInstance")
public abstract class RemoteScheme extends RemoteEntity {
    /**
     * Holds the kind of scheme, normally one of the constants below; the setter accepts any
     * string.
     */
    protected String type;

    // types
    public static final String NOTIFICATION_SCHEME = "NotificationScheme";
    public static final String PERMISSION_SCHEME = "PermissionScheme";
    public static final String ISSUE_SECURITY_SCHEME = "IssueSecurityScheme";
    public static final String WORKFLOW_SCHEME = "WorkflowScheme";

    /**
     * Reads description, id and name from the JSON and passes them to the value constructor, which
     * takes description first, not name.
     */
    public RemoteScheme(JSONObject json, String type) {
        this(JsonUtils.getString(json, "description"), JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"), type);
    }

    public RemoteScheme(String description, Long id, String name, String type) {
        super(id, name, description);
        this.type = type;
    }

    // match by name or by numeric id
    public static RemoteScheme lookupScheme(Collection<RemoteScheme> list, String value) {
        // A blank value matches nothing. Otherwise the first scheme in iteration order whose name
        // equals the value wins. A value of all digits may also match by id. Because isNumeric
        // rejects a sign, "-5" can only match by name.
        if (StringUtils.isNotBlank(value))
            for (RemoteScheme scheme : list)
                if (value.equals(scheme.getName()) || (StringUtils.isNumeric(value) && Long.valueOf(CliUtils.getLong(value, -1L)).equals(scheme.getId())))
                    return scheme;
        return null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Strips spaces, lowercases, and pluralises only security types: "Issue Security Scheme" gives
     * "/issuesecurityschemes", while "WorkflowScheme" gives "/workflowscheme".
     */
    public static String getRequest (String type) {
        type = type.replace(" ", "").toLowerCase();
        return '/' + type + (type.contains("security")?"s":"");
    }

    /**
     * Appends the id as a path segment; for example id "10" with type "PermissionScheme" gives
     * "/permissionscheme/10".
     */
    public static String getRequest (String id, String type) {
        return getRequest(type) + '/' + id;
    }
}
