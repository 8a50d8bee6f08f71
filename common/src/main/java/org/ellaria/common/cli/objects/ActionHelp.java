/*
 * Holds the text of one action's help entry and writes it as an indented block. The block is a
 * line with the action name and description, followed by one tab-indented line for each part that
 * is not blank.
 */
package org.ellaria.common.cli.objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Help for one action: what it does and its parameters.
 */
public class ActionHelp {
    protected String action;
    protected String description;
    protected String required;
    protected String optional;
    protected String outputFormats;
    protected String replacementVariables;

    public ActionHelp(String action, String description, String required, String optional) {
        // Missing output formats and replacement variables default to empty strings, which
        // appendHelp leaves out.
        this(action, description, required, optional, "", "");
    }

    public ActionHelp(String action, String description, String required, String optional, String outputFormats) {
        this(action, description, required, optional, outputFormats, "");
    }

    public ActionHelp(String action, String description, String required, String optional, String outputFormats,
            String replacementVariables) {
        this.action = action;
        this.description = description;
        this.required = required;
        this.optional = optional;
        this.outputFormats = outputFormats;
        this.replacementVariables = replacementVariables;
    }

    public void appendHelp(StringBuilder builder) {
        builder.append("  ").append(action).append(" - ").append(description).append('\n');
        appendPart(builder, "Required parameters", required);
        appendPart(builder, "Optional parameters", optional);
        appendPart(builder, "Output formats", outputFormats);
        appendPart(builder, "Replacement variables", replacementVariables);
    }

    protected void appendPart(StringBuilder builder, String label, String text) {
        // isBlank skips null, empty and whitespace-only text, so an action with no optional
        // parameters prints no Optional parameters line.
        if (!StringUtils.isBlank(text)) {
            builder.append("\t").append(label).append(": ").append(text).append('\n');
        }
    }
}
