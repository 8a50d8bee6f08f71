package org.ellaria.jira.cli.helpers;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.RemoteComment;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteVisibility;

/**
 * Adds, updates, removes, lists, copies and runs actions over comments of one issue. Issue keys
 * given as parameters are upper-cased before lookup.
 */
public class CommentHelper extends JiraHelper {

    public CommentHelper(JiraClient client) {
        super(client);
    }

    /**
     * This is from the interface
     *
     * @return result message
     * @throws CliClient.ClientException client exception
     * @throws CliClient.RemoteRestException remote exception
     */
    public String addComment() throws CliClient.ClientException, CliClient.RemoteRestException {
        // At least one source of comment text is required. When both are given, they are combined.
        if (!client.getJsapResult().userSpecified("file") && !client.getJsapResult().userSpecified("comment")) {
            throw new CliClient.ParameterClientException("Either comment or file parameters must be specified");
        }
        String key = client.getRequiredString("issue").toUpperCase();
        String comment = client.findReplace(CliUtils.convertNewLine(client.getString("comment")));
        String role = client.getString("role");
        String group = client.getString("group");
        String dateFormat = client.getString("dateFormat");
        // File content is appended after the comment parameter text, not substituted for it.
        comment = addToCommentFromFileParameter(comment);
        return addComment(key, comment, role, group, dateFormat);
    }

    protected String addToCommentFromFileParameter(String comment) throws CliClient.ClientException {
        if (client.getJsapResult().userSpecified("file")) {
            // Append file to end of comment
            comment = StringUtils.defaultString(comment) + client.findReplace(CliUtils.removeInvalidXmlChars(client.getFileAsString(client.getFileParameter(), client.getString("encoding"))));
        }
        return comment;
    }

    public String addComment(String key, String comment, String role, String group, String dateFormat)
            throws CliClient.ClientException, CliClient.RemoteRestException  {
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(key);
        // The converter applies the project and dateFormat to field values used during
        // substitution.
        remoteIssue.getFields().setConverter(new DefaultConverter(client, remoteIssue.getProject().getKey(), dateFormat));
        // The original issue must be set before the call below so that substitution in the comment
        // resolves against this issue.
        client.getSubstitutionHelper().setOriginalIssue(remoteIssue);
        return addComment(remoteIssue, comment, role, group);
    }

    /**
     * Add a comment to an already retrieved issue
     *
     * @param remoteIssue Remote issue
     * @param comment Comment
     * @param role Role
     * @param group Group
     * @return result message
     * @throws CliClient.ClientException client exception
     * @throws CliClient.RemoteRestException remote rest exception
     */
    public String addComment(
            RemoteIssue remoteIssue,
            String comment, String role, String group) throws CliClient.ClientException, CliClient.RemoteRestException  {
        // Substitution happens before the blank check, so text that substitutes to nothing is
        // rejected.
        comment = client.substitutionReplace(comment);
        if (StringUtils.isBlank(comment)) {
            throw new CliClient.ParameterClientException("Comment cannot be blank. Comment not added.");
        }

        // Add it
        RemoteComment remoteComment = getRemoteComment(remoteIssue.getProject().getKey(), comment, role, group);
        remoteComment = client.getRemoteHelper().addComment(remoteIssue.getKey(), remoteComment);

        // Update replace map
        client.getReplaceMap().put("commentId",remoteComment.getIdString());
        return "Comment with id " + remoteComment.getId() + " added to " + remoteIssue.getKey() + ".";
    }

