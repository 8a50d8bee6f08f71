package org.ellaria.common.cli.objects;

import java.util.Properties;

/**
 * HTML pieces for converted output, taken from property file settings with plain table defaults.
 */
public class OutputCustomizer {
    protected final Properties properties;

    public OutputCustomizer(Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    /** The setting, or its default when the property file does not set it. */
    public String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public String getTableStart() {
        return get("html.table.start", "<table>");
    }

    public String getTableEnd() {
        return get("html.table.end", "</table>");
    }

    public String getRowStart() {
        return get("html.row.start", "<tr>");
    }

    public String getRowEnd() {
        return get("html.row.end", "</tr>");
    }

    public String getHeaderCellStart() {
        return get("html.header.start", "<th>");
    }

    public String getHeaderCellEnd() {
        return get("html.header.end", "</th>");
    }

    public String getCellStart() {
        return get("html.cell.start", "<td>");
    }

    public String getCellEnd() {
        return get("html.cell.end", "</td>");
    }
}
