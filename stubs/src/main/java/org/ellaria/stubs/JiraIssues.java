/*
 * Keeps Jira issues in memory with their change history, links, attachments, comments, work logs,
 * watchers, votes and saved filters, and answers Jira's issue REST resources from them. No
 * workflow stands behind the issues: any issue can move to any of the three seeded statuses other
 * than its current one, and each transition id is fixed by the target status name. Searching
 * understands only clauses joined by and, and create and edit metadata come from a fixed field
 * list rather than from project screens.
 */
package org.ellaria.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellaria.stubs.JiraStandIn.JiraError;
import org.ellaria.stubs.StandInServer.Request;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The issues part of the Jira stand-in: field definitions with create and edit metadata, issues
 * kept in memory with their change history, a small JQL search, saved filters, and a workflow of
 * three statuses that any status can move to.
 */
@SuppressWarnings("unchecked")
class JiraIssues {
    protected static final String CUSTOM = "com.atlassian.jira.plugin.system.customfieldtypes:";

    protected final JiraStandIn jira;
    protected final Map<String, JSONObject> issues = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONArray> histories = new LinkedHashMap<String, JSONArray>();
    protected final Map<String, JSONObject> fields = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONArray> options = new LinkedHashMap<String, JSONArray>();
    protected final Map<String, JSONObject> filters = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, Integer> issueCounts = new LinkedHashMap<String, Integer>();
    protected final Map<String, JSONObject> links = new LinkedHashMap<String, JSONObject>();
    protected final JSONArray linkTypes = new JSONArray();
    protected final Map<String, JSONObject> attachments = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
    /** Per issue key: remote links, work logs, watcher names and voter names. */
    protected final Map<String, JSONArray> remoteLinks = new LinkedHashMap<String, JSONArray>();
    protected final Map<String, JSONArray> worklogs = new LinkedHashMap<String, JSONArray>();
    protected final Map<String, JSONArray> watchers = new LinkedHashMap<String, JSONArray>();
    protected final Map<String, JSONArray> voters = new LinkedHashMap<String, JSONArray>();
    protected final JSONArray statuses = new JSONArray();
    protected final JSONArray priorities = new JSONArray();
    protected final JSONArray resolutions = new JSONArray();

    JiraIssues(JiraStandIn jira) {
        this.jira = jira;
        String[][] statusData = {{"1", "To Do", "2", "new"}, {"3", "In Progress", "4", "indeterminate"}, {"10001", "Done", "3", "done"}};
        for (String[] data : statusData) {
            JSONObject category = object("id", Long.valueOf(data[2]), "key", data[3], "name", data[1]);
            statuses.add(object("id", data[0], "name", data[1], "description", "", "statusCategory", category));
        }
        for (String[] data : new String[][] {{"2", "High"}, {"3", "Medium"}, {"4", "Low"}}) {
            priorities.add(object("id", data[0], "name", data[1], "description", data[1] + " priority", "statusColor", "#cccccc"));
        }
        for (String[] data : new String[][] {{"10000", "Done"}, {"10001", "Won't Do"}}) {
            resolutions.add(object("id", data[0], "name", data[1], "description", ""));
        }
        String[][] system = {
            {"summary", "Summary", "string", null}, {"issuetype", "Issue Type", "issuetype", null}, {"project", "Project", "project", null},
            {"parent", "Parent", "issuelink", null}, {"description", "Description", "string", null}, {"environment", "Environment", "string", null},
            {"priority", "Priority", "priority", null}, {"assignee", "Assignee", "user", null}, {"reporter", "Reporter", "user", null},
            {"labels", "Labels", "array", "string"}, {"components", "Component/s", "array", "component"}, {"versions", "Affects Version/s", "array", "version"},
            {"fixVersions", "Fix Version/s", "array", "version"}, {"duedate", "Due Date", "date", null}, {"security", "Security Level", "securitylevel", null},
            {"timetracking", "Time tracking", "timetracking", null}, {"resolution", "Resolution", "resolution", null}, {"status", "Status", "status", null},
            {"created", "Created", "datetime", null}, {"updated", "Updated", "datetime", null}, {"resolutiondate", "Resolved", "datetime", null},
            {"creator", "Creator", "user", null}, {"comment", "Comment", "comments-page", null}, {"subtasks", "Sub-Tasks", "array", "issuelinks"},
            {"issuelinks", "Linked Issues", "array", "issuelinks"}, {"attachment", "Attachment", "array", "attachment"}, {"votes", "Votes", "votes", null},
            {"watches", "Watchers", "watches", null},
        };
        for (String[] data : system) {
            JSONObject schema = object("type", data[2], "system", data[0]);
            if (data[3] != null) {
                schema.put("items", data[3]);
            }
            fields.put(data[0], object("id", data[0], "key", data[0], "name", data[1], "custom", false, "schema", schema, "clauseNames", list(data[0])));
        }
        for (String[] data : new String[][] {{"Blocks", "is blocked by", "blocks"}, {"Relates", "relates to", "relates to"}, {"Cloners", "is cloned by", "clones"},
                {"Duplicate", "is duplicated by", "duplicates"}}) {
            String id = jira.newId();
            linkTypes.add(object("id", id, "name", data[0], "inward", data[1], "outward", data[2], "self", jira.getUrl() + "/rest/api/2/issueLinkType/" + id));
        }
        addCustomField("Team", "option", CUSTOM + "select", "Red", "Blue");
        addCustomField("Story points", "number", CUSTOM + "float");
        addCustomField("Notes", "string", CUSTOM + "textfield");
        // The fields of other products take their own numbers, apart from the ids handed out.
        fields.put("customfield_10900", object("id", "customfield_10900", "key", "customfield_10900", "name", "Organizations", "custom", true, "clauseNames", list("Organizations"),
            "schema", object("type", "array", "items", "sd-customer-organization", "custom", "com.atlassian.servicedesk:sd-customer-organizations", "customId", 10900L)));
        fields.put("customfield_10902", object("id", "customfield_10902", "key", "customfield_10902", "name", "Sprint", "custom", true, "clauseNames", list("Sprint"),
            "schema", object("type", "array", "items", "string", "custom", "com.pyxis.greenhopper.jira:gh-sprint", "customId", 10902L)));
        fields.put("customfield_10901", object("id", "customfield_10901", "key", "customfield_10901", "name", "Account", "custom", true, "clauseNames", list("Account"),
            "schema", object("type", "option", "custom", "com.tempoplugin.tempo-accounts:accounts.customfield", "customId", 10901L)));
    }

