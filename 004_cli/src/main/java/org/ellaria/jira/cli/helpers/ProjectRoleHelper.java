/*
 * Manages project roles for the command-line client over a Jira-style REST interface. It creates,
 * updates and deletes global roles, lists roles and role actors as CSV, builds a user-by-role
 * membership table across projects, adds or removes user and group actors, and copies actors from
 * one project to another. Public entry points resolve names to remote objects through the
 * list-fetching methods, then send requests through the client's request helper, setting the
 * request type and the body or parameters just before each call. List outputs go through the
 * client's standardFinishNew, and a CSV header is written only when the client is not appending to
 * an existing file.
 */
package org.ellaria.jira.cli.helpers;

import static org.ellaria.common.cli.CliUtils.appendDoubleQuoteString;
import static org.ellaria.common.cli.CliUtils.appendDoubleQuoteStringWithComma;
import static org.ellaria.common.cli.CliUtils.exceptionMessage;
import static org.ellaria.common.cli.CliUtils.quoteString;
import static org.ellaria.common.cli.JsonUtils.getElementJson;
import static org.ellaria.common.cli.JsonUtils.getElementJsonArray;
import static org.ellaria.common.cli.JsonUtils.getJsonArray;
import static org.ellaria.common.cli.JsonUtils.getString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteProjectRole;
import org.ellaria.jira.cli.objects.RemoteProjectRoleActor;
import org.ellaria.jira.cli.objects.RemoteProjectRoleActor.ACTOR_TYPE;
import org.ellaria.jira.cli.objects.RemoteUser;

/**
 * Holds no state of its own; every operation works through the inherited client, which supplies
 * the request helper, the user and project helpers, output streams, option flags and the replace
 * map.
 */
public class ProjectRoleHelper extends Helper {
    public ProjectRoleHelper(JiraClient jiraClient) {
        super(jiraClient);
    }

    /**
     * Creates a global role and returns a message. If the server rejects it with a message
     * containing "already exists", replace is checked first and updates the existing role's
     * description by name. Otherwise doContinue returns the server message with ". Ignore."
     * appended, and with neither flag set the error is rethrown. Any other REST error is rethrown
     * whatever the flags say.
     */
    public String addProjectRole(String name, String description, boolean doContinue, boolean replace)
            throws ClientException, RemoteRestException {
        RemoteProjectRole projectRole = null;
        String output;
        try {
            projectRole = addProjectRole(name, description);
            output = quoteString(name) + " added as a project role with id " + projectRole.getId() + ".";
            // Records the new role's name and id in the client's replace map under the keys role
            // and roleId, the same keys the update path writes.
            client.getReplaceMap().put("role", projectRole.getName());
            client.getReplaceMap().put("roleId", projectRole.getIdString());
        } catch (RemoteRestException rre) {
            boolean alreadyExists = (rre.getMessage().contains("already exists"));
            if (!alreadyExists)
                throw rre;

            if (replace)
                output = updateProjectRole(name, null, description);
            else if (doContinue)
                output = rre.getMessage() + ". Ignore.";
            else
                throw rre;
        }

        return (output);
    }

    /**
     * POSTs a JSON object with name and description to /role and wraps the response in a
     * RemoteProjectRole, which supplies the id reported to the caller. A null description is still
     * put into the map, as a null value.
     */
    protected RemoteProjectRole addProjectRole(String name, String description)
            throws ClientException, RemoteRestException {
        JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("description", description);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(object);

        requestHelper.makeStandardRequest("/role");

        RemoteProjectRole remoteProjectRole = new RemoteProjectRole(requestHelper.getResponseJsonLegacy());

        return (remoteProjectRole);
    }


    /**
     * Resolves the role with throwError set, so an unknown name or id raises a ClientException
     * before any update request is sent. The message shows updatedName when one is given and the
     * role's fetched name otherwise.
     */
    public String updateProjectRole(String nameOrId, String updatedName, String description)
            throws ClientException, RemoteRestException {
        RemoteProjectRole remoteProjectRole = getProjectRole(nameOrId, true);

        updateProjectRole(remoteProjectRole, updatedName, description);

        client.getReplaceMap().put("role", remoteProjectRole.getName());
        client.getReplaceMap().put("roleId", remoteProjectRole.getIdString());

        String output = quoteString((updatedName != null ? updatedName : remoteProjectRole.getName())) +
                " project role updated.";

        return (output);
    }

