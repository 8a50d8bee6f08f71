package com.galdalin.slack.cli.helpers;

import com.galdalin.slack.cli.SlackClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.RandomStringUtils;
import org.ellaria.common.cli.CliClient;

/**
 * Request helper for multipart uploads. It streams a file between the prebuilt form parts and the
 * closing delimiter.
 */
public class MultipartRequestHelper extends RequestHelper {
	public File postDataFile;
	public String postDataLast;
	public String boundary;

	/**
	 * Construct a new instance.
	 * 
	 * @param sc
	 */
	public MultipartRequestHelper(SlackClient sc) {
		super(sc);
	}

	/**
	 * Set post data for the request. We do not trim for multi-part
	 * posts.
	 * 
	 * @param inPostData
	 */
	@Override
	public void setPostData(String inPostData) {
		// Trimming would strip the newlines that frame the parts, including the blank line before
		// the file bytes.
		setPostDataNoTrim(inPostData);
	}

	/**
	 * @return the postDataFile
	 */
	public File getPostDataFile() {
		return postDataFile;
	}

	/**
	 * @param postDataFile the postDataFile to set
	 */
	public void setPostDataFile(File postDataFile) {
		this.postDataFile = postDataFile;
	}

	/**
	 * @return the postDataLast
	 */
	public String getPostDataLast() {
		return postDataLast;
	}

	/**
	 * @param postDataLast the postDataLast to set
	 */
	public void setPostDataLast(String postDataLast) {
		this.postDataLast = postDataLast;
	}

	/**
	 * @return the boundary
	 */
	public String getBoundary() {
		return boundary;
	}

	/**
	 * @param boundary the boundary to set
	 */
	public void setBoundary(String boundary) {
		this.boundary = boundary;
	}

	/**
	 * Set a random boundary.
	 */
	public void setBoundaryRandom() {
		// The boundary is 26 dashes plus 16 random alphanumerics, so it is unlikely to occur
		// inside the file content.
		boundary = "--------------------------" + RandomStringUtils.randomAlphanumeric(16);
	}

	/**
	 * Handled setting post data including a file. This writes out the
	 * file data.
	 * <p>
	 * The expectation here is that the last post data is already at the
	 * end, we therefore just tack on at the end.
	 * 
	 * @param conn
	 * @throws CliClient.ClientException
	 */
	protected void handlePostData(HttpURLConnection conn) throws CliClient.ClientException, IOException {
		/* Handle uploading in other ways. */
		handlePostData(conn, postDataFile, postDataLast);
	}

	/**
	 * Append form data to buffer for upload.
	 * 
	 * @param inBuffer
	 * @param inName
	 * @param inValue
	 */
	protected void appendFormData(StringBuilder inBuffer, String inName, String inValue) {
		// Each part is written as headers, a blank line, the value, then the next delimiter. The
		// caller must already have written the opening delimiter.
		inBuffer.append("\n").append("Content-Disposition: ").append("form-data; name=\"" + inName + "\"");
		inBuffer.append("\n").append("\n").append(inValue);
		inBuffer.append("\n").append("--" + boundary);
	}

	/**
	 * Append end data.
	 * 
	 * @param inBuffer
	 */
	protected void appendEndData(StringBuilder inBuffer) {
		/* We have to add the end after the file data. */
		inBuffer.append("\n").append("--").append(boundary);
		// The closing delimiter is "--", the boundary, and a trailing "--".
		inBuffer.append("--");
		inBuffer.append("\n");
	}

	/**
	 * Get last data. This adds in the end boundary text that basically
	 * says we are done.
	 * 
	 * @return
	 */
	protected String getLastData() {
		// This is set as postDataLast so it is written after the file bytes.
		StringBuilder buffer = new StringBuilder();

		appendEndData(buffer);

		return buffer.toString();
	}
}
