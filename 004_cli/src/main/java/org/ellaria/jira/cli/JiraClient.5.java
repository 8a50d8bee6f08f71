package org.ellaria.jira.cli;

import com.galdalin.upm.cli.UpmClient;
import com.martiansoftware.jsap.IDMap;
import com.martiansoftware.jsap.JSAPResult;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.entities.IdNameEntity;
import org.ellaria.jira.cli.fields.FieldConstants;
import org.ellaria.jira.cli.fields.FieldMeta;
import org.ellaria.jira.cli.objects.RemoteProject;

/**
 * Common methods used by other classes in this project.
 *
 */
public class JiraClient extends DefaultRemoteClient {

    protected DefaultRemoteClient upmDelegatedClient;
    protected DefaultRemoteClient agileClient;
    protected DefaultRemoteClient servicedeskClient;
    protected DefaultRemoteClient tempoClient;
    protected DefaultRemoteClient structureClient;
    protected DefaultRemoteClient confluenceClient;

    /**
     * Convert a map of options to the proper format for field operations.
     *
     * @param argMap
     * @return
     * @throws org.ellaria.common.cli.CliClient.ClientException
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException
     */
    public Map<String, String> fieldValueMapTransform(Map<String, String> argMap) throws ClientException, RemoteRestException {
        Map<String, String> fieldValueMap = new LinkedHashMap<>();

        // May need to transform the fields configured in the map.
        StringBuilder custom = new StringBuilder();
        boolean foundCustom = false;

        IDMap map = this.jsap.getIDMap();

        if (this.getDebug()) {
            Iterator<?> itr = map.idIterator();
            while (itr.hasNext()) {
                getOut().println("idMap: " + itr.next());
            }
        }

        // Entries keep their input order because the result is a LinkedHashMap. Custom field
        // entries are dropped from the map and collected into the combined value instead.
        for (String argMapName : argMap.keySet()) {
            String argMapValue = argMap.get(argMapName);

            FieldMeta fieldMeta = this.getFieldHelper().getFieldMeta(FieldConstants.fromCliName(argMapName), true);
            boolean isCustomField = fieldMeta != null && fieldMeta.getCustom();
            if (isCustomField && !argMapName.equals(fieldMeta.getName()) && !argMapName.equals(fieldMeta.getId())) {
                // A custom field referenced by some other form (e.g. a CSV header) is normalized to its name.
                argMapName = fieldMeta.getName();
            }

            // If not a custom field and it is in the IDMap, then pass it thru.
            if (!argMapName.startsWith("customfield_") && (map.idExists(StringUtils.uncapitalize(argMapName)) || (!isCustomField))) {
                fieldValueMap.put(argMapName, argMapValue);
            } else {
                // It's a custom field if got here. The value won't be in the JSAP list.
                if (!argMapValue.equalsIgnoreCase("@omit@")) {
                    // A comma goes before every entry except the first. For example, Severity=High
                    // and Team=A give quoteString("Severity:High") + "," + quoteString("Team:A").
                    if (foundCustom) {
                        custom.append(",");
                    }

                    foundCustom = true;

                    custom.append(CliUtils.quoteString(argMapName + ":" + argMapValue));
                }
            }
        }

        // Custom field values are passed together as a single comma separated entry.
        if (foundCustom) {
            // This is put last, so it replaces any "custom" entry that was passed through earlier.
            fieldValueMap.put("custom", custom.toString());
        }

        if (this.getDebug()) {
            this.getOut().println("Field value map: " + fieldValueMap);
        }
        return fieldValueMap;
    }

    public List<String> getFieldExcludeList() {
        String value = this.getString("fieldExcludes");

        // fieldExcludes is read as comma separated values, with single quotes handled by the CSV
        // parser.
        return CsvUtilities.csvDataAsListWithSingleQuote(value);
    }

    public void doWebSudoLogin() throws ClientException, RemoteRestException {
        // Always treats a failed web sudo login as an error.
        this.getAuthenticationHelper().webSudoLogin(true);
    }

    public boolean doWebSudoLogin(boolean errorOnFailure) throws ClientException, RemoteRestException {
        return this.getAuthenticationHelper().webSudoLogin(errorOnFailure);
    }

    /**
     * A version that cannot be read always throws, even when throwException is false. Otherwise an
     * older server throws or returns false, depending on throwException.
     */
    public boolean validateJiraRelease(String enoughRelease, boolean throwException, String extraMessage) throws ClientException, RemoteRestException {
        String jiraRelease = this.getRemoteServerInfo(false).getVersion();
        if (jiraRelease == null) {
            throw new ClientException("Unexpected error retrieving the Jira version.");
        } else if (!checkJiraRelease(enoughRelease, jiraRelease)) {
            if (throwException) {
                throw new ClientException("Jira " + enoughRelease + " or higher is required" + (extraMessage != null ? " " + extraMessage : "") + ". The server contacted has version " + jiraRelease + ".");
            } else {
                return false;
            }
        }
        return true;
    }

