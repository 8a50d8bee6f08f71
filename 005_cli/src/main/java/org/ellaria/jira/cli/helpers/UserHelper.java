package org.ellaria.jira.cli.helpers;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.RemoteUserCloud;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteGroup;
import org.ellaria.jira.cli.objects.RemoteUser;

/**
 * User specific functions.
 * 
 */
public class UserHelper extends JiraHelper {

    /**
     * Constructor.
     *
     * @param client Client.
     */
    public UserHelper(final JiraClient client) {
        super(client);
    }

    /**
     * Does JIRA instance have specified user id?
     *
     * @param userId User id to look for.
     * @return True if user is found, else false.
     * @throws RemoteRestException  JIRA threw an exception.
     * @throws ClientException  Client-side problem.
     */
    public boolean hasUser(final String userId)
                            throws RemoteRestException, ClientException {
        // Inactive users count, and no exception is requested. True only when the search matches
        // exactly one user, so an ambiguous name with two matches gives false.
        return null != getUserInternal(userId, true, false);
    }

    /**
     * Does JIRA instance have specified group?
     *
     * @param group Group to look for.
     * @return True if group is found, else false.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public boolean hasGroup(final String group) throws ClientException,
                                                       RemoteRestException {
        boolean found = false;
        try {
            // With throwException true, getRemoteGroup rethrows, and only the not-found case is
            // turned into false. Other remote errors propagate.
            getRemoteGroup(group, true);
            found = true;
        } catch (RemoteResourceNotFoundException exception) {
        }
        return found;
    }

    /**
     * Is user in the group?
     *
     * @param userId User id.
     * @param group Group.
     * @return True if user is in group, else false.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public boolean isUserInGroup(final String userId, final String group)
                            throws ClientException, RemoteRestException {
        // Only the group's members are searched, with a literal, case-insensitive pattern and a
        // limit of 1. A result of exactly one entry is taken as membership.
        return 1 == getRemoteUserList(group, true, true,
                                  1, Pattern.compile(userId, Pattern.CASE_INSENSITIVE | Pattern.LITERAL)).size();
    }

    /**
     * Format message indicating that group was not found.
     *
     * @param name Group name.
     * @return Message.
     */
    public String getGroupNotFoundMessage(final String name) {
        return "Group with name " + CliUtils.quoteString(name) + " not found.";
    }

