/*
 * Keeps workflows, workflow schemes and several admin scheme pages of Jira in memory, answering
 * the REST calls and admin pages a client drives. A workflow holds only steps, transitions with
 * one target step each, and post-function keys. Unlike Jira's, its XML ties no step to a status
 * and carries no conditions or validators.
 */
package org.ellaria.stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ellaria.stubs.JiraStandIn.JiraError;
import org.ellaria.stubs.StandInServer.Request;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The configuration part of the Jira stand-in: workflows with their steps, transitions and
 * functions, kept as models and written and read as workflow XML; workflow schemes; and the admin
 * list and delete pages of screens, screen schemes, issue type and field configuration schemes,
 * notification and issue security schemes, each refusing to delete what is still in use.
 */
@SuppressWarnings("unchecked")
class JiraConfig {
    /** A kind of configuration entity: its list page, its delete page and how one row is written. */
    static class Kind {
        final String list;
        final String delete;
        final String row;
        final String related;
        final String deleteLink;

        Kind(String list, String delete, String row, String related, String deleteLink) {
            this.list = list;
            this.delete = delete;
            this.row = row;
            this.related = related;
            this.deleteLink = deleteLink;
        }
    }

    protected static final String PROJECT_LINK = "<a href=\"/plugins/servlet/project-config/%s/summary\">%s</a>";
    protected final JiraStandIn jira;
    protected final Map<String, Kind> kinds = new LinkedHashMap<String, Kind>();
    /** The entities of each kind by id: name, description and the names of what uses them. */
    protected final Map<String, Map<String, JSONObject>> entities = new LinkedHashMap<String, Map<String, JSONObject>>();
    protected final Map<String, JSONObject> workflows = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> workflowSchemes = new LinkedHashMap<String, JSONObject>();
    /** The seeded entities number from here, apart from the ids the other resources hand out. */
    protected int nextId = 20000;

