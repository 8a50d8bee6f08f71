package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.NotDefinedException;
import org.ellaria.common.cli.CliClient.RemoteDisallowedException;
import org.ellaria.common.cli.CliClient.RemoteInternalServerErrorException;
import org.ellaria.common.cli.CliClient.RemoteInvalidRequestException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.CopyParameters;
import org.ellaria.jira.cli.objects.ProjectSchemes;
import org.ellaria.jira.cli.objects.RemoteIssueSecurityLevel;
import org.ellaria.jira.cli.objects.RemoteIssueSecurityScheme;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteNotificationScheme;
import org.ellaria.jira.cli.objects.RemotePermissionSchemeLegacy;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteProjectCategory;
import org.ellaria.jira.cli.objects.RemoteProjectTemplate;
import org.ellaria.jira.cli.objects.RemoteScheme;
import org.ellaria.jira.cli.objects.RemoteUser;

/**
 * The Project command class
 */

public class ProjectHelper extends Helper {

	// Default templates

    public final static String BASIC_SOFTWARE_PROJECT_TEMPLATE          = "com.pyxis.greenhopper.jira:basic-software-development-template";
    public final static String AGILITY_TEMPLATE                         = "com.pyxis.greenhopper.jira:simplified-project-template";
    public final static String PROJECT_MANAGEMENT_PROJECT_TEMPLATE      = "com.atlassian.jira-core-project-templates:jira-core-project-management";
    public final static String PROCESS_MANAGEMENT_PROJECT_TEMPLATE      = "com.atlassian.jira-core-project-templates:jira-core-process-management";
    public final static String TASK_MANAGEMENT_PROJECT_TEMPLATE         = "com.atlassian.jira-core-project-templates:jira-core-task-management";
    public final static String BASIC_SERVICE_DESK_PROJECT_TEMPLATE      = "com.atlassian.servicedesk:classic-service-desk-project";
    public final static String IT_SERVICE_DESK_PROJECT_TEMPLATE         = "com.atlassian.servicedesk:itil-service-desk-project";
    public final static String CUSTOMER_SERVICE_DESK_PROJECT_TEMPLATE   = "com.atlassian.servicedesk:customer-service-desk-project";

    /**
   	 * Cached project templates list
   	 */
    protected List<RemoteProjectTemplate> projectTemplateList;

	/**
	 * Constructor
	 * 
	 * @param client            Reference back to the invoking client
	 */
	public ProjectHelper(JiraClient client) {
		super(client);
	}

	/**
	 * Create 
	 * 
	 * @param key                       Project key (required)
	 * @param baseProject               Optional base project used for copying a subset of fields
	 * @param name                      Name to assign to the project (defaults to the key)
	 * @param lead                      Optional lead
	 * @param projectSchemes            Optional project schemes
	 * @param defaultAssignee           Optional Default assignee type
	 * @param description               Optional description
	 * @param url                       Optional project url
	 * @param remoteCategory            Optional project category
	 * @param template                  Optional project template
	 * @param type                      The type of the project to be created
	 * @param sharedWithProject         Optional base project with which the project is shared
	 * @param doContinue                True to ignore an already existing project, false to fail
	 * @return                          Status including key and id of project created
	 * @throws ClientException          Uniquely defined Jira CLI exception
	 * @throws RemoteRestException      Uniquely defined Jira CLI exception
	 */
	public String createProject (String key, RemoteProject baseProject, String name, RemoteUser lead, ProjectSchemes projectSchemes, String defaultAssignee, String description,
			String url, RemoteProjectCategory remoteCategory, String template, String type, RemoteProject sharedWithProject, boolean doContinue) throws ClientException, RemoteRestException {
		
        // If missing then name = key

        if ("".equals(name)) {
            // Only an empty name falls back to the key, and it does so before the key is
            // upper-cased. A key of "abc" with no name therefore creates a project named "abc"
            // with key "ABC". A null name is passed on unchanged.
            name = key;
        }
        // The upper-cased key is used for the existence check, the create request, the follow-up
        // update and the final re-read, so "abc" and "ABC" address the same project.
        key = key.toUpperCase();

        // Check if the project exists

        boolean needCategorySetFromParameter = false;
        String message = null;
        // This lookup swallows every error, so any failure to read the project, not only a missing
        // one, is treated as "does not exist" and creation goes ahead.
        RemoteProject remoteProject = getProjectInternal(key, false);
        if (remoteProject != null) {
        	// A non-null message from here on means "do not create". With doContinue the method
        	// returns this text plus " Ignore." and the replace map is filled from the existing
        	// project.
        	message = "A project with key " + key + " already exists.";
            if (!doContinue) {
                throw new ClientException (message);
            }
        	message += " Ignore.";
        }
        
        // Create the project

        if (message == null) {

            // A template value is first tried as a project identifier. If it resolves, the new
            // project is created shared with that project. If the lookup fails, the exception is
            // dropped and the value is later treated as a template key.
            if (sharedWithProject == null && StringUtils.isNotBlank(template)) {
            	try {
            		sharedWithProject = getRemoteProject (template);
                    baseProject = sharedWithProject;
                    
                    // For project create so that we don't get conflicts

                    baseProject.setName("");
                    baseProject.setDescription("");
                    baseProject.setProjectUrl("");
                    baseProject.setAssigneeType(null);
            	} catch (RemoteRestException | ClientException e) {}
            }

	        remoteProject = new RemoteProject (null, name, description);
	        remoteProject.setKey(key);
	        remoteProject.setLead(lead);
	        remoteProject.setProjectUrl(url);
	        remoteProject.setProjectCategory(remoteCategory);
	        remoteProject.setAssigneeType(defaultAssignee);
	        // A null type falls back to the base project's type. An empty string is not null and
	        // stays as given, so getDefaultTemplate then uses its any-type candidate list.
	        remoteProject.setProjectType(type == null && baseProject != null ? baseProject.getProjectType() : type);

	        if (sharedWithProject == null) {

	    		// An explicit template must exist and allow project creation or this throws.
	    		// Without one, the first available default for the type is used.
	    		RemoteProjectTemplate remoteTemplate = StringUtils.isNotBlank(template) ? getProjectTemplate (template) : getDefaultTemplate (type);
	    		remoteProject = createProject (remoteProject, remoteTemplate);
	        }

	        else {
	        
	            // The shared create request sends only key, name and lead, so the category has to
	            // be applied afterwards by updateProject.
	            needCategorySetFromParameter = true;
	        	remoteProject = createSharedProject (baseProject, key, name, lead);
	        }
        }

        // The replace map is filled on both paths, so with doContinue later run lines refer to the
        // already existing project.
        client.getReplaceMap().put("project", remoteProject.getKey());
        client.getReplaceMap().put("projectId", remoteProject.getIdString());
        client.getReplaceMap().put("projectUrl", remoteProject.getUrl());
        
        // Apply updates, then refresh the project

        if (message == null) {

        	// The project already exists at this point. A failure while applying updates does not
        	// undo the creation, and the thrown message still reports the new key and id.
        	try {
            	updateProject(key, baseProject, lead, true, needCategorySetFromParameter);
        	} catch (ClientException | RemoteRestException e) {

        		if (client.getVerbose()) {
        			e.printStackTrace(client.getOut());
        		}
        		client.getOut().println ("Errors occurred applying project updates: " + e.getMessage());
        		message = "Project " + CliUtils.quoteString(remoteProject.getName()) + " created with key " + remoteProject.getKey() + " and id " + remoteProject.getId() + ".";
        		throw new ClientException (message + " However, errors occurred updating the project using the parameters provided. See messages above. Use -v for more details.");
        	}

            // This re-reads the project so that the returned message reflects the state after the
            // updates.
            remoteProject = getRemoteProject(key);
            message = getProjectCreatedMessage(remoteProject);
        }

        return message;
	}

	/**
	 * Get default project template
	 *
	 * @param type                      The type of the project to be created
	 * @return                          The first available template for the type
	 * @throws ClientException          Uniquely defined Jira CLI exception
	 * @throws RemoteRestException      Uniquely defined Jira CLI exception
	 */
	protected RemoteProjectTemplate getDefaultTemplate (String type) throws ClientException, RemoteRestException {

        RemoteProjectTemplate template = null;

		// Each branch lists up to four template keys, tried in order, and the first one the server
		// offers wins. A blank type tries software, then service desk, then business templates.
		// The type is matched ignoring case, and any other value throws.
		if (StringUtils.isBlank(type)) {
			template = getProjectTemplate (BASIC_SOFTWARE_PROJECT_TEMPLATE, AGILITY_TEMPLATE, BASIC_SERVICE_DESK_PROJECT_TEMPLATE, TASK_MANAGEMENT_PROJECT_TEMPLATE);
		}
		
		else if ("software".equalsIgnoreCase(type)) {
			template = getProjectTemplate (BASIC_SOFTWARE_PROJECT_TEMPLATE, AGILITY_TEMPLATE, null, null);
		}

		else if ("business".equalsIgnoreCase(type)) {

			template = getProjectTemplate (TASK_MANAGEMENT_PROJECT_TEMPLATE, PROJECT_MANAGEMENT_PROJECT_TEMPLATE, PROCESS_MANAGEMENT_PROJECT_TEMPLATE, null);
		}
		
		else if ("service_desk".equalsIgnoreCase(type)) {

			template = getProjectTemplate (BASIC_SERVICE_DESK_PROJECT_TEMPLATE, IT_SERVICE_DESK_PROJECT_TEMPLATE, CUSTOMER_SERVICE_DESK_PROJECT_TEMPLATE, null);
		}
		
		else {
			throw new ClientException (RemoteProject.getInvalidTypeMessage(type));
		}
		
		return template;
	}
	
	/**
	 * Get message indicating project created
	 * 
	 * @param remoteProject Newly created project
	 * @return              A message
	 */
	protected String getProjectCreatedMessage (RemoteProject remoteProject) {
		return "Project '" + remoteProject.getName() + "' created with key " + remoteProject.getKey() + " and id " + remoteProject.getId() + ".";
	}
	
