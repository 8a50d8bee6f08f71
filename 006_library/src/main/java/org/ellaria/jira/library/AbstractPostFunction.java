package org.ellaria.jira.library;

import org.ellaria.common.cli.CsvUtilities;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.PathUtils;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for workflow post functions. It holds the injected services, gates every run behind the
 * plugin license check, and provides lookup, link, attachment, comment and permission helpers that
 * act as the transition user.
 */
public abstract class AbstractPostFunction extends AbstractJiraFunctionProvider {
	/**
	 * Uses getClass so that log entries carry the concrete subclass name.
	 */
	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	protected final CustomFieldManager customFieldManager;
	protected final SubTaskManager subTaskManager;
	protected final IssueManager issueManager;
	protected final IssueFactory issueFactory;
	protected final ConstantsManager constantsManager;
	protected final ApplicationProperties applicationProperties;
	protected final UserUtil userUtil;
	protected final PermissionManager permissionManager;
	protected final JiraAuthenticationContext authenticationContext;
	protected final I18nHelper.BeanFactory i18nBeanFactory;
	protected final EventPublisher eventPublisher;
	protected final BuildUtilsInfo buildInfo;
	protected final OptionsManager optionsManager;
	protected final WatcherManager watcherManager;
	protected final IssueLinkManager issueLinkManager;
	protected final IssueLinkTypeManager issueLinkTypeManager;
	protected final IssueSecurityLevelManager issueSecurityLevelManager;
	protected final IssueTypeSchemeManager issueTypeSchemeManager;
	protected final GroupManager groupManager;
	protected final VersionManager versionManager;
	protected final ProjectManager projectManager;
	protected final ProjectRoleManager projectRoleManager;
	protected final AttachmentManager attachmentManager;
	protected final AttachmentPathManager attachmentPathManager;
	protected final CommentManager commentManager;
	protected final SearchService searchService;
	protected final JiraHome jiraHome;
	protected final I18nResolver i18nResolver;
	protected final PluginLicenseManager licenseManager;
	protected final JiraLicenseService jiraLicenseService;

	protected AbstractPostFunction(CustomFieldManager customFieldManager,
								   SubTaskManager subTaskManager,
								   IssueManager issueManager,
								   IssueFactory issueFactory,
								   ConstantsManager constantsManager,
								   ApplicationProperties applicationProperties,
								   UserUtil userUtil,
								   GroupManager groupManager,
								   ProjectRoleManager projectRoleManager,
								   PermissionManager permissionManager,
								   JiraAuthenticationContext authenticationContext,
								   I18nHelper.BeanFactory i18nBeanFactory,
								   EventPublisher eventPublisher,
								   BuildUtilsInfo buildInfo,
								   OptionsManager optionsManager,
								   WatcherManager watcherManager,
								   IssueLinkManager issueLinkManager,
								   IssueLinkTypeManager issueLinkTypeManager,
								   IssueSecurityLevelManager issueSecurityLevelManager ,
								   IssueTypeSchemeManager issueTypeSchemeManager,
								   AttachmentManager attachmentManager,
								   AttachmentPathManager attachmentPathManager,
								   CommentManager commentManager,
								   VersionManager versionManager,
								   ProjectManager projectManager,
								   SearchService searchService,
								   JiraHome jiraHome,
								   I18nResolver i18nResolver,
								   PluginLicenseManager licenseManager,
								   JiraLicenseService jiraLicenseService) {
		this.customFieldManager = customFieldManager;
		this.subTaskManager = subTaskManager;
		this.issueManager = issueManager;
		this.issueFactory = issueFactory;
		this.constantsManager = constantsManager;
		this.applicationProperties = applicationProperties;
		this.userUtil = userUtil;
		this.permissionManager = permissionManager;
		this.authenticationContext = authenticationContext;
		this.i18nBeanFactory = i18nBeanFactory;
		this.eventPublisher = eventPublisher;
		this.buildInfo = buildInfo;
		this.optionsManager = optionsManager;
		this.watcherManager = watcherManager;
		this.issueLinkManager = issueLinkManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.issueSecurityLevelManager = issueSecurityLevelManager;
		this.issueTypeSchemeManager = issueTypeSchemeManager;
		this.groupManager = groupManager;
		this.versionManager = versionManager;
		this.projectManager = projectManager;
		this.projectRoleManager = projectRoleManager;
		this.attachmentManager = attachmentManager;
		this.attachmentPathManager = attachmentPathManager;
		this.commentManager = commentManager;
		this.searchService = searchService;
		this.i18nResolver = i18nResolver;
		this.licenseManager = licenseManager;
		this.jiraLicenseService = jiraLicenseService;

		this.jiraHome = jiraHome;
	}

