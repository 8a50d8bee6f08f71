/*
 * Extends DefaultRemoteHelper for JIRA requests that go through web pages and form posts as well
 * as REST. parseResultData scans a returned HTML page for known error texts and throws a
 * ClientException for the first one found. getValue scrapes single values, such as a link type id
 * or a system info cell, out of the last response. setErrorMessages and addError turn JSON error
 * bodies into readable message lines. Project creation picks a template from a list fetched once
 * and cached in projectTemplateList, then posts form parameters built from that template.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProjectTemplate;

public class PseudoRemoteHelper extends DefaultRemoteHelper
{
    protected final JiraClient client;
    /**
     * Stays null until the first getProjectTemplateList call fills it, and is reused afterwards.
     * This means only the namePattern of that first call has any effect on its contents.
     */
    protected List<RemoteProjectTemplate> projectTemplateList;
    protected String restLogin = null;
    protected String restToken = null;
    protected byte[] responseBytes;
    public int byteSize = 0;
    public boolean needBytes = false;

    public PseudoRemoteHelper(final JiraClient placeHolder) {
        super(placeHolder, "");
        this.client = placeHolder;
    }

    /**
     * getValue compares its key against this value to choose the span-scraping branch.
     */
    public String getErrorKey() {
        return "errMsg";
    }

    /**
     * The checks run in a fixed order and the first match throws, so the more specific messages
     * must come before the general permission and login checks further down. When nothing matches,
     * the method returns normally. requestUrl is inherited and narrows some checks to particular
     * admin pages.
     */
    protected void parseResultData(String result) throws ClientException, RemoteRestException {
        if (client.getVerbose()) {
            client.getOut().println("Parsing result data from XML response.");
        }

        final String[] knownErrors = {">Session Expired<", "Cannot find link matching these parameters.", ">Your session has timed out<", "You do not have permission to link issues in this project."};
        for (final String string: knownErrors) {
            if (result.contains(string)) {
                // Angle brackets are stripped from the reported text, so ">Session Expired<" is
                // reported as "Session Expired".
                throw new ClientException("JIRA reports: " + string.replaceAll("[<>]", ""));
            }
        }

        final String[] knownErrors2 = {" is required.", "nvalid link type.", "permission"};
        for (final String string: knownErrors2) {
            // Captures the text of an error div that contains the fragment. The contains("</div>")
            // test rejects a capture in which the greedy (.*) reached across into an earlier div.
            String errorMsg = CliUtils.matchRegex(result, "<div [^>]*class=\"error(?:Area){0,1}\">(.*" + string + "(?:(?!</div>).)*)</div>");
            if (! "".equals(errorMsg) && ! errorMsg.contains("</div>")) {
                throw new ClientException(errorMsg);
            }
        }

        // A webSudo login form, a guest page returned by the webSudo URL, or a missing form token
        // all mean that an elevated admin session is needed.
        if (result.contains("<form action=\"/secure/admin/WebSudoAuthenticate.jspa\"") ||
                ((requestUrl.contains("WebSudoAuthenticate")) &&
                 result.contains("You cannot view this page as a guest")) ||
                result.contains("JIRA could not complete this action due to a missing form token.")) {
            throw new ClientException("The request could not be completed. It requires a webSudo admin login. " +
                    "Use a different login user, try using different parameters to avoid needing admin access, or have your admin disable webSudo.");
        }
        // A watcher page can report invalid users after some users were already processed, which
        // is why the message warns that the operation may be partial.
        if (requestUrl.contains("ManageWatchers")) {
            if (result.contains("could not be found. This user will not be")) {
                throw new ClientException("One or more users specified were invalid. Operation may only be partially complete.");
            } else if (result.contains("<title>Access Denied")) {
                throw new ClientException("JIRA reports: Access Denied");
            }
        } else if (requestUrl.contains("EditVersionDetails") && result.contains("<h4>Errors</h4>")) {
            throw new ClientException("Unexpected error occurred. Use -v to help determine the cause.");
        }

        // Reaching step "2 of 3" of the wizard means the scheme change needs a migration that this
        // code does not drive.
        if (requestUrl.contains("SelectProjectWorkflowScheme") && result.contains("2 of 3:")) {
            throw new ClientException("Workflow schemes are not compatible. Migration needs to be done via the UI.");
        } else if (requestUrl.contains("SelectIssueTypeScheme") && result.contains("Issue Type Migration")) {
            throw new ClientException("Issue type schemes are not compatible. Migration needs to be done via the UI.");
        }

        if (result.contains("does not have permission to access this page")) {
            throw new ClientException(
                    "User does not have permission to perform the request. Use a different login user or try using different action parameters to avoid.");
        }

        final String regex = "<div class=\"aui-message error\">\\s*<span class=\"aui-icon icon-error\"></span>\\s*<p>([^<]*)<";
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(result);
        // Messages containing " are not logged in" are not thrown here, so that page falls through
        // to the later checks.
        if (matcher.find() && (! matcher.group(1).contains(" are not logged in"))) {
            // Only the &#39; entity is decoded; any other entities stay as they are.
            throw new ClientException(matcher.group(1).replaceAll("&#39;", "'"));
        }

        // This looser error-div pattern is applied only to Clone and Restore pages.
        if (requestUrl.contains("Clone") || requestUrl.contains("Restore")) {
            String regex2 = "<div [^>]* class=\"error\">([^>]*)<";
            pattern = Pattern.compile(regex2, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(result);
            if (matcher.find()) {
                // &quot; becomes a single quote, not a double quote.
                throw new ClientException(matcher.group(1).replaceAll("&#39;", "'").replaceAll("&quot;", "'"));
            }
        }

        final String notPermitted = "It seems that you have tried to perform an operation which you are not permitted to perform.";
        if (result.contains(">Access Denied<") && result.contains(notPermitted)) {
            throw new ClientException(notPermitted);

    // possibly unknown error page being returned
        } else if (result.contains("<form method=\"POST\" action=\"/login.jsp\" name=\"loginform\">") ||
                (requestUrl.contains("ViewSystemInfo") &&
                 result.contains("<form action=\"/login.jsp"))) 
        {
            throw new ClientException("Possible permission issue. Verify user has permission for the action.");
        }
    }

    /**
     * Only three keys are handled: the error key, "linkId" and "systemInfo". Any other key returns
     * "". Every branch reads from getResponseData, so the matching request must already have run.
     */
    public String getValue(final String key, final String searchData) throws ClientException {
        String result = "";
        final String responseData = this.getResponseData();
        if (key.equals(this.getErrorKey())) {
            result = CliUtils.matchRegex(responseData, "<span class=\"" + key + "\">([^<]*)</span>.*");
        } else if (key.equals("linkId")) {
            String data = responseData;
            // Finds the link type name as the text of an element. For example, searching for
            // "Blocks" finds ">Blocks</". The data is then cut at the following DeleteLinkType
            // reference, so that the id is taken from this row's EditLinkType link and not from a
            // later row. A slice such as EditLinkType.jspa?id=10000"> yields "10000".
            int startIndex = data.indexOf(">" + searchData + "</");
            if (client.getVerbose()) {
                client.getOut().println("search: " + searchData + ", startIndex: " + startIndex);
            }
            if (startIndex >= 0) {
                data = data.substring(startIndex);
                int endIndex = data.indexOf("\"DeleteLinkType");
                if (client.getVerbose()) {
                    client.getOut().println("endIndex: " + endIndex);
                }
                if (endIndex >= 0) {
                    String regex = "EditLinkType[^>]*id=(\\d+).*>";
                    data = data.substring(0, endIndex);
                    result = CliUtils.matchRegex(data, regex);
                }
            }
            if (client.getVerbose()) {
                client.getOut().println("Link id: " + result);
            }
        } else if (key.equals("systemInfo")) {
            String regexString = "<td.*>(.*)<";
            int start = responseData.indexOf(searchData);
            int stop = responseData.indexOf("</tr>", start);
            // A match at position 0 counts as not found. If start is -1, indexOf for the row end
            // searches from the beginning, so both positions are tested.
            if (start > 0 && stop > 0) {
                String str = responseData.substring(start, stop);
                result = CliUtils.matchRegex(str, regexString);
            }
        }
        // Guards the case where matchRegex gives null, so callers always receive a string.
        if (result == null) {
            result = "";
        }
        return result;
    }

    @Override
    protected void setErrorMessages(String errors) {
        // Reads "errorMessages" as a list of plain strings and passes "errors" as a string to
        // addError, which splits it per field. Any parse or cast failure is swallowed, and the
        // stack trace is printed only in debug mode.
        try {
            JSONObject json = client.getJsonWithVerboseLogging(errors);
            List<String> errorMessages = (List<String>)json.get("errorMessages");
            if (errorMessages != null) {
                for (String string: errorMessages) {
                    addError(string);
                }
            }
            String errMessage = JsonUtils.getString(json, "errors");
            addError(errMessage);
        } catch (Exception ignore) {
            if (client.getDebug()) {
                ignore.printStackTrace();
            }
      }
    }

    /**
     * Blank input is ignored. The list is created on the first non-blank message. Strings of two
     * characters or fewer, such as "{}", are then skipped. A JSON object expands into one "key:
     * value" line per entry, so {"summary":"required"} becomes "summary: required". Any other text
     * is added as it is.
     */
    @Override
    protected void addError(String errMessage) {
        if (StringUtils.isNotBlank(errMessage)) {
            if (errorMessages == null) {
                errorMessages = new ArrayList<String>();
            }
            if (StringUtils.isNotBlank(errMessage) && (errMessage.length() > 2)) {
                JSONObject json = JsonUtils.getJsonOrNull(errMessage);
                if (json != null) {
                    for (Object key: json.keySet()) {
                        errorMessages.add(improveMessage(key.toString()) + ": " + json.get(key).toString());
                    }
                } else {
                    errorMessages.add(improveMessage(errMessage));
                }
            }
        }
    }

    /**
     * Identity hook that subclasses can override to reword field names and messages.
     */
    protected String improveMessage(String string) {
        return string;
    }

    /**
     * A blank template name falls back to the legacy blank project template key. The project key
     * is upper-cased, and the module keys are taken from the resolved template. Template lookup
     * throws before any request is made if no matching template allows project creation.
     */
    public void createProject(final String key, final String name, final String lead, final String projectTemplate) throws RemoteRestException, ClientException {
        RemoteProjectTemplate template = StringUtils.isNotBlank(projectTemplate) ? getProjectTemplate(projectTemplate) : getProjectTemplate("com.atlassian.jira-legacy-project-templates:jira-blank-item");

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("key", key.toUpperCase());
        parameters.put("name", name);
        parameters.put("lead", lead);
        parameters.put("keyEdited", "true");
        parameters.put("projectTemplateModuleKey", template.getProjectTemplateModuleCompleteKey());
        parameters.put("projectTemplateWebItemKey", template.getItemModuleCompleteKey());

        if (client.getVerbose()) {
            client.getOut().println("Project create parameters: " + parameters);
        }

        String urlString = "/rest/project-templates/1.0/templates";
        // Posts form-encoded parameters rather than JSON. The response is not parsed here.
        restRequest(RequestType.POST, RequestContentType.FORM_URL_ENCODED, urlString, "", CliUtils.generateParameterString(parameters, true), null);
        if (client.getVerbose()) {
            client.getOut().println("Project created using project template: " + template.getName());
        }
        if (client.getDebug()) {
            client.getOut().println("create project response code: " + this.getResponseCode());
        }
    }

    protected List<RemoteProjectTemplate> getProjectTemplateList() throws ClientException, RemoteRestException {
        return getProjectTemplateList(null);
    }

    /**
     * Fetches the list only when the cache is empty. Later calls return the cached list whatever
     * pattern they pass.
     */
    protected List<RemoteProjectTemplate> getProjectTemplateList(Pattern namePattern) throws ClientException, RemoteRestException {
        if (projectTemplateList == null) {
            projectTemplateList = new ArrayList<RemoteProjectTemplate>();
            String urlString = "/rest/project-templates/1.0/templates";
            restRequest(RequestType.GET, RequestContentType.FORM_URL_ENCODED, urlString, "", "", null);
            JSONObject json = getResponseJson();
            String name = "projectTemplates";
            // Handles two response shapes: a flat "projectTemplates" array, or
            // "projectTemplatesGroupedByType", where each group object carries its own
            // "projectTemplates" array.
            if (json.containsKey(name)) {
                addTemplates(projectTemplateList, JsonUtils.getJsonArray(JsonUtils.getString(json, name)), namePattern);
            } else {
                JSONArray array = JsonUtils.getJsonArray(JsonUtils.getString(json, "projectTemplatesGroupedByType"));
                for (Object object: array) {
                    if (object instanceof JSONObject) {
                        addTemplates(projectTemplateList, JsonUtils.getJsonArray(JsonUtils.getString((JSONObject)object, name)), namePattern);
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
     * Keeps a template when namePattern is null or fully matches its name or key. Each array
     * element is cast to JSONObject, so a non-object element raises ClassCastException.
     */
    protected void addTemplates(List<RemoteProjectTemplate> templates, JSONArray array, Pattern namePattern) {
        if (array != null) {
            for (Object object: array) {
                JSONObject json = (JSONObject)object;
                RemoteProjectTemplate template;
                template = new RemoteProjectTemplate(json);
                if (namePattern == null || namePattern.matcher(template.getName()).matches() || namePattern.matcher(template.getKey()).matches()) {
                    projectTemplateList.add(template);
                }
            }
        }
    }

    public RemoteProjectTemplate getProjectTemplate(String template) throws ClientException, RemoteRestException {
        return getProjectTemplate(template, null, null, null);
    }

    /**
     * Tries up to four names in order, and the first one found wins. If none is found, the
     * exception lists only the templates that allow project creation. A template that is found but
     * does not allow creation is also rejected.
     */
    public RemoteProjectTemplate getProjectTemplate(String template, String alternateTemplate, String alternate2Template, String alternate3Template) throws ClientException, RemoteRestException {
        RemoteProjectTemplate projectTemplate;
        projectTemplate = RemoteProjectTemplate.findTemplate(template, getProjectTemplateList());
        if (projectTemplate == null) {
            projectTemplate = RemoteProjectTemplate.findTemplate(alternateTemplate, getProjectTemplateList());
        }
        if (projectTemplate == null) {
            projectTemplate = RemoteProjectTemplate.findTemplate(alternate2Template, getProjectTemplateList());
        }
        if (projectTemplate == null) {
            projectTemplate = RemoteProjectTemplate.findTemplate(alternate3Template, getProjectTemplateList());
        }
        if (projectTemplate == null) {
            throw new ClientException("Project template not found: " + template + ". Valid project templates are: " +
                    CliUtils.listToSeparatedString(getValidProjectCreateTemplateNames(getProjectTemplateList())) + ".");
        } else if (! projectTemplate.getAllowCreateProject().equals(Boolean.TRUE)) {
            throw new ClientException("Create project not available for project template: " + template + ".");
        }
        return projectTemplate;
    }

    protected List<String> getValidProjectCreateTemplateNames(List<RemoteProjectTemplate> list) {
        List<String> templateList = new ArrayList<String>();

        for (RemoteProjectTemplate remoteProjectTemplate: list) {
            if (remoteProjectTemplate.getAllowCreateProject().equals(Boolean.TRUE)) {
                templateList.add(remoteProjectTemplate.getName());
            }
        }
        return templateList;
    }

    /**
     * The "Delete" parameter reproduces the submit button of the admin delete form, alongside the
     * field id.
     */
    public void removeCustomField(long id) throws ClientException, RemoteRestException {
        String urlString = "/secure/admin/DeleteCustomField.jspa";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", Long.toString(id));
        parameters.put("Delete", "Delete");
        restRequest(RequestType.POST, RequestContentType.URL_ENCODED, urlString, parameters, null);
    }
}
