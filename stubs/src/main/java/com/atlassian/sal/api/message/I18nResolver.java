package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class I18nResolver {
    protected final Properties texts = new Properties();

    public I18nResolver() {
    }

    public I18nResolver(Properties texts) {
        this.texts.putAll(texts);
    }

    /** The text for the key, or the key itself when there is none. */
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    /** The text with {0}, {1}... filled from the arguments. */
    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