    /**
     * This is from the interface
     *
     * @param key Key
     * @param id id of comment
     * @param comment comment
     * @param role role
     * @param group group is the name of the group
     * @return result message
     * @throws CliClient.ClientException client exception
     * @throws CliClient.RemoteRestException remote exception
     */
    public String updateComment(
            String key, long id,
            String comment,
            String role, String group) throws CliClient.ClientException, CliClient.RemoteRestException  {

        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(key);

        RemoteComment remoteComment = client.getRemoteHelper().getComment(remoteIssue, id);

        // With no comment and no file, the existing body is sent back unchanged and only
        // visibility may change.
        if (comment != null || client.getJsapResult().userSpecified("file")) {
            client.getSubstitutionHelper().setOriginalIssue(remoteIssue);
            // The steps run in a fixed order: append the file, apply substitution, swap
            // @commentBody@ for the current body, then find/replace. For example, "Note:
            // @commentBody@" on a body of "old" becomes "Note: old". The old body passes through
            // find/replace but not through substitution.
            comment = client.findReplace(client.substitutionReplace(
                            addToCommentFromFileParameter(comment)).replace("@commentBody@", remoteComment.getBody())
            );
            remoteComment.setBody(comment);
        }

        // Clear role and group if parameters are given but blank. If either one is populated, we do not clear
        if (StringUtils.isBlank(role) && StringUtils.isBlank(group) && (role != null || group != null)) {
            remoteComment.setVisibility(null);
        }

        // Set role or group to update
        RemoteVisibility remoteVisibility = remoteComment.getVisibility();
        // Group takes precedence over role when both are given, and the role is only validated
        // when it is the one used.
        if (StringUtils.isNotBlank(group)) {
            remoteVisibility = new RemoteVisibility("group", group);
        } else if (StringUtils.isNotBlank(role)) {
            // Get role - will throw exception if it is invalid
            client.getProjectRoleHelper().getProjectRole(remoteIssue.getProjectKey(), role);
            remoteVisibility = new RemoteVisibility("role", role);
        } else if (role != null || group != null) {
            remoteVisibility = null;
        }
        // Update remoteVisibility after setting role or group
        remoteComment.setVisibility(remoteVisibility);

        client.getRemoteHelper().updateComment(key, remoteComment);

        return "Comment " + id + " updated for " + remoteIssue.getKey() + ".";
    }

    /**
     * This is from the interface
     *
     * @param key key
     * @param id id of comment
     * @return result message
     * @throws CliClient.ClientException client exception
     * @throws CliClient.RemoteRestException remote exception
     */
    public String removeComment(
            String key, long id) throws CliClient.ClientException, CliClient.RemoteRestException {

        // Ensure it exists
        getComment(key, id);

        // Remove it
        client.getRemoteHelper().removeComment(key, id);
        return "Comment with id " + id + " removed from " + key + ".";
    }

    /**
     * This is from getOperation
     *
     * @param key the key
     * @param id the comment id
     */
    public String getComment(String key, long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteComment remoteComment = getCommentInternal(key, id);

        StringBuilder sb = new StringBuilder();

        remoteComment.appendFormattedOutput(sb, client.getDateFormatHelper());

        String message = "Information for comment:";
        return client.standardFinishNew(message, sb);
    }

    /*
     * Convenience method for other operations
     */
    public RemoteComment getCommentInternal(String key, long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(key);
        return client.getRemoteHelper().getComment(remoteIssue, id);
    }

