package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. It is not the host's code.
 */
public interface PluginLicense {
    boolean isValid();
    Option<LicenseError> getError();
}
