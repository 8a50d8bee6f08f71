/*
 * Adds a name to the id entity and orders entities by name, ignoring case. Static helpers search
 * lists by name before id and join names into text. Output, CSV and JSON each add the name after
 * the id.
 */
package org.ellaria.common.entities;

import java.util.ArrayList;
import java.util.List;

import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.json.simple.JSONObject;

/**
 * Entity with a numeric id and a name; sorted by name.
 */
public class IdNameEntity extends IdEntity implements Comparable<IdNameEntity> {
    protected String name;

    protected IdNameEntity() {
    }

    public IdNameEntity(Long id, String name) {
        super(id);
        this.name = name;
    }

    public IdNameEntity(JSONObject json) {
        this(JsonUtils.getLongOrNull(json, "id"), JsonUtils.getString(json, "name"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, int level) {
        super.appendFormattedOutput(builder, level);
        PrettyUtils.appendLine(builder, "Name", name, level);
    }

    @Override
    public void appendCsv(StringBuilder builder) {
        // Writes the id with its own comma rather than calling the parent, whose CSV has no
        // separator; id 5 and name A give two quoted fields in that order.
        CliUtils.appendDoubleQuoteStringWithComma(builder, id);
        CliUtils.appendDoubleQuoteString(builder, name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject getJson() {
        JSONObject json = super.getJson();
        // Put even when null, so the "name" key is always present.
        json.put("name", name);
        return json;
    }

    @Override
    public int compareTo(IdNameEntity other) {
        // String.valueOf turns a null name into "null", so nulls sort as that word instead of
        // throwing; "beta" and "Alpha" sort Alpha first.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }

    /** The entry whose id, or exact name, is the value; null when none. */
    public static <T extends IdNameEntity> T findByNameOrId(String nameOrId, List<T> list) {
        return find(nameOrId, list, false);
    }

    /** The entry whose id, or name ignoring case, is the value; null when none. */
    public static <T extends IdNameEntity> T findByNameOrIdIgnoreCase(String nameOrId, List<T> list) {
        return find(nameOrId, list, true);
    }

    /** The entry whose id is the value; null when none. */
    public static <T extends IdEntity> T findById(String id, List<T> list) {
        // Ids are compared as text, so an entry with a null id matches the value "" because
        // getIdString gives "".
        if (id != null && list != null) {
            for (T entry : list) {
                if (id.equals(entry.getIdString())) {
                    return entry;
                }
            }
        }
        return null;
    }

    protected static <T extends IdNameEntity> T find(String nameOrId, List<T> list, boolean ignoreCase) {
        // A null value or list gives null.
        if (nameOrId != null && list != null) {
            // All names are checked before any id, so for entries (id 10, name "Bug") and (id 3,
            // name "10") the value "10" finds the second.
            for (T entry : list) {
                if (ignoreCase ? nameOrId.equalsIgnoreCase(entry.getName()) : nameOrId.equals(entry.getName())) {
                    return entry;
                }
            }
            for (T entry : list) {
                if (nameOrId.equals(entry.getIdString())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The names joined by a comma. */
    public static String getNameListAsString(List<? extends IdNameEntity> list) {
        return CliUtils.listToSeparatedStringNoBlank(getNames(list));
    }

    /** The names joined by a comma and a blank. */
    public static String getNameListAsStringWithCommaBlank(List<? extends IdNameEntity> list) {
        return CliUtils.listToSeparatedString(getNames(list), ", ");
    }

    protected static List<String> getNames(List<? extends IdNameEntity> list) {
        List<String> names = new ArrayList<String>();
        // The list must not be null, because it is iterated directly.
        for (IdNameEntity entry : list) {
            // Null names are kept as null entries.
            names.add(entry.getName());
        }
        return names;
    }
}
