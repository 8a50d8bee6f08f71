package org.ellaria.jira.cli.objects;

import java.util.Set;

import org.json.simple.JSONObject;
import org.ellaria.common.entities.IdNameDescriptionEntity;

/**
 * A project category, with the keys of its projects when they were asked for.
 */
public class RemoteProjectCategory extends IdNameDescriptionEntity {

    protected Set<String> projectSet;

    public RemoteProjectCategory(JSONObject json) {
        super(json);
    }

    /** The keys of the category's projects; null when not asked for or there are none. */
    public Set<String> getProjectSet() {
        return projectSet;
    }

    public void setProjectSet(Set<String> projectSet) {
        this.projectSet = projectSet;
    }
}
