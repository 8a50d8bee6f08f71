package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/*
 * Stand-in for the app manager's licence service of the same name. Like a licence server that
 * always refuses, it holds no licence for any app, and nothing can give it one. It is not the
 * host's code.
 */
public class PluginLicenseManager {

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
