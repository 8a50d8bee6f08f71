/*
 * Sends requests to the server's web pages and REST endpoints with a credential token built from
 * the command-line user and password, then turns error text found in HTML responses into
 * RemoteRestException. After each request, parseResultData scans the response and the request URL
 * for known error pages, and getValue pulls single values such as a link id or a system info field
 * out of the latest response. Project creation first loads the project template list once and
 * caches it in a field, resolves the requested template from that list, and then posts a form to
 * the template endpoint.
 */
package org.ellaria.jira.cli;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.jira.cli.objects.RemoteProjectTemplate;
import org.xml.sax.SAXException;

/**
 * Supplies the base REST client's hooks: empty service extension, service and action qualifier
 * strings, no login token key, and "errMsg" as the error key.
 */
public class JiraPseudoClient extends AbstractRestClient {
	/**
	 * Null until the first call to getProjectTemplateList fills it; the shown code never resets
	 * it, so later calls reuse the first fetch.
	 */
	protected List<RemoteProjectTemplate> projectTemplateList;

	public JiraPseudoClient(JSAP jsap, JSAPResult jsapResult) {
		this.jsap = jsap;
		this.jsapResult = jsapResult;
		setVerbose(jsapResult.getBoolean("verbose"));
		setDebug(jsapResult.getBoolean("debug"));
		// Runs after the options are stored so the token carries the user and password given on
		// the command line.
		setToken();
	}

	public void setToken() {
		// Each value goes through CliUtils.encode before being joined into the
		// os_username=...&os_password=... form.
		token = "os_username=" + CliUtils.encode(getString("user")) + "&os_password=" + CliUtils.encode(getString("password"));
	}
	
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	protected String getDefaultServiceExtension() {
		return "";
	}

	@Override
	protected String getLoginTokenKey() {
		return null;
	}

	@Override
	protected String getErrorKey() {
		// getValue matches this key as the class of a span element to read the error message.
		return "errMsg";
	}

	@Override
	protected String getService() {
		return "";
	}

	@Override
	protected String getActionQualifier() {
		return "";
	}

