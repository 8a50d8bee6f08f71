/*
 * Adds, lists, downloads, copies and removes attachments on Jira issues through the shared
 * client's REST access. Uploads go through addAttachmentInternal, which builds a multipart entity
 * from a file, standard input or find-replaced text. It then hands the entity to
 * addAttachment(String, HttpEntity), which posts it with its own HTTP client and basic
 * authentication. Reads go through getAttachmentList, which fetches only the issue's attachment
 * field, then filters, limits and sorts the entries. Copying downloads each attachment to a
 * temporary file and uploads it again, and the single-add and run-from-list paths put attachment
 * values into the client's replace map for later comment or action lines.
 */
package org.ellaria.jira.cli.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.HttpUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.RemoteAttachment;
import org.ellaria.jira.cli.objects.RemoteIssue;

/**
 * Each operation reaches the server, the parameters and the output through the client held by the
 * Helper base class.
 */
public class AttachmentHelper extends Helper {

    public AttachmentHelper(JiraClient client) {
        super(client);
    }

    public String addAttachment(String issue, String file, String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Looks up the issue by key before delegating to the RemoteIssue overload.
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        return addAttachment(remoteIssue, file, name);
    }

    /**
     * Returns the completion message for run attachment actions.
     */
    public String addAttachment(RemoteIssue remoteIssue, String file, String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteAttachment remoteAttachment = addAttachmentInternal(remoteIssue, file, name);
        // The map is filled before the comment step so that step can see the new attachment's
        // name, id and URLs as tokens.
        client.getReplaceMap().put("attachment", remoteAttachment.getFileName());
        client.getReplaceMap().put("attachmentId", remoteAttachment.getIdString());
        client.getReplaceMap().put("attachmentUrl", remoteAttachment.getContentUrl());
        client.getReplaceMap().put("attachmentThumbnailUrl", remoteAttachment.getThumbnailUrl());

        String commentMessage = client.getCommentHelper().addCommentForCombinedOperation(remoteIssue.getKey());

        String message = "Attachment '" + remoteAttachment.getFileName() + "' with id " + remoteAttachment.getId() + " added to issue "
                + remoteIssue.getKey() + '.' + (commentMessage != null ? " " + commentMessage : "");
        // The attachment is already stored at this point; a comment result containing "not added"
        // still turns the whole operation into an error, and the message reports the upload as
        // well.
        if (commentMessage != null && commentMessage.contains("not added")) {
            throw new CliClient.ClientException(message);
        }
        return message;
    }

    /**
     * Uploads each regular file from the directory whose name fully matches the pattern, or every
     * file when the pattern is null. A failure for one file is counted and printed, and the loop
     * goes on.
     */
    public String addAttachments(String issue, String fileString, boolean recursive, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        File directory = new File(fileString);

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        int failCount = 0;
        int successCount = 0;
        List<File> fileList = FileUtilities.getFileList(directory, recursive);
        if (client.getVerbose()) {
            client.getOut().println("Add attachments from: " + directory.getAbsolutePath());
        }
        for (File file : fileList) {
            if (client.getDebug()) {
                client.getOut().println("file from list: " + file.getAbsolutePath());
            }
            // check if match pattern
            if (file.isFile() && (pattern == null || pattern.matcher(file.getName()).matches())) {
                try {
                    // A null name makes addAttachmentInternal use the file's own name.
                    String message = addAttachment(remoteIssue, file.getAbsolutePath(), null);
                    successCount++;
                    if (!quiet) {
                        client.getOut().println(message);
                    }
                } catch (Exception exception) {
                    failCount++;
                    client.getOut().println("Failed to add attachment '" + file.getName() + "'. Error: " + exception.getMessage());
                    if (client.getDebug()) {
                        exception.printStackTrace();
                    }
                }
            }
        }

        // always add message to log result
        String message = successCount + " attachments added.";
        // Example: five matching files with two failures give "3 attachments added. 2 failures.",
        // thrown as an error after the three success lines were already printed.
        if (failCount > 0) {
            message = message + " " + failCount + " failures.";
            throw new CliClient.ClientException(message);
        }

        return message;
    }

