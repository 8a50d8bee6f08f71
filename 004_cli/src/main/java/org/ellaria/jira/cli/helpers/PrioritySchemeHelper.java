package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemotePriorityScheme;
import org.ellaria.jira.cli.objects.RemoteProject;

/**
 * Helper for priority scheme requests under /priorityschemes, and for linking schemes to projects
 * under /project/{project}/priorityscheme.
 */
public class PrioritySchemeHelper extends Helper {

    public PrioritySchemeHelper(JiraClient client) {
        super(client);
    }

    /**
     * Create or update priority scheme
     * @param schemeId id of priority scheme to be updated, while null if creating priority scheme
     * @param finder string to identify the priority scheme
     * @param schemeName name of priority scheme
     * @param description description of priority scheme
     * @param priorityOrderList order of priorities
     * @param defaultPriority name or id of default priority
     * @param doCreate true if creating priority scheme, false if not
     * @return client message with new id on creation
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public String createOrUpdatePriorityScheme(
            Long schemeId,
            String finder,
            String schemeName,
            String description,
            String priorityOrderList,
            String defaultPriority,
            boolean doCreate
    ) throws ClientException, RemoteRestException {
        String resultMessage = null;
        String defaultPriorityId = null;
        List<String> priorityIdList = null;
        RemotePriorityScheme priorityScheme;

        // A null order list leaves priorityIdList null. On create that sends a null optionIds; on
        // update it keeps the scheme's current priorities.
        if (priorityOrderList != null) {
            priorityIdList =
                    client.getPriorityHelper().getPriorityIdListFromNameOrIdList(
                            CsvUtilities.csvDataAsListWithSingleQuote(priorityOrderList)
                    );
        }
        // A null default priority means it was not supplied, so update keeps the current default.
        // An empty string is passed through as an empty id without a lookup. Any other value must
        // resolve to a priority, or getPriority throws.
        if (defaultPriority != null) {
            if (defaultPriority.equals("")) {
                defaultPriorityId = "";
            } else {
                defaultPriorityId = client.getPriorityHelper().getPriority(defaultPriority, true).getIdString();
            }
        }

        JSONObject jsonData = new JSONObject();
        // Common data between create and update
        // name, description, defaultOptionId, optionIds
        if (doCreate) {
            // Create priority scheme
            jsonData.put("name", schemeName);
            jsonData.put("description", description);
            jsonData.put("optionIds", priorityIdList);
            jsonData.put("defaultOptionId", defaultPriorityId);
            // Creation always sends defaultScheme false, so a scheme made here never becomes the
            // default scheme.
            jsonData.put("defaultScheme", false);
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.setPostData(jsonData);
            requestHelper.makeStandardRequest("/priorityschemes");

            // The new id is read from the POST response and appears only in the returned message.
            JSONObject schemeJson = requestHelper.getResponseJsonLegacy();
            resultMessage = "Created priority scheme " +
                    CliUtils.quoteString(schemeName) +
                    " with id " + schemeJson.get("id").toString() + ".";
        } else {
            // Update priority scheme
            if (schemeId != null) {
                priorityScheme = getPrioritySchemeById(schemeId);
            } else {
                // When no finder is given, the scheme name is used to locate the scheme. Passing
                // true makes a miss throw instead of returning null.
                priorityScheme = findPriorityScheme((finder == null ? schemeName : finder), true);
            }
            // The priority id map is attached before the current default and priority ids are read
            // below as fallbacks.
            priorityScheme.setPriorityList(client.getPriorityHelper().getPriorityIdMap());

            // Each field falls back to the scheme's current value when not supplied, so the PUT
            // always carries all four fields and unsupplied ones stay unchanged.
            jsonData.put("name", (schemeName == null ? priorityScheme.getName() : schemeName));
            jsonData.put("description", (description == null ? priorityScheme.getDescription() : description));
            jsonData.put("defaultOptionId", (defaultPriorityId == null ? priorityScheme.getDefaultPriorityId() : defaultPriorityId));
            // Testing priorityOrderList here is equivalent to testing priorityIdList, since the
            // list is built exactly when the order string is non-null.
            jsonData.put("optionIds", (priorityOrderList == null ? priorityScheme.getPriorityIds() : priorityIdList));
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
            requestHelper.setPostData(jsonData);
            // Throws exception if not found
            requestHelper.makeStandardRequest("/priorityschemes/" + priorityScheme.getIdString());

            // The message uses the name as it was before this update, even when a new name was
            // supplied.
            resultMessage = "Updated priority scheme " +
                    CliUtils.quoteString(priorityScheme.getName()) +
                    " with id " + priorityScheme.getIdString() + ".";
        }
        return resultMessage;
    }

    /**
     * Get list of priority schemes, in CSV format
     * @param limit total number of result to display
     * @param pattern name filter pattern
     * @return client result
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public String getPrioritySchemeList(
            int limit,
            Pattern pattern
    ) throws ClientException, RemoteRestException {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        List<RemotePriorityScheme> pschemeList = getPrioritySchemeListInternal(limit, pattern);
        // The header is skipped when appending to an existing file, so it is not repeated
        // mid-file.
        if (!client.isExistingFileWithAppend()) {
            RemotePriorityScheme.appendCsvHeader(sb);
            sb.append("\n");
        }
        for (RemotePriorityScheme pscheme : pschemeList) {
            pscheme.appendCsv(sb);
            sb.append("\n");
            count++;
        }
        String resultMessage = count + " priority schemes in list";
        return client.standardFinishNew(resultMessage, count > 0, sb);
    }


    /**
     * Get list of priority schemes, requested page by page.
     * @param limit total number of result to display
     * @param pattern name filter pattern
     * @return List of remote priority schemes
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    protected List<RemotePriorityScheme> getPrioritySchemeListInternal(
            int limit,
            Pattern pattern
    ) throws ClientException, RemoteRestException {
        // The page size is also the startAt step. For example, 120 schemes are read with startAt
        // 0, 50, 100 and then 150, which returns an empty page.
        final int maxResults = 50;  // Page size
        Map<String, String> params = new HashMap<>();
        List<RemotePriorityScheme> list = new ArrayList<>();

        params.put("maxResults", Integer.toString(maxResults));
        // The expand value includes project keys for each scheme in the page.
        params.put("expand", "schemes.projectKeys");
        DefaultRequestHelper requestHelper = client.getRequestHelper();

        // Paging ends only on an empty page or when the limit is reached; a short page does not
        // stop it. startAt moves by the page size however many entries passed the filter.
        for (int startIndex = 0; ; startIndex += maxResults) {
            params.put("startAt", Integer.toString(startIndex));
            // The same map is re-set on each pass so the updated startAt is sent.
            requestHelper.setParameters(params);
            requestHelper.makeStandardRequest("/priorityschemes");                            // Throws exception
            JSONObject json = client.getJsonWithVerboseLogging(requestHelper.getResponseData());  // Get response json
            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "schemes"));
            if (jsonArray.isEmpty()) break;
            for (Object obj : jsonArray) {
                // Array entries that are not objects are skipped and do not count toward the
                // limit.
                if (!(obj instanceof JSONObject)) {
                    continue;
                }
                RemotePriorityScheme pscheme = new RemotePriorityScheme((JSONObject)obj);
                // matches() requires the whole name to match the pattern, not a substring.
                if (pattern != null && !pattern.matcher(pscheme.getName()).matches()) {
                    continue;
                }
                list.add(pscheme);
                pscheme.setPriorityList(client.getPriorityHelper().getPriorityIdMap());
                // The limit counts only schemes that passed the filter. The check follows the add,
                // so a limit of 0 or less still returns the first match.
                if (list.size() >= limit) {
                    break;
                }
            }
            // The break above leaves only the inner loop; this check stops paging.
            if (list.size() >= limit) {
                break;
            }
        }
        return list;
    }

    /**
     * Get a priority scheme using its id
     * @param schemeId
     * @return Priority scheme object
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    protected RemotePriorityScheme getPrioritySchemeById(long schemeId) throws ClientException, RemoteRestException {
        RemotePriorityScheme pscheme = null;
        Map<String, String> params = new HashMap<>();
        // A single scheme is expanded with "projectKeys", unlike the "schemes.projectKeys" form
        // used for the paged list.
        params.put("expand", "projectKeys");

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(params);
        requestHelper.makeStandardRequest("/priorityschemes/" + schemeId);
        JSONObject schemeJson = requestHelper.getResponseJsonLegacy();
        pscheme = new RemotePriorityScheme(schemeJson);
        pscheme.setPriorityList(client.getPriorityHelper().getPriorityIdMap());
        return pscheme;
    }

    /**
     * Get priority scheme from user supplied name or id, or "@default" for the default scheme.
     * @param finder name or id of priority scheme
     * @param throwException true to throw error on scheme not found
     * @return Remote priority scheme
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public RemotePriorityScheme findPriorityScheme(
            String finder,
            boolean throwException
    ) throws ClientException, RemoteRestException {
        RemotePriorityScheme scheme = null;
        List<RemotePriorityScheme> schemeList;
        // "@default" is matched case-insensitively.
        boolean doDefault = "@default".equalsIgnoreCase(finder);

        // For "@default" or a numeric finder, every scheme is fetched unfiltered, since a name
        // pattern would not match an id. Integer.MAX_VALUE keeps the limit from stopping the
        // paging.
        if (doDefault || CliUtils.isLong(finder)) {
            // Get all items to filter by id or default
            schemeList = getPrioritySchemeListInternal(Integer.MAX_VALUE, null);
        } else {
            // Get items using filter pattern
            schemeList =
                    getPrioritySchemeListInternal(
                            Integer.MAX_VALUE,
                            Pattern.compile(finder, Pattern.CASE_INSENSITIVE | Pattern.LITERAL)
                    );
        }
        // The first scheme flagged as default is used; if none is flagged, scheme stays null.
        if (doDefault) {
            for (RemotePriorityScheme checkScheme : schemeList) {
                if (checkScheme.getDefaultScheme()) {
                    scheme = checkScheme;
                    break;
                }
            }
        } else {
            scheme = (RemotePriorityScheme) RemotePriorityScheme.findByNameOrIdIgnoreCase(finder, schemeList);
        }
        // Without throwException a miss returns null. Callers such as deletePriorityScheme rely on
        // that.
        if (throwException && scheme == null) {
            throw new ClientException(getSchemeNotFoundMessage(finder));
        }
        if (scheme != null) {
            scheme.setPriorityList(client.getPriorityHelper().getPriorityIdMap());
        }
        return scheme;
    }

    /**
     * Get priority scheme and its details
     * @param finder
     * @return client result
     * @throws ClientException on error
     * @throws RemoteRestException
     */
    public String getPriorityScheme(
            String finder
    ) throws ClientException, RemoteRestException {
        StringBuilder sb;
        RemotePriorityScheme scheme;
        // A numeric finder is always taken as an id. A scheme whose name is all digits cannot be
        // looked up by name here.
        Long schemeId = CliUtils.getLong(finder, null);

        if (schemeId != null) {
            scheme = getPrioritySchemeById(schemeId);
        } else {
            scheme = findPriorityScheme(finder, true);
        }
        sb = new StringBuilder();
        scheme.appendFormattedOutput(sb);

        // Create result
        return client.standardFinishNew("Priority scheme details for " + scheme.getName(), sb);
    }

