/*
 * Priority entity that adds statusColor from the JSON. Its CSV, formatted-text and JSON overrides
 * only call RemoteEntity's versions, so statusColor does not appear in any of them.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class RemotePriorityRest extends RemoteEntity implements Comparable<RemoteEntity> {

    protected String statusColor;

    public RemotePriorityRest(Long id, String name, String description) {
        super(id, name, description);
    }
    
    public RemotePriorityRest(JSONObject jsonPriority) {
        super(jsonPriority);
        // Kept for getters elsewhere. It is not written by appendCsv, appendFormattedOutput or
        // getJson.
        statusColor = CliUtils.getString(jsonPriority, "statusColor");
    }

    /**
     * Writes the three-column CSV header Id, Name, Description, with no trailing comma or newline.
     */
    public static void appendCsvHeader(StringBuilder sb) {
        sb.append("\"Id\",\"Name\",\"Description\"");
    }

    @Override
    public void appendCsv(StringBuilder sb) throws CliClient.ClientException {
        super.appendCsv(sb);
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) throws CliClient.ClientException {
        super.appendFormattedOutput(sb);
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = super.getJson();
        return json;
    }

    /**
     * Wraps compareTo(RemoteEntity) as a Comparator typed for priorities, for sorting calls that
     * need a Comparator instance.
     */
    public static Comparator<RemotePriorityRest> comparator = new Comparator<RemotePriorityRest>() {
        @Override
        public int compare(RemotePriorityRest o1, RemotePriorityRest o2) {
            return o1.compareTo(o2);
        }
    };
}
