package org.ellaria.jira.cli.helpers;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.soap.jira.RemoteProjectRole;
import org.ellaria.common.soap.jira.RemoteProjectRoleActors;
import org.ellaria.common.soap.jira.RemoteRoleActor;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProjectRest;

/**
 * SoapProjectRoleHelper is a helper class for project role commands.
 */
public class SoapProjectRoleHelper extends ProjectRoleHelper {

    public SoapProjectRoleHelper(JiraClient client) {
        super(client);
    }

    /**
     * Get a list of available project roles in Jira
     *
     * @return A CSV output of project roles.
     * @throws CliClient.ClientException
     * @throws RemoteException
     */
    @Override
    public String getProjectRoleList(Pattern pattern) throws CliClient.ClientException, RemoteException {

        StringBuilder result = new StringBuilder();
        RemoteProjectRole[] list = client.getSoapService().getProjectRoles(client.getToken());

        // Generate the CSV file appending to a previous list if requested.
        if (!client.isExistingFileWithAppend()) {
            // The header is skipped when appending to an existing file, so the combined CSV has
            // only one header row.
            result.append("\"Name\",\"Description\",\"Id\"").append('\n');
        }
        for (RemoteProjectRole role : list) {
            result.append(CliUtils.doubleQuoteString(role.getName())).append(",");
            result.append(CliUtils.doubleQuoteString(role.getDescription())).append(",");
            result.append("\"").append(role.getId()).append("\"");
            result.append('\n');
        }

        String message = list.length + " project roles";
        return client.standardFinish(message, list.length > 0, result.toString(), client.getString("encoding"),
                client.getJsapResult().userSpecified("append"));
    }

    /**
     * Find the project role by name or id
     * @param value the project role name or Id
     * @return the RemoteProjectRole model object
     * @throws CliClient.ClientException
     * @throws RemoteException
     */
    protected RemoteProjectRole getRemoteProjectRole(String value) throws
            CliClient.ClientException, RemoteException {

        // Lookup is by name first, ignoring case. The loop has no break, so when several roles
        // match, the last one wins.
        RemoteProjectRole role = null;

        RemoteProjectRole[] list = client.getSoapService().getProjectRoles(client.getToken());
        for (int index = 0; index < list.length; index++) {
            if (list[index].getName().equalsIgnoreCase(value)) {
                role = list[index];
            }
        }
        // The id is tried only when no name matched, so a role named "10002" is preferred over the
        // role whose id is 10002.
        if (role == null) {
            try {
                Long id = Long.parseLong(value);
                for (int index = 0; index < list.length; index++) {
                    if (list[index].getId() == id) {
                        role = list[index];
                    }
                }
            } catch (NumberFormatException ignore) {
                // Not an id either
            }
        }
        // Reached when the value is neither a role name nor a parseable id of a listed role.
        if (role == null) {
            throw new RemoteException("'" + value + "' is not a project role.");
        }

        return role;
    }

    /**
     * Get the id of a project role by name.
     * @param role The project role name.
     * @return The project role id.
     * @throws RemoteException
     */
    @Override
    @Deprecated
    public Long getProjectRoleId(String role) throws RemoteException {

        Long id = null;
        RemoteProjectRole[] list = client.getSoapService().getProjectRoles(client.getToken());

        // The first role whose name matches, ignoring case, wins.
        for (RemoteProjectRole remoteRole : list) {
            if (role.equalsIgnoreCase(remoteRole.getName())) {
                id = remoteRole.getId();
                break;
            }
        }

        if (id == null) {
            throw new RemoteException("Project role with name '" + role + "' could not be found.");
        }

        return id;
    }

    /**
     * Get the name of a project role by id.
     * @param id The project role id.
     * @return The project role name.
     * @throws RemoteException
     */
    @Override
    @Deprecated
    public String getProjectRoleName(Long id) throws RemoteException {

        String result = null;
        RemoteProjectRole[] list = client.getSoapService().getProjectRoles(client.getToken());

        for (RemoteProjectRole remoteRole : list) {
            // id must not be null, because it is dereferenced here.
            if (id.equals(remoteRole.getId())) {
                result = remoteRole.getName();
                break;
            }
        }

        if (result == null) {
            throw new RemoteException("Project role with id " + id + " could not be found.");
        }

        return result;
    }

