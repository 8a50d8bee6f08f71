/*
 * Issue type field whose id is displayed through the converter's issue type lookup instead of the
 * generic option lookup. The Long id is unboxed, so it must not be null.
 */
package org.ellaria.jira.cli.fields;

public class FieldIssueType extends FieldAsId {//TODO consider to replace by FieldOption

    public FieldIssueType(String externalName, Long configId) {
        super(externalName, Long.toString(configId));
    }

    public FieldIssueType(String externalName, Long configId, OptionConverter converter) {
        super(externalName, Long.toString(configId), converter);
    }

    @Override
    protected String convert(String id) {
        return converter == null ? id : converter.convertIssueTypeId(id);
    }

}
