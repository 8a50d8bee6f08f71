package com.atlassian.jira.security.plugin;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class ProjectPermissionKey {
    protected String key;

    public ProjectPermissionKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProjectPermissionKey && key.equals(((ProjectPermissionKey) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
