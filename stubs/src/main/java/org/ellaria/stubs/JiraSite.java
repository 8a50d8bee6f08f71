package org.ellaria.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.ellaria.stubs.StandInServer.Request;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The site part of the Jira stand-in: the backup page, which writes the projects, their parts and
 * issues to a zip file in the export folder; the restore page, which reads such a file back; and
 * the JSON importer, which creates the users, projects and issues of an import at once and
 * reports its stages, failures and log.
 */
@SuppressWarnings("unchecked")
class JiraSite {
    protected final JiraStandIn jira;
    protected final File exportFolder = new File(System.getProperty("java.io.tmpdir"), "jira-stand-in-export");
    protected final Map<String, JSONObject> imports = new java.util.LinkedHashMap<String, JSONObject>();

    JiraSite(JiraStandIn jira) {
        this.jira = jira;
    }

    protected Map<String, Map<String, JSONObject>> state() {
        Map<String, Map<String, JSONObject>> state = new java.util.LinkedHashMap<String, Map<String, JSONObject>>();
        state.put("projects", jira.projects);
        state.put("categories", jira.categories);
        state.put("versions", jira.versions);
        state.put("components", jira.components);
        state.put("issues", jira.issueModel.issues);
        return state;
    }

    /** The backup page: the data goes to a zip file named by the filename parameter. */
    String backup(Request request) {
        File file = new File(exportFolder, request.get("filename").replaceAll("\\.zip$", "") + ".zip");
        exportFolder.mkdirs();
        JSONObject data = new JSONObject();
        data.putAll(state());
        data.put("histories", jira.issueModel.histories);
        data.put("issueCounts", jira.issueModel.issueCounts);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Real Jira backups hold entities.xml and activeobjects.xml, whereas this stub writes
            // a single entities.json, so its backups and Jira's cannot be restored by each other.
            zip.putNextEntry(new ZipEntry("entities.json"));
            zip.write(data.toJSONString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException exception) {
            return "<html><body><div class=\"aui-message error\"><ul><li>" + exception.getMessage() + "</li></ul></div></body></html>";
        }
        return "<html><body><p>Data exported to: <b>" + file.getAbsolutePath() + "</b></p></body></html>";
    }

    /** The restore page: the data of a backup file replaces what the stand-in holds. */
    String restore(Request request) {
        File file = new File(request.get("filename"));
        file = file.isAbsolute() ? file : new File(exportFolder, file.getPath());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            zip.getNextEntry();
            JSONObject data = (JSONObject) JSONValue.parse(new String(StandInServer.readAll(zip), StandardCharsets.UTF_8));
            for (Map.Entry<String, Map<String, JSONObject>> entry : state().entrySet()) {
                entry.getValue().clear();
                entry.getValue().putAll((JSONObject) data.get(entry.getKey()));
            }
            jira.issueModel.histories.clear();
            jira.issueModel.histories.putAll((JSONObject) data.get("histories"));
            jira.issueModel.issueCounts.clear();
            for (Object key : ((JSONObject) data.get("issueCounts")).keySet()) {
                jira.issueModel.issueCounts.put(key.toString(), ((Number) ((JSONObject) data.get("issueCounts")).get(key)).intValue());
            }
        } catch (IOException | RuntimeException exception) {
            return "<html><body><div class=\"aui-message error\"><ul><li>The file " + file + " is not a backup: " + exception.getMessage() + "</li></ul></div></body></html>";
        }
        return "<html><body><p>Restore complete.</p></body></html>";
    }

    /** The JSON importer: the import runs at once; its job answers its status and its log. */
    Object answerImporter(Request request, String user, String path) {
        if (path.equals("importer/json") && request.method.equals("POST")) {
            String id = jira.newId();
            imports.put(id, runImport(jira.body(request), user));
            JSONObject job = new JSONObject();
            job.put("url", jira.getUrl() + "/rest/jira-importers-plugin/1.0/importer/" + id);
            job.put("log", jira.getUrl() + "/rest/jira-importers-plugin/1.0/importer/" + id + "/log");
            JSONObject json = new JSONObject();
            json.put("job", job);
            return json;
        }
        JSONObject status = imports.get(path.replaceAll("^importer/(\\d+).*$", "$1"));
        if (status == null) {
            throw JiraStandIn.notFound("The import");
        }
        return path.endsWith("/log") ? status.get("log") : status;
    }

    protected JSONObject stage(int done, int failures) {
        JSONObject stage = new JSONObject();
        stage.put("state", "finished");
        stage.put("itemsToBeImported", done + failures);
        stage.put("itemsImported", done);
        stage.put("itemsCreated", done);
        stage.put("failures", failures);
        stage.put("warnings", 0);
        return stage;
    }

    protected JSONObject runImport(JSONObject data, String user) {
        StringBuilder log = new StringBuilder();
        JSONArray failures = new JSONArray();
        int users = 0;
        int projects = 0;
        int issues = 0;
        for (Object entry : data.containsKey("users") ? (JSONArray) data.get("users") : new JSONArray()) {
            String name = JiraStandIn.text((JSONObject) entry, "name");
            if (!jira.passwords.containsKey(name)) {
                jira.addUser(name, "");
                users++;
                log.append("Created user ").append(name).append('\n');
            }
        }
        for (Object entry : data.containsKey("projects") ? (JSONArray) data.get("projects") : new JSONArray()) {
            JSONObject project = (JSONObject) entry;
            try {
                JSONObject body = new JSONObject(project);
                body.remove("issues");
                body.put("lead", project.containsKey("lead") ? project.get("lead") : user);
                jira.addProject(body);
                projects++;
                log.append("Created project ").append(project.get("key")).append('\n');
            } catch (RuntimeException exception) {
                log.append("Project ").append(project.get("key")).append(": ").append(exception.getMessage()).append('\n');
            }
            for (Object issueEntry : project.containsKey("issues") ? (JSONArray) project.get("issues") : new JSONArray()) {
                JSONObject issue = (JSONObject) issueEntry;
                JSONObject fields = new JSONObject();
                JSONObject projectKey = new JSONObject();
                projectKey.put("key", project.get("key"));
                fields.put("project", projectKey);
                JSONObject type = new JSONObject();
                type.put("name", issue.get("issueType"));
                fields.put("issuetype", type);
                fields.put("summary", issue.get("summary"));
                JSONObject body = new JSONObject();
                body.put("fields", fields);
                try {
                    log.append("Created issue ").append(jira.issueModel.create(body, user).get("key")).append('\n');
                    issues++;
                } catch (RuntimeException exception) {
                    failures.add("Issue '" + issue.get("summary") + "': " + exception.getMessage());
                    log.append("Failed issue '").append(issue.get("summary")).append("': ").append(exception.getMessage()).append('\n');
                }
            }
        }
        JSONObject stages = new JSONObject();
        stages.put("USERS", stage(users, 0));
        stages.put("PROJECTS", stage(projects, 0));
        stages.put("ISSUES", stage(issues, failures.size()));
        JSONObject status = new JSONObject();
        status.put("running", false);
        status.put("aborted", false);
        status.put("stages", stages);
        status.put("failures", failures);
        status.put("warnings", new JSONArray());
        status.put("log", log.toString());
        return status;
    }
}
