package org.ellaria.common.cli;

/**
 * Readable "label: value" lines.
 */
public class PrettyUtils {

    /** Appends the text as a line of its own. */
    public static void appendLine(StringBuilder builder, String text) {
        builder.append(text).append('\n');
    }

    public static void appendLine(StringBuilder builder, String label, Object value) {
        appendLine(builder, label, value, 0);
    }

    /** The line indented by the given number of levels. */
    public static void appendLine(StringBuilder builder, String label, Object value, int indent) {
        for (int i = 0; i < indent; i++) {
            builder.append("    ");
        }
        builder.append(label).append(": ").append(value == null ? "" : value).append('\n');
    }
}
