/*
 * Converts values typed by the user into the ids or names the server needs, and back again. It
 * covers versions, components, issue types, statuses, priorities, resolutions, projects, users,
 * sprints, Tempo accounts and dates, each through one of the client's helpers. Version and
 * component lookups share a project key and a RemoteProject that is fetched lazily;
 * setRemoteProject(null) forces the next lookup to fetch it again. Most conversions swallow lookup
 * errors and return their input unchanged. The organization lookup and the Tempo account name
 * lookup instead let errors propagate.
 */
package org.ellaria.jira.cli.converters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.helpers.Helper;
import org.ellaria.jira.cli.objects.ApplicationInfo;
import org.ellaria.jira.cli.objects.RemoteComponent;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemotePriority;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteResolution;
import org.ellaria.jira.cli.objects.RemoteStatus;
import org.ellaria.jira.cli.objects.RemoteVersion;

public class DefaultConverter extends Helper implements Converter {

	/**
	 * Key that getRemoteProject uses to fetch the project when none is cached.
	 */
	protected String project;
	/**
	 * Filled lazily by getRemoteProject; findVersion and findComponent clear it after a miss.
	 */
	protected RemoteProject remoteProject;
	protected String dateFormat;

	public DefaultConverter(JiraClient client, String project, String dateFormat) {
		super(client);
		// project must not be null here because it is upper-cased; for example, "abc" is stored as
		// "ABC".
		this.project = project.toUpperCase();
		// Null makes convertToInternalDateString guess from the server's formats.
		this.dateFormat = dateFormat;
	}

	/**
	 * With this constructor the project key is taken from remoteProject, and getProject reads the
	 * key from remoteProject.
	 */
	public DefaultConverter(JiraClient client, RemoteProject remoteProject, String dateFormat) {
		super(client);
		this.remoteProject = remoteProject;
		this.project = remoteProject == null ? null : remoteProject.getKey();
		this.dateFormat = dateFormat;
	}

	@Override
	public JiraClient getClient() {
		return client;
	}

