/*
 * Manages project roles and their actors on a remote Jira server through REST calls made by the
 * client's remote helper, and returns the results as CSV text or status messages. Global roles
 * come from one listing request. A project's roles come back as a map from role name to URL, and
 * loading a role's actors takes one more detail request per role. Add, update and remove methods
 * first resolve a role by name or id, then send POST or DELETE requests. List methods build CSV in
 * a StringBuilder and pass it to the client's standard finish step; successful add and update
 * calls store the role name and id in the client's replace map.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteProjectRole;
import org.ellaria.jira.cli.objects.RemoteProjectRoleActor;
import org.ellaria.jira.cli.objects.RemoteProjectRoleActor.ACTOR_TYPE;
import org.ellaria.jira.cli.objects.RemoteUser;

/**
 * Every operation goes through the inherited client field, and the helper keeps no state of its
 * own between calls.
 */
public class ProjectRoleHelper extends JiraHelper {
	public ProjectRoleHelper(JiraClient client) {
		super(client);
	}

	//
	// Add or update Role
	//
	public String addProjectRole(String role, String description, boolean doContinue, boolean replace)
			throws ClientException, RemoteRestException {
		// Tries a plain add first and handles only a failure whose message contains "already
		// exists". Replace takes precedence over doContinue: replace updates the description in
		// place, passing a null name so the name stays the same; doContinue turns the error into a
		// message; otherwise the error is rethrown.
		RemoteProjectRole addedRole=null;
		String returnValue=null;
		
		try {
			addedRole=addProjectRole(role, description);
			returnValue=CliUtils.quoteString(role) + " added as a project role with id " + addedRole.getId() + ".";
			// Replace map entries are set here and, on the replace path, by the update method; the
			// doContinue path leaves them untouched.
			client.getReplaceMap().put("role", addedRole.getName());
			client.getReplaceMap().put("roleId", addedRole.getIdString());
		} catch (RemoteRestException e) {
			boolean alreadyExists=(e.getMessage().contains("already exists"));

			if (!alreadyExists) {
				throw e; // rethrow
			}

			if (replace) {
				returnValue=updateProjectRole(role, null, description);
			} else if (doContinue) {
				returnValue=e.getMessage() + ". Ignore.";
			} else {
				throw e; // pass it on
			}
		}

		return returnValue;
	}

	protected RemoteProjectRole addProjectRole(String role, String description) throws ClientException, RemoteRestException {
		// Posts the name and description to the global role endpoint, then builds the role from
		// the response body, which is where the new id is read from.
		String request=client.getRemoteHelper().getStandardRequest("/role");
		JSONObject data=new JSONObject();

		data.put("name", role);
		data.put("description", description);

		client.getRemoteHelper().restRequest(RequestType.POST, RequestContentType.JSON,
									   request, "", data.toString());
		RemoteProjectRole addedRole=new RemoteProjectRole(client.getRemoteHelper().getResponseJson());

		return addedRole;
	}

	public String updateProjectRole(String role, String newName, String description)
			throws ClientException, RemoteRestException {
		// Resolution throws ClientException when the role is missing, so no update request is ever
		// sent for an unknown name.
		RemoteProjectRole remoteRole=getProjectRole(role, true);

		updateProjectRole(remoteRole, newName, description);

		// When newName is null, the role's current name is reported, so both the map and the
		// message show the name the role has after the update.
		client.getReplaceMap().put("role", newName != null ? newName : remoteRole.getName());
		client.getReplaceMap().put("roleId", remoteRole.getIdString());

		return CliUtils.quoteString(newName != null ? newName : remoteRole.getName()) + " project role updated."; 
	}
	
	protected void updateProjectRole(RemoteProjectRole remoteRole, String newName, String description)
			throws ClientException, RemoteRestException {
		// The body holds only the non-null arguments; with both null, the POST carries an empty
		// JSON object.
		String request=client.getRemoteHelper().getStandardRequest("/role/" + remoteRole.getId());
		JSONObject data=new JSONObject();

		if (newName != null) {
			data.put("name", newName);
		}

		if (description != null) {
			data.put("description", description);
		}

		client.getRemoteHelper().restRequest(RequestType.POST, RequestContentType.JSON, request, "", data.toString());
	}

