package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.fields.FieldsMeta;
import org.ellaria.jira.cli.fields.IssueTypeHelper;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemotePriority;
import org.ellaria.jira.cli.objects.RemoteResolution;
import org.ellaria.jira.cli.objects.RemoteStatus;

/**
 * Caches server-wide lookup lists for the life of this helper, fetching each one on first use.
 */
public class CacheHelper extends JiraHelper implements IssueTypeHelper {

	/**
	 * A null field means "not loaded yet". If a fetch throws, the field stays null and the next
	 * call fetches again.
	 */
	List<RemoteIssueType> issueTypeList;
	List<RemoteStatus> statusList;
	List<RemotePriority> priorityList;
	List<RemoteResolution> resolutionList;
	FieldsMeta allFieldsMeta;

	/**
	 * Constructor.
	 * 
	 * @param client
	 */
	public CacheHelper(JiraClient client) {
		super(client);
	}

	/**
	 * Retrieve list of issue types for the jira instance.
	 * 
	 * @return list of issue types
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public List<RemoteIssueType> getIssueTypeList() throws ClientException, RemoteRestException {
		// The cached list itself is returned, so changes made by a caller are seen by every later
		// caller.
		if (this.issueTypeList == null) {
			this.issueTypeList = client.getRemoteHelper().getIssueTypeList();
		}
		return this.issueTypeList;
	}

	/**
	 * Retrieve list of statuses for the jira instance.
	 * 
	 * @return the list of statuses
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public List<RemoteStatus> getStatusList() throws ClientException, RemoteRestException {
		if (this.statusList == null) {
			this.statusList = client.getRemoteHelper().getStatusList();
		}
		return this.statusList;
	}

	/**
	 * Retrieve list of priorities for the jira instance.
	 * 
	 * @return the list of priorities
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public List<RemotePriority> getPriorityList() throws ClientException, RemoteRestException {
		if (this.priorityList == null) {
			this.priorityList = client.getRemoteHelper().getPriorityList();
		}
		return this.priorityList;
	}

	/**
	 * Retrieve list of resolutions for the jira instance.
	 * 
	 * @return the list of resolutions
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public List<RemoteResolution> getResolutionList() throws ClientException, RemoteRestException {
		if (this.resolutionList == null) {
			this.resolutionList = client.getRemoteHelper().getResolutionList();
		}
		return this.resolutionList;
	}

	/**
	 * Retrieve the metadata of all fields for the jira instance.
	 * 
	 * @return the metadata of all fields
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public FieldsMeta getAllFieldsMeta() throws ClientException, RemoteRestException {
		if (this.allFieldsMeta == null) {
			this.allFieldsMeta = client.getRemoteHelper().getAllFieldsMeta();
		}
		return this.allFieldsMeta;
	}

	/**
	 * Clear the data for allFieldsMeta.
	 */
	public void clearAllFieldsMetaCache() {
		// Only the field metadata can be cleared. The other lists stay cached until the helper is
		// discarded.
		this.allFieldsMeta = null;
	}

	/**
	 * Given a subtask issue type name or id get the corresponding issue type id string.
	 * 
	 * @param name
	 *            issue type name or id
	 * @return issue type id string
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	@Override
	public String getAllowedSubtaskIssueId(String name) throws ClientException, RemoteRestException {

		// Only subtask types are searched. The name matches case-insensitively, the id exactly,
		// and the first match wins. A standard issue type with that name is rejected.
		for (RemoteIssueType issueType : getIssueTypeList(true)) {

			if (issueType.getName().equalsIgnoreCase(name) || issueType.getId().equals(name)) {
				return issueType.getIdString();
			}

		}
		throw new ClientException("Issue type '" + name + "' is not a valid subtask type.");

	}
	
	/**
	 * @param subtasks
	 *            whether to return only subtask issue types or only standard issue types
	 * @return list of issue types
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public List<RemoteIssueType> getIssueTypeList(boolean subtasks) throws ClientException, RemoteRestException {
		// A new list is built on every call, so the caller may change it without touching the
		// cache.
		List<RemoteIssueType> issueTypeList = new ArrayList<RemoteIssueType>();

		for (RemoteIssueType issueType : getIssueTypeList()) {
			// Each issue type lands in exactly one of the two lists, depending on its subtask
			// flag.
			if ((subtasks && issueType.isSubtask()) || (! subtasks && ! issueType.isSubtask())) {
				issueTypeList.add(issueType);
			}
		}
		return issueTypeList;
	}

}
