/*
 * Builds a Label for LabelParser from one string, passing null for the first three constructor
 * arguments so that only the label text is set.
 */
package org.ellaria.jira.library;

import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelParser;

/**
 * Creates labels from strings for the label parser.
 */

public class LabelHelper implements com.atlassian.jira.issue.label.LabelParser.CreateFromString<com.atlassian.jira.issue.label.Label>
{
    @Override
    public Label create(String labels)
    {
        return new Label(null, null, null, labels);
    }
}
