package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * A user or group that is an actor of a project role. Sorted by role, type and name.
 */
public class RemoteProjectRoleActor implements Comparable<RemoteProjectRoleActor> {

    /** The kind of actor; toString gives the name Jira's role resource uses. */
    public enum ACTOR_TYPE {
        USER, GROUP;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    protected final ACTOR_TYPE type;
    protected final String name;
    protected final String displayName;
    protected final RemoteProjectRole remoteRole;

    public RemoteProjectRoleActor(JSONObject json, RemoteProjectRole remoteRole) {
        type = JsonUtils.getString(json, "type").contains("group") ? ACTOR_TYPE.GROUP : ACTOR_TYPE.USER;
        JSONObject actorUser = JsonUtils.getJson(json, "actorUser");
        String accountId = JsonUtils.getStringOrNull(actorUser, "accountId");
        name = accountId != null ? accountId : JsonUtils.getString(json, "name");
        displayName = JsonUtils.getString(json, "displayName");
        this.remoteRole = remoteRole;
    }

    public static String getCsvHeader() {
        return "\"Type\",\"Name\",\"Display Name\"";
    }

    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getTypeString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteString(builder, displayName);
    }

    public ACTOR_TYPE getType() {
        return type;
    }

    /** user or group, as the role resource names the kind of actor. */
    public String getTypeString() {
        return type.toString();
    }

    public String getName() {
        return name;
    }

    /** The value the role resource takes for this actor: the user key or group name. */
    public String getForJson() {
        return name;
    }

    public RemoteProjectRole getRemoteRole() {
        return remoteRole;
    }

    @Override
    public int compareTo(RemoteProjectRoleActor other) {
        int compare = String.valueOf(remoteRole.getName()).compareToIgnoreCase(String.valueOf(other.remoteRole.getName()));
        if (compare == 0) {
            compare = type.compareTo(other.type);
        }
        return compare != 0 ? compare : name.compareToIgnoreCase(other.name);
    }
}
