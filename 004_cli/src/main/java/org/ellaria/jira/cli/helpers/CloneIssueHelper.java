package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteInternalServerErrorException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;
import org.ellaria.jira.cli.converters.DefaultConverter;
import org.ellaria.jira.cli.fields.FieldAsId;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldIssue;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.FieldProject;
import org.ellaria.jira.cli.fields.Fields;
import org.ellaria.jira.cli.fields.FieldsMeta;
import org.ellaria.jira.cli.objects.CopyParameters;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteProject;

/**
 * Clones issues in one of two ways: REST builds a new issue through the create API and then copies
 * subtasks, attachments, links, comments and watchers itself, while the page route posts a form to
 * a clone page on the server and reads the new key from the response.
 */
public class CloneIssueHelper extends Helper {
	/**
	 * REST is the default; PLUS is only chosen when a parameter needs the Clone Plus page.
	 */
	protected enum CLONE_TYPE { REST, PLUS };
    
	public CloneIssueHelper(JiraClient client) {
		super(client);
	}
	
	/**
	 * Only propertyPrefix and requestParameters switch to PLUS, and on Cloud either one is an
	 * error instead of a silent fallback.
	 */
	protected CLONE_TYPE getCloneType() throws ClientException, RemoteRestException {
		CLONE_TYPE type = CLONE_TYPE.REST;
		/* If any user parameters require Clone Plus, turn it on. */
		String[] plusParameters = { "propertyPrefix", "requestParameters" };
		for (String entry : plusParameters) {
			if (client.getJsapResult().userSpecified(entry)) {
				if (client.isCloud())
					throw new ClientException("Parameters requested require Jira Server with Clone Plus for Jira installed. "
							+ "To avoid this error, do not use any of the following fields: "
							+ CliUtils.listToSeparatedString(Arrays.asList(plusParameters)));
				type = CLONE_TYPE.PLUS;
				if (client.getVerbose()) client.getOut().println("Clone Plus for Jira will be used for this operation because of the parameters requested.");
				break;
			}
		}
		return type;
	}
	
	/* 
	 * Clone Plus route of singleton issue clone. 
	 */
	public String cloneIssue(boolean plus, CopyParameters copyParameters) throws ClientException, RemoteRestException {
		String issue = client.getRequiredString("issue").toUpperCase();
		String dateFormat = client.getString("dateFormat");
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestAllMeta(issue);
		remoteIssue.getFields().setConverter(new DefaultConverter(client, remoteIssue.getProjectKey(), dateFormat));

		/* If the new project is not the same as the old, use plus. */
		String project = client.getCloneToProjectParameter();
		boolean projectParameterBlank = StringUtils.isBlank(project);
		if (projectParameterBlank) project = remoteIssue.getProjectKey();
		// The page-route branch that doesn't use Plus never sends a pid, so a move to another
		// project has to go through Clone Plus.
		if (StringUtils.isNotBlank(project) && !project.equalsIgnoreCase(remoteIssue.getProject().getKey()))
				plus = true;
		remoteIssue.setProject(client.getProjectHelper().getRemoteProject(project.toUpperCase()));

		String clonedIssue = cloneIssue(remoteIssue, project, true, plus, copyParameters, client.getString("requestParameters"), projectParameterBlank);
		// Null covers "no new key in the response"; a failed fetch of the new key throws instead.
		if (clonedIssue == null) throw new ClientException("Clone of issue " + issue + " failed.");

		String commentMessage = client.getCommentHelper().addCommentForCombinedOperation(clonedIssue);
		String message = "Issue " + issue + " cloned to " + clonedIssue + "." + (commentMessage!=null?" " + commentMessage:"");
		// The clone already exists when this throws, so the message still names the new key.
		if (commentMessage != null && commentMessage.contains("not added")) throw new ClientException(message);
		return message;
	}
	
