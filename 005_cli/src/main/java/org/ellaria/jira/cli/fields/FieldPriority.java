/*
 * Priority field whose id is displayed through the converter's priority lookup. Without a
 * converter the raw id is shown.
 */
package org.ellaria.jira.cli.fields;

public class FieldPriority extends FieldAsId {

    public FieldPriority(String externalName, Long configId) {
        super(externalName, Long.toString(configId), null);
    }

    public FieldPriority(String externalName, Long configId, OptionConverter converter) {
        super(externalName, Long.toString(configId), converter);
    }

    @Override
    protected String convert(String id) {
        return converter == null ? id : converter.convertPriorityId(id);
    }

}
