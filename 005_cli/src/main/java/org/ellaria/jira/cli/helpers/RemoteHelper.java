package org.ellaria.jira.cli.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.RemoteApplicationLink;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.fields.Fields;
import org.ellaria.jira.cli.fields.FieldsMeta;
import org.ellaria.jira.cli.objects.RemoteAttachment;
import org.ellaria.jira.cli.objects.RemoteComment;
import org.ellaria.jira.cli.objects.RemoteComponent;
import org.ellaria.jira.cli.objects.RemoteField;
import org.ellaria.jira.cli.objects.RemoteFilter;
import org.ellaria.jira.cli.objects.RemoteGroup;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteIssueLinkType;
import org.ellaria.jira.cli.objects.RemoteIssueSecurityScheme;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemoteLink;
import org.ellaria.jira.cli.objects.RemoteNotificationScheme;
import org.ellaria.jira.cli.objects.RemotePermissionScheme;
import org.ellaria.jira.cli.objects.RemotePriority;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteProjectTemplate;
import org.ellaria.jira.cli.objects.RemoteResolution;
import org.ellaria.jira.cli.objects.RemoteScheme;
import org.ellaria.jira.cli.objects.RemoteServerInfo;
import org.ellaria.jira.cli.objects.RemoteStatus;
import org.ellaria.jira.cli.objects.RemoteUser;
import org.ellaria.jira.cli.objects.RemoteVersion;
import org.ellaria.jira.cli.objects.RemoteWork;

/**
 * This class contains methods to make REST calls specific to Jira.
 */
public class RemoteHelper extends DefaultRemoteHelper {

  protected final JiraClient client;
  /**
   * These field lists ask for all fields except the ones named after a minus sign.
   */
  public static final String DEFAULT_ISSUE_FIELDS = "*all,-comment,-worklog";
  public static final String DEFAULT_ISSUE_FIELDS_WITH_COMMENTS = "*all,-worklog";
  public static final String RUN_FROM_ISSUE_FIELDS = "project,parent";
  public static final String KEY_ISSUE_FIELD = "key";
  /**
   * Group 1 captures the whole id, for example "customfield_10901", and that id is used as the
   * lookup key in the field metadata.
   */
  public static final String CUSTOM_FIELD_REGEX = "(customfield_\\d+)";
  protected Pattern customFieldPattern;

  //use this field when trying to display more descriptive error messages, for example...
  //if the error message includes: "customfield_10901" we'll replace that with "customfield_10901 (Site Category)"
  protected FieldsMeta fieldsMetaForErrors = null;

  /**
   * These caches live as long as this helper and are never cleared. They also store failed
   * lookups, so each id is requested at most once.
   */
  protected Map<String, String> optionIdToString = new HashMap<>();
  protected Map<String, String> securityIdToString = new HashMap<>();

  /**
   * Constructor.
   *
   * @param client
   */
  public RemoteHelper(JiraClient client) {
    super(client);
    this.client = client;
  }

  /**
   * Retrieve the metadata about a set of fields.
   *
   * @return
   */
  protected FieldsMeta getFieldsMetaForErrors() {
    return fieldsMetaForErrors;
  }

  /**
   * Set the metadata about a set of fields.
   *
   * @param value
   */
  protected void setFieldsMetaForErrors(FieldsMeta value) {
    fieldsMetaForErrors = value;
  }

  /**
   * Clear the metadata after use.
   */
  protected void clearFieldsMetaForErrors() {
    fieldsMetaForErrors = null;
  }

  /**
   * Get the pattern used to find and expand custom field references in error messages.
   *
   * @return
   */
  protected Pattern getCustomFieldPattern() {
    // The pattern is compiled lazily on first use and then reused for every later message.
    if (customFieldPattern == null) {
      customFieldPattern = Pattern.compile(CUSTOM_FIELD_REGEX);
    }
    return customFieldPattern;
  }

  /**
   * Extract error messages from a Jira error response.
   *
   * @param data
   */
  @Override
  protected void setErrorMessages(String data) {
    //errors look like:
    //{"errorMessages":[],"errors":{"assignee":"Field 'assignee' cannot be set. It is not on the appropriate screen, or unknown."}}
    try {
      //try to extract info from a json response
      JSONObject json = client.getJsonWithVerboseLogging(data);

      //case 1: process an array
      List<String> list = (List<String>) json.get("errorMessages");
      if (list != null) {
        for (String item : list) {
          addError(item);
        }
      }

      //case 2: process a single string
      String item = JsonUtils.getString(json, "errors");
      addError(item);
    } catch (Exception TryAgain) {
      if (client.getDebug()) {
        TryAgain.printStackTrace();
      }
    }
  }

  /**
   * Make one or more error messages on the errorMessages list from the provided input if it is not
   * blank. Will make one error message per property in the JSON object; each error message will
   * include both of the key and value.
   *
   * @param item
   */
  @Override
  protected void addError(String item) {
    if (StringUtils.isNotBlank(item)) {
      if (errorMessages == null) {
        errorMessages = new ArrayList<>();
      }

      // Items of two characters or fewer, such as "{}" or "[]", are dropped without adding a
      // message.
      if (StringUtils.isNotBlank(item) && item.length() > 2) {
        JSONObject json = JsonUtils.getJsonOrNull(item);
        // A JSON object yields one message per property, in the form "assignee: Field 'assignee'
        // cannot be set...". Any other text is kept as a single message.
        if (json != null) {
          //this is probably a valid JSON object response from the server
          for (Object propName : json.keySet()) {
            String message = improveMessage(propName.toString()) + ": " + json.get(propName).toString();
            errorMessages.add(message);
          }
        } else {
          //this might just be a plain string message
          errorMessages.add(improveMessage(item));
        }
      }
    }
  }

  /**
   * Scan the provided string and if a custom field id is found augment the message to the following
   * format: field_id (Field Name). To use this method in this manner you must populate the
   * fieldsMetaForErrors reference before making the calls.
   *
   * @param value
   * @return
   */
  protected String improveMessage(String value) {
    // Annotation happens only while field metadata is set. createIssue and updateIssue set it
    // around their requests.
    if (getFieldsMetaForErrors() != null) {
      //look for the custom field IDs in messages...
      //customfield_12991
      Matcher matcher = getCustomFieldPattern().matcher(value);

      //if found append field name
      if (matcher.find()) {
        String customFieldId = matcher.group(1);
        try {
          FieldMeta fieldMeta = getFieldsMetaForErrors().get(customFieldId);
          // Only fields that the metadata marks as custom are annotated. For example,
          // "customfield_10010 is required" becomes "customfield_10010 (Team) is required" when
          // the metadata names that field Team.
          if (fieldMeta != null && fieldMeta.getCustom()) {
            value = value.replace(customFieldId, customFieldId + " (" + fieldMeta.getName() + ")");
          }
        } catch (RemoteRestException Ignore) {
          //fall through and don't make any changes to the input value
        }
      }
    }

    return value;
  }

