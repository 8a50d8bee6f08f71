/*
 * Keeps boards, organizations, members and memberships in memory until stop(). handle() checks
 * credentials, strips the leading /1/ and passes the path to answer(), which routes by path and
 * method. A TrelloError becomes its status and text. One counter supplies every id.
 */
package org.ellaria.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the Trello REST API (version 1): boards, organizations (teams), members and their
 * member lists, kept in memory. Requests need a key and the token the stand-in was started with;
 * errors are answered with the status codes Trello uses (401, 400, 403, 404) and a text body.
 */
@SuppressWarnings("unchecked")
public class TrelloStandIn extends StandInServer {
    public static final String DEFAULT_TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    protected final String token;
    protected final Map<String, JSONObject> boards = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> organizations = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, JSONObject> members = new LinkedHashMap<String, JSONObject>();
    /** Member id to member type, for each board and organization id. */
    protected final Map<String, Map<String, String>> memberships = new LinkedHashMap<String, Map<String, String>>();
    protected final JSONObject me;
    protected int counter = 0;

    public TrelloStandIn(int port, String token) throws IOException {
        super(port);
        this.token = token;
        me = createMember("standin", "Stand-in User", "standin@example.com");
    }

    protected String nextId() {
        return String.format("5f%022x", ++counter);
    }

    protected JSONObject createMember(String username, String fullName, String email) {
        JSONObject member = new JSONObject();
        member.put("id", nextId());
        member.put("username", username);
        member.put("fullName", fullName);
        member.put("email", email);
        member.put("initials", fullName.isEmpty() ? "" : fullName.substring(0, 1));
        member.put("confirmed", true);
        member.put("status", "disconnected");
        member.put("url", getUrl() + "/" + username);
        members.put((String) member.get("id"), member);
        return member;
    }

    /** Member by id, username or e-mail address. */
    protected JSONObject findMember(String identifier) {
        if (identifier.equals("me")) {
            return me;
        }
        for (JSONObject member : members.values()) {
            // Unlike Trello, whose member routes take an id or a username, this stub also finds a
            // member by e-mail address, ignoring case.
            if (identifier.equals(member.get("id")) || identifier.equals(member.get("username"))
                    || identifier.equalsIgnoreCase((String) member.get("email"))) {
                return member;
            }
        }
        return null;
    }

    protected JSONObject findOrganization(String idOrName) {
        for (JSONObject organization : organizations.values()) {
            if (idOrName.equals(organization.get("id")) || idOrName.equals(organization.get("name"))) {
                return organization;
            }
        }
        return null;
    }

    @Override
    protected void handle(Request request) throws IOException {
        // Any non-empty key passes here, whereas Trello answers 401 to a key it does not know.
        if (request.get("key").equals("") || !request.get("token").equals(token)) {
            send(request.exchange, 401, "invalid token");
            return;
        }
        String[] path = request.path.replaceFirst("^/1/", "").split("/");
        Object result;
        try {
            result = answer(request, path);
        } catch (TrelloError error) {
            send(request.exchange, error.code, error.getMessage());
            return;
        }
        send(request.exchange, 200, result instanceof String ? (String) result : ((org.json.simple.JSONAware) result).toJSONString());
    }

    /** An error answer: the status code and the text Trello sends. */
    protected static class TrelloError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        TrelloError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    protected static TrelloError notFound() {
        return new TrelloError(404, "The requested resource was not found.");
    }

    protected Object answer(Request request, String[] path) {
        String method = request.method;
        if (path[0].equals("members") && path.length == 3 && method.equals("GET")) {
            JSONObject member = findMember(path[1]);
            if (member == null) {
                throw notFound();
            }
            JSONArray list = new JSONArray();
            for (JSONObject item : (path[2].equals("boards") ? boards : organizations).values()) {
                if (memberships.get(item.get("id")).containsKey(member.get("id"))) {
                    list.add(item);
                }
            }
            return list;
        }
        if (path[0].equals("members") && path.length == 2 && method.equals("GET")) {
            JSONObject member = findMember(path[1]);
            if (member == null) {
                throw notFound();
            }
            return member;
        }
        boolean isBoard = path[0].equals("boards");
        if (!isBoard && !path[0].equals("organizations")) {
            throw notFound();
        }
        if (path.length == 1 && method.equals("POST")) {
            return isBoard ? createBoard(request) : createOrganization(request);
        }
        JSONObject item = path.length < 2 ? null : isBoard ? boards.get(path[1]) : findOrganization(path[1]);
        if (item == null) {
            throw notFound();
        }
        String id = (String) item.get("id");
        if (path.length == 2 && method.equals("GET")) {
            return item;
        }
        if (path.length == 2 && method.equals("DELETE")) {
            (isBoard ? boards : organizations).remove(id);
            memberships.remove(id);
            return "{\"_value\":null}";
        }
        if (path.length >= 3 && path[2].equals("members")) {
            return answerMembers(request, path, id);
        }
        throw notFound();
    }

