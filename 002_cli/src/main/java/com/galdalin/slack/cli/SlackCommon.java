/*
 * Holds shared message limits and helpers; the main work is in sendFromFile. It opens a text file,
 * strips any byte order mark, and hands a line reader to a MessageProcessor set up with the
 * channel, filters, replacement, format, highlight and timestamp options. The timeout picks the
 * reading mode: -1 tails the file and reopens it when its file-system key changes, a positive
 * value rereads for that many seconds, and any other value reads once. getFileKey supports the
 * replacement check, while generateTempFile and getMessageExcerpt stand alone.
 */
package com.galdalin.slack.cli;

import com.galdalin.slack.cli.helpers.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;

public class SlackCommon
{
	public static final int MAX_NOTIFICATION_SIZE = 10000;
	public static final int MAX_TEXT_SIZE = 40000;

	/**
	 * Temp files from generateTempFile start with this prefix and end in .txt, with random
	 * characters between. GENERATED_FILE_NAME is the fixed form message-content.txt.
	 */
	public static final String GENERATED_FILE_NAME_PREFIX = "message-content";
	public static final String GENERATED_FILE_NAME = GENERATED_FILE_NAME_PREFIX + ".txt";

	public static String getMessageTooLongError()
	{
		return "Message is too long. Message is limited to " + MAX_TEXT_SIZE + " characters.";
	}

	public static String getNotificationMessageTooLongError()
	{
		return "Message is too long. Message is limited to " + MAX_NOTIFICATION_SIZE + " characters.";
	}

	/**
	 * Send messages from a text file.
	 *
	 * @throws CliClient.ClientException exception message will have useful information.
	 */
	public static String sendFromFile(Helper helper, String channelName, String filePath, String beginFilter,
		String excludeFilter, Pattern replace, String replaceString, String messageFormat, String highlight,
		boolean timestamp, Integer timeoutSeconds, String fileEncoding)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		File file = new File(filePath);
		String fileMessage = "from file: " + file.getAbsolutePath();
		// Tailing needs a timeout of exactly -1. The other two branches clear forever, so the
		// outer loop reopens the file only when tailing.
		boolean doTail = timeoutSeconds.intValue() == -1;
		boolean forever = true;
		Path pathToFile = FileSystems.getDefault().getPath(filePath);
		if (!file.exists()) {
			throw new CliClient.ClientException("File not found: " + file.getAbsolutePath());
		}

		MessageProcessor messageProcessor = new MessageProcessor(helper, channelName, replace,
			replaceString, messageFormat, highlight, timestamp);
		messageProcessor.setBlockStartPattern(beginFilter);
		messageProcessor.setExcludePattern(excludeFilter);
		if (!helper.getClient().getJsapResult().userSpecified("quiet")) {
			messageProcessor.setOutLog(helper.getClient().getOut());
		}

		while (forever && file.exists()) {
			try {
				// Passing false makes BOMInputStream drop a leading UTF-8, UTF-16 or UTF-32 byte
				// order mark, so it never reaches the decoder or the first message.
				InputStream inputStream = new BOMInputStream(new FileInputStream(file), false,
					ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE,
					ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE);
				BufferedReader bufferedReader;
				// An unknown encoding name makes the InputStreamReader constructor throw an
				// IOException. The raw stream is closed here because the finally block below is
				// not yet in force, and the outer catch turns the error into a ClientException.
				try {
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream, fileEncoding));
				} catch (IOException encodingException) {
					IOUtils.closeQuietly(inputStream);
					throw encodingException;
				}
				messageProcessor.setBufferedReader(bufferedReader);

