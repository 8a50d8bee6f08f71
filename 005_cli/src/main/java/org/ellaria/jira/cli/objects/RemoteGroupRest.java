/*
 * Holds a group known only by its name, read from the JSON "name" entry, writes it as a single
 * quoted CSV column, and orders groups by name.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class RemoteGroupRest implements Comparable<RemoteGroupRest> {

    protected String name;
    protected Integer number;

    RemoteGroupRest(String name) {
        this.name = name;
    }

    public RemoteGroupRest(JSONObject jsonGroup) throws AbstractRemoteClient.RemoteRestException {
        // A missing or unreadable "name" entry surfaces as RemoteRestException from
        // CliUtils.getString.
        this(CliUtils.getString(jsonGroup, "name"));
    }

    public static void appendCsvHeader(StringBuilder sb) {
        sb.append("\"Name\"");
    }

    public void appendCsv(StringBuilder sb) throws CliClient.ClientException {
        CliUtils.appendDoubleQuoteString(sb, getName());
    }

    // Getters and setters

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override
    public int compareTo(RemoteGroupRest o) {
        // Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
        return this.getName().compareTo(o.getName());
    }

    /**
     * Lets sorting code that needs a Comparator instance use the same name ordering as compareTo.
     */
    public static Comparator<RemoteGroupRest> comparator = new Comparator<RemoteGroupRest>() {
        @Override
        public int compare(RemoteGroupRest o1, RemoteGroupRest o2) {
            return o1.compareTo(o2);
        }
    };
}
