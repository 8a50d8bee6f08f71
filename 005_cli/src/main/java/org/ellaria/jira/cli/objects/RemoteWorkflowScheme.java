/*
 * Represents a workflow scheme. A shared RemoteConfigEntity holds the id, name and project data,
 * while this class adds the default workflow, a draft flag and a map from issue type id to
 * workflow. Output methods render the base part first, then the local fields. Issue type ids are
 * resolved against a caller-supplied list of issue types so they can be shown by name.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class RemoteWorkflowScheme
{
    /**
     * Carries the id and name, which getId, getIdString and getName simply delegate to.
     */
    protected RemoteConfigEntity base;    
    protected String defaultWorkflow;
    /**
     * Keys are issue type ids in string form, and values are the mapped entries converted with
     * toString.
     */
    protected Map<String, String> issueTypeMap;
    protected boolean isDraft;
    
    /**
     * Builds the base entity from the same JSON, then delegates.
     */
    public RemoteWorkflowScheme(JSONObject json)
    {
        this(new RemoteConfigEntity(json), json);
    }
    
    public RemoteWorkflowScheme(RemoteConfigEntity base, JSONObject json)
    {
        this.base = base;
        this.defaultWorkflow = JsonUtils.getString(json, "defaultWorkflow");
        this.isDraft = JsonUtils.getBoolean(json, "draft");
        
        this.issueTypeMap = new HashMap<String, String>();
        // The mappings object is re-parsed from its string form. When it is absent, the map stays
        // empty rather than null.
        JSONObject mappingsJson = JsonUtils.getJson(JsonUtils.getString(json, "issueTypeMappings"));
        if (mappingsJson != null)
        {
            for (Object key : mappingsJson.keySet())
            {
                // Non-string keys are skipped, so only string ids enter the map.
                if (key instanceof String)
                    issueTypeMap.put(((String) key), mappingsJson.get(key).toString());
            }
        }
    }
    
    public static String getCsvHeader()
    {
        StringBuilder builder = new StringBuilder();
        RemoteConfigEntity.appendCsvHeader(builder, "Projects");
        builder.append(",");
        builder.append("\"Default Workflow\",\"Draft\",\"Issue Type To Workflow\"");
        return (builder.toString());
    }
    
    /**
     * Writes the base columns, then the three columns named in getCsvHeader. The mapping cell
     * joins entries such as "Bug (10001):value" for a found id, or "Bug:value" when suppressId is
     * true. Unknown or non-numeric ids keep the raw key. Entry order follows HashMap iteration, so
     * it is not fixed.
     */
    public void appendCsv(StringBuilder builder, List<RemoteIssueType> issueTypeList, boolean suppressId) throws CliClient.ClientException
    {
        base.appendCsv(builder);
        builder.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDefaultWorkflow());
        CliUtils.appendDoubleQuoteString(builder, isDraft());
        
        // An empty mapping still writes an empty quoted field, keeping the row's column count
        // equal to the header's.
        if (issueTypeMap == null || issueTypeMap.isEmpty())
        {
            builder.append(",\"\"");
        }
        else
        {
            builder.append(",");
            
            List<String> mappingList = new ArrayList<String>();
            for (String key : issueTypeMap.keySet())
            {
                // Non-numeric keys parse to -1, which is then looked up like any other id in the
                // issue type list.
                RemoteEntity entity = RemoteEntity.find(CliUtils.getLong(key, -1L), issueTypeList);
                String name = (entity == null ? key : entity.getName() + (suppressId ? "" : " (" + key + ")"));
                mappingList.add(name + ":" + issueTypeMap.get(key));
            }
            
            CliUtils.appendDoubleQuoteString(builder, CliUtils.listToSeparatedStringNoBlank(mappingList));
        }
    }
    
    /**
     * Same name resolution as appendCsv, but each mapping becomes its own line indented one level
     * under a heading. The heading and its lines are omitted entirely when the map is empty.
     */
    public void appendFormattedOutput(StringBuilder builder, List<RemoteIssueType> issueTypeList, boolean suppressId) throws CliClient.ClientException
    {        
        base.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Default workflow", getDefaultWorkflow());
        PrettyUtils.appendLine(builder, "Draft", CliUtils.getYesNo(isDraft()));
        
        if (issueTypeMap != null && !issueTypeMap.isEmpty())
        {
            builder.append("\n").append("Issue type to workflow map:");
            
            for (String key : issueTypeMap.keySet())
            {
                RemoteEntity entity = RemoteEntity.find(CliUtils.getLong(key, -1L), issueTypeList);
                String name = (entity == null ? key : entity.getName() + (suppressId ? "" : " (" + key + ")"));
                PrettyUtils.appendLine(builder, name, issueTypeMap.get(key), 1);
            }
        }
    }
    
    public Long getId()
    {
        return (base.getId());
    }

    public String getIdString()
    {
        return (base.getIdString());
    }

    public String getName()
    {
        return (base.getName());
    }

    public String getDefaultWorkflow()
    {
        return (defaultWorkflow);
    }

    public void setDefaultWorkflow(String defaultWorkflow)
    {
        this.defaultWorkflow = defaultWorkflow;
    }

    public Map<String, String> getIssueTypeMap()
    {
        return (issueTypeMap);
    }

    public void setIssueTypeMap(Map<String, String> issueTypeMap)
    {
        this.issueTypeMap = issueTypeMap;
    }

    public boolean isDraft()
    {
        return (isDraft);
    }

    public void setDraft(boolean isDraft)
    {
        this.isDraft = isDraft;
    }
    
    public static String getRequestBase()
    {
        return ("/workflowscheme");
    }    

    /**
     * Appends the numeric id to the base path, so 42 gives "/workflowscheme/42".
     */
    public static String getRequest(long id)
    {
        return (getRequestBase() + "/" + id);
    }
}
