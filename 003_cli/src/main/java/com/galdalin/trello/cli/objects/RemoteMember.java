package com.galdalin.trello.cli.objects;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * RemoteMember
 *
 */
public class RemoteMember {

    /**
     * Member type on a team (normal or admin) or a board (normal, admin or observer).
     */
    public enum TYPE {
        NORMAL, ADMIN, OBSERVER;

        /**
         * Type from its name; blank gives NORMAL.
         *
         * @param type Type name.
         * @param forTeam True for a team, where observer is not valid.
         * @return The type.
         * @throws CliClient.ClientException When the name is not a valid type.
         */
        public static TYPE getType(String type, boolean forTeam) throws CliClient.ClientException {
            TYPE result = toType(type);
            if (result == null || (forTeam && result == OBSERVER)) {
                throw new CliClient.ClientException("Invalid type " + CliUtils.quoteString(type) + ". Valid values are: "
                        + getListOfValues(forTeam) + ".");
            }
            return result;
        }

        /**
         * @return The type, NORMAL when blank, or null when not a type name.
         */
        protected static TYPE toType(String type) {
            if (StringUtils.isBlank(type)) {
                return NORMAL;
            }
            try {
                return valueOf(type.trim().toUpperCase());
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }

        public static String getListOfValues(boolean forTeam) {
            return forTeam ? "normal, admin" : "normal, admin, observer";
        }

        /**
         * @return The lower case name Trello uses.
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    protected String id;
    protected String name;
    protected String username;
    protected String email;
    protected TYPE type;
    protected String url;

    /**
     * Create a new RemoteMember object from a Trello JSONObject.
     *
     * @param json A member JSONObject.
     */
    public RemoteMember(JSONObject json) {

        id = JsonUtils.getStringOrNull(json, "id");
        username = JsonUtils.getString(json, "username");
        // The full name is the name, or the username when there is none.
        name = StringUtils.defaultIfBlank(JsonUtils.getString(json, "fullName"), username);
        email = JsonUtils.getStringOrNull(json, "email");
        // A member type is carried only when Trello gives one.
        type = JsonUtils.getStringOrNull(json, "memberType") == null ? null : TYPE.toType(JsonUtils.getString(json, "memberType"));
        url = JsonUtils.getString(json, "url");

    }

    /**
     * Create a member known only by e-mail address, to be invited.
     *
     * @param email The e-mail address.
     * @param name The full name.
     */
    public RemoteMember(String email, String name) {

        this.email = email;
        this.name = name;

    }

    /**
     * Find a member by id, name, username or e-mail address.
     *
     * @param nameOrId Id, name, username or e-mail address.
     * @param list Members to look in.
     * @return The member or null if not found.
     */
    public static RemoteMember findByNameOrId(String nameOrId, List<RemoteMember> list) {

        for (RemoteMember member : list) {
            if (nameOrId != null && (nameOrId.equals(member.getId()) || nameOrId.equals(member.getName())
                    || nameOrId.equals(member.getUsername()) || nameOrId.equalsIgnoreCase(member.getEmail()))) {
                return member;
            }
        }
        return null;

    }

    /**
     * Generated header row for CSV output.
     *
     * @param csv The buffer where to add the header.
     */
    public static void appendCsvHeader(StringBuilder csv) {

        // Five columns that must stay in the order appendCsv writes them.
        csv.append("\"Id\",\"Name\",\"Username\",\"Email\",\"Type\"");

    }

    /**
     * Generated one row for CSV output.
     *
     * @param csv The buffer where to add the row.
     */
    public void appendCsv(StringBuilder csv) {

        CliUtils.appendDoubleQuoteStringWithComma(csv, getId());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getName());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getUsername());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getEmail());
        CliUtils.appendDoubleQuoteString(csv, getType());

    }

    /**
     * Append this object as formatter output.
     *
     * @param builder The string builder object to build the object string in.
     */
    public void appendFormattedOutput(StringBuilder builder) {

        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Username", getUsername());
        PrettyUtils.appendLine(builder, "Email", getEmail());
        PrettyUtils.appendLine(builder, "URL", url);

    }

    /*
     * Getters.
     */

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public TYPE getType() {
        return type;
    }

}
