/*
 * Runs the command-line client's project actions against Jira through its SOAP service, through
 * the admin web pages reached via the pseudo client, and through REST reads. Creation runs from
 * CLI options through the createProject overloads. It ends either in a SOAP create followed by
 * admin-page scheme, category and assignee requests, or in page-based creation that
 * createProject64 follows with updateProject. Scheme names are found by scraping admin HTML pages,
 * and scheme assignment sends GET requests to admin actions. Callers in this class call
 * doWebSudoLogin before those page requests. The client's replace map and the cached project list
 * from the system helper are shared state that several methods read or fill.
 */
package org.ellaria.jira.cli.helpers;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.soap.jira.AbstractNamedRemoteEntity;
import org.ellaria.common.soap.jira.RemoteAuthenticationException;
import org.ellaria.common.soap.jira.RemotePermissionException;
import org.ellaria.common.soap.jira.RemotePermissionScheme;
import org.ellaria.common.soap.jira.RemoteProject;
import org.ellaria.common.soap.jira.RemoteScheme;
import org.ellaria.common.soap.jira.RemoteSecurityLevel;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;
import org.ellaria.jira.cli.objects.RemoteIssueSecurityLevel;
import org.ellaria.jira.cli.objects.RemoteIssueTypeRest;
import org.ellaria.jira.cli.objects.RemoteProjectRest;
import org.ellaria.jira.cli.objects.RemoteStatusRest;

/**
 * Serves project commands using SOAP objects, which are wrapped in RemoteProjectRest so callers
 * see the same type as the REST helpers; work that SOAP calls here don't cover goes through admin
 * pages or REST.
 */
public class SoapProjectHelper extends ProjectHelper
{
	
	public SoapProjectHelper(JiraClient jiraClient)
	{
		super(jiraClient);
	}
	
	/**
	 * Page-based project creation. The project is first created with key, name, lead and template
	 * only, and every other attribute is applied afterwards by updateProject. The result is the
	 * new project read back by key or id, without schemes.
	 */
	@Override
	public RemoteProjectRest createProject64(String projectKey, RemoteProjectRest remoteProject, String leadUserId,
	                                          String projectName, String projectTemplate)
				throws AbstractRemoteClient.RemoteRestException, RemoteException, CliClient.ClientException
	{
		// Checked before any remote call, so a bad key creates nothing; for example "A" (length 1)
		// is rejected and "AB" passes this check.
		if (projectKey.length() > 255 || projectKey.length() < 2)
		{
			throw new AbstractRemoteClient.RemoteRestException("The project key must be between 2 and 255 characters in length. " +
				                                "Administrators may restrict the maximum size further.");
		}
		
		// The create request goes through the pseudo client's admin session, which needs web sudo
		// before it is sent.
		client.doWebSudoLogin();
		try
		{
			client.getPseudoClient().createProject(projectKey, projectName, leadUserId, projectTemplate);
		}
		catch (AbstractRemoteClient.RemoteRestException e)
		{
			// Only a 400 response is diagnosed; any other failure is rethrown unchanged.
			if (client.getPseudoClient().getResponseCode() == 400)
			{
				String keyProject = null;
				String namedProject = null;
				try
				{
					// The key is tried first and the name only when the key lookup throws, so when
					// both are taken the message reports the key.
					keyProject = getProjectKey(projectKey);
				}
				catch (Exception e1)
				{
					try
					{
						namedProject = getProjectKey(projectName);
					}
					catch (Exception e2)
					{
						// no-op
					}
				}
				// If neither the key nor the name resolves to a project, the 400 stays unexplained
				// and a generic message is thrown.
				if (keyProject != null)
				{
					throw new AbstractRemoteClient.RemoteRestException("Project already exists with same key: " + projectKey);
				}
				else if (namedProject != null)
				{
					throw new AbstractRemoteClient.RemoteRestException("Project already exists with same name: " + projectName);
				}
				else
				{
					throw new AbstractRemoteClient.RemoteRestException("Project could not be created with the parameters you requested. " +
					                                        "No further information is available.");
				}
			}
			else
			{
				// no further information available; just throw original exception that was thrown
				throw e;
			}
		}
		
		// creation succeeded; let's update the project with given information
		try
		{
			// At this point the project exists, so a failure here means a partly configured
			// project; isKey true makes updateProject look it up by key, and it also reads lead,
			// description, url and schemes from remoteProject plus any CLI overrides.
			this.updateProject(projectKey, remoteProject, true);
		}
		catch (RemoteException | CliClient.ClientException | AbstractRemoteClient.RemoteRestException e)
		{
			if (client.getVerbose())
			{
				e.printStackTrace(client.getOut());
			}
			// The message states that the project was created, so the user knows not to create it
			// again; the key is shown upper-cased, e.g. "abc" is shown as ABC.
			String updateUnsuccessfulMessage =  "Project '" + projectName + "' created with key " + projectKey.toUpperCase() + ". " +
				"However, errors occurred updating the project using the parameters provided. Use -v for more details.";
			throw new CliClient.ClientException(updateUnsuccessfulMessage);
		}
		
		// return created project
		return this.getRemoteProjectSoap(projectKey, false);
	}