  /**
   * Create a new user.
   *
   * @param username
   * @param password
   * @param userFullName
   * @param userEmail
   * @param notifyImmediately
   * @return remote user representing the new user
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteUser addUser(String username, String password, String userFullName, String userEmail, boolean notifyImmediately) throws ClientException, RemoteRestException {
    String request = getStandardRequest("user");

    JSONObject json = new JSONObject();
    json.put("name", username);
    json.put("password", password);
    json.put("emailAddress", userEmail);
    json.put("displayName", userFullName);

    //only include when user has specified
    if (notifyImmediately) {
      json.put("notification", "true");
    }

    try {
      restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
    } catch (RemoteResourceNotFoundException exception) {
      // On cloud, a 404 while creating a user is reported as an email address that is already in
      // use.
      if (client.isCloud()) {
        throw new ClientException("User not created likely because the email address is already assigned to another user in this instance.");
      }
      throw exception;
    }

    JSONObject data = getResponseJson();
    RemoteUser user = new RemoteUser(data);
    return user;
  }

  /**
   * Remove a user from the system.
   *
   * @param userID
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void removeUser(String userID) throws ClientException, RemoteRestException {
    String request = getStandardRequest("user");
    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("username", userID);
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, requestParameters, null);
  }

  /**
   * Add a group.
   *
   * @param groupname
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteGroup addGroup(String groupname) throws ClientException, RemoteRestException {
    String request = getStandardRequest("group");

    JSONObject json = new JSONObject();
    json.put("name", groupname);
    restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());

    JSONObject data = getResponseJson();
    RemoteGroup group = new RemoteGroup(data);
    return group;
  }

  /**
   * Remove a group.
   *
   * @param groupID
   * @param swapGroup
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void removeGroup(String groupID, String swapGroup) throws ClientException, RemoteRestException {
    String request = getStandardRequest("group");
    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("groupname", groupID);
    // The swap group is sent only when it is not blank. Otherwise the server applies its default
    // handling of the removed group.
    if (StringUtils.isNotBlank(swapGroup)) {
      requestParameters.put("swapGroup", swapGroup);
    }
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, requestParameters, null);
  }

  /**
   * Remove a user from a group.
   *
   * @param username
   * @param groupName
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void removeUserFromGroup(String username, String groupName) throws ClientException, RemoteRestException {
    String request = getStandardRequest("group/user");
    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("username", username);
    requestParameters.put("groupname", groupName);
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, requestParameters, null);
  }

  /**
   * Add a user to a group.
   *
   * @param username
   * @param groupName
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void addUserToGroup(String username, String groupName) throws ClientException, RemoteRestException {
    String request = getStandardRequest("group/user");
    Map<String, String> requestParameters = new HashMap<>();
    // The group goes in the query string and the user goes in the JSON body.
    requestParameters.put("groupname", groupName);
    JSONObject json = new JSONObject();
    json.put("name", username);
    restRequest(RequestType.POST, RequestContentType.JSON, request, requestParameters, json.toString());
  }

  /**
   * Get information for a user with a given user ID or key.
   *
   * @param userId
   * @param usernameParameter true to look up by user name, false to look up by key
   * @return remote user with info from the system
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteUser getRemoteUserInfo(String userId, boolean usernameParameter) throws ClientException, RemoteRestException {
    String request = getStandardRequest("user");
    Map<String, String> requestParameters = new HashMap<>();

    // The id is sent either as a username or as a key, never both.
    if (usernameParameter) {
      requestParameters.put("username", userId);
    } else {
      requestParameters.put("key", userId);
    }

    // Expanding "groups" includes the user's group memberships in the response.
    requestParameters.put("expand", "groups");
    // This lookup uses the retrying request variant, while the other user and group calls use a
    // single request.
    restRequestWithRetry(RequestType.GET, RequestContentType.JSON, request, requestParameters, "");
    JSONObject data = client.getJsonWithVerboseLogging(getResponseData());
    RemoteUser remoteUser = new RemoteUser(data);
    return remoteUser;
  }

  /**
   * Get a remote group.
   *
   * @param groupName
   * @return remote group with info from the system
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteGroup getRemoteGroup(String groupName, boolean expand) throws ClientException, RemoteRestException {
    String request = getStandardRequest("group");
    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("groupname", groupName);

    // Without expand, the group comes back without its member list.
    if (expand) {
      requestParameters.put("expand", "users");
    }

    restRequest(RequestType.GET, RequestContentType.JSON, request, requestParameters, "");
    JSONObject json = client.getJsonWithVerboseLogging(getResponseData());
    RemoteGroup group = new RemoteGroup(json);
    return group;
  }

  /**
   * Get a list of the users in a group. This implementation makes multiple requests to the server
   * and filters the output.
   *
   * @param groupName
   * @param limit the maximum number of records to retrieve
   * @param pattern to further filter the results
   * @return list of users in the group
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteUser> getGroupUserList(String groupName, int limit, Pattern pattern) throws ClientException, RemoteRestException {
    String request = getStandardRequest("group");
    List<RemoteUser> users = new ArrayList<>();
    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("groupname", groupName);
    requestParameters.put("expand", "users");

    //the available number of user records; updated from the first response
    int maxRecords = Integer.MAX_VALUE;

    //number of users requested per call
    int maxRecordsPerRequest = 50;

    // The server sizes each page through the expand value rather than a startAt parameter, so this
    // loop moves the range itself. The loop ends once startingRecord reaches the "size" reported
    // by the previous response, or once the limit is reached.
    for (int startingRecord = 0; startingRecord < maxRecords; startingRecord += maxRecordsPerRequest) {
      //expand parameter looks like: users[48:96]
      //the range is zero-based, so subtract one from maximum
      int maxRecord = startingRecord + maxRecordsPerRequest - 1;
      requestParameters.put("expand", "users[" + startingRecord + ":" + maxRecord + "]");

      //get the user records
      restRequest(RequestType.GET, RequestContentType.JSON, request, requestParameters, "");
      JSONObject json = client.getJsonWithVerboseLogging(getResponseData());

      //verify this is the group we expected to get
      if (client.getDebug()) {
        client.getOut().println("real group name: " + JsonUtils.getString(json, "name"));
      }

      //users looks like: {"size":12,"items":[{"displayName":...,"emailAddress":...,"name":...,"active":...}]}
      JSONObject users_object = JsonUtils.getJson(JsonUtils.getString(json, "users"));
      // This replaces the Integer.MAX_VALUE placeholder with the real member count. With a size of
      // 120, the requests are 0:49, 50:99 and 100:149, then the loop stops at 150.
      maxRecords = JsonUtils.getInteger(users_object, "size");
      JSONArray users_array = JsonUtils.getJsonArray(JsonUtils.getString(users_object, "items"));

      for (Object data : users_array) {
        if (!(data instanceof JSONObject)) {
          continue;
        }

        RemoteUser user = new RemoteUser((JSONObject) data);

        //decide if we add this to the output
        if (pattern != null) {
          // A user is kept when the pattern fully matches any one of its id, display name or email
          // address.
          if (!pattern.matcher(user.getUserId()).matches()
                  && !pattern.matcher(user.getDisplayName()).matches()
                  && !pattern.matcher(user.getEmailAddress()).matches()) {
            continue;
          }
        }

        users.add(user);
        // The inner break stops the current page once the limit is met, and the check below then
        // ends the paging.
        if (users.size() >= limit) {
          break;
        }
      }

      //quick exit if we are done
      if (users.size() >= limit) {
        break;
      }

      //go grab the next set
    }

    //done
    Collections.sort(users);
    return users;
  }

  /**
   * Get a list of the groups available from the group picker, filtered by the pattern.
   *
   * @param pattern to further filter the results
   * @return list of groups
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteGroup> getGroupList(int maxCount, Pattern pattern) throws ClientException, RemoteRestException {
    String request = getStandardRequest("groups/picker");
    List<RemoteGroup> groups = new ArrayList<>();

    //ask for all groups in one request
    int maxResultsThisRequest = Integer.MAX_VALUE;

    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("maxResults", Integer.toString(maxResultsThisRequest));

    int totalMaxAvailable = Integer.MAX_VALUE;
    // The step equals Integer.MAX_VALUE and no startAt is sent, so in practice this makes a single
    // request. After it, startingRecord becomes Integer.MAX_VALUE, which cannot be less than any
    // int total.
    for (int startingRecord = 0; startingRecord < totalMaxAvailable; startingRecord += maxResultsThisRequest) {
      //get the group records
      restRequest(RequestType.GET, RequestContentType.JSON, request, requestParameters, "");
      JSONObject json = client.getJsonWithVerboseLogging(getResponseData());

      //response looks like: {"total":4,"groups":[{"name":...,"html":...,"labels":...}, ...]}
      totalMaxAvailable = JsonUtils.getInteger(json, "total");
      JSONArray groups_array = JsonUtils.getJsonArray(JsonUtils.getString(json, "groups"));
      // A response without a "groups" array ends the loop with whatever has been collected so far,
      // which may be nothing.
      if (groups_array == null) {
        break;
      }

      for (Object data : groups_array) {
        if (!(data instanceof JSONObject)) {
          continue;
        }

        RemoteGroup group = new RemoteGroup((JSONObject) data);

        //decide if we add this to the output
        if (pattern != null) {
          if (!pattern.matcher(group.getName()).matches()) {
            continue;
          }
        }

        //add this one to the list
        groups.add(group);
        if (groups.size() >= maxCount) {
          break;
        }
      }

      //quick exit if we are done
      if (groups.size() >= maxCount) {
        break;
      }

      //go grab the next set
    }

    //done
    Collections.sort(groups);
    return groups;
  }

  /**
   * Search JIRA for a user. The records are requested page by page until no more are returned or
   * the limit is reached.
   *
   * @param userName
   * @param includeInactivePeople
   * @param maxCount
   * @param pattern
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteUser> searchForUser(String userName, boolean includeInactivePeople, int maxCount, Pattern pattern) throws ClientException, RemoteRestException {
    String request = getStandardRequest("user") + "/search";
    List<RemoteUser> users = new ArrayList<>();

    //the number of records requested per call
    int maxResultsThisRequest = 100;

    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("username", userName);
    requestParameters.put("maxResults", Integer.toString(maxResultsThisRequest));
    requestParameters.put("includeInactive", includeInactivePeople ? "true" : "false");

    // This loop has no upper bound of its own. It ends only on an empty page or when maxCount
    // matching users have been collected, so a filter that never matches reads every page.
    for (int searchOffset = 0; ; searchOffset += maxResultsThisRequest) {
      requestParameters.put("startAt", Integer.toString(searchOffset));

      //process the records we are getting back until the array length is zero
      restRequest(RequestType.GET, RequestContentType.JSON, request, requestParameters, "");
      List<RemoteUser> list = RemoteUser.getRemoteUserList(JsonUtils.getJsonArray(getResponseData()));
      for (RemoteUser user : list) {
        //decide if we add this to the output
        if (pattern != null) {
          if (!pattern.matcher(user.getUserId()).matches()
                  && !pattern.matcher(user.getDisplayName()).matches()
                  && !pattern.matcher(user.getEmailAddress()).matches()) {
            continue;
          }
        }

        //add this one to the list
        users.add(user);
        if (users.size() >= maxCount) {
          break;
        }
      }

      //stop when no more records are returned
      if (list.size() == 0) {
        break;
      }

      //quick exit if we are done
      if (users.size() >= maxCount) {
        break;
      }

      //go grab the next set of records
    }

    //done
    return users;
  }

  /**
   * Create a new project.
   *
   * @param newRemoteProject Remote object containing the desired info for the new project
   * @param remoteTemplate
   * @return Remote object with the info from the server after the object has been created
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteProject createProject(RemoteProject newRemoteProject, RemoteProjectTemplate remoteTemplate) throws ClientException, RemoteRestException {
    //if assignee type is blank, try unassigned first
    String assigneeType = newRemoteProject.getAssigneeType();
    // This is true only when no assignee type was given. UNASSIGNED is tried first, and
    // PROJECT_LEAD is used only as a fallback.
    boolean isTryDefaultAssignee = !StringUtils.isNotBlank(newRemoteProject.getAssigneeType());

    //create JSON representing the project then make the server call
    JSONObject json = new JSONObject();
    json.put("key", newRemoteProject.getKey());
    json.put("name", newRemoteProject.getName());
    json.put("description", newRemoteProject.getDescription());
    json.put("assigneeType", isTryDefaultAssignee ? "UNASSIGNED" : assigneeType);
    json.put("lead", newRemoteProject.getLead());
    json.put("url", newRemoteProject.getProjectUrl());
    json.put("projectTemplateKey", remoteTemplate.getItemModuleCompleteKey());
    json.put("projectTypeKey", remoteTemplate.getProjectTypeKey());
    if (newRemoteProject.getProjectCategory() != null) {
      json.put("categoryId", newRemoteProject.getProjectCategory().getId());
    }

    try {
      restRequest(RequestType.POST, RequestContentType.JSON, getStandardRequest(RemoteProject.getRequestBase()), "", json.toString());
    } catch (RemoteRestException Ignore) {
      // The request is retried only when no assignee type was given and the server rejected
      // UNASSIGNED with a message containing "Invalid default". Any other failure, including one
      // on the retry, propagates to the caller.
      if (isTryDefaultAssignee && Ignore.getMessage().contains("Invalid default")) {
        //try setting it to the project leader as default
        json.put("assigneeType", "PROJECT_LEAD");
        restRequest(RequestType.POST, RequestContentType.JSON, getStandardRequest(RemoteProject.getRequestBase()), "", json.toString());
      } else {
        throw Ignore;
      }
    }

    // The request that succeeded, first or retry, leaves its response in place to be read here.
    newRemoteProject = new RemoteProject(getResponseJson());
    return newRemoteProject;
  }

  /**
   * Retrieve an existing project.
   *
   * @param projectIdString ID of the target project
   * @return Remote object with info about the target project
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteProject getProject(String projectIdString) throws ClientException, RemoteRestException {
    String request = getStandardRequest(RemoteProject.getRequest(projectIdString));
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

    RemoteProject remoteProject = new RemoteProject(getResponseJson());
    return remoteProject;
  }

  /**
   * For the given remote project make three server calls to add the notification, issue security,
   * and permission scheme information. Always retrieves this information; no caching.
   *
   * @param remoteProject
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void addSchemeInfo(RemoteProject remoteProject) throws ClientException, RemoteRestException {
    //get the scheme information from the server
    boolean missingInformation = false;

    try {
      JSONObject json = getSchemeJson(remoteProject.getKey(), "IssueSecurityScheme");
      // getSchemeJson returns null when the project has no issue security scheme. That null is
      // stored as a null scheme instead of wrapping an empty object.
      remoteProject.setIssueSecurityScheme(json == null ? null : new RemoteIssueSecurityScheme(json));
    } catch (RemoteRestException Ignore) {
      // A 403 here is not fatal. The project is flagged as missing scheme information, and its
      // issue security scheme is left unchanged.
      if (getResponseCode() == 403) {
        //no permission to access issue security scheme
        missingInformation = true;
      } else {
        throw Ignore;
      }
    }

    try {
      JSONObject json = getSchemeJson(remoteProject.getKey(), "NotificationScheme");
      remoteProject.setNotificationScheme(new RemoteNotificationScheme(json));
    } catch (RemoteRestException Ignore) {
      // Both 403 and 400 count as missing permission for notification schemes. The 500 and 404
      // cases below are recognised by substrings of the exception text, so they depend on the
      // wording the server returns.
      if (getResponseCode() == 403 || getResponseCode() == 400) {
        //no permission
        missingInformation = true;
      } else if (getResponseCode() == 500 && Ignore.toString().contains("ntern")) {
        //internal error reported for the notification scheme
        remoteProject.setNotificationScheme(null);
      } else if (getResponseCode() == 404 && (Ignore.toString().contains("otif") || Ignore.toString().contains("enachrich"))) {
        //notification scheme not found
        remoteProject.setNotificationScheme(null);
      } else {
        throw Ignore;
      }
    }

    try {
      JSONObject json = getSchemeJson(remoteProject.getKey(), "PermissionScheme");
      remoteProject.setPermissionScheme(new RemotePermissionScheme(json));
    } catch (RemoteRestException Ignore) {
      if (getResponseCode() == 403) {
        //no permission to read permission scheme
        missingInformation = true;
      } else {
        throw Ignore;
      }
    }

    // This is set once, after all three lookups. Any single 403 or 400 that was tolerated above
    // marks the project as incomplete.
    remoteProject.setSchemeInformationNotAvailable(missingInformation);
  }

  /**
   * Get the specific JSON for the requested scheme type from the default endpoint associated with the target project.
   *
   * @param projectIdString target project key
   * @param schemeType e.g., "IssueSecurityScheme"
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public JSONObject getSchemeJson(String projectIdString, String schemeType) throws ClientException, RemoteRestException {
    // The project key is upper-cased before it is placed in the path, so a key like "abc" is
    // requested as "ABC".
    String request = getStandardRequest(RemoteProject.getRequest(projectIdString.toUpperCase(), schemeType));

    try {
      restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    } catch (RemoteRestException Ignore) {
      //if this call triggers a 404 then there is no issue security for this project
      if (schemeType=="IssueSecurityScheme" && getResponseCode() == 404) {
        if (client.getVerbose()) {
          client.getOut().println("404 indicates there is no issue security associated with this project.");
        }
        // A null return means there is no issue security scheme for this project. Every other
        // failure is rethrown after an optional verbose message.
        return null;
      }

      if (client.getVerbose()) {
        client.getOut().println("Error trying to get " + schemeType + " information for project " + projectIdString);
      }

      throw Ignore;
    }

    return getResponseJson();
  }

  /**
   * Get a list of the schemes for requested type.
   *
   * @param schemeType
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteScheme> getSchemeList(String schemeType) throws ClientException, RemoteRestException {
    List<RemoteScheme> schemes = new ArrayList<>();

    String jsonKey = getSchemeJsonKey(schemeType);
    boolean isPaginated = "NotificationScheme".equals(schemeType);
    // Only notification schemes are fetched page by page, and at one record per request. The other
    // scheme types come back from a single request with no paging parameters.
    int maxRecordsPerRequest = isPaginated ? 1 : Integer.MAX_VALUE;
    Map<String, String> requestParameters = new HashMap<>();
    if (isPaginated) {
      requestParameters.put("maxResults", Integer.toString(maxRecordsPerRequest));
    }
    for (int startingRecord = 0; ; startingRecord += maxRecordsPerRequest) {
      //only notification schemes are requested page by page
      if (isPaginated) {
        requestParameters.put("startAt", Integer.toString(startingRecord));
      }
      restRequest(RequestType.GET, RequestContentType.JSON, getStandardRequest(RemoteScheme.getRequest(schemeType)), requestParameters, null);

      JSONObject json = getResponseJson();
      JSONArray schemeJsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, jsonKey));
      for (Object object : schemeJsonArray) {
        if (!(object instanceof JSONObject)) {
          continue;
        }
        schemes.add(newScheme((JSONObject) object, schemeType));
      }

      //exit if not paginated, or if the list is complete
      if (!isPaginated || schemes.size() >= JsonUtils.getInteger(json, "total")) {
        break;
      }

      //go grab the next set
    }

    return schemes;
  }

  /**
   * Factory method to create an appropriate scheme; the caller can hide the conditional logic.
   *
   * @param object
   * @param schemeType
   * @return
   */
  protected RemoteScheme newScheme(JSONObject object, String schemeType) {
    switch (schemeType) {
      case "IssueSecurityScheme": {
        return new RemoteIssueSecurityScheme(object);
      }
      case "NotificationScheme": {
        return new RemoteNotificationScheme(object);
      }
      case "PermissionScheme": {
        return new RemotePermissionScheme(object);
      }
      default: {
        return null;
      }
    }
  }

