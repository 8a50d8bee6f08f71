/*
 * Keeps date format patterns and an exception message, returning built-in default patterns until a
 * non-blank value has been set, and prints the three patterns as labelled lines.
 */
package org.ellaria.jira.cli.objects;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.PrettyUtils;

public class ApplicationInfo
{
    protected String exceptionMessage;
    protected String pickerDateFormat;
    protected String pickerDateTimeFormat;
    protected String dateCompleteFormat;

    public void appendFormattedOutput(StringBuilder output)
    {
        PrettyUtils.appendLine(output, "PickerDateFormat", this.getPickerDateFormat());
        PrettyUtils.appendLine(output, "PickerDateTimeFormat", this.getPickerDateTimeFormat());
        PrettyUtils.appendLine(output, "DateCompleteFormat", this.getDateCompleteFormat());
    }

    public String getExceptionMessage()
    {
        return exceptionMessage;
    }

    /**
     * Blank or null input is ignored and other input is trimmed, so " d/M/yy " stores "d/M/yy"
     * while a later "   " keeps that value; no setter here can clear a field back to its default.
     */
    public void setExceptionMessage(String value)
    {
        if (StringUtils.isNotBlank(value))
            this.exceptionMessage = value.trim();
    }
    public String getPickerDateFormat()
    {
        // The field stays null only while no non-blank value has been set, so the default is
        // returned until then; the two getters below work the same way.
        return (pickerDateFormat != null) ? pickerDateFormat : "d/MMM/yy";
    }

    public void setPickerDateFormat(String value)
    {
        if (StringUtils.isNotBlank(value))
            this.pickerDateFormat = value.trim();
    }

    public String getPickerDateTimeFormat()
    {
        return (pickerDateTimeFormat != null) ? pickerDateTimeFormat : "dd/MMM/yy h:mm a";
    }

    public void setPickerDateTimeFormat(String value)
    {
        if (StringUtils.isNotBlank(value))
            this.pickerDateTimeFormat = value.trim();
    }

    public String getDateCompleteFormat()
    {
        return (dateCompleteFormat != null) ? dateCompleteFormat : "yyyy-MM-dd hh:mm a";
    }

    public void setDateCompleteFormat(String value)
    {
        if (StringUtils.isNotBlank(value))
            this.dateCompleteFormat = value.trim();
    }
}
