/*
 * Carries out Jira user and group commands for the command line client through its REST API. It
 * looks up, lists, adds, updates and removes users, manages groups and group membership, and runs
 * script lines for each user or group. Lookups branch on whether the client targets Cloud (account
 * ids, query search) or Server (usernames, keys), and fall back from direct fetches to searches
 * filtered by a regex, which are then disambiguated or rejected. A search returns at most
 * MAX_SEARCH_RESULTS per request, so searchForUser splits a capped search by appending each lead
 * character and recursing, reading the searchResultCount field that searchForUserBase sets on each
 * request. Command methods build a message or CSV and finish through the client, while internal
 * methods return remote objects and throw or return null according to a throwException flag.
 */
package org.ellaria.jira.cli.helpers;

import static org.ellaria.common.cli.CliUtils.appendDoubleQuoteString;
import static org.ellaria.common.cli.CliUtils.appendDoubleQuoteStringWithComma;
import static org.ellaria.common.cli.CliUtils.getYesNo;
import static org.ellaria.common.cli.CliUtils.listToSeparatedString;
import static org.ellaria.common.cli.CliUtils.quoteString;
import static org.ellaria.common.cli.CliUtils.sleep;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.NotDefinedException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.RemoteUserCloud;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.requesthelpers.UserManagementRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteGroup;
import org.ellaria.jira.cli.objects.RemoteLoginInfo;
import org.ellaria.jira.cli.objects.RemoteUser;

/**
 * Subclass that provides user assist methods
 *
 */
public class UserHelper extends Helper {

    /**
     * Sent as maxResults on every user search. It is also the result size at which searchForUser
     * treats a response as possibly cut off and splits the search into narrower ones.
     */
    public static final int MAX_SEARCH_RESULTS = 1000;

    /**
     * Characters appended one at a time to split a search: lowercase a to z, followed by accented
     * Latin letters. Each level of splitting makes one request per character in this string, so
     * deep splits multiply the number of requests quickly.
     */
    public static final String LEAD_CHARACTERS = "abcdefghijklmnopqrstuvwxyzàáâãäååèéêëìíîïñòóôõöùóôõöùúûüýÿ";

    /** Users in the last search response, counted before the pattern and maxReturned apply. */
    protected int searchResultCount = 0;

    /**
     * Builds a new request helper bound to the client on every call, so the retry in getUserCloud
     * gets a fresh instance rather than reusing the one from the failed attempt.
     */
    public UserManagementRequestHelper getUserManagementRequestHelper()
            throws ClientException, RemoteRestException {
        return new UserManagementRequestHelper(client);
    }

    /**
     * Takes the client that all requests, options and output in this helper go through.
     */
    public UserHelper(JiraClient jiraClient) {
        super(jiraClient);
    }

                /* **************************************************************************************
                 * START: Shared command line methods
                 * *************************************************************************************** */

    /**
     * Return user info for get user command.
     *
     * The input userId is blank if not specified to get current user.
     *
     * @throws ClientException if remote user not found
     */
    public String getUser(String userKey, String userKeyCloudOption, String userIdOrOther)
            throws ClientException, RemoteRestException {
        // Inactive users are included, so a deactivated account can still be shown by this
        // command.
        RemoteUser remoteUser = getUser2(userKey, userKeyCloudOption, userIdOrOther, true);
        // Query to get some extra information of interest if current user
        StringBuilder buf = new StringBuilder();
        // The user's fields are written first; login details for the caller follow in the same
        // buffer.
        remoteUser.appendFormattedOutput(buf);
        // Login info is added only for a Server address, and only when the current user was requested.
        if (!client.isCloudAddress() && StringUtils.isBlank(userKeyCloudOption)
                && userKey == null && userIdOrOther == null) {
            // Not for Cloud
            RemoteLoginInfo loginInfo = client.getAuthenticationHelper().getRemoteLoginInfo();
            loginInfo.appendFormattedOutput(buf, this.client.getDateFormatHelper());
        }
        // The header quotes the id of the user actually found, which can differ from the input
        // when a display name or a partial search matched.
        String userData = "Data for user " + quoteString(remoteUser.getUserId());
        return client.standardFinishNew(userData, buf);
    }

    /**
     * Return remote user given the input.
     *
     * If all three parms are null, returns current user.
     *
     * @param userKey user key (Cloud)
     * @param userKeyCloudOption this can be user key if user key parm blank
     * @param userIdOrOther can be a variety of things if neither of the other two parms defined
     * @param includeInactive include inactive users when searching
     * @return remote user
     * @throws ClientException if remote user not found
     */
    public RemoteUser getUser2(String userKey, String userKeyCloudOption, String userIdOrOther,
                               boolean includeInactive)
            throws ClientException, RemoteRestException {
        RemoteUser remoteUser = null;
        List<RemoteUser> remoteUserList = null;
        // Lets a search keep several candidates, so the disambiguation below can tell whether more
        // than one matches; a limit of 1 would hide an ambiguous input.
        int maxReturned = 50;    // Just needed more than 1
        // Three routes. With no key inputs it is the current user or a lookup of userIdOrOther.
        // With userKey it is a direct fetch by key or account id. Otherwise userKeyCloudOption is
        // an account id or search text on Cloud, and a username on Server.
        if (userKey == null && userKeyCloudOption == null) {
            if (userIdOrOther == null) {
                remoteUser = getCurrentUser();
            } else {
                // On Server the text is first tried as an exact username without throwing. Only if
                // that returns null does the code fall back to a search.
                if (!client.isCloud()) {
                    remoteUser = getUserByUserIdServer(userIdOrOther, false);
                }
                if (remoteUser == null) {
                    // LITERAL makes characters such as dots or brackets in the input match
                    // themselves. Matching stays case sensitive here, unlike in getUserInternal.
                    Pattern pcompile = Pattern.compile(userIdOrOther, Pattern.LITERAL);
                    remoteUserList = searchForUser(userIdOrOther, includeInactive, maxReturned, pcompile, null, true);
                }
            }
        } else {
            if (userKey != null) {
                remoteUser = getUserByKey(userKey, true);
            } else {
                if (client.isCloud()) {
                    // The text is tried as an account id only when it has that shape: 24 or more
                    // lowercase hex characters, or 6 or more digits, a colon and 36 or more hex or
                    // dash characters. Anything else, such as a display name, goes straight to
                    // search.
                    if (Pattern.matches("[a-f0-9]{24,}|\\d{6,}:[-a-f0-9]{36,}", userKeyCloudOption)) {
                        // Try to get user. If not found, keep going and try different options
                        remoteUser = getUserByKey(userKeyCloudOption, false);
                    }
                    if (remoteUser == null) {
                        Pattern pcompile = Pattern.compile(userKeyCloudOption, Pattern.LITERAL);
                        remoteUserList = searchForUser(userKeyCloudOption, includeInactive, maxReturned, pcompile, null, true);
                        // Reassigned so the not-found and ambiguity messages below quote the Cloud
                        // option text, since userIdOrOther is null on this route.
                        userIdOrOther = userKeyCloudOption;   // In case error below
                    }
                } else {
                    // Server treats this option as an exact username and throws if it is not
                    // found; there is no search fallback.
                    remoteUser = getUserByUserIdServer(userKeyCloudOption, true);
                }
            }
        }

        if (remoteUserList != null) {
            // An empty list means nothing survived the search and its regex filter.
            if (remoteUserList.size() ==0) {
                throw new NotDefinedException("No users found that match " + quoteString(userIdOrOther) + ".");
            } else if (remoteUserList.size() == 1) {
                // A single hit is fetched again by key, because search entries may lack the groups
                // and application roles that the direct fetch expands.
                remoteUser = getUserByKey(remoteUserList.get(0).getUserKey(), true);
            } else {
                // With several hits, a hit counts only when its display name starts with the input
                // or its user id equals the input. For example, input Ann with hits Ann Lee and
                // Anna Ray matches both by prefix and throws; with hits Ann Lee and Joanne Ann,
                // only Ann Lee is kept.
                for (RemoteUser ru : remoteUserList) {
                    if (client.getVerbose()) client.getOut().println("User key: " + ru.getUserKey()
                            + ", display name: " + ru.getDisplayName());
                    // Both comparisons are case sensitive, so the input must match the leading
                    // text of the display name exactly.
                    if (ru.getDisplayName().startsWith(userIdOrOther) || ru.getUserId().equals(userIdOrOther)) {
                        if (remoteUser != null) {
                            throw new ClientException("More than 1 user matched " + quoteString(userIdOrOther)
                                    + ". Use getUserList to try to find a more unique way to identify the user.");
                        }
                        remoteUser = ru;
                    }
                }
                if (remoteUser == null) {
                    throw new NotDefinedException("No users found that match " + quoteString(userIdOrOther) + ".");
                }
                // Get the full user data by key
                remoteUser = getUserByKey(remoteUser.getUserKey(), true);
            }
        }
        return remoteUser;
    }

