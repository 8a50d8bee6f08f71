package org.ellaria.jira.library;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;

/**
 * Abstract class for various choices components
 */
public abstract class AbstractChoices {
    /**
     * When true, developer licenses are exempt from the license check. Validators decide through
     * AbstractValidator.getExemptDeveloperLicense(), which returns its own value.
     */
    public static final boolean EXEMPT_DEVELOPER_LICENSE = true;

    protected final I18nResolver i18nResolver;

    /**
     *  Use this constructor
     * @param i18nResolver is the store for i18n messages
     */
    public AbstractChoices(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    /**
     * The prefix is joined to the key with no separator, so prefix "a.b." and key "name" look up
     * "a.b.name".
     */
    protected abstract String getI18nPrefix();

    /**
     * getText extracts the I18n text corresponding to key
     * @param key is the key used to load the value from the i18n file
     * @return the text for the key with the i18nPrefix inserted before it
     */
    public String getText(String key) {
        // Every getText overload builds its key this way, so changing the prefix moves every
        // message lookup of the subclass at once.
        return i18nResolver.getText(getI18nPrefix() + key);
    }

    /**
     * getText extracts the I18n text corresponding to key
     * @param key is the key used to load the value from the i18n file
     * @param replacement1 is the value that must substitute the first {} in the translated message.
     * @return the text for the key with the i18nPrefix inserted before it
     */
    public String getText(String key, String replacement1) {
        // Replacements are passed by position, so the first array element fills the first
        // placeholder of the message.
        return i18nResolver.getText(getI18nPrefix()  + key, new Serializable[]{replacement1});
    }

    /**
     * getText extracts the I18n text corresponding to key
     * @param key is the key used to load the value from the i18n file
     * @param replacement1 is the value that must substitute the first {} in the translated message.
     * @param replacement2 is the value that must substitute the second {} in the message.
     * @return the text for the key with the i18nPrefix inserted before it
     */
    public String getText(String key, String replacement1, String replacement2) {
        return i18nResolver.getText(getI18nPrefix()  + key, new Serializable[]{replacement1, replacement2});
    }

    /**
     * getText extracts the I18n text corresponding to key
     * @param key is the key used to load the value from the i18n file
     * @param replacement1 is the value that must substitute the first {} in the translated message.
     * @param replacement2 is the value that must substitute the second {} in the message.
     * @param replacement3 is the value that must substitute the third {} in the message.
     * @return the text for the key with the i18nPrefix inserted before it
     */
    public String getText(String key, String replacement1, String replacement2, String replacement3) {
        return i18nResolver.getText(getI18nPrefix()  + key,
                new Serializable[]{replacement1, replacement2, replacement3});
    }
}