	@Override
	/** {@inheritDoc} */
	protected void parseResultData(String response) throws ParserConfigurationException, IOException, SAXException, RemoteRestException {
		if (verbose) {
			getOut().println("Parsing result data from XML response.");
		}

		//
		// Page errors
		//
		// Convert page errors to exceptions
		String[] knownErrors = { ">Session Expired<",
				"Cannot find link matching these parameters.",
		        ">Your session has timed out<",
				"You do not have permission to link issues in this project."};
		// Exact phrases are checked first; angle brackets are stripped for the message, so
		// ">Session Expired<" becomes "JIRA reports: Session Expired".
		for (String string : knownErrors) {
			if (response.contains(string)) {
				throw new RemoteRestException("JIRA reports: " + string.replaceAll("[<>]", ""));
			}
		}

		// Find known errors anywhere in response, inside an error div block
		String[] knownErrorFragments = { " is required.",
				"nvalid link type.",
		        "permission"};
		// Matches a div with class "error" or "errorArea" whose text holds the fragment; without
		// DOTALL the div and fragment must sit on one line, and the tempered (?!</div>) part stops
		// the capture at the first closing div.
		for (String string : knownErrorFragments) {
			String result = CliUtils.matchRegex(response, 
					"<div [^>]*class=\"error(?:Area){0,1}\">(.*"+string+"(?:(?!</div>).)*)</div>");
			// An empty result means no match; a capture still holding "</div>" means the greedy
			// part before the fragment ran across another div, so it is ignored.
			if (!"".equals(result) && !result.contains("</div>")) {
				throw new RemoteRestException(result);
			}
		}

		//
		// WebSudo errors
		//
		// If the request was redirected, requestUrl will contain WebSudoAuthenticate
		if (!response.contains("<form action=\"/secure/admin/WebSudoAuthenticate.jspa\"")
				&& (!requestUrl.contains("WebSudoAuthenticate") || !response.contains("You cannot view this page as a guest"))
				&& !response.contains("JIRA could not complete this action due to a missing form token.")){
			//
			// Request specific errors
			//
			if (requestUrl.contains("ManageWatchers")) {
				// Watcher requests can fail for only some users, so the message warns the
				// operation may be partial.
				if (response.contains("could not be found. This user will not be")) {
					throw new RemoteRestException("One or more users specified were invalid. Operation may only be partially complete.");
				}
				else if (response.contains("<title>Access Denied")) {
					throw new RemoteRestException("JIRA reports: Access Denied");
				}
			}
			else if (requestUrl.contains("EditVersionDetails") && response.contains("<h4>Errors</h4>")) {
				throw new RemoteRestException("Unexpected error occurred. Use -v to help determine the cause.");
			}
			
			//
			// Scheme migration and permission errors
			//
			if (requestUrl.contains("SelectProjectWorkflowScheme") && response.contains("2 of 3:")) {
				// "2 of 3:" in the response marks a multi-step migration page, which this client
				// cannot drive.
				throw new RemoteRestException("Workflow schemes are not compatible. Migration needs to be done via the UI.");
			}
			else if (requestUrl.contains("SelectIssueTypeScheme") && response.contains("Issue Type Migration")) {
				throw new RemoteRestException("Issue type schemes are not compatible. Migration needs to be done via the UI.");
			}
			else if (response.contains("does not have permission to access this page")) {
				throw new RemoteRestException("User does not have permission to perform the request. Use a different login user or try using different action parameters to avoid.");
			}

			// Error displayed as notice
			// Must not be guest error
			// <div class="aui-message error">
			//   <span class="aui-icon icon-error"></span>
			//   <p>These users are already assigned this role: ...</p>
			String regex = "<div class=\"aui-message error\">\\s*" +
					"<span class=\"aui-icon icon-error\"></span>\\s*" +
					"<p>([^<]*)<";
			// DOTALL lets the \s* runs between tags cover line breaks; the capture is the
			// paragraph text up to its first '<'.
			Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);
			if (matcher.find()) {
				// Not-logged-in notices are skipped here so the later login-page check can report
				// them as a permission issue.
				if (!matcher.group(1).contains(" are not logged in")) {
					// Only &#39; is decoded, so "&#39;foo&#39;" becomes "'foo'" and other entities
					// stay as they are.
					throw new RemoteRestException(matcher.group(1).replaceAll("&#39;", "'"));
				}
			}
			// Error displayed at top of form
			// <div class="error">The name &#39;foo&#39; is already in use &#35;10600</div>
			if (requestUrl.contains("Clone") || requestUrl.contains("Restore")) {
				// The capture runs to the last '<' before a '>', so for the example above it
				// yields "The name &#39;foo&#39; is already in use &#35;10600", and after decoding
				// only the &#35; remains encoded.
				matcher = Pattern.compile("<div [^>]*class=\"error\">([^>]*)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);
				if (matcher.find()) {
					throw new RemoteRestException(matcher.group(1).replaceAll("&#39;", "'").replaceAll("&quot;", "'"));
				}
			}
			// Access denied page
			String notPermitted = "It seems that you have tried to perform an operation which you are not permitted to perform.";
			// Both the heading and the sentence must be present, so a page merely mentioning
			// Access Denied does not trigger this.
			if (response.contains(">Access Denied<") && response.contains(notPermitted)) {
				throw new RemoteRestException(notPermitted);
			}

			// Being sent to the login page usually means a permission problem
			if (response.contains("<form method=\"POST\" action=\"/login.jsp\" name=\"loginform\">") ||
			    (requestUrl.contains("ViewSystemInfo") && response.contains("<form action=\"/login.jsp"))) {
				// For ViewSystemInfo any login.jsp form counts; for other requests only the full
				// login form tag does.
				throw new RemoteRestException("Possible permission issue. Verify user has permission for the action.");
			}
		}
		else {
			// Reached when the response holds the WebSudo form, when a redirect to
			// WebSudoAuthenticate shows the guest message, or when the missing form token text
			// appears.
			throw new RemoteRestException("The request could not be completed. It requires a webSudo admin login. Use a different login user, try using different parameters to avoid needing admin access, or have your admin disable webSudo.");				
		}
	}

	/**
	 * Passes null search data, which fits the error key, the one key that ignores it.
	 */
	public String getValue(String key) throws ClientException {
		return getValue(key, null);
	}