    public RemoteAttachment addAttachmentInternal(RemoteIssue remoteIssue, String fileName, String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteAttachment remoteAttachment = null;
        // The name "-" selects standard input; no File is made for it, so a name parameter must be
        // supplied.
        boolean isString = fileName.equals("-");
        File file = isString ? null : new File(fileName);
        if (file != null) {
            FileUtilities.verifyFileExist(file);
        }

        if (StringUtils.isBlank(name)) {
            if (isString) {
                throw new CliClient.ClientException("A non-blank value for the name parameter is required when using standard input for the file.");
            }
            // default to the file name
            name = file.getName();
        }

        // Standard input is always sent as text/plain; otherwise the mime type comes from the
        // file, with the mimeType parameter passed along.
        String mimeType = isString ? "text/plain" : HttpUtilities.getMimeType(file, client.getString("mimeType"));
        byte[] bytes = null;
        String fileData = null;
        // With findReplace the content is read as a string, run through find-replace and sent as
        // string data, which is why a text mime type is required. Clearing file makes the entity
        // use that string instead of the file.
        if (client.getJsapResult().userSpecified("findReplace")) {
            if (!mimeType.startsWith("text/")) {
                throw new CliClient.ClientException("File must have a mime type of text for find replace to be specified.");
            }
            isString = true;
            file = null;
        } else if (file != null && !name.equals(file.getName())) {
            bytes = client.getFileAsBytes(file);
        }

        if (isString) {
            // Only the string path reads the content as text, using the encoding parameter; for
            // "-" this is standard input.
            fileData = client.findReplace(client.getFileAsString(fileName, client.getString("encoding")));
        }

        ContentType contentType = ContentType.create(mimeType);
        // A single data source is set: bytes for a renamed file, otherwise fileData for string
        // input or the file for a plain upload.
        HttpEntity entity = bytes == null ? HttpUtilities.getPostDataEntity("file", fileData, file, contentType, name, null, client) :
                HttpUtilities.getPostDataEntity("file", bytes, contentType, name, null, client);

        remoteAttachment = addAttachment(remoteIssue.getKey(), entity);
        // A null result means the server answered without an attachment entry, which is reported
        // as a generic error.
        if (remoteAttachment == null) {
            throw new CliClient.ClientException("Attachment not added. An unexpected error occurred.");
        }

        return remoteAttachment;
    }

    /**
     * Posts a multipart entity to the issue's attachments resource with a fresh HTTP client on
     * each call. It returns the first attachment in the JSON array reply, or null when that array
     * is empty or absent.
     */
    public RemoteAttachment addAttachment(String issue, HttpEntity entity) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteAttachment remoteAttachment = null;
        DefaultRequestHelper helper = client.getRequestHelper();
        String request = client.getServer() + helper.getService() + helper.getStandardRequest("/issue/" + issue + "/attachments");
        // The credentials go into a Basic Authorization header built here, the base64 of
        // user:password, because this request uses its own HTTP client rather than the request
        // helper.
        String basic = client.getUser() + ":" + client.getPasswordNoException();
        String basicEncoding = new String(Base64.encodeBase64(basic.getBytes()));

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpRequest = new HttpPost(request);
        // Jira rejects multipart attachment posts that lack this header.
        httpRequest.setHeader("X-Atlassian-Token", "no-check");
        httpRequest.setHeader("Authorization", "Basic " + basicEncoding);
        httpRequest.setEntity(entity);

        if (client.getVerbose()) {
            client.getOut().println("request: " + httpRequest.getRequestLine());
        }
        CloseableHttpResponse response = null;
        String responseString = null;

