package org.ellaria.stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellaria.stubs.JiraStandIn.JiraError;
import org.ellaria.stubs.StandInServer.Request;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The administration part of the Jira stand-in: users with their details, properties and active
 * state (with the admin page that edits them), groups (named in any case) and their members,
 * custom field creation and removal, priority schemes, permissions and permission schemes with
 * their admin page, and the default share scope of filters.
 */
@SuppressWarnings("unchecked")
class JiraAdmin {
    /**
     * Only four project permissions are listed here, whereas Jira defines many more project
     * permissions as well as global ones.
     */
    protected static final String[] PERMISSIONS = {"BROWSE_PROJECTS", "CREATE_ISSUES", "EDIT_ISSUES", "ADMINISTER_PROJECTS"};

    protected final JiraStandIn jira;
    protected final Map<String, JSONObject> details = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, TreeSet<String>> groups = new LinkedHashMap<String, TreeSet<String>>();
    protected final Map<String, JSONObject> prioritySchemes = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> permissionSchemes = new LinkedHashMap<String, JSONObject>();
    protected String shareScope = "PRIVATE";

    JiraAdmin(JiraStandIn jira) {
        this.jira = jira;
        groups.put("jira-administrators", new TreeSet<String>());
        groups.put("jira-users", new TreeSet<String>());
        for (String name : jira.passwords.keySet()) {
            groups.get("jira-users").add(name);
        }
        groups.get("jira-administrators").add("admin");
        // The default scheme keeps id 0, as in Jira, but it starts with an empty permissions list
        // here, whereas Jira's default permission scheme comes with grants already in place.
        JSONObject scheme = JiraIssues.object("id", 0L, "name", "Default Permission Scheme", "description", "", "permissions", new JSONArray());
        permissionSchemes.put("0", scheme);
    }

    /** The details of a user as Jira shows them. */
    JSONObject userJson(String name) {
        JSONObject json = new JSONObject();
        JSONObject user = details.containsKey(name) ? details.get(name) : new JSONObject();
        if (jira.isCloud()) {
            // The account id is built from the name's hash mod 10, so there are at most ten
            // distinct ids and different users can share one; in Jira Cloud every account has its
            // own id.
            json.put("accountId", "5b10a2844c20165700ede21" + Math.abs(name.hashCode() % 10));
        } else {
            json.put("name", name);
            json.put("key", name);
        }
        json.put("displayName", user.containsKey("displayName") ? user.get("displayName") : name.substring(0, 1).toUpperCase() + name.substring(1));
        json.put("emailAddress", user.containsKey("emailAddress") ? user.get("emailAddress") : name + "@example.com");
        json.put("active", !Boolean.FALSE.equals(user.get("active")));
        // Every user reports UTC here, whereas Jira returns the time zone set for that user.
        json.put("timeZone", "UTC");
        JSONArray items = new JSONArray();
        for (Map.Entry<String, TreeSet<String>> group : groups.entrySet()) {
            if (group.getValue().contains(name)) {
                items.add(JiraIssues.object("name", group.getKey()));
            }
        }
        json.put("groups", JiraIssues.object("items", items, "size", items.size()));
        return json;
    }

    protected String userParameter(Request request) {
        String name = request.get(jira.isCloud() ? "accountId" : "username");
        return name.equals("") ? request.get("key") : name;
    }

    Object answerUser(Request request, String user, String[] path) {
        JSONObject body = jira.body(request);
        if (path.length == 3 && path[1].equals("properties")) {
            String name = userParameter(request);
            jira.findUser(name);
            JSONObject properties = properties(name);
            if (request.method.equals("PUT")) {
                properties.put(path[2], request.json instanceof JSONObject ? body.get(path[2]) : request.json);
                return null;
            }
            if (request.method.equals("DELETE")) {
                properties.remove(path[2]);
                return null;
            }
            if (!properties.containsKey(path[2])) {
                throw JiraStandIn.notFound("The property " + path[2]);
            }
            return JiraIssues.object("key", path[2], "value", properties.get(path[2]));
        }
        if (request.method.equals("POST")) {
            String name = JiraStandIn.text(body, "name");
            if (name == null || name.trim().isEmpty()) {
                throw new JiraError(400, "username", "You must specify a username.");
            }
            if (jira.passwords.containsKey(name)) {
                throw new JiraError(400, "username", "A user with that username already exists.");
            }
            if (JiraStandIn.text(body, "emailAddress") == null || !JiraStandIn.text(body, "emailAddress").contains("@")) {
                throw new JiraError(400, "email", "You must specify a valid email address.");
            }
            jira.passwords.put(name, body.get("password") == null ? "" : body.get("password").toString());
            details.put(name, JiraIssues.object("displayName", body.containsKey("displayName") && body.get("displayName") != null ? body.get("displayName") : name,
                "emailAddress", body.get("emailAddress"), "properties", new JSONObject()));
            groups.get("jira-users").add(name);
            return userJson(name);
        }
        String name = userParameter(request);
        jira.findUser(name);
        if (request.method.equals("PUT")) {
            JSONObject userDetails = details.containsKey(name) ? details.get(name) : new JSONObject();
            JiraStandIn.update(userDetails, body, "displayName", "emailAddress");
            details.put(name, userDetails);
            if (body.get("name") != null && !body.get("name").equals(name)) {
                String newName = body.get("name").toString();
                jira.passwords.put(newName, jira.passwords.remove(name));
                details.put(newName, details.remove(name));
                for (TreeSet<String> members : groups.values()) {
                    if (members.remove(name)) {
                        members.add(newName);
                    }
                }
                name = newName;
            }
            return userJson(name);
        }
        if (request.method.equals("DELETE")) {
            if (name.equals(user)) {
                throw new JiraError(400, "You cannot delete the currently logged in user.");
            }
            jira.passwords.remove(name);
            details.remove(name);
            for (TreeSet<String> members : groups.values()) {
                members.remove(name);
            }
            return null;
        }
        return userJson(name);
    }