  /**
   * Get the name of the expected key for this type of scheme. Different calls return with different
   * keys; look for schemes under appropriate key.
   *
   * @param schemeType
   * @return
   */
  protected String getSchemeJsonKey(String schemeType) {
    String jsonKey = null;
    switch (schemeType) {
      case "IssueSecurityScheme": {
        jsonKey = "issueSecuritySchemes";
        break;
      }
      case "NotificationScheme": {
        jsonKey = "values";
        break;
      }
      case "PermissionScheme": {
        jsonKey = "permissionSchemes";
        break;
      }
    }
    return jsonKey;
  }

  /**
   * Get the component with the provided ID.
   *
   * @param componentId
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public JSONObject getComponent(String componentId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("component/" + componentId);
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

    //return JSON JIRA data
    JSONObject data = client.getJsonWithVerboseLogging(getResponseData());
    return data;
  }

  /**
   * Add a new component.
   *
   * @param newRemoteComponent representing the new component we want to add
   * @return remote component representing the newly created component
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteComponent addComponent(RemoteComponent newRemoteComponent) throws ClientException, RemoteRestException {
    String request = getStandardRequest("component");
    restRequest(RequestType.POST, RequestContentType.JSON, request, "", newRemoteComponent.getJson().toString());
    return new RemoteComponent(getResponseJson());
  }

  /**
   * Update a component with the given id. Use this to change the component name, description, lead,
   * or default assignee settings.
   *
   * @param componentId
   * @param remoteComponent
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void updateComponent(String componentId, RemoteComponent remoteComponent) throws ClientException, RemoteRestException {
    String request = getStandardRequest("component/" + componentId);
    restRequest(RequestType.PUT, RequestContentType.JSON, request, "", remoteComponent.getJson().toString());
  }

  /**
   * Delete a component. Optionally swap components on issues.
   *
   * @param componentId component to be deleted
   * @param swapId component to be swapped on issues
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void deleteComponent(String componentId, String swapId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("component/" + componentId);
    Map<String, String> requestParameters = new HashMap<>();
    // Both parameters are sent only when a swap id is given. Otherwise the component is deleted
    // without moving its issues.
    if (swapId != null) {
      requestParameters.put("moveIssuesTo", swapId);
      requestParameters.put("component", "swap");
    }
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, requestParameters, null);
  }

  /**
   * Add a new version.
   *
   * @param remoteVersion representing the new version we want to add
   * @return remote version representing the newly created version
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteVersion addVersion(RemoteVersion remoteVersion) throws ClientException, RemoteRestException {
    String request = getStandardRequest("/version");
    restRequest(RequestType.POST, RequestContentType.JSON, request, "", remoteVersion.getJson().toString());
    return new RemoteVersion(getResponseJson());
  }

  /**
   * Get information about a version.
   *
   * @param versionId
   * @return JSON data for the version
   * @throws ClientException
   * @throws RemoteRestException
   */
  public JSONObject getVersion(String versionId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("version/" + versionId);
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    JSONObject data = client.getJsonWithVerboseLogging(getResponseData());
    return data;
  }

  /**
   * Delete a version. Optionally swap versions on issues.
   *
   * @param versionId version to be deleted
   * @param affectsSwapId affected version to be swapped
   * @param fixSwapId fix version to be swapped
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void deleteVersion(String versionId, String affectsSwapId, String fixSwapId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("version/" + versionId);
    Map<String, String> requestParameters = new HashMap<>();
    // The affected-version and fix-version swaps are independent, and each one is sent only when
    // its id is given.
    if (affectsSwapId != null) {
      requestParameters.put("moveAffectedIssuesTo", affectsSwapId);
      requestParameters.put("affects", "swap");
    }
    if (fixSwapId != null) {
      requestParameters.put("moveFixIssuesTo", fixSwapId);
      requestParameters.put("fix", "swap");
    }
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, requestParameters, null);
  }

  /**
   * Update a version with the given id.
   *
   * @param remoteVersion
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void updateVersion(RemoteVersion remoteVersion) throws ClientException, RemoteRestException {
    String request = getStandardRequest("version/" + remoteVersion.getId());
    restRequest(RequestType.PUT, RequestContentType.JSON, request, "", remoteVersion.getJson().toString());
  }

  /**
   * Release a version.
   *
   * @param versionId
   * @param released
   * @param releaseDate
   * @param description
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void releaseVersion(String versionId, boolean released, String releaseDate, String description) throws ClientException, RemoteRestException {
    String request = getStandardRequest("version/" + versionId);

    JSONObject json = new JSONObject();
    json.put("released", released);
    // Null values are left out, so only the released flag is sure to change.
    if (releaseDate != null) {
      json.put("releaseDate", releaseDate);
    }
    if (description != null) {
      json.put("description", description);
    }
    restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());
  }

  /**
   * (Un)Archive a version.
   *
   * @param versionId
   * @param archive
   * @param description
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void archiveVersion(String versionId, boolean archive, String description) throws ClientException, RemoteRestException {
    String request = getStandardRequest("version/" + versionId);

    JSONObject json = new JSONObject();
    json.put("archived", archive);
    // A null description is left out, so only the archived flag changes.
    if (description != null) {
      json.put("description", description);
    }
    restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());
  }

  /**
   * Move a version (reprioritize).
   *
   * @param versionId
   * @param afterId
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void moveVersion(String versionId, String afterId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("version/" + versionId + "/move");

    JSONObject json = new JSONObject();
    // "-1" moves the version to the first position and an empty string moves it to the last. Any
    // other value is taken as the id of the version to place it after.
    if ("-1".equals(afterId)) {
      json.put("position", "First");
    } else if ("".equals(afterId)) {
      json.put("position", "Last");
    } else {
      json.put("after", afterId);
    }
    restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
  }

  /**
   * Get an issue from Jira.
   *
   * @param issue
   * @param includeMeta true when we want to get the field meta
   * @param overrideScreenSecurity
   * @param includeChangeLog
   * @param includeComments
   * @return a remote issue object
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteIssue getIssueRest(String issue, boolean includeMeta, boolean overrideScreenSecurity, boolean includeChangeLog, boolean includeComments) throws ClientException, RemoteRestException {
    // Comments are included only when asked for. Worklogs are always left out.
    String fields = includeComments ? DEFAULT_ISSUE_FIELDS_WITH_COMMENTS : DEFAULT_ISSUE_FIELDS;
    return getIssueRest(issue, fields, includeMeta, overrideScreenSecurity, includeChangeLog, true);
  }

  /**
   * Get a remote issue from the server given the issue key and some parameters.
   *
   * @param issue
   * @param fields
   * @param includeMeta
   * @param overrideScreenSecurity
   * @param includeChangeLog
   * @param throwException
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteIssue getIssueRest(String issue, String fields, boolean includeMeta, boolean overrideScreenSecurity, boolean includeChangeLog, boolean throwException) throws ClientException, RemoteRestException {
    // The key is upper-cased here and again inside getJsonIssue. The key is the marker that the
    // response is a real issue.
    JSONObject json = getJsonIssue(issue.toUpperCase(), fields, includeMeta, overrideScreenSecurity, includeChangeLog, throwException);

    //the returned data may be missing the issue key; retry once in that case
    if (JsonUtils.getString(json, "key") == null) {
      if (client.getVerbose()) {
        client.getOut().println("Incorrect json data recieved. Retry. Data returned:\n" + json);
      }

      //retry without restricting the fields
      json = getJsonIssue(issue.toUpperCase(), null, includeMeta, overrideScreenSecurity, includeChangeLog, throwException);

      if (JsonUtils.getString(json, "key") == null) {
        // There are at most two requests. If the second response also lacks a key, the call fails
        // instead of building an issue from incomplete data.
        throw new ClientException("Incorrect data returned from JIRA REST API. No issue key was returned. Report to your administrator.");
      }
    }

    RemoteIssue remote = new RemoteIssue(json);
    return remote;
  }

  /**
   * Get an issue from Jira using the default fields and the provided fields meta.
   *
   * @param issue
   * @param fieldsMeta meta information for the fields
   * @return a remote issue object
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteIssue getIssueRest(String issue, FieldsMeta fieldsMeta) throws ClientException, RemoteRestException {
    // This uses the default field set, which leaves out comments and worklogs.
    return getIssueRest(issue, fieldsMeta, DEFAULT_ISSUE_FIELDS);
  }

  /**
   * Get an issue from Jira with the requested fields and the provided fields meta.
   *
   * @param issue
   * @param fieldsMeta meta information for the fields
   * @param fieldsList comma separated list of fields to retrieve
   * @return a remote issue object
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteIssue getIssueRest(String issue, FieldsMeta fieldsMeta, String fieldsList) throws ClientException, RemoteRestException {
    // The field metadata is passed on so the issue's fields are read using it. A debug stream is
    // supplied only in debug mode.
    JSONObject json = getJsonIssue(issue, fieldsList, false, false, false, true);
    RemoteIssue remote = new RemoteIssue(json, fieldsMeta, client.getDebug() ? client.getOut() : null);
    return remote;
  }

  /**
   * Retrieves an issue as JSON from the server.
   *
   * @param issue
   * @param includeChangeLog
   * @param includeComments
   * @return JSON object representing the remote issue on the server
   * @throws ClientException
   * @throws RemoteRestException
   */
  @Deprecated
  public JSONObject getJsonIssue(String issue, boolean includeChangeLog, boolean includeComments) throws ClientException, RemoteRestException {
    String fields = includeComments ? DEFAULT_ISSUE_FIELDS_WITH_COMMENTS : DEFAULT_ISSUE_FIELDS;
    return getJsonIssue(issue, fields, includeChangeLog, true);
  }