    JiraConfig(JiraStandIn jira) {
        this.jira = jira;
        kinds.put("screen", new Kind("ViewFieldScreens", "DeleteFieldScreen",
            "<tr data-field-screen-id=\"%1$s\"><td><span class=\"field-screen-name\">%2$s</span><div class=\"field-screen-description\">%3$s</div></td><td>%4$s</td><td>%5$s</td></tr>",
            "<a href=\"ConfigureFieldScreenScheme.jspa?id=0\">%s</a>", "<a class=\"delete\" href=\"DeleteFieldScreen!default.jspa?id=%s\">Delete</a>"));
        kinds.put("screenScheme", new Kind("ViewFieldScreenSchemes", "DeleteFieldScreenScheme",
            "<tr data-field-screen-scheme-id=\"%1$s\"><td><span class=\"field-screen-scheme-name\">%2$s</span><div class=\"field-screen-scheme-description\">%3$s</div></td><td>%4$s</td><td>%5$s</td></tr>",
            "<a href=\"ConfigureIssueTypeScreenScheme.jspa?id=0\">%s</a>", "<a class=\"delete\" href=\"DeleteFieldScreenScheme!default.jspa?id=%s\">Delete</a>"));
        kinds.put("issueTypeScreenScheme", new Kind("ViewIssueTypeScreenSchemes", "DeleteIssueTypeScreenScheme",
            "<tr data-issue-type-screen-scheme-name=\"%2$s\"><td><a href=\"ConfigureIssueTypeScreenScheme.jspa?id=%1$s\">%2$s</a><div class=\"description\">%3$s</div></td><td>%4$s</td><td>%5$s</td></tr>",
            PROJECT_LINK, "<a class=\"delete\" href=\"DeleteIssueTypeScreenScheme!default.jspa?id=%s\">Delete</a>"));
        kinds.put("issueTypeScheme", new Kind("ManageIssueTypeSchemes!default", "DeleteOptionScheme",
            "<tr data-id=\"%1$s\"><td><span data-scheme-field=\"name\">%2$s</span><div class=\"description\">%3$s</div></td><td>%4$s</td><td>%5$s</td></tr>",
            PROJECT_LINK, "<a id=\"delete_%s\" href=\"DeleteOptionScheme!default.jspa\">Delete</a>"));
        kinds.put("fieldConfigurationScheme", new Kind("ViewFieldLayoutSchemes", "DeleteFieldLayoutScheme",
            "<tr data-field-configuration-scheme-name=\"%2$s\"><td><a href=\"/secure/admin/ConfigureFieldLayoutScheme.jspa?id=%1$s\">%2$s</a><div class=\"description\">%3$s</div></td><td>%4$s</td><td>%5$s</td></tr>",
            PROJECT_LINK, "<a data-operation=\"delete\" href=\"DeleteFieldLayoutScheme!default.jspa?id=%s\">Delete</a>"));
        kinds.put("fieldConfiguration", new Kind("ViewFieldLayouts", "DeleteFieldLayout",
            "<tr><td><a href=\"/secure/admin/ConfigureFieldLayout!default.jspa?id=%1$s\">%2$s</a><div class=\"description\">%3$s</div></td><td>%4$s</td><td>%5$s</td></tr>",
            "<a href=\"/secure/admin/ConfigureFieldLayoutScheme.jspa?id=0\">%s</a>", "<a href=\"/secure/admin/DeleteFieldLayout!default.jspa?id=%s\">Delete</a>"));
        kinds.put("notificationScheme", new Kind("ViewNotificationSchemes", "DeleteNotificationScheme",
            "<tr><td><a href=\"EditNotifications!default.jspa?schemeId=%1$s\">%2$s</a><div class=\"description\">%3$s</div></td><td>%4$s</td><td>%5$s</td></tr>",
            PROJECT_LINK, "<a href=\"DeleteNotificationScheme!default.jspa?schemeId=%s\">Delete</a>"));
        kinds.put("issueSecurityScheme", new Kind("ViewIssueSecuritySchemes", "DeleteIssueSecurityScheme",
            "<tr><td><a href=\"EditIssueSecurities!default.jspa?schemeId=%1$s\">%2$s</a><div class=\"description\">%3$s</div></td><td>%4$s</td><td>%5$s</td></tr>",
            PROJECT_LINK, "<a href=\"DeleteIssueSecurityScheme!default.jspa?schemeId=%s\">Delete</a>"));
        // Which entities count as in use is fixed by these usedBy strings when they are seeded,
        // and nothing here changes them as projects or schemes change. Jira instead works out
        // usage from the live configuration.
        String[][] seeds = {{"screen", "Default Screen", "screenScheme:Default Screen Scheme"}, {"screen", "Spare Screen", ""},
            {"screenScheme", "Default Screen Scheme", "issueTypeScreenScheme:Default Issue Type Screen Scheme"}, {"screenScheme", "Spare Screen Scheme", ""},
            {"issueTypeScreenScheme", "Default Issue Type Screen Scheme", "projects"}, {"issueTypeScreenScheme", "Spare Issue Type Screen Scheme", ""},
            {"issueTypeScheme", "Default Issue Type Scheme", "projects"}, {"issueTypeScheme", "Spare Issue Type Scheme", ""},
            {"fieldConfigurationScheme", "Default Field Configuration Scheme", "projects"}, {"fieldConfigurationScheme", "Spare Field Configuration Scheme", ""},
            {"fieldConfiguration", "Default Field Configuration", "fieldConfigurationScheme:Default Field Configuration Scheme"}, {"fieldConfiguration", "Spare Field Configuration", ""}};
        for (String[] seed : seeds) {
            add(seed[0], seed[1], seed[2]);
        }
        JSONObject workflow = workflow("Simple Workflow", "To Do, In Progress and Done");
        addStep(workflow, "1", "To Do").add(action("21", "Start", "2"));
        addStep(workflow, "2", "In Progress").add(action("31", "Finish", "3"));
        addStep(workflow, "3", "Done").add(action("11", "Reopen", "1"));
        workflows.put("Simple Workflow", workflow);
    }

    protected JSONObject add(String kind, String name, String usedBy) {
        if (!entities.containsKey(kind)) {
            entities.put(kind, new LinkedHashMap<String, JSONObject>());
        }
        String id = String.valueOf(nextId++);
        JSONObject entity = JiraIssues.object("id", id, "name", name, "description", name + " for the stand-in", "usedBy", usedBy);
        entities.get(kind).put(id, entity);
        return entity;
    }

    /** The entities of a kind, the notification and security schemes being those the REST resources keep. */
    protected Map<String, JSONObject> entities(String kind) {
        Map<String, JSONObject> map = new LinkedHashMap<String, JSONObject>();
        if (kind.equals("notificationScheme") || kind.equals("issueSecurityScheme")) {
            Iterable<?> schemes = kind.equals("notificationScheme") ? jira.notificationSchemes : jira.securitySchemes.values();
            for (Object scheme : schemes) {
                JSONObject json = new JSONObject((JSONObject) scheme);
                json.put("usedBy", "projects:" + kind);
                map.put(json.get("id").toString(), json);
            }
            return map;
        }
        return entities.get(kind);
    }

