/*
 * Wraps one Jira user record read from JSON, choosing its id and key by whether the record carries
 * an accountId: with one, both are the account id and the user counts as cloud; without, they come
 * from name and key. The constructor fills every field once, except that the id-only constructor
 * overwrites id and key after parsing an empty object. Static helpers turn a JSON array into a
 * capped, pattern-filtered list and look a user up by id or key. The instance methods write CSV
 * cells or labelled lines, and ordering uses display name, then id.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.AbstractEntity;

/**
 * A Jira user. On a server the user id is the user name and the key its key; on Cloud both are
 * the account id.
 */
public class RemoteUser extends AbstractEntity implements Comparable<RemoteUser> {

    /**
     * The object the user was parsed from; for a user made from a bare id this is the empty object
     * built in that constructor.
     */
    protected JSONObject json;
    protected String userId;
    protected String userKey;
    protected String displayName;
    protected String emailAddress;
    protected String avatarUrl;
    protected String timeZone;
    protected Boolean active;
    /**
     * True only when accountId was present, and then userId and userKey are both that account id,
     * so a record holding accountId "a1" and name "bob" gets id "a1" and ignores "bob".
     */
    protected boolean cloud;
    protected List<String> groups = new ArrayList<String>();

    public RemoteUser(JSONObject json) {
        this.json = json;
        String accountId = JsonUtils.getStringOrNull(json, "accountId");
        cloud = accountId != null;
        userId = cloud ? accountId : JsonUtils.getStringOrNull(json, "name");
        userKey = cloud ? accountId : JsonUtils.getStringOrNull(json, "key");
        displayName = JsonUtils.getString(json, "displayName");
        emailAddress = JsonUtils.getString(json, "emailAddress");
        avatarUrl = JsonUtils.getString(JsonUtils.getJson(json, "avatarUrls"), "48x48");
        timeZone = JsonUtils.getString(json, "timeZone");
        active = JsonUtils.getBooleanOrNull(json, "active");
        // Group names come from each entry of groups.items, in the record's order.
        for (Object group : JsonUtils.getJsonArray(JsonUtils.getJson(json, "groups"), "items")) {
            groups.add(JsonUtils.getString((JSONObject) group, "name"));
        }
    }

    /** A user known only by its user id, like a user name given as an option. */
    public RemoteUser(String userId) {
        // Parses an empty object first, so cloud is false, and only then sets id and key to the
        // same given value.
        this(new JSONObject());
        this.userId = userId;
        this.userKey = userId;
    }

    /** Ordered by display name, then user id. */
    @Override
    public int compareTo(RemoteUser other) {
        int compare = displayName.compareToIgnoreCase(other.displayName);
        // defaultString turns a null id into "", so users with equal display names and a null id
        // sort before those with any id.
        return compare != 0 ? compare : StringUtils.defaultString(userId).compareToIgnoreCase(StringUtils.defaultString(other.userId));
    }

    /**
     * The users of the list whose id, key, display name or e-mail address matches the pattern, at
     * most max of them.
     */
    public static List<RemoteUser> getRemoteUserList(JSONArray array, int max, Pattern pattern) {
        List<RemoteUser> list = new ArrayList<RemoteUser>();
        for (Object entry : array) {
            RemoteUser user = new RemoteUser((JSONObject) entry);
            // Every entry is parsed, but once the list holds max users the rest are dropped, so a
            // max of 0 gives an empty list. A null pattern admits all; otherwise it must match the
            // whole id, display name or e-mail address, since matches() is used, so "dev.*" admits
            // id "developer" but "dev" does not.
            if (list.size() < max && (pattern == null || pattern.matcher(StringUtils.defaultString(user.getUserId())).matches()
                    || pattern.matcher(user.getDisplayName()).matches() || pattern.matcher(user.getEmailAddress()).matches())) {
                list.add(user);
            }
        }
        return list;
    }

    /** The user whose id or key is the value; null when none. */
    public static RemoteUser find(String userIdOrKey, List<RemoteUser> list) {
        for (RemoteUser user : list) {
            // The id is compared ignoring case and the key exactly; a null value never matches,
            // and the first match in list order is returned.
            if (userIdOrKey != null && (userIdOrKey.equalsIgnoreCase(user.getUserId()) || userIdOrKey.equals(user.getUserKey()))) {
                return user;
            }
        }
        return null;
    }

    public static void appendPartialCsvHeader(StringBuilder builder) {
        builder.append("\"User\",\"Key\",\"Display Name\",\"Email\"");
    }

    /**
     * Writes the four cells in the order of appendPartialCsvHeader; only the last has no trailing
     * comma.
     */
    public void appendPartialCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, userId);
        CliUtils.appendDoubleQuoteStringWithComma(builder, userKey);
        CliUtils.appendDoubleQuoteStringWithComma(builder, displayName);
        CliUtils.appendDoubleQuoteString(builder, emailAddress);
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "User", userId);
        PrettyUtils.appendLine(builder, "Key", userKey);
        PrettyUtils.appendLine(builder, "Display name", displayName);
        PrettyUtils.appendLine(builder, "Email", emailAddress);
        PrettyUtils.appendLine(builder, "Time zone", timeZone);
        // active may be null when the record had no active flag; getYesNo gets it as it is.
        PrettyUtils.appendLine(builder, "Active", CliUtils.getYesNo(active));
        // The Groups line is written only when the record listed at least one group.
        if (!groups.isEmpty()) {
            PrettyUtils.appendLine(builder, "Groups", CliUtils.listToSeparatedString(groups, ", "));
        }
    }

    /** True when the entry lacks what a full user record has. */
    public boolean isMissingDetails() {
        return StringUtils.isBlank(displayName) || active == null;
    }

    public boolean inGroup(String group) {
        for (String name : groups) {
            // Group names match ignoring case, so "Jira-Users" finds "jira-users".
            if (name.equalsIgnoreCase(group)) {
                return true;
            }
        }
        return false;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public Boolean isActive() {
        return active;
    }

    public boolean isCloud() {
        return cloud;
    }

    /**
     * The list held by this user, not a copy, so adding to it changes what inGroup and the
     * formatted output see.
     */
    public List<String> getGroups() {
        return groups;
    }
}
