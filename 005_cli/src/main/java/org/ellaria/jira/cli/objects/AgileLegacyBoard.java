/*
 * Models a board in the older board format. The JSON constructor reads the base fields, the edit
 * and sprint flags, the filter name, and the admin user and group keys from nested JSON, and the
 * class prints them as a CSV row or as labelled lines. The admin lists are created lazily by their
 * getters, so the constructor and the add methods can append without a field initialiser. The
 * output methods read the fields directly, so they see null when no admin was ever added.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class AgileLegacyBoard extends RemoteEntity
{
    protected List<String> adminUsers;
    protected List<String> adminGroups;
    protected String filter;
    protected Boolean canEdit;
    protected Boolean sprintSupport;

    AgileLegacyBoard(long idIn, String nameIn, String descriptionIn)
    {
        super(idIn, nameIn, descriptionIn);
    }

    public AgileLegacyBoard(JSONObject object)
    {
        super(object);
        this.setCanEdit(JsonUtils.getBoolean(object, "canEdit"));
        this.setSprintSupport(JsonUtils.getBoolean(object, "sprintSupportEnabled"));
        // The filter value is read as a string and parsed again into an object, and only its name
        // is kept; boardAdmins below is handled the same way.
        JSONObject filterJson = JsonUtils.getJson(JsonUtils.getString(object, "filter"));
        this.setFilter(JsonUtils.getString(filterJson, "name"));
        JSONObject boardAdmins = JsonUtils.getJson(JsonUtils.getString(object, "boardAdmins"));
        JSONArray userKeys = JsonUtils.getJsonArray(JsonUtils.getString(boardAdmins, "userKeys"));
        // Each element is cast to JSONObject and contributes its "key" value; an element that is
        // not an object ends the constructor with a ClassCastException.
        for (Object user : userKeys)
        {
            this.getAdminUsers().add(JsonUtils.getString((JSONObject) user, "key"));
        }
        JSONArray groupKeys = JsonUtils.getJsonArray(JsonUtils.getString(boardAdmins, "groupKeys"));
        for (Object group : groupKeys)
        {
            this.getAdminGroups().add(JsonUtils.getString((JSONObject) group, "key"));
        }

    }

    /**
     * Creates the list on the first call and returns the same instance afterwards, so callers may
     * add to it; after setAdminUsers(null), the next call starts a new empty list.
     */
    public List<String> getAdminUsers()
    {
        if (adminUsers == null)
        {
            adminUsers = new ArrayList<String>();
        }
        return adminUsers;
    }

    public void setAdminUsers(List<String> adminUsers)
    {
        this.adminUsers = adminUsers;
    }

    public void addAdminUser(String user)
    {
        this.getAdminUsers().add(user);
    }

    public List<String> getAdminGroups()
    {
        if (adminGroups == null)
        {
            adminGroups = new ArrayList<String>();
        }
        return adminGroups;
    }

    public void setAdminGroups(List<String> adminGroups)
    {
        this.adminGroups = adminGroups;
    }

    public void addAdminGroup(String group)
    {
        this.getAdminGroups().add(group);
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Boolean getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(Boolean canEdit)
    {
        this.canEdit = canEdit;
    }

    public Boolean getSprintSupport() {
        return sprintSupport;
    }

    public void setSprintSupport(Boolean sprintSupport)
    {
        this.sprintSupport = sprintSupport;
    }

    static public String getCsvHeader()
    {
        return "\"Name\",\"Id\",\"Description\",\"Can Edit\",\"Sprint Support\",\"Filter\",\"Admin Users\",\"Admin Groups\"";
    }

    /**
     * Follows getCsvHeader order, including name before id. The list fields go to the helper as
     * List objects and are null if never populated, and flags is not read.
     */
    public void appendCsv(StringBuilder output, int flags)
    {
        CliUtils.appendDoubleQuoteStringWithComma(output, this.name);
        CliUtils.appendDoubleQuoteStringWithComma(output, this.id);
        CliUtils.appendDoubleQuoteStringWithComma(output, this.description);
        CliUtils.appendDoubleQuoteStringWithComma(output, this.canEdit);
        CliUtils.appendDoubleQuoteStringWithComma(output, this.sprintSupport);
        CliUtils.appendDoubleQuoteStringWithComma(output, this.filter);
        CliUtils.appendDoubleQuoteStringWithComma(output, this.adminUsers);
        CliUtils.appendDoubleQuoteString(output, this.adminGroups);
    }

    public String getFormattedOutput()
    {
        StringBuilder output = new StringBuilder();

        PrettyUtils.appendLine(output,"Id", this.id);
        PrettyUtils.appendLine(output,"Name", this.name);
        PrettyUtils.appendLine(output,"Description", this.description);
        PrettyUtils.appendLine(output,"Can edit", this.canEdit);
        PrettyUtils.appendLine(output,"Sprint supported", this.sprintSupport);
        PrettyUtils.appendLine(output,"Filter", this.filter);
        PrettyUtils.appendLine(output,"Admin users", this.adminUsers);
        PrettyUtils.appendLine(output,"Admin groups", this.adminGroups);
        // A blank line closes the block so that consecutive boards stay apart in the output.
        output.append('\n');

        return output.toString();
    }

}
