package org.ellaria.jira.library;

import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class supports the validation of the plug-in license.
 * Provides a method to validate a license and to verify that the JIRA installation has a developer license.
 * 
 */
public class LicenseUtilities 
{
    protected static final Logger log = LoggerFactory.getLogger(LicenseUtilities.class);


    /**
     * Validates the plug-in license.
     * If the license is not valid and developer licenses are exempt, JIRA is checked for a developer license.
     * @param i18nPrefix prefix for the i18n keys of the messages
     * @param exemptDeveloperLicense If true, accept an invalid license when JIRA has a developer license.
     * @return Return null if the license is valid, otherwise return a string giving an error message.
     */

    public static String validateLicense(PluginLicenseManager licenseManager,
            JiraLicenseService jiraLicenseManager,
            I18nResolver i18nResolver,
            String i18nPrefix,
            boolean exemptDeveloperLicense)
    {
        // This default reason remains when the manager is null or the lookup throws.
        String reason = "UNKNOWN_ERROR";
        // A missing license manager counts as an invalid license.
        boolean licenseOk = licenseManager != null;
        if (licenseOk)
        {
            try
            {
                licenseOk = licenseManager.getLicense().isDefined();
                if (licenseOk)
                {
                    PluginLicense pluginLicense = licenseManager.getLicense().get();
                    licenseOk = pluginLicense.isValid();
                    if (!licenseOk) {
                        // The name of the license error is used directly as the i18n key.
                        reason = i18nResolver.getText(pluginLicense.getError().get().name());
                    }
                }
                else
                {
                    reason = i18nResolver.getText(i18nPrefix + ".no-license");
                }
            }
            catch (Exception e)
            {
                // Exceptions are logged and not rethrown, so validation still returns a result.
                log.error(e.toString(), e);
            }
        }
            
        // JIRA is checked only when the plug-in license failed and the exemption is enabled.
        if (!licenseOk && exemptDeveloperLicense)
        {
            // A developer license of JIRA is accepted in place of a valid plug-in license.
            if (isDeveloperLicense(jiraLicenseManager)) 
            {
                reason = i18nResolver.getText(".developer-license");
                licenseOk = true;
            }
        }

        // Null means the license is accepted. Otherwise the reason is inserted into the
        // invalid-license message.
        return licenseOk ? null : i18nResolver.getText(i18nPrefix + ".invalid-license", (Serializable) reason);
    }

    /**
     * True if this JIRA installation has a developer license.
     * @return True if we're running on JIRA with a developer license
     */
    
    public static boolean isDeveloperLicense(JiraLicenseService jiraLicenseManager)
    {
        // Methods are called by reflection since the available one differs between JIRA versions.
        try {
            // getMethod finds only public methods. Any reflection failure falls through to the
            // getLicenses lookup.
            Method getLicenseMethod = jiraLicenseManager.getClass().getMethod("getLicense");
            LicenseDetails details = (LicenseDetails) getLicenseMethod.invoke(jiraLicenseManager);
            return details.isDeveloper();
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            // No single license method, use the first of the licenses.
            try {
                Method getLicenseMethod = jiraLicenseManager.getClass().getMethod("getLicenses");
                // Only the first license returned is checked for developer status.
                Iterable<LicenseDetails> detailList = (Iterable<LicenseDetails>) getLicenseMethod.invoke(jiraLicenseManager);
                Iterator<LicenseDetails> iterator = detailList.iterator();
                if (iterator.hasNext())
                {
                    LicenseDetails details = iterator.next();
                    return details.isDeveloper();
                }
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e2) {
                return false;
            }
        }
        // Reached when getLicenses returns no licenses.
        return false;
    }
}
