package com.galdalin.slack.cli.helpers;

import com.galdalin.slack.cli.SlackClient;
import com.galdalin.slack.cli.SlackCommon;
import com.galdalin.slack.cli.objects.RemoteChannel;
import com.galdalin.slack.cli.objects.RemoteFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.objects.TrackingCounts;

/**
 * Helper for file upload, lookup, sharing, removal and listing.
 */
public class FileHelper extends Helper {
	public FileHelper(SlackClient cmc) {
		super(cmc);
	}

	/**
	 * Add file using multi-part file upload.
	 * 
	 * @param inFile
	 * @param inChannel
	 * @param inName
	 * @param inTitle
	 * @param mimeType
	 * @return
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String addFile(String inFile, String inChannel, String inName, String inTitle, String mimeType)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String result;

		/*
		 * Fail if the message is too long for simple post.
		 */
		if (inTitle.length() > SlackCommon.MAX_TEXT_SIZE) {
			throw new CliClient.ClientException(SlackCommon.getMessageTooLongError());
		}

		/* Get channel if it exists. */
		RemoteChannel channel = client.getChannelHelper().getChannelInternal(inChannel, false);
		RemoteFile file = addFile(inFile, channel, inName, inTitle, mimeType);
		result = ("Added file " + CliUtils.quoteString(file.getName())
				+ " with title " + CliUtils.quoteString(file.getTitle())
				+ " and id " + file.getId() + ".");

		if (channel != null) {
			result += (" File shared with channel " + channel.getMessageSegment() + ".");
		}