    /** The names, as links, of what uses an entity. */
    protected List<String> users(String kind, JSONObject entity) {
        List<String> names = new ArrayList<String>();
        String usedBy = String.valueOf(entity.get("usedBy"));
        Kind type = kinds.get(kind);
        // A bare "projects" value counts every project as a user, so such an entity can never be
        // deleted while any project exists. "projects:field" counts only the projects whose field
        // holds the entity's id. Jira looks up each project's actual scheme association instead.
        if (usedBy.startsWith("projects")) {
            for (JSONObject project : jira.projects.values()) {
                String field = usedBy.contains(":") ? usedBy.substring(usedBy.indexOf(':') + 1) : null;
                if (field == null || String.valueOf(entity.get("id")).equals(String.valueOf(project.get(field)))) {
                    names.add(String.format(type.related, project.get("key"), project.get("name")));
                }
            }
        } else if (!usedBy.isEmpty()) {
            String[] user = usedBy.split(":", 2);
            for (JSONObject other : entities.get(user[0]).values()) {
                if (other.get("name").equals(user[1])) {
                    names.add(String.format(type.related, user[1]));
                }
            }
        }
        return names;
    }

    /** An admin list page, or a delete page that refuses an entity in use. */
    Object answerPage(Request request, String page) {
        for (Map.Entry<String, Kind> entry : kinds.entrySet()) {
            Kind kind = entry.getValue();
            if (page.equals(kind.list)) {
                StringBuilder html = new StringBuilder("<html><body><table>");
                for (JSONObject entity : entities(entry.getKey()).values()) {
                    List<String> users = users(entry.getKey(), entity);
                    html.append(String.format(kind.row, entity.get("id"), entity.get("name"), entity.get("description"), String.join(", ", users),
                        users.isEmpty() ? String.format(kind.deleteLink, entity.get("id")) : ""));
                }
                return html.append("</table></body></html>").toString();
            }
            if (page.equals(kind.delete)) {
                String id = request.get("id");
                JSONObject entity = entities(entry.getKey()).get(id);
                if (entity == null || !users(entry.getKey(), entity).isEmpty()) {
                    return error(entity == null ? "No entity with id " + id + " exists." : "'" + entity.get("name") + "' is in use and cannot be deleted.");
                }
                if (entry.getKey().equals("notificationScheme")) {
                    jira.notificationSchemes.removeIf(scheme -> ((JSONObject) scheme).get("id").toString().equals(id));
                } else if (entry.getKey().equals("issueSecurityScheme")) {
                    jira.securitySchemes.remove(id);
                } else {
                    entities.get(entry.getKey()).remove(id);
                }
                return "<html><body>Deleted.</body></html>";
            }
        }
        return null;
    }

    protected static String error(String message) {
        return "<html><body><div class=\"aui-message error\"><ul><li>" + message + "</li></ul></div></body></html>";
    }

    protected static JSONObject workflow(String name, String description) {
        return JiraIssues.object("name", name, "description", description, "steps", new JSONArray());
    }

    protected static JSONArray addStep(JSONObject workflow, String id, String name) {
        JSONArray actions = new JSONArray();
        ((JSONArray) workflow.get("steps")).add(JiraIssues.object("id", id, "name", name, "actions", actions));
        return actions;
    }

    protected static JSONObject action(String id, String name, String target) {
        return JiraIssues.object("id", id, "name", name, "target", target, "functions", new JSONArray());
    }

    protected JSONObject findWorkflow(String name) {
        if (!workflows.containsKey(name)) {
            throw new JiraError(500, "Internal server error: no workflow named " + name);
        }
        return workflows.get(name);
    }

    protected JSONObject summary(JSONObject workflow) {
        // The default flag is always false, the last modifier is always admin and the modified
        // date is always the current time, where Jira reports the real values.
        return JiraIssues.object("name", workflow.get("name"), "description", workflow.get("description"), "steps", ((JSONArray) workflow.get("steps")).size(),
            "default", false, "lastModifiedDate", jira.now(), "lastModifiedUser", "admin");
    }

    Object answerWorkflows(Request request) {
        if (!request.get("workflowName").equals("")) {
            return summary(findWorkflow(request.get("workflowName")));
        }
        JSONArray list = new JSONArray();
        for (JSONObject workflow : workflows.values()) {
            list.add(summary(workflow));
        }
        return list;
    }