        try {
            response = httpClient.execute(httpRequest);
            int responseCode = response.getStatusLine().getStatusCode();
            // Status 400 and above goes to the request helper's error handling; below 400 the body
            // is read and parsed.
            if (responseCode >= 400) {
                helper.handleBadResponseCode(responseCode, DefaultRequestHelper.RequestType.POST, request, false);
            } else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The body is buffered in memory and turned into a string with the platform
                // default charset.
                response.getEntity().writeTo(new PrintStream(outputStream));
                responseString = outputStream.toString();
                if (client.getVerbose()) {
                    client.getOut().println("response: " + responseString);
                }

                JSONArray responseJsonArray = JsonUtils.getJsonArray(responseString);
                if (responseJsonArray != null && responseJsonArray.size() > 0) {
                    // Only the first element is used; the reply is an array of the attachments
                    // created by the post.
                    JSONObject responseJson = (JSONObject) responseJsonArray.get(0);
                    remoteAttachment = new RemoteAttachment(responseJson);
                }
            }
        } catch (IOException exception) {
            if (client.getDebug()) {
                exception.printStackTrace();
            }
            // The exception text passes through hidePassword before it is shown.
            throw new CliClient.ClientException("Invalid request: " + CliUtils.hidePassword(exception.toString()));
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException exception) {
            }
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException exception) {
            }
        }

        return remoteAttachment;
    }

    /**
     * Deletes one attachment by id with a DELETE request; a not-found response becomes a client
     * error that names the id.
     */
    protected void removeAttachment(long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        try {
            DefaultRequestHelper helper = client.getRequestHelper();
            // The request type is set on the shared helper before the request is made.
            helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            helper.makeStandardRequest("/attachment/" + id);
        } catch (CliClient.RemoteResourceNotFoundException exception) {
            throw new CliClient.ClientException("Attachment not available. Either user does not have permission or the attachment with id " + id + " does not exist.");
        }
    }

    /*
     * Convenience method to copy attachments between issues given by key.
     */
    public String copyAttachments(String issue, String toIssue, String name, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Both issues are resolved first. The new CopyResult collects only this call's counts, and
        // failures throw because throwException is true.
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);
        RemoteIssue remoteIssue2 = client.getIssueHelper().getIssueSimple(toIssue);
        return copyAttachments(new CopyResult(remoteIssue), remoteIssue, remoteIssue2, name, pattern, false, true);
    }

    /**
     * Returns the completion message for run attachment actions.
     */
    public String copyAttachments(CopyResult copyResult, RemoteIssue remoteIssue, RemoteIssue remoteIssue2, String name, Pattern pattern, boolean blankMessageOnZero, boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException {

        // A non-blank name replaces any pattern with a literal whole-name match, so "a.txt" does
        // not match "abtxt".
        boolean byName = StringUtils.isNotBlank(name);
        if (byName) {
            pattern = Pattern.compile(name, Pattern.LITERAL);
        }

        List<RemoteAttachment> list = getAttachmentList(remoteIssue.getKey(), Integer.MAX_VALUE, pattern);

        // Only a copy by name treats no matches as an error; a pattern with no matches copies
        // nothing and reports zero.
        if (byName && list.size() == 0) {
            throw new CliClient.ClientException("Attachment '" + name + "' not found for issue " + remoteIssue.getKey() + ".");
        }

        // localResult counts this call only, while copyResult gathers counts across calls; both
        // get every increment.
        CopyResult localResult = new CopyResult(remoteIssue2);

        for (RemoteAttachment entry : list) {
            String toName = entry.getFileName();
            File tempFile = null;

            try {
                // multi-part entity builder only accepts file, byte array or string data so we have to copy the stream to a file first
                // even though in most cases we will just copy to memory and then copy the memory to the file, the tradeoff is needing to
                // create a bunch of strings and byte arrays in memory per line which is more inefficient.
                // temporary file creation is fairly fast
                tempFile = File.createTempFile("attachment", ".data");
                tempFile.deleteOnExit();
                // The download is written under the temp name, then uploaded under the source file
                // name. Because those names differ, addAttachmentInternal takes its bytes path.
                copyAttachmentToFile(entry, tempFile, toName);

                RemoteAttachment remoteAttachment = addAttachmentInternal(remoteIssue2, tempFile.getAbsolutePath(), toName);
                localResult.incrementSuccessCount(CopyResult.KEY.ATTACHMENTS);
                copyResult.incrementSuccessCount(CopyResult.KEY.ATTACHMENTS);
                if (remoteAttachment == null) {
                    localResult.incrementFailedCount(CopyResult.KEY.ATTACHMENTS);
                    copyResult.incrementFailedCount(CopyResult.KEY.ATTACHMENTS);
                    throw new CliClient.ClientException("Attachment not added. An unexpected error occurred.");
                }

                if (! client.getJsapResult().userSpecified("quiet")) {
                    client.getOut().println("Attachment '" + toName + "' with id " + remoteAttachment.getId() + " added to issue "
                                + remoteIssue2.getKey() + '.');
                }
            } catch (CliClient.ClientException | IOException exception) {
                client.getOut().println("Attachment '" + toName + "' not copied. Error: " + exception.getMessage());
                localResult.incrementFailedCount(CopyResult.KEY.ATTACHMENTS);
                copyResult.incrementFailedCount(CopyResult.KEY.ATTACHMENTS);
            } finally {
                // The temp file is deleted after each attachment; deleteOnExit covers a delete
                // that does not take place here.
                if (tempFile != null) {
                    tempFile.delete();
                }
            }
        }

        // always add message to log result
        String message = localResult.getSuccessMessage(CopyResult.KEY.ATTACHMENTS, blankMessageOnZero);
        if (localResult.hasFailed(CopyResult.KEY.ATTACHMENTS)) {
            message = message + localResult.getFailedMessage(CopyResult.KEY.ATTACHMENTS);
            // With throwException false, the failure count is returned in the message and the
            // caller decides what to do.
            if (throwException) {
                throw new CliClient.ClientException(message);
            }
        }

        return message;
    }

    /**
     * Removes by id when an id was given, otherwise every attachment whose file name equals the
     * name parameter exactly.
     */
    public String removeAttachment(String issue) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);

        // The id is read only when the user gave it, so an unset option leaves id null.
        Long id = client.getJsapResult().userSpecified("id") ? client.getLong("id") : null;
        String name = client.getString("name");
        if (id == null && name.equals("")) {
            throw new CliClient.ParameterClientException("This function requires a non-blank value for either id or name.");
        }

        String message = null;
        if (id != null) {
            // remove specific attachment by id
            removeAttachment(id);
            message = "Attachment with id " + id + " removed from issue " + remoteIssue.getKey() + '.';
        } else {
            // remove all attachments with same name
            List<RemoteAttachment> list = getAttachmentList(remoteIssue.getKey());
            int count = 0;
            // Names are compared exactly, so two attachments named "log.txt" are both removed and
            // the count is 2; no match yields a count of 0 with no error.
            for (RemoteAttachment entry : list) {
                if (entry.getFileName().equals(name)) {
                    removeAttachment(entry.getId().longValue());
                    count++;
                }
            }
            message = count + " attachments with name: '" + name + "' removed from issue " + remoteIssue.getKey() + '.';
        }

        return message;
    }

    /**
     * Downloads one attachment, chosen by name or id, into the file given by the file parameter.
     */
    public String getAttachment(String issue) throws CliClient.ClientException, CliClient.RemoteRestException {
        String file = client.getRequiredFileParameter();
        String fileName = client.getString("name");

        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(client.getRequiredString("issue"));
        List<RemoteAttachment> list = getAttachmentList(remoteIssue.getKey());
        RemoteAttachment remoteAttachment = null;

        // A blank name defaults to the target file's own name; for example, the file
        // /tmp/report.pdf looks for "report.pdf".
        if (fileName.equals("")) {
            fileName = new File(file).getName();
        }

        for (RemoteAttachment entry : list) {
            // The name parameter may also be the attachment id in string form.
            if (entry.getFileName().equals(fileName) || entry.getIdString().equals(fileName)) {
                // check in case there are multiple with the same name, use the latest version
                if ((remoteAttachment != null) && (entry.getCreated() == null || (remoteAttachment.getCreated() != null && remoteAttachment.getCreated().compareTo(entry.getCreated()) >= 0))) {
                    continue;
                }
                remoteAttachment = entry;
            }
        }

        if (remoteAttachment == null) {
            throw new CliClient.ClientException("Attachment '" + fileName + "' not found for issue " + remoteIssue.getKey() + ".");
        }

        if (client.getVerbose()) {
            client.getOut().println("content url: " + remoteAttachment.getContentUrl());
        }

        copyAttachmentToFile(remoteAttachment, new File(file), fileName);

        // return simple completion message (even in quiet mode)
        return "Attachment data written to file: " + (file.contains(" ") ? "\"" + file + "\"" : file);
    }

    /**
     * Streams the attachment's content URL into the file. A client error whose message mentions
     * IOException is wrapped with a read-error prefix; other errors are thrown again unchanged.
     */
    public void copyAttachmentToFile(RemoteAttachment remoteAttachment, File file, String fileName) throws CliClient.ClientException, CliClient.RemoteRestException {
        try {
            CliUtils.copyUrlToFile(client, remoteAttachment.getContentUrl(), file, fileName, client.getString("encoding"));
        } catch (CliClient.ClientException exception) {
            if (exception.getMessage().contains("IOException")) {
                throw new CliClient.ClientException("Error reading attachment data,\n" + exception.toString());
            }
            throw exception;
        }
    }

    /**
     * Writes a CSV of the issue's attachments, capped by the limit parameter; an outputFormat
     * above 1 adds a leading Issue column.
     */
    public String getAttachmentList(String issue, Pattern pattern, String dateFormat, int outputFormat) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(issue);

        List<RemoteAttachment> list = getAttachmentList(remoteIssue.getKey(), client.getLimitParameter(), pattern);

        StringBuilder builder = new StringBuilder();
        // The header is skipped when appending to an existing file so that it appears only once.
        if (!client.isExistingFileWithAppend()) {
            if (outputFormat > 1) {
                builder.append("\"Issue\",");
            }
            RemoteAttachment.appendCsvHeader(builder);
            builder.append("\n");
        }

        for (RemoteAttachment entry : list) {
            if (outputFormat > 1) {
                CliUtils.appendDoubleQuoteStringWithComma(builder, remoteIssue.getKey());
            }
            entry.appendCsv(builder, dateFormat);
            builder.append("\n");
        }

        // do not add a footer which uses two lines, no best practice for handling footers in csv format

        String message = list.size() + " attachments for issue: " + remoteIssue.getKey();
        // The second argument tells standardFinishNew whether any rows were produced.
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * For each attachment matching the regex, sets the attachment tokens and runs every action
     * line. After the first failed action, later attachments are skipped unless continue was
     * given.
     */
    public String runFromAttachmentList() throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();

        RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(client.getRequiredString("issue"));
        client.getReplaceMap().put("issue", remoteIssue.getKey());

        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        Pattern pattern = client.getRegexPattern();

        List<RemoteAttachment> list = getAttachmentList(remoteIssue.getKey());
        for (RemoteAttachment entry : list) {
            // skip attachments whose names do not match the pattern
            if (pattern != null && !pattern.matcher(entry.getFileName()).matches()) {
                continue;
            }
            // noBad is checked once per attachment, so after a failure the current attachment's
            // remaining lines still run, but no later attachment does.
            if (tracking.noBad() || continueOnError) {
                client.getReplaceMap().put("attachment", entry.getFileName());
                client.getReplaceMap().put("attachmentId", entry.getIdString());
                client.getReplaceMap().put("attachmentUrl", entry.getContentUrl());
                client.getReplaceMap().put("attachmentThumbnailUrl", entry.getThumbnailUrl());
                // add support for all common tokens and actions which can be before tokens
                // are replaced and certain actions can only happen after token replacement
                for (String line: lineList) {
                    // Tokens are replaced before isActionLine and again after
                    // updateLineWithCommon, so any tokens that step adds are also resolved.
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet)) {
                        line = client.updateLineWithCommon(line);
                        line = client.findReplace(line);
                        if (client.doSingleRunLine(line, quiet, simulate)) {
                            tracking.addGood();
                        } else {
                            tracking.addBad();
                        }
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Fetches only the attachment field of the issue, using the upper-cased key. Entries that are
     * not JSON objects are skipped.
     */
    public List<RemoteAttachment> getAttachmentList(String issue, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteAttachment> list = new ArrayList<RemoteAttachment>();

        String fields = "attachment";
        JSONObject json = client.getIssueHelper().getJsonIssue(issue.toUpperCase(), fields, false, false, false, true);
        JSONObject jsonFields = JsonUtils.getJson(JsonUtils.getString(json, "fields"));
        JSONArray jsonAttachments = JsonUtils.getJsonArray(JsonUtils.getStringOrNull(jsonFields, "attachment"));
        if (jsonAttachments != null) {
            for (Object object : jsonAttachments) {
                if (object instanceof JSONObject) {
                    RemoteAttachment attachment = new RemoteAttachment((JSONObject) object);
                    if (pattern == null || pattern.matcher(attachment.getFileName()).matches()) {
                        list.add(attachment);
                    }
                }
                // The limit counts kept entries and is checked after every element, so a limit of
                // 2 with five matches keeps the first two in server order. A limit of 0 stops
                // after the first element and keeps it only if it matches.
                if (list.size() >= limit) {
                    break;
                }
            }
        }

        // Sorting uses RemoteAttachment's natural order and takes place after the limit is
        // applied, so it does not affect which entries are kept.
        Collections.sort(list);
        return list;
    }

    protected List<RemoteAttachment> getAttachmentList(String issue) throws CliClient.ClientException, CliClient.RemoteRestException {
        // No limit and no pattern, so every attachment is returned.
        return getAttachmentList(issue, Integer.MAX_VALUE, null);
    }
}
