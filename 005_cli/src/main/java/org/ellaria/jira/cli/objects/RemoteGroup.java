/*
 * Holds a group name read from a REST JSON object and writes it as a one-column CSV row. Groups
 * are ordered by name, both through compareTo and through a shared comparator that delegates to
 * it.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

public class RemoteGroup implements Comparable<RemoteGroup>
{
   protected String  name;
   protected Integer number;

   RemoteGroup(String name)
   {
      this.name = name;
   }

   public RemoteGroup(JSONObject jsonObject) throws CliClient.RemoteRestException
   {
      this(JsonUtils.getString(jsonObject, "name"));
   }

   public static void appendCsvHeader(StringBuilder activeRow)
   {
      // Single column, matching the one value appendCsv writes without a trailing comma.
      activeRow.append("\"Name\"");
   }

   public void appendCsv(StringBuilder activeRow) throws CliClient.ClientException
   {
      CliUtils.appendDoubleQuoteString(activeRow, getName());
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public int compareTo(RemoteGroup remoteGroup)
   {
      // Case-sensitive String ordering, so "Admins" sorts before "admins" because 'A' precedes
      // 'a'; both names must be non-null.
      return getName().compareTo(remoteGroup.getName());
   }

   public static Comparator<RemoteGroup> comparator = new Comparator<RemoteGroup>()
                                                    {

                                                       public int compare(RemoteGroup remoteGroup1, RemoteGroup remoteGroup2)
                                                       {
                                                          // Delegating keeps sorts with this comparator
                                                          // identical to the natural ordering.
                                                          return remoteGroup1.compareTo(remoteGroup2);
                                                       }
                                                    };
}