    /** The workflow XML of a workflow model. */
    protected static String xml(JSONObject workflow) {
        // The only initial action is Create into step 1, even when an imported workflow has no
        // step 1. No step carries a jira.status.id meta, so this XML does not match what Jira
        // exports, which ties each step to a status.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<workflow>\n  <meta name=\"jira.description\">")
            .append(workflow.get("description")).append("</meta>\n  <initial-actions>\n    <action id=\"1\" name=\"Create\">\n      <results><unconditional-result step=\"1\"/></results>\n    </action>\n  </initial-actions>\n  <steps>\n");
        for (Object stepObject : (JSONArray) workflow.get("steps")) {
            JSONObject step = (JSONObject) stepObject;
            xml.append("    <step id=\"").append(step.get("id")).append("\" name=\"").append(step.get("name")).append("\">\n      <actions>\n");
            for (Object actionObject : (JSONArray) step.get("actions")) {
                JSONObject action = (JSONObject) actionObject;
                xml.append("        <action id=\"").append(action.get("id")).append("\" name=\"").append(action.get("name")).append("\">\n          <results>\n")
                    .append("            <unconditional-result step=\"").append(action.get("target")).append("\">\n              <post-functions>\n");
                for (Object function : (JSONArray) action.get("functions")) {
                    xml.append("                <function type=\"class\"><arg name=\"full.module.key\">").append(function).append("</arg></function>\n");
                }
                xml.append("              </post-functions>\n            </unconditional-result>\n          </results>\n        </action>\n");
            }
            xml.append("      </actions>\n    </step>\n");
        }
        return xml.append("  </steps>\n</workflow>\n").toString();
    }

    /** A workflow model read from workflow XML. */
    protected static JSONObject parse(String name, String description, String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        JSONObject workflow = workflow(name, description);
        NodeList steps = document.getElementsByTagName("step");
        for (int index = 0; index < steps.getLength(); index++) {
            Element step = (Element) steps.item(index);
            JSONArray actions = addStep(workflow, step.getAttribute("id"), step.getAttribute("name"));
            NodeList actionList = step.getElementsByTagName("action");
            for (int actionIndex = 0; actionIndex < actionList.getLength(); actionIndex++) {
                Element action = (Element) actionList.item(actionIndex);
                Element result = (Element) action.getElementsByTagName("unconditional-result").item(0);
                // A transition without an unconditional result is taken to loop back to its own
                // step. Post-functions, conditions and validators in the imported XML are dropped,
                // so every imported action starts with an empty functions list.
                actions.add(action(action.getAttribute("id"), action.getAttribute("name"), result == null ? step.getAttribute("id") : result.getAttribute("step")));
            }
        }
        if (steps.getLength() == 0) {
            throw new IllegalArgumentException("The workflow has no steps.");
        }
        return workflow;
    }

    /** The workflow admin pages: steps, XML, copy, import, delete, and adding transitions and functions. */
    Object answerWorkflowPage(Request request, String page) {
        String name = request.get("workflowName");
        switch (page) {
            case "ViewWorkflowXml":
                return xml(findWorkflow(name));
            case "ViewWorkflowSteps": {
                StringBuilder html = new StringBuilder("<html><body><table>");
                for (Object step : (JSONArray) findWorkflow(name).get("steps")) {
                    html.append("<tr><td>").append(((JSONObject) step).get("name")).append("</td><td>");
                    for (Object action : (JSONArray) ((JSONObject) step).get("actions")) {
                        html.append("<a href=\"ViewWorkflowTransition.jspa\" id=\"edit_action_").append(((JSONObject) step).get("id")).append('_')
                            .append(((JSONObject) action).get("id")).append("\">").append(((JSONObject) action).get("name")).append("</a>");
                    }
                    html.append("</td></tr>");
                }
                return html.append("</table></body></html>").toString();
            }
            case "CloneWorkflow": {
                String newName = request.get("newWorkflowName");
                if (workflows.containsKey(newName)) {
                    return "<html><body><div class=\"error\">A workflow with this name already exists.</div></body></html>";
                }
                JSONObject copy = (JSONObject) org.json.simple.JSONValue.parse(findWorkflow(name).toJSONString());
                copy.put("name", newName);
                copy.put("description", request.get("description"));
                workflows.put(newName, copy);
                return "<html><body>Copied.</body></html>";
            }
            case "ImportWorkflowFromXml":
                try {
                    workflows.put(request.get("name"), parse(request.get("name"), request.get("description"), request.get("workflowXML")));
                    return "<html><body>Imported.</body></html>";
                } catch (Exception exception) {
                    return "<html><body><div class=\"error\">Invalid workflow XML: " + exception.getMessage() + "</div></body></html>";
                }
            case "DeleteWorkflow":
                for (JSONObject scheme : workflowSchemes.values()) {
                    if (name.equals(scheme.get("defaultWorkflow"))) {
                        return "<html><body><p>Cannot delete workflow '" + name + "' as it is used by the workflow scheme '" + scheme.get("name") + "'.</p></body></html>";
                    }
                }
                workflows.remove(name);
                return "<html><body>Deleted.</body></html>";
            default:
                break;
        }
        JSONObject step = null;
        for (Object entry : (JSONArray) findWorkflow(name).get("steps")) {
            step = ((JSONObject) entry).get("id").equals(request.get("workflowStep")) ? (JSONObject) entry : step;
        }
        if (step == null) {
            return "<html><body><div class=\"error\">Step " + request.get("workflowStep") + " does not exist.</div></body></html>";
        }
        JSONArray actions = (JSONArray) step.get("actions");
        if (page.equals("AddWorkflowTransition")) {
            actions.add(action(jira.newId(), request.get("transitionName"), request.get("destinationStep")));
            return "<html><body>Added.</body></html>";
        }
        for (Object action : actions) {
            if (((JSONObject) action).get("id").equals(request.get("workflowTransition"))) {
                ((JSONArray) ((JSONObject) action).get("functions")).add(request.get("pluginModuleKey"));
                return "<html><body>Added.</body></html>";
            }
        }
        return "<html><body><div class=\"error\">Transition " + request.get("workflowTransition") + " does not exist.</div></body></html>";
    }

