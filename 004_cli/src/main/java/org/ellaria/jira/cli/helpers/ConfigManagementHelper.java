/*
 * Lists, exports, replays commands over and deletes configuration entities of ten kinds by
 * scraping the server's admin HTML pages. getEntityList picks a per-type method, and each one
 * supplies a page path and a set of regexes to getConfigEntityList. That method pages through the
 * HTML, cuts it into table-row blocks and builds a RemoteConfigEntity from each block. The
 * resulting lists feed CSV output in getList, per-entity command replay in runFromEntityList and
 * the eligibility check in deleteEntity. deleteEntity posts a form to the type's delete page and
 * reads any error text from the reply.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.objects.RemoteEntity;
import org.ellaria.common.entities.IdNameEntity;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteConfigEntity;

/**
 * Keeps no state of its own; every request, option lookup, output stream and replace map comes
 * from the client passed to Helper.
 */
public class ConfigManagementHelper extends Helper {
	/**
	 * Each constant carries a lower-case label that toString returns, so concatenating a TYPE
	 * gives text such as "screen scheme" rather than the constant name.
	 */
	public enum TYPE { SCREEN("screen"),SCREEN_SCHEME("screen scheme"),ISSUE_TYPE_SCREEN_SCHEME("issue type screen scheme"),
			ISSUE_TYPE_SCHEME("issue type scheme"), FIELD_CONFIGURATION("field configuration"), FIELD_CONFIGURATION_SCHEME("field configuration scheme"), 
			WORKFLOW_SCHEME("workflow scheme"), PERMISSION_SCHEME("permission scheme"), NOTIFICATION_SCHEME("notification scheme"),
			ISSUE_SECURITY_SCHEME("issue security scheme");

		private final String name;       

		private TYPE(String s) {
			name = s;
		}

