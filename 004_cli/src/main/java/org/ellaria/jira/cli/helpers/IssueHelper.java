/*
 * Wraps the Jira REST issue endpoints for the command-line client: creating, updating,
 * transitioning, assigning and deleting issues, reading them, and listing JQL search results as
 * CSV text. Create, update and transition follow one path: fetch field metadata (create metadata,
 * the issue's edit metadata or a transition's fields), hold values in a Fields object, apply
 * standard options through updateFieldsFromParameters and then custom options through
 * updateFieldsFromCustomFieldParameters, and send the Fields JSON by POST or PUT. Each request is
 * set up on the helper returned by client.getRequestHelper() (type, parameters, post data) before
 * makeStandardRequest is called. Keys and ids that later actions may refer to are stored in the
 * client's replace map. The chunked listing methods page through search and drop repeated issue
 * ids.
 */
package org.ellaria.jira.cli.helpers;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.NotDefinedException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.converters.Converter;
import org.ellaria.jira.cli.converters.DefaultConverter;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.fields.FieldAsArray;
import org.ellaria.jira.cli.fields.FieldAsId;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.FieldProject;
import org.ellaria.jira.cli.fields.Fields;
import org.ellaria.jira.cli.fields.FieldsMeta;
import org.ellaria.jira.cli.objects.NameValueEntry;
import org.ellaria.jira.cli.objects.RemoteComment;
import org.ellaria.jira.cli.objects.RemoteComponent;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteTransition;
import org.ellaria.jira.cli.objects.RemoteUser;
import org.ellaria.jira.cli.helpers.RequestHelper;

public class IssueHelper extends Helper {
    
    protected Pattern specialCustomPattern = null;
    /**
     * Page size requested from search by both chunked listing methods; near the user limit each of
     * them shrinks it.
     */
    @SuppressWarnings("WeakerAccess")
    static final int ISSUE_LIST_CHUNK_LIMIT = 100;
    /**
     * Number of issues each page in getIssueList(jql, project, withId) re-requests from the end of
     * the previous page, so with full pages startAt advances by 100 - 5 = 95.
     */
    @SuppressWarnings("WeakerAccess")
    static final int ISSUE_LIST_OVERLAP_COUNT = 5;
    /**
     * Field list asking the server for nothing beyond the key, used when an issue only has to be
     * found, resolved from an id or checked for existence.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String KEY_ISSUE_FIELD = "key";
    /**
     * Field selector for all fields except comments and worklogs; the leading minus excludes a
     * field from the *all set.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String DEFAULT_ISSUE_FIELDS = "*all,-comment,-worklog";
    /**
     * Same selection with comments kept, used when comment data has to be read or written to
     * output.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String DEFAULT_ISSUE_FIELDS_WITH_COMMENTS = "*all,-worklog";
    /**
     * Only the fields runFromIssueList needs to fill its project and parent replacement variables
     * for each issue.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String RUN_FROM_ISSUE_FIELDS = "project,parent";
    
    
    public IssueHelper(JiraClient client) {
    	super(client);
    }
    
    /**
     * Resolves project, issue type and parent, builds Fields from create metadata and the
     * command-line options, posts the issue and records its key, id and URL in the replace map. An
     * empty project means the project is taken from the parent issue, so parent must then name an
     * existing issue. Otherwise both strings go through substitution and the parent is
     * upper-cased. Returns a message such as 'Issue ABC-12 created with id 10050 as subtask of
     * ABC-3.' with any comment message appended.
     */
    public String createIssue(String project, String issueType, String parent) throws ClientException, RemoteRestException {
        RemoteIssue parentIssue = null;
        // On this branch parentIssue is loaded already, which lets the id branch below skip a
        // second fetch of the parent.
        if (project.equals("")) {
            parentIssue = getIssueSimple(client.substitutionReplace(parent));
            parent = parentIssue.getKey();
            project = parentIssue.getProjectKey();
        } else {
            project = client.substitutionReplace(project);
            parent = client.substitutionReplace(parent).toUpperCase();
        }
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(project);
        // The type is matched by name or id, ignoring case, and only among the project's own issue
        // types, so a type that exists elsewhere but not in this project is rejected here.
        RemoteIssueType remoteIssueType = (RemoteIssueType)RemoteIssueType.findByNameOrIdIgnoreCase(issueType, remoteProject.getIssueTypes());
        if (remoteIssueType == null) {
            throw(new ClientException("Issue type '" + issueType + "' is not valid for project " + remoteProject.getKey() + "."));
        }
        // Subtask types and a parent must come together: a blank parent is rejected for a subtask
        // type, and a given parent is rejected for a type that is not a subtask.
        if (StringUtils.isBlank(parent)) {
            if (remoteIssueType.isSubtask()) {
                throw new ClientException("Parent parameter must be provided for a subtask issue type.");
            }
        } else {
            if (!remoteIssueType.isSubtask()) {
                throw new ClientException("When the parent parameter is specified, the issue type cannot be a subtask type.");
            }
            // An all-digit parent is an issue id, so its project can only be checked from the
            // fetched issue, and parent is replaced with that issue's key. Any other value is
            // treated as a key and compared with the project key without a fetch.
            if (NumberUtils.isDigits(parent)) {  // parent is id, get key
                if (parentIssue == null) {
                    parentIssue = getIssueSimple(parent);
                    parent = parentIssue.getKey();
                }
                if (!parentIssue.getProjectKey().equals(remoteProject.getKey())) {
                    throw new ClientException("Parent issue must be in the same project.");
                }
            } else if (!remoteProject.getKey().equalsIgnoreCase(CliUtils.getDashSeparatedValue(parent, 1))) {
                throw new ClientException("Parent issue must be in the same project.");
            }
            // verifyIssue passes throwException as true, so a parent that does not exist fails
            // here, before create metadata is requested.
            verifyIssue(parent);
        }
        // Create metadata describes the fields allowed for this project and issue type; Fields
        // uses it for conversion, and gets the output stream only in verbose mode.
        FieldsMeta fieldsMeta = getCreateMeta(remoteProject.getKey(), remoteIssueType.getIdString());
        Fields fields = new Fields(fieldsMeta, client.getVerbose() ? client.getOut() : null);
        fields.setConverter(new DefaultConverter(client, remoteProject.getKey(), client.getString("dateFormat")));
        // Project and issue type are set first from the resolved ids; updateFieldsFromParameters
        // may later replace issuetype when a type option was given.
        fields.put("project", new FieldProject("project", remoteProject.getIdString()));
        fields.put("issuetype", new FieldAsId("issuetype", remoteIssueType.getIdString()));
        // The parent is registered with the substitution helper only when it was actually loaded,
        // that is on the empty-project path or for an id parent.
        if (parentIssue != null) {
            client.getSubstitutionHelper().setParentIssue(parentIssue, fields.getConverter());
        }
        // Standard options are applied before custom ones, so a custom entry that resolves to the
        // same field id can overwrite a standard value.
        updateFieldsFromParameters(fields, remoteProject, parent);
        updateFieldsFromCustomFieldParameters(fields, remoteProject);
        RemoteIssue remoteIssue = this.createIssue(remoteProject, fields);
        // Subtasks and other issues fill separate replacement keys (subtask, subtaskId, subtaskUrl
        // against issue, issueId, issueUrl), so creating a subtask leaves an earlier issue value
        // in place.
        if (remoteIssueType.isSubtask()) {
            client.getReplaceMap().put("subtask", remoteIssue.getKey());
            client.getReplaceMap().put("subtaskId", remoteIssue.getIdString());
            client.getReplaceMap().put("subtaskUrl", remoteIssue.getViewUrl(client.getServer()));
        } else {
            client.getReplaceMap().put("issue", remoteIssue.getKey());
            client.getReplaceMap().put("issueId", remoteIssue.getIdString());
            client.getReplaceMap().put("issueUrl", remoteIssue.getViewUrl(client.getServer()));
        }
        // The new key becomes the reference replacement, and any comment option is added to the
        // created issue through the comment helper, whose message is appended to the result.
        client.setReferenceReplacement(remoteIssue.getKey());
        String commentMessage = client.getCommentHelper().addCommentForCombinedOperation(remoteIssue.getKey());
        String message = "Issue " + remoteIssue.getKey() + " created with id " + remoteIssue.getId() + (parent.equals("") ? "" : " as subtask of " + parent.toUpperCase()) + ". " + (commentMessage != null ? " " + commentMessage : "");
        return message;
    }
    
    /**
     * Posts the fields and wraps the response in a RemoteIssue; project and fields are attached
     * from the caller's objects rather than read back from the server.
     */
    public RemoteIssue createIssue(RemoteProject remoteProject, Fields fields) throws ClientException, RemoteRestException {
        JSONObject json = createIssue(fields);
        RemoteIssue issue = new RemoteIssue(json); // needed for key
        issue.setProject(remoteProject);
        issue.setFields(fields);
        return issue;
    }
    