    protected boolean checkJiraRelease(String enoughRelease, String jiraRelease) {
        if (debug) {
            getOut().println("check minimum release " + enoughRelease + " against Jira release " + jiraRelease);
        }

        // The server release comes first and the required minimum second. Both are compared piece
        // by piece, split on ".".
        return CliUtils.compareSeparatedGreaterThanOrEqual(jiraRelease, enoughRelease, ".");
    }

    @Override
    public boolean isCloud() throws ClientException, RemoteRestException {
        return this.getRemoteServerInfo(false).isCloud();
    }

    /**
     * Returns null for non-cloud servers. For cloud, a missing cloudId in the response is an error
     * rather than a null result.
     */
    public String getCloudId() throws ClientException, RemoteRestException {
        String cloudId = null;

        if (isCloud()) {
            DefaultRequestHelper helper = getRequestHelper("");

            String subPath = "/wiki/rest/api/settings/systemInfo";
            helper.makeRequest(subPath);

            cloudId = JsonUtils.getString(helper.getResponseJson(), "cloudId");
            if (cloudId == null) {
                throw new ClientException("Request cannot be completed. There was a problem getting the cloud id for this instance.");
            }
        }

        return cloudId;
    }

    /**
     * Runs the first delegated client that accepts the action in the command line; see
     * getDelegatedRunner for the order in which they are tried.
     */
    public CliClient.ExitCode handleDelegates(String commandLine) throws ClientException, RemoteRestException {
        return handleDelegatesInternal(commandLine);
    }

    /**
     * Tries UPM, Agile, Service Desk, Tempo and Structure in that order, and the first one that
     * accepts the action wins. If any candidate throws, the remaining ones are not tried and null
     * is returned, the same result as when no delegate claims the action.
     */
    protected DefaultRemoteClient getDelegatedRunner(String commandLine) throws ClientException, RemoteRestException {
        DefaultRemoteClient delegatedRunner = null;

        try {
            delegatedRunner = getUpmRunner(commandLine);

            if (delegatedRunner == null) {
                delegatedRunner = getAgileRunner(commandLine);
            }

            if (delegatedRunner == null) {
                delegatedRunner = getServicedeskRunner(commandLine);
            }

            if (delegatedRunner == null) {
                delegatedRunner = getTempoRunner(commandLine);
            }

            if (delegatedRunner == null) {
                delegatedRunner = getStructureRunner(commandLine);
            }

        } catch (Exception e) {
            // Delegation problems are only reported in verbose mode.
            if (getVerbose()) {
                getOut().println("Unexpected exception: " + e.toString());
            }
        }

        return delegatedRunner;
    }

    protected DefaultRemoteClient getUpmRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        runner = this.getUpmDelegatedClient();
        // The parse result is kept on the delegate only when it accepts the action. A rejected
        // delegate stays cached but gets no result.
        JSAPResult result = runner.parseLine(commandLine);

        String actionName = result.getString("action");
        if (runner.isValidAction(actionName)) {
            if (getVerbose()) {
                getOut().println("Action was delegated to UPM CLI.");
            }
            runner.setJsapResult(result);

        } else {
            runner = null;
        }

