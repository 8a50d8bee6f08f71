package com.atlassian.jira.issue.customfields.manager;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class OptionsManager {
    protected final Map<FieldConfig, Options> options = new HashMap<FieldConfig, Options>();

    public void setOptions(FieldConfig config, Options list) {
        options.put(config, list);
    }

    public Options getOptions(FieldConfig config) {
        Options list = options.get(config);
        return list == null ? new Options() : list;
    }
}
