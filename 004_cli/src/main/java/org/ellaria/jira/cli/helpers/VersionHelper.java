package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteVersion;

/**
 * Version operations for one project. Each public action returns a user message, and lookups are
 * filtered by the client's exclude options.
 */
public class VersionHelper extends Helper{

    public VersionHelper(JiraClient clientActual) { super(clientActual); }

    // high level helpers

    /**
     * add a version to a project
     * @param project project
     * @param name version name
     * @param description description
     * @param after version after which to put new version
     * @param startDate start date 
     * @param releaseDate release date
     * @param replace Should it be an update if it exists (true)
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String addVersion(String project, String name, String description, String after, String startDate, String releaseDate, boolean replace) throws ClientException, RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        if (releaseDate != null) { // then check/change it
            // An empty string is kept so it can clear the date. Any other value is converted to
            // the JSON date form.
            releaseDate = releaseDate.equals("") ? "" : client.getDateFormatHelper().getStringAsJsonDate(releaseDate, null);
        }
        if (startDate != null) { // then check/change it
            startDate = startDate.equals("") ? "" : client.getDateFormatHelper().getStringAsJsonDate(startDate, null);
            // This is a plain string comparison, so order only matches dates when both values
            // share the same fixed-width format. It is checked only when both dates are supplied.
            if (releaseDate != null && !releaseDate.equals("") && startDate.compareTo(releaseDate) > 0) {
                throw new ClientException("The start date cannot be after the release date."); // checked only if both are there
            }
        }
        // Passes false for ignoreInvalidAfterVersion, so an unknown after version throws, but only
        // after the new version has already been created.
        return addVersion(remoteProject, name, description, after, startDate, releaseDate, false, replace);
    }

    /**
     * Helper for cloning and other operations
     * @param remoteProject
     * @param name
     * @return message
     * @throws ClientException 
     * @throws RemoteRestException 
     */
    protected String addVersion(RemoteProject remoteProject, String name) throws ClientException, RemoteRestException {
        // No placement and no replace, so an existing name throws.
        return addVersion(remoteProject, name, null, null, null, null, false, false);
    }

