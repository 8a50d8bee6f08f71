package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;
import org.ellaria.jira.cli.fields.FieldAsId;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldIssue;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.FieldProject;
import org.ellaria.jira.cli.fields.Fields;
import org.ellaria.jira.cli.fields.FieldsMeta;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.CopyResult.KEY;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteProject;

/**
 * Clones issues either with REST create calls (REST) or by posting to a clone jspa through the
 * pseudo REST helper (PLUS). Each successful clone updates the client's "clone" and "cloneId"
 * replacements.
 */
public class CloneIssueHelper extends JiraHelper {

	/**
	 * REST creates the copy through the REST API. PLUS posts to the Clone Plus for JIRA jspa,
	 * which only works on Server.
	 */
	protected enum CLONE_TYPE {
		REST, PLUS
	};

	public CloneIssueHelper(JiraClient client) {
		super(client);
	}

	/**
	 * Gets the type of clone to use based on the parameters requested.
	 * 
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected CLONE_TYPE getCloneType() throws ClientException, RemoteRestException {

		// REST is used unless propertyPrefix or requestParameters was given. These need the Clone
		// Plus jspa, which cannot be reached on Cloud.
		CLONE_TYPE type = CLONE_TYPE.REST;

		String[] plusParameters = { "propertyPrefix", "requestParameters" };

		for (String entry : plusParameters) {
			if (!client.getJsapResult().userSpecified(entry)) {
				continue;
			}

			// going to jspa will not work on JIRA Cloud
			if (client.isCloud()) {
				throw new ClientException("Parameters requested require JIRA Server with Clone Plus for JIRA installed. "
						+ "To avoid this error, do not use any of the following fields: " + CliUtils.listToSeparatedString(Arrays.asList(plusParameters)));
			}

			type = CLONE_TYPE.PLUS;

			if (client.getVerbose()) {
				client.getOut().println("Clone Plus for JIRA will be used for this operation because of the parameters requested.");
			}

			// The first user-specified Clone Plus parameter decides the type, so the rest are not
			// checked.
			break;

		}

		return type;
	}

	/**
	 * This provides the old functionality where a clone is performed using the clone jspa.
	 * 
	 * @param plus
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String cloneIssue(boolean plus) throws ClientException, RemoteRestException {

		String issue = client.getRequiredString("issue").toUpperCase();

		String dateFormat = client.getString("dateFormat");

		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestAllMeta(issue);
		remoteIssue.getFields().setConverter(new DefaultConverter(client, remoteIssue.getProjectKey(), dateFormat));

		String project = client.getCloneToProjectParameter();

		boolean projectParameterBlank = StringUtils.isBlank(project);

		// use current project for clone if none specified
		if (projectParameterBlank) {
			project = remoteIssue.getProjectKey();
		}

		// a different project requested with result in a plus add-on call
		if (StringUtils.isNotBlank(project) && !project.equalsIgnoreCase(remoteIssue.getProject().getKey())) {
			plus = true;
		}

		// replace project for project creation
		remoteIssue.setProject(client.getProjectHelper().getRemoteProject(project.toUpperCase()));

		String clonedIssue = cloneIssue(remoteIssue, project, true, plus, client.getString("requestParameters"), projectParameterBlank);

		if (clonedIssue == null) {
			throw new ClientException("Clone of issue " + issue + " failed.");
		}

		String commentMessage = client.getCommentHelper().addCommentForCombinedOperation(clonedIssue);

		String message = "Issue " + issue + " cloned to " + clonedIssue + "." + (commentMessage != null ? " " + commentMessage : "");

		// The clone already exists at this point. A failed combined comment still turns the result
		// into an error, and the message keeps the new key.
		if (commentMessage != null && commentMessage.contains("not added")) {
			throw new ClientException(message);
		}

		return message;
	}

	/**
	 * Clones one remoteIssue and returns the clonedIssue key.
	 * 
	 * @param remoteIssue
	 * @param project
	 * @param updateFromParameters
	 *            sets the update field in the Fields if true, the fields were fetched with all
	 * @param plus
	 *            true for plus and false for core jira
	 * @param additionalRequestParameters
	 * @param projectParameterBlank
	 * @return
	 * @throws RemoteRestException
	 */
	protected String cloneIssue(RemoteIssue remoteIssue, String project, boolean updateFromParameters, boolean plus, String additionalRequestParameters, boolean projectParameterBlank)
			throws ClientException, RemoteRestException {
		Map<String, String[]> arrayParameters = new HashMap<String, String[]>();

		// A blank project parameter means the clone stays in the source issue's project.
		project = projectParameterBlank ? remoteIssue.getProjectKey() : project;

		if (updateFromParameters) {
			String type = client.getIssueTypeParameter();

			if (StringUtils.isBlank(type)) {
				type = remoteIssue.getFields().getString("issuetype");
				if (StringUtils.isBlank(type)) {
					throw new ClientException("Unexpected error. Issue type is blank.");
				}
			}
			// A project without loaded issue types is fetched again by key, so the type lookup
			// below has a list to search.
			if (remoteIssue.getProject().getIssueTypes().size() == 0) {
				remoteIssue.setProject(client.getProjectHelper().getRemoteProject(remoteIssue.getProjectKey()));
			}
			RemoteIssueType remoteIssueType = RemoteIssueType.find(type, remoteIssue.getProject().getIssueTypes());
			if (remoteIssueType == null) {
				throw new ClientException("Issue type '" + type + "' not valid for this project.");
			}

			remoteIssue.getFields().setMeta(client.getRemoteHelper().getCreateMeta(project, remoteIssueType.getIdString()));
			remoteIssue.getFields().getConverter().setRemoteProject(remoteIssue.getProject());

			// Tracking starts before the parameter updates, so getUpdatedFields below reports the
			// fields those parameters changed.
			remoteIssue.getFields().trackUpdates();

			client.getIssueHelper().updateFieldsFromParameters(remoteIssue.getFields(), remoteIssue.getProject());
			client.getIssueHelper().updateFieldsFromCustomFieldParameters(remoteIssue.getFields(), remoteIssue.getProject());

		}

		// build list of request parameters of fields requiring a jira-plus add-on
		// jira already knows the bare minimum about the summary, issue type, and project
		for (String field : remoteIssue.getFields().getUpdatedFields()) {
			// A changed summary switches the request to Clone Plus. On the core path only the
			// source summary is sent.
			if (!plus) {
				if (field.equals("summary")) {
					plus = true;
				}
			}

			// issue type is not passed as a field parameter
			if (!field.equalsIgnoreCase("issuetype")) {
				arrayParameters.put(field, remoteIssue.getFields().get(field).getStringArray());
			}
		}

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", remoteIssue.getIdString());
		parameters.put("Create", "Create");
		parameters.put("retainUnspecified", "true");
		parameters.put(client.getString("requestParameters"), null);

		// operation level exclusions
		if (client.getJsapResult().userSpecified("fieldExcludes")) {
			// fieldExcludes is split on commas and trimmed, so "a, b" becomes ["a", "b"]. Any
			// exclusion forces Clone Plus.
			String[] fieldExcludes = client.getString("fieldExcludes").split(",");

			for (int i = 0; i < fieldExcludes.length; i++) {
				fieldExcludes[i] = fieldExcludes[i].trim();
			}

			arrayParameters.put("fieldExclude", fieldExcludes);

			// must be a plus function
			plus = true;
		}

		if (client.getJsapResult().userSpecified("copyLinks")) {
			parameters.put("cloneLinks", "true");
		}

		if (client.getJsapResult().userSpecified("copyAttachments")) {
			parameters.put("cloneAttachments", "true");
		}

		if (client.getJsapResult().userSpecified("copySubtasks")) {
			parameters.put("cloneSubTasks", "true");
		}

		// An explicit jsp parameter overrides the form chosen by the plus flag.
		String jsp = client.getJsapResult().userSpecified("jsp") ? client.getString("jsp") : (plus ? "ClonePlusDetails" : "CloneIssueDetails");

		// A jsp value containing a dot is used as given. Otherwise ".jspa" is appended, so
		// "ClonePlusDetails" becomes "/secure/ClonePlusDetails.jspa".
		String request = "/secure/" + jsp + (jsp.contains(".") ? "" : ".jspa");

		if (plus) {

			String propertyPrefix = client.getString("propertyPrefix");

			if (!propertyPrefix.equals("")) {
				parameters.put("propertyPrefix", propertyPrefix);
			}

			if (client.getJsapResult().userSpecified("copyComments")) {
				parameters.put("copyComments", "true");
			}

			if (client.getJsapResult().userSpecified("copyWatchers")) {
				parameters.put("copyWatchers", "true");
			}

			if (client.getJsapResult().userSpecified("copySubtaskEstimates")) {
				parameters.put("copySubtaskEstimates", "true");
			}

			if (client.getJsapResult().userSpecified("useParentVersions")) {
				parameters.put("useParentVersions", "true");
			}

			// Any of originalEstimate, estimate or timeSpent drops the copied timetracking field,
			// so the separate values are the only time tracking sent.
			String originalEstimate = client.getStringOrNull("originalEstimate");
			if (originalEstimate != null) {
				parameters.put("originalEstimate", originalEstimate);

				// remove if it exists
				arrayParameters.remove("timetracking");
			}

			String estimate = client.getStringOrNull("estimate");
			if (estimate != null) {
				parameters.put("remainingEstimate", estimate);

				// remove if it exists
				arrayParameters.remove("timetracking");
			}

			String timeSpent = client.getStringOrNull("timeSpent");
			if (timeSpent != null) {
				parameters.put("timeSpent", timeSpent);

				// remove if it exists
				arrayParameters.remove("timetracking");
			}

			RemoteProject remoteProject = null;

			// required project parameter for a different cloned project
			if (propertyPrefix.equals("") || !projectParameterBlank) {

				remoteProject = client.getProjectHelper().getRemoteProject(project);

				parameters.put("pid", remoteProject.getIdString());
			}

			String type = client.getIssueTypeParameter();
			if (!type.equals("")) {
				if (remoteProject == null) {
					remoteProject = client.getProjectHelper().getRemoteProject(project);
				}
				RemoteIssueType remoteType = client.getSystemHelper().getRemoteIssueType(type, remoteProject.getKey());
				parameters.put("issuetype", remoteType.getIdString());
			}

			if (client.getVerbose()) {
				client.getOut().println("Clone Plus add-on used for this operation.");
			}

			if (additionalRequestParameters != null) {
				parameters.put(additionalRequestParameters, null);
			}

		} else {
			parameters.put("summary", remoteIssue.getFields().getString("summary"));
		}

		try {
			// call the proper jspa
			client.getPseudoRemoteHelper().restRequest(RequestType.POST, RequestContentType.XML, request,
					CliUtils.generateParameterString(parameters, false) + CliUtils.generateParameterStringFromArray(arrayParameters), null);
		} catch (RemoteResourceNotFoundException exception) {
			// A missing jspa only means the add-on is absent in Clone Plus mode. In core mode the
			// not-found error is rethrown unchanged.
			if (plus) {
				throw new ClientException("This operation requires Clone Plus for JIRA be installed on the JIRA server.");
			} else {
				throw exception;
			}
		}

		catch (RemoteRestException exception) {
			// catch invalid requests and explain what to do
			if (client.getPseudoRemoteHelper().getResponseCode() == 500) {
				throw new ClientException("Request is invalid. Check the parameters to ensure this is a well defined clone operation. " + "Server is responding with a 500 error code.");
			} else {
				throw exception;
			}
		}

		// we get the new issue key from the response URL and call back to jira to get
		// the information

		String responseUrl = client.getPseudoRemoteHelper().getResponseUrl().toString();

		// The new issue key is parsed from the decoded URL the POST ended on, not from the
		// response body.
		String clonedIssue = JiraUtils.searchForIssueKey(CliUtils.decode(responseUrl), null);

		// this is clone-failure
		if (StringUtils.isBlank(clonedIssue) || clonedIssue.equalsIgnoreCase(remoteIssue.getKey())) {

			// the original issue is being cloned and will be a permission
			// problem. It makes little sense to always output this message
			if (responseUrl.contains("permission")) {
				if (client.getVerbose()) {
					client.getOut().println("Permission problem running a pseudo rest action.");
				}
			}
			clonedIssue = null;
		}

		// update the replacement maps
		RemoteIssue remoteClone = null;
		if (clonedIssue != null) {

			try {
				remoteClone = client.getIssueHelper().getIssueSimple(clonedIssue);

				// support using cloned issue in commands

				client.getReplaceMap().put("clone", clonedIssue);
				client.getReplaceMap().put("cloneId", remoteClone.getIdString());

				// set reference replacement to clone
				client.setReferenceReplacement(clonedIssue);

			} catch (RemoteRestException exception) {
				// If the new issue cannot be read back, null is returned without an exception.
				// Callers turn null into a ClientException.
				clonedIssue = null;
			}

		} else {
			// check for error in HTML
			String regex = "<div class=\"error\"[^<]*>([^<]*)</div>";
			// Falls back to the first error div in the returned HTML. Only the &#39; and &quot;
			// entities are unescaped in the message.
			Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(client.getPseudoRemoteHelper().getResponseData());
			if (matcher.find()) {
				throw new ClientException(matcher.group(1).replaceAll("&#39;", "'").replaceAll("&quot;", "\""));
			} else if (client.getDebug()) {
				client.getOut().println("Response data: " + client.getPseudoRemoteHelper().getResponseData());
			}

			// Reached whenever no key was found, with or without a matched error div, so this path
			// always ends in an exception.
			throw new ClientException("Unknown error cloning " + remoteIssue.getKey() + (plus ? " using Clone Plus" : "") + ".");

		}

		return clonedIssue;
	}