	//
	// Remove role
	//
	public String removeProjectRole(String role, boolean doContinue)
			throws ClientException, RemoteRestException {
		// Passing !doContinue makes the lookup throw for a missing role unless the caller asked to
		// continue.
		RemoteProjectRole remoteRole=getProjectRole(role, !doContinue);
		String message=null;

		if (remoteRole == null) { // doContinue must be true
			message="Project role " + CliUtils.quoteString(role) + " not found. Ignore";
		} else {
			removeProjectRole(remoteRole.getId().longValue());
			message="Project role " + CliUtils.quoteString(remoteRole.getName()) + " removed.";
		}
		
		return message;
	}

	protected void removeProjectRole(long id) throws ClientException, RemoteRestException {
		// Deletes by numeric id through the global role endpoint and sends no body.
		String request=client.getRemoteHelper().getStandardRequest("/role/" + id);

		client.getRemoteHelper().restRequest(RequestType.DELETE, RequestContentType.JSON, request, "", null);
	}

	//
	// Methods to get role
	//
	protected RemoteProjectRole getProjectRole(String role, boolean throwException)
			throws ClientException, RemoteRestException {
		// A literal, case-insensitive pattern matched with matches() keeps only roles whose whole
		// name equals the argument ignoring case. For example, "developers" keeps "Developers" but
		// not "Developers Team". Regex characters in the name are taken literally, and find then
		// picks from this short list.
		List<RemoteProjectRole> remoteRoleList=getRemoteProjectRoleList(Pattern.compile(role, Pattern.CASE_INSENSITIVE | Pattern.LITERAL));
		RemoteProjectRole remoteRole=(RemoteProjectRole) RemoteProjectRole.find(role, remoteRoleList);

		// With throwException false, a missing role yields null instead.
		if (throwException && remoteRole == null) {
			throw new ClientException("Project role " + CliUtils.quoteString(role) + " not found.");
		}
		
		return remoteRole;
	}

	//
	// Methods to dump roles in CSV format
	//
	public String getProjectRoleList(Pattern pattern) throws ClientException, RemoteRestException {
		// Rows follow the server's listing order after pattern filtering; a null pattern keeps
		// every role.
		List<RemoteProjectRole> remoteRoleList=getRemoteProjectRoleList(pattern);
		StringBuilder message=new StringBuilder();
		
		// Header
		if (!client.isExistingFileWithAppend()) {
			message.append(RemoteProjectRole.getCsvHeader());
			message.append('\n');
		}

		// List
		for (RemoteProjectRole remoteRole: remoteRoleList) {
			remoteRole.appendCsv(message);
			message.append('\n');
		}
		
		String title=remoteRoleList.size() + " project roles in list";
		
		// The boolean tells the finishing step whether any rows were produced.
		return client.standardFinishNew(title, remoteRoleList.size() > 0, message);
	}