		return result;
	}

	/**
	 * Add file, optionally sharing it with a channel.
	 * 
	 * @param inFile
	 * @param inChannel
	 * @param inName
	 * @param inTitle
	 * @param mimeType
	 * @return
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public RemoteFile addFile(String inFile, RemoteChannel inChannel, String inName, String inTitle, String mimeType)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		/* Load file to send. */
		File file = new File(inFile);

		/* Make request. */
		MultipartRequestHelper rh = client.getMultipartRequestHelper();
		rh.setRequestType(DefaultRequestHelper.RequestType.POST);
		rh.setContentType(DefaultRequestHelper.RequestContentType.MULTIPART_FORM_DATA);
		// The boundary must be set before getFilePostData, because every part delimiter is built
		// from it.
		rh.setBoundaryRandom();
		rh.setPostData(getFilePostData(rh, inChannel, inTitle, file, inName, mimeType));
		// The request body is written in order: the form parts, then the raw file bytes, then the
		// closing delimiter.
		rh.setPostDataFile(file);
		rh.setPostDataLast(rh.getLastData());
		rh.makeRequest("/files.upload");

		/* Get id of new file. */
		JSONObject obj = rh.getResponseJson();
		RemoteFile result = new RemoteFile(JsonUtils.getJson(obj, "file"));

		return result;
	}

	/**
	 * Create the file data. Last part is always file data.
	 * 
	 * @param inRh
	 * @param inChannel
	 * @param inTitle
	 * @param inFile
	 * @param inName
	 * @param mimeType
	 * @return
	 * @throws CliClient.ClientException
	 */
	protected String getFilePostData(MultipartRequestHelper inRh, RemoteChannel inChannel, String inTitle, File inFile,
			String inName, String mimeType)
			throws CliClient.ClientException {
		// A blank name falls back to the file's own name. A blank MIME type falls back to
		// detection, and then to text/plain.
		String fileName = inName;
		String fileMimeType = mimeType;

		if (StringUtils.isBlank(fileName)) {
			fileName = inFile.getName();
		}

		if (StringUtils.isBlank(fileMimeType)) {
			fileMimeType = FileUtilities.getMimeTypeForFile(inFile);
			if (StringUtils.isBlank(fileMimeType)) {
				fileMimeType = "text/plain";
			}
		}

		StringBuilder buffer = new StringBuilder();

		/* Start with the channel, but we may not have one. */
		buffer.append("--").append(inRh.getBoundary());
		if (inChannel != null) {
			inRh.appendFormData(buffer, "channels", inChannel.getId());
		}

		/* Next add comment. */
		inRh.appendFormData(buffer, "initial_comment", inTitle);

		/* Next add in the file info. */
		buffer.append("\n").append("Content-Disposition: ").append("form-data; name=\"file\"; filename=\"")
				.append(fileName).append("\"");
		buffer.append("\n").append("Content-Type: ").append(fileMimeType);

		/* We have to add the end after the file data. */
		buffer.append("\n");
		buffer.append("\n");

		return buffer.toString();
	}

	/**
	 * Get file.
	 * 
	 * @param name
	 * @param isId
	 * @param continueMode
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public RemoteFile getFile(String name, boolean isId, boolean continueMode)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteFile result = null;

		/* Get list of files. We shouldn't have duplicates. */
		List<RemoteFile> list = getFileList((RemoteChannel) null, 2, Pattern.compile(name, Pattern.LITERAL),
				isId);
		String idSegment = (isId ? "or id " : "");

		// More than one match always throws. With no match, continue mode returns null and
		// otherwise throws.
		if (list.size() > 1) {
			throw new CliClient.ClientException("More than one file with name " + idSegment
					+ CliUtils.quoteString(name) + ". Use the file id to uniquely identify the file.");
		} else if (list.size() == 0) {
			String message = ("File not found with name " + idSegment + CliUtils.quoteString(name) + ".");

			if (continueMode) {
				message += " Ignore.";
			} else {
				throw new CliClient.ClientException(message);
			}
		} else {
			result = list.get(0);
		}

		return result;
	}

	/**
	 * Share file in channel. Converts the name/id to a file, then converts the
	 * channel name to a channel, then makes the share call and returns a result
	 * message.
	 * 
	 * @param inFile
	 * @param inChannel
	 * @param inText
	 * @return
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String shareFile(String inFile, String inChannel, String inText)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// This accepts a name or an id. A missing file throws, because continue mode is off here.
		RemoteFile file = getFile(inFile, true, false);
		RemoteChannel channel = client.getChannelHelper().getChannelInternal(inChannel, true);
		shareFile(file, channel, inText);
		String result = "File " + CliUtils.quoteString(file.getName())
				+ " with title " + CliUtils.quoteString(file.getTitle())
				+ " and id " + file.getId() + " shared with channel " + channel.getMessageSegment()
				+ ".";

		return result;
	}

	/**
	 * Share file in channel.
	 * 
	 * @param inFile
	 * @param inChannel
	 * @param inText
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public void shareFile(RemoteFile inFile, RemoteChannel inChannel, String inText)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		/* Setup for request. */
		Map<String, String> params = new HashMap<String, String>();
		params.put("file", inFile.getId());
		params.put("channel", inChannel.getId());
		params.put("comment", inText);
		params.put("resharing_aware", "true");

		/* Make request. */
		DefaultRequestHelper rh = client.getRequestHelper();
		rh.setRequestType(DefaultRequestHelper.RequestType.POST);
		rh.setParameters(params);
		rh.makeRequest("/files.share");
	}

	/**
	 * Remove file by name or id. If the name is not a file id, try to resolve the
	 * file name. It's also possible that the file may actually have been deleted,
	 * so deal with that reasonably.
	 * 
	 * @param name
	 * @param continueMode
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String removeFile(String name, boolean continueMode) throws CliClient.ClientException, CliClient.RemoteRestException {
		String id = null;
		String result;

		/* See if it's an id. */
		if (client.isFileId(name)) {
			id = name;
			/*
			 * This message isn't correct if the file doesn't exist.
			 */
			result = "File with id " + id + " removed.";
		} else {
			/* Get file by name. */
			RemoteFile file = getFile(name, false, continueMode);
			if (file != null) {
				id = file.getId();
			}
			result = "File with name " + CliUtils.quoteString(name)
					+ " and id " + id + " removed.";
		}

		/* Remove file if we have id. */
		if (id != null) {
			try {
				removeFileById(id);
			} catch (CliClient.RemoteRestException e) {
				// An already-deleted file is recognised only by "file_deleted" in the error text.
				// Any other remote error is rethrown unchanged.
				if (e.getMessage().contains("file_deleted")) {
					result = "File already deleted.";
					if (!continueMode) {
						throw new CliClient.ClientException(result);
					} else {
						result += " Ignore.";
					}
				} else {
					throw e;
				}
			}
		} else {
			/*
			 * The only reason there is no file id is if we didn't find the file and we are
			 * continuing on.
			 */
			result = "File not found with name " + CliUtils.quoteString(name) + ".";
		}

		return result;
	}

	/**
	 * Remove file by id.
	 * 
	 * @param id
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String removeFileById(String id) throws CliClient.ClientException, CliClient.RemoteRestException {
		/* Request removal by id. */
		DefaultRequestHelper rh = client.getRequestHelper();
		rh.setRequestType(DefaultRequestHelper.RequestType.POST);
		// The body is a JSON object with the single key "file".
		rh.setPostData(JsonUtils.getElementJson("file", id));
		rh.makeRequest("/files.delete");
		String result = "File with id " + id + " removed.";
		return result;
	}

	/**
	 * Get list of files from the system matching the given pattern.
	 * 
	 * @param inChannel
	 * @param inMaxResults
	 * @param pattern
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String getFileList(String inChannel, int inMaxResults, Pattern pattern)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteChannel channel = client.getChannelHelper().getChannelInternal(inChannel, false);
		// The same format is passed to the header and to each row so the columns line up.
		int format = client.getInteger("outputFormat");
		List<RemoteFile> lst = getFileList(channel, inMaxResults, pattern, false);
		StringBuilder buffer = new StringBuilder();

		/* Append header if requested. */
		if (!client.isExistingFileWithAppend()) {
			RemoteFile.appendCsvHeader(buffer, format);
			buffer.append('\n');
		}

		/* Build up buffer. */
		for (RemoteFile f : lst) {
			f.appendCsv(buffer, format, client.getDateFormatHelper());
			buffer.append('\n');
		}

		String result = (lst.size() + " files in list");
		result = client.standardFinishNew(result, (lst.size() > 0), buffer);

		return result;
	}

	/**
	 * Internal call to get a list of files from the system.
	 * 
	 * @param channel (optional)
	 * @param maxResults
	 * @param pattern
	 * @param isId
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	protected List<RemoteFile> getFileList(RemoteChannel channel, int maxResults, Pattern pattern, boolean isId)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteFile> lst = new ArrayList<RemoteFile>();

		/* Setup for request. */
		if (maxResults > 0) {
			final int batchSize = 100;
			final String types = "all";
			Map<String, String> params = new HashMap<String, String>();
			params.put("count", Integer.toString(batchSize));
			params.put("types", types);
			if (channel != null) {
				params.put("channel", channel.getId());
			}

			/* Make request and get results. */
			DefaultRequestHelper rh = client.getRequestHelper();
			String requestMessage = "/files.list";
			// The loop starts with one page, then uses paging.pages from the first response. For
			// example, 250 files at 100 per page gives 3 pages.
			int pages = 1;
			for (int page = 1; (page <= pages); ++page) {
				// The same map is reused, so only the page value changes between requests.
				params.put("page", Integer.toString(page));
				rh.setParameters(params);
				rh.makeRequest(requestMessage);
				JSONObject obj = rh.getResponseJson();
				List<JSONObject> list = JsonUtils.getJsonArray(obj, "files");

				if (page == 1) {
					/* Find out how many pages. */
					JSONObject paging = JsonUtils.getJson(obj, "paging");
					pages = JsonUtils.getInteger(paging, "pages");
										
					if (client.getVerbose()) {
						client.getOut().println("Paging information: " + paging);
					}
				}

				/*
				 * Now match on name if we have a pattern to use. We stop when we reach
				 * maxResult number.
				 */
				for (JSONObject jsonRes : list) {
					RemoteFile file = new RemoteFile(jsonRes);

					/* Apply name matcher. */
					if (pattern == null
							|| pattern.matcher(file.getName()).matches()
							|| (isId && pattern.matcher(file.getId()).matches())) {
						lst.add(file);
					}

					/* Break out if we reach the limit. */
					if (lst.size() >= maxResults) {
						break;
					}
				}

				/* Break out if we reach the limit. */
				if (lst.size() >= maxResults) {
					break;
				}
			}
		}

		/* Sort for now. Later may want to add option to sort. */
		Collections.sort(lst);

		return lst;
	}

	/**
	 * Run from file list.
	 * 
	 * @param channel
	 * @param maxResults
	 * @param pattern
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String runFromFileList(String channel, int maxResults, Pattern pattern)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		TrackingCounts tracking = new TrackingCounts();
		List<String> cmdList = client.getRunFromLineList();

		/* Get run options. */
		boolean quietMode = client.getJsapResult().userSpecified("quiet");
		boolean simulateMode = client.getJsapResult().userSpecified("simulate");
		boolean continueMode = client.getJsapResult().userSpecified("continue");

		/* Get channel if it exists. */
		RemoteChannel channelObj = client.getChannelHelper().getChannelInternal(channel, false);

		/* Build up the list. */
		List<RemoteFile> lst = getFileList(channelObj, maxResults, pattern, false);

		/* Run commands. */
		for (RemoteFile file : lst) {
			/* Skip remaining files on bad condition. */
			if (!tracking.noBad() && (!continueMode)) {
				continue;
			}

			/* Add file to replace/find map. */
			client.getReplaceMap().put("file", file.getName());
			client.getReplaceMap().put("fileId", file.getId());

			/* Process all command actions. */
			for (String line : cmdList) {
				/* Handle custom replace and get keywords. */
				line = client.findReplace(line);

				/* Process line if it's an action. */
				if (client.isActionLine(line, quietMode)) {
					/* Handle action line. */
					line = client.updateLineWithCommon(line);
					// Replacement runs again so keywords present after updateLineWithCommon are
					// also resolved.
					line = client.findReplace(line);

					/* Run the line. */
					if (client.doSingleRunLine(line, quietMode, simulateMode)) {
						tracking.addGood();
					} else {
						tracking.addBad();
					}
				}
			}
		}

		/* Finish processing. */
		String msg = client.getRunActionCompletionMessage(tracking, quietMode);
		return msg;
	}
}