    /** The admin form that sets a user's full name, email and active state. */
    Object editUserPage(Request request) {
        String name = request.get("editName");
        jira.findUser(name);
        JSONObject userDetails = details.containsKey(name) ? details.get(name) : new JSONObject();
        userDetails.put("displayName", request.get("fullName"));
        userDetails.put("emailAddress", request.get("email"));
        userDetails.put("active", Boolean.valueOf(request.get("active")));
        details.put(name, userDetails);
        return "<html><body>User " + name + " updated</body></html>";
    }

    protected JSONObject properties(String name) {
        if (!details.containsKey(name)) {
            details.put(name, new JSONObject());
        }
        if (!details.get(name).containsKey("properties")) {
            details.get(name).put("properties", new JSONObject());
        }
        return (JSONObject) details.get(name).get("properties");
    }

    Object answerGroup(Request request, String[] path) {
        if (path[0].equals("groups")) {
            JSONArray list = new JSONArray();
            for (String name : groups.keySet()) {
                if (name.toLowerCase().contains(request.get("query").toLowerCase())) {
                    list.add(JiraIssues.object("name", name, "html", name));
                }
            }
            // Every matching group is returned, and its html is just the plain name; Jira's group
            // picker limits the list by maxResults and marks the matched text in the html.
            return JiraIssues.object("header", "Showing " + list.size() + " of " + list.size() + " matching groups", "total", list.size(), "groups", list);
        }
        JSONObject body = jira.body(request);
        if (path.length == 1 && request.method.equals("POST")) {
            String name = JiraStandIn.text(body, "name");
            if (groupName(name) != null) {
                throw new JiraError(400, "A group or user with this name already exists.");
            }
            groups.put(name, new TreeSet<String>());
            return JiraIssues.object("name", name, "self", jira.getUrl() + "/rest/api/2/group?groupname=" + name);
        }
        String name = groupName(request.get("groupname"));
        TreeSet<String> members = groups.get(name);
        if (members == null) {
            throw new JiraError(404, "Specified group does not exist.");
        }
        if (path.length == 2) {
            String member = userParameter(request).equals("") ? JiraStandIn.text(body, jira.isCloud() ? "accountId" : "name") : userParameter(request);
            jira.findUser(member);
            if (request.method.equals("POST")) {
                if (!members.add(member)) {
                    throw new JiraError(400, "Cannot add user. '" + member + "' is already a member of '" + name + "'");
                }
            } else if (request.method.equals("DELETE") && !members.remove(member)) {
                throw new JiraError(400, "Cannot remove user. '" + member + "' is not a member of '" + name + "'");
            }
            return request.method.equals("DELETE") ? null : JiraIssues.object("name", name);
        }
        if (request.method.equals("DELETE")) {
            String swap = request.get("swapGroup");
            if (!swap.equals("") && groupName(swap) == null) {
                throw new JiraError(400, "Specified swap group does not exist.");
            }
            // The swap group is only checked for existence and nothing is moved to it, whereas
            // Jira hands the deleted group's comment and worklog restrictions over to the swap
            // group.
            groups.remove(name);
            return null;
        }
        int start = 0;
        int end = members.size() - 1;
        Matcher range = Pattern.compile("users\\[(\\d+):(\\d+)\\]").matcher(request.get("expand"));
        if (range.find()) {
            start = Integer.parseInt(range.group(1));
            end = Integer.parseInt(range.group(2));
        }
        JSONArray items = new JSONArray();
        int index = 0;
        for (String member : members) {
            if (index >= start && index <= end && request.get("expand").contains("users")) {
                items.add(userJson(member));
            }
            index++;
        }
        // max-results is reported as 50, but the requested users[start:end] range is not cut down
        // to it, whereas Jira returns no more than 50 expanded users per request.
        return JiraIssues.object("name", name, "users", JiraIssues.object("size", members.size(), "items", items, "max-results", 50,
            "start-index", start, "end-index", Math.min(end, members.size() - 1)));
    }