	/** 
	 * Create a project from details & template
	 * 
	 * @param remoteProject             Project to create
	 * @param remoteTemplate            Project template to use
	 * @return                          Newly created project
	 * @throws ClientException          Uniquely defined Jira CLI exception
	 * @throws RemoteRestException      Uniquely defined Jira CLI exception
	 */
	@SuppressWarnings("unchecked")
	public RemoteProject createProject (RemoteProject remoteProject, RemoteProjectTemplate remoteTemplate) throws ClientException, RemoteRestException {
		
		String assigneeType = remoteProject.getAssigneeType();
        // A blank assignee type is first sent as UNASSIGNED. The catch below depends on this flag
        // to decide whether a retry is allowed.
        boolean useDefaultAssigneeType = !StringUtils.isNotBlank(remoteProject.getAssigneeType());

        // Generate JSON used for post
	    
	    JSONObject json = new JSONObject();
	    
	    json.put("key", remoteProject.getKey());
	    json.put("name", remoteProject.getName());
	    json.put("description", remoteProject.getDescription());
	    json.put("assigneeType", useDefaultAssigneeType ? "UNASSIGNED" : assigneeType);
	    // Cloud identifies the lead by account id, while server identifies the lead by name.
	    if (client.isCloud()) {
	    	json.put("leadAccountId", remoteProject.getLeadAsString(true));
	    }
	    
	    else {
	    	json.put("lead", remoteProject.getLeadAsString());
	    }

	    json.put("url", remoteProject.getProjectUrl());
	    // The project type sent is the template's own type key, not the type set on remoteProject.
	    json.put("projectTemplateKey", remoteTemplate.getItemModuleCompleteKey());
	    json.put("projectTypeKey", remoteTemplate.getProjectTypeKey());
        // categoryId is left out entirely when no category is given.
        if (remoteProject.getProjectCategory() != null) {
    	    json.put("categoryId", remoteProject.getProjectCategory().getId());
        }

        DefaultRequestHelper helper = client.getRequestHelper();
        try {
        	helper.setRequestType(RequestType.POST);
    	    helper.setPostData(json);
    		helper.makeStandardRequest(RemoteProject.getRequestBase());
    	} 
        
        catch (RemoteRestException e) {
        	
        	// When the default assignee type is rejected, retry with the project lead
        	
        	if (useDefaultAssigneeType && e.getMessage().contains("Invalid default")) {
        		// The retry happens once, only when the assignee type was defaulted and the error
        		// text contains "Invalid default". A second failure propagates. An explicitly
        		// given assignee type is never retried.
        		json.put("assigneeType", "PROJECT_LEAD");
        	    helper.setPostData(json);
        		helper.makeStandardRequest(RemoteProject.getRequestBase());
        	}
        	
        	else {
        		throw e;
        	}
        }

        // The result is built from the create response rather than from a fresh read of the
        // project.
        remoteProject = new RemoteProject (helper.getResponseJsonLegacy());
		return remoteProject;
	}

	/**
	 * Get project by key, id or name
	 * 
	 * @param key                    Necessary
	 * @param suppressId             Option to not show id
	 * @return                       Formatted project information
	 * @throws ClientException       Uniquely defined Jira CLI exception
	 * @throws RemoteRestException   Uniquely defined Jira CLI exception
	 */
	public String getProject (String key, boolean suppressId) throws ClientException, RemoteRestException {
		
        RemoteProject remoteProject = getRemoteProjectWithSchemes (key);
        // The issue count needs a separate search request on top of the project and scheme
        // lookups.
        remoteProject.setIssueCount(client.getIssueHelper().getIssueCount(null, remoteProject, false));

		StringBuilder builder = new StringBuilder();
		remoteProject.appendFormattedOutput (builder, suppressId);

		String message = "Data for project: " + key;
		return client.standardFinishNew(message, builder);
	}

	/**
	 * Update project
	 * 
	 * @param key                   Project key, id or name
	 * @param baseProject           Optional project to copy a subset of fields from
	 * @param lead                  Optional new lead
	 * @param keyProvided           True if we are passing in the key and false otherwise
	 * @param needCategorySetFromParameter True if we should implicitly set category from passed-in parameter
	 * @return                      Status including any failures due to the continue option
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String updateProject (String key, RemoteProject baseProject, RemoteUser lead, boolean keyProvided, boolean needCategorySetFromParameter) throws ClientException, RemoteRestException {

		// The project is read with its schemes so that unchanged scheme ids are sent back by the
		// general update. With keyProvided, the name and id fallback lookup is skipped.
		RemoteProject remoteProject = keyProvided ? getRemoteProjectByKey(key, true) : getRemoteProject(key, true);

		// This is a special case of pseudo-copying just a subset of fields like clone, etc.

		if (baseProject != null) {
			// Base project fields are copied first so that explicitly given parameters below
			// override them. The name is never copied from the base project.
			remoteProject.setLead(baseProject.getLead());
			remoteProject.setDescription(baseProject.getDescription());
			remoteProject.setProjectUrl(baseProject.getProjectUrl());
			remoteProject.setIssueSecurityScheme(baseProject.getIssueSecurityScheme());
			remoteProject.setNotificationScheme(baseProject.getNotificationScheme());
			remoteProject.setPermissionScheme(baseProject.getPermissionScheme());
			remoteProject.setAssigneeType(baseProject.getAssigneeType());
			remoteProject.setPriorityScheme (baseProject.getPriorityScheme());
		}
		
		// An empty name means "keep the current name", so a name cannot be cleared through update.
		String name = client.getString("name");
		if (!"".equals(name)) {
			remoteProject.setName (name);
		}
		
		if (lead != null) {
			remoteProject.setLead(lead);
		}
		
		// Description and url use userSpecified, so an explicitly empty value clears the field,
		// unlike the name.
		if (client.getJsapResult().userSpecified("description")) {
			remoteProject.setDescription(client.getString("description"));
		}

		if (client.getJsapResult().userSpecified("url")) {
			remoteProject.setProjectUrl(client.getString("url"));
		}

		if (client.getJsapResult().userSpecified("defaultAssignee")) {
			
			// The value is upper-cased before the check, so "project_lead" is accepted and stored
			// as PROJECT_LEAD.
			String defaultAssignee = client.getString("defaultAssignee").toUpperCase();
			if (!"PROJECT_LEAD".equals(defaultAssignee) && !"UNASSIGNED".equals(defaultAssignee)) {
				throw  new ClientException ("Invalid default assignee type specified: " + defaultAssignee + ". PROJECT_LEAD and UNASSIGNED are valid values.");
			}
			
			remoteProject.setAssigneeType(defaultAssignee);
		}
		
		// The type is compared in lower case with the current type. A change is a separate request
		// sent before the general update.
		String type = client.getString("type").toLowerCase();
		if (!"".equals(type) && !type.equals(remoteProject.getProjectType())) {
			changeProjectType(remoteProject, type);
		}

		StringBuilder exceptionBuilder = new StringBuilder();
		
		// For next-gen projects any scheme parameter only produces a notice. The general update
		// then sends no scheme fields at all.
		if (remoteProject.isNextGen()) {
			
			if (client.getJsapResult().userSpecified("issueSecurityScheme") || client.getJsapResult().userSpecified("notificationScheme") ||
				client.getJsapResult().userSpecified("permissionScheme") || client.getJsapResult().userSpecified("workflowScheme") || 
				client.getJsapResult().userSpecified("issueTypeScheme") || client.getJsapResult().userSpecified("fieldConfigurationScheme") || client.getJsapResult().userSpecified("priorityScheme")) {
				
				client.getOut().println ("Scheme parameters ignored for next-gen projects.");
			}

			updateProject(remoteProject, false);
		}
		
		else {

			if (client.getJsapResult().userSpecified("issueSecurityScheme")) {
				// Unlike the notification scheme, a blank issue security scheme is not a removal.
				// The required lookup throws on a blank name.
				remoteProject.setScheme(getScheme (client.getString("issueSecurityScheme"), "IssueSecurityScheme", true));
			}

			boolean setNotificationScheme = client.getJsapResult().userSpecified("notificationScheme");
			if (setNotificationScheme) {

				String notificationScheme = client.getString("notificationScheme");
				// A blank notification scheme clears it locally, which the general update sends as
				// -1.
				if (StringUtils.isBlank(notificationScheme)) {
					remoteProject.setNotificationScheme(null);
				}

				else {
					remoteProject.setScheme(getScheme (client.getString("notificationScheme"), "NotificationScheme", true));
				}
			}

			// Look up these scheme ids before updating the project

			String workflowSchemeId = "";
			String issueTypeSchemeId = "";
			String fieldConfigurationSchemeId = "";
			String issueTypeScreenSchemeId = "";

			// Every lookup below can throw, and they all run before any change is sent, so a bad
			// scheme name leaves the project untouched.
			if (client.getJsapResult().userSpecified("workflowScheme") || client.getJsapResult().userSpecified("issueTypeScheme") || 
					client.getJsapResult().userSpecified("fieldConfigurationScheme") || client.getJsapResult().userSpecified("issueTypeScreenScheme")) {

				if (client.getJsapResult().userSpecified("workflowScheme")) {
					workflowSchemeId = getWorkflowSchemeId (client.getString("workflowScheme"));
				}	
				
				if (client.getJsapResult().userSpecified("issueTypeScheme")) {
					issueTypeSchemeId = getIssueTypeSchemeId (client.getString("issueTypeScheme"));
				}	

				if (client.getJsapResult().userSpecified("fieldConfigurationScheme")) {
					fieldConfigurationSchemeId = getFieldConfigurationSchemeId (client.getString("fieldConfigurationScheme"));
				}	

				if (client.getJsapResult().userSpecified("issueTypeScreenScheme")) {
					issueTypeScreenSchemeId = getIssueTypeScreenSchemeId (client.getString("issueTypeScreenScheme"));
				}
			}

			// Now update the general stuff

			updateProject (remoteProject, setNotificationScheme);

			// Now update the workflow scheme for the project

			if (client.getJsapResult().userSpecified("workflowScheme")) {
				// From here on, failures are collected rather than thrown, so one failed scheme
				// does not stop the rest. All of them are reported together at the end.
				try {
					setWorkflowScheme (remoteProject, workflowSchemeId);
				} 
				
				catch (RemoteInternalServerErrorException e) {
					 String errorMessage = "\nThere was an error setting the workflow scheme";
					 // On cloud, a server error here is reported as a likely incompatibility
					 // instead of showing the raw error.
					 errorMessage += client.isCloud() ? " with likely cause being workflow schemes are not compatible." : ": " + e.toString();
					 exceptionBuilder.append(errorMessage);
				}
				
				catch (Exception e) {
					exceptionBuilder.append("\nThere was an error setting the workflow scheme: " + CliUtils.exceptionMessage(e));
				}
			}

			// Now update the default issue type scheme for the project

			if (client.getJsapResult().userSpecified("issueTypeScheme")) {
				try {
					// These scheme pages are admin pages, so web sudo login is done before each
					// request.
					client.doWebSudoLogin();
					setIssueTypeScheme (remoteProject, issueTypeSchemeId);
				} catch (Exception e) {
					exceptionBuilder.append("\nThere was an error setting the issue type scheme: " + CliUtils.exceptionMessage(e));
				}
			}

			// Now update the default field configuration scheme for the project

			if (client.getJsapResult().userSpecified("fieldConfigurationScheme")) {
				try {
					client.doWebSudoLogin();
					setFieldConfigurationScheme (remoteProject, fieldConfigurationSchemeId);
				} catch (Exception e) {
					exceptionBuilder.append("\nThere was an error setting the field configuration scheme: " + CliUtils.exceptionMessage(e));
				}
			}

			// Now update the default issue type screen scheme for the project

			if (client.getJsapResult().userSpecified("issueTypeScreenScheme")) {
				try {
					client.doWebSudoLogin();
					setIssueTypeScreenScheme (remoteProject, issueTypeScreenSchemeId);
				} catch (Exception e) {
					exceptionBuilder.append("\nThere was an error setting the issue type screen scheme: " + CliUtils.exceptionMessage(e));
				}
			}

			// Now update the priority scheme

			if (client.getJsapResult().userSpecified("priorityScheme") && client.includePriorityScheme()) {

				String priorityScheme = client.getString("priorityScheme");

				try {
                    // The third argument is true only when a non-blank scheme name was given.
                    client.getPrioritySchemeHelper().associatePriorityScheme(priorityScheme, remoteProject, StringUtils.isNotBlank(priorityScheme));
			    }

                catch (Exception e) {
				    exceptionBuilder.append("\nThere was an error setting the priority scheme: " + CliUtils.exceptionMessage(e));
                }
            }

			// Update the permission scheme

			if (client.getJsapResult().userSpecified("permissionScheme")) {

				String permissionSchemeName = client.getString("permissionScheme");
	    		// The permission scheme is changed only when the requested value matches neither
	    		// the current scheme's name nor its id. The match is exact and case-sensitive. A
	    		// blank value with no current scheme does nothing. Errors here are not collected
	    		// and propagate at once.
	    		if ((remoteProject.getPermissionScheme() == null && StringUtils.isNotBlank(permissionSchemeName)) ||
	    				(remoteProject.getPermissionScheme() != null &&
	    				!remoteProject.getPermissionScheme().getName().equals(permissionSchemeName) &&
	    				!remoteProject.getPermissionScheme().getIdString().equals(permissionSchemeName))) {
					client.getPermissionHelper().setPermissionSchemeForProject (permissionSchemeName, remoteProject);
	    		}
			}
		}

		// Update the project category

		if (needCategorySetFromParameter && client.getJsapResult().userSpecified("category")) {

			try {
				String category = client.getJsapResult().getString("category");
				// A blank category removes it with -1 only on releases before 7.2. Otherwise,
				// including a blank value on newer releases, the value goes through getCategoryId.
				if (!StringUtils.isNotBlank(category) && !client.validateJiraRelease("7.2", false, null)) {
					client.doWebSudoLogin();
					client.getProjectCategoryHelper().setProjectCategory (remoteProject.getIdString(), -1L);
				}
				
				else {
					Long categoryId = client.getProjectCategoryHelper().getCategoryId(client.getJsapResult().getString("category"));
					updateProjectDetails (remoteProject.getKey(), categoryId);
				}

			} catch (Exception e) {
				exceptionBuilder.append("\nThere was an error setting the project category: " + CliUtils.exceptionMessage(e));
			}
		}

		String message = "Project " + key + " updated.";
		if (exceptionBuilder.length() > 0) {
			// Any attribute set before a collected failure stays applied. The exception lists
			// every collected error after the update message.
			throw new ClientException(message + " However, errors occurred setting one or more other attributes. " + exceptionBuilder.toString());
		}

		return message;
	}

	/**
	 * Change the type of project
	 * 
	 * @param remoteProject Project to change
	 * @param type          New project type
	 * @throws              ClientException     Uniquely defined Jira CLI exception
	 * @throws              RemoteRestException Uniquely defined Jira CLI exception
	 */
	protected void changeProjectType (RemoteProject remoteProject, String type) throws ClientException, RemoteRestException {
		
		RemoteProject.isValidProjectType(type, true);
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.PUT);

