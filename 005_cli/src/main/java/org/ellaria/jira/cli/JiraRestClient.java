/*
 * Wraps the Jira REST API for a command-line client. Each public method builds a resource path
 * with getStandardRequest and sends it through the inherited restRequest, except addAttachment,
 * which posts directly with Apache HttpClient. The method then turns the JSON reply, read back
 * with getResponseJson or getResponseData, into Remote* value objects or lists. The client is
 * stateful: a reply is read after restRequest returns, and getResponseCode is checked after a
 * failure, so a request and the reading of its result must not be interleaved with another call.
 * List methods page with startAt/maxResults, filter by an optional regex and stop at a caller's
 * limit, while failed replies flow through setErrorMessages and addError.
 */
package org.ellaria.jira.cli;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.AbstractRemoteClient.RemoteRestException;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.soap.jira.RemoteFilter;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.Fields;
import org.ellaria.jira.cli.fields.FieldsMeta;
import org.ellaria.jira.cli.objects.RemoteAttachmentRest;
import org.ellaria.jira.cli.objects.RemoteCommentRest;
import org.ellaria.jira.cli.objects.RemoteComponentRest;
import org.ellaria.jira.cli.objects.RemoteFieldRest;
import org.ellaria.jira.cli.objects.RemoteFilterRest;
import org.ellaria.jira.cli.objects.RemoteGroupRest;
import org.ellaria.jira.cli.objects.RemoteIssueLinkType;
import org.ellaria.jira.cli.objects.RemoteIssueRest;
import org.ellaria.jira.cli.objects.RemoteIssueSecurityScheme;
import org.ellaria.jira.cli.objects.RemoteIssueTypeRest;
import org.ellaria.jira.cli.objects.RemoteNotificationScheme;
import org.ellaria.jira.cli.objects.RemotePermissionSchemeRest;
import org.ellaria.jira.cli.objects.RemotePriorityRest;
import org.ellaria.jira.cli.objects.RemoteProjectRest;
import org.ellaria.jira.cli.objects.RemoteProjectTemplate;
import org.ellaria.jira.cli.objects.RemoteResolutionRest;
import org.ellaria.jira.cli.objects.RemoteSchemeRest;
import org.ellaria.jira.cli.objects.RemoteServerInfo;
import org.ellaria.jira.cli.objects.RemoteStatusRest;
import org.ellaria.jira.cli.objects.RemoteUserRest;
import org.ellaria.jira.cli.objects.RemoteVersionRest;
import org.ellaria.jira.cli.objects.RemoteWork;

public class JiraRestClient extends AbstractRestClient {
    /*
     * Constants
     */

    public static final String DEFAULT_ISSUE_FIELDS = "*all,-comment,-worklog";

    /**
     * Same selector with the comment exclusion removed, chosen by getIssueRest and getJsonIssue
     * when the caller asks for comments; worklogs stay excluded in both variants.
     */
    public static final String DEFAULT_ISSUE_FIELDS_WITH_COMMENTS = "*all,-worklog";

    public static final String RUN_FROM_ISSUE_FIELDS = "project,parent";

    public static final String KEY_ISSUE_FIELD = "key";

    /**
     * Group 1 captures the whole custom field id, for example "customfield_10010" in
     * "customfield_10010: Field is required". Because \d+ is greedy, the captured id always runs
     * to the last digit of the number.
     */
    public static final String CUSTOM_FIELD_REGEX = "(customfield_\\d+)";

    /*
     * Members
     */

    protected Pattern customFieldPattern;
    /**
     * Field metadata that improveMessage uses to add field names to error text. It is set by
     * createIssue and updateIssue just before their request and reset to null afterwards; while it
     * is null, messages pass through unchanged. The regex is compiled lazily into
     * customFieldPattern by getCustomFieldPattern the first time a message is checked.
     */
    protected FieldsMeta fieldsMetaForErrors = null;


    /*
     * Constructors
     */

    public JiraRestClient(JSAP jsap, JSAPResult jsapResult) {
        // Keeps the parsed command line so the inherited option lookups, such as
        // getString("server") in addAttachment, have a result to read; verbose and debug are
        // copied from the parsed flags.
        this.jsap = jsap;
        this.jsapResult = jsapResult;

        if (jsapResult != null) {
            setVerbose(jsapResult.getBoolean("verbose"));
            setDebug(jsapResult.getBoolean("debug"));
        } else {
            // Without parsed arguments, an empty JSAP parses an empty argument array, so
            // jsapResult is never left null; verbose and debug then keep whatever defaults the
            // base class has.
            this.jsap = new JSAP();
            this.jsapResult = this.jsap.parse(new String[] {});
        }
    } // JiraRestClient

    /*
     * Methods
     */


    public void setToken(String token) {
        this.token = token;
    } // setToken

    protected String getDefaultServiceExtension() {
        return "";
    } // getDefaultServiceExtension

    protected String getLoginTokenKey() {
        return null;
    } // getLoginTokenKey

    protected String getErrorKey() {
        return "errMsg";
    } // getErrorKey

    protected String getService() {
        // Path prefix placed between the server URL and each resource path; addAttachment
        // concatenates it by hand because it builds its own full URL.
        return "/rest/api";
    } // getService

    protected String getActionQualifier() {
        return "";
    } // getActionQualifier


    @Override
    protected void setConnectionProperties(URLConnection connection) {
        super.setConnectionProperties(connection);
        // Basic authentication is added after the base properties on every URLConnection that
        // restRequest opens, so each call carries credentials; addAttachment does not use a
        // URLConnection and sets its own Authorization header.
        setBasicAuthentication(connection);
    } // setConnectionProperties

    protected FieldsMeta getFieldsMetaForErrors() {
        return fieldsMetaForErrors;
    } // getFieldsMetaForErrors

    protected void setFieldsMetaForErrors(FieldsMeta meta) {
        fieldsMetaForErrors = meta;
    } // setFieldsMetaForErrors

    protected void clearFieldsMetaForErrors() {
        fieldsMetaForErrors = null;
    } // clearFieldsMetaForErrors

    protected Pattern getCustomFieldPattern() {
        // The pattern is compiled once on first use and then reused by every later improveMessage
        // call on this client.
        if (customFieldPattern == null) {
            customFieldPattern = Pattern.compile(CUSTOM_FIELD_REGEX);
        }

        return customFieldPattern;
    } // getCustomFieldPattern

    @SuppressWarnings("unchecked")
    protected void setErrorMessages(String json) {
        // Parses a failed reply body and feeds each part to addError: every string of the
        // "errorMessages" array, then the "errors" value as a string, which addError expands key
        // by key when it is a JSON object. For example,
        // {"errorMessages":["A"],"errors":{"summary":"required"}} yields "A" and "summary:
        // required".
        try {
            JSONObject data = getJson(json);
            List<String> errorArray = (List<String>) data.get("errorMessages");
            String error;

            if (errorArray != null) {
                for (String errorString: errorArray) {
                    addError(errorString);
                }
            }

            // A missing "errors" entry still reaches addError, which drops blank values, so a
            // reply that has only errorMessages adds nothing extra.
            error = CliUtils.getString(data, "errors");
            addError(error);
        } catch (Exception e) {
            // Any parse or cast failure is swallowed so that error reporting cannot raise a second
            // exception; messages already added before the failure are kept, and the stack trace
            // appears only in debug mode.
            if (debug) {
                e.printStackTrace();
            }
        }
    } // setErrorMessages

    @Override
    protected void addError(String error) {
        // Blank errors are ignored entirely, and the message list is created lazily on the first
        // real error, so errorMessages stays null until something is reported.
        if (StringUtils.isNotBlank(error)) {
            if (errorMessages == null) {
                errorMessages = new ArrayList<String>();
            }

            // Values of two characters or fewer are dropped, which discards an empty JSON object
            // such as "{}" coming from an "errors" entry with no keys.
            if (StringUtils.isNotBlank(error) && error.length() > 2) {
                /*
                 * Error comes as json..check inner values.
                 */
                if (CliUtils.isJson(error)) {
                    try {
                        // A JSON error object becomes one line per key, "key: value", with
                        // improveMessage applied to the key only. With metadata present,
                        // {"customfield_10010":"required"} becomes "customfield_10010 (Sprint):
                        // required" when field customfield_10010 is a custom field named Sprint.
                        // If parsing fails after isJson accepted the text, the raw string is added
                        // instead.
                        JSONObject jsonError = CliUtils.getJson(error);

                        for (Object key: jsonError.keySet()) {
                            // Each key's value is turned into text with toString, so nested
                            // objects or arrays in an error value are reported in their JSON form.
                            errorMessages.add(improveMessage(key.toString()) + ": " + jsonError.get(key).toString());
                        }
                    } catch (RemoteRestException re) {
                        /*
                         * Not in json format.
                         */
                        errorMessages.add(improveMessage(error));
                    }
                } else {
                    errorMessages.add(improveMessage(error));
                }
            }
        }
    } // addError

    /**
     * Look for a custom field identifier and append the field name, if the field is in our
     * meta set
     *
     * @param message
     * @return improved message
     */
    protected String improveMessage(String message) {
        // Without metadata, the message is returned unchanged. Otherwise the first custom field id
        // found in the message is looked up, and its name is appended after the id only when the
        // metadata marks the field as custom. A lookup failure leaves the message as it was.
        if (getFieldsMetaForErrors() != null) {
            Matcher matcher = getCustomFieldPattern().matcher(message);

            if (matcher.find()) {
                // Only the first match is looked up, so a message naming two different custom
                // fields gets a name added for the first of them only.
                String id = matcher.group(1);
                FieldMeta customField;

                try {
                    customField = getFieldsMetaForErrors().get(id);

                    if ((customField != null) && customField.getCustom()) {
                        // String.replace changes every occurrence of the id text, so an id
                        // repeated in the message gets the name appended at each occurrence.
                        message = message.replace(id, id + " (" + customField.getName() + ")");
                    }
                } catch (RemoteRestException re) {
                    // Allow previous message to persist
                }
            }
        }

        return message;
    } // improveMessage

    // --------------------------------------------------------------------
    //
    // User and group actions
    //
    // --------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public RemoteUserRest addUser(String userName, String userPassword, String fullUserName, String emailAddr, boolean doNotify) throws ClientException, RemoteRestException {
        // Creates a user from its name, password, email address and display name; the notification
        // flag is sent only when requested, and when it is omitted the server applies its own
        // default.
        String request = getStandardRequest("user");
        JSONObject json = new JSONObject();

