/*
 * Carries out channel operations through the client's shared request helper: create, show, rename
 * or set purpose and topic, archive, unarchive, delete, list, read history, and run command lines
 * once for each listed channel. Name or id arguments are resolved by getChannelInternal, which
 * tries an id lookup and otherwise scans the paged channel list for an exact match. Requests are
 * made by putting post data or query parameters on the helper and then calling makeRequest.
 * createChannel, getChannel and the per-channel runner put the channel name and id into the
 * client's replace map, where later findReplace calls read them. With doContinue, several
 * conflicts end as notices marked " Ignore." instead of exceptions.
 */
package com.galdalin.slack.cli.helpers;

import com.galdalin.slack.cli.SlackClient;
import com.galdalin.slack.cli.objects.RemoteChannel;
import com.galdalin.slack.cli.objects.RemoteMessage;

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
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.common.cli.objects.TrackingCounts;

public class ChannelHelper extends Helper
{
	/**
	 * Trimmed channel names are cut to this many characters.
	 */
	protected static final int CHANNEL_NAME_LIMIT = 21;

	public ChannelHelper(SlackClient client)
	{
		super(client);
	}

	public String createChannel(String name, String purpose, String topic, RemoteChannel.ACCESS access, boolean doContinue)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		// With auto-correct on, getTrimmedName normalizes the name. If that changed the name and
		// no purpose was given, the original text becomes the purpose. Example: "Release Notes
		// 2.0!" becomes "release-notes-20", with purpose "Release Notes 2.0!".
		if (client.doAutoCorrect()) {
			String originalName = name;
			name = getTrimmedName(name);

			if (purpose == null) {
				if (!name.equals(originalName)) {
					purpose = originalName;
				}
			}
		}

		JSONObject postData = new JSONObject();
		postData.put("name", name);
		// Public is the default; the flag is sent only for private access.
		if (access == RemoteChannel.ACCESS.PRIVATE) {
			postData.put("is_private", true);
		}