	protected abstract String getI18nPrefix();

	/**
	 * Subclasses override this to change the exemption flag passed to the license check.
	 */
	protected boolean getExemptDeveloperLicense() {
		return true;
	}

	@Override
	public void execute(Map transientVariables, Map args, PropertySet ps) throws WorkflowException {
		// before processing keys, make sure we have a valid plugin license
		String errorMessage = LicenseUtilities.validateLicense(licenseManager, jiraLicenseService, i18nResolver, getI18nPrefix(), getExemptDeveloperLicense());
		if (errorMessage != null) {
			log.error(errorMessage);
			return;
		}

		// we have a valid plugin license, process the function portion of the post function
		process(transientVariables, args, ps);
	}

	protected abstract void process(Map<String, Object> transientVariables, Map<String,String> args, PropertySet ps) throws WorkflowException;

	/**
	 * Tries the project key (ignoring case), then the exact name, then a numeric id. An earlier
	 * match wins, so a project whose name equals another's key is never reached by name. Null is
	 * returned when nothing matches.
	 */
	protected Project lookupProject(String keyParam) {
		Project project = projectManager.getProjectObjByKeyIgnoreCase(keyParam);
		if (project == null)
			project = projectManager.getProjectObjByName(keyParam);
		if (project == null && StringUtils.isNumeric(keyParam))
			project = projectManager.getProjectObj(Long.parseLong(keyParam));
		return project;
	}

	/**
	 * get issue types for project
	 * @param isSubTask
	 * @return
	 */
	private Collection<IssueType> getIssueTypes(boolean isSubTask, boolean alternate, Project project) {
		Collection<IssueType> validIssueTypes = null;
		if (isSubTask && alternate)  {
			validIssueTypes = issueTypeSchemeManager.getIssueTypesForProject(project);
		} else if (isSubTask && !alternate) {
			validIssueTypes =  issueTypeSchemeManager.getSubTaskIssueTypesForProject(project);
		} else if (!isSubTask && alternate) {
			validIssueTypes =  issueTypeSchemeManager.getNonSubTaskIssueTypesForProject(project);
		}
		return validIssueTypes;
	}

	/**
	 * get a valid IssueType for the Project
	 * based on lookup value and projects valid issue types
	 * @param project
	 * @param issueTypeInputParam
	 * @param isSubTask
	 * @param parentIssue only looked at if there is no issueTypeInputParam, or an invalid parameter has been passed
	 * @return
	 */
	protected IssueType lookupIssueType(Project project, String issueTypeInputParam, boolean isSubTask, IssueType parentIssue) {
		IssueType issueType = null;
		Collection<IssueType> validIssueTypes = null;
		boolean addParentIssueType = false;
		// if we have a parent, always set so that we can add and use it in the list for compare to parent case
		if (parentIssue != null) {
			addParentIssueType = true;
			// With a parent, sub-task lookups search all project types rather than sub-task types
			// only, so the parent's type stays eligible. Non-sub-task lookups use non-sub-task
			// types either way. getIssueTypes never gets (false, false) from here, so its null
			// result is never reached.
			validIssueTypes = isSubTask ? getIssueTypes(true,  addParentIssueType, project) : getIssueTypes(false,  addParentIssueType, project);
		} else {
			validIssueTypes = isSubTask ? getIssueTypes(true,  addParentIssueType, project) : getIssueTypes(false,  !addParentIssueType, project);
		}

		// bail if there are no valid issue types
		if (validIssueTypes != null && validIssueTypes.isEmpty()) {
			// With no valid types, null is returned and none of the fallbacks apply.
			log.error("No valid issue types found for project: {}", project.getKey());
		}  else {
			// First tries the input as an id. A type found this way still counts only if it is in
			// the project's valid list.
			issueType = constantsManager.getIssueType(issueTypeInputParam);
			// verify it is valid for the projects context
			if (issueType == null) {
				for (IssueType issueTypeEntry : validIssueTypes) {
					if (issueTypeEntry.getName().equalsIgnoreCase(issueTypeInputParam)) {
						issueType = issueTypeEntry;
						break;
					}
				}
			} else {
				if (!validIssueTypes.contains(issueType)) {
					issueType = null;
				}
			}

			// bail if specific issue type is not found
			if (issueType == null) {
				// The fallback order is: the parent's type, then the project default
				// (non-sub-tasks only), then the first valid type. A blank or null input also ends
				// up here.
				log.error("Ignore invalid specific" + (isSubTask ? " subtask" : "") + " issue type: {}, for project: {}.", issueTypeInputParam, project.getKey());
				issueType = parentIssue;
			}

			// see if default is used
			if (issueType == null && !isSubTask)
				issueType = issueTypeSchemeManager.getDefaultIssueType(project);

			// pick first match if no issue type selected
			if (issueType == null)
				issueType = validIssueTypes.toArray(new IssueType[0])[0];
		}
		log.debug("issue type determined via lookup: {}, there were {} valid issue types.", issueType == null ? null : issueType.getName(), validIssueTypes.size());
		return issueType;
	}

