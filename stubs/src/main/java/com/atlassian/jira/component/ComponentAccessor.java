package com.atlassian.jira.component;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public final class ComponentAccessor {
    private static final Map<Class<?>, Object> COMPONENTS = new HashMap<Class<?>, Object>();

    private ComponentAccessor() {
    }

    /** The one stand-in of the type, made on first use. */
    public static synchronized <T> T getComponent(Class<T> type) {
        Object component = COMPONENTS.get(type);
        if (component == null) {
            try {
                component = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("No stand-in for " + type.getName(), exception);
            }
            COMPONENTS.put(type, component);
        }
        return type.cast(component);
    }

    /** Forgets every stand-in, so the next getComponent makes new, empty ones. */
    public static synchronized void reset() {
        COMPONENTS.clear();
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static CommentManager getCommentManager() {
        return getComponent(CommentManager.class);
    }
}
