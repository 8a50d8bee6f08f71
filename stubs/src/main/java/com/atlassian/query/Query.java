package com.atlassian.query;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Jira host API type of the same name: a parsed query, as the clauses that
 * SearchService's stand-in evaluates. It is not the host's code.
 */
public class Query {
    protected final List<String[]> clauses = new ArrayList<String[]>();

    /** Clauses joined by AND: field, operator and the values. */
    public List<String[]> getClauses() {
        return clauses;
    }
}
