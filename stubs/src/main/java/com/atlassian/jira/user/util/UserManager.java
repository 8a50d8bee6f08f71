package com.atlassian.jira.user.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class UserManager {
    protected final Map<String, ApplicationUser> users = new LinkedHashMap<String, ApplicationUser>();

    public ApplicationUser addUser(ApplicationUser user) {
        users.put(user.getKey(), user);
        return user;
    }

    public ApplicationUser getUserByKey(String key) {
        return key == null ? null : users.get(key);
    }

    public ApplicationUser getUserByName(String name) {
        for (ApplicationUser user : users.values()) {
            if (user.getName().equalsIgnoreCase(String.valueOf(name))) {
                return user;
            }
        }
        return null;
    }
}