	protected String cloneIssue(RemoteIssue remoteIssue, String project, boolean updateFromParameters, boolean plus, CopyParameters copyParameters,
			String additionalRequestParameters, boolean projectParameterBlank)
					throws ClientException, RemoteRestException {
		/* Prepare array parameters and the final clone issue dialog view. */
		Map<String, String[]> arrayParameters = new HashMap<String, String[]>();
	   	project = (projectParameterBlank)? remoteIssue.getProjectKey() : project;
		if (updateFromParameters) {
	 		/* Determine the issue type, defaulting to the source issue type. */
			String type = client.getIssueTypeParameter();
			if (StringUtils.isBlank(type)) {
				type = remoteIssue.getFields().getString("issuetype");
				if (StringUtils.isBlank(type))
					throw new ClientException("Unexpected error. Issue type is blank.");
			}
			/* Make sure we have the meta data. */
			if (remoteIssue.getProject().getIssueTypes().size() == 0)
				remoteIssue.setProject(client.getProjectHelper().getRemoteProject(remoteIssue.getProjectKey()));
			RemoteIssueType remoteIssueType = (RemoteIssueType) RemoteIssueType.findByNameOrIdIgnoreCase(type, remoteIssue.getProject().getIssueTypes());
			if (remoteIssueType == null) throw new ClientException("Issue type '" + type + "' not valid for this project.");
			
			/* Get fresh meta data based on the issue type parameter. */
	   		remoteIssue.getFields().setMeta(client.getIssueHelper().getCreateMeta(project, remoteIssueType.getIdString()));

	   		remoteIssue.getFields().getConverter().setRemoteProject(remoteIssue.getProject());
	   		// Tracking starts before the parameter updates, so getUpdatedFields lists only values
	   		// changed by parameters.
	   		remoteIssue.getFields().trackUpdates();
	   		client.getIssueHelper().updateFieldsFromParameters(remoteIssue.getFields(), remoteIssue.getProject());
	   		client.getIssueHelper().updateFieldsFromCustomFieldParameters(remoteIssue.getFields(), remoteIssue.getProject());
			
		}
		// A changed summary forces Clone Plus. Issuetype is left out of the array parameters
		// because Plus gets it separately as an id further down.
		for (String field : remoteIssue.getFields().getUpdatedFields()) {
			if (!plus && field.equals("summary")) plus = true;
			if (!field.equalsIgnoreCase("issuetype")) 
				arrayParameters.put(field, remoteIssue.getFields().get(field).getStringArray());
		}
		
		/* Prepare other parameters. */
		Map<String, String> parameters = new HashMap<String, String>();
	   	parameters.put("id", remoteIssue.getIdString());
	   	parameters.put("Create", "Create");
	   	parameters.put("retainUnspecified", "true");
	   	parameters.put(client.getString("requestParameters"), null);
	   	if (client.getJsapResult().userSpecified("fieldExcludes"))
	   		arrayParameters.put("fieldExclude", client.getFieldExcludeList().toArray(new String[0]));
	   	if (copyParameters.copyLinks())
	   		parameters.put("cloneLinks", "true");
	   	if (copyParameters.copyAttachments())
	   		parameters.put("cloneAttachments", "true");
		if (copyParameters.copySubtasks())
			parameters.put("cloneSubTasks", "true");

	   	/* 
		 * Prepare strings defining the clone operation. 
		 */
	   	String jsp = (client.getJsapResult().userSpecified("jsp"))?client.getString("jsp"):
	   								(plus)?"ClonePlusDetails":"CloneIssueDetails";
	   	// A page name with no dot gets ".jspa" added, so "ClonePlusDetails" becomes
	   	// "/secure/ClonePlusDetails.jspa", while a name like "x.jsp" is kept as given.
	   	String request = "/secure/" + jsp + (jsp.contains(".") ? "" : ".jspa");
	   	if (plus) {
	   		/* Conditionally add Clone Plus parameters. */
	   	   	String propertyPrefix = client.getString("propertyPrefix");
	   	   	if (!propertyPrefix.equals(""))
	   	   		parameters.put("propertyPrefix", propertyPrefix);
	   		if (copyParameters.copyComments())
	   			parameters.put("copyComments", "true");
	   		if (copyParameters.copyWatchers())
	   			parameters.put("copyWatchers", "true");
			if (copyParameters.copySubtaskEstimates())
				parameters.put("copySubtaskEstimates", "true");
			if (copyParameters.useParentVersions())
				parameters.put("useParentVersions", "true");

			/* Add the Clone Plus clone estimate parameters and remove the timetracking JSON parameter. */
	   		String originalEstimate = client.getStringOrNull("originalEstimate");
	   		// Any explicit estimate drops the timetracking field, so the Plus estimate parameters
	   		// are the only source for it.
	   		if (originalEstimate != null) {
	   			parameters.put("originalEstimate", originalEstimate);
	   			arrayParameters.remove("timetracking");
	   		}
	   		String estimate = client.getStringOrNull("estimate");
	   		if (estimate != null) {
	   			parameters.put("remainingEstimate", estimate);
	   			arrayParameters.remove("timetracking");
	   		}
	   		String timeSpent = client.getStringOrNull("timeSpent");
	   		if (timeSpent != null) {
	   			parameters.put("timeSpent", timeSpent);
	   			arrayParameters.remove("timetracking");
	   		}

	   		/* Enforce the semantics of the pid parameter for clone plus by evaluating it. */
			RemoteProject remoteProject = null;
	   		// The pid is sent when there is no prefix or when a target project was named. With a
	   		// prefix and no project, the pid is left out.
	   		if (propertyPrefix.equals("") || !projectParameterBlank) {
	   			remoteProject = client.getProjectHelper().getRemoteProject(project);
	   			parameters.put("pid", remoteProject.getIdString());
	   		}
	   		
	   		/* Enforce the semantics of the issuetype parameter for clone plus by interpreting it. */
			String type = client.getIssueTypeParameter();
			// The issue type is turned into an id valid in the target project before it is sent.
			if (!type.equals("")) {
				if (remoteProject == null)
					remoteProject = client.getProjectHelper().getRemoteProject(project);
				RemoteIssueType remoteType = client.getSystemHelper().getRemoteIssueType(type, remoteProject.getKey());
		   		parameters.put("issuetype", remoteType.getIdString());
			}
			
			if (client.getVerbose()) client.getOut().println("Clone Plus add-on used for this operation.");
			
			/* Pass in any additional clone request parameters. */
			if (additionalRequestParameters != null)
				parameters.put(additionalRequestParameters, null);
   		} else {
    		/* Regular clone takes the summary directly. */
	   		parameters.put("summary", remoteIssue.getFields().getString("summary"));
		}
		
		/*
		 * Initiate the clone request.
		 */
		DefaultRequestHelper helper = client.getPseudoRequestHelper();
		try {
			helper.setRequestType(DefaultRequestHelper.RequestType.POST);
			helper.setContentType(DefaultRequestHelper.RequestContentType.XML);
			helper.setParameters(CliUtils.generateParameterString(parameters, false)
					+ CliUtils.generateParameterStringFromArray(arrayParameters));
			helper.makeRequest(request);
		} catch (RemoteResourceNotFoundException e) {
			// A 404 on the Plus page is taken to mean the add-on is missing. On the regular page,
			// the original exception is rethrown.
			if (plus)
				throw new ClientException("This operation requires Clone Plus for JIRA be installed on the JIRA server.");
			throw e;
		} catch (RemoteInternalServerErrorException e) {
			throw new ClientException("Request is invalid. Check the parameters to ensure this is a well defined clone operation. "
					+ "Server is responding with a 500 error code.");
		}
		
		/* Check the response for a success or failure. */
		String responseUrl = helper.getResponseUrl().toString();
		// Success is read from the redirect URL. If it is blank, or still carries the source key,
		// the form was shown again and no clone was made.
		String clonedIssue = JiraUtils.searchForIssueKey(CliUtils.decode(responseUrl), null); 
		if (StringUtils.isBlank(clonedIssue) || clonedIssue.equalsIgnoreCase(remoteIssue.getKey())) {
			/* If the request failed, inform user. */
			if (responseUrl.contains("permission")) {
				if (client.getVerbose()) client.getOut().println("Permission problem running a pseudo rest action.");
			}
			clonedIssue = null;
		}

		/* A successful clone is indicated by a new issue key in the response URL. */
		RemoteIssue remoteClone = null;
		if (clonedIssue != null) {
			try {
				// Fetching the clone confirms it exists and gives the id and URL for the replace
				// map. If the fetch fails, an error naming the new key and the cause is thrown.
				remoteClone = client.getIssueHelper().getIssueSimple(clonedIssue);
				client.getReplaceMap().put("clone", clonedIssue);
				client.getReplaceMap().put("cloneId", remoteClone.getIdString());
				client.getReplaceMap().put("cloneUrl", remoteClone.getViewUrl(client.getServer()));
				client.setReferenceReplacement(clonedIssue);
			} catch (RemoteRestException e) {
				throw new ClientException("Issue " + remoteIssue.getKey() + " cloned to " + clonedIssue
						+ " but the new issue could not be retrieved. " + e.getMessage());
			}
			return clonedIssue;
		} else {
			/* If the direct jspa response body contained errors, report the first one. */
			String regex = "<div class=\"error\"[^<]*>([^<]*)</div>";
			// DOTALL lets the error text span lines. Only the first error is reported, and only
			// &#39; and &quot; are unescaped.
			Pattern errorPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher errorMatcher = errorPattern.matcher(helper.getResponseData());
			if (errorMatcher.find())
				throw new ClientException(((errorMatcher.group(1)).replaceAll("&#39;", "'")).replaceAll("&quot;", "\""));

			if (client.getDebug()) client.getOut().println("Response data: " + helper.getResponseData());
			
			throw new ClientException("Unknown error cloning " + remoteIssue.getKey() + ((plus)?" using Clone Plus":"") + ".");
		}
	}
	
