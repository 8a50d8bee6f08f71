/*
 * Handles page-style responses instead of JSON resources: requestExitPoint scans a finished
 * response's text for known error markers and throws a ClientException for the first one found,
 * getValue scrapes single values out of the page, and setErrorMessages with addError turn a JSON
 * error body into readable messages. The constructor selects HTML content type, while the page
 * checks in requestExitPoint run only when the content type is XML. improveMessage is an identity
 * hook applied to each stored error message.
 */
package org.ellaria.jira.cli.helpers;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProjectTemplate;

public class PseudoRequestHelper extends DefaultRequestHelper {

    /**
     * Typed as JiraClient; used here for verbose output, the output stream, JSON parsing and the
     * debug flag.
     */
    protected final JiraClient client;

    protected List<RemoteProjectTemplate> projectTemplateList;
    protected String restLogin = null;
    protected String restToken = null;
    protected byte[] responseBytes;
    public int byteSize = 0;
    public boolean needBytes = false;

    public PseudoRequestHelper(JiraClient client) {
        super(client, "");
        this.client = client;
        setContentType(RequestContentType.HTML);
    }

    /**
     * Key that getValue treats as a request for the text of a span whose class is errMsg.
     */
    public String getErrorKey() {
        return "errMsg";
    }

    /**
     * Checks run in a fixed order and the first match throws, so a page carrying several markers
     * reports only the earliest check's message. For any content type other than XML the method
     * returns without inspecting the response.
     */
    protected void requestExitPoint(HttpURLConnection conn)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        if (contentType == RequestContentType.XML) {
            //only XML is supported
            String origResult = this.getResponseData();
            if (client.getVerbose()) {
                client.getOut().println("Parsing result data from XML response.");
            }
            // These are just error messages - don't need to parse structure to get them
            String unacceptableResponses[] = {
                    ">Session Expired<",
                    "Cannot find link matching these parameters.",
                    ">Your session has timed out<",
                    "You do not have permission to link issues in this project."
            };
            for (String unacceptableResponse : unacceptableResponses) {
                if (origResult.contains(unacceptableResponse))
                    throw new CliClient.ClientException("JIRA reports: "
                            +unacceptableResponse.replaceAll("[<>]", ""));
            }
            // These are error messages that appear without needing to be admin
            unacceptableResponses = new String[] {
                    " is required.",
                    "nvalid link type.",
                    "permission",
            };
            // Each fragment is wrapped in a pattern capturing the text of an error or errorArea
            // div that contains it. An empty result counts as no match, and a capture still
            // holding </div> spans more than one div, so it is passed over rather than reported.
            for (String unacceptableResponse : unacceptableResponses) {
                String errMsg = CliUtils.matchRegex(origResult,
                        "<div [^>]*class=\"error(?:Area){0,1}\">(.*" + unacceptableResponse + "(?:(?!</div>).)*)</div>");
                if (!"".equals(errMsg)
                        && !errMsg.contains("</div>")) {
                    throw new CliClient.ClientException(errMsg);
                }
            }
            // Special handling for webSudo - has structure that makes it difficult to parse
            if (origResult.contains("<form action=\"/secure/admin/WebSudoAuthenticate.jspa\"")
                    || (requestUrl.contains("WebSudoAuthenticate")
                    && origResult.contains("You cannot view this page as a guest"))
                    || origResult.contains("JIRA could not complete this action due to a missing form token.")) {
                throw new CliClient.ClientException("The request could not be completed. It requires a webSudo admin login. Use a different login user, try using different parameters to avoid needing admin access, or have your admin disable webSudo.");
            }
            // URL-specific checks: each phrase is tested only when the request URL names the
            // matching page.
            if (requestUrl.contains("ManageWatchers")) {
                if (origResult.contains("could not be found. This user will not be")) {
                    throw new CliClient.ClientException("One or more users specified were invalid. Operation may only be partially complete.");
                } else if (origResult.contains("<title>Access Denied")) {
                    throw new CliClient.ClientException("JIRA reports: Access Denied");
                }
            } else if (requestUrl.contains("EditVersionDetails")) {
                if (origResult.contains("<h4>Errors</h4>")) {
                    throw new CliClient.ClientException("Unexpected error occurred. Use -v to help determine the cause.");
                }
            }
            // A workflow page at step 2 of 3, or an issue type migration screen, means the server
            // wants an interactive migration; the request stops with a message pointing to the UI.
            if (requestUrl.contains("SelectProjectWorkflowScheme")
                    && origResult.contains("2 of 3:"))
                throw new CliClient.ClientException("Workflow schemes are not compatible. Migration needs to be done via the UI.");
            if (requestUrl.contains("SelectIssueTypeScheme")
                    && origResult.contains("Issue Type Migration"))
                throw new CliClient.ClientException("Issue type schemes are not compatible. Migration needs to be done via the UI.");
            if (origResult.contains("does not have permission to access this page"))
                throw new CliClient.ClientException("User does not have permission to perform the request. Use a different login user or try using different action parameters to avoid.");
            //<div class="aui-message error">
            //                        <span class="aui-icon icon-error"></span>
            //                                <p>You cannot edit the filter, &#39;exp&#39; because you are not the owner or a member of a group associated with the filter.</p>
            //</div>
            String errorMessagePattern = "<div class=\"aui-message error\">\\s*<span class=\"aui-icon icon-error\"></span>\\s*<p>([^<]*)<";
            Matcher errorMessageMatcher;
            // The first aui error paragraph is reported with &#39; turned back into an apostrophe;
            // one saying the user is not logged in is skipped here, leaving login pages to the
            // last check.
            if (( errorMessageMatcher = Pattern.compile(
                    errorMessagePattern,
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(origResult)).find() &&
                    !errorMessageMatcher.group(1).contains(" are not logged in"))
                throw new CliClient.ClientException(errorMessageMatcher.group(1).replaceAll("&#39;","'"));
            if (requestUrl.contains("Clone")
                    || requestUrl.contains("Restore")) {
                // Clone and Restore pages get a looser pattern matching any error div; both &#39;
                // and &quot; become single quotes in the reported text.
                errorMessagePattern = "<div [^>]* class=\"error\">([^>]*)<";
                if (( errorMessageMatcher = Pattern.compile(
                        errorMessagePattern,
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(origResult)).find())
                    throw new CliClient.ClientException(
                            // These are my best shot at plucking the error out of an ambiguous result
                            errorMessageMatcher.group(1).replaceAll("&#39;","'")
                                    .replaceAll("&quot;","'")
                    );
            }
            // If we get this message there has certainly been an error.
            String unusualJIRAError = "It seems that you have tried to perform an operation which you are not permitted to perform.";
            // Both the Access Denied heading and the full sentence must be present before the
            // sentence is reported.
            if (origResult.contains(">Access Denied<") &&
                    origResult.contains(unusualJIRAError))
                throw new CliClient.ClientException(unusualJIRAError);
            // A login form anywhere in the response, or any login.jsp form on a ViewSystemInfo
            // page, is reported as a possible permission problem.
            if (origResult.contains("<form method=\"POST\" action=\"/login.jsp\" name=\"loginform\">") || (
                    requestUrl.contains("ViewSystemInfo")
                            && origResult.contains("<form action=\"/login.jsp")))
                throw new CliClient.ClientException("Possible permission issue. Verify user has permission for the action.");
        }
    }

    /**
     * Scrapes one value from the last response text according to key; the keys handled are errMsg,
     * linkId and systemInfo, and any other key, or no match, returns an empty string. searchData
     * is not used for errMsg.
     */
    public String getValue(String key, String searchData) throws CliClient.ClientException {
        String str = "";
        String origResult = this.getResponseData();
        if (key.equals(this.getErrorKey())) {
            String regex = "<span class=\""+key+"\">([^<]*)</span>.*";
            str = CliUtils.matchRegex(origResult, regex);
        } else if (key.equals("linkId")) {
            String matchLinkId = origResult;
            // The page is cut from the link type name to the next DeleteLinkType marker, so the
            // EditLinkType id taken belongs to that name's row. For search Blocks, the text
            // between >Blocks</ and the following "DeleteLinkType is searched for the digits after
            // id=.
            int startIndex = matchLinkId.indexOf(">"+searchData+"</");
            if (client.getVerbose())
                client.getOut().println("search: "+searchData+", startIndex: "+startIndex);
            if (startIndex >= 0) {
                matchLinkId = matchLinkId.substring(startIndex);
                int endIndex = matchLinkId.indexOf("\"DeleteLinkType");
                if (client.getVerbose())
                    client.getOut().println("endIndex: "+endIndex);
                if (endIndex >= 0) {
                    String regex = "EditLinkType[^>]*id=(\\d+).*>";
                    matchLinkId = matchLinkId.substring(0, endIndex);
                    str = CliUtils.matchRegex(matchLinkId, regex);
                }
            }
            if (client.getVerbose())
                client.getOut().println("Link id: "+str);
        } else if (key.equals("systemInfo")) {
            String regex = "<td.*>(.*)<";
            // Following is for JIRA
            int start = origResult.indexOf(searchData);
            int end = origResult.indexOf("</tr>", start);
            if (start > 0 && end > 0)
                str = CliUtils.matchRegex(origResult.substring(start, end), regex);

        }
        // A null match result is normalised to empty, so callers only need to test for empty.
        if (str == null) {
            str = "";
        }
        return str;
    }

    @Override
    protected void setErrorMessages(String errorData) {
        try {
            JSONObject jObj = client.getJsonWithVerboseLogging(errorData);
            List<String> errorMessages = (List<String>)jObj.get("errorMessages");
            if (errorMessages != null) {
                for (String msg : errorMessages) {
                    addError(msg);
                }
            }
            String errors = JsonUtils.getString(jObj, "errors");
            addError(errors);
        } catch (Exception e) {
            if (client.getDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void addError(String error) {
        if (StringUtils.isNotBlank(error)) {
            if (error.length() > 2) {
                JSONObject jObj = JsonUtils.getJsonOrNull(error);
                if (jObj != null) {
                    for (Object key : jObj.keySet()) {
                        getErrorMessages().add(improveMessage(key.toString())+": "+jObj.get(key).toString());
                    }
                } else {
                    getErrorMessages().add(improveMessage(error));
                }
            }
        }
    }

    /**
     * Identity here; subclasses can rewrite each message before it is stored.
     */
    protected String improveMessage(String error) {
        return error;
    }

}
