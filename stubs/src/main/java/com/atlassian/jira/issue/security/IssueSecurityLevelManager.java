package com.atlassian.jira.issue.security;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.project.Project;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class IssueSecurityLevelManager {
    protected final Map<Long, IssueSecurityLevel> levels = new LinkedHashMap<Long, IssueSecurityLevel>();
    protected final Map<Long, Long> defaults = new HashMap<Long, Long>();

    public void addSecurityLevel(IssueSecurityLevel level) {
        levels.put(level.getId(), level);
    }

    public void setDefaultSecurityLevel(Project project, Long levelId) {
        defaults.put(project.getId(), levelId);
    }

    public Long getDefaultSecurityLevel(Project project) {
        return defaults.get(project.getId());
    }

    public String getIssueSecurityName(Long id) {
        IssueSecurityLevel level = id == null ? null : levels.get(id);
        return level == null ? null : level.getName();
    }

    public IssueSecurityLevel getSecurityLevel(long id) {
        return levels.get(id);
    }
}