	/**
	 * On the PLUS route, the toProject and type arguments are ignored, and the project and type
	 * are read from the client parameters instead.
	 */
	public String cloneIssue(String issue, String toProject, String type) throws ClientException, RemoteRestException {
		String parent = client.getString("parent");
		CopyParameters copyParameters = new CopyParameters(client);
		/* Select the type of clone to use. */
		CLONE_TYPE cloneType = getCloneType();
		switch (cloneType) {
		case REST:
			return cloneIssueRest(issue, toProject, type, copyParameters, parent, true);
		default:
			return cloneIssue(cloneType == CLONE_TYPE.PLUS, copyParameters);
		}		
	}

	public String cloneIssueRest(String issue, String toProject, String type, 
			CopyParameters copyParameters, String parent, boolean throwException) throws ClientException, RemoteRestException {
		/* 
		 * We need deep meta data on the source issue. 
		 * We use our own clone wrappers for subtasks and other issues in order to layer on our own copy functionality. 
		 */
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestAllMeta(issue);
		// A target parent is only looked up when the source is a subtask and a parent parameter
		// was given.
		RemoteIssue targetParent =  (remoteIssue.isSubtask() && StringUtils.isNotBlank(parent))?
				client.getIssueHelper().getIssueSimple(parent): null;
		RemoteIssue sourceParent = null;
		if (copyParameters.useParentVersions() && remoteIssue.isSubtask()) {
			String versionFields = (copyParameters.useParentVersions())?"fixVersions,versions":"";
			sourceParent = client.getIssueHelper().getRemoteIssueRestWithSpecificFields(
						remoteIssue.getParentKey(), versionFields);
			sourceParent.getFields().setConverter(
			   		new DefaultConverter(client, sourceParent.getProjectKey(), null));
		}
		CopyResult copyResult = cloneIssue(remoteIssue, toProject, type, true, copyParameters, copyParameters.useParentVersions(), sourceParent, targetParent, throwException);
		// Partial copy failures are added to the message, not thrown.
		String errorMessage = (copyResult.wasSuccessful())?"":" " + copyResult.getMessage(false, false, false);
		RemoteIssue newIssue = copyResult.getIssue();
		String commentMessage = client.getCommentHelper().addCommentForCombinedOperation(newIssue.getKey());

		/* Report the outcomes. */
		String message = "Issue " + remoteIssue.getKey() + " cloned to " + newIssue.getKey() + "." + errorMessage
				+ (commentMessage!=null?" " + commentMessage:"");
		if (throwException && commentMessage != null && commentMessage.contains("not added")) throw new ClientException(message);
		return message;
	}
	