    /**
     * Lowest create step: the field metadata goes to the request helper for its error handling,
     * the Fields JSON is posted to the issue resource, and the response is parsed with verbose
     * logging.
     */
    public JSONObject createIssue(Fields fields) throws ClientException, RemoteRestException {
        RequestHelper helper = client.getRequestHelper();
        helper.setFieldsMetaForErrors(fields.getMeta());
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(fields.getJson());
        helper.makeStandardRequest("issue");
        return client.getJsonWithVerboseLogging(helper.getResponseData());
    }
    
    /**
     * Requests create metadata for exactly one project and one issue type, choosing the id or
     * key/name parameter by whether each value is numeric, and expands the field definitions. For
     * example project '10000' with type 'Bug' sends projectIds=10000 and issuetypeNames=Bug, while
     * 'abc' becomes projectKeys=ABC.
     */
    public FieldsMeta getCreateMeta(String project, String issueType) throws ClientException, RemoteRestException {
        project = project.toUpperCase();
        Map<String, String> parameters = new HashMap<>();
        if (StringUtils.isNumeric(project)) {
            parameters.put("projectIds", project);
        } else {
            parameters.put("projectKeys", project);
        }
        if (StringUtils.isNumeric(issueType)) {
            parameters.put("issuetypeIds", issueType);
        } else {
            parameters.put("issuetypeNames", issueType);
        }
        parameters.put("expand", "projects.issuetypes.fields");
        FieldsMeta fieldsMeta = null;
        JSONObject json = null;
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        // Up to 8 attempts, one second apart, for responses that arrive without usable field data;
        // an empty issuetypes list is not retried but fails at once as a project and type
        // mismatch.
        int retryCount = 8;
        boolean done = false;
        for (int i = 0; i < retryCount; i++) {
            helper.makeStandardRequest("/issue/createmeta/");
            json = JsonUtils.getJson(helper.getResponseData());
            JSONArray projects = JsonUtils.getJsonArray(JsonUtils.getString(json, "projects"));
            // Only the first project and the first issue type are read, which matches a query
            // restricted to exactly one of each.
            if (projects.size() > 0 && projects.get(0) instanceof JSONObject) {
                JSONArray issueTypes = JsonUtils.getJsonArray(JsonUtils.getString((JSONObject)projects.get(0), "issuetypes"));
                if (issueTypes.size() > 0) {
                    if (issueTypes.get(0) instanceof JSONObject) {
                        fieldsMeta = new FieldsMeta(JsonUtils.getJson((JSONObject)issueTypes.get(0), "fields"), FieldsMeta.METATYPE.CREATE);
                    }
                } else {
                    if (client.getVerbose()) {
                        client.getOut().println("Response data: " + json);
                    }
                    throw new ClientException("Issue type '" + issueType + "' is not associated with project " + project + ". We were unable to access create metadata.");
                }
            }
            if (client.getDebug()) {
                client.getOut().println("Response data: " + json);
            }
            // done is true only once field metadata was built; an empty projects array or a first
            // issue type that is not an object leads to another attempt.
            done = fieldsMeta != null;
            if (done) {
                break;
            } else {
                if (client.getVerbose()) {
                    client.getOut().println("Bad data returned from REST API, retrying.");
                }
            }
            // A successful attempt breaks out before this sleep, so the pause only separates
            // failed attempts, including one after the last failure.
            CliUtils.sleep(1000);
        }
        // The response is printed here only when debug is off, because debug mode already printed
        // it after every attempt.
        if (!done) {
            if (client.getVerbose() && !client.getDebug()) {
                client.getOut().println("Response data: " + json);
            }
            throw new ClientException("Error retrieving create metadata for project " + project + ". Make sure user has create issue permission for this project.");
        }
        return fieldsMeta;
    }
    
    /**
     * Form used by update and transition: the parent comes from the parent option after
     * substitution.
     */
    public void updateFieldsFromParameters(Fields fields, RemoteProject remoteProject) throws ClientException, RemoteRestException {
        updateFieldsFromParameters(fields, remoteProject, client.substitutionReplace(client.getString("parent")));
    }
    