        return runner;
    }

    protected DefaultRemoteClient getAgileRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        runner = this.getAgileClient();
        JSAPResult result = runner.parseLine(commandLine);

        String actionName = result.getString("action");
        if (runner.isValidAction(actionName)) {
            if (getVerbose()) {
                getOut().println("Action was delegated to Agile CLI.");
            }
            runner.setJsapResult(result);

        } else {
            runner = null;
        }

        return runner;
    }

    protected DefaultRemoteClient getServicedeskRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        // Service Desk delegation is only tried on Jira 7.2 or later. Older servers return false
        // here instead of throwing, so the search moves on.
        if (validateJiraRelease("7.2", false, null)) {
            runner = this.getServicedeskClient();
            JSAPResult result = runner.parseLine(commandLine);

            String actionName = result.getString("action");
            if (runner.isValidAction(actionName)) {
                if (getVerbose()) {
                    getOut().println("Action was delegated to Service Desk CLI.");
                }
                runner.setJsapResult(result);

            } else {
                runner = null;
            }
        }

        return runner;
    }

    protected DefaultRemoteClient getTempoRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        // Tempo delegation is only tried on non-cloud servers.
        if (!this.isCloud()) {
            runner = this.getTempoClient();
            JSAPResult result = runner.parseLine(commandLine);

            String actionName = result.getString("action");
            if (runner.isValidAction(actionName)) {
                if (getVerbose()) {
                    getOut().println("Action was delegated to Tempo CLI.");
                }
                runner.setJsapResult(result);

            } else {
                runner = null;
            }
        }

        return runner;
    }

    protected DefaultRemoteClient getStructureRunner(String commandLine) throws RemoteRestException, ClientException {
        DefaultRemoteClient runner = null;

        // Structure delegation is only tried on non-cloud servers.
        if (!this.isCloud()) {
            runner = this.getStructureClient();
            JSAPResult result = runner.parseLine(commandLine);

            String actionName = result.getString("action");
            if (runner.isValidAction(actionName)) {
                if (getVerbose()) {
                    getOut().println("Action was delegated to Structure CLI.");
                }
                runner.setJsapResult(result);

            } else {
                runner = null;
            }
        }

        return runner;
    }

    /**
     * Built and configured once, then reused on later calls. The other lazy getters below follow
     * the same pattern.
     */
    public DefaultRemoteClient getUpmDelegatedClient() throws ClientException, RemoteRestException {
        if (this.upmDelegatedClient == null) {
            this.upmDelegatedClient = new UpmClient(getBase());
            setInfoForDelegatedClient(this.upmDelegatedClient);
        }
        return this.upmDelegatedClient;
    }

    public DefaultRemoteClient getAgileClient() throws RemoteRestException, ClientException {
        if (this.agileClient == null) {
            this.agileClient = (DefaultRemoteClient) this.getDelegatedClient("com.galdalin.agile.cli.AgileClient");
            setInfoForDelegatedClient(this.agileClient);
        }
        return this.agileClient;
    }

    public DefaultRemoteClient getServicedeskClient() throws RemoteRestException, ClientException {
        if (this.servicedeskClient == null) {
            this.servicedeskClient = (DefaultRemoteClient) this.getDelegatedClient("com.galdalin.servicedesk.cli.ServicedeskClient");
            setInfoForDelegatedClient(this.servicedeskClient);
        }
        return this.servicedeskClient;
    }

    public DefaultRemoteClient getTempoClient() throws RemoteRestException, ClientException {
        if (this.tempoClient == null) {
            this.tempoClient = (DefaultRemoteClient) this.getDelegatedClient("com.galdalin.tempo.cli.TempoClient");
            setInfoForDelegatedClient(this.tempoClient);
        }
        return this.tempoClient;
    }

    public DefaultRemoteClient getStructureClient() throws RemoteRestException, ClientException {
        if (this.structureClient == null) {
            this.structureClient = (DefaultRemoteClient) this.getDelegatedClient("com.galdalin.structure.cli.StructureClient");
            setInfoForDelegatedClient(this.structureClient);
        }
        return this.structureClient;
    }

    public DefaultRemoteClient getConfluenceClient(String server, String username, String password) throws RemoteRestException, ClientException {
        // Unlike the other delegates, a new client is built on every call, replacing any earlier
        // one. Server, user and password are set on it before the shared delegate settings are
        // applied.
        this.confluenceClient = (DefaultRemoteClient) this.getDelegatedClient("org.ellaria.confluence.cli.ConfluenceClient");

        this.confluenceClient.setServer(server);
        this.confluenceClient.setUser(username);
        this.confluenceClient.setPassword(password);

        setInfoForDelegatedClient(this.confluenceClient);
        // This is set after setInfoForDelegatedClient, so it is the last value the client
        // receives.
        this.confluenceClient.setConnectorRequired(false);

        return this.confluenceClient;
    }

    public String getStandardAddedMessage(RemoteProject project, String type, IdNameEntity entity) {
        // All standard messages end with ". " so they can be joined together. For example, type
        // "component", entity "UI" id 10 and project ABC give "Component 'UI' with id 10 added to
        // project ABC. ".
        return StringUtils.capitalize(type) + " '" + entity.getName() + "' with id " + entity.getId()
                + " added to project " + project.getKey() + ". ";
    }

    public String getStandardUpdatedMessage(RemoteProject project, String type, IdNameEntity entity) {
        return StringUtils.capitalize(type) + " '" + entity.getName() + "' updated for project " + project.getKey() + ". ";
    }

    public String getStandardAlreadyExistsMessage(RemoteProject project, String type, String entityName) {
        return "'" + entityName + "' is already a " + type
                + " for project " + project.getKey() + ". ";
    }

    public String getStandardNotFoundMessage(RemoteProject project, String type, String entityName) {
        // The type is lowercased here, while the other messages capitalize it. For example,
        // "Version" gives "'2.0' is not a version for project ABC. ".
        return "'" + entityName + "' is not a " + type.toLowerCase()
                + " for project " + project.getKey() + ". ";
    }

    public String getStandardRemovedMessage(RemoteProject project, String type, String entityName) {
        return StringUtils.capitalize(type) + " '" + entityName + "' removed from project " + project.getKey() + ". ";
    }

    public String getStandardDeletedMessage(RemoteProject project, String type, String entityName) {
        return StringUtils.capitalize(type) + " '" + entityName + "' deleted from project " + project.getKey() + ". ";
    }
}
