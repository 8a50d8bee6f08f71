/*
 * Fetches lookup data from the server's REST API (issue types, statuses, priorities, resolutions
 * and field metadata) and keeps one copy of each in memory. Each cached getter fills its field on
 * first use by calling the matching Internal method, which makes a fresh request through the
 * client's request helper and turns each JSON object in the returned array into a remote object.
 * Later calls return that same instance. The project-scoped lookups for statuses and issue types
 * ask the server every time and are not stored. The subtask lookups filter the cached issue type
 * list, and clearAllFieldsMetaCache forces the field metadata to load again.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.fields.FieldsMeta;
import org.ellaria.jira.cli.fields.IssueTypeHelper;
import org.ellaria.jira.cli.objects.RemoteIssueType;
import org.ellaria.jira.cli.objects.RemotePriority;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteResolution;
import org.ellaria.jira.cli.objects.RemoteStatus;

public class CacheHelper extends Helper implements IssueTypeHelper
{
	/**
	 * A null field means the data has not been loaded yet, and a null is the only thing that
	 * starts a fetch.
	 */
	List<RemoteIssueType> _issueTypeList; // cache of all issue types
	List<RemoteStatus> _statusList; // cache of all statuses
	List<RemotePriority> _priorityList; // cache of all priorities
	List<RemoteResolution> _resolutionList; // cache of all resolutions
	FieldsMeta _allFieldsMeta; // cache of meta

	public CacheHelper(JiraClient client)
	{
		super(client);
	}

	public List<RemoteIssueType> getIssueTypeList() throws ClientException, RemoteRestException
	{
		// An empty list returned by the server is non-null, so it stays cached and is not
		// requested again.
		if (this._issueTypeList == null)
		{
			_issueTypeList = getIssueTypeListInternal();
		}
		return _issueTypeList;
	}
	public List<RemoteStatus> getStatusList() throws ClientException, RemoteRestException
	{
		if (this._statusList == null)
		{
			_statusList = getStatusListInternal();
		}
		return _statusList;
	}
	public List<RemotePriority> getPriorityList() throws ClientException, RemoteRestException
	{
		if (this._priorityList == null)
		{
			_priorityList = getPriorityListInternal();
		}
		return _priorityList;
	}

	public List<RemoteResolution> getResolutionList() throws ClientException, RemoteRestException
	{
		if (this._resolutionList == null)
		{
			_resolutionList = getResolutionListInternal();
		}
		return _resolutionList;
	}


	/**
	 * Get statuses available on this server
	 */
	public List<RemoteStatus> getStatusListInternal() throws ClientException, RemoteRestException
	{
		List<RemoteStatus> statusList = new ArrayList<RemoteStatus>();
		DefaultRequestHelper reqHelper = client.getRequestHelper();
		reqHelper.makeStandardRequest("/status");
		
		JSONArray jsonArray = JsonUtils.getJsonArray(reqHelper.getResponseData());

		// Array entries that are not JSON objects are skipped silently, so the result can hold
		// fewer items than the response.
		for (Object obj : jsonArray)
		{
			if (obj instanceof JSONObject)
			{
				statusList.add(new RemoteStatus((JSONObject)obj));
			}
		}

		return statusList;
	}
	
	/**
	 * Get statuses of a project, grouped by issue type
	 */
	public List<RemoteStatus> getStatusListForProject(String projId) throws ClientException, RemoteRestException
	{
		// Request
		DefaultRequestHelper reqHelper = client.getRequestHelper();
		try
		{
			reqHelper.makeStandardRequest("project/" + projId + "/statuses");
		}
		catch (RemoteResourceNotFoundException rex)
		{
			// Only a not-found response, such as an unknown project id, becomes a ClientException
			// with a generic message; other RemoteRestException failures pass through unchanged.
			throw new ClientException("Error accessing statuses.");
		}
		
		// Response
		List<RemoteStatus> statusList = new ArrayList<RemoteStatus>();
		// Each top-level element describes one issue type with its own nested statuses array, and
		// the result is flattened into one status per (issue type, status) pair. For example, two
		// issue types that both use "Open" give two "Open" entries, each tagged with a different
		// issue type.
		List<JSONObject> issueTypeJsonList = JsonUtils.getJsonArray(reqHelper.getResponseData());
		if (issueTypeJsonList != null)
		{
			for (JSONObject issueTypeJson : issueTypeJsonList)
			{
				if (issueTypeJson != null)
				{
					RemoteIssueType issueType = new RemoteIssueType(
						JsonUtils.getLong(issueTypeJson, "id"),
						JsonUtils.getString(issueTypeJson, "name"),
						JsonUtils.getString(issueTypeJson, "description")
					);
					// The nested statuses value is read as a string and parsed again as an array.
					// A missing or null array adds nothing for that issue type.
					List<JSONObject> statusJsonList = JsonUtils.getJsonArray(JsonUtils.getString(issueTypeJson, "statuses"));
					if (statusJsonList != null)
					{
						for (JSONObject statusJson : statusJsonList)
						{
							if (statusJson != null)
							{
								RemoteStatus status = new RemoteStatus(
									JsonUtils.getLong(statusJson, "id"),
									JsonUtils.getString(statusJson, "name"),
									JsonUtils.getString(statusJson, "description")
								);
								// The issue type and project tags are the only way callers can
								// tell apart the duplicate status entries that the flattening
								// produces.
								status.setIssueType(issueType);
								status.setProject(projId);
								statusList.add(status);
							}
						}
					}
				}
			}
		}

		return statusList;
	}

	/**
	 * Get types available on this server
	 */
	public List<RemoteIssueType> getIssueTypeListInternal() throws ClientException, RemoteRestException
	{
		List<RemoteIssueType> issueTypeList = new ArrayList<RemoteIssueType>();
		DefaultRequestHelper reqHelper = client.getRequestHelper();
		reqHelper.makeStandardRequest("/issuetype");
		
		JSONArray jsonArray = JsonUtils.getJsonArray(reqHelper.getResponseData());

		for (Object obj : jsonArray)
		{
			if (obj instanceof JSONObject)
			{
				issueTypeList.add(new RemoteIssueType((JSONObject)obj));
			}
		}

		return issueTypeList;
	}

	/**
	 * Get types available on this server or a project 
	 * 
	 * If projectId is not provided or is @all then we'll get all issue types.
	 */
	public List<RemoteIssueType> getIssueTypeList(String projectId) throws ClientException, RemoteRestException
	{
		List<RemoteIssueType> list = new ArrayList<RemoteIssueType>();
		// get all
		if (StringUtils.isBlank(projectId) || projectId.equalsIgnoreCase("@all"))
		{
			DefaultRequestHelper reqHelper = client.getRequestHelper();
			reqHelper.makeStandardRequest(RemoteIssueType.getRequestBase());
	
			list = RemoteIssueType.getList(JsonUtils.getJsonArray(reqHelper.getResponseData()));
		}
		else // get for specific project
		{
			RemoteProject proj = client.getProjectHelper().getProjectInternal(projectId);
			list = proj.getIssueTypes();
		}

		// sort
		Collections.sort(list, new Comparator<RemoteIssueType>() {
			@Override
			public int compare(RemoteIssueType p1, RemoteIssueType p2) {
				 // Sorts in place by ascending id, so ids 10, 3, 7 come back as 3, 7, 10.
				 return p1.getId() < p2.getId() ? -1 : (p1.getId() == p2.getId() ? 0 : 1);
			}
		});

		return list;
	}

	/**
	 * get priorities
	 */
	public List<RemotePriority> getPriorityListInternal() throws ClientException, RemoteRestException
	{
		List<RemotePriority> priorityList = new ArrayList<RemotePriority>();

		DefaultRequestHelper reqHelper = client.getRequestHelper();
		reqHelper.makeStandardRequest("/priority");
		
		JSONArray jsonArray = JsonUtils.getJsonArray(reqHelper.getResponseData());
		for (Object obj : jsonArray)
		{
			if (obj instanceof JSONObject)
			{
				priorityList.add(new RemotePriority((JSONObject)obj));
			}
		}

		return priorityList;
	}

	/**
	 * get resolutions
	 */
	public List<RemoteResolution> getResolutionListInternal() throws ClientException, RemoteRestException
	{
		List<RemoteResolution> resolutionList = new ArrayList<RemoteResolution>();

		DefaultRequestHelper reqHelper = client.getRequestHelper();
		reqHelper.makeStandardRequest("/resolution");
		
		JSONArray jsonArray = JsonUtils.getJsonArray(reqHelper.getResponseData());
		for (Object obj : jsonArray)
		{
			if (obj instanceof JSONObject)
			{
				resolutionList.add(new RemoteResolution((JSONObject)obj));
			}
		}

		return resolutionList;
	}

	public FieldsMeta getAllFieldsMeta() throws ClientException, RemoteRestException
	{
		// Uses the same lazy pattern as the list getters. Use clearAllFieldsMetaCache to force a
		// reload.
		if (_allFieldsMeta == null)
		{
			_allFieldsMeta = getAllFieldsMetaInternal();
		}
		return _allFieldsMeta;
	}

	public FieldsMeta getAllFieldsMetaInternal() throws ClientException, RemoteRestException
	{
		DefaultRequestHelper reqHelper = client.getRequestHelper();
		
		reqHelper.makeStandardRequest("/field");
		JSONArray jsonArray = JsonUtils.getJsonArray(reqHelper.getResponseData());
		
		// json maps each field id to its full metadata object, and customFieldNameMap holds only
		// custom fields, keyed by display name. When two custom fields share a name, or two fields
		// share an id, the one later in the response replaces the earlier one.
		JSONObject json = new JSONObject();
		Map<String,JSONObject> customFieldNameMap = new HashMap<String,JSONObject>();

		for (Object obj : jsonArray)
		{
			if (obj instanceof JSONObject)
			{
				JSONObject fieldMeta = (JSONObject)obj;
				json.put(JsonUtils.getString(fieldMeta, "id"), obj);
				if (JsonUtils.getBoolean(fieldMeta, "custom"))
				{
					customFieldNameMap.put(JsonUtils.getString(fieldMeta, "name"), fieldMeta);
				}
			}
		}

		FieldsMeta fieldsMeta = new FieldsMeta(json, FieldsMeta.METATYPE.ALL, customFieldNameMap);

		return fieldsMeta;
	}
	

	/**
	 * clear all fields meta cache - we'll reload the next time you access it
	 */
	public void clearAllFieldsMetaCache()
	{
		// The next getAllFieldsMeta call requests the field list from the server again and builds
		// a new FieldsMeta.
		_allFieldsMeta = null;
	}
	
	@Override
	public String getAllowedSubtaskIssueId(String subtaskTypeNameOrId) throws ClientException, RemoteRestException
	{
		// Searches only subtask types from the cached list. A match is either a case-insensitive
		// name match or an exact id string, and the first match in server order wins, so
		// "sub-task" matches a type named "Sub-task". If nothing matches, the exception below is
		// thrown.
		for (RemoteIssueType issueType : getIssueTypeList(true))
		{
			if (issueType.getName().equalsIgnoreCase(subtaskTypeNameOrId) || issueType.getIdString().equals(subtaskTypeNameOrId))
			{
				return issueType.getIdString();
			}
		}
		throw new ClientException("Issue type '" + subtaskTypeNameOrId + "' is not a valid subtask type.");
	}
	
	public List<RemoteIssueType> getIssueTypeList(boolean subtasksOnly) throws ClientException, RemoteRestException
	{
		List<RemoteIssueType> remoteProjectIssueTypeList = new ArrayList<RemoteIssueType>();
		for (RemoteIssueType issueType : getIssueTypeList())
		{
			// Because && binds tighter than ||, this keeps subtask types when subtasksOnly is true
			// and non-subtask types when it is false. It is equivalent to isSubtask() ==
			// subtasksOnly.
			if (subtasksOnly && issueType.isSubtask() || ( !subtasksOnly && !issueType.isSubtask()))
			{
				remoteProjectIssueTypeList.add(issueType);
			}
		}
		return remoteProjectIssueTypeList;
	}

}
