package org.ellaria.jira.cli.helpers;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient.RemoteRestException;
import org.ellaria.common.cli.AbstractRestClient.RequestContentType;
import org.ellaria.common.cli.AbstractRestClient.RequestType;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.soap.jira.RemoteComment;
import org.ellaria.common.soap.jira.RemoteComponent;
import org.ellaria.common.soap.jira.RemoteCustomFieldValue;
import org.ellaria.common.soap.jira.RemoteField;
import org.ellaria.common.soap.jira.RemoteFieldValue;
import org.ellaria.common.soap.jira.RemoteIssue;
import org.ellaria.common.soap.jira.RemoteNamedObject;
import org.ellaria.common.soap.jira.RemoteResolution;
import org.ellaria.common.soap.jira.RemoteSecurityLevel;
import org.ellaria.common.soap.jira.RemoteVersion;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;
import org.ellaria.jira.cli.objects.RemoteFilterRest;
import org.ellaria.jira.cli.objects.RemoteIssueLink;
import org.ellaria.jira.cli.objects.RemoteIssueTypeRest;
import org.ellaria.jira.cli.objects.RemoteProjectRest;
import org.ellaria.jira.cli.objects.RemoteTransition;

/**
 * Issue operations built on the SOAP service. The REST client is used where SOAP does not suffice:
 * subtask creation through the web form, transitions, time tracking, JQL search and the extended
 * output columns.
 */
public class SoapIssueHelper extends IssueHelper
{
    // Pattern for custom field names with a type suffix, created on first use
    protected Pattern specialCustomPattern = null;

    // Constructor
    public SoapIssueHelper(JiraClient client)
    {
        super(client);
    }
    
    // Create a new issue, or subtask
    @Override
    public String createIssue(String inputProject, String inputIssueType, String parent) throws
        RemoteException, ClientException, RemoteRestException
    {
        // Determine if we are creating a subtask
        boolean isSubtask = !parent.equals("");
        
        // Get the project object
        RemoteProjectRest project = client.getProjectHelper().getRemoteProject(inputProject);
        String projectKey = project.getKey();
        
        // Build the request issue object
        RemoteIssue issue = new RemoteIssue();
        issue.setProject(projectKey);    
        // The subtask flag is passed so the type is resolved for the kind of issue being created.
        issue.setType(client.getSystemHelper().getRemoteIssueType(inputIssueType, project, isSubtask).
            getIdString());
        
        // Set default assignee
        issue.setAssignee("-1");
            
        // Update issue from parameters NOT considering update operation. This will use the absence
        // of parameter information for ones not set, resulting with default system values.
        updateIssueFromParameters(issue, null, false);
        
        // Set default values if necessary
        if("".equals(issue.getReporter())) issue.setReporter(client.getString("user"));
        // Priority id "3" is filled in only when the parameters set none. createSubtask applies
        // the same default.
        if(issue.getPriority()==null||"".equals(issue.getPriority())) issue.setPriority("3");
        
        // Create the issue or subtask
        RemoteIssue newIssue;
        String newIssueKey;
        // Subtasks go through the web form and other issues through the SOAP create call. The
        // replace map gets subtask and subtaskId, or issue and issueId, to match.
        if(isSubtask)
        {
            // Verify parent is not a subtask
            if(isSubtask(getRemoteIssue(parent)))
            {
                // A subtask cannot have a subtask as parent. This is checked before anything is
                // created.
                throw new RemoteException("Parent issue must not be a subtask.");
            }
            newIssueKey = createSubtask(issue, parent);
            // The form yields only a key, so the issue is read back to get its id.
            newIssue = getRemoteIssue(newIssueKey);
            client.getReplaceMap().put("subtask", newIssueKey);
            client.getReplaceMap().put("subtaskId", newIssue.getId());
        }
        else
        {
            // Set the security level if specified
            if(client.getJsapResult().userSpecified("security"))
            {
                // A security level is applied only on the non-subtask path, where the SOAP create
                // call can set it.
                String securityLevelId = client.getProjectHelper().
                    getSecurityLevelId(client.getString("security"), projectKey);
                newIssue = client.getSoapService().createIssueWithSecurityLevel(client.getToken(), 
                    issue, Long.parseLong(securityLevelId));
            }
            else
            {
                newIssue = client.getSoapService().createIssue(client.getToken(), issue);
            }
            newIssueKey = newIssue.getKey();
            client.getReplaceMap().put("issue", newIssueKey);
            client.getReplaceMap().put("issueId", newIssue.getId());
        }
        
        // Set the issue key as a string that can be substituted in future operations on this issue
        client.setReferenceReplacement(newIssueKey);
       
        // Handle a comment if specified
        String commentMessage = addCommentForCombinedOperation(newIssueKey);
        
        // Handle labels if specified
        String labelsMessage = addLabelsForCombinedOperation(newIssueKey);
        
        // Handle setting time tracking values. An error here is reported in the result message.
        String estimateError = null;
        // Time tracking is set through REST after creation. A failure is printed and noted in the
        // message, but the issue already exists.
        try
        {
            setTimeTrackingValues(newIssueKey, client.getStringOrNull("estimate"),
                client.getStringOrNull("originalEstimate"));
        }
        catch(RemoteException|ClientException|RemoteRestException exception)
        {
            client.getOut().println(exception.getMessage());
            estimateError = "Estimate values not set because of an error.";
        }
        
        // Generate result message
        String urlString = client.getJsapResult().getString("server");
        // Exactly one slash separates the server value from browse/, whether or not the server
        // value ends with one.
        urlString = urlString + (urlString.endsWith("/") ? "" : "/") + "browse/" + newIssue.getKey();
        String message = "Issue " + newIssueKey + " created with id " + newIssue.getId() + 
            (isSubtask ? " as subtask of " + parent.toUpperCase() : "") + "." +
            (labelsMessage != null ? " " + labelsMessage : "") +
            (commentMessage != null ? " " + commentMessage : "") +
            (estimateError != null ? " " + estimateError : "") +
            " URL: " + urlString;
            
        // If there was an error for labels or comments, or a time tracking operation, then throw 
        // an exception to generate an error. Otherwise everything was created ok.
        if(   (labelsMessage != null && labelsMessage.contains("not added"))
           || (commentMessage != null && commentMessage.contains("not added")) 
           || estimateError != null )
        {
            // The issue stays created. The exception only reports that the comment, the labels or
            // the estimate failed. These checks depend on the failure messages of the combined
            // operations containing "not added".
            throw new RemoteException(message);
        }
        return message;
    }
    
    // Use the REST interface to create a subtask
    public String createSubtask(RemoteIssue issue, String parent) throws ClientException, 
        RemoteRestException, RemoteException
    {
        // Subtasks are created by submitting the web form through the pseudo client, not the SOAP
        // service, so every field goes out as a request parameter.
        String request = "/secure/CreateSubTaskIssueDetails.jspa";
        RemoteIssue parentIssue = getRemoteIssue(parent);
        RemoteProjectRest project = client.getProjectHelper().getRemoteProject(issue.getProject());
        RemoteProjectRest parentProject = client.getProjectHelper().
            getRemoteProject(parentIssue.getProject());
        // The form takes a single project id (pid), so a parent in another project is refused
        // before any request is made.
        if(!parentProject.getId().equals(project.getId()))
        {
            throw new ClientException("Parent issue must be in the same project.");
        }
        // Here a null reporter gets the running user. createIssue fills the reporter only when it
        // is an empty string.
        if(issue.getReporter() == null) issue.setReporter(client.getString("user"));
        if(issue.getPriority() == null || "".equals(issue.getPriority())) issue.setPriority("3");
        
        // Build the subtask data structure needed by the request
        Map<String,String> parameters = new HashMap<>();
        Map<String,String[]> arrayParameters = new HashMap<>();
        parameters.put("parentIssueId", parentIssue.getId());
        parameters.put("pid", project.getIdString());
        parameters.put("issuetype", issue.getType());
        parameters.put("assignee", issue.getAssignee());
        parameters.put("description", issue.getDescription());
        parameters.put("duedate", getDueDateFromParameters());
        parameters.put("environment", issue.getEnvironment());
        parameters.put("priority", issue.getPriority());
        parameters.put("reporter", issue.getReporter());
        parameters.put("summary", issue.getSummary());
        // Affects versions go out under the form name "versions".
        arrayParameters.put("versions", JiraUtils.convertToStringIdArray(issue.getAffectsVersions()));
        arrayParameters.put("components", JiraUtils.convertToStringIdArray(issue.getComponents()));
        arrayParameters.put("fixVersions", JiraUtils.convertToStringIdArray(issue.getFixVersions()));
        
        // Also handle any custom fields that are specified values
        RemoteCustomFieldValue[] customFieldValues =  issue.getCustomFieldValues();
        if(customFieldValues != null)
        {
            for(int count=0; count<customFieldValues.length; count++)
            {
                // Each custom field goes out with its custom field id as the parameter name,
                // carrying all of its values.
                arrayParameters.put(customFieldValues[count].getCustomfieldId(), 
                    customFieldValues[count].getValues());
            }
        }
        
        // Place the request
        client.getPseudoClient().restRequest(RequestType.GET, RequestContentType.XML,
            request, CliUtils.generateParameterString(parameters, true) + 
            CliUtils.generateParameterStringFromArray(arrayParameters), null);

        // Get the response and verify a valid response was received
        String urlString = CliUtils.decode(client.getPseudoClient().getResponseUrl().toString());
        String key = JiraUtils.searchForIssueKey(urlString, project.getKey());
        // Any key found other than the parent's own key is taken as the new subtask. No key, or
        // the parent's key, is treated as a failed creation.
        if(key != null && !key.equals("") && !key.equals(parentIssue.getKey()))
        {
            return key;
        }
        throw new RemoteRestException("Errors occurred creating issue. Check all required values " + 
            "are specified.");
    }

    // Assign an issue to a specified individual mapping @default to the specific -1 id as required
    @Override
    public String assignIssue() throws ClientException, RemoteException, RemoteRestException
    {
        RemoteIssue remoteIssue =
            getRemoteIssue(client.getRequiredString("issue"));
        // An explicitly given userId may be empty; when not given, it goes through
        // getRequiredString.
        String userId = client.getJsapResult().userSpecified("userId") ?
            client.getString("userId") : client.getRequiredString("userId");
        String outputString = " has been assigned issue ";
        // Empty unassigns by passing null. "@default", in any case, and "-1" both become "-1", the
        // default assignee.
        if(userId.equals(""))
        {
            // Handle unassign by using null in the call
            userId = null;
            outputString = "No assignee set for issue ";
        }
        else if(userId.equalsIgnoreCase("@default")||userId.equals("-1"))
        {
            // Handle default assignee by using -1 in the call
            userId = "-1";
            outputString = "Default assignee" + outputString;
        }
        else
        {
            outputString = userId + outputString;
        }
        client.getRestClient().assignIssue(remoteIssue.getKey(), userId);
        return outputString + remoteIssue.getKey() + '.';
    }
    
    // Return the identifier associated with a given transition number
    protected long getTransitionId(String issue, String transitionName) throws ClientException,
        RemoteException, RemoteRestException
    {
        // Get the list of transitions for this issue
        List<RemoteTransition> transitionList = getTransitionListInternal(issue);
        
        // Locate the required transition name
        for(RemoteTransition transition: transitionList)
        {
            // Matches the name ignoring case, or the numeric id given as text. The list is sorted
            // by id, so when names are duplicated the lowest id wins.
            if(transition.getName().equalsIgnoreCase(transitionName) ||
               Long.toString(transition.getId()).equals(transitionName))
            {
                return transition.getId();
            }
        }

        // The step was not found, report an error
        throw new RemoteException("Workflow transtion '" + transitionName +
            "' is not valid for issue: " + issue);
    }
    
    // Get a CSV list of available workflow transitions
    @Override
    public String getTransitionList(String issue, int outputFormat) throws RemoteException, 
        ClientException, RemoteRestException
    {
        // Get the list of transitions for this issue
        List<RemoteTransition> transitionList = getTransitionListInternal(issue);
        
        // Generate the formatted output
        StringBuilder stringBuilder = new StringBuilder();
        
        // Handle the column headers if needed
        if(!client.isExistingFileWithAppend())
        {
            // Headers are written only when not appending to an existing file, so appended runs do
            // not repeat them.
            stringBuilder.append("\"Issue\",");
            RemoteTransition.appendCsvHeader(stringBuilder, outputFormat);
            stringBuilder.append('\n');
        }
        
        // Generate the one line per transition output
        for(RemoteTransition transition: transitionList)
        {
            CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, issue);
            transition.appendCsv(stringBuilder, outputFormat);
            stringBuilder.append('\n');
        }
        