	/*
	 * Always respect updateFromParameters.
	 * Potentially recursive method.  Use sensibly.
	 */
	protected CopyResult cloneIssue(RemoteIssue remoteIssue, String toProject, String toType, boolean updateFromParameters,
			CopyParameters copyParameters, boolean useParentVersions,
			RemoteIssue parentIssue, RemoteIssue targetParent,
			boolean throwError) throws ClientException, RemoteRestException {
		/* Collect parameters. */
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		String link = client.getStringOrNull("link");
		
		/* Parse parameters. */
		String currentProject = remoteIssue.getProject().getKey();
		Fields fields = remoteIssue.getFields();

		remoteIssue.getFields().setConverter(
		   		new DefaultConverter(client, currentProject, client.getString("dateFormat")));

		/* If a different project is specified, use that one. */
		String newProject = StringUtils.isNotBlank(toProject)?toProject.toUpperCase():currentProject;
		String newType = StringUtils.isNotBlank(toType)?toType:remoteIssue.getIssueType();

		/* 
		 * Determine if we are changing projects.
		 * Get the minimal projects needed to complete the clone. 
		 */
		boolean sameProject = currentProject.equals(newProject);
		RemoteProject remoteProject = client.getIssueHelper().getProject(currentProject);
		RemoteProject toRemoteProject = (sameProject)?remoteProject:client.getIssueHelper().getProject(newProject);

		/* Get meta data on the new type. */
		RemoteIssueType remoteIssueType = getIssueType(toRemoteProject, newType);
		FieldsMeta fieldsMeta = client.getIssueHelper().getCreateMeta(
				toRemoteProject.getKey(), remoteIssueType.getIdString());

		fields.setMeta(fieldsMeta);

		/* Clear unwanted values and update location specific fields. */
		/* Clear estimated value data. */
		boolean copyEstimates = (copyParameters.copyEstimates() && !remoteIssue.isSubtask()) ||
				(copyParameters.copySubtaskEstimates() && remoteIssue.isSubtask());
		// A converter for the target project is only passed when the project changes. Field
		// excludes are checked against the target create metadata.
		Fields newFields = fields.cloneForCopy(
				(sameProject)?null:new DefaultConverter(client, toRemoteProject, null), copyEstimates,
				getValidatedFieldExcludeList(fieldsMeta));
		// Project and issue type are set after cloneForCopy so they always point at the target,
		// whatever was copied.
		newFields.put("project", new FieldProject("project", toRemoteProject.getIdString()));
		newFields.put("issuetype", new FieldAsId("issuetype", remoteIssueType.getId()));

		// A parent is only set when one is given and the target type is a subtask type.
		if (targetParent != null && remoteIssueType.isSubtask())
			newFields.put("parent", new FieldIssue("parent", targetParent.getJson()));
		
		/* Copy over version fields. */
		if (useParentVersions && remoteIssue.isSubtask() && parentIssue != null) {
			// Parent versions are copied before the parameter updates, so parameters can still
			// override them.
			parentIssue.getFields().copyField("fixVersions", newFields);
			parentIssue.getFields().copyField("versions", newFields);
		}

		/* Update from parameters. */
   		if (updateFromParameters) {
   			// Parameter values are resolved against the target project.
   			client.getIssueHelper().updateFieldsFromParameters(newFields, toRemoteProject);
   			client.getIssueHelper().updateFieldsFromCustomFieldParameters(newFields, toRemoteProject);
   		}
   		
		/* Create the initial clone. */
   		RemoteIssue clonedIssue = client.getIssueHelper().createIssue(toRemoteProject, newFields);

		/* Prepare results for future use. */
		client.getReplaceMap().put("clone", clonedIssue.getKey());
		client.getReplaceMap().put("cloneId", clonedIssue.getIdString());
		client.getReplaceMap().put("cloneUrl", clonedIssue.getViewUrl(client.getServer()));
		client.setReferenceReplacement(clonedIssue.getKey());
		
		/* Link to the original. */
		if (link != null) {
			String message = client.getLinkHelper().linkIssue(clonedIssue, remoteIssue.getKey(), link, null, null, null, null);
			if (!quiet) client.getOut().println(message);
		}
		
		/* Initialize copy result. */
		CopyResult copyResult = new CopyResult(clonedIssue);
		// Subtasks never copy subtasks, so the recursion through copySubtasks is at most one level
		// deep.
		if (copyParameters.copySubtasks() && !remoteIssue.isSubtask())
			copySubtasks(copyResult, remoteIssue, clonedIssue, copyParameters, useParentVersions, throwError);

		/* Copy attachments, if requested and allowed by the environment. */
		if (copyParameters.copyAttachments()) {
			String message = client.getAttachmentHelper().copyAttachments(copyResult, remoteIssue, clonedIssue, null, null, true, false);
			if (!quiet && StringUtils.isNotBlank(message)) client.getOut().println(message);
		}
		
		/* Copy links, if requested and allowed by the environment. */
		if (copyParameters.copyLinks()) {
			String message = client.getLinkHelper().copyLinks(copyResult, remoteIssue, clonedIssue, true, false);
			if (!quiet && StringUtils.isNotBlank(message)) client.getOut().println(message);
		}
		
		/* Copy comments, if requested and allowed by the environment. */
		if (copyParameters.copyComments()) {
			String message = client.getCommentHelper().copyComments(copyResult, remoteIssue, clonedIssue, true, false);
			if (!quiet && StringUtils.isNotBlank(message)) client.getOut().println(message);
		}
		
		/* Copy watchers, if requested and allowed by the environment. */
		if (copyParameters.copyWatchers()) {
			String message = client.getVoteWatchHelper().copyWatchers(copyResult, remoteIssue, clonedIssue, true, false);
			if (!quiet && StringUtils.isNotBlank(message)) client.getOut().println(message);
		}
		
		return copyResult;
	}
	