	//
	// Methods to dump whether user has roles in all projects (data to feed a pivot table)
	//
	public String getProjectRoleByUserList(String user, String browse, String category, Pattern pattern)
			throws ClientException, RemoteRestException {
		// The literal "@all", in any case, selects every user; any other value is resolved as a
		// single user.
		boolean singleUser=!user.equalsIgnoreCase("@all");
		List<RemoteUser> remoteUserList=null;

		if (singleUser) {
			remoteUserList=new ArrayList<RemoteUser>();
			remoteUserList.add(client.getUserHelper().getUserInternal(user, false, true));
		} else {
			remoteUserList=client.getUserHelper().getUserListAll(true, Integer.MAX_VALUE, null);
		}

		// Columns come from every globally defined role, so each row has the same width even when
		// a project lacks some roles.
		List<RemoteProjectRole> allRemoteRoleList=getRemoteProjectRoleList(null); // all roles
		List<RemoteProject> remoteProjectList=client.getProjectHelper().getRemoteProjectList(browse, category, Integer.MAX_VALUE, pattern, false);
		Map<String, Boolean> userInGroupMap=new HashMap<String, Boolean>(); // keeps track of computed results
		StringBuilder message=new StringBuilder();
		int returnCount=0;
		
		// Generate header
		if (!client.isExistingFileWithAppend()) {
			message.append("\"User\",\"Project\"");

			for (RemoteProjectRole role: allRemoteRoleList) {
				message.append(",");
				CliUtils.appendDoubleQuoteString(message, role.getName());
			}
			
			message.append("\n");
		}
		
		// Generate results
		for (RemoteProject remoteProject: remoteProjectList) {
			// Project roles are fetched without actors here, so each entry holds only a name and a
			// detail URL; actors are loaded per role below, only when needed.
			List<RemoteProjectRole> projectRoleList=getRemoteProjectRoleList(remoteProject.getKey(), false, null);

			if (client.getDebug()) {
				for (RemoteProjectRole role: projectRoleList) {
					client.getOut().println("Project: " + remoteProject.getKey() + ", role name: " + role.getName());
				}
			}

			// Per-project cache of actor lists keyed by role name. A stored null marks a role the
			// project does not have, and containsKey tells that apart from a role not yet looked
			// up, so each role costs at most one detail request per project.
			Map<String, List<RemoteProjectRoleActor>> actorListMap=new HashMap<String, List<RemoteProjectRoleActor>>();

			// Generate one line for each user
			for (RemoteUser remoteUser: remoteUserList) {
				CliUtils.appendDoubleQuoteStringWithComma(message, remoteUser.getUserId());
				CliUtils.appendDoubleQuoteString(message, remoteProject.getKey());

				// One column for each role defined for the Jira installation, actors are looked up in the project's roles
				for (RemoteProjectRole role: allRemoteRoleList) {
					if (!actorListMap.containsKey(role.getName())) {
						// Presence is tested with a case-sensitive name match before loading
						// actors. The actor lookup then resolves the name again and fetches
						// details, because these entries carry a detail URL.
						actorListMap.put(role.getName(), getValidRoleForProject(role, projectRoleList) == null ? null
								: getRemoteProjectRoleActorList(projectRoleList, role.getName()));
					}

					List<RemoteProjectRoleActor> actorList=actorListMap.get(role.getName());
					// A role absent from the project leaves the cell false.
					boolean userInRole=false;

					if (actorList != null) {
						if (client.getVerbose()) {
							client.getOut().println("project: " + remoteProject.getKey() + ", role: " + role.getName() +
													", actorList size: " + actorList.size());
						}

						for (RemoteProjectRoleActor remoteRoleActor: actorList) {
							if (userInRole) { // exit as soon as we know
								break;
							}

							// A user actor matches by exact user id; a group actor triggers a
							// membership lookup.
							userInRole=userInRole || isUserIncludedInRole(remoteUser.getUserId(), remoteRoleActor, userInGroupMap);
						}
					}

					message.append(",");
					CliUtils.appendDoubleQuoteString(message, userInRole);
				}
				
				message.append("\n");
				// There is one row per user per project, so 3 projects and 20 users give a title
				// of 60 entries.
				++returnCount;
			}
		}

		String title=returnCount + " entries in list";
		
		return client.standardFinishNew(title, returnCount > 0, message);
	}

	/**
	 * Returns the first project role whose name equals the given role's name exactly
	 * (case-sensitive), or null if none does.
	 */
	protected RemoteProjectRole getValidRoleForProject(RemoteProjectRole role, List<RemoteProjectRole> projectRoleList) {
		RemoteProjectRole returnValue=null;

		for (RemoteProjectRole r: projectRoleList) {
			if (r.getName().equals(role.getName())) {
				returnValue=r;
				break;
			}
		}

		return returnValue;
	}