    Object answerWorkflowScheme(Request request, String[] path) {
        JSONObject body = jira.body(request);
        if (path.length == 1 && request.method.equals("POST")) {
            for (JSONObject scheme : workflowSchemes.values()) {
                if (scheme.get("name").toString().equalsIgnoreCase(JiraStandIn.text(body, "name"))) {
                    throw new JiraError(400, "A workflow scheme with this name already exists.");
                }
            }
            String id = jira.newId();
            JSONObject scheme = JiraIssues.object("id", Long.valueOf(id), "name", body.get("name"), "description", body.get("description"),
                "defaultWorkflow", body.get("defaultWorkflow") == null ? "jira" : body.get("defaultWorkflow"), "issueTypeMappings", new JSONObject(), "draft", false,
                "self", jira.getUrl() + "/rest/api/2/workflowscheme/" + id);
            workflowSchemes.put(id, scheme);
            return scheme;
        }
        JSONObject scheme = path.length > 1 ? workflowSchemes.get(path[1]) : null;
        if (scheme == null) {
            throw JiraStandIn.notFound("The workflow scheme");
        }
        // Only the default workflow is recorded, and only when defaultWorkflow is true. Issue type
        // mappings in the body are ignored, so issueTypeMappings stays empty, while Jira stores a
        // workflow per issue type.
        if (request.method.equals("PUT")) {
            findWorkflow(JiraStandIn.text(body, "workflow"));
            if ("true".equals(String.valueOf(body.get("defaultWorkflow")))) {
                scheme.put("defaultWorkflow", body.get("workflow"));
            }
            return scheme;
        }
        if (request.method.equals("DELETE")) {
            for (JSONObject project : jira.projects.values()) {
                if (path[1].equals(String.valueOf(project.get("workflowScheme")))) {
                    throw new JiraError(400, "Cannot delete an active workflow scheme.");
                }
            }
            workflowSchemes.remove(path[1]);
            return null;
        }
        return scheme;
    }

    /** The workflow scheme admin list. */
    String workflowSchemePage() {
        StringBuilder html = new StringBuilder("<html><body><table>");
        for (JSONObject scheme : workflowSchemes.values()) {
            html.append("<tr><td class=\"workflow-scheme-name\"><strong>").append(scheme.get("name")).append("</strong><div class=\"secondary-text\">")
                .append(scheme.get("description")).append("</div></td><td>");
            for (JSONObject project : jira.projects.values()) {
                if (String.valueOf(scheme.get("id")).equals(String.valueOf(project.get("workflowScheme")))) {
                    html.append(String.format(PROJECT_LINK, project.get("key"), project.get("name")));
                }
            }
            html.append("</td><td><a href=\"EditWorkflowScheme.jspa?schemeId=").append(scheme.get("id")).append("\">Edit</a> <a href=\"DeleteWorkflowScheme!default.jspa?schemeId=")
                .append(scheme.get("id")).append("\">Delete</a></td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }
}
