package com.atlassian.jira.issue.watchers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class WatcherManager {
    protected final Map<Long, List<ApplicationUser>> watchers = new HashMap<Long, List<ApplicationUser>>();

    public void startWatching(ApplicationUser user, Issue issue) {
        List<ApplicationUser> list = getWatchers(issue, Locale.getDefault());
        if (!list.contains(user)) {
            list.add(user);
        }
    }

    public List<ApplicationUser> getWatchers(Issue issue, Locale locale) {
        List<ApplicationUser> list = watchers.get(issue.getId());
        if (list == null) {
            list = new ArrayList<ApplicationUser>();
            watchers.put(issue.getId(), list);
        }
        return list;
    }
}
