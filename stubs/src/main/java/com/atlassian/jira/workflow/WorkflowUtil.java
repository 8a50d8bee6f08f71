package com.atlassian.jira.workflow;

import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls. The caller is the user under "callerUser" in the transient variables, or the user whose
 * key or name is under "caller". It is not the host's code.
 */
public class WorkflowUtil {

    public static ApplicationUser getCallerUser(Map<?, ?> transientVariables) {
        Object user = transientVariables.get("callerUser");
        if (user instanceof ApplicationUser) {
            return (ApplicationUser) user;
        }
        Object caller = transientVariables.get("caller");
        if (caller == null) {
            return null;
        }
        ApplicationUser byKey = ComponentAccessor.getUserManager().getUserByKey(caller.toString());
        return byKey != null ? byKey : ComponentAccessor.getUserManager().getUserByName(caller.toString());
    }
}