	/**
	 * This is the first method called to clone an issue. If the cloneIssue command is run with parameters necessiating clone plus for jira, the jspa method is used.
	 * 
	 * Otherwise the mnethod is called that uses jira's REST APIs to clone the issue.
	 * 
	 * 
	 * @param issue
	 * @param toProject
	 * @param type
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String cloneIssue(String issue, String toProject, String type) throws ClientException, RemoteRestException {
		// Options are read before the type is chosen. Only the REST path uses them, and the Clone
		// Plus path reads its parameters again.
		String parent = client.getString("parent");

		boolean copySubtasks = client.getJsapResult().userSpecified("copySubtasks");

		boolean copyAttachments = client.getJsapResult().userSpecified("copyAttachments");
		boolean copyLinks = client.getJsapResult().userSpecified("copyLinks");
		boolean copySubtaskEstimates = client.getJsapResult().userSpecified("copySubtaskEstimates");

		boolean copyComments = client.getJsapResult().userSpecified("copyComments");
		boolean copyWatchers = client.getJsapResult().userSpecified("copyWatchers");

		boolean useParentVersions = client.getJsapResult().userSpecified("useParentVersions");

		String fieldExcludes = client.getString("fieldExcludes");

		CLONE_TYPE cloneType = getCloneType();

		switch (cloneType) {
		case PLUS:

			return cloneIssue(true);

		case REST:

			return cloneIssueRest(issue, toProject, type, fieldExcludes, copySubtasks, copyAttachments, copyLinks, copySubtaskEstimates, copyComments, copyWatchers, useParentVersions, parent,
					true);
		}

		return cloneIssue(cloneType == CLONE_TYPE.PLUS);
	}

	/**
	 * Uses the jira REST APIs to clone an issue, optionally copying subtasks, attachments, links, watchers, and comments.
	 * 
	 * If a parent is provided for a subtask and the new type is a subtask type, the clone is created under that parent.
	 * 
	 * 
	 * @param issue
	 * @param toProject
	 * @param type
	 * @param fieldExcludes
	 * @param copySubtasks
	 * @param copyAttachments
	 * @param copyLinks
	 * @param copySubtaskEstimates
	 * @param copyComments
	 * @param copyWatchers
	 * @param useParentVersions
	 * @param parent
	 *            - operation level parent for subtask type. May be null.
	 * @param throwException
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String cloneIssueRest(String issue, String toProject, String type, String fieldExcludes, boolean copySubtasks, boolean copyAttachments, boolean copyLinks, boolean copySubtaskEstimates,
			boolean copyComments, boolean copyWatchers, boolean useParentVersions, String parent, boolean throwException) throws ClientException, RemoteRestException {

		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestAllMeta(issue);

		// A target parent is used only when the source is a subtask and a parent parameter is
		// given.
		RemoteIssue targetParent = remoteIssue.isSubtask() && StringUtils.isNotBlank(parent) ? client.getIssueHelper().getIssueSimple(parent) : null;

		RemoteIssue sourceParent = null;
		if (useParentVersions && remoteIssue.isSubtask()) {
			String versionFields = useParentVersions ? "fixVersions,versions" : "";

			sourceParent = client.getIssueHelper().getRemoteIssueRestWithSpecificFields(remoteIssue.getParentKey(), versionFields);

			// need to set the converter to gather field values
			sourceParent.getFields().setConverter(new DefaultConverter(client, sourceParent.getProjectKey(), null));
		}

		CopyResult copyResult = cloneIssue(remoteIssue, toProject, type, fieldExcludes, true, copySubtasks, copyAttachments, copyLinks, copySubtaskEstimates, copyComments, copyWatchers,
				useParentVersions, sourceParent, targetParent, throwException);

		// building the clone message here allows for the return value to be shown while not aborting if
		// there were problems
		String errorMessage = copyResult.wasSuccessful() ? "" : " " + copyResult.getMessage(false, false, false);

		RemoteIssue newIssue = copyResult.getIssue();

		String commentMessage = client.getCommentHelper().addCommentForCombinedOperation(newIssue.getKey());

		String message = "Issue " + remoteIssue.getKey() + " cloned to " + newIssue.getKey() + "." + errorMessage + (commentMessage != null ? " " + commentMessage : "");

		// With throwException, a failed combined comment raises an error even though the issue was
		// cloned.
		if (throwException && commentMessage != null && commentMessage.contains("not added")) {
			throw new ClientException(message);
		}

		return message;
	}

	/**
	 * Clones one remoteIssues fields to another.
	 * 
	 * Target project and target type default to the current project and type of the source issue when not provided.
	 * 
	 * If a target parent is provided and the new type is a subtask type, it is used as the parent of the clone.
	 * 
	 * This is called to clone subtasks and is called recursively.
	 * 
	 * 
	 * @param remoteIssue
	 *            - source issue to copy
	 * @param toProject
	 *            - key to target project
	 * @param toType
	 *            - id of remoteissuetype
	 * @param fieldExcludes
	 *            - csv of fields to exclude from the copy
	 * @param updateFromParameters
	 *            - true to include any field for the source remoteIssue that is updated with a field parameter (convenience parameters)
	 * @param copySubtasks
	 * @param copyAttachments
	 * @param copyLinks
	 * @param copySubtaskEstimates
	 * @param copyComments
	 * @param copyWatchers
	 * @param useParentVersions
	 * @param parentIssue
	 *            - optional - source parent providing versions for subtask clones
	 * @param targetParent
	 *            - optional - target parent for subtask clones
	 * @param throwError
	 * @return - copy result holding the newly copied issue
	 * 
	 * @see #cloneIssueRest(String, String, String, String, boolean, boolean, boolean, boolean, boolean, boolean, boolean, String, boolean)
	 * 
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected CopyResult cloneIssue(RemoteIssue remoteIssue, String toProject, String toType, String fieldExcludes, boolean updateFromParameters, boolean copySubtasks, boolean copyAttachments,
			boolean copyLinks, boolean copySubtaskEstimates, boolean copyComments, boolean copyWatchers, boolean useParentVersions, RemoteIssue parentIssue, RemoteIssue targetParent, boolean throwError)
			throws ClientException, RemoteRestException {

		String link = client.getStringOrNull("link");

		String currentProject = remoteIssue.getProject().getKey();

		Fields fields = remoteIssue.getFields();

		// fields may have a non-default converter
		// reset the converter with the requested date format
		remoteIssue.getFields().setConverter(new DefaultConverter(client, currentProject, client.getString("dateFormat")));

		String newProject = StringUtils.isNotBlank(toProject) ? toProject.toUpperCase() : currentProject;
		String newType = StringUtils.isNotBlank(toType) ? toType : remoteIssue.getIssueType();

		boolean sameProject = currentProject.equals(newProject);

		RemoteProject remoteProject = client.getIssueHelper().getProject(currentProject);
		RemoteProject toRemoteProject = sameProject ? remoteProject : client.getIssueHelper().getProject(newProject);

		// verify the issue type exists in the target project and use it if it does
		RemoteIssueType remoteIssueType = getIssueType(toRemoteProject, newType);

		// get the create meta for the requested project and issue type
		FieldsMeta fieldsMeta = client.getRemoteHelper().getCreateMeta(toRemoteProject.getKey(), remoteIssueType.getIdString());
		fields.setMeta(fieldsMeta);

		// now we can delegate to the fields
		Fields newFields = fields.cloneForCopy(sameProject ? null : new DefaultConverter(client, toRemoteProject, null), copySubtaskEstimates, getFieldExcludeList(fieldExcludes, fieldsMeta));

		// re-set project and type
		newFields.put("project", new FieldProject("project", toRemoteProject.getIdString()));

		newFields.put("issuetype", new FieldAsId("issuetype", remoteIssueType.getId()));

		// The parent is set only when the target type is a subtask type. Otherwise the clone has
		// no parent field.
		if (targetParent != null && remoteIssueType.isSubtask()) {
			newFields.put("parent", new FieldIssue("parent", targetParent.getJson()));
		}

		// do this before any updates but after the project and type
		if (useParentVersions && remoteIssue.isSubtask()) {

			if (parentIssue != null) {
				parentIssue.getFields().copyField("fixVersions", newFields);
				parentIssue.getFields().copyField("versions", newFields);
			}
		}

		// apply updates from parameters
		if (updateFromParameters) {
			client.getIssueHelper().updateFieldsFromParameters(newFields, toRemoteProject);
			client.getIssueHelper().updateFieldsFromCustomFieldParameters(newFields, toRemoteProject);
		}

		// create the clone
		RemoteIssue clonedIssue = client.getIssueHelper().createIssue(toRemoteProject, newFields);

		// support using cloned issue key in commands
		client.getReplaceMap().put("clone", clonedIssue.getKey());

		// support using cloned issue id in commands
		client.getReplaceMap().put("cloneId", clonedIssue.getIdString());

		// reset cached remoteIssue to the cloned issue for subsequent
		// operations
		client.setReferenceReplacement(clonedIssue.getKey());

		// link cloned to old remoteIssue
		if (link != null) {
			String message = client.getLinkHelper().linkIssue(clonedIssue, remoteIssue.getKey(), link, null, null, null);

			if (!client.getJsapResult().userSpecified("quiet")) {
				client.getOut().println(message);
			}

		}

		CopyResult copyResult = new CopyResult(clonedIssue);

		// copy subtasks of the source issue
		if (copySubtasks && !remoteIssue.isSubtask()) {

			// Subtasks are cloned before links are copied, so copyResult already holds the
			// subtask-to-clone map that lets links to a subtask point at its new clone.
			copySubtasks(copyResult, remoteIssue, clonedIssue, fieldExcludes, copyAttachments, copyLinks, copySubtaskEstimates, copyComments, copyWatchers, useParentVersions, throwError);

		}

		if (copyAttachments) {
			String message = client.getAttachmentHelper().copyAttachments(copyResult, remoteIssue, clonedIssue, null, null, true, false);
			if (!client.getJsapResult().userSpecified("quiet") && StringUtils.isNotBlank(message)) {
				client.getOut().println(message);
			}
		}

		if (copyLinks) {
			String message = client.getLinkHelper().copyLinks(copyResult, remoteIssue, clonedIssue, true, false);
			if (!client.getJsapResult().userSpecified("quiet") && StringUtils.isNotBlank(message)) {
				client.getOut().println(message);
			}

		}

		if (copyComments) {
			String message = client.getCommentHelper().copyComments(copyResult, remoteIssue, clonedIssue, true, false);
			if (!client.getJsapResult().userSpecified("quiet") && StringUtils.isNotBlank(message)) {
				client.getOut().println(message);
			}

		}

		if (copyWatchers) {
			String message = client.getVoteWatchHelper().copyWatchers(copyResult, remoteIssue, clonedIssue, true, false);
			if (!client.getJsapResult().userSpecified("quiet") && StringUtils.isNotBlank(message)) {
				client.getOut().println(message);
			}

		}

		return copyResult;
	}

	/**
	 * Builds a list of fields that must be excluded from the clone process in addition to default fields removed by the copy
	 * 
	 * @param fieldExcludes
	 *            - csv rpresentation of excluded fields list
	 * @param fieldsMeta
	 *            - Fields meta object to fetch meta for each requested excluded field
	 * @return list of field ids that MUST NOT be included in a clone for this issue
	 * @throws RemoteRestException
	 * @throws ClientException
	 *             - if an invalid field is included
	 */
	protected List<String> getFieldExcludeList(String fieldExcludes, FieldsMeta fieldsMeta) throws RemoteRestException, ClientException {
		List<String> fieldExcludeList = new ArrayList<String>();

		List<String> list = CsvUtilities.csvDataAsListWithSingleQuote(fieldExcludes);

		for (String key : list) {

			// CLI field names are mapped with FieldConstants before the meta lookup. One unknown
			// name aborts the whole clone before anything is created.
			FieldMeta fieldMeta = fieldsMeta.find(FieldConstants.fromCliName(key));

			if (fieldMeta != null) {
				fieldExcludeList.add(fieldMeta.getId());
			} else {
				throw new ClientException("Field '" + key + "' in the fieldExcludes parameter is not valid.");
			}
		}
		return fieldExcludeList;
	}