	/**
	 * Collects every creation setting from the CLI options. The lead is required and is resolved
	 * through the user lookup. The userSpecified flags let the next overload tell an explicit
	 * option from a default, so schemes are only resolved when given.
	 */
	@Override
	public String createProject(String project, RemoteProjectRest remoteProjectRest) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		return createProject(	project,
								remoteProjectRest,
								client.getString("name"),
								client.getUserHelper().getUserIdRespectingLookup(client.getRequiredString("lead")),
								client.getString("description"),
								client.getString("url"),
								client.getString("issueSecurityScheme"),
								client.getJsapResult().userSpecified("issueSecurityScheme"),
								client.getString("notificationScheme"),
								client.getJsapResult().userSpecified("notificationScheme"),
								client.getString("permissionScheme"),
								client.getJsapResult().userSpecified("permissionScheme"),
								client.getString("workflowScheme"),
								client.getJsapResult().userSpecified("workflowScheme"),
								client.getString("issueTypeScheme"),
								client.getJsapResult().userSpecified("issueTypeScheme"),
								client.getString("fieldConfigurationScheme"),
								client.getJsapResult().userSpecified("fieldConfigurationScheme"),
								client.getString("issueTypeScreenScheme"),
								client.getJsapResult().userSpecified("issueTypeScreenScheme"),
								client.getString("category"),
								client.getJsapResult().userSpecified("category"),
								client.getString("template"));
	}
	
	/**
	 * Turns option strings into scheme objects and ids, then delegates to the final overload.
	 * Resolution errors (unknown scheme name) are thrown here before anything is created.
	 */
	public String createProject(String project, RemoteProjectRest remoteProjectRest, String name, String lead, String description, String url,
	                             String issueSecurityScheme, boolean issueSchemeSpecified,
	                             String notificationScheme, boolean notificationSchemeSpecified,
	                             String permissionScheme, boolean permissionSchemeSpecified,
	                             String workflowScheme, boolean workflowSchemeSpecified,
	                             String issueTypeScheme, boolean issueTypeSchemeSpecified,
	                             String fieldConfigurationScheme, boolean fieldConfigurationSchemeSpecified,
	                             String issueTypeScreenScheme, boolean issueTypeScreenSchemeSpecified,
	                             String category, boolean categorySpecified, String template)
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		// An empty lead skips validation; otherwise getRemoteUser with true checks the user before
		// any admin session or creation work.
		if (!"".equals(lead))
		{
			client.getUserHelper().getRemoteUser(lead, true);
		}
		// Only these options are applied through admin pages or the category helper; issue
		// security, notification and permission schemes are resolved over SOAP and need no web
		// sudo.
		if (workflowSchemeSpecified || issueTypeSchemeSpecified || fieldConfigurationSchemeSpecified
				|| issueTypeScreenSchemeSpecified || categorySpecified)
		{
			client.doWebSudoLogin();
		}
		// An empty name defaults to the key, e.g. key "DEMO" with name "" gives name "DEMO".
		// Unrequested admin schemes become "", which the final overload skips. An unrequested
		// permission scheme becomes null and is then left off the new project.
		return	createProject(project, remoteProjectRest, "".equals(name) ? project: name,
										client.getUserHelper().getUserIdRespectingLookup(client.getRequiredString("lead")),
		                                client.getString("description"),
		                                client.getString("url"),
		                                getScheme(issueSecurityScheme, "IssueSecurityScheme", issueSchemeSpecified),
		                                getScheme(notificationScheme, "NotificationScheme", notificationSchemeSpecified),
		                                permissionSchemeSpecified ? (RemotePermissionScheme) getScheme(permissionScheme, "PermissionScheme",
											permissionSchemeSpecified) : null,
		                                workflowSchemeSpecified ? getWorkflowSchemeId(workflowScheme) : "",
		                                issueTypeSchemeSpecified ? getIssueTypeSchemeId(issueTypeScheme) : "",
		                                fieldConfigurationSchemeSpecified ? getFieldConfigurationSchemeId(fieldConfigurationScheme) : "",
		                                issueTypeScreenSchemeSpecified ? getIssueTypeScreenSchemeId(issueTypeScreenScheme) : "",
		                                category,
		                                template,
		                                true);
	}

	/**
	 * Creates the project either through createProject64 or over SOAP, then applies default
	 * assignee, admin-page schemes and category one by one. Failures in those later steps are
	 * gathered into one message. Whether that message is thrown or returned depends on
	 * throwProjectCreatedWithErrorsException.
	 */
	public String createProject(String projectKey, RemoteProjectRest remoteProjectRest, String projectName, String leadUserId, String description,
	                               String url,
	                               RemoteScheme issueSecurityScheme, RemoteScheme notificationScheme, RemotePermissionScheme permissionScheme,
	                               String workflowSchemeId, String issueTypeSchemeId,
	                               String fieldConfigurationSchemeId, String issueTypeScreenSchemeId, String projectCategoryId,
	                               String projectTemplate, boolean throwProjectCreatedWithErrorsException)
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		// Because && binds tighter than ||, the page-based path is taken when a template is given
		// and the 6.3 check passes, or whenever the 6.4 check passes, with or without a template.
		if (StringUtils.isNotBlank(projectTemplate) && client.validateJiraRelease("6.3", false, "") ||
			client.validateJiraRelease("6.4", false, ""))
		{
			RemoteProject project = createProject64(projectKey, remoteProjectRest, leadUserId, projectName, projectTemplate).getSoapProject();
			return getProjectCreatedMessage(project);
		}
		
		// SOAP path: the project object is filled locally and sent in one create call.
		RemoteProject project = new RemoteProject();
		project.setKey(projectKey);
		project.setName(projectName);
		// An empty lead leaves the lead unset on the object rather than sending an empty string.
		if (!"".equals(leadUserId))
		{
			project.setLead(leadUserId);
		}
		// allow input as \n for new lines
		project.setDescription(CliUtils.convertNewLine(description));
		project.setProjectUrl(url);
		project.setIssueSecurityScheme(issueSecurityScheme);
		project.setNotificationScheme(notificationScheme);
		// With no permission scheme the field is not set, so the create call carries none.
		if (permissionScheme != null)
		{
			project.setPermissionScheme(permissionScheme);
		}

		// create project
		if (client.getDebug())
		{
			client.getOut().println("Create project. Time: " + System.currentTimeMillis());
		}
		// The returned object replaces the local one because its id is needed by every admin
		// request below.
		project = client.getSoapService().createProjectFromObject(client.getToken(), project);
		if (client.getDebug())
		{
			client.getOut().println("Finished create project. Time: " + System.currentTimeMillis());
		}

		try
		{
			// The default assignee is set through an admin page; a failure only prints a warning
			// and is not added to exceptionMessage, so it never makes creation count as failed.
			this.setDefaultAssigneeType(project, client.getString("defaultAssignee"), leadUserId);
		}
		catch (Exception e)
		{
			client.getOut().println("Warning - error setting default assignee.");
			if (client.getVerbose())
			{
				client.getOut().println(e.toString());
			}
		}
		String result = this.getProjectCreatedMessage(project);

		// Stored so later find-replace on input lines can substitute the new project's key and id.
		client.getReplaceMap().put("project", project.getKey());
		client.getReplaceMap().put(("projectId"), project.getId());

		// Each step below appends its own error line here instead of stopping, so one failed
		// scheme doesn't prevent the others from being applied.
		StringBuilder exceptionMessage = new StringBuilder();

		// workflow scheme
		if (!"".equals(workflowSchemeId))
		{
			try
			{
				this.setWorkflowScheme(project, workflowSchemeId);
			}
			catch (Exception e)
			{
				exceptionMessage.append("\nThere was an error setting the workflow scheme: " + e.getMessage());
			}
		}
		
		// issue type scheme
		if (!"".equals(issueTypeSchemeId))
		{
			try
			{
				this.setIssueTypeScheme(project, issueTypeSchemeId);
			}
			catch (Exception e)
			{
				// This text in the failure is treated as a sign that issues would need migrating,
				// so a hint is printed besides the error.
				if (e.toString().contains("Your session has timed out"))
				{
					client.getOut().println("Issue migration may be needed for changing issue type scheme. " +
						"This cannot be done via the CLI at this time.");
				}
				exceptionMessage.append("\nThere was an error setting the issue type scheme: " + e.getMessage());
			}
		}
		
		// field configuration scheme
		if (!"".equals(fieldConfigurationSchemeId))
		{
			try
			{
				this.setFieldConfigurationScheme(project, fieldConfigurationSchemeId);
			}
			catch (Exception e)
			{
				exceptionMessage.append("\nThere was an error setting the field configuration scheme: " + e.getMessage());
			}
		}
		
		// issue type screen scheme
		if (!"".equals(issueTypeScreenSchemeId))
		{
			try
			{
				this.setIssueTypeScreenScheme(project, issueTypeScreenSchemeId);
			}
			catch (Exception e)
			{
				exceptionMessage.append("\nThere was an error setting the issue type screen scheme: " + e.getMessage());
			}
		}
		
		// category
		if (!"".equals(projectCategoryId))
		{
			try
			{
				client.getProjectCategoryHelper().setProjectCategory(project.getId(), projectCategoryId);
			}
			catch (Exception e)
			{
				exceptionMessage.append("\nThere was an error setting the project category: " + e.getMessage());
			}
		}

		// Example result: "Project 'Demo' created with key DEMO and id 10100. However, errors
		// occurred setting one or more other attributes. " followed by one line per failed step.
		// cloneProject looks for the words "errors occurred" in this text.
		if (exceptionMessage.length() > 0)
		{
			result += " However, errors occurred setting one or more other attributes. " + exceptionMessage.toString();
			if (throwProjectCreatedWithErrorsException)
			{
				// Thrown even though the project exists; when the flag is false the same text is
				// returned so the caller can carry on.
				throw new RemoteException(result);
			}
		}
				
		return result;
	}
	
	/**
	 * Common success text for both creation paths; the SOAP path extends it with error details.
	 */
	protected String getProjectCreatedMessage(RemoteProject project)
	{
		return "Project '" + project.getName() + "' created with key " + project.getKey() + " and id " +
			project.getId() + ".";
	}
	
	/**
	 * Sets the assignee type of the given project to the one currently stored for that project key.
	 * @param remoteProject - remote project info to insert setting into
	 * @throws RemoteException
	 * @throws org.ellaria.common.cli.CliClient.ClientException
	 * @throws org.ellaria.common.cli.AbstractRemoteClient.RemoteRestException
	 */
	@Override
	protected void setDefaultAssignee(RemoteProjectRest remoteProject) throws RemoteException,
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		// Goes through super.getRemoteProject, the base class lookup, rather than this class's
		// override.
		String defaultAssignee = super.getRemoteProject(remoteProject.getKey()).getAssigneeType();
		remoteProject.setAssigneeType(defaultAssignee);
	}

	/**
	 * Reads the project, lays attributes from baseProjectRest over it, then lays explicit CLI
	 * options over those, so options win. SOAP-settable fields go out in one update call. The
	 * default assignee, admin-page schemes and category follow as separate requests, and their
	 * errors are collected.
	 */
	@Override
	public String updateProject(String projectKeyOrId, RemoteProjectRest baseProjectRest, boolean isKey)
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		// get project as an REST object that wraps a SOAP object
		RemoteProjectRest remoteProjectRest = isKey ? this.getRemoteProjectByKeySoap(projectKeyOrId, true) :
			this.getRemoteProjectSoap(projectKeyOrId, true);
		RemoteProject remoteProject = remoteProjectRest.getRemoteProjectSoap();

		// A non-null base copies lead, description, url and the three SOAP schemes;
		// createProject64 uses this to apply its settings after page-based creation.
		if (baseProjectRest != null)
		{
			remoteProject.setLead(baseProjectRest.getLead());
			remoteProject.setDescription(baseProjectRest.getDescription());
			remoteProject.setProjectUrl(baseProjectRest.getProjectUrl());
			remoteProjectRest.setScheme(baseProjectRest.getIssueSecurityScheme(), "IssueSecurityScheme");
			remoteProjectRest.setScheme(baseProjectRest.getNotificationScheme(),
				"NotificationScheme");
			remoteProjectRest.setScheme(baseProjectRest.getPermissionScheme(),
				"PermissionScheme");
		}

		// An empty name keeps the current one, so a name can't be cleared here.
		String name = client.getString("name");
		if (!"".equals(name))
		{
			remoteProject.setName(name);
		}
		// The lead option goes through the user lookup and is checked with getRemoteUser before
		// being set; an empty result keeps the current lead.
		String lead = client.getUserHelper().getUserIdRespectingLookup(client.getString("lead"));
		if (!"".equals(lead))
		{
			client.getUserHelper().getRemoteUser(lead, true);
			remoteProject.setLead(lead);
		}
		// Checked with userSpecified rather than emptiness, so an explicitly given empty
		// description or url replaces the current one.
		if (client.getJsapResult().userSpecified("description"))
		{
			remoteProject.setDescription(CliUtils.convertNewLine(client.getString("description")));
		}
		if (client.getJsapResult().userSpecified("url"))
		{
			remoteProject.setProjectUrl(client.getString("url"));
		}
		// Required lookups here: a named scheme that doesn't exist throws before the project is
		// updated.
		if (client.getJsapResult().userSpecified("issueSecurityScheme"))
		{
			remoteProjectRest.setScheme(
				getScheme(client.getString("issueSecurityScheme"), "IssueSecurityScheme", true),
				"IssueSecurityScheme");
		}
		if (client.getJsapResult().userSpecified("notificationScheme"))
		{
			remoteProjectRest.setScheme(
				getScheme(client.getString("notificationScheme"), "NotificationScheme",
					true),
				"NotificationScheme");
		}
		if (client.getJsapResult().userSpecified("permissionScheme"))
		{
			remoteProjectRest.setScheme(
				getScheme(client.getString("permissionScheme"), "PermissionScheme",
					true),
				"PermissionScheme");
		}

		String workflowScheme = "";
		String issueTypeScheme = "";
		String fieldConfigurationScheme = "";
		String issueTypeScreenScheme = "";
		// Admin scheme ids are resolved before the SOAP update, so an unknown scheme name stops
		// the command before any change is made.
		if (client.getJsapResult().userSpecified("workflowScheme") ||
			client.getJsapResult().userSpecified("issueTypeScheme") ||
			client.getJsapResult().userSpecified("fieldConfigurationScheme") ||
			client.getJsapResult().userSpecified("issueTypeScreenScheme"))
		{
			client.doWebSudoLogin();
			if (client.getJsapResult().userSpecified("workflowScheme"))
			{
				workflowScheme = getWorkflowSchemeId(client.getString("workflowScheme"));
			}
			if (client.getJsapResult().userSpecified("issueTypeScheme"))
			{
				issueTypeScheme = getIssueTypeSchemeId(client.getString("issueTypeScheme"));
			}
			if (client.getJsapResult().userSpecified("fieldConfigurationScheme"))
			{
				fieldConfigurationScheme = getFieldConfigurationSchemeId(client.getString("fieldConfigurationScheme"));
			}
			if (client.getJsapResult().userSpecified("issueTypeScreenScheme"))
			{
				issueTypeScreenScheme = getIssueTypeScreenSchemeId(client.getString("issueTypeScreenScheme"));
			}
		}

		// without a given default assignee, keep the project's current assignee type
		String defaultAssignee = client.getString("defaultAssignee");
		// With no default assignee given, the current assignee type is read over REST so the later
		// assignee request keeps it rather than changing it.
		if (defaultAssignee.equals(""))
		{
			RemoteProjectRest projectForAssignee = client.getRestClient().getProject(projectKeyOrId);
			defaultAssignee = projectForAssignee.getAssigneeType();
		}

		// One SOAP call applies name, lead, description, url and the three SOAP schemes together.
		client.getSoapService().updateProject(client.getToken(), remoteProject);

		String successMessage = "Project " + projectKeyOrId + " updated.";
		StringBuilder exceptionMessage = new StringBuilder();

		// The category change goes through the admin session, so web sudo is done first when it is
		// requested.
		if (client.getJsapResult().userSpecified("category"))
		{
			client.doWebSudoLogin();
		}

		try
		{
			// Uses the lead as finally set on the project; a failure only warns and does not fail
			// the update.
			this.setDefaultAssigneeTypeAndLead(remoteProjectRest, defaultAssignee, remoteProject.getLead());
		}
		catch (Exception e)
		{
			client.getOut().println("Warning - error setting default assignee and lead.");
			if (client.getVerbose())
			{
				client.getOut().println(e.toString());
			}
		}

		// Each requested admin scheme is applied in its own try, so a failure in one doesn't skip
		// the rest; the error text uses toString, which includes the exception class.
		if (client.getJsapResult().userSpecified("workflowScheme"))
		{
			try
			{
				this.setWorkflowScheme(remoteProject, workflowScheme);
			}
			catch (Exception e)
			{
				exceptionMessage.append("\nThere was an error setting the workflow scheme: " + e.toString());
			}
		}
		if (client.getJsapResult().userSpecified("issueTypeScheme"))
		{
			try
			{
				this.setIssueTypeScheme(remoteProject, issueTypeScheme);
			}
			catch (Exception e)
			{
				exceptionMessage.append("\nThere was an error setting the issue type scheme: " + e.toString());
			}
		}
		if (client.getJsapResult().userSpecified("fieldConfigurationScheme"))
		{
			try
			{
				this.setFieldConfigurationScheme(remoteProject, fieldConfigurationScheme);
			}
			catch (Exception e)
			{
				exceptionMessage.append("\nThere was an error setting the field configuration scheme: " + e.toString());
			}
		}
		if (client.getJsapResult().userSpecified("issueTypeScreenScheme"))
		{
			try
			{
				this.setIssueTypeScreenScheme(remoteProject, issueTypeScreenScheme);
			}
			catch (Exception e)
			{
				exceptionMessage.append("\nThere was an error setting the issue type screen scheme: " + e.toString());
			}
		}
		if (client.getJsapResult().userSpecified("category"))
		{
			try
			{
				client.getProjectCategoryHelper().setProjectCategory(remoteProject.getId(), client.getJsapResult().getString("category"));
			}
			catch (Exception e)
			{
				exceptionMessage.append("\nThere was an error setting the project category: " + e.toString());
			}
		}
		
		// Thrown after the SOAP update has already been applied, which is why the message begins
		// with the success text.
		if (exceptionMessage.length() > 0)
		{
			throw new RemoteException(successMessage + " However, errors occurred setting one or more other attributes. " +
				exceptionMessage.toString());
		}
		
		return successMessage;
	}

	/**
	 * Creates the target project from the source project's settings, letting CLI options override
	 * each one. Versions, components, role actors and issues are then copied as requested, and all
	 * step outputs are joined into one report.
	 */
	@Override
	public String cloneProject(boolean cloneVersions, boolean cloneComponents, boolean cloneRoleActors,
	                           boolean cloneIssues)
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		String fromProject = client.getRequiredString("project");
		// The target key is upper-cased; the source is left as given and resolved by key, id or
		// name.
		String toProject = client.getRequiredString("toProject").toUpperCase();
		boolean replace = client.getJsapResult().userSpecified("replace");
		String projectName = client.getString("name");
		boolean continueOnError = client.getJsapResult().userSpecified("continue");
		// Read with schemes so issue security, notification and permission schemes can be copied.
		RemoteProjectRest baseProject = this.getRemoteProjectWithSchemes(fromProject);
		boolean isWorkflowSchemeSpecified = client.getJsapResult().userSpecified("workflowScheme");
		boolean isIssueTypeSchemeSpecified = client.getJsapResult().userSpecified("issueTypeScheme");
		boolean isFieldConfigurationSchemeSpecified = client.getJsapResult().userSpecified("fieldConfigurationScheme");
		boolean isIssueTypeScreenSchemeSpecified = client.getJsapResult().userSpecified("issueTypeScreenScheme");
		if (isWorkflowSchemeSpecified || isIssueTypeSchemeSpecified || isFieldConfigurationSchemeSpecified
				|| isIssueTypeScreenSchemeSpecified)
		{
			client.doWebSudoLogin();
		}

		// In the createProject call below, each attribute uses the CLI option when given and the
		// source project's value otherwise. The permission scheme comes from the source unless an
		// option is given or the source has none, in which case getScheme is used and returns null
		// for an empty lookup that isn't required. The template is "" and throwing is turned off
		// when continue is given.
		String error;

		// clone project attributes
		String result = this.createProject(toProject,
			baseProject,
			"".equals(projectName) ? toProject : projectName,
			client.getJsapResult().userSpecified("lead") ?
				client.getUserHelper().getUserIdRespectingLookup(client.getString("lead")) :
				baseProject.getLead(),
			client.getJsapResult().userSpecified("description") ? client.getString("description") :
				baseProject.getDescription(),
			client.getJsapResult().userSpecified("url") ? client.getString("url") : baseProject.getUrl(),
			client.getJsapResult().userSpecified("issueSecurityScheme") ?
				this.getScheme(client.getString("issueSecurityScheme"), "IssueSecurityScheme", true) :
				baseProject.getSoapProject().getIssueSecurityScheme(),
			client.getJsapResult().userSpecified("notificationScheme") ?
				this.getScheme(client.getString("notificationScheme"), "NotificationScheme", true) :
				baseProject.getSoapProject().getNotificationScheme(),
			(RemotePermissionScheme) (!client.getJsapResult().userSpecified("permissionScheme") &&
				baseProject.getSoapProject().getPermissionScheme() != null ?
				baseProject.getSoapProject().getPermissionScheme() :
				this.getScheme(client.getString("permissionScheme"), "PermissionScheme",
					client.getJsapResult().userSpecified("permissionScheme"))),
			client.getJsapResult().userSpecified("workflowScheme") ? getWorkflowSchemeId(client.getString("workflowScheme")) : "",
			client.getJsapResult().userSpecified("issueTypeScheme") ? getIssueTypeSchemeId(client.getString("issueTypeScheme")) : "",
			client.getJsapResult().userSpecified("fieldConfigurationScheme") ? getFieldConfigurationSchemeId(client.getString("fieldConfigurationScheme")) : "",
			client.getJsapResult().userSpecified("issueTypeScreenScheme") ? getIssueTypeScreenSchemeId(client.getString("issueTypeScreenScheme")) : "",
			client.getString("category"),
			"",
			!continueOnError);

		// hasFailed can only be true here when continue was given, because without it creation
		// errors are thrown rather than returned as text.
		boolean hasFailed = continueOnError && result.contains("errors occurred");

		StringBuilder output = new StringBuilder();
		output.append(result);

		// clone versions
		if (cloneVersions && (continueOnError || !hasFailed))
		{
			// Copies always read from the source project's resolved key, not the raw option value.
			error = client.getVersionHelper().copyVersions(baseProject.getKey(), toProject, replace);
			output.append('\n').append(error);
		}

		// clone components
		if (cloneComponents && (continueOnError || !hasFailed))
		{
			error = client.getComponentHelper().copyComponents(baseProject.getKey(), toProject, "", replace);
			output.append('\n').append(error);
		}

		// clone project role actors
		if (cloneRoleActors && (continueOnError || !hasFailed))
		{
			error = client.getProjectRoleHelper().copyProjectRoleActors(baseProject.getKey(), toProject);
			output.append('\n').append(error);
		}

		// clone issues
		if (cloneIssues && (continueOnError || !hasFailed))
		{
			// Example: source ABC with a JQL option "priority = High" gives "(project = 'ABC' and
			// type not in subTaskIssueTypes()) and (priority = High) order by key"; sub-tasks are
			// left out of the query.
			String jql = "project = '" + baseProject.getKey() + "' and type not in subTaskIssueTypes()";
			String queryWhere = client.getJqlParameter();
			if (!queryWhere.equals(""))
			{
				jql = "(" + jql + ") and (" + queryWhere + ")";
			}
			jql = jql + " order by key";
			client.getPseudoClient().setToken();
			error = client.getSoapCloneIssueHelper().cloneIssues(toProject, jql, false);
			output.append('\n').append(error);
			// Issue cloning reports failures in its output text, so the word "failed" marks the
			// whole clone as failed.
			hasFailed = hasFailed || error.contains("failed");
		}
		if (hasFailed)
		{
			// The exception carries the full output so the steps that did succeed are still
			// reported.
			throw new AbstractRemoteClient.RemoteRestException(output.toString());
		}
		else
		{
			output.append('\n').append("Successfully completed clone of project ").append(fromProject).append(
				" to project ").append(toProject).append(".");
		}
		return output.toString();
	}

	/**
	 * Deletes over SOAP by key; any failure propagates as one of the declared exceptions.
	 */
	@Override
	protected void deleteProject(RemoteProjectRest remoteProjectRest)
		throws RemotePermissionException, RemoteAuthenticationException, org.ellaria.common.soap.jira.RemoteException,
			RemoteException
	{
		client.getSoapService().deleteProject(client.getToken(), remoteProjectRest.getKey());
	}

	/**
	 * Writes the cached project list as CSV rows, filtered by key pattern and lead; a level above
	 * 1 adds scheme columns.
	 */
	@Override
	public String getProjectList(String lead, int limit, Pattern pattern, int level) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		// cached list of projects without schemes
		RemoteProject[] list = (RemoteProject[]) client.getSystemHelper().getCacheValue(SystemHelper.CacheKeys.PROJECT_NO_SCHEMES_LIST, null);
		int count = 0;
		StringBuilder sb = new StringBuilder();

		// The header row is left out when appending to an existing file, so it appears only once.
		if (!client.isExistingFileWithAppend())
		{
			sb.append("\"Key\",\"Id\",\"Name\",\"Description\",\"Lead\",\"Project URL\",\"JIRA URL\"");
			if (level > 1)
			{
				sb.append(",\"Issue Security Scheme\",\"Notification Scheme\",\"Permission Scheme\"");
			}
			sb.append('\n');
		}

		for (RemoteProject project: list)
		{
			// The key pattern must match the whole key (matches, not find), and a non-empty lead
			// must equal the project's lead exactly.
			if ((pattern == null || pattern.matcher(project.getKey()).matches()) &&
					("".equals(lead) || project.getLead().equals(lead)))
			{
				sb.append("\"");
				sb.append(project.getKey());
				sb.append("\",\"");
				sb.append(project.getId());
				sb.append("\",");
				sb.append(CliUtils.doubleQuoteString(project.getName()));
				sb.append(",");
				sb.append(CliUtils.doubleQuoteString(project.getDescription()));
				sb.append(",");
				sb.append(CliUtils.doubleQuoteString(project.getLead()));
				sb.append(",");
				sb.append(CliUtils.doubleQuoteString(project.getProjectUrl()));
				sb.append(",");
				sb.append(CliUtils.doubleQuoteString(project.getUrl()));
				if (level > 1)
				{
					// Scheme columns need a per-project SOAP read with schemes, so level 2 costs
					// one extra call for each matching project.
					project = client.getSoapService().getProjectWithSchemesById(client.getToken(), Long.parseLong(project.getId()));
					sb.append(",");
					sb.append(CliUtils.doubleQuoteString(project.getIssueSecurityScheme() == null ? "" : project.getIssueSecurityScheme().getName()));
					sb.append(",");
					sb.append(CliUtils.doubleQuoteString(project.getNotificationScheme() == null ? "" : project.getNotificationScheme().getName()));
					sb.append(",");
					sb.append(CliUtils.doubleQuoteString(project.getPermissionScheme() == null ? "" : project.getPermissionScheme().getName()));
				}
				sb.append('\n');
				count++;
			}
		}
		String result = count + " projects in list";
		// standardFinish is given count > 0 and the CSV text, so with no matching projects it
		// learns the list is empty.
		return client.standardFinish(result, count > 0, sb.toString(), client.getString("encoding"), client.getJsapResult().userSpecified("append"));
	}
	
	/**
	 * Runs every action line of the file once for each matching project, with the project's key
	 * and id put in the replace map so the lines can refer to them. Successes and failures are
	 * counted over all projects. The run throws a ClientException when any action failed.
	 */
	@Override
	public String runFromProjectList(String lead, int limit, Pattern pattern) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		String list = "";
		String fileName = client.getString("file");
		boolean isFile = !fileName.equals("");
		if (isFile)
		{
			list = client.getFileAsString(fileName, client.getString("encoding"));
		}
		// With no file, list is "" and splitting gives a single empty line.
		String[] lines = list.split("\n");
		boolean isQuiet = client.getJsapResult().userSpecified("quiet");
		boolean isSimulation = client.getJsapResult().userSpecified("simulate");
		boolean continueOnError = client.getJsapResult().userSpecified("continue");

		int successCount = 0;
		int failCount = 0;

		RemoteProject[] projects = (RemoteProject[]) client.getSystemHelper().getCacheValue(SystemHelper.CacheKeys.PROJECT_NO_SCHEMES_LIST, null);
		for (RemoteProject project: projects)
		{
			// The failure check is per project: after a failure the remaining projects are skipped
			// unless continue is given, but all lines of the current project still run.
			if ((pattern == null || pattern.matcher(project.getKey()).matches()) &&
					("".equals(lead) || project.getLead().equals(lead)) && (failCount == 0 || continueOnError))
			{
				client.getReplaceMap().put("project", project.getKey());
				client.getReplaceMap().put("projectId", project.getId());
				for (String line : lines)
				{
					line = line.trim();
					// Substitution runs before the action check and again after
					// updateLineWithCommon, so values introduced by the common update are
					// substituted too.
					line = client.findReplace(line);
					if (client.isActionLine(line, isQuiet, !isFile))
					{
						line = client.updateLineWithCommon(line);
						if (client.doSingleRunLine(client.findReplace(line), isQuiet, isSimulation))
						{
							successCount++;
						}
						else
						{
							failCount++;
						}
					}
				}
			}
		}
		// Examples: 3 successes and 0 failures give "Run completed successfully. 3 actions were
		// successful "; 1 failure and 4 successes give "1 actions failed, 4 actions were
		// successful "; 2 failures and no success give "2 actions failed ".
		String result = successCount == 0 && failCount != 0 ? "" : successCount + " actions were successful ";
		if (failCount > 0)
		{
			throw new CliClient.ClientException(failCount + " actions failed" + (successCount > 0 ? ", " : " ") + result);
		}
		return (isQuiet ? "" : "\n") + "Run completed successfully. " + result;
	}
	
	/**
	 * Finds a workflow scheme id by name or id on the admin workflow scheme page. It cuts the page
	 * down to the row that holds the lookup and reads name and id pairs from it with a regex. An
	 * empty lookup returns "", and no match throws.
	 */
	@Override
	public String getWorkflowSchemeId(String lookup)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		String schemeId = "";
		if (!"".equals(lookup))
		{
			// Jira admin workflow scheme screen
			String request = "/secure/admin/ViewWorkflowSchemes.jspa";

			client.getPseudoClient().restRequest(AbstractRestClient.RequestType.GET,
				AbstractRestClient.RequestContentType.XML, request, "",null);

			// match scheme name and the schemeId parameter that follows it
			String pattern = "<strong>([^<]*)</strong>.*schemeId=(\\d+)\"";
			String pageData = client.getPseudoClient().getResponseData();

			// The name in a strong tag locates the row directly; the row is then cut at the next
			// "</tr>".
			int text = pageData.indexOf("<strong>" + lookup + "</strong>");
			int end = 0;

			// name not found, look for the row marked with the lookup value
			if (text < 0)
			{
				// Fallback for a lookup that isn't a shown name: the marker "cp_" plus the lookup
				// locates the row, and the text from the last "<tr>" before it up to the marker is
				// kept.
				text = pageData.indexOf("cp_" + lookup + "\"");
				if (text >= 0)
				{
					pageData = pageData.substring(0, text);
					text = pageData.lastIndexOf("<tr>");
					if (text >= 0)
					{
						pageData = pageData.substring(text);
					}
					else
					{
						pageData = "";
					}
				}
				else
				{
					pageData = "";
				}
			}
			else
			{
				// take out what we know will not produce a match
				pageData = pageData.substring(text);
				end = pageData.indexOf("</tr>");
				if (end >= 0)
				{
					pageData = pageData.substring(0, end);
				}
				else
				{
					pageData = "";
				}
			}
			// With DOTALL and a greedy ".*", each match spans the chunk and takes the last
			// schemeId parameter before a quote, paired with the first strong name.
			Pattern valPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher matcher = valPattern.matcher(pageData);
			boolean found = false;
			// Stops at the first pair whose id equals the lookup or whose name equals it ignoring
			// case.
			while (matcher.find() && !found)
			{
				schemeId = matcher.group(2);
				String name = matcher.group(1).trim();
				found = schemeId.equals(lookup) || name.equalsIgnoreCase(lookup);

				if (client.getVerbose())
				{
					client.getOut().println("workflow scheme found: " + found + ", with id: " + schemeId +
						", name: " + name);
				}
			}
			if (!found)
			{
				throw new RemoteException("'" + lookup + "' not found as a workflow scheme.");
			}
		}
		return schemeId;
	}
	
	/**
	 * Resolves an issue type scheme by name or id from its admin page. An empty lookup returns
	 * "10000" without any request.
	 */
	@Override
	public String getIssueTypeSchemeId(String lookup)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		String schemeId = "10000";
		if (!"".equals(lookup))
		{
			// Jira admin issue type scheme screen
			String request = "/secure/admin/ManageIssueTypeSchemes!default.jspa";

			client.getPseudoClient().restRequest(AbstractRestClient.RequestType.GET,
				AbstractRestClient.RequestContentType.XML, request, "",null);

			String pageData = client.getPseudoClient().getResponseData();
			schemeId = getIssueTypeSchemeId(lookup, pageData);
			if (schemeId == null)
			{
				// A digits-only lookup that isn't on the page is returned as is, e.g. "10200"
				// stays "10200"; a non-numeric one throws.
				if (lookup.matches("\\d+"))
				{
					// accept a numeric id as is and let Jira report it if it is wrong
					schemeId = lookup;
				}
				else
				{
					throw new RemoteException("'" + lookup + "' not found as a issue type scheme.");
				}
			}
		}
		return schemeId;
	}
	
	/**
	 * Scans the issue type scheme table row by row for a row whose id equals the lookup or whose
	 * name matches it ignoring case. It returns that id, or null when the table or a matching row
	 * is missing.
	 */
	@Override
	public String getIssueTypeSchemeId(String lookup, String pageData)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		String schemeId = null;
		boolean found = false;
		// to reduce the matching area, grab the table body
		String bodyPattern = "(?s)<table id=\"issuetypeschemes\"(.*)</table>";
		Pattern valPattern = Pattern.compile(bodyPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = valPattern.matcher(pageData);
		if (matcher.find())
		{
			String tableBody = matcher.group(1);
			
			if (client.getVerbose())
			{
				client.getOut().println("table size: " + tableBody.length());
				int findTableIndex = pageData.indexOf("<table id=\"issuetypeschemes\"");
				client.getOut().println("find table: " + findTableIndex);
				if (client.getDebug())
				{
					client.getOut().println("tableBody: \n" + tableBody);
				}
			}
			// list what we want to use as a pattern in order of preference
			List<String> patternList = new ArrayList<>();
			// Only one pattern is listed; group 1 is the row id and group 2 the text of the name
			// field.
			patternList.add("(?s)<tr[^>]*id=\"(\\d+)\".*data-scheme-field=\"name\">([^<]*)<");

			// loop on pattern list for alternatives
			for (String pattern : patternList)
			{
				// grab new row, look for id and name.
				int startIndex = 0;
				// Rows are the chunks between successive "</tr" positions, scanned until a match
				// is found or no "</tr" remains.
				int endIndex = tableBody.indexOf("</tr", startIndex);
				while (!found && endIndex > 0)
				{
					if (client.getVerbose())
					{
						client.getOut().println("startIndex: " + startIndex + ", endIndex: " + endIndex +
							", regex: " + pattern);
					}
					
					valPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					matcher = valPattern.matcher(tableBody.substring(startIndex, endIndex));
					while (matcher.find() && !found)
					{
						// This pattern doesn't contain "Configure", so group 1 is taken as the id
						// and group 2 as the name.
						schemeId = matcher.group(pattern.contains("Configure") ? 2 : 1);
						String name = matcher.group(pattern.contains("Configure") ? 1 : 2).trim();
						found = schemeId.equals(lookup) || name.equalsIgnoreCase(lookup);

						if (client.getVerbose())
						{
							client.getOut().println("issue type scheme found: " + found + ", with id: " + schemeId +
								", name: " + name);
						}
					}
					startIndex = endIndex + 1;
					endIndex = tableBody.indexOf("</tr", startIndex);
				}
				if (found)
				{
					break;
				}
				// Reset so a failed pattern returns null instead of the last id it examined.
				schemeId = null;
			}
		}
		else
		{
			if (client.getVerbose())
			{
				client.getOut().println("Issue scheme table body not found.");
			}
		}
		return schemeId;
	}

	/**
	 * Resolves a field configuration scheme by walking each configure link on the admin page. Each
	 * cell is cut at its "</td>" and the link's id and text are matched. An empty lookup returns
	 * "", and no match throws.
	 */
	@Override
	public String getFieldConfigurationSchemeId(String lookup)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		String schemeId = "";
		if (!"".equals(lookup))
		{
			// Jira admin field configuration scheme screen
			String request = "/secure/admin/ViewFieldLayoutSchemes.jspa";

			client.getPseudoClient().restRequest(AbstractRestClient.RequestType.GET,
				AbstractRestClient.RequestContentType.XML, request, "",null);

			String pageData = client.getPseudoClient().getResponseData();

			boolean found = false;
			String searchText = "ConfigureFieldLayoutScheme!default.jspa";

			// match the id in the configure link and the link text as name
			String regex = searchText + "\\S*id=(\\d+).*>(.*)<.*</a>";
			
			Pattern valPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			// When the link text never occurs, endIndex is -1, the loop is skipped and the lookup
			// is reported as not found.
			int endIndex = pageData.indexOf(searchText);
			// grab new row, look for id and name.
			int startIndex = endIndex;
			while (!found && endIndex >= 0)
			{
				String row = pageData.substring(startIndex);
				endIndex = row.indexOf("</td>");
				if (endIndex <= 0)
				{
					break;
				}
				row = row.substring(0, endIndex);

				if (client.getDebug())
				{
					client.getOut().println("startIndex: " + startIndex + ", endIndex: " + endIndex + ", chunk: " + row);
				}
				Matcher matcher = valPattern.matcher(row);
				if (matcher.find())
				{
					schemeId = matcher.group(1);
					String name = matcher.group(2).trim();
					found = schemeId.equals(lookup) || name.equalsIgnoreCase(lookup);

					if (client.getVerbose())
					{
						client.getOut().println("field configuration scheme found: " + found + ", with id: " + schemeId +
							", name: " + name);
					}
				}
					
				// Moves past the current cell and on to the next link; when none is left, endIndex
				// becomes -1 and the loop ends.
				startIndex += endIndex;
				endIndex = pageData.substring(startIndex).indexOf(searchText);
				if (endIndex > 0)
				{
					startIndex += endIndex;
				}
			}
			if (!found)
			{
				throw new RemoteException("'" + lookup + "' not found as a field configuration scheme.");
			}
		}
		return schemeId;
	}
	
	/**
	 * Resolves an issue type screen scheme by name or id from its admin page. An empty lookup
	 * returns "1" without any request, and a digits-only lookup that isn't on the page is returned
	 * as is.
	 */
	@Override
	public String getIssueTypeScreenSchemeId(String lookup)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		String schemeId = "1";
		if (!"".equals(lookup))
		{
			// Jira admin issue type screen scheme screen
			String request = "/secure/admin/ViewIssueTypeScreenSchemes.jspa";

			client.getPseudoClient().restRequest(AbstractRestClient.RequestType.GET,
				AbstractRestClient.RequestContentType.XML, request, "",null);

			String pageData = client.getPseudoClient().getResponseData();
			schemeId = getIssueTypeScreenSchemeId(lookup, pageData);
			if (schemeId == null)
			{
				if (lookup.matches("\\d+"))
				{
					// accept a numeric id as is and let Jira report it if it is wrong
					schemeId = lookup;
				}
				else
				{
					throw new RemoteException("'" + lookup + "' not found as a issue type screen scheme.");
				}
			}
		}
		return schemeId;
	}

	/**
	 * Same row-by-row scan as the issue type scheme lookup, applied to the screen scheme table.
	 * Each row's id is taken from its configure link, and the method returns null when nothing
	 * matches.
	 */
	@Override
	public String getIssueTypeScreenSchemeId(String lookup, String pageData)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		String schemeId = null;
		boolean found = false;
		String bodyPattern = "(?s)<table id=\"issue-type-screen-schemes-table\"(.*)</table>";
		Pattern valPattern = Pattern.compile(bodyPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = valPattern.matcher(pageData);
		if (matcher.find())
		{
			String tableBody = matcher.group(1);
			
			if (client.getVerbose())
			{
				client.getOut().println("table size: " + tableBody.length());
				int findTableIndex = pageData.indexOf("<table id=\"issue-type-screen-schemes-table\"");
				client.getOut().println("find table: " + findTableIndex);
				if (client.getDebug())
				{
					client.getOut().println("tableBody: \n" + tableBody);
				}
			}
			List<String> patternList = new ArrayList<>();
			// The regex is compiled case-insensitively, so the link matches whatever its letter
			// case on the page; group 1 is the id and group 2 the name.
			patternList.add("(?s)href=\"ConFigureIssueTypeScreenScheme\\.jspa\\?id=(\\d+)\".*data-scheme-field=\"name\">([^<]*)<");

			for (String pattern : patternList)
			{
				// grab new row, look for id and name.
				int startIndex = 0;
				int endIndex = tableBody.indexOf("</tr", startIndex);
				while (!found && endIndex > 0)
				{
					if (client.getVerbose())
					{
						client.getOut().println("startIndex: " + startIndex + ", endIndex: " + endIndex +
							", regex: " + pattern);
					}
					
					valPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					matcher = valPattern.matcher(tableBody.substring(startIndex, endIndex));
					while (matcher.find() && !found)
					{
						// contains("Configure") is case-sensitive and false for this pattern, so
						// group 1 is read as the id and group 2 as the name.
						schemeId = matcher.group(pattern.contains("Configure") ? 2 : 1);
						String name = matcher.group(pattern.contains("Configure") ? 1 : 2).trim();
						found = schemeId.equals(lookup) || name.equalsIgnoreCase(lookup);

						if (client.getVerbose())
						{
							client.getOut().println("issue type screen scheme found: " + found + ", with id: " + schemeId +
								", name: " + name);
						}
					}
					startIndex = endIndex + 1;
					endIndex = tableBody.indexOf("</tr", startIndex);
				}
				if (found)
				{
					break;
				}
				schemeId = null;
			}
		}
		else
		{
			if (client.getVerbose())
			{
				client.getOut().println("Issue type screen scheme table body not found.");
			}
		}
		return schemeId;
	}
	
	/**
	 * Associates a workflow scheme with a project by sending a GET request to the admin action;
	 * callers do web sudo first.
	 */
	public void setWorkflowScheme(RemoteProject project, String workflowScheme)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		// jira admin workflow scheme request
		String request = "/secure/project/SelectProjectWorkflowSchemeStep2.jspa";

		Map<String,String> parameters = new HashMap<>();
		parameters.put("projectId", project.getId());
		parameters.put("schemeId", workflowScheme);
		parameters.put("Associate", "Associate");

		client.getPseudoClient().restRequest(AbstractRestClient.RequestType.GET,
			AbstractRestClient.RequestContentType.XML, request, parameters,null);
	}
	
	/**
	 * Sends only project and scheme ids, without the Associate parameter used by the other scheme
	 * requests.
	 */
	public void setIssueTypeScheme(RemoteProject project, String schemeId)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		// jira admin issue type scheme request
		String request = "/secure/admin/SelectIssueTypeSchemeForProject.jspa";

		Map<String,String> parameters = new HashMap<>();
		parameters.put("projectId", project.getId());
		parameters.put("schemeId", schemeId);

		client.getPseudoClient().restRequest(AbstractRestClient.RequestType.GET,
			AbstractRestClient.RequestContentType.XML, request, parameters,null);
	
	}
	
	/**
	 * Same request shape as the workflow scheme one, aimed at the field configuration scheme
	 * action.
	 */
	public void setFieldConfigurationScheme(RemoteProject project, String schemeId)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		// jira admin field configuration scheme request
		String request = "/secure/admin/SelectFieldLayoutScheme.jspa";

		Map<String,String> parameters = new HashMap<>();
		parameters.put("projectId", project.getId());
		parameters.put("schemeId", schemeId);
		parameters.put("Associate", "Associate");

		client.getPseudoClient().restRequest(AbstractRestClient.RequestType.GET,
			AbstractRestClient.RequestContentType.XML, request, parameters,null);
	}
	
	/**
	 * Same request shape again, for the issue type screen scheme action under the project path.
	 */
	public void setIssueTypeScreenScheme(RemoteProject project, String schemeId)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		// jira admin issue type screen scheme request
		String request = "/secure/project/SelectIssueTypeScreenScheme.jspa";

		Map<String,String> parameters = new HashMap<>();
		parameters.put("projectId", project.getId());
		parameters.put("schemeId", schemeId);
		parameters.put("Associate", "Associate");

		client.getPseudoClient().restRequest(AbstractRestClient.RequestType.GET,
			AbstractRestClient.RequestContentType.XML, request, parameters,null);
	}

	/**
	 * Maps PROJECT_LEAD to "2" and an empty value or UNASSIGNED to "3", ignoring case; anything
	 * else, e.g. "lead", is rejected before any request. The assignee is sent as the lead
	 * parameter.
	 */
	public void setDefaultAssigneeType(RemoteProject project, String defaultAssignee, String assignee)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException
	{
		String type = "";
		if ("PROJECT_LEAD".equalsIgnoreCase(defaultAssignee))
		{
			type = "2";
		}
		else if ("".equals(defaultAssignee) || "UNASSIGNED".equalsIgnoreCase(defaultAssignee))
		{
			type = "3";
		}
		if (!"2".equals(type) && !"3".equals(type))
		{
			throw new CliClient.ClientException("Invalid default assignee type specified: " + defaultAssignee +
				". PROJECT_LEAD and UNASSIGNED are valid values.");
		}
		
		String request = "/secure/project/EditProjectLeadAndDefaultAssignee.jspa";
		
		Map<String,String> parameters = new HashMap<>();
		parameters.put("lead", assignee);
		parameters.put("assigneeType", type);
		parameters.put("pid", project.getId());

		// Unlike the scheme requests, this one is sent URL-encoded.
		client.getPseudoClient().restRequest(AbstractRestClient.RequestType.GET,
			AbstractRestClient.RequestContentType.URL_ENCODED, request, parameters,null);
	}

	/**
	 * Finds a scheme by name or id in the SOAP list for the named container, compared ignoring
	 * case. An empty lookup returns null, and a required lookup that finds nothing throws.
	 */
	@Override
	public RemoteScheme getScheme(String lookup, String container, boolean isRequired) throws RemoteException, CliClient.ClientException
	{
		RemoteScheme scheme = null;
		RemoteScheme[] list = null;
		if (!"".equals(lookup))
		{
			// get scheme list
			if (client.getDebug())
			{
				client.getOut().println("Get " + container + " scheme: " + lookup + ". Time: " + System.currentTimeMillis());
			}
			if ("IssueSecurityScheme".equalsIgnoreCase(container))
			{
				list = client.getSoapService().getSecuritySchemes(client.getToken());
			}
			else if ("NotificationScheme".equalsIgnoreCase(container))
			{
				list = client.getSoapService().getNotificationSchemes(client.getToken());
			}
			else if ("PermissionScheme".equalsIgnoreCase(container))
			{
				list = client.getSoapService().getPermissionSchemes(client.getToken());
			}
			if (client.getDebug())
			{
				client.getOut().println("Retrieved " + container + " scheme: " + lookup + ". Time: " + System.currentTimeMillis());
			}

			int index = JiraUtils.findEntityIndex(lookup, list);
			if (index >= 0)
			{
				scheme = list[index];
			}
		}
		if (isRequired && scheme == null)
		{
			throw new RemoteException(container + "scheme '" + lookup + "' not found");
		}
		return scheme;
	}

	/**
	 * Resolves an id, key or name to the project key.
	 */
	@Override
	public String getProjectKey(String value) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		return getRemoteProject(value).getKey();
	}

	@Override
	public RemoteProjectRest getRemoteProject(String project) throws RemoteException, CliClient.ClientException,
		AbstractRemoteClient.RemoteRestException
	{
		return getRemoteProject(project, false);
	}
	
	/**
	 * Returns the project re-read with its schemes filled in.
	 */
	@Override
	public RemoteProjectRest getRemoteProjectWithSchemes(String project) throws RemoteException,
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		return getRemoteProjectSoap(project, true);
	}

	/**
	 * Looks up by key only, upper-casing it first, e.g. "demo" is sent as DEMO.
	 */
	public RemoteProjectRest getRemoteProjectByKeySoap(String projectKey, boolean expand)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemotePermissionException,
		RemoteAuthenticationException, org.ellaria.common.soap.jira.RemoteException, RemoteException
	{
		return new RemoteProjectRest(client.getSoapService().getProjectByKey(client.getToken(), projectKey.toUpperCase()));
	}

	/**
	 * Resolves a project in order: key over SOAP, then id over SOAP for numeric input, then the
	 * cached project list by key and by name. With expand it then re-reads the project with
	 * schemes by id.
	 */
	@Override
	public RemoteProjectRest getRemoteProjectSoap(String projectIdOrKey, boolean expand) throws RemoteException,
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		RemoteProject project = null;
		// see if project id or key
		try
		{
			// Lookup failures are expected here when the value is an id or a name, so they are
			// only reported in verbose mode.
			project = client.getSoapService().getProjectByKey(client.getToken(), projectIdOrKey.toUpperCase());
		}
		catch (RemoteException e)
		{
			if (client.getVerbose())
			{
				client.getOut().println("Temporarily ignore exception to try to find project in another way: " + e.toString());
			}
			// allow to flow through
		}
		
		// should be project id if not null
		if (project == null && CliUtils.isNumeric(projectIdOrKey))
		{
			try
			{
				project = client.getSoapService().getProjectById(client.getToken(), CliUtils.getLong(projectIdOrKey, 0L));
			}
			catch (Exception e)
			{
				// do nothing
			}
		}
		
		// fall back to the cached project list
		if (project == null)
		{
			// Recorded before the read: a list that was already cached may be out of date, while
			// one loaded now is current.
			boolean isRetry = client.getSystemHelper().isThereACacheValue(SystemHelper.CacheKeys.PROJECT_NO_SCHEMES_LIST, null);
			RemoteProject[] projects = (RemoteProject[]) client.getSystemHelper().getCacheValue(SystemHelper.CacheKeys.PROJECT_NO_SCHEMES_LIST, null);
			
			// try key first
			int index = 0;
			// Key comparison against the cached list ignores case.
			while (index < projects.length && !projects[index].getKey().equalsIgnoreCase(projectIdOrKey))
			{
				index++;
			}
			
			if (index >= projects.length)
			{
				// try name next
				index = JiraUtils.findEntityIndex(projectIdOrKey, (AbstractNamedRemoteEntity[]) (Object) projects);
				if (index < 0)
				{
					// A miss in an old cached list clears it and runs the lookup again; a miss in
					// a freshly loaded list throws.
					if (isRetry)
					{
						client.getSystemHelper().clearCacheValue(SystemHelper.CacheKeys.PROJECT_NO_SCHEMES_LIST, null);
						// recursive call
						return getRemoteProject(projectIdOrKey, expand);
					}
					else
					{
						throw new CliClient.ClientException("Project '" + projectIdOrKey + "' is not valid.");
					}
				}
			}
			project = projects[index];
		}
		if (expand)
		{
			// The cached list has no schemes, so expand needs a fresh read by id.
			project = client.getSoapService().getProjectWithSchemesById(client.getToken(), Long.parseLong(project.getId()));
		}
		
		// For inheritance and simplification, wrap the project returned from the SOAP call.
		RemoteProjectRest remoteProject = new RemoteProjectRest(project);
		
		return remoteProject;
	}

	/**
	 * Lists the project's security levels as CSV. The project's issue security scheme is read
	 * first, and a project without one gets a short message instead of a list.
	 */
	@Override
	public String getSecurityLevelList(String project, Pattern pattern, int level) throws RemoteException,
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		// get given project first
		RemoteProjectRest remoteProject = this.getRemoteProjectWithSchemes(project);
		// get its scheme

		RemoteScheme security = remoteProject.getSoapProject().getIssueSecurityScheme();

		if (security != null)
		{
			List<RemoteSecurityLevel> securityLevels = this.getSecurityLevelListSoap(remoteProject.getKey(), pattern);
			
			StringBuilder builder = new StringBuilder();
			if (!client.isExistingFileWithAppend())
			{
				// At a level above 1, a project column is added ahead of the columns from
				// RemoteIssueSecurityLevel.
				if (level > 1)
				{
					builder.append("\"Project\",");
				}
				RemoteIssueSecurityLevel.appendCsvHeader(builder);
				builder.append('\n');
			}

			for (RemoteSecurityLevel securityLevel : securityLevels)
			{
				if (level > 1)
				{
					CliUtils.appendDoubleQuoteStringWithComma(builder, remoteProject.getKey());
				}
				CliUtils.appendDoubleQuoteStringWithComma(builder, securityLevel.getId());
				CliUtils.appendDoubleQuoteStringWithComma(builder, securityLevel.getName());
				CliUtils.appendDoubleQuoteString(builder, securityLevel.getDescription());
				builder.append('\n');
			}
			String result = securityLevels.size() + " security levels for project " + project +
				" using issue security scheme '" + security.getName() + "'.";
			return client.standardFinish(result, securityLevels.size() > 0, builder.toString(), client.getString("encoding"),
				client.getJsapResult().userSpecified("append"));
		}
		return "Project " + project + " is not configured for issue security.";
	}

	/**
	 * Fetches the project's security levels, keeps those whose whole name matches the pattern, and
	 * sorts them by name.
	 */
	protected List<RemoteSecurityLevel> getSecurityLevelListSoap(String project, Pattern pattern)
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		List<RemoteSecurityLevel> securities = new ArrayList<>();
		RemoteSecurityLevel[] securityLevels = client.getSoapService().getSecurityLevels(client.getToken(), project);
		for (RemoteSecurityLevel securityLevel : securityLevels)
		{
			if (pattern == null || pattern.matcher(securityLevel.getName()).matches())
			{
				securities.add(securityLevel);
			}
		}
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(securities, new Comparator<RemoteSecurityLevel>()
		{
			@Override
			public int compare(RemoteSecurityLevel one, RemoteSecurityLevel two)
			{
				return one.getName().compareTo(two.getName());
			}
		});
		return securities;
	}

	/**
	 * Turns a security level name or id into an id. An empty lookup gives "-1", and a numeric
	 * lookup is used as is when the levels can't be read. A lookup that matches no level throws
	 * with the number of available levels.
	 */
	@Override
	protected String getSecurityLevelId(String lookup, String project)
		throws RemotePermissionException, org.ellaria.common.soap.jira.RemoteException, RemoteException,
			CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		String result = lookup;
		if ("".equals(lookup))
		{
			result = "-1";
		}
		else
		{
			// if the levels can't be read, a numeric lookup is used as the id
			RemoteSecurityLevel[] levels = null;
			try
			{
				levels = client.getSoapService().getSecurityLevels(client.getToken(), project.toUpperCase());
			}
			catch (Exception e)
			{
				String error = "Name lookup failed for security level. Provide security level using an id. " + e.toString();
				try
				{
					// The parse only decides whether the lookup can stand as an id; a non-numeric
					// lookup turns the read failure into an exception.
					Long.parseLong(result);
					if (client.getVerbose())
					{
						client.getOut().println(error);
					}
				}
				catch (NumberFormatException nfe)
				{
					throw new RemoteException(error);
				}
			}

			if (levels != null)
			{
				// Name or id match against the levels the user can see.
				int index = JiraUtils.findEntityIndex(lookup, (AbstractNamedRemoteEntity[]) (Object) levels);
				if (index < 0)
				{
					String scheme = "";
					if (levels.length > 0)
					{
						// write out those that are valid
						if (client.getVerbose())
						{
							client.getOut().println("The following security levels are available: ");

							for (RemoteSecurityLevel level: levels)
							{
								client.getOut().println("name: " + level.getName() + ", id: " + level.getId());
							}
						}
					}
					else
					{
						// Zero visible levels means either no issue security scheme, which throws,
						// or a missing permission, which prints a note and names the scheme in the
						// error.
						RemoteProjectRest remoteProject = getRemoteProjectWithSchemes(project);
						RemoteScheme scheme1 = remoteProject.getIssueSecurityScheme();
						if (scheme1 == null)
						{
							throw new RemoteException("Project " + project + " is not configured for issue security.");
						}
						client.getOut().println("User must have 'Set Issue Security' permission to use issue security. See your administrator.");
						scheme = " using security scheme '" + scheme1.getName() + "'";
					}
					throw new RemoteException("Security level '" + lookup + "' not found. " +
						levels.length + " security levels are available for project " + project +
						scheme + ".");
				}
				result = levels[index].getId();
			}
		}
		return result;
	}

	@Override
	public String getIssueTypeList() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		String project = client.getString("project").toUpperCase();
		boolean allProjects = (project.equals("") || project.equalsIgnoreCase("@all"));
		List<RemoteIssueTypeRest> issueTypes = client.getRestClient().getIssueTypeList(project);
		StringBuilder sb = new StringBuilder();

		if (!client.isExistingFileWithAppend())
		{
			if (!allProjects)
			{
				sb.append("\"Project\",");
			}
			sb.append("\"Id\",\"Subtask\",\"Name\",\"Description\",\"Icon\"");
			sb.append('\n');
		}

		for (RemoteIssueTypeRest type: issueTypes)
		{
			if (!allProjects)
			{
				CliUtils.appendDoubleQuoteStringWithComma(sb, project);
			}
			CliUtils.appendDoubleQuoteStringWithComma(sb, type.getId());
			CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(type.isSubtask()));
			CliUtils.appendDoubleQuoteStringWithComma(sb, type.getName());
			CliUtils.appendDoubleQuoteStringWithComma(sb, type.getDescription());
			CliUtils.appendDoubleQuoteString(sb, type.getIconUrl());
			sb.append('\n');
		} 
		String result = issueTypes.size() + " issue types" + (allProjects? "" : (" for project: " + project));
		return client.standardFinish(result, issueTypes.size() > 0, sb.toString(), client.getString("encoding"), client.getJsapResult().userSpecified("append"));
	}
	
	/**
	 * Lists the statuses of a project as CSV sorted by name. The project option may be a key, id
	 * or name and is resolved to the key first.
	 */
	@Override
	public String getStatusListForProject() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		String project = getProjectKey(client.getRequiredString("project"));
		StringBuilder sb = new StringBuilder();

		if (!client.isExistingFileWithAppend())
		{
			sb.append("\"Project\",\"Id\",\"Name\",\"Description\"");
			sb.append('\n');
		}
		int count = 0;
		List<RemoteStatusRest> statusList = client.getRestClient().getStatusListForProject(project);
		
		// Sorted with case-sensitive String.compareTo, as for security levels.
		Collections.sort(statusList, new Comparator<RemoteStatusRest>()
		{
			@Override
			public int compare(RemoteStatusRest one, RemoteStatusRest two)
			{
				return one.getName().compareTo(two.getName());
			}
		});
		
		for (RemoteStatusRest status: statusList)
		{
			sb.append('"');
			sb.append(project);
			sb.append("\",");
			sb.append('"');
			sb.append(status.getId());
			sb.append("\",");
			sb.append(CliUtils.doubleQuoteString(status.getName()));
			sb.append(",");
			sb.append(CliUtils.doubleQuoteString(status.getDescription()));
			sb.append('\n');
		} 
		count = statusList.size();
		String result = count + " issue types for project: " + project;
		return client.standardFinish(result, count > 0, sb.toString(), client.getString("encoding"), client.getJsapResult().userSpecified("append"));
	}

}