  /**
   * Retrieves an issue as JSON from the server.
   *
   * @param issue
   * @param fields
   * @param includeChangeLog
   * @param throwException
   * @return JSON object representing the remote issue on the server
   * @throws ClientException
   * @throws RemoteRestException
   */
  @Deprecated
  public JSONObject getJsonIssue(String issue, String fields, boolean includeChangeLog, boolean throwException) throws ClientException, RemoteRestException {
    //meta and override security default to false
    return getJsonIssue(issue, fields, false, false, includeChangeLog, throwException);
  }

  /**
   * Retrieves an issue as JSON from the server.
   *
   * @param issue
   * @param fields
   * @param includeMeta
   * @param overrideScreenSecurity
   * @param includeChangeLog
   * @param throwException
   * @return JSON object representing the remote issue on the server
   * @throws ClientException
   * @throws RemoteRestException
   */
  public JSONObject getJsonIssue(String issue, String fields, boolean includeMeta, boolean overrideScreenSecurity, boolean includeChangeLog, boolean throwException) throws ClientException, RemoteRestException {
    // Keys are upper-cased so that the path and the not-found message use the same form.
    issue = issue.toUpperCase();

    String request = getStandardRequest("issue/" + issue);
    StringBuilder sb = new StringBuilder();

    //include the edit meta
    if (includeMeta) {
      sb.append("editmeta,");
    }

    //include the change log
    if (includeChangeLog) {
      sb.append("changelog,");
    }

    Map<String, String> requestParameters = new HashMap<>();
    if (sb.length() > 0) {
      requestParameters.put("expand", sb.toString());
    }
    // A blank or null fields string sends no "fields" parameter, which leaves the choice of fields
    // to the server.
    if (StringUtils.isNotBlank(fields)) {
      requestParameters.put("fields", fields);
    }

    if (overrideScreenSecurity) {
      requestParameters.put("overrideScreenSecurity", "true");
    }

    //try to get the issue
    try {
      // A 404 becomes a ClientException naming the upper-cased key. Other REST errors propagate
      // unchanged.
      restRequest(RequestType.GET, RequestContentType.JSON, request, requestParameters, null);
    } catch (RemoteResourceNotFoundException Ignore) {
      //client has asked for data on an issue that does not exist in this instance
      throw new ClientException("Issue " + issue + " does not exist.");
    }

    return getResponseJson();
  }

