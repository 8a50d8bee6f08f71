/*
 * Resolves the optional scheme options for a project into scheme objects or scheme ids.
 * getInstanceFromParameters reads each option from the client with getStringOrNull and passes them
 * to setAndValidate. setAndValidate turns each given name into a remote scheme or id through the
 * project, permission or priority-scheme helpers. Every getter only reflects what setAndValidate
 * stored, and an option that was not given leaves its field null.
 */
package org.ellaria.jira.cli.objects;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.jira.cli.JiraClient;

public class ProjectSchemes {

	/**
	 * All scheme lookups in setAndValidate go through this client.
	 */
	private final JiraClient client;
	private RemoteScheme issueSecurityScheme;
	private RemoteScheme notificationScheme;
	private RemotePermissionScheme permissionScheme;
	private RemotePriorityScheme priorityScheme;
	private String workflowSchemeId;
	private String issueTypeSchemeId;
	private String issueTypeScreenSchemeId;
	private String fieldConfigurationSchemeId;
	private String prioritySchemeId;
	
	public ProjectSchemes(JiraClient client) {
		this.client = client;
	}
	
	/**
	 * Builds an instance and resolves every scheme option in one step, so its getters are usable
	 * as soon as it returns.
	 */
	public static ProjectSchemes getInstanceFromParameters(JiraClient client) throws CliClient.RemoteRestException, CliClient.ClientException {
		ProjectSchemes instance = new ProjectSchemes(client);
		instance.setAndValidate(
				client.getStringOrNull("issueSecurityScheme"),
				client.getStringOrNull("notificationScheme"),
				client.getStringOrNull("permissionScheme"),
				client.getStringOrNull("workflowScheme"),
				client.getStringOrNull("issueTypeScheme"),
				client.getStringOrNull("issueTypeScreenScheme"),
				client.getStringOrNull("fieldConfigurationScheme"),
				client.getStringOrNull("priorityScheme"));
		return instance;
	}
	
	/**
	 * Each scheme is looked up only when its argument is present. The exception is the issue
	 * security scheme, which always goes through getScheme.
	 */
	protected void setAndValidate(String issueSecurityScheme, String notificationScheme, String permissionScheme, String workflowScheme, String issueTypeScheme, String issueTypeScreenScheme, String fieldConfigurationScheme, String priorityScheme) throws CliClient.RemoteRestException, CliClient.ClientException {
		// Called even when the name is null. The last argument tells getScheme whether a name was
		// actually given.
		this.issueSecurityScheme = client.getProjectHelper().getScheme(issueSecurityScheme, "IssueSecurityScheme", issueSecurityScheme != null);
		// Blank notification names are ignored. Inside this branch the name is non-null, so the
		// last argument is always true.
		if (StringUtils.isNotBlank(notificationScheme)) {
			this.notificationScheme = client.getProjectHelper().getScheme(notificationScheme, "NotificationScheme", notificationScheme != null);
		}
		// The remaining options are tested only against null, so an empty string is still passed
		// on to its helper.
		if (permissionScheme != null) {
			this.permissionScheme = client.getPermissionHelper().findPermissionScheme(permissionScheme, true);
		}
		if (workflowScheme != null) {
			this.workflowSchemeId = client.getProjectHelper().getWorkflowSchemeId(workflowScheme);
		}
		if (issueTypeScheme != null) {
			this.issueTypeSchemeId = client.getProjectHelper().getIssueTypeSchemeId(issueTypeScheme);
		}
		if (issueTypeScreenScheme != null) {
			this.issueTypeScreenSchemeId = client.getProjectHelper().getIssueTypeScreenSchemeId(issueTypeScreenScheme);
		}
		if (fieldConfigurationScheme != null) {
			this.fieldConfigurationSchemeId = client.getProjectHelper().getFieldConfigurationSchemeId(fieldConfigurationScheme);
		}
		if (priorityScheme != null) {
			this.priorityScheme = client.getPrioritySchemeHelper().findPriorityScheme(priorityScheme, true);
			// The priority scheme keeps both the resolved object and its id string.
			// getPriorityScheme and getPrioritySchemeId therefore stay consistent.
			this.prioritySchemeId = this.priorityScheme.getIdString();
		}
	}

	public RemoteScheme getIssueSecurityScheme() {
		return issueSecurityScheme;
	}

	public RemoteScheme getNotificationScheme() {
		return notificationScheme;
	}

	public RemotePermissionScheme getPermissionScheme() {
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

	public RemotePriorityScheme getPriorityScheme() {
		return priorityScheme;
	}

	public String getPrioritySchemeId() {
		return prioritySchemeId;
	}
}
