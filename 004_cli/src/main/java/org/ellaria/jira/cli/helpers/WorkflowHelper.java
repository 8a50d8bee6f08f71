package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteDisallowedException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.NameValueEntry;
import org.ellaria.jira.cli.objects.RemoteConfigEntity;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteWorkflow;
import org.ellaria.jira.cli.objects.RemoteWorkflowScheme;

/**
 *
 * Helper for workflow requests
 *
 */

public class WorkflowHelper extends Helper {

    /**
     * Standard constructor
     * @param client the JiraClient
     */

    public WorkflowHelper(JiraClient client) {
        super(client);
    }

	/*
	 * Utility Methods
	 */

    /**
     * Retrieves the workflow for a named workflow.
     * If not found, null is returned when continuing, otherwise an exception is thrown.
     * @param name workflow
     * @param doContinue if true then no exception
     */

    protected RemoteWorkflow getWorkflow(String name, boolean doContinue) throws ClientException, RemoteRestException {

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("workflowName", name);
        DefaultRequestHelper helper = client.getRequestHelper();
        try {
            helper.setParameters(parameters);
            helper.makeStandardRequest(RemoteWorkflow.getRequestBase());
        } catch (RemoteRestException exception) {
            // The server answers an unknown workflow name with an internal server error rather
            // than a not-found status, so that message text is treated as "not found". Any other
            // REST failure is rethrown unchanged, whatever doContinue says.
            if (exception.getMessage().contains("Internal server error")) {
                if (doContinue) {
                    return null;
                } else {
                    throw new ClientException(exception.getMessage() + ". Likely cause: the workflow was not found.");
                }
            } else {
                throw exception;
            }
        }
        // An empty response is handled the same way as an unknown name.
        JSONObject json = helper.getResponseJsonOrNull();
        if (json == null) {
            if (doContinue) {
                return null;
            } else {
                throw new ClientException("Workflow was not found.");
            }
        }
        return new RemoteWorkflow(json);
    }

	/*
	 * Actions
	 */

	/*
	 * Get workflow
	 */

    /**
     * Get a workflow
     * @param name the workflow
     * @param completeDateFormat if not blank then use the system complete date format
     */

    public String getWorkflow(String name, String completeDateFormat) throws ClientException, RemoteRestException {
        // With doContinue false a missing workflow throws, so workflow is never null below.
        RemoteWorkflow workflow = getWorkflow(name, false);
        if (StringUtils.isNotBlank(completeDateFormat)) {
            // Only the presence of completeDateFormat matters. Its value is ignored and the
            // system's complete date format is used.
            workflow.setCompleteDateFormat(client.getSystemHelper().getApplicationInfo().getDateCompleteFormat());
        }
        StringBuilder builder = new StringBuilder();
        workflow.appendFormattedOutput(builder, client.getString("dateFormat"));
        String message = "Information for workflow: " + name;
        return client.standardFinishNew(message, builder);
    }

	/*
	 * Copy workflow
	 */

    /**
     * Create a workflow as a copy of an existing workflow
     * @param workflow the existing workflow
     * @param name workflow name
     * @param description the workflow description
     */

    public String copyWorkflow(String workflow, String name, String description) throws ClientException, RemoteRestException {

        // Find workflow

        RemoteWorkflow remoteWorkflow = lookupWorkflow(workflow, true);

        // Don't allow copy over existing name

        if (lookupWorkflow(name, false) != null) {
            throw new ClientException("Workflow '" + name + "' already exists.");
        }

        // Post the copy request

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("workflowName", workflow);
        parameters.put("newWorkflowName", name);
        parameters.put("description", description);
        // "live" targets the active workflow rather than a draft of it.
        parameters.put("workflowMode", "live");

        // The web sudo login comes before the admin page request. Each admin request in this class
        // is preceded by one.
        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        try {
            helper.setRequestType(RequestType.POST);
            helper.setContentType(RequestContentType.FORM_URL_ENCODED);
            helper.setParameters(parameters);
            if (client.isCloud()) {
                helper.setRedirectCount(-1);
            }
            helper.makeRequest("/secure/admin/workflows/CloneWorkflow.jspa");
        } catch (RemoteDisallowedException exception) {
            if (!client.isCloud()) {
                throw exception;
            }
        }

        // Verify the workflow was created, otherwise look for an error in the response data

        remoteWorkflow = lookupWorkflow(name, false);
        // Success is judged by the workflow list after the post, not by the HTTP response. This is
        // what lets the swallowed cloud exception above pass.
        if (remoteWorkflow == null) {
            // A missing workflow after the post means the copy failed. The page's own error text
            // is preferred over the generic message.
            handleErrorPattern(helper.getResponseData(), "Unknown error occurred. Workflow not copied. Use --debug for problem determination.");
            throw new ClientException("Unknown error occurred. Workflow not copied. Use --debug for problem determination.");
        }

        return "Workflow " + CliUtils.quoteString(name) + " created as a copy of " + CliUtils.quoteString(workflow) + ".";
    }

