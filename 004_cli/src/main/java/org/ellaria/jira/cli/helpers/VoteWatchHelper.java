/*
 * Manages watchers and votes on Jira issues through an issue's REST watchers and votes resources.
 * Public command methods resolve the issue and call the Internal methods, each of which makes one
 * request. The list commands format results as plain or CSV text through client.standardFinishNew.
 * The list readers turn a 404 into a permission message and return users sorted. handleVote checks
 * the current voter list before changing anything, and copyWatchers adds one issue's watchers to
 * another while tallying successes and failures.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteUser;

public class VoteWatchHelper extends Helper {

    public VoteWatchHelper(JiraClient client) {
        super(client);
    }

    public String addWatchers(String issue, String userId) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        // The user argument is parsed as CSV data with single-quote quoting; validateUserList
        // replaces the list, and the reported count is the size of the validated list.
        List<String> userList = CsvUtilities.csvDataAsListWithSingleQuote(userId);
        userList = client.getUserHelper().validateUserList(userList);
        for (String entry: userList) {
            addWatcherInternal(remoteIssue.getKey(), entry);
        }
        return userList.size() + " watchers added to issue " + remoteIssue.getKey();
    }

    public void addWatcherInternal(String issue, String user) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        // The body is the user as a JSON string literal; for example, jsmith is sent as "jsmith".
        requestHelper.setPostData(CliUtils.doubleQuoteString(user));
        // One POST per user; an exception stops the loop in addWatchers, leaving the earlier users
        // added.
        requestHelper.makeStandardRequest("issue/" + issue + "/watchers");
    }

    public String removeWatchers(String issue, String userId) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        List<String> userList = CsvUtilities.csvDataAsListWithSingleQuote(userId);
        userList = client.getUserHelper().validateUserList(userList);
        for (String entry: userList) {
            removeWatcherInternal(remoteIssue.getKey(), entry);
        }
        return userList.size() + " watchers removed from issue " + remoteIssue.getKey();
    }

    public void removeWatcherInternal(String issue, String user) throws CliClient.ClientException, CliClient.RemoteRestException {
        Map<String, String> parameters = new HashMap<String, String>();
        // Removal passes the user as a query parameter: accountId on cloud, username otherwise.
        parameters.put(client.isCloud() ? "accountId" : "username", user);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.setParameters(parameters);
        requestHelper.makeStandardRequest("issue/" + issue + "/watchers");
    }

    public String getWatcherList(String issue) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        List<RemoteUser> userList = getWatcherListInternal(remoteIssue.getKey());
        StringBuilder buffer = new StringBuilder();
        int outputFormat = client.getInteger("outputFormat");
        // Output formats: 1 or lower prints bare user ids, one per line; 2 writes Issue,Watcher
        // CSV; 3 or higher also appends the partial user columns. The header is omitted when
        // appending to an existing file.
        if (outputFormat > 1) {
            if (!client.isExistingFileWithAppend()) {
                buffer.append("\"Issue\",\"Watcher\"");
                if (outputFormat > 2) {
                    buffer.append(",");
                    RemoteUser.appendPartialCsvHeader(buffer);
                }
                buffer.append("\n");
            }
        }
        for (RemoteUser entry: userList) {
            if (outputFormat > 1) {
                buffer.append(CliUtils.doubleQuoteString(remoteIssue.getKey())).append(",");
                buffer.append(CliUtils.doubleQuoteString(entry.getUserId()));
                if (outputFormat > 2) {
                    buffer.append(",");
                    entry.appendPartialCsv(buffer);
                }
            }
            else {
                buffer.append(entry.getUserId());
            }
            buffer.append("\n");
        }
        // The success flag is false when the issue has no watchers.
        return client.standardFinishNew(userList.size() + " watchers for issue " + remoteIssue.getKey(), userList.size() > 0, buffer);
    }

    public List<RemoteUser> getWatcherListInternal(String issue) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        try {
            requestHelper.makeStandardRequest("issue/" + issue + "/watchers");
        } catch (CliClient.RemoteResourceNotFoundException ex) {
            throw new CliClient.ClientException("User does not have permission to get watchers.");
        }
        JSONObject jsonObject = client.getJsonWithVerboseLogging(requestHelper.getResponseData());
        List<RemoteUser> userList = new ArrayList<>();
        // A response without a watchers array, or with null entries, simply yields fewer users;
        // the list is then sorted by RemoteUser's natural order.
        JSONArray jsonArray = (JSONArray)jsonObject.get("watchers");
        if (jsonArray != null) {
            for (Object obj : jsonArray) {
                JSONObject entry = (JSONObject)obj;
                if (entry != null) {
                    userList.add(new RemoteUser(entry));
                }
            }
        }
        Collections.sort(userList);
        return userList;
    }

    public String handleVote(boolean add) throws CliClient.ClientException, CliClient.RemoteRestException {
        String issue = client.getRequiredString("issue").toUpperCase();
        RemoteUser remoteUser = client.getUserHelper().getCurrentUser();
        String userId = remoteUser.getUserId();
        // Compares the issue's reporter field value with the current user id; the check is skipped
        // when the field has no value.
        String reporter = client.getFieldHelper().getFieldValue(issue, "reporter", null);
        if (reporter != null && reporter.equals(userId)) {
            throw new CliClient.ClientException("Voting not allowed for issue reporter.");
        }
        List<RemoteUser> userList = getVoterListInternal(issue);
        String message;
        // Only the two state-changing cases reach the server. Adding an existing vote, or removing
        // one that is absent, returns a message without a request.
        boolean userAlreadyVoted = (RemoteUser.find(userId, userList) != null);
        if (add && userAlreadyVoted) {
            message = userId + " has already voted for issue " + issue;
        }
        else if (!add && !userAlreadyVoted) {
            message = userId + " has not voted for issue " + issue;
        }
        else {
            handleVote(issue, add);
            message = "Vote " + (add ? "added to " : "removed from ") + issue + " for user '" + userId + "'.";
        }
        return message;
    }

    public void handleVote(String issue, boolean add) throws CliClient.ClientException, CliClient.RemoteRestException {
        try {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            // POST adds and DELETE removes the current user's vote; no body or parameters are set.
            requestHelper.setRequestType(add ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE);
            requestHelper.makeStandardRequest("issue/" + issue + "/votes");
        } catch (CliClient.RemoteResourceNotFoundException ex) {
            throw new CliClient.ClientException("Voting not allowed. Either user does not have permission to vote or voting is disabled in the instance.");
        }
    }

    public String getVoterList(String issue) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        List<RemoteUser> userList = getVoterListInternal(remoteIssue.getKey());
        StringBuilder buffer = new StringBuilder();
        int outputFormat = client.getInteger("outputFormat");
        // Same output format rules as getWatcherList, with a Voter column instead of Watcher.
        if (outputFormat > 1) {
            if (!client.isExistingFileWithAppend()) {
                buffer.append("\"Issue\",\"Voter\"");
                if (outputFormat > 2) {
                    buffer.append(",");
                    RemoteUser.appendPartialCsvHeader(buffer);
                }
                buffer.append("\n");
            }
        }
        for (RemoteUser entry: userList) {
            if (outputFormat > 1) {
                buffer.append(CliUtils.doubleQuoteString(remoteIssue.getKey())).append(",");
                buffer.append(CliUtils.doubleQuoteString(entry.getUserId()));
                if (outputFormat > 2) {
                    buffer.append(",");
                    entry.appendPartialCsv(buffer);
                }
            }
            else {
                buffer.append(entry.getUserId());
            }
            buffer.append("\n");
        }
        return client.standardFinishNew(userList.size() + " voters for " + remoteIssue.getKey(), userList.size() > 0, buffer);
    }

    public List<RemoteUser> getVoterListInternal(String issue) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        try {
            requestHelper.makeStandardRequest("issue/" + issue + "/votes");
        } catch (CliClient.RemoteResourceNotFoundException ex) {
            throw new CliClient.ClientException("Either user does not have permission to get voters or voting is disabled in the instance.");
        }
        JSONObject jsonObject = client.getJsonWithVerboseLogging(requestHelper.getResponseData());
        List<RemoteUser> userList = new ArrayList<>();
        JSONArray jsonArray = (JSONArray)jsonObject.get("voters");
        if (jsonArray != null) {
            for (Object obj : jsonArray) {
                JSONObject entry = (JSONObject)obj;
                if (entry != null) {
                    userList.add(new RemoteUser(entry));
                }
            }
        }
        Collections.sort(userList);
        return userList;
    }

    public List<String> getSimpleWatcherList(String issue) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<String> simpleUserList = new ArrayList<>();
        // Bare user ids, in the sorted order returned by getWatcherListInternal.
        for (RemoteUser entry : getWatcherListInternal(issue)) {
            simpleUserList.add(entry.getUserId());
        }
        return simpleUserList;
    }

    public List<String> getSimpleVoterList(String issue) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<String> simpleUserList = new ArrayList<>();
        // Bare user ids, in the sorted order returned by getVoterListInternal.
        for (RemoteUser entry : getVoterListInternal(issue)) {
            simpleUserList.add(entry.getUserId());
        }
        return simpleUserList;
    }

    public String copyWatchers(CopyResult copyResult, RemoteIssue fromRemoteIssue, RemoteIssue toRemoteIssue, boolean blankMessageOnZero, boolean throwException)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        List<RemoteUser> remoteUserList = getWatcherListInternal(fromRemoteIssue.getKey());
        // localCopyResult counts only this call and drives the returned message, while copyResult
        // accumulates counts across calls for the caller.
        CopyResult localCopyResult = new CopyResult(toRemoteIssue);
        String userId = null;
        for (RemoteUser remoteUser : remoteUserList) {
            try {
                // Cloud adds a watcher by user key, other deployments by user id; the error line
                // always names the user id.
                userId = (client.isCloud() ? remoteUser.getUserKey() : remoteUser.getUserId());
                addWatcherInternal(toRemoteIssue.getKey(), userId);
                localCopyResult.incrementSuccessCount(CopyResult.KEY.WATCHERS);
                copyResult.incrementSuccessCount(CopyResult.KEY.WATCHERS);
            } catch (CliClient.ClientException ex) {
                client.getOut().println("Watcher '" + remoteUser.getUserId() + "' not copied. Error: " + ex.getMessage());
                localCopyResult.incrementFailedCount(CopyResult.KEY.WATCHERS);
                copyResult.incrementFailedCount(CopyResult.KEY.WATCHERS);
            }
        }
        // blankMessageOnZero is passed on to getSuccessMessage. Failure text is appended, and the
        // exception, when requested, is thrown only after every watcher has been tried.
        String message = localCopyResult.getSuccessMessage(CopyResult.KEY.WATCHERS, blankMessageOnZero);
        if (localCopyResult.hasFailed(CopyResult.KEY.WATCHERS)) {
            message += localCopyResult.getFailedMessage(CopyResult.KEY.WATCHERS);
            if (throwException) {
                throw new CliClient.ClientException(message);
            }
        }
        return message;
    }

}