	protected boolean isUserIncludedInRole(String userId, RemoteProjectRoleActor actor,
										   Map<String, Boolean> userGroupMap) throws ClientException, RemoteRestException {
		// A user actor counts only when its name equals userId exactly; other actor types fall
		// through to the group check.
		boolean isUserInActor=actor.getType().equals(ACTOR_TYPE.USER) && actor.getName().equals(userId);
		boolean include=isUserInActor;
		
		if (!include && actor.getType().equals(ACTOR_TYPE.GROUP)) {
			String groupName=actor.getName();

			// Group membership is computed once per group and cached
			if (!userGroupMap.containsKey(groupName)) {
				try {
					// Integer.MAX_VALUE asks for the whole member list, with no name filter.
					List<RemoteUser> userList=client.getRemoteHelper().getGroupUserList(groupName, Integer.MAX_VALUE, null);
					boolean userInGroup=(RemoteUser.find(userId, userList) != null);

					userGroupMap.put(groupName, userInGroup);
				} catch (RemoteResourceNotFoundException e) { // group may have been deleted
					if (client.getVerbose()) {
						client.getOut().println("Ignore error: " + e.getMessage());
					}
				}
			}

			// A group that could not be found leaves no map entry, so get returns null and the
			// user counts as not included; the lookup is tried again on the next call for that
			// group.
			include=Boolean.TRUE.equals(userGroupMap.get(groupName));
		}
		
		return include;
	}

	//
	// Retrieve list of roles (getRemoteProjectRoleList)
	//
	protected List<RemoteProjectRole> getRemoteProjectRoleList(Pattern namePattern)
			throws ClientException, RemoteRestException {
		List<RemoteProjectRole> remoteRoleList=new ArrayList<RemoteProjectRole>();

		// One GET lists every role. The optional pattern is applied on the client side with
		// matches(), so it must cover the whole name.
		client.getRemoteHelper().restRequest(RequestType.GET, RequestContentType.JSON,
									   client.getRemoteHelper().getStandardRequest(RemoteProjectRole.getRequestBase()),
									   "", null);

		List<JSONObject> jsonRoleList=JsonUtils.getJsonArray(client.getRemoteHelper().getResponseData());

		for (JSONObject jsonRole: jsonRoleList) {
			RemoteProjectRole remoteBasicRole=new RemoteProjectRole(jsonRole);

			if (namePattern != null && !namePattern.matcher(remoteBasicRole.getName()).matches()) {
				continue; // skip to next remote role
			}

			remoteRoleList.add(remoteBasicRole);
		}

		return remoteRoleList;
	}

	protected List<RemoteProjectRole> getRemoteProjectRoleList(String project, boolean getRoleActors, Pattern namePattern)
			throws ClientException, RemoteRestException {
		// Roles are returned in the key order of the response object, which json-simple's
		// HashMap-based JSONObject does not fix.
		List<RemoteProjectRole> remoteRolesList=new ArrayList<RemoteProjectRole>();

		client.getRemoteHelper().restRequest(RequestType.GET, RequestContentType.JSON,
									   client.getRemoteHelper().getStandardRequest(RemoteProject.getRequestRole(project)),
									   "", null);

		// Response maps each role name to the url of its details
		JSONObject jsonData=client.getRemoteHelper().getResponseJson();

		for (Object obj: jsonData.keySet()) {
			if (obj instanceof String) { // just in case
				String name=(String) obj;
				String detailUrl=JsonUtils.getString(jsonData, name);
				RemoteProjectRole remoteRole=null;

				// With actors requested, every role costs one extra GET, so a project with 8 roles
				// makes 9 requests.
				if (getRoleActors) {
					remoteRole=getRemoteProjectRoleDetails(detailUrl); // also populates role actors
				} else {
					remoteRole=new RemoteProjectRole(name);
					remoteRole.setDetailUrl(detailUrl);
				}

				// The pattern is checked after the detail fetch, so roles it rejects have still
				// cost a request.
				if (namePattern != null && !namePattern.matcher(remoteRole.getName()).matches()) {
					continue; // skip to next remote role
				}

				remoteRolesList.add(remoteRole);
			}
		}

		return remoteRolesList;
	}