    /**
     * Copies each standard option the user gave into fields, applying substitution, and for text
     * fields find/replace, to each value. fieldsMeta is non-null only with the continue option;
     * then issue type, priority and resolution are skipped with a message when the metadata lacks
     * them, and at the end every defined field the metadata lacks is removed. Without continue the
     * values are left for the server to accept or reject.
     */
    public void updateFieldsFromParameters(Fields fields, RemoteProject remoteProject, String parent) throws ClientException, RemoteRestException {
        FieldsMeta fieldsMeta = client.getJsapResult().userSpecified("continue") ? fields.getMeta() : null;
        // The parent is upper-cased here; createIssue has already validated it, while the update
        // paths pass the raw option value.
        if (StringUtils.isNotBlank(parent)) {
            fields.setField("parent", parent.toUpperCase());
        }
        if (client.getJsapResult().userSpecified("summary")) {
            fields.setField("summary", client.substitutionReplace(client.getString("summary")));
        }
        // Only these three fields are checked against the metadata as they are set; the other
        // fields are filtered by the final loop.
        if ((client.getJsapResult().userSpecified("type") || client.getJsapResult().userSpecified("issueType")) && !ignoreField("issuetype", fieldsMeta)) {
            fields.setField("issuetype", client.substitutionReplace(client.getIssueTypeParameter()));
        }
        if (client.getJsapResult().userSpecified("priority") && !ignoreField("priority", fieldsMeta)) {
            fields.setField("priority", client.substitutionReplace(client.getString("priority")));
        }
        if (client.getJsapResult().userSpecified("reporter")) {
            String reporter = client.substitutionReplace(client.getString("reporter"));
            fields.setField("reporter", reporter);
        }
        if (client.getJsapResult().userSpecified("assignee")) {
            String assignee = client.substitutionReplace(client.getString("assignee"));
            fields.setField("assignee", assignee);
        }
        // The description is the description option text followed by the file's contents when a
        // file option is given; appendText puts the current value in front with no separator, so
        // current 'A' and new 'B' give 'AB'.
        if (client.getJsapResult().userSpecified("description") || client.getJsapResult().userSpecified("file")) {
            String value = client.findReplace(CliUtils.convertNewLine(client.getString("description")));
            if (client.getJsapResult().userSpecified("file")) {
                String file = client.getFileParameter();
                // An empty file parameter skips reading, leaving only the description option text.
                if (!file.equals("")) {
                    value += client.findReplace(client.getFileAsString(file, client.getString("encoding")));
                }
            }
            if (client.getJsapResult().userSpecified("appendText")) {
                String currentValue = fields.getString("description");
                value = (StringUtils.isBlank(currentValue) ? "" : currentValue) + value;
            }
            fields.setField("description", client.substitutionReplace(value));
        }
        // The due date option accepts JSON, converted through the field helper with the duedate
        // metadata, or a date string, converted to yyyy-MM-dd.
        if (client.getJsapResult().userSpecified("date")) {
            Object newFieldValue = null;
            Object dueDate = getParameterValueWithJsonHandling("date");
            if (dueDate instanceof JSONObject) {
                // Without continue fieldsMeta is still null, so the metadata is taken from fields
                // here; because the local variable stays set, the final filtering loop then also
                // runs.
                if (fieldsMeta == null) {
                    fieldsMeta = fields.getMeta();
                }
                newFieldValue = client.getFieldHelper().getModifiedFieldValue(fields, fieldsMeta.find("duedate"), dueDate, false, false, false);
            } else {
                newFieldValue = client.getDateFormatHelper().convertDateString((String)dueDate, "yyyy-MM-dd");
            }
            fields.setField("duedate", newFieldValue);
        }
        // Environment follows the description rules, including appendText concatenation, but
        // without file input.
        if (client.getJsapResult().userSpecified("environment")) {
            String value = client.findReplace(CliUtils.convertNewLine(client.getString("environment")));
            if (client.getJsapResult().userSpecified("appendText")) {
                String currentValue = fields.getString("environment");
                value = (StringUtils.isBlank(currentValue) ? "" : currentValue) + value;
            }
            fields.setField("environment", client.substitutionReplace(value));
        }
        if (client.getJsapResult().userSpecified("security")) {
            fields.setField("security", client.substitutionReplace(client.getStringOrNull("security")));
        }
        if (client.getJsapResult().userSpecified("labels")) {
            fields.setField("labels", client.substitutionReplace(client.getString("labels")));
        }
        if (client.getJsapResult().userSpecified("resolution") && !ignoreField("resolution", fieldsMeta)) {
            fields.setField("resolution", client.substitutionReplace(client.getString("resolution")));
        }
        // The components option takes precedence over component when both are given. Unless
        // autoComponent is set, each listed entry is first resolved through the component helper
        // against the project before the field is set.
        if (client.getJsapResult().userSpecified("components") || client.getJsapResult().userSpecified("component")) {
            String components = client.substitutionReplace(client.getJsapResult().userSpecified("components") ? client.getString("components") : client.getString("component"));
            if (!client.getJsapResult().userSpecified("autoComponent")) {
                for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(components)) {
                    client.getComponentHelper().getRemoteComponent(remoteProject, entry, true);
                }
            }
            // With append, the current list is rendered as a comma string and the new entries
            // follow it, so existing 'UI' plus new 'API' gives 'UI,API'; only a FieldAsArray value
            // is merged, otherwise the new list replaces the old.
            if (client.getJsapResult().userSpecified("append")) {
                Field field = fields.get("components");
                if (field instanceof FieldAsArray) {
                    String currentValue = ((FieldAsArray)fields.get("components")).getString();
                    components = (StringUtils.isBlank(currentValue) ? "" : currentValue + ",") + components;
                }
            }
            // Splitting uses CSV rules with single-quote handling, so a name containing a comma
            // can be quoted as one entry.
            List<String> values = CsvUtilities.csvDataAsListWithSingleQuote(components);
            fields.setField("components", values);
        }
        // Same append logic for affected versions, stored under the versions field id.
        if (client.getJsapResult().userSpecified("affectsVersions")) {
            String versions = client.substitutionReplace(client.getString("affectsVersions"));
            if (client.getJsapResult().userSpecified("append")) {
                Field field = fields.get("versions");
                if (field instanceof FieldAsArray) {
                    String currentValue = ((FieldAsArray)fields.get("versions")).getString();
                    versions = (StringUtils.isBlank(currentValue) ? "" : currentValue + ",") + versions;
                }
            }
            List<String> values = CsvUtilities.csvDataAsListWithSingleQuote(versions);
            fields.setField("versions", values);
        }
        // Same append logic for fix versions.
        if (client.getJsapResult().userSpecified("fixVersions")) {
            String versions = client.substitutionReplace(client.getString("fixVersions"));
            if (client.getJsapResult().userSpecified("append")) {
                Field field = fields.get("fixVersions");
                if (field instanceof FieldAsArray) {
                    String currentValue = ((FieldAsArray)fields.get("fixVersions")).getString();
                    versions = (StringUtils.isBlank(currentValue) ? "" : currentValue + ",") + versions;
                }
            }
            List<String> values = CsvUtilities.csvDataAsListWithSingleQuote(versions);
            fields.setField("fixVersions", values);
        }
        // Time tracking is added before the filter loop, so under continue it is also dropped when
        // the metadata lacks it.
        addTimeTrackingField(fields);
        if (fieldsMeta != null) {
            // The loop walks a copy because fields.remove changes the defined key set while it is
            // being iterated.
            for (String key : new HashSet<>(fields.getDefinedFieldKeySet())) {
                if (ignoreField(key, fieldsMeta)) {
                    fields.remove(key);
                }
            }
        }
    }

    /**
     * A field is ignored only when metadata is present and has no entry for the key; a null
     * fieldsMeta ignores nothing. A message is printed for each ignored field.
     */
    protected boolean ignoreField(String key, FieldsMeta fieldsMeta) throws RemoteRestException {
        boolean ignore = fieldsMeta != null && fieldsMeta.get(key) == null;
        if (ignore) {
            client.getOut().println(
                    "System field '" + FieldConstants.toCliName(key) + "'" +
                            " is not valid in this context (for instance, not being available on the appropriate screen)." +
                            " Ignore.");
        }
        return ignore;
    }
    
    /**
     * Either estimate option creates the timetracking object, and each key is added only when its
     * option has a value, so giving only estimate sends just remainingEstimate.
     */
    protected void addTimeTrackingField(Fields fields)  throws RemoteRestException, ClientException {
        if (client.getJsapResult().userSpecified("estimate") || client.getJsapResult().userSpecified("originalEstimate")) {
            String originalEstimate = client.substitutionReplace(client.getStringOrNull("originalEstimate"));
            String estimate = client.substitutionReplace(client.getStringOrNull("estimate"));
            JSONObject json = new JSONObject();
            if (originalEstimate != null) {
                json.put("originalEstimate", originalEstimate);
            }
            if (estimate != null) {
                json.put("remainingEstimate", estimate);
            }
            fields.setField("timetracking", json);
        }
    }
    
    
    /**
     * Resolves each custom entry to its field metadata, converts the value and sets it under the
     * field's id. An unknown field raises NotDefinedException, which with continue is printed with
     * ' Ignore.' and skipped, and otherwise is rethrown, ending the operation.
     */
    public void updateFieldsFromCustomFieldParameters(Fields fields, RemoteProject remoteProject) throws ClientException, RemoteRestException {
        boolean doContinue = client.getJsapResult().userSpecified("continue");
        FieldsMeta fieldsMeta = fields.getMeta();
        int failCount = 0;
        for (NameValueEntry entry : getCustomFieldEntryListFromParameters())
        {
            try {
                FieldMeta fieldMeta = fieldsMeta.find(entry.getName(), false, true); // exception if not found
                Object newFieldValue = null;
                // On Cloud a user-type field is resolved through the user helper and set to that
                // user's key; when the lookup returns null the field is set to null.
                if (client.isCloud() && "user".equalsIgnoreCase(fieldMeta.getType())) {
                    RemoteUser user = getUserForCustomFieldByUserKey(entry.getValueAsString());
                    newFieldValue = user != null ? user.getUserKey() : null;
                } else {
                    newFieldValue = client.getFieldHelper().getModifiedFieldValue(fields, fieldMeta, entry.getValue(), false, false, false);
                }
                // The value is stored under the metadata id rather than the name the user typed,
                // so the JSON uses the server's field key.
                fields.setField(fieldMeta.getId(), newFieldValue);
            } catch(NotDefinedException exception) {
                if (doContinue) {
                    client.getOut().println(exception.getMessage() + " Ignore.");
                } else {
                    throw(exception);
                }
            }
        }
        if (failCount > 0) {
            String message = failCount + " invalid fields specified.";
            if (!client.getJsapResult().userSpecified("continue")) {
                throw new ClientException(message + " Remove or use continue to ignore.");
            } else {
                client.getOut().println(message + " Ignore.");
            }
        }
    }

    public RemoteUser getUserForCustomFieldByUserKey(String userId) throws ClientException, RemoteRestException {
        RemoteUser user = client.getUserHelper().getRemoteUserInternal(userId, false, true);
        return user;
    }
    
    /**
     * Collects custom assignments from three sources in this order: the custom option, then field
     * with values or value, then field2 with values2. The custom option is first tried as a JSON
     * object, each key becoming a field name with its JSON value; otherwise it is split as CSV and
     * each item is substituted and parsed by NameValueEntry.
     */
    protected List<NameValueEntry> getCustomFieldEntryListFromParameters()  throws ClientException, RemoteRestException {
        List<NameValueEntry> entryList = new ArrayList<>();
        String custom = client.findReplace(client.substitutionReplace(client.getString("custom")));
        // The client's special double-quote marker is turned into real quotes only for the JSON
        // attempt; the CSV branch splits the unconverted string.
        String tempCustom = custom.replaceAll(client.getSpecialDoubleQuote(), "\"");
        JSONObject json = JsonUtils.getJsonOrNull(tempCustom);
        if (json != null) { // we have json input
            for (Object key : json.keySet()) {
                if (key instanceof String) {
                    entryList.add(new NameValueEntry((String)key, json.get(key)));
                }
            }
        } else { // normal handling
            List<String> splitList = CsvUtilities.csvDataAsListWithSingleQuote(custom);
            for (String entry : splitList)
            {
                entry = client.substitutionReplace(entry);
                entryList.add(new NameValueEntry(entry));
            }
        }
        // values wins over value when both are given; field without either adds nothing.
        if (client.getJsapResult().userSpecified("field")) {  // field and one of (values, value) are linked
            if (client.getJsapResult().userSpecified("values")) {
                entryList.add(new NameValueEntry(client.getString("field"), getParameterValueWithJsonHandling("values")));
            } else if (client.getJsapResult().userSpecified("value")) {
                entryList.add(new NameValueEntry(client.getString("field"), getParameterValueWithJsonHandling("value")));
            }
        }
        // field2 is used only together with values2; there is no single-value form for it.
        if (client.getJsapResult().userSpecified("field2") && client.getJsapResult().userSpecified("values2")) { // field2 and values2 are linked
            entryList.add(new NameValueEntry(client.getString("field2"), getParameterValueWithJsonHandling("values2")));
        }
        return entryList;
    }
    
    /**
     * Returns a JSONObject when the substituted option parses as a JSON object and the plain
     * string otherwise; callers test with instanceof to choose the conversion, so '{"id":"3"}'
     * yields a JSONObject and 'High' a String.
     */
    protected Object getParameterValueWithJsonHandling(String name) throws RemoteRestException, ClientException {
        String value = client.substitutionReplace(client.getString(name));
        JSONObject json = JsonUtils.getJsonOrNull(value);
        return json == null ? value : json;
    }
    
    /**
     * Deletes the issue and reports it; a missing issue gives 'Issue X does not exist.', thrown
     * unless doContinue, in which case ' Ignore.' is appended and the message returned.
     */
    public String deleteIssue(String issue, boolean doContinue) throws ClientException, RemoteRestException {
        String message = issue + " deleted.";
        try {
            deleteIssue(issue);
        } catch (RemoteResourceNotFoundException exception) {
            message = "Issue " + issue + " does not exist.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            message += " Ignore.";
        }
        return message;
    }
    
    /**
     * Deletes by upper-cased key with deleteSubtasks=true, so an issue that has subtasks is
     * removed together with them instead of being refused by the server.
     */
    public void deleteIssue(String issue) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deleteSubtasks", "true"); // allow ability to delete subtasks always
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.setParameters(parameters);
        helper.makeStandardRequest("issue/" + issue.toUpperCase());
    }
    
    public String assignIssue(String issue, String userId) throws ClientException, RemoteRestException {
        RemoteUser user = null;
        RemoteIssue remoteIssue = getRemoteIssueRest(issue);
        String message = " has been assigned issue ";
        if (StringUtils.isBlank(userId)) {
            userId = null;
            message = "No assignee set for issue ";
        } else if (userId.equalsIgnoreCase("@default") || userId.equals("-1")) {
            userId = "-1";
            message = "Default assignee" + message;
        } else {
            message = userId + message;
        }
        // Only named users are resolved on Cloud; null and the -1 marker are sent unchanged.
        if (this.client.isCloud() && StringUtils.isNotBlank(userId) && !userId.equals("-1")) {
            user = client.getUserHelper().getRemoteUserInternal(userId, false, true);
            userId = user.getUserKey();
        }
        assignIssueInternal(remoteIssue.getKey(), userId);
        return message + remoteIssue.getKey() + '.';
    }
    
    /**
     * Cloud identifies users by accountId and server by name, so the JSON key depends on the
     * deployment; a null assignee is written as JSON null.
     */
    public void assignIssueInternal(String issue, String assignee) throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();
        json.put(client.isCloud() ? "accountId" : "name", assignee);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("/issue/" + issue + "/assignee");
    }
    
    /**
     * Loads the issue with edit metadata, then replaces the field metadata with the transition's
     * own fields, applies standard and custom options, builds an optional comment and posts the
     * transition. trackUpdates is called after setup and before any option is applied.
     */
    public String transitionIssue(String issue, String transition, String comment, String role, String group, String dateFormat) throws ClientException, RemoteRestException {
        RemoteIssue remoteIssue = getRemoteIssueRestForUpdate(issue);
        RemoteTransition remoteTransition = getTransition(remoteIssue.getKey(), transition);
        // The issue's project is replaced with the full project from the project helper before the
        // converter and option handling use it.
        remoteIssue.setProject(getProject(remoteIssue.getProject().getKey()));
        remoteIssue.getFields().setConverter(new DefaultConverter(client, remoteIssue.getProject().getKey(), dateFormat));
        // With transition metadata in place, conversion and continue-mode filtering in
        // updateFieldsFromParameters work against the transition screen's fields, not the edit
        // screen.
        remoteIssue.getFields().setMeta(new FieldsMeta(remoteTransition.getFields(), FieldsMeta.METATYPE.EDIT));
        // The original issue is registered for substitution before options are read, so
        // replacement variables in option values resolve against this issue.
        client.getSubstitutionHelper().setOriginalIssue(remoteIssue);
        remoteIssue.getFields().trackUpdates();
        updateFieldsFromParameters(remoteIssue.getFields(), remoteIssue.getProject());
        updateFieldsFromCustomFieldParameters(remoteIssue.getFields(), remoteIssue.getProject());
        // The comment text is substituted first; the project key, role and group are passed along
        // to the comment helper, which returns the comment for the request.
        RemoteComment remoteComment = client.getCommentHelper().getRemoteComment(remoteIssue.getProject().getKey(), client.substitutionReplace(comment), role, group);
        transitionIssue(remoteIssue, getTransition(remoteIssue.getKey(), transition).getId(), remoteComment);
        String message = "Successfully transitioned issue " + remoteIssue.getKey() + " with transition '" + remoteTransition.getName() + "'.";
        return message;
    }
    
    /**
     * Posts the fields JSON with a transition object whose id is sent as a string, plus any
     * comment as an update entry.
     */
    public void transitionIssue(RemoteIssue remoteIssue, long transitionId, RemoteComment remoteComment) throws ClientException, RemoteRestException {
        JSONObject json = remoteIssue.getFields().getJson();
        JSONObject transitionJson = new JSONObject();
        transitionJson.put("id", Long.toString(transitionId));
        json.put("transition", transitionJson);
        addCommentJson(json, remoteComment);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("issue/" + remoteIssue.getKey() + "/transitions");
    }
    
    /**
     * Matches the transition by name or id, ignoring case, among those the server offers for the
     * issue now. On no match the names are fetched again for the error text; any failure during
     * that fetch only leaves the list of valid names out.
     */
    protected RemoteTransition getTransition(String issue, String transition) throws ClientException, RemoteRestException {
        RemoteTransition remoteTransition = (RemoteTransition)RemoteTransition.findByNameOrIdIgnoreCase(transition, getTransitionListInternal(issue));
        if (remoteTransition == null) {
            List<String> list = new ArrayList<>();
            try {
                for (RemoteTransition entry : getTransitionListInternal(issue)) {
                    list.add(CliUtils.quoteString(entry.getName()));
                }
            } catch (Exception exception) {
                // ignore any error here, as it will be confusing to user
            }
            throw new ClientException("Workflow transtion " + CliUtils.quoteString(transition) + " is not valid for issue " + issue + "." + (list.isEmpty() ? "" : " Valid transitions are " + CliUtils.listToSeparatedString(list) + "."));
        }
        return remoteTransition;
    }

    /**
     * Writes the transitions as CSV rows, each starting with the issue argument as given, and
     * leaves out the header when appending to an existing file.
     */
    public String getTransitionList(String issue, int outputFormat) throws ClientException, RemoteRestException {
        List<RemoteTransition> list = getTransitionListInternal(issue);
        StringBuilder builder = new StringBuilder();

        // header
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Issue\",");
            RemoteTransition.appendCsvHeader(builder, outputFormat);
            builder.append('\n');
        }
        // issue in front of each transition
        for (RemoteTransition entry : list) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, issue);
            entry.appendCsv(builder, outputFormat);
            builder.append('\n');
        }
        String message = list.size() + " transitions in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }
    
    @SuppressWarnings("unchecked")
    protected List<RemoteTransition> getTransitionListInternal(String issue) throws ClientException, RemoteRestException {
        List<RemoteTransition> list = new ArrayList<>();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("expand", "transitions.fields");
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        helper.makeStandardRequest(RemoteTransition.getBaseRequest(issue));
        JSONObject json = helper.getResponseJsonLegacy();
        List<JSONObject> jsonList = JsonUtils.getJsonArray(JsonUtils.getString(json, "transitions"));
        for (JSONObject jsonEntry : jsonList) {
            list.add(new RemoteTransition(jsonEntry));
        }
        // The comparator returns -1, 0 or 1 from the long ids directly, so no subtraction is
        // narrowed to int.
        Collections.sort(list, new Comparator() {
            public int compare(Object object1, Object object2) {
                return ((RemoteTransition)object1).getId() < ((RemoteTransition)object2).getId() ? -1 : (((RemoteTransition)object1).getId() == ((RemoteTransition)object2).getId() ? 0 : 1);
            }
        }
        );
        return list;

    }
    
    /**
     * Applies find/replace, strips characters that are invalid in XML, then splits as CSV with
     * single-quote handling and converts newline markers in each item; an empty string gives an
     * empty array rather than one empty item.
     */
    protected String[] getValuesArrayFromString(String string) throws ClientException {
        String values = CliUtils.removeInvalidXmlChars(client.findReplace(string));
        return values.equals("") ? new String[]{} : CliUtils.convertNewLine(CsvUtilities.csvDataAsListWithSingleQuote(values).toArray(new String[]{}));
    }
    
    /**
     * Updates the single issue matched by jql, or creates one when nothing matches; more than one
     * match throws before anything is changed.
     */
    public String createOrUpdate(String jql, String project, String issueType, String parent, String dateFormat, boolean suppressNotify) throws ClientException, RemoteRestException {
        String key = getUniqueIssueKeyFromJql(jql);
        if (key != null) {
            return updateIssue(key, dateFormat, suppressNotify);
        }
        return createIssue(project, issueType, parent);
    }
    
    /**
     * An empty issue key is looked up from the jql option read from the client.
     */
    public String updateIssue(String issue, String jql, String dateFormat, boolean suppressNotify) throws ClientException, RemoteRestException {
        if (issue.equals("")) {
            issue = getUniqueIssueKeyFromJql(client.getString("jql"));
        }
        return updateIssue(issue, dateFormat, suppressNotify);
    }
    
    protected String getUniqueIssueKeyFromJql(String jql) throws ClientException, RemoteRestException {
        JSONObject jsonIssue = getUniqueIssueFromJql(jql, KEY_ISSUE_FIELD);
        return jsonIssue == null ? null : JsonUtils.getString(jsonIssue, "key");
    }
    
    /**
     * Zero results give null and exactly one result is returned as its JSON.
     */
    protected JSONObject getUniqueIssueFromJql(String jql, String fields) throws ClientException, RemoteRestException {
        // Note: maxResults is set to 2 for error checking, not for efficiency
        List<JSONObject> list = search(jql, fields, 0, 2);
        if (list.size() > 1) {
            throw new ClientException("Invalid request. More than one issue returned by JQL search.");
        }
        return  list.size() == 0 ? null: list.get(0);
    }
    
    /**
     * Loads the issue with edit metadata, sets the converter and the substitution source, starts
     * update tracking, applies standard then custom options, and builds an optional comment from
     * the comment, role and group options before sending.
     */
    public String updateIssue(String issue, String dateFormat, boolean suppressNotify) throws ClientException, RemoteRestException {
        RemoteIssue remoteIssue = getRemoteIssueRestForUpdate(issue);
        remoteIssue.getFields().setConverter(new DefaultConverter(client, remoteIssue.getProject().getKey(), dateFormat));
        client.getSubstitutionHelper().setOriginalIssue(remoteIssue);
        // The full project is loaded here for option handling such as component lookup, while the
        // issue itself keeps the project it was read with.
        RemoteProject remoteProject = getProject(remoteIssue.getProject().getKey());
        remoteIssue.getFields().trackUpdates();
        updateFieldsFromParameters(remoteIssue.getFields(), remoteProject);
        updateFieldsFromCustomFieldParameters(remoteIssue.getFields(), remoteProject);
        RemoteComment remoteComment = client.getCommentHelper().getRemoteComment(remoteIssue.getProject().getKey(), client.getString("comment"), client.getString("role"), client.getString("group"));
        return updateIssue(remoteIssue, remoteComment, suppressNotify, client.overrideScreenSecurity());
    }
    
    protected String updateIssue(RemoteIssue remoteIssue, boolean suppressNotify) throws ClientException, RemoteRestException {
        return updateIssue(remoteIssue, null, suppressNotify, client.overrideScreenSecurity());
    }
    
    /**
     * Sends the PUT only when a field changed or a comment exists; otherwise it returns a 'not
     * changed' message without a request. No field changes plus a comment give 'Issue ABC-1
     * updated. Comment added. There were no field values changed by the parameters specified.'
     */
    protected String updateIssue(RemoteIssue remoteIssue, RemoteComment remoteComment, boolean suppressNotify, boolean overrideScreenSecurity) throws ClientException, RemoteRestException {
        String message = "";
        boolean fieldsUpdated = !remoteIssue.getFields().getUpdatedFields().isEmpty();
        boolean commentAdded = remoteComment != null;
        if (!fieldsUpdated) {
            message = "There were no field values changed by the parameters specified.";
        }
        if (remoteComment != null) {
            message = "Comment added. " + message;
        }
        message = "Issue " + remoteIssue.getKey() + (fieldsUpdated || commentAdded ? " updated. " : " not changed. ") + message;
        if (fieldsUpdated || commentAdded) {
            updateIssueInternal(remoteIssue, remoteComment, suppressNotify, client.overrideScreenSecurity());
        }
        return message;
    }
    
    /**
     * Plain read with the default fields, no edit metadata and no changelog; a missing issue
     * throws.
     */
    public RemoteIssue getRemoteIssueRest(String issue) throws ClientException, RemoteRestException {
        return getIssueRest(issue, false, false, false, false);
    }
    
    /**
     * Read for update: editmeta is expanded so the fields carry edit metadata, and the
     * screen-security override option is passed through.
     */
    public RemoteIssue getRemoteIssueRestForUpdate(String issue) throws ClientException, RemoteRestException {
        return getIssueRest(issue, true, client.overrideScreenSecurity(), false, false);
    }
    
    /**
     * Reads the default fields and builds them against the cached all-fields metadata instead of
     * edit metadata.
     */
    public RemoteIssue getRemoteIssueRestAllMeta(String issue) throws ClientException, RemoteRestException {
        return getIssueRest(issue, client.getCacheHelper().getAllFieldsMeta());
    }
    
    /**
     * Requests only key, project and one field, resolving the field name to its id through the
     * all-fields metadata so the server receives the id.
     */
    RemoteIssue getRemoteIssueRestAllMeta(String issue, String field) throws ClientException, RemoteRestException {
        FieldsMeta fieldsMeta = client.getCacheHelper().getAllFieldsMeta();
        String fields = "key,project," + fieldsMeta.find(field, true, true).getId();
        return getIssueRest(issue, fieldsMeta, fields);
    }
    
    /**
     * The key is always put in front of the caller's comma list.
     */
    RemoteIssue getRemoteIssueRestWithSpecificFields(String issue, String fieldList) throws ClientException, RemoteRestException {
        return getIssueRest(issue, client.getCacheHelper().getAllFieldsMeta(), "key," + fieldList);
    }
    
    /**
     * Reads the issue with the all-fields metadata, sets a converter for the date format and
     * renders formatted output; suppressId is inverted into the flag that includes ids.
     */
    public String getIssue(String issue, String dateFormat, boolean suppressId) throws ClientException, RemoteRestException {
        RemoteIssue remoteIssue = getRemoteIssueRestAllMeta(issue);
        remoteIssue.getFields().setConverter(new DefaultConverter(client, remoteIssue.getProjectKey(), dateFormat));
        FieldsMeta fieldsMeta = client.getCacheHelper().getAllFieldsMeta();
        remoteIssue.getFields().setMeta(fieldsMeta);
        StringBuilder builder = new StringBuilder(3000);
        remoteIssue.appendFormattedOutput(builder, !suppressId);
        String message = "Information for issue " + remoteIssue.getKey();
        return client.standardFinishNew(message, builder);
    }
    
    
    /**
     * A project is resolved only when jql is blank, which checks that it exists before counting;
     * count errors are thrown, and quiet returns only the number.
     */
    public String getIssueCount(String jql, String project) throws ClientException, RemoteRestException {
        RemoteProject remoteProject = StringUtils.isNotBlank(jql) ? null : client.getProjectHelper().getRemoteProject(project); // error check project when no jql
        int count = getIssueCount(jql, remoteProject, true);
        return  count + (client.getJsapResult().userSpecified("quiet") ? "" : " issues.");
    }
    
    /**
     * Pages through search and writes one CSV row per unique issue, or only keys for format 101.
     * Blank jql becomes every issue of the project in key order. Format 5 is handled as 4, and the
     * format decides which column groups (custom, security, comments, links) are included.
     */
    public String getIssueList(String jql, String project, boolean withId) throws ClientException, RemoteRestException {
        long listStartTime = System.currentTimeMillis();
        if (StringUtils.isBlank(jql)) {
            RemoteProject remoteProject = getProject(project);
            jql = "project = '" + remoteProject.getKey() + "' order by key";
        }
        if (client.getVerbose()) {
            client.getOut().println("JQL: " + jql);
        }
        int outputFormat = client.getInteger("outputFormat");
        if (outputFormat == 5) {
            outputFormat = 4;
        }
        boolean doKeyOnly =  outputFormat == 101;
        boolean doAll = outputFormat == 999 || outputFormat == 998;
        boolean doCustom = outputFormat == 2 || outputFormat == 4 || outputFormat == 999;
        boolean doSecurity = outputFormat == 3 || outputFormat == 4 || doAll;
        // Comments are fetched only for the two all-column formats and only when the columns
        // option names 'last comment'; otherwise the default field set leaves comment data out.
        boolean doComments = doAll && client.getString("columns").toLowerCase().contains("last comment");
        boolean doLinks = doAll;
        FieldsMeta fieldsMeta = client.getCacheHelper().getAllFieldsMeta();
        PrintStream verboseOut = client.getDebug() ? client.getOut() : null; // provides a way to get complete dump and is used to suppress when not debugging
        int count = 0; // use to track unique rows
        int userLimit = client.getLimitParameter();
        int chunkLimit = ISSUE_LIST_CHUNK_LIMIT;
        boolean more = true;
        StringBuilder builder = new StringBuilder();
        // A header row is written for every format but key-only and is skipped when appending to
        // an existing file.
        if (!doKeyOnly && !client.isExistingFileWithAppend()) {
            builder.append(RemoteIssue.getCsvHeader(doSecurity, doComments, doLinks, doCustom, fieldsMeta));
            builder.append("\n");
        }
        String lastProjectKey = null;
        Converter lastConverter = null;
        Set<Long> idList = new HashSet<>();  // used to prevent duplicates (should not exist, but allowing for an overlap of a few in order to prevent missing some)
        // Each page starts chunkLimit - 5 past the previous one, so consecutive pages share 5
        // issues: with full pages startAt runs 0, 95, 190. The repeated issues are dropped by the
        // id check below.
        for (int startAt = 0; more; startAt += chunkLimit - ISSUE_LIST_OVERLAP_COUNT) {
            // Near the limit the page shrinks to cover the remaining rows plus the overlap. With
            // limit 250: pages at 0 and 95 give count 195, then 195 + 95 > 250, so chunkLimit =
            // 250 - 195 + 5 = 60, fetching positions 190 to 249, of which 55 are new.
            if (count + chunkLimit - ISSUE_LIST_OVERLAP_COUNT > userLimit) {  // ISSUE_LIST_OVERLAP_COUNT allows for [ISSUE_LIST_OVERLAP_COUNT] overlap issues to be past at iteration end
                chunkLimit = userLimit - count + ISSUE_LIST_OVERLAP_COUNT;
            }
            List<JSONObject> list = search(jql, doKeyOnly ? KEY_ISSUE_FIELD : (doComments ? DEFAULT_ISSUE_FIELDS_WITH_COMMENTS : DEFAULT_ISSUE_FIELDS), startAt, chunkLimit);
            more = list.size() == chunkLimit;  // fewer than chunkLimit is reliable indication no more
            for (JSONObject entry : list) {
                // The limit can be reached in the middle of a page; the rest of that page is
                // discarded and no further page is requested.
                if (count >= userLimit) {
                    more = false;
                    break;
                }
                Long id = JsonUtils.getLong(entry, "id");
                if (!idList.contains(id)) {
                    idList.add(id);
                    count++;
                    RemoteIssue remoteIssue = new RemoteIssue(entry, fieldsMeta, verboseOut);
                    if (doKeyOnly) {
                        builder.append(remoteIssue.getKey());
                    } else {
                        // Results interleaving several projects rebuild the converter at every
                        // project switch.
                        if (!remoteIssue.getProjectKey().equals(lastProjectKey)) {  // prevent lots of instantiations of converter, particularly in heavy format cases... like all
                            lastProjectKey = remoteIssue.getProjectKey();
                            lastConverter = new DefaultConverter(client, remoteIssue.getProjectKey(), client.getString("dateFormat"));
                        }
                        remoteIssue.getFields().setConverter(lastConverter);
                        remoteIssue.appendCsv(builder, doCustom, doSecurity, doComments, doLinks, withId, client.getDateFormatHelper());
                    }
                    builder.append("\n");
                } else {
                    if (client.getDebug()) {
                        client.getOut().println(id + " duplicate ignored");
                    }
                }
            }
            if (count >= userLimit) {
                break;
            }
        }
        if (client.getVerbose()) {
            client.getOut().println("Elapsed time for list: " + (System.currentTimeMillis() - listStartTime));
        }
        String message = count + " issues" + (count >= client.getLimitParameter() ? ". List restricted to " + count + " items" : "");
        return client.standardFinishNew(message, count > 0, builder);
    }

    /**
     * Returns up to limit issues as RemoteIssue objects, paging 50 at a time by startAt until the
     * server's total is passed or the limit is reached, with no overlap or id filtering. Null
     * fields selects the default field set. A limit of 120 requests pages at 0, 50 and 100 and
     * stops after 20 items of the third.
     */
    public List<RemoteIssue> getIssueList(String jql, String fields, int limit) throws ClientException, RemoteRestException {
        List<RemoteIssue> list = new ArrayList<>();
        int maxResults = 50; // can be different from limit
        JSONObject json = new JSONObject();
        json.put("jql", jql);
        json.put("maxResults", maxResults);
        JSONArray fieldArray = new JSONArray();
        fieldArray.addAll(CsvUtilities.csvDataAsListWithSingleQuote(fields == null ? DEFAULT_ISSUE_FIELDS : fields));
        json.put("fields", fieldArray);
        // total starts at the largest int so the loop condition cannot end the loop before the
        // first response supplies the real total.
        int total = Integer.MAX_VALUE;

        for (int startIndex = 0; startIndex < total && list.size() < limit; startIndex += maxResults) {
            json.put("startAt", startIndex);
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(json);
            helper.makeStandardRequest("search");
            JSONObject responseJson = helper.getResponseJsonLegacy();
            total = JsonUtils.getInteger(responseJson, "total");
            if (client.getVerbose() && startIndex == 0 && client.getOut() != null) {
                client.getOut().println("\nJira reports a total of " + total + " issues found for jql: " + jql);
            }
            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(responseJson, "issues"));
            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    RemoteIssue remoteIssue = new RemoteIssue((JSONObject)object);
                    list.add(remoteIssue);
                    if (list.size() >= limit) {
                        break;
                    }
                }
                if (list.size() >= limit) {
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Counts through search with maxResults 0, so the server returns only the total; blank jql
     * counts the given project's issues. With throwException false a REST failure returns -1 to
     * the caller.
     */
    public int getIssueCount(String jql, RemoteProject project, boolean throwException) throws ClientException, RemoteRestException {
        int total = -1;
        boolean logElapsedTime = client.hasOption("logElapsedTime");
        JSONObject json = new JSONObject();
        try {
            json.put("jql", StringUtils.isNotBlank(jql) ? jql : "project='" + project.getKey() + "'");
            json.put("maxResults", 0);
            json.put("startAt", 0);
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(json);
            // Time is measured only around the search request, and only when the logElapsedTime
            // option is present.
            long startTime = logElapsedTime ? System.currentTimeMillis() : 0;
            helper.makeStandardRequest("search");
            if (logElapsedTime) {
                client.getOut().println("Elapsed time for query (ms): " + (System.currentTimeMillis() - startTime));
            }
            total = JsonUtils.getInteger(helper.getResponseJson(), "total");
        } catch (RemoteRestException exception) {
            if (throwException) {
                throw exception;
            }
            // ignore if not throw exception specified... caller will interpret negative return value
        }
        return total;
    }

    /**
     * Runs the client's run-from lines once per issue matched by jql, or by the whole project when
     * jql is blank, after loading that issue's issue, project and parent values into the replace
     * map. Each action line gets find/replace, goes through updateLineWithCommon, gets
     * find/replace again and runs; results are counted as good or bad.
     */
    public String runFromIssueList(String jql, String project) throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        long listStartTime = System.currentTimeMillis();
        if (StringUtils.isBlank(jql)) {
            RemoteProject remoteProject = getProject(project);
            jql = "project = '" + remoteProject.getKey() + "' order by key";
        }
        if (client.getVerbose()) {
            client.getOut().println("JQL: " + jql);
        }
        FieldsMeta fieldsMeta = client.getCacheHelper().getAllFieldsMeta();
        PrintStream verboseOut = client.getDebug() ? client.getOut() : null; // provides a way to get complete dump and is used to suppress when not debugging
        // All matching issues are fetched before any line runs, so actions that change which
        // issues match do not alter this iteration.
        List<JSONObject> list = getIssueListJson(jql, RUN_FROM_ISSUE_FIELDS);
        for (JSONObject entry : list) {
            RemoteIssue remoteIssue = new RemoteIssue(entry,  fieldsMeta, verboseOut);
            // Add special replacements for this remote issue
            client.getReplaceMap().put("issue", remoteIssue.getKey());
            client.getReplaceMap().put("issueId", remoteIssue.getIdString());
            client.getReplaceMap().put("issueUrl", remoteIssue.getViewUrl(client.getServer()));
            client.getReplaceMap().put("project", remoteIssue.getProjectKey());
            client.getReplaceMap().put("projectId", remoteIssue.getProject().getIdString());
            // Issues without a parent get empty strings, so parent values from the previous issue
            // do not carry over into its lines.
            client.getReplaceMap().put("parent", remoteIssue.getParent() == null ? "" : remoteIssue.getParentKey());
            client.getReplaceMap().put("parentId", remoteIssue.getParent() == null ? "" : remoteIssue.getParent().getIdString());
            client.getReplaceMap().put("parentUrl", remoteIssue.getParent() == null ? "" : remoteIssue.getParent().getViewUrl(client.getServer()));
            // Checked before each issue's lines: without continue, processing stops at the next
            // issue after any failure, while the failing issue's remaining lines have already run.
            if (!tracking.noBad() && !continueOnError) {
                break;
            }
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
        if (client.getVerbose()) {
            client.getOut().println("Elapsed time for list: " + (System.currentTimeMillis() - listStartTime));
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }
    
    /**
     * Collects raw issue JSON in pages of 100 without overlap, up to the limit option, skipping
     * repeated ids. With limit 250 and no repeats the requests are at 0, 100 and 200 with sizes
     * 100, 100 and 50, after which count reaches the limit and the loop ends.
     */
    protected List<JSONObject> getIssueListJson(String jql, String fields) throws ClientException, RemoteRestException {
        List<JSONObject> list = new ArrayList<>();
        Set<Long> idList = new HashSet<>();
        int count = 0; // use to track unique rows
        int userLimit = client.getLimitParameter();
        int chunkLimit = ISSUE_LIST_CHUNK_LIMIT;
        boolean more = true;
        int startAt = 0;
        while (more) {
            if (client.getVerbose()) {
                client.getOut().println("startAt: " + startAt + ", more: " + more + ", chunkLimit: " + chunkLimit);
            }
            // Once startAt reaches the limit, for instance after repeated ids kept count below it,
            // chunkLimit drops to zero or less and the list is returned as collected.
            if (startAt + chunkLimit > userLimit) {
                chunkLimit = userLimit - startAt;
                if (chunkLimit <= 0) {
                    return list;
                }
            }
            List<JSONObject> chunkList = search(jql, fields, startAt, chunkLimit);
            if (chunkList.size() == 0) {
                break; // possible when startAt is at or beyond last
            }
            for (JSONObject entry : chunkList) {
                Long id = JsonUtils.getLong(entry, "id");
                if (!idList.contains(id)) {
                    idList.add(id);
                    list.add(entry);
                    count++;
                    if (count >= userLimit) {
                        more = false;
                        break;
                    }
                }
            }
            // A short page or reaching the limit ends the loop; startAt then advances by the size
            // actually requested.
            more = more && chunkList.size() == chunkLimit;
            startAt += chunkLimit;
        }
        return list;
    }

    /**
     * Turns a custom field's JSON value into display text: strings as they are, doubles through
     * toString, objects and arrays recursively. Null and any other type give an empty string, and
     * in verbose mode an unhandled class name is printed.
     */
    protected String getCustomFieldString(Object object) {
        String value = "";
        if (object != null) {
            if (object instanceof String) {
                value = (String)object;
            } else if (object instanceof Double) {
                value = object.toString(); // forces conversion to string, IMPORTANT: also maintains decimals in the original, unlike Number
            } else if (object instanceof JSONObject) {
                value = getCustomFieldString((JSONObject)object);
            } else if (object instanceof JSONArray) {
                value = getCustomFieldString((JSONArray)object);
            } else {
                if (client.getVerbose()) {
                    client.getOut().println("Object class not specifically handled: " + object.getClass().getName());
                }
            }
        }
        return value == null ? "" : value;
    }

    /**
     * A value entry wins, with a child value appended after a comma, so value 'A' with child 'B'
     * gives 'A,B'. Without value, an object whose self URL contains /user gives its key, and
     * anything still missing falls back to name; when nothing is found the result is an empty
     * string.
     */
    protected String getCustomFieldString(JSONObject json) {
        String value = JsonUtils.getStringOrNull(json, "value");
        if (client.getVerbose()) {
            client.getOut().println("json: " + json);
        }
        if (value != null) {
            Object childObject = json.get("child");
            if (childObject != null && childObject instanceof JSONObject) {
                String childValue = JsonUtils.getStringOrNull((JSONObject)childObject, "value");
                if (childValue != null) {
                    value += "," + childValue;
                }
            }
        } else {
            String self = JsonUtils.getStringOrNull(json, "self");
            if (self != null && self.contains("/user")) { // make user fields display userId in ","list
                value = JsonUtils.getStringOrNull(json, "key");
            }

            if (value == null) {
                value = JsonUtils.getStringOrNull(json, "name");
            }
            if (value == null) {
                if (client.getVerbose()) {
                    client.getOut().println("Could not get a string value for custom field: " + json);
                }
            }
        }
        return value == null ? "" : value;
    }
    
    
    
    /**
     * Each element is converted on its own and the results are joined with commas, so nested
     * arrays flatten into one comma list.
     */
    protected String getCustomFieldString(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (Object object : array) {
            list.add(getCustomFieldString(object));
        }
        return CliUtils.listToSeparatedString(list, ",");
    }
    
    /**
     * Chooses the inward or outward description by linkDirection, anything other than 'inward'
     * taking the outward one, and formats for example 'ABC-2: blocks/outward (10001)', leaving out
     * the id part when suppressId is set.
     */
    protected String getLinkText(Map<String, String> entry, boolean suppressId) {
        String link = entry.get("linkDirection").equals("inward") ? entry.get("inwardDescription") : entry.get("outwardDescription");
        return entry.get("toIssue") + ": " + link + "/" + entry.get("linkDirection") + (suppressId ? "" : " (" + entry.get("linkId") + ")");
    }
    
    
    /**
     * Labels are separated by single spaces, and each becomes its own add or remove operation, so
     * 'a b' with add sends {"update":{"labels":[{"add":"a"},{"add":"b"}]}}. Update operations
     * change only the named labels and leave the issue's other labels as they are. The issue is
     * fetched first with only its key, so a missing issue fails before the PUT.
     */
    public String addOrRemoveLabelsForIssue(String issue, String labels, boolean add, boolean suppressNotify) throws ClientException, RemoteRestException {
        RemoteIssue remoteIssue = getIssueSimple(issue);
        String[] labelList = labels.split(" ");
        JSONObject json = new JSONObject();
        JSONObject labelsJson = new JSONObject();
        JSONArray labelsArray = new JSONArray();
        for (String label : labelList) {
            JSONObject specificJson = new JSONObject();
            specificJson.put(add ? "add" : "remove", label);
            labelsArray.add(specificJson);
        }
        labelsJson.put("labels", labelsArray);
        json.put("update", labelsJson);
        updateIssue(remoteIssue, suppressNotify, client.overrideScreenSecurity(), json);
        return "Labels " + (add ? "added" : "removed") + '.';
    }
    
    
    /**
     * Note: This method allows update of the API server with the field values defined in the remote issue
     * It should be used with extreme care. If you need an update method, see updateIssue.
     */
    public JSONObject updateIssueInternal(RemoteIssue remoteIssue, RemoteComment remoteComment, boolean suppressNotify, boolean overrideScreenSecurity) throws ClientException, RemoteRestException {
        // The comment is merged into the same JSON as an update entry, so field values and the
        // comment go to the server in a single PUT.
        JSONObject json = remoteIssue.getFields().getJson();
        addCommentJson(json, remoteComment);
        JSONObject responseJson = updateIssue(remoteIssue, suppressNotify, overrideScreenSecurity, json);
        return responseJson;
    }
    
    /**
     * Generic PUT to the issue resource: notifyUsers=false suppresses change notifications and
     * overrideScreenSecurity=true lets fields outside the screens be set, each added only when
     * requested. The issue's field metadata goes to the request helper for its error handling.
     */
    public JSONObject updateIssue(RemoteIssue issue, boolean suppressNotify, boolean overrideScreenSecurity, JSONObject json) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        if (suppressNotify) {
            parameters.put("notifyUsers", "false");
        }
        if (overrideScreenSecurity) {
            parameters.put("overrideScreenSecurity", "true");
        }
        RequestHelper helper = client.getRequestHelper();
        helper.setFieldsMetaForErrors(issue.getFields().getMeta());
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        helper.setParameters(parameters);
        helper.makeStandardRequest("issue/" + issue.getKey());
        return client.getJsonWithVerboseLogging(helper.getResponseData());
    }
    
    
    /**
     * Wraps the comment's add JSON in update.comment as a one-element array, the shape used by
     * both the issue PUT and the transition POST; a null comment leaves json unchanged.
     */
    protected void addCommentJson(JSONObject json, RemoteComment remoteComment) {
        if (remoteComment != null) {
            JSONObject commentJson = new JSONObject();
            JSONArray commentArray = new JSONArray();
            commentArray.add(remoteComment.getAddJson());
            commentJson.put("comment", commentArray);
            if (commentJson != null) {
                json.put("update", commentJson);
            }
        }
    }
    
    /**
     * Reads the labels array from the issue's fields object and returns the JSONArray itself as
     * the list; it is null when the fields object has no labels entry.
     */
    @SuppressWarnings("unchecked")
    protected List<String> getLabels(JSONObject jsonIssue) throws RemoteRestException, ClientException {
        JSONObject json = JsonUtils.getJson(JsonUtils.getString(jsonIssue, "fields"));
        List<String> labelList =  (JSONArray)json.get("labels");
        return labelList;
    }
    
    // NOTE: may need to set max results per change log...
    @SuppressWarnings("unchecked")
    public String getIssueHistoryList() throws ClientException, RemoteRestException {
        // Resolves the issue, fetches it again with the changelog expanded, and writes one CSV row
        // per changed field item, each repeating the history's id, author and created time; the
        // header is skipped when appending.
        RemoteIssue issue = getRemoteIssueRest(client.getRequiredString("issue"));
        String dateFormat = client.getString("dateFormat");
        JSONObject jsonIssue = getJsonIssue(issue.getKey(), DEFAULT_ISSUE_FIELDS, false, false, true, true);
        JSONArray histories = JsonUtils.getJsonArray(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(jsonIssue, "changelog")), "histories"));
        StringBuilder builder = new StringBuilder();
        int countHistories = 0;
        int countItems = 0;
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Issue\",\"History Id\",\"Author\",\"Created\",\"Field\",\"Type\",\"From\",\"From String\",\"To\",\"To String\"");
            builder.append('\n');
        }
        for (Object historyObject : histories) {
            JSONObject history = (JSONObject)historyObject;
            String id = JsonUtils.getString(history, "id");
            String author = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(history, "author")), "name");
            String jsonDate = JsonUtils.getString(history, "created");
            // An empty created value gives a null date without a parse attempt; otherwise the
            // timestamp is parsed in the REST format and reformatted with the dateFormat option.
            Date createdDate = "".equals(jsonDate) ? null : CliUtils.getDate(jsonDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String created = CliUtils.getDateAsString(createdDate, dateFormat);
            JSONArray items = JsonUtils.getJsonArray(JsonUtils.getString(history, "items"));
            for (Object itemObject : items) {
                JSONObject item = (JSONObject)itemObject;
                CliUtils.appendDoubleQuoteStringWithComma(builder, issue.getKey());
                CliUtils.appendDoubleQuoteStringWithComma(builder, id);
                CliUtils.appendDoubleQuoteStringWithComma(builder, author);
                CliUtils.appendDoubleQuoteStringWithComma(builder, created);
                CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(item, "field"));
                CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(item, "fieldtype"));
                CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(item, "from"));
                CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(item, "fromString"));
                CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(item, "to"));
                // The last column uses the form without a trailing comma, so each row ends cleanly
                // before the newline.
                CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(item, "toString"));
                builder.append('\n');
                countItems++;
            }
            countHistories++;
        }
        String message = countItems + " field changes in " + countHistories + " history entries for issue: " + issue.getKey() + ".";
        return client.standardFinishNew(message, countHistories > 0, builder);
    }
    
    /**
     * Loads every component of the issue's project and keeps the descriptions of those whose ids
     * are on the issue, in the order of the project's component list.
     */
    public List<String> getComponentDescriptionList(RemoteIssue remoteIssue) throws ClientException, RemoteRestException {
        List<String> list = new ArrayList<>();
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(remoteIssue.getProjectKey());
        List<Long> idList = remoteIssue.getComponentIdList();
        // Integer.MAX_VALUE as the limit asks the component helper for the whole list.
        for (RemoteComponent component : client.getComponentHelper().getComponentList(remoteProject,Integer.MAX_VALUE, null)) {
            if (idList.contains(component.getId())) {
                list.add(component.getDescription());
            }
        }
        return list;
    }
    
    public boolean isSubtask(String issue) throws ClientException, RemoteRestException {
        return getRemoteIssueRest(issue).isSubtask(); // can be more efficient, but this is rarely used and RemoteIssue access is clearly best
    }
    
    /**
     * Reformats a REST timestamp into dateFormat; a value that cannot be converted gives an empty
     * string, with the error printed only in verbose mode.
     */
    protected String convertDateField(String string, String dateFormat) {
        try {
            return CliUtils.convertDateString(string, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", dateFormat);
        } catch(ClientException exception) {
            if (client.getVerbose()) {
                client.getOut().println("Ignore error converting date. Details: " + exception.getMessage());
            }
            return "";
        }
    }
    
    /**
     * With throwException true a missing issue raises ClientException instead of returning false.
     */
    protected boolean verifyIssue(String issue) throws ClientException, RemoteRestException {
        return verifyIssue(issue, true); // no replacement
    }
    
    protected boolean verifyIssue(String issue, boolean throwException) throws ClientException, RemoteRestException {
        return getIssueRest(issue, KEY_ISSUE_FIELD, false, false, false, throwException) != null;
    }
    
    ///////////////////////// Helpers that can be overriden for performance (alternate information passed in)
    
    public RemoteIssue getIssueSimple(String issue) throws ClientException, RemoteRestException {
        // Light lookup that requests only the key field and throws when the issue does not exist;
        // it is used to resolve ids and check parents.
        return getIssueRest(issue, KEY_ISSUE_FIELD, false, false, false, true);
    }
    
    /**
     * Replaces a minimal project, as a lightly loaded issue may carry, with the full project from
     * the project helper; a full project is left as it is.
     */
    public void upgradeProject(RemoteIssue remoteIssue) throws ClientException, RemoteRestException {
        if (remoteIssue.getProject().isMinimal()) {
            remoteIssue.setProject(client.getProjectHelper().getRemoteProject(remoteIssue.getProjectKey()));
        }
    }
    
    protected RemoteProject getProject(String project) throws ClientException, RemoteRestException {
        return client.getProjectHelper().getRemoteProject(project);
    }
    
    /**
     * Chooses the field set from includeComments and always throws on a missing issue.
     */
    public RemoteIssue getIssueRest(String issue, boolean includeMeta, boolean overrideScreenSecurity, boolean includeChangeLog, boolean includeComments) throws ClientException, RemoteRestException {
        String fields = includeComments ? DEFAULT_ISSUE_FIELDS_WITH_COMMENTS : DEFAULT_ISSUE_FIELDS;
        return getIssueRest(issue, fields, includeMeta, overrideScreenSecurity, includeChangeLog, true);
    }
    
    /**
     * Upper-cases the key and, when the response lacks a key, retries once without a field
     * restriction before failing. In verbose mode with metadata requested it warns when editmeta
     * lists no editable fields.
     */
    public RemoteIssue getIssueRest(String issue, String fields, boolean includeMeta, boolean overrideScreenSecurity, boolean includeChangeLog, boolean throwException) throws ClientException, RemoteRestException {
        JSONObject json = getJsonIssue(issue.toUpperCase(), fields, includeMeta, overrideScreenSecurity, includeChangeLog, throwException);
        if (JsonUtils.getString(json, "key") == null) {
            if (client.getVerbose()) {
                client.getOut().println("Incorrect json data recieved. Retry. Data returned:\n" + json);
            }
            // Passing null fields drops the fields parameter, so the server returns its default
            // field set for the second attempt.
            json = getJsonIssue(issue.toUpperCase(), null, includeMeta, overrideScreenSecurity, includeChangeLog, throwException);
            if (JsonUtils.getString(json, "key") == null) {
                throw new ClientException("Incorrect data returned from Jira REST API. No issue key was returned. Report to your administrator.");
            }
        }
        RemoteIssue remoteIssue = new RemoteIssue(json);
        if (client.getVerbose() && includeMeta) {
            JSONObject fieldsJson = JsonUtils.getJson(json, "editmeta", "fields");
            if (fieldsJson == null || fieldsJson.isEmpty()) {
                client.getOut().println("Warning. No fields are available for edit by this user for issue " + remoteIssue.getKey() + '.');
            }
        }
        return remoteIssue;
    }
    // For performance reasons, you can pass FieldsMeta... though it should be normally generated with getAllFieldsMeta
    public RemoteIssue getIssueRest(String issue, FieldsMeta fieldsMeta) throws ClientException, RemoteRestException {
        return getIssueRest(issue, fieldsMeta, DEFAULT_ISSUE_FIELDS);

    }

    /**
     * The issue is built against the given metadata; RemoteIssue receives the output stream only
     * in debug mode.
     */
    public RemoteIssue getIssueRest(String issue, FieldsMeta fieldsMeta, String fields) throws ClientException, RemoteRestException {
        JSONObject json = getJsonIssue(issue, fields, false, false, false, true);
        return new RemoteIssue(json, fieldsMeta, client.getDebug() ? client.getOut() : null);
    }
    
    /**
     * Builds the GET query: expand lists editmeta and changelog as requested with a trailing
     * comma, for example 'editmeta,changelog,'; fields is sent only when non-blank and the
     * override flag only when true. A not-found response becomes the ClientException 'Issue KEY
     * does not exist.'
     */
    public JSONObject getJsonIssue(String issue, String fields, boolean includeMeta, boolean overrideScreenSecurity, boolean includeChangeLog, boolean throwException) throws ClientException, RemoteRestException {
        issue = issue.toUpperCase(); // always in rest API and makes errors more tolerant
        StringBuilder expand = new StringBuilder();
        if (includeMeta) {
            expand.append("editmeta,");
        }
        if (includeChangeLog) {
            expand.append("changelog,");
        }
        Map<String, String> parameters = new HashMap<>();
        if (expand.length() > 0) {
            parameters.put("expand", expand.toString());
        }
        if (StringUtils.isNotBlank(fields)) {
            parameters.put("fields", fields);
        }
        if (overrideScreenSecurity) {
            parameters.put("overrideScreenSecurity", "true");
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        try {
            helper.makeStandardRequest("issue/" + issue);
        } catch(RemoteResourceNotFoundException exception) {
            throw new ClientException("Issue " + issue + " does not exist.");
        }
        return helper.getResponseJsonLegacy();
    }
    
    @SuppressWarnings("unchecked")
    public List<JSONObject> search(String jql, String fields, int startAt, int maxResults) throws ClientException, RemoteRestException {
        // POSTs a search with jql, startAt, maxResults and a fields array split from the comma
        // list, and returns the issues array from the response, which holds at most maxResults
        // entries.
        JSONObject json = new JSONObject();
        json.put("jql", jql);
        json.put("startAt", startAt);
        json.put("maxResults", maxResults);
        JSONArray fieldArray = new JSONArray();
        fieldArray.addAll(CsvUtilities.csvDataAsListWithSingleQuote(fields));
        json.put("fields", fieldArray);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("search");
        JSONObject responseJson = helper.getResponseJsonLegacy();
        // Only for the first page in verbose mode, the server's reported total and an equivalent
        // request URL with jql and fields are printed.
        if (client.getVerbose() && client.getOut() != null && startAt == 0) {
            client.getOut().println("\nJira reports a total of " + JsonUtils.getString(responseJson, "total") + " issues found for jql: " + jql);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("jql", jql);
            parameters.put("fields", fields);
            client.getOut().println("request as url: " + helper.getRequestUrl() + CliUtils.generateParameterString(parameters, false));
        }
        return JsonUtils.getJsonArray(JsonUtils.getString(responseJson, "issues"));
    }
}
