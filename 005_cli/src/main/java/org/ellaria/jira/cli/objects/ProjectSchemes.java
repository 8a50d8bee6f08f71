/*
 * Resolves the schemes named for a project through the client's project helper and keeps the
 * results: three as RemoteScheme objects and four as ids. getInstanceFromParameters reads the
 * seven names from the client's parameters and passes them to setAndValidate, which performs the
 * lookups. The getters return null for any scheme that was not looked up.
 */
package org.ellaria.jira.cli.objects;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.jira.cli.JiraClient;

public class ProjectSchemes
{
    /**
     * The client supplies both the parameter values and the project helper used for every lookup.
     */
    private final JiraClient client;

    private RemoteScheme issueSecurityScheme;
    private RemoteScheme notificationScheme;
    private RemoteScheme permissionScheme;
    private String workflowSchemeId;
    private String issueTypeSchemeId;
    private String issueTypeScreenSchemeId;
    private String fieldConfigurationSchemeId;

    public ProjectSchemes(JiraClient clientIn)
    {
        client = clientIn;
    }

    /**
     * Any lookup failure propagates as one of the declared exceptions, so no partly resolved
     * instance is returned to the caller.
     */
    static public ProjectSchemes getInstanceFromParameters(JiraClient clientIn) throws CliClient.RemoteRestException, CliClient.ClientException
    {
        ProjectSchemes projectSchemes = new ProjectSchemes(clientIn);
        projectSchemes.setAndValidate(clientIn.getStringOrNull("issueSecurityScheme"),
                                      clientIn.getStringOrNull("notificationScheme"),
                                      clientIn.getStringOrNull("permissionScheme"),
                                      clientIn.getStringOrNull("workflowScheme"),
                                      clientIn.getStringOrNull("issueTypeScheme"),
                                      clientIn.getStringOrNull("issueTypeScreenScheme"),
                                      clientIn.getStringOrNull("fieldConfigurationScheme"));
        return projectSchemes;
    }

    protected void setAndValidate(String issueSecurity,
                                  String notification,
                                  String permission,
                                  String workflow,
                                  String issueType,
                                  String issueTypeScreen,
                                  String fieldConfiguration) throws CliClient.RemoteRestException, CliClient.ClientException
    {
        // The issue security and permission lookups run even when no name was given, passing false
        // as the third argument in that case.
        issueSecurityScheme = client.getProjectHelper().getScheme(issueSecurity, "IssueSecurityScheme", issueSecurity != null);
        // Notification is skipped for a blank name as well as for null, while the four id lookups
        // below are skipped only for null, so an empty workflow name is still looked up.
        if (StringUtils.isNotBlank(notification))
            notificationScheme = client.getProjectHelper().getScheme(notification, "NotificationScheme", notification != null);
        permissionScheme = client.getProjectHelper().getScheme(permission, "PermissionScheme", permission != null);
        if (workflow != null)
            workflowSchemeId = client.getProjectHelper().getWorkflowSchemeId(workflow);
        if (issueType != null)
            issueTypeSchemeId = client.getProjectHelper().getIssueTypeSchemeId(issueType);
        if (issueTypeScreen != null)
            issueTypeScreenSchemeId = client.getProjectHelper().getIssueTypeScreenSchemeId(issueTypeScreen);
        if (fieldConfiguration != null)
            fieldConfigurationSchemeId = client.getProjectHelper().getFieldConfigurationSchemeId(fieldConfiguration);
    }

    public RemoteScheme getIssueSecurityScheme() {
        return issueSecurityScheme;
    }

    public RemoteScheme getNotificationScheme() {
        return notificationScheme;
    }

    public RemoteScheme getPermissionScheme() {
        return permissionScheme;
    }

    public String getWorkflowSchemeId() {
        return workflowSchemeId;
    }

    public String getIssueTypeSchemeId() {
        return issueTypeSchemeId;
    }

    public String getIssueTypeScreenSchemeId() {
        return issueTypeScreenSchemeId;
    }

    public String getFieldConfigurationSchemeId() {
        return fieldConfigurationSchemeId;
    }

}