    public RemoteComment getRemoteComment(String project, String comment, String role, String group)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // A blank comment yields null instead of a RemoteComment.
        RemoteComment remoteComment = StringUtils.isBlank(comment) ? null : new RemoteComment();
        if (remoteComment != null) {
            RemoteVisibility remoteVisibility = null;
            remoteComment.setBody(comment);
            // Role and group must be non-null, with "" meaning none. The group is checked after
            // the role, so it overrides the role when both are set.
            if (!role.equals("")) {
                // Get role - will throw exception if it is invalid
                client.getProjectRoleHelper().getProjectRole(project, role);
                remoteVisibility = new RemoteVisibility("role", role);
            }
            if (!group.equals("")) {
                remoteVisibility = new RemoteVisibility("group", group);
            }
            remoteComment.setVisibility(remoteVisibility);
        }
        return remoteComment;
    }

    /**
     * Helper method for combined operations - returns output strings and eats exceptions
     *
     * @param key key
     * @return message
     * @throws CliClient.ClientException client exception
     * @throws CliClient.RemoteRestException remote rest exception
     */
    protected String addCommentForCombinedOperation(String key) throws CliClient.ClientException, CliClient.RemoteRestException  {
        String addCommentMessage = null;
        boolean success = false;
        // Up to 3 attempts
        for (int i = 0; i < 3 && !success; i++) {
            try {
                if (client.getJsapResult().userSpecified("comment")) {
                    String comment = client.findReplace(CliUtils.convertNewLine(client.getString("comment")));
                    if (!comment.equals("")) {
                        addCommentMessage = addComment(key, comment,
                                client.getString("role"), client.getString("group"), client.getString("dateFormat"));
                        if (client.getVerbose()) {
                            client.getOut().println(addCommentMessage);
                        }
                    }
                }
                // Success is also set when no comment was specified or it was empty. In that case
                // the returned message stays null.
                success = true;
            } catch (CliClient.RemoteRestException e) {
                // Try again - output error if verbose
                if (client.getVerbose()) {
                    client.getOut().println(e.toString());
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ee) {
                    // The interrupt flag is restored, but the remaining attempts still run.
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (!success) {
            addCommentMessage = "Comment was not added because of an error.";
        }
        return addCommentMessage;
    }

    /**
     * This is from the interface
     *
     * @return string
     * @throws CliClient.ClientException client exception
     * @throws CliClient.RemoteRestException remote rest exception
     */
    public String getCommentList() throws CliClient.ClientException, CliClient.RemoteRestException {
        String key = client.getRequiredString("issue").toUpperCase();
        int outputFormat = client.getInteger("outputFormat");

        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(key);

        List<RemoteComment> remoteCommentList = client.getRemoteHelper().getCommentList(remoteIssue.getKey(), client.getJsapResult().getInt("limit"), client.getRegexPattern());

        StringBuilder sb = new StringBuilder();

        // Add header if needed
        if (!client.isExistingFileWithAppend()) {
            RemoteComment.appendCsvHeader(sb, outputFormat);
            sb.append('\n');
        }

        // Output comment csv
        for (RemoteComment remoteComment : remoteCommentList) {
            // Formats above 1 add a leading issue key column to each row.
            if (outputFormat > 1) {
                CliUtils.appendDoubleQuoteStringWithComma(sb, remoteIssue.getKey());
            }
            remoteComment.appendCsv(sb, outputFormat, client.getDateFormatHelper());
            sb.append('\n');
        }

        String message = remoteCommentList.size() + " comments associated with issue " + remoteIssue.getKey();
        return client.standardFinishNew(message, remoteCommentList.size() > 0, sb);
    }

    /**
     * This is from the interface
     *
     * @param key #1 is the key (e.g. ISSUE-1)
     * @return string
     * @throws CliClient.ClientException client exception
     * @throws CliClient.RemoteRestException remote rest exception
     */
    public String runFromCommentList(String key, int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Established variables
        String actionLine;
        TrackingCounts trackingCounts = new TrackingCounts();

        // Has a file been specified?
        String lines = "";
        String action = client.getFileParameter();
        boolean actionFromFile = !action.equals("");
        // Only populate lines if we are in run from file mode
        if (actionFromFile) {
            lines = client.getFileAsString(action, client.getString("encoding"));
        }
        String[] actionArray = lines.split("\n");

        boolean quietRunLog = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(key);

        // Get list of comments
        List<RemoteComment> remoteCommentList = client.getRemoteHelper().getCommentList(remoteIssue.getKey(), Integer.MAX_VALUE, pattern);

        // Now perform operations for each comment
        for (RemoteComment remoteComment : remoteCommentList) {
            // Once any action line has failed, the next comment is not processed unless continue
            // was given. A failure does not stop the remaining lines for the current comment.
            if (trackingCounts.noBad() || continueOnError) {
                // Set up replace map
                client.getReplaceMap().put("commentId", remoteComment.getIdString());

                // With no file, lines is "" and split yields one empty line. The last argument to
                // isActionLine tells it no file was used.
                for (String anActionArray : actionArray) {
                    actionLine = anActionArray.trim();
                    actionLine = client.findReplace(actionLine);

                    // Return true if it is an action
                    if (client.isActionLine(actionLine, quietRunLog, !actionFromFile)) {
                        // Now update line with common parameters
                        actionLine = client.updateLineWithCommon(actionLine);
                        // Now carry out action
                        if (client.doSingleRunLine(client.findReplace(actionLine), quietRunLog, simulate)) {
                            trackingCounts.addGood();
                        } else {
                            trackingCounts.addBad();
                        }
                    }
                }

            } else {
                // Break if we get an error
                break;
            }
        }
        return client.getRunActionCompletionMessage(trackingCounts, quietRunLog);
    }

    /**
     * This is from the interface
     *
     * @return string
     * @throws CliClient.ClientException client exception
     * @throws CliClient.RemoteRestException remote rest exception
     */
    public String getComments() throws CliClient.ClientException, CliClient.RemoteRestException {
        String key = client.getRequiredString("issue").toUpperCase();

        RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssueRest(key);

        List<RemoteComment> remoteCommentList = client.getRemoteHelper().getCommentList(remoteIssue.getKey(), Integer.MAX_VALUE, null);
        String commentData = RemoteComment.getFormattedComments(remoteCommentList, client.getDateFormatHelper());
        String message = "Data for " + remoteCommentList.size() + " comments associated with issue: " + remoteIssue.getKey();
        return client.standardFinishNew(message, commentData);
    }

    public String copyComments(
            CopyResult copyResult, RemoteIssue inputRemoteIssue, RemoteIssue outputRemoteIssue,
            boolean operationCompletedMessageZeroSuccessBlank, boolean exceptionOnFailure)
                throws CliClient.ClientException, CliClient.RemoteRestException {
        // Get the comment list and copy each comment
        List<RemoteComment> remoteCommentList = client.getRemoteHelper().getCommentList(inputRemoteIssue.getKey(), Integer.MAX_VALUE, null);
        CopyResult copyResultThis = new CopyResult(outputRemoteIssue);
        boolean sameProject = inputRemoteIssue.getProjectKey().equals(outputRemoteIssue.getProjectKey());
        for (RemoteComment remoteComment : remoteCommentList) {
            // Role-restricted comments are only copied within the same project. Group-restricted
            // and unrestricted comments are copied to any project.
            if (sameProject || remoteComment.getVisibility() == null || remoteComment.getVisibility().isGroup()) {
                try {
                    // An empty string stands for no visibility, because getRemoteComment calls
                    // equals on role and group and needs them non-null.
                    String role = remoteComment.getVisibility() == null ? "" : remoteComment.getVisibility().getRole();
                    String group = remoteComment.getVisibility() == null ? "" : remoteComment.getVisibility().getGroup();
                    // Only ClientException is counted as a failure. A RemoteRestException ends the
                    // whole copy, leaving the counts from earlier comments already added.
                    addComment(outputRemoteIssue, remoteComment.getBody(), role, group);
                    copyResultThis.incrementSuccessCount(CopyResult.KEY.COMMENTS);
                    // Both counters are updated: copyResultThis covers this call's message, and
                    // copyResult accumulates across calls.
                    copyResult.incrementSuccessCount(CopyResult.KEY.COMMENTS);
                } catch (CliClient.ClientException e) {
                    client.getOut().println("Comment '" + remoteComment.getIdString() + "' not copied. Error: " + e.getMessage());
                    copyResultThis.incrementFailedCount(CopyResult.KEY.COMMENTS);
                    copyResult.incrementFailedCount(CopyResult.KEY.COMMENTS);
                }
            } else {
                client.getOut().println("Warning. Comment '" + remoteComment.getIdString()
                        + "' not copied as it is role restricted and would go to a different project.");
                copyResultThis.incrementWarningCount(CopyResult.KEY.COMMENTS);
                copyResult.incrementWarningCount(CopyResult.KEY.COMMENTS);
            }
        }
        // Create message with no exception
        String resultSummary = copyResultThis.getSuccessMessage(CopyResult.KEY.COMMENTS, operationCompletedMessageZeroSuccessBlank);
        if (copyResultThis.hasFailed(CopyResult.KEY.COMMENTS)) {
            resultSummary += copyResultThis.getFailedMessage(CopyResult.KEY.COMMENTS);
            // The exception is thrown only after every comment has been attempted, and it carries
            // the same summary text.
            if (exceptionOnFailure) {   // Throw exception
                throw new CliClient.ClientException(resultSummary);
            }
        }
        return resultSummary;
    }
}