	@Override
	public void setRemoteProject(RemoteProject remoteProject) {
		this.remoteProject = remoteProject;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	@Override
	public RemoteProject getRemoteProject() throws CliClient.ClientException, CliClient.RemoteRestException {
		// Fetched once and then reused until setRemoteProject replaces or clears it.
		if (remoteProject == null) {
			remoteProject = client.getProjectHelper().getRemoteProject(project);
		}
		return remoteProject;
	}

	public String getProject() {
		// Prefers the key of the cached project, which differs from the stored key if
		// setRemoteProject has put in another project.
		return remoteProject == null ? project : remoteProject.getKey();
	}

	protected List<RemoteVersion> getVersionList() throws CliClient.ClientException, CliClient.RemoteRestException {
		return client.getVersionHelper().getVersionList(getRemoteProject());
	}

	protected List<RemoteComponent> getComponentList() throws CliClient.ClientException, CliClient.RemoteRestException {
		return client.getComponentHelper().getComponentList(getRemoteProject());
	}

	@Override
	public String convertVersionToName(String value) {
		RemoteVersion entry = findVersion(value);
		// An unknown version comes back exactly as typed.
		return entry == null ? value : entry.getName();
	}

	@Override
	public String convertVersionToId(String value) {
		RemoteVersion entry = null;
		try {
			// Errors are printed only in debug mode, and the input is then returned unchanged; for
			// example, "1.0" becomes an id such as "10001", or stays "1.0" on failure.
			entry = client.getVersionHelper().getRemoteVersionWithAutoVersion(getRemoteProject(), value, false);
		} catch (CliClient.ClientException | CliClient.RemoteRestException exception) {
			if (client.getDebug()) {
				client.getOut().println("Ignore error creating auto version: " + exception.toString());
			}
		}
		return entry == null ? value : Long.toString(entry.getId());
	}

	/**
	 * Looks up by name or id, ignoring case, at most twice. A miss on the first pass clears the
	 * cached project, so the second pass works from a freshly fetched project. A second miss
	 * returns null.
	 */
	protected RemoteVersion findVersion(String value) {
		RemoteVersion entry = null;
		try {
			boolean hasBeenConversionAttempted = false;
			// on a miss, drop the cached project and look once more
			for (int i = 0; i < 2; i++) {
				entry = RemoteVersion.findByNameOrIdIgnoreCase(value, getVersionList());
				if (entry != null) break;
				// Ends the loop after the retry.
				if (i > 0) break;
				if (!hasBeenConversionAttempted) {
					hasBeenConversionAttempted = true;
					setRemoteProject(null);
				}
			}
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
			// The stack trace is printed, and whatever entry holds is returned, which is null when
			// nothing has been found.
			e.printStackTrace();
		}
		return entry;
	}

	@Override
	public String convertComponentToName(String value) {
		RemoteComponent entry = findComponent(value);
		return entry == null ? value : entry.getName();
	}

	@Override
	public String convertComponentToId(String value) {
		RemoteComponent entry = null;
		try {
			// Works like convertVersionToId, but for components.
			entry = client.getComponentHelper().getRemoteComponentWithAutoComponent(getRemoteProject(), value, false);
		} catch (CliClient.ClientException | CliClient.RemoteRestException exception) {
			if (client.getDebug()) {
				client.getOut().println("Ignore error creating auto component: " + exception.toString());
			}
		}
		return entry == null ? value : Long.toString(entry.getId());
	}

	/**
	 * Uses the same two-pass lookup as findVersion, but drops errors silently.
	 */
	protected RemoteComponent findComponent(String value) {
		RemoteComponent entry = null;
		try {
			boolean hasBeenConversionAttempted = false;
			// on a miss, drop the cached project and look once more
			for (int i = 0; i < 2; i++) {
				entry = RemoteComponent.findByNameOrIdIgnoreCase(value, getComponentList());
				if (entry != null) break;
				if (i > 0) break;
				if (!hasBeenConversionAttempted) {
					hasBeenConversionAttempted = true;
					setRemoteProject(null);
				}
			}
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
		}
		return entry;
	}

	@Override
	public String convertSecurityLevelId(String id) {
		return client.getSystemHelper().convertSecurityLevelId(id);
	}

	@Override
	public String convertOptionId(String id) {
		return client.getSystemHelper().convertOptionId(id);
	}

	/**
	 * The id-to-name conversions for issue type, status, priority and resolution search the cache
	 * helper's lists. If the id is unknown or a list can't be loaded, they return the id itself;
	 * for example, "99" stays "99".
	 */
	@Override
	public String convertIssueTypeId(String id) {
		RemoteIssueType entry = null;
		try {
			entry = RemoteIssueType.findById(id, client.getCacheHelper().getIssueTypeList());
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
		}
		return entry == null ? id : entry.getName();
	}

	@Override
	public String convertStatusId(String id) {
		RemoteStatus entry = null;
		try {
			entry = RemoteIssueType.findById(id, client.getCacheHelper().getStatusList());
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
		}
		return entry == null ? id : entry.getName();
	}

	@Override
	public String convertPriorityId(String id) {
		RemotePriority entry = null;
		try {
			entry = RemoteIssueType.findById(id, client.getCacheHelper().getPriorityList());
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
		}
		return entry == null ? id : entry.getName();
	}

	@Override
	public String convertResolutionId(String id) {
		RemoteResolution entry = null;
		try {
			entry = RemoteResolution.findById(id, client.getCacheHelper().getResolutionList());
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
		}
		return entry == null ? id : entry.getName();
	}

	@Override
	public boolean isCustomField(String name) {
		FieldMeta fieldMeta = null;
		try {
			// True when the field helper finds the name in the field metadata; any lookup error
			// gives false.
			fieldMeta = client.getFieldHelper().findField(name, client.getFieldHelper().getFieldMetaList(true, null), false);
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
		}
		return fieldMeta != null;
	}

	@Override
	public String convertToExternalDateString(String value, String internalDateString) {
		// Reformats an internal date string into dateFormat through CliUtils.
		return CliUtils.convertDateStringNoException(value, internalDateString, dateFormat);
	}

	@Override
	public String convertToInternalDateString(String value, String internalDateFormat) {
		try {
			// First attempt uses the configured format; when dateFormat is null, this attempt runs
			// with a null format.
			return client.getDateFormatHelper().convertDateString(value, dateFormat, internalDateFormat);
		} catch (CliClient.ClientException ignore) {
			// Only when no format is configured does the code fall back to the server's formats.
			// It tries the picker date-time, picker date and complete date formats in that order,
			// and the first that converts wins.
			if (dateFormat == null) {
				// Guess between calendar formats
				try {
					ApplicationInfo info = client.getSystemHelper().getApplicationInfo();
					// picker date time format
					try {
						return client.getDateFormatHelper().convertDateString(value, info.getPickerDateTimeFormat(), internalDateFormat);
					} catch (CliClient.ClientException e3) {
					}
					// picker date format
					try {
						return client.getDateFormatHelper().convertDateString(value, info.getPickerDateFormat(), internalDateFormat);
					} catch (CliClient.ClientException e2) {
					}
					// complete date format
					return client.getDateFormatHelper().convertDateString(value, info.getDateCompleteFormat(), internalDateFormat);
				} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
					// If the application info can't be read, or the complete format also fails,
					// the value is returned unconverted.
					return value;
				}
			} else {
				// When a configured format fails, no other format is tried and the raw value is
				// returned.
				return value;
			}
		}
	}

