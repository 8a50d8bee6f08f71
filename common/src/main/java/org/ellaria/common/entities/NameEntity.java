/*
 * Holds only a name and prints it as one "Name" line.
 */
package org.ellaria.common.entities;

import org.ellaria.common.cli.PrettyUtils;

/**
 * Entity known by its name.
 */
public class NameEntity extends AbstractEntity {
    protected String name;

    public NameEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Name", name);
    }
}
