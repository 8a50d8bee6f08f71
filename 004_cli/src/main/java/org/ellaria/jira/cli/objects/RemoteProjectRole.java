package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

/**
 * A project role of a project, with its actors when the role's details were read.
 */
public class RemoteProjectRole extends IdNameDescriptionEntity {

    /** Roles Jira manages itself, whose actors cannot be changed. */
    protected static final String SYSTEM_MANAGED_ROLE = "atlassian-addons-project-access";

    protected String detailUrl;
    protected List<RemoteProjectRoleActor> actors = new ArrayList<RemoteProjectRoleActor>();

    /** A role known only by name, whose details are at its detail url. */
    public RemoteProjectRole(String name) {
        super(null, name, "");
    }

    public RemoteProjectRole(JSONObject json) {
        super(json);
        detailUrl = JsonUtils.getStringOrNull(json, "self");
        for (Object actor : JsonUtils.getJsonArray(json, "actors")) {
            actors.add(new RemoteProjectRoleActor((JSONObject) actor, this));
        }
    }

    public static String getRequestBase() {
        return "/role";
    }

    public static String getCsvHeader() {
        return "\"Id\",\"Name\",\"Description\"";
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteString(builder, getDescription());
    }

    public List<RemoteProjectRoleActor> getActors() {
        return actors;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public boolean isSystemManagedRole() {
        return SYSTEM_MANAGED_ROLE.equals(getName());
    }
}
