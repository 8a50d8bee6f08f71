/*
 * Performs workflow and workflow-scheme administration on a remote server through a client object.
 * It can read, list, copy, import, export and delete workflows, add transitions and transition
 * functions, and create, read, list and delete schemes. Reads mostly use the client's JSON REST
 * helper. Most changes post admin form pages through a second "pseudo" remote helper after a
 * web-sudo login, and then search the returned HTML for error text. Those posts report little, so
 * most mutating methods confirm the outcome by querying the workflow list or the scheme again.
 * Each response is read back from the helper after its request, so a caller must use it before the
 * next request on that helper.
 */
package org.ellaria.jira.cli.helpers;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.ellaria.common.cli.CliUtils.quoteString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestType;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.NameValueEntry;
import org.ellaria.jira.cli.objects.RemoteConfigEntity;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteWorkflow;
import org.ellaria.jira.cli.objects.RemoteWorkflowScheme;

/**
 * Keeps no state of its own; every server call goes through the client given to the constructor
 * and held by the superclass.
 */
public class WorkflowHelper extends JiraHelper {

    public WorkflowHelper(JiraClient client) {
        super(client);
    }

    /**
     * The server reports a missing workflow only as a remote error whose message contains
     * "Internal server error". With doContinue that case returns null; without it, the case
     * becomes a ClientException with a hint. Any other remote error is rethrown unchanged.
     */
    protected RemoteWorkflow getWorkflow(String name, boolean doContinue) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("workflowName", name);
        try {
            client.getRemoteHelper().restRequest(RequestType.GET, RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(RemoteWorkflow.getRequestBase()),
                    parameters, "");
        } catch (RemoteRestException exception) {
            if (exception.getMessage().contains("Internal server error")) {  // this message gets to us when the workflow does not exist
                if (doContinue) {
                    return null;
                } else {
                    throw new ClientException(exception.getMessage() + ". Likely cause: the workflow was not found.");
                }
            } else {
                throw exception;
            }
        }
        // The workflow is built from the helper's last response, so no other request on that
        // helper may run between the GET and this line.
        return new RemoteWorkflow(client.getRemoteHelper().getResponseJson());
    }


    /**
     * Passing false to the lookup makes a missing workflow throw, so the workflow is never null
     * when it is formatted.
     */
    public String getWorkflow(String name, String dateFormat) throws ClientException, RemoteRestException {
        RemoteWorkflow workflow = getWorkflow(name, false);
        // The server's complete date format is fetched only when the caller asked for a date
        // format, and it is set before formatting so the output uses it.
        if (isNotBlank(dateFormat)) { workflow.setCompleteDateFormat(client.getSystemHelper().getApplicationInfo().getDateCompleteFormat()); }
        StringBuilder builder = new StringBuilder();
        workflow.appendFormattedOutput(builder, dateFormat);

        String message = "Information for workflow: " + name;
        return client.standardFinishNew(message, builder);
    }


    /**
     * Requires the source to exist (the lookup throws otherwise) and the target name to be unused.
     * It then posts the clone form and treats the new name's presence in the full workflow list as
     * the only proof of success.
     */
    public String copyWorkflow(String workflow, String name, String description) throws ClientException, RemoteRestException {
        RemoteWorkflow remoteWorkflow = lookupWorkflow(workflow, true);

        if (lookupWorkflow(name, false) != null) {
            throw new ClientException("Workflow '" + name + "' already exists.");
        }
        String request = client.getRemoteHelper().getStandardRequest("/secure/admin/workflows/CloneWorkflow.jspa");
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("workflowName", workflow);
        parameters.put("newWorkflowName", name);
        parameters.put("description", description);
        parameters.put("workflowMode", "live");
        // Admin form pages need a web-sudo session, so the login has to come before the post.
        client.doWebSudoLogin();
        client.getPseudoRemoteHelper().restRequest(RequestType.POST, RequestContentType.FORM_URL_ENCODED, request, parameters, null);

        // The clone form's response is not parsed for success. Instead the full list is fetched
        // again and searched for the new name.
        remoteWorkflow = lookupWorkflow(name, false);
        if (remoteWorkflow == null) {
            // A non-null generic message is passed, so this call always throws. It uses the page's
            // error text when the page has some, and the generic text otherwise.
            handleErrorPattern(client.getPseudoRemoteHelper().getResponseData(), "Unknown error occurred. Workflow not copied. Use --debug for problem determination.");
        }

            return "Workflow '" + name + "' created as a copy of '" + workflow + "'.";
    }


                /**
                 * Searches the pseudo helper's latest response for the first element with
                 * class="error" and throws its text. For example, ` class="error">Name in
                 * use</div>` throws "Name in use". The capture stops at the first '<', so the text
                 * must be followed directly by the closing div tag to match. When nothing matches
                 * and genericMessage is null, the method returns normally, which lets callers use
                 * it as a check that throws only on a visible error.
                 */
                protected void handleErrorPattern(String reponseData, String genericMessage) throws ClientException, RemoteRestException {
                    Pattern errorPattern = Pattern.compile(" class=\"error\">([^<]*)</div>");
                    Matcher matcher = errorPattern.matcher(client.getPseudoRemoteHelper().getResponseData());
                    if (matcher.find()) {
                        throw new ClientException(matcher.group(1));
                    } else {
                        if (genericMessage != null) {
                            throw new ClientException(genericMessage);
                        }
                    }
                }


    /**
     * The workflow must exist. Step and target must pass commons-lang isNumeric, which accepts an
     * empty string and rejects null. A blank target therefore passes and then defaults to the
     * step, so step "1" with target "" sends destinationStep "1". A screen, when given, is
     * resolved against the full screen list and sent as its id string. Without a screen, an empty
     * view is sent.
     */
    public String addTransition(String workflow, String name, String description, String step, String targetTransition, String screen) throws ClientException, RemoteRestException {
        lookupWorkflow(workflow, true);

        if (StringUtils.isNumeric(step) && StringUtils.isNumeric(targetTransition)) {
            if (isBlank(targetTransition)) { targetTransition = step; }
            String screenString = "";
            if (isNotBlank(screen)) {
                // Integer.MAX_VALUE as the limit fetches every screen, so find can look at all of
                // them.
                RemoteConfigEntity remoteEntity = (RemoteConfigEntity) RemoteConfigEntity.find(screen, client.getConfigManagementHelper().getScreenList(Integer.MAX_VALUE, null));
                if (remoteEntity == null) {
                    throw new ClientException("Could not find screen '" + screen + "'.");
                } else {
                    screenString = remoteEntity.getIdString();
                }
            }

            String request = client.getRemoteHelper().getStandardRequest("/secure/admin/workflows/AddWorkflowTransition.jspa");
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
            client.getPseudoRemoteHelper().restRequest(RequestType.POST, RequestContentType.FORM_URL_ENCODED, request, parameters, "");
            // Null as the generic message means only an error shown on the page throws here. The
            // transition lookup that follows is the real success check.
            handleErrorPattern(client.getPseudoRemoteHelper().getResponseData(), null);

            // With throwException false, a transition not found on the steps page comes back as
            // null instead of an exception.
            String id = getTransitionId(workflow, step, name, false);
            if (id == null) {
                throw new ClientException("Transition not added. A unknown error occurred. Use --debug for problem determination.");
            }
            return "Transition '" + name + "' added to workflow '" + workflow + "' with id " + id + ".";
        } else {
            throw new ClientException("Step and transition parameters must be numeric ids.");
        }
    }


        /**
         * Loads the live workflow's steps page and takes the id from a link whose id attribute is
         * edit_action_<step>_<id> and whose text is exactly the transition name. The name is
         * quoted so regex characters in it match literally. For example, step 1 and "Start" match
         * `id="edit_action_1_11">Start</a>`, which yields "11". The first match on the page wins.
         */
        protected String getTransitionId(String workflow, String step, String transition, boolean throwException) throws ClientException, RemoteRestException {
            String request = client.getRemoteHelper().getStandardRequest("/secure/admin/workflows/ViewWorkflowSteps.jspa");
            Map<String, String> parameters = new HashMap<String, String>();
            parameters = new HashMap<String, String>();
            parameters.put("workflowName", workflow);
            parameters.put("workflowMode", "live");

            client.getPseudoRemoteHelper().restRequest(RequestType.GET, RequestContentType.FORM_URL_ENCODED, request, parameters, "");
            String regex = "id=\"edit_action_" + step + "_(\\d+)\">" + Pattern.quote(transition) + "</a>";
            Pattern transitionPattern = Pattern.compile(regex);
            Matcher matcher = transitionPattern.matcher(client.getPseudoRemoteHelper().getResponseData());

            boolean found = matcher.find();
            // Falls back to treating a numeric transition as an id. Transition "11" then matches
            // `id="edit_action_1_11">` whatever the link text is, and returns "11".
            if (!found && StringUtils.isNumeric(transition)) {
                regex = "id=\"edit_action_" + step + "_(" + transition + ")\">";
                transitionPattern = Pattern.compile(regex);
                matcher = transitionPattern.matcher(client.getPseudoRemoteHelper().getResponseData());
                found = matcher.find();
            }
            if (!found) {
                if (throwException) {
                    throw new ClientException("Transition '" + transition + "' not found.");
                } else {
                    return null;
                }
            }
            return matcher.group(1);
        }
        

    /*
     * JIRA host:port /secure/admin/workflows/AddWorkflowTransitionFunctionParams.jspa?workflowName=jira+core+workflow&workflowStep=1&workflowTransition=1
     * POST variables
     *  descriptorTab:postfunctions
     *  pluginModuleKey:com.atlassian.jira.plugin.system.workflowassignfunction:assign_function_factory
     *  nested:true
     *  workflowName:foo
     *  workflowTransition:801
     *  workflowStep:1
     *  count:2
     *  Add:Add  (literal)
     *  workflowMode:live
     */
    public String addTransitionFunction(String workflow, String step, String transition, String type, String moduleKey) throws ClientException, RemoteRestException {
        // The type check ignores case, but the type is kept as given when descriptorTab is built.
        // "postfunction" becomes "postfunctions", and "Validator" becomes "Validators".
        if (!(type.equalsIgnoreCase("postfunction") || type.equalsIgnoreCase("validator")) ) {
            throw new ClientException("Invalid transition function type. Valid values are postfunction or validator");
        }

        lookupWorkflow(workflow, true);
        // The transition may be a name or a numeric id. It is resolved to an id, and the call
        // throws if the transition is not on the given step.
        String transitionId = getTransitionId(workflow, step, transition, true);

        String request = client.getRemoteHelper().getStandardRequest("/secure/admin/workflows/AddWorkflowTransitionFunctionParams.jspa");
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("workflowName", workflow);
        parameters.put("workflowStep", step);
        parameters.put("workflowTransition", transitionId);
        parameters.put("pluginModuleKey", moduleKey);
        parameters.put("descriptorTab", type + "s");
        parameters.put("count", "");
        parameters.put("nested", "");
        parameters.put("Add", "Add");
        parameters.put("workflowMode", "live");

        // Custom field entries from the command line are added after the fixed fields. Map.put
        // replaces an existing key, so an entry named, for example, "count" overrides the empty
        // value set above.
        List<NameValueEntry> customFieldList = client.getIssueHelper().getCustomFieldEntryListFromParameters();
        for (NameValueEntry entry : customFieldList) {
            parameters.put(entry.getName(), entry.getValueAsString());
        }

        // The parameters go into the request body as a string, with the fourth argument left
        // empty, instead of as a parameter map as in addTransition. The string's first character
        // is dropped before it is sent.
        String postData = CliUtils.generateParameterString(parameters, false).substring(1);
        client.doWebSudoLogin();
        client.getPseudoRemoteHelper().restRequest(RequestType.POST, RequestContentType.FORM_URL_ENCODED, request, "", postData);
        // Success is assumed when the page shows no error element. The added function is not read
        // back.
        handleErrorPattern(client.getPseudoRemoteHelper().getResponseData(), null);

        return "Transition function of type " + type + " added to workflow '" + workflow + "'.";
    }


    /**
     * The name must be unused. The file is read in the client's configured encoding and then
     * passed through the client's find/replace, so placeholders in the XML can be filled in before
     * import. As with copying, only the name showing up in the workflow list afterwards confirms
     * the import.
     */
    public String importWorkflow(String name, String description, String file) throws ClientException, RemoteRestException {
        if (lookupWorkflow(name, false) != null) {
            throw new ClientException("Workflow with name '" + name + "' already exists.");
        }

        String xml = client.findReplace(client.getFileAsString(file, client.getString("encoding")));
        if (client.getDebug()) { client.getOut().println("xml: " + xml); }

        String request = client.getRemoteHelper().getStandardRequest("/secure/admin/workflows/ImportWorkflowFromXml.jspa");
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", name);
        parameters.put("description", description);
        parameters.put("filePath", "");
        parameters.put("definition", "inline");
        // The XML is sent inline in the form with definition "inline", so the empty filePath is
        // not used as the source.
        parameters.put("workflowXML", xml);

        String postData = CliUtils.generateParameterString(parameters, false).substring(1);
        client.doWebSudoLogin();
        client.getPseudoRemoteHelper().restRequest(RequestType.POST, RequestContentType.FORM_URL_ENCODED, request, "", postData);

        RemoteWorkflow workflow = lookupWorkflow(name, false);
        if (workflow == null) {
            // A non-null generic message makes this throw whenever the imported name is missing,
            // preferring error text found on the page.
            handleErrorPattern(client.getPseudoRemoteHelper().getResponseData(), "Unknown error occurred. Workflow not imported. Use --debug for problem determination.");
        }
        return "Workflow '" + name + "' imported from XML";
    }


    public String exportWorkflow(String name) throws ClientException, RemoteRestException {
        getWorkflow(name, false);  // called to verify the workflow exists; otherwise not used

        // This path is passed as it stands and is not built with getStandardRequest, unlike the
        // paths in the copy and import methods.
        String request = "/secure/admin/workflows/ViewWorkflowXml.jspa";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("workflowName", name);
        parameters.put("workflowMode", "live");

        client.doWebSudoLogin();
        client.getPseudoRemoteHelper().restRequest(RequestType.GET, RequestContentType.XML, request, parameters, null);

        // The body is trimmed before the prefix check, so leading whitespace does not cause a
        // failure. Any response that is not an XML document, such as an HTML page, is reported as
        // an export failure.
        String workflowXml = client.getPseudoRemoteHelper().getResponseData().trim();
        if (!workflowXml.startsWith("<?xml")) {
            throw new ClientException("Unknown error occurred. Workflow not exported.");
        }

        String message = "Workflow '" + name + "' exported as XML";
        return client.standardFinishNew(message, workflowXml);
     }


    /**
     * With doContinue, a missing workflow gives an "Ignore." message instead of an exception. For
     * an existing workflow, the delete page is requested with confirmedDelete set. Success is then
     * checked by whether the name is still listed.
     */
    public String deleteWorkflow(String name, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteWorkflow remoteWorkflow = getWorkflow(name, doContinue);

        String message;
        if (remoteWorkflow == null) {
            message = "Workflow '" + name + "' not valid. Ignore.";
        } else {
            String request = "/secure/admin/workflows/DeleteWorkflow.jspa";
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("workflowName", name);
            parameters.put("workflowMode", "live");
            parameters.put("confirmedDelete", "true");
            parameters.put("inline", "true");

            client.doWebSudoLogin();
            client.getPseudoRemoteHelper().restRequest(RequestType.GET, RequestContentType.HTML, request, parameters, null);

            // The literal pattern combined with matches() in the list filter requires the whole
            // name to be equal. "Flow" therefore does not match "Flow 2". A limit of 1 stops the
            // search at the first hit.
            List<RemoteWorkflow> list = getWorkflowListInternal(1, Pattern.compile(name, Pattern.LITERAL));
            if (list.size() != 0) {
                // The server's refusal text is taken from a paragraph starting "Cannot delete
                // workflow", up to the next tag. The HTML entity &#39; is turned back into an
                // apostrophe for the message.
                Matcher matcher = Pattern.compile("<p>(Cannot delete workflow[^<]*)").matcher(client.getPseudoRemoteHelper().getResponseData());
                if (matcher.find()) {
                    throw new ClientException("Workflow not deleted. Reason: " + matcher.group(1).replace("&#39;", "'"));
                } else {
                    throw new ClientException("Unknown error occurred. Workflow not deleted.");
                }
            }

            message = "Workflow '" + name + "' deleted.";
        }
        return message;
    }


    /**
     * Associate a default workflow to a scheme
     *
     * @param name the workflow name
     * @param workflowScheme the scheme name
     * @return string describing the action
     * @throws ClientException  invalid request
     * @throws RemoteRestException  remote error
     */
    public String associateWorkflow(String name, String workflowScheme) throws ClientException, RemoteRestException {
        getWorkflow(name, false);  // throws if the workflow does not exist
        RemoteWorkflowScheme remoteWorkflowScheme = getWorkflowSchemeInternal(workflowScheme, false);   // throws error if does not exist

        // The scheme is changed through its id, which comes from the name lookup above, in a REST
        // path under the pseudo helper.
        String request = "/rest/globalconfig/latest/workflowschemeeditor/" + remoteWorkflowScheme.getIdString();
        JSONObject json = new JSONObject();
        json.put("workflow", name);
        json.put("defaultWorkflow", "true");   // passes in as a string not a boolean.

        client.doWebSudoLogin();
        client.getPseudoRemoteHelper().restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());

        // The scheme is fetched again by name, and its default workflow must now equal the
        // requested name exactly, or the association is reported as failed.
        remoteWorkflowScheme = getWorkflowSchemeInternal(workflowScheme, false);
        if (!remoteWorkflowScheme.getDefaultWorkflow().equals(name)) {
            throw new ClientException("Unknown error occurred associating " + name + " as the default workflow for " + remoteWorkflowScheme.getName() + ".");
        }

        return "Workflow '" + name + "' associated to '" + remoteWorkflowScheme.getName() + "'.";
    }


    /**
     * Fetches every workflow in one GET and filters on the client. A null pattern keeps all
     * entries; otherwise the pattern must match the whole name. The limit is checked after each
     * entry, so non-matching entries do not count toward it. A limit of 0 or less still ends the
     * loop after the first entry, keeping that entry only if it qualifies.
     */
    public List<RemoteWorkflow> getWorkflowListInternal(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteWorkflow> list = new ArrayList<RemoteWorkflow>();

        client.getRemoteHelper().restRequest(RequestType.GET, RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(RemoteWorkflow.getRequestBase()), "", "");
        List<JSONObject> jsonList = JsonUtils.getJsonArray(client.getRemoteHelper().getResponseData());

        int count = 0;
        for (JSONObject json : jsonList) {
            RemoteWorkflow entry = new RemoteWorkflow(json);
            if (pattern != null) {
                if (pattern.matcher(entry.getName()).matches()) {
                    count++;
                    list.add(entry);
                }
            } else {
                count++;
                list.add(entry);
            }
            if (count >= limit) { break; }
        }
        return list;
    }


    /**
     * The CSV header is left out when output is appended to an existing file, so appended runs do
     * not repeat it. The boolean passed on tells the finisher whether any rows were produced.
     */
    public String getWorkflowList(int limit, Pattern pattern, String dateFormat) throws ClientException, RemoteRestException {
        List<RemoteWorkflow> list = getWorkflowListInternal(limit, pattern);

        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteWorkflow.getCsvHeader());
            builder.append("\n");
        }
        for (RemoteWorkflow entry : list) {
            if (isNotBlank(dateFormat)) { entry.setCompleteDateFormat(client.getSystemHelper().getApplicationInfo().getDateCompleteFormat()); }
            entry.appendCsv(builder, dateFormat);
            builder.append("\n");
        }

        String message = list.size() + " workflows in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }


    /**
     * For each listed workflow, puts its name under the key "workflow" in the client's replace
     * map, then runs every action line with that value substituted. The failure check applies only
     * between workflows. After one failure without "continue", later workflows are skipped, but
     * the rest of the current workflow's lines still run.
     */
    public String runFromWorkflowList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();

        String lines = "";
        String file = client.getFileParameter();
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = client.getFileAsString(file, client.getString("encoding"));
        }
        // Without a file, splitting "" gives one empty line. isActionLine, told that no file is
        // used, decides what that line means.
        String[] lineArray = lines.split("\n");
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        List<RemoteWorkflow> list = getWorkflowListInternal(limit, pattern);

        for (RemoteWorkflow entry : list) {
            if (!tracking.noBad() && !continueOnError) { continue; }
            client.getReplaceMap().put("workflow", entry.getName());

            for (String line : lineArray) {
                // Replacement runs before the action-line check and again after common options are
                // added, so placeholders in text added by updateLineWithCommon are also replaced.
                line = client.findReplace(line.trim());
                if (client.isActionLine(line, quiet, !usingFile)) {
                    line = client.updateLineWithCommon(line);
                    boolean success = client.doSingleRunLine(client.findReplace(line), quiet, simulate);
                    if (success) { tracking.addGood(); } else { tracking.addBad(); }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }


    /**
     * Unlike getWorkflow, this does not rely on the server's error text: it fetches the full list
     * on every call and compares names exactly, with case counted. It returns the first equal
     * name, or null or an exception depending on throwException.
     */
    protected RemoteWorkflow lookupWorkflow(String name, boolean throwException) throws ClientException, RemoteRestException {
        List<RemoteWorkflow> list = getWorkflowListInternal(Integer.MAX_VALUE, null);
        for (RemoteWorkflow entry : list) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        if (throwException) {
            throw new ClientException("Unable to find workflow '" + name + "'.");
        }
        return null;
    }


    /**
     * Posts the scheme JSON through the REST helper. Nothing is checked locally or read back, so a
     * problem, such as an unknown default workflow, shows only if restRequest throws.
     */
    public String createWorkflowScheme(String name, String description, String workflow) throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("description", description);
        json.put("defaultWorkflow", workflow);

        client.doWebSudoLogin();
        client.getRemoteHelper().restRequest(RequestType.POST, RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(RemoteWorkflowScheme.getRequestBase()), "", json.toString());
        return "Workflow scheme '" + name + "' created.";
    }


    /**
     * This overload keeps the listed entity and combines it with the detail JSON, while the id
     * overload below builds the scheme from the JSON alone.
     */
    protected RemoteWorkflowScheme getWorkflowSchemeInternal(RemoteConfigEntity entity) throws ClientException, RemoteRestException {
        client.getRemoteHelper().restRequest(RequestType.GET, RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(
                RemoteWorkflowScheme.getRequest(entity.getId().longValue())), "", "");
        return new RemoteWorkflowScheme(entity, client.getRemoteHelper().getResponseJson());
    }

    protected RemoteWorkflowScheme getWorkflowSchemeInternal(long id) throws ClientException, RemoteRestException {
        client.getRemoteHelper().restRequest(RequestType.GET, RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(RemoteWorkflowScheme.getRequest(id)), "", "");
        return new RemoteWorkflowScheme(client.getRemoteHelper().getResponseJson());
    }

    /**
     * The name is matched literally against the scheme list with a limit of 1, and the first hit
     * is loaded in detail. A miss throws unless doContinue is set, in which case it returns null.
     */
    protected RemoteWorkflowScheme getWorkflowSchemeInternal(String name, boolean doContinue) throws ClientException, RemoteRestException {
        List<RemoteConfigEntity> list = client.getConfigManagementHelper().getWorkflowSchemeList(1, Pattern.compile(name, Pattern.LITERAL));
        if (list.size() == 0) {
            if (!doContinue) {
                throw new ClientException("Workflow scheme with name '" + name + "' not found.");
            } else {
                return null;
            }
        } else {
            return getWorkflowSchemeInternal(list.get(0));
        }
    }

    public String getWorkflowScheme(String name) throws ClientException, RemoteRestException {
        RemoteWorkflowScheme workflowScheme = getWorkflowSchemeInternal(name, false);

        StringBuilder builder = new StringBuilder();
        // The issue type list is passed so the formatter can show the scheme's issue type
        // mappings, and suppressId comes from the command-line flag.
        workflowScheme.appendFormattedOutput(builder, client.getRemoteHelper().getIssueTypeList(), client.getJsapResult().userSpecified("suppressId"));

        String message = "Information for workflow scheme '" + name + "'";
        return client.standardFinishNew(message, builder);
    }


    /**
     * Sends one detail request for each scheme the config helper lists, so a long list means many
     * round trips.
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


    public String getWorkflowSchemeList(int limit, Pattern pattern, int outputFormat) throws ClientException, RemoteRestException {
        List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(limit, pattern);
        // The issue type list and the suppressId flag are fetched once and shared by every row.
        List<RemoteIssueType> issueTypeList = client.getRemoteHelper().getIssueTypeList();
        boolean suppressId = client.getJsapResult().userSpecified("suppressId");


        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteWorkflowScheme.getCsvHeader());
            builder.append("\n");
        }
        for (RemoteWorkflowScheme entry : list) {
            entry.appendCsv(builder, issueTypeList, suppressId);
            builder.append("\n");
        }

        String message = list.size() + " workflow schemes in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }


    /**
     * Works like runFromWorkflowList, but sets three replace keys for each scheme: workflowScheme
     * and scheme both hold the name, and schemeId holds the id string.
     */
    public String runFromWorkflowSchemeList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();

        String lines = "";
        String file = client.getFileParameter();
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = client.getFileAsString(file, client.getString("encoding"));
        }
        String[] lineArray = lines.split("\n");
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        List<RemoteWorkflowScheme> list = getWorkflowSchemeListInternal(limit, pattern);

        for (RemoteWorkflowScheme entry : list) {
            if (!tracking.noBad() && !continueOnError) { continue; }
            client.getReplaceMap().put("workflowScheme", entry.getName());
            client.getReplaceMap().put("scheme", entry.getName());
            client.getReplaceMap().put("schemeId", entry.getIdString());

            for (String line : lineArray) {
                line = client.findReplace(line.trim());
                if (client.isActionLine(line, quiet, !usingFile)) {
                    line = client.updateLineWithCommon(line);
                    boolean success = client.doSingleRunLine(client.findReplace(line), quiet, simulate);
                    if (success) { tracking.addGood(); } else { tracking.addBad(); }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }


    /**
     * A given id takes precedence, and the name is resolved only when the id is null. The lookup
     * already throws on a miss unless doContinue is set, so the "not valid" branch here runs only
     * with doContinue and ends with " Ignore.". The message names the scheme the way it was given:
     * id 5 gives "Workflow scheme 5 deleted.", and a name is quoted.
     */
    public String deleteWorkflowScheme(Long id, String name, boolean doContinue) throws ClientException, RemoteRestException {
        Long schemeId = id;
        String message = null;

        if (schemeId == null) {
            RemoteWorkflowScheme scheme = getWorkflowSchemeInternal(name, doContinue);   // handles not found
            if (scheme == null) {
                message = "Workflow scheme '" + name + "' not valid.";
                if (!doContinue) {
                    throw new ClientException(message);
                } else {
                    message += " Ignore.";
                }
            } else {
                schemeId = scheme.getId();
            }
        }
        // A null message at this point means a scheme id is known, so the delete can go ahead.
        if (message == null) {
            deleteWorkflowScheme(schemeId.longValue());
            message = "Workflow scheme " +  (id == null ? quoteString(name) : id) + " deleted.";
        }
        return message;
    }

    /**
     * Sends a DELETE for the scheme's id through the REST helper, with no web-sudo login and no
     * check afterwards. Failure shows only through an exception from restRequest.
     */
    protected void deleteWorkflowScheme(long id) throws ClientException, RemoteRestException {
        client.getRemoteHelper().restRequest(RequestType.DELETE, RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(RemoteWorkflowScheme.getRequest(id)), "", "");
    }

}