		/**
		 * Messages depend on this label: deleteEntity capitalizes it ("Screen scheme"), and
		 * getList adds "s" to pluralize it.
		 */
		public String toString() {
			return this.name;
		}
	};
	public ConfigManagementHelper(JiraClient jiraClient) {
		super(jiraClient);
	}
	/**
	 * prependString names the replace-map keys set for each entity; for example "screen" gives the
	 * keys "screenId" and "screen".
	 */
	public String runFromList(TYPE type, int maxEntities, Pattern idNamePattern, String prependString) throws ClientException, RemoteRestException {
		List<RemoteConfigEntity> entityList = getEntityList(type, maxEntities, idNamePattern);
		return runFromEntityList(entityList, prependString);
	}
	/**
	 * Screens keep two related lists: the screen schemes that use a screen, and the workflow
	 * transitions that link to it.
	 */
	protected List<RemoteConfigEntity> getScreenList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {	
		String requestString = "/secure/admin/ViewFieldScreens.jspa";
		// (?s) lets . span newlines so one match can cover a multi-line table row, and the lazy
		// quantifiers stop at the first closing tag so each match is one row; group 1 is the name.
		String blockRegex = "(?s)<tr.*?field-screen-name.*?>(.*?)<.*?</tr>";
		String idRegex = "(?s)data-field-screen-id=\"(\\d+).*?\".*?<";
		String descriptionRegex = "(?s)<div class=\"field-screen-description.*?>(.*?)<";
		String deleteRegex = "(?s)=\"delete";	
		String relatedRegex = "(?s)<a href=\".*?ConfigureFieldScreenScheme.*?>(.*?)</";
		String relatedRegex2 = "(?s)<a href=\".*?ViewWorkflowTransition.*?>(.*?)</";
		
		return getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, relatedRegex2, null);
	}
	protected List<RemoteConfigEntity> getScreenSchemeList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		String requestString = "/secure/admin/ViewFieldScreenSchemes.jspa";
		String blockRegex = "(?s)<tr.*?field-screen-scheme-name.*?>(.*?)<.*?</tr>";
		String idRegex = "(?s)data-field-screen-scheme-id=\"(\\d+).*?\".*?<";
		String descriptionRegex = "(?s)<div class=\"field-screen-scheme-description.*?>(.*?)<";
		String deleteRegex = "(?s)=\"delete";	
		String relatedRegex = "(?s)<a.*?href=\".*?ConfigureIssueTypeScreenScheme.*?>(.*?)</";
	
		return getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, null, null); 
	}
	protected List<RemoteConfigEntity> getIssueTypeScreenSchemeList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		String requestString = "/secure/admin/ViewIssueTypeScreenSchemes.jspa";
		// Here the name is read from an attribute value rather than from cell text.
		String blockRegex = "(?s)<tr.*?issue-type-screen-scheme-name=\"(.*?)\">.*?</tr>";
		// The id is taken from the query string of the row's ConfigureIssueTypeScreenScheme link.
		String idRegex = "(?s)ConfigureIssueTypeScreenScheme.*?id=(\\d+).*?>";
		String descriptionRegex = "(?s)<div class=\"description.*?>(.*?)<";
		String deleteRegex = "(?s)=\"delete";	
		String relatedRegex = "(?s)/project-config/(.*?)/";
	
		return getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, null, null); 
	}
	protected List<RemoteConfigEntity> getIssueTypeSchemeList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		String requestString = "/secure/admin/ManageIssueTypeSchemes!default.jspa";
		String blockRegex = "(?s)<tr.*?data-scheme-field=\"name\".*?>(.*?)<.*?/tr>";
		String idRegex = "(?s)data-id=\"(\\d+).*?\"";
		String descriptionRegex = "(?s)<div class=\"description.*?>(.*?)</div";
		String deleteRegex = "(?s)\"delete_";	
		String relatedRegex = "(?s)issue-type-name.*?>(.*?)</";
		String relatedRegex2 = "(?s)/project-config/(.*?)/";
	
		return getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, relatedRegex2, null); 
	}
	protected List<RemoteConfigEntity> getFieldConfigurationSchemeList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		String requestString = "/secure/admin/ViewFieldLayoutSchemes.jspa";
		String blockRegex = "(?s)<tr.*?data-field-configuration-scheme-name=\"(.*?)\".*?</tr>";
		String idRegex = "(?s)/Configure.*?id=(\\d+).*?\".*?<";
		String descriptionRegex = "(?s)<div class=\"description.*?>(.*?)<";
		String deleteRegex = "(?s)data-operation=\"delete\"";	
		String relatedRegex = "(?s)<a href=\".*?/project-config/(.*?)/";
	
		return getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, null, null); 
	}
	/**
	 * The fixed prefix "scheme" means command lines refer to each entity through the keys
	 * "schemeId" and "scheme".
	 */
	public String runFromFieldConfigurationSchemeList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		List<RemoteConfigEntity> entityList = getFieldConfigurationSchemeList(maxEntities, idNamePattern);
		return runFromEntityList(entityList, "scheme");
	}
	protected List<RemoteConfigEntity> getFieldConfigurationList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		String requestString = "/secure/admin/ViewFieldLayouts.jspa";
		// Rows qualify if they link to either ViewIssueFields or ConfigureFieldLayout!, and the
		// link text becomes the name.
		String blockRegex = "(?s)<tr.*?/(?:(?:ViewIssueFields)|(?:ConfigureFieldLayout!)).*?>(.*?)<.*?/tr>";
		// [^<]* keeps the id search inside the same tag as the link, so an id from a later link in
		// the row cannot be picked up.
		String idRegex = "(?s)/(?:(?:ViewIssueFields)|(?:ConfigureFieldLayout!))[^<]*id=(\\d+).*?\"";
		String descriptionRegex = "(?s)<div class=\"description.*?>(.*?)</div";
		String deleteRegex = "(?s)/DeleteFieldLayout";	
		String relatedRegex = "(?s)<a href=\".*?/ConfigureFieldLayoutScheme.*?>(.*?)<";
	
		// Passing 0 means a matched row whose link has no id=digits part still becomes an entity
		// with id 0 instead of being dropped.
		return getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, null, 0l); 
	}
	protected List<RemoteConfigEntity> getWorkflowSchemeList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
 		String requestString = "/secure/admin/workflows/ViewWorkflowSchemes.jspa";
		String blockRegex = "(?s)<tr.*?workflow-scheme-name.*?>.*?>(.*?)<.*?</tr>";
		String idRegex = "(?s)<a.*?schemeId=(\\d+).*?<";
		String descriptionRegex = "(?s)<div class=\"secondary.*?>(.*?)<";
		String deleteRegex = "(?s)DeleteWorkflowScheme";	
		String relatedRegex = "(?s)<a href=\".*?/project-config/(.*?)/";
	
		List<RemoteConfigEntity> list = getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, null, null);
		
		// Sorting happens after getConfigEntityList has applied maxEntities, so only the entities
		// already fetched are put in case-insensitive name order.
		Collections.sort(list, new Comparator<RemoteConfigEntity>() {
			public int compare(RemoteConfigEntity entity1, RemoteConfigEntity entity2) {
				return entity1.getName().toLowerCase().compareTo(entity2.getName().toLowerCase());
			}
			
		});
		return list; 
	}
	protected List<RemoteConfigEntity> getPermissionSchemeList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		String requestString = "/secure/admin/ViewPermissionSchemes.jspa";
		// The name is the text of the EditPermissions link whose href ends right after the
		// schemeId digits.
		String blockRegex = "(?s)<tr.*?<a href=.*?EditPermissions.*?schemeId=\\d+\">(.*?)<.*?</tr>";
		String idRegex = "(?s)<a href=.*?EditPermissions.*?schemeId=(\\d+).*?>";
		String descriptionRegex = "(?s)class=\"description\">.*?>(.*?)<";
		String deleteRegex = "(?s)=\"DeletePermissionScheme";	
		String relatedRegex = "(?s)/project-config/(.*?)/";
	
		return getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, null, null);
	}
	protected List<RemoteConfigEntity> getNotificationSchemeList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		String requestString = "/secure/admin/ViewNotificationSchemes.jspa";
		String blockRegex = "(?s)<tr.*?<a href=.*?EditNotifications.*?schemeId=\\d+\">(.*?)<.*?</tr>";
		String idRegex = "(?s)<a href=.*?EditNotifications.*?schemeId=(\\d+).*?>";
		String descriptionRegex = "(?s)class=\"description\">(.*?)<";
		String deleteRegex = "(?s)=\"DeleteNotificationScheme";	
		String relatedRegex = "(?s)/project-config/(.*?)/";
	
		return getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, null, null);
	}
	protected List<RemoteConfigEntity> getIssueSecuritySchemeList(int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		String requestString = "/secure/admin/ViewIssueSecuritySchemes.jspa";
		String blockRegex = "(?s)<tr.*?<a href=.*?EditIssueSecurities.*?schemeId=\\d+\">(.*?)<.*?</tr>";
		String idRegex = "(?s)<a href=.*?EditIssueSecurities.*?schemeId=(\\d+).*?>";
		String descriptionRegex = "(?s)class=\"description\">(.*?)<";
		String deleteRegex = "(?s)=\"DeleteIssueSecurityScheme";	
		String relatedRegex = "(?s)/project-config/(.*?)/";
	
		return getConfigEntityList(maxEntities, idNamePattern, requestString, blockRegex, idRegex, descriptionRegex, deleteRegex, relatedRegex, null, null);
	}
	/**
	 * Returns a success or "Ignore." message when doContinue is set; otherwise any failure is
	 * thrown as a ClientException. A doCheckUsage pre-check stops the post when the entity is
	 * missing or its row has no delete link.
	 */
	public String deleteEntity(TYPE type, Long id, boolean doContinue, boolean doCheckUsage) throws ClientException, RemoteRestException {
		String errorMessage = null;
		String typeString = StringUtils.capitalize(type.toString());
		
		if (doCheckUsage) {
			errorMessage = validateEntityEligibleForDelete(type, id);
		}
		if (errorMessage == null) {
			// Both the id and schemeId keys, and both confirm flags, are sent, so one parameter
			// map serves the delete page of every type.
			Map<String,String> parameters = new HashMap<String, String>();
			parameters.put("id", id.toString());
			parameters.put("schemeId", id.toString());
			parameters.put("confirmed", "true");
			parameters.put("confirm", "true");
			parameters.put("Delete", "Delete");
		
			DefaultRequestHelper requestHelper = client.getPseudoRequestHelper();
			try {
				requestHelper.setParameters(parameters);
				requestHelper.setNoRetry();
				requestHelper.makeRequest(getDeleteRequest(type));
			} catch (RemoteRestException | ClientException remoteRestException) {
				if (remoteRestException instanceof RemoteRestException && requestHelper.getResponseCode() == 500) { // server error: re-check eligibility for a more specific reason
					errorMessage = validateEntityEligibleForDelete(type, id);
					if (errorMessage == null) {
						errorMessage = "Unknown error occurred on server. Response code: 500.";
					}
				} else if (doContinue) {
					errorMessage = remoteRestException.getMessage();
				} else {
					throw remoteRestException;
				}
			}
			// With no exception, the reply page is still searched for an error block, because a
			// delete can fail while returning a normal page.
			if (errorMessage == null) {
				errorMessage = getErrorMessage(requestHelper.getResponseData(), doContinue, id.toString());
				// This exact text is not counted as a delete error.
				if ("No projects".equals(errorMessage)) {
					errorMessage = null;
				}
			}
		}
		// For example, under doContinue an ineligible screen yields "Screen is not eligible to be
		// deleted. Ignore." instead of an exception.
		if (errorMessage != null) {
			if (doContinue) {
				errorMessage += " Ignore.";
			} else {
				throw new ClientException(errorMessage);
			}
		}
		// For example, "Screen with id 10000 deleted."
		return errorMessage == null ? typeString + " with id " + id + " deleted." : errorMessage;
	}

	/**
	 * Returns null when the entity exists and its row showed a delete link; otherwise it returns a
	 * reason. The whole list is fetched, unfiltered by name, to locate the id. When the client has
	 * the deleteEnabled option, rows without a delete link are left out of that list, so they are
	 * reported as "could not be found".
	 */
	protected String validateEntityEligibleForDelete(TYPE type, Long id) throws ClientException, RemoteRestException {
		String message = null;
		String typeString = StringUtils.capitalize(type.toString());
		RemoteConfigEntity entity = (RemoteConfigEntity) RemoteEntity.find(id, getEntityList(type, Integer.MAX_VALUE, null));
		if (entity == null) {
			message = typeString + " with id " + id + " could not be found.";
		} else if (!entity.isDeleteEnabled()){
			// The "referenced" note is added only when the entity reports being referenced.
			message = typeString + " is not eligible to be deleted." + (entity.isReferenced() ? " Element is referenced." : "");
		}
		if (client.getVerbose()) {
			client.getOut().println("validate eligible for delete: " + message);
		}
		return message;
	}
	/**
	 * Each of the ten TYPE constants has a case; a new constant needs one here, or this returns
	 * the empty path.
	 */
	protected String getDeleteRequest(TYPE type) {
		switch (type) {
		case SCREEN:
			return "/secure/admin/DeleteFieldScreen.jspa";
		case SCREEN_SCHEME:
			return "/secure/admin/DeleteFieldScreenScheme.jspa";
		case ISSUE_TYPE_SCHEME:
			return "/secure/admin/DeleteOptionScheme.jspa";
		case ISSUE_TYPE_SCREEN_SCHEME:
			return "/secure/admin/DeleteIssueTypeScreenScheme.jspa";
		case FIELD_CONFIGURATION:
			return "/secure/admin/DeleteFieldLayout.jspa";
		case FIELD_CONFIGURATION_SCHEME:
			return "/secure/admin/DeleteFieldLayoutScheme.jspa";
		case PERMISSION_SCHEME:
			return "/secure/admin/DeletePermissionScheme.jspa";
		case NOTIFICATION_SCHEME:
			return "/secure/admin/DeleteNotificationScheme.jspa";
		case ISSUE_SECURITY_SCHEME:
			return "/secure/admin/DeleteIssueSecurityScheme.jspa";
		case WORKFLOW_SCHEME:
			return "/secure/admin/DeleteWorkflowScheme.jspa";
		default:
			break;
		}
		return "";
	}
	/**
	 * Dispatch must stay in step with getDeleteRequest. A TYPE without a case ends in a
	 * ClientException, and a null type fails at the switch with a NullPointerException.
	 */
	protected List<RemoteConfigEntity> getEntityList(TYPE type, int maxEntities, Pattern idNamePattern) throws ClientException, RemoteRestException {
		switch (type) {
		case SCREEN:
			return getScreenList(maxEntities, idNamePattern);
		case SCREEN_SCHEME:
			return getScreenSchemeList(maxEntities, idNamePattern);
		case ISSUE_TYPE_SCHEME:
			return getIssueTypeSchemeList(maxEntities, idNamePattern);
		case ISSUE_TYPE_SCREEN_SCHEME:
			return getIssueTypeScreenSchemeList(maxEntities, idNamePattern);
		case FIELD_CONFIGURATION:
			return getFieldConfigurationList(maxEntities, idNamePattern);
		case FIELD_CONFIGURATION_SCHEME:
			return getFieldConfigurationSchemeList(maxEntities, idNamePattern);
		case PERMISSION_SCHEME:
			return getPermissionSchemeList(maxEntities, idNamePattern);
		case NOTIFICATION_SCHEME:
			return getNotificationSchemeList(maxEntities, idNamePattern);
		case ISSUE_SECURITY_SCHEME:
			return getIssueSecuritySchemeList(maxEntities, idNamePattern);
		case WORKFLOW_SCHEME:
			return getWorkflowSchemeList(maxEntities, idNamePattern);
		default:
			break;
		}
		throw new ClientException("Type " + type + " not found.");
	}
	/**
	 * The greedy .* before <li> makes the match settle on the last <li> with no nested tags inside
	 * the error div. {0} in that text is replaced by the id before entities are decoded. If
	 * nothing matches, CliUtils.getAuiErrorMessage gives the result, and a null result is treated
	 * by deleteEntity as success.
	 */
	protected String getErrorMessage(String responseData, boolean isIssueDelete, String id) throws ClientException {
		String errorText = null;
		String regex = "(?s)<div class=\"aui-message error.*<li>([^<]*)</li>.*</div>";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(responseData);
		if (matcher.find()) {
			errorText = CliUtils.xmlDecodeQuote(matcher.group(1).trim().replace("{0}", id));
		}
		if (errorText == null) {
			errorText = CliUtils.getAuiErrorMessage(responseData);
		}
		return errorText;
	}
	/**
	 * For each entity the replace map gets prependString+"Id" and prependString, so every run line
	 * can refer to the current entity. Once any line has failed, later entities are skipped unless
	 * the continue option is set. That check happens per entity, so the remaining lines of the
	 * current entity still run.
	 */
	protected String runFromEntityList(List<? extends IdNameEntity> entityList, String prependString) throws ClientException, RemoteRestException {
		TrackingCounts trackingCounts = new TrackingCounts();
		List<String> runFromLineList = client.getRunFromLineList();	
		boolean silentMode = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean continueMode = client.getJsapResult().userSpecified("continue");
		
		for (IdNameEntity entity : entityList) {
			if (trackingCounts.noBad() || continueMode) {
				client.getReplaceMap().put(prependString + "Id", entity.getIdString());
				client.getReplaceMap().put(prependString + "", entity.getName());
				for (String runFromLine : runFromLineList) {
					// Placeholders are replaced before isActionLine so the filter sees the final
					// text.
					runFromLine = client.findReplace(runFromLine);
					if (client.isActionLine(runFromLine, silentMode)) {
						runFromLine = client.updateLineWithCommon(runFromLine);
						// A second replacement pass resolves placeholders that the common
						// additions bring into the line.
						runFromLine = client.findReplace(runFromLine);

						boolean result = client.doSingleRunLine(runFromLine, silentMode, simulate);
						if (result == true) {
							trackingCounts.addGood();
						} else {
							trackingCounts.addBad();
						}
					}
				}
			}
		} 
		return client.getRunActionCompletionMessage(trackingCounts, silentMode);
	}

	/**
	 * The CSV header is written only when output is not appended to an existing file. The summary
	 * reads like "3 screen schemes in list", and standardFinishNew is told whether the list is
	 * non-empty.
	 */
	public String getList(TYPE type, int maxEntities, Pattern idNamePattern, String relatedHeader, String relatedHeader2) throws ClientException, RemoteRestException {
		List<RemoteConfigEntity> list = getEntityList(type, maxEntities, idNamePattern);
		StringBuilder sb = new StringBuilder();
		if (!client.isExistingFileWithAppend()) {
			RemoteConfigEntity.appendCsvHeader(sb, relatedHeader, relatedHeader2);
			sb.append("\n");
		}
		for (RemoteConfigEntity entity : list) {
			entity.appendCsv(sb);
			sb.append("\n");
		}
		String resultMessage = list.size() + " " + type + "s in list";
		return client.standardFinishNew(resultMessage, list.size() > 0, sb);
	}
	/**
	 * Collects at most maxEntities entities, in page order, from requestString and its later
	 * pages. Only idRegex is required; any other regex may be null or blank, which turns that
	 * feature off. idForListWithoutIdField is the id given to rows where idRegex finds nothing;
	 * when it is null, such rows are skipped.
	 */
	protected List<RemoteConfigEntity> getConfigEntityList(int maxEntities, Pattern idNamePattern, String requestString,
			String blockRegex, String idRegex, String descriptionRegex,
			String deleteRegex, String relatedRegex, String relatedRegex2, Long idForListWithoutIdField) throws ClientException, RemoteRestException {
		List<RemoteConfigEntity> list = new ArrayList<RemoteConfigEntity>();
		if (client.getDebug()) client.getOut().println( "block regex: " + blockRegex);
		
		Pattern idPattern = Pattern.compile(idRegex);
		Pattern descriptionPattern = getPatternOrNull(descriptionRegex);
		Pattern deletePattern = getPatternOrNull(deleteRegex);
		Pattern relatedPattern = getPatternOrNull(relatedRegex);
		Pattern related2Pattern = getPatternOrNull(relatedRegex2);
		boolean deleteEnabledOnly = client.hasOption("deleteEnabled");
		
		DefaultRequestHelper requestHelper = client.getPseudoRequestHelper();
		String urlString = requestString;
		int incrementStart = 0;
		// page through the admin list while it offers a next link
		while (true) {
			requestHelper.makeRequest(urlString);
			String result = requestHelper.getResponseData();
			Matcher matcher = Pattern.compile(blockRegex).matcher(result);
			while (matcher.find()) {
				// Group 0, the whole row, is what the id, description, delete and related patterns
				// are searched in; group 1 is the name.
				String idBlock = matcher.group(0).trim();
				String name = matcher.group(1).trim();
				if (client.getDebug()) client.getOut().println( "name: " + name);
				// Rows with a blank name are skipped even if they contain an id.
				if (StringUtils.isNotBlank(name)) {
					Matcher idMatcher = idPattern.matcher(idBlock);
					boolean foundId = idMatcher.find();
					if (foundId || idForListWithoutIdField != null) {
						// When a row has no id match and idForListWithoutIdField is 0, this takes
						// the second branch and gives id 0.
						Long id = foundId ? CliUtils.getLong(idMatcher.group(1), idForListWithoutIdField) : idForListWithoutIdField;
						if (client.getDebug()) client.getOut().println( "id: " + id);
						if (id != null) {
							String description = "";
							if (descriptionPattern != null) {
								Matcher descriptionMatcher = descriptionPattern.matcher(idBlock);
								description = (descriptionMatcher.find()) ? descriptionMatcher.group(1).trim() : "";
							}
							RemoteConfigEntity entity = new RemoteConfigEntity(id, name, description);
							// The name filter must match the whole name, since matches() is used,
							// not find(). It is applied before the delete and related data are
							// read.
							if (idNamePattern == null || idNamePattern.matcher(entity.getName()).matches()) {
								if (deletePattern != null) {
									// The delete flag is true when the delete pattern occurs
									// anywhere in the row; with no pattern the entity keeps its
									// default flag.
									entity.setDeleteEnabled(deletePattern.matcher(idBlock).find());
								}
								entity.setRelatedList(getRelatedList(idBlock, relatedPattern));
								entity.setRelated2List(getRelatedList(idBlock, related2Pattern));
								// Under the deleteEnabled option, rows without a delete link are
								// dropped and do not count toward maxEntities.
								if (!deleteEnabledOnly || entity.isDeleteEnabled()) {
									list.add(entity);
								}
								// This only leaves the row loop; the size check below then ends
								// paging.
								if (list.size() >= maxEntities) break;
							}
						}
					}
				}
			}
			// Paging continues only while the page contains an aui-nav-next link and the limit is
			// not reached.
			if (list.size() >= maxEntities || !result.contains("class=\"aui-nav-next\">")) {
				break;
			}
			// Pages are assumed to hold 50 rows: the second request uses start=50, the third
			// start=100, and so on.
			urlString = requestString + "?start=" + (incrementStart + 50);
			if (client.getDebug()) client.getOut().println( "Getting another page of data: " + urlString);
			incrementStart += 50;
		}
		return list;
	}
	/**
	 * A null or blank regex gives null, which callers treat as the feature being absent: an empty
	 * description, an unchanged delete flag and a null related list.
	 */
	protected Pattern getPatternOrNull(String descriptionRegex) {
		return StringUtils.isBlank(descriptionRegex) ? null : Pattern.compile(descriptionRegex);
	}
	/**
	 * Collects group 1 of every match, trimmed and in page order. It returns null rather than an
	 * empty list when there is no pattern, so the entity can tell an unused related column from
	 * one with no entries.
	 */
	protected List<String> getRelatedList(String idBlock, Pattern pattern) {
		if (pattern != null) {
			List<String> relatedList = new ArrayList<String>();
			Matcher matcher = pattern.matcher(idBlock);
			while (matcher.find()) {
				relatedList.add(matcher.group(1).trim());
			}
			return relatedList;
		}
		return null;
	}
	
}
