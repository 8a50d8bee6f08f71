/*
 * Serves Slack Web API calls on top of StandInServer: handle checks the Bearer token and answer
 * dispatches on the method name taken from the request path. Channels, messages and files live in
 * the maps below, so each call in a run sees the changes made by earlier calls. Channel IDs, file
 * IDs and the fractional part of message timestamps all come from the one counter.
 */
package org.ellaria.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the Slack Web API: auth.test, the conversations methods, chat.postMessage and the
 * files methods the Slack client calls. Channels, messages and files are kept in memory. Every
 * answer is a JSON object with "ok", and "error" when ok is false.
 */
@SuppressWarnings("unchecked")
public class SlackStandIn extends StandInServer {
    public static final String DEFAULT_TOKEN = "xoxp-stand-in";

    protected final String token;
    protected final Map<String, JSONObject> channels = new LinkedHashMap<String, JSONObject>();
    protected final Map<String, List<JSONObject>> messages = new LinkedHashMap<String, List<JSONObject>>();
    protected final Map<String, JSONObject> files = new LinkedHashMap<String, JSONObject>();
    protected final List<String> deletedFiles = new ArrayList<String>();
    protected int counter = 0;

    public SlackStandIn(int port, String token) throws IOException {
        super(port);
        this.token = token;
        createChannel("general", false);
    }

    protected String nextId(String prefix) {
        return prefix + String.format("%07d", ++counter);
    }

    protected long now() {
        return System.currentTimeMillis() / 1000;
    }

    protected JSONObject createChannel(String name, boolean isPrivate) {
        JSONObject channel = new JSONObject();
        channel.put("id", nextId("C"));
        channel.put("name", name);
        channel.put("created", now());
        channel.put("is_private", isPrivate);
        channel.put("is_archived", false);
        channel.put("purpose", text("", ""));
        channel.put("topic", text("", ""));
        channels.put((String) channel.get("id"), channel);
        messages.put((String) channel.get("id"), new ArrayList<JSONObject>());
        return channel;
    }

    protected JSONObject text(String value, String creator) {
        JSONObject json = new JSONObject();
        json.put("value", value);
        json.put("creator", creator);
        json.put("last_set", value.equals("") ? 0L : now());
        return json;
    }

    protected JSONObject findChannelByName(String name) {
        for (JSONObject channel : channels.values()) {
            if (channel.get("name").equals(name)) {
                return channel;
            }
        }
        return null;
    }

    @Override
    protected void handle(Request request) throws IOException {
        String method = request.path.replaceFirst("^/api/", "");
        // Only the Authorization header is read; Slack also accepts the token as a token form
        // parameter, which this stub answers with not_authed.
        String authorization = request.header("Authorization");
        JSONObject result;
        if (authorization == null) {
            result = error("not_authed");
        } else if (!authorization.equals("Bearer " + token)) {
            result = error("invalid_auth");
        } else {
            result = answer(method, request);
        }
        send(request.exchange, 200, result.toJSONString());
    }

    protected JSONObject error(String code) {
        JSONObject json = new JSONObject();
        json.put("ok", false);
        json.put("error", code);
        return json;
    }

    protected JSONObject ok() {
        JSONObject json = new JSONObject();
        json.put("ok", true);
        return json;
    }

