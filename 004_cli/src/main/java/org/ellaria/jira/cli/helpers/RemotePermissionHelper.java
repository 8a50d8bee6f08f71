package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemotePermission;
import org.ellaria.jira.cli.objects.RemotePermissionScheme;
import org.ellaria.jira.cli.objects.RemoteProject;

/**
 * Handles permissions, permission schemes and holder types. The permission map, the permission
 * list and the holder types are each fetched at most once per helper instance and then reused.
 */
public class RemotePermissionHelper extends Helper {

    
    
    /** REST base path for internal api requests. */
    static final String REST_INTERNAL = "/rest/internal";
    
    //Map of all permissions. Retrieved from JIRA once, and used throughout
    protected Map<String, RemotePermission> permissionKeyMap;
    /**
     * Built from the values of permissionKeyMap, so it holds the same RemotePermission objects as
     * the map.
     */
    protected List<RemotePermission> permissionList;
    /**
     * Holder types keyed by lowercase name; each value keeps the spelling the server uses.
     */
    protected Map<String, String> holderTypes;
    

    /**
     * Helper constructor
     * @param client client
     */
    public RemotePermissionHelper(JiraClient client) {
        super(client);
    }


    /**
     * Retrieve list of all permissions available in this JIRA instance.
     * 
     * @param r name pattern
     * @return list of all permissions
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira errors
     */
    public String getPermissionList(Pattern r) throws ClientException,
    RemoteRestException {
        
        StringBuilder b = new StringBuilder();
        
        //Load complete list from server
        List<RemotePermission> permlist = getPermssionListInternal();
        // Sorts the cached list in place, so later callers of getPermssionListInternal also see it
        // sorted.
        Collections.sort(permlist);
        
        // The CSV header is left out when appending to an existing file, so the header is not
        // repeated in the middle of it.
        if (!client.isExistingFileWithAppend()) {
            RemotePermission.appendCsvHeader(b);
            b.append("\n");
        }
        
        for (RemotePermission p : permlist) {
            if (r == null || r.matcher(p.getName()).matches()) {
                p.appendCsv(b);
                b.append("\n");
            }
        }
        
        // The count and the success flag come from the whole list, not only from the rows that
        // match r.
        String completionMessage = permlist.size() + " permissions in list";
        return client.standardFinishNew(completionMessage, permlist.size() > 0, b);
    }

    /**
     * Builds a list of all permissions
     * @return list of permissions
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira errors
     */
    protected final List<RemotePermission> getPermssionListInternal() 
            throws ClientException, RemoteRestException {
        
        // Filled once from the key map. Until a caller sorts it, its order is the HashMap
        // iteration order.
        if (permissionList == null) {
            permissionList = new ArrayList<RemotePermission>();
            
            getPermissionKeyMap().values().forEach(
                    (p) -> { permissionList.add(p); }
            );
        }
            
        return permissionList;
    }