    /**
     * Adds only the fields that are non-null, so an omitted name or description is left out of the
     * body. With both null, an empty object is POSTed to /role/{id}.
     */
    protected void updateProjectRole(RemoteProjectRole remoteProjectRole, String updatedName, String description)
            throws ClientException, RemoteRestException {
        JSONObject object = new JSONObject();
        if (updatedName != null)
            object.put("name", updatedName);
        if (description != null)
            object.put("description", description);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(object);

        requestHelper.makeStandardRequest("/role/" + remoteProjectRole.getId());
    }

    /**
     * doContinue is inverted into throwError. Without it, a missing role throws a ClientException.
     * With it, a "not found. Ignore" message is returned and no delete is sent.
     */
    public String removeProjectRole(String nameOrId, boolean doContinue)
            throws ClientException, RemoteRestException {
        String output;
        RemoteProjectRole remoteProjectRole = null;
        remoteProjectRole = getProjectRole(nameOrId, !doContinue);
        if (remoteProjectRole == null) {
            output = "Project role " + quoteString(nameOrId) + " not found. Ignore";
        } else {
            // Deletes by the id of the fetched role, so nameOrId may be either a name or an id.
            removeProjectRole(remoteProjectRole.getId().longValue());
            output = "Project role " + quoteString(remoteProjectRole.getName()) + " removed.";
        }

        return (output);
    }