    protected JSONObject answer(String method, Request request) {
        if (method.equals("auth.test")) {
            JSONObject json = ok();
            json.put("url", getUrl() + "/");
            // Team and user are fixed values here, whereas Slack reports the workspace and user
            // that own the token.
            json.put("team", "Stand-in Team");
            json.put("team_id", "T0000001");
            json.put("user", "stand-in");
            json.put("user_id", "U0000001");
            return json;
        }
        if (method.equals("conversations.list")) {
            return listChannels(request);
        }
        if (method.equals("conversations.create")) {
            String name = request.get("name");
            if (!name.matches("[a-z0-9_-]{1,80}")) {
                return error("invalid_name");
            }
            if (findChannelByName(name) != null) {
                return error("name_taken");
            }
            JSONObject json = ok();
            json.put("channel", createChannel(name, Boolean.parseBoolean(request.get("is_private"))));
            return json;
        }
        if (method.startsWith("conversations.") || method.equals("chat.postMessage")) {
            // Channels are looked up by ID only; Slack's chat.postMessage also accepts a channel
            // name, which here gives channel_not_found.
            JSONObject channel = channels.get(request.get("channel"));
            if (channel == null) {
                return error("channel_not_found");
            }
            return answerChannel(method, request, channel);
        }
        if (method.equals("files.upload")) {
            return uploadFile(request);
        }
        if (method.equals("files.list")) {
            return listFiles(request);
        }
        if (method.equals("files.share") || method.equals("files.delete")) {
            String id = request.get("file");
            JSONObject file = files.get(id);
            if (file == null) {
                return error(deletedFiles.contains(id) ? "file_deleted" : "file_not_found");
            }
            if (method.equals("files.delete")) {
                files.remove(id);
                deletedFiles.add(id);
                return ok();
            }
            JSONObject channel = channels.get(request.get("channel"));
            if (channel == null) {
                return error("channel_not_found");
            }
            share(file, channel, request.get("comment"));
            return ok();
        }
        return error("unknown_method");
    }

    protected JSONObject answerChannel(String method, Request request, JSONObject channel) {
        String id = (String) channel.get("id");
        boolean archived = (Boolean) channel.get("is_archived");
        JSONObject json = ok();
        if (method.equals("conversations.info")) {
            json.put("channel", channel);
        } else if (method.equals("conversations.history")) {
            List<JSONObject> list = new ArrayList<JSONObject>(messages.get(id));
            java.util.Collections.reverse(list);
            page(json, "messages", list, request);
        } else if (method.equals("conversations.setPurpose") || method.equals("conversations.setTopic")) {
            String key = method.endsWith("Purpose") ? "purpose" : "topic";
            channel.put(key, text(request.get(key), "U0000001"));
            json.put(key, request.get(key));
        } else if (method.equals("conversations.rename")) {
            String name = request.get("name");
            if (!name.matches("[a-z0-9_-]{1,80}")) {
                return error("invalid_name");
            }
            if (findChannelByName(name) != null && !name.equals(channel.get("name"))) {
                return error("name_taken");
            }
            channel.put("name", name);
            json.put("channel", channel);
        } else if (method.equals("conversations.archive")) {
            if (archived) {
                return error("already_archived");
            }
            channel.put("is_archived", true);
        } else if (method.equals("conversations.unarchive")) {
            if (!archived) {
                return error("not_archived");
            }
            channel.put("is_archived", false);
        } else if (method.equals("conversations.delete")) {
            channels.remove(id);
            messages.remove(id);
        } else if (method.equals("chat.postMessage")) {
            if (archived) {
                return error("is_archived");
            }
            if (request.get("text").equals("")) {
                return error("no_text");
            }
            JSONObject message = postMessage(id, request.get("text"));
            json.put("channel", id);
            json.put("ts", message.get("ts"));
            json.put("message", message);
        } else {
            return error("unknown_method");
        }
        return json;
    }

    protected JSONObject postMessage(String channelId, String text) {
        JSONObject message = new JSONObject();
        message.put("type", "message");
        message.put("user", "U0000001");
        message.put("username", "stand-in");
        message.put("text", text);
        message.put("ts", now() + "." + String.format("%06d", ++counter));
        messages.get(channelId).add(message);
        return message;
    }

    /** Puts one page of the list under the key, with the cursor of the next page. */
    protected void page(JSONObject json, String key, List<JSONObject> list, Request request) {
        int start = request.get("cursor").equals("") ? 0 : Integer.parseInt(request.get("cursor"));
        int limit = request.get("limit").equals("") ? 100 : Integer.parseInt(request.get("limit"));
        JSONArray page = new JSONArray();
        page.addAll(list.subList(Math.min(start, list.size()), Math.min(start + limit, list.size())));
        json.put(key, page);
        JSONObject metadata = new JSONObject();
        metadata.put("next_cursor", start + limit < list.size() ? Integer.toString(start + limit) : "");
        json.put("response_metadata", metadata);
    }