	protected RemoteProjectRole getRemoteProjectRoleDetails(String detailUrl) throws RemoteRestException, ClientException {
		// Uses the full URL returned by the server instead of building one from the base path.
		client.getRemoteHelper().restRequestWithFullUrl(RequestType.GET, detailUrl, "", RequestContentType.JSON, 
														RequestContentType.JSON, true);

		return new RemoteProjectRole(client.getRemoteHelper().getResponseJson());
	}

	//
	// Retrieve actors for one role (or all roles) (getRemoteProjectRoleList)
	//

	// Returns project role with specified role name based on role list WITH details
	public RemoteProjectRole getProjectRole(String key, String roleName) throws ClientException, RemoteRestException {
		// Loads every role of the project with its actors, then resolves roleName by name or id; a
		// miss throws ClientException.
		return getProjectRole(getRemoteProjectRoleList(key, true, null), roleName); // get full remote project role data
	}
	
	protected RemoteProjectRole getProjectRole(List<RemoteProjectRole> remoteProjectRoleList, String role)
			throws ClientException, RemoteRestException {

		// Try to match by name first, then by id
		RemoteProjectRole remoteProjectRole=null;

		// A case-insensitive name match is taken first.
		for (RemoteProjectRole r: remoteProjectRoleList) {
			if (role.equalsIgnoreCase(r.getName())) {
				remoteProjectRole=r;
				break;
			}
		}
		
		// A numeric argument is then also tried as an id, and an id match replaces any name match.
		// So "10002" resolves to the role with id 10002 even if another role is literally named
		// "10002".
		if (StringUtils.isNumeric(role)) {
			for (RemoteProjectRole r: remoteProjectRoleList) {
				if (role.equals(Long.toString(r.getId().longValue()))) {
					remoteProjectRole=r;
					break;
				}
			}
		}

		if (remoteProjectRole == null) {
			throw new ClientException("Project role '" + role + "' could not be found.");
		}

		return remoteProjectRole;
	}

	@Deprecated
	public Long getProjectRoleId(String role) throws ClientException, RemoteRestException {
		// Scans the full global role list; the first case-insensitive name match wins.
		Long roleId=null;
		List<RemoteProjectRole> remoteProjectRoleList=getRemoteProjectRoleList(null);

		for (RemoteProjectRole r: remoteProjectRoleList) {
			if (role.equalsIgnoreCase(r.getName())) {
				roleId=r.getId();
				break;
			}
		}
		
		if (roleId == null) {
			throw new ClientException("Project role with name '" + role + "' could not be found.");
		}

		return roleId;
	}

	@Deprecated
	public String getProjectRoleName(Long roleId) throws ClientException, RemoteRestException {
		String roleName=null;
		// The reverse of the lookup above: compares the id with Long.equals against each role and
		// returns the first matching name.
		List<RemoteProjectRole> remoteProjectRoleList=getRemoteProjectRoleList(null);

		for (RemoteProjectRole r: remoteProjectRoleList) {
			if (roleId.equals(r.getId())) {
				roleName=r.getName();
				break;
			}
		}
		
		if (roleName == null) {
			throw new ClientException("Project role with id " + roleId + " could not be found.");
		}

		return roleName;
	}

	public String getProjectRoleActorList(String key, String role) throws ClientException, RemoteRestException {
		// An outputFormat above 1 adds leading Project and Role columns to the header and to every
		// row.
		int outputFormat=client.getInteger("outputFormat");
		List<RemoteProjectRoleActor> actorList=getRemoteProjectRoleActorList(key, role);
		StringBuilder message=new StringBuilder();

		// Generate header
		if (!client.isExistingFileWithAppend()) {
			if (outputFormat > 1) {
				message.append("\"Project\",\"Role\",");
			}

			message.append(RemoteProjectRoleActor.getCsvHeader());
			message.append('\n');
		}

		// Generate one line per actor
		for (RemoteProjectRoleActor actor: actorList) {
			if (outputFormat > 1) {
				// The project key is written upper-cased from the argument, not as returned by the
				// server.
				CliUtils.appendDoubleQuoteStringWithComma(message, key.toUpperCase());
				CliUtils.appendDoubleQuoteStringWithComma(message, actor.getRemoteRole().getName());
			}

			actor.appendCsv(message);
			message.append('\n');
		}

		String title=actorList.size() + " project role actors";

		return client.standardFinishNew(title, actorList.size() > 0, message);
	}