    /**
     * Add user. Optionally add user to groups.
     *
     * @param inUserId User id.
     * @param inUserPassword Password, if not Cloud.
     * @param userEmail User email.
     * @param inUserFullName User full name.
     * @param notify True to notify user via email.
     * @param preserveCase True to preserve user id case, else convert to lower case.
     * @param groups Comma separated list of groups to add user to, else null.
     * @param doContinue Do not throw exception if user is already defined.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String addUser(final String inUserId, final String inUserPassword, final String userEmail, final String inUserFullName,
                          final boolean notify, final boolean preserveCase, final String groups,
                          final boolean doContinue) throws ClientException, RemoteRestException {
        String userId = inUserId.trim();
        if (!preserveCase) {
            userId = userId.toLowerCase();
        }
        String userPassword  = inUserPassword.trim();
        String userFullName = inUserFullName;
        if (userId.equals("")) {
            throw new ClientException("A non-blank userId is required.");
        }
        if (userFullName.equals("")) {
            userFullName = userId;
        }
        if (client.isCloud()) {
            // This tests the untrimmed argument with isNotBlank, so a whitespace-only password is
            // accepted on Cloud.
            if (StringUtils.isNotBlank(inUserPassword)) {
                throw new ClientException("Cloud does not allow password to be set.");
            }
        } else {
            if (userPassword.equals("")) {
                // Math.abs of a random long gives at most 13 base-36 characters, since 36^12 is
                // about 4.7e18 and Long.MAX_VALUE is about 9.2e18. Math.abs leaves Long.MIN_VALUE
                // negative, so in that one case the string starts with '-'.
                userPassword = Long.toString(Math.abs(new SecureRandom().nextLong()), 36);
            }
        }
        String message;
        if (hasUser(userId)) {
            message = "User " + CliUtils.quoteString(userId) + " is already defined.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            message += " Ignore.";
        } else {
            // Email is required to add a user.
            if (StringUtils.isBlank(userEmail)) {
                throw new ClientException("A non-blank userEmail is required.");
            }
            boolean autoGroup = client.getJsapResult().userSpecified("autoGroup");
            // Groups are resolved before the user is created, so a bad group fails while no user
            // exists yet. With autoGroup, groups are not validated, and unknown names pass through
            // as typed so they can be created later.
            List<String> groupList = getGroupList(groups, !autoGroup);
            addUser(userId, userPassword, userFullName, userEmail, notify);
            message = "User " + CliUtils.quoteString(userId) + " added.";
            try {
                // Group case and quiet come from the command-line flags, not from this method's
                // preserveCase argument. addUserToGroups passes doContinue true, so an existing
                // membership is reported rather than thrown.
                addUserToGroups(userId, groupList, client.getJsapResult().userSpecified("autoGroup"),
                                client.getJsapResult().userSpecified("preserveCase"),
                                client.getJsapResult().userSpecified("quiet"));
            } catch (RemoteRestException | ClientException exception) {
                // The user already exists at this point. The added message is printed before
                // rethrowing so the output shows that the user was created even though a group
                // step failed.
                client.getOut().println(message);
                throw exception;
            }
        }
        return message;
    }

    /**
     * Add user.
     *
     * @param userId User id.
     * @param userPassword User password.
     * @param userFullName User full name.
     * @param userEmail User email.
     * @param notify True to notify user via email.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public void addUser(final String userId, final String userPassword, final String userFullName, final String userEmail,
                        final boolean notify)
                       throws ClientException, RemoteRestException {
        // Only the empty string is rejected here. The other addUser method rejects blank values
        // before calling this one.
        if ("".equals(userEmail)) {
            throw new ClientException("A non-blank userEmail is required.");
        }
        client.getRemoteHelper().addUser(userId, userPassword, userFullName, userEmail, notify);
    }

    /**
     * Validate and return group list.
     *
     * @param groups Comma separated list of groups.
     * @param validateGroups True to validate groups, else false.
     * @return Group list.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    protected List<String> getGroupList(final String groups, final boolean validateGroups)
                                            throws ClientException, RemoteRestException {
        List<String> list = null;
        // A blank list gives null rather than an empty list, and addUserToGroups treats null as
        // nothing to do.
        if (StringUtils.isNotBlank(groups)) {
            list = new ArrayList<>();
            RemoteGroup remoteGroup;
            for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(groups)) {
                remoteGroup = getRemoteGroup(entry, validateGroups);
                // Without validation, a missing group gives null and the entry is kept as typed.
                // With validation, the server's spelling of the name is used.
                list.add((remoteGroup != null ? remoteGroup.getName() : entry));
            }
        }
        return list;
    }

    /**
     * Add user to groups.
     *
     * @param userId User id.
     * @param list List of groups, else null.
     * @param autoGroup True to auto create group, else fail on attempt to add to non-existent group.
     * @param preserveCase True to preserve group case, else convert to lower case.
     * @param quiet True if responses to tasks are not needed.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    protected void addUserToGroups(final String userId, final List<String> list, final boolean autoGroup,
                                   final boolean preserveCase, final boolean quiet)
                                            throws ClientException, RemoteRestException {
        String message;
        if (list != null) {
            for (String entry : list) {
                message = addUserToGroup(userId, entry, autoGroup, preserveCase, true);
                if (!quiet) {
                    client.getOut().println(message);
                }
            }
        }
    }

    /**
     * Remove user.
     *
     * @param inUserId User id.
     * @param doContinue Do not throw exception if user is already not defined.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String removeUser(final String inUserId, final boolean doContinue) throws ClientException, RemoteRestException {
        String userId = inUserId.trim();
        if (userId.equals("")) {
            throw new ClientException("A non-blank userId is required.");
        }
        String message;
        if (!hasUser(userId)) {
            message = "User with id " + CliUtils.quoteString(userId) + " not found.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            message += " Ignore.";
        } else {
            client.getRemoteHelper().removeUser(userId);
            message = "User " + CliUtils.quoteString(userId) + " removed.";
        }
        return message;
    }

    /**
     * Add group.
     *
     * @param name Group name.
     * @param preserveCase True to preserve group name case, else convert to lower case.
     * @param doContinue Do not throw exception if group is already defined.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String addGroup(final String name, final boolean preserveCase, final boolean doContinue)
                            throws ClientException, RemoteRestException {
        String group = name.trim();
        if (!preserveCase) {
            group = group.toLowerCase();
        }
        if (group.equals("")) {
            throw new ClientException("A non-blank group is required.");
        }
        String message;
        if (hasGroup(group)) {
            message = "Group " + CliUtils.quoteString(group) + " is already defined.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            message += " Ignore.";
        } else {
            client.getRemoteHelper().addGroup(group);
            message = "Group " + CliUtils.quoteString(group) + " added.";
        }
        return message;
    }

    /**
     * Remove group. Optionally move assigned users to default group if other than default group is specified.
     *
     * @param name Groups name.
     * @param inDefaultGroup Default group, else blank.
     * @param doContinue Do not throw exception if group is already not defined.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String removeGroup(final String name, final String inDefaultGroup, final boolean doContinue)
                throws ClientException, RemoteRestException {
        // Unlike addGroup, the name and default group are always lower-cased here, whatever their
        // original case.
        String group = name.toLowerCase().trim();
        String defaultGroup = inDefaultGroup.toLowerCase().trim();
        String defaultGroupMessage = "";
        String message;
        if (!hasGroup(group)) {
            message = "Group with name " + CliUtils.quoteString(group) + " not found.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            message += " Ignore.";
        } else {
            if (StringUtils.isNotBlank(defaultGroup)) {
                // The default group is checked before removal, so nothing is removed if it does
                // not exist.
                if (!hasGroup(defaultGroup)) {
                    throw new ClientException("Group with name " + CliUtils.quoteString(defaultGroup) + " not found.");
                }
                defaultGroupMessage = " Users moved to default group: " + defaultGroup + ".";
            } else {
                // A blank default group becomes null, so no users are moved.
                defaultGroup = null;
            }
            client.getRemoteHelper().removeGroup(group, defaultGroup);
            message = "Group " + CliUtils.quoteString(group) + " removed." + defaultGroupMessage;
        }
        return message;
    }

    /**
     * Add user to group.
     *
     * @param userId User id.
     * @param group Group.
     * @param autoGroup True to add group automatically, if it can be added.
     * @param preserveCase True to preserve group case, else convert to lower case.
     * @param doContinue Do not throw exception if user is already in group.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String addUserToGroup(String userId, String group, final boolean autoGroup,
                                 final boolean preserveCase, final boolean doContinue)
                            throws ClientException, RemoteRestException {
        userId = userId.trim();
        group = group.trim();
        if (userId.equals("")) {
            throw new ClientException("A non-blank userId is required.");
        }
        if (group.equals("")) {
            throw new ClientException("A non-blank group is required.");
        }
        // The user must resolve to exactly one search match, even when a literal user id is given.
        if (!hasUser(userId)) {
            throw new ClientException(userId + " is not a valid user.");
        }
        String message = null;
        if (!hasGroup(group)) {
            if (!autoGroup) {
                throw new ClientException(getGroupNotFoundMessage(group));
            }
            try {
                // doContinue is false, so an existing group makes addGroup throw ClientException.
                // Only RemoteRestException is examined below.
                message = addGroup(group, preserveCase, false);
                client.getOut().println(message);
            } catch (RemoteRestException exception) {
                // Ignore the failure if the group already exists.
                if (exception.getMessage().contains("already exists")) {
                    if (client.getVerbose()) {
                        client.getOut().println("Attempt to add group failed unexpectedly."
                                                    + " Continue with the add user anyway. " + exception);
                    }
                } else {
                    throw exception;
                }
            }
        }
        // A non-null message here means the group was just created, so the membership lookup is
        // skipped. If the add failed with "already exists", message is still null and membership
        // is checked normally.
        if (message == null && isUserInGroup(userId, group)) {
            message = "User with id " + CliUtils.quoteString(userId) + " already in group " + CliUtils.quoteString(group) + ".";
            if (!doContinue) {
                throw new ClientException(message);
            }
            message += " Ignore.";
        } else {
            // This clears the group-created message, which was already printed. The add below then
            // runs both for a new group and for an existing group the user is not in yet.
            message = null;
        }
        if (message == null) {
            addUserToGroupInternal(userId, group);
            message = "User with id " + CliUtils.quoteString(userId) + " added to group " + CliUtils.quoteString(group) + ".";
        }
        return message;
    }

    /**
     * Add user to group, ignoring the error that the user is already a member.
     *
     * @param userId User id.
     * @param group Group.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public void addUserToGroupInternal(final String userId, final String group)
            throws ClientException, RemoteRestException {
        try {
            client.getRemoteHelper().addUserToGroup(userId, group);
        } catch (RemoteRestException exception) {
            // The membership error is recognised by English or German message text anywhere in the
            // exception string.
            if (isAlreadyMember(exception.toString())) {
                if (client.getVerbose()) {
                    client.getOut().println("Ignore fact that user was already a member.");
                }
            } else {
                throw exception;
            }
        }
    }

    /**
     * Does the message text indicate that the user is already a member?
     *
     * @param text Text.
     * @return True if text indicates already a member, else false.
     */
    protected boolean isAlreadyMember(final String text) {
        // Matching is on text only, so other server languages are not recognised and their errors
        // are rethrown.
        return text.contains("is already a member") || text.contains("ist bereits Mitglied");
    }