    protected JSONObject listChannels(Request request) {
        boolean includePrivate = request.get("types").contains("private_channel");
        boolean excludeArchived = Boolean.parseBoolean(request.get("exclude_archived"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject channel : channels.values()) {
            if ((includePrivate || !(Boolean) channel.get("is_private")) && !(excludeArchived && (Boolean) channel.get("is_archived"))) {
                list.add(channel);
            }
        }
        JSONObject json = ok();
        page(json, "channels", list, request);
        return json;
    }

    protected void share(JSONObject file, JSONObject channel, String comment) {
        JSONArray shared = (JSONArray) file.get("channels");
        if (!shared.contains(channel.get("id"))) {
            shared.add(channel.get("id"));
        }
        postMessage((String) channel.get("id"), "File shared: " + file.get("name") + (comment.equals("") ? "" : ". " + comment));
    }

    /**
     * Parses the multipart body: the boundary comes from the header, or else from the first line;
     * parts are separated by LF or CRLF.
     */
    protected JSONObject uploadFile(Request request) {
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        String type = String.valueOf(request.header("Content-Type"));
        String boundary = type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9)
                : body.substring(2, body.indexOf('\n')).trim();
        Map<String, String> parts = new LinkedHashMap<String, String>();
        String fileName = null;
        String mimeType = "text/plain";
        for (String part : body.split("\r?\n?--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\n\n");
            int crlf = part.indexOf("\r\n\r\n");
            if (crlf >= 0 && (split < 0 || crlf < split)) {
                split = crlf + 2;
            }
            if (split < 0 || !part.contains("name=\"")) {
                continue;
            }
            String headers = part.substring(0, split);
            String name = headers.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            parts.put(name, part.substring(split + 2));
            if (headers.contains("filename=\"")) {
                fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                if (headers.contains("Content-Type:")) {
                    mimeType = headers.replaceAll("(?s).*Content-Type: *([^\r\n]*).*", "$1").trim();
                }
            }
        }
        // Only a part with a filename counts as file data; Slack also takes file text from a
        // content field, which here ends in no_file_data.
        if (fileName == null) {
            return error("no_file_data");
        }
        JSONObject file = new JSONObject();
        file.put("id", nextId("F"));
        file.put("name", fileName);
        file.put("title", fileName);
        file.put("mimetype", mimeType);
        file.put("filetype", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "text");
        file.put("pretty_type", mimeType);
        file.put("user", "U0000001");
        file.put("username", "stand-in");
        file.put("mode", "hosted");
        file.put("created", now());
        file.put("size", (long) parts.get("file").getBytes(StandardCharsets.ISO_8859_1).length);
        file.put("editable", false);
        file.put("is_public", false);
        file.put("channels", new JSONArray());
        file.put("groups", new JSONArray());
        files.put((String) file.get("id"), file);
        String comment = parts.containsKey("initial_comment") ? new String(parts.get("initial_comment")
                .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "";
        for (String channelId : parts.containsKey("channels") ? parts.get("channels").split(",") : new String[0]) {
            JSONObject channel = channels.get(channelId.trim());
            if (channel == null) {
                return error("channel_not_found");
            }
            share(file, channel, comment);
        }
        JSONObject json = ok();
        json.put("file", file);
        return json;
    }

    protected JSONObject listFiles(Request request) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject file : files.values()) {
            if (request.get("channel").equals("") || ((JSONArray) file.get("channels")).contains(request.get("channel"))) {
                list.add(file);
            }
        }
        int count = request.get("count").equals("") ? 100 : Integer.parseInt(request.get("count"));
        int page = request.get("page").equals("") ? 1 : Integer.parseInt(request.get("page"));
        JSONArray array = new JSONArray();
        array.addAll(list.subList(Math.min((page - 1) * count, list.size()), Math.min(page * count, list.size())));
        JSONObject paging = new JSONObject();
        paging.put("count", count);
        paging.put("total", list.size());
        paging.put("page", page);
        paging.put("pages", Math.max(1, (list.size() + count - 1) / count));
        JSONObject json = ok();
        json.put("files", array);
        json.put("paging", paging);
        return json;
    }
}
