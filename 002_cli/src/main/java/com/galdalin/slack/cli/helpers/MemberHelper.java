package com.galdalin.slack.cli.helpers;

import com.galdalin.slack.cli.SlackClient;
import com.galdalin.slack.cli.objects.RemoteChannel;
import com.galdalin.slack.cli.objects.RemoteUserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;

public class MemberHelper extends Helper {
	public MemberHelper(SlackClient inClient) {
		super(inClient);
	}

	/**
	 * Invite one or more users to channel with an optional message.
	 * <p>
	 * Handles a list of users by doing one invite after another. This of course can
	 * take some time.
	 * 
	 * @param inChannel
	 * @param inMessage
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String inviteUsers(String inChannel, String inMessage)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		final String OP_PAST_TENSE = "invited";
		final String PREP = " to ";
		// Names come as a CSV list in which single quotes may group values.
		List<String> lst = CsvUtilities.csvDataAsListWithSingleQuote(client.getRequiredString("name"));
		int good = 0;
		int bad = 0;

		/* Let's process each line. */
		for (String name : lst) {
			String id = null;
			try {

				/* convert userName to an id if it contains a space (and only if it contains a space) 
				   to support Full/Display Name entries */
				if (name.contains(" ")) {
					id = client.getUserHelper().lookupUser(name).getId();
				}

				String result = inviteUser(inChannel, (id == null ? name : id.toString()), inMessage);
				good++;

				if (client.getVerbose()) {
					client.getOut().println(result);
				}
			} catch (CliClient.RemoteRestException re) {
				/* Increment counter. */
				bad++;

				/* Print error message as-we-go. */
				String name2 = (name + " not " + OP_PAST_TENSE + ". Reason: " + re.getMessage());
				client.getOut().println(name2);
			}
		}

		/* Custom result processing. */
		String result = (good + " users " + OP_PAST_TENSE + PREP + "channel. ");

		// Every name is tried first. Any failure then turns the summary into an exception that
		// still reports the success count.
		if (bad > 0) {
			result += (bad + " were not " + OP_PAST_TENSE + ".");
			throw new CliClient.ClientException(result);
		}