    /** The name of the group as it was added, found whatever its case; null for none. */
    protected String groupName(String name) {
        for (String group : groups.keySet()) {
            if (group.equalsIgnoreCase(name)) {
                return group;
            }
        }
        return null;
    }

    /** Renders a user property admin page or changes a property from one. */
    Object answerPropertyPage(Request request, String path) {
        String name = request.get("name");
        jira.findUser(name);
        if (path.contains("DeleteUserProperty")) {
            properties(name).remove(request.get("key"));
        } else if (request.get("key").equals("")) {
            return "<html><body><div class=\"aui-message error\"><ul><li>The key is required.</li></ul></div></body></html>";
        } else {
            properties(name).put(request.get("key"), request.get("value"));
        }
        return "<html><body>Properties of " + name + ": " + properties(name).toJSONString() + "</body></html>";
    }

    /** Adds a custom field of a type named by its key or the key's last part. */
    Object addField(Request request) {
        JSONObject body = jira.body(request);
        String type = JiraStandIn.text(body, "type");
        String shortType = type == null ? "" : type.replaceAll(".*:", "");
        Map<String, String> types = new LinkedHashMap<String, String>();
        types.put("textfield", "string");
        types.put("textarea", "string");
        types.put("float", "number");
        types.put("select", "option");
        types.put("datepicker", "date");
        types.put("userpicker", "user");
        if (!types.containsKey(shortType)) {
            throw new JiraError(400, "type", "Custom field type '" + type + "' is not valid.");
        }
        JSONObject field = jira.issueModel.addCustomField(JiraStandIn.text(body, "name"), types.get(shortType), JiraIssues.CUSTOM + shortType);
        field.put("description", body.get("description"));
        return field;
    }

    /** The admin page that removes a custom field by its number. */
    Object deleteField(Request request) {
        if (jira.issueModel.fields.remove("customfield_" + request.get("id")) == null) {
            return "<html><body><div class=\"aui-message error\"><ul><li>Custom field with id " + request.get("id") + " does not exist.</li></ul></div></body></html>";
        }
        return "<html><body>Custom field removed.</body></html>";
    }

    Object answerPriorityScheme(Request request, String[] path) {
        JSONObject body = jira.body(request);
        if (request.method.equals("POST") || request.method.equals("PUT")) {
            JSONObject scheme = path.length > 1 ? findPriorityScheme(path[1]) : new JSONObject();
            JiraStandIn.update(scheme, body, "name", "description", "optionIds", "defaultOptionId");
            for (Object id : (JSONArray) scheme.get("optionIds")) {
                checkPriority(id);
            }
            if (scheme.get("defaultOptionId") != null) {
                checkPriority(scheme.get("defaultOptionId"));
            }
            for (JSONObject other : prioritySchemes.values()) {
                if (other != scheme && other.get("name").toString().equalsIgnoreCase(String.valueOf(scheme.get("name")))) {
                    throw new JiraError(400, "name", "A priority scheme with this name already exists.");
                }
            }
            if (path.length == 1) {
                String id = jira.newId();
                scheme.put("id", Long.valueOf(id));
                scheme.put("self", jira.getUrl() + "/rest/api/2/priorityschemes/" + id);
                scheme.put("defaultScheme", false);
                scheme.put("projectKeys", new JSONArray());
                prioritySchemes.put(id, scheme);
            }
            return scheme;
        }
        if (path.length > 1) {
            JSONObject scheme = findPriorityScheme(path[1]);
            if (request.method.equals("DELETE")) {
                prioritySchemes.remove(path[1]);
                return null;
            }
            return scheme;
        }
        // Only startAt is honoured and every scheme from there on is returned; Jira also pages
        // this list by maxResults.
        int startAt = request.get("startAt").equals("") ? 0 : Integer.parseInt(request.get("startAt"));
        JSONArray list = new JSONArray();
        int index = 0;
        for (JSONObject scheme : prioritySchemes.values()) {
            if (index++ >= startAt) {
                list.add(scheme);
            }
        }
        return JiraIssues.object("startAt", startAt, "total", prioritySchemes.size(), "schemes", list);
    }

    protected JSONObject findPriorityScheme(String id) {
        if (!prioritySchemes.containsKey(id)) {
            throw JiraStandIn.notFound("The priority scheme with id " + id);
        }
        return prioritySchemes.get(id);
    }