    /**
     * Retrieve the list of project role actors by project and role.
     * @param project The project of the role actors.
     * @param role The project role of the role actors.
     * @return A message of success.
     * @throws CliClient.ClientException
     * @throws RemoteException
     * @throws AbstractRemoteClient.RemoteRestException
     */
    @Override
    public String getProjectRoleActorList(String project, String role) throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {

        // An outputFormat above 1 adds Project and Role columns to the header and to each row.
        int outputFormat = client.getInteger("outputFormat");
        RemoteProjectRest remoteProject = client.getProjectHelper().getRemoteProjectSoap(project, false);
        RemoteProjectRole[] roleList;
        // "@all", in any case, lists the actors of every role. Any other value must resolve to a
        // single role or an exception is thrown.
        if (role.equalsIgnoreCase("@all")) {
            roleList = client.getSoapService().getProjectRoles(client.getToken());
        }
        else {
            roleList = new RemoteProjectRole[1];
            roleList[0] = getRemoteProjectRole(role);
        }

        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            if (outputFormat > 1) {
                builder.append("\"Project\",\"Role\",");
            }
            builder.append("\"User/Group\",\"Description\",\"Type\"");
            builder.append('\n');
        }
        int count = 0;
        // Sort role actors by type, then by id
        for (RemoteProjectRole projectRole : roleList) {
            RemoteProjectRoleActors actors = client.getSoapService().getProjectRoleActors(client.getToken(),
                    projectRole, remoteProject.getRemoteProjectSoap());
            RemoteRoleActor[] list = actors.getRoleActors();
            // Actors are sorted by type and then by actor id, so output order is stable. Actors of
            // unrecognized types all have id "" and compare as equal.
            Arrays.sort(list, new Comparator<RemoteRoleActor>() {
                @Override
                public int compare(RemoteRoleActor o1, RemoteRoleActor o2) {
                    if (o1.getType().equals(o2.getType())) {
                        return getActorId(o1).compareTo(getActorId(o2));
                    }
                    else {
                        return o1.getType().compareTo(o2.getType());
                    }
                }
            });
            for (RemoteRoleActor actor : list) {
                if (outputFormat > 1) {
                    CliUtils.appendDoubleQuoteStringWithComma(builder, remoteProject.getKey());
                    CliUtils.appendDoubleQuoteStringWithComma(builder, projectRole.getName());
                }
                CliUtils.appendDoubleQuoteStringWithComma(builder, getActorId(actor));
                CliUtils.appendDoubleQuoteStringWithComma(builder, actor.getDescriptor());
                CliUtils.appendDoubleQuoteString(builder, actor.getType());
                builder.append('\n');
                count++;
            }
        }

