package com.atlassian.jira.issue.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class IssueLinkTypeManager {
    protected final List<IssueLinkType> types = new ArrayList<IssueLinkType>();

    public void addIssueLinkType(IssueLinkType type) {
        types.add(type);
    }

    public IssueLinkType getIssueLinkType(Long id) {
        for (IssueLinkType type : types) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    public Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
        List<IssueLinkType> list = new ArrayList<IssueLinkType>();
        for (IssueLinkType type : types) {
            if (type.getName().equals(name)) {
                list.add(type);
            }
        }
        return list;
    }
}
