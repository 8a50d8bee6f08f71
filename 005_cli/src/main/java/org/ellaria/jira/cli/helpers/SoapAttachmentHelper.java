/*
 * Carries out the command-line attachment actions for a single issue: upload, delete, download,
 * list as CSV, and run a script of action lines once per attachment. Each action reads its
 * parameters from the client, resolves the issue through the issue helper, and then works with the
 * returned issue's key. Uploads and attachment lookups go through the SOAP service with the
 * client's token. Deletions go through the REST client, and downloads fetch the attachment URL
 * through the client's pseudo client. Listing and scripted runs share one sorted attachment list
 * and the client's optional filename regex.
 */
package org.ellaria.jira.cli.helpers;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;

import org.apache.axis.encoding.Base64;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.soap.jira.RemoteAttachment;
import org.ellaria.common.soap.jira.RemoteAuthenticationException;
import org.ellaria.common.soap.jira.RemoteIssue;
import org.ellaria.common.soap.jira.RemotePermissionException;
import org.ellaria.common.soap.jira.RemoteValidationException;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;

public class SoapAttachmentHelper extends JiraHelper {

	public SoapAttachmentHelper(JiraClient client) {
		super(client);
	}

	public String addAttachment()
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String issueKeyOrId = client.getRequiredString("issue");
		String file = client.getRequiredString("file");
		// The MIME type is judged from the file name only, so text handling depends on the
		// extension, not on the content.
		String attachmentFileMimeType = new MimetypesFileTypeMap().getContentType(file);
		boolean attachmentFileMimeTypeIsText =
			attachmentFileMimeType != null && attachmentFileMimeType.startsWith("text/");
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssue(issueKeyOrId);
		String name = client.getString("name");
		// Without a name the file's base name is used, e.g. "/tmp/out/report.txt" becomes
		// "report.txt".
		if ("".equals(name))
			name = new File(file).getName();
		String[] names = { name };
		// With findReplace the file is always treated as text. It is read with the given encoding,
		// substituted, stripped of characters invalid in XML, and turned back into bytes with the
		// platform default charset before Base64 encoding.
		if (client.getJsapResult().userSpecified("findReplace")) {
			String[] contents = {Base64
				.encode(CliUtils.removeInvalidXmlChars(client.findReplace(client.getFileAsString(file, client.getString("encoding"))))
				.getBytes())};
			addAttachmentWithEmptyCheck(remoteIssue.getKey(), names, contents);
		} else {
			// Text files are decoded and re-encoded with the requested encoding, or with the
			// platform default when it is empty. The value "binary", or a non-text MIME type,
			// sends the raw bytes unchanged.
			if (attachmentFileMimeTypeIsText && !client.getString("encoding").equals("binary")) {
				String encoding = client.getString("encoding");
				String text = client.getFileAsString(file, encoding);
				String[] contents = { Base64.encode(encoding.isEmpty() ? text.getBytes() : text.getBytes(Charset.forName(encoding))) };
				addAttachmentWithEmptyCheck(remoteIssue.getKey(), names, contents);
			} else {
				String[] contents = { Base64.encode(client.getFileAsBytes(file)) };
				addAttachmentWithEmptyCheck(remoteIssue.getKey(), names, contents);
			}
		}
		// The comment step runs after the upload, so when its message contains "not added" the
		// exception is thrown even though the attachment is already on the issue.
		String commentMessage = client.getIssueHelper().addCommentForCombinedOperation(issueKeyOrId);
		String message =
			"Attachment '" + name + "' added to issue " + remoteIssue.getKey() + '.'
				+ (commentMessage != null ? " " + commentMessage : "");
		if (commentMessage != null && commentMessage.contains("not added")) {
			throw new RemoteException(message);
		}
		return message;
	}

	protected void addAttachmentWithEmptyCheck(String issueKey, String[] names, String[] data) throws CliClient.ClientException, RemoteException {
		// Only the first content is checked: an empty file Base64-encodes to an empty string and
		// is refused here, before any SOAP call.
		if (data.length > 0 && data[0].isEmpty()) {
			throw new CliClient.ClientException("Content of attachment must not be empty.");
		}
		client.getSoapService().addBase64EncodedAttachmentsToIssue(client.getToken(), issueKey, names, data);
	}

	public String removeAttachment()
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssue(client.getRequiredString("issue"));
		Long id = client.getJsapResult().userSpecified("id") ? Long.valueOf(client.getLong("id")) : null;
		String name = client.getString("name");

		if (id == null && name.equals("")) {
			throw new CliClient.ParameterClientException("This function requires a non-blank value for either id or name.");
		}
		
		String message;
		// When both id and name are given, id wins and name is ignored.
		if (id != null) {
			client.getRestClient().removeAttachment(id);
			message = "Attachment with id " + id + " removed from issue " + remoteIssue.getKey() + ".";
		}
		else {
			RemoteAttachment[] attachments = client.getSoapService().getAttachmentsFromIssue(client.getToken(), remoteIssue.getKey());
			int count = 0;
			// Name matching is exact and case-sensitive, and every attachment with that name is
			// deleted; finding none is not an error and the message reports 0.
			for (RemoteAttachment attachment : attachments) {
				if (attachment.getFilename().equals(name)) {
					client.getRestClient().removeAttachment(Long.parseLong(attachment.getId()));
					count++;
				}
			}
			message = count + " attachments with name: '" + name + "' removed from issue " + remoteIssue.getKey() + ".";
		}
		return message;
	}

	public String getAttachment()
		throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String key = client.getRequiredString("issue").toUpperCase();
		String localName = client.getRequiredString("file");
		String attachmentFileName = client.getString("name");
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssue(key);
		RemoteAttachment[] attachments = client.getSoapService().getAttachmentsFromIssue(client.getToken(), remoteIssue.getKey());
		RemoteAttachment desiredAttachment = null;
		// The attachment name defaults to the local file's base name, and the value may also match
		// an attachment id instead of a filename.
		if (attachmentFileName.equals(""))
			attachmentFileName = new File(localName).getName();
		for (RemoteAttachment nextAttachment : attachments) {
			if (nextAttachment.getFilename().equals(attachmentFileName) || nextAttachment.getId().equals(attachmentFileName)) {
				// Among matches the newest by creation date wins; on equal dates the one met first
				// is kept, because the comparison is strict.
				if (desiredAttachment == null || desiredAttachment.getCreated().compareTo(nextAttachment.getCreated()) < 0) {
					desiredAttachment = nextAttachment;
				}
			}
		}
		if (desiredAttachment == null) {
			throw new CliClient.ClientException("Attachment '" + attachmentFileName + "' not found for issue " + remoteIssue.getKey());
		} else {
			String resource = "/secure/attachment/" + desiredAttachment.getId() + "/" + CliUtils.encode(desiredAttachment.getFilename());
			try {
				URLConnection urlConnection = client.getPseudoClient().getUrlConnection(resource, null);
				// The stored file size is passed along with the stream, and the bytes are then
				// written with the attachment's MIME type and the requested encoding.
				byte[] contentBytes = client.getPseudoClient().streamToByteArray(
						urlConnection.getInputStream(),
						desiredAttachment.getFilesize().intValue());
				client.writeToFile(contentBytes,
                        localName, desiredAttachment.getMimetype(),
                        client.getString("encoding"));
			} catch (IOException exception) {
				// The stack trace is printed only in debug mode; the failure is always rethrown as
				// a ClientException carrying the exception text.
				if (client.getDebug()) {
					exception.printStackTrace(client.getErr());
				}
				throw new CliClient.ClientException("Error reading attachment data,\n" + exception.toString());
			}
		}
		// File names containing spaces are quoted in the result message.
		return "Attachment data written to file: "
				+ (localName.contains(" ") ? "\"" + localName + "\"" : localName);
	}

	public String getAttachmentList() throws RemoteException, CliClient.ClientException {
		int outputFormat = client.getInteger("outputFormat");
		String dateFormat = client.getJsapResult().getString("dateFormat");
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssue(client.getRequiredString("issue"));
		List<RemoteAttachment> attachments = getSortedAttachmentList(remoteIssue.getKey());
		StringBuilder outBuilder = new StringBuilder();
        // The header row is skipped when appending to an existing file, so the CSV keeps a single
        // header. Output formats above 1 add a leading Issue column to the header and to every
        // row.
        if (!client.isExistingFileWithAppend()) {
            if (outputFormat > 1)
                outBuilder.append("\"Issue\",");
            outBuilder.append("\"Id\",\"Name\",\"MIME Type\",\"Size\",\"Date Created\",\"Author\"");
            outBuilder.append('\n');
        }
        Pattern pattern = client.getRegexPattern();
        int matchCount = 0;
		for (RemoteAttachment attachment : attachments) {
			// matches() requires the regex to cover the whole filename, not just part of it; with
			// no pattern, every attachment is listed.
			if (pattern == null || pattern.matcher(attachment.getFilename()).matches()) {
				matchCount++;
				if (outputFormat > 1)
					outBuilder.append('"').append(remoteIssue.getKey()).append("\",");
				outBuilder.append('"').append(attachment.getId()).append("\",")
					.append(CliUtils.doubleQuoteString(attachment.getFilename()))
					.append(',').append(CliUtils.doubleQuoteString(attachment.getMimetype()))
					.append(",\"").append(attachment.getFilesize()).append("\",")
					.append(CliUtils.doubleQuoteString(JiraUtils.convertToString(attachment.getCreated(), dateFormat))).append(',')
					.append(CliUtils.doubleQuoteString(attachment.getAuthor())).append('\n');
			}
		}
		// The count covers only attachments that passed the filter, not the full list.
		String message = matchCount + " attachments for issue: " + remoteIssue.getKey();
		return client.standardFinish(
				message,
				matchCount > 0,
				outBuilder.toString(),
				client.getString("encoding"),
				client.getJsapResult().userSpecified("append"));
	}

	public String runFromAttachmentList() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String key = client.getRequiredString("issue").toUpperCase();
		RemoteIssue remoteIssue = client.getIssueHelper().getRemoteIssue(key);
		// The replace map entries issue, attachment and attachmentId are what findReplace
		// substitutes into each script line; the last two change for each attachment.
		client.getReplaceMap().put("issue", remoteIssue.getKey());
		String fileData = "";
		String file = client.getString("file");
		boolean hasFile = !file.equals("");
		if (hasFile) fileData = client.getFileAsString(file, client.getString("encoding"));
		// Without a file, fileData stays empty and split yields one empty line, which still goes
		// through isActionLine with its no-file flag set.
		String[] lines = fileData.split("\n");
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean continueOnError = client.getJsapResult().userSpecified("continue");
		int successCount = 0;
		int errorCount = 0;
        Pattern pattern = client.getRegexPattern();
		List<RemoteAttachment> attachments = getSortedAttachmentList(remoteIssue.getKey());
		for (RemoteAttachment attachment : attachments) {
			// The error check is made per attachment. Once an action fails, later attachments are
			// skipped unless continue was given, but the remaining lines for the current
			// attachment still run.
			if ((pattern == null || pattern.matcher(attachment.getFilename()).matches())
					&& (errorCount == 0 || continueOnError)) {
				client.getReplaceMap().put("attachment", attachment.getFilename());
				client.getReplaceMap().put("attachmentId", attachment.getId());
				for (String line : lines) {
					line = client.findReplace(line.trim());
					if (client.isActionLine(line, quiet, !hasFile)) {
						line = client.updateLineWithCommon(line);
						// findReplace is applied again after updateLineWithCommon, so placeholders
						// in any text that call adds are substituted too.
						if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
							successCount++;
						else
							errorCount++;
					}
				}
			}
				
		}
		// E.g. 3 successes and 2 failures throw "2 actions failed, 3 actions were successful ".
		// With 0 successes and 2 failures the success part is blanked, giving "2 actions failed ".
		String executedMessage = (successCount == 0 && errorCount != 0) ? "" : (successCount + " actions were successful ");
		if (errorCount > 0) {
			throw new CliClient.ClientException(errorCount + " actions failed" + ((successCount > 0) ? ", " : " ") + executedMessage);
		}
		return (quiet ? "" : "\n") + "Run completed successfully. " + executedMessage;
	}

	protected List<RemoteAttachment> getSortedAttachmentList(String issue)
			throws RemotePermissionException, RemoteValidationException, RemoteAuthenticationException,
			org.ellaria.common.soap.jira.RemoteException, RemoteException {
		// Arrays.asList wraps the returned array, so the sort below reorders that array in place.
		List<RemoteAttachment> list = Arrays.asList(client.getSoapService().getAttachmentsFromIssue(client.getToken(), issue));
		Collections.sort(list, new Comparator<RemoteAttachment>() {
			@Override
			public int compare(RemoteAttachment p1, RemoteAttachment p2) {
				//Ascending fileName order, then descending createdOn order. So most recent is first in a group.
				int compareName = p1.getFilename().toLowerCase().compareTo(p2.getFilename().toLowerCase());
				// E.g. "b.txt", an older "A.txt" and a newer "a.txt" sort as a.txt, A.txt, b.txt.
				return (compareName != 0) ? compareName :
					p2.getCreated().compareTo(p1.getCreated());
			}});
		return list;
	}
}
