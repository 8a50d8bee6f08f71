/*
 * Reads the "field.jqlQuery" argument from the replace helper, applies the helper's substitutions
 * and runs the result as a JQL search, passing the found issues back to the same helper through
 * setJqlResult. The Boolean overload decides whether the query runs now. Null runs it
 * unconditionally. True runs it only when the raw query contains %entry%, and false only when it
 * does not, so a caller using both phases runs a given query in just one of them. Searches use an
 * unlimited pager. Parse and search failures are only logged.
 */
package org.ellaria.jira.library;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the configured JQL query after substitution
 * and hands the resulting issues to the replace helper.
 */

public class JqlHelper
{
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final DefaultReplaceHelper replaceHelper;
    protected final JiraAuthenticationContext authenticationContext;
    protected final SearchService searchService;

    public JqlHelper(DefaultReplaceHelper replaceHelper,
            JiraAuthenticationContext authenticationContext,
            SearchService searchService)
    {
        this.replaceHelper = replaceHelper;
        this.authenticationContext = authenticationContext;
        this.searchService = searchService;
    }

    /**
     * See if there is a JQL Query in the configuration.
     * If so replace the substitutions and run the query.
     */

    public void defineJqlSubstitutionVariables()
    {
        defineJqlSubstitutionVariables(null);
    }


    /**
     * Null means a single unconditional run, while true or false select the after-entry or
     * before-entry phase. For the raw query "key = %entry%", false skips it and true runs it; for
     * "project = ABC", false runs it and true skips it.
     */
    public void defineJqlSubstitutionVariables(Boolean afterEntrySpecified)
    {
        // Whether to process either afterEntry or beforeEntry.
        boolean needEntryProcessing = afterEntrySpecified != null;
         // True if this should run after the entry is available.
        afterEntrySpecified = needEntryProcessing ? afterEntrySpecified.booleanValue() : false;
        // A missing or blank value makes this method do nothing.
        String jqlQuery = (String) replaceHelper.getArgs().get("field.jqlQuery");
        if (StringUtils.isNotBlank(jqlQuery))
        {
            if (log.isInfoEnabled() && needEntryProcessing && !afterEntrySpecified)
            {
                // Set to a dummy value since there is no actual value available for it yet.
                replaceHelper.setEntry("<entry>");
            }
            String jqlQueryAfterSubstitution = replaceHelper.findReplace(jqlQuery);
            if (log.isInfoEnabled())
            {
                log.debug("JQL query raw: {}", jqlQuery);
                log.debug("JQL query after substitution: {}", jqlQueryAfterSubstitution);
            }
            if (!needEntryProcessing)
            {
                runJqlQuery(jqlQueryAfterSubstitution);
            }
            else 
            {
                // The raw query is checked because substitution may already have replaced the
                // %entry% marker in the substituted text.
                boolean hasEntrySubstitution = jqlQuery.contains("%entry%");
                if (afterEntrySpecified)
                {
                    if (hasEntrySubstitution)
                    {
                        runJqlQuery(jqlQueryAfterSubstitution);
                    }
                }
                else if (!hasEntrySubstitution)
                {
                    runJqlQuery(jqlQueryAfterSubstitution);
                }
            }
        }
    }

    protected void runJqlQuery(String jqlQuery)
    {
        // Searches run with the permissions of the replace helper's transition user.
        runJqlQuery(jqlQuery, replaceHelper.getTransitionUser());
    }

    protected void runJqlQuery(String jqlQuery, ApplicationUser user)
    {
        if (StringUtils.isNotBlank(jqlQuery))
        {
            // A blank query or a null parse result ends the method with no search, no log entry
            // and no result passed on.
            SearchService.ParseResult parseResult = searchService.parseQuery(user, jqlQuery);
            if (parseResult != null)
            {
                if (parseResult.isValid())
                {
                    try {
                        // The unlimited pager returns every matching issue in one list rather than
                        // a first page.
                        SearchResults results = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
                        List<Issue> issues = results.getIssues();
                        log.debug("jql result count: {}, first: {}", issues.size(), issues.size() > 0 ? issues.get(0) : "");
                        replaceHelper.setJqlResult(issues);
                    } catch (SearchException e) {
                        log.error("Ignore error running jql query: {}", jqlQuery, e);
                    }
                }
                else
                {
                    // Error messages are logged when present, otherwise the warnings, joined by
                    // commas; setJqlResult is not called in this case.
                    log.error("Ignore error parsing JQL query: {}. {}", jqlQuery, Utilities.collectionToSeparatedString(parseResult.getErrors().hasAnyErrors() ? parseResult.getErrors().getErrorMessages() : parseResult.getErrors().getWarningMessages(), ","));

                }
            }
        }
    }
}