	/**
	 * Provides access to objects/values from responses/request data.
	 * @param key prescribed keys for values to be retrieved
	 * @param searchData optional search data used in looking for the desired value
	 * @return value matching key/data pairing
	 * @throws ClientException if search cannot be conducted on available data
	 */
	public String getValue(String key, String searchData) throws ClientException {
		// Keys other than the three handled below return an empty string.
		String result = "";
		String responseData = getResponseData();

		if (key.equals(getErrorKey())) {
			result = CliUtils.matchRegex(responseData, "<span class=\""+key+"\">([^<]*)</span>.*");
		}
		else if (key.equals("linkId")) {
			String data = responseData;
			// Looks for an element whose whole text equals the search data, such as a link type
			// name.
			int startIndex = data.indexOf(">"+searchData+"</");
			if (verbose) {
				getOut().println("search: "+searchData+", startIndex: "+startIndex); 
			}
			if (startIndex >= 0) {
				data = data.substring(startIndex);
				int endIndex = data.indexOf("\"DeleteLinkType");
				if (verbose) {
					getOut().println("endIndex: "+endIndex); 
				}
				if (endIndex >= 0) {
					// Find link id within response data between the search text and the delete link
					// <a rel="nofollow" title=".." href="EditLinkType!default.jspa?id=10316&amp;atl_token=..." class="module-item">
					String regex = "EditLinkType[^>]*id=(\\d+).*>";
					// Cutting the data at the first "DeleteLinkType" after the name keeps the id
					// search inside that name's row; with
					// href="EditLinkType!default.jspa?id=10316&amp;..." the result is "10316".
					data = data.substring(0, endIndex);
					result = CliUtils.matchRegex(data, regex);
				}
			}
			if (verbose) {
				getOut().println("Link id: "+result);
			}
		}
		else if (key.equals("systemInfo")) {
			// Value is taken from the table row containing the search data:
			//   <tr><td bgcolor="#white">Instance name</td><td id="instanceName">Home</td></tr>\n
			String regexString = "<td.*>(.*)<";
			// The slice runs from the search text to the end of its row, so the label cell itself
			// is left out.
			int start = responseData.indexOf(searchData);
			int stop = responseData.indexOf("</tr>", start);
			if (start > 0 && stop > 0) {
				// For the example row, the slice is `Instance name</td><td
				// id="instanceName">Home</td>`; the greedy pattern backtracks to the '>' before
				// "Home" and captures "Home".
				result = CliUtils.matchRegex(responseData.substring(start,stop), regexString);
			}
		}
		// Normalizes a null regex result so callers always get a string.
		if (result == null) {
			result = "";
		}
		return result;
	}

	/**
	 * Parses the id for the latest issue created from the latest response data,
	 * based on the specified project key.
	 * @param project project key for which the result data is to be searched
	 * @return key for the latest matching issue
	 */
	@Deprecated
	public String getIssueKeyFromResultData(String project) {
		// Note that result data is a response, not just a json blob
		String regex = project + "-([0-9]+)\"" ;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(resultData); // resultData may not be json
		int number = 0;
		int newNumber = 0;
		// Keeps the highest number rather than the last one seen: with "ABC-9\"" and "ABC-12\"" in
		// the data the result is "ABC-12"; with no match it is "".
		while (matcher.find()) {
			String str = matcher.group(1);
			newNumber = Integer.parseInt(str);
			if (newNumber > number) {
				number = newNumber;
			}
		}
		return number > 0 ? project + '-' + number : "";
	}

