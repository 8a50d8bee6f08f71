package com.atlassian.jira.web.bean;

/*
 * Stand-in for the Jira host API type of the same name, with only the members that 006_library
 * calls, and a way for the caller to put in what it answers from. It is not the host's code.
 */
public class PagerFilter {
    protected final int max;

    protected PagerFilter(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(Integer.MAX_VALUE);
    }
}