    /**
     * Fetches the authenticated user from /myself with groups expanded; this is the route taken
     * when no user is named.
     */
    public RemoteUser getCurrentUser() throws ClientException, RemoteRestException {
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("expand", "groups");

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parms);
        requestHelper.makeStandardRequest("/myself");
        return new RemoteUser(requestHelper.getResponseJson());
    }

    /**
     * Return remote user for user key
     */
    public RemoteUser getUserByKey(String userKey, boolean throwException)
            throws ClientException, RemoteRestException {
        // Passes the key and leaves the username null, so getUser(String, String, boolean) builds
        // a key query on Server or an accountId query on Cloud.
        return getUser(userKey, null, throwException);
    }

    /**
     * Return remote user for server userId
     */
    public RemoteUser getUserByUserIdServer(String userId, boolean throwException)
            throws ClientException, RemoteRestException {
        // Passes only the username; on Cloud this reaches the branch that throws, because Cloud
        // has no username lookup.
        return getUser(null, userId, throwException);
    }

    /**
     * Return remote user given either userKey or userId.
     *
     * Expecting one to be not null, and one to be null.
     *
     * @param userKey user key (Cloud)
     * @param userId userid (Server)
     * @param throwException flag to throw exception
     * @return meta user, null if not found and throwException is false
     *
     * @throws ClientException if remote user not found and throwException is true
     */
    protected RemoteUser getUser(String userKey, String userId, boolean throwException)
            throws ClientException, RemoteRestException {
        // Exactly one of userKey and userId is expected. A key is sent as accountId on Cloud and
        // as key on Server. A userId is sent as username on Server only, and a Cloud call without
        // a key throws before any request.
        Map<String, String> parms = new HashMap<String, String>();
        if (userKey != null) {
            parms.put(client.isCloud() ? "accountId" : "key", userKey);
        } else if (!client.isCloud()) {
            parms.put("username", userId);
        } else {
            throw new ClientException("Unexpected error getting user for Cloud. Contact Example Vendor Support.");
        }
        // Expanding groups and application roles gives the full record that callers refetch by key
        // to obtain after a search hit.
        parms.put("expand", "groups,applicationRoles");

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parms);
        RemoteUser remoteUser = null;
        try {
            requestHelper.makeStandardRequest("user");
            remoteUser = new RemoteUser(requestHelper.getResponseJson());
        } catch (RemoteResourceNotFoundException ex) {
            if (throwException) {
                throw ex;
            }
        }
        return remoteUser;
    }

    /**
     * Return remote user for userId or user key
     */
    public RemoteUser getRemoteUserInfo(String userIdOrUserKey, boolean userSpecifiedIsUserId)
            throws ClientException, RemoteRestException {
        // Unlike getUser(String, String, boolean), the caller's flag chooses between username and
        // key, not the Cloud setting, and only groups are expanded.
        Map<String, String> parms = new HashMap<String, String>();
        if (userSpecifiedIsUserId) {
            parms.put("username", userIdOrUserKey);
        } else {
            parms.put("key", userIdOrUserKey);
        }
        parms.put("expand", "groups");

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parms);
        requestHelper.makeStandardRequest("user");

        // Parses the raw response data through the client rather than using getResponseJson.
        JSONObject userObject = client.getJsonWithVerboseLogging(requestHelper.getResponseData());
        return new RemoteUser(userObject);
    }

    /**
     * Get internal representation of a user. getRemoteUser returns the output from JIRA (or null if does
     * not exist).
     *
     * @param displayNamePart if matches multiple users, no user is returned
     * @throws ClientException if exception or user not found and throwException is true
     */
    public RemoteUser getUserInternal(String displayNamePart, boolean incInactive, boolean throwException)
            throws RemoteRestException, ClientException {
        // Resolves a user by search. The text is matched literally and ignoring case, and a
        // maxReturned of 2 is just enough to tell a unique hit from an ambiguous one.
        RemoteUser remoteUser = null;
        String errorType = null;
        int caseInsensitive = Pattern.LITERAL | Pattern.CASE_INSENSITIVE;
        Pattern pcompile = Pattern.compile(displayNamePart, caseInsensitive);

        UserHelper userHelper = client.getUserHelper();
        List<RemoteUser> remoteUserList = userHelper.searchForUser(
                displayNamePart, incInactive, 2, pcompile, null, false);
        if (remoteUserList.size() == 0) {
            errorType = "No users found that match " + quoteString(displayNamePart) + ".";
        } else {
            remoteUser = remoteUserList.get(0);
            // Two entries with the same user key still count as one user, and the first is kept.
            // Entries with different keys clear the result and record the ambiguity message.
            if (remoteUserList.size() > 1) {
                for (RemoteUser ru : remoteUserList) {
                    if (!ru.getUserKey().equals(remoteUser.getUserKey())) {
                        errorType = "More than 1 user matched " + quoteString(displayNamePart) + "'.";
                        remoteUser = null;
                        break;
                    }
                }
            }
        }
        // Without throwException the caller gets null both when nothing matched and when several
        // users matched, and cannot tell the two apart.
        if (remoteUser == null && throwException) {
            throw new ClientException(errorType);
        }
        return remoteUser;
    }

    /**
     * Return remote user given userId. Does fast check if not in lookup mode.
     *
     * @return remote user or null if does not exist
     * @throws ClientException if remote user not found
     */
    public RemoteUser getUserRespectingLookup(String userIdOrDisplayName, boolean incInactive)
            throws ClientException, RemoteRestException {
        RemoteUser remoteUser = null;
        // Blank input returns null without making a request, even though the other paths throw
        // when a user is not found.
        if (StringUtils.isBlank(userIdOrDisplayName)) {
            return null;
        } else if (client.isCloud() || client.getJsapResult().userSpecified("lookup")) {
            remoteUser = getUser(userIdOrDisplayName, false, incInactive, true);
        } else {
            remoteUser = getUser2(null, null, userIdOrDisplayName, true);
        }
        return remoteUser;
    }

    /**
     * Return remote user given userId or display name.
     *
     * @param userIdOrDisplayName if not valid userName, treated as a display name
     *
     * @return remote user or null if does not exist
     * @throws ClientException if exception or user not found and throwException is true
     */
    public RemoteUser getUser(String userIdOrDisplayName, boolean currentUserOk, boolean incInactive, boolean throwException)
            throws ClientException, RemoteRestException {
        // The debug lines before and after the lookup carry millisecond timestamps, so the time
        // spent on it can be read from the output.
        if (client.getDebug()) client.getOut().println("Get user: "
                + userIdOrDisplayName + "." + (currentUserOk ? "Using search." : "")
                + " Time: " + System.currentTimeMillis());
        RemoteUser remoteUser = null;
        // With currentUserOk the text goes to getRemoteUser, which searches on Cloud and fetches
        // an exact username on Server. Otherwise it is always resolved by search through
        // getUserInternal.
        if (currentUserOk) {
            remoteUser = getRemoteUser(userIdOrDisplayName, true);
        } else {
            remoteUser = getUserInternal(userIdOrDisplayName, incInactive, throwException);
        }
        if (remoteUser == null && throwException) {
            throw new ClientException("User " + quoteString(userIdOrDisplayName) + " not found.");
        }
        if (client.getDebug()) client.getOut().println("Retrieved user: "
                + userIdOrDisplayName
                + ". Time: " + System.currentTimeMillis());
        return remoteUser;
    }

    /**
     * Return remote user given userId (exact match) or display name (not exact).
     *
     * @return remote user or null if does not exist
     * @throws ClientException if exception or user not found and throwException is true
     */
    public RemoteUser getRemoteUserInternal(String userIdOrUserKey, boolean incInactive, boolean throwException)
            throws RemoteRestException, ClientException {
        RemoteUser remoteUser = null;
        if (StringUtils.isNotBlank(userIdOrUserKey)) {
            try {
                // The text is passed as the Cloud option. On Cloud it is tried as an account id
                // when it has that shape and is searched otherwise; on Server it must be an exact
                // username.
                remoteUser = getUser2(null, userIdOrUserKey, null, incInactive);
            } catch (RemoteResourceNotFoundException|NotDefinedException ex) {
                if (throwException) {
                    throw ex;
                }
            }
        }
        return remoteUser;
    }

    /**
     * Return message user not found
     */
    protected String getUserNotFoundMessage(String userId) {
        // Uses the same wording as the not-found message in getUser, so the output stays
        // consistent.
        return "User " + quoteString(userId) + " not found.";
    }

    /**
     * Return list of remote users from a search.
     */
    protected List<RemoteUser> searchForUser(String searchPattern, boolean incInactive, int maxReturned, Pattern checkPattern, Pattern altCheckPattern, boolean includeAlts)
            throws ClientException, RemoteRestException {
        // A LinkedHashSet keeps results in the order the recursive searches found them and drops
        // repeats, as RemoteUser equality defines them, before the copy to a list.
        Set<RemoteUser> remoteUsers = new LinkedHashSet<RemoteUser>();
        searchForUser(remoteUsers, searchPattern, incInactive, maxReturned, checkPattern, altCheckPattern, includeAlts);
        List<RemoteUser> existingUsers = new ArrayList<RemoteUser>(remoteUsers);
        return existingUsers;
    }

    /**
     * Populate set with users found to match the search pattern.
     *
     * If there is no searchPattern, a search is done for each lead character.
     */
    public void searchForUser(Set<RemoteUser> existingUsers, String searchPattern,
                        boolean incInactive, int maxReturned, Pattern checkPattern, Pattern altCheckPattern, boolean includeAlts)
            throws ClientException, RemoteRestException {
        /*
         * A search returns at most MAX_SEARCH_RESULTS, so when that many come back (or there is no
         * search pattern) search again with each lead character appended: a/aa/ab/ac, etc.
         */
        boolean paging = StringUtils.isBlank(searchPattern);
        // A blank pattern skips the request entirely. tmpUsers then stays empty and only the
        // lead-character searches run.
        List<RemoteUser> tmpUsers = (paging) ? new ArrayList<RemoteUser>() :
                searchForUserBase(searchPattern, incInactive, maxReturned, checkPattern, altCheckPattern, includeAlts);
        // A search that returns exactly MAX_SEARCH_RESULTS users may be cut off, so each lead
        // character is appended and searched again. For example, "jo" returning 1000 leads to
        // searches for "joa", "job", and so on. A blank pattern makes no request of its own and
        // starts from the single characters. Each narrower search can recurse again while its
        // results stay at the cap. A capped response that the pattern thins out is split too,
        // unless maxReturned users were already kept.
        if (paging || tmpUsers.size() == MAX_SEARCH_RESULTS
                || searchResultCount == MAX_SEARCH_RESULTS && tmpUsers.size() < maxReturned) {
            // Recursion stops only when a narrower search returns fewer than MAX_SEARCH_RESULTS
            // raw entries, or when maxReturned users were already kept. The count read in the test
            // above was written by the searchForUserBase call just before it, so that call must
            // come first; when paging, the stale count is never reached.
            for (char ch : LEAD_CHARACTERS.toCharArray()) {
                searchForUser(existingUsers, searchPattern + ch,
                        incInactive, maxReturned, checkPattern, altCheckPattern, includeAlts);
            }
        } else {
            // Only a search that was not split adds its users. The results of a capped parent are
            // replaced by those of its children rather than mixed with them.
            existingUsers.addAll(tmpUsers);
        }
    }

    /**
     * Return list of remote users from a search.
     *
     * This returns only top MAX_SEARCH_RESULTS results.
     */
    public List<RemoteUser> searchForUserBase(String searchPattern,
                        boolean incInactive, int maxReturned, Pattern checkPattern, Pattern altCheckPattern, boolean includeAlts)
            throws ClientException, RemoteRestException {
        Map<String, String> parms = new HashMap<String, String>();
        // Cloud searches by free-text query and Server by username; both use the same user/search
        // path.
        parms.put((client.isCloud()) ? "query" : "username", searchPattern);
        // Always asks for the full cap. maxReturned only limits what getRemoteUserList keeps, so
        // the raw size can still be compared with MAX_SEARCH_RESULTS.
        parms.put("maxResults", Integer.toString(MAX_SEARCH_RESULTS));
        parms.put("includeInactive", (incInactive ? "true" : "false"));
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parms);
        requestHelper.makeStandardRequest("user/search");
        // Raw entry count before filtering, stored on the instance for the split test in
        // searchForUser; every call overwrites it.
        searchResultCount = JsonUtils.getJsonArray(requestHelper.getResponseData()).size();

        // Get with specified pattern
        List<RemoteUser> remoteUsers = RemoteUser.getRemoteUserList(JsonUtils.getJsonArray(requestHelper.getResponseData()),
                maxReturned, checkPattern);
        // Repeat with the alternate pattern if requested and nothing found
        if (remoteUsers.size()== 0 && includeAlts && !checkPattern.equals(altCheckPattern)) {
            remoteUsers = RemoteUser.getRemoteUserList(JsonUtils.getJsonArray(requestHelper.getResponseData()),
                    maxReturned, altCheckPattern);
        }
        return remoteUsers;
    }

    /**
     * Return true if the group exists
     */
    public boolean hasGroup(String groupName)
            throws ClientException, RemoteRestException {
        // Fetches the group without its users and treats only a not-found response as absent. Any
        // other remote failure propagates, unlike getRemoteGroup with throwException false.
        boolean result = false;
        try {
            getRemoteGroup(groupName, true);
            result = true;
        } catch (RemoteResourceNotFoundException ex) {
            // Eat - result remains false
        }
        return result;
    }

    /**
     * Return true if group has user
     */
    public boolean isUserInGroup(String userId, String groupName)
            throws ClientException, RemoteRestException {
        // Goes through the group branch of getRemoteUserList with a limit of 1. Paging stops at
        // the first member whose whole user id, display name or email equals userId, ignoring
        // case.
        return (1 == getRemoteUserList(groupName, true, true, 1,
                Pattern.compile(userId, Pattern.LITERAL | Pattern.CASE_INSENSITIVE)).size());
    }

    /**
     * Return message group not found
     */
    public String getGroupNotFoundMessage(String groupName) {
        return "Group with name " + quoteString(groupName) + " not found.";
    }

    /**
     * Add non-existing user.
     *
     * Preserve case if preserveCase flag is true, else force all lower case.
     * Returns message.
     */
    public String addUser(String inUserId, String inUserPassword, String inUserEmail, String inUserFullName,
                        boolean notify, boolean preserveCase, String addToGroups, boolean doContinue)
            throws ClientException, RemoteRestException {
        // Trimming happens before the blank check, so an id made only of spaces is rejected.
        // inUserPassword and inUserFullName must not be null, since they are trimmed or compared
        // without a null check.
        String outUserId = inUserId.trim();
        if (!preserveCase) {
            outUserId = outUserId.toLowerCase();
        }
        String outUserPassword = inUserPassword.trim();
        String outUserFullName = inUserFullName;
        if (outUserId.equals("")) {
            throw new ClientException("A non-blank userId is required.");
        }

        // An empty full name falls back to the final id, after any lowercasing. A full name made
        // only of spaces is kept as it is.
        if (outUserFullName.equals("")) {
            outUserFullName = outUserId;
        }
        // Cloud refuses a non-blank password before any request. Server always sends a password,
        // and generates one when none was given.
        if (client.isCloud()) {
            if (StringUtils.isNotBlank(inUserPassword)) {
                // Cloud does not allow password to be set
                throw new ClientException("Cloud does not allow password to be set.");
            }
        } else {
            // If a password not set, add dummy password
            if (outUserPassword.equals("")) {
                // Random password expressed in base 36
                outUserPassword = Long.toString(Math.abs(new SecureRandom().nextLong()), 36);
            }
        }

        // Existence is checked by a case-insensitive search that includes inactive users, so an
        // inactive account, or one that differs only in case, is reported as already defined.
        RemoteUser remoteUser = getUserInternal(outUserId, true, false);
        String actionMessage;
        if (remoteUser != null) {
            actionMessage = "User " + quoteString(outUserId) + " is already defined.";
            if (doContinue) {
                actionMessage += " Ignore.";
            } else {
                throw new ClientException(actionMessage);
            }
        } else {
            // An email is required only when creating. With doContinue, a duplicate user returns
            // before this check.
            if (StringUtils.isBlank(inUserEmail)) {
                throw new ClientException("A non-blank userEmail is required.");
            }
            boolean autoGroup = client.getJsapResult().userSpecified("autoGroup");
            // Without autoGroup every group must exist, so a bad group name fails before the user
            // is created. With autoGroup, unknown names are kept as given and created later by
            // addUserToGroup.
            List<String> groupNameList = getGroupList(addToGroups, !autoGroup);
            addUser(outUserId, outUserPassword, outUserFullName, inUserEmail, notify);
            actionMessage = "User " + quoteString(outUserId) + " added.";
            try {
                addUserToGroups(outUserId, groupNameList,
                        client.getJsapResult().userSpecified("autoGroup"),
                        client.getJsapResult().userSpecified("preserveCase"),
                        client.getJsapResult().userSpecified("quiet"));
            } catch (RemoteRestException | ClientException ex) {
                // The added message is printed before rethrowing, so the output shows the user was
                // created even though a group step failed.
                client.getOut().println(actionMessage);
                throw ex;
            }
        }
        return actionMessage;
    }

    /**
     * Add user
     */
    public void addUser(String userId, String password, String fullName, String emailAddress, boolean notify) throws ClientException, RemoteRestException {
        // Rejects only the empty string; null passes through to addUserInternal.
        if ("".equals(emailAddress)) {
            throw new ClientException("A non-blank userEmail is required.");
        }
        addUserInternal(userId, password, fullName, emailAddress, notify);
    }

    /**
     * Add user. Return user created.
     */
    public RemoteUser addUserInternal(String userId, String password, String fullName, String emailAddress, boolean notify)
            throws ClientException, RemoteRestException {
        JSONObject jsonObject = new JSONObject();
        // Cloud accounts have no username, so name is sent only on Server. The password key is
        // always set, whatever its value.
        if (!client.isCloud()) {
            jsonObject.put("name", userId);
        }
        jsonObject.put("password", password);
        jsonObject.put("emailAddress", emailAddress);
        jsonObject.put("displayName", fullName);
        if (notify) {
            // The flag is sent as the string true, not as a JSON boolean.
            jsonObject.put("notification", "true");
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        try {
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.setPostData(jsonObject);
            requestHelper.makeStandardRequest("user");
        } catch (RemoteResourceNotFoundException ex) {
            // On Cloud, a not-found response to user creation is reported as a likely duplicate
            // email address.
            if (client.isCloud()) {
                throw new ClientException("User not created likely because the email address is already assigned to another user in this instance.");
            } else {
                // Something else if not Cloud
                throw ex;
            }
        }
        JSONObject userObject = requestHelper.getResponseJsonLegacy();
        return new RemoteUser(userObject);
    }

    /**
     * Return list from csv string
     */
    protected List<String> getGroupList(String groupNames, boolean checkExist)
            throws ClientException, RemoteRestException {
        List<String> groupNameList = null;
        // Blank input returns null rather than an empty list, and addUserToGroups treats null as
        // no groups.
        if (StringUtils.isNotBlank(groupNames)) {
            groupNameList = new ArrayList<String>();
            List<String> groupNameListInit = CsvUtilities.csvDataAsListWithSingleQuote(groupNames);
            for (String groupName : groupNameListInit) {
                // With checkExist a missing group throws here. Without it, getRemoteGroup returns
                // null on failure and the name is used as typed. A found group contributes its
                // name as the server returns it.
                RemoteGroup remoteGroup = getRemoteGroup(groupName, checkExist);
                groupNameList.add((remoteGroup != null) ? remoteGroup.getName() : groupName);
            }
        }
        return groupNameList;
    }

    /**
     * Add user to groups.
     *
     */
    protected void addUserToGroups(String userId, List<String> groupNameList, boolean autoGroup, boolean preserveCase, boolean quiet)
            throws ClientException, RemoteRestException {
        if (groupNameList != null) {
            for (String groupName : groupNameList) {
                // doContinue is passed as true, so a user already in one group produces an Ignore
                // message instead of stopping the remaining groups.
                String actionMessage = addUserToGroup(userId, groupName,
                        autoGroup, preserveCase, true);
                if (!quiet) {
                    client.getOut().println(actionMessage);
                }
            }
        }
    }

    /**
     * Remove user.
     *
     * Returns message
     *
     * Throws exception if there was a problem, or continue at doContinue flag
     */
    public String removeUser(String userIdOrDisplayName, boolean doContinue)
            throws ClientException, RemoteRestException {
        // The user is found by a search that includes inactive accounts and does not throw, so
        // both no match and several matches lead to the not-found message.
        RemoteUser remoteUser = getUserInternal(userIdOrDisplayName, true, false);
        String actionMessage = null;
        if (remoteUser == null) {
            actionMessage = "User with id " + quoteString(userIdOrDisplayName) + " not found.";
            if (doContinue) {
                actionMessage += " Ignore.";
            } else {
                throw new ClientException(actionMessage);
            }
        } else {
            // Cloud deletes by the account id that was found. Server deletes by the user id that
            // was found.
            removeUser((client.isCloud()) ? remoteUser.getUserKey() : remoteUser.getUserId());
            // The message names the user id that was found, which may differ from the display-name
            // text given.
            actionMessage = "User " + quoteString(remoteUser.getUserId()) + " removed.";
        }
        return actionMessage;
    }

    /**
     * Remove user from system.
     */
    public void removeUser(String name) throws ClientException, RemoteRestException {
        Map<String, String> parms = new HashMap<String, String>();
        // Cloud deletes by account id and Server by username, so the caller must pass the matching
        // identifier.
        parms.put((client.isCloud()) ? "accountId" : "username", name);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.setParameters(parms);
        requestHelper.makeStandardRequest("user");
    }

    /**
     * Add non-existing group.
     *
     * Preserve case if preserveCase flag is true, else force all lower case.
     */
    public String addGroup(String inGroupName, boolean preserveCase, boolean doContinue)
            throws ClientException, RemoteRestException {
        String actionMessage;
        String outGroupName = inGroupName;
        // Lowercasing applies to both the existence check and the created name, so Admins becomes
        // admins unless preserveCase is set.
        if (!preserveCase) {
            outGroupName = outGroupName.toLowerCase();
        }
        // Without doContinue no existence check is made, and a duplicate surfaces as the server's
        // error from the create request.
        if (doContinue && hasGroup(outGroupName)) {
            actionMessage = "Group " + quoteString(outGroupName) + " already exists. Ignore.";
        } else {
            addGroup(outGroupName);
            actionMessage = "Group " + quoteString(outGroupName) + " added.";
        }

        return actionMessage;
    }

    /**
     * Add new group. Return group created.
     */
    public RemoteGroup addGroup(String groupName)
            throws ClientException, RemoteRestException {
        JSONObject jsonObject = new JSONObject();
        // Only the name is posted; the response is parsed into the created group.
        jsonObject.put("name", groupName);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(jsonObject);

        requestHelper.makeStandardRequest("group");
        JSONObject groupObject = requestHelper.getResponseJsonLegacy();
        return new RemoteGroup(groupObject);
    }

    /**
     * Remove group.
     *
     * Returns message, or continue at doContinue flag if applicable
     */
    public String removeGroup(String inGroupName, String inDefaultGroupName, boolean doContinue)
            throws ClientException, RemoteRestException {
        // Both names are lowercased and trimmed unconditionally, so neither may be null and
        // mixed-case names are sent in lowercase.
        String outGroupName = inGroupName.toLowerCase().trim();
        String outDefaultGroupName = inDefaultGroupName.toLowerCase().trim();
        // A blank default group skips the check and is passed on blank. A named one is checked
        // before anything is removed, so a bad default fails with nothing changed.
        if (StringUtils.isNotBlank(outDefaultGroupName) && !hasGroup(outDefaultGroupName)) {
            throw new ClientException("Group with name " + quoteString(outDefaultGroupName) + " not found.");
        }
        return client.getSharedHelper().removeGroup(outGroupName, outDefaultGroupName, doContinue);
    }

    /**
     * Add existing user to requested group. Create group if requested.
     *
     * Returns message, or an action informational message if doContinue flag is true.
     */
    public String addUserToGroup(String userIdOrDisplayName, String groupName,
                               boolean autoGroup, boolean preserveCase, boolean doContinue)
            throws ClientException, RemoteRestException {
        // Trimming both inputs keeps stray spaces out of the lookups and the messages.
        userIdOrDisplayName = userIdOrDisplayName.trim();
        groupName = groupName.trim();
        String actionMessage = null;
        // A missing group is created only with autoGroup; otherwise the command fails before the
        // user is looked up.
        if (!hasGroup(groupName)) {
            if (autoGroup) {
                try {
                    // addGroup is called with doContinue false, so it creates the group without a
                    // prior check. A failure whose message contains already exists is tolerated
                    // and the add continues; any other remote error is rethrown.
                    actionMessage = addGroup(groupName, preserveCase, false);
                    client.getOut().println(actionMessage);
                } catch (RemoteRestException ex) {
                    if (!ex.getMessage().contains("already exists")) {
                        throw ex;
                    }
                    if (client.getVerbose()) {
                        client.getOut().println("Attempt to add group failed unexpectedly. Continue with the add user anyway. " + ex);
                    }
                }
            } else {
                throw new ClientException(getGroupNotFoundMessage(groupName));
            }
        }
        // The user must resolve uniquely by search or this throws. The hit is then fetched by key,
        // so its group list is present for inGroup.
        RemoteUser remoteUser =  getUserInternal(userIdOrDisplayName, true, true);
        remoteUser = getUserByKey(remoteUser.getUserKey(), true);

        // When the group was just created, actionMessage holds the creation message, so the
        // membership check is skipped and the else branch clears it; the add then always runs for
        // a new group.
        if ((actionMessage == null) && remoteUser.inGroup(groupName)) {
            actionMessage = "User with id " + quoteString(userIdOrDisplayName)
                    + " already in group " + quoteString(groupName) + ".";
            if (doContinue) {
                actionMessage += " Ignore.";
            } else {
                throw new ClientException(actionMessage);
            }
        } else {
            actionMessage = null;   // Entry not present - add normally
        }
        if (actionMessage == null) {
            // Cloud passes the account id and Server the user id. A non-null message from the
            // shared helper is returned as it is.
            actionMessage = client.getSharedHelper().addUserToGroup(
                    (client.isCloud()) ? remoteUser.getUserKey() : remoteUser.getUserId(),
                    groupName, client.isCloud(), doContinue);
            if (actionMessage == null) {
                actionMessage = "User with id " + quoteString(userIdOrDisplayName)
                        + " added to group " + quoteString(groupName) + ".";
            }
        }
        return actionMessage;
    }

    /**
     * Get remote group from group name. Optionally get all users for that group.
     *
     * @throws ClientException if exception or group not found
     */
    public RemoteGroup getRemoteGroupInternal(String groupName, boolean getUsers)
            throws ClientException, RemoteRestException {
        Map<String, String> parms = new HashMap<String, String>();
        // Expanding users fetches the member list in the same request; getRemoteGroup leaves it
        // off.
        parms.put("groupname", groupName);
        if (getUsers) {
            parms.put("expand", "users");
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parms);
        requestHelper.makeStandardRequest("group");

        JSONObject groupObject = client.getJsonWithVerboseLogging(requestHelper.getResponseData());
        return new RemoteGroup(groupObject);
    }

    /**
     * Remove an existing user from a group.
     *
     * Returns message, or continue at doContinue flag if applicable
     */
    public String removeUserFromGroup(String userIdOrDisplayName, String groupName, boolean doContinue)
            throws ClientException, RemoteRestException {
        userIdOrDisplayName = userIdOrDisplayName.trim();
        groupName = groupName.trim();

        String actionMessage = null;
        // throwException is the opposite of doContinue. Without continue, getUserInternal throws
        // its own message, so the not-found branch below runs only with doContinue.
        RemoteUser remoteUser =  getUserInternal(userIdOrDisplayName, true, !doContinue);
        if (remoteUser == null) {
            actionMessage = "User with id " + quoteString(userIdOrDisplayName) + " was not found.";
            if (doContinue) {
                actionMessage += " Ignore.";
            } else {
                throw new ClientException(actionMessage);
            }
        } else {
            // The group is checked only after the user is found, and a missing group throws even
            // with doContinue.
            if (!hasGroup(groupName)) {
                throw new ClientException(getGroupNotFoundMessage(groupName));
            }
            removeUserFromGroup(remoteUser, groupName);
            actionMessage = "User with id " + quoteString(userIdOrDisplayName)
                    + " removed from group " + quoteString(groupName) + ".";
        }
        return actionMessage;
    }

    /**
     * Remove user from group.
     */
    public void removeUserFromGroup(RemoteUser remoteUser, String groupName)
            throws ClientException, RemoteRestException {
        Map<String, String> parms = new HashMap<String, String>();
        // The identifier type follows the user object's own Cloud flag rather than the client's.
        if (remoteUser.isCloud()) {
            parms.put("accountId", remoteUser.getUserKey());
        } else {
            parms.put("username", remoteUser.getUserId());
        }
        parms.put("groupname", groupName);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.setParameters(parms);
        requestHelper.makeStandardRequest("group/user");
    }

    /**
     * Get remote user.
     *
     * @throws ClientException if exception or user not found and throwException is true
     */
    public RemoteUser getRemoteUser(String user, boolean throwException)
            throws ClientException, RemoteRestException {
        RemoteUser remoteUser = null;
        if (client.getDebug()) client.getOut().println("Get remote user: "
                + user + ". Time: " + System.currentTimeMillis());
        // On Cloud a named user is resolved by a search that ignores case and includes inactive
        // accounts. On Server, or with a null user, the text is fetched as an exact username.
        if (client.isCloud() && user != null) {
            remoteUser = getUserInternal(user, true, throwException);
        } else {
            try {
                remoteUser = getRemoteUserInfo(user, true);
            } catch (RemoteResourceNotFoundException ex) {
                if (throwException) {
                    throw ex;
                }
            }
        }
        if (client.getDebug()) client.getOut().println("Retrieved remote user: "
                + user
                + ". Time: " + System.currentTimeMillis());
        return remoteUser;
    }

    /**
     * Get remote group.
     *
     * @throws ClientException if exception or group not found and throwException is true
     */
    public RemoteGroup getRemoteGroup(String groupName, boolean throwException)
            throws ClientException, RemoteRestException {
        RemoteGroup remoteGroup = null;
        try {
            // Members are not expanded, since only existence and the group's name are needed.
            remoteGroup = getRemoteGroupInternal(groupName, false);
        } catch (RemoteRestException e) {
            if (throwException) {
                throw e;
            }
        }
        return remoteGroup;
    }

    /**
     * Get user list.
     */
    public String getUserList(boolean includeInactive, int maxReturned, Pattern pcompile, boolean doContinue)
            throws ClientException, RemoteRestException {
        // One of group, project or name is required. Its value feeds getRemoteUserList, and the
        // group flag also shapes the columns below.
        String stringValue = client.getRequiredString("group", "project", "name");
        boolean groupRequested = client.getJsapResult().userSpecified("group");
        List<RemoteUser> userList = getRemoteUserList(stringValue, groupRequested, includeInactive, maxReturned, pcompile);
        int numUsers = 0;
        numUsers = userList.size();
        // Columns depend on this value. Format 1 with a group gives User, Name and Email; format 1
        // without a group adds Time Zone, Avatar URL, Active and Groups. Format 2 or more always
        // adds Key and those four trailing columns, plus a leading Group column when a group was
        // given.
        int outputFormat = client.getInteger("outputFormat");

        StringBuilder b = new StringBuilder();
        int missingUserCount = 0;
        // The header row is left out when appending to an existing file, so the file keeps a
        // single header.
        if (!client.isExistingFileWithAppend()) {
            if (groupRequested && outputFormat > 1) {
                b.append("\"Group\",");
            }
            b.append("\"User\",");
            if (outputFormat > 1) {
                b.append("\"Key\",");
            }
            b.append("\"Name\",\"Email\"");
            if (!groupRequested || outputFormat > 1) {
                b.append(",\"Time Zone\",\"Avatar URL\",\"Active\",\"Groups\"");
            }
            b.append('\n');
        }
        for (RemoteUser ru : userList) {
            boolean userInfoMissing = false;
            String checkKey = ru.getUserId();
            // A missing user id is reported and counted. The key then stands in only to decide
            // whether a row can be written; the row still prints the blank id.
            if (StringUtils.isBlank(checkKey)) {
                userInfoMissing = true;
                client.getOut().println("Some information not available for user with key '"
                        + ru.getUserKey() + "' and name '" + ru.getDisplayName() + "'.");
                checkKey = ru.getUserKey();
            }
            if (StringUtils.isBlank(checkKey)) {
                // Neither user id nor key available, so nothing can be output for this entry
                userInfoMissing = true;
                client.getOut().println("User entry returned with no data. No other information is available. This is likely a temporary condition.");
            } else {
                // Group and extended outputs need fields that a short entry may lack, so those
                // entries are fetched by key first. Plain name searches print what the search
                // returned.
                if ((groupRequested || outputFormat > 1) && ru.isMissingDetails()) {
                    // Get the full user data when the entry returned is incomplete
                    ru = getUserByKey(ru.getUserKey(), true);
                }

                if (groupRequested && outputFormat > 1) {
                    appendDoubleQuoteStringWithComma(b, stringValue);
                }
                appendDoubleQuoteStringWithComma(b, ru.getUserId());
                if (outputFormat > 1) {
                    appendDoubleQuoteStringWithComma(b, ru.getUserKey());
                }
                appendDoubleQuoteStringWithComma(b, ru.getDisplayName());
                appendDoubleQuoteString(b, ru.getEmailAddress());
                if (!groupRequested || outputFormat > 1) {
                    // The comma goes here because the Email column was written without a trailing
                    // one.
                    b.append(',');
                    appendDoubleQuoteStringWithComma(b, ru.getTimeZone());
                    appendDoubleQuoteStringWithComma(b, ru.getAvatarUrl());
                    appendDoubleQuoteStringWithComma(b, getYesNo(ru.isActive()));
                    appendDoubleQuoteString(b, listToSeparatedString(ru.getGroups(), ","));
                }
                b.append('\n');
            }
            if (userInfoMissing) {
                missingUserCount++;
            }
        }

        String actionMessage = numUsers + " users "
                + ((groupRequested) ? "in group '" : "matching name '") + stringValue
                + "'" + " and matching other selection criteria";
        // Missing data is fatal only without continue. The summary is printed before the throw, so
        // the user count is still shown.
        if (missingUserCount > 0) {
            String infoMsg = (missingUserCount == 0) ? "" : "Jira did not return all user information for "
                    + missingUserCount
                    + " users. This is likely a temporary condition.";
            if (doContinue) {
                infoMsg += " Ignore.";
                client.getOut().println(infoMsg);
            } else {
                client.getOut().println(actionMessage);
                throw new ClientException(infoMsg);
            }
        }
        // Passes the CSV buffer together with whether any users were listed.
        return client.standardFinishNew(actionMessage, numUsers > 0, b);
    }

    /**
     * Fetches a Cloud user through the user management API and retries once after a 1000
     * millisecond pause. If the retry also fails, it prints the reason and returns null instead of
     * throwing.
     */
    protected RemoteUserCloud getUserCloud(String userId) {
        RemoteUserCloud ru = null;
        // Retry once after a short pause if the first attempt fails
        try {
            ru = getUserManagementRequestHelper().getUser(userId);
        } catch (RemoteRestException|ClientException ex) {
            try {
                sleep(1000);
                ru = getUserManagementRequestHelper().getUser(userId);
            } catch (RemoteRestException|ClientException ex2) {
                client.getOut().println("Some information not available for user '" + userId + "'. Reason: " + ex2.getMessage());
            }
        }
        return ru;
    }

    /**
     * Run from user list.
     */
    public String runFromUserList(boolean includeInactive, boolean quiet, boolean simulate, int maxReturned, Pattern pcompile, boolean continueOnError)
            throws ClientException, RemoteRestException {
        TrackingCounts trackingCounts = new TrackingCounts();
        String stringValue = client.getRequiredString("group", "project", "name");
        boolean groupRequested = client.getJsapResult().userSpecified("group");
        List<String> lineList = client.getRunFromLineList();
        // Users are fetched with inactive accounts included, using the same group, project or name
        // selection as getUserList.
        List<RemoteUser> userList = getRemoteUserList(stringValue, groupRequested, true, maxReturned, pcompile);
        for (RemoteUser ru : userList) {
            // Once any line has failed and continueOnError is off, the remaining users are
            // skipped. The loop still walks the list but runs nothing.
            if (!trackingCounts.noBad() && !continueOnError) {
                // Stop processing users if error condition
                continue;
            }
            // Each user's id and key replace the earlier values in the shared map, so the lines
            // run for this user see its values.
            client.getReplaceMap().put("userId", ru.getUserId());
            client.getReplaceMap().put("userKey", ru.getUserKey());
            for (String line : lineList) {
                // Substitution runs before the action test and again after updateLineWithCommon,
                // so the line is substituted a second time after that step changes it.
                line = client.findReplace(line);
                // If blank or comment or the line is a comment then skip at this point
                if (client.isActionLine(line, quiet)) {
                    line = client.updateLineWithCommon(line);
                    // Each executed line counts as one good or one bad outcome, so the totals are
                    // per line, not per user.
                    if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                        trackingCounts.addGood();
                    } else {
                        trackingCounts.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(trackingCounts, quiet);
    }

    /**
     * Get user list based on user selection parms.
     */
    public List<RemoteUser> getRemoteUserList(String stringValue, boolean groupRequested, boolean includeInactive, int maxReturned, Pattern pcompile)
            throws ClientException, RemoteRestException {
        /*
         * Support project + role if csvRoleNames set and no group specified.
         *
         * Support group, project, and name otherwise in that order.
         */
        boolean projectRequested = !groupRequested && client.getJsapResult().userSpecified("project");

        // The role is read even when it is not used. A project selection requires a non-empty
        // role, and a group selection takes precedence over a project.
        String csvRoleNames = client.getString("role");
        if (projectRequested && csvRoleNames.equals("")) {
            throw new ParameterClientException("This function requires a non-blank value for role when a project is specified.");
        }
        List<RemoteUser> userList;
        if (groupRequested) {
            userList = getGroupUserList(stringValue, maxReturned, pcompile); // Ordered list of users already
        } else if (projectRequested) {
            userList = client.getProjectRoleHelper().getUserList(stringValue, csvRoleNames, maxReturned, pcompile);
        } else {
            // @all, in any case, lists everyone through the per-character search. Any other name
            // is a single search that is split only if it hits the cap.
            if (stringValue.equalsIgnoreCase("@all")) {
                userList = getUserListAll(includeInactive, maxReturned, pcompile);
            } else {
                // No alternate pattern is used here, so pcompile alone filters the hits.
                userList = searchForUser(stringValue, includeInactive, maxReturned, pcompile, null, false);
            }
        }
        return userList;
    }

    /**
     * Return all users
     */
    public List<RemoteUser> getUserListAll(boolean incInactive, int maxReturned, Pattern pcompile)
            throws ClientException, RemoteRestException {
        // An empty pattern makes searchForUser skip the bare request and search from each lead
        // character, so this costs at least one request per character.
        List<RemoteUser> userList = searchForUser("", incInactive, maxReturned, pcompile, null, false);
        return userList;
    }

    /**
     * Get remote user list given group name that matches criteria specified
     *
     * Returns user list
     */
    public List<RemoteUser> getGroupUserList(String groupName, int maxResults, Pattern pcompile)
            throws ClientException, RemoteRestException {
        List<RemoteUser> userList = new ArrayList<RemoteUser>();
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("groupname", groupName);
        parms.put("expand", "users");
        // Starts at the largest int so that the first page is requested; the member count from the
        // first response then replaces it.
        int total = Integer.MAX_VALUE;

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // Fifty members per page. With a size of 120 the ranges requested are 0:49, 50:99 and
        // 100:149, and the loop stops when startAt reaches 150.
        int increaseSize = 50;
        int startAt;
        for (startAt = 0; startAt < total; startAt += increaseSize) {
            int endAt = startAt + increaseSize - 1;
            // Replaces the plain users expansion set above with an inclusive page range; startAt
            // 50 gives users[50:99].
            parms.put("expand", "users[" + startAt + ":" + endAt + "]");
            requestHelper.setParameters(parms);
            requestHelper.makeStandardRequest("group");
            JSONObject groupObject = client.getJsonWithVerboseLogging(requestHelper.getResponseData());
            if (client.getDebug()) client.getOut().println("real group name: " + JsonUtils.getString(groupObject, "name"));
            // The users block is read as a string and parsed again to reach its size and items.
            JSONObject jsonInfo = JsonUtils.getJson(JsonUtils.getString(groupObject, "users"));

            total = JsonUtils.getInteger(jsonInfo, "size");
            JSONArray userArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonInfo, "items"));
            for (Object oind : userArray) {
                if (!(oind instanceof JSONObject)) {
                    // Should never get here
                    continue;
                }
                RemoteUser ru = new RemoteUser((JSONObject) oind);
                // Without a pattern every member is kept. With one, a member stays if the pattern
                // matches the whole user id, display name or email.
                if (pcompile != null
                    && !pcompile.matcher(ru.getUserId()).matches()
                        && !pcompile.matcher(ru.getDisplayName()).matches()
                        && !pcompile.matcher(ru.getEmailAddress()).matches() ) {
                    continue;
                }
                userList.add(ru);
                // Both breaks are needed: this one stops mid-page, and the outer one stops further
                // page requests once maxResults members are kept.
                if (userList.size() >= maxResults) {
                    break;
                }
            }
            if (userList.size() >= maxResults) {
                break;
            }
        }
        // Sorting by RemoteUser's natural order happens after paging, so the server's order
        // decides which members are kept before they are sorted.
        Collections.sort(userList);
        return userList;
    }

    /**
     * Update user.
     */
    public String updateUser(String userId, boolean userIdIsServer, String email, String fullName,
                        String renameUserId)
            throws ClientException, RemoteRestException {
        RemoteUser ru = null;

        // A new id equal to the current one is treated as no rename.
        boolean performRename = StringUtils.isNotBlank(renameUserId) && !renameUserId.equals(userId);

        boolean deactivateOrActivate = client.getJsapResult().userSpecified("deactivate")
                || client.getJsapResult().userSpecified("activate");
        // Renaming and a status change are exclusive, because the status step below and its
        // read-back use the original userId.
        if (performRename && deactivateOrActivate) {
            throw new ParameterClientException("A request to activate or deactive cannot be made when newUserId is requested.");
        }

        // Values that were not given default to the current ones, so unchanged fields are sent
        // again as they are.
        ru = getRemoteUser(userId, true);                // throws exception if not found
        String userEmail = (email == null) ? ru.getEmailAddress() : email;
        String fullUserName = (fullName == null) ? ru.getDisplayName() : fullName;
        boolean active = ru.isActive();
        // deactivate wins when both options are given.
        if (client.getJsapResult().userSpecified("deactivate")) {
            active = false;
        } else if (client.getJsapResult().userSpecified("activate")) {
            active = true;
        }

        /*
         Update email and name (and rename on Server only) using a user call.
         This call does not update active.
        */
        if (!StringUtils.equals(userEmail, ru.getEmailAddress())
                || !StringUtils.equals(fullUserName, ru.getDisplayName())
                || (!client.isCloud() && performRename)) {
            // Only an actual change of email or name, or a Server rename, triggers the REST
            // update. On Cloud a rename request alone sends nothing.
            updateUserInternal(userId, userIdIsServer, userEmail, fullUserName, performRename
                && !client.isCloud() ? renameUserId : null);
        }

        if (ru.isActive() != active) {
            // Set active status using the admin edit user form
            client.doWebSudoLogin();
            // Email and full name are sent along with the status, using the requested or current
            // values.
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("editName", userId);
            parms.put("email", userEmail);
            parms.put("fullName", fullUserName);
            parms.put("active", active ? "true" : "false");
            parms.put("username", userId);
            parms.put("Update", "Update");
            // The request goes through the client's pseudo request helper, as XML, to the admin
            // edit page rather than to the REST API.
            DefaultRequestHelper requestHelper = client.getPseudoRequestHelper();
            requestHelper.setContentType(DefaultRequestHelper.RequestContentType.XML);
            requestHelper.setParameters(parms);

            requestHelper.makeRequest("/secure/admin/user/EditUser.jspa");
            // The user is read back to confirm the form took effect, because the page response
            // itself is not checked for success.
            RemoteUser ru2 = getRemoteUser(userId, true);                // throws exception if not found
            if (ru2 != null) {
                // Ensure the updated values are correct
                if ((userEmail != null && !userEmail.equals(ru2.getEmailAddress()))
                        || (fullUserName != null && !fullUserName.equals(ru2.getDisplayName())) ){
                    if (client.getVerbose()) {
                        client.getOut().println("User email:    " + ru2.getEmailAddress());
                        client.getOut().println("User fullName: " + ru2.getDisplayName());
                    }
                    throw new ClientException(userId + " could not be updated. Reason is unknown.");
                }
                if (ru2.isActive() != active) {
                    // Try to get better error data from the response to pass to exception
                    String hook = "user-edit-active-error";
                    // Captures the text that follows the element carrying the error hook, up to
                    // the next tag; for example >Cannot deactivate< yields Cannot deactivate. With
                    // no match a generic reason is used.
                    String ptnPhrase = hook + "[^>]*>([^<]*)<";
                    Pattern ptrn = Pattern.compile(ptnPhrase);
                    Matcher mtchr = ptrn.matcher(requestHelper.getResponseData());
                    String errorMessage = (mtchr.find()) ? mtchr.group(1) : "Reason is unknown";
                    // We know at this point that full name and email are valid
                    throw new ClientException(userId + " partially updated,"
                            + " but status could not be changed. " + errorMessage);
                }
            }
        }

        String additionalMessage = " User key is: " + ru.getUserKey()
                + ".";

        // The message reports the requested values rather than refreshed ones
        String actionMessage = "User: " + ((performRename) ? renameUserId : userId) + " updated." + additionalMessage
                + " Full name is: " + fullUserName + ". Email is: " + userEmail
                + ". User is " + (active ? "active" : "deactivated") + ".";
        return actionMessage;
    }

    /**
     * Update user.
     */
    public void updateUserInternal(String userIdOrUserKey, boolean userSpecifiedIsUserId, String newEmailAddress, String newFullName, String newUserId)
            throws ClientException, RemoteRestException {
        Map<String, String> parms = new HashMap<String, String>();
        // The caller chooses whether the identifier is sent as a username or as a key.
        if (userSpecifiedIsUserId) {
            parms.put("username", userIdOrUserKey);
        } else {
            parms.put("key", userIdOrUserKey);
        }

        JSONObject jsonObject = new JSONObject();
        // Only non-null fields are sent, so a null email or name leaves that field unchanged. The
        // name key is added only for a non-blank new id.
        if (newEmailAddress != null) {
            jsonObject.put("emailAddress", newEmailAddress);
        }
        if (newFullName != null) {
            jsonObject.put("displayName", newFullName);
        }
        if (StringUtils.isNotBlank(newUserId)) {
            jsonObject.put("name", newUserId);
        }
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(jsonObject);
        requestHelper.setParameters(parms);
        requestHelper.makeStandardRequest("user");
    }

    /**
     * Return string of user ids from list of users.
     *
     * If any are invalid, throw exception unless continue is specified.
     */
    public List<String> validateUserList(List<String> userKeyOrOtherList)
            throws ClientException, RemoteRestException {
        List<String> validList = new ArrayList<String>();
        // A set, so each invalid input is reported once; the valid list keeps the input order and
        // any duplicates.
        Set<String> invalidList = new HashSet<String>();
        RemoteUser ru = null;
        // With lookup, Server resolves by search and returns user ids; without it, Server needs an
        // exact username and keeps the input as given. Cloud resolves the same way in both modes
        // and returns account ids.
        boolean userSpecified = client.getJsapResult().userSpecified("lookup");
        for (String userOther : userKeyOrOtherList) {
            if (userSpecified) {
                String userKey = null;
                if (client.isCloud()) {
                    ru = getRemoteUserInternal(userOther, false, false);
                    userKey = (ru != null) ? ru.getUserKey() : null;
                } else {
                    ru = getUser(userOther, false, false, false);
                    userKey = (ru != null) ? ru.getUserId() : null;
                }
                if (userKey == null) {
                    invalidList.add(userOther);
                } else {
                    validList.add(userKey);
                }
            } else {
                if (client.isCloud()) {
                    ru = getRemoteUserInternal(userOther, false, false);
                    if (ru != null) {
                        validList.add(ru.getUserKey());
                    } else {
                        invalidList.add(userOther);
                    }
                } else {
                    ru = getRemoteUser(userOther, false);
                    if (ru == null) {
                        invalidList.add(userOther);
                    } else {
                        validList.add(userOther);
                    }
                }
            }
        }
        if (invalidList.size() > 0) {
            String errorMessage = "Invalid users specified: " + listToSeparatedString(invalidList);
            // With continue, the invalid names are printed and only the valid ones are returned.
            if (!client.getJsapResult().userSpecified("continue")) {
                throw new ClientException(errorMessage);
            }
            client.getOut().println(errorMessage);
        }
        return validList;
    }

    /**
     * Return CSV file of group list.
     */
    public String getGroupList(int maxResults, Pattern pcompile)
            throws ClientException, RemoteRestException {
        List<RemoteGroup> groupList = getGroupListInternal(maxResults, pcompile);
        StringBuilder buf = new StringBuilder();
        // The header is left out when appending to an existing file, as in getUserList.
        if (!client.isExistingFileWithAppend()) {
            RemoteGroup.appendCsvHeader(buf);
            buf.append("\n");
        }
        for (RemoteGroup group : groupList) {
           group.appendCsv(buf);
           buf.append("\n");
        }
        String actionMessage = groupList.size() + " groups in list";
        return client.standardFinishNew(actionMessage, groupList.size() > 0, buf);
    }

    /**
     * Return list of groups matching the pattern.
     */
    public List<RemoteGroup> getGroupListInternal(int maxResults, Pattern pcompile)
            throws ClientException, RemoteRestException {
        List<RemoteGroup> groupList = new ArrayList<RemoteGroup>();
        // With a step of Integer.MAX_VALUE the loop makes one request: afterwards startAt equals
        // the largest int, which no total can exceed.
        int increaseSize = Integer.MAX_VALUE;
        int startAt;
        int total = Integer.MAX_VALUE;
        Map<String, String> parms = new HashMap<String, String>();
        // The same value is sent as maxResults, asking the picker for all groups in that single
        // request.
        parms.put("maxResults", Integer.toString(increaseSize));

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        for (startAt = 0; startAt < total; startAt += increaseSize) {
            requestHelper.setParameters(parms);
            requestHelper.makeStandardRequest("groups/picker");
            JSONObject jsonObject = client.getJsonWithVerboseLogging(requestHelper.getResponseData());
            total = JsonUtils.getInteger(jsonObject, "total");
            JSONArray groupsArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "groups"));
            if (groupsArray != null) {
                for (Object oind : groupsArray) {
                    if (oind instanceof JSONObject) {
                        RemoteGroup group = new RemoteGroup((JSONObject) oind);
                        // The pattern must match the whole group name; a null pattern keeps every
                        // group.
                        if (pcompile == null || pcompile.matcher(group.getName()).matches()) {
                            groupList.add(group);
                        }
                    }
                    // The cap is checked after each entry, non-object entries included, and ends
                    // the pass early once maxResults groups are kept.
                    if (groupList.size() >= maxResults) {
                        break;
                    }
                }
            }
            // Groups are sorted by RemoteGroup's natural order after filtering.
            Collections.sort(groupList);
        }
        return groupList;
    }

    /**
     * Run from group list.
     *
     * Return message
     */
    public String runFromGroupList(int maxReturned, Pattern pcompile)
            throws ClientException, RemoteRestException {
        TrackingCounts trackingCounts = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();
        // Unlike runFromUserList, the quiet, simulate and continue settings are read from the
        // options here rather than passed in.
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        List<RemoteGroup> groupList = getGroupListInternal(maxReturned, pcompile);
        for (RemoteGroup group : groupList) {
            // As with users, a failed line without continue skips every remaining group while the
            // loop keeps walking the list.
            if (!trackingCounts.noBad() && !continueOnError) {
                // Stop processing groups if error condition
                continue;
            }
            // Each group's name replaces the previous one in the shared map before its lines run.
            client.getReplaceMap().put("group", group.getName());
            for (String line : lineList) {
                line = client.findReplace(line);
                // If blank or comment or the line is a comment then skip at this point
                if (client.isActionLine(line, quiet)) {
                    line = client.updateLineWithCommon(line);
                    // The line is substituted again after updateLineWithCommon, and each executed
                    // line adds one good or one bad count.
                    if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                        trackingCounts.addGood();
                    } else {
                        trackingCounts.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(trackingCounts, quiet);
    }

    // **********    END:   Shared command line methods    ********************************************
}
