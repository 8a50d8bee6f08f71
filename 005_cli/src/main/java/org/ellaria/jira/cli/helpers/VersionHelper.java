package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteVersion;

/**
 * Helper class for JIRA version operations. 
 *
 */
public class VersionHelper extends JiraHelper 
{
    public VersionHelper(JiraClient client)
    {
        super(client);
    }

    /**
     * Add the specified version
     * 
     * @param project key of the project that the version is to be added to
     * @param name name of the version
     * @param description description of the version
     * @param after name of the existing version the new version is to be placed after
     * @param startDate start date of version
     * @param releaseDate release date of version
     * @param replace should an existing version with same name be replaced
     * @return message for creation or update
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String addVersion(String project, String name, String description, String after, String startDate, String releaseDate, boolean replace)
        throws ClientException, RemoteRestException
    {
        RemoteProject remoteProject = getProject(project);

        // Dates are posted to the server in JSON format
        if (releaseDate != null)
            releaseDate = releaseDate.equals("") ? "" : client.getDateFormatHelper().getStringAsJsonDate(releaseDate, null);
        // The release date is converted first so the check below compares two converted strings.
        // An empty string is kept, and null leaves the date unset.
        if (startDate != null)
        {
            startDate = startDate.equals("") ? "" : client.getDateFormatHelper().getStringAsJsonDate(startDate, null);
            // Both dates are already converted here, so the check compares JSON date strings as
            // text. That matches date order only while the JSON form is fixed-width and year
            // first. An empty release date sorts before any non-empty start date, so that pair is
            // rejected.
            if (releaseDate != null && !releaseDate.equals("") && startDate.compareTo(releaseDate) > 0)
                throw new ClientException("The start date cannot be after the release date.");
        }
        // The after name must exist here, because an unknown after version fails the add.
        return addVersion(remoteProject, name, description, after, startDate, releaseDate, false, replace);
    }

    /**
     * Add a version to a project with minimal information.
     * 
     * @param remoteProject project to add version to
     * @param name name of added version
     * @return message to display for creation or update
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected String addVersion(RemoteProject remoteProject, String name)
        throws ClientException, RemoteRestException
    {
        // Used for autoVersion: no dates, no description and no move, and it fails if the name
        // already exists.
        return addVersion(remoteProject, name, null, null, null, null, false, false);
    }

    /**
     * Add or replace the specified version. Date strings are already in JSON format
     * 
     * @param remoteProject project to add version to
     * @param name name of version
     * @param description description of version
     * @param after name of the existing version to place the new version after
     * @param startDate Json date
     * @param releaseDate Json date
     * @param ignoreInvalidAfterVersion do not fail if the after version is not found
     * @param replace if true, replace any existing version
     * @return message to display for creation or update
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected String addVersion(RemoteProject remoteProject, String name, String description, String after, String startDate, String releaseDate, boolean ignoreInvalidAfterVersion, boolean replace)
        throws ClientException, RemoteRestException
    {
        String message = "";

        // See if the version already exists.
        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, name, false);
        if (remoteVersion != null)
        {
            // An existing name becomes an update when replace is set. In that case after follows
            // update rules: an empty value moves the version last and "-1" moves it first. The add
            // rules differ, since a blank value means no move.
            if (!replace)
                throw new ClientException(client.getStandardAlreadyExistsMessage(remoteProject, "version", remoteVersion.getName()));

            // Actually an update
            message = updateVersion(remoteProject, remoteVersion, name, description, after, startDate, releaseDate);

            // Record the updated version name and id for replacement variables
            client.getReplaceMap().put("version", remoteVersion.getName());
            client.getReplaceMap().put("versionId", remoteVersion.getIdString());
        }
        else
        {
            // Normal add
            remoteVersion = new RemoteVersion(null, name, description);
            remoteVersion.setProjectKey(remoteProject.getKey());
            remoteVersion.setProjectId(remoteProject.getId());
            remoteVersion.setArchived(false);
            remoteVersion.setReleased(false);
            remoteVersion.setOverdue(false);
            remoteVersion.setStartDate(startDate); // date string is already in JSON format
            remoteVersion.setReleaseDate(releaseDate); // date string is already in JSON format
            message = addVersion(remoteProject, remoteVersion, after, message, ignoreInvalidAfterVersion);
        }
        return message;
    }

    /**
     * Adds a version to a project. This also adds the version data to the remote project.
     * 
     * @param remoteProject project to add version to
     * @param inputRemoteVersion version data to use
     * @param after name of the existing version to place the new version after
     * @param message starting part of message to return
     * @param ignoreInvalidAfterVersion do not fail if the after version is not found
     * @return the standard added message for a version.
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected String addVersion(RemoteProject remoteProject, RemoteVersion inputRemoteVersion, String after, String message, boolean ignoreInvalidAfterVersion)
        throws ClientException, RemoteRestException
    {
        // The project id and key are overwritten so that a version object taken from another
        // project is created in this one.
        inputRemoteVersion.setProjectId(remoteProject.getId());
        inputRemoteVersion.setProjectKey(remoteProject.getKey());

        // The version returned by the remote, which carries the new id, is what gets appended to
        // the project's version list and used for the move. Later lookups in this project read
        // that list, so a version added here can be found without reloading the project.
        RemoteVersion remoteVersion = client.getRemoteHelper().addVersion(inputRemoteVersion);

        // Add the version as the last version in the list
        if (remoteProject.getVersions() != null)
            remoteProject.getVersions().add(remoteVersion);
        client.getReplaceMap().put("version", remoteVersion.getName());
        client.getReplaceMap().put("versionId", remoteVersion.getIdString());

        String afterMessage = " as the last version";
        // A null or blank after sends no move request, and the message reports the version as
        // last.
        boolean move = StringUtils.isNotBlank(after);
        RemoteVersion afterVersion = null;
        if (move)
        {
            // "-1" leaves afterVersion null, which the move below sends as "-1".
            if ("-1".equals(after))
            {
                // "-1" moves the version to be first
                afterMessage = " as the first version";
            }
            else
            {
                // Throws here unless ignoreInvalidAfterVersion is set. A null result then cancels
                // the move, and the version stays last.
                afterVersion = getRemoteVersion(remoteProject, after, !ignoreInvalidAfterVersion);
                if (afterVersion != null)
                {
                    // The version exists. Move is OK to do.
                    afterMessage = " after version " + after;
                }
                else
                {
                    // Version not found and not throwing exception. Don't move.
                    move = false;
                }
            }
        }

        if (move)
        {
            // Move in the remote
            client.getRemoteHelper().moveVersion(remoteVersion.getIdString(), afterVersion == null ? "-1" : afterVersion.getIdString());
        }

        // Replace the ending of the message
        return client.getStandardAddedMessage(remoteProject, "version", remoteVersion).replace(". ", afterMessage + ".");
    }

    /**
     * Copy a version from one project to another. See copyVersion(remoteProject, ...) for details.
     * 
     * @param project key of the project to copy from
     * @param version name of the version to copy
     * @param toProject project to copy version to
     * @param toVersion name to use for copy
     * @param replace replace any existing version
     * @param description description to use (or null for no parameter)
     * @param after name of the existing version to place the copied version after
     * @param startDate start date to use (or null for no parameter)
     * @param releaseDate release date to use (or null for no parameter)
     * @return the message to display for the copy process
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String copyVersion(String project, String version, String toProject, String toVersion, boolean replace, String description, String after, String startDate, String releaseDate)
            throws ClientException, RemoteRestException
    {
        RemoteProject remoteProject = getProject(project);
        // Passing true for useParameters keeps the given description and disables automatic
        // placement after the source version's name.
        return copyVersion(remoteProject, version, toProject, toVersion, replace, description, true, after, startDate, releaseDate);
    }

    /**
     * Copy a version from one project to another. The source version's description, start and release dates are used if null.
     * 
     * @param remoteProject project to copy from
     * @param version name of the version to copy
     * @param toProject project to copy version to
     * @param toVersion name to use for copy
     * @param replace replace any existing version
     * @param description description to use (or null for no parameter)
     * @param useParameters if true, use the description parameter for an added version; if false, a copy to another project is placed after the source version name
     * @param after name of the existing version to place the copied version after
     * @param startDate start date to use (or null for no parameter)
     * @param releaseDate release date to use (or null for no parameter)
     * @return the message to display for the copy process
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String copyVersion(RemoteProject remoteProject, String version, String toProject, String toVersion, boolean replace, 
                                      String description, boolean useParameters, String after, String startDate, String releaseDate)
            throws ClientException, RemoteRestException
    {
        // Project must differ if name is the same.
        boolean sameProject = remoteProject.getKey().equalsIgnoreCase(toProject);
        // Keys and names are compared without regard to case, so copying a version to a name
        // differing only in case within the same project is refused.
        if (sameProject && version.equalsIgnoreCase(toVersion))
            throw new ParameterClientException("Either name must differ from version or toProject must differ from project.");

        RemoteProject remoteToProject = sameProject ? remoteProject : getProject(toProject);

        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, version, true);

        // See if version already exists at target
        String message = "";
        RemoteVersion remoteToVersion = null;
        // Without replace, no lookup is done at the target, and the add goes straight to the
        // remote even when the name already exists there.
        if (replace)
            remoteToVersion = getRemoteVersion(remoteToProject, toVersion, false);

        // Dates here come from the source version as date strings and are converted to yyyy-MM-dd
        // by updateVersion. The add branch converts them to JSON dates instead.
        if (remoteToVersion != null)
        {
            // Target version exists. Do an update if we are replacing.
            message = updateVersion(remoteToProject, remoteToVersion, toVersion, 
                                     description != null ? description : remoteVersion.getDescription(),
                                     after,
                                     startDate != null ? startDate : remoteVersion.getStartDate(client.getDateFormatHelper()),
                                     releaseDate != null ? releaseDate : remoteVersion.getReleaseDate(client.getDateFormatHelper()));
        }
        else
        {
            // Add: Find name of version source version will go after
            boolean ignoreInvalidAfterVersion = false;
            // A copy is placed automatically only when it goes to another project without
            // parameters and without an explicit after. An explicit after, even an empty one,
            // turns this off.
            if (!useParameters && after == null && !sameProject)
            {
                RemoteVersion beforeVersion = getBeforeVersion(remoteProject, version);
                // getBeforeVersion looks up the source version's own name, which was already found
                // above, so after becomes that name. ignoreInvalidAfterVersion is set so that a
                // target project lacking a version of that name leaves the copy last instead of
                // failing.
                if (beforeVersion != null)
                {
                    after = beforeVersion.getName();
                    ignoreInvalidAfterVersion = true;
                }
            }

            // Dates are not changed if null, otherwise the passed in date is converted to a JSON date
            if (releaseDate != null)
            {
                releaseDate = releaseDate.equals("") ? "" : client.getDateFormatHelper().getStringAsJsonDate(releaseDate, null);
                remoteVersion.setReleaseDate(releaseDate);
            }
            if (startDate != null)
            {
                startDate = startDate.equals("") ? "" : client.getDateFormatHelper().getStringAsJsonDate(startDate, null);
                if (releaseDate != null && !releaseDate.equals("") && startDate.compareTo(releaseDate) > 0)
                    throw new ClientException("The start date cannot be after the release date.");
                remoteVersion.setStartDate(startDate);
            }

            // Only set parameter description if use them
            if (useParameters && description != null)
                remoteVersion.setDescription(description);

            // remoteVersion is the entry taken from the source project's list. The rename, the
            // date and description changes above, and the project id and key set in addVersion all
            // apply to that same object.
            remoteVersion.setName(toVersion);
            message = addVersion(remoteToProject, remoteVersion, after, message, ignoreInvalidAfterVersion);
        }
        return message;
    }

    /**
     * Copy a version from one project to another. See other copyVersion(remoteProject, ...) for details.
     * Uses no parameters, so version description, start date and release date are taken from the source version.
     * 
     * @param remoteProject project to copy from
     * @param version name of the version to copy
     * @param toProject project to copy version to
     * @param toVersion name to use for copy
     * @param replace replace any existing version
     * @return the message to display for the copy process
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String copyVersion(RemoteProject remoteProject, String version, String toProject, String toVersion, boolean replace)
            throws ClientException, RemoteRestException
    {
        // Source parameters, no parameters
        return copyVersion(remoteProject, version, toProject, toVersion, replace, null, false, null, null, null);
    }

    /**
     * Copy all versions from one project to another.
     * 
     * @param project key of the project to copy from
     * @param toProject project to copy all versions to
     * @param replace replace any existing version
     * @return the message to display for the copy process
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String copyVersions(String project, String toProject, boolean replace) 
            throws ClientException, RemoteRestException
    {
        RemoteProject remoteProject = getProject(project);
        return copyVersions(remoteProject, toProject, replace);
    }

    /**
     * Copy all versions from one project to another.
     * 
     * @param remoteProject project to copy from
     * @param toProject project to copy all versions to
     * @param replace replace any existing version
     * @return the message to display for the copy process
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String copyVersions(RemoteProject remoteProject, String toProject, boolean replace) 
            throws ClientException, RemoteRestException
    {
        int goodCount = 0;
        int failCount = 0;
        // Without the continue option, the loop stops after the first failed copy.
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        // Get all versions
        List<RemoteVersion> list = getVersionList(remoteProject, Integer.MAX_VALUE, null);
        if (list == null)
            list = new ArrayList<>();

        StringBuilder builder = new StringBuilder();
        for (RemoteVersion source : list)
        {
            try
            {
                // Each version keeps its name. With replace off and a clash at the target, that
                // copy fails and counts as a failure.
                String message = copyVersion(remoteProject, source.getName(), toProject, source.getName(), replace);
                builder.append(message).append('\n');
                goodCount++;
            }
            catch (Exception e)
            {
                client.getOut().println(e.toString());
                failCount++;
            }
            if (!continueOnError && failCount > 0)
                break;
        }
        if (failCount > 0)
            builder.append(failCount).append(" versions failed to be copied. ").append('\n');
        builder.append(goodCount).append(" versions copied from " + remoteProject.getKey() + " to project " + toProject + ".");
        // Any failure makes the whole summary, including the successful copies, the text of the
        // thrown exception.
        if (failCount > 0)
            throw new ClientException(builder.toString());
        return builder.toString();
    }

    /**
     * Look up the named version in the project's version list. Returns null if it is not found.
     * 
     * @param remoteProject project to get version from
     * @param name of version to find
     * @return version found or null
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    protected RemoteVersion getBeforeVersion(RemoteProject remoteProject, String name) 
            throws ClientException, RemoteRestException
    {
        List<RemoteVersion> list = getVersionList(remoteProject, Integer.MAX_VALUE, null);
        return (RemoteVersion) RemoteVersion.find(name, list);
    }

    /**
     * Delete a version
     *     
     * @param project key of the project to delete a version from
     * @param name name of version to delete
     * @param affectsSwapVersion what version to replace the version on the affects fields
     * @param fixSwapVersion what version to replace the version on the fix fields
     * @param doContinue do not error out and instead just display if the version to delete is missing
     * @return message to display for the delete
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String deleteVersion(String project, String name, String affectsSwapVersion, String fixSwapVersion, boolean doContinue)
            throws ClientException, RemoteRestException
    {
        RemoteProject remoteProject = getProject(project);
        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, name, false);
        String message;
        if (remoteVersion == null)
        {
            // Error message for version not found
            message = "'" + name + "' is not a version for project " + remoteProject.getKey() + ".";
            // With doContinue, a missing version is reported but not treated as an error.
            if (!doContinue)
                throw new ClientException(message);
            message += " Delete request ignored.";
        }
        else
        {
            // Need the id of the affects/fix swap version if one is specified, error if the version is missing.
            String affectsSwapVersionId = null;
            // Both swap versions are resolved before the delete, so a missing swap version fails
            // with nothing deleted. With autoVersion, a missing swap version is created first.
            if (StringUtils.isNotBlank(affectsSwapVersion))
            {
                affectsSwapVersionId = getRemoteVersionWithAutoVersion(remoteProject, affectsSwapVersion, true).getIdString();
            }

            String fixSwapVersionId = null;
            if (StringUtils.isNotBlank(fixSwapVersion))
            {
                fixSwapVersionId = getRemoteVersionWithAutoVersion(remoteProject, fixSwapVersion, true).getIdString();
            }

            // Delete version
            client.getRemoteHelper().deleteVersion(remoteVersion.getIdString(), affectsSwapVersionId, fixSwapVersionId);

            message = client.getStandardDeletedMessage(remoteProject, "version", name);
        }
        return message;
    }

    /**
     * Update version.
     * @param project key of the project to update a version in
     * @param version name of version to update
     * @param name new name of version..blank leaves version name as is
     * @param description description of the version..null leaves description as-is. "" clears description
     * @param after null leaves position as is, "" makes it last, -1 makes it first, otherwise put version after version of this name
     * @param startDate the date string for the start date, null leaves it as is
     * @param releaseDate the date string for the release date, null leaves it as is
     * @return the message displayed for the update. 
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String updateVersion(String project, String version, String name, String description, String after, String startDate, String releaseDate)
            throws ClientException, RemoteRestException
    {
        RemoteProject remoteProject = getProject(project);
        return updateVersion(getProject(project), getRemoteVersion(remoteProject, version, true), name, description, after, startDate, releaseDate);
    }

    /**
     * Update the information of the version. Then move it.
     * @param remoteProject project to update version in
     * @param remoteVersion version to update
     * @param name new name of version
     * @param description description of the version. "" clears description
     * @param after null leaves position as is, "" makes it last, -1 makes it first, otherwise put version after version of this name
     * @param startDate date string to be converted to yyyy-MM-dd, null leaves it as is
     * @param releaseDate date string to be converted to yyyy-MM-dd, null leaves it as is
     * @return standard update message with additional comments added
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String updateVersion(RemoteProject remoteProject, RemoteVersion remoteVersion, String name, String description, String after, String startDate, String releaseDate)
        throws ClientException, RemoteRestException
    {
        // Captured before any rename so the returned message can report the old name.
        String formerName = remoteVersion.getName();
        String afterMessage = "";
        // Only null skips the move. An empty after still moves the version, to the last position.
        boolean move = after != null;
        if (StringUtils.isNotBlank(name))
        {
            // Rename
            remoteVersion.setName(name);
        }

        if (description != null)
            remoteVersion.setDescription(description);

        // Convert date format
        if (startDate != null)
            remoteVersion.setStartDate(client.getDateFormatHelper().convertDateString(startDate, "yyyy-MM-dd"));
        // Unlike the add path, update sends dates converted to yyyy-MM-dd rather than JSON dates.
        if (releaseDate != null)
            remoteVersion.setReleaseDate(client.getDateFormatHelper().convertDateString(releaseDate, "yyyy-MM-dd"));

        // Update version in remote
        client.getRemoteHelper().updateVersion(remoteVersion);

        // Move version
        if (move)
        {
            String afterId = "";
            if (after != null)
            {
                // "-1" is tested before any name, so a version literally named "-1" can never be
                // used as the after target.
                if ("-1".equals(after))
                {
                    // Position -1 is first
                    afterId = "-1";
                }
                else if (!"".equals(after))
                {
                    // Put after version
                    afterId = getRemoteVersionWithAutoVersion(remoteProject, after, true).getIdString();
                    afterMessage = "Version will be after version: " + after + ".";
                }
                else if (after != null)
                {
                    // Position is last
                    List<RemoteVersion> list = getVersionList(remoteProject, Integer.MAX_VALUE, null);
                    // The list includes the version being moved. With an empty list afterId stays
                    // "", and that value is passed to the remote move as is.
                    if (list.size() > 0)
                        afterId = list.get(list.size() - 1).getIdString();
                    afterMessage = "Version will be the last version.";
                }
            }
            // This covers only the "-1" branch, whose own block sets no message.
            if (afterId.equals("-1"))
                afterMessage = "Version will be the first version.";

            // Move in remote
            client.getRemoteHelper().moveVersion(remoteVersion.getIdString(), afterId);
        }

        // Figure out if old name needs to be added as part of message
        String nameMessage = StringUtils.equals(formerName, remoteVersion.getName()) ? "" : " Version was formerly named: " + formerName + ".";
 
        return client.getStandardUpdatedMessage(remoteProject, "version", remoteVersion) + afterMessage + nameMessage;
    }

    /**
     * Get a formatted version.
     * @param project project to get version from
     * @param version name of version
     * @param dateFormat format date as
     * @return formatted data or error message
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String getVersion(String project, String version, String dateFormat)
            throws ClientException, RemoteRestException
    {
        RemoteProject remoteProject = getProject(project);
        // Throws when the version is missing instead of returning an empty result.
        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, version, true);

        StringBuilder builder = new StringBuilder();
        remoteVersion.appendFormattedOutput(builder, client.getDateFormatHelper());
        builder.append("\n");

        String message = "Data for version: " + version;
        return client.standardFinishNew(message, builder);
    }

    /** 
     * Release or unrelease a version.
     * 
     * @param project key of the project to release a version in
     * @param version name of version to release
     * @param release if true, release. Otherwise unrelease. 
     * @param releaseDate release date of the version, null leaves it as is
     * @param description optional input description text 
     * @param dateFormatHelper local helper
     * @param doContinue do not error out if the version is already in the requested state
     * @return message to display for the release, including an existing or set date.
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String releaseVersion(String project, String version, boolean release, String releaseDate, String description, DateFormatHelper dateFormatHelper, boolean doContinue)
            throws ClientException, RemoteRestException
    {
        RemoteProject remoteProject = getProject(project);
        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, version, true);
        String message = version + (release ? " " : " un") + "released.";
        // True when the requested state equals the current one. With doContinue, this only skips
        // the state change and does not skip setting a date.
        boolean alreadyInCorrectState = release == remoteVersion.getReleased().booleanValue();
        if (alreadyInCorrectState)
        {
            message = release ? "The version you are trying to release has already been released." : "The version you are trying to unrelease has not been released.";
            if (!doContinue)
                throw new ClientException(message);

            // Add ignore comment 
            message = message + " Ignore.";
        }

        // An explicit empty string is sent as is, and is reported below as no release date.
        boolean settingReleaseDate = releaseDate != null;
        if (settingReleaseDate)
        {
            releaseDate = releaseDate.equals("") ? "" : dateFormatHelper.convertDateString(releaseDate, dateFormatHelper.getDefaultShortDateFormat());
        }
        else if (!alreadyInCorrectState && release && StringUtils.isBlank(remoteVersion.getReleaseDate()))
        {
            // A date is set when release if there is no date already
            settingReleaseDate = true;
            // Server time is preferred so the default release date follows the server's clock.
            // Local time is used only when the server reports no time.
            String currentTime = client.getRemoteServerInfo(false).getTime();
            if (StringUtils.isNotBlank(currentTime))
                 releaseDate = dateFormatHelper.convertDateString(currentTime, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd");
            else
            {
                // Use local time
                Calendar calendarNow = Calendar.getInstance();
                releaseDate = CliUtils.getCalendarAsString(calendarNow, "yyyy-MM-dd");
            }
        }
        
        // The remote is called when the state changes or a date is being set. An already-released
        // version given a new date is therefore still updated.
        if (!alreadyInCorrectState || settingReleaseDate)
            client.getRemoteHelper().releaseVersion(remoteVersion.getIdString(), release, releaseDate, description);

        // There is a date to show when a non-blank date was passed or chosen, or when none was
        // passed and the version already has one. An explicit "" leaves none.
        boolean haveReleaseDate = StringUtils.isNotBlank(releaseDate) || (releaseDate == null && StringUtils.isNotBlank(remoteVersion.getReleaseDate()));
        if (haveReleaseDate)
            releaseDate = dateFormatHelper.getJsonDateAsString(releaseDate == null ? remoteVersion.getReleaseDate() : releaseDate, false);

        String releaseDateMessage = (haveReleaseDate ? " Release date is " + (alreadyInCorrectState ? "unchanged at " : "") + releaseDate : " No release date is set") + ".";
        return message + releaseDateMessage;
    }

    /** 
     * Archive or unarchive a version.
     * 
     * @param project key of the project containing the version
     * @param version name of version to either archive or unarchive
     * @param archive if true, archive. Otherwise unarchive.
     * @param description optional input description text 
     * @param doContinue do not error out if the version is already in the requested state
     * @return message to display for the archive or unarchive. 
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String archiveVersion(String project, String version, boolean archive, String description, boolean doContinue)
            throws ClientException, RemoteRestException
    {
        RemoteProject remoteProject = getProject(project);
        RemoteVersion remoteVersion = getRemoteVersion(remoteProject, version, true);
        String message = version + (archive ? " " : " un") + "archived.";
        // Already in the requested state: no remote call is made, and with doContinue only the
        // message is returned.
        boolean alreadyInCorrectState = archive == remoteVersion.getArchived().booleanValue();
        if (alreadyInCorrectState)
        {
            message = archive ? "The version you are trying to archive has already been archived." : "The version you are trying to unarchive has not been archived.";
            if (!doContinue)
                throw new ClientException(message);

            // Add ignore comment 
            message = message + " Ignore.";
        }
        else
        {
            // Perform archive.
            client.getRemoteHelper().archiveVersion(remoteVersion.getIdString(), archive, description);
        }
        return message;
    }

    /**
     * Get a list of formatted versions filtered by name and limited in number
     * 
     * @param project project to use
     * @param limit limit size
     * @param pattern name match pattern
     * @param outputFormat output format
     * @param dateFormat format date as
     * @return formatted data
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public String getVersionList(String project, int limit, Pattern pattern, int outputFormat, String dateFormat)
            throws ClientException, RemoteRestException
    {    
        RemoteProject remoteProject = getProject(project);
        List<RemoteVersion> list = getVersionList(remoteProject, limit, pattern);

        // Add to buffer
        StringBuilder builder = new StringBuilder();
        // The header is written only for a new file or when not appending, so an appended file
        // keeps a single header.
        if (!client.isExistingFileWithAppend())
        {
            // The project column is added only for formats above 2. The row code below uses the
            // same test so columns stay aligned.
            if (outputFormat > 2)
                // Add project column to output
                builder.append("\"Project\",");

            RemoteVersion.appendCsvHeader(builder, outputFormat);
            builder.append('\n');
        }

        for (RemoteVersion entry : list)
        {
            if (outputFormat > 2)
                CliUtils.appendDoubleQuoteStringWithComma(builder, remoteProject.getKey());

            entry.appendCsv(builder, outputFormat, client.getDateFormatHelper());
            builder.append('\n');
        }
        String message = list.size() + " versions for project: " + remoteProject.getKey();
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Get the list of raw versions of the project.
     * 
     * @param remoteProject
     * @return list of raw versions
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public List<RemoteVersion> getVersionList(RemoteProject remoteProject) 
            throws ClientException, RemoteRestException
    {    
        return getVersionList(remoteProject, Integer.MAX_VALUE, null);
    }

    /**
     * Get a list of raw versions filtered by name and limited in number, in the project's version order.
     * 
     * @param remoteProject
     * @param limit
     * @param pattern
     * @return list of raw versions, limited in size by limit and matching pattern if one is given
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public List<RemoteVersion> getVersionList(RemoteProject remoteProject, int limit, Pattern pattern) // Raw
            throws ClientException, RemoteRestException
    {    
        // With no limit and no pattern, the project's own version list is returned, not a new
        // list. It may be null when the project has no versions. Callers that add to or edit this
        // result act on the project's versions.
        if (limit == Integer.MAX_VALUE && pattern == null)
            return remoteProject.getVersions();

        List<RemoteVersion> list = new ArrayList<>();

        if (remoteProject.getVersions() != null)
        {
            int count = 0;
            for (RemoteVersion entry : remoteProject.getVersions())
            {
                // matches() requires the whole name to fit the pattern, not just a part of it.
                if (null == pattern ||
                    pattern.matcher(entry.getName()).matches())
                {
                    list.add(entry);
                    count++;
                    // The limit is checked only after an entry is added, so a limit of zero or
                    // less still returns the first match. For example, a limit of 0 with three
                    // matching versions yields one entry. Only matching entries count toward the
                    // limit.
                    if (count >= limit)
                        break;
                }
            }
        }

        return list;
    }

    /**
     * Run actions from a version list.
     * 
     * @param project key of the project that the versions are to be scanned for
     * @param limit limit of versions returned
     * @param pattern pattern to match version to select versions 
     * @return the formatted action results
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String runFromVersionList(String project, int limit, Pattern pattern)
            throws ClientException, RemoteRestException
    {
        TrackingCounts tracking = new TrackingCounts(); 
        String lines = "";
        String file = client.getFileParameter();
        boolean usingFile = !file.equals("");
        if (usingFile)
            lines = client.getFileAsString(file, client.getString("encoding"));
        // With no file, lines is empty and split returns one empty entry. Each version still
        // passes one line to isActionLine, with the third argument true.
        String[] lineArray = lines.split("\n");

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean doContinue = client.getJsapResult().userSpecified("continue");
        boolean simulate = client.getJsapResult().userSpecified("simulate");

        RemoteProject remoteProject = getProject(project);
        List<RemoteVersion> list = getVersionList(remoteProject, limit, pattern);

        client.getReplaceMap().put("project", remoteProject.getKey());
        client.getReplaceMap().put("projectId", remoteProject.getIdString());

        for (RemoteVersion entry : list)
        {
            // Stop running after a failure unless continue was requested
            if (tracking.noBad() || doContinue)
            {
                // These are set before that version's lines run, so replacement variables always
                // name the version currently being processed.
                client.getReplaceMap().put("version", entry.getName());
                client.getReplaceMap().put("versionId", entry.getIdString());

                // A failing line does not stop the remaining lines for the current version. The
                // noBad check only decides whether the next version is processed.
                for (String line : lineArray)
                {
                    line = line.trim();
                    line = client.findReplace(line);

                    // Using common line and line substitutions
                    if (client.isActionLine(line, quiet, !usingFile))
                    {
                        // Replacement runs again after the common text is merged, because the
                        // merged part can hold replacement variables that the first pass did not
                        // see.
                        line = client.updateLineWithCommon(line);

                        // Do replace of line with updated line
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
                            tracking.addGood();
                        else
                            tracking.addBad();
                    }
                }
            }
        }

        // Figure out final message
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Get the full version from the project. Throw an exception if it is not found (unless disabled)
     * 
     * @param remoteProject source of version list
     * @param name name to find
     * @return the version if found, null if not found and exceptions disabled
     * @throws ClientException if exceptions are enabled and version is not found
     * @throws RemoteRestException not actually thrown but is here to be consistent with other methods
     */
    protected RemoteVersion getRemoteVersion(RemoteProject remoteProject, String name, boolean throwException) 
            throws ClientException, RemoteRestException
    {
        // If project has no versions, then this is a not found.
        RemoteVersion remoteVersion = remoteProject.getVersions() == null ? null : (RemoteVersion) RemoteVersion.find(name, getVersionList(remoteProject, Integer.MAX_VALUE, null));
        // A project with no version list is treated as not found.
        if (remoteVersion == null && throwException)
            throw new ClientException(client.getStandardNotFoundMessage(remoteProject, "version", name));
        return remoteVersion;
    }