    protected JSONObject createBoard(Request request) {
        String name = request.get("name");
        if (name.trim().equals("")) {
            throw new TrelloError(400, "invalid value for name");
        }
        JSONObject source = request.get("idBoardSource").equals("") ? null : boards.get(request.get("idBoardSource"));
        if (!request.get("idBoardSource").equals("") && source == null) {
            throw new TrelloError(400, "invalid value for idBoardSource");
        }
        String organization = request.get("idOrganization");
        if (organization.equals("") && source != null && source.get("idOrganization") != null) {
            organization = (String) source.get("idOrganization");
        }
        if (!organization.equals("") && findOrganization(organization) == null) {
            throw new TrelloError(400, "invalid value for idOrganization");
        }
        String level = request.get("prefs_permissionLevel");
        if (level.equals("")) {
            level = source == null ? "private" : (String) ((JSONObject) source.get("prefs")).get("permissionLevel");
        } else if (!level.matches("private|public|org")) {
            throw new TrelloError(400, "invalid value for prefs_permissionLevel");
        }
        if (level.equals("org") && organization.equals("")) {
            throw new TrelloError(400, "A board with org visibility needs an organization");
        }
        JSONObject board = new JSONObject();
        String id = nextId();
        board.put("id", id);
        board.put("name", name);
        board.put("desc", request.parameters.containsKey("desc") ? request.get("desc") : source == null ? "" : source.get("desc"));
        // The short link is the id's last eight characters (counter 1 gives 00000001), whereas
        // Trello gives each board a short link not taken from its id.
        board.put("url", getUrl() + "/b/" + id.substring(16) + "/" + name.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        board.put("shortUrl", getUrl() + "/b/" + id.substring(16));
        board.put("idOrganization", organization.equals("") ? null : findOrganization(organization).get("id"));
        board.put("closed", false);
        JSONObject prefs = new JSONObject();
        prefs.put("permissionLevel", level);
        prefs.put("invitations", "members");
        prefs.put("comments", "members");
        prefs.put("voting", "disabled");
        prefs.put("cardAging", "regular");
        prefs.put("background", "blue");
        prefs.put("backgroundColor", "#0079BF");
        prefs.put("backgroundTiled", false);
        prefs.put("selfJoin", true);
        prefs.put("cardCovers", true);
        prefs.put("canBePublic", true);
        prefs.put("canBeOrg", true);
        prefs.put("canBePrivate", true);
        prefs.put("canInvite", true);
        board.put("prefs", prefs);
        boards.put(id, board);
        Map<String, String> list = new LinkedHashMap<String, String>();
        if (source != null) {
            list.putAll(memberships.get(source.get("id")));
        }
        list.put((String) me.get("id"), "admin");
        memberships.put(id, list);
        return board;
    }

    protected JSONObject createOrganization(Request request) {
        // Trello requires displayName when creating an organization; this stub falls back to name.
        String displayName = request.get("displayName").equals("") ? request.get("name") : request.get("displayName");
        if (displayName.trim().equals("")) {
            throw new TrelloError(400, "invalid value for displayName");
        }
        String name = request.get("name").equals("") ? displayName.toLowerCase().replaceAll("[^a-z0-9_]", "") : request.get("name");
        if (findOrganization(name) != null) {
            throw new TrelloError(400, "Organization name is taken");
        }
        JSONObject organization = new JSONObject();
        String id = nextId();
        organization.put("id", id);
        organization.put("name", name);
        organization.put("displayName", displayName);
        organization.put("desc", request.get("desc"));
        organization.put("website", request.parameters.get("website"));
        organization.put("url", getUrl() + "/" + name);
        JSONObject prefs = new JSONObject();
        prefs.put("permissionLevel", "private");
        organization.put("prefs", prefs);
        organizations.put(id, organization);
        Map<String, String> list = new LinkedHashMap<String, String>();
        list.put((String) me.get("id"), "admin");
        memberships.put(id, list);
        return organization;
    }

    protected Object answerMembers(Request request, String[] path, String id) {
        Map<String, String> list = memberships.get(id);
        if (path.length == 3 && request.method.equals("GET")) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, String> entry : list.entrySet()) {
                JSONObject member = new JSONObject(members.get(entry.getKey()));
                member.put("memberType", entry.getValue());
                array.add(member);
            }
            return array;
        }
        JSONObject member;
        if (path.length == 3 && request.method.equals("PUT")) {
            String email = request.get("email");
            if (!email.contains("@")) {
                throw new TrelloError(400, "invalid value for email");
            }
            member = findMember(email);
            if (member == null) {
                member = createMember(email.substring(0, email.indexOf('@')).replaceAll("[^a-z0-9_]", "") + counter,
                        request.get("fullName"), email);
            }
        } else if (path.length == 4) {
            member = findMember(path[3]);
            if (member == null) {
                throw notFound();
            }
        } else {
            throw notFound();
        }
        String memberId = (String) member.get("id");
        if (request.method.equals("DELETE")) {
            if (!list.containsKey(memberId)) {
                throw new TrelloError(400, "member not on the " + path[0]);
            }
            checkAdmins(list, memberId, null);
            list.remove(memberId);
            return "{\"_value\":null}";
        }
        if (!request.method.equals("PUT")) {
            throw notFound();
        }
        String type = request.get("type").equals("") ? "normal" : request.get("type");
        if (!type.matches(path[0].equals("boards") ? "normal|admin|observer" : "normal|admin")) {
            throw new TrelloError(400, "invalid value for type");
        }
        if (type.equals(list.get(memberId))) {
            throw new TrelloError(403, "Member is already on the " + path[0] + " as " + type);
        }
        checkAdmins(list, memberId, type);
        list.put(memberId, type);
        return members.get(memberId);
    }

    /** Refuses to leave a board or organization without an admin. */
    protected void checkAdmins(Map<String, String> list, String memberId, String newType) {
        if ("admin".equals(list.get(memberId)) && !"admin".equals(newType)) {
            int admins = 0;
            for (String type : list.values()) {
                admins += type.equals("admin") ? 1 : 0;
            }
            if (admins < 2) {
                throw new TrelloError(403, "Not enough admins");
            }
        }
    }
}
