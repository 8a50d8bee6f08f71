/*
 * Holds a text id and renders it as an "Id" line or a quoted CSV field; subclasses add their
 * fields after it.
 */
package org.ellaria.common.entities;

import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Entity with a String id.
 */
public class StringIdEntity extends AbstractEntity {
    protected String id;

    public StringIdEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Id", id);
    }

    public void appendCsv(StringBuilder builder) {
        // Only the id; subclasses write their own CSV with a comma.
        CliUtils.appendDoubleQuoteString(builder, id);
    }
}
