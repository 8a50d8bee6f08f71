/*
 * Holds a filter's id, name and description, taken from explicit values or from a JSON object, and
 * renders them as a CSV row or as labelled lines; the query, owner and canEdit fields are declared
 * but never filled here.
 */
package org.ellaria.jira.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.PrettyUtils;

public class AgileFilter extends RemoteEntity
{
    protected String query;
    protected String owner;
    protected Boolean canEdit;

    AgileFilter(long idIn, String nameIn, String descriptionIn)
    {
        super(idIn, nameIn, descriptionIn);
    }

    AgileFilter(JSONObject object)
    {
        super(object);
    }

    static public String getCsvHeader()
    {
        return "\"Id\",\"Name\",\"Description\"";
    }

    public void addCsv(StringBuilder output, int flags)
    {
        CliUtils.appendDoubleQuoteStringWithComma(output, this.id);
        CliUtils.appendDoubleQuoteStringWithComma(output, this.name);
        CliUtils.appendDoubleQuoteStringWithComma(output, this.description);
        // Drops the final character, which is the separator left by the last WithComma call, so
        // the row ends cleanly before the newline.
        output.setLength(output.length() - 1);
        output.append('\n');
    }
    public String getFormattedOutput()
    {
        StringBuilder output = new StringBuilder();

        PrettyUtils.appendLine(output,"Id", this.id);
        PrettyUtils.appendLine(output,"Name", this.name);
        PrettyUtils.appendLine(output,"Description", this.description);
        // A blank line closes the block so that consecutive filters stay apart.
        output.append('\n');

        return output.toString();
    }

}