	/*
	 * Make sure the fieldExcludes parameter is valid and convert to canonical ids.
	 */
	protected List<String> getValidatedFieldExcludeList(FieldsMeta fieldsMeta) throws RemoteRestException, ClientException {
		List<String> fieldExcludeList = new ArrayList<String>();
		for (String key : client.getFieldExcludeList()) {
			// CLI names are mapped to field names before the lookup. Names that are not found are
			// dropped, and this is reported only in verbose mode.
			FieldMeta fieldMeta = fieldsMeta.find(FieldConstants.fromCliName(key));
			if (fieldMeta != null)
				fieldExcludeList.add(fieldMeta.getId());
			else if (client.getVerbose()) {
				client.getOut().println("Field " + CliUtils.quoteString(key) + " in the fieldExcludes parameter is not valid. Ignore.");
			}
		}
		return fieldExcludeList;
	}
	
	/*
	 * Copy subtasks.
	 */
	protected void copySubtasks(CopyResult copyResult, RemoteIssue sourceParent, RemoteIssue targetParent,
			CopyParameters copyParameters, boolean useParentVersions, boolean throwException) throws ClientException, RemoteRestException {
		/* Get all the subtasks for this issue. */
		String jql = "parent=" + sourceParent.getKey() + " order by created asc";
		List<RemoteIssue> subtaskList = client.getIssueHelper().getIssueList(jql, null, Integer.MAX_VALUE);
		// localResult counts only this parent's subtasks for the message, while copyResult keeps
		// adding up across calls.
		CopyResult localResult = new CopyResult(copyResult.getIssue());
		for (RemoteIssue subtask : subtaskList) {
			RemoteIssue subtaskClone = null;
			try {
				subtask = client.getIssueHelper().getRemoteIssueRestAllMeta(subtask.getKey());
				subtask.getFields().setConverter(
				   		new DefaultConverter(client, subtask.getProjectKey(), client.getString("dateFormat")));

				// Subtasks keep their type and skip parameter updates. With throwError true, their
				// own failures come back as exceptions and are counted below.
				subtaskClone = cloneIssue(subtask, targetParent.getProjectKey(), 
					/* Subtasks can't change type. */
					subtask.getIssueType(), false, copyParameters, useParentVersions, 
					sourceParent, targetParent, true).getIssue();
				
				/* Count the new subtask copies. */
				localResult.incrementSuccessCount(CopyResult.KEY.SUBTASKS);
				copyResult.incrementSuccessCount(CopyResult.KEY.SUBTASKS);
				if (client.getVerbose())
					client.getOut().println("Subtask " + subtask.getKey() + " copied to " + subtaskClone.getKey() + " with parent " + targetParent.getKey() + ".");

				/* Update the copyResult map. */
				copyResult.addSubtaskClone(subtask, subtaskClone);
			} catch (RemoteRestException | ClientException e) {
				/* Count the failures and continue. */
				localResult.incrementFailedCount(CopyResult.KEY.SUBTASKS);
				copyResult.incrementFailedCount(CopyResult.KEY.SUBTASKS);
				client.getOut().println("Failed to copy subtask " + subtask.getKey() + ". Error: " + e.getMessage());
			} catch (Exception e) {
				localResult.incrementFailedCount(CopyResult.KEY.SUBTASKS);
				copyResult.incrementFailedCount(CopyResult.KEY.SUBTASKS);
				client.getOut().println("Unexpected exception. " + e.toString());
				throw e;
			}
		}
		
		/* Report the outcome. */
		String message = (localResult.getSuccessCount(CopyResult.KEY.SUBTASKS) ==0)?"":    
		localResult.getSuccessCount(CopyResult.KEY.SUBTASKS) + " subtasks copied as children of " + targetParent.getKey() + ". ";
		// When throwing, this happens only after every subtask was tried, and the parent clone
		// stays in place.
		if (localResult.hasFailed(CopyResult.KEY.SUBTASKS)) {
			message += localResult.getFailedMessage(CopyResult.KEY.SUBTASKS);
			if (throwException) throw new ClientException(message);
		}
		if (StringUtils.isNotBlank(message) && !client.getJsapResult().userSpecified("quiet"))
			client.getOut().println(message);
	}