	/**
	 * Clones the subtasks for the remoteIssue using jql to get the list
	 * 
	 * @param copyResult
	 * @param sourceParent
	 * @param targetParent
	 * @param fieldExcludes
	 * @param copyAttachments
	 * @param copyLinks
	 * @param copySubtaskEstimates
	 * @param copyComments
	 * @param copyWatchers
	 * @param useParentVersions
	 * @param throwException
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected void copySubtasks(CopyResult copyResult, RemoteIssue sourceParent, RemoteIssue targetParent, String fieldExcludes, boolean copyAttachments, boolean copyLinks, boolean copySubtaskEstimates,
			boolean copyComments, boolean copyWatchers, boolean useParentVersions, boolean throwException) throws ClientException, RemoteRestException {

		// get the subtasks of the source parent by jql
		String jql = "parent=" + sourceParent.getKey() + " order by created asc";
		// Subtasks are cloned in creation order, with no limit on how many are fetched.
		List<RemoteIssue> subtaskList = client.getRemoteHelper().getIssueList(jql, null, Integer.MAX_VALUE);
		// localResult counts only this parent's subtasks. copyResult accumulates across all calls
		// for the operation.
		CopyResult localResult = new CopyResult(copyResult.getIssue());

		// call cloneIssue for each subtask
		for (RemoteIssue subtask : subtaskList) {
			RemoteIssue subtaskClone = null;

			try {
				// fetch the latest data for the subtask
				subtask = client.getIssueHelper().getRemoteIssueRestAllMeta(subtask.getKey());
				subtask.getFields().setConverter(new DefaultConverter(client, subtask.getProjectKey(), client.getString("dateFormat")));

				// clone that subtask
				subtaskClone = cloneIssue(subtask, targetParent.getProjectKey(), subtask.getIssueType(), fieldExcludes, false, false, copyAttachments, copyLinks, copySubtaskEstimates, copyComments,
						copyWatchers, useParentVersions, sourceParent, targetParent, true).getIssue();

				// adjust counts
				localResult.incrementSuccessCount(KEY.SUBTASKS);
				copyResult.incrementSuccessCount(KEY.SUBTASKS);

				if (client.getVerbose()) {
					client.getOut().println("Subtask " + subtask.getKey() + " copied to " + subtaskClone.getKey() + " with parent " + targetParent.getKey() + ".");
				}

				// map ensures a linked subtask points to the new subtask
				copyResult.addSubtaskClone(subtask, subtaskClone);

			}

			catch (RemoteRestException | ClientException exception) {

				localResult.incrementFailedCount(KEY.SUBTASKS);
				copyResult.incrementFailedCount(KEY.SUBTASKS);

				client.getOut().println("Failed to copy subtask " + subtask.getKey() + ". Error: " + exception.getMessage());
			}

			catch (Exception exception) {
				// Any other exception is counted, then rethrown, and the loop stops.
				localResult.incrementFailedCount(KEY.SUBTASKS);
				copyResult.incrementFailedCount(KEY.SUBTASKS);

				client.getOut().println("Unexpected exception. " + exception.toString());

				throw exception;
			}
		}

		// The message is empty when nothing succeeded. Otherwise it reads, for example, "3
		// subtasks copied as children of X-2. "
		String message = localResult.getSuccessCount(KEY.SUBTASKS) == 0 ? "" : localResult.getSuccessCount(KEY.SUBTASKS) + " subtasks copied as children of " + targetParent.getKey() + ". ";

		// finish up
		if (localResult.hasFailed(KEY.SUBTASKS)) {
			message += localResult.getFailedMessage(KEY.SUBTASKS);

			// The exception is raised only after every subtask has been attempted, so successful
			// subtask clones remain.
			if (throwException) {
				throw new ClientException(message);
			}
		}

		if (StringUtils.isNotBlank(message)) {
			if (!client.getJsapResult().userSpecified("quiet")) {
				client.getOut().println(message);
			}
		}
	}

	/**
	 * Method verifies the existence of a name/id for a type and the validity of the type to a project definition.
	 * 
	 * @param remoteProject
	 * @param type
	 * @return the matching remote issue type
	 * @throws ClientException
	 *             - if the type is not defined or not valid for the project
	 * @throws RemoteRestException
	 */
	protected RemoteIssueType getIssueType(RemoteProject remoteProject, String type) throws ClientException, RemoteRestException {
		// The project's types are searched first. The global type list only picks the error
		// message: unknown type versus a type not valid for this project.
		RemoteIssueType remoteIssueType = RemoteIssueType.find(type, remoteProject.getIssueTypes());

		if (remoteIssueType == null) {
			remoteIssueType = RemoteIssueType.find(type, client.getCacheHelper().getIssueTypeList());

			if (remoteIssueType == null) {
				throw new ClientException("'" + type + "' is not a defined issue type.");
			} else {
				throw new ClientException("'" + remoteIssueType.getName() + "' (" + remoteIssueType.getIdString() + ") is not a valid issue type for project " + remoteProject.getKey() + ".");
			}
		}

		return remoteIssueType;
	}