    /**
     * Get priority scheme not found message
     * @param finder
     * @return not found message
     */
    protected String getSchemeNotFoundMessage(String finder) {
        return "Priority scheme " + CliUtils.quoteString(finder) + " not found.";
    }

    /**
     * Delete priority scheme
     * @param schemeId
     * @param finder
     * @param doContinue true to continue on error (of if scheme is not found)
     * @return client message
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public String deletePriorityScheme(
            Long schemeId,
            String finder,
            boolean doContinue
    ) throws ClientException, RemoteRestException {
        String resultMessage;

        // On the id path only a not-found error is tolerated, and only when doContinue is set.
        // Other errors propagate.
        if (schemeId != null) {
            try {
                deletePriorityScheme(Long.toString(schemeId));
                resultMessage = "Priority scheme with id " + schemeId + " removed.";
            } catch (RemoteResourceNotFoundException e) {
                if (!doContinue) {
                    throw e;
                }
                resultMessage = e.getMessage() + ". Ignore.";
            }
        } else {
            // With doContinue the lookup returns null instead of throwing. The delete below is not
            // guarded, so its errors still propagate.
            RemotePriorityScheme scheme = findPriorityScheme(finder, !doContinue);
            if (scheme == null) {
                resultMessage = getSchemeNotFoundMessage(finder) + " Ignore.";
            } else {
                deletePriorityScheme(scheme.getIdString());
                resultMessage =
                        "Priority scheme " +
                        scheme.getName() +
                        " successfully removed with id " + scheme.getIdString() + ".";
            }
        }
        return resultMessage;
    }

    /**
     * Delete priority scheme using its id
     * @param schemeId
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public void deletePriorityScheme(
            String schemeId
    ) throws ClientException, RemoteRestException {
        // Will throw an error if not found
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.makeStandardRequest("/priorityschemes/" + schemeId);
    }

    /**
     * Add or remove priority scheme to a project. Removal reverts the project to the default priority scheme.
     * @param finder name or id of priority scheme
     * @param remoteProject
     * @param add true to add scheme, false to remove
     * @return Client result
     * @throws ClientException on error.
     * @throws RemoteRestException on jira server.
     */
    public String associatePriorityScheme(
            String finder,
            RemoteProject remoteProject,
            boolean add
    ) throws ClientException, RemoteRestException {
        String commonErrorMsg;
        RemotePriorityScheme scheme;
        String resultMessage;

        // The lookup throws if the scheme is missing, in both the add and remove branches.
        scheme = findPriorityScheme(finder, true);
        commonErrorMsg = "Project " + remoteProject.getKey();
        if (add) {
            // If the project already uses this scheme, nothing is sent.
            if (remoteProject.getPriorityScheme().getId().equals(scheme.getId())) {
                resultMessage = commonErrorMsg + " is already associated with priority scheme " +
                    CliUtils.quoteString(scheme.getName()) + ". Ignore.";
            } else {
                associatePriorityScheme(scheme.getIdString(), remoteProject.getKey());
                resultMessage = commonErrorMsg + " successfully associated with priority scheme " +
                        CliUtils.quoteString(scheme.getName()) + ".";
            }
        } else { // Remove
            // The default scheme cannot be detached, because removing an association is what
            // reverts a project to the default.
            if (remoteProject.getPriorityScheme().getDefaultScheme()) {
                throw new ClientException(
                    commonErrorMsg + " is associated to the default priority scheme. To change that, you need to associate a different priority scheme."
                );
            }
            // The association removed is the project's current one, not the scheme found by
            // finder.
            removePrioritySchemeAssociation(remoteProject.getPriorityScheme().getIdString(), remoteProject.getKey());
            resultMessage = commonErrorMsg + " is now associated to the default priority scheme. Former associated priority scheme was " +
                    CliUtils.quoteString(remoteProject.getPriorityScheme().getName()) + ".";
        }
        return resultMessage;
    }

    /**
     * Associate priority scheme to project
     * @param schemeId
     * @param project
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public void associatePriorityScheme(
            String schemeId,
            String project
    ) throws ClientException, RemoteRestException {
        // The PUT body is a single "id" element holding the scheme id.
        JSONObject argsJson = JsonUtils.getElementJson("id", schemeId);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(argsJson);
        helper.makeStandardRequest("/project/" + project + "/priorityscheme");
    }

    /**
     * Remove priority scheme association from project
     * @param schemeId
     * @param project
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public void removePrioritySchemeAssociation(
        String schemeId,
        String project
    ) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.makeStandardRequest("/project/" + project + "/priorityscheme/" + schemeId);
    }


    /**
     * Get the priority scheme associated to a project
     * @param project Id or key of project
     * @return priority scheme of the project
     * @throws ClientException
     * @throws RemoteRestException
     */
    public RemotePriorityScheme getPrioritySchemeForProject(
            String project
    ) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/project/" + project + "/priorityscheme");
        return new RemotePriorityScheme(helper.getResponseJson());
    }

}