    /**
     * Get a version after doing a check for autoVersion, which adds a version that is missing. Add if missing.
     * 
     * @param remoteProject project to look in for version
     * @param name of version to look for
     * @param required throw exception if version is not found, unless autoversion adds it.
     * @return version or null if version not found
     * @throws ClientException on various issues
     * @throws RemoteRestException on serious remote processing errors
     */
    public RemoteVersion getRemoteVersionWithAutoVersion(RemoteProject remoteProject, String name, boolean required)
            throws ClientException, RemoteRestException 
    {
        // With autoVersion, the lookup never throws, and a missing version is added with no dates
        // or description.
        boolean autoVersion = client.getJsapResult().getBoolean("autoVersion");

        // If autoversion was requested and there is no version, then add it
        RemoteVersion version = getRemoteVersion(remoteProject, name, required && !autoVersion);
        // When required is false and autoVersion is off, null is returned, so callers that use the
        // result directly pass required as true.
        if (version == null && autoVersion)
        {
            // The minimal add appends the new version to the project's list, so this second lookup
            // with throwing enabled finds it.
            String message = addVersion(remoteProject, name);
            client.getOut().println(message);
            version = getRemoteVersion(remoteProject, name, true);
        }

        return version;
    }

    /**
     * Get a list of versions, adding any ones that are missing if auto version enabled.
     * @param remoteProject project to get versions from
     * @param nameList list of names to process
     * @param required throw exception if a version is not found, unless autoversion adds it
     * @return list of versions
     * @throws ClientException
     * @throws RemoteRestException
     */
    public List<RemoteVersion> getRemoteVersionWithAutoVersion(RemoteProject remoteProject, List<String> nameList, boolean required)
            throws ClientException, RemoteRestException 
    {
        // The result keeps the order and size of nameList, and may hold nulls when required is
        // false and autoVersion is off.
        List<RemoteVersion> list = new ArrayList<>();
        for (String name : nameList)
            list.add(getRemoteVersionWithAutoVersion(remoteProject, name, required));
        return list;
    }

    /**
     * Get a project by key
     * 
     * @param project key of project to get
     * @return the remote project data
     * @throws ClientException
     * @throws RemoteRestException
     */
    protected RemoteProject getProject(String project)
            throws ClientException, RemoteRestException
    {
        return client.getProjectHelper().getRemoteProject(project);
    }
}