	protected boolean isValidNonSubtaskIssueTypeForProject(IssueType issueType, Project project) {
		// Null and sub-task types are rejected before the project's full type list is checked.
		return (issueType == null || issueType.isSubTask()) ? false :  issueTypeSchemeManager.getIssueTypesForProject(project).contains(issueType);
	}

	protected boolean isValidIssueTypeForProject(IssueType issueType, Project project) {
		return (issueType != null) && (
				(!issueType.isSubTask() && issueTypeSchemeManager.getNonSubTaskIssueTypesForProject(project).contains(issueType))
						||
						(issueType.isSubTask() && issueTypeSchemeManager.getSubTaskIssueTypesForProject(project).contains(issueType)));
	}

	/**
	 * Matches by name first, then by id, both ignoring case. A null input matches neither. On no
	 * match the given default is used, or else the system default priority.
	 */
	protected Priority lookupPriority(String priorityInputParam, Priority defaultPriority) {
		Priority priority = null;

		// lookup by name
		if (priority == null) {
			for (Priority p : constantsManager.getPriorities()) {
				if (p.getName().equalsIgnoreCase(priorityInputParam)) {
					priority = p;
					break;
				}
			}
		}

		// if lookup by name fails, try to lookup by id
		if (priority == null) {
			for (Priority p : constantsManager.getPriorities()) {
				if (p.getId().equalsIgnoreCase(priorityInputParam)) {
					priority = p;
					break;
				}
			}
		}

		if (priority == null) {
			log.error("Ignore invalid specific priority: {}.", priorityInputParam);
			priority = (defaultPriority == null) ? constantsManager.getDefaultPriority() : defaultPriority;
		}
		return priority;
	}

	/**
	 * Same name-then-id order as lookupPriority, but there is no default. Null is returned for an
	 * unknown or null input.
	 */
	protected Resolution lookupResolution(String resolutionInputParam) {
		Resolution resolution = null;

		// lookup by name
		if (resolution == null) {
			for (Resolution r : constantsManager.getResolutions()) {
				if (r.getName().equalsIgnoreCase(resolutionInputParam)) {
					resolution = r;
					break;
				}
			}
		}

		// if lookup by name fails, try to lookup by id
		if (resolution == null) {
			for (Resolution r : constantsManager.getResolutions()) {
				if (r.getId().equalsIgnoreCase(resolutionInputParam)) {
					resolution = r;
					break;
				}
			}
		}

		if (resolution == null) {
			log.error("Ignore invalid resolution: {}.", resolutionInputParam);
		}
		return resolution;
	}

	/**
	 * add links to issue based on a list of issue keys
	 * @param sourceIssue source for the link
	 * @param destinationIssues destination for the link
	 * @param linkTypeParam case insensitive value used to find the link type
	 * @param inwardOutward inward or outward link direction
	 * @param helper holds user for security assertion
	 */
	protected void addLink(Issue sourceIssue, String destinationIssues, String linkTypeParam, String inwardOutward, DefaultReplaceHelper helper) {
		// Entries are trimmed. Empty entries are ignored by addLinkSingle's blank check.
		if (StringUtils.isNotBlank(destinationIssues)) {
			for (String linkKey : destinationIssues.split(",")) {
				linkKey = linkKey.trim();
				addLinkSingle(sourceIssue, linkKey, linkTypeParam, inwardOutward, helper);
			}
		}
	}