	public void createProject(String project, String name, String lead, String template) throws RemoteRestException, ClientException {
		// A blank template name falls back to the legacy blank-item template key.
		RemoteProjectTemplate remoteTemplate = StringUtils.isNotBlank(template) ? 
				getProjectTemplate(template) : 
				getProjectTemplate("com.atlassian.jira-legacy-project-templates:jira-blank-item");
		Map<String, String> parameters = new HashMap<String, String>();
		// The project key is sent upper-cased whatever case the caller used.
		parameters.put("key", project.toUpperCase());
		parameters.put("name", name);
		parameters.put("lead", lead);
		parameters.put("keyEdited", "true");
	    parameters.put("projectTemplateModuleKey", remoteTemplate.getProjectTemplateModuleCompleteKey());
	    parameters.put("projectTemplateWebItemKey", remoteTemplate.getItemModuleCompleteKey());

		if (getVerbose()) {
			getOut().println("Project create parameters: "+parameters);
		}
		String request = "/rest/project-templates/1.0/templates";
		// The same templates endpoint used to list templates receives the creation form as a POST.
		restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.FORM_URL_ENCODED, request, "", CliUtils.generateParameterString(parameters, true), null);
		if (getVerbose()) {
			getOut().println("Project created using project template: "+remoteTemplate.getName());
		}
		if (getDebug()) {
			getOut().println("create project response code: "+getResponseCode());
		}
	}

	protected List<RemoteProjectTemplate> getProjectTemplateList() throws ClientException, RemoteRestException {
		// Only the first call fetches; an empty list is cached too and is not fetched again.
		if (projectTemplateList == null) {
			projectTemplateList = new ArrayList<RemoteProjectTemplate>();
			String request = "/rest/project-templates/1.0/templates";
			restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.FORM_URL_ENCODED, request, "", "", null);
			JSONObject json = this.getResponseJson();
			String key = "projectTemplates";
			// Handles two response shapes: a flat projectTemplates array, or groups by type, each
			// holding its own projectTemplates array.
			if (json.containsKey(key)) {
				addTemplates(projectTemplateList, CliUtils.getJsonArray(CliUtils.getString(json, key)));
			}
			else {
				JSONArray types = CliUtils.getJsonArray(CliUtils.getString(json, "projectTemplatesGroupedByType"));
				for (Object object : types) {
					// Entries in the grouped array that are not JSON objects are skipped.
					if (object instanceof JSONObject) {
						addTemplates(projectTemplateList, CliUtils.getJsonArray(CliUtils.getString((JSONObject)object, key)));
					}
				}
			}
			if (getVerbose()) {
				getOut().println("Project template list: "+projectTemplateList);
			}
		}
		return projectTemplateList;
	}

	protected void addTemplates(List<RemoteProjectTemplate> list, JSONArray templates) {
		if (templates != null) {
			for (Object object : templates) {
				// Each element is cast to JSONObject, so any other element type throws
				// ClassCastException.
				JSONObject json = (JSONObject)object;
				RemoteProjectTemplate template = new RemoteProjectTemplate(json);
				// Each parsed template is appended to the cached projectTemplateList field.
				projectTemplateList.add(template);
			}
		}
	}

	public RemoteProjectTemplate getProjectTemplate(String template) throws ClientException, RemoteRestException {
		return getProjectTemplate(template, null, null);
	}

	public RemoteProjectTemplate getProjectTemplate(String template, String alternateTemplate, String alternate2Template) throws ClientException, RemoteRestException {
		// Up to three names are tried in order; the first template found wins.
		RemoteProjectTemplate remoteTemplate = RemoteProjectTemplate.findTemplate(template, getProjectTemplateList());
		if (remoteTemplate == null) {
			remoteTemplate = RemoteProjectTemplate.findTemplate(alternateTemplate, getProjectTemplateList());
		}
		if (remoteTemplate == null) {
			remoteTemplate = RemoteProjectTemplate.findTemplate(alternate2Template, getProjectTemplateList());
		}
		if (remoteTemplate == null) {
			// The message lists only templates that allow project creation, the ones usable here.
			throw new RemoteRestException("Project template not found: "+template+". Valid project templates are: "+CliUtils.listToSeparatedString(getValidProjectCreateTemplateNames(getProjectTemplateList()))+".");
		}
		else if (!remoteTemplate.getAllowCreateProject().equals(Boolean.TRUE)) {
			// A template that is found but does not allow project creation is rejected as well.
			throw new RemoteRestException("Create project not available for project template: "+template+".");
		}
		return remoteTemplate;
	}

	protected List<String> getValidProjectCreateTemplateNames(List<RemoteProjectTemplate> projectTemplateList) {
		List<String> names = new ArrayList<String>();
		for (RemoteProjectTemplate remoteTemplate : projectTemplateList) {
			if (remoteTemplate.getAllowCreateProject().equals(Boolean.TRUE)) {
				names.add(remoteTemplate.getName());
			}
		}
		return names;
	}

	public void removeCustomField(long id) throws ClientException, RemoteRestException {
		String request = "/secure/admin/DeleteCustomField.jspa";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", Long.toString(id));
		parameters.put("Delete", "Delete");
		// Uses the overload that takes the parameter map directly, with the id and Delete values
		// as URL-encoded content.
		this.restRequest(RequestType.POST, RequestContentType.URL_ENCODED, request, parameters, null);
	}
}