        String message = count + " project role actors";
        return client.standardFinish(message, count > 0, builder.toString(), client.getString("encoding"),
                client.getJsapResult().userSpecified("append"));
    }

    @Override
    protected String getActorId(RemoteRoleActor actor) {
        // Only user and group actors get an id. Any other type yields an empty string.
        String id = "";
        // User actors are identified by user name, group actors by descriptor
        if (actor.getType().equals("atlassian-user-role-actor")) {
            // Only the first user is used, and at least one user must be present or the array
            // access throws.
            id = actor.getUsers()[0].getName();
        }
        else if (actor.getType().equals("atlassian-group-role-actor")) {
            id = actor.getDescriptor();
        }
        return id;
    }

    /**
     * Add or remove the user and/or group actors given by parameters.
     * @param project The project of the role actors.
     * @param role The project role to be updated.
     * @param add True to add, false to remove.
     * @return A message of success.
     * @throws CliClient.ClientException
     * @throws RemoteException
     * @throws AbstractRemoteClient.RemoteRestException
     */
    @Override
    public String addOrRemoveProjectRoleActors(String project, String role, boolean add) throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {

        RemoteProjectRest remoteProject = client.getProjectHelper().getRemoteProjectSoap(project, false);
        RemoteProjectRole remoteRole = getRemoteProjectRole(role);

        String userId = client.getString("userId");
        String group = client.getString("group");
        // At least one of userId or group is required. Both may be given together.
        if (userId.equals("") && group.equals("")) {
            throw new CliClient.ParameterClientException("Either userId or group must be specified.");
        }
        return addOrRemoveProjectRoleActors(remoteProject, remoteRole, userId, group, add);
    }

    /**
     * Add or remove user and/or group actors of a project role.
     * @param project The project of the role actors.
     * @param role The role actor to be updated.
     * @param userId User id to update or empty if group is defined.
     * @param group Group to update or empty if userId is defined.
     * @param add True to add, false to remove.
     * @return A message of success.
     * @throws CliClient.ClientException
     * @throws RemoteException
     */
    public String addOrRemoveProjectRoleActors(RemoteProjectRest project, RemoteProjectRole role,
            String userId, String group, boolean add)
            throws CliClient.ClientException, RemoteException {
        // Users are processed before groups. If the user call throws, the group is not processed.
        if (!userId.equals("")) {
            addOrRemoveProjectRoleActors(userId, "atlassian-user-role-actor", project, role, add);
        }

        if (!group.equals("")) {
            addOrRemoveProjectRoleActors(group, "atlassian-group-role-actor", project, role, add);
        }

        return "'" + role.getName() + "' role updated for project " + project.getKey();
    }

    /**
     * Add or remove a comma separated list of actors of one type.
     *
     * @param actors Comma separated actor names.
     * @param actorType The role actor type.
     * @param project The project of the role actors.
     * @param role The project role to be updated.
     * @param add True to add, false to remove.
     * @throws org.ellaria.common.soap.jira.RemoteException
     * @throws RemoteException
     */
    protected void addOrRemoveProjectRoleActors(String actors, String actorType, RemoteProjectRest project,
            RemoteProjectRole role, boolean add)
            throws org.ellaria.common.soap.jira.RemoteException, RemoteException {
        // Names are trimmed, and trailing empty entries are dropped by split, so "a, b," becomes
        // ["a", "b"].
        String[] list = actors.split(",");
        for (int i = 0; i < list.length; i++) {
            list[i] = list[i].trim();
        }
        // The whole list is sent in a single SOAP call.
        if (add) {
            client.getSoapService().addActorsToProjectRole(client.getToken(), list, role,
                    project.getRemoteProjectSoap(), actorType);
        }
        else {
            client.getSoapService().removeActorsFromProjectRole(client.getToken(), list, role,
                    project.getRemoteProjectSoap(), actorType);
        }
    }

    /**
     * Copy project role actors between projects
     * @param project The source project
     * @param toProject The target project
     * @return A message of success.
     * @throws RemoteException
     */
    @Override
    public String copyProjectRoleActors(String project, String toProject) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        int goodCount = 0;
        int failCount = 0;
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        // Both projects are resolved before anything is copied, so an unknown project fails with
        // no changes made.
        RemoteProjectRest remoteProject = client.getProjectHelper().getRemoteProjectSoap(project, false);
        RemoteProjectRest remoteToProject = client.getProjectHelper().getRemoteProjectSoap(toProject, false);

        RemoteProjectRole[] roleList = client.getSoapService().getProjectRoles(client.getToken());
        for (RemoteProjectRole role : roleList) {
            RemoteProjectRoleActors actors = client.getSoapService().getProjectRoleActors(client.getToken(), role,
                    remoteProject.getRemoteProjectSoap());
            RemoteRoleActor[] list = actors.getRoleActors();
            for (RemoteRoleActor actor : list) {
                try {
                    // Actors are added one at a time, so one failure does not block the other
                    // actors in the role. A user actor is copied by its first user name only.
                    addOrRemoveProjectRoleActors(getActorId(actor), actor.getType(), remoteToProject, role, true);
                    goodCount++;
                } catch (Exception exception) {
                    // If the actor was already a member, ignore the error
                    if (!exception.toString().contains("already a member")) {
                        client.getOut().println(exception.toString());
                        failCount++;
                    }
                }
            }
            // The stop check runs only after a role is finished, so every actor in the current
            // role is still attempted.
            if (!continueOnError && (failCount > 0)) { // Want to stop on first failure?
                break;
            }
        }
        String goodMessage = goodCount + " role actors copied from " + project + " to project " + toProject + '.';
        // Any failure throws, even when continue was given. Actors already added stay in the
        // target project.
        if (failCount > 0) {
            final String failedMessage = failCount + " role actors failed to be copied. ";
            throw new RemoteException(failedMessage + goodMessage);
        }
        return goodMessage;
    }
}
