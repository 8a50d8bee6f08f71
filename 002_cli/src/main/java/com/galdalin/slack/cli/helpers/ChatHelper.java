package com.galdalin.slack.cli.helpers;

import com.galdalin.slack.cli.SlackClient;
import com.galdalin.slack.cli.SlackCommon;
import com.galdalin.slack.cli.objects.RemoteChannel;

import java.io.File;
import java.io.IOException;

import org.ellaria.common.cli.FileUtilities;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;

/**
 * Helper for posting chat messages. The 40000-character limit is checked here before splitting and
 * again in send before posting.
 */
public class ChatHelper extends Helper {
	public ChatHelper(SlackClient cmc) {
		super(cmc);
	}

	/**
	 * Send message in channel or direct to user. Add additional text as well as
	 * file contents if they exist.
	 * 
	 * @param inChannel
	 * @param inText
	 * @param inFile
	 * @return
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String sendMessage(String inChannel, String inText, String inFile)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String result;
		String text = inText;

		/* Add file contents. */
		if (!inFile.equals("")) {
			// The file is read with the "encoding" option. Find/replace runs on the file contents
			// only, not on inText. The contents are appended with no separator.
			String fileString = client.getFileAsString(inFile, client.getString("encoding"));
			fileString = client.findReplace(fileString);
			text += fileString;
		}

		/* Encode special characters. */
		text = textEncode(text);

		/* See if we need to split up message. */
		boolean makeMultiple = (client.getJsapResult().userSpecified("autoSplit") && (text.length() > SlackCommon.MAX_TEXT_SIZE));

		// This stays null unless splitting was requested and the text is too long. It is read only
		// in the split branch below.
		String[] lines = null;
		if (makeMultiple) {
			lines = text.split("\n");
			for (String line : lines) {
				// Splitting is all or nothing. A single line over 40000 characters turns it off
				// for the whole message.
				makeMultiple = (line.length() <= SlackCommon.MAX_TEXT_SIZE);
				if (!makeMultiple) {
					break;
				}
			}
		}

		if (makeMultiple) {
			int count = 1;
			StringBuilder buffer = new StringBuilder();
			for (String line : lines) {
				// The +1 counts the newline appended after each line. For example, a
				// 39990-character buffer plus a 10-character line gives 40001, so the buffer is
				// sent first.
				if ((buffer.length() + line.length() + 1) > SlackCommon.MAX_TEXT_SIZE) {
					send(inChannel, buffer.toString(), null, null, false);
					count++;
					buffer = new StringBuilder();
				}

				buffer.append(line).append("\n");
			}

			send(inChannel, buffer.toString(), null, null, false);
			result = (count + " messages sent to " + inChannel + ".");
		} else {
			// Text longer than 40000 reaches here only when splitting is off or not possible. In
			// that case send uploads the text as a file.
			boolean outputAsFiles = (text.length() > SlackCommon.MAX_TEXT_SIZE);
			DefaultRequestHelper rh = client.getRequestHelper();
			// The same request helper is passed in so its response can be read below.
			send(rh, inChannel, text, null, null, false);
			result = ("Message sent to " + inChannel + (outputAsFiles ? " as a file" : ""));

			/* Add message id. */
			if (!outputAsFiles) {
				// This is read only when a message was posted. A file upload has no message id.
				JSONObject obj = rh.getResponseJson();
				String ts = JsonUtils.getString(obj, "ts");
				result += (" with id " + ts + ".");
			}
		}

		return result;
	}

	/**
	 * Send message to a channel or user.
	 * <p>
	 * 
	 * @param inChannel
	 * @param inText
	 * @param inLink
	 * @param inLinkName
	 * @param asFile
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public void send(String inChannel, String inText, String inLink, String inLinkName,
			boolean asFile)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		DefaultRequestHelper rh = client.getRequestHelper();
		send(rh, inChannel, inText, inLink, inLinkName, asFile);
	}

	/**
	 * Internal send message implementation.
	 * <p>
	 * TODO: See if we can get slack error messages.
	 * 
	 * @param rh
	 * @param inChannel
	 * @param inText
	 * @param inLink
	 * @param inLinkName
	 * @param asFile
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public void send(DefaultRequestHelper rh, String inChannel, String inText, String inLink, String inLinkName,
			boolean asFile)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String text = inText;

		/* See if we are outputting as a file instead. */
		boolean outputAsFile = asFile || (text.length() > SlackCommon.MAX_TEXT_SIZE);

		/* Get id. */
		RemoteChannel ch = client.getChannelHelper().getChannelInternal(inChannel, true);
		if (outputAsFile) {
			// The text goes to the channel as a file, named inLinkName with inLink as its comment.
			File file = null;
			try {
				file = File.createTempFile("message", ".txt");
				FileUtilities.writeToFile(textDecode(text), file, "UTF-8", false);
				client.getFileHelper().addFile(file.getPath(), ch, inLinkName, inLink == null ? "" : inLink, "text/plain");
			} catch (IOException exception) {
				throw new CliClient.ClientException(client.exceptionMessage(exception));
			} finally {
				if (file != null) {
					file.delete();
				}
			}
		} else {
			/* Build data. */
			JSONObject data = new JSONObject();
			data.put("channel", ch.getId());
			data.put("text", text);

			/* Make request. */
			rh.setRequestType(DefaultRequestHelper.RequestType.POST);
			rh.setPostData(data);
			rh.makeRequest(RemoteChannel.getRequestMessage("postMessage"));
		}
	}

	/**
	 * Text encoding for sending.
	 * 
	 * @param inText
	 * @return
	 */
	public String textEncode(String inText) {
		String text = inText;
		// "&" must be replaced first. Otherwise the "&" in "&lt;" would be escaped again, so "<"
		// would become "&amp;lt;".
		text = text.replace("&", "&amp;");
		text = text.replace("<", "&lt;");
		text = text.replace(">", "&gt;");
		return text;
	}

	/**
	 * Text decoding for retrieval.
	 * 
	 * @param inText
	 * @return
	 */
	public String textDecode(String inText) {
		String text = inText;
		// This reverses the three entities written by textEncode.
		text = text.replace("&lt;", "<");
		text = text.replace("&gt;", ">");
		text = text.replace("&amp;", "&");
		return text;
	}
}