    /**
     * Scan the response data to find an error message
     * @param responseData the response data
     * @param genericMessage if non-null the use this generic message if no more definitive message found
     */

    protected void handleErrorPattern(String responseData, String genericMessage) throws ClientException, RemoteRestException {
        // When responseData is null nothing is thrown, even if a generic message is given. The
        // caller then goes on as if no error was found.
        if (responseData != null) {
            // Takes the text of the first element with class="error", up to the next '<'. HTML
            // entities in that text are not decoded.
            Pattern errorPattern = Pattern.compile(" class=\"error\">([^<]*)</div>");
            Matcher matcher = errorPattern.matcher(responseData);
            if (matcher.find()) {
                throw new ClientException(matcher.group(1));
            } else if (genericMessage != null) {
                throw new ClientException(genericMessage);
            }
        }
    }

	/*
	 * add-transition
	 * Note that this takes steps and action numbers as parameters. The user can list all the steps
	 * to see the ids to use. The new transition id is returned.
	 */

    /**
     * Add a transition to a workflow.
     * @param workflow the workflow name
     * @param name name of the transition
     * @param description optional description
     * @param step the current step as an id
     * @param targetTransition the target transition id (defaults to step)
     * @param screen the symbolic or numeric screen id (defaults to blank)
     */

    public String addTransition(String workflow, String name, String description,
                                String step, String targetTransition, String screen) throws ClientException, RemoteRestException {

        // Find workflow and action by id

        lookupWorkflow(workflow, true);
        // StringUtils.isNumeric is false for null and for "", so a step is required. A target is
        // checked only when one is given. Signs and decimal points are rejected.
        if (!StringUtils.isNumeric(step) || (StringUtils.isNotBlank(targetTransition) && !StringUtils.isNumeric(targetTransition))) {
            throw new ClientException("Step and transition parameters must be numeric ids.");
        }
        if (StringUtils.isBlank(targetTransition)) {
            // With no target, the transition loops back to its own step.
            targetTransition = step;
        }

        String screenString = "";
        if (StringUtils.isNotBlank(screen)) {
            // Integer.MAX_VALUE asks for every screen, so the name or id can be matched against
            // the full list.
            RemoteConfigEntity remoteEntity = (RemoteConfigEntity) RemoteConfigEntity.findByNameOrIdIgnoreCase(screen, client.getConfigManagementHelper().getScreenList(Integer.MAX_VALUE, null));
            if (remoteEntity == null) {
                throw new ClientException("Could not find screen '" + screen + "'.");
            }
            screenString = remoteEntity.getIdString();
        }

        // Add the transition

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("workflowName", workflow);
        parameters.put("transitionName", name);
        parameters.put("description", description);
        parameters.put("workflowStep", step);
        parameters.put("destinationStep", targetTransition);
        parameters.put("view", screenString);
        parameters.put("originatingUrl", "");
        parameters.put("Add", "Add");
        parameters.put("workflowMode", "live");

        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        try {
            helper.setRequestType(RequestType.POST);
            helper.setContentType(RequestContentType.FORM_URL_ENCODED);
            helper.setParameters(parameters);
            if (client.isCloud()) {
                helper.setRedirectCount(-1);
            }
            helper.makeRequest("/secure/admin/workflows/AddWorkflowTransition.jspa");
        } catch (RemoteDisallowedException exception) {
            if (!client.isCloud()) {
                throw exception;
            }
        }

        // Look for an error in the response data, then verify the transition was created

        handleErrorPattern(helper.getResponseData(), null);
        // The new id is found by step and name, so an existing transition with the same name on
        // this step would be returned instead.
        String id = getTransitionId(workflow, step, name, false);
        if (id == null) {
            throw new ClientException("Transition not added. A unknown error occurred. Use --debug for problem determination.");
        }

        return "Transition '" + name + "' added to workflow '" + workflow + "' with id " + id + ".";
    }