				try {
					if (doTail) {
						Object key = getFileKey(helper, pathToFile);
						if (helper.getClient().getDebug()) {
							helper.getClient().getOut().println("Start reading file with key: " + key);
						}
						boolean fileChanged = false;
						while (true) {
							// While the processor reports blocking, up to three one-second waits
							// give the writer time to add input before send is called.
							if (messageProcessor.areBlocking()) {
								for (int i = 0; i < 3 && !bufferedReader.ready(); i++) {
									CliUtils.sleep(1000);
								}
								messageProcessor.send();
							}
							messageProcessor.sendFromReader();

							// one last read of the old file before restarting on the replacement
							if (fileChanged) {
								messageProcessor.logInformation("File replaced. Restart processing on file. Total of " +
									messageProcessor.getNumberSent() + " messages sent so far.");
								break;
							}

							// getFileKey returns null when the attributes cannot be read, so a
							// deleted file also counts as changed. A change is acted on only after
							// one more read pass; with no change, the loop waits two seconds
							// before reading again.
							fileChanged = !Objects.equals(key, getFileKey(helper, pathToFile));
							if (!fileChanged) {
								CliUtils.sleep(2000);
							}
						}
					} else if (timeoutSeconds.intValue() > 0) {
						forever = false;
						// Example: a timeout of 5 gives until = 5000 ms. The time is taken before
						// each one-second sleep, so reads happen at about 0 through 5 seconds, six
						// passes in all.
						long until = timeoutSeconds.intValue() * 1000;
						long start = System.currentTimeMillis();
						long current = start;
						while (current < start + until) {
							messageProcessor.sendFromReader();
							current = System.currentTimeMillis();
							CliUtils.sleep(1000);
						}
					} else {
						forever = false;
						messageProcessor.sendFromReader();
					}
					messageProcessor.send();
				} finally {
					IOUtils.closeQuietly(bufferedReader);
				}
			} catch (IOException ioException) {
				if (helper.getClient().getDebug()) {
					ioException.printStackTrace(helper.getClient().getErr());
				}
				throw new CliClient.ClientException("Error reading " + fileMessage + "\n" +
					helper.getClient().exceptionMessage(ioException));
			}
			if (doTail && !file.exists()) {
				helper.getClient().getOut().println("Processing ended. File is no longer available: " +
					file.getAbsolutePath());
			}
		}

		return messageProcessor.getNumberSent() + " messages sent to '" + channelName + "'.";
	}

	/**
	 * Returns the platform file key, or null if the attributes cannot be read. The tail loop
	 * compares successive keys with Objects.equals to see whether the file was replaced.
	 */
	protected static Object getFileKey(Helper helper, Path pathToFile)
	{
		Object key = null;
		try {
			BasicFileAttributes basicFileAttributes = Files.readAttributes(pathToFile, BasicFileAttributes.class);
			key = basicFileAttributes.fileKey();
		} catch (IOException ioException) {
			if (helper.getClient().getDebug()) {
				ioException.printStackTrace();
			}
		}
		return key;
	}

	/**
	 * Returns null if the temp file could not be created, and a possibly incomplete file if
	 * writing failed. Once created, the file is marked for deletion when the JVM exits.
	 */
	public static File generateTempFile(String text) throws CliClient.ClientException
	{
		File tempFile = null;
		try {
			tempFile = File.createTempFile(GENERATED_FILE_NAME_PREFIX, ".txt");
			tempFile.deleteOnExit();
			FileUtilities.writeToFile(text, tempFile, "", false);
		} catch (IOException ioe) {
			// errors are ignored, the file created so far is returned
		}
		return tempFile;
	}

	public static String getMessageExcerpt(String message)
	{
		final int maxExcerpt = 75;
		// The excerpt stops at the first newline if it falls within the first 75 characters,
		// otherwise at 75 or the end of the message. For example, "Build done\nDetails" gives "Build done ...". A newline at
		// index 0 also falls back to 75.
		int index = message.indexOf('\n');
		// The " ..." suffix is added even when the whole message fits, so "ok" gives "ok ...".
		if (index <= 0 || index >= maxExcerpt) {
			index = Math.min(maxExcerpt, message.length());
		}
		return message.substring(0, index) + " ...";
	}
}