    /**
     * Remove user from group.
     *
     * @param userId User id.
     * @param group Group.
     * @param doContinue Do not throw exception if user is not found.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String removeUserFromGroup(String userId, String group, final boolean doContinue)
                            throws ClientException, RemoteRestException {
        userId = userId.trim();
        group = group.trim();
        if (userId.equals("")) {
            throw new ClientException("A non-blank userId parameter is required.");
        }
        if (group.equals("")) {
            throw new ClientException("A non-blank group parameter is required.");
        }
        // Without doContinue, a missing or ambiguous user makes the search itself throw with its
        // own message.
        RemoteUser user = getUserInternal(userId, true, !doContinue);
        String message;
        if (user == null) {
            message = "User with id " + CliUtils.quoteString(userId) + " was not found.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            message += " Ignore.";
        } else {
            if (!hasGroup(group)) {
                throw new ClientException(getGroupNotFoundMessage(group));
            }
            client.getRemoteHelper().removeUserFromGroup(userId, group);
            message = "User with id " + CliUtils.quoteString(userId) + " removed from group " + CliUtils.quoteString(group) + ".";
        }
        return message;
    }

    /**
     * Get remote user information.
     *
     * @param userId UserId.
     * @param throwException True to throw exception if user is not found.
     * @return Remote user; otherwise, null.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public RemoteUser getRemoteUser(final String userId, final boolean throwException)
                    throws ClientException, RemoteRestException {
        RemoteUser remoteUser = null;
        if (client.getDebug()) {
            client.getOut().println("Get remote user: " + userId + ". Time: " + System.currentTimeMillis());
        }
        try {
            remoteUser = client.getRemoteHelper().getRemoteUserInfo(userId, true);
        } catch (RemoteResourceNotFoundException exception) {
            // Only a not-found error can be suppressed. Other remote errors always propagate.
            if (throwException) {
                throw exception;
            }
        }
        if (client.getDebug()) {
            client.getOut().println("Retrieved remote user: " + userId + ". Time: " + System.currentTimeMillis());
        }
        return remoteUser;
    }

    /**
     * Get user Id from name, respecting lookup parameter.
     *
     * @param name Name.
     * @param includeInactive True to include inactive users, else false.
     * @return User id.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String getUserIdRespectingLookup(final String name, final boolean includeInactive) throws ClientException, RemoteRestException {
        // The name is returned unchanged when lookup is not requested or the name is empty.
        // Otherwise a search must find exactly one user, or an exception is thrown.
        return client.getJsapResult().userSpecified("lookup") && !"".equals(name)
            ? getUserId(name, false, includeInactive, true)
            : name;
    }

    /**
     * Get user id from name. Optionally include inactive users from search.
     * If the user is not found and no exception is requested, null is returned.
     *
     * @param name Name.
     * @param byUserId True if name is a user id, else false.
     * @param includeInactive True to include inactive users, else false. Not used if byUserId is true.
     * @param throwException True to throw exception if not found.
     * @return User id.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String getUserId(final String name, final boolean byUserId, final boolean includeInactive, final boolean throwException)
                                throws ClientException, RemoteRestException {
        String userId = null;
        if (client.getDebug()) {
            client.getOut().println("Get user: " + name + "."
                                        + (byUserId ? "Using search." : "") + " Time: " + System.currentTimeMillis());
        }
        if (byUserId) {
            // The user is fetched directly, and a missing user throws inside getRemoteUser,
            // whatever throwException is.
            RemoteUser remoteUser = getRemoteUser(name, true);
            if (remoteUser != null) {
                userId = remoteUser.getUserId();
            }
        } else {
            RemoteUser user = getUserInternal(name, includeInactive, throwException);
            if (user != null) {
                userId = user.getUserId();
            }
        }
        // Either path can leave userId null when the user is not found.
        if (userId == null && throwException) {
            throw new ClientException("User: " + name + " is not defined.");
        }
        if (client.getDebug()) {
            client.getOut().println("Retrieved user: " + name + ". Time: " + System.currentTimeMillis());
        }
        return userId;
    }

    /**
     * Get the single user matching name. Optionally include inactive users from search.
     *
     * @param name Name.
     * @param includeInactive True to include inactive users, else false.
     * @param throwException True to throw exception if not exactly one user is found.
     * @return User, or null.
     * @throws RemoteRestException  JIRA threw an exception.
     * @throws ClientException  Client-side problem.
     */
    public RemoteUser getUserInternal(final String name, final boolean includeInactive, final boolean throwException)
            throws RemoteRestException, ClientException {
        RemoteUser user = null;
        String message = null;
        List<RemoteUser> list;
        // LITERAL makes regex characters in the name match as plain text, and CASE_INSENSITIVE
        // ignores case. A limit of 2 is enough to tell one match from several without fetching
        // more.
        Pattern pattern = Pattern.compile(name, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        list = client.getRemoteHelper().searchForUser(name, includeInactive, 2, pattern);
        if (list.size() == 0) {
            message = "No users found that match " + CliUtils.quoteString(name) + ".";
        } else {
            if (list.size() > 1) {
                message = "More than 1 user matched " + CliUtils.quoteString(name) + "'.";
            } else {
                user = list.get(0);
            }
        }
        if (user == null && throwException) {
            throw new ClientException(message);
        }
        return user;
    }

    //**** Remote group

    /**
     * Get remote group information.
     *
     * @param name Group name.
     * @param throwException True to throw exception if group is not found.
     * @return Group information; or null, if not found.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public RemoteGroup getRemoteGroup(final String name, final boolean throwException)
                                     throws ClientException, RemoteRestException {
        try {
            return client.getRemoteHelper().getRemoteGroup(name, false);
        } catch (RemoteRestException exception) {
            // With throwException false, any RemoteRestException, not just not-found, gives null.
            if (throwException) {
                throw exception;
            }
        }
        return null;
    }

    /**
     * Get user list.
     *
     * @param includeInactive True to include inactive users, else false.
     * @param limit Limit on number of users to get.
     * @param pattern Pattern to select user full name for. Ignored if null.
     * @param doContinue Do not throw exception if the data returned is incomplete.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String getUserList(final boolean includeInactive, final int limit, final Pattern pattern, final boolean doContinue)
                            throws ClientException, RemoteRestException {
        String name = client.getRequiredString("group", "project", "name");
        boolean byGroup = client.getJsapResult().userSpecified("group");
        List<RemoteUser> userList = getRemoteUserList(name, byGroup, includeInactive, limit, pattern);
        final int size;
        int count;
        size = userList.size();
        count = size;
        int outputFormat = client.getInteger("outputFormat");
        boolean doCloud = outputFormat > 2 && client.isCloud();
        StringBuilder builder = new StringBuilder();
        // The header is skipped when appending to an existing file, so the file keeps a single
        // header.
        if (!client.isExistingFileWithAppend()) {
            // Header columns must mirror the row conditions below. For example, outputFormat 1 by
            // group gives "User","Name","Email". Format 2 or more adds "Group", "Key" and the time
            // zone through groups columns, and format 3 or more on Cloud adds the Cloud header.
            if (byGroup && outputFormat > 1) {
                builder.append("\"Group\",");
            }
            builder.append("\"User\",");
            if (outputFormat > 1) {
                builder.append("\"Key\",");
            }
            builder.append("\"Name\",\"Email\"");
             if (!byGroup || outputFormat > 1) {
                builder.append(",\"Time Zone\",\"Avatar URL\",\"Active\",\"Groups\"");
            }
            if (doCloud) {
                builder.append(',');
                builder.append(RemoteUserCloud.getCsvHeader());
             }
            builder.append('\n');
        }

        String detailAccessId;
        RemoteUserCloud userCloud;
        int badCount = 0;
        String badMessage;
        for (RemoteUser user : userList) {
            boolean partialInformation = false;
            detailAccessId = user.getUserId();
            // Some entries lack a user id. The user key is then used to fetch details, and the row
            // is counted as partial.
            if (StringUtils.isBlank(detailAccessId)) {
                partialInformation = true;
                client.getOut().println("Some information not available for user with key '" + user.getUserKey()
                                            + "' and name '" + user.getDisplayName() + "'.");
                detailAccessId = user.getUserKey();
            }
            // No row is written for such an entry, but it still counts toward size and badCount.
            if (StringUtils.isBlank(detailAccessId)) {
                // Neither user id nor key is available, so no further information can be retrieved.
                partialInformation = true;
                client.getOut().println("User entry returned with no data. No other information is available. "
                                            + "This is likely a temporary condition.");
            } else {
                // Cloud details are fetched only for output formats above 2 on Cloud. getUserCloud
                // retries once and returns null rather than throwing.
                userCloud = doCloud ? getUserCloud(detailAccessId) : null;
                // The search entry is replaced by full user info for group listings or detailed
                // formats. If the fetch fails, the search entry is kept and the row is marked
                // partial.
                if (byGroup || outputFormat > 1) {
                    try {
                        user = client.getRemoteHelper().getRemoteUserInfo(detailAccessId, true);
                    } catch (RemoteRestException exception) {
                        partialInformation = true;
                        client.getOut().println("Some information not available for user '"
                                                + detailAccessId + "'. Reason: " + exception.getMessage());
                    }
                }
                if (outputFormat > 1 && userCloud != null && user.getEmailAddress() == null) {
                    // Use the cloud email when the user entry has none.
                    user.setEmailAddress(userCloud.getEmail());
                }
                if (byGroup && outputFormat > 1) {
                    CliUtils.appendDoubleQuoteStringWithComma(builder, name);
                }
                CliUtils.appendDoubleQuoteStringWithComma(builder, user.getUserId());
                if (outputFormat > 1) {
                    CliUtils.appendDoubleQuoteStringWithComma(builder, user.getUserKey());
                }
                CliUtils.appendDoubleQuoteStringWithComma(builder, user.getDisplayName());
                CliUtils.appendDoubleQuoteStringWithComma(builder, user.getEmailAddress());
                if (!byGroup || outputFormat > 1) {
                    CliUtils.appendDoubleQuoteStringWithComma(builder, user.getTimeZone());
                    CliUtils.appendDoubleQuoteStringWithComma(builder, user.getAvatarUrl());
                    CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(user.isActive()));
                    // The Groups column is written without a trailing comma, so the Cloud block
                    // adds its own leading comma.
                    CliUtils.appendDoubleQuoteString(builder, CliUtils.listToSeparatedString(user.getGroups(), ","));
                }
                if (doCloud) {
                    if (userCloud != null) {
                        builder.append(',');
                        userCloud.addCsvPartial(builder, client.getDateFormatHelper());
                    } else {
                        // Cloud details not available, so add empty columns.
                        partialInformation = true;
                        // Empty Cloud columns keep the row's column count equal to the header's.
                        RemoteUserCloud.addCsvPartialEmpty(builder);
                    }
                }
                builder.append('\n');
            }
            if (partialInformation) {
                badCount++;
            }
        }
        final String message = size + " users " + (byGroup ? "in group '" : "matching name '") + name
                                   + "' and matching other selection criteria";
        // Without doContinue, the summary is printed before throwing, so the output still reports
        // how many users were listed.
        if (badCount > 0) {
            badMessage = badCount == 0
                             ? ""
                             : "JIRA did not return all user information for " + badCount
                                   + " users. This is likely a temporary condition.";
            if (doContinue) {
                badMessage += " Ignored.";
                client.getOut().println(badMessage);
            } else {
                client.getOut().println(message);
                throw new ClientException(badMessage);
            }
        }
        return client.standardFinishNew(message, size > 0, builder);
    }

    /**
     * Get user from the Cloud user endpoint, retrying once on failure.
     *
     * @param userId User id.
     * @return User, or null if not available.
     */
    protected RemoteUserCloud getUserCloud(final String userId) {
        RemoteUserCloud userCloud = null;
        try {
            userCloud = client.getUserManagementRemoteHelper().getUser(userId);
        } catch (RemoteRestException | ClientException exception) {
            try {
                // A single retry after one second. A second failure is printed and null is
                // returned, so this method never throws these exceptions.
                CliUtils.sleep(1000);
                userCloud = client.getUserManagementRemoteHelper().getUser(userId);
            } catch (RemoteRestException | ClientException retryException) {
                client.getOut().println("Some information not available for user '"
                                            + userId + "'. Reason: " + retryException.getMessage());
            }
        }
        return userCloud;
    }

    /**
     * Generate list of printable or runnable commands using list of users as the information source.
     *
     * @param includeInactive True to include inactive users, else false.
     * @param quiet True to suppress header and summary lines.
     * @param simulate True to simulate.
     * @param limit Limit on number of users to get.
     * @param pattern Pattern to select user full name for. Ignored if null.
     * @param continueOnError True to continue if an action returns an error.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String runFromUserList(final boolean includeInactive, final boolean quiet, final boolean simulate,
                                  final int limit, final Pattern pattern, final boolean continueOnError)
                                 throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();

        String name = client.getRequiredString("group", "project", "name");
        boolean byGroup = client.getJsapResult().userSpecified("group");

        // Setup list of actions.
        String lines = "";
        String file = client.getFileParameter();
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = client.getFileAsString(file, client.getString("encoding"));
        }
        // Without a file, lines is empty and split yields one empty line, so each user still
        // passes once through isActionLine.
        final String[] lineArray = lines.split("\n");

        List<RemoteUser> list = getRemoteUserList(name, byGroup, true, limit, pattern);
        for (RemoteUser entry : list) {
            // After the first failure without continueOnError, the remaining users are skipped but
            // the loop still runs to the end.
            if (!tracking.noBad() && !continueOnError) {
                continue;
            }
            // The current user id is put in the replace map before any line is substituted, so
            // each line sees the current user.
            client.getReplaceMap().put("userId", entry.getUserId());
             for (String line : lineArray) {
                line = client.findReplace(line.trim());
                if (client.isActionLine(line, quiet, !usingFile)) {
                    line = client.updateLineWithCommon(line);
                    // findReplace runs again after updateLineWithCommon, so placeholders in text
                    // it adds are also replaced.
                    if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                        tracking.addGood();
                    } else {
                        tracking.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Get list of users by group, by project and role, or by name. Name @all gets all users using lead character search.
     *
     * @param name Name of group, project, or user search.
     * @param byGroup True if selection is to be made by group.
     * @param includeInactive True to include inactive users, else false.
     * @param limit Limit on number of users to get.
     * @param pattern Pattern to select user full name for. Ignored if null.
     * @return User list. 
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public List<RemoteUser> getRemoteUserList(final String name, final boolean byGroup, final boolean includeInactive,
                                              final int limit, final Pattern pattern)
                                            throws ClientException, RemoteRestException {
        boolean byProject = !byGroup && client.getJsapResult().userSpecified("project");
        String role = client.getString("role");
        // A role is required only for project selection. Group selection never looks at project or
        // role.
        if (byProject && role.equals("")) {
            throw new ParameterClientException("This function requires a non-blank value for role when a project is specified.");
        }
        List<RemoteUser> list;
        if (byGroup) {
            list = client.getRemoteHelper().getGroupUserList(name, limit, pattern);
        } else if (byProject) {
            list = client.getProjectRoleHelper().getUserList(name, role, limit, pattern);
        } else {
            // The match on @all ignores case.
            if (name.equalsIgnoreCase("@all")) {
                list = getUserListAll(includeInactive, limit, pattern);
            } else {
                list = client.getRemoteHelper().searchForUser(name, includeInactive, limit, pattern);
            }
        }
        return list;
    }

    /**
     * Get list of all users, from searching for each lead character 'a' through 'z'. Duplicates are eliminated.
     *
     * @param includeInactive True to include inactive users, else false.
     * @param limit Maximum number of users to return.
     * @param pattern Pattern to select user full name for. Ignored if null.
     * @return Sorted user list. 
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public List<RemoteUser> getUserListAll(final boolean includeInactive, final int limit, final Pattern pattern)
                                            throws ClientException, RemoteRestException {
        Set<RemoteUser> set = new HashSet<>();
        String[] leadCharacterList = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j",
                                      "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
                                      "u", "v", "w", "x", "y", "z"};
        for (String name : leadCharacterList) {
            // Each letter is searched without a limit, and the requested limit is applied only to
            // the combined set.
            List<RemoteUser> list = client.getRemoteHelper().searchForUser(name, includeInactive,
                                                                           Integer.MAX_VALUE, pattern);
            // The labeled break exits only the inner loop, and the check below then stops the
            // letter loop. The limit is checked after each add, so a limit of 0 or less still
            // returns one user if any are found.
            loop:
            for (RemoteUser user : list) {
                // Users found under more than one letter are held once, as decided by RemoteUser's
                // equality.
                set.add(user);
                if (set.size() >= limit) {
                    break loop;
                }
            }
            if (set.size() >= limit) {
                break;
            }
        }
        // The result is sorted, so order does not depend on which letter found a user first.
        return CliUtils.asSortedList(set);
    }

    /**
     * Get/show user.
     *
     * @param name User id, user key, or matching search string.
     * @param byUserId True if name is a user id.
     * @param byUserKey True if name is a user key.
     * @return Message.
     * @throws RemoteRestException  JIRA threw an exception.
     * @throws ClientException  Client-side problem.
     */
    public String getUser(final String name, final boolean byUserId, final boolean byUserKey)
                        throws ClientException, RemoteRestException {
        final String userId;
        boolean userIdDoneNeeded;
        if (byUserId || byUserKey) {
            userId = name;
            userIdDoneNeeded = byUserId;
        } else {
            // This first check excludes inactive users and uses no pattern. getUserInternal then
            // searches again including inactive users with a literal pattern, and it throws unless
            // that also gives exactly one match.
            List<RemoteUser> list = client.getRemoteHelper().searchForUser(name, false, 2, null);
            if (list.size() == 0) {
                throw new ClientException("No users found that match: '" + name + "'.");
            }
            if (list.size() > 1) {
                throw new ClientException("More than 1 user matched: '" + name + "'.");
            }
            userIdDoneNeeded = true;
            userId = getUserInternal(name, true, true).getUserId();
        }
        // The second argument is true unless the name is a user key.
        RemoteUser remoteUser = client.getRemoteHelper().getRemoteUserInfo(userId, userIdDoneNeeded);
        // Cloud details are optional; failures to get them are ignored.
        RemoteUserCloud userCloud = null;
        if (client.isCloud()) {
            try {
                userCloud = client.getUserManagementRemoteHelper().getUser(remoteUser.getUserId());
            } catch (Exception exception) {
                if (client.getVerbose()) {
                    client.getOut().println("More details for Cloud user not available. " + exception);
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        // Compute output.
        PrettyUtils.appendLine(builder, "User id",   remoteUser.getUserId());
        PrettyUtils.appendLine(builder, "User key",   remoteUser.getUserKey());
        PrettyUtils.appendLine(builder, "Full name", remoteUser.getDisplayName());
        PrettyUtils.appendLine(builder, "Email", remoteUser.getEmailAddress());
        PrettyUtils.appendLine(builder, "Time zone", remoteUser.getTimeZone());
        PrettyUtils.appendLine(builder, "Avatar URL", remoteUser.getAvatarUrl());
        PrettyUtils.appendLine(builder, "Active", CliUtils.getYesNo(remoteUser.isActive()));
        int count = 0;
        for (String group : remoteUser.getGroups()) {
            // Group labels are numbered from 1.
            PrettyUtils.appendLine(builder, "Group[" + (count + 1) + "]", group);
            count++;
        }
        if (userCloud != null) {
            userCloud.appendFormattedOutput(builder, client.getDateFormatHelper());
        }
        String message = "Data for user id: " + remoteUser.getUserId();
        return client.standardFinishNew(message, builder);
    }

    /**
     * Update user.
     *
     * @param name User id or user key.
     * @param byUserId True if name is a user id, else user key.
     * @param userEmail User email, else null.
     * @param userFullName User fullName, else null.
     * @param newUserId New user id, else null.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String updateUser(final String name, final boolean byUserId,
                             final String userEmail, final String userFullName, final String newUserId)
                        throws ClientException, RemoteRestException {
        // A newUserId equal to the current name is not a rename.
        boolean renameRequest = StringUtils.isNotBlank(newUserId) && !newUserId.equals(name);
        boolean requestedActivateOrDeactivate = client.getJsapResult().userSpecified("deactivate")
                                                    || client.getJsapResult().userSpecified("activate");
        // Because rename and status change cannot be combined, the status form below can still
        // address the user by the original name.
        if (renameRequest && requestedActivateOrDeactivate) {
            throw new ParameterClientException("A request to activate or deactive cannot be made when newUserId is requested.");
        }
        if (client.isCloud() && (StringUtils.isNotBlank(userEmail) || StringUtils.isNotBlank(userFullName))) {
            throw new ParameterClientException("Cloud does not allow updating full name or email through this interface.");
        }
        // Establish values for end result and calculate if any changes have been requested.
        RemoteUser remoteUser = client.getRemoteHelper().getRemoteUserInfo(name, byUserId);
        // Only null keeps the current value. An empty string is taken as a new value and counts as
        // a change.
        String email = userEmail == null ? remoteUser.getEmailAddress() : userEmail;
        String fullName = userFullName == null ? remoteUser.getDisplayName() : userFullName;
        boolean status = remoteUser.isActive();
        // deactivate wins if both flags are given.
        if (client.getJsapResult().userSpecified("deactivate")) {
            status = false;
        } else {
            if (client.getJsapResult().userSpecified("activate")) {
                status = true;
            }
        }
        if (!StringUtils.equals(email, remoteUser.getEmailAddress())
                    || !StringUtils.equals(fullName, remoteUser.getDisplayName())
                    || (!client.isCloud() && renameRequest)
                ) {
            // On Cloud the rename is not passed here. It is done separately through renameUser
            // after the status step.
            client.getRemoteHelper().updateUser(name, byUserId, email, fullName, renameRequest && !client.isCloud() ? newUserId : null);
        }
        // Status is compared with the value read before any update, so an unchanged status causes
        // no status request.
        if (remoteUser.isActive() != status) {
            if (client.isCloud()) {
                client.getUserManagementRemoteHelper().activateOrDeactivateUser(remoteUser.getUserKey(), status);
            } else {
                // On the server, status is changed by submitting the admin edit-user form after a
                // web sudo login. The user is then read back to verify the result.
                client.doWebSudoLogin();
                String request = "/secure/admin/user/EditUser.jspa";
                Map<String, String> parameters = new HashMap<>();
                parameters.put("editName", name);
                parameters.put("email", email);
                parameters.put("fullName", fullName);
                parameters.put("active", status ? "true" : "false");
                parameters.put("username", name);
                parameters.put("Update", "Update");
                client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.XML,
                                                           request, parameters, null);
                RemoteUser verifyUser = getRemoteUser(name, true);
                if (verifyUser != null) {
                    if ((email != null && !email.equals(verifyUser.getEmailAddress()))
                            || (fullName != null && !fullName.equals(verifyUser.getDisplayName()))) {
                        if (client.getVerbose()) {
                            client.getOut().println("User email:    " + verifyUser.getEmailAddress());
                            client.getOut().println("User fullName: " + verifyUser.getDisplayName());
                        }
                        throw new ClientException(name + " could not be updated. Reason is unknown.");
                    } else {
                        // Extract the status error, if any, from the html response.
                        if (verifyUser.isActive() != status) {
                            // Captures the text after the first tag whose attributes follow
                            // user-edit-active-error, up to the next '<'. For example, '<div
                            // class="user-edit-active-error">Cannot deactivate</div>' yields
                            // "Cannot deactivate".
                            String regex = "user-edit-active-error[^>]*>([^<]*)<";
                            Matcher matcher = Pattern.compile(regex).matcher(client.getPseudoRemoteHelper().getResponseData());
                            String errorMessage = matcher.find() ? matcher.group(1) : "Reason is unknown";
                            throw new ClientException(name + " partially updated, but status could not be changed. " + errorMessage);
                        }
                    }
                }
            }
        }
        if (renameRequest && client.isCloud()) {
            client.getUserManagementRemoteHelper().renameUser(name, newUserId, email, fullName);
        }
        String userKeyMessage = " User key is: " + remoteUser.getUserKey() + ".";
        // The reported status is the requested one, which on the server has been verified by this
        // point.
        return "User: " + (renameRequest ? newUserId : name) + " updated." + userKeyMessage + " Full name is: "
                    + fullName + ". Email is: " + email + ". User is " + (status ? "active" : "deactivated") + ".";
    }

    /**
     * Validate user list. Bad ids are reported.
     * Unless continue is requested, an exception is thrown if any errors are found.
     *
     * @param list User id list.
     * @return Good user list.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public List<String> validateUserList(final List<String> list) throws ClientException, RemoteRestException {
        List<String> newList = new ArrayList<>();
        Set<String> badUserIds = new HashSet<>();
        boolean lookup = client.getJsapResult().userSpecified("lookup");
        String user;
        // With lookup, each entry is resolved from a name search to a user id. Otherwise, the
        // entry must already be a user id.
        for (String userId : list) {
            if (lookup) {
                user = getUserId(userId, false, false, false);
                if (user == null) {
                    // Bad ids are kept in a set, so duplicates are reported once. The good list
                    // keeps input order and any duplicates.
                    badUserIds.add(userId);
                } else {
                    newList.add(user);
                }
            } else {
                if (getRemoteUser(userId, false) == null) {
                    badUserIds.add(userId);
                } else {
                    newList.add(userId);
                }
            }
        }
        if (badUserIds.size() > 0) {
            String message = "Invalid users specified: " + CliUtils.listToSeparatedString(badUserIds);
            // With continue, bad ids are printed and only the good ones are returned.
            if (!client.getJsapResult().userSpecified("continue")) {
                throw new ClientException(message);
            } else {
                client.getOut().println(message);
            }
        }
        return newList;
    }

    //******* Group

    /**
     * Get group list.
     *
     * @param limit Limit on number of groups to get.
     * @param pattern Pattern to select group for. Ignored if null.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String getGroupList(final int limit, final Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteGroup> list = client.getRemoteHelper().getGroupList(limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header is skipped when appending to an existing file.
        if (!client.isExistingFileWithAppend()) {
            RemoteGroup.appendCsvHeader(builder);
            builder.append("\n");
        }
        for (RemoteGroup entry : list) {
            entry.appendCsv(builder);
            builder.append("\n");
        }
        String message = list.size() + " groups in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Generate list of printable or runnable commands using list of groups as the information source.
     *
     * @param limit Limit on number of groups to get.
     * @param pattern Pattern to select group for. Ignored if null.
     * @return Message.
     * @throws ClientException  Client-side problem.
     * @throws RemoteRestException  JIRA threw an exception.
     */
    public String runFromGroupList(final int limit, final Pattern pattern) throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();

        // Setup list of actions.
        String lines = "";
        String file = client.getFileParameter();
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = client.getFileAsString(file, client.getString("encoding"));
        }
        final String[] lineArray = lines.split("\n");

        final boolean quiet = client.getJsapResult().userSpecified("quiet");
        final boolean simulate = client.getJsapResult().userSpecified("simulate");
        final boolean continueOnError = client.getJsapResult().userSpecified("continue");
        List<RemoteGroup> list = client.getRemoteHelper().getGroupList(limit, pattern);
        for (RemoteGroup entry : list) {
            // After the first failure without continueOnError, the remaining groups are skipped
            // but the loop still runs to the end.
            if (!tracking.noBad() && !continueOnError) {
                continue;
            }
            // The current group name is put in the replace map before substitution, matching
            // runFromUserList.
            client.getReplaceMap().put("group", entry.getName());
            for (String line : lineArray) {
                line = client.findReplace(line.trim());
                if (client.isActionLine(line, quiet, !usingFile)) {
                    line = client.updateLineWithCommon(line);
                    if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                        tracking.addGood();
                    } else {
                        tracking.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

}