		helper.makeStandardRequest(RemoteProject.getRequest(remoteProject.getKey()) + "/type/" + type.toLowerCase());
	}

	/**
	 * Update project with details not normally updated in the UI
	 * 
	 * @param key               Project key
	 * @param categoryId        Project category id
	 * @return                  The updated project
	 * @throws ClientException  Uniquely defined Jira CLI exception
	 * @throws RemoteRestException Uniquely defined Jira CLI exception
	 */
	@SuppressWarnings("unchecked")
	public RemoteProject updateProjectDetails (String key, Long categoryId) throws ClientException, RemoteRestException {
		
	    JSONObject json = new JSONObject();
	    // Only categoryId is sent, so no other project field is touched. A null id is sent as JSON
	    // null.
	    json.put("categoryId", categoryId);

		DefaultRequestHelper helper = client.getRequestHelper();
    	helper.setRequestType(RequestType.PUT);
	    helper.setPostData(json);

		helper.makeStandardRequest(RemoteProject.getRequest(key));
		return new RemoteProject (helper.getResponseJsonLegacy());
	}

	/**
	 * Update a project and optionally its notification scheme
	 * 
	 * @param remoteProject         Project to update
	 * @param setNotificationScheme True if we should update the notification scheme and false otherwise
	 * @return                      The updated project
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	@SuppressWarnings("unchecked")
	public RemoteProject updateProject(RemoteProject remoteProject, boolean setNotificationScheme) throws ClientException, RemoteRestException {

	    JSONObject json = new JSONObject();
	    json.put("name", remoteProject.getName());
	    json.put("description", remoteProject.getDescription());
	    json.put("url", remoteProject.getProjectUrl());
	    // Name, description, url, assignee type and lead are always sent, so any unset value on
	    // remoteProject overwrites the server's value. Callers start from a fetched project for
	    // that reason.
	    json.put("assigneeType", remoteProject.getAssigneeType());

	    if (client.isCloud()) {
	    	// On cloud the lead must not be null here.
	    	json.put("leadAccountId", remoteProject.getLead().getUserKey());
	    }
	    
	    else {
	    	json.put("lead", remoteProject.getLeadAsString());
	    }

        if (!remoteProject.isNextGen()) {

        	// Scheme ids; a notification scheme of -1 removes the notification scheme
        	
        	json.put("issueSecurityScheme",  remoteProject.getIssueSecurityScheme() == null ? null : remoteProject.getIssueSecurityScheme().getId());

    		// The notification scheme is sent only when asked for, so its current value is
    		// otherwise left alone. A null scheme is sent as -1.
    		if (setNotificationScheme) {
    	        if (remoteProject.getNotificationScheme() == null) {
            	    json.put("notificationScheme", -1);
    	        }
    	        else {
                	json.put("notificationScheme", remoteProject.getNotificationScheme().getId());
    	        }
    		}

    		// A null permission scheme is left out, so the server keeps its current one.
    		if (remoteProject.getPermissionScheme() != null) {
        	    json.put("permissionScheme", remoteProject.getPermissionScheme().getId());
    		}
        }

		DefaultRequestHelper helper = client.getRequestHelper();
    	helper.setRequestType(RequestType.PUT);
	    helper.setPostData(json);

		helper.makeStandardRequest(RemoteProject.getRequest(remoteProject.getKey()));
		return new RemoteProject (helper.getResponseJsonLegacy());
	}

	/**
	 * Clone (copy) a project to another
	 *
	 * @param project           Project to copy from
	 * @param toProject         Key of the new project
	 * @param name              Name of the new project
	 * @param lead              Optional lead, defaults to the lead of the source project
	 * @param projectSchemes    Optional project schemes
	 * @param defaultAssignee   Optional default assignee type
	 * @param description       Optional description
	 * @param url               Optional project url
	 * @param remoteCategory    Optional project category
	 * @param template          Optional project template
     * @param type              Project type
     * @param copyParameters    What to copy and how to handle errors
     * @return                  Status message
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String cloneProject(String project, String toProject, String name, String lead, ProjectSchemes projectSchemes,
							   String defaultAssignee, String description, String url, RemoteProjectCategory remoteCategory, String template,
							   String type, CopyParameters copyParameters) throws ClientException, RemoteRestException {

		RemoteProject sourceProject = getRemoteProjectWithSchemes(project);
        // Each null option falls back to the source project's value, and a given lead goes through
        // the user lookup. The project type is always the source's. With "legacy" no shared
        // project is passed, so the full template create is used. Otherwise the clone is created
        // shared with the source.
        String message = createProject(toProject, sourceProject, name,
				lead != null ? client.getUserHelper().getUserRespectingLookup(lead, false) : sourceProject.getLead(), projectSchemes,
				defaultAssignee != null ? defaultAssignee : sourceProject.getAssigneeType(), description != null ? description : sourceProject.getDescription(),
				url != null ? url : sourceProject.getUrl(), remoteCategory != null ? remoteCategory : sourceProject.getProjectCategory(), template, sourceProject.getProjectType(),
				client.getJsapResult().userSpecified("legacy") ? null : sourceProject, copyParameters.doContinue());

        // hasFailed can only come from the message text here, because without doContinue an error
        // has already been thrown.
        boolean hasFailed = copyParameters.doContinue() && message.contains("errors occurred");
		client.getOut().println(message);
		// This matches the upper-casing done by createProject, so the copy steps address the
		// created key.
		toProject = toProject.toUpperCase();

		// Each copy step runs when continuing or when nothing has failed yet.
		if (copyParameters.copyVersions() && (copyParameters.doContinue() || !hasFailed)) {
			client.getOut().println(client.getVersionHelper().copyVersions (sourceProject, toProject, copyParameters.replace()));
		}

        if (copyParameters.copyComponents() && (copyParameters.doContinue() || !hasFailed)) {
			client.getOut().println(client.getComponentHelper().copyComponents(sourceProject, toProject, "", copyParameters.replace()));
		}

        if (copyParameters.copyRoleActors() && (copyParameters.doContinue() || !hasFailed)) {
			client.getOut().println(client.getProjectRoleHelper().copyProjectRoleActors(sourceProject.getKey(), toProject));
		}

		if (copyParameters.cloneIssues() && (copyParameters.doContinue() || !hasFailed)) {
					
			// Sub-tasks are excluded from the search. Ordering by key gives a stable clone order.
			String search = "project = '" + sourceProject.getKey() + "' and type not in subTaskIssueTypes()";
			String jql = client.getJqlParameter();
				
			if (!jql.equals("")) {
				// The extra JQL is parenthesised and ANDed, so an OR inside it cannot widen the
				// search beyond the source project.
				search = "(" + search + ") and (" + jql + ")"; 
			}
			search += " order by key";
			
			String cloneIssueMessage;
			try {
				cloneIssueMessage = client.getCloneIssueHelper().cloneIssues(toProject, search, copyParameters.doContinue());
			} catch (RemoteRestException | ClientException exception) {
				// A clone failure is printed like a normal result. It is turned into an exception
				// only after all steps have run.
				cloneIssueMessage = exception.getMessage();
                hasFailed = true;
			}

			client.getOut().println(cloneIssueMessage);
		}

		if (hasFailed) {
			throw new ClientException ("Errors occurred cloning project. See messages above for details.");
		}

		return "Successfully completed clone of project " + project + " to project " + toProject + ".";
	}

    @SuppressWarnings("unchecked")
    protected RemoteProject createSharedProject (RemoteProject baseProject, String key, String name, RemoteUser lead) throws ClientException, RemoteRestException
    {
		// Only key, name and lead are sent. Everything else comes from the shared base project or
		// from the later update. The lead must not be null.
		JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("name", name);
        // Cloud sends the lead's user key, while server sends the user id.
        if (client.isCloud()) {
        	json.put("lead", lead.getUserKey());
        }
        
        else {
        	json.put("lead", lead.getUserId());
        }
        
	    DefaultRequestHelper helper = client.getPseudoRequestHelper();
	    helper.setRequestType(RequestType.POST);
        helper.setContentType(RequestContentType.JSON);
        helper.setPostData(json);
        helper.makeRequest("/rest/project-templates/1.0/createshared/" + baseProject.getIdString());
        // The response of the shared create is not used, so the project is read back by key.
        return getRemoteProject(key);
    }

    /**
	 * Delete project
	 *
	 * @param projectKey             Project to delete
	 * @return                       Status string
	 * @throws ClientException       Uniquely defined Jira CLI exception
	 * @throws RemoteRestException   Uniquely defined Jira CLI exception
	 */
	public String deleteProject (String projectKey) throws ClientException, RemoteRestException {
		
		try {
			RemoteProject remoteProject = getRemoteProject (projectKey);
			deleteProject (remoteProject);
			return "Project " +  remoteProject.getKey() + " deleted.";
		}

		// Handle case where project is being continued and it doesn't exist

		catch (ClientException e) {

			// This depends on the "is not valid" text produced by getRemoteProject for an unknown
			// project. Only with --continue is a missing project reported as ignored instead of
			// thrown.
			if (e.getMessage().contains("is not valid") && client.getJsapResult().userSpecified("continue")) {
				return e.getMessage() + " Ignore.";
			}

			else {
				throw e;
			}
		}
		
	}

	/**
	 * Delete an existing project. 
	 * 
	 * @param remoteProject        Project to delete
	 * @throws ClientException     Uniquely defined Jira CLI exception
	 * @throws RemoteRestException Uniquely defined Jira CLI exception
	 */
	protected void deleteProject(RemoteProject remoteProject) throws ClientException, RemoteRestException {

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.DELETE);
		helper.makeStandardRequest(RemoteProject.getRequest(remoteProject.getKey()));
	}

	/**
	 * Get list of projects
	 * 
	 * @param lead                 Optional lead to filter on
	 * @param category             Optional project category to filter on
     * @param limit                Maximum number of projects to include
	 * @param pattern              Optional filter on key or name
	 * @param outputFormat         Affects the detail output type
	 * @return                     A CSV list describing the projects
	 * @throws ClientException     Uniquely defined Jira CLI exception
     * @throws RemoteRestException Uniquely defined Jira CLI exception
     */
	public String getProjectList (RemoteUser lead, String category, int limit, Pattern pattern, int outputFormat) throws ClientException, RemoteRestException {
		
		List<RemoteProject> list = getRemoteProjectList (lead, category, limit, pattern, true);
		StringBuilder builder = new StringBuilder();

		// The header is skipped when appending to an existing file, so that the file holds a
		// single header.
		if (!client.isExistingFileWithAppend()) {
			builder.append(RemoteProject.getCsvHeader(outputFormat, client.includePriorityScheme()));
			builder.append('\n');
		}

    	for (RemoteProject entry:  list) {
    		
    		// outputFormat above 1 adds one issue search per project. Above 2 it also adds several
    		// scheme requests per project.
    		if (outputFormat > 1) {
    			entry.setIssueCount(client.getIssueHelper().getIssueCount(null, entry, false));

    			if (outputFormat > 2) {
    				addSchemeInfo (entry);
    			}
    		}

    		entry.appendCsv(builder, outputFormat, client.includePriorityScheme());
        	builder.append('\n');
    	}

		String message = list.size() + " projects in list";
    	return client.standardFinishNew(message, list.size() > 0, builder);
	}

	/**
	 * Get list of remote projects available to the current user.
	 * 
	 * @param needDetails           True if full project info is needed and false otherwise
	 * @return                      A remote project list based on user context
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public List<RemoteProject> getRemoteProjectList (boolean needDetails) throws ClientException, RemoteRestException {
		// Integer.MAX_VALUE means no limit, and no filters are applied.
		return getRemoteProjectList(null, null, Integer.MAX_VALUE, null, needDetails);
	}
	
	/**
	 * Get list of remote projects available to the current user.
	 * 
	 * @param lead                  Optional lead to filter on
	 * @param category              Optional project category to filter on
     * @param limit                 Maximum number of projects to include
	 * @param pattern               Optional filter on key or name
	 * @param needDetails           True if full project info is needed and false otherwise
	 * @return                      A remote project list based on user context
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public List<RemoteProject> getRemoteProjectList (RemoteUser lead, String category, int limit, Pattern pattern, boolean needDetails) throws ClientException, RemoteRestException {

		List<RemoteProject> list = new ArrayList<>();

		// Nothing to get unless the limit is positive

		if (limit > 0) {

			// The limit is applied while reading, before sorting.
			if (client.isCloud()) {
				list = getRemoteProjectListByCloud(lead, category, limit, pattern, needDetails);
			}
			
			else {
				list = getProjectListByServer(lead, category, limit, pattern, needDetails);
			}
		}

        // Once sorted we're done
        
		Collections.sort(list, RemoteProject.comparator);
    	// Because sorting comes after the limit, a limit of 10 keeps the first 10 matches in
    	// server order, not the first 10 after sorting.
    	return list;
	}

	/**
	 * Invoke the server rest API to get the project list
	 * 
	 * @param lead                  Optional lead to filter on
	 * @param category              Optional project category to filter on
     * @param limit                 Maximum number of projects to include
	 * @param pattern               Optional filter on key or name
	 * @param needDetails           True if full project info is needed and false otherwise
	 * @return                      A remote project list
     * @throws ClientException      Uniquely defined Jira CLI exception
     * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public List<RemoteProject> getProjectListByServer (RemoteUser lead, String category, int limit, Pattern pattern, boolean needDetails) throws ClientException, RemoteRestException {

		List<RemoteProject> list = new ArrayList<>();
		Map<String, String> parameters = new HashMap<>();

		// Expand the lead for filtering or when details are needed

		if (lead != null || needDetails) {
			// The lead filter compares lead user keys, so the lead has to be expanded whenever it
			// is used.
			parameters.put("expand", "description,lead,url");
		}

		DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
    	// The server endpoint returns all projects in one response. Filters and limit are applied
    	// locally.
    	helper.makeStandardRequest(RemoteProject.getRequestBase());

    	JSONArray jsonArray = JsonUtils.getJsonArray (helper.getResponseData());
    	list = getProjectListByJsonArray (list, jsonArray, lead, category, limit, pattern);
    	return list;
	}

	/**
	 * Add projects to a list based on a JSON array of projects and filters
	 * 
	 * @param list                  The list to add to
	 * @param jsonArray             Array of project data returned from the server
     * @param lead                  Optional lead to filter on
     * @param category              Optional project category to filter on
     * @param limit                 The limit to apply to the number of projects including
     * @param pattern               Optional filter on key or name
     * @return                      The list with the matching projects added
     * @throws ClientException      Uniquely defined Jira CLI exception
     * @throws RemoteRestException  Uniquely defined Jira CLI exception
     */
	public List<RemoteProject> getProjectListByJsonArray (List<RemoteProject> list, JSONArray jsonArray, RemoteUser lead, String category, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        for (Object object: jsonArray) {

            if (!(object instanceof JSONObject)) continue;

        	RemoteProject remoteProject = new RemoteProject ((JSONObject)object);

        	// The pattern must match the whole key or the whole name, not just a part of it.
        	if (pattern != null && !pattern.matcher(remoteProject.getKey()).matches() &&  !pattern.matcher(remoteProject.getName()).matches()) continue;
        	// The lead is compared by user key, which requires the lead to be expanded in the
        	// response.
        	if (lead != null && !remoteProject.getLead().getUserKey().equals(lead.getUserKey())) continue;
        	// The category is compared by exact, case-sensitive name.
        	if (category != null && !category.equals(remoteProject.getProjectCategoryName())) continue;

        	list.add (remoteProject);
        	// Entries are appended to the given list, and the limit counts what it already holds,
        	// so across pages the total never exceeds the limit.
        	if (list.size() >= limit) break;
            
        }
        
        return list;
	}


	/**
	 * Invoke the cloud version of the rest API, one page at a time
	 * 
	 * @param lead                  Optional lead to filter on
	 * @param category              Optional project category to filter on
     * @param limit                 Maximum number of projects to include
	 * @param pattern               Optional filter on key or name
	 * @param needDetails           True if full project info is needed and false otherwise
	 * @return                      A remote list based on user context
     * @throws ClientException      Uniquely defined Jira CLI exception
     * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public List<RemoteProject> getRemoteProjectListByCloud (RemoteUser lead, String category, int limit, Pattern pattern, boolean needDetails) throws ClientException, RemoteRestException {

		List<RemoteProject> list = new ArrayList<>();
		
        // Pages are requested at startAt 0, 50, 100 and so on. With a limit of 120 the loop stops
        // during the third page once 120 matches are kept. Filtering can require more pages than
        // limit / 50.
        final int maxResults = 50;
		Map<String, String> parameters = new HashMap<>();
		parameters.put("maxResults", Integer.toString(maxResults));

		// Expand the lead for filtering or when details are needed

		if (lead != null || needDetails) {
			parameters.put("expand", "description,lead,url");
		}

		boolean isLast = false;
		DefaultRequestHelper helper = client.getRequestHelper();

		for (int startAt = 0; !isLast; startAt += maxResults) {

	    	parameters.put("startAt", Integer.toString(startAt));
	        helper.setParameters(parameters);
	    	helper.makeStandardRequest(RemoteProject.getRequestBase() + "/search");
	    	JSONObject json = client.getJsonWithVerboseLogging(helper.getResponseData());
	    	// isLast from the server ends paging even when fewer than limit matches were found.
	    	isLast = JsonUtils.getBoolean(json, "isLast");
	    
	    	JSONArray jsonArray = JsonUtils.getJsonArray (JsonUtils.getString(json, "values"));
	    	list = getProjectListByJsonArray (list, jsonArray, lead, category, limit, pattern);
	    	if (list.size() >= limit) break;
		}
	    
	    return list;
	}

	/**
	 * Emulate an action on all projects in the list
	 * 
	 * @param lead                  Optional lead to filter on
	 * @param category              Optional project category to filter on
     * @param limit                 Maximum number of projects to include
	 * @param pattern               Optional filter on key or name
	 * @return                      Status outlining activity
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String runFromProjectList(RemoteUser lead, String category, int limit, Pattern pattern) 
			throws ClientException, RemoteRestException {
		
		// Setup processing variables
		
		TrackingCounts tracking = new TrackingCounts();
		List<String> lineList = client.getRunFromLineList();
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean continueOnError = client.getJsapResult().userSpecified("continue");
		
		// Loop through projects processing statements for each
		
		List<RemoteProject> list = getRemoteProjectList (lead, category, limit, pattern, false);
		for (RemoteProject entry: list) {
			
			// After a failed line, processing stops before the next project unless continue is
			// set. All remaining lines of the current project still run.
			if (!tracking.noBad() && !continueOnError) break;
	        // The replace map is updated before each project's lines are substituted, so
	        // placeholders resolve to the current project.
	        client.getReplaceMap().put("project", entry.getKey());
	        client.getReplaceMap().put("projectId", Long.toString(entry.getId()));
	        client.getReplaceMap().put("projectUrl", entry.getUrl());

	        for (String line: lineList) {
				
				// Substitution happens before the action check and again after common parameters
				// are added, so placeholders introduced by those parameters also resolve.
				line = client.findReplace(line);
				if (client.isActionLine(line, quiet)) {

					line = client.updateLineWithCommon (line);
					if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
						tracking.addGood();
					}
					
					else {
						tracking.addBad();
					}
				}
			}
		}

		// Output a message indicating status
		
		return client.getRunActionCompletionMessage(tracking, quiet);
	}

	/**
	 * Get the scheme id based on name
	 * 
	 * @param lookup                Name of scheme
	 * @return                      Id of scheme
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String getWorkflowSchemeId(String lookup) throws ClientException, RemoteRestException {

		String schemeId = "";

		// An empty lookup returns "" without any request.
		if (!"".equals(lookup)) {		

		    DefaultRequestHelper helper = client.getPseudoRequestHelper();
		    helper.setContentType(RequestContentType.XML);
		    helper.makeRequest("/secure/admin/ViewWorkflowSchemes.jspa");

	        String regex = "<strong>([^<]*)</strong>.*schemeId=(\\d+)\"";
		    String data = helper.getResponseData();
		    
		    // Find the starting "row" of where the scheme is located
		    
		    int startIndex = data.indexOf("<strong>" + lookup + "</strong>");
		    int endIndex = 0;
		    
		    // If we don't have this just yet it could be the scheme is the current scheme

		    if (startIndex < 0) {
		    	
		    	// The fallback cuts the page from the last "<tr>" before the marker up to the
		    	// marker itself. If either is missing, nothing is searched and the lookup fails.
		    	endIndex = data.indexOf("cp_" + lookup + "\"");
		    	if (endIndex >= 0) {
		    		
		    		// Search backwards for '<tr>'

			    	data = data.substring(0, endIndex);
			    	startIndex = data.lastIndexOf("<tr>");
			    	if (startIndex >= 0) {
					    data = data.substring(startIndex);
			    	}
			    	
			    	else {
			    		data = "";
			    	}
		    	}

		    	else {
		    		data = "";
		    	}
		    }
		    
		    else {

			    data = data.substring(startIndex);
			    endIndex = data.indexOf("</tr>");

			    if (endIndex >= 0) {
			    	data = data.substring(0, endIndex);
			    }
			    
			    else {
			    	data = "";
			    }
		    }

		    // Now search each row
		    
	        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	        // DOTALL lets a row span lines. Group 1 is the name and group 2 the id, and either one
	        // may equal the lookup.
	        Matcher matcher = pattern.matcher(data);
	        
	        boolean found = false;
	        while (matcher.find() && !found) {

	        	schemeId = matcher.group(2);
	        	String name = matcher.group(1).trim();
	        	found = schemeId.equals(lookup) || name.equalsIgnoreCase(lookup);

	        	if (client.getVerbose()) {
	        		client.getOut().println ("workflow scheme found: " + found + ", with id: " + schemeId + ", name: " + name);
	        	}
	        }
	        
	        // schemeId holds the last id seen, so it is only meaningful when found is true.
	        if (!found) {
	        	throw new ClientException ("'" + lookup + "' not found as a workflow scheme.");
	        }
		}
				
		return schemeId;
	}

	/**
	 * Get the issue type scheme id based on name
	 * 
	 * @param lookup                Name of scheme
	 * @return                      Id of scheme
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String getIssueTypeSchemeId(String lookup) throws ClientException, RemoteRestException {

		// An empty lookup returns "10000" without any request.
		String schemeId = "10000";

		if (!"".equals(lookup)) {		

		    DefaultRequestHelper helper = client.getPseudoRequestHelper();
		    helper.setContentType(RequestContentType.XML);
		    helper.makeRequest("/secure/admin/ManageIssueTypeSchemes!default.jspa");
		    
		    String data = helper.getResponseData();
		    schemeId = getIssueTypeSchemeId(lookup, data);

			if (schemeId == null) {

				// A lookup that is not found but is all digits is used as the id as given, without
				// checking it.
				if (lookup.matches("\\d+")) {
					schemeId = lookup;
				}
				
				else {
		        	throw new ClientException ("'" + lookup + "' not found as a issue type scheme.");
				}
			}
		}
				
		return schemeId;
	}
	

	/**
	 * Get the issue type scheme id based on name and data returned from server
	 * 
	 * @param lookup                Name of scheme
	 * @param data                  Data returned from server
	 * @return                      Id of scheme
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String getIssueTypeSchemeId(String lookup, String data) throws ClientException, RemoteRestException {
	
		String schemeId = null;
		boolean found = false;

		// Break out issue scheme table body

		String regex = "(?s)<table id=\"issuetypeschemes\"(.*)</table>";

		// The greedy group runs to the last closing table tag in the page, so the body may contain
		// text after the schemes table.
		Pattern bodyPattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher bodyMatcher = bodyPattern.matcher(data);

		if (bodyMatcher.find()) {

			String tableBody = bodyMatcher.group(1);

			if (client.getVerbose()) {
				client.getOut().println("table size: " + tableBody.length());
				int findTableIndex = data.indexOf("<table id=\"issuetypeschemes\"");
				client.getOut().println("find table: " + findTableIndex);
				if (client.getDebug()) {
					client.getOut().println("tableBody: \n" + tableBody);
				}
			}
			
			// Now, loop through each 'row' checking for the scheme with each regular expression

			List<String> regexList = new ArrayList<String>();
			regexList.add("(?s)<tr[^>]*id=\"(\\d+)\".*data-scheme-field=\"name\">([^<]*)<");
	
			for (String candidateRegex : regexList) {
				
				int startIndex = 0;
				// Rows are split at each "</tr". The loop ends when none is left, and any text
				// after the last one is never scanned.
				int endIndex = tableBody.indexOf("</tr", startIndex);
				
				while (!found && endIndex > 0) {

					if (client.getVerbose()) {
						client.getOut().println("startIndex: " + startIndex + ", endIndex: " + endIndex + ", regex: " + candidateRegex);
					}

					Pattern pattern = Pattern.compile(candidateRegex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(tableBody.substring(startIndex, endIndex));

					while (matcher.find() && !found) {

						// Group order depends on whether the regex contains "Configure". The one
						// regex here does not, so group 1 is the id and group 2 the name.
						schemeId = matcher.group(candidateRegex.contains("Configure") ? 2 : 1);
						String name = matcher.group(candidateRegex.contains("Configure") ? 1 : 2).trim();
						found = schemeId.equals(lookup) || name.equalsIgnoreCase(lookup);

						if (client.getVerbose()) {
							client.getOut().println("issue type scheme found: " + found + ", with id: " + schemeId + ", name: " + name);
						}
					}

					// Setup start and end index to process next row
					
					startIndex = endIndex + 1;
					endIndex = tableBody.indexOf("</tr", startIndex);
				}
				
				// If we found it no need to process additional regular expressions
				
				if (found) {
					return schemeId;
				}

				else {
					// This resets to null so that an id from the last non-matching row is not
					// returned.
					schemeId = null;
				}
			}
		} 
		
		else {
			if (client.getVerbose()) {
				client.getOut().println("Issue scheme table body not found.");
			}
		}

		return schemeId;
	}

	/**
	 * Get the field configuration scheme id based on name
	 * 
	 * @param lookup                Name of scheme
	 * @return                      Id of scheme
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String getFieldConfigurationSchemeId(String lookup) throws ClientException, RemoteRestException {

		// An empty lookup returns "" without any request.
		String schemeId = "";

		if (!"".equals(lookup)) {		

		    DefaultRequestHelper helper = client.getPseudoRequestHelper();
		    helper.setContentType(RequestContentType.XML);
		    helper.makeRequest("/secure/admin/ViewFieldLayoutSchemes.jspa");
		    
		    String data = helper.getResponseData();
		    boolean found = false;

		    String searchText = "ConfigureFieldLayoutScheme!default.jspa";
	        // Group 1 is the id and group 2 the name.
	        String regex = searchText + "\\S*id=(\\d+).*>(.*)<.*</a>";
	        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	        // Loop through the list until we find the one we're looking for
	        
	        int endIndex = data.indexOf(searchText);
		    int startIndex = endIndex;

	        while (!found && endIndex >= 0) {

		        String chunk = data.substring(startIndex);
		        endIndex = chunk.indexOf("</td>");

		        if (endIndex <= 0) {
		        	break;
		        }
		        
		        chunk = chunk.substring(0, endIndex);
	        	if (client.getDebug()) {
	        		client.getOut().println ("startIndex: " + startIndex + ", endIndex: " + endIndex + ", chunk: " + chunk);
	        	}

				Matcher matcher = pattern.matcher(chunk);
		        if (matcher.find()) {

		        	schemeId = matcher.group(1);
		        	String name = matcher.group(2).trim();
		        	found = schemeId.equals(lookup) || name.equalsIgnoreCase(lookup);

		        	if (client.getVerbose()) {
		        		client.getOut().println ("field configuration scheme found: " + found + ", with id: " + schemeId + ", name: " + name);
		        	}
		        }

		        // The start moves past the chunk and then to the next link occurrence. When there
		        // is none, endIndex is -1 and the loop ends.
		        startIndex += endIndex;
		        endIndex = data.substring(startIndex).indexOf(searchText);
		        if (endIndex > 0) {
			        startIndex += endIndex;
		        }
	        }
	        
	        if (!found) {
	        	// Unlike the issue type and screen scheme lookups, an all-digit lookup is not
	        	// accepted as an id here.
	        	throw new ClientException ("'" + lookup + "' not found as a field configuration scheme.");
	        }
		}
				
		return schemeId;
	}

	/**
	 * Get the issue type screen scheme id based on name
	 * 
	 * @param lookup                Name of scheme
	 * @return                      Id of scheme
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String getIssueTypeScreenSchemeId(String lookup) throws ClientException, RemoteRestException {

		// An empty lookup returns "1" without any request.
		String schemeId = "1";

		if (!"".equals(lookup)) {		

		    DefaultRequestHelper helper = client.getPseudoRequestHelper();
		    helper.setContentType(RequestContentType.XML);
		    helper.makeRequest("/secure/admin/ViewIssueTypeScreenSchemes.jspa");
		    
		    String data = helper.getResponseData();

		    schemeId = getIssueTypeScreenSchemeId(lookup, data);
			if (schemeId == null) {

				// A lookup that is not found but is all digits is used as the id as given, without
				// checking it.
				if (lookup.matches("\\d+")) {
					schemeId = lookup;
				}
				
				else {
		        	throw new ClientException ("'" + lookup + "' not found as a issue type screen scheme.");
				}
			}
		}
				
		return schemeId;
	}
			
	/**
	 * Get the issue type screen scheme id based on name and data returned from server
	 * 
	 * @param lookup                Name of scheme
	 * @param data                  Data returned from server
	 * @return                      Id of scheme
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String getIssueTypeScreenSchemeId(String lookup, String data) throws ClientException, RemoteRestException {
	
		String schemeId = null;
		boolean found = false;

		// Break out issue type screen scheme table body

		String regex = "(?s)<table id=\"issue-type-screen-schemes-table\"(.*)</table>";

		Pattern bodyPattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher bodyMatcher = bodyPattern.matcher(data);

		if (bodyMatcher.find()) {

			String tableBody = bodyMatcher.group(1);

			if (client.getVerbose()) {
				client.getOut().println("table size: " + tableBody.length());
				int findTableIndex = data.indexOf("<table id=\"issue-type-screen-schemes-table\"");
				client.getOut().println("find table: " + findTableIndex);
				if (client.getDebug()) {
					client.getOut().println("tableBody: \n" + tableBody);
				}
			}
			
			// Now, loop through each 'row' checking for the scheme with each regular expression

			List<String> regexList = new ArrayList<String>();
			// contains("Configure") is case-sensitive and does not match "ConFigure", so group 1
			// is the id and group 2 the name.
			regexList.add("(?s)href=\"ConFigureIssueTypeScreenScheme\\.jspa\\?id=(\\d+)\".*data-scheme-field=\"name\">([^<]*)<");
	
			for (String candidateRegex : regexList) {
				
				int startIndex = 0;
				int endIndex = tableBody.indexOf("</tr", startIndex);
				
				while (!found && endIndex > 0) {

					if (client.getVerbose()) {
						client.getOut().println("startIndex: " + startIndex + ", endIndex: " + endIndex + ", regex: " + candidateRegex);
					}

					Pattern pattern = Pattern.compile(candidateRegex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(tableBody.substring(startIndex, endIndex));

					while (matcher.find() && !found) {

						schemeId = matcher.group(candidateRegex.contains("Configure") ? 2 : 1);
						String name = matcher.group(candidateRegex.contains("Configure") ? 1 : 2).trim();
						found = schemeId.equals(lookup) || name.equalsIgnoreCase(lookup);

						if (client.getVerbose()) {
							client.getOut().println("issue type screen scheme found: " + found + ", with id: " + schemeId + ", name: " + name);
						}
					}

					// Setup start and end index to process next row
					
					startIndex = endIndex + 1;
					endIndex = tableBody.indexOf("</tr", startIndex);
				}
				
				// If we found it no need to process additional regular expressions
				
				if (found) {
					return schemeId;
				}

				else {
					schemeId = null;
				}
			}
		} 
		
		else {
			if (client.getVerbose()) {
				client.getOut().println("Issue type screen scheme table body not found.");
			}
		}

		return schemeId;
	}
			
	/**
	 * Set the workflow scheme for a given project
	 * 
	 * @param remoteProject Project to set scheme for
	 * @param schemeId      Scheme id for scheme to set for the given project
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public void setWorkflowScheme(RemoteProject remoteProject, String schemeId) throws ClientException, RemoteRestException {

		Map<String, String> parameters = new HashMap<>();
		parameters.put("projectId", remoteProject.getIdString());
		parameters.put("schemeId", schemeId);
		parameters.put("Associate", "Associate");

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setContentType(RequestContentType.XML);
	    helper.setParameters(parameters);
	    helper.makeRequest("/secure/project/SelectProjectWorkflowSchemeStep2.jspa");
	}

	/**
	 * Set the issue scheme for a given project
	 * 
	 * @param remoteProject  Project to set scheme for
	 * @param schemeId       Scheme id for scheme to set for the given project
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public void setIssueTypeScheme(RemoteProject remoteProject, String schemeId) throws ClientException, RemoteRestException {

		// Release 1000 and later also need the project id on the request

		String request = "/secure/admin/SelectIssueTypeSchemeForProject.jspa";
		// Release 1000 and later get the project id both in the query string and in the
		// parameters.
		if (client.validateJiraRelease("1000", false, null)) {
			request = request + "?projectId=" + remoteProject.getIdString();
		}
		
		Map<String, String> parameters = new HashMap<>();
		parameters.put("projectId", remoteProject.getIdString());
		parameters.put("schemeId", schemeId);

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setContentType(RequestContentType.XML);
	    helper.setParameters(parameters);
	    helper.makeRequest(request);
	}
	
	/**
	 * Set the field configuration scheme for a given project
	 * 
	 * @param remoteProject  Project to set scheme for
	 * @param schemeId       Scheme id for scheme to set for the given project
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public void setFieldConfigurationScheme(RemoteProject remoteProject, String schemeId) throws ClientException, RemoteRestException {

		Map<String, String> parameters = new HashMap<>();
		parameters.put("projectId", remoteProject.getIdString());
		parameters.put("schemeId", schemeId);
		parameters.put("Associate", "Associate");

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setContentType(RequestContentType.XML);
	    helper.setParameters(parameters);
	    helper.makeRequest("/secure/admin/SelectFieldLayoutScheme.jspa");
	}

	/**
	 * Set the issue type screen scheme for a given project
	 * 
	 * @param remoteProject  Project to set scheme for
	 * @param schemeId       Scheme id for scheme to set for the given project
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public void setIssueTypeScreenScheme(RemoteProject remoteProject, String schemeId) throws ClientException, RemoteRestException {

		Map<String, String> parameters = new HashMap<>();
		parameters.put("projectId", remoteProject.getIdString());
		parameters.put("schemeId", schemeId);
		parameters.put("Associate", "Associate");

		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		helper.setContentType(RequestContentType.XML);
	    helper.setParameters(parameters);
	    helper.makeRequest("/secure/project/SelectIssueTypeScreenScheme.jspa");
	}

	/**
	 * Get scheme
	 * 
	 * @param name 	   Scheme name
	 * @param required Is this scheme required? If required and no scheme is found, an exception is thrown.
	 * @param type     The type of scheme 
	 * @return         Remote scheme of the type indicated
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public RemoteScheme getScheme(String name, String type, boolean required) throws ClientException, RemoteRestException {
		
		RemoteScheme scheme = null;
		// A blank name returns null without fetching the list. With required set, it then throws
		// with the empty name in the message.
		if (StringUtils.isNotBlank(name)) {
			scheme = RemoteScheme.lookupScheme(getSchemeList(type), name);
		}
		
		if (required && scheme == null) {
			throw new ClientException (type + " scheme '" + name + "' not found");
		}
		
		return scheme;
	}
	
	/**
	 * Get project key by id or name
	 * 
	 * @param key                  Project identifier 
	 * @return                     Key of project
	 * @throws ClientException     Uniquely defined jira CLI exception
	 * @throws RemoteRestException Uniquely defined jira CLI exception
	 */
	public String getProjectKey (String key) throws ClientException, RemoteRestException {
		return getRemoteProject(key).getKey();
	}
	
	/**
	 * Get a project by id or name
	 * 
	 * @param project              Id, key or name
	 * @return                     Remote project corresponding with the provided data
     * @throws ClientException     Uniquely defined Jira CLI exception
     * @throws RemoteRestException Uniquely defined Jira CLI exception
     */
	public RemoteProject getRemoteProject (String project) throws ClientException, RemoteRestException {
		return getRemoteProject (project, false);
	}

	/**
	 * Get a project by id or name including scheme information (requires extra call)
	 * 
	 * @param project              Id, key or name
	 * @return                     Remote project corresponding with the provided data
     * @throws ClientException     Uniquely defined Jira CLI exception
     * @throws RemoteRestException Uniquely defined Jira CLI exception
     */
	public RemoteProject getRemoteProjectWithSchemes (String project) throws ClientException, RemoteRestException {
		return getRemoteProject (project, true);
	}

	/**
	 * Get a remote project specifying scheme usage
	 * 
	 * @param key                    Project key
	 * @param withSchemes            True if we need schemes
	 * @return                       A remote project data based on passed in parameters
	 * @throws ClientException       Uniquely defined Jira CLI exception
	 * @throws RemoteRestException   Uniquely defined Jira CLI exception
	 */
	public RemoteProject getRemoteProjectByKey(String key, boolean withSchemes) throws ClientException, RemoteRestException {
		RemoteProject remoteProject = getProjectInternal(key);
		
		if (withSchemes) {
		    addSchemeInfo(remoteProject);
		}
		
		return remoteProject;
	}

	/**
	 * Get a remote project specifying scheme usage based on name, id or key
	 * 
	 * @param name                   Project name
	 * @param withSchemes            True if we need schemes
	 * @return                       A remote project data based on passed in parameters
	 * @throws ClientException       Uniquely defined Jira CLI exception
	 * @throws RemoteRestException   Uniquely defined Jira CLI exception
	 */
	public RemoteProject getRemoteProject(String name, boolean withSchemes) throws ClientException, RemoteRestException {
		
		RemoteProject remoteProject = null;
	    
		// The first time through assume this is the key
		
	    try {
        	// Any failure of the key lookup, not only "not found", falls through to a search of
        	// the full project list. A lookup by name therefore always costs a list fetch.
        	remoteProject = getRemoteProjectByKey(name, false);
        } catch (RemoteRestException | ClientException exception) {
	    	if (client.getVerbose()) {
		    	client.getOut().println("Temporarily ignore exception to try to find project in another way: " + exception.toString());
	    	}
        }

	    if (remoteProject == null) {

	        List<RemoteProject> list = getRemoteProjectList(false);
	        // The fallback matches name or id, ignoring case.
	        remoteProject = (RemoteProject) RemoteProject.findByNameOrIdIgnoreCase(name, list);
	        if (remoteProject != null) {
	        	remoteProject = getProjectInternal(remoteProject.getKey()); // Refresh in order to take advantage of optional full info
	        }
	    }
	    
	    if (remoteProject == null) {
	    	// deleteProject relies on the "is not valid" text of this message.
	    	throw new NotDefinedException ("Project " + CliUtils.quoteString(name) + " is not valid.");
	    }
	    
	    if (withSchemes) {
	        addSchemeInfo (remoteProject);
	    }

	    return remoteProject;
	}

	/**
	 * Get project by key
	 * 
	 * @param key                    Project key
	 * @param throwException         True if exception should be thrown if unable to locate
	 * @return                       A remote project
	 * @throws ClientException       Uniquely defined Jira CLI exception
	 * @throws RemoteRestException   Uniquely defined Jira CLI exception
	 */
	public RemoteProject getProjectInternal(String key, boolean throwException) throws ClientException, RemoteRestException {
		
		RemoteProject remoteProject = null;

		try {
			remoteProject = getProjectInternal (key);
		} catch (ClientException | RemoteRestException e) {
			// With throwException false, every error, including permission or server errors, comes
			// back as null.
			if (throwException) throw e;
		} 

	    return remoteProject;
	}

	/**
	 * Get project by key via raw rest request
	 * 
	 * @param key                    Project key
	 * @return                       A remote project
	 * @throws ClientException       Uniquely defined Jira CLI exception
	 * @throws RemoteRestException   Uniquely defined Jira CLI exception
	 */
	public RemoteProject getProjectInternal(String key) throws ClientException, RemoteRestException {
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.makeStandardRequest(RemoteProject.getRequest(key));
		RemoteProject remoteProject = new RemoteProject (helper.getResponseJsonLegacy());
		return remoteProject;
	}

	/**
	 * Get a list of all available security levels for the specified project
	 * 
	 * @param key                   Project that we are limiting results to
	 * @param pattern               Optional filter on name
	 * @param outputFormat          Detail level for output
	 * @return                      String describing security levels
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String getSecurityLevelList(String key, Pattern pattern, int outputFormat) throws ClientException, RemoteRestException {
		
        RemoteProject remoteProject = getRemoteProjectWithSchemes(key);
        RemoteScheme security = remoteProject.getIssueSecurityScheme();

        // A project without an issue security scheme gets a message rather than an exception.
        if (security != null) {

			List<RemoteIssueSecurityLevel> list = getSecurityLevelList(remoteProject.getKey(), pattern);
			StringBuilder builder = new StringBuilder();

			if (!client.isExistingFileWithAppend()) {
	    		// outputFormat above 1 adds a leading Project column to the header and to each
	    		// row.
	    		if (outputFormat > 1) {
	    			builder.append("\"Project\",");
	    		}
	    		
	    		RemoteIssueSecurityLevel.appendCsvHeader(builder);
	    		builder.append('\n');
			}

	    	for (RemoteIssueSecurityLevel entry:  list) {
	    		
	    		if (outputFormat > 1) {
	    			CliUtils.appendDoubleQuoteStringWithComma(builder, remoteProject.getKey());
	    		}
	    		
	    		entry.appendCsv(builder);
	        	builder.append('\n');
	    	}

	    	String message = list.size() + " security levels for project " + key + " using issue security scheme '" + security.getName() + "'.";
			return client.standardFinishNew(message, list.size() > 0, builder);
        }
	        
        else {
        	return "Project " + key + " is not configured for issue security.";
        }
	}

	/**
	 * Get a list of all available security levels for the specified project
	 * 
	 * @param projectKey             Project that we are limiting results to
	 * @param pattern                Optional filter on name
	 * @return                       List of Remote Issue Security Levels
     * @throws ClientException       Uniquely defined Jira CLI exception
     * @throws RemoteRestException   Uniquely defined Jira CLI exception
     */
	public List<RemoteIssueSecurityLevel> getSecurityLevelList(String projectKey, Pattern pattern) throws ClientException, RemoteRestException {
		
		List<RemoteIssueSecurityLevel> list = new ArrayList<>();
        JSONObject json = getSchemeJson (projectKey, "IssueSecurityScheme");

        if (json != null) {

			JSONArray levels = JsonUtils.getJsonArray(JsonUtils.getString(json, "levels"));
        	for (Object object: levels) {
        		if (object instanceof JSONObject) {
                	RemoteIssueSecurityLevel remoteLevel = new RemoteIssueSecurityLevel ((JSONObject)object);
                	// The pattern must match the whole level name.
                	if (pattern != null && !pattern.matcher(remoteLevel.getName()).matches()) continue;
                	list.add(remoteLevel);
        		}
        	}
        	
        	Collections.sort(list);
        }
        
        return list;
	}

	/**
	 * Get an id indicating a security level specified by name
	 * 
	 * @param name                  Security level name
	 * @param project               Project that we are limiting results to
	 * @return                      Security level id
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	protected String getSecurityLevelId (String name, String project) throws ClientException, RemoteRestException {

		 // A blank name returns "-1" without any lookup.
		 String level = StringUtils.isBlank(name) ? "-1" : null;

		 if (level == null) {
			 
			List<RemoteIssueSecurityLevel> list = getSecurityLevelList(project, null);
			if (list == null) {
	        	throw new ClientException ("Project " + project + " is not configured for issue security.");
			}
			 
			for (RemoteIssueSecurityLevel entry: list) {
				// The first level whose name matches, ignoring case, wins.
				if (name.equalsIgnoreCase(entry.getName())) {
					level = entry.getIdString();
					break;
				}
			}

			if (level == null) {

				if (client.getVerbose()) {
					 client.getOut().println ("The following security levels are available: ");
					 for (RemoteIssueSecurityLevel security : list) {
					 	client.getOut().println ("Name: " + security.getName() + ", id: " + security.getId());
					 }
				}

				throw new ClientException ("Security level '" + name + "' not found. " + list.size() + " security levels are available for project " + project + ".");
			}
		 }

		return level;	
	}

	/**
	 * Get issue list type for either project or at global level
	 * 
	 * @return                      String describing issue types either for a project or globally defined
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public String getIssueTypeList() throws ClientException, RemoteRestException {

    	String project = client.getString("project").toUpperCase();
    	// An empty project or "@all" lists the global issue types and leaves out the Project
    	// column.
    	boolean all = project.equals("") || project.equalsIgnoreCase("@all");

    	List<RemoteIssueType> list = client.getCacheHelper().getIssueTypeList(project);
		StringBuilder builder = new StringBuilder();

		if (!client.isExistingFileWithAppend()) {

			if (!all) {
				builder.append("\"Project\",");
			}

    		builder.append("\"Id\",\"Subtask\",\"Name\",\"Description\",\"Icon\"");
    		builder.append('\n');
		}

    	for (RemoteIssueType entry:  list) {

    		if (!all) {
    			CliUtils.appendDoubleQuoteStringWithComma(builder, project);
    		}

    		CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getId());
    		CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(entry.isSubtask()));
    		CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getName());
    		CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getDescription());
    		CliUtils.appendDoubleQuoteString(builder, entry.getIconUrl());
        	
        	builder.append('\n');
    	}

		String message = list.size() + " issue types" + (all ? "" : " for project: " + project); 
    	return client.standardFinishNew(message, list.size() > 0, builder);
	}

	/**
	 * Get the list of project templates
	 * 
 	 * @param pattern              Optional filter on name
	 * @return                     CSV data providing details about project templates
	 * @throws ClientException     Uniquely defined Jira CLI exception
	 * @throws RemoteRestException Uniquely defined Jira CLI exception
	 */
	public String getProjectTemplateList (Pattern pattern) throws ClientException, RemoteRestException {

		List<RemoteProjectTemplate> list = getProjectTemplateListInternal(pattern);
		StringBuilder builder = new StringBuilder();

		if (!client.isExistingFileWithAppend()) {
			RemoteProjectTemplate.appendCsvHeader(builder);
			builder.append("\n");
		}

    	for (RemoteProjectTemplate entry:  list) {
    		entry.appendCsv(builder);
        	builder.append("\n");
    	}
    	
		String message = list.size() + " project templates in list";
    	return client.standardFinishNew(message, list.size() > 0, builder);
	}

	/**
	 * Get the list of project templates
	 * 
	 * @return                     Remote project template list
	 * @throws ClientException     Uniquely defined Jira CLI exception
	 * @throws RemoteRestException Uniquely defined Jira CLI exception
	 */
	protected List<RemoteProjectTemplate> getProjectTemplateList() throws ClientException, RemoteRestException {
		return getProjectTemplateListInternal(null);
	}

	/**
	 * Get the list of project templates
	 * 
	 * @param pattern              Optional filter on name or key
	 * @return                     Remote project template list
	 * @throws ClientException     Uniquely defined Jira CLI exception
	 * @throws RemoteRestException Uniquely defined Jira CLI exception
	 */
	protected List<RemoteProjectTemplate> getProjectTemplateListInternal(Pattern pattern) throws ClientException, RemoteRestException {

		// The list is fetched once and then cached for the lifetime of this helper.
		if (projectTemplateList == null) {
			
            projectTemplateList = new ArrayList<>();
		    DefaultRequestHelper helper = client.getPseudoRequestHelper();
		    helper.setContentType(RequestContentType.URL_ENCODED);
		    helper.makeRequest("/rest/project-templates/1.0/templates");
            JSONObject json = helper.getResponseJsonLegacy();

        	String key = "projectTemplates";

            // Templates are either listed directly or grouped by project type
            
            if (json.containsKey(key)) {
                addTemplates (projectTemplateList, JsonUtils.getJsonArray(JsonUtils.getString(json, key)), pattern);
            } 
            
            else {

                JSONArray types = JsonUtils.getJsonArray(JsonUtils.getString(json, "projectTemplatesGroupedByType"));
           		for (Object object: types)  {
           			if (object instanceof JSONObject) {
           				addTemplates (projectTemplateList, JsonUtils.getJsonArray(JsonUtils.getString((JSONObject)object, key)), pattern);
           			}
           		}
            }

            if (client.getVerbose()) {
            	client.getOut().println("Project template list: " + projectTemplateList);
            }
        }

        return projectTemplateList;
    }

    /**
     * Add templates to the cached template list
     * 
     * @param list          Template list
     * @param jsonArray     Template data returned from the server
     * @param pattern       Optional filter on name or key
     */
    protected void addTemplates (List<RemoteProjectTemplate> list, JSONArray jsonArray, Pattern pattern) {

    	if (jsonArray != null) {
        	for (Object object:  jsonArray) {
        		JSONObject json = (JSONObject)object;
        		RemoteProjectTemplate remoteTemplate = new RemoteProjectTemplate (json);

        		if (pattern != null && !pattern.matcher(remoteTemplate.getName()).matches() &&  !pattern.matcher(remoteTemplate.getKey()).matches()) continue;
        		
        		projectTemplateList.add(remoteTemplate);
        	}
    	}
    }
	/**
	 * Get a project template that allows creating a project
	 * 
	 * @param template              Identifier of template to lookup
	 * @return                      Remote project template associated with indicated template for use in building the create json
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public RemoteProjectTemplate getProjectTemplate(String template) throws ClientException, RemoteRestException {
		return getProjectTemplate (template, null, null, null);
	}

	/**
	 * Get the first found project template that allows creating a project
	 * 
	 * @param template                Identifier of template to lookup
	 * @param alternateTemplate       Alternate identifier of template to lookup
	 * @param alternate2Template      Alternate2 identifier of template to lookup
	 * @param alternate3Template      Alternate3 identifier of template to lookup
	 * @return                        Remote project template associated with indicated template for use in building the create json
	 * @throws ClientException        Uniquely defined Jira CLI exception
	 * @throws RemoteRestException    Uniquely defined Jira CLI exception
	 */
	public RemoteProjectTemplate getProjectTemplate(String template, String alternateTemplate, String alternate2Template, String alternate3Template) throws ClientException, RemoteRestException {
		
        // Candidates are tried in order and the first template found wins.
        RemoteProjectTemplate remoteTemplate = RemoteProjectTemplate.findTemplate(template, getProjectTemplateList());
        if (remoteTemplate == null) {
        	remoteTemplate = RemoteProjectTemplate.findTemplate(alternateTemplate, getProjectTemplateList());
        }
        
        if (remoteTemplate == null) {
        	remoteTemplate = RemoteProjectTemplate.findTemplate(alternate2Template, getProjectTemplateList());
        }
        
        if (remoteTemplate == null) {
        	remoteTemplate = RemoteProjectTemplate.findTemplate(alternate3Template, getProjectTemplateList());
        }

        if (remoteTemplate == null) {
        	// The error lists only the names of templates that allow creating a project.
        	throw new ClientException ("Project template not found: " + template + ". Valid project templates are: " + CliUtils.listToSeparatedString(getValidProjectCreateTemplateNames(getProjectTemplateList())) + ".");
        }
        
        // A template that is found but does not allow creation throws. The remaining alternates
        // are not tried.
        if (!remoteTemplate.getAllowCreateProject().equals(Boolean.TRUE)) {
	        throw new ClientException("Create project not available for project template: " + template + ".");
        }

        return remoteTemplate;
    }

	/**
	 * Only templates that allow project creation are included in the names.
	 */
	protected List<String> getValidProjectCreateTemplateNames (List<RemoteProjectTemplate> list) {

		List<String> names = new ArrayList<String>();
		for (RemoteProjectTemplate remoteTemplate: list) {
        	if (remoteTemplate.getAllowCreateProject().equals(Boolean.TRUE)) {
        		names.add(remoteTemplate.getName());
        	}
        	
		}
		
		return names;
	}

	/**
	 * Add some useful scheme information for the project
	 * 
	 * @param remoteProject The project where information will be added
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	protected void addSchemeInfo(RemoteProject remoteProject) throws ClientException, RemoteRestException {

		addSchemeInfoInternal (remoteProject);
		
		// Warning when applicable
		
		if (client.getVerbose() && !remoteProject.isSchemeInformationAvailable()) {
			// This notice appears only in verbose mode. Otherwise missing schemes are silently
			// left empty.
			client.getOut().println ("Scheme information is not available as you do not have enough permission to access scheme information.");
		}
	}

	/** 
	 * Add some useful scheme information for the project. Schemes that cannot be accessed are left out.
	 * 
	 * @param remoteProject The project where information will be added
	 * @throws ClientException      Uniquely defined Jira CLI exception
	 * @throws RemoteRestException  Uniquely defined Jira CLI exception
	 */
	public void addSchemeInfoInternal(RemoteProject remoteProject) throws ClientException, RemoteRestException {

		// Each scheme is read separately, so one failure does not stop the others.
		boolean permissionError = false;
		try {
			JSONObject securityJson = getSchemeJson (remoteProject.getKey(), "IssueSecurityScheme");
			remoteProject.setIssueSecurityScheme(securityJson == null ? null : new RemoteIssueSecurityScheme (securityJson));
		
		} 
		
		catch (RemoteDisallowedException e) {
			// A permission denial leaves the security scheme unset and marks scheme information as
			// unavailable.
			permissionError = true;
		}

		try {
			remoteProject.setNotificationScheme(new RemoteNotificationScheme (getSchemeJson (remoteProject.getKey(), "NotificationScheme")));
		} 

		catch (RemoteDisallowedException | RemoteInvalidRequestException e) {
			permissionError = true;
		}
		
		catch (RemoteInternalServerErrorException e) {
			// A server error counts as "no notification scheme" only when its text contains this
			// substring. Any other server error is rethrown.
			if (e.toString().contains("ntern")) {
				remoteProject.setNotificationScheme(null);
			}
			
			else {
				throw e;
			}
		}
		
		catch (RemoteResourceNotFoundException e) {

			// A not-found error likewise counts as "no scheme" only when its text contains one of
			// these substrings.
			if (e.toString().contains("otif") || e.toString().contains("enachrich")) {
				remoteProject.setNotificationScheme(null);
			}
			
			else {
				throw e;
			}
		}
		
		try {
			remoteProject.setPermissionScheme (client.getPermissionHelper().getPermissionSchemeByProject(remoteProject.getKey()));
		} 
		
		catch (Exception e) {
			// Any error reading the permission scheme leaves it null and does not mark scheme
			// information as unavailable.
			remoteProject.setPermissionScheme (null);
		}

        if (client.includePriorityScheme()) {

            try {
                remoteProject.setPriorityScheme (client.getPrioritySchemeHelper().getPrioritySchemeForProject(remoteProject.getKey()));

            } catch (RemoteDisallowedException | RemoteResourceNotFoundException | RemoteInternalServerErrorException e) {
                remoteProject.setPriorityScheme (null);

            } catch (Exception e) {
                remoteProject.setPriorityScheme (null);
            }
        }

        // Only permission or invalid-request errors from the security and notification lookups set
        // this flag.
        remoteProject.setSchemeInformationNotAvailable(permissionError);
	}
	
	/**
	 * Get scheme json corresponding with specified type. In the event there is no scheme of the indicated type,
	 * null is returned.
	 * 
	 * @param key                   Project key
	 * @param type                  Scheme type
	 * @return                      JSON defining scheme
     * @throws ClientException      Uniquely defined Jira CLI exception
     * @throws RemoteRestException  Uniquely defined Jira CLI exception
     */
	public JSONObject getSchemeJson (String key, String type) throws ClientException, RemoteRestException {

		JSONObject json;
		DefaultRequestHelper helper = client.getRequestHelper();

		try {
			// The key is upper-cased here, so callers may pass any case.
			helper.makeStandardRequest (RemoteProject.getRequest(key.toUpperCase(), type));
		}
	
		catch (RemoteResourceNotFoundException e) {
			
			// If we don't have one of the scheme types handled this is an exception
			
			if (type == "IssueSecurityScheme" || type == "NotificationScheme") {
				if (client.getVerbose()) {
			    	client.getOut().println ("404 indicates there is no " + type + " associated with this project which is a valid condition.");
				}

				// A 404 for these two types means the project has no such scheme, which is a valid
				// state, so null is returned.
				return null;
			}
			
			else {
		    	if (client.getVerbose()) {
			    	client.getOut().println ("Error trying to get " + type + " information for project " + key);
		    	}
		    	
				throw e;
			}
		}
		
		json = helper.getResponseJsonLegacy();
		return json;
	}

	/**
	 * Get the list of schemes defined for the specified type.
	 * 
	 * @param type                   Scheme type
	 * @return                       Scheme list
	 * @throws ClientException       Uniquely defined Jira CLI exception
	 * @throws RemoteRestException   Uniquely defined Jira CLI exception
	 */
	public List<RemoteScheme> getSchemeList (String type) throws ClientException, RemoteRestException {

		List<RemoteScheme> list = new ArrayList<>();
		String key = getSchemeJsonKey (type);

    	// Notification schemes are paginated

		boolean paginated = "NotificationScheme".equals(type);
        // Notification schemes are fetched one per request. Three schemes take three requests at
        // startAt 0, 1 and 2, and the loop stops once the list holds "total" entries. Other types
        // take a single request.
        final int maxResults = paginated ? 1 : Integer.MAX_VALUE;
		Map<String, String> parameters = new HashMap<>();
		if (paginated) {
			parameters.put("maxResults", Integer.toString(maxResults));
		}

		DefaultRequestHelper helper = client.getRequestHelper();
		for (int startAt = 0; ; startAt += maxResults) {
			
			if (paginated) {
		    	parameters.put("startAt", Integer.toString(startAt));
			}

	        helper.setParameters(parameters);
	    	helper.makeStandardRequest(RemoteScheme.getRequest(type));
	    	
	    	JSONObject json = helper.getResponseJsonLegacy();
			JSONArray jsonArray = JsonUtils.getJsonArray (JsonUtils.getString(json, key));

			for (Object entry: jsonArray) {
	    		if (entry instanceof JSONObject) {
	    			list.add (newScheme ((JSONObject)entry, type));
	    		}
	    	}
			
			// For a paginated request, keep going until all entries are collected

			if (!paginated || list.size() >= JsonUtils.getInteger(json, "total")) {
				break;
			}
		}
		
		return list;
	}

	/**
	 * Get a new scheme of the correct type
	 * 
	 * @param json                   Scheme json
	 * @param type                   Scheme type
	 * @return                       Remote scheme of the proper derived type
	 */
	protected RemoteScheme newScheme (JSONObject json, String type) {
		
		switch (type) {
		
    		case "NotificationScheme":
    			return new RemoteNotificationScheme (json);

    		case "PermissionScheme":
    			return new RemotePermissionSchemeLegacy (json);
    			
    		case "IssueSecurityScheme":
    			return new RemoteIssueSecurityScheme (json);
    			
    		default:
    			return null;
		}
	}

	/**
	 * Get the key to use when processing JSON arrays for schemes
	 * @param type                   Scheme type
	 * @return                       Key
	 */
	protected String getSchemeJsonKey (String type) {

		// An unknown type yields a null key.
		String key = null;
		
		switch (type) {
    		case "IssueSecurityScheme":
    			key = "issueSecuritySchemes";
    			break;
    			
    		case "NotificationScheme":
    			key = "values";
    			break;
    			
    		case "PermissionScheme":
    			key = "permissionSchemes";
    			break;
		}
	
		return key;
	}

	/**
	 * Return true if the string is a valid space key and false otherwise. Single character keys are accepted.
	 * 
	 * @param name The name of the space to check
	 * @return True if name is valid space key
	 */
	protected boolean isValidSpaceKey(String name) {
		// A key is 1 to 255 ASCII letters or digits, and the whole name must match.
		return Pattern.compile("[0-9a-zA-Z]{1,255}").matcher(name).matches();
	}

	/**
	 * Add space link
	 * 
	 * @param key Project key
	 * @param name The name or key of the space (default is project key), or desired space name in the event we are going to generate it.
	 * @param autoCreate True if we should auto-create the space when it is not found.
	 * @return                       Add space message
	 * @throws ClientException       Uniquely defined Jira CLI exception
	 * @throws RemoteRestException   Uniquely defined Jira CLI exception
	 */
	public String addSpaceLink (String key, String name, boolean autoCreate) throws ClientException, RemoteRestException {

		RemoteProject remoteProject = getRemoteProject(key);
		// A blank name defaults to the project key.
		boolean isDefaultName = StringUtils.isBlank(name);
		if (isDefaultName) {
			name = remoteProject.getKey();
		}

		// Do a lookup of the space so we get whatever info on it that is necessary

		Map<String, String> spaceInfo;
		// Confluence is reached under the Jira server's "/wiki" path with the same user and
		// password.
		DefaultRemoteClient confluenceClient = client.getConfluenceClient(client.getServer() + "/wiki", client.getUser(), client.getPassword());
		
		try {
			spaceInfo = confluenceClient.getCrossClientHelper().getConfluenceSpaceInformation (name);
		}
		
		catch (NotDefinedException e) {

			// If we have a name that is not a valid space key, assume that the name is meant as a space name and use the project key

			if (autoCreate) {

				// The given name becomes the space key only when it was given explicitly and is a
				// valid key. Otherwise the project key is used. A name equal to the project key
				// takes the project's name as the space name. For project ABC named Alpha and a
				// blank name, space ABC "Alpha" is created. For the name "Team Docs", space ABC
				// "Team Docs" is created.
				String spaceKey = !isDefaultName && isValidSpaceKey(name) ? name : remoteProject.getKey();
				String spaceName = name.equals(remoteProject.getKey()) ? remoteProject.getName() : name;

				String message = confluenceClient.getCrossClientHelper().createConfluenceSpace (spaceKey, spaceName, remoteProject.getDescription());
				client.getOut().println (message);
				spaceInfo = confluenceClient.getCrossClientHelper().getConfluenceSpaceInformation (name);
			}
			
			else {
				// Without autoCreate, a missing space is passed on as NotDefinedException.
				throw e;
			}
		} 
		
		// Now add the link

		addSpaceLink (remoteProject, spaceInfo);
		// The message uses the "space" entry returned by the lookup, not the given name.
		return "Space link added from project " + remoteProject.getKey() + " to space " + spaceInfo.get("space") + ".";
	}

	/**
	 * Add space link
	 * 
	 * @param project	Remote project data
	 * @param spaceInfo Info about the space obtained from confluence
	 */
	@SuppressWarnings("unchecked")
	protected void addSpaceLink (RemoteProject project, Map<String, String> spaceInfo) throws ClientException, RemoteRestException {

		JSONObject json = new JSONObject();
		// The space key and home page id both come from the Confluence lookup.
		json.put("spaceKey", spaceInfo.get("space"));
		json.put("pageId", spaceInfo.get("homePageId"));

		DefaultRequestHelper helper = client.getRequestHelper("");
		helper.setRequestType(RequestType.PUT);
	    helper.setPostData(json);
		helper.makeRequest(getSpaceLinkRequest(project.getKey()));
	}

	/**
	 * Remove space link
	 * 
	 * @param key Project key
	 * @return    Remove space message
	 */
	public String removeSpaceLink (String key) throws ClientException, RemoteRestException {

		RemoteProject remoteProject = getRemoteProject(key);
		removeSpaceLink (remoteProject);
		return "Space link removed from project " + remoteProject.getKey() + ".";
	}
	
	/**
	 * Remove space link
	 * 
	 * @param remoteProject	Remote project data
	 */
	protected void removeSpaceLink (RemoteProject remoteProject) throws ClientException, RemoteRestException {

		DefaultRequestHelper helper = client.getRequestHelper("");
		helper.setRequestType(RequestType.DELETE);
		helper.makeRequest(getSpaceLinkRequest (remoteProject.getKey()));
	}

	/**
	 * Get (relative) space link request
	 * 
	 * @param projectKey Project key
	 */
	protected String getSpaceLinkRequest(String projectKey) throws ClientException, RemoteRestException {
		// The request path includes the cloud id from the client.
		return "/gateway/api/xflow/" + client.getCloudId() + "/" + projectKey + "/projectspace";
	}
}
