/*
 * Answers Jira's HTTP resources from in-memory maps. handle first finds the caller: a JSESSIONID
 * cookie naming a known session wins, otherwise Basic credentials are checked. answer then picks a
 * handler by path, testing the paths in a fixed order, and passes issue, administration,
 * configuration and site paths to the helper objects the constructor makes last. A handler's
 * result decides the reply: null gives 204 with no body, a byte array is sent raw, a string is
 * sent as it is and anything else is sent as JSON. A thrown JiraError becomes Jira's errorMessages
 * and errors body, and the nextId counter supplies the ids of roles, projects, versions,
 * components, boards and most other entities.
 */
package org.ellaria.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for a Jira server or cloud site: serverInfo (a version of 1000 or more is a cloud
 * site), Basic authentication and login sessions, websudo, the user resource /myself, the vendor
 * connector's server description and licence answer, and the app manager's app and licence
 * resources; projects, categories, versions, components, roles, shortcuts, templates, security
 * levels and application links. Issues (JiraIssues), administration (JiraAdmin) and configuration
 * (JiraConfig) and the site's backup, restore and import (JiraSite) have their own classes. Both
 * licence answers always refuse. All is kept in memory.
 */
@SuppressWarnings("unchecked")
public class JiraStandIn extends StandInServer {
    public static final String DEFAULT_VERSION = "8.20.0";
    protected static final String JSON_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    protected final String version;
    protected final Map<String, String> passwords = new LinkedHashMap<String, String>();
    protected final Map<String, String> sessions = new LinkedHashMap<String, String>();
    protected final Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, Integer> loginCounts = new LinkedHashMap<String, Integer>();
    protected final Map<String, JSONObject> categories = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> projects = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> versions = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> components = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> roles = new LinkedHashMap<String, JSONObject>();
    /** The actors of each project role, by project key and role id. */
    protected final Map<String, JSONArray> roleActors = new LinkedHashMap<String, JSONArray>();
    protected final Map<String, JSONArray> shortcuts = new LinkedHashMap<String, JSONArray>();
    protected final Map<String, JSONObject> securitySchemes = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> issueTypes = new LinkedHashMap<String, JSONObject>();
    protected final JSONArray notificationSchemes = new JSONArray();
    protected int nextId = 10000;
    protected JiraIssues issueModel;
    protected JiraAdmin admin;
    protected JiraConfig config;
    protected JiraSite site;
    protected final Map<String, JSONObject> applicationLinks = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> boards = new LinkedHashMap<String, JSONObject>();
    /** Confluence on the site's /wiki path: spaces by key and pages by id; and the space each project links to. */
    protected final Map<String, JSONObject> spaces = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> pages = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, String> spaceLinks = new LinkedHashMap<String, String>();
    /** Service desk organizations and Tempo accounts. */
    protected final JSONArray organizations = new JSONArray();
    protected final JSONArray accounts = new JSONArray();
    protected final Map<String, JSONObject> sprints = new LinkedHashMap<String, JSONObject>();

    public JiraStandIn(int port, String version) throws IOException {
        super(port);
        this.version = version;
        passwords.put("admin", "admin");
        passwords.put("developer", "developer");
        for (String[] type : new String[][] {{"10000", "Task", "false"}, {"10001", "Bug", "false"}, {"10002", "Sub-task", "true"}}) {
            JSONObject issueType = new JSONObject();
            issueType.put("id", type[0]);
            issueType.put("name", type[1]);
            issueType.put("description", "");
            issueType.put("subtask", Boolean.valueOf(type[2]));
            issueTypes.put(type[0], issueType);
        }
        addRole("Administrators", "Project administrators");
        addRole("Developers", "Project developers");
        JSONObject scheme = new JSONObject();
        scheme.put("id", 10100L);
        scheme.put("name", "Default security scheme");
        scheme.put("description", "");
        JSONArray levels = new JSONArray();
        for (String level : new String[] {"Public", "Internal"}) {
            JSONObject json = new JSONObject();
            json.put("id", String.valueOf(nextId++));
            json.put("name", level);
            json.put("description", level + " issues");
            levels.add(json);
        }
        scheme.put("levels", levels);
        securitySchemes.put("10100", scheme);
        for (String name : new String[] {"Default Notification Scheme", "Quiet notifications"}) {
            JSONObject notification = new JSONObject();
            notification.put("id", Long.valueOf(nextId++));
            notification.put("name", name);
            notification.put("description", "");
            notificationSchemes.add(notification);
        }
        issueModel = new JiraIssues(this);
        admin = new JiraAdmin(this);
        config = new JiraConfig(this);
        site = new JiraSite(this);
    }

    protected JSONObject addRole(String name, String description) {
        JSONObject role = new JSONObject();
        String id = String.valueOf(nextId++);
        role.put("id", Long.valueOf(id));
        role.put("name", name);
        role.put("description", description);
        role.put("self", getUrl() + "/rest/api/2/role/" + id);
        roles.put(id, role);
        return role;
    }

    public boolean isCloud() {
        return Integer.parseInt(version.split("\\.")[0]) >= 1000;
    }

    /** The properties kept for a user. */
    public JSONObject userProperties(String name) {
        return admin.properties(name);
    }

    /** Adds a user that can log in with the password. */
    public void addUser(String name, String password) {
        passwords.put(name, password);
    }

    /** An error answer with Jira's errorMessages. */
    protected static class JiraError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String field;

        JiraError(int code, String message) {
            this(code, null, message);
        }