    protected static JSONObject object(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) {
            json.put(pairs[index], pairs[index + 1]);
        }
        return json;
    }

    protected static JSONArray list(Object... values) {
        JSONArray array = new JSONArray();
        Collections.addAll(array, values);
        return array;
    }

    /** Adds a custom field; an option field gets the option values given. */
    protected JSONObject addCustomField(String name, String type, String customType, String... values) {
        String id = jira.newId();
        JSONObject schema = object("type", type, "custom", customType, "customId", Long.valueOf(id));
        JSONObject field = object("id", "customfield_" + id, "key", "customfield_" + id, "name", name, "custom", true, "schema", schema,
            "clauseNames", list("cf[" + id + "]", name));
        fields.put("customfield_" + id, field);
        JSONArray optionList = new JSONArray();
        for (String value : values) {
            String optionId = jira.newId();
            optionList.add(object("id", optionId, "value", value, "self", jira.getUrl() + "/rest/api/2/customFieldOption/" + optionId));
        }
        options.put("customfield_" + id, optionList);
        return field;
    }

    Object answer(Request request, String user, String[] path) {
        String resource = path[0];
        if (resource.equals("field") && request.method.equals("POST")) {
            return jira.admin.addField(request);
        }
        if (resource.equals("field") && path.length == 1) {
            return list(fields.values().toArray());
        }
        if (resource.equals("status") && path.length == 1) {
            return statuses;
        }
        if (resource.equals("priority") && path.length == 1) {
            return priorities;
        }
        if (resource.equals("resolution") && path.length == 1) {
            return resolutions;
        }
        if (resource.equals("customFieldOption") && path.length == 2) {
            for (JSONArray optionList : options.values()) {
                for (Object option : optionList) {
                    if (((JSONObject) option).get("id").equals(path[1])) {
                        return option;
                    }
                }
            }
            throw JiraStandIn.notFound("The custom field option");
        }
        if (resource.equals("search")) {
            JSONObject body = jira.body(request);
            String jql = request.method.equals("GET") ? request.get("jql") : JiraStandIn.text(body, "jql");
            int startAt = body.get("startAt") != null ? ((Number) body.get("startAt")).intValue() : request.get("startAt").equals("") ? 0 : Integer.parseInt(request.get("startAt"));
            int maxResults = body.get("maxResults") != null ? ((Number) body.get("maxResults")).intValue() : request.get("maxResults").equals("") ? 50 : Integer.parseInt(request.get("maxResults"));
            List<JSONObject> found = search(jql == null ? "" : jql);
            JSONArray page = new JSONArray();
            for (int index = startAt; index < Math.min(found.size(), startAt + maxResults); index++) {
                JSONObject json = issueJson(found.get(index), false, false);
                // A field named with a leading '-' in the fields list is left out.
                for (Object field : body.get("fields") instanceof JSONArray ? (JSONArray) body.get("fields") : new JSONArray()) {
                    if (field.toString().startsWith("-")) {
                        ((JSONObject) json.get("fields")).remove(field.toString().substring(1));
                    }
                }
                page.add(json);
            }
            return object("startAt", startAt, "maxResults", maxResults, "total", found.size(), "issues", page);
        }
        if (resource.equals("filter")) {
            return answerFilter(request, user, path);
        }
        if (resource.equals("issueLinkType") && path.length == 1) {
            return object("issueLinkTypes", linkTypes);
        }
        if (resource.equals("issueLink")) {
            return answerLink(request, user, path);
        }
        if (resource.equals("attachment") && path.length == 2) {
            JSONObject attachment = attachments.get(path[1]);
            if (attachment == null) {
                throw JiraStandIn.notFound("The attachment with id " + path[1]);
            }
            if (request.method.equals("DELETE")) {
                attachments.remove(path[1]);
                contents.remove(path[1]);
                return null;
            }
            return attachment;
        }
        if (path.length == 2 && path[1].equals("createmeta")) {
            return createMeta(request);
        }
        if (path.length == 1 && request.method.equals("POST")) {
            return create(jira.body(request), user);
        }
        JSONObject issue = find(path[1]);
        String key = (String) issue.get("key");
        if (path.length == 2) {
            if (request.method.equals("PUT")) {
                update(issue, jira.body(request), user);
                return null;
            }
            if (request.method.equals("DELETE")) {
                if (!subtasks(key).isEmpty() && !request.get("deleteSubtasks").equals("true")) {
                    throw new JiraError(400, "The issue has subtasks. Use deleteSubtasks=true to delete them with the issue.");
                }
                for (Object subtask : subtasks(key)) {
                    issues.remove(((JSONObject) subtask).get("key"));
                }
                issues.remove(key);
                return null;
            }
            return issueJson(issue, request.get("expand").contains("editmeta"), request.get("expand").contains("changelog"));
        }
        if (path[2].matches("comment|attachments|remotelink|worklog|watchers|votes")) {
            return answerPart(request, user, issue, path);
        }
        if (path[2].equals("assignee") && request.method.equals("PUT")) {
            JSONObject body = jira.body(request);
            String name = JiraStandIn.text(body, jira.isCloud() ? "accountId" : "name");
            // Jira treats -1 as automatic assignment by the project's default assignee rules. Here
            // -1 always picks the project lead.
            JSONObject change = object("assignee", name == null ? null : object("name", "-1".equals(name) ? ((JSONObject) project(issue).get("lead")).get("name") : name));
            update(issue, object("fields", change), user);
            return null;
        }
        // Every status but the current one is offered, with ids fixed by the target status name
        // (To Do 11, In Progress 21, anything else 31). Jira takes transitions from the issue's
        // workflow instead.
        if (path[2].equals("transitions")) {
            if (request.method.equals("POST")) {
                JSONObject body = jira.body(request);
                String id = JiraStandIn.text((JSONObject) body.get("transition"), "id");
                JSONObject to = null;
                for (Object status : statuses) {
                    to = transitionId((JSONObject) status).equals(id) ? (JSONObject) status : to;
                }
                if (to == null || to.equals(((JSONObject) issue.get("fields")).get("status"))) {
                    throw new JiraError(400, "It seems that you have tried to perform a workflow operation (" + id + ") that is not valid for the current state of this issue.");
                }
                JSONObject change = body.containsKey("fields") ? (JSONObject) body.get("fields") : new JSONObject();
                change.put("status", to);
                if (!change.containsKey("resolution")) {
                    // A move to a done status sets the first resolution (Done) unless the body
                    // sends one, and a move to any other status clears it. Jira changes the
                    // resolution only where the workflow's screens or post-functions say so.
                    change.put("resolution", ((JSONObject) to.get("statusCategory")).get("key").equals("done") ? resolutions.get(0) : null);
                }
                update(issue, object("fields", change, "update", body.get("update")), user);
                return null;
            }
            JSONArray transitions = new JSONArray();
            for (Object status : statuses) {
                if (!status.equals(((JSONObject) issue.get("fields")).get("status"))) {
                    JSONObject transitionFields = new JSONObject();
                    if (((JSONObject) ((JSONObject) status).get("statusCategory")).get("key").equals("done")) {
                        transitionFields.put("resolution", meta("resolution", project(issue), false));
                    }
                    transitions.add(object("id", transitionId((JSONObject) status), "name", ((JSONObject) status).get("name"), "to", status, "fields", transitionFields));
                }
            }
            return object("expand", "transitions", "transitions", transitions);
        }
        return null;
    }

    protected static String transitionId(JSONObject status) {
        return status.get("name").equals("To Do") ? "11" : status.get("name").equals("In Progress") ? "21" : "31";
    }

    protected JSONObject find(String keyOrId) {
        for (JSONObject issue : issues.values()) {
            if (issue.get("key").equals(keyOrId.toUpperCase()) || issue.get("id").equals(keyOrId)) {
                return issue;
            }
        }
        throw new JiraError(404, "Issue Does Not Exist");
    }

    protected JSONObject project(JSONObject issue) {
        return jira.findProject(((JSONObject) ((JSONObject) issue.get("fields")).get("project")).get("key").toString());
    }

    protected JSONArray subtasks(String key) {
        JSONArray list = new JSONArray();
        for (JSONObject issue : issues.values()) {
            JSONObject parent = (JSONObject) ((JSONObject) issue.get("fields")).get("parent");
            if (parent != null && parent.get("key").equals(key)) {
                list.add(reference(issue));
            }
        }
        return list;
    }

    /** The short form of an issue that parent and subtasks fields show. */
    protected JSONObject reference(JSONObject issue) {
        JSONObject issueFields = (JSONObject) issue.get("fields");
        return object("id", issue.get("id"), "key", issue.get("key"), "self", issue.get("self"),
            "fields", object("summary", issueFields.get("summary"), "status", issueFields.get("status"), "issuetype", issueFields.get("issuetype")));
    }

    protected JSONObject issueJson(JSONObject issue, boolean editMeta, boolean changelog) {
        JSONObject json = new JSONObject(issue);
        JSONObject issueFields = new JSONObject((JSONObject) issue.get("fields"));
        String key = (String) issue.get("key");
        issueFields.put("subtasks", subtasks(key));
        JSONArray issueLinks = new JSONArray();
        for (JSONObject link : links.values()) {
            for (String side : new String[] {"inwardIssue", "outwardIssue"}) {
                String other = side.equals("inwardIssue") ? "outwardIssue" : "inwardIssue";
                if (link.get(other).equals(key) && issues.containsKey(link.get(side))) {
                    issueLinks.add(object("id", link.get("id"), "type", link.get("type"), side, reference(issues.get(link.get(side)))));
                }
            }
        }
        issueFields.put("issuelinks", issueLinks);
        if (issueFields.get("customfield_10902") instanceof JSONArray) {
            JSONArray sprintList = new JSONArray();
            for (Object sprintId : (JSONArray) issueFields.get("customfield_10902")) {
                JSONObject sprint = jira.sprints.get(sprintId.toString());
                sprintList.add("com.atlassian.greenhopper.service.sprint.Sprint@1[id=" + sprintId + ",rapidViewId=" + sprint.get("originBoardId")
                    + ",state=" + sprint.get("state").toString().toUpperCase() + ",name=" + sprint.get("name") + ",goal=,sequence=" + sprintId + "]");
            }
            issueFields.put("customfield_10902", sprintList);
        }
        JSONArray attachmentList = new JSONArray();
        for (JSONObject attachment : attachments.values()) {
            if (attachment.get("issue").equals(issue.get("id"))) {
                attachmentList.add(attachment);
            }
        }
        issueFields.put("attachment", attachmentList);
        // isWatching and hasVoted are always false here, whatever the caller. Jira reports the
        // caller's own state, as the watchers and votes resources below do.
        issueFields.put("watches", object("watchCount", list(key, watchers).size(), "isWatching", false));
        issueFields.put("votes", object("votes", list(key, voters).size(), "hasVoted", false));
        issueFields.put("worklog", object("startAt", 0, "maxResults", list(key, worklogs).size(), "total", list(key, worklogs).size(), "worklogs", list(key, worklogs)));
        json.put("fields", issueFields);
        if (editMeta) {
            json.put("editmeta", object("fields", metaFields(project(issue), (JSONObject) issueFields.get("issuetype"), true)));
        }
        if (changelog) {
            JSONArray history = histories.get(issue.get("key"));
            json.put("changelog", object("startAt", 0, "maxResults", history.size(), "total", history.size(), "histories", history));
        }
        return json;
    }

    /** The metadata of the fields an issue of the type in the project can have on create or edit. */
    protected JSONObject metaFields(JSONObject project, JSONObject issueType, boolean edit) {
        JSONObject metaFields = new JSONObject();
        for (String id : fields.keySet()) {
            boolean system = !id.startsWith("customfield_");
            // The system fields offered come from this fixed list, and only summary, issuetype,
            // parent and, on create, project are marked required. Jira takes both from the
            // project's screens and field configuration.
            if (system && !"summary issuetype project description environment priority assignee reporter labels components versions fixVersions duedate security timetracking".contains(id)
                    && !(id.equals("parent") && Boolean.TRUE.equals(issueType.get("subtask")) && !edit) && !(edit && (id.equals("resolution") || id.equals("comment")))) {
                continue;
            }
            metaFields.put(id, meta(id, project, id.equals("summary") || id.equals("issuetype") || id.equals("project") && !edit || id.equals("parent")));
        }
        return metaFields;
    }

    protected JSONObject meta(String id, JSONObject project, boolean required) {
        JSONObject field = fields.get(id);
        JSONObject meta = object("required", required, "schema", field.get("schema"), "name", field.get("name"), "key", id,
            "operations", list("set", "add", "remove"));
        JSONArray allowed = allowedValues(id, project);
        if (allowed != null) {
            meta.put("allowedValues", allowed);
        }
        return meta;
    }

    protected JSONArray allowedValues(String id, JSONObject project) {
        JSONObject projectJson = jira.projectJson(project);
        switch (id) {
            case "issuetype":
                return (JSONArray) projectJson.get("issueTypes");
            case "project":
                return list(object("id", project.get("id"), "key", project.get("key"), "name", project.get("name")));
            case "priority":
                return priorities;
            case "resolution":
                return resolutions;
            case "components":
                return (JSONArray) projectJson.get("components");
            case "versions":
            case "fixVersions":
                return (JSONArray) projectJson.get("versions");
            case "security":
                JSONObject scheme = project.get("issueSecurityScheme") == null ? null : jira.securitySchemes.get(project.get("issueSecurityScheme").toString());
                return scheme == null ? new JSONArray() : (JSONArray) scheme.get("levels");
            default:
                return options.get(id) == null || options.get(id).isEmpty() ? null : options.get(id);
        }
    }

    protected JSONObject createMeta(Request request) {
        JSONArray projectList = new JSONArray();
        for (String keyOrId : (request.get("projectKeys") + "," + request.get("projectIds")).split(",")) {
            if (keyOrId.isEmpty()) {
                continue;
            }
            JSONObject project = jira.findProject(keyOrId);
            JSONArray types = new JSONArray();
            for (JSONObject type : jira.issueTypes.values()) {
                if (("," + request.get("issuetypeIds") + ",").contains("," + type.get("id") + ",")
                        || ("," + request.get("issuetypeNames").toLowerCase() + ",").contains("," + type.get("name").toString().toLowerCase() + ",")
                        || request.get("issuetypeIds").isEmpty() && request.get("issuetypeNames").isEmpty()) {
                    JSONObject json = new JSONObject(type);
                    json.put("fields", metaFields(project, type, false));
                    types.add(json);
                }
            }
            projectList.add(object("id", project.get("id"), "key", project.get("key"), "name", project.get("name"), "issuetypes", types));
        }
        return object("projects", projectList);
    }

    protected JSONObject create(JSONObject body, String user) {
        JSONObject given = body.containsKey("fields") ? (JSONObject) body.get("fields") : new JSONObject();
        Object projectValue = given.get("project");
        JSONObject project = projectValue instanceof JSONObject ? jira.findProject(JiraStandIn.text((JSONObject) projectValue, ((JSONObject) projectValue).get("key") != null ? "key" : "id"))
            : null;
        if (project == null) {
            throw new JiraError(400, "project", "project is required");
        }
        JSONObject type = (JSONObject) resolve("issuetype", given.get("issuetype"), project);
        if (type == null) {
            throw new JiraError(400, "issuetype", "issue type is required");
        }
        if (Boolean.TRUE.equals(type.get("subtask")) && given.get("parent") == null) {
            throw new JiraError(400, "parent", "Could not create sub-task: the parent issue is missing.");
        }
        if (JiraStandIn.text(given, "summary") == null || JiraStandIn.text(given, "summary").trim().isEmpty()) {
            throw new JiraError(400, "summary", "You must specify a summary of the issue.");
        }
        int number = issueCounts.containsKey(project.get("key")) ? issueCounts.get(project.get("key")) + 1 : 1;
        issueCounts.put((String) project.get("key"), number);
        String id = jira.newId();
        String key = project.get("key") + "-" + number;
        JSONObject userJson = jira.userJson(user);
        JSONObject issueFields = object("project", object("id", project.get("id"), "key", project.get("key"), "name", project.get("name")),
            "issuetype", type, "status", statuses.get(0), "priority", priorities.get(1), "reporter", userJson, "creator", userJson, "assignee", null,
            "resolution", null, "labels", new JSONArray(), "components", new JSONArray(), "versions", new JSONArray(), "fixVersions", new JSONArray(),
            "issuelinks", new JSONArray(), "attachment", new JSONArray(), "comment", object("comments", new JSONArray(), "total", 0),
            "votes", object("votes", 0, "hasVoted", false), "watches", object("watchCount", 0, "isWatching", false),
            "created", jira.now(), "updated", jira.now(), "description", null, "environment", null, "duedate", null, "security", null);
        JSONObject issue = object("id", id, "key", key, "self", jira.getUrl() + "/rest/api/2/issue/" + id, "fields", issueFields);
        given.remove("project");
        given.remove("issuetype");
        issues.put(key, issue);
        histories.put(key, new JSONArray());
        try {
            apply(issue, body, project, null, user);
        } catch (JiraError error) {
            issues.remove(key);
            throw error;
        }
        return object("id", id, "key", key, "self", issue.get("self"));
    }

    protected void update(JSONObject issue, JSONObject body, String user) {
        JSONArray items = new JSONArray();
        apply(issue, body, project(issue), items, user);
        if (!items.isEmpty()) {
            ((JSONObject) issue.get("fields")).put("updated", jira.now());
            JSONArray history = histories.get(issue.get("key"));
            history.add(object("id", jira.newId(), "author", jira.userJson(user), "created", jira.now(), "items", items));
        }
    }

    /** Applies the fields and update operations of a request by the user, noting each change in items. */
    protected void apply(JSONObject issue, JSONObject body, JSONObject project, JSONArray items, String user) {
        JSONObject issueFields = (JSONObject) issue.get("fields");
        Map<String, Object> changes = new LinkedHashMap<String, Object>();
        JSONObject given = body.get("fields") instanceof JSONObject ? (JSONObject) body.get("fields") : new JSONObject();
        for (Object id : given.keySet()) {
            changes.put(id.toString(), resolve(id.toString(), given.get(id), project));
        }
        JSONObject operations = body.get("update") instanceof JSONObject ? (JSONObject) body.get("update") : new JSONObject();
        for (Object id : operations.keySet()) {
            if (id.equals("comment")) {
                for (Object operation : (JSONArray) operations.get(id)) {
                    JSONObject comment = (JSONObject) ((JSONObject) operation).get("add");
                    JSONObject comments = (JSONObject) issueFields.get("comment");
                    String created = jira.now();
                    ((JSONArray) comments.get("comments")).add(object("id", jira.newId(), "body", comment.get("body"), "visibility", comment.get("visibility"),
                        "author", jira.userJson(user), "updateAuthor", jira.userJson(user), "created", created, "updated", created));
                    comments.put("total", ((JSONArray) comments.get("comments")).size());
                }
                continue;
            }
            JSONArray value = new JSONArray();
            Object current = changes.containsKey(id) ? changes.get(id) : issueFields.get(id);
            if (current instanceof JSONArray) {
                value.addAll((JSONArray) current);
            }
            for (Object operation : (JSONArray) operations.get(id)) {
                JSONObject step = (JSONObject) operation;
                if (step.containsKey("set")) {
                    Object set = resolve(id.toString(), step.get("set"), project);
                    changes.put(id.toString(), set);
                    value = set instanceof JSONArray ? (JSONArray) set : value;
                    continue;
                }
                String kind = step.containsKey("add") ? "add" : "remove";
                Object item = resolve(id.toString(), list(step.get(kind)), project);
                for (Object element : (JSONArray) item) {
                    value.remove(element);
                    if (kind.equals("add")) {
                        value.add(element);
                    }
                }
                changes.put(id.toString(), value);
            }
        }
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object old = issueFields.get(change.getKey());
            if (items != null && !String.valueOf(old).equals(String.valueOf(change.getValue()))) {
                items.add(object("field", fields.containsKey(change.getKey()) ? fields.get(change.getKey()).get("name") : change.getKey(), "fieldtype",
                    change.getKey().startsWith("customfield_") ? "custom" : "jira", "fromString", display(old), "toString", display(change.getValue())));
            }
            issueFields.put(change.getKey(), change.getValue());
            if (change.getKey().equals("resolution")) {
                issueFields.put("resolutiondate", change.getValue() == null ? null : jira.now());
            }
        }
    }

    /** The text a change history shows for a value. */
    protected static String display(Object value) {
        if (value instanceof JSONArray) {
            List<String> names = new ArrayList<String>();
            for (Object element : (JSONArray) value) {
                names.add(display(element));
            }
            return String.join(", ", names);
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (String key : new String[] {"name", "value", "key", "displayName"}) {
                if (json.get(key) != null) {
                    return json.get(key).toString();
                }
            }
            return json.toJSONString();
        }
        return value == null ? null : value.toString();
    }

    /** Turns a value as sent into the value as stored, checking it against the field. */
    protected Object resolve(String id, Object value, JSONObject project) {
        JSONObject field = fields.get(id);
        if (field == null) {
            throw new JiraError(400, id, "Field '" + id + "' cannot be set. It is not on the appropriate screen, or unknown.");
        }
        JSONObject schema = (JSONObject) field.get("schema");
        if (value == null || "".equals(value) && !"string".equals(schema.get("type"))) {
            return null;
        }
        if ("array".equals(schema.get("type"))) {
            JSONArray result = new JSONArray();
            for (Object element : value instanceof JSONArray ? (JSONArray) value : list(value)) {
                // Sprint ids are checked like the values of other fields.
                result.add("string".equals(schema.get("items")) && !id.equals("customfield_10902") ? element.toString()
                    : resolveOne(id, element, project, (String) schema.get("items")));
            }
            return result;
        }
        return resolveOne(id, value, project, (String) schema.get("type"));
    }

    protected Object resolveOne(String id, Object value, JSONObject project, String type) {
        String name = fields.get(id).get("name").toString();
        if ("number".equals(type)) {
            if (!(value instanceof Number) && !value.toString().matches("-?\\d+(\\.\\d+)?")) {
                throw new JiraError(400, id, "Operation value must be a number");
            }
            return value instanceof Number ? value : Double.valueOf(value.toString());
        }
        if ("date".equals(type) && !value.toString().matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new JiraError(400, id, "Error parsing date string: " + value);
        }
        if (id.equals("customfield_10902") && !jira.sprints.containsKey(String.valueOf(value))) {
            throw new JiraError(400, id, "Sprint with id " + value + " does not exist.");
        }
        if ("sd-customer-organization".equals(type)) {
            for (Object organization : jira.organizations) {
                if (((JSONObject) organization).get("id").toString().equals(String.valueOf(value instanceof JSONObject ? ((JSONObject) value).get("id") : value))) {
                    return organization;
                }
            }
            throw new JiraError(400, id, "Organization " + value + " does not exist.");
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject given = (JSONObject) value;
        if ("user".equals(type)) {
            String user = given.get("name") != null ? given.get("name").toString() : JiraStandIn.text(given, given.containsKey("accountId") ? "accountId" : "key");
            if (user == null) {
                return null;
            }
            if (jira.userName(user) == null) {
                throw new JiraError(400, id, "User '" + user + "' does not exist.");
            }
            return jira.userJson(jira.userName(user));
        }
        if ("issuelink".equals(type)) {
            return reference(find(JiraStandIn.text(given, given.get("key") != null ? "key" : "id")));
        }
        JSONArray allowed = allowedValues(id, project);
        if (allowed == null) {
            return value;
        }
        for (Object entry : allowed) {
            JSONObject option = (JSONObject) entry;
            for (String key : new String[] {"id", "name", "value", "key"}) {
                if (given.get(key) != null && option.get(key) != null && given.get(key).toString().equalsIgnoreCase(option.get(key).toString())) {
                    return option;
                }
            }
        }
        throw new JiraError(400, id, "Value '" + display(given) + "' is not valid for field " + name + ".");
    }

    protected static final Pattern CLAUSE = Pattern.compile("(?i)\\s*([\\w.\\[\\]]+|\"[^\"]+\")\\s*(!=|=|~|not in|in|is not|is)\\s*(\\([^)]*\\)|\\[[^\\]]*\\]|'[^']*'|\"[^\"]*\"|[^\\s()]+)\\s*");

    /** The issues a query finds: clauses joined by and, each a field, an operator and a value, then an optional order. */
    protected List<JSONObject> search(String jql) {
        String query = jql.trim();
        String order = "";
        Matcher orderMatcher = Pattern.compile("(?i)\\s*order\\s+by\\s+(.*)$").matcher(query);
        if (orderMatcher.find()) {
            order = orderMatcher.group(1).trim().toLowerCase();
            query = query.substring(0, orderMatcher.start());
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        List<String[]> clauses = new ArrayList<String[]>();
        // Only and joins clauses, and all parentheses are blanked out, so an or or not makes the
        // clause fail to match CLAUSE and gives a 400. A function such as currentUser() survives
        // only as its bare name and is compared as literal text. Jira parses and evaluates full
        // JQL.
        for (String part : query.replaceAll("(?i)\\b(in)\\s*\\(([^)]*)\\)", "$1 [$2]").replaceAll("[()]", " ").split("(?i)\\s+and\\s+")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            Matcher matcher = CLAUSE.matcher(part);
            if (!matcher.matches()) {
                throw new JiraError(400, "Error in the JQL Query: the query '" + part.trim() + "' cannot be understood.");
            }
            String value = matcher.group(3).replaceAll("^['\"]|['\"]$", "");
            if (matcher.group(1).equalsIgnoreCase("filter")) {
                clauses.addAll(filterClauses(value));
            } else {
                clauses.add(new String[] {matcher.group(1).replace("\"", "").toLowerCase(), matcher.group(2).toLowerCase(), value});
            }
        }
        for (JSONObject issue : issues.values()) {
            boolean match = true;
            for (String[] clause : clauses) {
                match = match && matches(issue, clause);
            }
            if (match) {
                found.add(issue);
            }
        }
        String sortOrder = order;
        found.sort((first, second) -> {
            // Only an order by created or by key, or no order at all, sorts, and it sorts by
            // numeric id. Any other order keeps the found order, reversed when it ends in desc.
            // Jira sorts by the named field.
            int compare = sortOrder.startsWith("created") || sortOrder.startsWith("key") || sortOrder.isEmpty() ? Long.compare(Long.parseLong(first.get("id").toString()), Long.parseLong(second.get("id").toString())) : 0;
            return sortOrder.endsWith("desc") ? -compare : compare;
        });
        return found;
    }

    protected List<String[]> filterClauses(String value) {
        for (JSONObject filter : filters.values()) {
            if (filter.get("id").equals(value) || filter.get("name").toString().equalsIgnoreCase(value)) {
                List<String[]> clauses = new ArrayList<String[]>();
                String jql = filter.get("jql").toString().replaceAll("(?i)\\s*order\\s+by.*$", "");
                for (String part : jql.split("(?i)\\s+and\\s+")) {
                    Matcher matcher = CLAUSE.matcher(part);
                    if (matcher.matches()) {
                        clauses.add(new String[] {matcher.group(1).toLowerCase(), matcher.group(2).toLowerCase(), matcher.group(3).replaceAll("^['\"]|['\"]$", "")});
                    }
                }
                return clauses;
            }
        }
        throw new JiraError(400, "The value '" + value + "' does not exist for the field 'filter'.");
    }

    protected boolean matches(JSONObject issue, String[] clause) {
        JSONObject issueFields = (JSONObject) issue.get("fields");
        List<String> values = new ArrayList<String>();
        String field = clause[0];
        switch (field) {
            case "key":
            case "issuekey":
                values.add(issue.get("key").toString());
                break;
            case "id":
                values.add(issue.get("id").toString());
                break;
            case "project":
                JSONObject project = (JSONObject) issueFields.get("project");
                Collections.addAll(values, project.get("key").toString(), project.get("id").toString(), project.get("name").toString());
                break;
            case "parent":
                JSONObject parent = (JSONObject) issueFields.get("parent");
                if (parent != null) {
                    Collections.addAll(values, parent.get("key").toString(), parent.get("id").toString());
                }
                break;
            case "type":
            case "issuetype":
                JSONObject type = (JSONObject) issueFields.get("issuetype");
                Collections.addAll(values, type.get("name").toString(), type.get("id").toString());
                if (clause[2].toLowerCase().startsWith("subtaskissuetypes")) {
                    values.clear();
                    values.add(String.valueOf(type.get("subtask")));
                    clause = new String[] {field, clause[1], "(true)"};
                }
                break;
            case "text":
                // Text searches cover only summary and description. In Jira, text also reaches the
                // environment, comments and text custom fields.
                values.add(issueFields.get("summary") + " " + issueFields.get("description"));
                break;
            default:
                for (JSONObject definition : fields.values()) {
                    if (((JSONArray) definition.get("clauseNames")).contains(field) || definition.get("name").toString().equalsIgnoreCase(field)) {
                        field = definition.get("id").toString();
                    }
                }
                if (!fields.containsKey(field)) {
                    throw new JiraError(400, "Field '" + clause[0] + "' does not exist or you do not have permission to view it.");
                }
                Object value = issueFields.get(field);
                for (Object element : value instanceof JSONArray ? (JSONArray) value : list(value)) {
                    if (element != null) {
                        values.add(display(element));
                    }
                }
        }
        String operator = clause[1];
        if (operator.equals("~")) {
            // The ~ operator here is a plain case-insensitive substring test. Jira matches words
            // through its text index.
            return String.join(" ", values).toLowerCase().contains(clause[2].toLowerCase());
        }
        if (operator.startsWith("is")) {
            return values.isEmpty() == operator.equals("is");
        }
        List<String> wanted = new ArrayList<String>();
        for (String entry : clause[2].replaceAll("^[(\\[]|[)\\]]$", "").split(",")) {
            wanted.add(entry.trim().replaceAll("^['\"]|['\"]$", "").toLowerCase());
        }
        boolean any = false;
        for (String value : values) {
            any = any || wanted.contains(value.toLowerCase());
        }
        return operator.equals("=") || operator.equals("in") ? any : !any;
    }

    protected Object answerFilter(Request request, String user, String[] path) {
        if (path.length == 1 && request.method.equals("POST")) {
            JSONObject body = jira.body(request);
            for (JSONObject filter : filters.values()) {
                if (filter.get("name").toString().equalsIgnoreCase(JiraStandIn.text(body, "name")) && ((JSONObject) filter.get("owner")).get("name").equals(user)) {
                    throw new JiraError(400, "filterName", "Filter with same name already exists.");
                }
            }
            search(JiraStandIn.text(body, "jql") == null ? "" : JiraStandIn.text(body, "jql"));
            String id = jira.newId();
            JSONObject filter = object("id", id, "self", jira.getUrl() + "/rest/api/2/filter/" + id, "name", body.get("name"), "jql", body.get("jql"),
                "description", body.containsKey("description") ? body.get("description") : "", "owner", jira.userJson(user),
                "favourite", Boolean.TRUE.equals(body.get("favourite")), "sharePermissions", new JSONArray(),
                "viewUrl", jira.getUrl() + "/issues/?filter=" + id, "searchUrl", jira.getUrl() + "/rest/api/2/search?jql=" + body.get("jql"));
            filters.put(id, filter);
            return filter;
        }
        if (path.length == 2 && path[1].equals("defaultShareScope")) {
            jira.admin.shareScope = request.method.equals("PUT") ? JiraStandIn.text(jira.body(request), "scope") : jira.admin.shareScope;
            return object("scope", jira.admin.shareScope);
        }
        if (path.length == 2 && path[1].equals("search")) {
            JSONArray list = new JSONArray();
            list.addAll(filters.values());
            // Every filter comes back in one page with isLast true, whatever the query parameters.
            // Jira filters this search by name and owner and pages the results.
            return object("isLast", true, "startAt", 0, "total", list.size(), "values", list);
        }
        if (path.length == 2 && (path[1].equals("favourite") || path[1].equals("my"))) {
            JSONArray list = new JSONArray();
            for (JSONObject filter : filters.values()) {
                if (((JSONObject) filter.get("owner")).get("name").equals(user) && (path[1].equals("my") || Boolean.TRUE.equals(filter.get("favourite")))) {
                    list.add(filter);
                }
            }
            return list;
        }
        JSONObject filter = path.length > 1 ? filters.get(path[1]) : null;
        if (filter == null && request.method.equals("DELETE")) {
            throw new JiraError(404, "The filter with id " + path[path.length - 1] + " does not currently exist.");
        }
        if (filter == null) {
            throw new JiraError(400, "The selected filter is not available to you, perhaps it has been deleted or had its permissions changed.");
        }
        if (request.method.equals("PUT")) {
            JSONObject body = jira.body(request);
            JiraStandIn.update(filter, body, "name", "jql", "description", "favourite");
            return filter;
        }
        if (request.method.equals("DELETE")) {
            filters.remove(path[1]);
            return null;
        }
        return filter;
    }

    protected static JSONArray list(String key, Map<String, JSONArray> map) {
        if (!map.containsKey(key)) {
            map.put(key, new JSONArray());
        }
        return map.get(key);
    }

    protected Object answerLink(Request request, String user, String[] path) {
        if (path.length == 1 && request.method.equals("POST")) {
            JSONObject body = jira.body(request);
            JSONObject type = null;
            for (Object entry : linkTypes) {
                JSONObject given = (JSONObject) body.get("type");
                type = ((JSONObject) entry).get("name").toString().equalsIgnoreCase(JiraStandIn.text(given, "name")) || ((JSONObject) entry).get("id").equals(JiraStandIn.text(given, "id")) ? (JSONObject) entry : type;
            }
            if (type == null) {
                throw new JiraError(404, "No issue link type with name '" + JiraStandIn.text((JSONObject) body.get("type"), "name") + "' found.");
            }
            String inward = find(JiraStandIn.text((JSONObject) body.get("inwardIssue"), "key")).get("key").toString();
            String outward = find(JiraStandIn.text((JSONObject) body.get("outwardIssue"), "key")).get("key").toString();
            String id = jira.newId();
            links.put(id, object("id", id, "type", type, "inwardIssue", inward, "outwardIssue", outward));
            if (body.get("comment") instanceof JSONObject) {
                apply(find(outward), object("update", object("comment", list(object("add", body.get("comment"))))), project(find(outward)), null, user);
            }
            return null;
        }
        if (path.length == 2 && links.containsKey(path[1])) {
            if (request.method.equals("DELETE")) {
                links.remove(path[1]);
                return null;
            }
            JSONObject link = new JSONObject(links.get(path[1]));
            link.put("inwardIssue", reference(find(link.get("inwardIssue").toString())));
            link.put("outwardIssue", reference(find(link.get("outwardIssue").toString())));
            return link;
        }
        throw JiraStandIn.notFound("The issue link");
    }

    /** The comments, attachments, remote links, work logs, watchers and votes of an issue. */
    protected Object answerPart(Request request, String user, JSONObject issue, String[] path) {
        String key = (String) issue.get("key");
        String method = request.method;
        JSONObject body = jira.body(request);
        JSONObject issueFields = (JSONObject) issue.get("fields");
        switch (path[2]) {
            case "comment": {
                JSONObject comments = (JSONObject) issueFields.get("comment");
                JSONArray commentList = (JSONArray) comments.get("comments");
                if (path.length == 3 && method.equals("POST")) {
                    checkVisibility(issue, body.get("visibility"));
                    apply(issue, object("update", object("comment", list(object("add", body)))), project(issue), null, user);
                    JSONObject comment = (JSONObject) commentList.get(commentList.size() - 1);
                    comment.put("self", issue.get("self") + "/comment/" + comment.get("id"));
                    return comment;
                }
                if (path.length == 3) {
                    return object("startAt", 0, "maxResults", commentList.size(), "total", commentList.size(), "comments", commentList);
                }
                return answerEntry(request, commentList, path[3], body, user, "body", "visibility");
            }
            case "worklog": {
                JSONArray logs = list(key, worklogs);
                if (path.length == 3 && method.equals("POST")) {
                    checkVisibility(issue, body.get("visibility"));
                    JSONObject log = object("id", jira.newId(), "author", jira.userJson(user), "updateAuthor", jira.userJson(user), "created", jira.now(),
                        "updated", jira.now(), "started", body.containsKey("started") ? body.get("started") : jira.now(), "comment", body.get("comment"),
                        "visibility", body.get("visibility"), "timeSpent", body.get("timeSpent"), "timeSpentSeconds", seconds(JiraStandIn.text(body, "timeSpent")));
                    log.put("issueId", issue.get("id"));
                    logs.add(log);
                    return log;
                }
                if (path.length == 3) {
                    return object("startAt", 0, "maxResults", logs.size(), "total", logs.size(), "worklogs", logs);
                }
                if (method.equals("PUT") && body.containsKey("timeSpent")) {
                    body.put("timeSpentSeconds", seconds(JiraStandIn.text(body, "timeSpent")));
                }
                return answerEntry(request, logs, path[3], body, user, "comment", "visibility", "timeSpent", "timeSpentSeconds", "started");
            }
            case "watchers":
            case "votes": {
                JSONArray names = list(key, path[2].equals("watchers") ? watchers : voters);
                String name = path[2].equals("votes") ? user : method.equals("POST") ? String.valueOf(request.json) : request.get("username").equals("") ? request.get("accountId") : request.get("username");
                if (method.equals("POST") || method.equals("DELETE")) {
                    jira.findUser(name);
                    if (path[2].equals("votes") && user.equals(((JSONObject) issueFields.get("reporter")).get("name"))) {
                        throw new JiraError(404, "You cannot vote for an issue you have reported.");
                    }
                    names.remove(name);
                    if (method.equals("POST")) {
                        names.add(name);
                    }
                    return null;
                }
                JSONArray users = new JSONArray();
                for (Object entry : names) {
                    users.add(jira.userJson(entry.toString()));
                }
                return path[2].equals("watchers") ? object("watchCount", users.size(), "isWatching", names.contains(user), "watchers", users)
                    : object("votes", users.size(), "hasVoted", names.contains(user), "voters", users);
            }
            case "remotelink": {
                JSONArray linkList = list(key, remoteLinks);
                if (method.equals("POST")) {
                    JSONObject object = (JSONObject) body.get("object");
                    if (object == null || JiraStandIn.text(object, "url") == null || JiraStandIn.text(object, "title") == null) {
                        throw new JiraError(400, "object", "The link needs a url and a title.");
                    }
                    for (Object entry : linkList) {
                        if (body.get("globalId") != null && body.get("globalId").equals(((JSONObject) entry).get("globalId"))) {
                            JiraStandIn.update((JSONObject) entry, body, "application", "relationship", "object");
                            return object("id", ((JSONObject) entry).get("id"), "self", ((JSONObject) entry).get("self"));
                        }
                    }
                    String id = jira.newId();
                    JSONObject link = new JSONObject(body);
                    link.put("id", Long.valueOf(id));
                    link.put("self", issue.get("self") + "/remotelink/" + id);
                    linkList.add(link);
                    return object("id", Long.valueOf(id), "self", link.get("self"));
                }
                if (method.equals("DELETE")) {
                    String id = path.length > 3 ? path[3] : null;
                    if (!linkList.removeIf(entry -> ((JSONObject) entry).get("id").toString().equals(id) || id == null && request.get("globalId").equals(((JSONObject) entry).get("globalId")))) {
                        throw JiraStandIn.notFound("The remote link");
                    }
                    return null;
                }
                return linkList;
            }
            default: {
                if (!"no-check".equals(request.header("X-Atlassian-Token"))) {
                    throw new JiraError(403, "XSRF check failed");
                }
                JSONArray added = new JSONArray();
                String type = request.header("Content-Type");
                String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
                String text = new String(request.body, java.nio.charset.StandardCharsets.ISO_8859_1);
                for (String part : text.split(Pattern.quote(boundary))) {
                    Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
                    int start = part.indexOf("\r\n\r\n");
                    if (!name.find() || start < 0) {
                        continue;
                    }
                    String content = part.substring(start + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                    Matcher mime = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(part);
                    String id = jira.newId();
                    String fileName = new String(name.group(1).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), java.nio.charset.StandardCharsets.UTF_8);
                    JSONObject attachment = object("id", id, "self", jira.getUrl() + "/rest/api/2/attachment/" + id, "filename", fileName,
                        "author", jira.userJson(user), "created", jira.now(), "size", content.length(), "mimeType", mime.find() ? mime.group(1).trim() : "application/octet-stream",
                        "content", jira.getUrl() + "/secure/attachment/" + id + "/" + fileName.replace(" ", "%20"));
                    attachment.put("issue", issue.get("id"));
                    attachments.put(id, attachment);
                    contents.put(id, content.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                    added.add(attachment);
                }
                if (added.isEmpty()) {
                    throw new JiraError(400, "No file was sent.");
                }
                return added;
            }
        }
    }

    /** A comment or work log: read, changed or removed. */
    protected Object answerEntry(Request request, JSONArray entries, String id, JSONObject body, String user, String... keys) {
        for (Object entry : entries) {
            JSONObject json = (JSONObject) entry;
            if (json.get("id").toString().equals(id)) {
                if (request.method.equals("PUT")) {
                    JiraStandIn.update(json, body, keys);
                    json.put("updateAuthor", jira.userJson(user));
                    json.put("updated", jira.now());
                } else if (request.method.equals("DELETE")) {
                    entries.remove(json);
                    return null;
                }
                return json;
            }
        }
        throw new JiraError(404, "Can not find a comment or work log for the id: " + id + ".");
    }

    /** A role must exist and a group be named for a visibility restriction. */
    protected void checkVisibility(JSONObject issue, Object visibility) {
        // Any named group is accepted, and a role only has to exist. Jira also requires the user
        // to belong to that group or role.
        if (visibility instanceof JSONObject) {
            JSONObject json = (JSONObject) visibility;
            boolean known = "group".equals(json.get("type")) && json.get("value") != null;
            for (JSONObject role : jira.roles.values()) {
                known = known || "role".equals(json.get("type")) && role.get("name").toString().equalsIgnoreCase(String.valueOf(json.get("value")));
            }
            if (!known) {
                throw new JiraError(400, "commentLevel", "You are currently not a member of the project role: " + json.get("value") + ".");
            }
        }
    }

    /** The seconds of a duration like 1h 30m, with Jira's 8 hour days and 5 day weeks. */
    protected static long seconds(String duration) {
        if (duration == null || !duration.trim().matches("(\\d+[wdhm]\\s*)+")) {
            throw new JiraError(400, "timeLogged", "Invalid time duration entered.");
        }
        long total = 0;
        Matcher matcher = Pattern.compile("(\\d+)([wdhm])").matcher(duration);
        while (matcher.find()) {
            long unit = matcher.group(2).equals("w") ? 144000 : matcher.group(2).equals("d") ? 28800 : matcher.group(2).equals("h") ? 3600 : 60;
            total += Long.parseLong(matcher.group(1)) * unit;
        }
        return total;
    }

    /** The bytes of an attachment, for its content address. */
    byte[] download(String path) {
        String id = path.replaceAll("^/secure/attachment/(\\d+)/.*$", "$1");
        if (!contents.containsKey(id)) {
            throw JiraStandIn.notFound("The attachment");
        }
        return contents.get(id);
    }
}
