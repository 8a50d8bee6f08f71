package com.atlassian.jira.bc.license;

import java.util.Collections;

import com.atlassian.jira.license.LicenseDetails;

/*
 * Stand-in for the Jira licence service of the same name. It reports one licence, which is not
 * a developer licence, and nothing can change that. It is not the host's code.
 */
public class JiraLicenseService {

    public Iterable<LicenseDetails> getLicenses() {
        return Collections.singletonList(new LicenseDetails(false));
    }
}