    /**
     * Map of permissionKey->RemotePermission
     * @return permissionKeyMap
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    protected Map<String, RemotePermission> getPermissionKeyMap() 
            throws ClientException, RemoteRestException {
        // Keyed by permission key. If the response repeats a key, the later entry replaces the
        // earlier one.
        if (permissionKeyMap == null) {
            permissionKeyMap = new HashMap<String, RemotePermission>();
            List<RemotePermission> permlist = getPermissionListInternalForCache();
            for (RemotePermission p : permlist) {
                permissionKeyMap.put(p.getKey(), p);
            }
        }
        return permissionKeyMap;
    }


    /**
     * Internal get permission list, for cache purposes
     * @return list of permissions
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    protected final List<RemotePermission> getPermissionListInternalForCache() 
            throws ClientException, RemoteRestException {
        List<RemotePermission> permlist = new ArrayList<RemotePermission>();
        
        DefaultRequestHelper request = client.getRequestHelper();
        request.makeStandardRequest("/permissions");
        JSONObject permjson = JsonUtils.getJson(request.getResponseJson(), "permissions");
        // A response without a "permissions" object gives an empty list instead of an error.
        Set<String> keys = permjson != null ? permjson.keySet() : Collections.emptySet();
        for (String key : keys) {
            RemotePermission p = new RemotePermission(JsonUtils.getJson(permjson, key));
            permlist.add(p);
        }
        
        return permlist;
    }

    /**
     * Execute standard request to retrieving a list of permission schemes.
     * 
     * @param limit limit of requested items
     * @param r compiled pattern
     * @param outputFormat used to indicate if full scheme details should be 
     * fetched from jira
     * @return list of permission schemes
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    protected final List<RemotePermissionScheme> getPermissionSchemeListInternal(
            int limit, Pattern r, int outputFormat) throws ClientException, 
    RemoteRestException {
        Map<String, String> parameters = new HashMap<String, String>();
        List<RemotePermissionScheme> pslist = new ArrayList<RemotePermissionScheme>();
        
        // Only an output format above 1 asks for expand=all, which returns full scheme details.
        // Format 1 keeps the request small.
        if (outputFormat > 1) {
            parameters.put("expand", "all");
        }
        
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        helper.makeStandardRequest("/permissionscheme");
        
        JSONObject object = client.getJsonWithVerboseLogging(helper.getResponseData());   
        JSONArray schemeJson = JsonUtils.getJsonArray(JsonUtils.getString(object, "permissionSchemes"));
        // Non-object entries are skipped. The limit is checked only after a match is added, so a
        // limit of 0 still returns the first match.
        if (!schemeJson.isEmpty()) {
            for (Object j : schemeJson) {
                if (!(j instanceof JSONObject)) {
                    continue;
                }
                // The key map and the holder types are cached, so only the first scheme built here
                // causes the extra requests.
                RemotePermissionScheme pscheme = new RemotePermissionScheme(
                        (JSONObject) j, getPermissionKeyMap(), getHolderTypes()
                );
                if (r == null || r.matcher(pscheme.getName()).matches()) {
                    pslist.add(pscheme);
                    if (pslist.size() >= limit) {
                        break;
                    }
                }
            }
        }
        return pslist;
    }


    /**
     * Retrieves details for a specific permission scheme.
     * @param name optional scheme name, containing pattern
     * @param permSchemeName optional scheme name
     * @return details of permission scheme
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String getPermissionScheme(String name, String permSchemeName) throws ClientException, RemoteRestException {
        // name takes precedence over permSchemeName. A numeric value such as "10000" is treated as
        // a scheme id and fetched directly.
        Long id = CliUtils.getLong(name == null ? permSchemeName : name, null);
        RemotePermissionScheme scheme = id != null ? 
                getPermissionSchemeById(id.longValue()) 
                : findPermissionScheme(name == null ? permSchemeName : name, true);
        
        StringBuilder dest = new StringBuilder();
        scheme.appendFormattedOutput(dest);
        return client.standardFinishNew("Permission scheme details for " 
                + scheme.getName(), dest);
    }


    /**
     * Internal method fetching full scheme details from jira.
     * @param id scheme id
     * @return scheme details
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    protected RemotePermissionScheme getPermissionSchemeById(long id) 
            throws ClientException, RemoteRestException {
        RemotePermissionScheme scheme = null;
        
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("expand", "all");
        
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        helper.makeStandardRequest("/permissionscheme/" + id);
        
        scheme = new RemotePermissionScheme(helper.getResponseJsonLegacy(),
                getPermissionKeyMap(), getHolderTypes());
        
        return scheme;
    }


    /**
     * Find permission scheme by name.
     * @param name search string
     * @param throwException indicate if error should be thrown if not found
     * @return permission scheme
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public RemotePermissionScheme findPermissionScheme(String name, boolean throwException) 
            throws ClientException, RemoteRestException {
        List<RemotePermissionScheme> pslist = null;
        RemotePermissionScheme found = null;
        
        // "@default" is matched case-insensitively and asks for the scheme whose default flag is
        // set.
        boolean getDefault = "@default".equalsIgnoreCase(name);

        // A numeric name is fetched by id. pslist then stays null, which the else-if below relies
        // on.
        if (CliUtils.isLong(name)) {
            found = getPermissionSchemeById(CliUtils.getLong(name, null));
        }
        else {
            // For "@default" all schemes are listed. Otherwise LITERAL with matches() keeps only
            // schemes whose whole name equals the given text, ignoring case; regex characters in
            // the name have no special meaning.
            pslist = getPermissionSchemeListInternal(
                    Integer.MAX_VALUE, getDefault ? null : Pattern.compile(name, 
                    Pattern.LITERAL | Pattern.CASE_INSENSITIVE)
                    , 1  //Use minimal fetch level
            );
        }
        
        // For "@default", the first scheme with its default flag set is taken from the list built
        // above.
        if (getDefault && !pslist.isEmpty()) {
            for (RemotePermissionScheme p : pslist) {
                if (p.getDefaultScheme()) {
                    found = p;
                    break;
                }
            }
        }
        else if (pslist != null) {
            found = (RemotePermissionScheme) RemotePermissionScheme.findByNameOrIdIgnoreCase(name, pslist);
            // The list was fetched at the minimal level, so the matched scheme is fetched again by
            // id to get its full details.
            found = found != null ? getPermissionSchemeById(found.getId()) : null; 
        }   
        
        
        if (throwException && found == null) {
            throw new ClientException(getSchemeNotFoundMessage(name));
        }
        
        return found;
    }


    /**
     * Retrieve permission scheme not found message
     * @param name permision scheme name
     * @return message
     */
    protected String getSchemeNotFoundMessage(String name) {
        return "Permission scheme " + CliUtils.quoteString(name) + " not found.";
    }