		DefaultRequestHelper requestHelper = client.getRequestHelper();
		String message;
		try {
			requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
			requestHelper.setPostData(postData);
			requestHelper.makeRequest(RemoteChannel.getRequest("create"));

			JSONObject channelJson = JsonUtils.getJson(requestHelper.getResponseJson(), "channel");
			RemoteChannel channel = new RemoteChannel(channelJson);

			// make the new channel information available
			client.getReplaceMap().put("channelId", channel.getId());
			client.getReplaceMap().put("channel", channel.getName());

			// Purpose and topic need the new channel's id, so they are set only after creation
			// succeeds. Blank values are skipped, and the results are printed only in verbose
			// mode.
			if (StringUtils.isNotBlank(purpose)) {
				String purposeMessage = setPurpose(channel, purpose);
				if (client.getVerbose()) {
					client.getOut().println(purposeMessage);
				}
			}

			if (StringUtils.isNotBlank(topic)) {
				String topicMessage = setTopic(channel, topic);
				if (client.getVerbose()) {
					client.getOut().println(topicMessage);
				}
			}

			message = "Channel " + CliUtils.quoteString(channel.getName()) + " created with id " +
				channel.getId() + ". Access is " + channel.getAccess() + ".";
		} catch (CliClient.RemoteRestException restException) {
			// With doContinue, a name_taken error becomes a notice that uses the possibly trimmed
			// name, and purpose and topic are then not applied. Any other failure is rethrown.
			if (doContinue && restException.getMessage().contains("name_taken")) {
				message = "Channel " + CliUtils.quoteString(name) + " already exists. Ignore.";
			} else {
				throw restException;
			}
		}
		return message;
	}

	protected static String getTrimmedName(String name)
	{
		// lowercase, whitespace to hyphens, punctuation removed, length limited
		name = name.toLowerCase().replaceAll("\\s+", "-");
		name = StringUtils.replaceChars(name, "!\"#$%&'()*+,./:;<=>?@[\\]^`{|}~", null);

		// Truncation comes after the deletions, so a long name keeps its first 21 remaining
		// characters. Hyphens and underscores are not in the deleted set and stay.
		if (name.length() > CHANNEL_NAME_LIMIT) {
			name = name.substring(0, CHANNEL_NAME_LIMIT);
		}

		return name;
	}

	public String getChannel(String channelName)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		// Ids are passed through unchanged, and other names are normalized first. The found
		// channel's name and id go into the replace map for later substitution.
		if (client.doAutoCorrect() && !client.isChannelId(channelName)) {
			channelName = getTrimmedName(channelName);
		}
		RemoteChannel remoteChannel = getChannelInternal(channelName, true);
		client.getReplaceMap().put("channelId", remoteChannel.getId());
		client.getReplaceMap().put("channel", remoteChannel.getName());

		String message = "Information for channel " + remoteChannel.getName();

		return client.standardFinishNew(message, remoteChannel.getFormattedOutput(client.getDateFormatHelper()));
	}

	protected RemoteChannel getChannelInternal(String channelName, boolean throwException)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		RemoteChannel remoteChannel = null;
		// An id is tried directly first. If that lookup fails and throwException is true,
		// getChannelById throws before any scan. Otherwise a non-id, or an id the server did not
		// resolve, falls back to listing channels, private and archived ones included, and takes
		// the first whose name or id equals the text exactly. The match is exact because the
		// pattern is literal and matches() needs the whole string.
		if (client.isChannelId(channelName)) {
			remoteChannel = getChannelById(channelName, throwException);
		}

		if (remoteChannel == null) {
			// if not immediately found then scan channels
			if (client.doAutoCorrect()) {
				channelName = getTrimmedName(channelName);
			}
			List<RemoteChannel> channelList = getChannelList(1, Pattern.compile(channelName,
				Pattern.LITERAL), true, true);
			// When nothing matches and throwException is false, null is returned, so callers must
			// check for it.
			if (channelList.isEmpty()) {
				if (throwException) {
					CliClient.ClientException helperException = new CliClient.ClientException(getChannelNotFoundMessage(channelName));
					throw helperException;
				}
			} else {
				remoteChannel = channelList.get(0);
			}
		}

		return remoteChannel;
	}

	protected String getChannelNotFoundMessage(String channel)
	{
		return "Channel " + CliUtils.quoteString(channel) + " not found.";
	}

	protected RemoteChannel getChannelById(String channel, boolean throwException)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		RemoteChannel remoteChannel = null;

		// When throwException is false, only RemoteRestException is swallowed, giving null; a
		// ClientException still propagates.
		try {
			DefaultRequestHelper requestHelper = client.getRequestHelper();
			requestHelper.makeRequest(RemoteChannel.getRequest("info?channel=" + channel));
			remoteChannel = new RemoteChannel(JsonUtils.getJson(requestHelper.getResponseJson(), "channel"));
		} catch (CliClient.RemoteRestException helperException) {
			if (throwException) {
				throw helperException;
			}
		}

		return remoteChannel;
	}

	public String updateChannel(String channel, String name, String purpose, String topic)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		RemoteChannel remoteChannel = getChannelInternal(channel, true);
		// A null argument leaves that property untouched, while an empty name is rejected.
		// Renaming runs first and updates the local object, so the purpose and topic messages
		// already show the new name.
		if (name != null) {
			if (name.equals("")) {
				throw new CliClient.ClientException("Channel name cannot be blank.");
			}
			client.getOut().println(renameChannel(remoteChannel, name));
		}
		if (purpose != null) {
			client.getOut().println(setPurpose(remoteChannel, purpose));
		}
		if (topic != null) {
			client.getOut().println(setTopic(remoteChannel, topic));
		}

		return "Channel " + remoteChannel.getMessageSegment() + " updated.";
	}

	protected String renameChannel(RemoteChannel remoteChannel, String name)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		JSONObject postData = new JSONObject();
		postData.put("channel", remoteChannel.getId());
		postData.put("name", name);
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
		requestHelper.setPostData(postData);
		requestHelper.makeRequest(RemoteChannel.getRequest("rename"));
		// Keeps the local object in step with the server after a successful rename.
		remoteChannel.setName(name);
		return "Channel renamed to " + remoteChannel.getMessageSegment() + ".";
	}

	protected String setPurpose(RemoteChannel remoteChannel, String purpose)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		JSONObject postData = new JSONObject();
		postData.put("channel", remoteChannel.getId());
		postData.put("purpose", purpose);
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
		requestHelper.setPostData(postData);
		requestHelper.makeRequest(RemoteChannel.getRequest("setPurpose"));
		return "Channel " + remoteChannel.getMessageSegment() + " updated with purpose " +
			CliUtils.quoteString(purpose) + ".";
	}

	protected String setTopic(RemoteChannel remoteChannel, String topic)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		JSONObject postData = new JSONObject();
		postData.put("channel", remoteChannel.getId());
		postData.put("topic", topic);
		DefaultRequestHelper requestHelper = client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
		requestHelper.setPostData(postData);
		requestHelper.makeRequest(RemoteChannel.getRequest("setTopic"));
		return "Channel " + remoteChannel.getMessageSegment() + " updated with topic " +
			CliUtils.quoteString(topic) + ".";
	}

	public String archiveChannel(String channel, boolean doContinue)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		String message = "";
		RemoteChannel remoteChannel = getChannelInternal(channel, true);
		// Here the lookup always throws for an unknown channel. An already archived channel is an
		// error unless doContinue is set; in that case the message is returned with " Ignore."
		// appended.
		if (remoteChannel.isArchived()) {
			message = "Channel " + remoteChannel.getMessageSegment() + " is already archived.";
			if (!doContinue) {
				throw new CliClient.ClientException(message);
			}
			message += " Ignore.";
		} else {
			JSONObject postData = new JSONObject();
			postData.put("channel", remoteChannel.getId());
			DefaultRequestHelper requestHelper = client.getRequestHelper();
			requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
			requestHelper.setPostData(postData);
			requestHelper.makeRequest(RemoteChannel.getRequest("archive"));
			message = "Channel " + remoteChannel.getMessageSegment() + " archived.";
		}

		return message;
	}

	public String unarchiveChannel(String channel, boolean doContinue)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		String message = "";
		// With doContinue, the lookup returns null instead of throwing. A missing channel and a
		// channel that is not archived then both end as notices rather than errors.
		RemoteChannel remoteChannel = getChannelInternal(channel, !doContinue);
		if (remoteChannel == null) {
			message = getChannelNotFoundMessage(channel) + " Ignore.";
		} else if (!remoteChannel.isArchived()) {
			message = "Channel " + remoteChannel.getName() + " is not archived.";
			if (!doContinue) {
				throw new CliClient.ClientException(message);
			}
			message += " Ignore.";
		} else {
			JSONObject postData = new JSONObject();
			postData.put("channel", remoteChannel.getId());
			DefaultRequestHelper requestHelper = client.getRequestHelper();
			requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
			requestHelper.setPostData(postData);
			requestHelper.makeRequest(remoteChannel.getRequestWithId("unarchive"));
			message = "Channel " + remoteChannel.getMessageSegment() + " unarchived.";
		}

		return message;
	}

	public String deleteChannel(String channel, boolean doContinue)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		String message = "";
		// Without doContinue, a missing channel throws in the lookup; with it, the not-found
		// notice is returned. The request carries the id in the query string and sets no post
		// data.
		RemoteChannel remoteChannel = getChannelInternal(channel, !doContinue);
		if (remoteChannel != null) {
			DefaultRequestHelper requestHelper = client.getRequestHelper();
			requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
			requestHelper.makeRequest(RemoteChannel.getRequest("delete?channel=" + remoteChannel.getId()));
			message = "Channel " + remoteChannel.getMessageSegment() + " deleted.";
		} else {
			if (doContinue) {
				message = getChannelNotFoundMessage(channel) + " Ignore.";
			}
		}

		return message;
	}

	public String getChannelList(int limit, Pattern matches)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		int outputFormat = client.getInteger("outputFormat");
		List<RemoteChannel> channelList = getChannelList(limit, matches,
			client.getJsapResult().userSpecified("includePrivate"),
			client.getJsapResult().userSpecified("includeArchived"));

		StringBuilder channelListBuilder = new StringBuilder();
		// The header row is skipped when output is appended to an existing file, so the file keeps
		// a single header.
		if (!client.isExistingFileWithAppend()) {
			RemoteChannel.appendCsvHeader(channelListBuilder, outputFormat);
			channelListBuilder.append('\n');
		}

		for (RemoteChannel channel : channelList) {
			channel.appendCsv(channelListBuilder, outputFormat, client.getDateFormatHelper());
			channelListBuilder.append('\n');
		}

		String message = channelList.size() + " channels in list";

		// Passes on whether any rows were produced.
		return client.standardFinishNew(message, channelList.size() > 0, channelListBuilder);
	}

	protected List<RemoteChannel> getChannelList(int limit, Pattern matches,
		boolean includePrivate, boolean includeArchived)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		List<RemoteChannel> channelList = new ArrayList<RemoteChannel>();

		// A limit of zero or less returns an empty list without making any request.
		if (limit > 0) {
			final int resultsPerPageLimit = 100;
			String types = "public_channel";
			if (includePrivate) {
				types += ",private_channel";
			}

			Map<String, String> listParameters = new HashMap<String, String>();
			listParameters.put("limit", Integer.toString(resultsPerPageLimit));
			listParameters.put("types", types);
			// The server flag is the inverse of includeArchived.
			listParameters.put("exclude_archived", includeArchived ? "false" : "true");

			DefaultRequestHelper requestHelper = client.getRequestHelper();
			String templateRequest = RemoteChannel.getRequest("list");
			String nextCursor = "";

			// The first request sends an empty cursor. Each response's next_cursor feeds the next
			// request until it is blank or the limit is reached. Example: limit 150 with no
			// pattern takes all 100 channels of page one and stops 50 into page two.
			do {
				listParameters.put("cursor", nextCursor);
				requestHelper.setParameters(listParameters);
				requestHelper.makeRequest(templateRequest);

				List<JSONObject> channels = JsonUtils.getJsonArray(requestHelper.getResponseJson(), "channels");
				for (JSONObject channelJson : channels) {
					RemoteChannel remoteChannel = new RemoteChannel(channelJson);
					// matches() must cover the whole name or id, and a null pattern accepts every
					// channel.
					if (matches == null ||
						matches.matcher(remoteChannel.getName()).matches() ||
						matches.matcher(remoteChannel.getId()).matches()) {
						channelList.add(remoteChannel);
					}

					if (channelList.size() >= limit) {
						break;
					}
				}

				if (channelList.size() >= limit) {
					break;
				}

				nextCursor = JsonUtils.getString(requestHelper.getResponseJson(), "response_metadata", "next_cursor");
			} while (!StringUtils.isBlank(nextCursor));
		}

		// Sorting uses RemoteChannel's natural order and happens after the limit was applied. The
		// limit therefore picks the first matches in server order, not the first in sorted order.
		Collections.sort(channelList);
		return channelList;
	}

	public String runFromChannelList(int limit, Pattern matches)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		TrackingCounts trackingCounts = new TrackingCounts();
		List<String> runFromLineList = client.getRunFromLineList();
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean isShowDo = client.getJsapResult().userSpecified("simulate");
		boolean doContinue = client.getJsapResult().userSpecified("continue");

		List<RemoteChannel> channelList = getChannelList(limit, matches,
			client.getJsapResult().userSpecified("includePrivate"),
			client.getJsapResult().userSpecified("includeArchived"));

		// Failures are checked once per channel. After the first failed line, the remaining lines
		// for the current channel still run, but later channels are skipped unless the continue
		// option was given.
		for (RemoteChannel channel : channelList) {
			if (trackingCounts.noBad() || doContinue) {
				// These are set before the lines run so findReplace can substitute this channel's
				// name and id.
				client.getReplaceMap().put("channel", channel.getName());
				client.getReplaceMap().put("channelId", channel.getId());

				for (String commandText : runFromLineList) {
					// each pass may result in different replacements
					commandText = client.findReplace(commandText);
					if (!client.isActionLine(commandText, quiet)) {
						continue;
					}

					// Substitution runs again after updateLineWithCommon, so text added by that
					// step is replaced too. The simulate option is passed on as isShowDo.
					commandText = client.updateLineWithCommon(commandText);
					if (client.doSingleRunLine(client.findReplace(commandText), quiet, isShowDo)) {
						trackingCounts.addGood();
					} else {
						trackingCounts.addBad();
					}
				}
			}
		}

		return client.getRunActionCompletionMessage(trackingCounts, quiet);
	}

	public String getChannelHistoryList(String channel, int limit, Pattern matches)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		// An unknown channel throws here, before any history request.
		RemoteChannel remoteChannel = getChannelInternal(channel, true);
		int outputFormat = client.getInteger("outputFormat");
		List<RemoteMessage> messageList = getChannelHistoryList(remoteChannel, limit, matches);

		StringBuilder messageListBuilder = new StringBuilder();
		if (!client.isExistingFileWithAppend()) {
			RemoteMessage.appendCsvHeader(messageListBuilder, outputFormat);
			messageListBuilder.append('\n');
		}

		for (RemoteMessage message : messageList) {
			message.appendCsv(messageListBuilder, outputFormat, client.getDateFormatHelper());
			messageListBuilder.append('\n');
		}

		return client.standardFinishNew(messageList.size() + " entries in list",
			messageList.size() > 0, messageListBuilder);
	}

	protected List<RemoteMessage> getChannelHistoryList(RemoteChannel remoteChannel, int limit, Pattern matches)
		throws CliClient.ClientException, CliClient.RemoteRestException
	{
		List<RemoteMessage> messageList = new ArrayList<RemoteMessage>();
		// When the limit option was not given, the passed limit is replaced by 1000 and a note is
		// printed. An explicit limit of zero or less returns no entries and makes no request.
		if (!client.getJsapResult().userSpecified("limit")) {
			final int historyInitialLimit = 1000;
			limit = historyInitialLimit;
			client.getOut().println("History results limited to " + historyInitialLimit + " entries. Use the limit parameter to set a different limit.");
		}

		if (limit > 0) {
			final int resultsPerPageLimit = 100;
			Map<String, String> listParameters = new HashMap<String, String>();
			listParameters.put("limit", Integer.toString(resultsPerPageLimit));

			DefaultRequestHelper requestHelper = client.getRequestHelper();
			// Uses the same cursor paging as the channel list, 100 per page. Messages are kept
			// only on a whole match of their text and stay in server order without sorting.
			String templateRequest = RemoteChannel.getRequest("history?channel=" + remoteChannel.getId());
			String nextCursor = "";

			do {
				listParameters.put("cursor", nextCursor);
				requestHelper.setParameters(listParameters);
				requestHelper.makeRequest(templateRequest);

				List<JSONObject> messages = JsonUtils.getJsonArray(requestHelper.getResponseJson(), "messages");
				for (JSONObject messageJson : messages) {
					RemoteMessage remoteMessage = new RemoteMessage(remoteChannel.getId(), messageJson);

					if (matches == null ||
						matches.matcher(remoteMessage.getMessage()).matches()) {
						messageList.add(remoteMessage);
					}

					if (messageList.size() >= limit) {
						break;
					}
				}

				if (messageList.size() >= limit) {
					break;
				}

				nextCursor = JsonUtils.getString(requestHelper.getResponseJson(), "response_metadata", "next_cursor");
			} while (!StringUtils.isBlank(nextCursor));
		}

		return messageList;
	}
}