	@Override
	public boolean validateJiraRelease(String minimumRelease) {
		try {
			return client.validateJiraRelease(minimumRelease, false, null);
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
			// An error while checking counts as meeting the minimum release.
			return true;
		}
	}

	@Override
	public String convertProjectKeyToId(String value) {
		try {
			// On error the key itself is returned.
			return client.getProjectHelper().getRemoteProject(value).getIdString();
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
			return value;
		}
	}

	@Override
	public Long convertOrganizationNameToId(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
		// No fallback: errors propagate to the caller.
		return client.getServicedeskClient().getCrossClientHelper().convertOrganizationNameToId(name);
	}

	@Override
	public String convertTempoAccountNameToId(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
		// On cloud, null is returned without a lookup; elsewhere, errors propagate.
		return client.isCloud() ? null : client.getTempoClient().getCrossClientHelper().convertTempoAccountNameToId(name);
	}

	@Override
	public String convertTempoAccountId(String name) {
		try {
			// On cloud, the name is returned unchanged; on error the result is null, not the
			// input.
			return client.isCloud() ? name : client.getTempoClient().getCrossClientHelper().convertTempoAccountId(name);
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
			return null;
		}
	}

	@Override
	public Long convertSprintNameToId(String name) {
		try {
			// Returns null on error, and prints the message only in verbose mode.
			return client.getAgileClient().getCrossClientHelper().convertSprintNameToId(name);
		} catch (CliClient.ClientException | CliClient.RemoteRestException exception) {
			if (client.getVerbose()) {
				client.getOut().println("Error trying to convert a Sprint name to an id. " + exception.getMessage());
			}
			return null;
		}
	}

	@Override
	public String convertUserId(String userId) {
		try {
			// The user is looked up only on cloud and for a non-blank id, and the user's key
			// replaces the id. In every other case, and on error, the input is returned, and
			// errors are printed whatever the debug setting.
			if (client.isCloud() && StringUtils.isNotBlank(userId)) {
				return client.getUserHelper().getRemoteUserInternal(userId, false, true).getUserKey();
			}
		} catch (CliClient.RemoteRestException | CliClient.ClientException exception) {
			client.getOut().println("Error converting user id to an account id. " + exception.getMessage());
		}
		return userId;
	}

	@Override
	public String convertUserKey(String userKey) {
		try {
			if (client.isCloud() && StringUtils.isNotBlank(userKey)) {
				// Reverse of convertUserId: on cloud, a non-blank key is looked up and that user's
				// id is returned.
				return client.getUserHelper().getRemoteUserInternal(userKey, false, true).getUserId();
			}
		} catch (CliClient.RemoteRestException | CliClient.ClientException exception) {
			client.getOut().println("Error converting user key to user id. " + exception.getMessage());
		}
		return userKey;
	}

	@Override
	public boolean isCloud() {
		try {
			// An error while finding out counts as not cloud.
			return client.isCloud();
		} catch (CliClient.ClientException | CliClient.RemoteRestException e) {
		}
		return false;
	}

}