	/**
	 * add a link to an existing issue
	 * @param sourceIssue the source of the link
	 * @param destinationKey the destination of the link
	 * @param linkTypeParam case insensitive link type name
	 * @param inwardOutward inward of outward link
	 * @param helper holds user for security assertion
	 */
	protected void addLinkSingle(Issue sourceIssue, String destinationKey, String linkTypeParam, String inwardOutward, DefaultReplaceHelper helper) {
		if (sourceIssue == null) {
			log.debug("Unexpected - issue is null.");
			return;
		}
		// Blank keys or link types are silently ignored. Unknown link types or issues are logged
		// and skipped, and link creation failures are logged, so no problem here interrupts the
		// transition.
		if (StringUtils.isNotBlank(destinationKey) && StringUtils.isNotBlank(linkTypeParam)) {
			boolean inward = ("1".equals(inwardOutward));
			destinationKey = destinationKey.trim();
			log.debug("add link: " + destinationKey + ", type: " + linkTypeParam + ", direction: " + inwardOutward);
			IssueLinkType issueLinkType = this.lookupLinkTypeByName(linkTypeParam);
			if (issueLinkType != null) {
				Issue destIssue = issueManager.getIssueObject(destinationKey);
				if (destIssue != null) {
					{
						// only create link if the user can browse the source issue and link in the destination project
						if (hasBrowsePermission(sourceIssue, helper) &&  hasLinkIssuePermission(destIssue.getProjectObject(), helper)) {
							// set source and destination for outward or inward
							try {
								// For an inward link the destination issue becomes the link's
								// source. With A as sourceIssue, B as destinationKey and "1", the
								// link is created B to A; any other value, null included, creates
								// A to B.
								long sourceLinkId = inward ? destIssue.getId() : sourceIssue.getId();
								long destinationLinkId = inward ? sourceIssue.getId() : destIssue.getId();
								issueLinkManager.createIssueLink(sourceLinkId,
										destinationLinkId,
										issueLinkType.getId(),null,helper.getTransitionUser());
							} catch (CreateException ce) {
								log.error("Ignore error trying to create issue link for " + sourceIssue.getKey() + ". Reason: " + ce.toString());
							}
						} else {
							log.error("Ignore linking issues keys: " + sourceIssue.getKey() + ", " + destinationKey +
									" since the user (" + helper.getTransitionUser() + ") does not have link issue permission for at least one of the projects.");
						}
					}
				} else {
					log.error("Ignore error finding issue with key: " + destinationKey + " when trying to create an issue link for " + sourceIssue.getKey() + ".");
				}
			} else {
				log.error("Ignore error finding issue link type: " + linkTypeParam + " when trying to add links for " + sourceIssue.getKey() + ".");
			}
		}
	}

	/**
	 * copy all the links of a given type from one issue to a list of issues
	 * @param newIssue new issue to receive the links
	 * @param origIssueKeys list of original issue keys
	 * @param linkTypesParam csv list of link names
	 */
	protected void copyLinks(Issue newIssue, String origIssueKeys, String linkTypesParam, DefaultReplaceHelper helper, boolean includeInward, boolean includeOutward) {
		if (StringUtils.isNotBlank(linkTypesParam)) {
			// An empty entry, as in "a,,b", reaches copyLinksByType as "" and copies links of
			// every type.
			for (String linkTypeParam : linkTypesParam.split(",")) {
				linkTypeParam = linkTypeParam.trim();
				copyLinksByType(newIssue, origIssueKeys, linkTypeParam, helper, includeInward, includeOutward);
			}
		} else {
			// A blank list is passed as "", which copyLinksByType treats as every link type.
			copyLinksByType(newIssue, origIssueKeys, "", helper, includeInward, includeOutward);
		}
	}