        json.put("name", userName);
        json.put("password", userPassword);
        json.put("emailAddress", emailAddr);
        json.put("displayName", fullUserName);

        if (doNotify) {
            json.put("notification", "true");
        }

        // The user object is built from the reply to this POST, so the returned value reflects
        // what the server stored rather than the arguments that were passed in.
        restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());

        JSONObject userJson = getResponseJson();
        RemoteUserRest user = new RemoteUserRest(userJson);

        return user;
    } // addUser

    public void removeUser(String userName) throws ClientException, RemoteRestException {
        String request = getStandardRequest("user");
        Map<String, String> arguments = new HashMap<String, String>();

        arguments.put("username", userName);
        restRequest(RequestType.DELETE, RequestContentType.JSON, request, arguments, null);
    } // removeUser

    @SuppressWarnings("unchecked")
    public RemoteGroupRest addGroup(String groupName) throws ClientException, RemoteRestException {
        // Creates a group whose only attribute is its name; the returned group is parsed from the
        // server's reply.
        String request = getStandardRequest("group");
        JSONObject json = new JSONObject();

        json.put("name", groupName);

        restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());

        JSONObject userJson = getResponseJson();
        RemoteGroupRest group = new RemoteGroupRest(userJson);

        return group;
    } // addGroup

    public void removeGroup(String groupName, String swapGroupName) throws ClientException, RemoteRestException {
        String request = getStandardRequest("group");
        Map<String, String> arguments = new HashMap<String, String>();

        // Group members and references can be moved to another group on deletion when
        // swapGroupName is non-blank; a blank or null swap name sends only the group name.
        arguments.put("groupname", groupName);

        if (StringUtils.isNotBlank(swapGroupName)) {
            arguments.put("swapGroup", swapGroupName);
        }

        restRequest(RequestType.DELETE, RequestContentType.JSON, request, arguments, null);
    } // removeGroup

    public void removeUserFromGroup(String userName, String groupName) throws ClientException, RemoteRestException {
        String request = getStandardRequest("group/user");
        Map<String, String> arguments = new HashMap<String, String>();

        arguments.put("username", userName);
        arguments.put("groupname", groupName);

        restRequest(RequestType.DELETE, RequestContentType.JSON, request, arguments, null);
    } // removeUserFromGroup

    @SuppressWarnings("unchecked")
    public void addUserToGroup(String userName, String groupName) throws ClientException, RemoteRestException {
        // The target group goes in the query string and the user goes in the JSON body as "name",
        // which is the split the group/user endpoint expects for an add; removal sends both values
        // as query parameters instead.
        String request = getStandardRequest("group/user");
        Map<String, String> arguments = new HashMap<String, String>();

        arguments.put("groupname", groupName);

        JSONObject json = new JSONObject();

        json.put("name", userName);
        restRequest(RequestType.POST, RequestContentType.JSON, request, arguments, json.toString());
    } // addUserToGroup

    public RemoteUserRest getRemoteUserInfo(String user, boolean isUserId) throws ClientException, RemoteRestException {
        String request = getStandardRequest("user");
        Map<String, String> arguments = new HashMap<String, String>();

        // isUserId selects whether the value is sent as the user name or as the user key;
        // "expand=groups" makes the reply include the user's group memberships in the same
        // request.
        if (isUserId) {
            arguments.put("username", user);
        } else {
            arguments.put("key", user);
        }

        // Get groups back
        arguments.put("expand", "groups");

        restRequest(RequestType.GET, RequestContentType.JSON, request, arguments, "");

        JSONObject json = getJson(getResponseData());

        return new RemoteUserRest(json);
    } // getRemoteUserInfo

    public RemoteGroupRest getRemoteGroup(String group, boolean expandUsers) throws ClientException, RemoteRestException {
        String request = getStandardRequest("group");
        Map<String, String> arguments = new HashMap<String, String>();

        // Users are expanded only on request. For a large group, getGroupUserList pages through
        // members instead of relying on this single call.
        arguments.put("groupname", group);

        // Get users back
        if (expandUsers) {
            arguments.put("expand", "users");
        }

        restRequest(RequestType.GET, RequestContentType.JSON, request, arguments, "");

        JSONObject json = getJson(getResponseData());

        return new RemoteGroupRest(json);
    } // getRemoteGroup

    @SuppressWarnings("unchecked")
    public List<RemoteUserRest> getGroupUserList(String group, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        // Pages through a group's members 50 at a time with the range form of the expand
        // parameter, keeping users whose id, display name or email address fully matches the
        // pattern, or every user when the pattern is null. It stops once the limit is reached or
        // startAt passes the member count reported by the server. The plain "users" expand set
        // below is always replaced inside the loop.
        String request = getStandardRequest("group");
        List<RemoteUserRest> returnList = new ArrayList<RemoteUserRest>();
        JSONObject json;
        Map<String, String> arguments = new HashMap<String, String>();

        arguments.put("groupname", group);

        arguments.put("expand", "users");

        int startAt = 0;
        int total = Integer.MAX_VALUE;
        int maxResults = 50;

        while (startAt < total) {
            // The range bounds are inclusive, so the pages request users[0:49], users[50:99] and
            // so on, each covering exactly maxResults members.
            int endAt = startAt + maxResults - 1;

            arguments.put("expand", "users[" + startAt + ":" + endAt + "]");

            restRequest(RequestType.GET, RequestContentType.JSON, request, arguments, "");

            json = getJson(getResponseData());

            if (debug) {
                getOut().println("real group name: " + CliUtils.getString(json, "name"));
            }

            JSONObject userMap = CliUtils.getJson(CliUtils.getString(json, "users"));
            // The total is refreshed from each reply's users.size, so the loop ends once startAt
            // reaches the real member count; for example, with 120 members the ranges requested
            // are 0:49, 50:99 and 100:149.
            total = CliUtils.getInteger(userMap, "size");

            JSONArray resultArray = CliUtils.getJsonArray(CliUtils.getString(userMap, "items"));

            // We have matches...get them
            for (Object obj: resultArray) {
                if (!(obj instanceof JSONObject)) {
                    continue;
                }

                RemoteUserRest newUser = new RemoteUserRest((JSONObject) obj);

                // matches() requires the whole value to match, so a pattern such as "adm" does not
                // select "admin"; a caller wanting a substring match must write ".*adm.*".
                if ((pattern == null) || pattern.matcher(newUser.getUserId()).matches()
                        || pattern.matcher(newUser.getDisplayName()).matches()
                        || pattern.matcher(newUser.getEmailAddress()).matches()) {
                    returnList.add(newUser);

                    // This break ends only the scan of the current page; the check after the page
                    // also leaves the paging loop, so no further request is made.
                    if (returnList.size() >= limit) {
                        break;
                    }
                }
            }

            // The accumulated list is sorted after every page, using RemoteUserRest's natural
            // order, so the returned list is sorted whether the loop ends on the limit or on the
            // total.
            Collections.sort(returnList);

            startAt += maxResults;

            if (returnList.size() >= limit) {
                break;
            }
        }

        return returnList;
    } // getGroupUserList

    @SuppressWarnings("unchecked")
    public List<RemoteGroupRest> getGroupList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Reads the group picker, keeping groups whose name fully matches the pattern, or all
        // groups when the pattern is null, and sorts them by RemoteGroupRest's natural order.
        // maxResults is Integer.MAX_VALUE, so after the first page startAt equals
        // Integer.MAX_VALUE, which no int total exceeds, and exactly one request is made.
        List<RemoteGroupRest> returnList = new ArrayList<RemoteGroupRest>();
        String request = getStandardRequest("groups/picker");
        Map<String, String> arguments = new HashMap<String, String>();
        int maxResults = Integer.MAX_VALUE;
        int startAt = 0;
        int total = Integer.MAX_VALUE;

        // The largest int is sent as the page size so that one picker request covers every group
        // the server will return.
        arguments.put("maxResults", Integer.toString(maxResults));

        while (startAt < total) {
            restRequest(RequestType.GET, RequestContentType.JSON, request, arguments, "");

            JSONObject json = getJson(getResponseData());

            // The server's total is read into the loop condition, but with this page size it
            // cannot extend the loop beyond one pass.
            total = CliUtils.getInteger(json, "total");

            JSONArray resultArray = CliUtils.getJsonArray(CliUtils.getString(json, "groups"));

            if (resultArray != null) {
                // We have matches...get them
                for (Object obj: resultArray) {
                    if (!(obj instanceof JSONObject)) {
                        continue;
                    }

                    RemoteGroupRest newGroup = new RemoteGroupRest((JSONObject) obj);

                    if ((pattern == null) || pattern.matcher(newGroup.getName()).matches()) {
                        returnList.add(newGroup);

                        if (returnList.size() >= limit) {
                            break;
                        }
                    }
                }
            }

            Collections.sort(returnList);

            // Adding Integer.MAX_VALUE to the starting value of 0 gives exactly Integer.MAX_VALUE,
            // which ends the loop without overflowing.
            startAt += maxResults;
        }

        return returnList;
    } // getGroupList

    public List<RemoteUserRest> searchForUser(String userName, boolean includeInactiveUsers, int limit, Pattern pattern)
        throws ClientException, RemoteRestException {

      // Searches users by name 100 at a time, optionally including inactive accounts, and keeps
      // those whose id, display name or email address fully matches the pattern. Unlike the group
      // methods, the reply carries no total, so paging continues until a page comes back empty or
      // the limit is reached.
      String request = getStandardRequest("user") + "/search";
      List<RemoteUserRest> returnList = new ArrayList<RemoteUserRest>();
      int maxResults = 100;
      int startAt = 0;
      Map<String, String> arguments = new HashMap<String, String>();

      arguments.put("username", userName);
      arguments.put("maxResults", Integer.toString(maxResults));
      arguments.put("includeInactive", includeInactiveUsers ? "true" : "false");

      // With 230 matching users and no limit hit, requests go out at startAt 0, 100, 200 and then
      // 300, and the empty fourth page ends the loop.
      while (true) {
          arguments.put("startAt", Integer.toString(startAt));
          restRequest(RequestType.GET, RequestContentType.JSON, request, arguments, "");

          List<RemoteUserRest> list = RemoteUserRest.getRemoteUserList(CliUtils.getJsonArray(getResponseData()));

          for (RemoteUserRest user: list) {
              if ((pattern == null) || pattern.matcher(user.getUserId()).matches()
                      || pattern.matcher(user.getDisplayName()).matches()
                      || pattern.matcher(user.getEmailAddress()).matches()) {
                  returnList.add(user);

                  if (returnList.size() >= limit) {
                      break;
                  }
              }
          }

          // The limit check ends paging as soon as enough users are collected, and the inner break
          // stops filtering partway through a page for the same reason.
          if ((list.size() == 0) || (returnList.size() >= limit)) {
              break;
          }

          startAt += maxResults;
      }

      return returnList;
    } // searchForUser

    // --------------------------------------------------------------------
    //
    // Projects
    //
    // --------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public RemoteProjectRest createProject(RemoteProjectRest project, RemoteProjectTemplate template)
            throws ClientException, RemoteRestException {
        // Builds the creation body from the project's fields plus the template's module key. A
        // blank assignee type defaults to UNASSIGNED and a blank project type defaults to
        // software. The template is dereferenced, so it must not be null.
        JSONObject json = new JSONObject();

        json.put("key", project.getKey());
        json.put("name", project.getName());
        json.put("description", project.getDescription());
        // Assignee type and project type fall back to defaults only when blank, so an explicit
        // value from the caller is always sent unchanged.
        json.put("assigneeType", StringUtils.isNotBlank(project.getAssigneeType()) ? project.getAssigneeType() : "UNASSIGNED");
        json.put("lead", project.getLead());
        json.put("url", project.getProjectUrl());

        // The template supplies its complete module key, which the create endpoint receives as
        // projectTemplateKey.
        json.put("projectTemplateKey", template.getItemModuleCompleteKey());
        json.put("projectTypeKey", StringUtils.isNotBlank(project.getProjectType()) ? project.getProjectType() : "software");

        if (project.getProjectCategory() != null) {
            json.put("categoryId", project.getProjectCategory().getId());
        }

        // The reply, not the argument, becomes the returned project, so fields the server fills in
        // on creation, such as the id, are present in the result.
        restRequest(RequestType.POST, RequestContentType.JSON, getStandardRequest(RemoteProjectRest.getRequestBase()), "", json.toString());

        project = new RemoteProjectRest(getResponseJson());
        return project;
    } // createProject

    public RemoteProjectRest getProject(String keyOrId) throws ClientException, RemoteRestException {
        restRequest(RequestType.GET, RequestContentType.JSON, getStandardRequest(RemoteProjectRest.getRequest(keyOrId)), "", null);

        RemoteProjectRest project = new RemoteProjectRest(getResponseJson());
        return project;
    } // getProject

    /**
     * Fills in the project's issue security, notification and permission schemes with one request
     * each, in that order. A 403 on any request marks scheme information as unavailable, while the
     * remaining lookups still run. Other failures are rethrown, except the notification-scheme
     * cases handled below. Each decision reads getResponseCode right after the failed call, so
     * that code must belong to that request.
     */
    public void addSchemeInfo(RemoteProjectRest project) throws ClientException, RemoteRestException {
        boolean noSchemeInfo = false;
        JSONObject schemeJson;

        try {
            schemeJson = getSchemeJson(project.getKey(), "IssueSecurityScheme");
            // getSchemeJson returns null when the project has no issue security scheme, and the
            // scheme is then cleared rather than wrapped in an empty object.
            project.setIssueSecurityScheme((schemeJson == null) ? null : new RemoteIssueSecurityScheme(schemeJson));
        } catch (RemoteRestException e) {
            // A forbidden reply means the user cannot read schemes; the flag records this so
            // callers can tell a missing scheme from an unreadable one.
            if (getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                noSchemeInfo = true;
            } else {
                throw e;
            }
        }

        try {
            schemeJson = getSchemeJson(project.getKey(), "NotificationScheme");
            // Here both 403 and 400 count as not available, while a 500 or 404 whose text matches
            // the fragments checked below means the project has no notification scheme, and the
            // scheme is set to null.
            project.setNotificationScheme(new RemoteNotificationScheme(schemeJson));
        } catch (RemoteRestException e) {
            if ((getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) || (getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST)) {
                noSchemeInfo = true;
            } else {
                /*
                 *  An unassociated notification scheme may be reported as 500 or as 404. Check for the text as well as
                 *  the response code.
                 */
                if (((getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) && e.toString().contains("ntern"))
                        || ((getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) && (e.toString().contains("notif") || e.toString().contains("enachrich")))) {
                    // The text test narrows the 500 and 404 cases to replies about the
                    // notification scheme itself, so an unrelated 404 or 500 still propagates
                    // through the else branch.
                    project.setNotificationScheme(null);
                } else {
                    throw e;
                }
            }
        }

        try {
            schemeJson = getSchemeJson(project.getKey(), "PermissionScheme");
            // The permission scheme is treated as always present: only a 403 is tolerated, and any
            // other failure is rethrown to the caller.
            project.setPermissionScheme(new RemotePermissionSchemeRest(schemeJson));
        } catch (RemoteRestException e) {
            if (getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                noSchemeInfo = true;
            } else {
                throw e;
            }
        }

        // The flag is written once, after all three lookups, so any single forbidden reply leaves
        // it true even when the other schemes were read.
        project.setSchemeInformationNotAvailable(noSchemeInfo);
    } // addSchemeInfo

    public JSONObject getSchemeJson(String projectKey, String scheme) throws ClientException, RemoteRestException {
        RemoteRestException re = null;

        // The project key is upper-cased before it is placed in the path. A failure is held in re
        // instead of being thrown at once, so that the response code can be inspected and the 404
        // for a missing issue security scheme can be turned into a null result.
        try {
            restRequest(RequestType.GET, RequestContentType.JSON, getStandardRequest(RemoteProjectRest.getRequest(projectKey.toUpperCase(), scheme)), "", null);
        } catch (RemoteRestException e) {
            re = e;
        }

        if (re != null) {
            // A 404 means no issue security scheme is associated with the project.
            if ((scheme == "IssueSecurityScheme") && (getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)) {
                if (getVerbose()) {
                    getOut().println("404 indicates there is no issue security associated with this project.");
                }

                return null;
            } else {
                if (getVerbose()) {
                    getOut().println("Error trying to get " + scheme + " information for project " + projectKey);
                }

                // Every other failure, including a 404 for the notification or permission scheme,
                // is rethrown unchanged after an optional verbose note, leaving the caller to
                // decide how to handle it.
                throw re;
            }
        }

        // Reached only after a successful request, so the JSON returned here always comes from
        // this project's scheme reply.
        JSONObject scheemeJson = getResponseJson();

        return scheemeJson;
    } // getSchemeJson

    public List<RemoteSchemeRest> getSchemeList(String scheme) throws ClientException, RemoteRestException {
        // Lists every scheme of one kind. Notification schemes are read in pages, until the
        // collected count reaches the server's total; the other kinds come back in a single reply
        // without paging arguments. getSchemeJsonKey supplies the reply key that holds the list.
        List<RemoteSchemeRest> returnList = new ArrayList<RemoteSchemeRest>();
        String schemeKey = getSchemeJsonKey(scheme);
        boolean pagedRequest = "NotificationScheme".equals(scheme);
        // Notification schemes are requested one per page, so a server reporting a total of 12
        // schemes is called 12 times, with startAt 0 through 11.
        int maxResults = pagedRequest ? 1 : Integer.MAX_VALUE;
        int startAt = 0;
        Map<String, String> arguments = new HashMap<String, String>();

        if (pagedRequest) {
            arguments.put("maxResults", Integer.toString(maxResults));
        }

        while (true) {
            if (pagedRequest) {
                arguments.put("startAt", Integer.toString(startAt));
            }

            restRequest(RequestType.GET, RequestContentType.JSON, getStandardRequest(RemoteSchemeRest.getRequest(scheme)), arguments, null);

            JSONObject jsonObj = getResponseJson();
            // The array is looked up under the kind-specific key: "issueSecuritySchemes", "values"
            // or "permissionSchemes".
            JSONArray array = CliUtils.getJsonArray(CliUtils.getString(jsonObj, schemeKey));

            for (Object obj: array) {
                if (obj instanceof JSONObject) {
                    returnList.add(new RemoteSchemeRest((JSONObject) obj, scheme));
                }
            }

            // For unpaged kinds the loop always ends after its first pass; for notification
            // schemes it ends once returnList holds at least the total the server reported.
            if (!pagedRequest || (returnList.size() >= CliUtils.getInteger(jsonObj, "total"))) {
                break;
            }

            startAt += maxResults;
        }

        return returnList;
    } // getSchemeList

    protected String getSchemeJsonKey(String scheme) {
        String key = null;

        // Maps a scheme kind to the reply key holding its list; any kind other than the three
        // named ones yields null.
        switch (scheme) {
            case "IssueSecurityScheme":
                key = "issueSecuritySchemes";
                break;
            case "NotificationScheme":
                key = "values";
                break;
            case "PermissionScheme":
                key = "permissionSchemes";
                break;
            default:
                break;
        }

        return key;
    } // getSchemeJsonKey

    // --------------------------------------------------------------------
    //
    // Components
    //
    // --------------------------------------------------------------------

    public JSONObject getComponent(String componentId) throws ClientException, RemoteRestException {
        // Returns the component's raw JSON; the caller builds any value object from it.
        String request = getStandardRequest("component/" + componentId);

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

        return getJson(getResponseData());
    } // getComponent

    public RemoteComponentRest addComponent(RemoteComponentRest component) throws ClientException, RemoteRestException {
        String request = getStandardRequest("component");

        restRequest(RequestType.POST, RequestContentType.JSON, request, "", component.getJson().toString());

        return new RemoteComponentRest(getResponseJson());
    } // addComponent

    public void updateComponent(String compId, RemoteComponentRest component) throws ClientException, RemoteRestException {
        String request = getStandardRequest("component/" + compId);

        restRequest(RequestType.PUT, RequestContentType.JSON, request, "", component.getJson().toString());
    } // updateComponent

    public void deleteComponent(String componentId, String swapComponentId) throws ClientException, RemoteRestException {
        String request = getStandardRequest("component/" + componentId);
        Map<String, String> arguments = new HashMap<String, String>();

        // When a swap id is given, issues using the component are moved to that component before
        // it is deleted; with a null swap id the component is simply removed.
        if (swapComponentId != null) {
            arguments.put("moveIssuesTo", swapComponentId);
            arguments.put("component", "swap");
        }

        restRequest(RequestType.DELETE, RequestContentType.JSON, request, arguments, null);
    } // deleteComponent

    // --------------------------------------------------------------------
    //
    // Version actions
    //
    // --------------------------------------------------------------------

    public RemoteVersionRest addVersion(RemoteVersionRest version) throws ClientException, RemoteRestException {
        // The version body comes from the version object itself, and the reply is wrapped so the
        // returned version carries server-assigned values such as its id.
        String request = getStandardRequest("/version");

        restRequest(RequestType.POST, RequestContentType.JSON, request, "", version.getJson().toString());

        return new RemoteVersionRest(getResponseJson());
    } // addVersion

    public JSONObject getVersion(String id) throws ClientException, RemoteRestException {
        String request = getStandardRequest("version/" + id);

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

        return getJson(getResponseData());
    } // getVersion

    public void deleteVersion(String versionId, String swapAffectVersionId, String swapFixVersionId)
        throws ClientException, RemoteRestException {
        String request = getStandardRequest("version/" + versionId);
        Map<String, String> arguments = new HashMap<String, String>();

        // Affected-version and fix-version references are swapped independently: each moves only
        // when its own id is non-null, so a caller may move one kind of reference and leave the
        // other.
        if (swapAffectVersionId != null) {
            arguments.put("moveAffectedIssuesTo", swapAffectVersionId);
            arguments.put("affects", "swap");
        }

        if (swapFixVersionId != null) {
            arguments.put("moveFixIssuesTo", swapFixVersionId);
            arguments.put("fix", "swap");
        }

        restRequest(RequestType.DELETE, RequestContentType.JSON, request, arguments, null);
    } // deleteVersion

    public void updateVersion(RemoteVersionRest version) throws ClientException, RemoteRestException {
        String request = getStandardRequest("version/" + version.getId());

        restRequest(RequestType.PUT, RequestContentType.JSON, request, "", version.getJson().toString());
    } // updateVersion

    @SuppressWarnings("unchecked")
    public void releaseVersion(String versionId, boolean isReleased, String releaseDate) throws ClientException, RemoteRestException {
        String request = getStandardRequest("version/" + versionId);
        JSONObject json = new JSONObject();

        // released is always sent, so this call can also mark a version unreleased; the release
        // date is included only when provided.
        json.put("released", isReleased);

        if (releaseDate != null) {
            json.put("releaseDate", releaseDate);
        }

        restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());
    } // releaseVersion

    @SuppressWarnings("unchecked")
    public void archiveVersion(String versionId, boolean isArchived) throws ClientException, RemoteRestException {
        String request = getStandardRequest("version/" + versionId);
        JSONObject json = new JSONObject();

        json.put("archived", isArchived);

        restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());
    } // archiveVersion

    @SuppressWarnings("unchecked")
    public void moveVersion(String versionId, String afterVersionId) throws ClientException, RemoteRestException {
        String request = getStandardRequest("version/" + versionId + "/move");
        JSONObject json = new JSONObject();

        // "-1" places the version first, an empty string places it last, and any other value, null
        // included, is sent as the "after" value for the version it should follow.
        if ("-1".equals(afterVersionId)) {
            json.put("position", "First");
        } else if ("".equals(afterVersionId)) {
            json.put("position", "Last");
        } else {
            json.put("after", afterVersionId);
        }

        restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
    } // moveVersion

    // --------------------------------------------------------------------
    //
    // Issue actions
    //
    // --------------------------------------------------------------------

    public RemoteIssueRest getIssueRest(String key, boolean getEditMeta, boolean getChangeLog, boolean getComments)
            throws ClientException, RemoteRestException {
        // Picks the field selector with or without comments, then delegates with throwException
        // set to true; the key is upper-cased further down the call chain.
        String fields = getComments? DEFAULT_ISSUE_FIELDS_WITH_COMMENTS: DEFAULT_ISSUE_FIELDS;

        return getIssueRest(key, fields, getEditMeta, getChangeLog, true);
    } // getIssueRest

    public RemoteIssueRest getIssueRest(String key, String fields, boolean getEditMeta, boolean getChangeLog, boolean throwException)
        throws ClientException, RemoteRestException {
        // The key is upper-cased here as well as in getJsonIssue, so a lower-case key such as
        // "abc-12" requests issue "ABC-12".
        JSONObject json = getJsonIssue(key.toUpperCase(), fields, getEditMeta, getChangeLog, throwException);

        return new RemoteIssueRest(json);
    } // getIssueRest

    public RemoteIssueRest getIssueRest(String key, FieldsMeta meta) throws ClientException, RemoteRestException {
        return getIssueRest(key, meta, DEFAULT_ISSUE_FIELDS);
    } // getIssueRest

        public RemoteIssueRest getIssueRest(String key, FieldsMeta meta, String fields) throws ClientException, RemoteRestException {
        JSONObject json = getJsonIssue(key, fields, false, false, true);

        // This variant attaches field metadata so the issue can interpret its fields; verbose mode
        // hands the output stream to the issue for its own diagnostics, and otherwise null is
        // passed.
        return new RemoteIssueRest(json, meta, getVerbose()? getOut(): null);
    } // getIssueRest

    @Deprecated
    public JSONObject getJsonIssue(String key, boolean getChangeLog, boolean getComments) throws ClientException, RemoteRestException {
        String fields = getComments? DEFAULT_ISSUE_FIELDS_WITH_COMMENTS: DEFAULT_ISSUE_FIELDS;

        return getJsonIssue(key, fields, getChangeLog, true);
    } // getJsonIssue

    @Deprecated
    public JSONObject getJsonIssue(String key, String fields, boolean getChangeLog, boolean throwException) throws ClientException, RemoteRestException {
        return getJsonIssue(key, fields, false, getChangeLog, throwException);
    } // getJsonIssue

    public JSONObject getJsonIssue(String key, String fields, boolean getEditMeta, boolean getChangeLog, boolean throwException)
            throws ClientException, RemoteRestException {

        // Issue keys are upper-cased before they are placed in the path, so callers can pass
        // "abc-12" and still reach "ABC-12".
        key = key.toUpperCase();

        String request = getStandardRequest("issue/" + key);
        StringBuilder expand = new StringBuilder();

        if (getEditMeta) {
            /*
             * editmeta: for getting all the possible values.
             */
            expand.append("editmeta").append(",");
        }

        if (getChangeLog) {
            expand.append("changelog").append(",");
        }

        Map<String, String> arguments = new HashMap<String, String>();

        // expand is sent only when at least one option was requested; both options together give
        // "editmeta,changelog," including the trailing comma.
        if (expand.length() > 0) {
            arguments.put("expand", expand.toString());
        }

        arguments.put("fields", fields);

        try {
            restRequest(RequestType.GET, RequestContentType.JSON, request, arguments, null);
        } catch (RemoteResourceNotFoundException re) {
            // The not-found exception is replaced with a plain RemoteRestException naming the key,
            // so callers see "Issue ABC-12 does not exist." instead of the generic error.
            throw new RemoteRestException("Issue " + key + " does not exist.");
        }

        return getResponseJson();
    } // getJsonIssue

    @SuppressWarnings("unchecked")
    public void addComment(String key, RemoteCommentRest comment) throws ClientException, RemoteRestException {
        // Posts only the comment body and, when set, its visibility restriction; nothing is
        // returned, because the created comment is not parsed from the reply.
        String request = getStandardRequest("issue/" + key.toUpperCase() + "/comment");

        JSONObject commentJson = new JSONObject();

        commentJson.put("body", comment.getBody());

        // Visibility is omitted when null, which leaves the comment visible under the server's
        // default rules.
        if (comment.getVisibility() != null) {
            commentJson.put("visibility", comment.getVisibility().getJson());
        }

        restRequest(RequestType.POST, RequestContentType.JSON, request, "", commentJson.toString());
    } // addComment

    public RemoteWork getWork(String key, String id) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/" + key.toUpperCase() + "/worklog" + "/" + id);

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

        return new RemoteWork(getResponseJson());
    } // getWork

    public RemoteWork addWork(String key, RemoteWork work, boolean autoAdjustEstimate, String estimateAdjustment)
            throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/" + key.toUpperCase() + "/worklog");
        Map<String, String> arguments = new HashMap<String, String>();
        // The adjustEstimate mode is chosen in order: "auto" when automatic adjustment is on;
        // otherwise "leave" for a blank adjustment and "new" for a non-blank one. For example,
        // autoAdjustEstimate false with "2h" sends adjustEstimate=new and newEstimate=2h.
        String newEstimate = estimateAdjustment;

        arguments.put("adjustEstimate", autoAdjustEstimate ? "auto" : (StringUtils.isBlank(newEstimate) ? "leave" : "new"));
        // newEstimate is put into the arguments even when it is blank or null; how restRequest
        // encodes such a value is decided there.
        arguments.put("newEstimate", newEstimate);

        JSONObject workJson = work.getJson(true);

        restRequest(RequestType.POST, RequestContentType.JSON, request, arguments, workJson.toString());

        return new RemoteWork(getResponseJson());
    } // addWork

    public RemoteWork updateWork(String key, String id, RemoteWork work, boolean autoAdjustEstimate, String estimateAdjustment,
            boolean timeSpentWasUpdated) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/" + key.toUpperCase() + "/worklog/" + id);
        Map<String, String> arguments = new HashMap<String, String>();
        boolean hasAdjustValue = StringUtils.isNotBlank(estimateAdjustment);

        // Same mode rule as addWork, but newEstimate is sent only when a value exists; the
        // timeSpentWasUpdated flag is passed to the work object's JSON builder.
        arguments.put("adjustEstimate", autoAdjustEstimate ? "auto" : (hasAdjustValue ? "new" : "leave"));

        if (hasAdjustValue) {
            arguments.put("newEstimate", estimateAdjustment);
        }

        // The updated worklog is parsed from the PUT reply, so the returned object reflects the
        // server's state after the edit.
        JSONObject workJson = work.getJson(timeSpentWasUpdated);

        restRequest(RequestType.PUT, RequestContentType.JSON, request, arguments, workJson.toString());

        return new RemoteWork(getResponseJson());
    } // updateWork

    public void removeWork(String key, String id, boolean autoAdjustEstimate, String estimateAdjustment)
            throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/" + key.toUpperCase() + "/worklog" + "/" + id);
        Map<String, String> arguments = new HashMap<String, String>();

        // Uses the same auto/leave/new rule, but the value travels under the "estimate" parameter
        // rather than "newEstimate".
        arguments.put("adjustEstimate", autoAdjustEstimate ? "auto" : (StringUtils.isBlank(estimateAdjustment) ? "leave" : "new"));
        arguments.put("estimate", estimateAdjustment);

        restRequest(RequestType.DELETE, RequestContentType.JSON, request, arguments, null);
    } // removeWork

    public List<RemoteWork> getWorkList(String key, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteWork> returnList = new ArrayList<RemoteWork>();
        String request = getStandardRequest("issue/" + key.toUpperCase() + "/worklog");
        // Pages through an issue's worklogs 50 at a time. It keeps entries whose comment fully
        // matches the pattern, or all entries when the pattern is null, and stops at the limit or
        // once startAt reaches the server's total. With a total of 120, the requests use startAt
        // 0, 50 and 100.
        int maxResults = 50;
        int startAt = 0;
        int total = Integer.MAX_VALUE;
        Map<String, String> arguments = new HashMap<String, String>();

        arguments.put("maxResults", Integer.toString(maxResults));

        while (startAt < total) {
            arguments.put("startAt", Integer.toString(startAt));

            restRequest(RequestType.GET, RequestContentType.JSON, request, arguments, "");

            JSONObject json = getResponseJson();

            // The total is refreshed from every reply, so the loop follows the server's count
            // rather than the starting value of Integer.MAX_VALUE.
            total = CliUtils.getInteger(json, "total");

            JSONArray resultArray = CliUtils.getJsonArray(CliUtils.getString(json, "worklogs"));

            // We have matches...get them
            for (Object obj: resultArray) {
                if (!(obj instanceof JSONObject)) {
                    continue;
                }

                RemoteWork newWork = new RemoteWork((JSONObject) obj);

                // The match is against the whole worklog comment, so the pattern must describe the
                // full text, for example ".*deploy.*".
                if ((pattern == null) || pattern.matcher(newWork.getComment()).matches()) {
                    returnList.add(newWork);

                    if (returnList.size() >= limit) {
                        break;
                    }
                }

                if (returnList.size() >= limit) {
                    break;
                }
            }

            // startAt advances by the page size even when the page held fewer entries; the
            // refreshed total then ends the loop.
            startAt += maxResults;

            if (returnList.size() >= limit) {
                break;
            }
        }

        return returnList;
    } // getWorkList

    /*
     * We want to keep the simple transitions simple, but we need to allow a comment and sending a set of updated field
     * values
     */
    @SuppressWarnings("unchecked")
    public void transitionIssue(RemoteIssueRest issue, long transitionId, RemoteCommentRest comment)
            throws ClientException, RemoteRestException {
        // The transition body reuses the issue's field JSON as its base, adds the transition id,
        // and optionally adds a comment under "update", so one POST can change fields, move the
        // issue and comment on it.
        String request = getStandardRequest("issue/" + issue.getKey() + "/transitions");

        JSONObject fieldObject = issue.getFields().getJson();
        JSONObject transitionJson = new JSONObject();

        // The transition id is sent as a string inside its own object, as
        // {"transition":{"id":"31"}} for transition 31.
        transitionJson.put("id", Long.toString(transitionId));
        fieldObject.put("transition", transitionJson);

        // A null comment leaves the body without an "update" entry, so a plain transition sends
        // only the fields and the transition.
        addCommentJson(fieldObject, comment);

        restRequest(RequestType.POST, RequestContentType.JSON, request, "", fieldObject.toString());
    } // transitionIssue

    public List<RemoteCommentRest> getCommentList(String key, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteCommentRest> returnList = new ArrayList<RemoteCommentRest>();
        // Pages through an issue's comments 50 at a time, keeping those whose whole body matches
        // the pattern, or all comments when the pattern is null; paging stops at the limit or at
        // the total the server reports.
        String request = getStandardRequest("issue/" + key.toUpperCase() + "/comment");
        int maxResults = 50;
        int startAt = 0;
        int total = Integer.MAX_VALUE;
        Map<String, String> arguments = new HashMap<String, String>();

        arguments.put("maxResults", Integer.toString(maxResults));

        while (startAt < total) {
            arguments.put("startAt", Integer.toString(startAt));

            restRequest(RequestType.GET, RequestContentType.JSON, request, arguments, "");

            JSONObject json = getResponseJson();

            total = CliUtils.getInteger(json, "total");

            JSONArray resultArray = CliUtils.getJsonArray(CliUtils.getString(json, "comments"));

            // We have matches...get them
            for (Object obj: resultArray) {
                if (!(obj instanceof JSONObject)) {
                    continue;
                }

                RemoteCommentRest newComment = new RemoteCommentRest((JSONObject) obj);

                // Matching uses the full comment body, so multi-line bodies need a pattern that
                // allows line breaks, since "." does not match them by default.
                if ((pattern == null) || pattern.matcher(newComment.getBody()).matches()) {
                    returnList.add(newComment);

                    if (returnList.size() >= limit) {
                        break;
                    }
                }

                if (returnList.size() >= limit) {
                    break;
                }
            }

            startAt += maxResults;

            if (returnList.size() >= limit) {
                break;
            }
        }

        return returnList;
    } // getCommentList

    // --------------------------------------------------------------------
    //
    // Links, votes and watchers
    //
    // --------------------------------------------------------------------

    public JSONObject linkIssue(JSONObject json) throws ClientException, RemoteRestException {
        // The caller supplies the complete link JSON; the reply is returned raw for the caller to
        // read.
        String request = getStandardRequest("issueLink");

        restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());

        return getJson(getResponseData());
    } // linkIssue

    public void deleteLink(String issueLinkId) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issueLink/" + issueLinkId);

        restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", null);
    } // deleteLink

    public List<RemoteIssueLinkType> getLinkTypeList() throws ClientException, RemoteRestException {
        List<RemoteIssueLinkType> returnList = new ArrayList<RemoteIssueLinkType>();
        String request = getStandardRequest("issueLinkType");

        // A not-found reply is reported as a permission problem. The link types found are then
        // sorted by RemoteIssueLinkType's natural order, and a reply without the list key gives an
        // empty list.
        try {
            restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
        } catch (RemoteResourceNotFoundException re) {
            throw new RemoteRestException("User does not have permission to get link types.");
        }

        JSONObject json = getJson(getResponseData());
        JSONArray resultArray = CliUtils.getJsonArray(CliUtils.getString(json, "issueLinkTypes"));

        if (resultArray != null) {
            // We have matches...get them
            for (Object obj: resultArray) {
                if (!(obj instanceof JSONObject)) {
                    continue;
                }

                RemoteIssueLinkType linkType = new RemoteIssueLinkType((JSONObject) obj);
                returnList.add(linkType);
            }
        }

        Collections.sort(returnList);

        return returnList;
    } // getLinkTypeList

    public void handleVote(String key, boolean vote) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/" + key + "/votes");

        try {
            // POST adds the current user's vote and DELETE withdraws it; a not-found reply is
            // explained as voting being forbidden or disabled.
            restRequest(vote?RequestType.POST: RequestType.DELETE, RequestContentType.JSON, request, "", null);
        } catch (RemoteResourceNotFoundException re) {
            throw new RemoteRestException("Voting not allowed. Either user does not have permission to vote or voting is disabled in the instance.");
        }
    } // handleVote

    @SuppressWarnings("unchecked")
    public List<String> getVoterList(String key) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/" + key + "/votes");

        try {
            restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
        } catch (RemoteResourceNotFoundException re) {
            throw new RemoteRestException("Either user does not have permission to get voters or voting is disabled in the instance.");
        }

        JSONObject json = getJson(getResponseData());
        List<String> returnList = new ArrayList<String>();
        // Collects the "name" of each voter; a reply without a "voters" array gives an empty list
        // instead of an error.
        JSONArray jsonArray = (JSONArray) json.get("voters");

        if (jsonArray == null) {
            return returnList;
        }

        // Null entries in the array are skipped, so the list holds only names read from real voter
        // objects.
        for (JSONObject member: (List<JSONObject>) jsonArray) {
            if (member != null) {
                returnList.add(CliUtils.getString(member, "name"));
            }
        }

        return returnList;
    } // getVoterList

    public void addWatcher(String key, String watcher) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/") + key + "/watchers";

        // The body is the watcher name as a bare JSON string, for example "jdoe" wrapped in double
        // quotes, which is why no JSONObject is built here.
        restRequest(RequestType.POST, RequestContentType.JSON, request, "", CliUtils.doubleQuoteString(watcher));
    } // addWatcher

    public void removeWatcher(String key, String watcher) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/") + key + "/watchers";
        Map<String, String> arguments = new HashMap<String, String>();

        // Removal passes the watcher as a query parameter, because the DELETE request carries no
        // body.
        arguments.put("username", watcher);
        restRequest(RequestType.DELETE, RequestContentType.JSON, request, arguments, null);
    } // removeWatcher

    @SuppressWarnings("unchecked")
    public List<String> getWatcherList(String key) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/" + key + "/watchers");

        try {
            restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
        } catch (RemoteResourceNotFoundException re) {
            throw new RemoteRestException("User does not have permission to get watchers.");
        }

        JSONObject json = getJson(getResponseData());
        List<String> returnList = new ArrayList<String>();
        // Same shape as getVoterList: names from the "watchers" array, with an empty list when the
        // array is absent.
        JSONArray jsonArray = (JSONArray) json.get("watchers");

        if (jsonArray == null) {
            return returnList;
        }

        for (JSONObject member: (List<JSONObject>) jsonArray) {
            if (member != null) {
                returnList.add(CliUtils.getString(member, "name"));
            }
        }

        return returnList;
    } // getWatcherList

    /*
     * The response lists the statuses of the project per issue type.
     */
    @SuppressWarnings("unchecked")
    public List<RemoteStatusRest> getStatusListForProject(String projectName) throws ClientException, RemoteRestException {
        // Flattens the per-issue-type reply into one status list, tagging each status with the
        // issue type it was listed under. A status shared by several issue types therefore appears
        // once per type, for example three times if three types use it.
        String request = getStandardRequest("project/" + projectName + "/statuses");

        try {
            restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
        } catch (RemoteResourceNotFoundException re) {
            throw new RemoteRestException("Error accessing statuses.");
        }

        List<RemoteStatusRest> returnList = new ArrayList<RemoteStatusRest>();
        List<JSONObject> issueTypes = CliUtils.getJsonArray(getResponseData());

        if (issueTypes != null) {
            for (JSONObject issueTypeJson: issueTypes) {
                if (issueTypeJson != null) {
                    // The issue type is rebuilt from only its id, name and description, which is
                    // all this reply gives for it.
                    RemoteIssueTypeRest issueType = new RemoteIssueTypeRest(CliUtils.getLong(issueTypeJson, "id"),
                            CliUtils.getString(issueTypeJson, "name"), CliUtils.getString(issueTypeJson, "description"));

                    List<JSONObject> statusList = CliUtils.getJsonArray(CliUtils.getString(issueTypeJson, "statuses"));

                    if (returnList != null) {
                        for (JSONObject json: statusList) {
                            if (json != null) {
                                RemoteStatusRest status = new RemoteStatusRest(CliUtils.getLong(json, "id"), CliUtils.getString(json, "name"), CliUtils.getString(json, "description"));

                                // Each status object receives the issue type it came under, so
                                // callers can group or filter the flat list by type.
                                status.setIssueType(issueType);
                                returnList.add(status);
                            }
                        }
                    }
                }
            }
         }

        return returnList;
    } // getStatusListForProject

    public List<RemoteStatusRest> getStatusList() throws ClientException, RemoteRestException {
        List<RemoteStatusRest> returnList = new ArrayList<RemoteStatusRest>();
        String request = getStandardRequest("/status");

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

        JSONArray jsonArray = CliUtils.getJsonArray(getResponseData());

        // Non-object entries in the reply array are skipped; the statuses keep the server's order.
        for (Object obj: jsonArray) {
            if (obj instanceof JSONObject) {
                returnList.add(new RemoteStatusRest((JSONObject) obj));
            }
        }

        return returnList;
    } // getStatusList

    public List<RemoteIssueTypeRest> getIssueTypeList() throws ClientException, RemoteRestException {
        List<RemoteIssueTypeRest> returnList = new ArrayList<RemoteIssueTypeRest>();
        String request = getStandardRequest("/issuetype");

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

        JSONArray jsonArray = CliUtils.getJsonArray(getResponseData());

        for (Object obj: jsonArray) {
            if (obj instanceof JSONObject) {
                returnList.add(new RemoteIssueTypeRest((JSONObject) obj));
            }
        }

        return returnList;
    } // getIssueTypeList

    /*
     * Returns the issue types of the project, or all issue types when no project or @all is given. Sorted by id.
     */
    public List<RemoteIssueTypeRest> getIssueTypeList(String projectKey) throws ClientException, RemoteRestException {
        List<RemoteIssueTypeRest> issueTypeList = new ArrayList<RemoteIssueTypeRest>();

        // A blank key or "@all", in any letter case, lists every issue type; otherwise the
        // project's own issue types are taken from a getProject call.
        if (StringUtils.isBlank(projectKey) || projectKey.equalsIgnoreCase("@all")) {
            String request = getStandardRequest(RemoteIssueTypeRest.getRequestBase());

            restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

            issueTypeList = RemoteIssueTypeRest.getList(CliUtils.getJsonArray(getResponseData()));
        } else {
            // The project lookup returns the issue types embedded in the project reply, so a
            // missing project fails here through getProject.
            RemoteProjectRest projectVO = getProject(projectKey);

            issueTypeList = projectVO.getIssueTypes();
        }

        // Both branches are sorted ascending by id, so the result order does not depend on which
        // request produced it.
        Collections.sort(issueTypeList, new Comparator<RemoteIssueTypeRest>() {
            @Override
            public int compare(RemoteIssueTypeRest e1, RemoteIssueTypeRest e2) {
                return (e1.getId() < e2.getId()) ? -1 : ((e1.getId() == e2.getId()) ? 0 : 1);
            }

        });

        return issueTypeList;
    } // getIssueTypeList

    public List<RemotePriorityRest> getPriorityList() throws ClientException, RemoteRestException {
        List<RemotePriorityRest> returnList = new ArrayList<RemotePriorityRest>();
        String request = getStandardRequest("/priority");

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

        JSONArray jsonArray = CliUtils.getJsonArray(getResponseData());

        for (Object obj: jsonArray) {
            if (obj instanceof JSONObject) {
                returnList.add(new RemotePriorityRest((JSONObject) obj));
            }
        }

        return returnList;
    } // getPriorityList

    public List<RemoteResolutionRest> getResolutionList() throws ClientException, RemoteRestException {
        List<RemoteResolutionRest> returnList = new ArrayList<RemoteResolutionRest>();
        String request = getStandardRequest("/resolution");

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

        JSONArray jsonArray = CliUtils.getJsonArray(getResponseData());

        for (Object obj: jsonArray) {
            if (obj instanceof JSONObject) {
                returnList.add(new RemoteResolutionRest((JSONObject) obj));
            }
        }

        return returnList;
    } // getResolutionList

    @SuppressWarnings("unchecked")
    public SortedMap<String, RemoteFieldRest> getFieldList() throws ClientException, RemoteRestException {
        String request = getStandardRequest("/field");

        try {
            restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
        } catch (RemoteResourceNotFoundException re) {
            throw new RemoteRestException("Error accessing fields.");
        }

        // Fields are keyed by id in a TreeMap, so iteration follows string order of the ids; for
        // example, "customfield_10000" comes before "summary".
        SortedMap<String, RemoteFieldRest> returnList = new TreeMap<String, RemoteFieldRest>();
        List<JSONObject> fields = CliUtils.getJsonArray(getResponseData());

        if (fields != null) {
            for (JSONObject fieldJson: fields) {
                if (fieldJson != null) {
                    // The "schema" object supplies type, custom type, item type and custom id;
                    // those setters read from schemaJson, so a field without a schema depends on
                    // how CliUtils handles the missing value.
                    JSONObject schemaJson = CliUtils.getJson(CliUtils.getString(fieldJson, "schema"));
                    String key = CliUtils.getString(fieldJson, "id");
                    RemoteFieldRest field = new RemoteFieldRest(key, CliUtils.getString(fieldJson, "name"), CliUtils.getString(fieldJson, "description"));

                    field.setCustom(CliUtils.getBoolean(fieldJson, "custom"));
                    field.setOrderable(CliUtils.getBoolean(fieldJson, "orderable"));
                    field.setNavigable(CliUtils.getBoolean(fieldJson, "navigable"));
                    field.setSearchable(CliUtils.getBoolean(fieldJson, "searchable"));

                    // Schema info
                    field.setType(CliUtils.getString(schemaJson, "type"));
                    field.setCustomType(CliUtils.getString(schemaJson, "custom"));
                    field.setItemType(CliUtils.getString(schemaJson, "items"));
                    field.setCustomId(CliUtils.getLongOrNull(schemaJson, "customId"));

                    // A repeated id in the reply would overwrite the earlier entry, leaving one
                    // field per id.
                    returnList.put(key, field);
                }
            }
        }

        return returnList;
    } // getFieldList

    /**
     * The multi-part entity must be created by the calling method.
     *
     * @param key
     * @param entity
     * @return first attachment of the response, or null
     * @throws ClientException
     * @throws RemoteRestException
     */
    public RemoteAttachmentRest addAttachment(String key, HttpEntity entity)
            throws ClientException, RemoteRestException {
        RemoteAttachmentRest attachment = null;
        // Uploads through Apache HttpClient rather than restRequest. It therefore builds the full
        // URL itself from the server option, the service prefix and the resource path, and sends
        // its own Basic authentication header built from the user and password options.
        String request =  getString("server") + getService() + getStandardRequest("/issue/" + key + "/attachments");
        String userPassword = getString("user") + ":" + getString("password");
        // The credentials are joined as "user:password", then Base64-encoded from the bytes of the
        // platform default charset, as Basic authentication requires.
        String encoding = new String(Base64.encodeBase64(userPassword.getBytes()));
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpRequest = new HttpPost(request);

        // This is the header Jira's attachment endpoint expects on multipart uploads; without it
        // the upload request is refused.
        httpRequest.setHeader("X-Atlassian-Token", "nocheck");
        httpRequest.setHeader("Authorization", "Basic " + encoding);
        httpRequest.setEntity(entity);

        if (getVerbose()) {
            getOut().println("request: " + httpRequest.getRequestLine());
        }

        CloseableHttpResponse httpResponse = null;

        try {
            httpResponse = httpClient.execute(httpRequest);

            int responseCode = httpResponse.getStatusLine().getStatusCode();

            // Any status of 400 or above is passed to handleBadResponseCode, and the body is
            // parsed only for successful replies.
            if (responseCode >= 400) {
                handleBadResponseCode(responseCode, RequestType.POST, request, false);
            } else {
                ByteArrayOutputStream responseText = new ByteArrayOutputStream();

                // The reply body is copied into memory and converted to text so it can be logged
                // in verbose mode and then parsed as a JSON array.
                httpResponse.getEntity().writeTo(new PrintStream(responseText));
                String responseTextString = responseText.toString();

                if (getVerbose()) {
                    getOut().println("response: " + responseTextString);
                }

                JSONArray jsonArray = CliUtils.getJsonArray(responseTextString);

                // The server answers with an array of attachments; only the first is returned, and
                // an empty or unparsable array leaves the result null.
                if ((jsonArray != null) && (jsonArray.size() > 0)) {
                    JSONObject json = (JSONObject) jsonArray.get(0);
                    attachment = new RemoteAttachmentRest(json);
                }
            }
        } catch (IOException e) {
            if (debug) {
                e.printStackTrace();
            }

            // I/O failures become a ClientException, with the password hidden from the exception
            // text before it is shown.
            throw new ClientException("Invalid request: " + CliUtils.hidePassword(e.toString()));
        } finally {
            // The response and the client are closed in separate try blocks, so a failure closing
            // the response still lets the client close.
            try {
                if (httpResponse != null) {
                    httpResponse.close();
                }
            } catch (IOException e) {
                ;       // Can't do anything about this.
            }

            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                ;       // Can't do anything about this.
            }
        }

        return attachment;
    } // addAttachment

    public void removeAttachment(long id) throws ClientException, RemoteRestException {
        String request = getStandardRequest("/attachment/" + id);

        try {
            // A not-found reply is reworded to name the attachment id and both likely causes.
            restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", null);
        } catch (RemoteResourceNotFoundException re) {
            throw new RemoteRestException("Attachment not available. Either user does not have permission or the attachment with id " + id + " does not exist.");
        }
    } // removeAttachment

    @SuppressWarnings("unchecked")
    public void assignIssue(String key, String assignee) throws ClientException, RemoteRestException {
        String request = getStandardRequest("/issue/" + key + "/assignee");
        JSONObject json = new JSONObject();

        // The assignee is sent as {"name": assignee}, identifying the user by name.
        json.put("name", assignee);

        restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());
    } // assignIssue

    @SuppressWarnings("unchecked")
    public RemoteFilterRest createFilter(String name, String searchArgs, String description, boolean isFavorite) throws ClientException, RemoteRestException {
        String request = getStandardRequest("filter");
        JSONObject json = new JSONObject();

        json.put("name", name);
        json.put("description", description);
        json.put("jql", searchArgs);
        // The API spells the flag "favourite", so that key must stay as written while the Java
        // parameter is isFavorite.
        json.put("favourite", isFavorite);

        restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());

        RemoteFilterRest filter = new RemoteFilterRest(getResponseJson());
        return filter;
    } // createFilter

    @SuppressWarnings("unchecked")
    public RemoteFilterRest updateFilter(long filterId, String name, String searchArgs, String description, Boolean isFavorite)
            throws ClientException, RemoteRestException {
        String request = getStandardRequest("filter/" + filterId);
        Map<String, String> arguments = new HashMap<String, String>();

        arguments.put("expand", "");
        JSONObject json = new JSONObject();

        // Only supplied values are sent: null name, description or favourite flag and blank JQL
        // are omitted, so those properties keep their current values on the server.
        if (name != null) {
            json.put("name", name);
        }

        if (description != null) {
            json.put("description", description);
        }

        if (!StringUtils.isBlank(searchArgs)) {
            json.put("jql", searchArgs);
        }

        if (isFavorite != null) {
            json.put("favourite", isFavorite);
        }

        // The filter is first read and then updated; the returned filter is built from the reply
        // read after the PUT, which is the last request.
        restRequest(RequestType.GET, RequestContentType.JSON, request, "", json.toString());
        restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());

        RemoteFilterRest filter = new RemoteFilterRest(getResponseJson());
        return filter;
    } // updateFilter

    public RemoteFilterRest getFilter(long filterId) throws ClientException, RemoteRestException {
        String request = getStandardRequest("filter/" + filterId);

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");

        return new RemoteFilterRest(getResponseJson());
    } // getFilter

    public void deleteFilter(long filterId) throws ClientException, RemoteRestException {
        String request = getStandardRequest("filter/" + filterId);

        restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", "");
    } // deleteFilter

    public List<RemoteFilterRest> getFavoriteFilterList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteFilterRest> returnList = new ArrayList<RemoteFilterRest>();
        String request = getStandardRequest("filter/favourite");

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");

        JSONArray jsonArray = CliUtils.getJsonArray(getResponseData());

        // Reads the user's favourite filters in one request, keeping those whose name fully
        // matches the pattern, or all when the pattern is null.
        for (Object obj: jsonArray) {
            if (obj instanceof JSONObject) {
                RemoteFilterRest filter = new RemoteFilterRest((JSONObject) obj);

                if ((pattern == null) || pattern.matcher(filter.getName()).matches()) {
                    returnList.add(filter);
                }
            }

            // The limit is checked after every array element, including non-object entries that
            // were skipped, and scanning stops once the list is full.
            if (returnList.size() >= limit) {
                break;
            }
        }

        return returnList;
    } // getFavoriteFilterList

    /**
     * Search through RPC filters for filter matching filterName
     *
     * @param filterName name of filter to search for
     * @param filters List of RemoteFilters
     * @return id of match filter
     * @throws ClientException
     * @throws RemoteRestException
     */
    public Long findFilterId(String filterName, RemoteFilter[] filters) throws ClientException, RemoteRestException {
        Long id = null;

        // Linear scan for the first filter whose name equals filterName exactly, with case
        // counted; null is returned when none matches.
        for (RemoteFilter filter: filters) {
            if (filterName.equals(filter.getName())) {
                // The id is parsed with Long.parseLong, so an id that is not numeric raises
                // NumberFormatException.
                id = Long.parseLong(filter.getId());
                break;
            }
        }

        return id;
    } // findFilterId

    @SuppressWarnings("unchecked")
    public void setShareScope(String newScope) throws ClientException, RemoteRestException {
        String request = getStandardRequest("filter/defaultShareScope");
        JSONObject json = new JSONObject();

        // The scope is upper-cased before sending, so "global" becomes "GLOBAL".
        json.put("scope", newScope.toUpperCase());
        restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());
    } // setShareScope

    public RemoteServerInfo getServerInfo(boolean doHealthCheck) throws ClientException, RemoteRestException {
        String request = getStandardRequest("serverInfo");

        // Reads the server info endpoint and wraps its JSON reply.
        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

        String json = getResponseData();

        return new RemoteServerInfo(getJson(json));
    } // getServerInfo

    @SuppressWarnings("unchecked")
    public void updateUser(String user, boolean isUserId, String changeEMail, String changeFullName, String newUserId)
            throws ClientException, RemoteRestException {
        String request = getStandardRequest("user");
        Map<String, String> arguments = new HashMap<String, String>();

        // The user is addressed by user name or by key, as with getRemoteUserInfo; only the
        // properties that are supplied are written, so null email or display name leaves those
        // unchanged.
        if (isUserId) {
            arguments.put("username", user);
        } else {
            arguments.put("key", user);
        }

        JSONObject json = new JSONObject();

        if (changeEMail != null) {
            json.put("emailAddress", changeEMail);
        }

        if (changeFullName != null) {
            json.put("displayName", changeFullName);
        }

        // A new user name is applied only when it is non-blank, which is how the user is renamed
        // through the "name" property.
        if (!StringUtils.isBlank(newUserId)) {
            json.put("name", newUserId);
        }

        restRequest(RequestType.PUT, RequestContentType.JSON, request, arguments, json.toString());
    } // updateUser

    @SuppressWarnings("unchecked")
    public List<JSONObject> search(String request, String fields, int startAt, int maxResults)
            throws ClientException, RemoteRestException {

        // Runs one page of a JQL search through POST, so long queries are not limited by URL
        // length, and returns the raw issue objects of that page only.
        String postRequest = getStandardRequest("search");

        JSONObject postJson = new JSONObject();

        postJson.put("jql", request);
        postJson.put("startAt", startAt);
        postJson.put("maxResults", maxResults);


        JSONArray fieldArray = new JSONArray();

        // The comma-separated field list is split by CsvUtilities, with a single quote as the
        // quote character, into the JSON array the search body expects.
        fieldArray.addAll(CsvUtilities.csvDataAsList(fields, ",", '\'', '\n'));
        postJson.put("fields", fieldArray);

        restRequest(RequestType.POST, RequestContentType.JSON, postRequest, "", postJson.toString());

        JSONObject searchJson = CliUtils.getJson(getResponseData());

        // Only the "issues" array is returned; the total and paging values of the reply are
        // dropped.
        return CliUtils.getJsonArray(CliUtils.getString(searchJson, "issues"));
    } // search

    @SuppressWarnings("unchecked")
    public List<RemoteIssueRest> getIssueList(String request, String fields, int limit)
            throws ClientException, RemoteRestException {

        List<RemoteIssueRest> returnList = new ArrayList<RemoteIssueRest>();
        String postRequest = getStandardRequest("search");
        // Pages through a JQL search 50 issues at a time, falling back to DEFAULT_ISSUE_FIELDS
        // when fields is null. The body is reused across pages, with only startAt changed before
        // each POST.
        int maxResults = 50;

        JSONObject postJson = new JSONObject();

        postJson.put("jql", request);

        postJson.put("maxResults", maxResults);

        JSONArray fieldArray = new JSONArray();

        // For the default selector the array sent is ["*all","-comment","-worklog"].
        fieldArray.addAll(CsvUtilities.csvDataAsList((fields == null) ? DEFAULT_ISSUE_FIELDS : fields, ",", '\'', '\n'));
        postJson.put("fields", fieldArray);

        int startAt = 0;
        int total = Integer.MAX_VALUE;

        while (startAt < total) {
            // Start of the current page
            postJson.put("startAt", startAt);
            restRequest(RequestType.POST, RequestContentType.JSON, postRequest, "", postJson.toString());

            JSONObject searchJson = getResponseJson();

            // The total from each reply bounds the loop; with a total of 75 and a high limit,
            // pages start at 0 and 50, and the loop then ends.
            total = CliUtils.getInteger(searchJson, "total");

            // We have matches...get them
            JSONArray resultArray = CliUtils.getJsonArray(CliUtils.getString(searchJson, "issues"));

            for (Object obj: resultArray) {
                if (obj instanceof JSONObject) {
                    RemoteIssueRest issue = new RemoteIssueRest((JSONObject) obj);

                    returnList.add(issue);

                    if (returnList.size() >= limit) {
                        break;
                    }
                }

                if (returnList.size() >= limit) {
                    break;
                }
            }

            // startAt moves by the requested page size, not by the number of issues received, so
            // the next request starts where the server's page boundary would be.
            startAt += maxResults;

            if (returnList.size() >= limit) {
                break;
            }
        }

        return returnList;
    } // getIssueList

    @SuppressWarnings("unchecked")
    public void setTimeTracking(String key, String remainingEstimate, String originalEstimate) throws ClientException, RemoteRestException {
        // Updates only the issue's time tracking field. Estimates that are null are omitted, and
        // when both are null an empty timetracking object is sent.
        String request = getStandardRequest("issue/" + key);
        JSONObject json = new JSONObject();

        if (remainingEstimate != null) {
            json.put("remainingEstimate", remainingEstimate);
        }

        if (originalEstimate != null) {
            json.put("originalEstimate", originalEstimate);
        }

        // The null is cast to Map so the compiler picks the restRequest overload taking an
        // argument map; an uncast null would match more than one overload.
        restRequest(RequestType.PUT, RequestContentType.JSON, request, (Map<String, String>) null, "{\"fields\": {\"timetracking\": " + json.toString() + " } }");
    } // setTimeTracking

    @SuppressWarnings("unchecked")
    public RemoteProjectRest updateProject(RemoteProjectRest project) throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();

        // Sends the project's editable properties. The issue security scheme is always included,
        // written as JSON null when the project has none, while the notification and permission
        // schemes are sent only when set.
        json.put("name", project.getName());
        json.put("description", project.getDescription());
        json.put("url", project.getProjectUrl());
        json.put("assigneeType", project.getAssigneeType());

        // Writing null for a missing issue security scheme puts an explicit null into the body
        // instead of omitting the key.
        json.put("issueSecurityScheme", (project.getIssueSecurityScheme() == null) ? null : project.getIssueSecurityScheme().getId());

        if (project.getNotificationScheme() != null) {
            json.put("notificationScheme", project.getNotificationScheme().getId());
        }

        if (project.getPermissionScheme() != null) {
            json.put("permissionScheme", project.getPermissionScheme().getId());
        }

        restRequest(RequestType.PUT, RequestContentType.JSON, getStandardRequest(RemoteProjectRest.getRequest(project.getKey())), "", json.toString());

        return new RemoteProjectRest(getResponseJson());
    } // updateProject

    public JSONObject createIssue(Fields fields) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue");

        // The fields' metadata is installed for the duration of the request so that error messages
        // name custom fields; the finally block clears it even when the request throws.
        setFieldsMetaForErrors(fields.getMeta());
        try {
            restRequest(RequestType.POST, RequestContentType.JSON, request, "", fields.getJson().toString());
        } finally {
            clearFieldsMetaForErrors();
        }

        // The raw reply, which identifies the created issue, is returned without being wrapped in
        // a value object.
        return getJson(getResponseData());
    } // createIssue

    public void deleteIssue(String key) throws ClientException, RemoteRestException {
        String request = getStandardRequest("issue/" + key.toUpperCase());
        Map<String, String> arguments = new HashMap<String, String>();

        arguments.put("deleteSubtasks", "true");
        restRequest(RequestType.DELETE, RequestContentType.JSON, request, arguments, null);
    } // deleteIssue

    /*
     * These allow us to send a comment with the other field updates.
     */
    public JSONObject updateIssue(RemoteIssueRest remoteIssue, RemoteCommentRest comment) throws ClientException, RemoteRestException {
        // Builds the edit body from the issue's field JSON, adds an optional comment under
        // "update", and sends it with the metadata installed, so that errors about custom fields
        // carry their names.
        JSONObject fieldObject = remoteIssue.getFields().getJson();

        addCommentJson(fieldObject, comment);

        // Field meta is used to name custom fields in error messages.
        setFieldsMetaForErrors(remoteIssue.getFields().getMeta());

        // The metadata is cleared after this call returns normally, which keeps later messages
        // from being rewritten with this issue's fields.
        JSONObject responseJson = updateIssue(remoteIssue.getKey(), fieldObject);

        clearFieldsMetaForErrors();

        return responseJson;
    } // updateIssue

    public JSONObject updateIssue(String key, JSONObject fieldObject) throws ClientException, RemoteRestException {
        // The key is upper-cased into the path, and the field JSON is sent exactly as given.
        String request = getStandardRequest("issue/" + key.toUpperCase());

        restRequest(RequestType.PUT, RequestContentType.JSON, request, "", fieldObject.toString());

        return getJson(getResponseData());
    } // updateIssue

    @SuppressWarnings("unchecked")
    protected void addCommentJson(JSONObject json, RemoteCommentRest comment) {
        // Wraps the comment's add form as {"comment":[...]} and stores it under "update". Any
        // "update" entry already in the object is replaced, since put overwrites the key; a null
        // comment leaves the object unchanged.
        if (comment != null) {
            JSONObject commentJson = new JSONObject();
            JSONArray commentArray = new JSONArray();

            commentArray.add(comment.getAddJson());
            commentJson.put("comment", commentArray);

            /*
             * Add the comment as an "update" to the object
             */
            if (commentJson != null) {
                json.put("update", commentJson);
            }
        }
    } // addCommentJson

    /*
     * Get the create metadata for a single project and issue type.
     */
    public FieldsMeta getCreateMeta(String project, String issueType) throws ClientException, RemoteRestException {
        // Requests the create screen fields for one project and one issue type, each identified by
        // id when numeric and by key or name otherwise. Only the first project and the first issue
        // type of the reply are used.
        String request = getStandardRequest("/issue/createmeta/");

        project = project.toUpperCase();

        Map<String, String> arguments = new HashMap<String, String>();

        // The value is upper-cased before the numeric test, which leaves digits unchanged, so
        // "10000" is sent as projectIds and "abc" as projectKeys=ABC.
        if (StringUtils.isNumeric(project)) {
            arguments.put("projectIds", project);
        } else {
            arguments.put("projectKeys", project);
        }

        // An issue type such as "10001" is sent as issuetypeIds, while "Bug" is sent as
        // issuetypeNames.
        if (StringUtils.isNumeric(issueType)) {
            arguments.put("issuetypeIds", issueType);
        } else {
            arguments.put("issuetypeNames", issueType);
        }

        // The expand chain makes the reply include the fields under each project's issue types,
        // which is what FieldsMeta is built from.
        arguments.put("expand", "projects.issuetypes.fields");
        restRequest(RequestType.GET, RequestContentType.JSON, request, arguments, null);

        FieldsMeta meta = null;
        JSONArray array;
        JSONObject json = CliUtils.getJson(getResponseData());

        array = CliUtils.getJsonArray(CliUtils.getString(json, "projects"));

        // Assume there is only one of interest
        if ((array.size() > 0) && (array.get(0) instanceof JSONObject)) {
            // Querying only one project
            array = CliUtils.getJsonArray(CliUtils.getString((JSONObject) array.get(0), "issuetypes"));

            // A project that is returned without issue types means the requested type is not
            // available for it, and that case gets its own error message.
            if (array.size() > 0) {
                if (array.get(0) instanceof JSONObject) {
                    // Querying only one issue type
                    meta = new FieldsMeta(CliUtils.getJson((JSONObject) array.get(0), "fields"));
                }
            } else {
                if (getVerbose()) {
                    getOut().println("Response data: " + json);
                }

                throw new ClientException("Issue type '" + issueType + "' is not associated with project " + project + ". We were unable to access create metadata.");
            }
        }

        // meta stays null when the reply held no projects or its first issue type was not an
        // object, and both cases end in this generic error.
        if (meta == null) {
            if (getVerbose()) {
                getOut().println("Response data: " + json);
            }

            throw new ClientException("Unexpected error retrieving create metadata for project " + project + ".");
        }

        return meta;
    } // getCreateMeta

    @SuppressWarnings("unchecked")
    public FieldsMeta getAllFieldsMeta() throws ClientException, RemoteRestException {
        // Builds metadata for every field: one map keyed by field id covering all fields, and one
        // keyed by name covering only custom fields.
        String request = getStandardRequest("/field");

        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

        JSONArray jsonArray = CliUtils.getJsonArray(getResponseData());
        JSONObject fieldsJson = new JSONObject();
        Map<String, JSONObject> customNameMap = new HashMap<String, JSONObject>();

        for (Object obj: jsonArray) {
           if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;

                // Fields are stored in fieldsJson under their id, for example "customfield_10010",
                // which is the id that improveMessage later looks up.
                fieldsJson.put(CliUtils.getString(json, "id"), obj);

                if (CliUtils.getBoolean(json, "custom")) {
                    // Custom fields are also indexed by display name; if two custom fields share a
                    // name, the later one in the reply replaces the earlier.
                    customNameMap.put(CliUtils.getString(json, "name"), json);
                }
            }
        }

        FieldsMeta meta = new FieldsMeta(fieldsJson, customNameMap);

        return meta;
    } // getAllFieldsMeta

    public String convertOptionId(String id) {
        String request = getStandardRequest("/customFieldOption/" + id);

        // Turns a custom field option id into its display value. Any client or remote failure
        // returns the id itself, so the caller always gets a string and never an exception.
        try {
            restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

            return CliUtils.getString(getResponseJson(), "value");
        } catch (ClientException | RemoteRestException e) {
            if (getVerbose()) {
                 getOut().println("Ignore error retrieving option value for option :" + id + ". Error was: " + e.getMessage());
            }

            return id;
        }
    } // convertOptionId

    public String convertSecurityLevelId(String id) {
        String request = getStandardRequest("/securitylevel/" + id);

        try {
            // Same fallback as convertOptionId, but it reads the security level's "name"; an
            // unknown or unreadable id is returned unchanged.
            restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

            return CliUtils.getString(getResponseJson(), "name");
        } catch (ClientException | RemoteRestException e) {
            if (getVerbose()) {
                 getOut().println("Ignore error retrieving security level value for option :" + id + ". Error was: " + e.getMessage());
            }

            return id;
        }
    } // convertSecurityLevelId

    @SuppressWarnings("unchecked")
    public FieldMeta createCustomField(String name, String description, String typeKey, String searchKey) throws ClientException, RemoteRestException {
        String request = getStandardRequest("/field");
        // Creates a custom field from its name, description, type key and searcher key, and
        // returns its metadata parsed from the reply.
        JSONObject json = new JSONObject();

        json.put("name", name);
        json.put("description", description);
        json.put("type", typeKey);
        json.put("searcherKey", searchKey);

        try {
            restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());

            return new FieldMeta(getResponseJson());
        } catch (RemoteRestException e) {
            /*
             * A server error here most likely comes from a wrong search key.
             */
            if (getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new ClientException("Server error trying to handle the request. Likely cause is an invalid key provided in the search parameter.");
            }

            // Failures other than a server error propagate unchanged, so callers still see
            // permission and validation errors as they were.
            throw e;
        }
    } // createCustomField

} // end JiraRestClient
