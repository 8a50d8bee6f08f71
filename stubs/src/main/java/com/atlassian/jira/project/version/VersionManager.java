package com.atlassian.jira.project.version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.ProjectManager;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class VersionManager {

    /** The versions of the project, as the caller put them on it. */
    public List<Version> getVersions(Long projectId) {
        return new ArrayList<Version>(ComponentAccessor.getComponent(ProjectManager.class).getProjectObj(projectId).getVersions());
    }

    public Collection<Version> getVersionsReleased(Long projectId, boolean includeArchived) {
        return select(projectId, true, includeArchived);
    }

    public Collection<Version> getVersionsUnreleased(Long projectId, boolean includeArchived) {
        return select(projectId, false, includeArchived);
    }

    protected List<Version> select(Long projectId, boolean released, boolean includeArchived) {
        List<Version> list = new ArrayList<Version>();
        for (Version version : getVersions(projectId)) {
            if (version.isReleased() == released && (includeArchived || !version.isArchived())) {
                list.add(version);
            }
        }
        return list;
    }
}
