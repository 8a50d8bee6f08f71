/*
 * Manages Jira project components through a command-line client: adding, updating, deleting,
 * copying, reading and listing them, and running script lines once per component. Lookups search
 * the project's cached component list by name or id, ignoring case, and fetch a fuller copy with a
 * GET on component/{id} when details are needed. Each server call sets up the client's request
 * helper in a fixed order: request type, then body or parameters, then makeStandardRequest with
 * the component path. Adds and in-place updates record "component" and "componentId" in the
 * client's replace map, which runFromComponentList also fills before substituting them into script
 * lines.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;
import org.ellaria.jira.cli.objects.RemoteComponent;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteUser;

public class ComponentHelper extends Helper
{
	public ComponentHelper(JiraClient client)
	{
		super(client);
	}

	protected String addComponent(RemoteProject remoteProject, String name) throws ClientException, RemoteRestException
	{
		return addComponent(remoteProject, name, null, null, null, false);
	}

	/**
	 * Resolves the project key or name through the project helper, then delegates to the
	 * RemoteProject overload.
	 */
	public String addComponent(String project, String name, String description, String lead, String defaultAssignee, boolean replace) throws RemoteRestException, ClientException
	{
		return addComponent(getProject(project), name, description, lead, defaultAssignee, replace);
	}

	/**
	 * With replace false an existing component of the same name is an error. With replace true it
	 * is updated in place, keeping its name and taking the other given values.
	 */
	public String addComponent(RemoteProject remoteProject, String name, String description, String lead, String defaultAssignee, boolean replace) throws RemoteRestException, ClientException
	{
		// Looks up with details and without throwing, so a null result means the component is new.
		RemoteComponent remoteComponent = getRemoteComponent(remoteProject, name, true, false);
		String message;

		if (remoteComponent != null) {
			if (replace) {
				message = updateComponent(remoteProject, name, name, description, lead, defaultAssignee);
				client.getReplaceMap().put("component", name);
				client.getReplaceMap().put("componentId", remoteComponent.getIdString());
			} else {
				throw new ClientException(client.getStandardAlreadyExistsMessage(remoteProject, "component", remoteComponent.getName()));
			}
		} else {
			remoteComponent = new RemoteComponent(null, name, description);
			remoteComponent.setProjectKey(remoteProject.getKey());
			remoteComponent.setProjectId(remoteProject.getId());
			// The default assignee is checked before use. A blank value becomes "PROJECT_DEFAULT"
			// and any other value is upper-cased, so "unassigned" is sent as "UNASSIGNED".
			JiraUtils.verifyComponentDefaultAssignee(defaultAssignee);
			remoteComponent.setAssigneeType(StringUtils.isBlank(defaultAssignee) ? "PROJECT_DEFAULT" : defaultAssignee.toUpperCase());
			if (StringUtils.isNotBlank(lead)) {
				// A lead is resolved to a RemoteUser only when non-blank, so a blank lead leaves
				// the new component without one.
				remoteComponent.setLead(client.getUserHelper().getRemoteUserInternal(lead, false, true));
			}
			message = addComponent(remoteProject, remoteComponent);
		}
		return message;
	}

	/**
	 * Stamps the project id and key onto the component, posts it, and adds the server's returned
	 * copy to the project's cached component list.
	 */
	public String addComponent(RemoteProject remoteProject, RemoteComponent inputRemoteComponent) throws RemoteRestException, ClientException
	{
		inputRemoteComponent.setProjectId(remoteProject.getId());
		inputRemoteComponent.setProjectKey(remoteProject.getKey());
		final RemoteComponent remoteComponent = addComponent(inputRemoteComponent);
		// Keeping the cached list in step lets later lookups by name find the new component
		// without reloading the project, which getRemoteComponentWithAutoComponent depends on.
		remoteProject.getComponents().add(remoteComponent);
		client.getReplaceMap().put("component", remoteComponent.getName());
		client.getReplaceMap().put("componentId", remoteComponent.getIdString());
		return client.getStandardAddedMessage(remoteProject, "component", remoteComponent);
	}

	/**
	 * Posts the component's JSON to the "component" resource and builds the result from the
	 * response, so the returned object carries the server-assigned id.
	 */
	public RemoteComponent addComponent(RemoteComponent remoteComponent) throws ClientException, RemoteRestException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.POST);
		helper.setPostData(remoteComponent.getJson());
		helper.makeStandardRequest("component");
		return new RemoteComponent(helper.getResponseJson());
	}

	public String updateComponent(String project, String component, String name, String description, String lead, String defaultAssignee) throws ClientException, RemoteRestException
	{
		return updateComponent(getProject(project), component, name, description, lead, defaultAssignee);
	}

	protected String updateComponent(RemoteProject remoteProject, String component, String name, String description, String lead, String defaultAssignee) throws ClientException, RemoteRestException
	{
		// throwException is true, so a missing component fails here before any field is changed.
		return updateComponent(remoteProject, getRemoteComponent(remoteProject, component, true, true), name, description, lead, defaultAssignee);
	}

	/**
	 * Each null argument leaves its field unchanged, except the default assignee, which is reset
	 * to null when not given. The whole component is then sent by PUT.
	 */
	protected String updateComponent(RemoteProject remoteProject, RemoteComponent remoteComponent, String name, String description, String lead, String defaultAssignee) throws ClientException, RemoteRestException
	{
		final String formerName = remoteComponent.getName();
		if (name != null) {
			remoteComponent.setName(name);
		}
		if (description != null) {
			remoteComponent.setDescription(description);
		}

		if (lead != null) {
			final RemoteUser user = client.getUserHelper().getRemoteUserInternal(lead, false, true);
			remoteComponent.setLead(user);
		}

		if (defaultAssignee != null) {
			JiraUtils.verifyComponentDefaultAssignee(defaultAssignee);
			remoteComponent.setAssigneeType(StringUtils.isBlank(defaultAssignee) ? "PROJECT_DEFAULT" : defaultAssignee.toUpperCase());
		} else {
			// With no default assignee given, the assignee type is cleared on the object before it
			// is serialised for the PUT.
			remoteComponent.setAssigneeType(null);
		}

		updateComponent(remoteComponent.getIdString(), remoteComponent);

		// Reports a rename. For example, renaming "UI" to "Frontend" appends " Component was
		// formerly named: UI." to the standard update message.
		final String nameMessage = StringUtils.equals(formerName, remoteComponent.getName()) ? "" : " Component was formerly named: " + formerName + ".";
		return client.getStandardUpdatedMessage(remoteProject, "component", remoteComponent) + nameMessage;
	}

	/**
	 * Sends the component's full JSON by PUT to component/{id}. The id comes from the argument,
	 * not from the object, which lets copyComponent write one component's data over another's id.
	 */
	public void updateComponent(String componentId, RemoteComponent remoteComponent) throws ClientException, RemoteRestException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.PUT);
		helper.setPostData(remoteComponent.getJson());
		helper.makeStandardRequest("component/" + componentId);
	}

	/**
	 * A missing component throws unless doContinue is set, in which case the message only notes
	 * that the request was ignored.
	 */
	public String deleteComponent(String project, String name, boolean doContinue) throws RemoteRestException, ClientException
	{
		final RemoteProject remoteProject = getProject(project);
		final RemoteComponent remoteComponent = getRemoteComponent(remoteProject, name, false);
		String message;

		if (remoteComponent == null) {
			message = "'" + name + "' is not a component for project " + remoteProject.getKey() + ".";
			if (doContinue) {
				message += " Delete request ignored.";
			} else {
				throw new ClientException(message);
			}
		} else {
			final RemoteComponent component = getRemoteComponent(remoteProject, name, true);
			// The optional toComponent argument must name a component in the same project. It
			// becomes the swap target for the delete.
			final RemoteComponent swapComponent = client.getJsapResult().userSpecified("toComponent") ? getRemoteComponent(remoteProject, client.getRequiredString("toComponent"), true) : null;
			deleteComponent(component.getIdString(), swapComponent == null ? null : swapComponent.getIdString());
			message = client.getStandardDeletedMessage(remoteProject, "component", name);
		}

		return message;
	}

	/**
	 * Without a swap id the DELETE carries no parameters. With one, it passes moveIssuesTo and
	 * component=swap so the server moves issues to that component.
	 */
	public void deleteComponent(String componentId, String swapComponentId) throws ClientException, RemoteRestException
	{
		Map<String, String> parameters = new HashMap<String, String>();

		if (swapComponentId != null) {
			parameters.put("moveIssuesTo", swapComponentId);
			parameters.put("component", "swap");
		}
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.DELETE);
		helper.setParameters(parameters);
		helper.makeStandardRequest("component/" + componentId);
	}

	/**
	 * Fetches the component with details, or throws if absent, and formats it through the client's
	 * standard finish.
	 */
	public String getComponent(String project, String component) throws ClientException, RemoteRestException
	{
		final RemoteProject remoteProject = getProject(project);
		final RemoteComponent remoteComponent = getRemoteComponent(remoteProject, component, true, true);

		StringBuilder builder = new StringBuilder();
		remoteComponent.appendFormattedOutput(builder);
		builder.append("\n");

		String message = "Data for component: " + component;
		return client.standardFinishNew(message, builder);
	}

	/**
	 * Reads one component by id with a GET and logs the response JSON verbosely through the
	 * client.
	 */
	public RemoteComponent getComponent(String componentId) throws ClientException, RemoteRestException
	{
		final DefaultRequestHelper helper = client.getRequestHelper();
		helper.makeStandardRequest("component/" + componentId);
		return new RemoteComponent(client.getJsonWithVerboseLogging(helper.getResponseData()));
	}

	public String copyComponent(String project, String toProject, String component, String toComponent, String description, String lead, String defaultAssignee, boolean replace) throws RemoteRestException, ClientException
	{
		return copyComponent(getProject(project), toProject, component, toComponent, description, lead, defaultAssignee, replace);
	}

	/**
	 * Builds the copy by renaming and editing the fetched source component object, then either
	 * writes it over an existing target or adds it to the target project.
	 */
	public String copyComponent(RemoteProject remoteProject, String toProject, String component, String toComponent, String description, String lead, String defaultAssignee, boolean replace) throws RemoteRestException, ClientException
	{
		// Project keys compare ignoring case, so copying "Core" to "core" within project "abc" to
		// "ABC" is rejected as a copy onto itself.
		final boolean sameProject = remoteProject.getKey().equalsIgnoreCase(toProject);
		if (sameProject && component.equalsIgnoreCase(toComponent)) {
			throw new ParameterClientException("Either name must differ from version or toProject must differ from project.");
		}
		final RemoteProject remoteToProject = sameProject ? remoteProject : getProject(toProject);

		final RemoteComponent sourceComponent = getRemoteComponent(remoteProject, component, true, true);
		// The target is looked up only when replace is set. If it is absent, the copy falls
		// through to an add, just as without replace.
		final RemoteComponent targetComponent = replace ? getRemoteComponent(remoteToProject, toComponent, false) : null;
		final boolean doReplace = targetComponent != null;

		sourceComponent.setName(toComponent);
		if (description != null) {
			sourceComponent.setDescription(description);
		}

		if (lead != null) {
			final RemoteUser user = client.getUserHelper().getRemoteUserInternal(lead, false, true);
			sourceComponent.setLead(user);
		}

		if (defaultAssignee != null) {
			JiraUtils.verifyComponentDefaultAssignee(defaultAssignee);
			sourceComponent.setAssigneeType(StringUtils.isBlank(defaultAssignee) ? "PROJECT_DEFAULT" : defaultAssignee.toUpperCase());
		}

		String message = null;
		if (doReplace) {
			// Only the project key is switched here, and the PUT uses the target's id, so the
			// target component takes the source's data and new name.
			sourceComponent.setProjectKey(remoteToProject.getKey());
			updateComponent(targetComponent.getIdString(), sourceComponent);
			message = client.getStandardUpdatedMessage(remoteToProject, "component", sourceComponent);
		} else {
			message = addComponent(remoteToProject, sourceComponent);
		}
		return message;
	}

	public String copyComponents(String project, String toProject, String components, boolean replace) throws RemoteRestException, ClientException
	{
		final RemoteProject remoteProject = getProject(project);
		return copyComponents(remoteProject, toProject, components, replace);
	}

	/**
	 * Copies components by name from one project to another and collects one line per component.
	 * Any failure turns the whole report into a ClientException, after successful copies have
	 * already been made.
	 */
	public String copyComponents(RemoteProject remoteProject, String toProject, String inComponents, boolean replace) throws RemoteRestException, ClientException
	{
		final RemoteProject remoteToProject = getProject(toProject);
		final List<RemoteComponent> list = getComponentList(remoteProject, Integer.MAX_VALUE, null);
		final List<RemoteComponent> toList = getComponentList(remoteToProject, Integer.MAX_VALUE, null);
		RemoteComponent fromComponent;
		int goodCount = 0;
		int failCount = 0;

		// A blank list means copy every component. The array is then sized to the source list only
		// to drive the loop count, and names come from the list itself.
		final boolean doAll = StringUtils.isBlank(inComponents);
		final String[] components = doAll ? new String[list.size()] : inComponents.split(",");
		final StringBuilder builder = new StringBuilder();

		for (int i = 0; i < components.length; ++i) {
			final String component;
			if (doAll) {
				component = list.get(i).getName().trim();
				fromComponent = list.get(i);
			} else {
				component = components[i].trim();
				fromComponent = (RemoteComponent) RemoteComponent.findByNameOrIdIgnoreCase(component, list);
			}
			if (fromComponent != null) {
				// Replaces the cached entry with a full GET so description, lead and assignee type
				// are available to pass on.
				fromComponent = getComponent(fromComponent.getIdString());
			}

			final String message;
			if (fromComponent != null) {
				RemoteComponent toComponent = (RemoteComponent) RemoteComponent.findByNameOrIdIgnoreCase(component, toList);
				if (toComponent != null) {
					toComponent = getComponent(toComponent.getIdString());
				}
				// An existing target without replace is counted as a failure here instead of
				// letting addComponent throw, so the loop carries on with the remaining names.
				if (toComponent != null && !replace) {
					message = "Component '" + component + "' already defined for project: " + remoteToProject.getKey() + ".";
					++failCount;
				} else {
					message = addComponent(remoteToProject, component, fromComponent.getDescription(), fromComponent.getLeadAsString(), fromComponent.getAssigneeType(), replace);
					++goodCount;
				}
			} else {
				message = "Component '" + component + "' not found in project: " + remoteProject.getKey() + ".";
				++failCount;
			}

			builder.append(message).append("\n");
		}

		// For example, three names with one missing give the lines "1 components failed to be
		// copied. 2 components copied from A to project B." prefixed by "Errors copying
		// components." and thrown.
		if (failCount > 0) {
			builder.append(failCount + " components failed to be copied. ");
		}
		builder.append(goodCount + " components copied from " + remoteProject.getKey() + " to project " + remoteToProject.getKey() + ".");
		if (failCount > 0) {
			builder.insert(0, "Errors copying components.\n");
			throw new ClientException(builder.toString());
		}
		return builder.toString();
	}

	public String getComponentList(String project, int limit, Pattern pattern, int outputFormat) throws ClientException, RemoteRestException
	{
		final RemoteProject remoteProject = getProject(project);

		final List<RemoteComponent> list = getComponentList(remoteProject, limit, pattern);
		StringBuilder builder = new StringBuilder();

		// The CSV header is written only when not appending to an existing file, and gains a
		// leading "Project" column for formats above 1.
		if (!client.isExistingFileWithAppend()) {
			if (outputFormat > 1) {
				builder.append("\"Project\",");
			}
			RemoteComponent.appendCsvHeader(builder, outputFormat);
			builder.append('\n');
		}
		for (RemoteComponent entry : list) {
			if (outputFormat > 1) {
				CliUtils.appendDoubleQuoteStringWithComma(builder, remoteProject.getKey());
				// Get on component we know is valid so we have all values
				entry = getComponent(entry.getIdString());
			}
			entry.appendCsv(builder, outputFormat);
			builder.append("\n");
		}

		String message = list.size() + " components for project: " + remoteProject.getKey();
		return client.standardFinishNew(message, list.size() > 0, builder);
	}

	public List<RemoteComponent> getComponentList(RemoteProject remoteProject) throws ClientException, RemoteRestException
	{
		return getComponentList(remoteProject, Integer.MAX_VALUE, null);
	}

	/**
	 * Filters the project's cached components by a regex that must match the whole name, in list
	 * order, stopping once limit entries are taken. A null pattern keeps every entry, so a limit
	 * of 2 returns the first two.
	 */
	public List<RemoteComponent> getComponentList(RemoteProject remoteProject, int limit, Pattern pattern) throws ClientException, RemoteRestException
	{
		List<RemoteComponent> list = new ArrayList<RemoteComponent>();

		if (remoteProject.getComponents() == null) {
			return list;
		}

		int count = 0;
		for (RemoteComponent entry : remoteProject.getComponents()) {
			if (pattern == null || pattern.matcher(entry.getName()).matches()) {
				list.add(entry);
				if (++count >= limit) {
					break;
				}
			}
		}

		return list;
	}

	/**
	 * Runs the client's run-from lines once for each matching component, with the project and
	 * component placeholders set in the replace map, and tallies good and bad results.
	 */
	public String runFromComponentList(String project, int limit, Pattern pattern) throws ClientException, RemoteRestException
	{
		final TrackingCounts tracking = new TrackingCounts();
		final List<String> lineList = client.getRunFromLineList();
		final boolean quiet = client.getJsapResult().userSpecified("quiet");
		final boolean simulate = client.getJsapResult().userSpecified("simulate");
		final boolean continueOnError = client.getJsapResult().userSpecified("continue");

		final RemoteProject remoteProject = getProject(project);
		List<RemoteComponent> list = getComponentList(remoteProject, limit, pattern);
		client.getReplaceMap().put("project", remoteProject.getKey());
		client.getReplaceMap().put("projectId", remoteProject.getIdString());

		for (RemoteComponent entry : list) {
			if (pattern == null || pattern.matcher(entry.getName()).matches()) {
				// After the first failure, later components are skipped unless continue was given.
				// Lines for the component already in progress still run.
				if (tracking.noBad() || continueOnError) {
					client.getReplaceMap().put("component", entry.getName());
					client.getReplaceMap().put("componentId", entry.getIdString());

					for (String line : lineList) {
						line = client.findReplace(line);
						if (client.isActionLine(line, quiet)) {
							line = client.updateLineWithCommon(line);
							// Replacement is applied a second time to the line as changed by
							// updateLineWithCommon before it runs.
							if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
								tracking.addGood();
							} else {
								tracking.addBad();
							}
						}
					}
				}
			}
		}

		return client.getRunActionCompletionMessage(tracking, quiet);
	}

	public RemoteComponent getRemoteComponent(RemoteProject remoteProject, String name, boolean throwException) throws ClientException, RemoteRestException
	{
		return getRemoteComponent(remoteProject, name, false, throwException);
	}

	/**
	 * Matches by name or id ignoring case. A project whose component list is null yields null, or
	 * a not-found ClientException when throwException is set. withDetails swaps the cached match
	 * for a full GET.
	 */
	public RemoteComponent getRemoteComponent(RemoteProject remoteProject, String name, boolean withDetails, boolean throwException) throws ClientException, RemoteRestException
	{
		RemoteComponent remoteComponent = remoteProject.getComponents() == null
				? null
				: (RemoteComponent) RemoteComponent.findByNameOrIdIgnoreCase(name, getComponentList(remoteProject, Integer.MAX_VALUE, null));
		if (remoteComponent == null && throwException) {
			throw new ClientException(client.getStandardNotFoundMessage(remoteProject, "component", name));
		}
		if (withDetails && remoteComponent != null) {
			remoteComponent = getComponent(remoteComponent.getIdString());
		}

		return remoteComponent;
	}

	/**
	 * With autoComponent set, a missing component never throws on first lookup. It is created,
	 * announced on the client's output, and looked up again. That second lookup throws if the
	 * component still cannot be found.
	 */
	public RemoteComponent getRemoteComponentWithAutoComponent(RemoteProject remoteProject, String name, boolean required) throws ClientException, RemoteRestException
	{
		final boolean autoComponent = client.getJsapResult().getBoolean("autoComponent");
		RemoteComponent component = getRemoteComponent(remoteProject, name, true, required && !autoComponent);
		if (component == null && autoComponent) {
			final String message = addComponent(remoteProject, name);
			client.getOut().println(message);
			component = getRemoteComponent(remoteProject, name, true, true);
		}
		return component;
	}

	/**
	 * Resolves each name in order. When neither required nor autoComponent is set, missing names
	 * add null entries, so the result keeps one slot per name.
	 */
	public List<RemoteComponent> getRemoteComponentWithAutoComponent(RemoteProject remoteProject, List<String> nameList, boolean required) throws ClientException, RemoteRestException
	{
		final List<RemoteComponent> list = new ArrayList<RemoteComponent>();
		for (String name : nameList) {
			list.add(getRemoteComponentWithAutoComponent(remoteProject, name, required));
		}
		return list;
	}

	protected RemoteProject getProject(String project) throws ClientException, RemoteRestException
	{
		return client.getProjectHelper().getRemoteProject(project);
	}
}