        /** An error about one field, which Jira answers in errors. */
        JiraError(int code, String field, String message) {
            super(message);
            this.code = code;
            this.field = field;
        }
    }

    @Override
    protected void handle(Request request) throws IOException {
        Object result;
        try {
            result = answer(request, authenticate(request));
        } catch (JiraError error) {
            JSONObject json = new JSONObject();
            JSONArray messages = new JSONArray();
            JSONObject errors = new JSONObject();
            if (error.field == null) {
                messages.add(error.getMessage());
            } else {
                errors.put(error.field, error.getMessage());
            }
            json.put("errorMessages", messages);
            json.put("errors", errors);
            send(request.exchange, error.code, json.toJSONString());
            return;
        }
        if (result == null) {
            request.exchange.sendResponseHeaders(204, -1);
            request.exchange.close();
        } else if (result instanceof byte[]) {
            request.exchange.sendResponseHeaders(200, ((byte[]) result).length);
            request.exchange.getResponseBody().write((byte[]) result);
            request.exchange.close();
        } else {
            send(request.exchange, 200, result instanceof String ? (String) result : JSONValue.toJSONString(result));
        }
    }

    /** The user of the request's session cookie or Basic credentials; null for anonymous. */
    protected String authenticate(Request request) {
        String cookie = request.header("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        String authorization = request.header("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0]))) {
                return credentials[0];
            }
            throw new JiraError(401, "You are not authenticated. Authentication required to perform this operation.");
        }
        return null;
    }

    protected String requireUser(String user) {
        if (user == null) {
            throw new JiraError(401, "You are not authenticated. Authentication required to perform this operation.");
        }
        return user;
    }

    protected String now() {
        return new SimpleDateFormat(JSON_DATE).format(new Date());
    }

    protected Object answer(Request request, String user) {
        String path = request.path;
        String method = request.method;
        if (path.equals("/rest/api/2/serverInfo")) {
            JSONObject json = new JSONObject();
            json.put("baseUrl", getUrl());
            json.put("version", version);
            // buildNumber and buildDate are fixed whatever version this server is given, whereas
            // Jira reports those of its own build.
            json.put("buildNumber", 820000);
            json.put("buildDate", "2021-11-01T00:00:00.000+0000");
            json.put("serverTime", now());
            json.put("serverTitle", "Jira stand-in");
            json.put("deploymentType", isCloud() ? "Cloud" : "Server");
            return json;
        }
        if (path.equals("/rest/auth/1/session")) {
            return answerSession(request, user);
        }
        if (path.equals("/secure/admin/WebSudoAuthenticate.jspa") && method.equals("POST")) {
            String password = passwords.get(requireUser(user));
            if (!request.get("webSudoPassword").equals(password)) {
                request.exchange.getResponseHeaders().set("Location", getUrl() + "/login.jsp?permissionViolation=true");
                throw new JiraError(302, "Redirect");
            }
            return "<html><body>Administrator access confirmed</body></html>";
        }
        if (path.equals("/login.jsp")) {
            return "<html><body>Log in</body></html>";
        }
        if (path.equals("/wiki/rest/applinks/1.0/manifest")) {
            return manifest(true);
        }
        if (path.startsWith("/wiki/rest/api/")) {
            return answerConfluence(request, requireUser(user), path.substring("/wiki/rest/api/".length()).split("/"));
        }
        if (path.matches("/gateway/api/xflow/[^/]+/[^/]+/projectspace")) {
            requireUser(user);
            String key = findProject(path.split("/")[5]).get("key").toString();
            if (request.method.equals("PUT")) {
                String spaceKey = text(body(request), "spaceKey");
                if (!spaces.containsKey(spaceKey)) {
                    throw notFound("The space " + spaceKey);
                }
                spaceLinks.put(key, spaceKey);
            } else if (request.method.equals("DELETE") && spaceLinks.remove(key) == null) {
                throw notFound("A space link of project " + key);
            }
            JSONObject json = new JSONObject();
            json.put("spaceKey", spaceLinks.get(key));
            return json;
        }
        // All organizations come back in one page with isLastPage true, and start and limit
        // parameters are ignored, whereas the service desk pages this resource.
        if (path.equals("/rest/servicedeskapi/organization")) {
            requireUser(user);
            JSONObject page = new JSONObject();
            page.put("values", organizations);
            page.put("isLastPage", true);
            return page;
        }
        if (path.equals("/rest/tempo-accounts/1/account")) {
            requireUser(user);
            return accounts;
        }
        if (path.startsWith("/rest/agile/1.0/")) {
            return answerAgile(request, requireUser(user), path.substring("/rest/agile/1.0/".length()).split("/"));
        }
        if (path.startsWith("/rest/applinks/1.0/")) {
            return answerApplicationLinks(request, path.endsWith("/manifest") ? user : requireUser(user), path.substring("/rest/applinks/1.0/".length()).split("/"));
        }
        if (path.equals("/secure/admin/user/EditUser.jspa")) {
            requireUser(user);
            return admin.editUserPage(request);
        }
        if (path.matches("/secure/admin/user/(EditUserPropert|DeleteUserProperty).*")) {
            return admin.answerPropertyPage(request, path);
        }
        if (path.equals("/rest/internal/managedpermissionscheme/securitytypes")) {
            return admin.securityTypes();
        }
        if (path.equals("/secure/admin/DeleteCustomField.jspa")) {
            return admin.deleteField(request);
        }
        if (path.matches("/secure/admin/(ViewPermissionSchemes|DeletePermissionScheme).*")) {
            return admin.permissionSchemePage(request, path);
        }
        if (path.matches("/secure/admin/Xml(Backup|Restore)\\.jspa")) {
            requireUser(user);
            return path.contains("Backup") ? site.backup(request) : site.restore(request);
        }
        if (path.startsWith("/rest/jira-importers-plugin/1.0/")) {
            return site.answerImporter(request, requireUser(user), path.substring("/rest/jira-importers-plugin/1.0/".length()));
        }
        if (path.startsWith("/secure/admin/workflows/")) {
            requireUser(user);
            String page = path.replaceAll(".*/|\\.jspa$", "");
            return page.equals("ViewWorkflowSchemes") ? config.workflowSchemePage() : config.answerWorkflowPage(request, page);
        }
        if (path.startsWith("/rest/globalconfig/latest/workflowschemeeditor/")) {
            return config.answerWorkflowScheme(request, new String[] {"workflowscheme", path.replaceAll(".*/", "")});
        }
        Object page = path.startsWith("/secure/admin/") ? config.answerPage(request, requireUser(user) == null ? "" : path.replaceAll(".*/|\\.jspa$", "")) : null;
        if (page != null) {
            return page;
        }
        if (path.startsWith("/secure/attachment/")) {
            requireUser(user);
            return issueModel.download(path);
        }
        if (path.equals("/rest/api/2/myself")) {
            return userJson(requireUser(user));
        }
        if (path.startsWith("/rest/api/2/")) {
            return answerRest(request, requireUser(user), path.substring("/rest/api/2/".length()).split("/"));
        }
        if (path.startsWith("/rest/projects/1.0/project/")) {
            return answerShortcuts(request, requireUser(user), path.substring("/rest/projects/1.0/project/".length()).split("/"));
        }
        if (path.startsWith("/rest/project-templates/1.0/createshared/") && method.equals("POST")) {
            return createShared(request, path.substring(path.lastIndexOf('/') + 1));
        }
        if (path.equals("/rest/project-templates/1.0/templates")) {
            return templates();
        }
        if (path.startsWith("/rest/galdalin/1.0/") && !isCloud()) {
            return answerConnector(path.substring("/rest/galdalin/1.0/".length()), requireUser(user));
        }
        if (path.startsWith("/rest/plugins/1.0/")) {
            return answerAppManager(request, path.substring("/rest/plugins/1.0/".length()), requireUser(user));
        }
        throw new JiraError(404, "Resource not found: " + method + " " + path);
    }

    protected JSONObject userJson(String name) {
        return admin.userJson(name);
    }

    protected Object answerSession(Request request, String user) {
        if (request.method.equals("POST")) {
            String name = request.get("username");
            if (!request.get("password").equals(passwords.get(name)) || name.equals("")) {
                throw new JiraError(401, "Login failed");
            }
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sessions.put(id, name);
            loginCounts.put(name, loginCounts.containsKey(name) ? loginCounts.get(name) + 1 : 1);
            request.exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; HttpOnly");
            JSONObject session = new JSONObject();
            session.put("name", "JSESSIONID");
            session.put("value", id);
            JSONObject json = new JSONObject();
            json.put("session", session);
            json.put("loginInfo", loginInfo(name));
            return json;
        }
        String session = null;
        String cookie = String.valueOf(request.header("Cookie"));
        for (String part : cookie.split(";")) {
            if (part.trim().startsWith("JSESSIONID=")) {
                session = part.trim().substring("JSESSIONID=".length());
            }
        }
        if (request.method.equals("DELETE")) {
            if (sessions.remove(session) == null) {
                throw new JiraError(401, "You are not authenticated. Authentication required to perform this operation.");
            }
            return null;
        }
        // The current session is answered for any authenticated request, Basic authentication
        // included.
        requireUser(user);
        JSONObject json = new JSONObject();
        json.put("self", getUrl() + "/rest/api/latest/user?username=" + user);
        json.put("name", user);
        json.put("loginInfo", loginInfo(user));
        return json;
    }

    protected JSONObject loginInfo(String name) {
        JSONObject info = new JSONObject();
        info.put("loginCount", loginCounts.containsKey(name) ? loginCounts.get(name) : 0);
        // failedLoginCount is always 0 and previousLoginTime is always the current time, even
        // after the failed logins refused in answerSession, whereas Jira counts failed logins and
        // keeps the time of the previous login.
        info.put("failedLoginCount", 0);
        info.put("previousLoginTime", now());
        return info;
    }

    /** The vendor connector: the server's description, and a licence answer that always refuses. */
    protected Object answerConnector(String resource, String user) {
        if (resource.equals("serverInfo")) {
            JSONObject json = new JSONObject();
            json.put("product", "Jira");
            json.put("title", "Jira stand-in");
            json.put("baseUrl", getUrl());
            json.put("version", version);
            json.put("build", "820000");
            json.put("buildDate", "2021-11-01T00:00:00.000+0000");
            json.put("serverTime", now());
            json.put("cloud", false);
            return json;
        }
        if (resource.startsWith("license/")) {
            JSONObject json = new JSONObject();
            json.put("valid", false);
            json.put("message", "No valid license for " + resource.substring("license/".length()) + " is installed on this server.");
            return json;
        }
        throw new JiraError(404, "Connector resource not found: " + resource);
    }

    /** The app manager: app installs and descriptions, and licence answers that always refuse. */
    protected Object answerAppManager(Request request, String resource, String user) {
        if (resource.equals("") && request.method.equals("GET")) {
            JSONObject json = new JSONObject();
            json.put("upmToken", UUID.randomUUID().toString());
            JSONArray plugins = new JSONArray();
            plugins.addAll(apps.values());
            json.put("plugins", plugins);
            return json;
        }
        // An install completes at once with done true, needs no token from the earlier GET and
        // records the app from its file name alone, whereas Jira's app manager checks that token
        // and installs asynchronously, reporting a pending task until it finishes.
        if (resource.equals("") && request.method.equals("POST")) {
            String uri = request.get("pluginUri");
            String name = !uri.equals("") ? uri.substring(uri.lastIndexOf('/') + 1) : request.get("pluginName");
            if (name.equals("") || (uri.equals("") && request.get("pluginData").equals(""))) {
                throw new JiraError(400, "No app given to install.");
            }
            String key = name.replaceAll("(-\\d[\\w.]*)?\\.(jar|obr)$", "");
            String appVersion = name.matches(".*-(\\d[\\w.]*)\\.(jar|obr)$") ? name.replaceAll(".*-(\\d[\\w.]*)\\.(jar|obr)$", "$1") : "1.0.0";
            JSONObject app = new JSONObject();
            app.put("key", key);
            app.put("name", key);
            app.put("version", appVersion);
            app.put("enabled", true);
            apps.put(key, app);
            JSONObject task = new JSONObject();
            task.put("done", true);
            task.put("key", key);
            task.put("self", getUrl() + "/rest/plugins/1.0/pending/" + key);
            return task;
        }
        if (resource.startsWith("pending/")) {
            JSONObject task = new JSONObject();
            task.put("done", true);
            task.put("key", resource.substring("pending/".length()));
            return task;
        }
        if (resource.endsWith("-key/license")) {
            JSONObject json = new JSONObject();
            json.put("valid", false);
            json.put("error", "No license for " + resource.substring(0, resource.length() - "-key/license".length()) + " is installed");
            return json;
        }
        if (resource.endsWith("-key") && apps.containsKey(resource.substring(0, resource.length() - 4))) {
            return apps.get(resource.substring(0, resource.length() - 4));
        }
        throw new JiraError(404, "App not found: " + resource);
    }

    /** The space a project links to, or null. */
    public String getSpaceLink(String projectKey) {
        return spaceLinks.get(projectKey);
    }

    /** Confluence's spaces, each made with a home page, its pages, and the site's cloud id. */
    protected Object answerConfluence(Request request, String user, String[] path) {
        if (path[0].equals("settings")) {
            JSONObject json = new JSONObject();
            json.put("cloudId", "cloud-" + getUrl().replaceAll("\\D", ""));
            return json;
        }
        if (path[0].equals("space") && request.method.equals("POST")) {
            JSONObject body = body(request);
            String key = text(body, "key");
            if (key == null || !key.matches("[A-Za-z0-9]+") || spaces.containsKey(key.toUpperCase())) {
                throw new JiraError(400, "A space with key " + key + " already exists or the key is not valid.");
            }
            JSONObject home = new JSONObject();
            String pageId = newId();
            home.put("id", pageId);
            home.put("type", "page");
            home.put("title", body.get("name") + " Home");
            JSONObject space = new JSONObject();
            space.put("key", key.toUpperCase());
            space.put("name", body.get("name"));
            space.put("homepage", home);
            JSONObject version = new JSONObject();
            version.put("number", 1);
            JSONObject page = new JSONObject(home);
            page.put("space", space);
            page.put("version", version);
            spaces.put(key.toUpperCase(), space);
            pages.put(pageId, page);
            return space;
        }
        if (path[0].equals("space")) {
            JSONObject json = new JSONObject();
            JSONArray list = new JSONArray();
            list.addAll(spaces.values());
            json.put("results", list);
            json.put("size", list.size());
            return json;
        }
        if (path[0].equals("content") && path.length == 2 && pages.containsKey(path[1])) {
            return pages.get(path[1]);
        }
        throw notFound("The Confluence content");
    }

    /** Adds a service desk organization, as its admin pages do; its id. */
    public String addOrganization(String name) {
        JSONObject organization = new JSONObject();
        String id = newId();
        organization.put("id", id);
        organization.put("name", name);
        organizations.add(organization);
        return id;
    }

    /** Adds a Tempo account, as its admin pages do; its id. */
    public String addAccount(String key, String name) {
        JSONObject account = new JSONObject();
        String id = newId();
        account.put("id", Long.valueOf(id));
        account.put("key", key);
        account.put("name", name);
        accounts.add(account);
        return id;
    }

    /** Adds a sprint to a board, as the agile pages of Jira do; its id. */
    public String addSprint(String boardId, String name) {
        JSONObject sprint = new JSONObject();
        String id = newId();
        sprint.put("id", Long.valueOf(id));
        sprint.put("name", name);
        sprint.put("state", "future");
        sprint.put("originBoardId", Long.valueOf(boardId));
        sprints.put(id, sprint);
        return id;
    }

    /** The agile boards, each on a filter, and their sprints. */
    protected Object answerAgile(Request request, String user, String[] path) {
        if (path[0].equals("board") && path.length == 1 && request.method.equals("POST")) {
            JSONObject body = body(request);
            if (issueModel.filters.get(text(body, "filterId")) == null) {
                throw new JiraError(400, "filterId", "The filter " + text(body, "filterId") + " does not exist.");
            }
            if (!"scrum".equals(text(body, "type")) && !"kanban".equals(text(body, "type"))) {
                throw new JiraError(400, "type", "The board type must be scrum or kanban.");
            }
            JSONObject board = new JSONObject();
            String id = newId();
            board.put("id", Long.valueOf(id));
            board.put("name", body.get("name"));
            board.put("type", body.get("type"));
            board.put("filterId", Long.valueOf(text(body, "filterId")));
            board.put("self", getUrl() + "/rest/agile/1.0/board/" + id);
            boards.put(id, board);
            return board;
        }
        // All boards come back in one page with isLast true, and startAt and maxResults are
        // ignored, whereas Jira's agile resource pages the board list, 50 at a time by default.
        if (path[0].equals("board") && path.length == 1) {
            JSONObject page = new JSONObject();
            JSONArray list = new JSONArray();
            list.addAll(boards.values());
            page.put("values", list);
            page.put("isLast", true);
            return page;
        }
        JSONObject board = path[0].equals("board") ? boards.get(path[1]) : null;
        if (board == null) {
            throw notFound("The board");
        }
        if (path.length == 3 && path[2].equals("sprint")) {
            JSONObject page = new JSONObject();
            JSONArray list = new JSONArray();
            for (JSONObject sprint : sprints.values()) {
                if (sprint.get("originBoardId").toString().equals(path[1])) {
                    list.add(sprint);
                }
            }
            page.put("values", list);
            page.put("isLast", true);
            return page;
        }
        if (request.method.equals("DELETE")) {
            boards.remove(path[1]);
            return null;
        }
        return board;
    }

    /** The application link manifest of this site, or of its Confluence under /wiki. */
    protected JSONObject manifest(boolean wiki) {
        JSONObject manifest = new JSONObject();
        manifest.put("id", "stand-in-" + getUrl().replaceAll("\\D", "") + (wiki ? "-wiki" : ""));
        manifest.put("name", wiki ? "Confluence stand-in" : "Jira stand-in");
        manifest.put("url", getUrl() + (wiki ? "/wiki" : ""));
        manifest.put("typeId", wiki ? "confluence" : "jira");
        return manifest;
    }

    /** This server's application link manifest, and the links to other servers, whose type their manifest gives. */
    protected Object answerApplicationLinks(Request request, String user, String[] path) {
        if (path[0].equals("manifest")) {
            return manifest(false);
        }
        if (path.length == 1 && request.method.equals("POST")) {
            JSONObject body = body(request);
            String url = text(body, "rpcUrl");
            JSONObject manifest = url != null && url.replaceAll("/wiki$", "").equals(getUrl()) ? manifest(url.endsWith("/wiki")) : null;
            try (java.io.InputStream stream = manifest != null ? null : new java.net.URL(url + "/rest/applinks/1.0/manifest").openStream()) {
                manifest = manifest != null ? manifest : (JSONObject) JSONValue.parse(new String(readAll(stream), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException exception) {
                throw new JiraError(400, "No application responds at " + url + ".");
            }
            JSONObject link = new JSONObject();
            link.put("id", UUID.randomUUID().toString());
            link.put("name", body.containsKey("name") ? body.get("name") : manifest.get("name"));
            link.put("rpcUrl", url);
            link.put("displayUrl", url);
            link.put("typeId", manifest.get("typeId"));
            applicationLinks.put((String) link.get("id"), link);
            return link;
        }
        if (path.length == 2 && request.method.equals("DELETE")) {
            if (applicationLinks.remove(path[1]) == null) {
                throw notFound("The application link");
            }
            return null;
        }
        JSONObject json = new JSONObject();
        JSONArray list = new JSONArray();
        list.addAll(applicationLinks.values());
        json.put("applicationLinks", list);
        return json;
    }

    protected static JiraError notFound(String what) {
        return new JiraError(404, what + " does not exist.");
    }

    protected String newId() {
        return String.valueOf(nextId++);
    }

    /** Reads the body of a JSON request. */
    protected JSONObject body(Request request) {
        return request.json instanceof JSONObject ? (JSONObject) request.json : new JSONObject();
    }

    protected static String text(JSONObject json, String key) {
        Object value = json.get(key);
        return value == null ? null : value.toString();
    }

    /** Copies the keys of the update that are present into the entity. */
    protected static void update(JSONObject entity, JSONObject update, String... keys) {
        for (String key : keys) {
            if (update.containsKey(key)) {
                entity.put(key, update.get(key));
            }
        }
    }

    protected JSONObject findProject(String keyOrId) {
        for (JSONObject project : projects.values()) {
            if (project.get("key").equals(keyOrId.toUpperCase()) || project.get("id").equals(keyOrId)) {
                return project;
            }
        }
        throw notFound("No project could be found with key '" + keyOrId + "'. Project");
    }

    protected JSONObject findUser(String name) {
        if (userName(name) == null) {
            throw new JiraError(404, "The user named '" + name + "' does not exist");
        }
        return userJson(userName(name));
    }

    /** The name of a user given by name or, on a cloud site, by account id; null for none. */
    protected String userName(String nameOrAccountId) {
        for (String name : passwords.keySet()) {
            if (name.equals(nameOrAccountId) || isCloud() && userJson(name).get("accountId").equals(nameOrAccountId)) {
                return name;
            }
        }
        return null;
    }

    protected Object answerRest(Request request, String user, String[] path) {
        String method = request.method;
        String resource = path[0];
        if (resource.equals("user") && (path.length == 1 && !method.equals("GET") || path.length == 3)) {
            return admin.answerUser(request, user, path);
        }
        if (resource.matches("groups?")) {
            return admin.answerGroup(request, path);
        }
        if (resource.equals("priorityschemes")) {
            return admin.answerPriorityScheme(request, path);
        }
        if (resource.equals("workflow")) {
            return config.answerWorkflows(request);
        }
        if (resource.equals("workflowscheme")) {
            return config.answerWorkflowScheme(request, path);
        }
        if (resource.equals("permissions")) {
            return admin.permissions();
        }
        if (resource.equals("permissionscheme")) {
            return admin.answerPermissionScheme(request, path);
        }
        if (resource.equals("user") && path.length == 1) {
            return findUser(request.get(isCloud() ? "accountId" : "username").equals("") ? request.get("key") : request.get(isCloud() ? "accountId" : "username"));
        }
        if (resource.equals("user") && path.length == 2 && path[1].equals("search")) {
            JSONArray list = new JSONArray();
            String query = request.get(isCloud() ? "query" : "username").toLowerCase();
            for (String name : passwords.keySet()) {
                JSONObject json = userJson(name);
                boolean shown = Boolean.TRUE.equals(json.get("active")) || request.get("includeInactive").equals("true");
                if (shown && (name.toLowerCase().startsWith(query) || json.get("displayName").toString().toLowerCase().startsWith(query))) {
                    list.add(json);
                }
            }
            return list;
        }
        if (resource.equals("issuetype") && path.length == 1) {
            JSONArray list = new JSONArray();
            list.addAll(issueTypes.values());
            return list;
        }
        if (resource.matches("issue|search|field|status|priority|resolution|customFieldOption|filter|issueLink|issueLinkType|attachment")) {
            return issueModel.answer(request, user, path);
        }
        if (resource.equals("projectCategory")) {
            return answerCategory(request, path);
        }
        if (resource.equals("project")) {
            return answerProject(request, path);
        }
        if (resource.equals("version")) {
            return answerVersion(request, path);
        }
        if (resource.equals("component")) {
            return answerComponent(request, path);
        }
        if (resource.equals("role")) {
            return answerRole(request, path);
        }
        if (resource.equals("issuesecurityschemes") && path.length == 1) {
            JSONObject json = new JSONObject();
            JSONArray list = new JSONArray();
            list.addAll(securitySchemes.values());
            json.put("issueSecuritySchemes", list);
            return json;
        }
        if (resource.equals("notificationscheme") && path.length == 1) {
            int startAt = request.get("startAt").equals("") ? 0 : Integer.parseInt(request.get("startAt"));
            int maxResults = request.get("maxResults").equals("") ? 50 : Integer.parseInt(request.get("maxResults"));
            JSONObject page = new JSONObject();
            page.put("values", new JSONArray());
            for (int index = startAt; index < Math.min(notificationSchemes.size(), startAt + maxResults); index++) {
                ((JSONArray) page.get("values")).add(notificationSchemes.get(index));
            }
            page.put("startAt", startAt);
            page.put("total", notificationSchemes.size());
            return page;
        }
        if (resource.equals("securitylevel") && path.length == 2) {
            for (JSONObject scheme : securitySchemes.values()) {
                for (Object level : (JSONArray) scheme.get("levels")) {
                    if (((JSONObject) level).get("id").equals(path[1])) {
                        return level;
                    }
                }
            }
            throw notFound("Security level");
        }
        throw new JiraError(404, "Resource not found: " + method + " /rest/api/2/" + String.join("/", path));
    }

    protected Object answerCategory(Request request, String[] path) {
        if (path.length == 1 && request.method.equals("GET")) {
            JSONArray list = new JSONArray();
            list.addAll(categories.values());
            return list;
        }
        if (path.length == 1 && request.method.equals("POST")) {
            JSONObject body = body(request);
            String name = text(body, "name");
            for (JSONObject category : categories.values()) {
                if (category.get("name").toString().equalsIgnoreCase(name)) {
                    throw new JiraError(409, "A project category with the name '" + name + "' already exists.");
                }
            }
            if (name == null || name.trim().isEmpty()) {
                throw new JiraError(400, "The name of the project category is required.");
            }
            JSONObject category = new JSONObject();
            String id = newId();
            category.put("id", id);
            category.put("name", name);
            category.put("description", body.containsKey("description") ? body.get("description") : "");
            category.put("self", getUrl() + "/rest/api/2/projectCategory/" + id);
            categories.put(id, category);
            return category;
        }
        JSONObject category = categories.get(path[1]);
        if (category == null) {
            throw notFound("The project category");
        }
        if (request.method.equals("PUT")) {
            update(category, body(request), "name", "description");
            return category;
        }
        if (request.method.equals("DELETE")) {
            categories.remove(path[1]);
            for (JSONObject project : projects.values()) {
                if (project.get("projectCategory") != null && ((JSONObject) project.get("projectCategory")).get("id").equals(path[1])) {
                    project.remove("projectCategory");
                }
            }
            return null;
        }
        return category;
    }

    /** The project as Jira answers for it, with its versions, components and issue types. */
    protected JSONObject projectJson(JSONObject project) {
        JSONObject json = new JSONObject(project);
        JSONArray versionList = new JSONArray();
        for (JSONObject version : versions.values()) {
            if (version.get("projectId").toString().equals(project.get("id"))) {
                versionList.add(version);
            }
        }
        json.put("versions", versionList);
        JSONArray componentList = new JSONArray();
        for (JSONObject component : components.values()) {
            if (component.get("project").equals(project.get("key"))) {
                componentList.add(component);
            }
        }
        json.put("components", componentList);
        JSONArray types = new JSONArray();
        types.addAll(issueTypes.values());
        json.put("issueTypes", types);
        return json;
    }

    protected Object answerProject(Request request, String[] path) {
        String method = request.method;
        // project/search returns every project in one page with isLast true and ignores startAt
        // and maxResults, whereas Jira pages this resource, 50 at a time by default.
        if (path.length == 1 && method.equals("GET") || path.length == 2 && path[1].equals("search")) {
            JSONArray list = new JSONArray();
            for (JSONObject project : projects.values()) {
                list.add(projectJson(project));
            }
            if (path.length == 1) {
                return list;
            }
            JSONObject page = new JSONObject();
            page.put("values", list);
            page.put("isLast", true);
            page.put("total", list.size());
            return page;
        }
        if (path.length == 1 && method.equals("POST")) {
            return addProject(body(request));
        }
        JSONObject project = findProject(path[1]);
        String key = (String) project.get("key");
        if (path.length == 2) {
            if (method.equals("PUT")) {
                JSONObject body = body(request);
                update(project, body, "name", "description", "assigneeType", "url");
                if (body.containsKey("lead") || body.containsKey("leadAccountId")) {
                    project.put("lead", findUser(text(body, "lead") == null ? text(body, "leadAccountId") : text(body, "lead")));
                }
                setCategory(project, body);
                return projectJson(project);
            }
            if (method.equals("DELETE")) {
                projects.remove(key);
                versions.values().removeIf(version -> version.get("projectId").toString().equals(project.get("id")));
                components.values().removeIf(component -> component.get("project").equals(key));
                return null;
            }
            return projectJson(project);
        }
        if (path[2].equals("type") && path.length == 4 && method.equals("PUT")) {
            project.put("projectTypeKey", path[3]);
            return projectJson(project);
        }
        if (path[2].equals("issuesecuritylevelscheme")) {
            if (project.get("issueSecurityScheme") == null) {
                throw notFound("Issue security scheme for the project");
            }
            return securitySchemes.get(project.get("issueSecurityScheme").toString());
        }
        if (path[2].equals("statuses")) {
            JSONArray types = new JSONArray();
            for (JSONObject type : issueTypes.values()) {
                JSONObject json = new JSONObject(type);
                json.put("statuses", issueModel.statuses);
                types.add(json);
            }
            return types;
        }
        if (path[2].equals("notificationscheme")) {
            for (Object scheme : notificationSchemes) {
                if (((JSONObject) scheme).get("id").toString().equals(String.valueOf(project.get("notificationScheme")))) {
                    return scheme;
                }
            }
            throw notFound("Notification scheme for the project");
        }
        if (path[2].equals("role")) {
            return answerProjectRole(request, key, path);
        }
        throw new JiraError(404, "Resource not found: " + method + " /rest/api/2/" + String.join("/", path));
    }

    /** Creates a project from the fields of a create request. */
    protected JSONObject addProject(JSONObject body) {
        String key = text(body, "key");
        if (key == null || !key.matches("[A-Z][A-Z0-9_]{1,9}")) {
            throw new JiraError(400, "Project keys must start with an uppercase letter, followed by one or more uppercase alphanumeric characters.");
        }
        for (JSONObject project : projects.values()) {
            if (project.get("key").equals(key)) {
                throw new JiraError(400, "A project with that project key already exists.");
            }
            if (project.get("name").toString().equalsIgnoreCase(String.valueOf(body.get("name")))) {
                throw new JiraError(400, "A project with that name already exists.");
            }
        }
        JSONObject project = new JSONObject();
        String id = newId();
        project.put("id", id);
        project.put("key", key);
        project.put("self", getUrl() + "/rest/api/2/project/" + id);
        // A missing name falls back to the key and a missing projectTypeKey falls back to
        // software, whereas Jira refuses a create request that lacks either field.
        project.put("name", body.containsKey("name") ? body.get("name") : key);
        project.put("description", body.containsKey("description") ? body.get("description") : "");
        project.put("assigneeType", body.containsKey("assigneeType") ? body.get("assigneeType") : "UNASSIGNED");
        project.put("projectTypeKey", body.containsKey("projectTypeKey") ? body.get("projectTypeKey") : "software");
        project.put("url", body.containsKey("url") ? body.get("url") : "");
        project.put("lead", findUser(text(body, "lead") == null ? text(body, "leadAccountId") : text(body, "lead")));
        setCategory(project, body);
        projects.put(key, project);
        for (String roleId : roles.keySet()) {
            roleActors.put(key + "|" + roleId, new JSONArray());
        }
        JSONObject created = new JSONObject();
        created.put("id", Long.valueOf(id));
        created.put("key", key);
        created.put("self", project.get("self"));
        return created;
    }

    /** Creates a project that shares the type and schemes of another project. */
    protected JSONObject createShared(Request request, String baseId) {
        JSONObject base = findProject(baseId);
        JSONObject body = body(request);
        body.put("projectTypeKey", base.get("projectTypeKey"));
        update(body, base, "issueSecurityScheme", "notificationScheme");
        return addProject(body);
    }

    protected void setCategory(JSONObject project, JSONObject body) {
        if (body.containsKey("categoryId")) {
            JSONObject category = categories.get(String.valueOf(body.get("categoryId")));
            if (category == null) {
                throw new JiraError(400, "The project category with id '" + body.get("categoryId") + "' does not exist.");
            }
            project.put("projectCategory", category);
        }
        for (String scheme : new String[] {"issueSecurityScheme", "notificationScheme"}) {
            if (body.containsKey(scheme)) {
                project.put(scheme, body.get(scheme) == null ? null : String.valueOf(body.get(scheme)));
            }
        }
    }

    protected Object answerVersion(Request request, String[] path) {
        if (path.length == 1 && request.method.equals("POST")) {
            JSONObject body = body(request);
            JSONObject project = findProject(text(body, "project") != null ? text(body, "project") : text(body, "projectId"));
            String name = text(body, "name");
            for (JSONObject version : versions.values()) {
                if (version.get("projectId").toString().equals(project.get("id")) && version.get("name").equals(name)) {
                    throw new JiraError(400, "A version with this name already exists in this project.");
                }
            }
            JSONObject version = new JSONObject();
            String id = newId();
            version.put("id", id);
            version.put("self", getUrl() + "/rest/api/2/version/" + id);
            version.put("name", name);
            version.put("description", body.containsKey("description") ? body.get("description") : "");
            version.put("archived", body.containsKey("archived") ? body.get("archived") : false);
            version.put("released", body.containsKey("released") ? body.get("released") : false);
            update(version, body, "releaseDate", "startDate");
            version.put("projectId", Long.valueOf(project.get("id").toString()));
            versions.put(id, version);
            return version;
        }
        JSONObject version = versions.get(path[1]);
        if (version == null) {
            throw notFound("Version");
        }
        if (path.length == 3 && path[2].equals("move")) {
            JSONObject body = body(request);
            String projectId = version.get("projectId").toString();
            java.util.List<String> order = new java.util.ArrayList<String>();
            for (Map.Entry<String, JSONObject> entry : versions.entrySet()) {
                if (entry.getValue().get("projectId").toString().equals(projectId) && !entry.getKey().equals(path[1])) {
                    order.add(entry.getKey());
                }
            }
            String after = text(body, "after");
            // Only the position First is read here, so Last, Earlier and Later all put the version
            // at the end, whereas Jira moves it one place up or down for Earlier and Later.
            int index = "First".equals(text(body, "position")) ? 0 : order.size();
            if (after != null) {
                index = order.indexOf(after.replaceAll(".*/", "")) + 1;
            }
            order.add(index, path[1]);
            Map<String, JSONObject> others = new LinkedHashMap<String, JSONObject>(versions);
            versions.clear();
            for (String id : order) {
                versions.put(id, others.remove(id));
            }
            versions.putAll(others);
            return version;
        }
        if (request.method.equals("PUT")) {
            update(version, body(request), "name", "description", "released", "archived", "releaseDate", "startDate");
            return version;
        }
        if (request.method.equals("DELETE")) {
            versions.remove(path[1]);
            return null;
        }
        return version;
    }

    protected Object answerComponent(Request request, String[] path) {
        if (path.length == 1 && request.method.equals("POST")) {
            JSONObject body = body(request);
            JSONObject project = findProject(text(body, "project"));
            String name = text(body, "name");
            for (JSONObject component : components.values()) {
                if (component.get("project").equals(project.get("key")) && component.get("name").toString().equalsIgnoreCase(name)) {
                    throw new JiraError(400, "A component with the name " + name + " already exists in this project.");
                }
            }
            JSONObject component = new JSONObject();
            String id = newId();
            component.put("id", id);
            component.put("self", getUrl() + "/rest/api/2/component/" + id);
            component.put("name", name);
            component.put("project", project.get("key"));
            component.put("projectId", Long.valueOf(project.get("id").toString()));
            setComponent(component, body);
            components.put(id, component);
            return component;
        }
        JSONObject component = components.get(path[1]);
        if (component == null) {
            throw notFound("The component with id " + path[1]);
        }
        if (request.method.equals("PUT")) {
            update(component, body(request), "name");
            setComponent(component, body(request));
            return component;
        }
        if (request.method.equals("DELETE")) {
            components.remove(path[1]);
            return null;
        }
        return component;
    }

    protected void setComponent(JSONObject component, JSONObject body) {
        component.put("description", body.containsKey("description") ? body.get("description") : component.containsKey("description") ? component.get("description") : "");
        component.put("assigneeType", body.containsKey("assigneeType") ? body.get("assigneeType") : component.containsKey("assigneeType") ? component.get("assigneeType") : "PROJECT_DEFAULT");
        String lead = text(body, "leadUserName") != null ? text(body, "leadUserName") : text(body, "leadAccountId");
        if (lead != null) {
            component.put("lead", findUser(lead));
        }
    }

    protected Object answerRole(Request request, String[] path) {
        if (path.length == 1 && request.method.equals("GET")) {
            JSONArray list = new JSONArray();
            list.addAll(roles.values());
            return list;
        }
        if (path.length == 1 && request.method.equals("POST")) {
            JSONObject body = body(request);
            for (JSONObject role : roles.values()) {
                if (role.get("name").toString().equalsIgnoreCase(text(body, "name"))) {
                    throw new JiraError(409, "A project role with name '" + text(body, "name") + "' already exists.");
                }
            }
            JSONObject role = addRole(text(body, "name"), body.containsKey("description") ? text(body, "description") : "");
            for (String key : projects.keySet()) {
                roleActors.put(key + "|" + role.get("id"), new JSONArray());
            }
            return role;
        }
        JSONObject role = roles.get(path[1]);
        if (role == null) {
            throw notFound("The project role");
        }
        // POST and PUT both copy only the name and description that the body gives, whereas in
        // Jira PUT replaces the whole role and needs both fields.
        if (request.method.equals("POST") || request.method.equals("PUT")) {
            update(role, body(request), "name", "description");
            return role;
        }
        if (request.method.equals("DELETE")) {
            roles.remove(path[1]);
            roleActors.keySet().removeIf(key -> key.endsWith("|" + path[1]));
            return null;
        }
        return role;
    }

    protected Object answerProjectRole(Request request, String key, String[] path) {
        if (path.length == 3) {
            JSONObject links = new JSONObject();
            for (JSONObject role : roles.values()) {
                links.put(role.get("name"), getUrl() + "/rest/api/2/project/" + key + "/role/" + role.get("id"));
            }
            return links;
        }
        JSONObject role = roles.get(path[3]);
        if (role == null) {
            throw notFound("The project role");
        }
        JSONArray actors = roleActors.get(key + "|" + path[3]);
        if (request.method.equals("POST")) {
            JSONObject body = body(request);
            for (String type : new String[] {"user", "group"}) {
                for (Object name : body.containsKey(type) ? (JSONArray) body.get(type) : new JSONArray()) {
                    if (type.equals("user")) {
                        findUser(name.toString());
                    }
                    boolean present = false;
                    for (Object actor : actors) {
                        present = present || ((JSONObject) actor).get("name").equals(name);
                    }
                    if (!present) {
                        JSONObject actor = new JSONObject();
                        actor.put("id", Long.valueOf(newId()));
                        actor.put("name", name);
                        actor.put("displayName", type.equals("user") ? userJson(name.toString()).get("displayName") : name);
                        actor.put("type", type.equals("user") ? "atlassian-user-role-actor" : "atlassian-group-role-actor");
                        actors.add(actor);
                    }
                }
            }
        } else if (request.method.equals("DELETE")) {
            String name = request.get("user").equals("") ? request.get("group") : request.get("user");
            boolean removed = actors.removeIf(actor -> ((JSONObject) actor).get("name").equals(name));
            if (!removed) {
                throw new JiraError(404, "'" + name + "' is not an actor of the project role.");
            }
            return null;
        }
        JSONObject json = new JSONObject(role);
        json.put("self", getUrl() + "/rest/api/2/project/" + key + "/role/" + role.get("id"));
        json.put("actors", actors);
        return json;
    }

    protected Object answerShortcuts(Request request, String user, String[] path) {
        JSONObject project = findProject(path[0]);
        String key = (String) project.get("key");
        if (!shortcuts.containsKey(key)) {
            shortcuts.put(key, new JSONArray());
        }
        JSONArray list = shortcuts.get(key);
        if (path.length == 2 && request.method.equals("GET")) {
            return list;
        }
        if (path.length == 2 && request.method.equals("POST")) {
            JSONObject body = body(request);
            if (text(body, "url") == null || !text(body, "url").matches("https?://.+")) {
                throw new JiraError(400, "The url is not valid.");
            }
            JSONObject shortcut = new JSONObject();
            shortcut.put("id", newId());
            shortcut.put("name", text(body, "name"));
            shortcut.put("url", text(body, "url"));
            shortcut.put("icon", "");
            shortcut.put("type", "");
            list.add(shortcut);
            return shortcut;
        }
        if (path.length == 3 && request.method.equals("DELETE")) {
            if (!list.removeIf(shortcut -> ((JSONObject) shortcut).get("id").equals(path[2]))) {
                throw notFound("The shortcut");
            }
            return null;
        }
        throw new JiraError(404, "Resource not found: " + request.method + " " + request.path);
    }

    /** The project templates Jira offers, grouped by project type. */
    protected JSONObject templates() {
        // The same four templates are always offered, whereas the list in Jira depends on the apps
        // installed on the site.
        String[][] data = {
            {"com.pyxis.greenhopper.jira:basic-software-development-template", "Basic software development", "software"},
            {"com.pyxis.greenhopper.jira:gh-kanban-template", "Kanban software development", "software"},
            {"com.atlassian.jira-core-project-templates:jira-core-task-management", "Task management", "business"},
            {"com.atlassian.jira-core-project-templates:jira-core-project-management", "Project management", "business"},
        };
        JSONArray groups = new JSONArray();
        for (String type : new String[] {"software", "business"}) {
            JSONArray list = new JSONArray();
            for (String[] entry : data) {
                if (entry[2].equals(type)) {
                    JSONObject template = new JSONObject();
                    template.put("itemModuleCompleteKey", entry[0]);
                    template.put("projectTemplateModuleCompleteKey", entry[0]);
                    template.put("name", entry[1]);
                    template.put("description", entry[1] + " template");
                    template.put("projectTypeKey", entry[2]);
                    template.put("createProject", true);
                    list.add(template);
                }
            }
            JSONObject group = new JSONObject();
            group.put("projectTypeKey", type);
            group.put("projectTemplates", list);
            groups.add(group);
        }
        JSONObject json = new JSONObject();
        json.put("projectTemplatesGroupedByType", groups);
        return json;
    }
}
