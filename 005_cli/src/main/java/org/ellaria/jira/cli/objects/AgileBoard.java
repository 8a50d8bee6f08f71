/*
 * Builds a board entry from a JSON object, holding the base RemoteEntity fields plus the board
 * type and filter id. It renders the entry either as one CSV row matching getCsvHeader or as
 * labelled lines, and compareTo adds an id tie-break to the base ordering.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class AgileBoard extends RemoteEntity implements Comparable<RemoteEntity> {

    protected String type;
    protected Long filterId;

    public AgileBoard(JSONObject object)
    {
        super(object);

        this.type = JsonUtils.getString(object, "type");
        this.filterId = JsonUtils.getLong(object, "filterId");
    }

    static public String getCsvHeader()
    {
        return "\"Name\",\"Id\",\"Description\",\"Type\",\"Filter Id\"";
    }

    /**
     * Columns follow getCsvHeader order, and the last one uses the variant without a trailing
     * comma. No line end is written, so the caller ends the row, and the flags argument is not
     * read.
     */
    public void appendCsv(StringBuilder output, int flags)
    {
        CliUtils.appendDoubleQuoteStringWithComma(output, getName());
        CliUtils.appendDoubleQuoteStringWithComma(output, getId());
        CliUtils.appendDoubleQuoteStringWithComma(output, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(output, getType());
        CliUtils.appendDoubleQuoteString(output, getFilterId());
    }

    @Override
    public void appendFormattedOutput(StringBuilder output)
    {
        PrettyUtils.appendLine(output,"Id", getId());
        PrettyUtils.appendLine(output,"Name", getName());
        PrettyUtils.appendLine(output,"Description", getDescription());
        PrettyUtils.appendLine(output,"Type", getType());
        PrettyUtils.appendLine(output,"Filter id", getFilterId());
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getFilterId() {
        return filterId;
    }

    public void setFilterId(Long filterId) {
        this.filterId = filterId;
    }
    @Override
    public int compareTo(RemoteEntity agile)
    {
        // The id is used only when the base comparison ties, and in reverse order: with this id 5
        // and other id 9, 9.compareTo(5) is positive, so higher ids sort first.
        int nameCompare = super.compareTo(agile);
        if (nameCompare != 0)
            return nameCompare;
        return agile.getId().compareTo(this.getId());
    }
}