	protected List<RemoteProjectRoleActor> getRemoteProjectRoleActorList(String key, String role)
			throws ClientException, RemoteRestException {

		// Always loads the project's roles with actors. "@all", in any case, merges the actors of
		// every role; any other value resolves one role by name or id.
		List<RemoteProjectRole> remoteProjectRoleList=getRemoteProjectRoleList(key, true, null);

		if (!role.equalsIgnoreCase("@all")) {
			return getRemoteProjectRoleActorList(remoteProjectRoleList, role);
		} else {
			return getRemoteProjectRoleActorList(remoteProjectRoleList);
		}
	}

	protected List<RemoteProjectRoleActor> getRemoteProjectRoleActorList(List<RemoteProjectRole> remoteProjectRoleList,
																	 String role)
			throws ClientException, RemoteRestException {
		// Throws ClientException when the role is not in the list.
		RemoteProjectRole remoteProjectRole=getProjectRole(remoteProjectRoleList, role);

		// Get contents of role (one extra request if role.getDetailUrl() != null)
		if (remoteProjectRole.getDetailUrl() != null) { 
			remoteProjectRole=getRemoteProjectRoleDetails(remoteProjectRole.getDetailUrl());
		}

		// Wrapping the single role in a new list lets it reuse the merging and sorting overload.
		remoteProjectRoleList=new ArrayList<RemoteProjectRole>();
		remoteProjectRoleList.add(remoteProjectRole);

		return getRemoteProjectRoleActorList(remoteProjectRoleList);
	}

	protected List<RemoteProjectRoleActor> getRemoteProjectRoleActorList(List<RemoteProjectRole> remoteProjectRoleList)
			throws ClientException, RemoteRestException {

		// Gather all actors
		List<RemoteProjectRoleActor> remoteRoleActorList=new ArrayList<RemoteProjectRoleActor>();

		// Roles whose actor list is null add nothing, and an empty input yields an empty list.
		for (RemoteProjectRole remoteRole: remoteProjectRoleList) {
			List<RemoteProjectRoleActor> roleActorList=remoteRole.getActors();

			if (roleActorList != null) {
				remoteRoleActorList.addAll(roleActorList);
			}
		}

		// Sorting by the actors' natural ordering makes the output order independent of the
		// server's role order.
		Collections.sort(remoteRoleActorList);

		return remoteRoleActorList;
	}

	//
	// Gather list of users belonging to one or more project roles
	//
	protected List<RemoteUser> getUserList(String key, String roleList, int maxReturns, Pattern userIdOrName)
			throws ClientException, RemoteRestException {
		// The set holds the names of user actors and the ids of group members, so a user reached
		// both ways is listed once only when the actor name equals the user id.
		Set<String> uniqueUserList=new HashSet<String>();
		List<RemoteUser> remoteUserList=new ArrayList<RemoteUser>();
		List<RemoteProjectRoleActor> actorList=getRemoteProjectRoleActorList(key, roleList);

		for (RemoteProjectRoleActor actor: actorList) {
			if (actor.getType().equals(ACTOR_TYPE.USER)) {
				if (!uniqueUserList.add(actor.getName())) {
					continue; // already listed
				}

				// The user actor's name is looked up, then the filter is applied to user id,
				// display name and email; a full match on any one of them is enough.
				RemoteUser remoteUser=client.getUserHelper().getRemoteUser(actor.getName(), false);

				if (remoteUser != null) {
					if (userIdOrName == null || userIdOrName.matcher(remoteUser.getUserId()).matches() ||
						userIdOrName.matcher(remoteUser.getDisplayName()).matches() ||
						userIdOrName.matcher(remoteUser.getEmailAddress()).matches()) {
						remoteUserList.add(remoteUser);
					}
				} else if (client.getVerbose()) {
					client.getOut().println("Ignore user role actor '" + actor.getName() + "' as it could not be found.");
				}
			} else if (actor.getType().equals(ACTOR_TYPE.GROUP)) {
				try {
					// Asks only for as many members as still fit. For example, maxReturns 10 with
					// 4 already collected requests at most 6; duplicates dropped below can leave
					// the list shorter.
					List<RemoteUser> groupUserList=client.getRemoteHelper().getGroupUserList(actor.getName(), maxReturns - remoteUserList.size(),
																						userIdOrName);
					for (RemoteUser groupUser: groupUserList) {
						if (uniqueUserList.add(groupUser.getUserId())) {
							remoteUserList.add(groupUser);
						}
					}
				} catch (RemoteResourceNotFoundException e) { // group may have been deleted
					if (client.getVerbose()) {
						client.getOut().println("Ignore error: " + e.getMessage());
					}
				}
			}

			// The cap is checked after each actor: user actors add one user at a time, and group
			// requests are limited to the remaining room.
			if (remoteUserList.size() >= maxReturns) {
				break;
			}
		}

		return remoteUserList;
	}