    /**
     * Sends a DELETE to /role/{id} with no body and returns nothing. A failure surfaces only as an
     * exception from the request helper.
     */
    protected void removeProjectRole(long id) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.DELETE);

        requestHelper.makeStandardRequest("/role/" + id);
    }

    /**
     * Each call fetches the full global role list, so every lookup by name or id costs one
     * request. Matching uses findByNameOrId here, while the project-scoped lookups below use the
     * ignore-case variant.
     */
    protected RemoteProjectRole getProjectRole(String nameOrId, boolean throwError)
            throws ClientException, RemoteRestException {
        // The list is not filtered by name, so findByNameOrId can also match a role by its id.
        List<RemoteProjectRole> remoteProjectRoles = getRemoteProjectRoleList(null);
        RemoteProjectRole remoteProjectRole = (RemoteProjectRole) RemoteProjectRole.findByNameOrId(nameOrId, remoteProjectRoles);

        if (throwError && remoteProjectRole == null) {
            throw new ClientException("Project role " + quoteString(nameOrId) + " not found.");
        }

        return (remoteProjectRole);
    }

    /**
     * The optional pattern must match the whole role name, because the filter uses matches(). For
     * example, "Dev.*" keeps "Developers" but "Dev" does not. The success flag passed to
     * standardFinishNew is true only when at least one role is listed.
     */
    public String getProjectRoleList(Pattern namePattern) throws ClientException, RemoteRestException {
        List<RemoteProjectRole> remoteProjectRoleList = getRemoteProjectRoleList(namePattern);
        StringBuilder stringBuilder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            stringBuilder.append(RemoteProjectRole.getCsvHeader());
            stringBuilder.append('\n');
        }
        for (RemoteProjectRole remoteProjectRole : remoteProjectRoleList) {
            remoteProjectRole.appendCsv(stringBuilder);
            stringBuilder.append('\n');
        }

        String message = remoteProjectRoleList.size() + " project roles in list";
        String output = client.standardFinishNew(message, (remoteProjectRoleList.size() > 0), stringBuilder);

        return (output);
    }

    public String getProjectRoleByUserList(String userList, RemoteUser lead, String category, Pattern namePattern)
    throws ClientException, RemoteRestException {
        boolean specifyUsers = !userList.equalsIgnoreCase("@all");
        List<RemoteUser> remoteUserList = null;
        if (!specifyUsers)
            remoteUserList = client.getUserHelper().getUserListAll(true, Integer.MAX_VALUE, null);
        else {
            remoteUserList = new ArrayList<>();
            RemoteUser remoteUser = null;
            if (client.isCloud())
                remoteUser = client.getUserHelper().getRemoteUserInternal(userList, false, true);
            else
                remoteUser =  client.getUserHelper().getUserInternal(userList, false, true);
            remoteUserList.add(remoteUser);
        }

        // The global role list fixes the column order. Both the header and every row iterate this
        // same list, so cell positions line up with the header names.
        List<RemoteProjectRole> globalProjectRoleList = getRemoteProjectRoleList(null);
        List<RemoteProject> remoteProjectList
                = client.getProjectHelper().getRemoteProjectList(lead, category, Integer.MAX_VALUE, namePattern, false);
        // Shared across all projects and users. isUserIncludedInRole writes each group's
        // membership result for the current user into it and then reads the result back.
        Map<String, Boolean> groupIsMemberMap = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder();
        int projectCount = 0;

        if (!client.isExistingFileWithAppend()) {
            // Header example: with global roles Developers and Users, it reads
            // "User","Project","Developers","Users".
            stringBuilder.append("\"User\",\"Project\"");
            for (RemoteProjectRole globalProjectRole : globalProjectRoleList) {
                stringBuilder.append(",");
                appendDoubleQuoteString(stringBuilder, globalProjectRole.getName());
            }
            stringBuilder.append("\n");
        }

        for (RemoteProject remoteProject : remoteProjectList) {
            // Loads only role names and detail URLs for this project (getDetails false), one
            // request per project. Actors are fetched lazily below, and only for roles that are
            // actually checked.
            List<RemoteProjectRole> projectProjectRoleList
                    = getRemoteProjectRoleList(remoteProject.getKey(), false, null);
            if (client.getDebug()) {
                for (RemoteProjectRole projectRole : projectProjectRoleList)
                    client.getOut().println("Project: " + remoteProject.getKey() +
                            ", role name: " + projectRole.getName());
            }
            // Created once per project and keyed by role name, so each role's actors are fetched
            // at most once per project and reused for every user row. A global role absent from
            // this project resolves to an empty list because throwError is false, and its cell
            // becomes false.
            Map<String, List<RemoteProjectRoleActor>> globalActorListMap = new HashMap<>();
            for (RemoteUser lookForRemoteUser : remoteUserList) {
                appendDoubleQuoteStringWithComma(stringBuilder, lookForRemoteUser.getUserId());
                appendDoubleQuoteString(stringBuilder, remoteProject.getKey());

                for (RemoteProjectRole globalProjectRole : globalProjectRoleList) {
                    if (!globalActorListMap.containsKey(globalProjectRole.getName())) {
                        globalActorListMap.put(globalProjectRole.getName(),
                                getRemoteProjectRoleActorList(projectProjectRoleList, globalProjectRole.getName(), false));
                    }
                    List<RemoteProjectRoleActor> remoteProjectRoleActorList =
                            globalActorListMap.get(globalProjectRole.getName());

                    boolean foundInProject = false;
                    if (remoteProjectRoleActorList == null) {
                        // No actors to be found
                    } else {
                        if (client.getVerbose()) {
                            client.getOut().println("project: " + remoteProject.getKey() +
                                    ", role: " + globalProjectRole.getName() + ", actorList size: " + remoteProjectRoleActorList.size());
                        }
                        // Stops at the first actor that includes the user. The check at the top of
                        // the loop breaks on the pass after a match, so later actors and their
                        // group lookups are skipped.
                        for (RemoteProjectRoleActor remoteProjectRoleActor : remoteProjectRoleActorList) {
                            if (foundInProject)
                                break;
                            foundInProject =
                                    foundInProject || isUserIncludedInRole(
                                            lookForRemoteUser.getUserId(), remoteProjectRoleActor, groupIsMemberMap);
                        }
                    }
                    stringBuilder.append(",");
                    appendDoubleQuoteString(stringBuilder, foundInProject);
                }
                stringBuilder.append("\n");
                // Counts rows, not projects. For example, 3 projects and 2 users give 6, and that
                // number appears in the "entries in list" message.
                projectCount++;
            }
        }

        String message = projectCount + " entries in list";
        String output = client.standardFinishNew(message, projectCount > 0, stringBuilder);

        return (output);
    }

    /**
     * Returns the first role in the list whose name equals the test role's name exactly,
     * case-sensitively, or null if none does.
     */
    protected RemoteProjectRole getValidRoleForProject(RemoteProjectRole testProjectRole, List<RemoteProjectRole> projectRoleList) {
        for (RemoteProjectRole projectRole : projectRoleList)
            if (projectRole.getName().equals(testProjectRole.getName()))
                return (projectRole);
        return (null);
    }

    /**
     * A user actor matches when its name equals the user id exactly. A group actor triggers a
     * fetch of the whole group membership, with no size cap, and a search for the id in it. A
     * group the server reports as missing is skipped with a verbose note. The result then comes
     * from whatever the map already holds for that group, or false if it holds nothing.
     */
    protected boolean isUserIncludedInRole(String testUserId, RemoteProjectRoleActor remoteProjectRoleActor, Map<String, Boolean> groupIsMemberMap)
            throws ClientException, RemoteRestException {
        boolean found = ((remoteProjectRoleActor.getType().equals(ACTOR_TYPE.USER)) &&
                (remoteProjectRoleActor.getName().equals(testUserId)));
        if ((!found) && (remoteProjectRoleActor.getType().equals(ACTOR_TYPE.GROUP))) {
            String groupName = remoteProjectRoleActor.getName();
            try {
                groupIsMemberMap.put(groupName, (RemoteUser.find(testUserId, client.getUserHelper().getGroupUserList(
                        groupName, Integer.MAX_VALUE, null)) != null));
            } catch (RemoteResourceNotFoundException rrnfe) {
                if (client.getVerbose())
                    client.getOut().println("Ignore error: " + rrnfe.getMessage());
            }
            found = Boolean.TRUE.equals(groupIsMemberMap.get(groupName));
        }

        return (found);
    }

    /**
     * GETs the global role list, whose response is a JSON array, and builds one RemoteProjectRole
     * per element. When a pattern is given, only roles whose whole name matches are kept.
     */
    protected List<RemoteProjectRole> getRemoteProjectRoleList(Pattern namePattern) throws ClientException, RemoteRestException {
        List<RemoteProjectRole> remoteProjectRoleList = new ArrayList<>();
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeStandardRequest(RemoteProjectRole.getRequestBase());

        List<JSONObject> remoteProjectRoleJsonList = getJsonArray(requestHelper.getResponseData());
        for (JSONObject remoteProjectRoleJson : remoteProjectRoleJsonList) {
            RemoteProjectRole projectRole = new RemoteProjectRole(remoteProjectRoleJson);
            if ((namePattern != null) && (!namePattern.matcher(projectRole.getName()).matches()))
                continue;
            remoteProjectRoleList.add(projectRole);
        }

        return (remoteProjectRoleList);
    }

    /**
     * The project role response is an object that maps each role name to a URL, and non-string
     * keys are skipped. With getDetails, each role costs one more request to load its full data,
     * including actors. Without it, only the name is kept and the URL is stored for later loading.
     * The result order follows the key set of the JSON object, which is a hash map, so it is not
     * sorted.
     */
    protected List<RemoteProjectRole> getRemoteProjectRoleList(String project, boolean getDetails, Pattern namePattern)
            throws ClientException, RemoteRestException {
        List<RemoteProjectRole> remoteProjectRoleList = new ArrayList<>();
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeStandardRequest(RemoteProject.getRequestRole(project));
        JSONObject linkObject = requestHelper.getResponseJsonLegacy();
        for (Object jsonKey : linkObject.keySet()) {
            if (!(jsonKey instanceof String))
                continue;
            String name = (String) jsonKey;
            String url = getString(linkObject, name);
            RemoteProjectRole remoteProjectRole = null;
            if (getDetails)
                remoteProjectRole = getRemoteProjectRoleDetails(url);
            else {
                remoteProjectRole = new RemoteProjectRole(name);
                remoteProjectRole.setDetailUrl(url);
            }
            // The filter runs after any detail fetch, so with getDetails a role that is then
            // filtered out has still cost a request.
            if ((namePattern == null) || (namePattern.matcher(remoteProjectRole.getName()).matches()))
                remoteProjectRoleList.add(remoteProjectRole);
        }

        return (remoteProjectRoleList);
    }

    /**
     * Requests the full URL given by the project role listing instead of a path built from the
     * base address.
     */
    protected RemoteProjectRole getRemoteProjectRoleDetails(String url) throws RemoteRestException, ClientException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeUrlRequest(url);
        return (new RemoteProjectRole(requestHelper.getResponseJsonLegacy()));
    }

    /**
     * Loads every role of the project with details, then matches nameOrId ignoring case. A missing
     * role throws a ClientException.
     */
    public RemoteProjectRole getProjectRole(String project, String nameOrId)
            throws ClientException, RemoteRestException {
        List<RemoteProjectRole> remoteProjectRoleList = getRemoteProjectRoleList(project, true, null);
        RemoteProjectRole remoteProjectRole = getProjectRole(remoteProjectRoleList, nameOrId, true);

        return (remoteProjectRole);
    }

    protected RemoteProjectRole getProjectRole(List<RemoteProjectRole> remoteProjectRoleList, String nameOrId, boolean throwError)
            throws ClientException, RemoteRestException {
        RemoteProjectRole remoteProjectRole = (RemoteProjectRole) RemoteProjectRole.findByNameOrIdIgnoreCase(nameOrId, remoteProjectRoleList);
        if (remoteProjectRole == null) {
            // On a miss, debug mode prints the available role names, which helps trace case or
            // spelling mismatches.
            if (client.getDebug())
                client.getOut().println("project role list: " + RemoteProjectRole.getNameListAsStringWithCommaBlank(remoteProjectRoleList));
            if (throwError)
                throw new ClientException("Project role " + quoteString(nameOrId) + " could not be found.");
        }

        return(remoteProjectRole);
    }

    public String getProjectRoleActorList(String project, String nameOrId) throws ClientException, RemoteRestException {
        int outputFormat = client.getInteger("outputFormat");
        List<RemoteProjectRoleActor> remoteProjectRoleActorList
                = getRemoteProjectRoleActorList(project, nameOrId, true);
        StringBuilder stringBuilder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            if (outputFormat > 1) {
                stringBuilder.append("\"Project\",");
                stringBuilder.append("\"Role\",");
            }
            stringBuilder.append(RemoteProjectRoleActor.getCsvHeader());
            stringBuilder.append('\n');
        }
        for (RemoteProjectRoleActor remoteProjectRoleActor : remoteProjectRoleActorList) {
            if (outputFormat > 1) {
                appendDoubleQuoteStringWithComma(stringBuilder, project.toUpperCase());
                appendDoubleQuoteStringWithComma(stringBuilder, remoteProjectRoleActor.getRemoteRole().getName());
            }
            remoteProjectRoleActor.appendCsv(stringBuilder);
            stringBuilder.append('\n');
        }
        String message = remoteProjectRoleActorList.size() + " project role actors";
        String output = client.standardFinishNew(message, remoteProjectRoleActorList.size() > 0, stringBuilder);

        return (output);
    }

    protected List<RemoteProjectRoleActor> getRemoteProjectRoleActorList(String project, String nameOrId, boolean throwError)
            throws ClientException, RemoteRestException {
        List<RemoteProjectRole> remoteProjectRoleList = getRemoteProjectRoleList(project, true, null);
        List<RemoteProjectRoleActor> remoteProjectRoleActorList = null;
        if (!nameOrId.equalsIgnoreCase("@all")) {
            remoteProjectRoleActorList = getRemoteProjectRoleActorList(remoteProjectRoleList, nameOrId, throwError);

        } else {
            remoteProjectRoleActorList = getRemoteProjectRoleActorList(remoteProjectRoleList);
        }

        return (remoteProjectRoleActorList);
    }

    /**
     * With throwError false, a role that cannot be found yields an empty list, never null. The
     * membership table relies on this.
     */
    protected List<RemoteProjectRoleActor> getRemoteProjectRoleActorList(
            List<RemoteProjectRole> remoteProjectRoleList, String nameOrId, boolean throwError)
            throws ClientException, RemoteRestException {
        List<RemoteProjectRoleActor> remoteProjectRoleActorList = null;
        RemoteProjectRole remoteProjectRole = getProjectRole(remoteProjectRoleList, nameOrId, throwError);
        if (remoteProjectRole == null)
            remoteProjectRoleActorList = new ArrayList<>();
        else
            remoteProjectRoleActorList = getRemoteProjectRoleActorList(remoteProjectRoleList, remoteProjectRole);

        return (remoteProjectRoleActorList);
    }

    /**
     * A role built from the name-only listing carries a detail URL but no actors, so it is
     * reloaded from that URL first. The incoming list is then replaced by a one-element list
     * holding just this role, so the merge below covers only it.
     */
    protected List<RemoteProjectRoleActor> getRemoteProjectRoleActorList(
            List<RemoteProjectRole> remoteProjectRoleList, RemoteProjectRole remoteProjectRole)
            throws ClientException, RemoteRestException {
        if (remoteProjectRole.getDetailUrl() != null)
            remoteProjectRole = getRemoteProjectRoleDetails(remoteProjectRole.getDetailUrl());
        remoteProjectRoleList = new ArrayList<>();
        remoteProjectRoleList.add(remoteProjectRole);

        return(getRemoteProjectRoleActorList(remoteProjectRoleList));
    }

    /**
     * Merges the actor lists of all given roles, skipping roles whose actor list is null, and
     * sorts the result by the actors' natural ordering. An actor that belongs to two roles appears
     * once for each role.
     */
    protected List<RemoteProjectRoleActor> getRemoteProjectRoleActorList(List<RemoteProjectRole> remoteProjectRoleList)
            throws ClientException, RemoteRestException {
        List<RemoteProjectRoleActor> remoteProjectRoleActorList = new ArrayList<>();
        for (RemoteProjectRole remoteProjectRole : remoteProjectRoleList) {
            List<RemoteProjectRoleActor> remoteProjectRoleActorSubList = remoteProjectRole.getActors();
            if (remoteProjectRoleActorSubList != null)
                remoteProjectRoleActorList.addAll(remoteProjectRoleActorSubList);
        }
        Collections.sort(remoteProjectRoleActorList);

        return (remoteProjectRoleActorList);
    }

    /**
     * Expands a role's actors into users. Each user actor is looked up on its own, and each group
     * actor is replaced by the group's members. The limit is checked after each actor. For
     * example, with a limit of 10 and one user already added, the next group is asked for at most
     * 9 members.
     */
    protected List<RemoteUser> getUserList(String project, String nameOrId, int limit, Pattern namePattern)
            throws ClientException, RemoteRestException {
        Set<String> userIdSet = new HashSet<>();
        List<RemoteUser> remoteUserList = new ArrayList<>();
        List<RemoteProjectRoleActor> remoteProjectRoleActorList = getRemoteProjectRoleActorList(project, nameOrId, true);
        for (RemoteProjectRoleActor remoteProjectRoleActor : remoteProjectRoleActorList) {
            if (remoteProjectRoleActor.getType().equals(ACTOR_TYPE.USER)) {
                userIdSet.add(remoteProjectRoleActor.getName());
                RemoteUser remoteUser
                        = client.getUserHelper().getRemoteUser(remoteProjectRoleActor.getName(), false);
                if (remoteUser != null) {
                    // A user actor is kept when the pattern fully matches its user id, display
                    // name or email address. Group members are filtered by the same pattern inside
                    // getGroupUserList.
                    if ((namePattern == null) ||
                            (namePattern.matcher(remoteUser.getUserId()).matches()) ||
                            (namePattern.matcher(remoteUser.getDisplayName()).matches()) ||
                            (namePattern.matcher(remoteUser.getEmailAddress()).matches()))
                        remoteUserList.add(remoteUser);
                } else {
                    if (client.getVerbose())
                        client.getOut().println("Ignore user role actor '" +
                                remoteProjectRoleActor.getName() + "' as it could not be found.");
                }
            }   else if (remoteProjectRoleActor.getType().equals(ACTOR_TYPE.GROUP)) {
                // A group the server reports as missing is skipped with a verbose note, so one
                // deleted group does not fail the whole listing.
                try {
                    remoteUserList.addAll(
                            client.getUserHelper().getGroupUserList(
                                    remoteProjectRoleActor.getName(),  (limit - remoteUserList.size()), namePattern));
                } catch (RemoteResourceNotFoundException rrnfe) {
                    if (client.getVerbose())
                        client.getOut().println("Ignore error: " + rrnfe.getMessage());
                }
            }
            if (remoteUserList.size() >= limit)
                break;
        }

        return (remoteUserList);
    }

    /**
     * Resolves the project and then the role inside that project, ignoring case and throwing if it
     * is missing, before any actor change is sent.
     */
    public String addOrRemoveProjectRoleActors(
            String projectKey, String name, String userList, String groupList, boolean add, boolean doContinue)
            throws ClientException, RemoteRestException {
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(projectKey);
        RemoteProjectRole projectRole = getProjectRole(projectKey, name);

        return(addOrRemoveProjectRoleActors(remoteProject, projectRole, userList, groupList, add, doContinue));
    }

    /**
     * Users are processed first and then groups, and each batch is attempted even if the other
     * failed. Only the last exception is kept, so a group failure replaces a user failure.
     * doContinue tolerates only "already a member" errors, and only when adding. An empty list
     * skips its batch entirely.
     */
    public String addOrRemoveProjectRoleActors(RemoteProject remoteProject, RemoteProjectRole remoteProjectRole,
                                        String userList, String groupList, boolean add, boolean doContinue)
            throws ClientException, RemoteRestException {
        RemoteRestException delayedException = null;
        if (!userList.equals("")) {
            try {
                addOrRemoveProjectRoleActors(
                        userList, ACTOR_TYPE.USER, remoteProject, remoteProjectRole, add); }
            catch (RemoteRestException rre) {
                delayedException = rre;
            }
        }
        if (!groupList.equals("")) {
            try {
                addOrRemoveProjectRoleActors(
                        groupList, ACTOR_TYPE.GROUP, remoteProject, remoteProjectRole, add); }
            catch (RemoteRestException rre) {
                delayedException = rre;
            }
        }
        if (delayedException != null) {
            if ((doContinue) && (add) &&(delayedException.getMessage().contains("already a member")))
                return (delayedException.getMessage() + " Ignore.");
            throw delayedException;
        }

        String output = quoteString(remoteProjectRole.getName()) + " role updated for project " + remoteProject.getKey();

        return (output);
    }

    /**
     * Parses the comma-separated list, which allows single-quoted entries. For users, each name is
     * resolved to a user key through getUserForActor, and the raw name is used when no user is
     * found. Add sends one POST whose key is the lower-cased type, for example {"user": [...]}.
     * Remove sends one DELETE per entry with a parameter named by type.toString() unchanged.
     */
    protected void addOrRemoveProjectRoleActors(
            String list, ACTOR_TYPE type, RemoteProject remoteProject, RemoteProjectRole role, boolean add)
            throws ClientException, RemoteRestException {
        List<String> csvData = CsvUtilities.csvDataAsListWithSingleQuote(list);

        if (type == ACTOR_TYPE.USER) {
            List<String> checkData = new ArrayList<>();
            for (String userName : csvData) {
                RemoteUser remoteUser = getUserForActor(userName);
                checkData.add((remoteUser == null ? userName : remoteUser.getUserKey()));
            }
            csvData = checkData;
        }

        JSONArray arrayObject = new JSONArray();
        // Each entry is trimmed here, so " alice" and "alice" send the same value.
        for (String csvEntry : csvData)
            arrayObject.add(csvEntry.trim());

        if (add) {
            JSONObject object = new JSONObject();
            object.put(type.toString().toLowerCase(), arrayObject);

            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.setPostData(object);

            requestHelper.makeStandardRequest(
                    RemoteProject.getRequestRole(remoteProject.getKey(), role.getId().longValue()));
        } else {
            // The single parameters map is reused, and each put overwrites the one key, so every
            // DELETE carries exactly one actor value.
            Map<String, String> parameters = new HashMap<>();
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            for (Object arrayObjectData : arrayObject) {
                if (!(arrayObjectData instanceof String))
                    continue;
                parameters.put(type.toString(), arrayObjectData.toString());
                requestHelper.setParameters(parameters);

                requestHelper.makeStandardRequest(
                        RemoteProject.getRequestRole(remoteProject.getKey(), role.getId().longValue()));
            }
        }
    }

    /**
     * Tries two lookups in turn and returns null only when both report not found; any other error
     * propagates. Cloud starts with the internal user lookup, other deployments with
     * getRemoteUserInfo(userName, true). Both then fall back to getRemoteUserInfo(userName,
     * false).
     */
    protected RemoteUser getUserForActor(String userName) throws RemoteRestException, ClientException {
        RemoteUser remoteUser = null;
        if (client.isCloud()) {
            try {
                remoteUser = client.getUserHelper().getRemoteUserInternal(userName, false, false);
            } catch (RemoteResourceNotFoundException rrnfe) {
                try {
                    remoteUser = client.getUserHelper().getRemoteUserInfo(userName, false);
                } catch (RemoteResourceNotFoundException rrnfe2) {
                    // Nothing to do
                }
            }
        } else {
            try {
                remoteUser = client.getUserHelper().getRemoteUserInfo(userName, true);
            } catch (RemoteResourceNotFoundException rrnfe) {
                try {
                    remoteUser = client.getUserHelper().getRemoteUserInfo(userName, false);
                } catch (RemoteResourceNotFoundException rrnfe2) {
                    // Nothing to do
                }
            }
        }

        return (remoteUser);
    }

    /**
     * Adds or removes one actor of an already resolved role. Add POSTs {typeString: [value]}, and
     * remove sends a DELETE with typeString=value as a parameter. Both target the same project
     * role endpoint.
     */
    protected void addOrRemoveProjectRoleActor(
            RemoteProjectRoleActor remoteProjectRoleActor, RemoteProject remoteProject,
            RemoteProjectRole remoteProjectRole, boolean add)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        if (add) {
            JSONObject object = getElementJson(remoteProjectRoleActor.getTypeString(),
                    getElementJsonArray(remoteProjectRoleActor.getForJson()));
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.setPostData(object);
        } else {
            Map<String, String> parameters = new HashMap<>();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            parameters.put(remoteProjectRoleActor.getTypeString(), remoteProjectRoleActor.getForJson());
            requestHelper.setParameters(parameters);
        }

        requestHelper.makeStandardRequest(
                RemoteProject.getRequestRole(remoteProject.getKey(), remoteProjectRole.getId().longValue()));
    }

    /**
     * Returns the first actor whose name equals the given name exactly. If none matches, it throws
     * a ClientException instead of returning null.
     */
    protected RemoteProjectRoleActor getProjectRoleActor(List<RemoteProjectRoleActor> remoteProjectRoleActorList, String name)
            throws ClientException {
        for (RemoteProjectRoleActor projectRoleActor : remoteProjectRoleActorList)
            if (projectRoleActor.getName().equals(name))
                return (projectRoleActor);

        throw new ClientException("'" + name + "' not found as an actor for this role.");
    }

    /**
     * Copies every actor of each non-system-managed role in the source project into the same role
     * of the target project, one request per actor. The role id read from the source project is
     * used for the target endpoint. "already a member" errors are counted apart from failures. Any
     * other error is printed and counted, and any failure at the end raises a ClientException.
     */
    public String copyProjectRoleActors(String projectKey, String toProjectKey)
            throws ClientException, RemoteRestException {
        int goodCount = 0;
        int failCount = 0;
        int alreadyMemberCount = 0;
        // Reads whether the "continue" option was given on the command line. Without it, copying
        // stops after the first role that had any failure, though the rest of that role's actors
        // are still tried.
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(projectKey);
        RemoteProject remoteToProject = client.getProjectHelper().getRemoteProject(toProjectKey);
        List<RemoteProjectRole> remoteProjectRoleList = getRemoteProjectRoleList(remoteProject.getKey(), true, null);
        for (RemoteProjectRole remoteProjectRole : remoteProjectRoleList) {
            // System-managed roles are skipped before any request, with only a verbose warning, so
            // they add to no count.
            if (remoteProjectRole.isSystemManagedRole()) {
                if (client.getVerbose())
                    client.getOut().println("Warning. System managed role " + remoteProjectRole.getName() + " cannot be updated. Ignore request.");
                continue;
            }
            List<RemoteProjectRoleActor> remoteProjectRoleActorList = remoteProjectRole.getActors();
            for (RemoteProjectRoleActor remoteProjectRoleActor : remoteProjectRoleActorList) {
                try {
                    addOrRemoveProjectRoleActor(remoteProjectRoleActor, remoteToProject, remoteProjectRole, true);
                    goodCount++;
                    if (client.getVerbose())
                        client.getOut().println(remoteProjectRoleActor.getName() + " (" + remoteProjectRoleActor.getTypeString() + ") copied.");
                } catch (Exception e) {
                    if (!e.toString().contains("already a member")) {
                        client.getOut().println(exceptionMessage(e));
                        failCount++;
                    } else {
                        alreadyMemberCount++;
                        if (client.getVerbose())
                            client.getOut().println(remoteProjectRoleActor.getName() + " (" + remoteProjectRoleActor.getTypeString() + ") is already a member. Ignore.");
                    }
                }
            }
            if (!continueOnError) {
                if (failCount > 0)
                    break;
            }
        }
        String output =  goodCount + " role actors copied from " + projectKey + " to project " + toProjectKey + ". ";
        if (alreadyMemberCount > 0)
            output += alreadyMemberCount + " role actors already members. ";
        if (failCount > 0) {
            // Example: 5 copied, 2 already members and 1 failed give "1 role actors failed to be
            // copied. 5 role actors copied from A to project B. 2 role actors already members. ",
            // which is thrown rather than returned.
            output = failCount + " role actors failed to be copied. " + output;
            throw new ClientException(output);
        }

        return(output);
    }
}
