/*
 * Holds one workflow's summary read from JSON and writes it out as a CSV row or as labelled text.
 * The last-modified date is reformatted for output only when a complete source format has been set
 * through setCompleteDateFormat. Otherwise it is shown exactly as received.
 */
package org.ellaria.jira.cli.objects;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class RemoteWorkflow
{
    protected String name;
    protected String description;
    protected String lastModifiedDate;
    protected String lastModifiedUser;        
    protected Integer stepCount;
    protected boolean isDefault;
    /**
     * Pattern used to parse lastModifiedDate. The JSON constructor never sets it, so it stays null
     * until setCompleteDateFormat is called.
     */
    protected String completeDateFormat;
    
    /**
     * The step count is optional and stays null when the "steps" entry is absent. The flag comes
     * from the "default" entry.
     */
    public RemoteWorkflow(JSONObject json)
    {
        this.name = JsonUtils.getString(json, "name");
        this.description = JsonUtils.getString(json, "description");
        this.lastModifiedDate = JsonUtils.getString(json, "lastModifiedDate");
        this.lastModifiedUser = JsonUtils.getString(json, "lastModifiedUser");
        this.stepCount = JsonUtils.getIntegerOrNull(json, "steps");
        this.isDefault = JsonUtils.getBoolean(json, "default");
    }
    
    /**
     * Six columns in the same order that appendCsv writes its values.
     */
    public static String getCsvHeader()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("\"Name\",\"Description\",\"Last Modified\",\"Last Modifier\",\"Step Count\",\"Default\"");
        return (builder.toString());
    }
    
    /**
     * The step count passes through cleanString for CSV, while the text output prints it directly.
     * The final default flag is written without a trailing comma.
     */
    public void appendCsv(StringBuilder builder, String dateFormat) throws CliClient.ClientException
    {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getLastModifiedDateWithFormat(dateFormat));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getLastModifiedUser());
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.cleanString(getStepCount()));
        CliUtils.appendDoubleQuoteString(builder, isDefault());
    }
    
    public void appendFormattedOutput(StringBuilder builder, String dateFormat) throws CliClient.ClientException
    {
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Description", getDescription());
        PrettyUtils.appendLine(builder, "Last modified", getLastModifiedDateWithFormat(dateFormat));
        PrettyUtils.appendLine(builder, "Last modifier", getLastModifiedUser());
        PrettyUtils.appendLine(builder, "Step count", getStepCount());
        PrettyUtils.appendLine(builder, "Default", CliUtils.getYesNo(isDefault));
    }

    public String getName()
    {
        return (name);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return (description);
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isDefault()
    {
        return (isDefault);
    }

    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    public Integer getStepCount()
    {
        return (stepCount);
    }

    public void setStepCount(Integer stepCount)
    {
        this.stepCount = stepCount;
    }

    public String getLastModifiedDate()
    {
        return (lastModifiedDate);
    }
    
    /**
     * Returns the raw date unless all three are present: an output format, a complete source
     * format and a date. In that case it parses with the source format and re-renders with the
     * output format. Because a ClientException from either step is swallowed, a bad pattern or an
     * unparsable date yields the original string instead of failing the listing.
     */
    public String getLastModifiedDateWithFormat(String dateFormat) throws CliClient.ClientException
    {
        String ret = lastModifiedDate;
        
        try
        {
            if (!StringUtils.isBlank(dateFormat) && !StringUtils.isBlank(completeDateFormat) && !StringUtils.isBlank(lastModifiedDate))
                ret = CliUtils.getDateAsString(CliUtils.getDate(lastModifiedDate, completeDateFormat), dateFormat);
        }
        catch (CliClient.ClientException exception)
        {
            // unparsable date: fall back to the unformatted value
        }
        
        return (ret);
    }

    public void setLastModifiedDate(String lastModifiedDate)
    {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getLastModifiedUser()
    {
        return (lastModifiedUser);
    }

    public void setLastModifiedUser(String lastModifiedUser)
    {
        this.lastModifiedUser = lastModifiedUser;
    }

    public String getCompleteDateFormat()
    {
        return (completeDateFormat);
    }

    public void setCompleteDateFormat(String completeDateFormat)
    {
        this.completeDateFormat = completeDateFormat;
    }
    
    /**
     * Relative REST path for workflow requests.
     */
    public static String getRequestBase()
    {
        return ("/workflow");
    }
}
