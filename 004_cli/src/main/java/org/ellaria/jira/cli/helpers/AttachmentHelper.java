/*
 * Adds, lists, downloads, copies and removes issue attachments through the JiraClient. Uploads
 * pass through addAttachmentInternal, which builds a multipart entity from a file or from standard
 * input, with optional find-replace on text. addAttachment(String, HttpEntity) then posts the
 * entity with basic authentication and turns the first element of the returned array into a
 * RemoteAttachment. Listing reads the issue's "attachment" field into a sorted list of
 * RemoteAttachment objects, and the copy, remove, get, CSV and run-from-list operations all build
 * on that list. Uploads and the run-from-list loop put the attachment's name, id, URL and
 * thumbnail URL into the client's replace map before follow-up comments or action lines run.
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
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.HttpUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.CopyResult;
import org.ellaria.jira.cli.objects.CopyResult.KEY;
import org.ellaria.jira.cli.objects.RemoteAttachment;
import org.ellaria.jira.cli.objects.RemoteIssue;

public class AttachmentHelper extends Helper {

	public AttachmentHelper(JiraClient client) {
		super(client);
	}

	public String addAttachment(String key, String filepath, String name) throws ClientException, RemoteRestException {
		RemoteIssue issue = client.getIssueHelper().getIssueSimple(key);
		return addAttachment(issue, filepath, name);
	}

	public String addAttachment(RemoteIssue issue, String filepath, String name)
			throws ClientException, RemoteRestException {
		RemoteAttachment attachment = addAttachmentInternal(issue, filepath, name);
		// These entries are put into the replace map before the combined comment step runs, so
		// that step sees this attachment's values.
		client.getReplaceMap().put("attachment", attachment.getFileName());
		client.getReplaceMap().put("attachmentId", attachment.getIdString());
		client.getReplaceMap().put("attachmentUrl", attachment.getContentUrl());
		client.getReplaceMap().put("attachmentThumbnailUrl", attachment.getThumbnailUrl());
		String commentResult = client.getCommentHelper().addCommentForCombinedOperation(issue.getKey());
		String result = "Attachment '" + attachment.getFileName() + "' with id " + attachment.getId() + " added to issue "
				+ issue.getKey() + "." + (commentResult != null ? " " + commentResult : "");
		// The attachment is already uploaded here; a comment result containing "not added" still
		// turns the call into a failure that carries the full message.
		if (commentResult != null && commentResult.contains("not added")) {
			throw new ClientException(result);
		}
		return result;
	}

	public String addAttachments(String key, String directoryName, boolean recursive, Pattern pattern)
			throws ClientException, RemoteRestException {
		RemoteIssue issue = client.getIssueHelper().getIssueSimple(key);
		File directory = new File(directoryName);
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		List<File> files = FileUtilities.getFileList(directory, recursive);
		int errorCount = 0;
		int addedCount = 0;
		if (client.getVerbose()) {
			client.getOut().println("Add attachments from: " + directory.getAbsolutePath());
		}
		// process the files of the directory
		for (File file : files) {
			if (client.getDebug()) {
				client.getOut().println("file from list: " + file.getAbsolutePath());
			}
			// Only regular files whose whole name matches the pattern are uploaded; a null pattern
			// accepts every file, and directories in the list are skipped.
			if (file.isFile() && (pattern == null || pattern.matcher(file.getName()).matches())) {
				try {
					// the attachment will be the filename
					String result = addAttachment(issue, file.getAbsolutePath(), null);
					// Any exception for one file is counted and printed below, and the loop goes
					// on with the next file.
					addedCount++;
					if (!quiet) {
						client.getOut().println(result);
					}
				}
				catch (Exception e) {
					errorCount++;
					client.getOut().println("Failed to add attachment '" + file.getName() + "'. Error: " + e.getMessage());
					if (client.getDebug()) {
						e.printStackTrace();
					}
				}
			}
		}
		// output summary and optionally throw exception
		String result = addedCount + " attachments added.";
		// Failures make the call throw only after every file has been tried; for example, 3 added
		// and 1 failed gives "3 attachments added. 1 failures." as the exception message.
		if (errorCount > 0) {
			result += " " + errorCount + " failures.";
			throw new ClientException(result);
		}
		return result;
	}

	// note: only accepts one file per request
	public RemoteAttachment addAttachmentInternal(RemoteIssue issue, String filename, String name)
			throws ClientException, RemoteRestException {
		// "-" means standard input: the existence check is skipped, and a non-blank name is
		// required because there is no file name to fall back on.
		boolean useStdIn = filename.equals("-");
		File file = useStdIn ? null : new File(filename);
		if (file != null) {
			FileUtilities.verifyFileExist(file);
		}
		// use filename if name not given
		if (StringUtils.isBlank(name)) {
			if (useStdIn) {
				throw new ClientException(
						"A non-blank value for the name parameter is required when using standard input for the file.");
			}
			name = file.getName();
		}

		// find and replace requires a text mime type and reads the data as a string
		String mimeType = useStdIn ? "text/plain" : HttpUtilities.getMimeType(file, client.getString("mimeType"));
		byte[] bytes = null;
		String stringData = null;
		// With findReplace the content is read as a string and run through find-replace, so file
		// is dropped and useStdIn forces the text path; that only works for text, hence the mime
		// type check.
		if (client.getJsapResult().userSpecified("findReplace")) {
			if (!mimeType.startsWith("text/")) {
				throw new ClientException("File must have a mime type of text for find replace to be specified.");
			}
			useStdIn = true;
			file = null;
		}
		else if (file != null && !name.equals(file.getName())) {
			// if basename has been overridden then read the file first
			bytes = client.getFileAsBytes(file);
		}

		// need to read the file for find and replace
		if (useStdIn) {
			// The text is read from filename in the client's encoding option, and the result
			// replaces the file as the entity's content.
			stringData = client.findReplace(client.getFileAsString(filename, client.getString("encoding")));
		}

		// create the entity
		ContentType type = ContentType.create(mimeType);
		// Three cases reach here: a renamed file sent as bytes; stdin or find-replaced text sent
		// as stringData with file null; or a plain file sent under name with stringData null.
		HttpEntity entity = (bytes == null) ? HttpUtilities.getPostDataEntity("file", stringData, file, type, name, null,
				client) : HttpUtilities.getPostDataEntity("file", bytes, type, name, null, client);

		// add the attachment for the string
		RemoteAttachment result = addAttachment(issue.getKey(), entity);
		// A null result means the post returned a success status but no array element to read.
		if (result == null) {
			throw new ClientException("Attachment not added. An unexpected error occurred.");
		}
		return result;
	}

	public RemoteAttachment addAttachment(String key, HttpEntity entity)
			throws ClientException, RemoteRestException {
		RemoteAttachment result = null;
		DefaultRequestHelper rh = client.getRequestHelper();

		String requestString = client.getServer() + rh.getService() + rh.getStandardRequest(
				"/issue/" + key + "/attachments");

		// Create a HTTP client and a POST method
		String userPassword = client.getUser() + ":" + client.getPasswordNoException();
		// The Basic authorization header is built by hand from user and password; getBytes uses
		// the platform default charset.
		String encoding = new String(Base64.encodeBase64(userPassword.getBytes()));
		// A new HTTP client is created for each upload and closed in the finally block together
		// with the response.
		CloseableHttpClient httpclient = HttpClients.createDefault();

		HttpPost request = new HttpPost(requestString);
		// Jira rejects multipart attachment posts unless this header disables its XSRF token
		// check.
		request.setHeader("X-Atlassian-Token", "no-check");
		request.setHeader("Authorization", "Basic " + encoding);

		// add the entity
		request.setEntity(entity);

		// Execute the POST method
		if (client.getVerbose()) {
			client.getOut().println("request: " + request.getRequestLine());
		}
		CloseableHttpResponse response = null;
		try {
			response = httpclient.execute(request);
			// check for an error response
			int statusCode = response.getStatusLine().getStatusCode();
			// A status of 400 or higher goes to the request helper; if that returns rather than
			// throws, result stays null.
			if (statusCode >= 400) {
				rh.handleBadResponseCode(statusCode, RequestType.POST, requestString, false);
			}
			else {
				// process the normal response elements
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				response.getEntity().writeTo(new PrintStream(outputStream));
				String responseString = outputStream.toString();
				if (client.getVerbose()) {
					client.getOut().println("response: " + responseString);
				}
				// The endpoint answers with a JSON array; only its first element is used, so an
				// empty or unparsable body leaves result null.
				JSONArray jsonArray = JsonUtils.getJsonArray(responseString);
				if (jsonArray != null && jsonArray.size() > 0) {
					JSONObject responseJson = (JSONObject) jsonArray.get(0);
					result = new RemoteAttachment(responseJson);
				}
			}
		}
		catch (IOException ioe) {
			if (client.getDebug()) {
				ioe.printStackTrace();
			}
			// The exception text passes through hidePassword before it is put into the message.
			throw new ClientException("Invalid request: " + CliUtils.hidePassword(ioe.toString()));
		}
		finally {
			// Errors while closing are ignored so they can't replace the request's own result or
			// exception.
			try {
				if (response != null) {
					response.close();
				}
			}
			catch (IOException ioe) {
				// ignore
			}
			try {
				if (httpclient != null) {
					httpclient.close();
				}
			}
			catch (IOException ioe) {
				// ignore
			}
		}
		return result;
	}

	protected void removeAttachment(long id) throws ClientException, RemoteRestException {
		// Sends DELETE /attachment/{id}; a not-found response is reported as either missing
		// permission or a missing attachment.
		try {
			DefaultRequestHelper rh = client.getRequestHelper();
			rh.setRequestType(RequestType.DELETE);
			rh.makeStandardRequest("/attachment/" + id);
		}
		catch (RemoteResourceNotFoundException e) {
			throw new ClientException("Attachment not available. Either user does not have permission or the "
					+ "attachment with id " + id + " does not exist.");
		}
		return;
	}

	public String copyAttachments(String sourceKey, String targetKey, String includeRegex, Pattern includeRegexPattern)
			throws ClientException, RemoteRestException {
		RemoteIssue sourceIssue = client.getIssueHelper().getIssueSimple(sourceKey);
		RemoteIssue targetIssue = client.getIssueHelper().getIssueSimple(targetKey);
		// A fresh CopyResult for the source and checkForFailure set to true mean any failed copy
		// makes this call throw.
		return copyAttachments(new CopyResult(sourceIssue), sourceIssue, targetIssue, includeRegex, includeRegexPattern,
				false, true);
	}

	public String copyAttachments(CopyResult copyResult, RemoteIssue sourceIssue, RemoteIssue targetIssue,
			String includeRegex, Pattern includeRegexPattern, boolean blankOnZero, boolean checkForFailure)
			throws ClientException, RemoteRestException {
		boolean hasRegex = StringUtils.isNotBlank(includeRegex);
		// A non-blank includeRegex replaces the given pattern and is compiled as literal text, so
		// "a.txt" matches only that exact name, not "abtxt".
		if (hasRegex) {
			// a given name is matched literally
			includeRegexPattern = Pattern.compile(includeRegex, Pattern.LITERAL);
		}
		List<RemoteAttachment> sourceAttachments = this.getAttachmentList(sourceIssue.getKey(), Integer.MAX_VALUE,
				includeRegexPattern);
		// A name that matches nothing is an error; with only a pattern, zero matches just give the
		// zero-count message.
		if (hasRegex && sourceAttachments.size() == 0) {
			throw new ClientException("Attachment '" + includeRegex + "' not found for issue " + sourceIssue.getKey() + ".");
		}
		// stats counts only this call and builds the returned message; copyResult is the caller's
		// accumulator and receives the same increments.
		CopyResult stats = new CopyResult(targetIssue);
		for (RemoteAttachment sourceAttachment : sourceAttachments) {
			String fileName = sourceAttachment.getFileName();
			File tempFile = null;
			try {
				// copy the attachment to a temp file
				tempFile = File.createTempFile("attachment", ".data");
				tempFile.deleteOnExit();
				copyAttachmentToFile(sourceAttachment, tempFile, fileName);

				// copy the response to the destination
				RemoteAttachment targetAttachment = addAttachmentInternal(targetIssue, tempFile.getAbsolutePath(), fileName);
				stats.incrementSuccessCount(KEY.ATTACHMENTS);
				copyResult.incrementSuccessCount(KEY.ATTACHMENTS);
				if (targetAttachment == null) {
					stats.incrementFailedCount(KEY.ATTACHMENTS);
					copyResult.incrementFailedCount(KEY.ATTACHMENTS);
					throw new ClientException("Attachment not added. An unexpected error occurred.");
				}
				if (!client.getJsapResult().userSpecified("quiet")) {
					client.getOut().println(
							"Attachment '" + fileName + "' with id " + targetAttachment.getId() + " added to issue "
									+ targetIssue.getKey() + ".");
				}
			}
			catch (ClientException | IOException exception) {
				// A failure on one attachment is counted and printed, and the remaining
				// attachments are still copied.
				client.getOut().println("Attachment '" + fileName + "' not copied. Error: " + exception.getMessage());
				stats.incrementFailedCount(KEY.ATTACHMENTS);
				copyResult.incrementFailedCount(KEY.ATTACHMENTS);
			} finally {
				if (tempFile != null) {
					tempFile.delete();
				}
			}
		}
		String result = stats.getSuccessMessage(KEY.ATTACHMENTS, blankOnZero);
		if (stats.hasFailed(KEY.ATTACHMENTS)) {
			result += stats.getFailedMessage(KEY.ATTACHMENTS);
			// When checkForFailure is false, the failure text is returned appended to the success
			// message instead of being thrown.
			if (checkForFailure) {
				throw new ClientException(result);
			}
		}
		return result;
	}

	public String removeAttachment(String key) throws ClientException, RemoteRestException {
		RemoteIssue issue = client.getIssueHelper().getIssueSimple(key);

		// id is used only when it was given on the command line; otherwise name must be non-blank.
		Long id = client.getJsapResult().userSpecified("id") ? client.getLong("id") : null;
		String name = client.getString("name");

		// check params
		if (id == null && name.equals("")) {
			throw new ParameterClientException("This function requires a non-blank value for either id or name.");
		}

		/*
		 * process the delete -- if id then use it, else get all attachments , find duplicate and remove all of them
		 */
		String result;
		if (id != null) {
			removeAttachment(id);
			result = "Attachment with id " + id + " removed from issue " + issue.getKey() + ".";
		}
		else {
			// Without an id, every attachment whose file name equals name exactly is removed: two
			// copies of "log.txt" give a count of 2, and no match gives 0 with no error.
			List<RemoteAttachment> list = getAttachmentList(issue.getKey());
			int count = 0;
			for (RemoteAttachment attachment : list) {
				if (attachment.getFileName().equals(name)) {
					removeAttachment(attachment.getId());
					count++;
				}
			}
			result = count + " attachments with name: '" + name + "' removed from issue " + issue.getKey() + ".";
		}
		return result;
	}

	public String getAttachment(String key) throws ClientException, RemoteRestException {
		String filename = client.getRequiredFileParameter();
		String name = client.getString("name");

		RemoteIssue issue = client.getIssueHelper().getIssueSimple(client.getRequiredString("issue"));
		List<RemoteAttachment> list = getAttachmentList(issue.getKey());
		RemoteAttachment attachment = null;
		// Without a name, the base name of the output file is used as the attachment name to look
		// for.
		if (name.equals("")) {
			File file = new File(filename);
			name = file.getName();
		}
		for (RemoteAttachment a : list) {
			// A candidate matches by file name or by id. Among several matches, one with a later
			// created value replaces the current pick; a candidate with no created value wins only
			// when nothing has been picked yet.
			if (a.getFileName().equals(name) || a.getIdString().equals(name)) {
				// multiple attachments of same name will get the most recently created one
				if (attachment == null || a.getCreated() != null && (attachment.getCreated() == null
						|| attachment.getCreated().compareTo(a.getCreated()) < 0)) {
					attachment = a;
				}
			}
		}
		if (attachment == null) {
			throw new ClientException("Attachment '" + name + "' not found for issue " + issue.getKey() + ".");
		}
		if (client.getVerbose()) {
			client.getOut().println("content url: " + attachment.getContentUrl());
		}
		File targetFile = new File(filename);
		copyAttachmentToFile(attachment, targetFile, name);
		// The path is wrapped in double quotes in the message when it contains a space.
		return "Attachment data written to file: " + (filename.contains(" ") ? "\"" + filename + "\"" : filename);
	}

	public void copyAttachmentToFile(RemoteAttachment attachment, File targetFile, String name)
			throws ClientException, RemoteRestException {
		try {
			CliUtils.copyUrlToFile(client, attachment.getContentUrl(), targetFile, name, client.getString("encoding"));
		}
		catch (ClientException ioe) {
			// Client exceptions whose message mentions IOException are rewrapped with a read-error
			// prefix; all others propagate unchanged.
			if (ioe.getMessage().contains("IOException")) {
				throw new ClientException("Error reading attachment data,\n" + ioe.toString());
			}
			throw ioe;
		}
	}

	public String getAttachmentList(String key, Pattern includePattern, String datePattern, int addIssueColumn)
			throws ClientException, RemoteRestException {
		RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(key);
		List<RemoteAttachment> list = getAttachmentList(remoteIssue.getKey(), client.getLimitParameter(), includePattern);
		// process result
		StringBuilder sb = new StringBuilder();
		// append CSV header
		if (!client.isExistingFileWithAppend()) {
			// The header is written only when not appending to an existing file; an addIssueColumn
			// value above 1 adds a leading quoted Issue column to the header and to each row.
			if (addIssueColumn > 1) {
				sb.append("\"Issue\",");
			}
			RemoteAttachment.appendCsvHeader(sb);
			sb.append("\n");
		}
		for (RemoteAttachment att : list) {
			if (addIssueColumn > 1) {
				CliUtils.appendDoubleQuoteStringWithComma(sb, remoteIssue.getKey());
			}
			att.appendCsv(sb, datePattern);
			sb.append("\n");
		}
		String successMessage = list.size() + " attachments for issue: " + remoteIssue.getKey();
		return client.standardFinishNew(successMessage, list.size() > 0, sb);
	}

	public String runFromAttachmentList() throws ClientException, RemoteRestException {
		TrackingCounts tracking = new TrackingCounts();
		RemoteIssue remoteIssue = client.getIssueHelper().getIssueSimple(client.getRequiredString("issue"));
		client.getReplaceMap().put("issue", remoteIssue.getKey());

		List<String> lineList = client.getRunFromLineList();

		// check for quiet and simulate options
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean keepGoing = client.getJsapResult().userSpecified("continue");

		// optional regex pattern for the attachment name
		Pattern commentPattern = client.getRegexPattern();

		List<RemoteAttachment> attachmentList = getAttachmentList(remoteIssue.getKey());
		// process the attachments in order
		for (RemoteAttachment attachment : attachmentList) {
			// Attachments whose whole name doesn't match the optional regex are skipped.
			if (commentPattern != null && !commentPattern.matcher(attachment.getFileName()).matches()) {
				continue;
			}
			// stop here if bad unless keepGoing is set to true
			if (!tracking.noBad() && !keepGoing) {
				// After the first bad line, later attachments are skipped unless continue was
				// given; the loop still runs to the end but does nothing more.
				continue;
			}
			// set the replace map elements
			client.getReplaceMap().put("attachment", attachment.getFileName());
			client.getReplaceMap().put("attachmentId", attachment.getIdString());
			client.getReplaceMap().put("attachmentUrl", attachment.getContentUrl());
			client.getReplaceMap().put("attachmentThumbnailUrl", attachment.getThumbnailUrl());

			// process the lines
			for (String line : lineList) {
				// findReplace runs before the action check and again after updateLineWithCommon,
				// so text added by the common update also gets substituted.
				line = client.findReplace(line);
				if (client.isActionLine(line, quiet)) {
					line = client.updateLineWithCommon(line);
					line = client.findReplace(line);
					boolean ok = client.doSingleRunLine(line, quiet, simulate);
					if (ok) {
						tracking.addGood();
					}
					else {
						tracking.addBad();
					}
				}
			}
		}
		return client.getRunActionCompletionMessage(tracking, quiet);
	}

	/*
	 * JSON code -- getters
	 */
	public List<RemoteAttachment> getAttachmentList(String key, int limit, Pattern includePattern)
			throws ClientException, RemoteRestException {
		List<RemoteAttachment> result = new ArrayList<RemoteAttachment>();
		String fields = "attachment";
		// Only the attachment field is requested, and the key is upper-cased for the lookup.
		JSONObject json = client.getIssueHelper().getJsonIssue(key.toUpperCase(), fields, false, false, false, true);
		JSONObject fieldJson = JsonUtils.getJson(JsonUtils.getString(json, "fields"));

		// build the list
		JSONArray attArray = JsonUtils.getJsonArray(JsonUtils.getStringOrNull(fieldJson, "attachment"));
		// When no attachment array is found, the list stays empty.
		if (attArray != null) {
			for (Object o : attArray) {
				if (o instanceof JSONObject) {
					RemoteAttachment att = new RemoteAttachment((JSONObject) o);
					// check include pattern
					if (includePattern == null || includePattern.matcher(att.getFileName()).matches()) {
						result.add(att);
					}
				}
				// The limit counts kept items and is checked after every element; with a limit of
				// 2, the scan stops once two matching attachments are kept, and Integer.MAX_VALUE
				// means no limit.
				if (result.size() >= limit) {
					break;
				}
			}
		}
		// Sorting happens after the limit is applied, so a limited list holds the first matches in
		// response order, which are then sorted by RemoteAttachment's natural order.
		Collections.sort(result);
		return result;
	}

	protected List<RemoteAttachment> getAttachmentList(String key) throws ClientException, RemoteRestException {
		// No limit and no name pattern, so every attachment on the issue is returned.
		return getAttachmentList(key, Integer.MAX_VALUE, null);
	}
}