    protected void checkPriority(Object id) {
        for (Object priority : jira.issueModel.priorities) {
            if (((JSONObject) priority).get("id").equals(String.valueOf(id))) {
                return;
            }
        }
        throw new JiraError(400, "optionIds", "Priority with id " + id + " does not exist.");
    }

    JSONObject permissions() {
        JSONObject all = new JSONObject();
        for (String key : PERMISSIONS) {
            all.put(key, JiraIssues.object("key", key, "name", key.charAt(0) + key.substring(1).toLowerCase().replace('_', ' '), "type", "PROJECT",
                "description", "Permission to " + key.toLowerCase().replace('_', ' ')));
        }
        return JiraIssues.object("permissions", all);
    }

    /** The kinds of holder a permission can be granted to. */
    JSONObject securityTypes() {
        JSONObject types = new JSONObject();
        String[][] kinds = {{"primarySecurityType", "group", "projectRole", "user", "applicationRole"}, {"secondarySecurityType", "reporter", "lead", "assignee", "userCF", "groupCF"}};
        for (String[] kind : kinds) {
            JSONArray list = new JSONArray();
            for (int index = 1; index < kind.length; index++) {
                list.add(JiraIssues.object("securityType", kind[index]));
            }
            types.put(kind[0], list);
        }
        return types;
    }

    Object answerPermissionScheme(Request request, String[] path) {
        JSONObject body = jira.body(request);
        if (path.length == 1 && request.method.equals("POST")) {
            checkPermissionSchemeName(JiraStandIn.text(body, "name"), null);
            String id = jira.newId();
            JSONObject scheme = JiraIssues.object("id", Long.valueOf(id), "self", jira.getUrl() + "/rest/api/2/permissionscheme/" + id, "name", body.get("name"),
                "description", body.containsKey("description") && body.get("description") != null ? body.get("description") : "",
                "permissions", body.containsKey("permissions") ? body.get("permissions") : new JSONArray());
            permissionSchemes.put(id, scheme);
            return scheme;
        }
        if (path.length == 1) {
            JSONArray list = new JSONArray();
            list.addAll(permissionSchemes.values());
            return JiraIssues.object("permissionSchemes", list);
        }
        JSONObject scheme = permissionSchemes.get(path[1]);
        if (scheme == null) {
            throw JiraStandIn.notFound("The permission scheme with id " + path[1]);
        }
        if (request.method.equals("PUT")) {
            checkPermissionSchemeName(JiraStandIn.text(body, "name"), scheme);
            JiraStandIn.update(scheme, body, "name", "description", "permissions");
        } else if (request.method.equals("DELETE")) {
            permissionSchemes.remove(path[1]);
            return null;
        }
        return scheme;
    }

    protected void checkPermissionSchemeName(String name, JSONObject scheme) {
        for (JSONObject other : permissionSchemes.values()) {
            if (other != scheme && other.get("name").toString().equalsIgnoreCase(name)) {
                throw new JiraError(400, "name", "A permission scheme with this name already exists.");
            }
        }
    }

    /** The permission scheme admin pages: the list, and the delete that refuses a scheme in use. */
    String permissionSchemePage(Request request, String path) {
        StringBuilder page = new StringBuilder("<html><body>");
        if (path.contains("DeletePermissionScheme")) {
            String id = request.get("schemeId").equals("") ? request.get("id") : request.get("schemeId");
            if (id.equals("0") || permissionSchemes.remove(id) == null) {
                return page.append("<div class=\"aui-message error\"><ul><li>The permission scheme ").append(id)
                    .append(" cannot be deleted.</li></ul></div></body></html>").toString();
            }
            return page.append("Deleted.</body></html>").toString();
        }
        page.append("<table>");
        for (JSONObject scheme : permissionSchemes.values()) {
            page.append("<tr><td><a href=\"EditPermissions.jspa?schemeId=").append(scheme.get("id")).append("\">").append(scheme.get("name"))
                .append("</a><div class=\"description\"><span>").append(scheme.get("description")).append("</span></div></td><td>");
            for (JSONObject project : jira.projects.values()) {
                if (String.valueOf(scheme.get("id")).equals(String.valueOf(project.containsKey("permissionScheme") ? project.get("permissionScheme") : "0"))) {
                    page.append("<a href=\"/plugins/servlet/project-config/").append(project.get("key")).append("/permissions\">").append(project.get("name")).append("</a>");
                }
            }
            page.append("</td><td>");
            if (!String.valueOf(scheme.get("id")).equals("0")) {
                page.append("<a href=\"DeletePermissionScheme!default.jspa?schemeId=").append(scheme.get("id")).append("\">Delete</a>");
            }
            page.append("</td></tr>");
        }
        return page.append("</table></body></html>").toString();
    }
}