    /**
     * Get a transition id for a specific step and transition name
     * @param workflow the workflow
     * @param step the step as an id
     * @param transition the transition name or id
     * @param throwException if true then throw exception on not found
     */

    protected String getTransitionId(String workflow, String step, String transition, boolean throwException)
            throws ClientException, RemoteRestException {
        Map<String, String> parameters;

        // Get the workflow steps page

        parameters = new HashMap<String, String>();
        parameters.put("workflowName", workflow);
        parameters.put("workflowMode", "live");
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setContentType(RequestContentType.FORM_URL_ENCODED);
        helper.setParameters(parameters);
        if (client.isCloud()) {
            helper.setRedirectCount(-1);
        }
        helper.makeRequest("/secure/admin/workflows/ViewWorkflowSteps.jspa");

        // Look first for the name, then for the id if the transition is numeric

        String regex = "id=\"edit_action_" + step + "_(\\d+)\">" + Pattern.quote(transition) + "</a>";
        // The step is put into the pattern as is, but the transition name goes through
        // Pattern.quote, so names with regex characters match literally. Example: step 1 and name
        // "Start Progress" match id="edit_action_1_4">Start Progress</a>, and group 1 is "4".
        Pattern transitionPattern = Pattern.compile(regex);
        Matcher matcher = transitionPattern.matcher(helper.getResponseData());
        boolean found = matcher.find();
        // The id fallback runs only when no transition on this step has that exact label. A
        // transition literally named "4" therefore wins over the transition whose id is 4.
        if (!found && StringUtils.isNumeric(transition)) {
            regex = "id=\"edit_action_" + step + "_(" + transition + ")\">";
            transitionPattern = Pattern.compile(regex);
            matcher = transitionPattern.matcher(helper.getResponseData());
            found = matcher.find();
        }

        if (!found) {
            if (throwException) {
                throw new ClientException("Transition '" + transition + "' not found.");
            } else {
                return null;
            }
        }

        // In both patterns group 1 is the numeric action id. When names repeat on a step, the
        // first one on the page is returned.
        return matcher.group(1);
    }

	/*
	 * add-transition-function
	 */

    /**
     * Add a function or validator to a workflow transition
     * @param workflow the workflow
     * @param step the step as an id
     * @param transition the transition name or id
     * @param type the function type
     * @param moduleKey the module key
     */

    public String addTransitionFunction(String workflow, String step, String transition, String type, String moduleKey)
            throws ClientException, RemoteRestException {

        // Check type and workflow

        boolean isFunction = type.equalsIgnoreCase("postfunction");
        boolean isValidator = type.equalsIgnoreCase("validator");
        if (!isFunction && !isValidator) {
            throw new ClientException("Invalid transition function type. Valid values are postfunction or validator");
        }
        lookupWorkflow(workflow, true);
        String transitionId = getTransitionId(workflow, step, transition, true);
        // This picks the endpoint: AddWorkflowTransitionFunctionParams.jspa or
        // AddWorkflowTransitionValidatorParams.jspa.
        String typeString = (isFunction ? "Function" : "Validator");

        // Fire away

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("workflowName", workflow);
        parameters.put("workflowStep", step);
        parameters.put("workflowTransition", transitionId);
        parameters.put("pluginModuleKey", moduleKey);
        // The type keeps its case as typed, so "postfunction" gives "postfunctions" and
        // "Validator" gives "Validators".
        parameters.put("descriptorTab", type + "s");
        parameters.put("count", "");
        parameters.put("nested", "");
        parameters.put("Add", "Add");
        parameters.put("workflowMode", "live");
        // Custom field entries are added last, so an entry with the same name replaces any fixed
        // parameter above.
        for (NameValueEntry entry : client.getIssueHelper().getCustomFieldEntryListFromParameters()) {
            parameters.put(entry.getName(), entry.getValueAsString());
        }

        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setContentType(RequestContentType.FORM_URL_ENCODED);
        // The generated string starts with '&', which is dropped. Example: "&a=1&b=2" becomes
        // "a=1&b=2".
        helper.setPostData(CliUtils.generateParameterString(parameters, false).substring(1));
        if (client.isCloud()) {
            helper.setRedirectCount(-1);
        }
        helper.makeRequest("/secure/admin/workflows/AddWorkflowTransition" + typeString + "Params.jspa");
        handleErrorPattern(helper.getResponseData(), null);

        return "Transition function of type " + type + " added to workflow '" + workflow + "'.";
    }

