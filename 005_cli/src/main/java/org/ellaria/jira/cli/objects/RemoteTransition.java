/*
 * Represents a workflow transition parsed from an issue's transitions JSON. It keeps its target
 * status name and id, plus the raw field map turned into a list of field objects. The list feeds
 * the name and id getters that build the CSV row, and a level above 1 adds four field columns that
 * the header and the row add together. getBaseRequest builds the REST path used to fetch the
 * transitions of an issue.
 */
package org.ellaria.jira.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

public class RemoteTransition extends RemoteEntity {
    protected String toStatus;
    protected Long toStatusId;
    protected JSONObject fields;
    protected List<RemoteField> fieldList;

    RemoteTransition(long id, String name, String description) {
        super(id, name, description);
    }

    /**
     * The "to" and "fields" objects are read as strings and parsed again into JSON. Each String
     * key of fields becomes a field object whose value is cast to JSONObject. The list follows the
     * key iteration of the JSON map, which keeps no set order.
     */
    public RemoteTransition(JSONObject jsonObject) {
        this(JsonUtils.getLong(jsonObject, "id"), JsonUtils.getString(jsonObject, "name"),
                JsonUtils.getString(jsonObject, "description"));
        JSONObject to = JsonUtils.getJson(JsonUtils.getString(jsonObject, "to"));
        toStatus = JsonUtils.getString(to, "name");
        toStatusId = JsonUtils.getLong(to, "id");
        fields = JsonUtils.getJson(JsonUtils.getString(jsonObject, "fields"));
        fieldList = new ArrayList<RemoteField>();
        for (Object key : fields.keySet()) {
            if (key instanceof String) {
                fieldList.add(new RemoteField((String) key, (JSONObject) fields.get(key)));
            }
        }
    }

    /**
     * Level 1 or below gives five columns, and any higher level gives nine; appendCsv uses the
     * same level test.
     */
    public static void appendCsvHeader(StringBuilder sb, int level) {
        sb.append("\"Id\",\"Name\",\"Description\",\"To Status\",\"To Status Id\"");
        if (level > 1)
            sb.append(",\"Field Names\",\"Field Ids\",\"Required Field Names\",\"Required Field Ids\"");
    }

    /**
     * The comma after the parent's columns separates them from To Status. Every later column is
     * written with a trailing comma, so at level 1 the row ends with the To Status Id value and,
     * at higher levels, with the last list.
     */
    public void appendCsv(StringBuilder sb, int level) throws CliClient.ClientException {
        super.appendCsv(sb);
        sb.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(sb, getToStatus());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getToStatusId());
        if (level > 1) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, getFieldNames());
            CliUtils.appendDoubleQuoteStringWithComma(sb, getFieldIds());
            CliUtils.appendDoubleQuoteStringWithComma(sb, getRequiredFieldNames());
            CliUtils.appendDoubleQuoteStringWithComma(sb, getRequiredFieldIds());
        }
        // Drop the comma written after the last column.
        sb.setLength(sb.length() - 1);
    }

    public String getToStatus() {
        return toStatus;
    }

    public void setToStatus(String toStatus) {
        this.toStatus = toStatus;
    }

    public Long getToStatusId() {
        return toStatusId;
    }

    public void setToStatusId(Long toStatusId) {
        this.toStatusId = toStatusId;
    }

    public List<RemoteField> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<RemoteField> fieldList) {
        this.fieldList = fieldList;
    }

    public JSONObject getFields() {
        return fields;
    }

    /**
     * Names and ids come from the same fieldList, so their positions line up. Position 2 of the
     * names list and position 2 of the ids list describe the same field.
     */
    public List<String> getFieldNames() {
        List<String> fields = new ArrayList<String>();
        for (RemoteField field : fieldList)
            fields.add(field.getName());
        return fields;
    }

    public List<String> getFieldIds() {
        List<String> fields = new ArrayList<String>();
        for (RemoteField field : fieldList)
            fields.add(field.getId());
        return fields;
    }

    /**
     * Keeps only fields flagged required, in the same order as getFieldNames.
     */
    public List<String> getRequiredFieldNames() {
        List<String> fields = new ArrayList<String>();
        for (RemoteField field : fieldList) {
            if (field.getRequired()) fields.add(field.getName());
        }
        return fields;
    }

    public List<String> getRequiredFieldIds() {
        List<String> fields = new ArrayList<String>();
        for (RemoteField field : fieldList) {
            if (field.getRequired()) fields.add(field.getId());
        }
        return fields;
    }


    /**
     * For issue key "ABC-1" this gives "/issue/ABC-1/transitions".
     */
    public static String getBaseRequest(String issueKey) {
        return "/issue/" + issueKey + "/transitions";
    }
}