  /**
   * Get a single remoteComment by ID.
   *
   * @param remoteIssue
   * @param commentId
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteComment getComment(RemoteIssue remoteIssue, long commentId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + remoteIssue.getKey() + "/comment/" + commentId);
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    return new RemoteComment(getResponseJson());
  }

  /**
   * Remove a comment with the given ID.
   *
   * @param issueId
   * @param commentId
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void removeComment(String issueId, long commentId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId.toUpperCase() + "/comment/" + commentId);
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", null);
  }

  /**
   * Add a comment to the specified issue. If remote comment has visibility then add it.
   *
   * @param issueId
   * @param comment
   * @return new comment on the server
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteComment addComment(String issueId, RemoteComment comment) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId.toUpperCase() + "/comment");
    JSONObject json = new JSONObject();
    json.put("body", comment.getBody());

    // Visibility is sent only when it is set. Otherwise the comment gets the server's default
    // visibility.
    if (comment.getVisibility() != null) {
      json.put("visibility", comment.getVisibility().getJson());
    }

    restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
    return new RemoteComment(getResponseJson());
  }

  /**
   * Update the comment with the given ID.
   *
   * @param issueId
   * @param comment
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void updateComment(String issueId, RemoteComment comment) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId.toUpperCase() + "/comment/" + comment.getId());
    JSONObject json = new JSONObject();
    json.put("body", comment.getBody());

    // The body is replaced with the given text, and visibility is sent only when it is set.
    if (comment.getVisibility() != null) {
      json.put("visibility", comment.getVisibility().getJson());
    }

    restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());
  }

  /**
   * Get the work with the given ID.
   *
   * @param issueId
   * @param workId
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteWork getWork(String issueId, String workId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId.toUpperCase() + "/worklog/" + workId);
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    return new RemoteWork(getResponseJson());
  }

  /**
   * Add work to the specified issue on the remote server.
   *
   * @param issueId
   * @param remoteWork
   * @param autoAdjustEstimate
   * @param adjustEstimate
   * @return new work on the server
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteWork addWork(String issueId, RemoteWork remoteWork, boolean autoAdjustEstimate, String adjustEstimate) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId.toUpperCase() + "/worklog");
    Map<String, String> requestParameters = new HashMap<>();
    // "auto" takes precedence. Otherwise a blank estimate means "leave", and a non-blank one means
    // "new" with that value. newEstimate is sent whatever its value.
    requestParameters.put("adjustEstimate", autoAdjustEstimate ? "auto" : StringUtils.isBlank(adjustEstimate) ? "leave" : "new");
    requestParameters.put("newEstimate", adjustEstimate);

    JSONObject json = remoteWork.getJson(true);
    restRequest(RequestType.POST, RequestContentType.JSON, request, requestParameters, json.toString());
    return new RemoteWork(getResponseJson());
  }

  /**
   * Update work on the specified issue.
   *
   * @param issueId
   * @param workId
   * @param remoteWork
   * @param autoAdjustEstimate
   * @param adjustEstimate
   * @param clientUpdatedTimeSpent
   * @return updated work on the server
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteWork updateWork(String issueId, String workId, RemoteWork remoteWork, boolean autoAdjustEstimate, String adjustEstimate, boolean clientUpdatedTimeSpent) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId.toUpperCase() + "/worklog/" + workId);
    // Unlike addWork, newEstimate is sent here only when an estimate is actually given.
    boolean hasEstimate = StringUtils.isNotBlank(adjustEstimate);
    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("adjustEstimate", autoAdjustEstimate ? "auto" : hasEstimate ? "new" : "leave");
    if (hasEstimate) {
      requestParameters.put("newEstimate", adjustEstimate);
    }

    // The flag decides whether the time spent set on the client is included in the update body.
    JSONObject json = remoteWork.getJson(clientUpdatedTimeSpent);
    restRequest(RequestType.PUT, RequestContentType.JSON, request, requestParameters, json.toString());
    return new RemoteWork(getResponseJson());
  }

  /**
   * Remove existing work entry for the indicated issue.
   *
   * @param issueId
   * @param workId
   * @param autoAdjustEstimate
   * @param adjustEstimate
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void removeWork(String issueId, String workId, boolean autoAdjustEstimate, String adjustEstimate) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId.toUpperCase() + "/worklog/" + workId);
    Map<String, String> requestParameters = new HashMap<>();
    // The same auto, leave and new choice as in addWork applies, but the value is sent under the
    // "estimate" parameter.
    requestParameters.put("adjustEstimate", autoAdjustEstimate ? "auto" : StringUtils.isBlank(adjustEstimate) ? "leave" : "new");
    requestParameters.put("estimate", adjustEstimate);
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, requestParameters, null);
  }

  /**
   * Get all the work associated with this issue.
   *
   * @param issue
   * @param maxCount
   * @param pattern
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteWork> getWorkList(String issue, int maxCount, Pattern pattern) throws ClientException, RemoteRestException {
    List<RemoteWork> merged_list = new ArrayList<>();
    String request;
    Map<String, String> requestParameters;
    request = getStandardRequest("issue/" + issue.toUpperCase() + "/worklog");

    requestParameters = new HashMap<>();

    // The worklogs are fetched in a single request with no paging, and the filtering and maxCount
    // apply only to what that one response contains.
    restRequest(RequestType.GET, RequestContentType.JSON, request, requestParameters, "");
    JSONObject json = getResponseJson();
    JSONArray list = JsonUtils.getJsonArray(JsonUtils.getString(json, "worklogs"));

    for (Object data : list) {
      if (!(data instanceof JSONObject)) {
        continue;
      }

      RemoteWork remoteWork = new RemoteWork((JSONObject) data);

      //decide if we add this to the output
      if (pattern != null) {
        // The pattern must match the whole comment, because matches() is used, not find().
        if (!pattern.matcher(remoteWork.getComment()).matches()) {
          continue;
        }
      }

      merged_list.add(remoteWork);
      if (merged_list.size() >= maxCount) {
        break;
      }
    }

    return merged_list;
  }

  /**
   * Run a transition on the remote server.
   *
   * @param remoteIssue
   * @param transitionId
   * @param comment
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void transitionIssue(RemoteIssue remoteIssue, long transitionId, RemoteComment comment) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + remoteIssue.getKey() + "/transitions");

    // The JSON returned for the fields has the transition and comment added to it directly, so a
    // single body carries the field values, the transition id and the comment.
    JSONObject json = remoteIssue.getFields().getJson();

    //add the transition ID as one of the fields
    JSONObject jsonTransition = new JSONObject();
    // The transition id is sent as a string, for example "31", not as a number.
    jsonTransition.put("id", Long.toString(transitionId));
    json.put("transition", jsonTransition);

    //add a comment json element if a comment is provided
    addCommentJson(json, comment);
    restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
  }

  /**
   * Get all, or up to maxCount, of the comments associated with an issue.
   *
   * @param issueId
   * @param maxCount
   * @param pattern
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteComment> getCommentList(String issueId, int maxCount, Pattern pattern) throws ClientException, RemoteRestException {
    List<RemoteComment> clean_comments = new ArrayList<>();
    String request = getStandardRequest("issue/" + issueId.toUpperCase() + "/comment");

    //the maximum number of items to return per page
    int _maxResults = 50;

    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("maxResults", Integer.toString(_maxResults));

    // Integer.MAX_VALUE only lets the first request happen. The real total replaces it right after
    // that request.
    int totalMaxAvailable = Integer.MAX_VALUE;

    //for each page go get the number of records allowed
    for (int startingRecord = 0; startingRecord < totalMaxAvailable; startingRecord += _maxResults) {
      requestParameters.put("startAt", Integer.toString(startingRecord));

      restRequest(RequestType.GET, RequestContentType.JSON, request, requestParameters, "");
      JSONObject json = getResponseJson();

      totalMaxAvailable = JsonUtils.getInteger(json, "total");
      JSONArray list = JsonUtils.getJsonArray(JsonUtils.getString(json, "comments"));

      //walk each comment in the list
      for (Object data : list) {
        if (!(data instanceof JSONObject)) {
          continue;
        }

        RemoteComment remoteComment = new RemoteComment((JSONObject) data);

        //decide if we add this to the output
        if (pattern != null) {
          if (!pattern.matcher(remoteComment.getBody()).matches()) {
            continue;
          }
        }

        //add this one to the list
        clean_comments.add(remoteComment);
        if (clean_comments.size() >= maxCount) {
          break;
        }
      }

      //quick exit if we are done
      if (clean_comments.size() >= maxCount) {
        break;
      }

      //go grab the next set of records
    }

    return clean_comments;
  }

  /**
   * Link issues as described by the provided JSON.
   *
   * @param json
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public JSONObject linkIssue(JSONObject json) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issueLink");
    restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
    return client.getJsonWithVerboseLogging(getResponseData());
  }

  /**
   * Delete the given link.
   *
   * @param linkId
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void deleteLink(String linkId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issueLink/" + linkId);
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", null);
  }

  /**
   * Get a listing of the available link types.
   *
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteIssueLinkType> getLinkTypeList() throws ClientException, RemoteRestException {
    List<RemoteIssueLinkType> list = new ArrayList<>();
    String request = getStandardRequest("issueLinkType");

    //get the json
    try {
      restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    } catch (RemoteResourceNotFoundException Ignore) {
      throw new ClientException("User does not have permission to get link types.");
    }

    //convert json into a list of link types
    JSONObject json = client.getJsonWithVerboseLogging(getResponseData());
    JSONArray list_array = JsonUtils.getJsonArray(JsonUtils.getString(json, "issueLinkTypes"));
    // A response without "issueLinkTypes" gives an empty list, not an error.
    if (list_array != null) {
      Iterator _iterator = list_array.iterator();
      while (_iterator.hasNext()) {
        Object _object = _iterator.next();
        if (_object instanceof JSONObject) {
          list.add(new RemoteIssueLinkType((JSONObject) _object));
        }
      }
    }

    Collections.sort(list);
    return list;
  }

  /**
   * Add or remove a vote for the given issue according to the settings.
   *
   * @param issueId
   * @param addVote
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void handleVote(String issueId, boolean addVote) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId + "/votes");

    try {
      // POST adds the vote and DELETE removes it.
      restRequest(addVote ? RequestType.POST : RequestType.DELETE, RequestContentType.JSON, request, "", null);
    } catch (RemoteResourceNotFoundException Ignore) {
      //not allowed or voting has been disabled in the instance
      throw new ClientException("Voting not allowed. Either user does not have permission to vote or voting is disabled in the instance.");
    }
  }

  /**
   * Get a list of the users voting for an issue.
   *
   * @param issueId
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteUser> getVoterList(String issueId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId + "/votes");

    try {
      restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    } catch (RemoteResourceNotFoundException Ignore) {
      //not allowed or voting has been disabled in the instance
      throw new ClientException("Either user does not have permission to get voters or voting is disabled in the instance.");
    }

    //convert json into a list of voters
    JSONObject json = client.getJsonWithVerboseLogging(getResponseData());

    //get the list object
    List<RemoteUser> list = new ArrayList<>();
    // Null entries in the list are skipped, and the voters are sorted before they are returned.
    List<JSONObject> array_object = (JSONArray) json.get("voters");
    if (array_object != null) {
      for (JSONObject user_object : array_object) {
        if (user_object != null) {
          RemoteUser remote = new RemoteUser(user_object);
          list.add(remote);
        }
      }
    }

    Collections.sort(list);
    return list;
  }

  /**
   * Add the user with the given userID as a watcher of the specified issue. Requires permission.
   *
   * @param issueId
   * @param userId
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void addWatcher(String issueId, String userId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/") + issueId + "/watchers";

    //the user is sent as a quoted JSON string in the body
    restRequest(RequestType.POST, RequestContentType.JSON, request, "", CliUtils.doubleQuoteString(userId));
  }

  /**
   * Remove the user with the given ID as a watcher of the specified issue. Requires permission.
   *
   * @param issueId
   * @param userId
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void removeWatcher(String issueId, String userId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/") + issueId + "/watchers";

    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("username", userId);

    restRequest(RequestType.DELETE, RequestContentType.JSON, request, requestParameters, null);
  }

  /**
   * Get a list of the users watching an issue. Requires permission.
   *
   * @param issueId
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteUser> getWatcherList(String issueId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + issueId + "/watchers");

    try {
      restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    } catch (RemoteResourceNotFoundException Ignore) {
      //a 404 is treated as insufficient permissions
      throw new ClientException("User does not have permission to get watchers.");
    }

    //convert json into a list of watchers
    JSONObject json = client.getJsonWithVerboseLogging(getResponseData());

    //get the list object
    List<RemoteUser> list = new ArrayList<>();
    List<JSONObject> array_object = (JSONArray) json.get("watchers");
    if (array_object != null) {
      for (JSONObject user_object : array_object) {
        if (user_object != null) {
          RemoteUser remote = new RemoteUser(user_object);
          list.add(remote);
        }
      }
    }

    Collections.sort(list);
    return list;
  }

  /**
   * Get a listing of the available status types for a specific project.
   *
   * @param project
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteStatus> getStatusListForProject(String project) throws ClientException, RemoteRestException {
    String request = getStandardRequest("project/" + project + "/statuses");
    try {
      restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    } catch (RemoteResourceNotFoundException Ignore) {
      throw new ClientException("Error accessing statuses.");
    }

    //retrieve status information
    List<RemoteStatus> statusList = new ArrayList<>();
    List<JSONObject> listIssueType = JsonUtils.getJsonArray(getResponseData());

    if (listIssueType != null) {
      for (JSONObject jsonIssueType : listIssueType) {
        // Each status is tagged with the issue type it came from and with the project. A status
        // shared by several issue types therefore appears once for each of them.
        if (jsonIssueType != null) {
          // The issue type object is built once and shared by all of its statuses.
          RemoteIssueType remoteIssueType = new RemoteIssueType(JsonUtils.getLong(jsonIssueType, "id"), JsonUtils.getString(jsonIssueType, "name"), JsonUtils.getString(jsonIssueType, "description"));

          //add the status information for the issue type
          List<JSONObject> listStatus = JsonUtils.getJsonArray(JsonUtils.getString(jsonIssueType, "statuses"));
          if (statusList != null) {
            for (JSONObject jsonStatus : listStatus) {
              if (jsonStatus != null) {
                RemoteStatus remoteStatus = new RemoteStatus(JsonUtils.getLong(jsonStatus, "id"), JsonUtils.getString(jsonStatus, "name"), JsonUtils.getString(jsonStatus, "description"));
                remoteStatus.setIssueType(remoteIssueType);
                remoteStatus.setProject(project);
                statusList.add(remoteStatus);
              }
            }
          }
        }
      }
    }

    //return the list
    return statusList;
  }

  /**
   * Get a listing of the available status types.
   *
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteStatus> getStatusList() throws ClientException, RemoteRestException {
    List<RemoteStatus> remote_statuses = new ArrayList<>();
    String request = getStandardRequest("/status");
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

    //parse the json
    JSONArray jsonArray = JsonUtils.getJsonArray(getResponseData());
    // Non-object entries in the status array are skipped.
    for (Object object : jsonArray) {
      if (object instanceof JSONObject) {
        remote_statuses.add(new RemoteStatus((JSONObject) object));
      }
    }

    //return the list
    return remote_statuses;
  }

  /**
   * Get all of the issue types.
   *
   * @return list of issue types
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteIssueType> getIssueTypeList() throws ClientException, RemoteRestException {
    List<RemoteIssueType> remote_issue_types = new ArrayList<>();
    String request = getStandardRequest("/issuetype");
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

    //parse the json
    JSONArray jsonArray = JsonUtils.getJsonArray(getResponseData());
    for (Object object : jsonArray) {
      if (object instanceof JSONObject) {
        remote_issue_types.add(new RemoteIssueType((JSONObject) object));
      }
    }

    return remote_issue_types;
  }

  /**
   * Get the issue types; for that project when one is provided; all when not.
   *
   * @param project
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteIssueType> getIssueTypeList(String project) throws ClientException, RemoteRestException {
    //if project was not specified; get from the server everything it has
    List<RemoteIssueType> remote_issue_types = new ArrayList<>();
    // A blank project or "@all", in any letter case, lists every issue type. Anything else takes
    // the types from that project.
    if (StringUtils.isBlank(project) || project.equalsIgnoreCase("@all")) {
      String request = getStandardRequest(RemoteIssueType.getRequestBase());
      restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
      JSONArray jsonArray = JsonUtils.getJsonArray(getResponseData());
      remote_issue_types = RemoteIssueType.getList(jsonArray);
    } //otherwise get the issue types from the project
    else {
      //get the project to derive the issue types
      RemoteProject projectData = getProject(project);
      remote_issue_types = projectData.getIssueTypes();
    }

    //sort them by ID and return
    Collections.sort(remote_issue_types, new Comparator<RemoteIssueType>() {
      @Override
      public int compare(RemoteIssueType p1, RemoteIssueType p2) {
        // The issue types are sorted by numeric id in ascending order, regardless of where they
        // came from.
        return (p1.getId() < p2.getId() ? -1 : (p1.getId() == p2.getId() ? 0 : 1));
      }

    });

    return remote_issue_types;
  }

  /**
   * Get a listing of the available priorities.
   *
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemotePriority> getPriorityList() throws ClientException, RemoteRestException {
    List<RemotePriority> priorities = new ArrayList<>();
    String request = getStandardRequest("/priority");
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

    //parse the json
    JSONArray jsonArray = JsonUtils.getJsonArray(getResponseData());
    for (Object object : jsonArray) {
      if (object instanceof JSONObject) {
        priorities.add(new RemotePriority((JSONObject) object));
      }
    }

    return priorities;
  }

  /**
   * Get a listing of the available resolutions.
   *
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteResolution> getResolutionList() throws ClientException, RemoteRestException {
    List<RemoteResolution> resolutions = new ArrayList<>();
    String request = getStandardRequest("/resolution");
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

    //parse the json
    JSONArray jsonArray = JsonUtils.getJsonArray(getResponseData());
    for (Object object : jsonArray) {
      if (object instanceof JSONObject) {
        resolutions.add(new RemoteResolution((JSONObject) object));
      }
    }

    return resolutions;
  }

  /**
   * Get a list of all of the fields in an instance of Jira, as a sorted map keyed by field id.
   *
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public SortedMap<String, RemoteField> getFieldList() throws ClientException, RemoteRestException {
    String request = getStandardRequest("/field");
    try {
      restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    } catch (RemoteResourceNotFoundException Ignore) {
      throw new ClientException("Error accessing fields.");
    }

    //parse the json converting the list into a map; we map the ID to the remote object
    SortedMap<String, RemoteField> fields = new TreeMap<>();

    List<JSONObject> listFields = JsonUtils.getJsonArray(getResponseData());
    if (listFields != null) {
      for (JSONObject obj : listFields) {
        if (obj != null) {
          // A field without a "schema" member still produces an entry. Its type-related values
          // come from a null schema object.
          JSONObject objSchema = JsonUtils.getJson(JsonUtils.getString(obj, "schema"));
          String id = JsonUtils.getString(obj, "id");

          RemoteField field = new RemoteField(id, JsonUtils.getString(obj, "name"), JsonUtils.getString(obj, "description"));
          field.setCustom(JsonUtils.getBoolean(obj, "custom"));
          field.setOrderable(JsonUtils.getBoolean(obj, "orderable"));
          field.setNavigable(JsonUtils.getBoolean(obj, "navigable"));
          field.setSearchable(JsonUtils.getBoolean(obj, "searchable"));

          //retrieve schema information
          field.setType(JsonUtils.getString(objSchema, "type"));
          field.setCustomType(JsonUtils.getString(objSchema, "custom"));
          field.setItemType(JsonUtils.getString(objSchema, "items"));
          field.setCustomId(JsonUtils.getLongOrNull(objSchema, "customId"));

          //add this to the map
          fields.put(id, field);
        }
      }
    }

    return fields;
  }

  /**
   * Add an attachment to the specified issue.
   *
   * @param issueKey
   * @param multipartEntity
   * @return the newly created attachment
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteAttachment addAttachment(String issueKey, HttpEntity multipartEntity) throws ClientException, RemoteRestException {
    RemoteAttachment remoteAttachment = null;
    // This request is built by hand instead of going through restRequest, so the full server URL
    // and the service prefix are joined here.
    String request = client.getServer() + getService() + getStandardRequest("/issue/" + issueKey + "/attachments");
    // Basic authentication is formed from "user:password" encoded in Base64, because this raw
    // client does not reuse the session of the shared request code.
    String auth = client.getUser() + ":" + client.getPassword();
    byte[] authEncBytes = Base64.encodeBase64(auth.getBytes());
    String authStringEnc = new String(authEncBytes);
    CloseableHttpClient httpClient = HttpClients.createDefault();
    HttpPost httpRequest = new HttpPost(request);

    //Jira requires the token header for attachment uploads
    httpRequest.setHeader("X-Atlassian-Token", "no-check");
    httpRequest.setHeader("Authorization", "Basic " + authStringEnc);
    httpRequest.setEntity(multipartEntity);

    if (client.getVerbose()) {
      client.getOut().println("request: " + httpRequest.getRequestLine());
    }

    CloseableHttpResponse response = null;
    try {
      response = httpClient.execute(httpRequest);
      int responseCode = response.getStatusLine().getStatusCode();
      // Any status of 400 or above goes to the common bad-response handler. A success body is
      // parsed only when the status is below 400.
      if (responseCode >= 400) {
        handleBadResponseCode(responseCode, RequestType.POST, request, false);
      } else {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().writeTo(new PrintStream(out));
        String responseData = out.toString();
        if (client.getVerbose()) {
          client.getOut().println("response: " + responseData);
        }

        //responses are returned in an array
        JSONArray jsonDataArray = JsonUtils.getJsonArray(responseData);
        if (jsonDataArray != null) {
          if (jsonDataArray.size() > 0) {
            JSONObject jsonData = (JSONObject) jsonDataArray.get(0);
            remoteAttachment = new RemoteAttachment(jsonData);
          }
        }
      }
    } catch (IOException ioe) {
      if (client.getDebug()) {
        ioe.printStackTrace();
      }
      // The password is removed from the exception text before it is put into the message.
      throw new ClientException("Invalid request: " + CliUtils.hidePassword(ioe.toString()));
    } finally {
      // Both the response and the client are closed even after a failure. Errors raised while
      // closing are ignored so they cannot hide the original result.
      try {
        if (response != null) {
          response.close();
        }
      } catch (IOException Ignore) {
      }
      try {
        if (httpClient != null) {
          httpClient.close();
        }
      } catch (IOException Ignore) {
      }
    }

    return remoteAttachment;
  }

  /**
   * Delete the given attachment.
   *
   * @param attachmentId
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void removeAttachment(long attachmentId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("/attachment/" + attachmentId);
    try {
      restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", null);
    } catch (RemoteResourceNotFoundException Ignore) {
      throw new ClientException("Attachment not available. Either user does not have permission or the attachment with id " + attachmentId + " does not exist.");
    }
  }

  /**
   * Assigns an issue to the provided userID.
   */
  public void assignIssue(String issueKey, String userID) throws ClientException, RemoteRestException {
    String request = getStandardRequest("/issue/" + issueKey + "/assignee");

    //the user is JSON encoded in case it contains special characters
    JSONObject json = new JSONObject();
    json.put("name", userID);
    restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());
  }

  /**
   * Create a new filter.
   *
   * @param name
   * @param search
   * @param description
   * @param isFavorite
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteFilter createFilter(String name, String search, String description, boolean isFavorite) throws ClientException, RemoteRestException {
    String request = getStandardRequest("filter");
    JSONObject json = new JSONObject();
    json.put("name", name);
    json.put("description", description);
    json.put("jql", search);
    json.put("favourite", isFavorite);
    restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());

    RemoteFilter filter = new RemoteFilter(getResponseJson());
    return filter;
  }

  /**
   * Edit an existing filter. Changing name, description, query, or favorite status.
   *
   * @param id
   * @param name
   * @param search
   * @param description
   * @param isFavorite
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteFilter updateFilter(long id, String name, String search, String description, Boolean isFavorite) throws ClientException, RemoteRestException {
    String request = getStandardRequest("filter/" + id);
    Map<String, String> requestParameters = new HashMap<>();
    // Only the values given are sent, so a filter's other properties keep their current values.
    requestParameters.put("expand", "");

    //set only the values provided
    JSONObject json = new JSONObject();
    if (name != null) {
      json.put("name", name);
    }
    if (description != null) {
      json.put("description", description);
    }
    // A blank search is never sent, so the existing query stays in place.
    if (!StringUtils.isBlank(search)) {
      json.put("jql", search);
    }
    if (isFavorite != null) {
      json.put("favourite", isFavorite);
    }

    restRequest(RequestType.GET, RequestContentType.JSON, request, "", json.toString());

    restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());

    RemoteFilter filter = new RemoteFilter(getResponseJson());
    return filter;
  }

  /**
   * Get the filter with the provided ID.
   *
   * @param filterId
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteFilter getFilter(long filterId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("filter/" + filterId);
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");

    return new RemoteFilter(getResponseJson());
  }

  /**
   * Delete the filter with the provided ID.
   *
   * @param filterId
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void deleteFilter(long filterId) throws ClientException, RemoteRestException {
    String request = getStandardRequest("filter/" + filterId);
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", "");
  }

  /**
   * Get the list of filters for the authenticated users. When isFavorite is true returns only
   * favorite filters. Also limits the result to no more than nextCount and applies Pattern if
   * provided.
   *
   * @param isFavorite
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteFilter> getFilterList(boolean isFavorite, int nextCount, Pattern pattern) throws ClientException, RemoteRestException {
    List<RemoteFilter> filters = new ArrayList<>();

    // A true flag lists favourite filters, and false lists the user's own filters.
    String request = getStandardRequest("filter/" + (isFavorite ? "favourite" : "my"));
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", "");

    JSONArray jsonArray = JsonUtils.getJsonArray(getResponseData());
    for (Object object : jsonArray) {
      if (object instanceof JSONObject) {
        RemoteFilter filter = new RemoteFilter((JSONObject) object);

        //decide whether or not to add this to the list
        if (pattern != null) {
          // Only the filter name is matched, and the pattern must match all of it.
          if (!pattern.matcher(filter.getName()).matches()) {
            continue;
          }
        }

        filters.add(filter);
      }

      //stop processing when limit reached
      if (filters.size() >= nextCount) {
        break;
      }
    }

    return filters;
  }

  /**
   * Updates the default sharing for filters. Supported scopes: GLOBAL (share with all users), or
   * PRIVATE (do not share).
   *
   * @param scope
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void setShareScope(String scope) throws ClientException, RemoteRestException {
    String request = getStandardRequest("filter/defaultShareScope");
    JSONObject json = new JSONObject();
    // The scope is upper-cased, so "global" is sent as "GLOBAL".
    json.put("scope", scope.toUpperCase());
    restRequest(RequestType.PUT, RequestContentType.JSON, request, "", json.toString());
  }

  /**
   * Get server information from Jira.
   *
   * @return
   * @throws ClientException, RemoteRestException
   */
  public RemoteServerInfo getServerInfo(boolean includeHealthData) throws ClientException, RemoteRestException {
    String request = getStandardRequest("serverInfo");
    // The measured time covers only the REST call, network included. A start time of 1000 and an
    // end time of 1250 record 250 ms.
    long responseTimeInMs = System.currentTimeMillis();
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    responseTimeInMs = System.currentTimeMillis() - responseTimeInMs;
    JSONObject json = client.getJsonWithVerboseLogging(getResponseData());

    //get the remote info
    RemoteServerInfo remote = new RemoteServerInfo(json);
    remote.setResponseTime(responseTimeInMs);

    return remote;
  }

  /**
   * Update a user in the system.
   *
   * @param userID
   * @param userIDIsName
   * @param userEmail
   * @param userFullName
   * @param userIdUpdateValue
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void updateUser(String userID, boolean userIDIsName, String userEmail, String userFullName, String userIdUpdateValue) throws ClientException, RemoteRestException {
    String request = getStandardRequest("user");
    Map<String, String> requestParameters = new HashMap<>();

    // The user is identified either by username or by key, depending on the flag.
    if (userIDIsName) {
      requestParameters.put("username", userID);
    } else {
      requestParameters.put("key", userID);
    }

    JSONObject json = new JSONObject();
    // Values that are null are left out so that they keep their current setting. A new name is
    // sent only when it is not blank.
    if (userEmail != null) {
      json.put("emailAddress", userEmail);
    }
    if (userFullName != null) {
      json.put("displayName", userFullName);
    }
    if (StringUtils.isNotBlank(userIdUpdateValue)) {
      json.put("name", userIdUpdateValue);
    }

    restRequest(RequestType.PUT, RequestContentType.JSON, request, requestParameters, json.toString());
  }

  /**
   * Search for issues using the jql and field string provided. The JQL is NOT validated. The fields
   * string is a comma separated list of all of the fields to retrieve. The record offset is
   * specified by startRecord and the number of records to return by countRecords.
   *
   * @param jql
   * @param fields
   * @param startRecord
   * @param countRecords
   * @return List of JSON objects a list of issues
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<JSONObject> search(String jql, String fields, int startRecord, int countRecords) throws ClientException, RemoteRestException {
    String request = getStandardRequest("search");

    JSONObject json = new JSONObject();
    json.put("jql", jql);
    json.put("startAt", startRecord);
    json.put("maxResults", countRecords);
    JSONArray fieldArray = new JSONArray();
    // The comma-separated field list becomes a JSON array. For example, "summary,status" is sent
    // as ["summary","status"].
    fieldArray.addAll(CsvUtilities.csvDataAsListWithSingleQuote(fields));
    json.put("fields", fieldArray);

    restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
    JSONObject output = getResponseJson();

    // The verbose report, including an equivalent URL for manual testing, is printed only for the
    // first page (startRecord 0).
    if ((client.getVerbose()) && (client.getOut() != null && startRecord == 0)) {
      client.getOut().println("\nJIRA reports a total of " + JsonUtils.getString(output, "total") + " issues found for jql: " + jql);

      //for debugging / testing
      Map<String, String> parameters = new HashMap<>();
      parameters.put("jql", jql);
      parameters.put("fields", fields);
      client.getOut().println("request as url: " + client.getServer() + getService() + request + CliUtils.generateParameterString(parameters, false));
    }

    //return the array with the issues in it
    return JsonUtils.getJsonArray(JsonUtils.getString(output, "issues"));
  }

  /**
   * Search for issues using the jql and field string provided. The JQL is NOT validated. The
   * fields string is a comma separated list of all of the fields to retrieve; when null the
   * default issue fields are used. Records are retrieved page by page up to the limit.
   *
   * @param jql
   * @param fieldList
   * @param limit
   * @return list of issues
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteIssue> getIssueList(String jql, String fieldList, int limit) throws ClientException, RemoteRestException {
    List<RemoteIssue> merged_list = new ArrayList<>();
    String request = getStandardRequest("search");

    //the number of records requested per page
    int _maxResults = 50;

    JSONObject json = new JSONObject();
    json.put("jql", jql);
    json.put("maxResults", _maxResults);

    JSONArray fieldArray = new JSONArray();
    fieldArray.addAll(CsvUtilities.csvDataAsListWithSingleQuote(fieldList == null ? DEFAULT_ISSUE_FIELDS : fieldList));
    json.put("fields", fieldArray);

    int totalRecordsAvailable = Integer.MAX_VALUE;
    // Paging runs 50 records at a time, and the total is refreshed from each response. With a
    // total of 120, startAt 0, 50 and 100 are requested.
    for (int startRecord = 0; startRecord < totalRecordsAvailable; startRecord += _maxResults) {
      json.put("startAt", startRecord);
      restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
      JSONObject output = getResponseJson();
      totalRecordsAvailable = JsonUtils.getInteger(output, "total");

      //report the record count from the first request
      if (client.getVerbose() && startRecord == 0) {
        if (client.getOut() != null) {
          client.getOut().println("\nJIRA reports a total of " + totalRecordsAvailable + " issues found for jql: " + jql);
        }
      }

      //get the array with the data in it
      JSONArray list = JsonUtils.getJsonArray(JsonUtils.getString(output, "issues"));

      //walk each issue
      for (Object object : list) {
        if (object instanceof JSONObject) {
          RemoteIssue remote = new RemoteIssue((JSONObject) object);
          merged_list.add(remote);

          //stop processing when limit is reached
          if (merged_list.size() >= limit) {
            break;
          }
        }

        //stop processing when limit is reached
        if (merged_list.size() >= limit) {
          break;
        }
      }

      //quick exit if we are done
      if (merged_list.size() >= limit) {
        break;
      }
    }

    //return the array with the issues in it
    return merged_list;
  }

  /**
   * Update the time tracking estimates on the issue.
   *
   * @param issue
   * @param remaining
   * @param orginal
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void setTimeTracking(String issue, String remaining, String orginal) throws ClientException, RemoteRestException {
    //PUT {"fields": {"timetracking": {"remainingEstimate":"8h", "originalEstimate":"13h"} } }
    String request = getStandardRequest("issue/" + issue);
    JSONObject json = new JSONObject();
    if (remaining != null) {
      json.put("remainingEstimate", remaining);
    }
    if (orginal != null) {
      json.put("originalEstimate", orginal);
    }

    // Estimates that are null are omitted. A remaining value of "8h" alone is sent as {"fields":
    // {"timetracking": {"remainingEstimate":"8h"} } }.
    restRequest(RequestType.PUT, RequestContentType.JSON, request, (Map<String, String>) null, "{\"fields\": {\"timetracking\": " + json.toString() + " } }");
  }

  /**
   * Update editable details of a project.
   *
   * @param remoteProject
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteProject updateProject(RemoteProject remoteProject, boolean updateNotificationScheme) throws ClientException, RemoteRestException {
    JSONObject json = new JSONObject();
    json.put("name", remoteProject.getName());
    json.put("description", remoteProject.getDescription());
    json.put("url", remoteProject.getProjectUrl());
    json.put("assigneeType", remoteProject.getAssigneeType());
    json.put("lead", remoteProject.getLead());

    //if not set; submit as null which maps to JSON null
    json.put("issueSecurityScheme", remoteProject.getIssueSecurityScheme() == null ? null : remoteProject.getIssueSecurityScheme().getId());
    if (updateNotificationScheme) {
      //-1 is sent when there is no notification scheme
      if (remoteProject.getNotificationScheme() == null) {
        json.put("notificationScheme", -1);
      } else {
        json.put("notificationScheme", remoteProject.getNotificationScheme().getId());
      }
    }
    // The permission scheme is sent only when one is set. If it is absent, the body does not
    // mention it.
    if (remoteProject.getPermissionScheme() != null) {
      json.put("permissionScheme", remoteProject.getPermissionScheme().getId());
    }

    restRequest(RequestType.PUT, RequestContentType.JSON, getStandardRequest(RemoteProject.getRequest(remoteProject.getKey())), "", json.toString());

    return new RemoteProject(getResponseJson());
  }

  /**
   * Updates a select set of fields in a project definition.
   *
   * @param key
   * @param categoryId
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteProject updateProjectDetails(String key, Long categoryId) throws ClientException, RemoteRestException {
    JSONObject json = new JSONObject();
    // A null categoryId is written as a JSON null.
    json.put("categoryId", categoryId);
    restRequest(RequestType.PUT, RequestContentType.JSON, getStandardRequest(RemoteProject.getRequest(key)), "", json.toString());

    return new RemoteProject(getResponseJson());
  }

  /**
   * Create an issue with the specified field information.
   *
   * @param remoteFields
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public JSONObject createIssue(Fields remoteFields) throws ClientException, RemoteRestException {
    //the field meta is used to improve error messages
    String request = getStandardRequest("issue");
    // The metadata must be in place before the request, because error responses are parsed into
    // messages while the request is being handled.
    setFieldsMetaForErrors(remoteFields.getMeta());
    restRequest(RequestType.POST, RequestContentType.JSON, request, "", remoteFields.getJson().toString());
    // Clearing the metadata keeps later, unrelated requests from having their errors annotated
    // with this issue's fields.
    clearFieldsMetaForErrors();

    //this is the json data, not the complete issue
    //{"id":"12990","key":"FST-35","self":".../rest/api/2/issue/12990"}
    return client.getJsonWithVerboseLogging(getResponseData());
  }

  /**
   * Delete the issue with the indicated ID, including sub-tasks.
   *
   * @param key
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void deleteIssue(String key) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + key.toUpperCase());
    Map<String, String> params = new HashMap<>();
    // Sub-tasks are always deleted together with the issue. Without this parameter the server
    // refuses to delete an issue that has sub-tasks.
    params.put("deleteSubtasks", "true");
    restRequest(RequestType.DELETE, RequestContentType.JSON, request, params, null);
  }

  /**
   * Update an issue with the given field information.
   *
   * @param remoteIssue
   * @param comment
   * @param suppressNotify
   * @param overrideSecurity
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public JSONObject updateIssue(RemoteIssue remoteIssue, RemoteComment comment, boolean suppressNotify, boolean overrideSecurity) throws ClientException, RemoteRestException {
    JSONObject json = remoteIssue.getFields().getJson();
    addCommentJson(json, comment);
    // This is set after the comment is merged but before the request, so that field errors
    // reported by the update can be annotated.
    setFieldsMetaForErrors(remoteIssue.getFields().getMeta());

    JSONObject response = updateIssue(remoteIssue.getKey(), suppressNotify, overrideSecurity, json);

    clearFieldsMetaForErrors();
    return response;
  }

  /**
   * Update an issue with a raw JSONObject.
   *
   * @param key
   * @param suppressNotify
   * @param overrideSecurity
   * @param json
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public JSONObject updateIssue(String key, boolean suppressNotify, boolean overrideSecurity, JSONObject json) throws ClientException, RemoteRestException {
    String request = getStandardRequest("issue/" + key.toUpperCase());
    Map<String, String> requestParameters = new HashMap<>();
    // Each parameter is added only when its flag is set, so a call with both flags false sends no
    // query parameters.
    if (suppressNotify) {
      requestParameters.put("notifyUsers", "false");
    }
    if (overrideSecurity) {
      requestParameters.put("overrideScreenSecurity", "true");
    }

    String data = json.toString();

    restRequest(RequestType.PUT, RequestContentType.JSON, request, requestParameters, data);
    return client.getJsonWithVerboseLogging(getResponseData());
  }

  /**
   * Mutate the json by adding comment information if provided.
   *
   * @param json
   * @param comment
   */
  protected void addCommentJson(JSONObject json, RemoteComment comment) {
    if (comment != null) {
      JSONObject commentJson = new JSONObject();
      JSONArray array = new JSONArray();
      array.add(comment.getAddJson());
      commentJson.put("comment", array);
      if (commentJson != null) {
        // This replaces any "update" member already present in the fields JSON. A comment
        // therefore cannot be combined with other "update" operations sent through this path.
        json.put("update", commentJson);
      }
    }
  }

  /**
   * Get create meta information from the server for the specified project and issue type.
   *
   * @param projectIdString
   * @param issueTypeIdString
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public FieldsMeta getCreateMeta(String projectIdString, String issueTypeIdString) throws ClientException, RemoteRestException {
    String request = getStandardRequest("/issue/createmeta/");

    projectIdString = projectIdString.toUpperCase();
    Map<String, String> requestParameters = new HashMap<>();

    //numeric values are treated as ids, otherwise as keys or names
    if (StringUtils.isNumeric(projectIdString)) {
      requestParameters.put("projectIds", projectIdString);
    } else {
      requestParameters.put("projectKeys", projectIdString);
    }

    // An issue type made only of digits is treated as an id, and anything else as a name. A blank
    // or null value is not numeric, so it goes out as a name.
    if (StringUtils.isNumeric(issueTypeIdString)) {
      requestParameters.put("issuetypeIds", issueTypeIdString);
    } else {
      requestParameters.put("issuetypeNames", issueTypeIdString);
    }

    //expand to get the fields
    requestParameters.put("expand", "projects.issuetypes.fields");

    FieldsMeta fields = null;
    JSONObject json = null;
    boolean foundValidData = false;
    // Create metadata is requested up to three times, two seconds apart, because a response may
    // come back without usable field data.
    for (int retryCount = 0; retryCount < 3; retryCount++) {
      restRequest(RequestType.GET, RequestContentType.JSON, request, requestParameters, null);
      json = JsonUtils.getJson(getResponseData());

      JSONArray listProjects = JsonUtils.getJsonArray(JsonUtils.getString(json, "projects"));
      // Only the first project and the first issue type in the response are used.
      if (listProjects.size() > 0 && listProjects.get(0) instanceof JSONObject) {
        JSONArray listIssueTypes = JsonUtils.getJsonArray(JsonUtils.getString((JSONObject)listProjects.get(0), "issuetypes"));
        // If the project is present but has no matching issue type, the call fails at once without
        // using the remaining retries.
        if (listIssueTypes.size() <= 0) {
          if (client.getVerbose()) {
            client.getOut().println("Response data: " + json);
          }
          throw new ClientException("Issue type '" + issueTypeIdString + "' is not associated with project " + projectIdString + ". We were unable to access create metadata.");
        }
        // An issue type entry that is not a JSON object leaves fields null, so the request is
        // tried again.
        if (listIssueTypes.get(0) instanceof JSONObject) {
          fields = new FieldsMeta(JsonUtils.getJson((JSONObject)listIssueTypes.get(0), "fields"), FieldsMeta.METATYPE.CREATE);
        }
      }

      if (client.getDebug()) {
        client.getOut().println("Response data: " + json);
      }

      // A response with no projects leaves fields null, which leads to another attempt. After
      // three such responses the ClientException below is thrown.
      foundValidData = fields != null;
      if (foundValidData) {
        break;
      }

      if (client.getVerbose()) {
        client.getOut().println("Bad data returned from REST API, retrying.");
      }

      //sleep two seconds
      CliUtils.sleep(2000);
    }

    //make sure we have data
    if (!foundValidData) {
      // In debug mode each response has already been printed inside the loop, so here it is
      // printed only when the mode is verbose and not debug.
      if (client.getVerbose() && !client.getDebug()) {
        client.getOut().println("Response data: " + json);
      }

      throw new ClientException("Error retrieving create metadata for project " + projectIdString + ". Make sure user has create issue permission for this project.");
    }

    return fields;
  }

  /**
   * Get a fields meta object that describes *all* of the fields and fields types.
   *
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public FieldsMeta getAllFieldsMeta() throws ClientException, RemoteRestException {
    String request = getStandardRequest("/field");
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);

    JSONArray list = JsonUtils.getJsonArray(getResponseData());
    JSONObject json = new JSONObject();
    Map<String, JSONObject> fieldnameToObject = new HashMap<>();

    // Every field is stored by id. Custom fields are also indexed by name, and when two custom
    // fields share a name, the one listed later replaces the earlier one.
    for (Object _object : list) {
      if (_object instanceof JSONObject) {
        JSONObject field = (JSONObject) _object;

        //store the data by id
        json.put(JsonUtils.getString(field, "id"), _object);

        //custom fields are also mapped by name
        if (JsonUtils.getBoolean(field, "custom")) {
          fieldnameToObject.put(JsonUtils.getString(field, "name"), field);
        }
      }
    }

    FieldsMeta allFieldsMeta = new FieldsMeta(json, FieldsMeta.METATYPE.ALL, fieldnameToObject);
    return allFieldsMeta;
  }

  /**
   * Convert an option ID into the equivalent string for display. The provided string is just
   * returned if the lookup fails. Conversions are cached to improve performance.
   */
  public String convertOptionId(String optionId) {
    //if not found in cache we make call
    if (!optionIdToString.containsKey(optionId)) {
      String request = getStandardRequest("/customFieldOption/" + optionId);
      try {
        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
        // A successful lookup caches the option's "value", so later calls for the same id make no
        // request.
        optionIdToString.put(optionId, JsonUtils.getString(getResponseJson(), "value"));
      } catch (ClientException | RemoteRestException Ignore) {
        if (client.getVerbose()) {
          client.getOut().println("Ignore error retrieving option value for option :" + optionId + ". Error was: " + Ignore.getMessage());
        }
        optionIdToString.put(optionId, optionId);
      }
    }

    return optionIdToString.get(optionId);
  }

  /**
   * Convert a security level id into the equivalent string for display. The provided string is just
   * returned if the lookup fails. Conversions are cached to improve performance.
   */
  public String convertSecurityLevelId(String securityLevelId) {
    //if not found in cache we make call
    if (!securityIdToString.containsKey(securityLevelId)) {
      String request = getStandardRequest("/securitylevel/" + securityLevelId);
      try {
        restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
        // The security level's "name" is cached, so later calls for the same id make no request.
        securityIdToString.put(securityLevelId, JsonUtils.getString(getResponseJson(), "name"));
      } catch (ClientException | RemoteRestException Ignore) {
        if (client.getVerbose()) {
          client.getOut().println("Ignore error retrieving security level value for option :" + securityLevelId + ". Error was: " + Ignore.getMessage());
        }
        securityIdToString.put(securityLevelId, securityLevelId);
      }
    }

    return securityIdToString.get(securityLevelId);
  }

  /**
   * Creates a new custom field.
   */
  public FieldMeta createCustomField(String name, String description, String type, String searchKey) throws ClientException, RemoteRestException {
    String request = getStandardRequest("/field");
    JSONObject json = new JSONObject();
    json.put("name", name);
    json.put("description", description);
    json.put("type", type);
    json.put("searcherKey", searchKey);

    try {
      restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
      return new FieldMeta(getResponseJson());
    } catch (RemoteRestException Ignore) {
      // A 500 is turned into a message that points at the search key. Every other status is
      // rethrown unchanged.
      if (getResponseCode() == 500) {
        throw new ClientException("Server error trying to handle the request. Likely cause is an invalid key provided in the search parameter.");
      }

      throw Ignore;
    }
  }

  /**
   * Create a new remote link from the specified parameters for the provided issue.
   *
   * @param issueKey the issue with which we should create the link (the source of the link)
   * @param name title of the linked object
   * @param linkDescription relationship of the object to the issue
   * @param url
   * @param remoteApplicationLink
   * @param globalID
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public RemoteLink addRemoteLink(String issueKey, String name, String linkDescription, String url, RemoteApplicationLink remoteApplicationLink, String globalID) throws ClientException, RemoteRestException {
    String request = getStandardRequest(RemoteLink.getRequest(issueKey));

    //the object attribute is required, everything else is optional
    JSONObject json = new JSONObject();
    JSONObject object = new JSONObject();
    object.put("title", name);
    object.put("url", url);
    json.put("object", object);

    JSONObject application = null;
    if (remoteApplicationLink != null) {
      application = new JSONObject();
      application.put("name", remoteApplicationLink.getName());
      application.put("type", remoteApplicationLink.getQualifiedType());
      json.put("application", application);
    }

    if (StringUtils.isNotBlank(linkDescription)) {
      json.put("relationship", linkDescription);
    }
    if (StringUtils.isNotBlank(globalID)) {
      json.put("globalId", globalID);
    }

    restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
    return new RemoteLink(issueKey, getResponseJson());
  }

  /**
   * Delete the remote link with the provided id or global id.
   *
   * @param issueKey
   * @param remoteLinkIdOrGlobalID
   * @throws ClientException
   * @throws RemoteRestException
   */
  public void removeRemoteLink(String issueKey, String remoteLinkIdOrGlobalID) throws ClientException, RemoteRestException {
    String request = getStandardRequest(RemoteLink.getRequest(issueKey));
    Map<String, String> params = new HashMap<>();
    // A value made only of digits is used as the link id in the path, for example ".../10010".
    // Anything else is sent as the globalId query parameter.
    if (NumberUtils.isDigits(remoteLinkIdOrGlobalID)) {
      request += "/" + remoteLinkIdOrGlobalID;
    } else {
      params.put("globalId", remoteLinkIdOrGlobalID);
    }

    restRequest(RequestType.DELETE, RequestContentType.JSON, request, params, null);
  }

  /**
   * Get the remote links for an issue, optionally filtered by link and by a pattern on name or
   * global id.
   *
   * @param remoteIssue
   * @param link
   * @param limit
   * @param pattern
   * @return
   * @throws ClientException
   * @throws RemoteRestException
   */
  public List<RemoteLink> getRemoteLinkList(RemoteIssue remoteIssue, String link, int limit, Pattern pattern) throws ClientException, RemoteRestException {
    String request = getStandardRequest(RemoteLink.getRequest(remoteIssue.getKey()));
    restRequest(RequestType.GET, RequestContentType.JSON, request, "", null);
    List<RemoteLink> remoteLinks = new ArrayList<>();
    // Every entry is assumed to be a JSON object, because the array is walked as a list of
    // objects.
    List<JSONObject> array = JsonUtils.getJsonArray(getResponseData());
    for (JSONObject data : array) {
      RemoteLink item = new RemoteLink(remoteIssue.getKey(), data);

      //decide whether or not to add this to the list
      if (pattern != null) {
        // The pattern must fully match either the link's name or its global id.
        if (!pattern.matcher(item.getName()).matches() && !pattern.matcher(item.getGlobalId()).matches()) {
          continue;
        }
      }

      //decide whether or not to add this to the list
      if (!StringUtils.isBlank(link)) {
        // The link filter is an exact, case-sensitive comparison, and it applies only when a link
        // is given.
        if (!item.getLink().equals(link)) {
          continue;
        }
      }

      remoteLinks.add(item);
      if (remoteLinks.size() >= limit) {
        break;
      }
    }

    //return the list of links
    return remoteLinks;
  }

}