	/**
	 * Separates a type that doesn't exist at all from a type that exists but isn't allowed in the
	 * project, so each gets its own message.
	 */
	protected RemoteIssueType getIssueType(RemoteProject remoteProject, String type) throws ClientException, RemoteRestException {
		/* Verify the type is legal for the project. */
		RemoteIssueType remoteIssueType = (RemoteIssueType) RemoteIssueType.findByNameOrIdIgnoreCase(type, remoteProject.getIssueTypes());
		if (remoteIssueType == null) {
			/* Verify the type is a legal issue type. */
			remoteIssueType = (RemoteIssueType) RemoteIssueType.findByNameOrIdIgnoreCase(type, client.getCacheHelper().getIssueTypeList());
			if (remoteIssueType == null)
				throw new ClientException("'" + type + "' is not a defined issue type.");
			else
				throw new ClientException("'" + remoteIssueType.getName() + "' (" + remoteIssueType.getIdString() + ") is not a valid issue type for project " + remoteProject.getKey() + ".");
		}
		return remoteIssueType;
	}
	
	/*
	 * Bulk copy issues with a search string.
	 */	
	public String cloneIssues(String toProject, String search, boolean doContinue) throws ClientException, RemoteRestException {
		/* Get basic parameter values. */
		CopyParameters copyParameters = new CopyParameters(client);
		// This reads the user-specified flag directly, not copyParameters.
		boolean useParentVersions = client.getJsapResult().userSpecified("useParentVersions");
		
		if (!"".equals(search) && client.getVerbose()) client.getOut().println("Search: " + search);
		String toType = client.getIssueTypeParameter();
		// The type is turned into an id only when a target project is given. Otherwise it is
		// passed on as typed.
		if (StringUtils.isNotBlank(toProject)) {
			/* Get/store the destination project. */
		   	RemoteProject toRemoteProject = client.getProjectHelper().getRemoteProject(toProject);
			if (StringUtils.isNotBlank(toType))
				toType = getIssueType(toRemoteProject, toType).getIdString();
		}
		
		/* Get all of the issues. */
		int goodCount = 0, failCount = 0;
		int limit = client.getLimitParameter();
		List<RemoteIssue> list = client.getIssueHelper().getIssueList(search, null, limit);

		/* Which type of clone should be used? */
		CLONE_TYPE cloneType = getCloneType();
		
		/* Initialize clone counts. */
		CopyResult copyResult = (cloneType.equals(CLONE_TYPE.REST)) ? new CopyResult(null) : null;
 
		String versionFields = (useParentVersions)?"fixVersions,versions":"";
		CopyLinksHelper copyLinksHelper = (copyParameters.copyLinks())?new CopyLinksHelper(client):null;

		/* Copy the issues. */
		for (RemoteIssue entry : list) {
			RemoteIssue newIssue = null;
			RemoteIssue parentIssue = null;
			if (useParentVersions && entry.isSubtask())
				parentIssue = client.getIssueHelper().getRemoteIssueRestWithSpecificFields(
						entry.getParentKey(), versionFields);
			// This refetch and the parent lookup above run outside the try, so a failure here ends
			// the whole bulk run instead of counting one failure.
			entry = client.getIssueHelper().getRemoteIssueRestAllMeta(entry.getKey());
			try {
				/* Handle the various copy types. */
				switch (cloneType) {
				case REST:
					/* The RestCopy has links to run at the end when all the issues have been copied. */
					copyParameters.setCopyLinks(false);
					CopyResult localResult = cloneIssue(entry, toProject, toType, false, copyParameters,  useParentVersions,
							parentIssue, null, false);
					newIssue = localResult.getIssue();
					copyResult.mergeResults(localResult);

					/* Collect information to fix links at the end. */
					if (copyLinksHelper != null) {
						copyLinksHelper.add(entry, newIssue);
						/* Collect the subtask clone map. */
						if (copyParameters.copySubtasks())
							copyLinksHelper.addSubtaskCloneMap(localResult.getSubtaskCloneMap());
					}
					break;
				default: 				
					/* Clone issue from the entry ID. */
					boolean plus = cloneType == CLONE_TYPE.PLUS;
					String dateFormat = client.getString("dateFormat");
					RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestForUpdate(entry.getKey());
					remoteIssue.getFields().setConverter(
					   		new DefaultConverter(client, remoteIssue.getProjectKey(), dateFormat));
					
					/* If the new project is not the same as the old, use plus. */
					boolean toProjectParameterBlank = StringUtils.isBlank(toProject);
					if (!toProjectParameterBlank && !toProject.equalsIgnoreCase(remoteIssue.getProject().getKey()))
							plus = true;
					if (StringUtils.isNotBlank(toProject))
						remoteIssue.setProject(client.getProjectHelper().getRemoteProject(toProject.toUpperCase()));
					String clonedIssue = cloneIssue(remoteIssue, toProject, true, plus, copyParameters, client.getString("requestParameters"),
							toProjectParameterBlank);
					if (clonedIssue == null) throw new ClientException("Clone of issue " + entry + " failed.");
					
					newIssue = client.getIssueHelper().getIssueSimple(clonedIssue);
					break;
				}
			} catch (Exception e) {
				if (client.getDebug()) e.printStackTrace(client.getOut());
				client.getOut().println(e.getMessage());
			}
			
			if (newIssue == null) {
				failCount++;
				client.getOut().println("Clone of issue " + entry.getKey() + " failed.");
			} else {
				String parentMessage = (newIssue.isSubtask())?"Parent is " + newIssue.getParentKey() + ". ":"";
				String message = "Issue " + entry.getKey() + " cloned to " + newIssue.getKey() + ". " + parentMessage;
				if (copyResult != null) message += copyResult.getMessage(false, true, false);
				client.getOut().println(message);
				goodCount++;
			}

			/* Stop on errors unless continue is true. */
			if (!doContinue && (failCount > 0 || copyResult != null && copyResult.hasFailed())) break; 
		}

		/* Handle links if they were turned off explicitly. */
		if (copyLinksHelper != null) {
			copyLinksHelper.copyLinks();
			copyLinksHelper.correctEpicLinks();
		}
		
		/* Generate status messages. */
		String issueSuccessMessage = goodCount + " issues cloned" + 
			(("".equals(toProject))?"":" to project " + toProject) + ". ";
		String issueFailedMessage = (failCount == 0)?"":failCount + " issues failed to be cloned. ";
		
		String message = issueFailedMessage + issueSuccessMessage;
		if (copyResult != null) message += copyResult.getMessage(false, true, false);
		
		// Any failure throws with the full summary, and clones already made are not removed.
		if (failCount > 0 || copyResult != null && copyResult.hasFailed())
			throw new ClientException(message);

		return message;
	}
}
