/*
 * Plain option field that uses FieldAsId's generic option lookup unchanged. Its Long constructors
 * turn the id into a string and so need a non-null id.
 */
package org.ellaria.jira.cli.fields;

public class FieldOption extends FieldAsId {

    public FieldOption(String externalName, String configId) {
        super(externalName, configId);
    }

    public FieldOption(String externalName, Long configId) {
        super(externalName, Long.toString(configId));
    }

    public FieldOption(String externalName, String configId, OptionConverter converter) {
        super(externalName, configId, converter);
    }

    public FieldOption(String externalName, Long configId, OptionConverter converter) {
        super(externalName, Long.toString(configId), converter);
    }

}
