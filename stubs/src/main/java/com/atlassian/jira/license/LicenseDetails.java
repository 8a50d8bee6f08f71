package com.atlassian.jira.license;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public class LicenseDetails {
    protected boolean developer;

    public LicenseDetails(boolean developer) {
        this.developer = developer;
    }

    public boolean isDeveloper() {
        return developer;
    }
}
