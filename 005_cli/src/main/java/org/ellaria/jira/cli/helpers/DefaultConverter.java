package org.ellaria.jira.cli.helpers;

import java.util.List;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.fields.Converter;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.objects.ApplicationInfo;
import org.ellaria.jira.cli.objects.RemoteComponent;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemotePriority;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteResolution;
import org.ellaria.jira.cli.objects.RemoteStatus;
import org.ellaria.jira.cli.objects.RemoteVersion;

/**
 * The default converter class. Only supports 1 project.
 *
 */
public class DefaultConverter extends JiraHelper implements Converter {

    /** The project key to default to. */
    protected String project;
    /** The caching project. */
    protected RemoteProject remoteProject;
    /** The specific date format to use. */
    protected String dateFormat;

    /**
     * Constructs a new instance based on a project key.
     *
     * @param client
     *            The client to associate with
     * @param project
     *            The project
     * @param dateFormat
     *            The date format to use
     */
    public DefaultConverter(final JiraClient client, final String project, final String dateFormat) {
        super(client);
        // Keys are stored upper-case, so the project passed in must not be null.
        this.project = project.toUpperCase();
        this.dateFormat = dateFormat;
    }

    /**
     * Constructs a new instance based on a remote project.
     *
     * @param client
     *            The client to associate with
     * @param remoteProject
     *            The remote project
     * @param dateFormat
     *            The date format to use
     */
    public DefaultConverter(final JiraClient client, final RemoteProject remoteProject, final String dateFormat) {
        super(client);
        // The key is kept as well, so the project can be reloaded after the cache is cleared.
        this.project = remoteProject == null ? null : remoteProject.getKey();
        this.remoteProject = remoteProject;
        this.dateFormat = dateFormat;
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#setRemoteProject(org.ellaria.jira.cli.objects.RemoteProject)
     */
    @Override
    public void setRemoteProject(final RemoteProject remoteProject) {
        this.remoteProject = remoteProject;
    }

    /**
     * Sets the date format.
     *
     * @param dateFormat
     *            the dateFormat to set
     */
    public void setDateFormat(final String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Gets the date format.
     *
     * @return the dateFormat
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#getRemoteProject()
     */
    @Override
    public RemoteProject getRemoteProject() throws CliClient.ClientException, CliClient.RemoteRestException {
        // Loaded lazily and cached. setRemoteProject(null) forces a fresh lookup on the next call.
        if (remoteProject == null) {
            remoteProject = client.getProjectHelper().getRemoteProject(project);
        }
        return remoteProject;
    }

    /**
     * Gets the project key.
     *
     * @return the project key
     */
    public String getProject() {
        // The cached project's key wins over the key given to the constructor.
        return remoteProject == null ? project : remoteProject.getKey();
    }

    /**
     * Get a list of the versions.
     *
     * @return listOfRemoteVersion
     * @throws ClientException
     *             Invalid data
     * @throws RemoteRestException
     *             Remote error
     */
    protected List<RemoteVersion> getVersionList() throws CliClient.ClientException, CliClient.RemoteRestException {
        return client.getVersionHelper().getVersionList(getRemoteProject());
    }

    /**
     * Get a list of the components.
     *
     * @return listOfRemoteComponent
     * @throws ClientException
     *             Invalid data
     * @throws RemoteRestException
     *             Remote error
     */
    protected List<RemoteComponent> getComponentList() throws CliClient.ClientException, CliClient.RemoteRestException {
        return client.getComponentHelper().getComponentList(getRemoteProject());
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertVersionToName(java.lang.String)
     */

    @Override
    public String convertVersionToName(final String value) {
        final RemoteVersion entry = findVersion(value);
        // An unknown version returns the input unchanged rather than null.
        return entry == null ? value : entry.getName();
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertVersionToId(java.lang.String)
     */

    @Override
    public String convertVersionToId(final String value) {
        RemoteVersion entry = null;
        try {
            // Any lookup error is only reported in debug mode, and the input value is returned.
            entry = client.getVersionHelper().getRemoteVersionWithAutoVersion(getRemoteProject(), value, false);
        } catch (final CliClient.ClientException | CliClient.RemoteRestException exception) {
            if (client.getDebug()) {
                client.getOut().println("Ignore error creating auto version: " + exception.toString());
            }
        }
        // The id is returned as a decimal string, e.g. 10001 becomes "10001".
        return entry == null ? value : Long.toString(entry.getId());
    }

    /**
     * Finds a version, reloading the project once if it cannot be found.
     *
     * @param value
     *            The value
     * @return The found version; null = not found
     */
    protected RemoteVersion findVersion(final String value) {
        RemoteVersion entry = null;
        try {
            // At most two passes. The first uses the cached project. On a miss the cache is
            // cleared so the second pass reloads the list and can see versions added meanwhile.
            // The loop stops after the second pass whatever the outcome.
            for (int i = 0; i < 2; i++) {
                entry = (RemoteVersion) RemoteVersion.find(value, getVersionList());
                if (entry != null || i > 0) {
                    break;
                }
                setRemoteProject(null);
            }
        } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
            // On error the stack trace is printed and null is returned, so callers fall back to
            // the raw value.
            e.printStackTrace();
        }
        return entry;
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertComponentToName(java.lang.String)
     */

    @Override
    public String convertComponentToName(final String value) {
        final RemoteComponent entry = findComponent(value);
        return entry == null ? value : entry.getName();
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertComponentToId(java.lang.String)
     */

    @Override
    public String convertComponentToId(final String value) {
        RemoteComponent entry = null;
        try {
            // Any lookup error is only reported in debug mode, and the input value is returned.
            entry = client.getComponentHelper().getRemoteComponentWithAutoComponent(getRemoteProject(), value, false);
        } catch (final CliClient.ClientException | CliClient.RemoteRestException exception) {
            if (client.getDebug()) {
                client.getOut().println("Ignore error creating auto component: " + exception.toString());
            }
        }
        return entry == null ? value : Long.toString(entry.getId());
    }

    /**
     * Finds a component, reloading the project once if it cannot be found.
     *
     * @param value
     *            The value
     * @return The found component; null = not found
     */
    protected RemoteComponent findComponent(final String value) {
        RemoteComponent entry = null;
        try {
            // Same two-pass reload as findVersion. Here errors are silently ignored and null is
            // returned.
            for (int i = 0; i < 2; i++) {
                entry = (RemoteComponent) RemoteComponent.find(value, getComponentList());
                if (entry != null || i > 0) {
                    break;
                }
                setRemoteProject(null);
            }
        } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
            // Ignore
        }
        return entry;
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertSecurityLevelId(java.lang.String)
     */
    @Override
    public String convertSecurityLevelId(final String id) {
        return client.getRemoteHelper().convertSecurityLevelId(id);
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertOptionId(java.lang.String)
     */
    @Override
    public String convertOptionId(final String id) {
        return client.getRemoteHelper().convertOptionId(id);
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertIssueTypeId(java.lang.String)
     */
    @Override
    public String convertIssueTypeId(final String id) {
        RemoteIssueType entry = null;
        try {
            // Looked up in the client's cached issue type list. If it is not found or an error
            // occurs, the id is returned as given.
            entry = (RemoteIssueType) RemoteIssueType.find(id, client.getCacheHelper().getIssueTypeList());
        } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
            // Ignore
        }
        return entry == null ? id : entry.getName();
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertStatusId(java.lang.String)
     */

    @Override
    public String convertStatusId(final String id) {
        RemoteStatus entry = null;
        try {
            entry = (RemoteStatus) RemoteIssueType.find(id, client.getCacheHelper().getStatusList());
        } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
            // Ignore
        }
        return entry == null ? id : entry.getName();
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertPriorityId(java.lang.String)
     */

    @Override
    public String convertPriorityId(final String id) {
        RemotePriority entry = null;
        try {
            entry = (RemotePriority) RemoteIssueType.find(id, client.getCacheHelper().getPriorityList());
        } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
            // Ignore
        }
        return entry == null ? id : entry.getName();
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertResolutionId(java.lang.String)
     */
    @Override
    public String convertResolutionId(final String id) {
        RemoteResolution entry = null;
        try {
            entry = (RemoteResolution) RemoteResolution.find(id, client.getCacheHelper().getResolutionList());
        } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
            // Ignore
        }
        return entry == null ? id : entry.getName();
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#isCustomField(java.lang.String)
     */
    @Override
    public boolean isCustomField(final String name) {
        FieldMeta fieldMeta = null;
        try {
            // True only when findField returns a match. A lookup error counts as not found.
            fieldMeta = client.getFieldHelper().findField(name, client.getFieldHelper().getFieldMetaList(true, null),
                    false);
        } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
            // Ignore
        }
        return fieldMeta != null;
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertToExternalDateString(java.lang.String, java.lang.String)
     */
    @Override
    public String convertToExternalDateString(final String value, final String internalDateString) {
        try {
            // A failed conversion returns the value unchanged.
            return CliUtils.convertDateStringNoException(value, internalDateString, dateFormat);
        } catch (final CliClient.ClientException e) {
            // Ignore
        }
        return value;
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertToInternalDateString(java.lang.String, java.lang.String)
     */
    @Override
    public String convertToInternalDateString(final String value, final String internalDateFormat) {
        try {
            // The configured format is tried first. If it is set and fails, no other format is
            // tried.
            return client.getDateFormatHelper().convertDateString(value, dateFormat, internalDateFormat);
        } catch (final CliClient.ClientException ignore) {
            if (dateFormat == null) {
                // Try the application's date formats in turn
                try {
                    // With no configured format, the application's formats are tried in order:
                    // picker date-time, picker date, then complete date. The first that parses
                    // wins. If all fail, or the application info cannot be read, the value is
                    // returned unchanged.
                    final ApplicationInfo info = client.getSystemHelper().getApplicationInfo();
                    try {
                        return client.getDateFormatHelper().convertDateString(value, info.getPickerDateTimeFormat(),
                                internalDateFormat);
                    } catch (final CliClient.ClientException e) {
                        try {
                            return client.getDateFormatHelper().convertDateString(value, info.getPickerDateFormat(),
                                    internalDateFormat);
                        } catch (final CliClient.ClientException e2) {
                            return client.getDateFormatHelper().convertDateString(value, info.getDateCompleteFormat(),
                                    internalDateFormat);
                        }
                    }
                } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
                    // Ignore
                }
            }
        }
        return value;
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#validateJiraRelease(java.lang.String)
     */
    @Override
    public boolean validateJiraRelease(final String minimumRelease) {
        try {
            // If the release cannot be checked because of an error, the requirement is treated as
            // met.
            return client.validateJiraRelease(minimumRelease, false, null);
        } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
            // Ignore
        }
        return true;
    }

    /**
     * @see org.ellaria.jira.cli.fields.Converter#convertProjectKeyToId(java.lang.String)
     */
    @Override
    public String convertProjectKeyToId(final String value) {
        try {
            // If the project cannot be resolved, the key itself is returned.
            return client.getProjectHelper().getRemoteProject(value).getIdString();
        } catch (final CliClient.ClientException | CliClient.RemoteRestException e) {
            // Ignore
        }
        return value;
    }

}