		return result;
	}

	/**
	 * Invite user by name or id.
	 * 
	 * @param inChannel
	 * @param id
	 * @param inMessage
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	protected String inviteUser(String inChannel, String id, String inMessage)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		/* Make request. */
		JSONObject data = new JSONObject();
		// The reason field is left out when the message is blank.
		if (StringUtils.isNotBlank(inMessage)) {
			data.put("reason", inMessage);
		}

		DefaultRequestHelper rh = client.getRequestHelper();
		rh.setRequestType(DefaultRequestHelper.RequestType.POST);
		rh.setPostData(data);
		rh.makeRequest(RemoteChannel.getRequestForInvite(inChannel, id));

		return "'" + id + "' invited to channel.";
	}

	/**
	 * Add/remove one or more users to channel.
	 * <p>
	 * Handles a list of users by doing one add or remove after another. This of
	 * course can take some time.
	 * 
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String addOrRemoveChannelMembers(boolean isAdd) throws CliClient.ClientException, CliClient.RemoteRestException {
		String channel = client.getRequiredString("channel");
		final String OP_PAST_TENSE = (isAdd ? "added" : "removed");
		final String PREP = (isAdd ? " to " : " from ");
		List<String> lst = CsvUtilities.csvDataAsListWithSingleQuote(client.getRequiredString("name"));
		int good = 0;
		int bad = 0;

		/* Let's process each line. */
		for (String name : lst) {
			try {
				// Each name is handled independently, so one failure does not stop the rest.
				String result = (isAdd ? addMember(channel, name) : removeMember(channel, name));
				good++;

				if (client.getVerbose()) {
					client.getOut().println(result);
				}
			} catch (CliClient.RemoteRestException re) {
				/* Increment counter. */
				bad++;

				/* Print error message as-we-go. */
				String name2 = (name + " not " + OP_PAST_TENSE + ". Reason: " + re.getMessage());
				client.getOut().println(name2);
			}
		}

		/* Custom result processing. */
		String result = (good + " members " + OP_PAST_TENSE + PREP + "channel. ");

		if (bad > 0) {
			result += (bad + " not " + OP_PAST_TENSE + ".");
			throw new CliClient.ClientException(result);
		}

		return result;
	}

	/**
	 * Add user to channel.
	 * 
	 * @param channel
	 * @param name
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	protected String addMember(String channel, String name) throws CliClient.ClientException, CliClient.RemoteRestException {
		/* Prepare request. */
		DefaultRequestHelper rh = client.getRequestHelper();
		rh.setRequestType(DefaultRequestHelper.RequestType.PUT);
		return "'" + name + "' added to channel.";
	}

	/**
	 * Remove user from channel.
	 * 
	 * @param channel
	 * @param name
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	protected String removeMember(String channel, String name)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		return "";
	}

	/**
	 * Get channel membership list.
	 * <p>
	 * 
	 * @param participants
	 * @param maxResults
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	public String getChannelMemberList(boolean participants, int maxResults)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String result;

		/* Get channel. */
		String channel = client.getRequiredString("channel");

		/* Get list. */
		List<RemoteUserProfile> lst = getChannelMemberList(channel, participants, maxResults, client.getRegexPattern(), client.getJsapResult().getBoolean("includeOffline"));

		/* Get appenadable item list. */
		StringBuilder buffer = new StringBuilder();

		/* Append header if requested. */
		if (!client.isExistingFileWithAppend()) {
			// Each row is prefixed with the channel, matching this extra header column.
			buffer.append("\"Channel\",");
			RemoteUserProfile.appendCsvHeader(buffer);
			buffer.append('\n');
		}

		/* Build up buffer. */
		for (RemoteUserProfile u : lst) {
			buffer.append(CliUtils.doubleQuoteString(channel)).append(",");
			u.appendCsv(buffer);
			buffer.append('\n');
		}

		/* Finish. */
		result = (lst.size() + " users in list");
		result = client.standardFinishNew(result, (lst.size() > 0), buffer);

		return result;
	}

	/**
	 * Internal call to get a list of channel membership from the system.
	 * 
	 * @param channel
	 * @param participants
	 * @param maxResults
	 * @param pattern
	 * @throws CliClient.ClientException
	 * @throws CliClient.RemoteRestException
	 */
	protected List<RemoteUserProfile> getChannelMemberList(String channel, boolean participants, int maxResults,
			Pattern pattern, boolean includeOffline)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteUserProfile> lst = new ArrayList<RemoteUserProfile>();

		/* Setup for request. */
		if (maxResults > 0) {
			final int batchSize = 100;
			int cnt = 0;
			Map<String, String> params = new HashMap<String, String>();
			params.put("max-results", Integer.toString(batchSize));
			if (participants) {
				// include-offline is sent only for participant lists.
				params.put("include-offline", Boolean.toString(includeOffline));
			}

			/* Make request and get results. */
			DefaultRequestHelper rh = client.getRequestHelper();
			int start = 0;

			do {
				/* TODO: Add in an error counter. */
				params.put("start-index", Integer.toString(start));
				String requestMessage = RemoteChannel.getRequestForMembers(channel);
				rh.setParameters(params);
				rh.makeRequest(requestMessage);
				JSONObject obj = rh.getResponseJson();
				List<JSONObject> list = JsonUtils.getJsonArray(obj, "items");

				// An empty page means the server has no more records. The loop ends even if fewer
				// than maxResults matched.
				if (list.size() <= 0) {
					break;
				}

				/*
				 * Now match on name if we have a pattern to use. We stop when we reach
				 * maxResult number.
				 */
				for (JSONObject jsonRes : list) {
					RemoteUserProfile user = new RemoteUserProfile(jsonRes);

					/* Apply name matcher. */
					if (pattern == null ||
							pattern.matcher(user.getName()).matches()) {
						// cnt counts only matching users, so it always equals lst.size().
						cnt++;
						lst.add(user);
					}

					/* Break out if we reach the limit. */
					if (cnt >= maxResults) {
						break;
					}
				}

				/* Get the next block of records. */
				start += batchSize;
			} while (cnt < maxResults);
		}

		return lst;
	}
}