	/*
	 * import-workflow
	 */

    /**
     * Import workflow from xml
     * @param name workflow name
     * @param description optional description
     * @param file the xml file name
     */

    public String importWorkflow(String name, String description, String file) throws ClientException, RemoteRestException {

        if (lookupWorkflow(name, false) != null) {
            throw new ClientException("Workflow with name '" + name + "' already exists.");
        }
        // Replacement variables in the XML file are substituted before the file is posted.
        String xml = client.findReplace(client.getFileAsString(file, client.getString("encoding")));
        if (client.getDebug()) {
            client.getOut().println("xml: " + xml);
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", name);
        parameters.put("description", description);
        parameters.put("filePath", "");
        parameters.put("definition", "inline");
        parameters.put("workflowXML", xml);

        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setContentType(RequestContentType.FORM_URL_ENCODED);
        helper.setPostData(CliUtils.generateParameterString(parameters, false).substring(1)); // Remove first ampersand
        helper.makeRequest("/secure/admin/workflows/ImportWorkflowFromXml.jspa");

        // Verify and exit

        RemoteWorkflow workflow = lookupWorkflow(name, false);
        // As with copy, the import is confirmed by finding the new name in the workflow list.
        if (workflow == null) {
            handleErrorPattern(helper.getResponseData(), "Unknown error occurred. Workflow not imported. Use --debug for problem determination.");
            throw new ClientException("Unknown error occurred. Workflow not imported. Use --debug for problem determination.");
        }
        return "Workflow '" + name + "' imported from XML";
    }

	/*
	 * export-workflow
	 */

    /**
     * Export the workflow to xml
     * @param name the workflow name
     */

    public String exportWorkflow(String name) throws ClientException, RemoteRestException {

        // Check the workflow

        getWorkflow(name, false);

        // Make the call to export

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("workflowName", name);
        parameters.put("workflowMode", "live");

        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setContentType(RequestContentType.XML);
        helper.setParameters(parameters);
        helper.makeRequest("/secure/admin/workflows/ViewWorkflowXml.jspa");
        // A response that does not start with an XML declaration, such as an HTML page, counts as
        // a failed export.
        String workflowXml = helper.getResponseData().trim();
        if (!workflowXml.startsWith("<?xml")) {
            throw new ClientException("Unknown error occurred. Workflow not exported.");
        }

        // Return it

        String message = "Workflow '" + name + "' exported as XML";
        return client.standardFinishNew(message, workflowXml);
    }

	/*
	 * delete-workflow
	 */

    /**
     * Delete a workflow
     * @param name the workflow name
     * @param doContinue it true then  it's ok to not find it
     */

    public String deleteWorkflow(String name, boolean doContinue) throws ClientException, RemoteRestException {

        // Check the workflow

        RemoteWorkflow remoteWorkflow = getWorkflow(name, doContinue);
        String message;

        // If not found and continue then done

        if (remoteWorkflow == null) {
            // Reached only with doContinue true. Otherwise getWorkflow has already thrown.
            message = "Workflow '" + name + "' not valid. Ignore.";
        } else {

            // Fire away!!!

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("workflowName", name);
            parameters.put("workflowMode", "live");
            parameters.put("confirmedDelete", "true");
            parameters.put("inline", "true");

            client.doWebSudoLogin();
            DefaultRequestHelper helper = client.getPseudoRequestHelper();
            helper.setParameters(parameters);
            helper.makeRequest("/secure/admin/workflows/DeleteWorkflow.jspa");

            // Verify the workflow is gone

            List<RemoteWorkflow> list = getWorkflowListInternal(1, Pattern.compile(name, Pattern.LITERAL));
            if (list.size() != 0) {
                // See if we can find the reason

                Matcher matcher = Pattern.compile("<p>(Cannot delete workflow[^<]*)").matcher(helper.getResponseData());
                if (matcher.find()) {
                    // Only the apostrophe entity is decoded. Other entities in the reason are left
                    // as the page sent them.
                    throw new ClientException("Workflow not deleted. Reason: " + matcher.group(1).replace("&#39;", "'"));
                }
                throw new ClientException("Unknown error occurred. Workflow not deleted.");
            }
            message = "Workflow '" + name + "' deleted.";
        }

        return message;
    }

	/*
	 * Associate workflow
	 */

    /**
     * Associate a workflow as the default workflow of a scheme. Both the workflow and the scheme must exist
     * @param name the workflow name
     * @param workflowScheme the workflow scheme
     */

    public String associateWorkflow(String name, String workflowScheme) throws ClientException, RemoteRestException {

        // Do some basic testing

        getWorkflow(name, false);
        RemoteWorkflowScheme remoteWorkflowScheme = getWorkflowSchemeInternal(workflowScheme, false);

        // Now do the associate

        JSONObject json = new JSONObject();
        json.put("workflow", name);
        // The value is sent as the JSON string "true", not as a boolean.
        json.put("defaultWorkflow", "true");
        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(RequestType.PUT);
        helper.setContentType(RequestContentType.JSON);
        helper.setPostData(json);
        helper.makeRequest("/rest/globalconfig/latest/workflowschemeeditor/" + remoteWorkflowScheme.getIdString());

        // Verify the operation

        remoteWorkflowScheme = getWorkflowSchemeInternal(workflowScheme, false);
        // The scheme is read again so the change is confirmed by the server's stored default, not
        // by the PUT response.
        if (!remoteWorkflowScheme.getDefaultWorkflow().equals(name)) {
            throw new ClientException("Unknown error occurred associating " + name + " as the default workflow for " + remoteWorkflowScheme.getName() + ".");
        }

        return "Workflow '" + name + "' associated to '" + remoteWorkflowScheme.getName() + "'.";
    }

	/*
	 * get-workflow-list
	 */

    /**
     * Construct the big workflow list
     * @param limit the count limit
     * @param pattern optional pattern
     */

    public List<RemoteWorkflow> getWorkflowListInternal(int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<RemoteWorkflow> list = new ArrayList<RemoteWorkflow>();

        // Big request here

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest(RemoteWorkflow.getRequestBase());
        List<JSONObject> jsonList = JsonUtils.getJsonArray(helper.getResponseData());
        int count = 0;
        for (JSONObject json : jsonList) {
            RemoteWorkflow entry = new RemoteWorkflow(json);
            // matches() needs the whole name to fit the pattern, not just a part of it. All
            // workflows are fetched in one request and filtered here, on the client side.
            if (pattern == null || pattern.matcher(entry.getName()).matches()) {
                count++;
                list.add(entry);
            }
            // The count only grows for matching entries, but the check runs after every entry. A
            // limit of 0 or less therefore stops after the first entry: at most one workflow is
            // returned, and only if it matches.
            if (count >= limit) {
                break;
            }
        }

        return list;
    }

    /**
     * Get list of workflows
     * @param limit the count limit
     * @param pattern optional pattern
     * @param completeDateFormat if not blank then use the system complete date format
     */

    public String getWorkflowList(int limit, Pattern pattern, String completeDateFormat) throws ClientException, RemoteRestException {

        List<RemoteWorkflow> list = getWorkflowListInternal(limit, pattern);

        // Finish the output

        StringBuilder builder = new StringBuilder();
        // The CSV header is left out when appending to an existing file, so the header does not
        // repeat in the file.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteWorkflow.getCsvHeader());
            builder.append("\n");
        }
        for (RemoteWorkflow entry : list) {
            if (StringUtils.isNotBlank(completeDateFormat)) {
                entry.setCompleteDateFormat(client.getSystemHelper().getApplicationInfo().getDateCompleteFormat());
            }
            entry.appendCsv(builder, client.getString("dateFormat"));
            builder.append("\n");
        }

        // Return it

        String message = list.size() + " workflows in list";
        // The second argument tells standardFinishNew whether the list is non-empty.
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

	/*
	 * run-from-workflow-list
	 */

    /**
     * Run a sequence of lines from a generated list of workflows
     * @param limit the count limit
     * @param pattern optional pattern
     */

    public String runFromWorkflowList(int limit, Pattern pattern) throws ClientException, RemoteRestException {

        // Run against the list

        TrackingCounts tracking = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        List<RemoteWorkflow> list = getWorkflowListInternal(limit, pattern);
        for (RemoteWorkflow entry : list) {

            // Run each line in the file from this object

            if (tracking.noBad() || continueOnError) {
                // Once any line has failed, the remaining workflows are skipped unless continue
                // was given. Lines for the current workflow still all run. The "workflow" key
                // keeps the last name after the loop ends.
                client.getReplaceMap().put("workflow", entry.getName());
                for (String line : lineList) {
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet)) {
                        line = client.updateLineWithCommon(line);
                        // findReplace runs again because updateLineWithCommon may bring in new
                        // variables.
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                            tracking.addGood();
                        } else {
                            tracking.addBad();
                        }
                    }
                }
            }
        }

        // Log the successful completion

        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Find a workflow by name
     * @param name the name
     * @param throwException if true then throw exception - otherwise return null
     */

    protected RemoteWorkflow lookupWorkflow(String name, boolean throwException) throws ClientException, RemoteRestException {
        // The whole list is fetched for every lookup. The match is exact and case-sensitive,
        // unlike getWorkflow, which lets the server look the name up.
        List<RemoteWorkflow> list = getWorkflowListInternal(Integer.MAX_VALUE, null);
        for (RemoteWorkflow entry : list) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }

        if (throwException) {
            throw new ClientException("Unable to find workflow '" + name + "'.");
        } else {
            return null;
        }
    }

	/*
	 * Methods related to workflow scheme
	 */

    /**
     * Create a workflow scheme
     * @param name name
     * @param description optional description
     * @param workflow the default workflow
     */

    public String createWorkflowScheme(String name, String description, String workflow)
            throws ClientException, RemoteRestException {

        // Send the request

        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("description", description);
        json.put("defaultWorkflow", workflow);
        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest(RemoteWorkflowScheme.getRequestBase());

        return "Workflow scheme '" + name + "' created.";
    }

    /**
     * Get a workflow scheme by entity (which we are sure of)
     * @param entity the remote config entity identifying the workflow scheme
     */

    protected RemoteWorkflowScheme getWorkflowSchemeInternal(RemoteConfigEntity entity) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest(RemoteWorkflowScheme.getRequest(entity.getId()));
        // The scheme object is built from the listed entity together with the fetched JSON.
        return new RemoteWorkflowScheme(entity, helper.getResponseJson());
    }

    /**
     * Get a workflow scheme by id (which we are sure of)
     * @param id the id identifying the workflow scheme
     */

    protected RemoteWorkflowScheme getWorkflowSchemeInternal(long id) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest(RemoteWorkflowScheme.getRequest(id));
        return new RemoteWorkflowScheme(helper.getResponseJson());
    }

    /**
     * Get a workflow scheme by name (lookup required)
     * @param name identifying the workflow scheme
     * @param doContinue if true then null is returned if not found. Otherwise exception
     */

    protected RemoteWorkflowScheme getWorkflowSchemeInternal(String name, boolean doContinue) throws ClientException, RemoteRestException {
        // Only the first matching scheme is used. LITERAL keeps regex characters in the name from
        // being read as a pattern.
        List<RemoteConfigEntity> list = client.getConfigManagementHelper().getWorkflowSchemeList(1, Pattern.compile(name, Pattern.LITERAL));
        if (list.size() == 0) {
            if (!doContinue) {
                throw new ClientException("Workflow scheme with name '" + name + "' not found.");
            }
            return null;
        }
        // The entity found in the list is passed on, and the scheme is then fetched by its id.
        return getWorkflowSchemeInternal(list.get(0));
    }

    /**
     * Get a workflow scheme
     * @param name the workflow scheme
     */

    public String getWorkflowScheme(String name) throws ClientException, RemoteRestException {
        RemoteWorkflowScheme workflowScheme = getWorkflowSchemeInternal(name, false);
        StringBuilder builder = new StringBuilder();
        workflowScheme.appendFormattedOutput(builder, client.getCacheHelper().getIssueTypeList(), client.getJsapResult().userSpecified("suppressId"));
        String message = "Information for workflow scheme '" + name + "'";
        return client.standardFinishNew(message, builder);
    }

    /**
     * Get a list of workflow schemes. This depends on the config list but pulls in the entire entity for full
     * formatted output
     * @param limit the count limit
     * @param pattern the optional name pattern
     */

    public List<RemoteWorkflowScheme> getWorkflowSchemeListInternal(int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<RemoteWorkflowScheme> list = new ArrayList<RemoteWorkflowScheme>();
        List<RemoteConfigEntity> entityList = client.getConfigManagementHelper().getWorkflowSchemeList(limit, pattern);
        for (RemoteConfigEntity entity : entityList) {
            RemoteWorkflowScheme entry = getWorkflowSchemeInternal(entity);
            list.add(entry);
        }

        return list;
    }

    /**
     * Get a list of workflow schemes
     * @param limit the count limit
     * @param pattern the optional name pattern
     * @param outputFormat the output format
     */

    public String getWorkflowSchemeList(int limit, Pattern pattern, int outputFormat)
            throws ClientException, RemoteRestException {

        List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(limit, pattern);
        List<RemoteIssueType> issueTypeList = client.getCacheHelper().getIssueTypeList();
        boolean suppressId = client.getJsapResult().userSpecified("suppressId");

        // Finish the output

        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteWorkflowScheme.getCsvHeader());
            builder.append("\n");
        }
        for (RemoteWorkflowScheme entry : list) {
            entry.appendCsv(builder, issueTypeList, suppressId);
            builder.append("\n");
        }

        // Return it

        String message = list.size() + " workflow schemes in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Run a sequence of lines from a generated list of workflow schemes
     * @param limit the count limit
     * @param pattern optional pattern
     */

    public String runFromWorkflowSchemeList(int limit, Pattern pattern) throws ClientException, RemoteRestException {

        // Run against the list

        TrackingCounts tracking = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(limit, pattern);
        for (RemoteWorkflowScheme entry : list) {

            // Run each line in the file from this object

            if (tracking.noBad() || continueOnError) {
                // Three keys are set for each scheme, so lines may refer to it by either name key
                // or by its id.
                client.getReplaceMap().put("workflowScheme", entry.getName());
                client.getReplaceMap().put("scheme", entry.getName());
                client.getReplaceMap().put("schemeId", entry.getIdString());
                for (String line : lineList) {
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet)) {
                        line = client.updateLineWithCommon(line);
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                            tracking.addGood();
                        } else {
                            tracking.addBad();
                        }
                    }
                }
            }
        }

        // Log the successful completion

        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Delete a workflow scheme by id or name
     * @param id workflow scheme id
     * @param name name used when id is null
     * @param doContinue if true then continue on not found
     */

    public String deleteWorkflowScheme(Long id, String name, boolean doContinue)
            throws ClientException, RemoteRestException {

        // Get the id if we have a name

        Long schemeId = id;
        String message = null;
        // When an id is given, the name is not used for the lookup. It is only used in the message
        // when id is null.
        if (schemeId == null) {
            RemoteWorkflowScheme scheme = getWorkflowSchemeInternal(name, doContinue);
            if (scheme == null) {
                message = "Workflow scheme '" + name + "' not valid.";
                if (doContinue) {
                    message += " Ignore.";
                } else {
                    throw new ClientException(message);
                }
            } else {
                schemeId = scheme.getId();
            }
        }

        // Now the delete call

        if (message == null) {
            // The delete runs only if no not-found message was set above.
            deleteWorkflowScheme(schemeId);
            // The message shows the id when one was given, otherwise the quoted name.
            message = "Workflow scheme " + (id == null ? CliUtils.quoteString(name) : id) + " deleted.";
        }

        return message;
    }

    /**
     * Delete a workflow scheme by id
     * @param id workflow scheme id
     */

    protected void deleteWorkflowScheme(long id) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.DELETE);
        helper.makeStandardRequest(RemoteWorkflowScheme.getRequest(id));
    }
}