	/**
	 * Supports the cloneIssues command. Clones each issue found by the search, optionally copying subtasks, attachments, links, watchers and comments.
	 * 
	 * 
	 * @param toProject
	 *            - optional target project. If blank, each issue is cloned to its current project
	 * @param search
	 *            - jql search
	 * @param doContinue
	 *            - true to continue after a failure, false to stop immediately.
	 * @return
	 * @throws RemoteRestException
	 */
	public String cloneIssues(String toProject, String search, boolean doContinue) throws ClientException, RemoteRestException {
		boolean copySubtasks = client.getJsapResult().userSpecified("copySubtasks");

		boolean copyAttachments = client.getJsapResult().userSpecified("copyAttachments");
		boolean copyLinks = client.getJsapResult().userSpecified("copyLinks");
		boolean copySubtaskEstimates = client.getJsapResult().userSpecified("copySubtaskEstimates");

		boolean copyComments = client.getJsapResult().userSpecified("copyComments");
		boolean copyWatchers = client.getJsapResult().userSpecified("copyWatchers");

		boolean useParentVersions = client.getJsapResult().userSpecified("useParentVersions");

		String fieldExcludes = client.getString("fieldExcludes");

		// for verbose output. Only show when search is not blank
		if (!"".equals(search)) {
			if (client.getVerbose()) {
				client.getOut().println("Search: " + search);
			}

		}

		// support id only or name
		String toType = client.getIssueTypeParameter();

		// A type given with a target project is checked against that project and replaced by its
		// id. Without a target project it is passed through as given.
		if (StringUtils.isNotBlank(toProject)) {
			RemoteProject toRemoteProject = client.getProjectHelper().getRemoteProject(toProject);

			// only verify issue type if specified.
			if (StringUtils.isNotBlank(toType)) {
				toType = getIssueType(toRemoteProject, toType).getIdString();
			}
		}

		// perform the operation and handle exceptions
		int goodCount = 0;
		int failCount = 0;

		int limit = client.getLimitParameter();
		List<RemoteIssue> list = client.getRemoteHelper().getIssueList(search, null, limit);

		CLONE_TYPE cloneType = getCloneType();

		// state only used for non plus-plugin
		CopyResult copyResult = cloneType.equals(CLONE_TYPE.REST) ? new CopyResult(null) : null;

		// fields fetched from the parent when using parent versions
		String versionFields = useParentVersions ? "fixVersions,versions" : "";

		// collects links to copy once all issues are cloned
		CopyLinksHelper copyLinksHelper = copyLinks ? new CopyLinksHelper(client) : null;

		for (RemoteIssue entry : list) {

			RemoteIssue newIssue = null;

			// if we are using the parent for versions and this is a
			// subtask, get the parent
			RemoteIssue parentIssue = null;
			// The parent key is taken from the search result before the entry is fetched again
			// with all meta.
			if (useParentVersions && entry.isSubtask()) {
				parentIssue = client.getIssueHelper().getRemoteIssueRestWithSpecificFields(entry.getParentKey(), versionFields);
			}

			// get the soure issue with all meta
			entry = client.getIssueHelper().getRemoteIssueRestAllMeta(entry.getKey());

			try {

				switch (cloneType) {

				case REST:

					// copy the remoteiisue over to the target project
					// parent is used for versions in default jira mode
					CopyResult localResult = cloneIssue(entry, toProject, toType, fieldExcludes, false, copySubtasks, copyAttachments, false, copySubtaskEstimates, copyComments, copyWatchers,
							useParentVersions, parentIssue, null, false);

					newIssue = localResult.getIssue();

					// merge to global
					copyResult.mergeResults(localResult);

					if (copyLinksHelper != null) {
						copyLinksHelper.add(entry, newIssue);

						if (copySubtasks) {
							// Subtask clone maps are passed on so that links to subtasks can be
							// redirected to their clones.
							copyLinksHelper.addSubtaskCloneMap(localResult.getSubtaskCloneMap());
						}
					}

					break;

				default:

					// The default branch handles PLUS. A different target project also forces
					// Clone Plus.
					boolean plus = (cloneType == CLONE_TYPE.PLUS);

					String dateFormat = client.getString("dateFormat");

					// get all fields for this entry for processing
					RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRestForUpdate(entry.getKey());
					remoteIssue.getFields().setConverter(new DefaultConverter(client, remoteIssue.getProjectKey(), dateFormat));

					boolean toProjectParameterBlank = StringUtils.isBlank(toProject);

					// a different project requested with result in a plus add-on call
					if (!toProjectParameterBlank) {
						if (!toProject.equalsIgnoreCase(remoteIssue.getProject().getKey())) {
							plus = true;
						}
					}

					// replace project for project creation
					if (StringUtils.isNotBlank(toProject)) {
						remoteIssue.setProject(client.getProjectHelper().getRemoteProject(toProject.toUpperCase()));
					}

					String clonedIssue = cloneIssue(remoteIssue, toProject, true, plus, client.getString("requestParameters"), toProjectParameterBlank);

					if (clonedIssue == null) {
						throw new ClientException("Clone of issue " + entry + " failed.");
					}

					newIssue = client.getIssueHelper().getIssueSimple(clonedIssue);

					break;
				}

			} catch (Exception exception) {

				if (client.getDebug()) {
					exception.printStackTrace(client.getOut());
				}

				client.getOut().println(exception.getMessage());

			}

			if (newIssue == null) {
				failCount++;

				client.getOut().println("Clone of issue " + entry.getKey() + " failed.");
			} else {

				String parentMessage = newIssue.isSubtask() ? "Parent is " + newIssue.getParentKey() + ". " : "";

				String message = "Issue " + entry.getKey() + " cloned to " + newIssue.getKey() + ". " + parentMessage;

				if (copyResult != null) {
					// copyResult is cumulative, so each issue's message shows running totals for
					// the whole operation.
					message += copyResult.getMessage(false, true, false);
				}

				client.getOut().println(message);

				goodCount++;
			}

			// check for continue
			if (!doContinue && (failCount > 0 || (copyResult != null && copyResult.hasFailed()))) {
				break;
			}
		}

		// finally - copy collected links to clones
		if (copyLinksHelper != null) {
			copyLinksHelper.copyLinks();
		}

		String issueSuccessMessage = goodCount + " issues cloned" + ("".equals(toProject) ? "" : " to project " + toProject) + ". ";
		String issueFailedMessage = (failCount == 0 ? "" : failCount + " issues failed to be cloned. ");

		String message = issueFailedMessage + issueSuccessMessage;

		if (copyResult != null) {
			message += copyResult.getMessage(false, true, false);
		}

		// Any failure raises an exception carrying the full summary, after the collected links
		// have been copied.
		if ((failCount > 0 || (copyResult != null && copyResult.hasFailed()))) {
			throw new ClientException(message);
		}

		return message;

	}

}