    /**
     * Helper for cloning and other operations
     * @param remoteProject
     * @param name
     * @param description
     * @param after version after which to put new version
     * @param startDate start date 
     * @param releaseDate release date
     * @param ignoreInvalidAfterVersion if after version cannot be found, should it be left as the last version instead of failing (true)
     * @param replace Should it be an update if it exists (true)
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected String addVersion(RemoteProject remoteProject, String name, String description, String after, 
            String startDate, String releaseDate, boolean ignoreInvalidAfterVersion, boolean replace) throws ClientException, RemoteRestException {
        String message = "";
        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, name, false);
        if (remoteVersion != null) { // found the version
            if (replace) {
                message = updateVersion(remoteProject, remoteVersion, name, description, after, startDate, releaseDate); // name can't be null here
                client.getReplaceMap().put("version", remoteVersion.getName()); // so that output message can be replaced
                client.getReplaceMap().put("versionId", remoteVersion.getIdString()); // so that output message can be replaced
            } else {
                // Without replace, an existing name (matched ignoring case) is an error rather
                // than an update.
                throw new ClientException(client.getStandardAlreadyExistsMessage(remoteProject, "version", remoteVersion.getName())); 
            }
        } else {
            // The id stays null for the server to assign. The new version starts unreleased,
            // unarchived and not overdue.
            remoteVersion = new RemoteVersion(null, name, description);
            remoteVersion.setProjectKey(remoteProject.getKey());
            remoteVersion.setProjectId(remoteProject.getId());
            remoteVersion.setArchived(false);
            remoteVersion.setReleased(false);
            remoteVersion.setOverdue(false);
            remoteVersion.setStartDate(startDate);
            remoteVersion.setReleaseDate(releaseDate); 
            message = addVersion(remoteProject, remoteVersion, after, message, ignoreInvalidAfterVersion);
        }
        return message;
    }

    /**
     * Helper for cloning and other operations
     * @param remoteProject
     * @param inputRemoteVersion : in/out : Must be full version object; its project id and key will be set
     * @param after version after which to put copied version. Can be version name or "-1" for first. Must exist unless ignoreInvalidAfterVersion
     * @param message
     * @param ignoreInvalidAfterVersion if after version cannot be found, should it be left as the last version instead of failing (true)
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected String addVersion(RemoteProject remoteProject, RemoteVersion inputRemoteVersion, String after, String message, 
            boolean ignoreInvalidAfterVersion) throws ClientException, RemoteRestException {
        inputRemoteVersion.setProjectId(remoteProject.getId());
        inputRemoteVersion.setProjectKey(remoteProject.getKey());
        // The version is created on the server before the after version is resolved. If the after
        // lookup throws, the new version stays at the end of the list.
        RemoteVersion remoteVersion = addVersion(inputRemoteVersion);
        // Keeps the cached project list current so later lookups in this run, such as the
        // autoVersion re-read, see the new version without going back to the server.
        if (remoteProject.getVersions() != null) {
            remoteProject.getVersions().add(remoteVersion); // so that can lookup later without going back to server        
        }
        client.getReplaceMap().put("version", remoteVersion.getName()); // so that output message can be replaced
        client.getReplaceMap().put("versionId", remoteVersion.getIdString()); // so that output message can be replaced
        String afterMessage = " as the last version";
        boolean move = StringUtils.isNotBlank(after);
        RemoteVersion afterVersion = null;
        if (move) {
            if ("-1".equals(after)) {
                afterMessage = " as the first version";
            } else {
                // When ignoreInvalidAfterVersion is false this lookup throws if the version is
                // missing. A null result only happens when ignoring, and then no move is made.
                afterVersion = getRemoteVersion(remoteProject, after, !ignoreInvalidAfterVersion);
                if (afterVersion != null) {
                    afterMessage = " after version " + after;
                } else {                
                    move = false;
                }
            }
        }
        if (move) {
            moveVersion(remoteVersion.getIdString(), afterVersion == null ? "-1" : afterVersion.getIdString());
        }
        // Every ". " in the standard message becomes afterMessage followed by ".". For example,
        // with after "-1", "Added. " becomes "Added as the first version.". A message with no ". "
        // gets no placement text.
        return client.getStandardAddedMessage(remoteProject, "version", remoteVersion).replace(". ", afterMessage + ".");
    }

    /**
     * Move a version after a given version, first if after is "-1", or last if after is ""
     * @param versionId
     * @param afterId 
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public void moveVersion(String versionId, String afterId) throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();
        // "-1" and "" are sentinels for the first and last positions. Any other value is sent as
        // the id of the version to follow.
        if ("-1".equals(afterId)) {
            json.put("position", "First");
        } else if ("".equals(afterId)) {
            json.put("position", "Last");
        } else {
            json.put("after", afterId);            
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("version/" + versionId + "/move");
    }

    /**
     * Adds version to remote project, no messaging or output handling
     * @param remoteVersion
     * @return new RemoteVersion that was created
     * @throws ClientException
     * @throws RemoteRestException
     */
    public RemoteVersion addVersion(RemoteVersion remoteVersion) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(remoteVersion.getJson());
        helper.makeStandardRequest("/version");
        // Built from the server response, so it carries the server-assigned id that the move step
        // needs.
        return new RemoteVersion(helper.getResponseJson());
    }

    /*
     * Copy a version
     * @param project
     * @param version version name
     * @param toProject
     * @param toVersion version name to copy to
     * @param replace Should it be an update if it exists (true)
     * @param description
     * @param after version after which to put copied version. Can be version name or "-1" for first
     * @param startDate start date 
     * @param releaseDate release date
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String copyVersion(String project, String version, String toProject, 
            String toVersion, boolean replace, String description, String after, String startDate, String releaseDate) throws ClientException, RemoteRestException {
        return copyVersion(getProject(project), version, toProject, toVersion, replace, 
               description, true, after, startDate, releaseDate);
    }

    /**
     * Copy a version from one project to another, maybe same source and target project. Helper for mainline
     * @param remoteProject
     * @param version version name
     * @param toProject
     * @param toVersion
     * @param replace Should it be an update if it exists (true)
     * @param description
     * @param useParameters should the description parameter override the source description
     * @param after version after which to put copied version. Can be version name or "-1" for first
     * @param startDate start date 
     * @param releaseDate release date
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String copyVersion(RemoteProject remoteProject, String version, String toProject, 
            String toVersion, boolean replace, String description, boolean useParameters, String after, 
            String startDate, String releaseDate) throws ClientException, RemoteRestException {
        boolean sameProject = remoteProject.getKey().equalsIgnoreCase(toProject);
        // Copying a version onto itself is rejected. The key and name comparisons ignore case.
        if (sameProject && version.equalsIgnoreCase(toVersion)) {
            throw new ParameterClientException("Either name must differ from version or toProject must differ from project."); 
        }
        // Reuses the source project when the keys match, which avoids a second project read.
        RemoteProject remoteToProject = sameProject ? remoteProject : getProject(toProject); // save some time by avoiding a superfluous project get

        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, version, true);
        String message = "";
        RemoteVersion remoteToVersion = null;
        // Without replace no lookup is made, so the add path always runs.
        if (replace) { // see if it exists
            remoteToVersion = getRemoteVersion(remoteToProject, toVersion, false);
        }
        if (remoteToVersion != null) { // then swapping out version that already exists
            // Null parameters fall back to the source version's values, so a replace keeps the
            // source description and dates unless overridden.
            message = updateVersion(remoteToProject, remoteToVersion, toVersion, 
                    description != null ? description : remoteVersion.getDescription(), after, 
                    startDate != null ? startDate : remoteVersion.getStartDate(client.getDateFormatHelper()), 
                    releaseDate != null ? releaseDate : remoteVersion.getReleaseDate(client.getDateFormatHelper())); 
        } else { // else better add since it does not exist
            boolean ignoreInvalidAfterVersion = false;
            // Only the plain copy path (useParameters false), with no placement given and a
            // different target project, derives a placement.
            if (!useParameters && after == null && !sameProject) {
                RemoteVersion beforeVersion = getBeforeVersion(remoteProject, version);
                if (beforeVersion != null) { // in another project, copy it near the previous one if it exists
                    after = beforeVersion.getName();
                    // If the target project lacks the derived after version, the copy is added
                    // last instead of failing.
                    ignoreInvalidAfterVersion = true; // Will not fail but rather just add at end for another project to allow a missing previous version
                }
            } // else copying within the same project, could already have previous version so same as if adding
            
            // Dates are converted only on the add path. The replace path above hands them to
            // updateVersion, which converts them itself.
            if (releaseDate != null) { // then override
                releaseDate = releaseDate.equals("") ? "" : client.getDateFormatHelper().getStringAsJsonDate(releaseDate, null);
                remoteVersion.setReleaseDate(releaseDate);
            }
            if (startDate != null) { // then override it
                startDate = startDate.equals("") ? "" : client.getDateFormatHelper().getStringAsJsonDate(startDate, null);
                if (releaseDate != null && !releaseDate.equals("") && startDate.compareTo(releaseDate) > 0) { // checked only if both are there
                    throw new ClientException("The start date cannot be after the release date."); 
                }
                remoteVersion.setStartDate(startDate);
            }
            // The description parameter is used only when useParameters is true. Otherwise the
            // source description is kept.
            if ( useParameters && description != null) { // override description; otherwise keep the source description
                remoteVersion.setDescription(description);
            }
            // The looked-up source object is renamed, moved to the target project by addVersion,
            // and sent as the new version's body.
            remoteVersion.setName(toVersion);
            message = addVersion(remoteToProject, remoteVersion, after, message, ignoreInvalidAfterVersion);
        }
        return message;
    }

    /**
     * Copy a version from one project to another. Helper for other functions
     * @param remoteProject
     * @param version version name
     * @param toProject
     * @param toVersion version name to copy to
     * @param replace Should it be an update if it exists (true)
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String copyVersion(RemoteProject remoteProject, String version, String toProject, String toVersion, boolean replace) throws ClientException, RemoteRestException {
        return copyVersion(remoteProject, version, toProject, toVersion, replace, null, false, null, null, null);
    }

    /**
     * Copy all versions from one project to another project. Existing versions will be updated if replace is true.
     * Continue option allows copy to continue on exception
     * @param srcProject
     * @param destProject
     * @param replace Should it be an update if it exists (true)
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String copyVersions(String srcProject, String destProject, boolean replace) throws ClientException, RemoteRestException {
        return copyVersions(getProject(srcProject), destProject, replace);
    }

    /**
     * Copy all versions from one project to another project. Existing versions will be updated if replace is true.
     * Continue option allows copy to continue on exception
     * @param srcRemoteProject
     * @param destProject
     * @param replace Should it be an update if it exists (true)
     * @return message
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String copyVersions(RemoteProject srcRemoteProject, String destProject, boolean replace) throws ClientException, RemoteRestException {
        int goodCount = 0;
        int failCount = 0;
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        // Copies the versions in project order, after the exclude options have filtered them.
        List<RemoteVersion> list = getVersionList(srcRemoteProject, Integer.MAX_VALUE, null);
        StringBuilder builder = new StringBuilder();
        for (RemoteVersion version : list) {
            try {
                // Catches every exception so one bad version is counted instead of ending the
                // copy.
                String message = copyVersion(srcRemoteProject, version.getName(), destProject, version.getName(), replace);
                builder.append(message).append('\n');
                ++goodCount;
            } catch (Exception e) {
                client.getOut().println(CliUtils.exceptionMessage(e));
                ++failCount;
            }
            // Without continue, the loop stops after the first failure and the rest of the
            // versions are not attempted.
            if (!continueOnError && failCount > 0) {
                break;
            }
        }
        if (failCount > 0) {
            builder.append(failCount).append(" versions failed to be copied. ").append('\n');
        }     
        builder.append(goodCount).append(" versions copied from " + srcRemoteProject.getKey() + " to project " + destProject + ".");
        if (failCount > 0) {
            // Any failure turns the whole result into an exception, so the success messages only
            // reach the user inside its text.
            throw new ClientException(builder.toString());
        }
        return builder.toString();
    }

    /**
     * Helper for copy option. 
     * @param remoteProject
     * @param name
     * @return null if not found 
     * @throws ClientException
     * @throws RemoteRestException 
     */
    protected RemoteVersion getBeforeVersion(RemoteProject remoteProject, String name) throws ClientException, RemoteRestException {
        List<RemoteVersion> list = getVersionList(remoteProject, Integer.MAX_VALUE, null);
        int index = list.indexOf(RemoteVersion.findByNameOrIdIgnoreCase(name, list));
        return index > 0 ? list.get(index - 1) : null;
    }

    /**
     * Get JSON for a given versionId
     * @param versionId
     * @return JSONObject with version data
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public JSONObject getVersion(String versionId) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("version/" + versionId);
        return client.getJsonWithVerboseLogging(helper.getResponseData());
    }

    /**
     * Delete a version for a project
     * @param project
     * @param name version name
     * @param affectsSwapVersion version name to move affected issues to, or blank for none
     * @param fixSwapVersion version name to move fix issues to, or blank for none
     * @param doContinue if user provides version that does not exist, should it ignore
     * @return messages
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public String deleteVersion(String project, String name, String affectsSwapVersion, 
            String fixSwapVersion, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, name, false);
        String message;
        if (remoteVersion == null) { // then nothing to do
            message = CliUtils.quoteString(name) + " is not a version for project " + remoteProject.getKey() + ".";
            // With doContinue, a missing version becomes a message instead of an error.
            if (!doContinue) {
               throw new ClientException(message);
            } else {
                message = message + " Delete request ignored.";
            }
        } else {
            String affectsSwapVersionId = null;
            // With autoVersion on, a missing swap target is created. Without it, an unknown name
            // throws before anything is deleted.
            if (StringUtils.isNotBlank(affectsSwapVersion)) { // then swapping affects for this one
                affectsSwapVersionId = getRemoteVersionWithAutoVersion(remoteProject, affectsSwapVersion, true).getIdString();
            }
            String fixSwapVersionId = null;
            if (StringUtils.isNotBlank(fixSwapVersion)) { // then swapping fix for this one
                fixSwapVersionId = getRemoteVersionWithAutoVersion(remoteProject, fixSwapVersion, true).getIdString();
            }
            deleteVersion(remoteVersion.getIdString(), affectsSwapVersionId, fixSwapVersionId);
            message = client.getStandardDeletedMessage(remoteProject, "version", name);
        }
        return message;
    }

    /**
     * Delete a version by id
     * @param versionId 
     * @param affectsSwapVersionId version id to move affected issues to, or null for none
     * @param fixSwapVersionId version id to move fix issues to, or null for none
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public void deleteVersion(String versionId, String affectsSwapVersionId, String fixSwapVersionId) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        // Swap parameters are sent only for the ids given. With neither, the request carries no
        // parameters.
        if (affectsSwapVersionId != null) { // then swapping affects for this one
            parameters.put("moveAffectedIssuesTo", affectsSwapVersionId);
            parameters.put("affects", "swap");
        }
        if (fixSwapVersionId != null) { // then swapping fix for this one
            parameters.put("moveFixIssuesTo", fixSwapVersionId);
            parameters.put("fix", "swap");
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.DELETE);
        helper.setParameters(parameters);
        helper.makeStandardRequest("version/" + versionId);
    }

    /**
     * Update a version. Helper
     * @param project
     * @param version version
     * @param name new name for version, or null to leave
     * @param description new version description
     * @param after Move version after specified version name
     * @param startDate start date 
     * @param releaseDate release date
     * @return messages
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public String updateVersion(String project, String version, String name, String description, String after,
            String startDate, String releaseDate) throws ClientException, RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        return updateVersion(getProject(project), getRemoteVersion(remoteProject, version, true), 
                name, description, after, startDate, releaseDate);
    }

    /**
     * Update name, description and dates on remoteVersion. Helper for copy
     * @param remoteVersion 
     * @param name new name for version, or null to leave
     * @param description new version description
     * @param after Move version after specified version name
     * @param startDate start date 
     * @param releaseDate release date
     * @return messages
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public String updateVersion(RemoteProject remoteProject, RemoteVersion remoteVersion, String name, String description, String after,
            String startDate, String releaseDate) throws ClientException, RemoteRestException {
        String formerName = remoteVersion.getName();
        String afterMessage = "";
        // A move happens whenever after is not null. "" means last, "-1" means first, and any
        // other value is a version name or id.
        boolean move = after != null;
        // A blank name keeps the current name. Null description or dates leave those fields
        // unchanged.
        if (StringUtils.isNotBlank(name)) {
            remoteVersion.setName(name);
        }
        if (description != null) {
            remoteVersion.setDescription(description);
        }
        if (startDate != null) {
            // Dates are normalised to yyyy-MM-dd before the update is sent.
            remoteVersion.setStartDate(client.getDateFormatHelper().convertDateString(startDate, "yyyy-MM-dd"));      
        }
        if (releaseDate != null) {
            remoteVersion.setReleaseDate(client.getDateFormatHelper().convertDateString(releaseDate, "yyyy-MM-dd"));      
        }        
        // Fields are saved before the move, so a failing move leaves the field changes in place.
        updateVersion(remoteVersion);
        if (move) {
            String afterId = "";
            if (after != null) { // then translate the version name to an ID to be moved after
                if ("-1".equals(after)) {
                    afterId = "-1";
                } else if (!"".equals(after)) { // "" is the last version
                    // With autoVersion on, a missing after version is created first.
                    afterId = getRemoteVersionWithAutoVersion(remoteProject, after, true).getIdString();
                    afterMessage = "Version will be after version: " + after + ".";
                } else if (after != null) { // then put it last
                    // "Last" means after the last version passing the exclude filters. An empty
                    // list leaves afterId as "", which moveVersion sends as position Last.
                    List<RemoteVersion> list = getVersionList(remoteProject, Integer.MAX_VALUE, null);
                    if (list.size() > 0) {
                        afterId = list.get(list.size() - 1).getIdString();
                    }
                    afterMessage = "Version will be the last version.";
                }
            }
            if (afterId.equals("-1")) {
                afterMessage = "Version will be the first version.";
            }
            moveVersion(remoteVersion.getIdString(), afterId);            
        }
        // The name comparison is case-sensitive, so a change in case alone is reported as a
        // rename.
        String nameMessage = StringUtils.equals(formerName, remoteVersion.getName()) ? "" : " Version was formerly named: " + formerName + ".";
        return client.getStandardUpdatedMessage(remoteProject, "version", remoteVersion) + afterMessage + nameMessage;
    }

    /**
     * Updates remoteVersion on server, no messages or output
     * @param remoteVersion
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public void updateVersion(RemoteVersion remoteVersion) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.PUT);
        helper.setPostData(remoteVersion.getJson());
        helper.makeStandardRequest("version/" + remoteVersion.getId());
    }

    /**
     * Get info for a version
     * @param project
     * @param version version name
     * @return output
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public String getVersion(String project, String version) throws ClientException, RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, version, true);
        StringBuilder builder = new StringBuilder();
        remoteVersion.appendFormattedOutput(builder, client.getDateFormatHelper());
        builder.append("\n");
        String message = "Data for version: " + version;
        return client.standardFinishNew(message, builder);
    }

    /**
     * Release a version
     * @param project
     * @param version version name
     * @param release if true release, so set released to true
     * @param releaseDate release date (leave null and defaulting will happen, "" to clear it)
     * @param description version description
     * @param dateFormatHelper
     * @param doContinue if version is already in the requested state, should it ignore
     * @return messages
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public String releaseVersion(String project, String version, boolean release, String releaseDate, String description,
            DateFormatHelper dateFormatHelper, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteVersion remoteVersion = getRemoteVersion(getProject(project), version, true);
        String message = version + (release ? " " : " un") + "released.";
        // Compared with the cached state. When the version is already in the requested state and
        // doContinue is false, nothing is sent to the server.
        boolean alreadyInCorrectState = release == remoteVersion.getReleased();
        if (alreadyInCorrectState) {
            message = release ? "The version you are trying to release has already been released." 
                              : "The version you are trying to unrelease has not been released."; 
            if (!doContinue) {
                throw new ClientException(message);
            }
            message = message + " Ignore.";
        }
        boolean settingReleaseDate = releaseDate != null;
        if (settingReleaseDate) { // then user set the release date, so format it to pass to Jira
            // An empty string is passed through as-is so the server clears the date. Null means
            // the date is left to the defaulting below.
            releaseDate = releaseDate.equals("") ? "" // this will clear it
                : dateFormatHelper.convertDateString(releaseDate, dateFormatHelper.getDefaultShortDateFormat());
        }
        else if (!alreadyInCorrectState && release && StringUtils.isBlank(remoteVersion.getReleaseDate())) {
            settingReleaseDate = true; // then need to set it to something.
            // Server time is cut to the day. For example, 2020-03-04T10:11:12.000+0000 becomes
            // 2020-03-04. The local clock is used when the server gives no time.
            String currentTime = client.getRemoteServerInfo(false).getTime();
            if (StringUtils.isNotBlank(currentTime)) {
                releaseDate = dateFormatHelper.convertDateString(currentTime, 
                        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd"); // truncate at day
            } else {
                Calendar calendarNow = Calendar.getInstance();
                releaseDate = CliUtils.getCalendarAsString(calendarNow, "yyyy-MM-dd"); 
            }
        }
        // The server is called when the state changes or a date is being set. In the
        // already-correct state with doContinue and an explicit date, the date is still updated.
        if (!alreadyInCorrectState || settingReleaseDate) { // then call server to update it
            releaseVersion(remoteVersion.getIdString(), release, releaseDate, description);
        }
        // A null releaseDate means the date was neither given nor defaulted, so the existing one
        // is reported. After clearing with "", the message says no release date is set.
        boolean haveReleaseDate = StringUtils.isNotBlank(releaseDate) || 
                (releaseDate == null && StringUtils.isNotBlank(remoteVersion.getReleaseDate())); // if not setting it, get it from version
        if (haveReleaseDate) { // if we set it above then use it too for our message, or if it already was set and no date parameter
            releaseDate = dateFormatHelper.getJsonDateAsString(releaseDate == null ? remoteVersion.getReleaseDate() : releaseDate, false);
        }
        String releaseDateMessage = (haveReleaseDate ? // then should be there, unless it was just successfully cleared
                " Release date is " + (alreadyInCorrectState ? "unchanged at " : "") + releaseDate : " No release date is set") + ".";
        return message + releaseDateMessage;
    }

    /**
     * Release a version
     * @param versionId version id
     * @param release if true release, so set released to true
     * @param releaseDate release date, or null to leave
     * @param description version description, or null to leave
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public void releaseVersion(String versionId, boolean release, String releaseDate, String description) throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();
        // released is always sent. Null date or description is omitted, so the server keeps the
        // current value.
        json.put("released", release);
        if (releaseDate != null) {
           json.put("releaseDate", releaseDate);
        }
        if (description != null) {
           json.put("description", description);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("version/" + versionId);        
    }

    /**
     * archive a version
     * @param project
     * @param version version name
     * @param archive if true archive, so set archived to true
     * @param description version description, or null to leave
     * @param doContinue
     * @return messages
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public String archiveVersion(String project, String version, boolean archive, String description, boolean doContinue) throws ClientException, RemoteRestException {
        String message;
        RemoteVersion remoteVersion = getRemoteVersion(getProject(project), version, true);
        message = version + (archive ? " " : " un") + "archived.";
        boolean alreadyInCorrectState = archive == remoteVersion.getArchived();
        if (alreadyInCorrectState) {
            message = archive ? "The version you are trying to archive has already been archived."
                              : "The version you are trying to unarchive has not been archived.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            message = message + " Ignore.";
        } else {
            // The server is only called when the archived state changes, so the description is not
            // applied when the version is already in that state.
            archiveVersion(remoteVersion.getIdString(), archive, description);
        }
        return message;
    }

    /**
     * archive a version
     * @param versionId version id
     * @param archive if true archive, so set archived to true
     * @param description version description, or null to leave
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public void archiveVersion(String versionId, boolean archive, String description) throws ClientException, RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("archived", archive);
        if (description != null) {
           json.put("description", description);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("version/" + versionId);        
    }

    /**
     * Get all versions for a project
     * @param project
     * @param outputFormat
     * @return output
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public String getVersionList(String project, int limit, Pattern pattern, int outputFormat) throws ClientException, RemoteRestException {
        RemoteProject remoteProject = getProject(project);
        List<RemoteVersion> list = getVersionList(remoteProject, limit, pattern);
        
        StringBuilder builder = new StringBuilder();
        // The header is skipped when appending to an existing file so it is not repeated mid-file.
        if (!client.isExistingFileWithAppend()) { // then since it is a new file put out the header
            // The project column is added to both the header and each row when outputFormat is
            // above 2. The two checks must stay in step or the columns shift.
            if (outputFormat > 2) { // then add project name
                builder.append("\"Project\",");             
            }
            RemoteVersion.appendCsvHeader(builder, outputFormat);
            builder.append('\n');
        }
        for (RemoteVersion entry : list) {
            if (outputFormat > 2) { // then add project name
                CliUtils.appendDoubleQuoteStringWithComma(builder, remoteProject.getKey());
            }
            entry.appendCsv(builder, outputFormat, client.getDateFormatHelper());
            builder.append('\n');
        }
        String message = list.size() + " versions for project: " + remoteProject.getKey();
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * helper to find full list
     * @param remoteProject
     * @return list
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public List<RemoteVersion> getVersionList(RemoteProject remoteProject) throws ClientException, RemoteRestException {
        return getVersionList(remoteProject, Integer.MAX_VALUE, null);
    }

    /**
     * helper to find versions filtered by the exclude options and an optional name pattern
     * @param remoteProject
     * @param limit maximum number of versions returned
     * @param pattern optional pattern to filter on
     * @return list
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public List<RemoteVersion> getVersionList(RemoteProject remoteProject, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // These exclude options are read on every call, so every helper that goes through this
        // method is filtered, including the lookups in getRemoteVersion and the whole-project
        // copy. It is not only the list output.
        boolean excludeReleased = client.hasOption("excludeReleased");
        boolean excludeArchived = client.hasOption("excludeArchived");
        boolean excludeOverdue = client.hasOption("excludeOverdue");
        boolean excludeNotReleased = client.hasOption("excludeNotReleased");
        boolean excludeNotArchived = client.hasOption("excludeNotArchived");
        boolean excludeNotOverdue = client.hasOption("excludeNotOverdue");
        List<RemoteVersion> list = new ArrayList<>();
        // A project with no version list yields an empty list rather than an error.
        if (remoteProject.getVersions() != null) { // could be null
            for (RemoteVersion entry : remoteProject.getVersions()) {
                if ((excludeReleased && entry.getReleased()) || (excludeArchived && entry.getArchived()) || (excludeOverdue && entry.getOverdue()) ||
                    (excludeNotReleased && !entry.getReleased()) || (excludeNotArchived && !entry.getArchived()) || (excludeNotOverdue && !entry.getOverdue()) ||
                    (pattern != null && !pattern.matcher(entry.getName()).matches())) {
                    continue;
                }
                list.add(entry);
                // The size check runs after adding, so a limit of 0 or less still returns one
                // matching version. A limit of 3 returns at most the first 3 that pass the
                // filters, in project order.
                if (list.size() >= limit) {
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Run line sequence for versions of a given project 
     * @param projectName project name
     * @param limit limit on number of versions to handle
     * @param pattern optional pattern to filter on
     * @return messages
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public String runFromVersionList(String projectName, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        RemoteProject remoteProject = getProject(projectName);
        List<RemoteVersion> list = getVersionList(remoteProject, limit, pattern);
        client.getReplaceMap().put("project", remoteProject.getKey());
        client.getReplaceMap().put("projectId", remoteProject.getIdString());
        for (RemoteVersion entry : list) {
            // After the first failed line, later versions are skipped unless continue is set. The
            // remaining lines for the current version still run.
            if (tracking.noBad() || continueOnError) {            
                // Set per version before the lines are substituted, so each line refers to the
                // current version.
                client.getReplaceMap().put("version", entry.getName());                
                client.getReplaceMap().put("versionId", entry.getIdString());
                for (String line : lineList) {
                    // Replacement runs before the action check so that check sees the substituted
                    // line. It runs again after updateLineWithCommon.
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet)) {
                        line = client.updateLineWithCommon(line);
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) { // run the line and count the result
                            tracking.addGood();
                        } else {
                            tracking.addBad();
                        }
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Get a version for a given name or id (case-insensitive) or throw exception
     * @param remoteProject
     * @param name name for specific version desired
     * @param throwException throw exception if not found
     * @return null if not found (and exception not thrown of course)
     * @throws ClientException
     * @throws RemoteRestException 
     */
    protected RemoteVersion getRemoteVersion(RemoteProject remoteProject, String name, boolean throwException) throws ClientException, RemoteRestException {
        RemoteVersion remoteVersion = remoteProject.getVersions() == null ? null : // could be null
                (RemoteVersion) RemoteVersion.findByNameOrIdIgnoreCase(name, getVersionList(remoteProject, Integer.MAX_VALUE, null));
        if (remoteVersion == null && throwException) {
            throw new ClientException(client.getStandardNotFoundMessage(remoteProject, "version", name));
        }
        return remoteVersion;
    }

    /**
     * Get remote version by name or id, or null if not found and that is OK, also handles autoVersion add if missing
     * @param remoteProject
     * @param name name for specific version desired
     * @param required throw exception if not found and not permitted to automatically add
     * @return RemoteVersion
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public RemoteVersion getRemoteVersionWithAutoVersion(RemoteProject remoteProject, String name, boolean required) throws ClientException, RemoteRestException {
        // With autoVersion on, the first lookup never throws, so a missing version can be added
        // and then read back.
        boolean autoVersion = client.getJsapResult().getBoolean("autoVersion");
        RemoteVersion version = getRemoteVersion(remoteProject, name, required && !autoVersion); 
        if (version == null && autoVersion) {
            String message = addVersion(remoteProject, name);
            client.getOut().println(message); // show the added message
            // The version is found here because addVersion appended it to the project's cached
            // version list. No new server read happens.
            version = getRemoteVersion(remoteProject, name, true); // now this will get it for sure
        }
        return version;        
    } 

    /**
     * Get remote versions by name or id, or null if not found and that is OK, 
     * @param remoteProject
     * @param nameList List name for specific version desired
     * @param required throw exception if not found and not permitted to automatically add
     * @return List of RemoteVersion
     * @throws ClientException
     * @throws RemoteRestException 
     */
    public List<RemoteVersion> getRemoteVersionWithAutoVersion(RemoteProject remoteProject, List<String> nameList, boolean required) throws ClientException, RemoteRestException {
        // Results keep the order of nameList. Entries are null for names that are not found when
        // they are not required and autoVersion is off.
        List<RemoteVersion> list = new ArrayList<>();
        for (String name : nameList) {
            list.add(getRemoteVersionWithAutoVersion(remoteProject, name, required));
        }
        return list;        
   
    }

    /**
     * Resolves the project, including its cached version list, through the project helper.
     */
    protected RemoteProject getProject(String project) throws ClientException, RemoteRestException {
        return client.getProjectHelper().getRemoteProject(project);
    }
}
