package com.atlassian.jira.config.properties;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class ApplicationProperties {
    protected final Map<String, String> values = new HashMap<String, String>();

    public ApplicationProperties() {
        values.put("jira.baseurl", "http://localhost:8080");
        values.put("jira.lf.date.complete", "dd/MMM/yy h:mm a");
        values.put("jira.lf.date.dmy", "dd/MMM/yy");
        values.put("jira.date.time.picker.java.format", "dd/MMM/yy h:mm a");
        values.put("jira.date.picker.java.format", "d/MMM/yy");
    }

    /** The value set for the key, or the default Jira ships with. */
    public String getDefaultBackedString(String key) {
        return values.get(key);
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }
}
