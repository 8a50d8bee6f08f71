/*
 * Loads the server's priorities from "/priority" on first use and keeps them in an id-keyed
 * LinkedHashMap, plus a list built from its values. Listing writes CSV rows optionally filtered by
 * a name pattern, and lookups accept either a name (case-insensitive) or an exact id. Nothing in
 * this class resets the cached fields, so later calls reuse the first load.
 */
package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.RemotePriority;

public class PriorityHelper extends Helper
{
    /**
     * Filled lazily from the map's values, so it keeps the server's order.
     */
    protected List<RemotePriority> priorityList;
    /**
     * Keyed by the id string; insertion order follows the server response.
     */
    protected LinkedHashMap<String, RemotePriority> priorityIdMap;

    public PriorityHelper(JiraClient client)
    {
        super(client);
    }

    protected Map<String, RemotePriority> getPriorityIdMap()
        throws ClientException, RemoteRestException
    {
        // Only the first call makes a request; later calls return the same map.
        if (priorityIdMap == null)
        {
            priorityIdMap  = new LinkedHashMap<>();
            List<RemotePriority> list = this.getPriorityListInternalForCache();
            for (RemotePriority p : list)
                priorityIdMap.put(p.getIdString(), p);
        }
        return priorityIdMap;
    }

    protected final List<RemotePriority> getPriorityListInternal()
        throws ClientException, RemoteRestException
    {
        // Building the list goes through getPriorityIdMap, so the first list request also loads
        // the map.
        if (priorityList == null)
        {
            priorityList = new ArrayList<>();
            this.getPriorityIdMap().values().forEach((s) -> priorityList.add(s));
        }
        return this.priorityList;
    }

    public String getPriorityList(Pattern pattern)
        throws ClientException, RemoteRestException
    {
        int               count = 0;
        StringBuilder     output = new StringBuilder();

        List<RemotePriority> priorityList = this.getPriorityListInternal();

        // The header is skipped when appending to an existing file.
        if (!client.isExistingFileWithAppend())
        {
            RemotePriority.appendCsvHeader(output);
            output.append("\n");
        }

        for (RemotePriority priority : priorityList)
        {
            // The pattern must match the entire name, and count includes only the rows actually
            // written.
            if (pattern != null && !pattern.matcher(priority.getName()).matches())
                continue;

            priority.appendCsv(output);
            output.append("\n");
        
            count++;
        }
        
        String message = count + " priorities in list";
        return client.standardFinishNew(message, count > 0, output);
    }
    
    protected final List<RemotePriority> getPriorityListInternalForCache()
        throws ClientException, RemoteRestException
    {
        List<RemotePriority> priorityList = new ArrayList<>();
        DefaultRequestHelper helper = client.getRequestHelper();
        // Every call makes a new request; caching is left to getPriorityIdMap, its caller.
        helper.makeStandardRequest("/priority");

        JSONArray       values = helper.getResponseJsonArray();
        RemotePriority priority;
        for (Object object : values)
        {
            priority = null;
            if (object instanceof JSONObject)
            {
                priority = new RemotePriority((JSONObject)object);
                priorityList.add(priority);
            }
        }
        return priorityList;
    }

    public String getPriority(String name)
        throws ClientException, RemoteRestException
    {
        RemotePriority foundPriority = this.getPriority(name, true);
        StringBuilder     output = new StringBuilder();
        foundPriority.appendFormattedOutput(output);
        return client.standardFinishNew("Priority details for " + foundPriority.getName(), output);
    }

    /**
     * Scans in server order and returns the first entry whose name matches case-insensitively or
     * whose id equals the text exactly, so "high" finds "High" and "3" finds id 3. Without a match
     * it returns null, or throws when throwException is true.
     */
    protected RemotePriority getPriority(String name, boolean throwException)
        throws ClientException, RemoteRestException
    {
        RemotePriority priority = null;

        Iterator<Map.Entry<String,RemotePriority>> iter = this.getPriorityIdMap().entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String,RemotePriority> entry = iter.next();
            if (entry.getValue().getName().equalsIgnoreCase(name) ||
                entry.getKey().equals(name))
            {
                priority = entry.getValue();
                break;
            }
        }
        if (priority == null && throwException)
            throw new ClientException(getPriorityNotFoundMessage(name));

        return priority;
    }

    /**
     * Every entry must resolve or the whole call fails; results keep the input order.
     */
    protected List<RemotePriority> getPriorityListFromNameOrIdList(List<String> inList)
        throws ClientException, RemoteRestException
    {
        List<RemotePriority> list = new ArrayList<>();
        for (String entry : inList)
        {
            list.add(this.getPriority(entry, true));
        }
        return list;
    }

    /**
     * Like the list form above, but collects the resolved ids, so names are normalised to ids.
     */
    protected List<String> getPriorityIdListFromNameOrIdList(List<String> inList)
        throws ClientException, RemoteRestException
    {
        List<String> list = new ArrayList<>();
        for (String entry : inList)
            list.add(this.getPriority(entry, true).getIdString());

        return list;
    }

    protected String getPriorityNotFoundMessage(String priority)
    {
        return "Remote priority " + CliUtils.quoteString(priority) + " not found.";
    }
}
