/*
 * Adds, updates, deletes, copies, lists and looks up the components of a project through the
 * JiraClient, and runs action lines once per component. Name lookups search the project's cached
 * component list from remoteProject.getComponents(). Full component details are fetched from the
 * remote helper by id when needed. A newly added component is appended to that cached list, so
 * later lookups in the same run find it without reloading the project. Adds and replacements also
 * set the "component" and "componentId" entries of the client's replace map, which later action
 * lines can substitute.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.JiraUtils;
import org.ellaria.jira.cli.objects.RemoteComponent;
import org.ellaria.jira.cli.objects.RemoteProject;

public class ComponentHelper extends JiraHelper {

    public ComponentHelper(JiraClient client) {
        super(client);
    }

    /**
     * Creates a component with only a name, leaving description, lead and default assignee unset
     * and refusing to replace an existing one; used when autoComponent creates a missing
     * component.
     */
    protected String addComponent(RemoteProject remoteProject, String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Forward to 6-arg version
        return addComponent(remoteProject, name, null, null, null, false);
    }

    public String addComponent(String projectName, String name, String description,
                               String lead, String defaultAssignee,
                               boolean replace) throws CliClient.RemoteRestException, CliClient.ClientException {

        // Forward to the other version.
        return addComponent(getProject(projectName), name, description, lead, defaultAssignee, replace);
    }


    public String addComponent(RemoteProject remoteProject, String name, String description,
                               String lead, String defaultAssignee,
                               boolean replace) throws CliClient.RemoteRestException, CliClient.ClientException {

        String result;

        // Looks up with details but without throwing, so a null result selects the create path and
        // a non-null one selects the replace-or-fail path.
        RemoteComponent remoteComponent = getRemoteComponent(remoteProject, name, true, false);

        // Component already exists
        if (remoteComponent != null) {
            // Without replace, an existing component with the same name is an error rather than a
            // silent update.
            if (!replace) {
                throw new CliClient.ClientException(client.getStandardAlreadyExistsMessage(remoteProject, "component", remoteComponent.getName()));
            }
            // Otherwise, update the component.
            result = updateComponent(remoteProject, name, name, description, lead, defaultAssignee);
            // Update replace map since we are replacing!
            client.getReplaceMap().put("component", name);
            // The replace map keeps the existing component's id, because the update leaves the id
            // unchanged.
            client.getReplaceMap().put("componentId", remoteComponent.getIdString());
        }
        // Creating a component with default JIRA settings.
        else {

            // The id is left null here; the server assigns it, and the component returned by the
            // add carries it.
            remoteComponent = new RemoteComponent(null, name, description);
            remoteComponent.setProjectKey(remoteProject.getKey());
            remoteComponent.setProjectId(remoteProject.getId());

            // The assignee value is checked by JiraUtils before use. A blank value maps to
            // PROJECT_DEFAULT, and any other value is upper-cased, e.g. "lead" becomes "LEAD".
            JiraUtils.verifyComponentDefaultAssignee(defaultAssignee);
            remoteComponent.setAssigneeType(StringUtils.isBlank(defaultAssignee) ? 
                "PROJECT_DEFAULT" : defaultAssignee.toUpperCase());

            remoteComponent.setLead(lead);
            result = addComponent(remoteProject, remoteComponent);
        }

        return result;
    }


    /**
     * Sets the project id and key on the given object, which changes the caller's instance, before
     * sending it to the server.
     */
    public String addComponent(RemoteProject remoteProject, RemoteComponent inputRemoteComponent) throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteComponent remoteComponent;
        inputRemoteComponent.setProjectId(remoteProject.getId());
        inputRemoteComponent.setProjectKey(remoteProject.getKey());
        remoteComponent = client.getRemoteHelper().addComponent(inputRemoteComponent);
        // Appends the server's copy to the project's cached list so later name lookups on this
        // RemoteProject see the new component.
        remoteProject.getComponents().add(remoteComponent);
        client.getReplaceMap().put("component", remoteComponent.getName());
        client.getReplaceMap().put("componentId", remoteComponent.getIdString());
        return client.getStandardAddedMessage(remoteProject, "component", remoteComponent);
    }
    
    public String updateComponent(String projectName, String component, String name, String description, String lead, String defaultAssignee)
      throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Forward to the other version.    
        return updateComponent(getProject(projectName), component, name, description, lead, defaultAssignee);
    }
    

    /**
     * Looks the component up by its current name with details, throwing if it is absent, then
     * applies the changes through the object-based overload.
     */
    protected String updateComponent(RemoteProject remoteProject, String component, String name, String description,
                                     String lead, String defaultAssignee) throws CliClient.ClientException, CliClient.RemoteRestException {
        return updateComponent(remoteProject,
                getRemoteComponent(remoteProject, component, true, true), name, description, lead, defaultAssignee);
    }

    // Updates the given component for the given project.
    // Null values for other params mean don't change the current value. Non-null
    // values (empty string means blank string) indicate the new value to use.
    protected String updateComponent(RemoteProject remoteProject, RemoteComponent remoteComponent, String name,
                                     String description, String lead, String defaultAssignee)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        // Captured before any setter runs so a rename can be reported; e.g. "Core" renamed to
        // "Engine" appends " Component was formerly named: Core.".
        String formerName = remoteComponent.getName();

        if (name != null) remoteComponent.setName(name);
        if (description != null) remoteComponent.setDescription(description);
        if (lead != null) remoteComponent.setLead(lead);

        if (defaultAssignee != null) {
            JiraUtils.verifyComponentDefaultAssignee(defaultAssignee);
            remoteComponent.setAssigneeType(StringUtils.isBlank(defaultAssignee) ? 
                "PROJECT_DEFAULT" : defaultAssignee.toUpperCase());
        }
        else {
            // When no default assignee is given, the assignee type on the object sent to the
            // server is set to null rather than kept from the fetched component.
            remoteComponent.setAssigneeType(null);
        }

        // Update the component.
        client.getRemoteHelper().updateComponent(remoteComponent.getIdString(), remoteComponent);

        // StringUtils.equals treats two nulls as equal, so the rename note is added only when the
        // name actually changed.
        String nameMessage = StringUtils.equals(formerName, remoteComponent.getName()) ?
                "" : " Component was formerly named: " + formerName + ".";
        return client.getStandardUpdatedMessage(remoteProject, "component", remoteComponent) + nameMessage;
    }

    public String deleteComponent(String projectName, String name, boolean doContinue)
            throws CliClient.RemoteRestException, CliClient.ClientException {

        String result;
        RemoteProject remoteProject = getProject(projectName);
        // This first lookup does not throw, so a missing component can be turned into a message
        // when doContinue is set.
        RemoteComponent remoteComponent = getRemoteComponent(remoteProject, name, false);
        // Component doesn't exist in the project
        if (remoteComponent == null) {
            result = "'" + name + "' is not a component for project " + remoteProject.getKey() + ".";
            if (!doContinue) {
                // Without doContinue, a missing component stops the request with the same text
                // that would otherwise be returned.
                throw new CliClient.ClientException(result);
            }
            // Otherwise don't do anything
            result += " Delete request ignored.";
        }
        // Otherwise delete the component.
        else {
            // Looked up again with throwException set; the component is known to exist at this
            // point.
            remoteComponent = getRemoteComponent(remoteProject, name, true);
            // The toComponent option is optional. When the user gave it, that component must exist
            // in the same project, and its id is sent with the delete; otherwise null is sent.
            RemoteComponent swapComponent = !client.getJsapResult().userSpecified("toComponent") ? null :
                    getRemoteComponent(remoteProject, client.getRequiredString("toComponent"), true);

            client.getRemoteHelper().deleteComponent(remoteComponent.getIdString(),
                    swapComponent == null ? null : swapComponent.getIdString());
            // Generate the message
            result = client.getStandardDeletedMessage(remoteProject, "component", name);
        }

        return result;
    }

    public String getComponent(String projectName, String component) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject remoteProject = getProject(projectName);
        RemoteComponent remoteComponent = getRemoteComponent(remoteProject, component, true, true);
        StringBuilder result = new StringBuilder();
        remoteComponent.appendFormattedOutput(result);
        result.append("\n");
        String message = "Data for component: " + component;
        return client.standardFinishNew(message, result);
    }

    public RemoteComponent getRemoteComponent(RemoteProject remoteProject, String componentId) throws CliClient.ClientException, CliClient.RemoteRestException {
        return new RemoteComponent(client.getRemoteHelper().getComponent(componentId));
    }


    public String copyComponent(String projectName, String toProject,
                                String component, String toComponent, String description,
                                String lead, String defaultAssignee, 
                                boolean replace) throws CliClient.RemoteRestException, CliClient.ClientException {
        return copyComponent(getProject(projectName), toProject, component, toComponent, description, lead, defaultAssignee, replace);
    }


    public String copyComponent(RemoteProject remoteProject, String toProject,
                                String component, String toComponent, String description,
                                String lead, String defaultAssignee, 
                                boolean replace) throws CliClient.RemoteRestException, CliClient.ClientException {

        // Project keys are compared case-insensitively, so "abc" and "ABC" count as the same
        // project and the already loaded project is reused.
        boolean sameProject = remoteProject.getKey().equalsIgnoreCase(toProject);

        // Copying a component onto itself, with the same name in the same project, is rejected
        // before any remote call.
        if (sameProject && component.equalsIgnoreCase(toComponent)) {
            throw new CliClient.ParameterClientException("Either name must differ from version or toProject must differ from project.");
        }

        RemoteProject remoteToProject = sameProject ? remoteProject : getProject(toProject);

        // The source is fetched with details, then renamed and changed in memory. The copy is
        // built from this object and the source component on the server is left untouched.
        RemoteComponent sourceComponent = getRemoteComponent(remoteProject, component, true, true);

        // Replacement happens only when replace is set and a component named toComponent already
        // exists in the target project; otherwise the copy is added as new.
        boolean doReplace = replace && getRemoteComponent(remoteToProject, toComponent, false) != null;

        // Used to store the result for eventual output
        String result;

        sourceComponent.setName(toComponent);

        if (description != null) sourceComponent.setDescription(description);

        if (lead != null) sourceComponent.setLead(lead);

        // As in addComponent, the assignee is checked, blank maps to PROJECT_DEFAULT and other
        // values are upper-cased; a null value keeps the source's assignee type.
        if (defaultAssignee != null) {
            JiraUtils.verifyComponentDefaultAssignee(defaultAssignee);
            sourceComponent.setAssigneeType(StringUtils.isBlank(defaultAssignee) ? 
                "PROJECT_DEFAULT" : defaultAssignee.toUpperCase());
        }

        // Updating the component
        if (doReplace) {
            // The assignee type already set on the source is passed as defaultAssignee and goes
            // through the check and upper-casing again in updateComponent.
            sourceComponent.setProjectKey(remoteToProject.getKey());
            // The values set on the source object above are applied to the existing target
            // component, which is looked up by name in the target project.
            result = updateComponent(remoteToProject, toComponent, toComponent, sourceComponent.getDescription(),
                    sourceComponent.getLead(), sourceComponent.getAssigneeType());
        }
        // Adding the copied component to the target project.
        else {
            // The add overload overwrites the project id and key with the target project's, so the
            // copy lands in the target project.
            result = addComponent(remoteToProject, sourceComponent);
        }

        return result;
    }

    public String copyComponents(String projectName, String toProject, String components, boolean replace) throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteProject remoteProject = getProject(projectName);
        return copyComponents(remoteProject, toProject, components, replace);
    }


    /*
     * Copies the named components (all components when blank) to the target project.
     * The project's component list is abbreviated, so the detailed version of each
     * source component is retrieved before it is added to the target project.
     */
    public String copyComponents(RemoteProject remoteProject, String toProject, String inComponents, boolean replace) throws CliClient.RemoteRestException, CliClient.ClientException {

        RemoteProject remoteToProject = getProject(toProject);
        // Both lists are loaded once from the cached project data and reused for every name.
        // Integer.MAX_VALUE with no pattern means every component.
        List<RemoteComponent> list = getComponentList(remoteProject, Integer.MAX_VALUE, null);
        List<RemoteComponent> toList = getComponentList(remoteToProject, Integer.MAX_VALUE, null);

        int goodCount = 0;
        int failCount = 0;
        String message;
        boolean doAll = StringUtils.isBlank(inComponents);
        // When all components are copied, this array only sets the loop count and its elements
        // stay null, because the names come from the list. Otherwise "A, B" splits into "A" and "
        // B", and the loop trims each name.
        String[] components = doAll ? new String[list.size()] : inComponents.split(",");
        RemoteComponent fromComponent;
        RemoteComponent toComponent;
        StringBuilder result = new StringBuilder();
        String component;
        for (int i = 0; i < components.length; i++) {
            if (doAll) {
                component = list.get(i).getName().trim();
                // Get the basic component data. Details will be dealt with later, if non-null
                fromComponent = list.get(i);
            }
            else {
                component = components[i].trim();
                // Get the basic component data. Details will be dealt with later, if non-null
                fromComponent = (RemoteComponent) RemoteComponent.find(component, list);
            }
            if (fromComponent != null) {
                // The cached list entries are abbreviated, so the detailed component is fetched by
                // id before its fields are copied.
                fromComponent = getRemoteComponent(remoteProject, fromComponent.getIdString());
            }
            if (fromComponent != null) {
                // Existence in the target is checked against the target list taken before the
                // loop, by the same name used for the source.
                toComponent = (RemoteComponent) RemoteComponent.find(component, toList);
                if (toComponent != null) {
                    toComponent = getRemoteComponent(remoteProject, toComponent.getIdString());
                }
                if (toComponent != null && !replace) {
                    message = "Component '" + component + "' already defined for project: " + remoteToProject.getKey() + ".";
                    ++failCount;
                }
                else {
                    // The six-argument addComponent runs its own lookup in the target, then
                    // creates the component or, with replace, updates the existing one and fills
                    // the replace map.
                    message = addComponent(remoteToProject, component, fromComponent.getDescription(),
                                           fromComponent.getLead(), fromComponent.getAssigneeType(), replace);
                    ++goodCount;
                }
            }
            else {
                message = "Component '" + component + "' not found in project: " + remoteProject.getKey() + ".";
                ++failCount;
            }
            result.append(message).append("\n");
        }
        // Every requested name is reported on its own line before the totals; e.g. three names
        // with one missing give one failure and two copies.
        if (failCount > 0) {
            result.append(failCount + " components failed to be copied. ");
        }

        result.append(goodCount + " components copied from " + remoteProject.getKey() + " to project " + remoteToProject.getKey() + ".");
        if (failCount > 0) {
            // Any failure turns the whole report into an exception with an error heading, even
            // when some components were copied.
            result.insert(0, "Errors copying components.\n");
            throw new CliClient.ClientException (result.toString());
        }
        return result.toString();
    }


    /**
     * Builds CSV output for the project's components. A format above 1 adds a leading Project
     * column and fetches each component's full details; lower formats print the cached abbreviated
     * entries.
     */
    public String getComponentList(String projectName, int limit, Pattern pattern, int outputFormat) throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteProject remoteProject = getProject(projectName);
        List<RemoteComponent> list = getComponentList(remoteProject, limit, pattern);

        boolean isExistingFileWithAppend = client.isExistingFileWithAppend();

        StringBuilder result = new StringBuilder();
        // The header row is skipped when appending to an existing file, so the file keeps a single
        // header.
        if (!isExistingFileWithAppend) {
            if (outputFormat > 1) {
                result.append("\"Project\",");
            }
            RemoteComponent.appendCsvHeader(result, outputFormat);
            result.append('\n');
        }

        // Load the component details for the cached list of remote components
        for (RemoteComponent entry : list) {
            if (outputFormat > 1) {
                CliUtils.appendDoubleQuoteStringWithComma(result, remoteProject.getKey());
                entry = getRemoteComponent(remoteProject, entry.getIdString());
            }
            entry.appendCsv(result, outputFormat);
            result.append("\n");
        }
        String message = list.size() + " components for project: " + remoteProject.getKey();
        // The boolean tells standardFinishNew whether any rows were produced.
        return client.standardFinishNew(message, list.size() > 0, result);
    }


    public List<RemoteComponent> getComponentList(RemoteProject remoteProject) throws CliClient.ClientException, CliClient.RemoteRestException {
        return getComponentList(remoteProject, Integer.MAX_VALUE, null);
    }


    /**
     * Filters the cached components by a full match of the name against the pattern and keeps them
     * in project order. A null pattern keeps all of them, and a null component list gives an empty
     * result.
     */
    public List<RemoteComponent> getComponentList(RemoteProject remoteProject, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {

        List<RemoteComponent> result = new ArrayList<RemoteComponent>();

        if (remoteProject.getComponents() != null) {
            int count = 0;
            for (RemoteComponent entry : remoteProject.getComponents()) {
                if (pattern == null || pattern.matcher(entry.getName()).matches()) {
                    result.add(entry);
                    ++count;
                    // The check runs after adding, so a limit of 0 or less still returns the first
                    // match; e.g. limit 2 with five matches returns the first two.
                    if (count >= limit) break;
                }
            }
        }
        return result;
    }


    // Runs the action lines from the file once for each matching component of the project
    public String runFromComponentList(String project, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {

        TrackingCounts tracking = new TrackingCounts();

        String lines = "";
        String file = client.getFileParameter();
        // With no file, lines stays empty and splits into one empty line; isActionLine receives
        // !usingFile, so it knows no file was given.
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = client.getFileAsString(file, client.getString("encoding"));
        }
        String[] lineArray = lines.split("\n");

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");


        RemoteProject remoteProject = getProject(project);

        List<RemoteComponent> list = getComponentList(remoteProject, limit, pattern);

        // The project keys are set once, before the loop; the component keys are overwritten for
        // each component, so each pass of the lines substitutes the current component.
        client.getReplaceMap().put("project", remoteProject.getKey());
        client.getReplaceMap().put("projectId", remoteProject.getIdString());

        // Load the component details for the cached list of remote components
        for (RemoteComponent entry : list) {
            // Once any line has failed, further components are skipped unless the continue option
            // was given; the pattern check repeats the filter that getComponentList has already
            // applied.
            if ((pattern == null || pattern.matcher(entry.getName()).matches())
                    && (tracking.noBad() || continueOnError)) {

                client.getReplaceMap().put("component", entry.getName());
                client.getReplaceMap().put("componentId", entry.getIdString());

                for (String line : lineArray) {
                    // Substitution runs once before the action-line check, and again on the line
                    // after updateLineWithCommon has changed it.
                    line = client.findReplace(line.trim());
                    if (client.isActionLine(line, quiet, !usingFile)) {
                        line = client.updateLineWithCommon(line);

                        // Each executed line adds one good or one bad count, and these counts feed
                        // the completion message and the stop-on-error check above.
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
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

    // Returns null when not found, unless throwException is set
    public RemoteComponent getRemoteComponent(RemoteProject remoteProject, String name, boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException {

        // Returns the abbreviated cached entry, without fetching details.
        return getRemoteComponent(remoteProject, name, false, throwException);
    }

    // Returns null when not found, unless throwException is set
    public RemoteComponent getRemoteComponent(RemoteProject remoteProject, String name, boolean withDetails, boolean throwException)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        // RemoteComponent.find searches the full cached list by name. When the project has no
        // component list, the result is null, or the not-found exception when throwException is
        // set.
        RemoteComponent remoteComponent = remoteProject.getComponents() == null ? null :
                (RemoteComponent) RemoteComponent.find(name, getComponentList(remoteProject, Integer.MAX_VALUE, null));
        if (remoteComponent == null && throwException) {
            throw new CliClient.ClientException(client.getStandardNotFoundMessage(remoteProject, "component", name));
        }

        // Add in the component details if needed
        if (withDetails && remoteComponent != null) {
            // The detailed fetch replaces the cached entry, so callers that modify the result
            // change a fresh copy rather than the project's cached list.
            remoteComponent = getRemoteComponent(remoteProject, remoteComponent.getIdString());
        }
        return remoteComponent;
    }


    /**
     * Gets the component, creating it first when autoComponent is set and it does not exist.
     *
     * @param remoteProject Currently active project entity
     * @param name          Name of the requested component
     * @param required      True if the component needs to exist, otherwise a error is thrown.
     * @return The RemoteComponent returned if the remote entity exists, if an error is thrown, then undefined
     * @throws CliClient.ClientException    Client errors
     * @throws CliClient.RemoteRestException Proxied REST exceptions
     */
    protected RemoteComponent getRemoteComponentWithAutoComponent(RemoteProject remoteProject, String name, boolean required)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        // When autoComponent is set, a missing component does not throw even if required; it is
        // created instead.
        boolean autoComponent = client.getJsapResult().getBoolean("autoComponent");
        RemoteComponent component = getRemoteComponent(remoteProject, name, true, required && !autoComponent);

        // Create the component and return the created component
        if (component == null && autoComponent) {
            // The created component has only a name. The add message is printed immediately,
            // because this method returns the component, not the message.
            String message = addComponent(remoteProject, name);
            client.getOut().println(message);
            // The lookup now succeeds from the cached list updated by the add, and fetches
            // details; throwException guards against the component still being missing.
            component = getRemoteComponent(remoteProject, name, true, true);
        }

        return component;
    }


    /**
     * Gets the components, creating missing ones first when autoComponent is set.
     *
     * @param remoteProject Currently active project entity
     * @param nameList      List of requested component names
     * @param required      True if the components need to exist, otherwise an error is thrown.
     * @return A list of RemoteComponents returned if the remote entities exist; if an error is thrown, then undefined
     * @throws CliClient.ClientException    Client errors
     * @throws CliClient.RemoteRestException Proxied REST exceptions
     */
    public List<RemoteComponent> getRemoteComponentWithAutoComponent(RemoteProject remoteProject, List<String> nameList, boolean required)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        List<RemoteComponent> list = new ArrayList<RemoteComponent>();

        for (String name: nameList) {
            // Each name is resolved in order, so the result has one entry per name. With required
            // false and autoComponent off, a missing name adds a null entry.
            list.add(getRemoteComponentWithAutoComponent(remoteProject, name, required));
        }

        return list;
    }


    protected RemoteProject getProject(String project) throws CliClient.ClientException, CliClient.RemoteRestException {

        // Project resolution goes through the client's project helper, which every project-name
        // overload in this class relies on.
        return client.getProjectHelper().getRemoteProject(project);
    }


}
