/*
 * Translates between user-entered values and server identifiers or names for versions, components,
 * issue types, statuses, priorities, resolutions, projects, dates, Tempo accounts and sprints,
 * mostly by delegating to the client's helpers. The project is held either as an upper-cased key
 * or as a resolved RemoteProject. getRemoteProject resolves the key on first use and caches the
 * result, and the version and component lookups go through it. Many conversions swallow lookup
 * failures and hand back the input unchanged. Dates are parsed with the configured format first
 * and, when none is configured, with the server's own formats.
 */
package org.ellaria.jira.cli.converters;

import java.util.List;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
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
	 * Upper-cased by the first constructor; the second constructor leaves it null until
	 * findVersion or findComponent copies the resolved project's key into it.
	 */
	protected String project;
	/**
	 * Cached result of getRemoteProject; setting it to null makes the next call fetch the project
	 * again by key.
	 */
	protected RemoteProject remoteProject;
	/**
	 * When null, convertToInternalDateString falls back to the date formats reported by the
	 * server.
	 */
	protected String dateFormat;

	public DefaultConverter(JiraClient client, String project, String dateFormat) {
		super(client);
		// A null key throws NullPointerException here; a key such as "abc" is stored as "ABC".
		this.project = project.toUpperCase();
		this.dateFormat = (dateFormat == null) ? null : dateFormat;
	}

	public DefaultConverter(JiraClient client, RemoteProject remoteProject, String dateFormat) {
		super(client);
		this.remoteProject = remoteProject;
		this.dateFormat = (dateFormat == null) ? null : dateFormat;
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
	public RemoteProject getRemoteProject() throws ClientException, RemoteRestException {
		if (remoteProject == null) {
			remoteProject = client.getProjectHelper().getRemoteProject(project);
		}
		return remoteProject;
	}

	public String getProject() {
		// Prefers the resolved project's key, so before resolution this is the upper-cased key
		// given to the constructor.
		return (remoteProject == null) ? project : remoteProject.getKey();
	}
	
	protected List<RemoteVersion> getVersionList() throws ClientException, RemoteRestException {
		return client.getVersionHelper().getVersionList(getRemoteProject());
	}

	protected List<RemoteComponent> getComponentList() throws ClientException, RemoteRestException {
		return client.getComponentHelper().getComponentList(getRemoteProject());
	}

	/**
	 * Matches the value against version names or ids ignoring case and returns the version's name,
	 * or the value itself when nothing matches.
	 */
	public String convertVersionToName(String value) {
		RemoteVersion entry = findVersion(value);
		return (entry == null) ? value : entry.getName();
	}

	/**
	 * Errors from the version helper are printed only in debug mode; the result is then the input
	 * as given, e.g. a matched version with id 10200 gives "10200".
	 */
	public String convertVersionToId(String value) {
		RemoteVersion entry = null;
		try {
			entry = client.getVersionHelper().getRemoteVersionWithAutoVersion(getRemoteProject(), value, false);
		} catch (ClientException | RemoteRestException exception) {
			if (client.getDebug()) client.getOut().println("Ignore error creating auto version: " + exception.toString());
		}
		return (entry == null) ? value : Long.toString(entry.getId());
	}

	/**
	 * Two passes at most: if the first search of the cached project's versions misses, the key is
	 * kept, the cached project is dropped and the search repeats against a freshly fetched
	 * project. On the second pass (i=1) the result is returned even when it is null.
	 */
	protected RemoteVersion findVersion(String value) {
		RemoteVersion entry = null;
		try {
			for (int i=0; i<2; i++) {
				entry = RemoteVersion.findByNameOrIdIgnoreCase(value, getVersionList());
				if ((entry != null) || (i>0)) return entry;
				// Copying the key first keeps a lookup key available after the cache is cleared,
				// which matters when the object was built from a RemoteProject and project is
				// still null.
				project = getProject();
				setRemoteProject(null);
			}
		} catch (ClientException | RemoteRestException e) {
			e.printStackTrace();
		}
		return entry;
	}

	public String convertComponentToName(String value) {
		RemoteComponent entry = findComponent(value);
		return (entry == null) ? value : entry.getName();
	}

	public String convertComponentToId(String value) {
		RemoteComponent entry = null;
		try {
			entry = client.getComponentHelper().getRemoteComponentWithAutoComponent(getRemoteProject(), value, false);
		} catch (ClientException | RemoteRestException exception) {
			if (client.getDebug()) {
				client.getOut().println("Ignore error creating auto component: " + exception.toString());
			}
		}
		return (entry == null) ? value : Long.toString(entry.getId());
	}

	/**
	 * Same two-pass refresh as findVersion, but a failed fetch is ignored silently and null is
	 * returned.
	 */
	protected RemoteComponent findComponent(String value) {
		RemoteComponent entry = null;
		try {
			for (int i=0; i<2; i++) {
				entry = RemoteComponent.findByNameOrIdIgnoreCase(value, getComponentList());
				if ((entry != null) || (i>0)) return entry;
				project = getProject();
				setRemoteProject(null);
			}
		} catch (ClientException | RemoteRestException e) {
		}
		return entry;
	}
	
	public String convertSecurityLevelId(String id) {
		return client.getSystemHelper().convertSecurityLevelId(id);
	}

	public String convertOptionId(String id) {
		return client.getSystemHelper().convertOptionId(id);
	}

	/**
	 * Resolves the id against the cached issue-type list and returns its name, or the id itself
	 * when it is unknown or the list can't be fetched.
	 */
	public String convertIssueTypeId(String id) {
		RemoteIssueType entry = null;
		try {
			entry = RemoteIssueType.findById(id, client.getCacheHelper().getIssueTypeList());
		} catch (ClientException | RemoteRestException e) {
		}
		return (entry == null) ? id : entry.getName();
	}

	/**
	 * Maps a status id to its name from the cached status list, falling back to the id.
	 */
	public String convertStatusId(String id) {
		RemoteStatus entry = null;
		try {
			entry = RemoteIssueType.findById(id, client.getCacheHelper().getStatusList());
		} catch (ClientException | RemoteRestException e) {
		}
		return (entry == null) ? id : entry.getName();
	}
	
	/**
	 * Maps a priority id to its name from the cached priority list, falling back to the id.
	 */
	public String convertPriorityId(String id) {
		RemotePriority entry = null;
		try {
			entry = RemoteIssueType.findById(id, client.getCacheHelper().getPriorityList());
		} catch (ClientException | RemoteRestException e) {
		}
		return (entry == null) ? id : entry.getName();
	}
	
	/**
	 * Maps a resolution id to its name from the cached resolution list, falling back to the id.
	 */
	public String convertResolutionId(String id) {
		RemoteResolution entry = null;
		try {
			entry = RemoteResolution.findById(id, client.getCacheHelper().getResolutionList());
		} catch (ClientException | RemoteRestException e) {
		}
		return (entry == null) ? id : entry.getName();
	}
	
	/**
	 * True only when findField locates the name in the list from getFieldMetaList(true, null); a
	 * miss or a failed fetch gives false.
	 */
	public boolean isCustomField(String name) {
		FieldMeta fieldMeta = null;
		try {
			fieldMeta = client.getFieldHelper().findField(name, client.getFieldHelper().getFieldMetaList(true, null), false);
		} catch (ClientException | RemoteRestException e) {
		}
		return (fieldMeta == null) ? false : true;
	}

	@Override
	public String convertToExternalDateString(String value, String internalDateString) {
		return CliUtils.convertDateStringNoException(value, internalDateString, dateFormat);
	}

	@Override
	public String convertToInternalDateString(String value, String internalDateFormat) {
		try {
			return client.getDateFormatHelper().convertDateString(value, dateFormat, internalDateFormat);
		} catch (ClientException ignore) {
			if (dateFormat == null) {
				try {
					ApplicationInfo info = client.getSystemHelper().getApplicationInfo();
					try {
						return client.getDateFormatHelper().convertDateString(value, info.getPickerDateTimeFormat(), internalDateFormat);
					} catch (ClientException e1) {
						try {
							return client.getDateFormatHelper().convertDateString(value, info.getPickerDateFormat(), internalDateFormat);
						} catch (ClientException e2) {
							return client.getDateFormatHelper().convertDateString(value, info.getDateCompleteFormat(), internalDateFormat);
						}
					}
				} catch (ClientException | RemoteRestException e) { }
			}
			return value;
		}
	}
	
	@Override
	public boolean validateJiraRelease(String minimumRelease) {
		try {
			return client.validateJiraRelease(minimumRelease, false, null);
		} catch (ClientException | RemoteRestException e) {
			return true;
		}
	}

	@Override
	public String convertProjectKeyToId(String value) {
		try {
			return client.getProjectHelper().getRemoteProject(value).getIdString();
		} catch (ClientException | RemoteRestException e) {
			return value;
		}
	}

	@Override
	public Long convertOrganizationNameToId(String name) throws ClientException, RemoteRestException {
		return client.getServicedeskClient().getCrossClientHelper().convertOrganizationNameToId(name);
	}

	@Override
	public String convertTempoAccountNameToId(String name) throws ClientException, RemoteRestException {
		return (client.isCloud()) ? name : client.getTempoClient().getCrossClientHelper().convertTempoAccountNameToId(name);
	}
	@Override
	public String convertTempoAccountId(String name) {
		try {
			return (client.isCloud()) ? name : client.getTempoClient().getCrossClientHelper().convertTempoAccountId(name);
		} catch (ClientException | RemoteRestException e) {
			return null;
		}
	}

	@Override
	public Long convertSprintNameToId(String name) {
		try {
			return client.getAgileClient().getCrossClientHelper().convertSprintNameToId(name);
		} catch (ClientException | RemoteRestException exception) {
			if (client.getVerbose()) {
				client.getOut().println("Error trying to convert a Sprint name to an id. " + exception.getMessage());
			}
			return null;
		}
	}

}