        // Generate the final result
        String message = transitionList.size() + " transitions in list";
        // An empty list yields empty output rather than a header alone.
        return client.standardFinish(message, transitionList.size() > 0 ? stringBuilder.toString() : "",
            client.getString("encoding"));
    }
    
    // Retrieve the list of possible transitions as objects
    @Override
    protected List<RemoteTransition> getTransitionListInternal(String issue) throws RemoteException, 
        ClientException, RemoteRestException
    {
        List<RemoteTransition> transitionList = new ArrayList<>();
        
        // Use the REST interface to get the transitions
        Map<String,String> parameters = new HashMap<>();
        // transitions.fields is expanded so each transition carries its field details.
        parameters.put("expand", "transitions.fields");
        client.getRestClient().restRequest(RequestType.GET, 
            RequestContentType.JSON, client.getRestClient().getStandardRequest(
            RemoteTransition.getBaseRequest(issue)), parameters, null);
        JSONObject jsonIssueTransitions = client.getRestClient().getResponseJson();
        
        // Add each transaction to the transaction list
        List<JSONObject> transitionArrayList = CliUtils.getJsonArray(CliUtils.getString(
            jsonIssueTransitions, "transitions"));
        for(JSONObject transition: transitionArrayList)
        {
            transitionList.add(new RemoteTransition(transition));
        }
        
        // Sort the list
        Collections.sort(transitionList, new Comparator<RemoteTransition>()
        {
            @Override
            public int compare(RemoteTransition transition1, RemoteTransition transition2)
            {
                // Compares instead of subtracting. Subtracting would overflow when a long
                // difference is narrowed to int.
                return transition1.getId() < transition2.getId() ? -1 : 
                    transition1.getId() == transition2.getId() ? 0 : 1;
            }
        });
        return transitionList;
    }

    // Progress an issue through a workflow step
    @Override
    public String progressIssueInWorkflow() throws RemoteException,
        ClientException, RemoteRestException
    {
        String inputIssue = client.getRequiredString("issue").toUpperCase();
        String step = client.getRequiredString("step", "transition");
        RemoteIssue remoteIssue = getRemoteIssue(inputIssue);
        // The step may be given by name or by id; getStepId returns the action id the SOAP call
        // expects.
        String actionId = getStepId(remoteIssue.getKey(), step);

        // Add any required fields
        Set<RemoteFieldValue> remoteFieldValueSet = new HashSet<>();
        // missingIsOK is true, so every specified field is sent with the transition even if
        // unchanged.
        updateIssueFromParameters(remoteIssue, remoteFieldValueSet, true);
        
        // Progress the workflow step
        RemoteFieldValue[] values = JiraUtils.getRemoteFieldValueArray(remoteFieldValueSet);
        client.getSoapService().progressWorkflowAction(client.getToken(),
            remoteIssue.getKey(), actionId, values);
        
        // Handle adding comment to the issue
        String commentMessage = addCommentForCombinedOperation(inputIssue);
        
        // Display the result
        String message = "Successfully progressed issue: " + remoteIssue.getKey() + " with step '" +
            step + "'." + (commentMessage != null ? " " + commentMessage : "");
        // The comment is added after the transition. A failed comment therefore throws even though
        // the issue has already moved.
        if(commentMessage != null && commentMessage.contains("not added"))
        {
            throw new RemoteException(message);
        }
        return message;
    }
    
    // Determine the id of a workflow transition
    @Override
    protected String getStepId(String issue, String transition) throws ClientException,
        RemoteException
    {
        RemoteNamedObject[] actions = 
            client.getSoapService().getAvailableActions(client.getToken(), issue);
        // A null list from the service is treated as no available actions.
        if(actions!=null)
        {
            for(RemoteNamedObject action: actions)
            {
                if(action.getName().equalsIgnoreCase(transition) ||
                    action.getId().equals(transition))
                {
                    return action.getId();
                }
            }
        }
        
        // The step was not found, report an error
        throw new RemoteException("Workflow step '" + transition +
            "' is not valid for issue: " + issue);
    }

    // Return a String with a CSV list of available workflow steps
    @Override
    public String getAvailableSteps() throws RemoteException, ClientException
    {
        String inputIssue = client.getRequiredString("issue").toUpperCase();
        RemoteNamedObject[] remoteNamedObjects = 
            client.getSoapService().getAvailableActions(client.getToken(), inputIssue);
        // Normalized so the count in the message reads 0 and the loop needs no null check.
        if(remoteNamedObjects==null)
        {
            remoteNamedObjects = new RemoteNamedObject[0];
        }
        StringBuilder stringBuilder = new StringBuilder();
        if(!client.isExistingFileWithAppend())
        {
            stringBuilder.append("\"Id\",\"Name\"");
            stringBuilder.append('\n');
        }
        for(RemoteNamedObject action: remoteNamedObjects)
        {
            stringBuilder.append(CliUtils.doubleQuoteString(action.getId()) + "," +
                CliUtils.doubleQuoteString(action.getName()));
            stringBuilder.append('\n');
        }
        String message = remoteNamedObjects.length + " available workflow steps for issue: " +
            inputIssue;
        return client.standardFinish(message, remoteNamedObjects.length > 0, stringBuilder.toString(),
            client.getString("encoding"), client.getJsapResult().userSpecified("append"));
    }
            
    // Update an issue from parameters
    // The valueSet logic allows this method to either update an existing issue, or create all the 
    // fields for an issue with no current value
    @Override
    public void updateIssueFromParameters(RemoteIssue remoteIssue, Set<RemoteFieldValue> 
        remoteFieldValueSet, boolean missingIsOK) throws RemoteException, ClientException,
        RemoteRestException
    {
        // Needed for components, versions, and security since they use ids not names
        String projectKey = remoteIssue.getProject(); 

        // Handle summary text
        if(client.getJsapResult().userSpecified("summary"))
        {
            // Every text field goes through the same order: newline conversion, then find and
            // replace, then removal of characters XML cannot carry. Replacement text is therefore
            // cleaned as well.
            String fieldValue = CliUtils.removeInvalidXmlChars(
                client.findReplace(
                CliUtils.convertNewLine(client.getString("summary"))));
            // Each field follows one rule. A null set means create mode, and the value is written
            // onto the issue. Otherwise a change is queued only when it differs from the current
            // value, or always when missingIsOK forces it.
            if(remoteFieldValueSet != null)
            {
                if(missingIsOK || !fieldValue.equals(remoteIssue.getSummary()))
                {
                    remoteFieldValueSet.add(new RemoteFieldValue("summary",
                        new String[]{fieldValue}));
                }
            }
            else remoteIssue.setSummary(fieldValue);
        }
        
        // Handle issue type
        if(client.getJsapResult().userSpecified("type"))
        {
            // Type, priority, reporter and assignee are resolved to the ids or user ids the issue
            // stores before comparing. A value equal to the current one is therefore not resent.
            String fieldValue = client.getSystemHelper().getRemoteIssueType(
                client.getString("type"), projectKey).getIdString();
            if(remoteFieldValueSet != null)
            {
                if(missingIsOK || !fieldValue.equals(remoteIssue.getType()))
                {
                    remoteFieldValueSet.add(new RemoteFieldValue("issuetype", 
                        new String[]{fieldValue}));
                }
            }
            else remoteIssue.setType(fieldValue);
        }
        
        // Handle priority
        if(client.getJsapResult().userSpecified("priority"))
        {
            String fieldValue = client.getSystemHelper().
                getRemotePriority(client.getString("priority")).getId();
            if(remoteFieldValueSet != null)
            {
                if(missingIsOK || !fieldValue.equals(remoteIssue.getPriority()))
                {
                    remoteFieldValueSet.add(new RemoteFieldValue("priority", 
                        new String[]{fieldValue}));
                }
            }
            else remoteIssue.setPriority(fieldValue);
        }
        
        // Handle reporter
        if(client.getJsapResult().userSpecified("reporter"))
        {
            String fieldValue = client.getUserHelper().getUserIdRespectingLookup(
                client.getString("reporter"));
            if(remoteFieldValueSet != null)
            {
                if(missingIsOK || !fieldValue.equals(remoteIssue.getReporter()))
                {
                    remoteFieldValueSet.add(new RemoteFieldValue("reporter", 
                        new String[]{fieldValue}));
                }
            }
            else remoteIssue.setReporter(fieldValue);
        }
        
        // Handle assignee
        if(client.getJsapResult().userSpecified("assignee"))
        {
            String fieldValue = client.getUserHelper().getUserIdRespectingLookup(
                client.getString("assignee"));
            if(remoteFieldValueSet != null)
            {
                if(missingIsOK || !fieldValue.equals(remoteIssue.getAssignee()))
                {
                    remoteFieldValueSet.add(new RemoteFieldValue("assignee", 
                        new String[]{fieldValue}));
                }
            }
            else remoteIssue.setAssignee(fieldValue);
        }
        
        // Handle description, extended by the contents of the file parameter if specified. With
        // appendText on an update, the new text is added to the current description.
        if(client.getJsapResult().userSpecified("description") || 
            client.getJsapResult().userSpecified("file"))
        {
            // The file's contents are appended after the description text. Newline conversion
            // applies only to the description parameter, not to the file.
            String fieldValue = CliUtils.removeInvalidXmlChars(
                client.findReplace(
                CliUtils.convertNewLine(client.getString("description"))));
            if(client.getJsapResult().userSpecified("file"))
            {
                String filename = client.getString("file");
                if(!filename.equals(""))
                {
                    fieldValue = fieldValue + 
                        CliUtils.removeInvalidXmlChars(
                        client.findReplace(
                            client.getFileAsString(
                            client.getString("file"), 
                            client.getString("encoding"))));
                }
            }
            if(remoteFieldValueSet != null)
            {
                // appendText adds the new text after the current description, treating a missing
                // description as empty. The combined text is then compared like any other value.
                if(client.getJsapResult().userSpecified("appendText"))
                {
                    String description = remoteIssue.getDescription();
                    if(description == null) description = "";
                    fieldValue = description + fieldValue;
                }
                if(missingIsOK || !fieldValue.equals(remoteIssue.getDescription()))
                {
                    remoteFieldValueSet.add(new RemoteFieldValue("description", 
                        new String[]{fieldValue}));
                }
            }
            else remoteIssue.setDescription(fieldValue);
        }

        // Handle Due Date
        if(client.getJsapResult().userSpecified("date"))
        {
            if(remoteFieldValueSet != null)
            {
                // The value sent is the text from getDueDateFromParameters, converted only when
                // dateFormat was given.
                String fieldValue = getDueDateFromParameters();
                
                // When the JIRA date format is unknown (exceptionMessage is not null) and a value
                // is given, the due date is always set rather than compared with the current one.
                boolean compareValue = !fieldValue.equals("") || 
                    client.getSystemHelper().getApplicationInfo().getExceptionMessage() == null;
                // The comparison is skipped only when the due date is empty and the server's
                // picker date format could not be read. In that case the empty value is always
                // sent, which clears the due date without reading the current one. A non-empty
                // value is always compared with the current due date rendered in the picker
                // format.
                if(missingIsOK || !compareValue || !fieldValue.equals(
                    CliUtils.getCalendarAsString(remoteIssue.getDuedate(), 
                    client.getSystemHelper().getApplicationInfo().getPickerDateFormat())))
                {
                    remoteFieldValueSet.add(new RemoteFieldValue("duedate", 
                        new String[]{fieldValue}));
                }
                
            }
            else
            {
                // In create mode the date is parsed with dateFormat straight onto the issue. An
                // empty date leaves the due date unset.
                String dateValue = client.getString("date");
                remoteIssue.setDuedate(dateValue.equals("") ? null : 
                    CliUtils.getCalendar(dateValue, client.getString("dateFormat")));
            }
        }

        // Handle Environment. With appendText on an update, the new text is added to the current
        // environment.
        if(client.getJsapResult().userSpecified("environment"))
        {
            String fieldValue = CliUtils.removeInvalidXmlChars(client.findReplace(
                CliUtils.convertNewLine(client.getString("environment"))));
            if(remoteFieldValueSet != null)
            {
                // Same append rule as the description: the new text follows the current
                // environment, and a missing environment counts as empty.
                if(client.getJsapResult().userSpecified("appendText"))
                {
                    String currentEnvironment = remoteIssue.getEnvironment();
                    if(currentEnvironment == null) currentEnvironment = "";
                    fieldValue = currentEnvironment + fieldValue;
                }
                if(missingIsOK || !fieldValue.equals(remoteIssue.getEnvironment()))
                {
                    remoteFieldValueSet.add(new RemoteFieldValue("environment", 
                        new String[]{fieldValue}));
                }
            }
            else remoteIssue.setEnvironment(fieldValue);
        }
        
        // Handle security. This only applies for updates, since the creation action sets the value 
        // independently of the updateIssueFromParameters method. So only do this for updates, and
        // get the current value if on an update.
        if(client.getJsapResult().userSpecified("security") && remoteFieldValueSet != null)
        {
            // Security is handled only in update mode, because createIssue sends it in its own
            // create call. The name goes through find and replace before it is looked up in the
            // project.
            String securityLevelId = client.getProjectHelper().
                getSecurityLevelId(client.findReplace(client.getString("security")), projectKey);
            String currentSecurityLevelId = null;
            
            // Set the current value to compare against unless missingIsOK is true
            if(!missingIsOK)
            {
                // Reading the current level is skipped when missingIsOK, since the value is sent
                // either way.
                RemoteSecurityLevel remoteSecurityLevel = getSecurityLevel(remoteIssue.getKey());
                if(remoteSecurityLevel!=null)
                {
                    currentSecurityLevelId = remoteSecurityLevel.getId();
                }
                else
                {
                    // An issue with no level, or whose level could not be read (getSecurityLevel
                    // returns null on any failure), compares as "-1". A requested id of "-1" is
                    // then treated as unchanged.
                    currentSecurityLevelId = "-1"; // No security level for the issue
                }
            }

            // If the user is trying to change the current value to what it already is, skip it
            if(missingIsOK || !securityLevelId.equals(currentSecurityLevelId))
            {
                remoteFieldValueSet.add(new RemoteFieldValue("security", 
                    new String[]{securityLevelId}));
            }
        }
        
        // Handle Labels
        if(client.getJsapResult().userSpecified("labels"))
        {
            // Create a String array of the individual labels
            String[] labels = client.getString("labels").split(" ");
            
            // Add the labels to the remote field FieldValue
            if(remoteFieldValueSet != null)
            {
                // Labels are split on single spaces and queued with no comparison against the
                // current labels. In create mode nothing is set here; createIssue adds labels
                // after creation.
                remoteFieldValueSet.add(new RemoteFieldValue("labels", labels));
            }
        }

        // Handle components
        if(client.getJsapResult().userSpecified("components"))
        {
            // Components and versions are looked up in projectKey, taken from the issue, so they
            // must belong to the issue's project.
            updateComponentsForIssue(remoteIssue, remoteFieldValueSet, projectKey, missingIsOK);
        }
        
        // Handle versions
        if(client.getJsapResult().userSpecified("affectsVersions"))
        {
            updateVersionsForIssue("affectsVersions", remoteIssue, remoteFieldValueSet, projectKey,
                missingIsOK);
        }
        
        // Handle fixVersions
        if(client.getJsapResult().userSpecified("fixVersions"))
        {
            updateVersionsForIssue("fixVersions", remoteIssue, remoteFieldValueSet, projectKey, 
                missingIsOK);
        }

        // Handle resolution
        if(client.getJsapResult().userSpecified("resolution"))
        {
            // Resolution is only queued in update mode; in create mode it is validated but not
            // stored.
            updateResolution(remoteFieldValueSet);
        }
        
        
        // Handle the special case of custom field as a single string containing a key:value 
        // separated by a comma
        if(client.getJsapResult().userSpecified("custom"))
        {
            // This must run before the field, value and field2 handling below. In create mode
            // updateCustomFields replaces the issue's custom field array, while
            // handleFieldValueForUpdate appends to it, so swapping the order would drop the
            // appended values.
            updateCustomFields(remoteIssue, remoteFieldValueSet, missingIsOK);
        }
        
        // Handle a single field with a comma separated list of values
        if(client.getJsapResult().userSpecified("field") && 
            client.getJsapResult().userSpecified("values"))
        {
            // values is split as a comma list that uses single quotes for quoting, so a quoted
            // comma stays inside one value. An empty string gives an empty list, which clears the
            // field.
            String[] currentValuesArray = getValuesArrayFromString(client.getString("values"));
            handleFieldValueForUpdate(client.getString("field"), currentValuesArray, remoteIssue,
                remoteFieldValueSet, missingIsOK);
        }
        // Handle the same as above custom field case but when using value instead of values. The
        // value code specifically does not split up the value into multiple values on a comma
        else
        if(client.getJsapResult().userSpecified("field") && 
            client.getJsapResult().userSpecified("value"))
        {
            // value is sent as one entry, commas included, after newline conversion.
            String[] currentValuesArray = new String[]
            {CliUtils.convertNewLine(client.getString("value"))};
            handleFieldValueForUpdate(client.getString("field"), currentValuesArray, remoteIssue, 
                remoteFieldValueSet, missingIsOK);
        }
        
        // Handle secondary field values
        if(client.getJsapResult().userSpecified("field2") && 
            client.getJsapResult().userSpecified("values2"))
        {
            // field2 is handled independently of field, so both can be applied in one call.
            String[] currentValuesArray = getValuesArrayFromString(client.getString("values2"));        
            handleFieldValueForUpdate(client.getString("field2"), currentValuesArray, remoteIssue, 
                remoteFieldValueSet, missingIsOK);
        }
    }
    
    // Return the value of the due date as specified by the user, converted to the JIRA date format
    // when a dateFormat parameter is given
    @Override
    protected String getDueDateFromParameters() throws ClientException
    {
        // Get the value with the default format
        String fieldValue = client.getString("date");
            
        // If a date and its format were given, convert the date to the JIRA date format
        if(!"".equals(fieldValue) && client.getJsapResult().userSpecified("dateFormat"))
        {
            // Convert to JIRA internal format from user given format
            String format = client.getString("dateFormat");
            // Only reached when both a date and dateFormat are given. Otherwise the date text
            // passes through unchanged and must already be in the form the server expects.
            String defaultFormat = client.getSystemHelper().getApplicationInfo().getPickerDateFormat();
            // Without the server's picker format the date cannot be converted, so the stored error
            // is raised instead.
            if(client.getSystemHelper().applicationInfo.getExceptionMessage() != null)
            {
                if(client.getVerbose())
                {
                    client.getOut().println("Avoid needing the JIRA date format by specify due date "
                        + "in the format JIRA expects and not specify the dateFormat parameter.");
                }
                throw new ClientException(client.getSystemHelper().
                    applicationInfo.getExceptionMessage());
            }
            // The date is parsed with the user's format and written again in the picker format of
            // the due date field.
            fieldValue = CliUtils.getDateAsString(
                CliUtils.getDate(fieldValue, format), defaultFormat);
        }
        
        return fieldValue;
    }

    // Handle a custom field update
    protected void handleFieldValueForUpdate(String customField, String[] values, 
        RemoteIssue remoteIssue, Set<RemoteFieldValue> remoteFieldValueSet, boolean missingIsOK)
        throws RemoteException, ClientException, RemoteRestException
    {
        RemoteCustomFieldValue[] remoteCustomFieldValues = remoteIssue.getCustomFieldValues();
        boolean createInitializeUpdate = false;
        
        // Initialize the set if this in a create or initialization type operation (indicated
        // by the lack of passed Set object). 
        Set<RemoteFieldValue> modRemoteFieldValueSet = remoteFieldValueSet;
        // A null set marks create mode. Changes are gathered in a private set and then merged into
        // the issue's custom field array instead of being returned.
        if(modRemoteFieldValueSet == null) 
        {
            createInitializeUpdate=true;
            modRemoteFieldValueSet = new HashSet<>();
        }
        
        // Add the custom field value to the set if appropriate
        client.getSoapFieldHelper().addCustomFieldValueToValueSet(
            remoteIssue.getProject(),
            client.getSoapFieldHelper().getRemoteFieldId(customField), 
            remoteCustomFieldValues, values, modRemoteFieldValueSet, missingIsOK);
        
        // If this is a create or initialization type operation (lack of Set object indicates) 
        // then the new values are added to the existing custom field values of the issue
        if(createInitializeUpdate)
        {
            // The new array keeps the existing entries first and appends one entry per gathered
            // value. For example, 2 existing values and 1 new value give an array of 3. Existing
            // entries for the same field id stay where they are.
            int nextEntry = remoteCustomFieldValues == null ? 0 : remoteCustomFieldValues.length;
            RemoteCustomFieldValue[] newRemoteCustomFieldValues = 
                new RemoteCustomFieldValue[nextEntry + modRemoteFieldValueSet.size()];
            if(remoteCustomFieldValues != null)
            {
                System.arraycopy(
                    remoteCustomFieldValues, 0, newRemoteCustomFieldValues, 0, 
                    remoteCustomFieldValues.length);
            }
            Iterator<RemoteFieldValue> remoteFieldValueIterator = modRemoteFieldValueSet.iterator();
            while(remoteFieldValueIterator.hasNext())
            {
                newRemoteCustomFieldValues[nextEntry++] = 
                    convertToCustomFieldValue(remoteFieldValueIterator.next());
            }
            remoteIssue.setCustomFieldValues(newRemoteCustomFieldValues);
            modRemoteFieldValueSet = null;
        }
    }
    
    // Convert remote field value to remote custom field value
    @Override
    protected RemoteCustomFieldValue convertToCustomFieldValue(RemoteFieldValue remoteFieldValue)
    {
        RemoteCustomFieldValue remoteCustomFieldValue = new RemoteCustomFieldValue();
        remoteCustomFieldValue.setCustomfieldId(remoteFieldValue.getId());
        remoteCustomFieldValue.setValues(remoteFieldValue.getValues());
        return remoteCustomFieldValue;
    }
    
    // Return the string split into a list of values. Always handle one value cases also
    @Override
    protected String[] getValuesArrayFromString(String valuesString) throws ClientException
    {
        // Substitute and strip out invalid characters
        valuesString = CliUtils.removeInvalidXmlChars(client.findReplace(valuesString));

        // Return the results. First check if the value is empty, then return an 
        // empty list to force clearance of the custom field. Split the string
        // up on commas, and if quoted check for quoted quotes and embedded 
        // commas and new lines.
        return valuesString.equals("") ? 
            new String[0] :
            CliUtils.convertNewLine(CsvUtilities.csvDataAsList(
                valuesString, ",", '\'', '\n').toArray(new String[0]));
    }
    
    // Handle updating components
    @Override
    public void updateComponentsForIssue(RemoteIssue remoteIssue, Set<RemoteFieldValue> remoteFieldValueSet, 
        String projectKey, boolean missingIsOK)
        throws RemoteException, ClientException, RemoteRestException
    {
        // Get the components specified on by the parameter and convert them to an array
        String componentsString = client.getString("components", client.getString("component"));
        // An empty parameter gives no components, which in update mode clears them unless append
        // is set. Names are split on commas and trimmed.
        String[] componentsArray = componentsString.equals("") ? new String[0] : 
            componentsString.split(",");
        RemoteComponent[] remoteComponents = new RemoteComponent[componentsArray.length];
        String[] newComponentIds = new String[componentsArray.length];
        
        // Verify each component and convert to RemoteComponent objects. Handle the autoComponent
        // case where the component doesn't exist and needs to automatically be created.
        boolean executeAgain = true;
        // At most two passes are made. The first creates any missing component when autoComponent
        // is set, and the second picks up the new ids. Without autoComponent, an unknown name
        // fails on the first pass.
        for(int tries = 1; tries<=2 && executeAgain; tries++)
        {
            executeAgain = false; // Only loop again if new components are added for autoComponent
            for(int index=0; index< componentsArray.length; index++)
            {
                String searchComponent = componentsArray[index].trim();
                // The project's components are fetched again for each name, so components added
                // earlier in the loop are included.
                RemoteComponent[] possibleComponentsArray = 
                    client.getSoapService().getComponents(client.getToken(), projectKey);
                int componentIndex = JiraUtils.findEntityIndex(searchComponent, 
                    possibleComponentsArray);
                if(componentIndex >= 0)
                {
                    remoteComponents[index] = possibleComponentsArray[componentIndex];
                    newComponentIds[index] = possibleComponentsArray[componentIndex].getId();
                }
                else
                if(client.getJsapResult().userSpecified("autoComponent"))
                {
                    // Do this operation, which handles validation. This throws an exception on any 
                    // error.
                    String addResult = client.getComponentHelper().addComponent(
                        client.getComponentHelper().getProject(projectKey), searchComponent, "", "",
                        "", client.getJsapResult().userSpecified("replace"));
                    client.getOut().println(addResult);
                    executeAgain = true;
                }
                else
                {
                    throw new RemoteException("Component '" + componentsArray[index] + 
                        "' is not valid for project with key: " + projectKey);
                }
            }
        }
        if(remoteFieldValueSet != null)
        {
            RemoteComponent[] currentComponents = remoteIssue.getComponents();
            String[] currentComponentIds = new String[currentComponents.length];
            for(int componentIndex=0; componentIndex<currentComponents.length; componentIndex++)
            {
                currentComponentIds[componentIndex] = currentComponents[componentIndex].getId();
            }
            
            // If appending then add in the current component ids
            if(client.getJsapResult().userSpecified("append"))
            {
                // With append, the current ids are added to the new ones before the set
                // comparison. Components already present are kept, and no change is sent when
                // nothing new is added.
                newComponentIds = (String[])ArrayUtils.addAll(newComponentIds, currentComponentIds);
            }
            
            // If the user is trying to change the current value to what it already is, skip it
            if(missingIsOK || !CliUtils.areArraysSetEquivalent(newComponentIds, currentComponentIds))
            {
                remoteFieldValueSet.add(new RemoteFieldValue("components", newComponentIds));
            }
        }
        else
        {
            // In create mode the resolved component objects are set on the issue directly.
            remoteIssue.setComponents(remoteComponents);
        }
    }

    // This handles either affectsVersions or fixVersions. 
    @Override
    public void updateVersionsForIssue(String parameter, RemoteIssue remoteIssue, 
        Set<RemoteFieldValue> remoteFieldValueSet, String projectKey, boolean missingIsOK)
        throws RemoteException, ClientException, RemoteRestException
    {
        // Get the versions specified on by the parameter and convert them to an array
        String fieldValue = client.getString(parameter);
        // An empty parameter gives no versions, which in update mode clears them unless append is
        // set. Names are split on commas and trimmed.
        String[] versionArray = fieldValue.equals("") ? new String[0] : fieldValue.split(",");
        RemoteVersion[] remoteVersions = new RemoteVersion[versionArray.length];
        String[] newVersionIds = new String[remoteVersions.length];
        
        // Verify each version and convert to RemoteVersion objects. This also handles the case
        // where the autoVersion option is specified but does not exist. In this case the option
        // causes the operation to automatically add the version. In order to refresh what is 
        // returned by getVersions to include the new version, the execution loop substitutes a
        // version object into the same remoteVersions array so it is properly returned.
        boolean executeAgain = true;
        for(int tries = 1; tries<=2 && executeAgain; tries++)
        {
            executeAgain = false; // Only loop again for autoVersion case
            // The version list is fetched once per pass. A version created by autoVersion in the
            // first pass is only found in the second pass, which is why a second pass is run after
            // any creation.
            RemoteVersion[] possibleVersions = 
                client.getSoapService().getVersions(client.getToken(), projectKey.toUpperCase());
            for(int index=0; index< versionArray.length; index++)
            {
                String searchVersion = versionArray[index].trim();
                int remoteVersionIndex = JiraUtils.findEntityIndex(searchVersion, possibleVersions);
                if(remoteVersionIndex >= 0)
                {
                    remoteVersions[index] = possibleVersions[remoteVersionIndex];
                    newVersionIds[index] = possibleVersions[remoteVersionIndex].getId();
                }
                else
                if(client.getJsapResult().userSpecified("autoVersion"))
                {
                    // Do this operation, which handles validation. Since exceptions are thrown,
                    // executeAgain is set to true in the event of success.
                    String messageOutput = client.getVersionHelper().addVersion(
                        client.getVersionHelper().getProject(remoteIssue.getProject()), searchVersion);
                    client.getOut().println(messageOutput);

                    executeAgain = true;
                }
                else
                {
                    throw new RemoteException("Version '" + searchVersion + 
                        "' is not valid for project with key: " + projectKey);
                }
            }
        }
        
        // If we are on an update operation, then remoteFieldValueSet will not be null because it is
        // used by the calling routine as the output to set. Here we compare the new values to the
        // existing values. The value currentVersion holds the same versions as the existing values.
        // These only need to be set to the issue if there are changes, so we set remoteFieldValue 
        // value set for the new ones only.
        if(remoteFieldValueSet != null)
        {
            RemoteVersion[] currentVersions;
            // Which current versions to compare against depends on the parameter being handled.
            if(parameter.equalsIgnoreCase("fixVersions"))
            {
                currentVersions = remoteIssue.getFixVersions();
            }
            else
            if(parameter.equalsIgnoreCase("affectsVersions"))
            {
                currentVersions = remoteIssue.getAffectsVersions();
            }
            else
            {
                throw new ClientException("Program error - unexpected value of: " + parameter);
            }
            String[] currentVersionIds = new String[currentVersions.length];
            for(int versionIndex=0; versionIndex<currentVersions.length; versionIndex++)
            {
                currentVersionIds[versionIndex] = currentVersions[versionIndex].getId();
            }
            
            // If appending then add in the current version ids
            if(client.getJsapResult().userSpecified("append"))
            {
                newVersionIds = (String[])ArrayUtils.addAll(newVersionIds, currentVersionIds);
            }
            
            // If the user is trying to change the current value to what it already is, skip it
            if(missingIsOK || !CliUtils.areArraysSetEquivalent(newVersionIds, currentVersionIds))
            {
                if(parameter.equals("fixVersions"))
                {
                    remoteFieldValueSet.add(new RemoteFieldValue("fixVersions", newVersionIds));
                }
                else
                if(parameter.equals("affectsVersions"))
                {
                    // The affectsVersions parameter is sent under the field id "versions".
                    remoteFieldValueSet.add(new RemoteFieldValue("versions", newVersionIds));
                }
            }
        }
        
        // For the create this section sets the version values for the newly created issue
        else
        {
            if(parameter.equals("fixVersions")) remoteIssue.setFixVersions(remoteVersions);
            else
            if(parameter.equals("affectsVersions")) remoteIssue.setAffectsVersions(remoteVersions);
        }
    }

    // Update the resolution id
    @Override
    public void updateResolution(Set<RemoteFieldValue> remoteFieldValueSet) 
        throws RemoteException, ClientException
    {
        RemoteResolution[] remoteResolutions = client.getSoapService().getResolutions(client.getToken());
        
        // Find the resolution matching the given name or id
        String resolutionString = client.getString("resolution");
        // An unknown resolution is an error in both modes.
        int returnIndex = JiraUtils.findEntityIndex(resolutionString, remoteResolutions);
        if(returnIndex >= 0)
        {
            String resolutionId = remoteResolutions[returnIndex].getId();
            if(remoteFieldValueSet != null) 
            {
                remoteFieldValueSet.add(new RemoteFieldValue("resolution", 
                    new String[]{resolutionId}));
            }
        }
        else
        {
            throw new RemoteException("Resolution '" + resolutionString + "' is not valid.");
        }
    }

    // Handle the special case of custom field as a single string containing a 
    // key:value pairs separated by a comma.
    public void updateCustomFields(RemoteIssue remoteIssue, Set<RemoteFieldValue> modRemoteFieldValueSet,
        boolean missingIsOK) throws RemoteException, ClientException, RemoteRestException
    {
        String customString = client.getString("custom");
        // Entries are separated by the client's special comma and quoted with the first character
        // of its special quote. A separator inside quotes therefore does not end an entry.
        List<String> keyValueList = CsvUtilities.csvDataAsList(
            customString, client.getSpecialComma(), client.getSpecialQuote().charAt(0), '\n', false);
        
        // If values are found, initialize the custom field definition list
        if(keyValueList.size()>0)
        {
            // The custom field definitions are loaded once, before any key is resolved to an id.
            // This is skipped when the parameter holds no entries.
            client.getSoapFieldHelper().getCustomFields(false);
        }
        
        // Essentially simulate what the code does for a single custom but do it for each key value
        // pair in the comma separated list.
        RemoteCustomFieldValue[] currentRemoteCustomFieldValues = remoteIssue.getCustomFieldValues();
        Set<RemoteCustomFieldValue> allUpdatesRemoteCustomFieldValueSet = 
            new HashSet<RemoteCustomFieldValue>();
        for(String keyValue: keyValueList)
        {
            // Handle a single key:value pair
            boolean quoted = CliUtils.isQuoted(keyValue);
            
            // This routine does not handle quotes, so strip them if present
            // User must use escape to pass through values that are quoted and also have the comma 
            // between the quotes
            keyValue = client.findReplace(CliUtils.stripQuotes(keyValue, '\''));
            // Only the first colon separates key from value, so values may contain colons.
            // "Start:10:30" gives key "Start" and value "10:30". An entry without any colon is an
            // error.
            int index = keyValue.indexOf(':');
            if(index < 0)
            {
                throw new ClientException("Custom field entry: '" + keyValue + 
                    "' is not in format key:value");
            }
            String key = keyValue.substring(0, index).trim();
            Matcher matcher = getSpecialCustomPattern().matcher(key);
            String customType = "";
            if (matcher.matches())
            {
                customType = matcher.group(2);
                key = matcher.group(1);
            }
            String value = keyValue.substring(index + 1);
            // Quoted entries keep their leading and trailing spaces; unquoted entries are trimmed.
            if(!quoted) value = value.trim();
            value = CliUtils.convertNewLine(value);
            
            String[] customValuesArray = null;
            // Only these four types split the value on commas. "Teams(multi):a,b" yields two
            // values, "a" and "b"; for any other field, "a,b" stays one value.
            if(customType.equals("version") || customType.equals("component") || 
               customType.equals("cascade") || customType.equals("multi"))
            {
                customValuesArray = value.split(",");
            }
            else
            {
                customValuesArray = new String[]{value};
            }
            
            // If the values are empty and not quoted, set them to an empty list
            if(customValuesArray.length == 0 && !quoted) customValuesArray = new String[0];
           
            Set<RemoteCustomFieldValue> remoteCustomFieldValueSet = 
                client.getSoapFieldHelper().getCustomFieldValueSet(
                remoteIssue.getProject(), client.getSoapFieldHelper().getRemoteFieldId(key), 
                currentRemoteCustomFieldValues, customValuesArray, missingIsOK, 
                customType.equals("version"), customType.equals("component"), 
                customType.equals("cascade"));
            // Values from every entry are gathered first. Each entry is therefore compared against
            // the issue's custom values as they were read at the start, not against entries
            // processed earlier in this list.
            allUpdatesRemoteCustomFieldValueSet.addAll(remoteCustomFieldValueSet);
        }
        
        // If an update then we have a remoteFieldValueSet to return the changes in. If values were
        // changed update that set.
        if(modRemoteFieldValueSet != null)
        {
            for(RemoteCustomFieldValue remoteCustomFieldValue: allUpdatesRemoteCustomFieldValueSet)
            {
                // In update mode a collected value is sent only when it differs from the issue's
                // current value for that field, or always when missingIsOK.
                if(missingIsOK || !doesCustomFieldValueMatch(remoteCustomFieldValue, 
                    currentRemoteCustomFieldValues, remoteIssue.getProject()))
                {
                    modRemoteFieldValueSet.add(new RemoteFieldValue(
                        remoteCustomFieldValue.getCustomfieldId(), remoteCustomFieldValue.getValues()));
                }
            }
        }
        else
        {
            // This is a create or initialize case. Return all the new values in the issue values
            remoteIssue.setCustomFieldValues(allUpdatesRemoteCustomFieldValueSet.toArray(
                new RemoteCustomFieldValue[allUpdatesRemoteCustomFieldValueSet.size()]));
        }
    }
    
    // Return the special custom pattern
    @Override
    protected Pattern getSpecialCustomPattern()
    {
        // Create this pattern if necessary
        if(specialCustomPattern == null)
        {
            // A key ending in one of the four suffixes in parentheses is split into name and type.
            // "Teams(multi)" gives key "Teams" and type "multi". Any other suffix, such as
            // "Cost(usd)", does not match, so the whole text stays the key.
            specialCustomPattern = Pattern.compile("(.+)\\(((?:version)|(?:component)|(?:cascade)|(?:multi))\\)");
        }
        return specialCustomPattern;
    }

    // Return true if newValue matches one of the currentValues
    @Override
    protected boolean doesCustomFieldValueMatch(RemoteCustomFieldValue newValue, 
        RemoteCustomFieldValue[] currentValues, String project)
        throws RemoteException, ClientException, RemoteRestException
    {
        // Checking for a match starts as false and if a match is found
        // is updated to true
        boolean found = false;
        
        // If the currentValue is not null, then there are current values against
        // which we need to compare the new value. If it is null, then we know the
        // field is currently empty so we do nothing and return false indicating a 
        // difference is necessary. We check for a match against an existing value by 
        // validating the value set is equivalent.
        if(currentValues != null)
        {
            // No current values means the field is empty, so any new value counts as a change.
            // Only the first current entry with the same field id is compared.
            boolean idFound = false;
            String fieldId = newValue.getCustomfieldId();
            for(int i=0; i<currentValues.length; i++)
            {
                idFound = fieldId.equals(currentValues[i].getCustomfieldId());
                if(idFound)
                {
                    String[] addArray = newValue.getValues();
                    
                    // Component names are converted to ids when asComponent is specified. Version
                    // values are left as given.
                    if(client.getJsapResult().userSpecified("asVersion"))
                    {
                        for(int j=0; j<addArray.length; j++)
                        {
                        }
                    }
                    else
                    if(client.getJsapResult().userSpecified("asComponent"))
                    {
                        // Convert explicitly specified component name to an id
                        RemoteProjectRest remoteProject = client.getProjectHelper().getRemoteProject(project);
                        // With asComponent, each new value is resolved as a component name in the
                        // project and replaced by that component's id before the comparison.
                        for(int k=0; k<addArray.length; k++)
                        {
                            addArray[k]=
                                client.getComponentHelper().getRemoteComponent(
                                remoteProject, addArray[k], true).getIdString();
                        }
                    }
                    
                    // Compare the new values with the current values as sets
                    found = CliUtils.areArraysSetEquivalent(newValue.getValues(), 
                        currentValues[i].getValues());
                    break;
                }
            }
            
            // If no id was found, the values only match when the new value list is empty
            if(!idFound)
            {
                // A field the issue does not have yet matches only an empty value list, so
                // clearing an absent field is not sent as a change.
                found = newValue.getValues().length == 0;
            }
        }
        return found;
    }

    // Update or create an issue depending on the result of the JQL criteria. The 
    // associated parameters, apply for both cases.
    public String updateOrCreateIssue(String criteria, String project, String type,
        String parent) throws ClientException, RemoteRestException, RemoteException
    {
        // Search for the issue and if found update it, otherwise create it
        String key = getUniqueIssueKeyFromJql(criteria);
        // The criteria must match at most one issue. None creates an issue, one updates it, and
        // more throws from getUniqueIssueFromJql.
        if(key != null)
        {
            return updateIssue(key);
        }
        else
        {
            return createIssue(project, type, parent);
        }
    }
    
    // Return the result of an ambiguity resolved singular update by issue or by jql
    @Override
    public String updateIssue(String issue, String jql)
        throws RemoteException, ClientException, RemoteRestException
    {
        // If not using the unique issue identifier, then use the JQL parameter to find it
        if(issue.equals(""))
        {
            // An empty issue falls back to the jql parameter, which must match at most one issue.
            issue = getUniqueIssueKeyFromJql(client.getString("jql"));
        }
        return updateIssue(issue);
    }
    
    // Return the key of a unique issue found by the passed JQL, or null otherwise 
    // This call merely adds the fact that there must be a unique result to the call.
    // If not, an exception is thrown.
    @Override
    protected String getUniqueIssueKeyFromJql(String jql)
        throws ClientException, RemoteRestException, RemoteException
    {
        JSONObject issue = getUniqueIssueFromJql(jql, "key");
        return issue == null ? null : CliUtils.getString(issue, "key");
    }
    
    // Return a JSONObject for a unique issue found by the passed JQL, or null otherwise 
    // This call merely adds the fact that there must be a unique result to the call.
    // If not, an exception is thrown.
    // This is intended as a helper method.
    @Override
    protected JSONObject getUniqueIssueFromJql(String jql, String fields)
        throws ClientException, RemoteRestException, RemoteException
    {
        // Search for at most two issues to detect a non-unique result
        List<JSONObject> returnValue = client.getRestClient().search( jql, fields, 0, 2);
        // Two results are enough to tell none, one and more than one apart without fetching the
        // rest.
        if(returnValue.size() > 1)
        {
            throw new ClientException("Invalid request. More than one issue returned "
                + "by JQL search.");
        }
        return returnValue.size() == 0 ? null : returnValue.get(0);
    }
    
    // Update an issue from the parameters
    public String updateIssue(String key) throws RemoteException, ClientException,
        RemoteRestException
    {
        // false means only values that differ from the issue are queued.
        boolean createInitializeOperation = false;
        // Order of steps: time tracking through REST, then gathering field values, then adding the
        // comment, then the field update. The comment and time tracking are already applied if the
        // field update fails.
        RemoteIssue remoteIssue = getRemoteIssue(key);

        // If time tracking values were specified, update the issue with them using the REST API
        boolean timeTrackingUpdated = setTimeTrackingValues(key, 
            client.getStringOrNull("estimate"), client.getStringOrNull("originalEstimate"));
        
        // Create the field value set and the issue from the passed parameters, then 
        // do the update or creation. This includes any components and custom fields.
        Set<RemoteFieldValue> remoteFieldValueSet = new HashSet<>();
        updateIssueFromParameters(remoteIssue, remoteFieldValueSet, createInitializeOperation);

        // Handle a comment if specified. If there is an error with the message, 
        // take note so an exception can be thrown.
        String commentMessage = addCommentForCombinedOperation(remoteIssue.getKey());
        
        // Perform the actual update of the field values
        String updateMessage = updateIssue(remoteIssue.getKey(), remoteFieldValueSet);
        
        // If update indicates no changes, but time tracking update was done,
        // indicate that values were updated
        if(updateMessage.contains("no field values") && timeTrackingUpdated)
        {
            // The no-change message would hide a time tracking change, so it is replaced. This
            // depends on updateIssue's message containing "no field values".
            updateMessage = "Issue " + remoteIssue.getKey() + " updated.";
        }
        
        // Combine the messages and return the result
        String message = updateMessage + (commentMessage != null ? " " + commentMessage : "");
        
        // If the comment had an error then throw an exception, otherwise it was ok
        if(commentMessage != null && commentMessage.contains("not added"))
        {
            throw new RemoteException(message);
        }
        return message;
    }
    
    // Set time tracking values
    @Override
    public boolean setTimeTrackingValues(String key, String estimate, String originalEstimate) 
        throws RemoteException, ClientException, RemoteRestException
    {
        // Resolve the issue since the passed value may be a key or an id
        RemoteIssue remoteIssue = getRemoteIssue(key);

        // If an original estimate or estimate were specified, then update time tracking
        boolean timeTrackingUpdated = estimate != null || originalEstimate != null;
        // The method returns true only when a REST call was made. Callers use this to report an
        // update even when no fields changed.
        if(timeTrackingUpdated)
        {
            if(client.getVerbose()) client.getOut().println("Update time tracking values.");
            client.getRestClient().setTimeTracking(remoteIssue.getKey(), estimate, originalEstimate);
            if(client.getVerbose()) client.getOut().println("Time tracking values updated.");
        }
        return timeTrackingUpdated;
    }

    // Issue an issue update
    @Override 
    public String updateIssue(String issue, Set<RemoteFieldValue> remoteFieldValueSet)
        throws RemoteException, ClientException
    {
        String message;
        // An empty set makes no SOAP call. The caller checks the "no field values" wording of the
        // message below.
        if(remoteFieldValueSet.size() > 0)
        {
            RemoteFieldValue[] valueArray = JiraUtils.getRemoteFieldValueArray(remoteFieldValueSet);
            client.getSoapService().updateIssue(client.getToken(), issue, 
                valueArray);
            message = "Issue " + issue + " updated.";
        }
        else
        {
            message = "There are no field values changed by the parameters specified."
                + " Issue " + issue + " not changed.";
        }
        return message;
    }
    
    // Get a specified issue
    @Override
    RemoteIssue getRemoteIssue(String issueKeyOrId) throws RemoteException
    {
        // A value of all digits selects lookup by id. "10234" is an id; "abc-12" is a key and is
        // sent as "ABC-12".
        boolean idProvided = issueKeyOrId.matches("\\d+");
        try
        { 
            RemoteIssue remoteIssue;
            if(idProvided)
            {
                remoteIssue = client.getSoapService().getIssueById(client.getToken(), issueKeyOrId);
            }
            else
            {
                remoteIssue = client.getSoapService().getIssue(client.getToken(), 
                    issueKeyOrId.toUpperCase());
            }
            return remoteIssue;
        }
        catch (RemoteException remoteException)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Could not find or access issue with ").
                append(idProvided ? "id" : "key").append(": ").append(issueKeyOrId).append(".");
            // This parse error text gets a hint about invalid description data. Full details are
            // added only in verbose mode.
            if(remoteException.toString().contains("SAXParseException: Premature end of file."))
            {
                stringBuilder.append(" Likely cause is invalid data found in the description of "
                    + "the issue. Update the issue in the UI to remove the invalid data.");
            }
            if(client.getVerbose())
            {
                stringBuilder.append(" Details: " + remoteException.toString());
            }
            throw new RemoteException(stringBuilder.toString());
        }
        catch (Exception exception)
        {
            // Any other failure is printed with the requested issue and rethrown as a
            // RemoteException.
            client.getOut().println("Could access issue with " +
                (idProvided ? "id" : "key") + ": " + issueKeyOrId);
            throw new RemoteException("Unexpected Axis condition: " + exception.toString());
        }
    }

    // Return a String describing an issue
    @Override
    public String getIssue(String searchName, String dateFormat, boolean hideFieldId)
        throws RemoteException, ClientException, RemoteRestException
    {
        // searchName may be a key or a numeric id; getRemoteIssue decides which.
        RemoteIssue remoteIssue = getRemoteIssue(searchName);
        
        // Handle output. Beyond the base format, getJsonIssue needs to be called because the 
        // RemoteIssue object does not have values present.
        int outputFormat = client.getInteger("outputFormat");
        JSONObject jsonIssue = null;
        // Formats above 1 also fetch the issue through REST. That supplies the parent, resolution
        // date, time tracking, labels and links, which the SOAP object does not hold.
        if(outputFormat>1)
        {
            jsonIssue = getJsonIssue(remoteIssue.getKey());
        }

        // Handle the standard issue fields to display
        StringBuilder stringBuilder = new StringBuilder(3000);
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Issue key",
            getFieldValue(remoteIssue, "key", hideFieldId)));

        // Handle the parent present for extended output format
        if(jsonIssue != null)
        {
            String parent = getParent(jsonIssue);
            if(parent != null && !parent.equals(""))
            {
                stringBuilder.append('\n').append(
                    CliUtils.prettyOutput("Parent",
                    parent));
            }
        }
        
        // Handle the rest of the standard output
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Type",
            getFieldValue(remoteIssue, "type", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Status",
            getFieldValue(remoteIssue, "status", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Priority",
            getFieldValue(remoteIssue, "priority", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Assignee",
            getFieldValue(remoteIssue, "assignee", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Reporter",
            getFieldValue(remoteIssue, "reporter", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Created",
            getFieldValue(remoteIssue, "created", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Updated",
            getFieldValue(remoteIssue, "updated", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Due date",
            getFieldValue(remoteIssue, "duedate", hideFieldId)));
        
        // The resolution date exists only in extended mode because supplementary
        // data must be retrieved from the REST interface
        if(jsonIssue != null)
        {
            stringBuilder.append('\n').append(
                CliUtils.prettyOutput("Resolution date",
                getFieldValue(remoteIssue, "resolutiondate", jsonIssue)));
        }
        
        // Display these fields after due date so it is close to the resolution
        // date that needs to be added for extended output format
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Security level",
            getFieldValue(remoteIssue, "security", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Summary",
            getFieldValue(remoteIssue, "summary", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Description",
            getFieldValue(remoteIssue, "description", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Components",
            getFieldValue(remoteIssue, "components", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Affects versions",
            getFieldValue(remoteIssue, "affectsversions", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Fix versions",
            getFieldValue(remoteIssue, "fixversions", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Environment",
            getFieldValue(remoteIssue, "environment", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Resolution",
            getFieldValue(remoteIssue, "resolution", hideFieldId)));
        stringBuilder.append('\n').append(
            CliUtils.prettyOutput("Votes",
            getFieldValue(remoteIssue, "votes", hideFieldId)));
        
        // Add on the time tracking information, labels and linked issues in extended mode
        if(jsonIssue != null)
        {
            Map<String, String> timeTrackingMap = getTimeTracking(jsonIssue);
            stringBuilder.append('\n').append(
                CliUtils.prettyOutput("Original estimate (minutes)", timeTrackingMap.get("originalEstimate")));
            stringBuilder.append('\n').append(
                CliUtils.prettyOutput("Current estimate (minutes)", timeTrackingMap.get("currentEstimate")));
            stringBuilder.append('\n').append(
                CliUtils.prettyOutput("Time spent (minutes)", timeTrackingMap.get("timeSpent")));
            stringBuilder.append('\n').append(
                CliUtils.prettyOutput("Labels", getFieldValue(remoteIssue, "labels", jsonIssue)));
            
            // Then add on the linked issues
            List<Map<String,String>> linkList = getLinkList(jsonIssue);
            for(Map<String,String> link: linkList)
            {
                stringBuilder.append('\n').append(
                    CliUtils.prettyOutput("Link", getLinkText(link, hideFieldId)));
            }
        }
        stringBuilder.append('\n');
        
        // Handle custom fields
        RemoteCustomFieldValue[] remoteCustomFieldValueArray = remoteIssue.getCustomFieldValues();
        if(remoteCustomFieldValueArray != null)
        {
            for(RemoteCustomFieldValue remoteCustomFieldValue: remoteCustomFieldValueArray)
            {
                if(remoteCustomFieldValue != null)
                {
                    String valueString = null;
                    // asVersion tries a version rendering first; when that gives null, the generic
                    // conversion is used.
                    if(client.getJsapResult().userSpecified("asVersion"))
                    {
                        valueString = client.getSoapFieldHelper().getFieldValueAsVersionString(
                            remoteIssue, remoteCustomFieldValue.getValues(), hideFieldId);
                    }
                    if(valueString == null)
                    {
                        valueString = 
                            JiraUtils.convertToString(remoteCustomFieldValue.getValues(), dateFormat, hideFieldId);
                    }
                    stringBuilder.append(CliUtils.prettyOutput(
                        client.getSoapFieldHelper().getRemoteFieldName(
                        remoteCustomFieldValue.getCustomfieldId()), valueString));
                }
                stringBuilder.append('\n');
            }
        }
        
        // Format the final message for output
        String message = "Data for issue: " + getFieldValue(remoteIssue, "key", hideFieldId);
        return client.standardFinish(message, stringBuilder.toString(),
            client.getString("encoding"));
    }

    // Get a list of issues. This operates in run mode as well.
    @Override
    public String getIssueList(boolean runningBulkOperation)
        throws RemoteException, ClientException, RemoteRestException
    {
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        String dateFormat = client.getString("dateFormat");
        boolean hideFieldId = client.getJsapResult().userSpecified("suppressId");
        long listStartTime = System.currentTimeMillis();
        String jqlString = client.getJqlParameter();
        
        // Get the filter if one was specified
        RemoteFilterRest remoteFilter = client.getJsapResult().userSpecified("filter") ?
            client.getAgileHelper().getRemoteFilter(client.getString("filter")) : null;
        
        // Without a filter, a search or a project is required
        if(remoteFilter == null)
        {
            if(jqlString.equals(""))
            {
                String project = client.getString("project");
                if(project.equals(""))
                {
                    throw new ParameterClientException("Either filter, search, or project "
                        + "parameter must be specified.");
                }
                else
                {
                    // Without a filter or search, all issues of the project are listed in key
                    // order, with the key uppercased.
                    jqlString = "project = " + project.toUpperCase() + " order by key";
                }
            }
            if(client.getVerbose()) client.getOut().println("Search: " + jqlString);
        }

        // Determine what fields are needed from the output format
        int outputFormat = runningBulkOperation ? 1 : client.getInteger("outputFormat");
        
        // Format codes: 101 writes keys only. 998 and 999 write all extended columns, but only 999
        // adds custom fields. 2, 4, 5 and 999 add custom fields. 3, 4, 5 and both all formats add
        // security. 5 and both all formats add time tracking.
        boolean keyOnly = outputFormat == 101;
        boolean allChosen = outputFormat == 999 || outputFormat == 998;
        boolean customChosen = outputFormat == 2 || outputFormat == 4 || outputFormat == 5 || 
            outputFormat == 999;
        boolean securityChosen = outputFormat == 3 || outputFormat == 4 || outputFormat == 5 || 
            allChosen;
        boolean timeTrackingChosen = outputFormat == 5 || allChosen;
        // Last comment columns are added only with an all format, and only when columns contains
        // "last comment", ignoring case.
        boolean commentsChosen = allChosen && (client.getString("columns").toLowerCase().contains("last comment"));
        
        int totalAffected = 0;
        int limit = client.getLimitParameter();
        
        // When using a filter, retrieve the results in chunks of 500
        int clientLimit = remoteFilter == null ? limit : 500;
        // A filter is read in chunks of 500 starting at startRow. A JQL search is a single call
        // capped at the limit and never repeats. For a filter holding 1200 issues and a large
        // limit, chunks of 500, 500 and 200 are read, and the short chunk ends the loop.
        boolean hasMoreRows = true;
        
        // Determine the custom field descriptions if needed
        RemoteField[] customFieldList = 
            customChosen ? client.getSoapFieldHelper().getCustomFields(true) : null;
            
        // Generate output headers
        StringBuilder stringBuilder = new StringBuilder();
        // Bulk runs and key-only output write no header.
        if(!runningBulkOperation && !keyOnly)
        {
            // Generate headers for the basic issue data
            stringBuilder.append(
                "\"Key\",\"Id\",\"Project\",\"Type\",\"Status\",\"Priority\"" +
                ",\"Assignee\",\"Reporter\",\"Created\",\"Updated\",\"Date due\"");
            stringBuilder.append(
                ",\"Summary\",\"Description\"" +
                ",\"Components\",\"Affects Versions\",\"Fix Versions\"");
            stringBuilder.append(
                ",\"Environment\",\"Resolution\",\"Votes\"");
            if(securityChosen)
            {
                stringBuilder.append(",\"Security Level\"");
            }
            if(timeTrackingChosen)
            {
                stringBuilder.append(",\"Original Estimate\",\"Current Estimate\",\"Time Spent\"");
            }
            
            // Add on more header fields from the extended list into the right place
            if(allChosen)
            {
                // The extended headers are written here, but their values are only written inside
                // the time tracking block of the row loop. Every all format also selects time
                // tracking, so headers and cells stay aligned. Changing either condition on its
                // own would shift the columns.
                stringBuilder.append(",\"Resolution date\",\"Labels\"");
                stringBuilder.append(",\"Parent\"");
                stringBuilder.append(",\"Links\"");
                if(commentsChosen)
                {
                    stringBuilder.append(
                        ",\"Last Comment User\",\"Last Comment Date\",\"Last Comment\"");
                }
            }
            
            // Handle the custom fields if necessary
            if(customChosen)
            {
                // Generate custom headers. Retrieve the custom field names
                // from the Jira server to translate Ids to names
                for(RemoteField customField: customFieldList)
                {
                    stringBuilder.append(",");
                    CliUtils.appendDoubleQuoteString(stringBuilder, customField.getName());
                }
            }
            stringBuilder.append('\n');
        }
            
        int successes = 0;
        int failures = 0;
        boolean usingFile = false;
        
        // Get the actions from the input file, or from a single string
        String[] runLinesArray = null;
        if(runningBulkOperation)
        {
            // Get all the actions
            String runLines = "";
            String fileName = client.getString("file");        
            usingFile = !fileName.equals("");
            if(usingFile)
            {
                runLines = client.getFileAsString(fileName, client.getString("encoding"));
            }
            // Lines are trimmed later, so a trailing carriage return does not remain. With no file
            // there is a single empty line, and client.isActionLine decides what runs.
            runLinesArray = runLines.split("\n");
        }
        
        // For each result row, run all the commands, or add to the output list depending on mode
        int startRow = 0;        
        while(hasMoreRows)
        {   
            RemoteIssue[] remoteIssueArray;
            try
            {
                // If using a remote filter, call it with a result range. Otherwise use the JQL search.
                if(remoteFilter != null)
                {
                    remoteIssueArray = client.getSoapService().getIssuesFromFilterWithLimit(
                        client.getToken(), remoteFilter.getIdString(), startRow, clientLimit);
                }
                else
                {
                    remoteIssueArray = client.getSoapService().getIssuesFromJqlSearch(
                        client.getToken(), jqlString, clientLimit);
                }
            }
            catch (RemoteException remoteException)
            {
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("Could not retrieve issue list.");
                if(remoteException.toString().contains("SAXParseException: Premature end of file."))
                {
                    stringBuilder2.append(" Likely cause is invalid data found in the description "
                        + "of an issue. Update the offending issue in the UI to remove the invalid "
                        + "data.");
                }
                stringBuilder2.append(" Details: " + remoteException.toString());
                throw new RemoteException(stringBuilder2.toString());
            }
                
            // Only a filter returns results in chunks
            hasMoreRows = remoteFilter != null && remoteIssueArray.length == clientLimit;
            
            // Loop for each row in the result
            for(RemoteIssue remoteIssue: remoteIssueArray)
            {
                // The limit counts listed issues. Once it is reached, both the row loop and the
                // chunk loop stop.
                if(totalAffected >= limit)
                {
                    hasMoreRows = false;
                    break;
                }

                if(runningBulkOperation)
                {
                    // Make the values of this issue available for replacement in the actions
                    client.getReplaceMap().put("issue", remoteIssue.getKey());
                    // These entries let each action line refer to the current issue.
                    client.getReplaceMap().put("issueId", remoteIssue.getId());
                    client.getReplaceMap().put("project", remoteIssue.getProject());
                
                    // Stop after a failure unless continue was specified
                    if(failures != 0 && !continueOnError)
                    {
                        // Once a failure is recorded without continue, each remaining issue is
                        // skipped.
                        break;
                    }
                    for(String runLine: runLinesArray)
                    {
                        // Substitution is applied before the action check and again after
                        // updateLineWithCommon.
                        runLine = client.findReplace(runLine.trim());
                        if(!client.isActionLine(runLine, quiet, !usingFile)) continue;
                        runLine = client.updateLineWithCommon(runLine);
                        runLine = client.findReplace(runLine);
                        boolean processedLine = client.doSingleRunLine(runLine, quiet, simulate);

                        // Keep track of successes and failures
                        if(processedLine) successes++;
                        else failures++;
                    }
                }
                else
                {
                    totalAffected++;
                    if(keyOnly)
                    {
                        stringBuilder.append(remoteIssue.getKey());
                    }
                    else
                    {
                        // Add the standard fields
                        stringBuilder.append("\"");
                        stringBuilder.append(remoteIssue.getKey());
                        stringBuilder.append("\",\"");
                        stringBuilder.append(remoteIssue.getId());
                        stringBuilder.append("\",\"");
                        stringBuilder.append(remoteIssue.getProject());
                        stringBuilder.append("\",\"");
                        stringBuilder.append(getFieldValue(remoteIssue, "type", hideFieldId));
                        stringBuilder.append("\",\"");
                        stringBuilder.append(getFieldValue(remoteIssue, "status", hideFieldId));
                        stringBuilder.append("\",\"");
                        stringBuilder.append(getFieldValue(remoteIssue, "priority", hideFieldId));
                        stringBuilder.append("\",\"");
                        stringBuilder.append(getFieldValue(remoteIssue, "assignee", hideFieldId));
                        stringBuilder.append("\",\"");
                        stringBuilder.append(getFieldValue(remoteIssue, "reporter", hideFieldId));
                        stringBuilder.append("\",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "created", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "updated", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "duedate", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "summary", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "description", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "components", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "affectsversions", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "fixversions", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "environment", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "resolution", hideFieldId));
                        stringBuilder.append(",");
                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                            getFieldValue(remoteIssue, "votes", hideFieldId));
                        
                        // Handle security level if appropriate
                        if(securityChosen)
                        {
                            stringBuilder.append(",");
                            CliUtils.appendDoubleQuoteString(stringBuilder, 
                                getFieldValue(remoteIssue, "security", hideFieldId));
                        }
                        
                        // Time tracking and extended values come from the REST interface
                        if(timeTrackingChosen)
                        {
                            // One REST read per issue supplies the time tracking values. For the
                            // all formats it also supplies resolution date, labels, parent, links
                            // and, when chosen, comments.
                            JSONObject jsonIssue = getJsonIssue(remoteIssue.getKey(), false, commentsChosen);
                            Map<String, String> timeTrackingMap = getTimeTracking(jsonIssue); 
                            stringBuilder.append(',');
                            CliUtils.appendDoubleQuoteString(stringBuilder, 
                                timeTrackingMap.get("originalEstimate"));
                            stringBuilder.append(',');
                            CliUtils.appendDoubleQuoteString(stringBuilder, 
                                timeTrackingMap.get("currentEstimate"));
                            stringBuilder.append(',');
                            CliUtils.appendDoubleQuoteString(stringBuilder, 
                                timeTrackingMap.get("timeSpent"));
                        
                            // Add to stringBuilder the fields that are from the extended list into 
                            // the right place
                            if(allChosen)
                            {
                                stringBuilder.append(',');
                                CliUtils.appendDoubleQuoteString(stringBuilder,
                                    getFieldValue(remoteIssue, "resolutiondate", jsonIssue));
                                stringBuilder.append(',');
                                CliUtils.appendDoubleQuoteString(stringBuilder, 
                                    getFieldValue(remoteIssue, "labels", jsonIssue));
                                stringBuilder.append(',');
                                CliUtils.appendDoubleQuoteString(stringBuilder, getParent(jsonIssue));
                                List<Map<String,String>> linkList = getLinkList(jsonIssue);
                                
                                // Handle links
                                stringBuilder.append(',');
                                // All links go into one quoted cell separated by commas, with the
                                // trailing comma removed. No links give an empty quoted cell.
                                if(linkList.size()>0)
                                {
                                    // Handle as a single quoted value separated by commas
                                    StringBuilder linkStringBuilder = new StringBuilder();
                                    for(Map<String,String> link: linkList)
                                    {
                                        linkStringBuilder.append(getLinkText(link, hideFieldId)).
                                            append(",");
                                    }
                                    CliUtils.appendDoubleQuoteString(stringBuilder, 
                                        linkStringBuilder.substring(0,linkStringBuilder.length()-1));
                                }
                                else stringBuilder.append("\"\"");

                                if(commentsChosen)
                                {
                                    JSONArray jsonCommentArray = CliUtils.getJsonArray(
                                        CliUtils.getString(CliUtils.getJson(CliUtils.getString(CliUtils.getJson(
                                        CliUtils.getString(jsonIssue, "fields")), "comment")), "comments"));
                                    if(jsonCommentArray.size()==0)
                                    {
                                        stringBuilder.append(",");
                                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, "");
                                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, "");
                                        CliUtils.appendDoubleQuoteString(stringBuilder, "");
                                    }
                                    else
                                    {
                                        // Only the last comment in the returned array is shown.
                                        JSONObject jsonComment = (JSONObject)jsonCommentArray.get(jsonCommentArray.size()-1);
                                        stringBuilder.append(",");
                                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                                            CliUtils.getString(
                                            CliUtils.getJson(CliUtils.getString(jsonComment, "author")), "name"));
                                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder,
                                            JiraUtils.convertToString(
                                            CliUtils.getDate(CliUtils.getString(jsonComment, "created"), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
                                            dateFormat, hideFieldId));
                                        CliUtils.appendDoubleQuoteString(stringBuilder, 
                                            CliUtils.getString(jsonComment, "body"));
                                    }
                                }
                            }
                        }    
                        
                        if(customChosen)
                        {
                            // Add custom values if selected using the global custom field definition
                            // list for this server
                            RemoteCustomFieldValue[] remoteCustomFieldValueArray = 
                                remoteIssue.getCustomFieldValues();
                            for(RemoteField remoteField: customFieldList)
                            {
                                // Columns follow the server's custom field list, so a field the
                                // issue lacks still gets an empty cell and the row stays aligned
                                // with the header.
                                int entityIndex = JiraUtils.findEntityIndex(remoteField, remoteCustomFieldValueArray);
                                stringBuilder.append(",");
                                if(entityIndex < 0)
                                {
                                    stringBuilder.append("\"\"");
                                }
                                else
                                {
                                    CliUtils.appendDoubleQuoteString(
                                        stringBuilder, 
                                        JiraUtils.convertToString(
                                        remoteCustomFieldValueArray[entityIndex].getValues(),
                                        dateFormat, hideFieldId));
                                }
                            }
                        }
                    }
                    stringBuilder.append('\n');
                }
            }
            startRow += clientLimit;
        }

        if(client.getVerbose())
        {
            client.getOut().println("Elapsed time for list: " + 
                (System.currentTimeMillis() - listStartTime));
        }
        
        // Format the final message for output when running operations directly on issues
        if(runningBulkOperation)
        {
            String message;
            // Examples: 3 successes and 2 failures throw "2 actions failed, 3 actions were
            // successful ". 0 successes and 2 failures throw "2 actions failed ". With no
            // failures, the run reports the success count.
            if(failures == 0 || successes != 0)
            {
                message = successes + " actions were successful ";
            }
            else
            {
                message = "";
            }
            if(failures > 0)
            {
                throw new ClientException(failures + " actions failed" + 
                    (successes > 0 ? ", " : " ") + message);
            }
            return (quiet ? "" : '\n') + 
                "Run completed successfully. " + message;
        }
        
        // Format the final message for output based on the operation
        String message = totalAffected + " issues" + 
            (totalAffected >= client.getLimitParameter() ? ". List restricted to " + totalAffected + " items" : "");                
        // The restricted note appears whenever the count reached the limit, even when no further
        // issues existed.
        return client.standardFinish(message, totalAffected > 0,
            stringBuilder.toString(), client.getString("encoding"),
            client.getJsapResult().userSpecified("append"));
    }


    
    // Get a list of issues from a JQL search using the REST interface. This operates in run mode
    // as well.
    @Override
    public String getIssueListRest(boolean runningBulkOperation)
        throws RemoteException, ClientException, RemoteRestException
    {
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        String dateFormat = client.getString("dateFormat");
        long listStartTime = System.currentTimeMillis();
        String jqlString = client.getJqlParameter();
        
        // Without a search, a project is required
        if(jqlString.equals(""))
        {
            String project = client.getString("project");
            if(project.equals(""))
            {
                throw new ParameterClientException("Either search or project " + 
                    "parameter must be specified.");
            }
            else
            {
                jqlString = "project = " + project.toUpperCase() + " order by key";
            }
        }
        if(client.getVerbose()) client.getOut().println("JQL: " + jqlString);

        // Determine what fields are needed from the output format
        int outputFormat = runningBulkOperation ? 1 : client.getInteger("outputFormat");
        
        // Format 5 is handled the same as format 4
        if(outputFormat == 5) outputFormat = 4;
        
        // Format 5 was folded into 4 above. The REST list always includes time tracking and
        // aggregate columns, so there is no time tracking flag here. Links need an all format.
        boolean keyOnly =        outputFormat == 101;
        boolean allChosen =      outputFormat == 999 || outputFormat == 998;
        boolean customChosen =   outputFormat == 2 || 
                                 outputFormat == 4 || 
                                 outputFormat == 999;
        boolean securityChosen = outputFormat == 3 || 
                                 outputFormat == 4 || 
                                 allChosen;
        boolean commentsChosen = allChosen && (client.getString("columns").toLowerCase().contains("last comment"));
        boolean linksChosen = allChosen;
        
        int totalAffected = 0;
        int successes = 0;
        int failures = 0;
        boolean hasMoreRows = true;
        int limit = client.getLimitParameter();
        
        // Page size used for each REST search call
        int clientLimit = 100;
            
        // Determine the custom field descriptions if needed
        RemoteField[] customFieldList = customChosen ? 
            client.getSoapFieldHelper().getCustomFields(true) : 
            null;
        
        // Generate output headers
        StringBuilder stringBuilder = new StringBuilder();
        if(!runningBulkOperation && !keyOnly)
        {
            // Generate headers for the basic issue data
            stringBuilder.append("\"Key\",\"Id\",\"Project\",\"Project Id\",\"Parent\",\"Parent Id\"");
            stringBuilder.append(",\"Type\",\"Type Id\",\"Status\",\"Status Id\",\"Priority\",\"Priority Id\",\"Resolution\",\"Resolution Id\"");
            stringBuilder.append(",\"Assignee\",\"Reporter\"");
            stringBuilder.append(",\"Created\",\"Updated\",\"Due\",\"Resolution Date\"");
            stringBuilder.append(",\"Summary\",\"Description\",\"Environment\"");
            stringBuilder.append(",\"Components\",\"Component Ids\",\"Affects Versions\",\"Affects Version Ids\",\"Fix Versions\",\"Fix Version Ids\"");
            stringBuilder.append(",\"Original Estimate\",\"Current Estimate\",\"Time Spent\"");
            stringBuilder.append(",\"Aggregate Original Estimate\",\"Aggregate Current Estimate\",\"Aggregate Time Spent\"");
            stringBuilder.append(",\"Vote Count\",\"Watch Count\"");
            stringBuilder.append(",\"Labels\"");
            stringBuilder.append(",\"Subtasks\"");
            if(linksChosen)
            {
                stringBuilder.append(",\"Link Keys\",\"Link Ids\",\"Link Type Ids\",\"Link Names\",\"Link Directional Names\",\"Link Directions\"");
            }
            if(commentsChosen)
            {
                stringBuilder.append(
                    ",\"Last Comment User\",\"Last Comment Date\",\"Last Comment\"");
            }
            if(securityChosen)
            {
                stringBuilder.append(",\"Security Level\"");
                stringBuilder.append(",\"Security Level Id\"");
            }
            
            // Handle the custom fields if necessary
            if(customChosen)
            {
                // Generate custom headers. Retrieve the custom field names
                // from the Jira server to translate Ids to names
                for(RemoteField customField: customFieldList)
                {
                    stringBuilder.append(",");
                    CliUtils.appendDoubleQuoteString(stringBuilder, customField.getName());
                }
            }
            stringBuilder.append('\n');
        }
            
        boolean usingFile = false;
        
        // Get the actions from the input file, or from a single string
        String[] runLinesArray = null;
        if(runningBulkOperation)
        {
            // Get all the actions
            String runLines = "";
            String fileName = client.getString("file");        
            usingFile = !fileName.equals("");
            if(usingFile)
            {
                runLines = client.getFileAsString(fileName, client.getString("encoding"));
            }
            runLinesArray = runLines.split("\n");
        }
        
        // For each result row, run all the commands, or add to the output list depending on mode
        int startRow = 0;        
        // Pages of 100 are requested, and the page size is shrunk so a request never goes past the
        // limit. With a limit of 250, pages start at 0, 100 and 200, and the third page asks for
        // 50.
        while(hasMoreRows)
        {   
            if(client.getVerbose())
            {
                client.getOut().println("startAt: " + startRow + ", more: " + hasMoreRows + 
                    ", chunkLimi: " + clientLimit);
            }

            // Reduce the page size so the limit is not exceeded
            if(startRow + clientLimit > limit) clientLimit = limit - startRow;

            // Call with JQL parameter
            List<JSONObject> issueList = client.getRestClient().search(jqlString, 
                commentsChosen ? 
                "*all,-worklog" : 
                "*all,-comment,-worklog", startRow, clientLimit);
            // A page shorter than requested means no more results. Comments are left out of the
            // search fields unless the last comment columns are needed; worklogs are always left
            // out.
            hasMoreRows = issueList.size() == clientLimit && startRow + clientLimit < limit;
            
            // Loop for each row in the result
            for(JSONObject issue: issueList)
            {
                JSONObject fields = CliUtils.getJson(CliUtils.getString(issue, "fields"));
                JSONObject projectJson = CliUtils.getJson(CliUtils.getString(fields, "project"));
                JSONObject parentJson = CliUtils.getJson(CliUtils.getString(fields, "parent"));
                String key = CliUtils.getString(issue, "key");
                
                // Every issue counts toward the limit here, in bulk runs as well as in listing.
                if(totalAffected >= limit)
                {
                    hasMoreRows = false;
                    break;
                }
                totalAffected++;
                
                // If not running, then the result is a single line for each row
                if(!runningBulkOperation)
                {
                    if(keyOnly)
                    {
                        stringBuilder.append(key);
                    }
                    else
                    {
                        // Get the standard field objects
                        JSONObject type = CliUtils.getJson(CliUtils.getString(fields, "issuetype"));
                        JSONObject status = CliUtils.getJson(CliUtils.getString(fields, "status"));
                        JSONObject priority = CliUtils.getJson(CliUtils.getString(fields, "priority"));
                        JSONObject resolution = CliUtils.getJson(CliUtils.getString(fields, "resolution"));
                        JSONObject assignee = CliUtils.getJson(CliUtils.getString(fields, "assignee"));
                        JSONObject reporter = CliUtils.getJson(CliUtils.getString(fields, "reporter"));
                        JSONArray  componentsArray = CliUtils.getJsonArray(CliUtils.getString(fields, "components"));
                        JSONArray affectsVersionsArray = CliUtils.getJsonArray(CliUtils.getString(fields,"versions"));
                        JSONArray fixVersionsArray = CliUtils.getJsonArray(CliUtils.getString(fields,"fixVersions"));
                        JSONObject votes = CliUtils.getJson(CliUtils.getString(fields, "votes"));
                        JSONObject watches = CliUtils.getJson(CliUtils.getString(fields, "watches"));
                        JSONArray labels = CliUtils.getJsonArray(CliUtils.getString(fields, "labels"));
                        JSONArray subtasks = CliUtils.getJsonArray(CliUtils.getString(fields, "subtasks"));
                        
                        // Add the standard fields
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, key);
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(issue, "id"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(projectJson, "key"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(projectJson, "id"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(parentJson, "key"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(parentJson, "id"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(type, "name"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(type, "id"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(status, "name"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(status, "id"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(priority, "name"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(priority, "id"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(resolution, "name"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(resolution, "id"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(assignee, "name"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(reporter, "name"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getJsonDateAsString(CliUtils.getString(fields, "created"), 
                            dateFormat));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getJsonDateAsString(CliUtils.getString(fields, "updated"), 
                            dateFormat));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getJsonDateAsString(CliUtils.getString(fields, "duedate"), 
                            dateFormat));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getJsonDateAsString(CliUtils.getString(fields, "resolutiondate"),
                            dateFormat));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(fields, "summary"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(fields, "description"));                        
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(fields, "environment"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getSeparatedString(componentsArray, "name", ","));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getSeparatedString(componentsArray, "id", ","));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getSeparatedString(affectsVersionsArray, "name", ","));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getSeparatedString(affectsVersionsArray, "id", ","));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getSeparatedString(fixVersionsArray, "name", ","));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getSeparatedString(fixVersionsArray, "id", ","));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getString(fields, "timeoriginalestimate"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getString(fields, "timeestimate"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getString(fields, "timespent"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getString(fields, "aggregatetimeoriginalestimate"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getString(fields, "aggregatetimeestimate"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                            CliUtils.getString(fields, "aggregatetimespent"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(votes, "votes"));
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getString(watches, "watchCount"));
                        // Labels are joined with spaces; the other lists use commas.
                        CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, CliUtils.getSeparatedString(labels, "", " "));
                        // The basic columns end without a trailing comma. Each optional group
                        // below starts with its own comma, in the same order as the headers:
                        // links, comments, security, custom.
                        CliUtils.appendDoubleQuoteString(stringBuilder, CliUtils.getSeparatedString(subtasks, "key", ","));
                        
                        // Add to stringBuilder the fields that are from one of the extracted lists 
                        // into the right place
                        if(linksChosen)
                        {
                            stringBuilder.append(",");
                            JSONArray linksArray = CliUtils.getJsonArray(CliUtils.getString(fields, "issuelinks"));
                            List<String> keyList = new ArrayList<>();
                            List<String> idList = new ArrayList<>();
                            List<String> typeIdList = new ArrayList<>();
                            List<String> nameList = new ArrayList<>();
                            List<String> typeNameList = new ArrayList<>();
                            List<String> directionList = new ArrayList<>();
                            // The six lists are filled in step, so position n in each column
                            // refers to the same link.
                            for(Object json:linksArray)
                            {
                                RemoteIssueLink remoteIssueLink = new RemoteIssueLink(key, (JSONObject)json);
                                keyList.add(remoteIssueLink.getToIssue());
                                idList.add(Long.toString(remoteIssueLink.getId()));
                                typeIdList.add(Long.toString(remoteIssueLink.getTypeId()));
                                nameList.add(remoteIssueLink.getName());
                                typeNameList.add(remoteIssueLink.getTypeName());
                                directionList.add(remoteIssueLink.getDirection());
                            }
                            CliUtils.appendDoubleQuoteStringWithComma(stringBuilder,
                                CliUtils.listToSeparatedString(keyList, ","));
                            CliUtils.appendDoubleQuoteStringWithComma(stringBuilder,
                                CliUtils.listToSeparatedString(idList, ","));
                            CliUtils.appendDoubleQuoteStringWithComma(stringBuilder,
                                CliUtils.listToSeparatedString(typeIdList, ","));
                            CliUtils.appendDoubleQuoteStringWithComma(stringBuilder,
                                CliUtils.listToSeparatedString(nameList, ","));
                            CliUtils.appendDoubleQuoteStringWithComma(stringBuilder,
                                CliUtils.listToSeparatedString(typeNameList, ","));
                            CliUtils.appendDoubleQuoteString(stringBuilder,
                                CliUtils.listToSeparatedString(directionList, ","));
                        }
                        
                        if(commentsChosen)
                        {
                            stringBuilder.append(",");
                            JSONArray jsonCommentArray = CliUtils.getJsonArray(
                                CliUtils.getString(CliUtils.getJson(CliUtils.getString(
                                fields, "comment")), "comments"));
                            if(jsonCommentArray.size()==0) 
                            {
                                CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, "");
                                CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, "");
                                CliUtils.appendDoubleQuoteString(stringBuilder, "");
                            }
                            else
                            {
                                JSONObject jsonComment = (JSONObject)jsonCommentArray.get(jsonCommentArray.size()-1);
                                CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                                    CliUtils.getString(
                                    CliUtils.getJson(CliUtils.getString(jsonComment, "author")), "name"));
                                CliUtils.appendDoubleQuoteStringWithComma(stringBuilder, 
                                    JiraUtils.convertToString(CliUtils.getCalendar(jsonComment, "created"),
                                    dateFormat));
                                CliUtils.appendDoubleQuoteString(stringBuilder, 
                                    CliUtils.getString(jsonComment, "body"));
                            }
                        }
                        if(securityChosen)
                        {
                            stringBuilder.append(",");
                            // Security needs a separate SOAP call per issue. A level that cannot
                            // be read gives two empty cells.
                            RemoteSecurityLevel remoteSecurityLevel = 
                                getSecurityLevel(key);
                            CliUtils.appendDoubleQuoteStringWithComma(stringBuilder,
                                remoteSecurityLevel == null ? "" : remoteSecurityLevel.getName());
                            CliUtils.appendDoubleQuoteString(stringBuilder,
                                remoteSecurityLevel == null ? "" : remoteSecurityLevel.getId());
                        }
                        
                        if(customChosen)
                        {
                            // Add custom values if selected using the global custom field definition
                            // list for this server
                            for(RemoteField remoteField: customFieldList)
                            {
                                stringBuilder.append(",");

                                // Custom values are read from the search result by field id and
                                // rendered by getCustomFieldString.
                                Object fieldObject = fields.get(remoteField.getId());
                                String value = getCustomFieldString(fieldObject);
                                if(client.getDebug())
                                {
                                    client.getOut().println("id: " + remoteField.getId() + 
                                        ", name: " + remoteField.getName() + 
                                        ", value: " + value);
                                }
                                CliUtils.appendDoubleQuoteString(stringBuilder, value);
                            }
                        }
                      }
                    stringBuilder.append('\n');
                }
                else
                {
                    // Make the values of this issue available for replacement in the actions
                    client.getReplaceMap().put("issue", key);
                    // Bulk actions can also refer to projectId, parent and parentId, which
                    // getIssueList does not provide.
                    client.getReplaceMap().put("issueId", CliUtils.getString(issue, "id"));
                    client.getReplaceMap().put("project", CliUtils.getString(projectJson, "key"));
                    client.getReplaceMap().put("projectId", CliUtils.getString(projectJson, "id"));

                    client.getReplaceMap().put("parent", CliUtils.getString(parentJson, "key"));
                    client.getReplaceMap().put("parentId", CliUtils.getString(parentJson, "id"));
                
                    // Stop after a failure unless continue was specified
                    if(failures != 0 && !continueOnError)
                    {
                        break;
                    }
                    for(String runLine: runLinesArray)
                    {
                        runLine = client.findReplace(runLine.trim());
                        if(!client.isActionLine(runLine, quiet, !usingFile)) continue;
                        runLine = client.updateLineWithCommon(runLine);
                        runLine = client.findReplace(runLine);
                        boolean processedLine = client.doSingleRunLine(runLine, quiet, simulate);

                        // Keep track of successes and failures
                        if(processedLine) successes++;
                        else failures++;
                    }
                }
            }
            startRow += clientLimit;
        }

        if(client.getVerbose())
        {
            client.getOut().println("Elapsed time for list: " + 
                (System.currentTimeMillis() - listStartTime));
        }
        
        // Format the final message for output when running operations directly on issues
        if(runningBulkOperation)
        {
            String message;
            // The message is built the same way as in getIssueList. Any failure throws with the
            // failure count, and the success count is added only when something succeeded.
            if(failures == 0 || successes != 0)
            {
                message = successes + " actions were successful ";
            }
            else
            {
                message = "";
            }
            if(failures > 0)
            {
                throw new ClientException(failures + " actions failed" + 
                    (successes > 0 ? ", " : " ") + message);
            }
            return (quiet ? "" : '\n') + 
                "Run completed successfully. " + message;
        }
        
        // Format the final message for output based on the operation
        String message = totalAffected + " issues" + 
            (totalAffected >= client.getLimitParameter() ? ". List restricted to " + totalAffected + " items" : "");                
        return client.standardFinish(message, totalAffected > 0,
            stringBuilder.toString(), client.getString("encoding"),
            client.getJsapResult().userSpecified("append"));
    }

    // Return the string representation of a custom field
    @Override
    protected String getCustomFieldString(Object object)
    {
        // Return an empty string if the object is of an unknown type. Verbose messages are 
        // printed in the encountered cases.
        String value = "";

        // If there is no value, then it is just empty. Try to handle unknown cases
        if(object != null)
        {
            // It seems that sometimes the objects come back as string, so capture them separately. 
            if(object instanceof String)
            {
                value = (String)object;
            }
            else
            if(object instanceof Double)
            {
                // Numbers that arrive as Double keep their decimal form: 2.5 gives "2.5".
                value = object.toString();
            }
            else
            if(object instanceof JSONObject)
            {
                value = getCustomFieldString((JSONObject)object);
            }
            else
            if(object instanceof JSONArray)
            {
                value = getCustomFieldString((JSONArray)object);
            }
            else 
            {
                if(client.getVerbose())
                {
                    // Any other type gives an empty cell.
                    client.getOut().println("Object class not specifically handled: " + object.getClass().getName());
                }
            }
        }
                    
        // Never return a null, because that just makes it harder to deal with in the output
        // since we have to check for one thing
        return value == null ? "" : value;
    }
    
    // Return the string equivalent of a JSONObject custom field
    @Override
    protected String getCustomFieldString(JSONObject customFieldJSON)
    {
        // See if we can get the field value 
        String value = CliUtils.getStringOrNull(customFieldJSON, "value");
        if(client.getVerbose())
        {
            client.getOut().println("json: " + customFieldJSON);
        }

        // An option with a child, as in a cascading select, gives "parent,child".
        if(value != null)
        {
            Object childObject = customFieldJSON.get("child");
            if(childObject!=null && childObject instanceof JSONObject)
            {
                String childValue = CliUtils.getStringOrNull((JSONObject)childObject, "value");
                if(childValue != null)
                {
                    value=value+"," + childValue;
                }
            }
        }
        else
        {
            // Attempt to parse the JSON object as a user
            String self = CliUtils.getStringOrNull(customFieldJSON, "self");
            // Objects whose self link contains "/user" are taken as users and shown by key.
            // Otherwise the name is tried.
            if(self != null && self.contains("/user"))
            {
                value = CliUtils.getStringOrNull(customFieldJSON, "key");
            }
            
            // It wasn't a user, so see if we can get the name field from the object
            if(value == null)
            {
                value = CliUtils.getStringOrNull(customFieldJSON, "name");
            }

            // Otherwise we can't interpret the JSON
            if(value == null)
            {
                if(client.getVerbose())
                {
                    client.getOut().println("Could not get a string value for custom field: " + 
                        customFieldJSON);
                }
            }
        }
        return value == null ? "" : value;
    }
    
    // Return the string equivalent of a JSONArray custom field
    @Override
    protected String getCustomFieldString(JSONArray customFieldJSON)
    {
        // Evaluate the objects and return comma separated object list
        List<String> customFieldStringList = new ArrayList<>();
        Iterator<Object> customFieldIterator = customFieldJSON.iterator();
        while(customFieldIterator.hasNext())
        {
            Object object = customFieldIterator.next();
            customFieldStringList.add(getCustomFieldString(object));
        }
        // Elements are rendered in turn and joined with commas: two options a and b give "a,b".
        return CliUtils.listToSeparatedString(customFieldStringList, ",");
    }

    // Produce a Set of issue keys based on JQL or a filter
    @Override
    protected Set<String> getIssueSet(String jql, String filter)
        throws RemoteException, ClientException, RemoteRestException
    {
        Set<String> returnSet = new HashSet<>();
        
        // Get the filter if one was specified
        RemoteFilterRest remoteFilter = 
            filter != null ? client.getAgileHelper().getRemoteFilter(filter) : null;
        
        // Without a filter, a search is required
        if(remoteFilter == null)
        {
            if(jql.equals("")) 
            {
                throw new ParameterClientException("Either filter or JQL search parameters must be "
                    + "specified.");
            }
            else
            {
                if(client.getVerbose()) client.getOut().println("Search: " + jql);
            }
        }
        
        int totalAffected = 0;
        boolean hasMoreRows = true;
        int limit = client.getLimitParameter();
        // Same paging rule as getIssueList: a filter is read in chunks of 500, and a JQL search is
        // one call capped at the limit.
        int clientLimit = remoteFilter != null ? 500 : limit;
            
        int startRow = 0;        
        while(hasMoreRows)
        {   
            RemoteIssue[] remoteIssueArray;

            // If using a remote filter, call it with a result range. Otherwise use the JQL search.
            if(remoteFilter != null)
            {
                remoteIssueArray = 
                    client.getSoapService().getIssuesFromFilterWithLimit(client.getToken(), 
                    remoteFilter.getIdString(), startRow, clientLimit);
            }
            else
            {
                // Call with JQL parameter
                remoteIssueArray = client.getSoapService().getIssuesFromJqlSearch(
                    client.getToken(), jql, clientLimit);
            }
                
            // Only a filter returns results in chunks
            hasMoreRows = 
                (remoteFilter != null && 
                 remoteIssueArray.length == clientLimit);
            
            // Add the key of each issue, up to the limit
            for(RemoteIssue remoteIssue: remoteIssueArray)
            {
                if(totalAffected >= limit)
                {
                    hasMoreRows = false;
                    break;
                }
                // Keys are collected in a set, so a key seen twice counts toward the limit but
                // appears only once.
                returnSet.add(remoteIssue.getKey()); 
                totalAffected++;
            }
            startRow += clientLimit;
        }
        return returnSet;
    }

    // Return a map of the time tracking values
    @Override
    protected Map<String, String> getTimeTracking(JSONObject issue) throws RemoteRestException, 
        ClientException, RemoteException
    {
        Map<String, String> returnMap = new HashMap<>();
        JSONObject trackingJson = CliUtils.getJson(CliUtils.getString(
            CliUtils.getJson(CliUtils.getString(issue, "fields")), "timetracking"));
        Long value = CliUtils.getLongOrNull(trackingJson, "remainingEstimateSeconds");
        // Seconds are turned into whole minutes, truncating: 5400 gives "90" and 59 gives "0". A
        // missing value gives an empty string.
        returnMap.put("currentEstimate", value == null ? "" : Long.toString(value/60L));
        value = CliUtils.getLongOrNull(trackingJson, "timeSpentSeconds");
        returnMap.put("timeSpent", value == null ? "" : Long.toString(value/60L));
        value = CliUtils.getLongOrNull(trackingJson, "originalEstimateSeconds");
        returnMap.put("originalEstimate", value == null ? "" : Long.toString(value/60L));
        return returnMap;
    }

    @Override
    public String getLinkList() throws RemoteException, ClientException, RemoteRestException
    {
        String issue = client.getRequiredString("issue").toUpperCase();
        StringBuilder stringBuilder = new StringBuilder();
        
        // Create a header list if requested
        if(!client.isExistingFileWithAppend())
        {
            stringBuilder.append("\"Issue\",\"To Issue\",\"Type Name\",\"Type Id\",\"Link Description\"," +
                "\"Link Direction\",\"Link Id\"");
            stringBuilder.append('\n');
        }
        
        // Get the JSON object for this issue and the list of links
        JSONObject jsonIssue = getJsonIssue(issue);
        // The list also holds the subtask and parent entries built by getSubtaskLinkMap, so they
        // appear as links in this output.
        List<Map<String, String>> linkList = getLinkList(jsonIssue);
        
        // Add the link information to one line per link
        for(Map<String,String> link: linkList)
        {
            stringBuilder.append(CliUtils.doubleQuoteString(issue));
            stringBuilder.append(",");
            stringBuilder.append(CliUtils.doubleQuoteString(link.get("toIssue")));
            stringBuilder.append(",");
            stringBuilder.append(CliUtils.doubleQuoteString(link.get("typeName")));
            stringBuilder.append(",");
            stringBuilder.append(CliUtils.doubleQuoteString(link.get("typeId")));
            stringBuilder.append(",");
            stringBuilder.append(CliUtils.doubleQuoteString(link.get("linkDescription")));
            stringBuilder.append(",");
            stringBuilder.append(CliUtils.doubleQuoteString(link.get("linkDirection")));
            stringBuilder.append(",");
            stringBuilder.append(CliUtils.doubleQuoteString(link.get("linkId")));
            stringBuilder.append('\n');
        }
        String message = linkList.size() + " links for issue: " + issue;
        return client.standardFinish(message, linkList.size()>0, stringBuilder.toString(),
            client.getString("encoding"), client.getJsapResult().userSpecified("append"));
    }
    
    // Return a list of link information by individual issue
    @Override
    protected List<Map<String, String>> getLinkList(JSONObject jsonIssue)
        throws ClientException, RemoteRestException, RemoteException
    {
        List<Map<String, String>> resultList = new ArrayList<>();
        
        // Get the JSON element that holds the links, which is an array
        JSONObject fields = CliUtils.getJson(CliUtils.getString(jsonIssue, "fields"));
        JSONArray linkArray = (JSONArray) fields.get("issuelinks");
        if(linkArray != null)
        {
            for(int index=0; index<linkArray.size(); index++)
            {
                JSONObject linkObject = (JSONObject)linkArray.get(index);
                JSONObject typeObject = CliUtils.getJson(CliUtils.getString(linkObject, "type"));
                // A link carrying inwardIssue is inward; anything else is treated as outward. The
                // other issue is read from the element that matches the direction.
                String linkDirection = linkObject.keySet().contains("inwardIssue") ? "inward" : "outward";
                String description = CliUtils.getString(typeObject, linkDirection);
                JSONObject issueObject = CliUtils.getJson(CliUtils.getString(linkObject, 
                    linkDirection + "Issue"));
                
                
                // Add the link information to the list
                Map<String, String> linkMap = new HashMap<String, String>();
                linkMap.put("issue", CliUtils.getString(jsonIssue, "key"));
                linkMap.put("toIssue", CliUtils.getString(issueObject, "key"));
                linkMap.put("linkId", CliUtils.getString(linkObject, "id"));
                linkMap.put("linkDirection", linkDirection);
                linkMap.put("typeId", CliUtils.getString(typeObject, "id"));
                linkMap.put("inwardDescription", CliUtils.getString(typeObject, "inward"));
                linkMap.put("outwardDescription", CliUtils.getString(typeObject, "outward"));
                String typeName = CliUtils.getString(typeObject, "name");
                // An empty type name falls back to the inward description. An empty direction
                // description falls back to the type name.
                linkMap.put("typeName", typeName.equals("") ? 
                    linkMap.get("inwardDescription") : typeName);
                description = CliUtils.getString(typeObject, linkDirection);
                linkMap.put("linkDescription", description.equals("") ? 
                    linkMap.get("typeName") : description);
                resultList.add(linkMap);
            }
        }
        
        // Add the subtasks to the list
        JSONArray sublinkArray = (JSONArray) fields.get("subtasks");
        
        // Fall back to the sub-tasks key if subtasks is not present
        if(sublinkArray==null)
        {
            sublinkArray = (JSONArray) fields.get("sub-tasks");
        }
        if(sublinkArray != null)
        {
            for(int index=0; index<sublinkArray.size(); index++)
            {
                JSONObject sublinkObject = (JSONObject)sublinkArray.get(index);
                // Subtasks and the parent are added after the real links, with the related issue's
                // id in the linkId slot.
                resultList.add(getSubtaskLinkMap(CliUtils.getString(jsonIssue, "key"), 
                    CliUtils.getString(sublinkObject, "key"), CliUtils.getString(sublinkObject, "id"), true));
            }
        }
        
        // Add the parent to the list
        JSONObject parentObject = (JSONObject)fields.get("parent");
        if(parentObject != null)
        {
            resultList.add(getSubtaskLinkMap(CliUtils.getString(jsonIssue, "key"), 
                CliUtils.getString(parentObject, "key"), CliUtils.getString(parentObject, "id"), false));
       }
        return resultList;
    }
    
    // Return a Map containing information on a subtask or parent
    @Override
    protected Map<String, String> getSubtaskLinkMap(String issue, String toIssue, String linkId, boolean subtask)
    {
        // Builds an entry shaped like a link: a subtask is outward "Sub-Task" and the parent is
        // inward "Parent". getParent finds the parent by typeName "Sub-Task" together with
        // description "Parent".
        Map<String, String> linkMap = new HashMap<String, String>();
        linkMap.put("issue", issue);
        linkMap.put("toIssue", toIssue);
        linkMap.put("linkId", linkId);
        linkMap.put("linkDescription", subtask ? "Sub-Task" : "Parent");
        linkMap.put("linkDirection", subtask ? "outward" : "inward");
        linkMap.put("typeId", "10000");
        linkMap.put("inwardDescription", "Parent");
        linkMap.put("outwardDescription", "Sub-Task");
        linkMap.put("typeName", "Sub-Task");
        return linkMap;
    }

    // Get description of link in a format that depends on the hideFieldId value
    @Override
    protected String getLinkText(Map<String, String> link, boolean hideFieldId)
    {
        // Example: a parent ABC-1 with id 10001 gives "ABC-1: Parent/inward (10001)", or "ABC-1:
        // Parent/inward" with hideFieldId.
        String linkDescription = link.get("linkDirection").equals("inward") ? 
            link.get("inwardDescription") :
            link.get("outwardDescription");
        return link.get("toIssue") + ": " + linkDescription + "/" + link.get("linkDirection") +
            (hideFieldId ? "" : " (" + link.get("linkId") + ")");
    }

    // Add a comment to the issue passed as an issue key, user as author, and looks for comment or
    // file parameters.
    @Override
    public String addComment() throws RemoteException,
        ClientException, RemoteRestException
    {
        String inputIssue = client.getRequiredString("issue").toUpperCase();
        String comment = client.findReplace(
            CliUtils.convertNewLine(client.getString("comment")));
        String visibility = client.getString("role");
        String group = client.getString("group");

        // Handle in file as extension of comment
        if(client.getJsapResult().userSpecified("file"))
        {
            // File contents are appended to the comment text. Only the file text has invalid XML
            // characters removed, and only the comment parameter gets newline conversion.
            comment = comment + client.findReplace(
                CliUtils.removeInvalidXmlChars(
                client.getFileAsString(client.getString("file"), 
                client.getString("encoding"))));
        }
        else
        if(!client.getJsapResult().userSpecified("comment"))
        {
           // This error is raised only when neither file nor comment was given. An empty comment
           // together with a file is allowed.
           throw new ParameterClientException("Either comment or file parameters must be specified");
        }

        // Perform the operation
        return addComment(inputIssue, comment, visibility, group);
    }

    // Add a comment to the issue
    @Override
    public String addComment(String issue, String commentString, String role, String group)
        throws RemoteException, ClientException, RemoteRestException
    {
        RemoteIssue remoteIssue = getRemoteIssue(issue);
        RemoteComment remoteComment = new RemoteComment();
        remoteComment.setBody(commentString);
        
        // Have the server verify the role by retrieving it
        if(!role.equals(""))
        {
            // The role is looked up in the issue's project so the server checks it before the
            // comment is sent. Role and group may both be set.
            client.getProjectRoleHelper().getProjectRole(remoteIssue.getProject(), role);
            remoteComment.setRoleLevel(role);
        }
        if(!group.equals(""))
        {
            remoteComment.setGroupLevel(group);
        }

        // Perform the operation
        client.getSoapService().addComment(client.getToken(), remoteIssue.getKey(), remoteComment);
        return "Comment added to " + remoteIssue.getKey() + ".";
    }

    // Add a comment as part of another operation, retrying on failure
    @Override
    protected String addCommentForCombinedOperation(String issue)
        throws ClientException, RemoteException, RemoteRestException
    {        
        // At most 3 attempts are made. Only a RemoteException is retried, with a 1 second pause
        // after each failure, including the last one. A ClientException or RemoteRestException
        // ends the operation immediately.
        int attempts = 0;
        final int maxAttempts = 3;
        boolean processed = false;
        String message = null; 
        while(attempts < maxAttempts && !processed)
        {
            attempts++;
            try
            {
                // Add a comment if parameter was specified
                if(client.getJsapResult().userSpecified("comment"))
                {
                    String comment = client.findReplace(
                        CliUtils.convertNewLine(client.getString("comment")));
                    // A comment that is empty after substitution adds nothing and leaves the
                    // message null, which callers treat as no comment.
                    if(!comment.equals(""))
                    {
                        message = addComment(issue, comment, client.getString("role"), 
                            client.getString("group"));
                        if(client.getVerbose()) client.getOut().println(message);
                    }
                }
                processed = true;
            }
            catch(RemoteException remoteException)
            {
                if(client.getVerbose()) client.getOut().println(remoteException.toString());
                
                // Sleep for a minor delay before retrying
                try
                {
                    // An interrupt ends the pause early and leaves the thread's interrupted flag
                    // set; retries still continue.
                    Thread.sleep(1000); // 1 second
                }
                catch (InterruptedException ie)
                {
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                }
            }
        }
        if(!processed)
        {
            // Callers look for "not added" in this text to decide that the combined operation
            // failed.
            message = "Comment was not added because of an error.";
        }
        return message;
    }

    // Return a list of comments for an issue
    @Override
    public String getCommentList() throws RemoteException, ClientException
    {
        String issue = client.getRequiredString("issue").toUpperCase();
        int outputFormat = client.getInteger("outputFormat");
        RemoteIssue remoteIssue = getRemoteIssue(issue);
        RemoteComment[] remoteComments = client.getSoapService().getComments(client.getToken(),
            remoteIssue.getKey());
        StringBuilder stringBuilder = new StringBuilder();
        // With no comments nothing is written, not even the header.
        if(remoteComments.length > 0)
        {
            // Generate the header if appropriate
            if(!client.isExistingFileWithAppend())
            {
                // Formats above 1 add a leading Issue column.
                if(outputFormat > 1)
                {
                    stringBuilder.append("\"Issue\",");
                }
                stringBuilder.append("\"Id\",\"Author\",\"Created\",\"Update author\",\"Updated\",\"Visibility\"," + 
                    "\"Comment\"");
                stringBuilder.append('\n');
            }
            
            // Generate the data
            for(RemoteComment remoteComment: remoteComments)
            {
                // Add columns for the issue if outputFormat is greater than 1
                if(outputFormat > 1)
                {
                    stringBuilder.append("\"");
                    stringBuilder.append(remoteIssue.getKey());
                    stringBuilder.append("\",");
                }
                
                // Add the main comment data to the comment
                stringBuilder.append("\"");
                stringBuilder.append(remoteComment.getId());
                stringBuilder.append("\",\"");
                stringBuilder.append(remoteComment.getAuthor());
                stringBuilder.append("\",");
                stringBuilder.append(
                    CliUtils.doubleQuoteString(                    
                    CliUtils.getCalendarAsString(remoteComment.getCreated(), 
                    client.getString("dateFormat"))));
                stringBuilder.append(",");
                // Update author and date are shown only for an edited comment, meaning its update
                // time differs from creation or another user updated it. Otherwise both cells are
                // empty.
                if((remoteComment.getUpdated() != null && !remoteComment.getUpdated().equals(remoteComment.getCreated())) ||
                   !remoteComment.getUpdateAuthor().equals(remoteComment.getAuthor()))
                {
                    stringBuilder.append(CliUtils.doubleQuoteString(remoteComment.getUpdateAuthor()));
                    stringBuilder.append(",");
                    stringBuilder.append(CliUtils.doubleQuoteString(CliUtils.getCalendarAsString(
                        remoteComment.getUpdated(), client.getString("dateFormat"))));
                    stringBuilder.append(",");
                }
                else
                {
                    stringBuilder.append("\"\",\"\",");
                }
                // Visibility shows the role level if set, else the group level, else empty.
                String visibility = (remoteComment.getRoleLevel() != null ? remoteComment.getRoleLevel() :
                    remoteComment.getGroupLevel() != null ? remoteComment.getGroupLevel() : "");
                stringBuilder.append(CliUtils.doubleQuoteString(visibility));
                stringBuilder.append(",");
                stringBuilder.append(CliUtils.doubleQuoteString(remoteComment.getBody()));
                stringBuilder.append('\n');
            }
        }
        String message = remoteComments.length + " comments associated with issue: " +
            remoteIssue.getKey();
        return client.standardFinish(message, remoteComments.length>0, stringBuilder.toString(), 
            client.getString("encoding"), client.getJsapResult().userSpecified("append"));
    }

    // Return a formatted, unseparated, list of comments for an issue
    @Override
    public String getComments() throws RemoteException, ClientException
    {
        String issue = client.getRequiredString("issue").toUpperCase();
        RemoteIssue remoteIssue = getRemoteIssue(issue);
        RemoteComment[] remoteComments = 
            client.getSoapService().getComments(client.getToken(), remoteIssue.getKey());
        StringBuilder stringBuilder = new StringBuilder();
        if(remoteComments.length > 0)
        {
            // Generate the data
            String separator = "";
            for(RemoteComment remoteComment: remoteComments)
            {
                stringBuilder.append(separator);
                stringBuilder.append('\n' + remoteComment.getAuthor()).append(
                    " added a comment on " + CliUtils.getCalendarAsString(remoteComment.getCreated(),
                    client.getString("dateFormat")));
                if((remoteComment.getUpdated() != null && !remoteComment.getUpdated().equals(remoteComment.getCreated())) ||
                   !remoteComment.getUpdateAuthor().equals(remoteComment.getAuthor()))
                {
                    stringBuilder.append(" - edited by " + remoteComment.getUpdateAuthor()).
                        append(" on " + CliUtils.getCalendarAsString(remoteComment.getUpdated(), 
                        client.getString("dateFormat")));
                }
                if(remoteComment.getRoleLevel() != null)
                {
                    stringBuilder.append(" - visible to " + remoteComment.getRoleLevel());
                }
                else
                if(remoteComment.getGroupLevel() != null)
                {
                    stringBuilder.append(" - visible to " + remoteComment.getGroupLevel());
                }
                stringBuilder.append('\n' + remoteComment.getBody());
                // The separator is written before every comment except the first.
                separator = "\n- - - - - - - - - - - - - - - - - - - - - - - - - ";
            }
        }
        stringBuilder.append('\n');
        String message = "Data for " + remoteComments.length + " comments associated with issue: " +
            remoteIssue.getKey();
        return client.standardFinish(message, stringBuilder.toString(),
            client.getString("encoding"));
    }
    
    // Return the list of labels
    @Override
    protected List<String> getLabels(JSONObject jsonIssue) throws RemoteRestException,
        RemoteException, ClientException
    {
        JSONObject jsonFields = CliUtils.getJson(CliUtils.getString(jsonIssue, "fields"));
        List<String> labelList = (JSONArray) jsonFields.get("labels");
        return labelList;
    }

    // Add labels to the issue passed as an issue key and looks for the labels parameter. 
    // This routine is intended to be called within the context of other operations.
    @Override
    protected String addLabelsForCombinedOperation(String issue)
        throws ClientException, RemoteException, RemoteRestException
    {        
        String message = null;
        try
        {
            // Add labels if parameter was specified
            if(client.getJsapResult().userSpecified("labels"))
            {
                message = addOrRemoveLabelsForIssue(issue, client.getString("labels"), true);
            }
        }
        catch(RemoteException remoteException)
        {
            client.getOut().println(remoteException.getMessage());
            // createIssue checks the "not added" wording. Only RemoteException is caught here;
            // other failures propagate to the caller.
            message = "Labels were not added because of an error.";
        }
        return message;
    }
    
    // Return the security level of a specified issue, or null if it could not be retrieved
    @Override
    protected RemoteSecurityLevel getSecurityLevel(String issue)
    {
        RemoteSecurityLevel remoteSecurityLevel = null;
        
        // Any failure to retrieve the security level is ignored so other output can still be
        // generated
        try
        {
            // Any failure returns null, the same result as an issue with no level, so callers
            // cannot tell the two apart.
            remoteSecurityLevel = client.getSoapService().getSecurityLevel(
                client.getToken(), issue);
        }
        catch(Exception exception)
        {
            if(client.getVerbose())
            {
                client.getOut().println("Security level could not be retrieved for issue " + issue +
                    ". Exception: " + exception.toString());
            }
        }
        return remoteSecurityLevel;
    }

    // Get the change history list for an issue
    @Override 
    public String getIssueHistoryList() throws RemoteException, ClientException,
        RemoteRestException
    {
        RemoteIssue remoteIssue = getRemoteIssue(client.getRequiredString("issue"));
        String dateFormat = client.getString("dateFormat");
        // Read with the changelog and without comments.
        JSONObject jsonIssue = getJsonIssue(remoteIssue.getKey(), true, false);
        JSONArray jsonHistoryArray = CliUtils.getJsonArray(
            CliUtils.getString(CliUtils.getJson(CliUtils.getString(jsonIssue, "changelog")), "histories"));
        
        // Generate the formatted output
        StringBuilder stringBuilder = new StringBuilder();
        int historyCount = 0;
        int itemCount = 0;
        if(!client.isExistingFileWithAppend())
        {
            stringBuilder.append("\"Issue\",\"History Id\",\"Author\",\"Created\",\"Field\",\"Type\",\"From\",\"From String\",\"To\",\"To String\"");
            stringBuilder.append('\n');
        }
        
        for(Object historyObject: jsonHistoryArray)
        {
            JSONObject history = (JSONObject) historyObject;
            String id = CliUtils.getString(history, "id");
            String author = CliUtils.getString(CliUtils.getJson(CliUtils.getString(history, "author")), "name");
            String createdString = CliUtils.getString(history, "created");
            // Dates are parsed in the REST timestamp pattern; an empty created value gives null.
            Date created = "".equals(createdString) ? null :
                CliUtils.getDate(createdString, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String dateOutput = CliUtils.getDateAsString(created, dateFormat);
            JSONArray itemArray = 
                CliUtils.getJsonArray(CliUtils.getString(history, "items"));
            // One row per changed field. A history entry with no items is counted but writes no
            // row.
            for(Object itemObject: itemArray)
            {
                JSONObject item = (JSONObject) itemObject;
                stringBuilder.append('\"');
                stringBuilder.append(remoteIssue.getKey());
                stringBuilder.append("\",");
                stringBuilder.append('\"');
                stringBuilder.append(id);
                stringBuilder.append("\",");
                stringBuilder.append(CliUtils.doubleQuoteString(author));
                stringBuilder.append(",");
                stringBuilder.append(CliUtils.doubleQuoteString(dateOutput));
                stringBuilder.append(",");
                stringBuilder.append(CliUtils.doubleQuoteString(CliUtils.getString(item, "field")));
                stringBuilder.append(",");
                stringBuilder.append(CliUtils.doubleQuoteString(CliUtils.getString(item, "fieldtype")));
                stringBuilder.append(",");
                stringBuilder.append(CliUtils.doubleQuoteString(CliUtils.getString(item, "from")));
                stringBuilder.append(",");
                stringBuilder.append(CliUtils.doubleQuoteString(CliUtils.getString(item, "fromString")));
                stringBuilder.append(",");
                stringBuilder.append(CliUtils.doubleQuoteString(CliUtils.getString(item, "to")));
                stringBuilder.append(",");
                stringBuilder.append(CliUtils.doubleQuoteString(CliUtils.getString(item, "toString")));
                stringBuilder.append('\n');
                itemCount++;
            }
            historyCount++;
        }
            
        // Return the final result
        String message = itemCount + " field changes in " + historyCount + " history entries for issue: " +
            remoteIssue.getKey() + ".";
        // Output counts as present when any history exists, even if no entry held items.
        return client.standardFinish(message, historyCount > 0, stringBuilder.toString(), 
            client.getString("encoding"), client.getJsapResult().userSpecified("append"));
    }
        
    // Determine if the passed issue is a subtask in JIRA
    @Override
    public boolean isSubtask(String inputIssue) throws RemoteException,
        ClientException, RemoteRestException
    {
        return isSubtask(getRemoteIssue(inputIssue));
    }

    // Determine if the passed issue is a subtask in JIRA
    public boolean isSubtask(RemoteIssue remoteIssue) throws RemoteException,
        ClientException, RemoteRestException
    {
        RemoteProjectRest remoteProjectRest = 
            client.getProjectHelper().getRemoteProject(remoteIssue.getProject());
        List<RemoteIssueTypeRest> issueTypeList = remoteProjectRest.getIssueTypes();
        for(RemoteIssueTypeRest remoteIssueTypeRest: issueTypeList)
        {
            // The issue's type id is matched against the project's issue types. A type not listed
            // there counts as not a subtask.
            if(remoteIssue.getType().equals(remoteIssueTypeRest.getIdString()))
            {
                return remoteIssueTypeRest.isSubtask();
            }
        }
        return false;
    }
        
    // Return the parent for a passed issue
    @Override
    public String getParent(JSONObject issue) throws RemoteException, ClientException,
        RemoteRestException
    {
        // The parent is the issue of the sub-task link that points to the parent
        String parent = "";
        // The last entry with typeName "Sub-Task" and description "Parent" wins. An issue without
        // a parent gives an empty string.
        for(Map<String, String>link: getLinkList(issue))
        {
            String typeName = link.get("typeName");
            String linkDescription = link.get("linkDescription");
            if(typeName != null && typeName.equalsIgnoreCase("Sub-Task") &&
                (linkDescription != null && linkDescription.equalsIgnoreCase("Parent")))
            {
                parent = link.get("toIssue");
            }
        }
        return parent;
    }
    
    // Return an issue specified by either issue identifier or key as a JSONObject using the REST
    // interface
    @Override
    public JSONObject getJsonIssue(String issue, boolean includeChangeLog, boolean includeComments)
        throws ClientException, RemoteRestException
    {
        return client.getRestClient().getJsonIssue(issue, includeChangeLog, includeComments);
    }
    
    // Return an issue specified by either issue identifier or key as a JSONObject using the REST
    // interface
    @Override
    public JSONObject getJsonIssue(String issue)
        throws ClientException, RemoteRestException
    {
        return client.getRestClient().getJsonIssue(issue, false, false);
    }
    
    // Return the field value associated with the entityName for the issue
    @Override
    protected String getFieldValue(RemoteIssue issue, String entityName, boolean hideFieldId) 
        throws RemoteException, ClientException, RemoteRestException
    {
        return client.getSoapFieldHelper().getFieldValue(issue, entityName, hideFieldId);
    }

    // Return the field value from JSON associated with the entityName for the issue
    @Override
    protected String getFieldValue(RemoteIssue issue, String entityName, JSONObject jsonIssue) 
        throws RemoteException, ClientException, RemoteRestException
    {
        return client.getSoapFieldHelper().getFieldValue(issue, entityName, jsonIssue);
    }
}
