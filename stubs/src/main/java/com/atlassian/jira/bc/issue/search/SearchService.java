package com.atlassian.jira.bc.issue.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/*
 * Stand-in for the Jira host API type of the same name. It parses and runs a small part of JQL
 * over the issues put into the IssueManager stand-in: clauses joined by AND, each a field
 * (project, key, issuetype, status, priority, resolution, assignee, reporter, summary,
 * description, labels, parent) with =, !=, ~, in, not in or is EMPTY, and a trailing ORDER BY
 * that is ignored. It is not the host's code.
 */
public class SearchService {
    protected static final List<String> FIELDS = Arrays.asList("project", "key", "issuekey", "issuetype", "type", "status",
            "priority", "resolution", "assignee", "reporter", "summary", "description", "labels", "parent");
    protected static final Pattern CLAUSE = Pattern.compile(
            "\\s*(\\w+)\\s*(!=|=|~|not\\s+in|in|is\\s+not|is)\\s*(\\(([^)]*)\\)|\"([^\"]*)\"|'([^']*)'|([^\\s()]+))\\s*",
            Pattern.CASE_INSENSITIVE);

    /** The outcome of parsing: the query, or the errors that made it invalid. */
    public static class ParseResult {
        protected final Query query;
        protected final MessageSet errors;

        public ParseResult(Query query, MessageSet errors) {
            this.query = query;
            this.errors = errors;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }

        public Query getQuery() {
            return query;
        }

        public MessageSet getErrors() {
            return errors;
        }
    }

    public ParseResult parseQuery(ApplicationUser user, String jql) {
        Query query = new Query();
        MessageSet errors = new MessageSet();
        String text = jql.replaceFirst("(?i)\\s+order\\s+by\\s+.*$", "");
        // Clauses are split only on AND, so a query that uses OR or parentheses, which Jira
        // accepts, fails to parse here.
        for (String part : text.split("(?i)\\s+and\\s+")) {
            Matcher matcher = CLAUSE.matcher(part);
            if (!matcher.matches()) {
                errors.addErrorMessage("Error in the JQL Query: unable to parse '" + part.trim() + "'.");
                continue;
            }
            String field = matcher.group(1).toLowerCase();
            if (!FIELDS.contains(field)) {
                errors.addErrorMessage("Field '" + matcher.group(1) + "' does not exist or you do not have permission to view it.");
            }
            String operator = matcher.group(2).toLowerCase().replaceAll("\\s+", " ");
            List<String> values = new ArrayList<String>();
            if (matcher.group(4) != null) {
                for (String value : matcher.group(4).split(",")) {
                    values.add(value.trim().replaceAll("^[\"']|[\"']$", ""));
                }
            } else {
                for (int group = 5; group <= 7; group++) {
                    if (matcher.group(group) != null) {
                        values.add(matcher.group(group));
                    }
                }
            }
            query.getClauses().add(new String[] {field, operator, String.join(",", values)});
        }
        return new ParseResult(query, errors);
    }

    public SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        List<Issue> issues = new ArrayList<Issue>();
        for (Issue issue : ComponentAccessor.getComponent(IssueManager.class).getIssues().values()) {
            boolean matches = true;
            for (String[] clause : query.getClauses()) {
                matches = matches && matches(issue, clause[0], clause[1], Arrays.asList(clause[2].split(",")));
            }
            // Only the pager's maximum is applied here; its start offset is ignored. Results come
            // in the issue map's order, with no sorting.
            if (matches && issues.size() < pager.getMax()) {
                issues.add(issue);
            }
        }
        return new SearchResults(issues);
    }

    protected boolean matches(Issue issue, String field, String operator, List<String> values) {
        List<String> actual = getValues(issue, field);
        if (operator.startsWith("is")) {
            return actual.isEmpty() == operator.equals("is");
        }
        boolean found = false;
        for (String value : values) {
            for (String item : actual) {
                found = found || (operator.equals("~") ? item.toLowerCase().contains(value.toLowerCase()) : item.equalsIgnoreCase(value));
            }
        }
        return operator.equals("!=") || operator.equals("not in") ? !found : found;
    }

    /** The values of the issue's field that a JQL value may match; empty when the field is empty. */
    protected List<String> getValues(Issue issue, String field) {
        List<String> list = new ArrayList<String>();
        if (field.equals("project")) {
            list.addAll(Arrays.asList(issue.getProjectObject().getKey(), issue.getProjectObject().getName(), String.valueOf(issue.getProjectObject().getId())));
        } else if (field.equals("key") || field.equals("issuekey")) {
            list.add(issue.getKey());
        } else if (field.equals("issuetype") || field.equals("type")) {
            list.add(issue.getIssueType().getName());
        } else if (field.equals("status") && issue.getStatus() != null) {
            list.add(issue.getStatus().getName());
        } else if (field.equals("priority") && issue.getPriority() != null) {
            list.add(issue.getPriority().getName());
        } else if (field.equals("resolution") && issue.getResolution() != null) {
            list.add(issue.getResolution().getName());
        } else if (field.equals("assignee") || field.equals("reporter")) {
            ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(field.equals("assignee") ? issue.getAssigneeId() : issue.getReporterId());
            if (user != null) {
                list.addAll(Arrays.asList(user.getKey(), user.getName()));
            }
        } else if (field.equals("summary") || field.equals("description")) {
            String text = field.equals("summary") ? issue.getSummary() : issue.getDescription();
            if (text != null) {
                list.add(text);
            }
        } else if (field.equals("labels")) {
            for (Label label : issue.getLabels()) {
                list.add(label.getLabel());
            }
        } else if (field.equals("parent") && issue.getParentId() != null) {
            list.add(ComponentAccessor.getComponent(IssueManager.class).getIssueObject(issue.getParentId()).getKey());
        }
        return list;
    }
}