	/**
	 * copy links based on a link type
	 * @param newIssue destination issue for the link
	 * @param origIssueKeys containing the linked to report that will be used as source for the link
	 * @param linkTypeParam issue link type, for instance "Relates"
	 */
	protected void copyLinksByType(Issue newIssue, String origIssueKeys, String linkTypeParam, DefaultReplaceHelper helper, boolean includeInward, boolean includeOutward) {
		log.debug("copy links for linkKeys: {}", origIssueKeys);
		if (StringUtils.isNotBlank(origIssueKeys)) {
			for (String origIssueKey: origIssueKeys.split(",")) {
				origIssueKey = origIssueKey.trim();
				log.debug("Links from {}, linkType: {}", origIssueKey, linkTypeParam);
				Issue sourceIssue = issueManager.getIssueObject(origIssueKey);
				if (sourceIssue != null) {
					// get links for both directions
					Collection<IssueLink> inwardLinks =  issueLinkManager.getInwardLinks(sourceIssue.getId());
					Collection<IssueLink> outwardLinks = issueLinkManager.getOutwardLinks(sourceIssue.getId());
					if (includeInward) {
						for (IssueLink inwardLink : inwardLinks) {
							if (log.isDebugEnabled()) {
								log.debug("inward link - source: {}, target: {}", inwardLink.getSourceObject().getKey(), inwardLink.getDestinationObject().getKey());
								log.debug("link type for this link: {}, is system link: {}", inwardLink.getIssueLinkType().getName(), inwardLink.isSystemLink());
							}
							// skip system links
							if (!inwardLink.isSystemLink() && ((linkTypeParam.equals("")) || inwardLink.getIssueLinkType().getName().equals(linkTypeParam))
									&& !newIssue.getKey().equals(inwardLink.getSourceObject().getKey())) {
								// The other end was the link's source, so "1" recreates the link
								// pointing into newIssue, keeping the original direction.
								addLinkSingle(newIssue, inwardLink.getSourceObject().getKey(), inwardLink.getIssueLinkType().getName(), "1", helper);
							}
						}
					}
					if (includeOutward) {
						for (IssueLink outwardLink : outwardLinks) {
							if (log.isDebugEnabled()) {
								log.debug("outward link - source: {}, target: {}", outwardLink.getSourceObject().getKey(), outwardLink.getDestinationObject().getKey());
							}
							// skip system links
							if (!outwardLink.isSystemLink() && ((linkTypeParam.equals("")) || outwardLink.getIssueLinkType().getName().equals(linkTypeParam))
									&& !newIssue.getKey().equals(outwardLink.getDestinationObject().getKey())) {
								// The other end was the destination, so the copied link points out
								// of newIssue, as the original did.
								addLinkSingle(newIssue, outwardLink.getDestinationObject().getKey(), outwardLink.getIssueLinkType().getName(), "", helper);
							}
						}
					}
				} else {
					log.error("Ignore error finding {} when trying to copy links to issue {}.", origIssueKey, newIssue);
				}
			}
		}
	}

	/**
	 * reverse IssueLinkType lookup by name
	 * @param linkTypeName name of the link type
	 * @return null if no match, first IssueLinkType that has a matching name
	 */
	protected IssueLinkType lookupLinkTypeByName(String linkTypeName) {
		// Several link types may share a name; the first one returned is used. Null means no link
		// type has that name.
		IssueLinkType issueLinkType = null;
		Collection<IssueLinkType> issueLinkTypes = issueLinkTypeManager.getIssueLinkTypesByName(linkTypeName);
		if (!issueLinkTypes.isEmpty()) {
			issueLinkType = issueLinkTypes.iterator().next();
		}
		return issueLinkType;
	}

