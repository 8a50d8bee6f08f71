package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteConflictException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteProjectCategory;

/**
 * Helper for project category requests under /projectCategory, with listing, lookup and
 * per-category action runs.
 */
public class ProjectCategoryHelper extends Helper {
    static final String ROW_START = "<tr";
    static final String ROW_END = "</tr>";

    public ProjectCategoryHelper(JiraClient client) {
        super(client);
    }

    /**
     * Get project category using a name or id
     * @param category
     * @return result information
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public String getProjectCategory(
            String category
    ) throws ClientException, RemoteRestException {
        StringBuilder sb;
        RemoteProjectCategory projectCategory;

        // Get project category; throw error if not found
        projectCategory = getCategory(category, true,true);
        sb = new StringBuilder();
        projectCategory.appendFormattedOutput(sb);
        return client.standardFinishNew("Project category information", sb);
    }

    /**
     * Add a project category. Optionally, continue on error, e.g. is already exists
     * @param name
     * @param description
     * @param doContinue
     * @return result message
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public String addProjectCategory(
            String name,
            String description,
            boolean doContinue
    ) throws ClientException, RemoteRestException {
        String resultMessage;

        try {
            RemoteProjectCategory category = addProjectCategoryInternal(name, description);
            resultMessage = "Project category " + CliUtils.quoteString(category.getName()) + " added with id " + category.getId() + ".";
        } catch (RemoteConflictException e) {
            if (!doContinue) {
                throw e;
            }
            resultMessage = "Project category " + CliUtils.quoteString(name) + " already exists. Ignore.";
        }
        return resultMessage;
    }

    /**
     * Add a project category
     * @param name
     * @param description
     * @return remote category object
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    protected RemoteProjectCategory addProjectCategoryInternal(
            String name,
            String description
    ) throws ClientException, RemoteRestException {
        JSONObject jsonData = new JSONObject();
        jsonData.put("name", name);
        // A blank description is replaced by the name, so a description is always sent.
        jsonData.put("description", (StringUtils.isNotBlank(description) ? description : name));

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(jsonData);
        // Will throw conflict exception if category already exists
        requestHelper.makeStandardRequest("/projectCategory");
        RemoteProjectCategory projectCategory = new RemoteProjectCategory(requestHelper.getResponseJson());
        // The replace map is updated so later run lines can refer to the new category's name and
        // id.
        client.getReplaceMap().put("category", projectCategory.getName());
        client.getReplaceMap().put("categoryId", projectCategory.getIdString());
        return projectCategory;
    }

    /**
     * Update a project category
     * @param category
     * @param name
     * @param description
     * @return result text
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public String updateProjectCategory(
            String category,
            String name,
            String description
    ) throws ClientException, RemoteRestException {
        String resultMessage;

        // Get project category; throw error if not found
        RemoteProjectCategory projectCategory = getCategory(category, false,true);
        // Null means "not supplied" and is allowed. An empty string is rejected so it cannot be
        // mistaken for leaving the field unchanged.
        if ("".equals(name)) {
            throw new ClientException("If provided, name cannot be blank.");
        }
        if ("".equals(description)) {
            throw new ClientException("If provided, description cannot be blank.");
        }

        boolean doUpdate = false;
        // The update is sent only if some supplied field differs from the current value. If either
        // field differs, that is enough.
        if (name != null && !name.equals(projectCategory.getName())) {
            doUpdate = true;
        } else if (description != null && !description.equals(projectCategory.getDescription())) {
            doUpdate = true;
        }

        if (!doUpdate) {
            resultMessage = "No fields needed to be updated. Request ignored.";
        } else {
            updateProjectCategory(projectCategory, name, description);
            // The message shows the new name when one was supplied, otherwise the current name.
            resultMessage = "Project category " + CliUtils.quoteString(name == null ? projectCategory.getName() : name) + " updated.";
        }
        return resultMessage;
    }

    /**
     * Update a project category
     * @param projectCategory
     * @param name
     * @param description
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public void updateProjectCategory(
            RemoteProjectCategory projectCategory,
            String name,
            String description
    ) throws ClientException, RemoteRestException {
        JSONObject jsonData = new JSONObject();

        // Null or blank fields are left out of the PUT body, so the server keeps their values.
        if (StringUtils.isNotBlank(name)) { jsonData.put("name", name); }
        if (StringUtils.isNotBlank(description)) { jsonData.put("description", description); }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(jsonData);
        // Throws exception if not found
        requestHelper.makeStandardRequest("/projectCategory/" + projectCategory.getId());
    }

    /**
     * Remove a project category
     * @param category
     * @return result text
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public String removeProjectCategory(
            String category
    ) throws ClientException, RemoteRestException {
        // Get project category; throw error if not found
        RemoteProjectCategory projectCategory = getCategory(category, false,true);
        removeProjectCategory(projectCategory);
        return "Project category " + CliUtils.quoteString(projectCategory.getName()) + " removed.";
    }


    /**
     * Remove a project category
     * @param projectCategory
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    protected void removeProjectCategory(
            RemoteProjectCategory projectCategory
    ) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        // Will throw an exception if id is invalid
        helper.makeStandardRequest("/projectCategory/" + projectCategory.getId());
    }

    /**
     * Get list of project categories, in CSV format
     * @param limit max number of project categories to return
     * @param pattern optional name filter
     * @return client result
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public String getProjectCategoryList(
            int limit,
            Pattern pattern
    ) throws ClientException, RemoteRestException {
        // The project list is fetched to fill the Projects column.
        List<RemoteProjectCategory> categoryList = getProjectCategoryList(limit, pattern, true);

        // This limits to CSV output only
        StringBuilder result = new StringBuilder();
        // The header is skipped when appending to an existing file, so it is not repeated.
        if (!client.isExistingFileWithAppend()) {
            result.append("\"Id\",\"Category\",\"Description\",\"Projects\"");
            result.append('\n');
        }
        for (RemoteProjectCategory category : categoryList) {
            result.append("\"").append(category.getId()).append("\",");
            result.append(CliUtils.doubleQuoteString(category.getName()));
            result.append(",");
            result.append(CliUtils.doubleQuoteString(category.getDescription()));
            result.append(",");
            result.append(CliUtils.doubleQuoteString(CliUtils.listToSeparatedString(category.getProjectSet())));
            result.append('\n');
        }

        String resultMessage = categoryList.size() + " project categories in list";
        return client.standardFinishNew(resultMessage, categoryList.size() > 0, result);
    }

    /**
     * Set the project category of a project object. Uses a pseudo request.
     * @param pid Project id
     * @param pcid Category id
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public void setProjectCategory(
            String pid,
            Long pcid
    ) throws ClientException, RemoteRestException {
        // This sends a form-encoded request to a web page rather than a REST call. pcid must be
        // non-null, because toString() is called on it.
        Map<String, String> params = new HashMap<>();

        params.put("pid", pid);
        params.put("pcid", pcid.toString());
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setContentType(DefaultRequestHelper.RequestContentType.URL_ENCODED);
        helper.setParameters(params);
        helper.makeRequest("/secure/project/SelectProjectCategory.jspa");
    }

    /**
     * Return project category id from a user supplied name or id. Throws error on not found
     * @param category
     * @return category id
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public Long getCategoryId(String category) throws ClientException, RemoteRestException {
        Long categoryId = null;

        // A blank name returns null without any request being made.
        if (StringUtils.isNotBlank(category)) {
            categoryId = getCategory(category, false,true).getId();
        }
        return categoryId;
    }

    /**
     * Get category object from a name or id; return null if not found or if category is empty
     * @param category
     * @param withProjectList true to include project list
     * @param throwException true to throw error on category not found
     * @return Remote category object or null
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public RemoteProjectCategory getCategory(
            String category,
            boolean withProjectList,
            boolean throwException
    ) throws ClientException, RemoteRestException {
        RemoteProjectCategory remoteProjectCategory = null;

        // A blank category returns null without a request, even when throwException is true.
        if (StringUtils.isNotBlank(category)) {
            // Every lookup fetches the full category list; with withProjectList it also fetches
            // all projects.
            List<RemoteProjectCategory> categoryList = getProjectCategoryList(Integer.MAX_VALUE, null, withProjectList);
            remoteProjectCategory = (RemoteProjectCategory)RemoteProjectCategory.findByNameOrId(category, categoryList);
            if (throwException && remoteProjectCategory == null) {
                // The message adds a note when the server has no categories at all.
                throw new ClientException(
                        "Project category '" + category + "' not found." +
                                (categoryList.size() == 0 ? " No project categories found." : "")
                );
            }
        }
        return remoteProjectCategory;
    }

    /**
     * Get list of project categories
     * @param limit max number of project categories to return
     * @param pattern optional name filter
     * @param withProjectList true to include project list
     * @return list of project categories
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public List<RemoteProjectCategory> getProjectCategoryList(
            int limit,
            Pattern pattern,
            boolean withProjectList
    ) throws ClientException, RemoteRestException {
        List<RemoteProjectCategory> categoryList = new ArrayList<>();
        // Create category request
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("projectCategory");

        // Add categories
        JSONArray categoryArray = JsonUtils.getJsonArray(helper.getResponseData());
        // A null array is treated as an empty list.
        if (categoryArray != null) {
            for (Object ob : categoryArray) {
                if (!(ob instanceof JSONObject)) {
                    continue;
                }
                RemoteProjectCategory newCategory = new RemoteProjectCategory((JSONObject)ob);
                // The pattern must match the whole name. The limit counts only matches and is
                // checked after the add, so a limit of 0 or less still returns the first match.
                if (pattern == null || pattern.matcher(newCategory.getName()).matches()) {
                    categoryList.add(newCategory);
                    if (categoryList.size() >= limit) {
                        break;
                    }
                }
            }
        }

        // All projects are fetched once and grouped by category id. TreeSet keeps each bucket's
        // keys sorted and without duplicates.
        if (withProjectList) {
            Map<Long, TreeSet<String>> projectsMap = new HashMap<>();
            List<RemoteProject> projectList = client.getProjectHelper().getRemoteProjectList(false);

            for (RemoteProject v : projectList) {
                if (v.getProjectCategory() == null) { continue; } // Project not associated to category. Ignore
                // No bucket for category yet
                if (projectsMap.get(v.getProjectCategory().getId()) == null) {
                    // Create category bucket
                    projectsMap.put(v.getProjectCategory().getId(), new TreeSet<String>());
                }
                projectsMap.get(v.getProjectCategory().getId()).add(v.getKey());
            }
            // Associate the project map to the category object
            for (RemoteProjectCategory c : categoryList) {
                // A category with no projects gets a null set, not an empty one.
                c.setProjectSet(projectsMap.get(c.getId()));
            }
        }

        return categoryList;
    }


    /*
     * Run actions using the project category as an iterator.
     */
    public String runFromProjectCategoryList(
            int limit,
            Pattern pattern
    ) throws ClientException, RemoteRestException {
        // Each listed category runs every action line in turn, with the category's name and id put
        // in the replace map first.
        TrackingCounts tc = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();
        boolean isQuiet = client.getJsapResult().userSpecified("quiet");
        boolean isSimulate = client.getJsapResult().userSpecified("simulate");
        boolean isContinue = client.getJsapResult().userSpecified("continue");

        // Get project category list without the projects map
        List<RemoteProjectCategory> categoryList = getProjectCategoryList(limit, pattern,false);
        for (RemoteProjectCategory category : categoryList) {
            // Failures are checked only between categories. After a failure, the remaining lines
            // for the current category still run, and processing stops before the next category
            // unless continue was given.
            if (!(tc.noBad() || isContinue)) {
                // We have errors, but no continue
                break;
            }

            // Update replace map with the project category information
            client.getReplaceMap().put("category", category.getName());
            client.getReplaceMap().put("categoryId", category.getIdString());
            // Do all actions for a single project category
            for (String line : lineList) {
                // Replace variables
                line = client.findReplace(line);
                // findReplace is applied again after common constants are merged in, so
                // replacement also covers text that updateLineWithCommon adds.
                if (client.isActionLine(line, isQuiet)) { // Need to do an action
                    // Replace common user entered constants
                    line = client.updateLineWithCommon(line);
                    // Carry out current line action
                    boolean result = client.doSingleRunLine(client.findReplace(line), isQuiet, isSimulate);
                    // Keep track of actions carried out
                    if (result) {
                        tc.addGood();
                    } else {
                        tc.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tc, isQuiet);
    }

}
