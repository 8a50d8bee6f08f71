package com.galdalin.slack.cli.helpers;

import com.galdalin.slack.cli.SlackClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.FileUtilities;

/**
 * Base class giving each helper access to the shared client.
 */
public class Helper {
	protected SlackClient client;

	/**
	 * Construct new helper with client.
	 * 
	 * @param cmc
	 */
	Helper(SlackClient cmc) {
		client = cmc;
	}

	/**
	 * Get the client used by the helper.
	 * 
	 * @return
	 */
	public SlackClient getClient() {
		return client;
	}

	/**
	 * Get encode name for parameter.
	 * 
	 * @param name
	 * @return
	 */
	public static String getEncodedName(String name) {
		String result;
		try {
			result = URLEncoder.encode(name, "UTF-8");
			// URLEncoder encodes a space as "+", which is form encoding. For example, "a b" gives
			// "a+b" and then "a%20b". A literal "+" is already "%2B", so it is not affected.
			result = result.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 encoding fails, the name is returned unencoded.
			result = name;
		}

		return result;
	}

	/**
	 * Create the file data. Last part is always file data.
	 * 
	 * @param inComment
	 * @param inFile
	 * @param inName
	 * @param inMimeType
	 * @return
	 * @throws CliClient.ClientException
	 */
	protected String getFilePostData(String inComment, File inFile, String inName, String inMimeType)
			throws CliClient.ClientException {
		// Parts are separated by this fixed boundary, and the final one is followed by "--".
		final String boundary = "--boundary123456789";
		StringBuilder buffer = new StringBuilder();

		/* Load file. Convert to a base64 encoded string. */
		String data = new Base64().encodeToString(FileUtilities.getFileAsBytes(inFile));

		String fileName = inName;
		String mimeType = inMimeType;

		if (StringUtils.isBlank(fileName)) {
			fileName = inFile.getName();
		}

		if (StringUtils.isBlank(mimeType)) {
			mimeType = FileUtilities.getMimeTypeForFile(inFile);
			if (StringUtils.isBlank(mimeType)) {
				mimeType = "text/plain";
			}
		}

		/* Next build up the data to send. */
		JSONObject metadata = new JSONObject();
		metadata.put("message", inComment);

		buffer.append(boundary);
		buffer.append('\n').append("Content-Type: ").append("application/json; charset=UTF-8");
		buffer.append('\n').append("Content-Disposition: ").append("attachment; name=\"metadata\"");

		// The blank line separates the part headers from the JSON body.
		buffer.append('\n');
		buffer.append('\n').append(metadata.toString());
		buffer.append('\n').append(boundary);

		buffer.append('\n').append("Content-Type: ").append(mimeType);
		buffer.append('\n').append("Content-Disposition: ").append("attachment; name=\"file\"; filename=\"")
				.append(fileName).append("\"");
		buffer.append('\n').append("Content-Transfer-Encoding: base64");
		buffer.append('\n');
		buffer.append('\n').append(data);
		buffer.append('\n').append(boundary).append("--");

		return buffer.toString();
	}
}