	/**
	 * copy remote issue links to the dest issue
	 * @param destIssue copy links to this issue
	 * @param origIssueKeys comma separated list of issue keys we're copying to the destIssue
	 * @param linkTypeParam link type used as filter
	 */
	public void copyRemoteIssueLinks(Issue destIssue, String origIssueKeys, String linkTypeParam) {

		log.debug("copy remote links for linkKeys: {}", origIssueKeys);
		if (StringUtils.isNotBlank(origIssueKeys)) {
			for (String linkKey : origIssueKeys.split(",")) {
				linkKey = linkKey.trim();
				log.debug("Links from {}", linkKey);
				Issue sourceIssue = issueManager.getIssueObject(linkKey);
				if (sourceIssue != null) {
					try {
						List<RemoteIssueLink> origRemoteLinks =
								ComponentAccessor.getComponent(RemoteIssueLinkManager.class).getRemoteIssueLinksForIssue(sourceIssue);
						for (RemoteIssueLink sourceRemoteLink : origRemoteLinks) {
							// An empty type copies every remote link. Otherwise the relationship
							// must match exactly.
							if ((linkTypeParam.equals("")) || linkTypeParam.equals(sourceRemoteLink.getRelationship())) {
								RemoteIssueLink linkFromFirst = new RemoteIssueLinkBuilder(sourceRemoteLink)
										.id(null)
										.issueId(destIssue.getId())
										.build();
								ComponentAccessor.getComponent(RemoteIssueLinkManager.class)
										.createRemoteIssueLink(linkFromFirst, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
							}
						}
					} catch (Exception e) {
						log.error("Error while copying remote link. Exception : {}", e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * get transition attachments from source list and add to dest issue
	 * @param sourceIssue the source of the attachment
	 * @param destIssue the dest issue for the attachment
	 * @param attachmentIdList csv list of attachment ids
	 * @param helper used to validate security
	 */
	protected void copyTransitionAttachments(Issue sourceIssue, Issue destIssue, String attachmentIdList, DefaultReplaceHelper helper) {
		// Ids are comma separated and may be quoted with single quotes.
		List<String> attachmentIds = CsvUtilities.csvDataAsList(attachmentIdList, ',', '\'', '\n');
		log.debug("Copy transition attachments from: {}, to: {}", sourceIssue.getKey(), destIssue.getKey());
		// sanity check to see if we even have permission
		if (!hasBrowsePermission(sourceIssue, helper)) {
			log.debug("Ignore copy attachments, user does not have permission to {}", sourceIssue.getKey());
		} else {
			// iterate through the listed source attachments, and add to destination
			for (String attachmentId : attachmentIds) {
				Attachment attachment = attachmentManager.getAttachment(Utilities.getLong(attachmentId, 0));
				createAttachments(sourceIssue, destIssue, attachment);
			}
		}
	}

	/**
	 * copy attachments on the source issue, add to dest issue
	 * @param sourceIssue the source of the attachment
	 * @param destIssue the destination of the attachment
	 * @param helper used to validate security
	 */
	protected void copyAttachments(Issue sourceIssue, Issue destIssue, DefaultReplaceHelper helper) {
		log.debug("Copy attachments from: {}, to: {}", sourceIssue.getKey(), destIssue.getKey());
		// sanity check to see if we even have permission
		if (!hasBrowsePermission(sourceIssue, helper)) {
			log.debug("Ignore copy attachments, user does not have permission to {}", sourceIssue.getKey());
		} else {
			// iterate through all source attachments, and add to destination
			for (Attachment attachment : attachmentManager.getAttachments(sourceIssue)) {
				createAttachments(sourceIssue, destIssue, attachment);
			}
		}
	}

	/**
	 * copy a stored attachment file to another issue, logging and ignoring attachment problems
	 * @param sourceIssue the issue on which the original attachment exists
	 * @param destIssue copy the attachment to this issue
	 * @param sourceAttachment the original attachment we are copying
	 */
	protected void createAttachments(Issue sourceIssue, Issue destIssue, Attachment sourceAttachment) {
		// path should look like: attachmentsDir/projectKey/origKey/attachmentId
		String attachmentsFilePathPart1 = PathUtils.joinPaths(attachmentPathManager.getAttachmentPath(), sourceIssue.getProjectObject().getOriginalKey());
		// The directory comes from the source issue's original project and issue keys, so the
		// attachment must belong to sourceIssue. A file stored under any other issue is reported
		// as not found.
		String attachmentsFilePathPart2 = Utilities.getOriginalProjectIssueKey(sourceIssue);

		String attPathJIRA6 = PathUtils.joinPaths(attachmentsFilePathPart1, attachmentsFilePathPart2, sourceAttachment.getId().toString());
		String attPathJIRA7 = null;

		File storedAttachment = new File(attPathJIRA6);

		// Falls back to the block layout only when the flat path is missing. When both are
		// missing, both paths have been computed by the time the error below logs them.
		if (!storedAttachment.exists()) {
			// alternate layout with a directory per block of 10000 issues: attachmentsDir/projectKey/blockNumber/origKey/attachmentId
			attPathJIRA7 = PathUtils.joinPaths(attachmentsFilePathPart1, Long.toString(getAttachmentDirectoryNumber(sourceIssue.getNumber())),
					attachmentsFilePathPart2, sourceAttachment.getId().toString());
			storedAttachment = new File(attPathJIRA7);
		}
		if (storedAttachment.exists()) {
			try {
				Map<String, Object> params = new HashMap<String, Object>();
				// An unreadable file is only logged at debug level and no attachment is created.
				if (storedAttachment.canRead()) {
					CreateAttachmentParamsBean.Builder builder = new CreateAttachmentParamsBean.Builder(
							storedAttachment,
							sourceAttachment.getFilename(),
							sourceAttachment.getMimetype(),
							sourceAttachment.getAuthorObject(),
							destIssue
					);

					builder.attachmentProperties(params);
					// Copy rather than move, so the source issue keeps its stored file.
					builder.copySourceFile(true);
					ChangeItemBean cib = attachmentManager.createAttachment(builder.build());
					log.debug("attachment change bean: {}", cib.toString());
				} else {
					log.debug("Ignore error reading attachment file: {}, for issue: {}.",
							sourceAttachment.getFilename(), sourceIssue.getKey());
				}
			} catch (SecurityException se) {
				log.error("Ignore error copying attachment that could not be accessed: {}, for issue: {}. Exception was: " + se.getMessage(), sourceAttachment.getFilename(),
						sourceIssue.getProjectObject().getKey());
			} catch (AttachmentException ae) {
				log.error("Ignore error copying attachment: {}, to issue: {}. Exception was: " + ae.getMessage(),
						sourceAttachment.getFilename(), destIssue.getKey());
			}
		} else {
			log.error("Ignore not found error copying attachment: {}, for issue: {}. This indicates a potential problem with your attachment storage.", sourceAttachment.getFilename(),
					sourceIssue.getKey());
			log.error("Attachment file paths tried: {}, {}", attPathJIRA6, attPathJIRA7);
		}
	}

	/**
	 * Rounds the issue number up to the next multiple of 10000 to name its block directory. Issue
	 * 1 and issue 10000 both give 10000, issue 10001 gives 20000. Issue 0 also gives 10000,
	 * because Java integer division truncates -1/10000 to 0.
	 */
	long getAttachmentDirectoryNumber(long issueNumber) {
		return ((((issueNumber -1)/10000) +1) * 10000);
	}

	/**
	 * add comment to issue
	 * @param issue issue to receive the comment
	 * @param comment body of the new comment
	 */
	protected void addComment(Issue issue, String comment, DefaultReplaceHelper helper) {
		// Blank comments are skipped. The final true asks the comment manager to dispatch the
		// comment event.
		if (!StringUtils.isBlank(comment)) {
			try {
				if (null == commentManager.create(issue, helper.getTransitionUser(), comment, true))
					log.error("Unable to create comment for {}. Reason is unknown.", issue.getKey());
				log.debug("{} had comment added: {}", issue.getKey(), comment);
			} catch (Exception e) {
				log.error("Unable to create comment for {}. Exception: {}", issue.getKey(), e.toString());
			}
		}
	}

	/**
	 * get jira system date formats so we can convert the string
	 * @return list of possible date formats
	 */
	protected List<String> getDateFormats() {
		// Four formats are returned in a fixed order: complete date, day-month-year, date-time
		// picker, date picker.
		List<String> dateFormats = new ArrayList<String>(4);
		dateFormats.add(applicationProperties.getDefaultBackedString("jira.lf.date.complete"));
		dateFormats.add(applicationProperties.getDefaultBackedString("jira.lf.date.dmy"));
		dateFormats.add(applicationProperties.getDefaultBackedString("jira.date.time.picker.java.format"));
		dateFormats.add(applicationProperties.getDefaultBackedString("jira.date.picker.java.format"));

		return dateFormats;
	}

	protected void logDateFormats() {
		log.debug("jira default date formats: " + getDateFormats());
	}

	/**
	 * check permissions
	 *
	 * @param project
	 * @param helper
	 * @return
	 */
	protected boolean hasUpdateIssuePermission(Project project, DefaultReplaceHelper helper) {
		return permissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, project, helper.getTransitionUser());
	}

	protected boolean hasCreateIssuePermission(Project project, DefaultReplaceHelper helper) {
		return permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, helper.getTransitionUser());
	}

	protected boolean hasManageWatchersPermission(Project project, DefaultReplaceHelper helper) {
		return permissionManager.hasPermission(ProjectPermissions.MANAGE_WATCHERS, project, helper.getTransitionUser());
	}

	protected boolean hasLinkIssuePermission(Project project, DefaultReplaceHelper helper) {
		return permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, project, helper.getTransitionUser());
	}

	protected boolean hasIssueSecurityPermission(Project project, DefaultReplaceHelper helper) {
		return permissionManager.hasPermission(ProjectPermissions.SET_ISSUE_SECURITY, project, helper.getTransitionUser());
	}

	// check that the user has browse permission for the issue
	protected boolean hasBrowsePermission(Issue issue, DefaultReplaceHelper helper) {
		return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, helper.getTransitionUser());
	}
}
