/*
 * Component field holding a component id, which is displayed as a component name when its
 * converter is a ProjectConverter.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.jira.cli.converters.Converter;

public class FieldComponent extends FieldAsId {

    public FieldComponent(String externalName, Long configId) {
        super(externalName, Long.toString(configId));
    }

    public FieldComponent(String externalName, String configId) {
        super(externalName, configId);
    }

    public FieldComponent(String externalName, Long configId, Converter converter) {
        super(externalName, Long.toString(configId), converter);
    }

    public FieldComponent(String externalName, String configId, Converter converter) {
        super(externalName, configId, converter);
    }
    
    @Override
    protected String convert(String id) {
        // Any other converter, or none, leaves the id as the displayed text.
        return converter instanceof ProjectConverter? ((ProjectConverter)converter).convertComponentToName(id) : id; 
    }

    @Override
    public FieldComponent clone(Converter converter) {

        FieldComponent newField = this;
        // The clone resolves the displayed text back to an id through the given converter and
        // returns a new field without a converter. A null value returns this same instance.
        if (value != null) {
            String resolveId = converter.convertComponentToId(getString());
            newField = new FieldComponent(name, resolveId);
        }

        return newField;
    }
}
