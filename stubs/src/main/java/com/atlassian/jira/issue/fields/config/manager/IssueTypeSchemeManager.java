package com.atlassian.jira.issue.fields.config.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class IssueTypeSchemeManager {
    protected final Map<Long, List<IssueType>> schemes = new HashMap<Long, List<IssueType>>();
    protected final Map<Long, IssueType> defaults = new HashMap<Long, IssueType>();

    /** The issue types valid for the project; the default one is optional. */
    public void setIssueTypes(Project project, List<IssueType> types, IssueType defaultType) {
        schemes.put(project.getId(), types);
        defaults.put(project.getId(), defaultType);
    }

    public Collection<IssueType> getIssueTypesForProject(Project project) {
        List<IssueType> types = schemes.get(project.getId());
        return types == null ? new ArrayList<IssueType>() : types;
    }

    public Collection<IssueType> getSubTaskIssueTypesForProject(Project project) {
        return select(project, true);
    }

    public Collection<IssueType> getNonSubTaskIssueTypesForProject(Project project) {
        return select(project, false);
    }

    protected Collection<IssueType> select(Project project, boolean subTask) {
        List<IssueType> list = new ArrayList<IssueType>();
        for (IssueType type : getIssueTypesForProject(project)) {
            if (type.isSubTask() == subTask) {
                list.add(type);
            }
        }
        return list;
    }

    public IssueType getDefaultIssueType(Project project) {
        return defaults.get(project.getId());
    }
}