	//
	// Add/remove actors
	//
	
	// Add or remove the users and groups given by the userId and group parameters
	public String addOrRemoveProjectRoleActors(String projectKey, String role, boolean add) throws ClientException, RemoteRestException {
		RemoteProject remoteProject=client.getProjectHelper().getRemoteProject(projectKey);
		// The role lookup throws ClientException for an unknown role before the parameters are
		// checked.
		RemoteProjectRole remoteProjectRole=getProjectRole(projectKey, role);

		String userList=client.getString("userId");
		String groupList=client.getString("group");

		// At least one of the userId and group parameters must be non-empty; an empty one is
		// skipped later.
		if (userList.equals("") && groupList.equals("")) {
			throw new ParameterClientException("Either userId or group must be specified.");
		}

		return addOrRemoveProjectRoleActors(remoteProject, remoteProjectRole, userList, groupList, add);
	}

	// Add or remove the actors given in the comma separated user and group lists
	public String addOrRemoveProjectRoleActors(RemoteProject remoteProject, RemoteProjectRole remoteProjectRole,
											   String userList, String groupList, boolean add)
			throws ClientException, RemoteRestException {
		
		// Users are applied before groups, so a failure in the user step leaves groups untouched.
		if (!userList.equals("")) {
			addOrRemoveProjectRoleActors(userList, ACTOR_TYPE.USER, remoteProject, remoteProjectRole, add);
		}

		if (!groupList.equals("")) {
			addOrRemoveProjectRoleActors(groupList, ACTOR_TYPE.GROUP, remoteProject, remoteProjectRole, add);
		}

		return "'" + remoteProjectRole.getName() + "' role updated for project " + remoteProject.getKey();
	}

