/*
 * Wraps REST endpoints under /rest/api for users, projects, components, versions, issue links,
 * votes and watchers. Credentials are sent as request parameters built once in the constructor.
 * Each method builds a path with getStandardRequest and sends it through the inherited
 * restRequest. Methods that return data then read getResponseData, so parsing must follow its own
 * request within the same call. Read methods return parsed JSON, a flat map or a list of names.
 * Void methods send a JSON body or query parameters and ignore the reply.
 */
package org.ellaria.jira.cli;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class JiraRealRestClient extends AbstractRestClient {
	public JiraRealRestClient(JSAP jsap, JSAPResult jsapResult) {
		this.jsap = jsap;
		this.jsapResult = jsapResult;
		setVerbose(jsapResult.getBoolean("verbose"));
		setDebug(jsapResult.getBoolean("debug"));
		// Credentials travel as os_username and os_password request parameters. Both go through
		// CliUtils.encode.
		token = "os_username=" + CliUtils.encode(getString("user")) + "&os_password=" +
			CliUtils.encode(getString("password"));
	}

	@Override
	protected String getDefaultServiceExtension() {
		return "";
	}

	@Override
	protected String getLoginTokenKey() {
		return null;
	}

	@Override
	protected String getErrorKey() {
		return "errMsg";
	}

	@Override
	protected String getService() {
		return "/rest/api";
	}

	@Override
	protected String getActionQualifier() {
		return "";
	}

	/**
	 * Asks for expand=groups so the group names arrive in the same response as the profile. The
	 * returned map always holds userId, displayName, emailAddress, timeZone, avatarUrl, active and
	 * groups.
	 */
	public Map<String,Object> getUserInfo(final String userId)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		Map<String,Object> info = new HashMap<String,Object>();
		String request = getStandardRequest("user");
		Map<String,String> parameters = new HashMap<String,String>();
		parameters.put("username",userId);
		parameters.put("expand","groups");

		restRequest(RequestType.GET,RequestContentType.JSON,
			request,parameters,"");
		JSONObject json = getJson(getResponseData());

		if (verbose) out.println("json: " + json.toString());

		info.put("userId",userId);
		info.put("displayName",CliUtils.getString(json,"displayName"));
		info.put("emailAddress",CliUtils.getString(json,"emailAddress"));
		info.put("timeZone",CliUtils.getString(json,"timeZone"));
		// An empty avatarUrl falls back to the 48x48 entry of the avatarUrls object, which is read
		// as a string and parsed again with getJson.
		String avatarUrl = CliUtils.getString(json,"avatarUrl");
		if ("".equals(avatarUrl)) {
			avatarUrl = CliUtils.getString(getJson(
				CliUtils.getString(json,"avatarUrls")),"48x48");
		}

		info.put("avatarUrl",avatarUrl);
		// The raw JSON value is stored rather than a string, so callers get whatever type the
		// parser produced, or null if the field is absent.
		info.put("active",json.get("active"));
		List<String> groups = new ArrayList<String>();
		// The list is placed in the map before it is filled; the map holds the same list object,
		// so the names added below appear in the result. If there is no items array the list stays
		// empty.
		info.put("groups",groups);
		List<JSONObject> groupList = (JSONArray)
			getJson(CliUtils.getString(json,"groups")).get("items");
		if (groupList != null) {
			for (final JSONObject group : groupList) {
				groups.add(CliUtils.getString(group,"name"));
			}
		}

		return info;
	}

	public JSONObject getProject(final String project) throws
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		// Project keys are upper-cased before going into the path, so "abc" requests project/ABC.
		// Component, version and issue ids are passed unchanged.
		String request = getStandardRequest("project/" + project.toUpperCase());

		restRequest(RequestType.GET,RequestContentType.JSON,
			request,"",null);

		return getJson(getResponseData());
	}

	public JSONObject getComponent(final String componentId) throws
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("component/" + componentId);

		restRequest(RequestType.GET,RequestContentType.JSON,
			request,"",null);

		return getJson(getResponseData());
	}

	/**
	 * Creates a component from the given JSON with a POST and returns the JSON the server sends
	 * back.
	 */
	public JSONObject addComponent(final JSONObject componentJson) throws
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("component");

		restRequest(RequestType.POST,RequestContentType.JSON,
			request,"",componentJson.toString());

		return getJson(getResponseData());
	}

	public void updateComponent(final String componentId,
		final JSONObject componentJson) throws CliClient.ClientException,
			AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("component/" + componentId);

		restRequest(RequestType.PUT,RequestContentType.JSON,
			request,"",componentJson.toString());
	}

	public void deleteComponent(final String componentId,
		final String swapComponentId) throws CliClient.ClientException,
			AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("component/" + componentId);

		Map<String,String> parameters = new HashMap<String,String>();
		// With a swap id, moveIssuesTo and component=swap are sent so issues are reassigned before
		// the delete. With null, the DELETE goes out with no query parameters.
		if (swapComponentId != null) {
			parameters.put("moveIssuesTo",swapComponentId);
			parameters.put("component","swap");
		}

		restRequest(RequestType.DELETE,RequestContentType.JSON,
			request,parameters,null);
	}

	public JSONObject getVersion(final String versionId) throws
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("version/" + versionId);

		restRequest(RequestType.GET,RequestContentType.JSON,
			request,"",null);

		return getJson(getResponseData());
	}

	public void deleteVersion(final String versionId,
		final String affectsSwapVersionId,final String fixSwapVersionId) throws
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("version/" + versionId);

		// Affected-version and fix-version swaps are independent. For example, passing both ids
		// sends four parameters, and passing only fixSwapVersionId sends just moveFixIssuesTo and
		// fix=swap.
		Map<String,String> parameters = new HashMap<String,String>();
		if (affectsSwapVersionId != null) {
			parameters.put("moveAffectedIssuesTo",affectsSwapVersionId);
			parameters.put("affects","swap");
		}
		if (fixSwapVersionId != null) {
			parameters.put("moveFixIssuesTo",fixSwapVersionId);
			parameters.put("fix","swap");
		}

		restRequest(RequestType.DELETE,RequestContentType.JSON,
			request,parameters,null);
	}

	public void updateVersion(final String versionId,
		final JSONObject versionJson) throws CliClient.ClientException,
			AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("version/" + versionId);

		restRequest(RequestType.PUT,RequestContentType.JSON,
			request,"",versionJson.toString());
	}

	/**
	 * AFTER is the JSON key used when the version is placed after another version. FIRST is the
	 * sentinel afterId meaning the first position.
	 */
	private static final String AFTER = "after";
	private static final String FIRST = "-1";
	public void moveVersion(final String versionId, final String afterId)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("version/" + versionId + "/move");

		JSONObject json = new JSONObject();
		// "-1" gives position First, an empty string gives position Last, and any other value
		// becomes {"after": afterId}. A null afterId fails both equals checks, so it lands in the
		// last branch and puts a null "after" value.
		if (FIRST.equals(afterId)) {
			json.put("position","First");
		} else if ("".equals(afterId)) {
			json.put("position","Last");
		} else {
			json.put(AFTER,afterId);
		}

		restRequest(RequestType.POST,RequestContentType.JSON,
			request,"",json.toString());
	}

	public JSONObject getIssue(final String issue) throws
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("issue/" + issue);

		restRequest(RequestType.GET,RequestContentType.JSON,request,"",null);

		return getJson(getResponseData());
	}

	public JSONObject linkIssue(final JSONObject issueLinkJson) throws
		CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("issueLink");

		restRequest(RequestType.POST,RequestContentType.JSON,
			request,"",issueLinkJson.toString());

		return getJson(getResponseData());
	}

	/**
	 * add=true sends POST to vote and add=false sends DELETE to remove the vote. Only a not-found
	 * failure is translated; any other exception propagates unchanged.
	 */
	public void handleVote(final String issue, final boolean add)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("issue/" + issue + "/votes");

		try {
			restRequest((add) ? RequestType.POST : RequestType.DELETE,
				RequestContentType.JSON,request,"",null);
		} catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
			// The new exception carries only this message, not the not-found exception it
			// replaces.
			throw new AbstractRemoteClient.RemoteRestException("Voting not allowed. Either user " +
				"does not have permission to vote or voting is disabled in " +
				"the instance.");
		}
	}

	public List<String> getVoterList(final String issue)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("issue/" + issue + "/votes");

		try {
			restRequest(RequestType.GET,RequestContentType.JSON,request,"",null);
		} catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
			throw new AbstractRemoteClient.RemoteRestException("Either user does not have permission " +
				"to get voters or voting is disabled in the instance.");
		}

		JSONObject json = getJson(getResponseData());
		List<String> list = new ArrayList<String>();
		// Voter names are collected in response order, and null entries are skipped. If the voters
		// array is absent the result is an empty list.
		List<JSONObject> voters = (JSONArray)json.get("voters");
		if (voters != null) {
			for (final JSONObject voter : voters) {
				if (voter != null) {
					list.add(CliUtils.getString(voter,"name"));
				}
			}
		}

		return list;
	}

	/**
	 * Follows the same pattern as getVoterList, but reads the watchers array. A not-found reply is
	 * reported as missing permission.
	 */
	public List<String> getWatcherList(final String issue)
		throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

		String request = getStandardRequest("issue/" + issue + "/watchers");
		try {
			restRequest(RequestType.GET,RequestContentType.JSON,
				request,"",null);
		} catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
			throw new AbstractRemoteClient.RemoteRestException("User does not have permission " +
				"to get watchers.");
		}

		JSONObject json = getJson(getResponseData());
		List<String> list = new ArrayList<String>();
		List<JSONObject> watchers = (JSONArray)json.get("watchers");
		if (watchers != null) {
			for (final JSONObject watcher : watchers) {
				if (watcher != null) {
					list.add(CliUtils.getString(watcher,"name"));
				}
			}
		}

		return list;
	}
}
