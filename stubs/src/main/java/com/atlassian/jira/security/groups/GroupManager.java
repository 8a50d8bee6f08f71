package com.atlassian.jira.security.groups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class GroupManager {
    protected final Map<String, List<ApplicationUser>> groups = new LinkedHashMap<String, List<ApplicationUser>>();

    public void addUserToGroup(ApplicationUser user, String group) {
        if (!groups.containsKey(group)) {
            groups.put(group, new ArrayList<ApplicationUser>());
        }
        groups.get(group).add(user);
    }

    public boolean groupExists(String group) {
        return groups.containsKey(group);
    }

    public Collection<ApplicationUser> getUsersInGroup(String group) {
        return groups.containsKey(group) ? groups.get(group) : new ArrayList<ApplicationUser>();
    }
}
