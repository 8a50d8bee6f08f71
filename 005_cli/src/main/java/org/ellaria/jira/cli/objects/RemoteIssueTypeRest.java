/*
 * Represents an issue type with an icon URL and a subtask flag on top of the shared id, name and
 * description. getList turns a JSON array into these objects, and getRequestBase supplies the
 * fixed resource path.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;

public class RemoteIssueTypeRest extends RemoteEntity {

    protected String iconUrl;
    protected Boolean isSubtask;

    public RemoteIssueTypeRest(long id, String name, String description) {
        super(Long.valueOf(id), name, description);
    }

    public RemoteIssueTypeRest(JSONObject jsonIssueType) {
        super(jsonIssueType);
        iconUrl = CliUtils.getString(jsonIssueType, "iconUrl");
        isSubtask = CliUtils.getBoolean(jsonIssueType, "subtask");
    }

    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public Boolean isSubtask() { return isSubtask; }
    public void setSubtask(Boolean isSubtask) { this.isSubtask = isSubtask; }

    /**
     * Elements that are not JSON objects are skipped. An array holding two objects and one string
     * yields a list of two, and an empty array yields an empty list.
     */
    public static List<RemoteIssueTypeRest> getList(JSONArray jsonArray) {
        List<RemoteIssueTypeRest> list = new ArrayList<>();

        for (Object jsonIssueTypeObject : jsonArray) {
            if (jsonIssueTypeObject instanceof JSONObject)
                list.add(new RemoteIssueTypeRest((JSONObject)jsonIssueTypeObject));
        }

        return list;
    }

    public static String getRequestBase() {
        return "/issuetype";
    }

}
