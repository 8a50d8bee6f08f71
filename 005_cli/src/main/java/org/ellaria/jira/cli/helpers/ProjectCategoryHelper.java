/*
 * Manages project categories for a command-line client: it reads, creates, updates and deletes
 * categories through a REST endpoint, exports them as CSV rows, assigns a category to a project
 * through a web form request, and runs command lines once per category. Most actions resolve a
 * name or id through getCategory, which fetches the full category list from getProjectCategoryList
 * and searches it. That list method can also fetch all projects and attach each category's project
 * keys. Creating a category and looping over categories both write "category" and "categoryId"
 * into the client's shared replace map, so later command lines can substitute them.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteProjectCategory;

/**
* CLI class for jira project category related actions
*/
public class ProjectCategoryHelper extends JiraHelper
{
    static final String ROW_START = "<tr";
    static final String ROW_END = "</tr>";

    // ===============================================================================================================
    // constructor
    // ===============================================================================================================

    /**
     * Constructs the ProjectCategoryHelper with a reference to the parent client
     */
    public ProjectCategoryHelper(JiraClient client)
    {
        super(client);
    }

    // ===============================================================================================================
    // actions
    // ===============================================================================================================

    /**
     * CLI action: Get project category information
     * @return Information
     */
    public String getProjectCategory(String name) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Project lists are requested so the formatted output can include project keys, and the
        // lookup throws when nothing matches, so remoteCategory is never null here.
        RemoteProjectCategory remoteCategory = getCategory(name, true, true);
        StringBuilder builder = new StringBuilder();
        remoteCategory.appendFormattedOutput(builder);
        return client.standardFinishNew("Project category information", builder);
    }

    /**
     * CLI action: Add a new project category
     * @return Information
     */
    public String addProjectCategory(String name, String description) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteProjectCategory category = addProjectCategoryInternal(name, description);
        return "Project category " + CliUtils.quoteString(category.getName()) + " added with id " + category.getId() + ".";
    }

    /**
     * Add a new project category
     * @param name        Name of new category
     * @param description Description of category
     * @return RemoteProjectCategory for the category created
     */
    protected RemoteProjectCategory addProjectCategoryInternal(String name, String description) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String request = client.getRemoteHelper().getStandardRequest("/projectCategory");
        JSONObject json = new JSONObject();
        json.put("name", name);
        // A blank description is left out of the request body instead of being sent empty.
        if(StringUtils.isNotBlank(description)) json.put("description", description);
        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON, request, "", json.toString());

        // The category is built from the server's response, so the id and name used below are the
        // values the server stored.
        RemoteProjectCategory remoteCategory = new RemoteProjectCategory(client.getRemoteHelper().getResponseJson());
        // We add this information to replacement map
        client.getReplaceMap().put("category", remoteCategory.getName());
        // These replace map entries let later command lines refer to the new category by name or
        // id.
        client.getReplaceMap().put("categoryId", remoteCategory.getIdString());

        return remoteCategory;
    }

    /**
     * CLI action: update a project category
     */
    public String updateProjectCategory(String category, String name, String description) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Only id, name and description are needed here, so the extra project fetch is skipped.
        RemoteProjectCategory remoteCategory = getCategory(category, false, true);

        // Null means the field was not given, but an explicit empty string is rejected.
        if("".equals(name)) throw new CliClient.ClientException("If provided, name cannot be blank.");
        if("".equals(description)) throw new CliClient.ClientException("If provided, description cannot be blank.");
        // A field counts as changed only when it was given and differs, e.g. name "Dev" against an
        // existing "Dev" is unchanged, and with no changes no request is sent.
        boolean nameChanged = name != null && !name.equals(remoteCategory.getName());
        boolean descriptionChanged = description != null && !description.equals(remoteCategory.getDescription());

        String message;
        if(!nameChanged && !descriptionChanged)
        {
            message = "No fields needed to be updated. Request ignored.";
        }
        else
        {
            updateProjectCategory(remoteCategory, name, description);
            // The message shows the new name when one was given, otherwise the existing name.
            message = "Project category " + CliUtils.quoteString(name != null ? name : remoteCategory.getName()) + " updated.";
        }

        return message;
    }

    /**
     * Update a project category
     */
    public void updateProjectCategory(RemoteProjectCategory remoteCategory, String name, String description) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String request = client.getRemoteHelper().getStandardRequest("/projectCategory/" + remoteCategory.getId());
        JSONObject json = new JSONObject();
        // Only non-blank fields go into the PUT body, so a null argument is not sent at all.
        if(StringUtils.isNotBlank(name)) json.put("name", name);
        if(StringUtils.isNotBlank(description)) json.put("description", description);

        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.PUT, DefaultRemoteHelper.RequestContentType.JSON, request, "", json.toString());
    }

    /**
     * CLI action: Remove a project category
     */
    public String removeProjectCategory(String name) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteProjectCategory remoteCategory = getCategory(name, false, true);
        removeProjectCategory(remoteCategory);
        return "Project category " + CliUtils.quoteString(remoteCategory.getName()) + " removed.";
    }

    /**
     * Remove a project category
     */
    protected void removeProjectCategory(RemoteProjectCategory remoteCategory) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String request = client.getRemoteHelper().getStandardRequest("/projectCategory/" + remoteCategory.getId());
        // DELETE carries no body, only the category id in the path.
        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON, request, "", null);
    }

    /**
     * Action: Get list of all project categories and export to file
     *
     * @param limit Maximum number of entries to get
     * @param pattern Get only those matching
     * @return String
     */
    public String getProjectCategoryList(int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        List<RemoteProjectCategory> list = getProjectCategoryList(limit, pattern, true);

        StringBuilder result = new StringBuilder();

        // The header row is written only when not appending to an existing file, so appended
        // output does not repeat it.
        if(!client.isExistingFileWithAppend())
        {
            result.append("\"Id\",\"Category\",\"Description\",\"Projects\"");
            result.append('\n');
        }

        for(RemoteProjectCategory entry : list)
        {
            // The numeric id is wrapped in quotes directly, while the text fields go through
            // doubleQuoteString.
            result.append("\"").append(entry.getId()).append("\",");
            result.append(CliUtils.doubleQuoteString(entry.getName()));
            result.append(",");
            result.append(CliUtils.doubleQuoteString(entry.getDescription()));
            result.append(",");
            // The project set is filled because the list was fetched with project lists enabled.
            result.append(CliUtils.doubleQuoteString(CliUtils.listToSeparatedString(entry.getProjectSet())));
            result.append('\n');
        }

        String message = list.size() + " project categories in list";
        // The flag passed with the message is true only when at least one category was found.
        return client.standardFinishNew(message, list.size() > 0, result);
    }

    /**
     * Set project category for project
     */
    public void setProjectCategory(String projectId, Long categoryId) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // This is a web action path rather than a REST resource, so it goes through the pseudo
        // remote helper with URL-encoded query parameters.
        String request = "/secure/project/SelectProjectCategory.jspa";

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("pid", projectId);
        // categoryId must not be null, since toString is called on it.
        parameters.put("pcid", categoryId.toString());

        // The parameter string begins with "?", giving a query such as ?pid=...&pcid=... on a GET
        // request.
        client.getPseudoRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.URL_ENCODED, request, CliUtils.generateParameterString(parameters, "?"), null);
    }

    // ===============================================================================================================
    // helpers
    // ===============================================================================================================

    /**
     * Get project category ID
     * @param category   Category name or id
     * @return Category id
     */
    public Long getCategoryId(String category) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        Long categoryId = null;

        // A null or blank category yields null instead of an exception.
        if(StringUtils.isNotBlank(category))
        {
            categoryId = getCategory(category, false, true).getId();
        }

        return categoryId;
    }

    /**
     * Get project category
     * @param category    Category name or id
     * @param withProjectList Get project list
     * @param throwException Throw an exception if category supplied but not found
     * @return  Category or null
     */
    public RemoteProjectCategory getCategory(String category, boolean withProjectList, boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteProjectCategory remoteProjectCategory = null;
        if(StringUtils.isNotBlank(category))
        {
            // Every lookup fetches the whole list with no limit or pattern, plus all projects when
            // withProjectList is true, and find is given the raw name-or-id string.
            List<RemoteProjectCategory> list = getProjectCategoryList(Integer.MAX_VALUE, null, withProjectList);
            remoteProjectCategory = (RemoteProjectCategory) RemoteProjectCategory.find(category, list);
            if(throwException && remoteProjectCategory == null)
            {
                // The extra note tells the user when the server returned no categories at all.
                throw new CliClient.ClientException("Project category '" + category + "' not found." + (list.size() == 0 ? " No project categories found." : ""));
            }
        }

        return remoteProjectCategory;
    }

    /**
     * Get a list of all project categories, or up to limit matching pattern
     * @param limit   Maximum
     * @param pattern Only those matching with default null for all
     *
     * @return List
     */
    public List<RemoteProjectCategory> getProjectCategoryList(int limit, Pattern pattern, boolean withProjectList) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        List<RemoteProjectCategory> list = new ArrayList<RemoteProjectCategory>();

        String request = client.getRemoteHelper().getStandardRequest("projectCategory");
        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, request, "", null);
        // If the response is not a JSON array, categories is null and an empty list is returned.
        JSONArray categories = JsonUtils.getJsonArray(client.getRemoteHelper().getResponseData());
        if(categories != null)
        {
            for(Object object : categories)
            {
                // Array elements that are not JSON objects are skipped.
                if(object instanceof JSONObject)
                {
                    RemoteProjectCategory entry = new RemoteProjectCategory((JSONObject) object);
                    // matches() needs the whole name to match, so pattern "Dev" rejects
                    // "Development" while "Dev.*" accepts it.
                    if(pattern == null || pattern.matcher(entry.getName()).matches())
                    {
                        list.add(entry);
                        // The limit is checked after adding, so limit 2 stops after the second
                        // match, and a limit of 0 or less still returns one entry when any
                        // category matches.
                        if(list.size() >= limit)
                        {
                            break;
                        }
                    }
                }
            }
        }

        // Now get project information
        if(withProjectList)
        {
            // Maps category id to project keys; the TreeSet keeps keys sorted and drops
            // duplicates.
            Map<Long, TreeSet<String>> map = new HashMap<Long, TreeSet<String>>();

            for(RemoteProject entry : client.getProjectHelper().getRemoteProjectList(false))
            {
                if(entry.getProjectCategory() != null)
                {
                    // A set is created the first time a category id is seen.
                    if(map.get(entry.getProjectCategory().getId()) == null)
                    {
                        map.put(entry.getProjectCategory().getId(), new TreeSet<String>());
                    }
                    map.get(entry.getProjectCategory().getId()).add(entry.getKey());
                }
            }

            for(RemoteProjectCategory entry : list)
            {
                // Categories with no projects get null from the map, so their project set is set
                // to null.
                entry.setProjectSet(map.get(entry.getId()));
            }
        }

        return list;
    }

    // ===============================================================================================================
    // runFromProjectCategoryList
    // ===============================================================================================================

    /**
     * Action: Execute commands for each project category in a list
     *
     * @param limit Maximum number of project categories to run for
     * @param pattern Get only those matching
     * @return String
     */
    public String runFromProjectCategoryList(int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        TrackingCounts tracking = new TrackingCounts();

        // Without a file, lines stays empty and split yields a one-element array holding "", so
        // each category runs a single empty line, checked by isActionLine with the not-using-file
        // flag set.
        String lines = "";
        String file = client.getFileParameter();
        // getFileParameter must not return null, since equals is called on it.
        boolean usingFile = !file.equals("");
        if(usingFile) lines = client.getFileAsString(file, client.getString("encoding"));
        String[] lineArray = lines.split("\n");
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        // Project lists are not needed to run lines, so the extra project fetch is skipped.
        List<RemoteProjectCategory> list = getProjectCategoryList(limit, pattern, false);

        for(RemoteProjectCategory entry : list)
        {
            // After the first failure, later categories are skipped unless continue was given, but
            // the remaining lines of the current category still run.
            if(tracking.noBad() || continueOnError)
            {
                // Add parameters for use in replacement
                client.getReplaceMap().put("category", entry.getName());
                // These replace map values are overwritten for each category before its lines are
                // processed.
                client.getReplaceMap().put("categoryId", entry.getIdString());

                // Run the lines for this category
                for(String line : lineArray)
                {
                    // Replacement runs here and again after updateLineWithCommon, so placeholders
                    // in text added by that call are also replaced.
                    line = client.findReplace(line.trim());
                    if(client.isActionLine(line, quiet, !usingFile))
                    {
                        line = client.updateLineWithCommon(line);

                        if(client.doSingleRunLine(client.findReplace(line), quiet, simulate))
                        {
                            tracking.addGood();
                        }
                        else
                        {
                            tracking.addBad();
                        }
                    }
                }
            }
        }

        // Good and bad counts from every category feed one completion message.
        return client.getRunActionCompletionMessage(tracking, quiet);
    }
}