    /**
     * Create a new permission scheme.
     * @param name name
     * @param schemeName name
     * @param description description 
     * @return completion message
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String createPermissionScheme(String name, String schemeName,
            String description) throws ClientException, RemoteRestException {
        String completionMessage = null;
        
        JSONObject obj = new JSONObject();
        // name takes precedence over schemeName.
        obj.put("name", name == null ? schemeName : name);
        obj.put("description", description);
        
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(obj);
        helper.makeStandardRequest("/permissionscheme");
        JSONObject json = helper.getResponseJsonLegacy();
        
        completionMessage = "Created permission scheme " + CliUtils.quoteString(
                name == null ? schemeName : name) 
                + " with id " + json.get("id").toString() + ".";
        
        return completionMessage;
    }


    /**
     * Update a permission scheme with given id
     * @param id id
     * @param name name
     * @param schemeName name
     * @param description description
     * @return completion message
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira errors
     */
    public String updatePermissionScheme(Long id, String name,
            String schemeName, String description) 
            throws ClientException, RemoteRestException {
        String completionMessage = null;
        
        JSONObject obj = new JSONObject();
        
        // With an id the scheme is fetched directly. Otherwise a lookup by the scheme name (or the
        // name when no scheme is named) throws if nothing is found.
        RemotePermissionScheme existing = id != null ? 
                getPermissionSchemeById(id.longValue()) 
                : findPermissionScheme(schemeName == null ? name : schemeName, true);
        // A scheme named by id alone keeps its name.
        name = name == null && schemeName == null ? existing.getName() : name;
        obj.put("name", name == null ? schemeName : name);
        // When no description is given, the current one is sent again so the update keeps it.
        obj.put("description", description == null ? 
                existing.getDescription() : description);
        
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.PUT);
        helper.setPostData(obj);
        // The path uses the id of the scheme that was looked up, so the name route and the id
        // route end at the same request.
        helper.makeStandardRequest("/permissionscheme/" + existing.getIdString());
        JSONObject json = helper.getResponseJsonLegacy();
        
        completionMessage = "Updated permission scheme " + CliUtils.quoteString(
                name == null ? schemeName : name) 
                + " with id " + json.get("id").toString() + ".";
        
