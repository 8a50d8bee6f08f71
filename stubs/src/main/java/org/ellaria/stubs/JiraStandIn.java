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
 * resources. Both licence answers always refuse. Users, sessions and apps are kept in memory.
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

    public JiraStandIn(int port, String version) throws IOException {
        super(port);
        this.version = version;
        passwords.put("admin", "admin");
    }

    public boolean isCloud() {
        return Integer.parseInt(version.split("\\.")[0]) >= 1000;
    }

    /** Adds a user that can log in with the password. */
    public void addUser(String name, String password) {
        passwords.put(name, password);
    }

    /** An error answer with Jira's errorMessages. */
    protected static class JiraError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        JiraError(int code, String message) {
            super(message);
            this.code = code;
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
            messages.add(error.getMessage());
            json.put("errorMessages", messages);
            json.put("errors", new JSONObject());
            send(request.exchange, error.code, json.toJSONString());
            return;
        }
        if (result == null) {
            request.exchange.sendResponseHeaders(204, -1);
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
        if (path.equals("/rest/api/2/myself")) {
            return userJson(requireUser(user));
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
        JSONObject json = new JSONObject();
        if (isCloud()) {
            json.put("accountId", "5b10a2844c20165700ede21" + Math.abs(name.hashCode() % 10));
        } else {
            json.put("name", name);
            json.put("key", name);
        }
        json.put("displayName", name.substring(0, 1).toUpperCase() + name.substring(1));
        json.put("emailAddress", name + "@example.com");
        json.put("active", true);
        json.put("timeZone", "UTC");
        JSONObject groups = new JSONObject();
        JSONArray items = new JSONArray();
        JSONObject group = new JSONObject();
        group.put("name", "jira-users");
        items.add(group);
        groups.put("items", items);
        groups.put("size", 1);
        json.put("groups", groups);
        return json;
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
        if (session == null || !sessions.containsKey(session)) {
            throw new JiraError(401, "You are not authenticated. Authentication required to perform this operation.");
        }
        if (request.method.equals("DELETE")) {
            sessions.remove(session);
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("self", getUrl() + "/rest/api/latest/user?username=" + user);
        json.put("name", user);
        json.put("loginInfo", loginInfo(user));
        return json;
    }

    protected JSONObject loginInfo(String name) {
        JSONObject info = new JSONObject();
        info.put("loginCount", loginCounts.containsKey(name) ? loginCounts.get(name) : 0);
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
}