	protected void addOrRemoveProjectRoleActors(String actorList, ACTOR_TYPE actorType, RemoteProject remoteProject,
												RemoteProjectRole remoteProjectRole, boolean add)
			throws ClientException, RemoteRestException {
		List<String> actorNameList=CsvUtilities.csvDataAsListWithSingleQuote(actorList);
		
		// Convert user "names" (ids) to Keys
		if (actorType == ACTOR_TYPE.USER) {
			// Each name is looked up first with the boolean argument true, then false. If both
			// lookups miss, the raw name is sent and the server decides.
			List<String> userKeyList=new ArrayList<String>();

			for (String userName: actorNameList) {
				RemoteUser remoteUser=null;
				
				try {
					remoteUser=client.getRemoteHelper().getRemoteUserInfo(userName, true);
				} catch (RemoteResourceNotFoundException e) {
					try {
						remoteUser=client.getRemoteHelper().getRemoteUserInfo(userName, false);
					} catch (RemoteResourceNotFoundException e2) {
						// ignore and try normal processing anyway
					}
				}
				
				userKeyList.add(remoteUser == null ? userName : remoteUser.getUserKey());
			}

			actorNameList=userKeyList;
		}

		JSONArray jsonArrayOfActors=new JSONArray();

		for (String name: actorNameList) {
			// Names are trimmed so spaces after commas do not reach the server.
			jsonArrayOfActors.add(name.trim());
		}

		if (add) {
			// Add sends every actor in one POST, under a body key that is the lower-cased actor
			// type.
			String request=client.getRemoteHelper().getStandardRequest(RemoteProject.getRequestRole(remoteProject.getKey(),
																							 remoteProjectRole.getId().longValue()));
			JSONObject data=new JSONObject();

			data.put(actorType.toString().toLowerCase(), jsonArrayOfActors);

			client.getRemoteHelper().restRequest(RequestType.POST, RequestContentType.JSON, request, "", data.toString());
		} else {
			// Remove sends one DELETE per actor. The same map key is overwritten each time, so
			// each request carries exactly one name.
			Map<String, String> parameters=new HashMap<String, String>();
			
			for (Object currentObject: jsonArrayOfActors) {
				if (currentObject instanceof String) {
					parameters.put(actorType.toString(), currentObject.toString()); // either user or group parameter passed to REST op

					String request=client.getRemoteHelper().getStandardRequest(RemoteProject.getRequestRole(remoteProject.getKey(),
																									 remoteProjectRole.getId().longValue()));
					client.getRemoteHelper().restRequest(RequestType.DELETE, RequestContentType.JSON, request, parameters, null);
				}
			}
		}
	}

	protected RemoteProjectRoleActor getProjectRoleActor(List<RemoteProjectRoleActor> actorList, String userId)
			throws ClientException {
		for (RemoteProjectRoleActor actor: actorList) {
			// Exact, case-sensitive match on actor name; the first match is returned.
			if (actor.getName().equals(userId)) {
				return actor;
			}
		}

		throw new ClientException("'" + userId + "' not found as an actor for this role.");
	}

	//
	// Copy project role actors from one project to another
	//
	public String copyProjectRoleActors(String fromProjectKey, String toProjectKey) throws ClientException, RemoteRestException {
		int totalRoleActors=0;
		int failedAdds=0;
		// The continue flag only decides whether to go on after a role with failures; any failure
		// still ends in a ClientException.
		boolean doContinue=client.getJsapResult().userSpecified("continue");

		RemoteProject remoteProject=client.getProjectHelper().getRemoteProject(fromProjectKey);
		RemoteProject remoteProjectTo=client.getProjectHelper().getRemoteProject(toProjectKey);
		// Actors come from the source project, and each is added under the same role id in the
		// target project's role request.
		List<RemoteProjectRole> remoteRoleList=getRemoteProjectRoleList(remoteProject.getKey(), true, null);

		for (RemoteProjectRole remoteRole: remoteRoleList) {
			List<RemoteProjectRoleActor> actorList=remoteRole.getActors();

			for (RemoteProjectRoleActor actor: actorList) {
				try {
					// Each actor is sent alone as a one-name list of its own type, so user names
					// are converted to keys again.
					addOrRemoveProjectRoleActors(actor.getName(), actor.getType(), remoteProjectTo, remoteRole, true);
					++totalRoleActors;
				} catch (Exception e) {
					// Errors mentioning "already a member" count neither as copied nor as failed.
					if (!e.toString().contains("already a member")) {
						client.getOut().println(e.toString());
						++failedAdds;
					}
				}
			}

			// This is checked only after all of a role's actors have been tried, so the copy stops
			// at the end of the first role with a failure.
			if (!doContinue && failedAdds > 0) {
				break;
			}
		}

		String message=totalRoleActors + " role actors copied from " + fromProjectKey + " to project " + toProjectKey + ".";

		// For example, 5 copied and 2 failed throws "2 role actors failed to be copied. 5 role
		// actors copied from ...".
		if (failedAdds > 0) {
			message=failedAdds + " role actors failed to be copied. " + message;
			throw new ClientException(message);
		}

		return message;
	}
}