        return completionMessage;
    }


    /**
     * Delete a permission scheme with specified id.
     * @param id id
     * @param name name of scheme
     * @param ignoreNotFound indicate if delete error for a scheme that is
     * not found should be ignored
     * @return completion message
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String deletePermissionScheme(Long id, String name, 
            boolean ignoreNotFound) throws ClientException, RemoteRestException {
        String completionMessage = null;
        
        if (id != null) {
            try {
                deletePermissionScheme(Long.toString(id.longValue()));
                completionMessage = "Permission scheme with id " + id + " removed.";
            } catch (RemoteResourceNotFoundException e1) {
                if (!ignoreNotFound) {
                    throw e1;
                }
                completionMessage = e1.getMessage() + ". Ignore.";
            }
        }
        else {
            
            // When not-found is ignored, the lookup returns null instead of throwing, and that
            // null is handled below.
            RemotePermissionScheme found = findPermissionScheme(name, !ignoreNotFound);
            if (found == null) {
                completionMessage = getSchemeNotFoundMessage(name) + " Ignore.";
            }
            else {
                
                deletePermissionScheme(found.getIdString());
                
                
                completionMessage = "Permission scheme " + found.getName()
                + " successfully removed with id " + found.getIdString() + ".";
            }
        }
        
        return completionMessage;
    }


    /**
     * Delete a permission scheme using an id.
     * @param id id
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public void deletePermissionScheme(String id) 
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.DELETE);
        helper.makeStandardRequest("/permissionscheme/" + id);
    }
    
    
    /**
     * Get a map of available holder types.
     * @return map holder types
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira errors
     */
    public Map<String, String> getHolderTypes() 
            throws ClientException, RemoteRestException {
        
        // Fetched on first use and reused for every later scheme built by this helper.
        if (holderTypes == null) {
            holderTypes = getPermissionHolderTypesInternal();
        }
        return holderTypes;
    }
    

    /**
     * REST request to retrieve holder type details.
     * @return map of holder types
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    private final Map<String, String> getPermissionHolderTypesInternal()
            throws ClientException, RemoteRestException {
        
        Map<String, String> types = new HashMap<String, String>();
        
        // This request goes to the /rest/internal base path instead of the standard API path.
        DefaultRequestHelper helper =  client.getRequestHelper(REST_INTERNAL);
        
        helper.makeStandardRequest("/managedpermissionscheme/securitytypes");
        JSONArray primary = JsonUtils.getJsonArray(helper.getResponseJson(), 
                "primarySecurityType"); 
        JSONArray secondary = JsonUtils.getJsonArray(helper.getResponseJson(), 
                "secondarySecurityType"); 
        
        if (!primary.isEmpty()) {
            for( Object item : primary) {
                if (!(item instanceof JSONObject)) {
                    continue;
                }
                String securityType = JsonUtils
                        .getString((JSONObject) item, "securityType");
                // The key is lowercased for case-insensitive lookup while the value keeps the
                // server spelling, for example "projectRole" becomes key "projectrole".
                types.put(securityType.toLowerCase(), securityType);
            }
            // "anyone" is added only when the server returned at least one primary type.
            types.put("anyone", "anyone");
        }
        
        if (!secondary.isEmpty()) {
            for( Object item : secondary) {
                if (!(item instanceof JSONObject)) {
                    continue;
                }
                String securityType = JsonUtils
                        .getString((JSONObject) item, "securityType");
                
                boolean others = true;
                // Three short server names are mapped to longer forms: "userCF" becomes key
                // "usercustomfield" with value "userCustomField", and "lead" becomes
                // "projectlead"/"projectLead". Other types are stored lowercase-to-original as
                // above.
                switch (securityType) {
                case "userCF":
                    types.put("usercustomfield", "userCustomField");
                    others = false;
                    break;
                case "groupCF":
                    types.put("groupcustomfield", "groupCustomField");    
                    others = false;
                    break;
                case "lead":
                    types.put("projectlead", "projectLead");    
                    others = false;
                    break;
                }
                if (others) {
                    types.put(securityType.toLowerCase(), securityType);
                }
            }
        }
        
        return types;
    }


    /**
     * Updates the association between scheme and project.
     * @param schemeName scheme name
     * @param project ref to Jira project
     * @return completion message
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public String setPermissionSchemeForProject(String schemeName, RemoteProject project) 
            throws ClientException, RemoteRestException {
        RemotePermissionScheme scheme = findPermissionScheme(schemeName, true);
        
        String s = "Project " + project.getKey(); 
        
        // The project counts as already in the scheme if the names match ignoring case or the ids
        // are equal; in that case no request is sent.
        if (project.getPermissionScheme() != null && 
                (project.getPermissionScheme().getName().equalsIgnoreCase(schemeName) 
                || project.getPermissionScheme().getId().equals(scheme.getId()))) {   //Already in this scheme
            s = s + " is already associated with permission scheme " + 
                    CliUtils.quoteString(scheme.getName()) + ". Ignore.";
            
        }
        else {
            setPermissionScheme(scheme.getIdString(), project.getKey());
            s = s + " successfully associated with permission scheme " + 
                    CliUtils.quoteString(scheme.getName()) + ".";
        }
        
        return s;
    }


    /**
     * REST request updating the scheme for the given project.
     * @param schemeId scheme id
     * @param projectKey project key
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public void setPermissionScheme(String schemeId, String projectKey) 
            throws ClientException, RemoteRestException {
        // The request body is {"id": schemeId}.
        JSONObject obj = JsonUtils.getElementJson("id", schemeId);
        
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.PUT);
        helper.setAcceptContentType(RequestContentType.JSON);
        helper.setPostData(obj);
        helper.makeStandardRequest("/project/" + projectKey + "/permissionscheme");
    }


    /**
     * Retrieve permission scheme by project
     * @param p projectKey
     * @return scheme
     * @throws ClientException on error
     * @throws RemoteRestException on remote jira error
     */
    public RemotePermissionScheme getPermissionSchemeByProject(String p) 
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/project/" + p + "/permissionscheme");
        // Null is passed for both lookup maps, so this call never triggers the permission or
        // holder-type requests.
        return new RemotePermissionScheme(helper.getResponseJson(), null, null);
    }

}
