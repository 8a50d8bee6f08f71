package org.ellaria.common.entities;

import org.ellaria.common.cli.DateFormatHelper;

/**
 * Base of the objects the clients read from a server and show.
 */
public abstract class AbstractEntity {

    public abstract void appendFormattedOutput(StringBuilder builder);

    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        appendFormattedOutput(builder);
    }

    public StringBuilder getFormattedOutput(DateFormatHelper dateFormatHelper) {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder, dateFormatHelper);
        return builder;
    }
}
