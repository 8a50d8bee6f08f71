/*
 * Version field kept as an id string, shown as a name through a ProjectConverter and recreated for
 * another project.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.jira.cli.converters.Converter;

public class FieldVersion extends FieldAsId {

  public FieldVersion(String name, Long id) {
    this(name, Long.toString(id));
  }

  public FieldVersion(String name, String id) {
    super(name, id);
  }

  public FieldVersion(String name, Long id, Converter converter) {
    this(name, Long.toString(id), converter);
  }

  public FieldVersion(String name, String id, Converter converter) {
    super(name, id, converter);
  }

  @Override
  protected String convert(String id) {
    // Any converter that does not also implement ProjectConverter leaves the id unchanged.
    return (converter instanceof ProjectConverter) ? ((ProjectConverter) converter).convertVersionToName(id) : id;
  }

  @Override
  public FieldVersion clone(Converter targetConverter) {
    // A null value returns this same instance; otherwise the target converter resolves the current
    // string to an id.
    return (value == null) ? this : new FieldVersion(name, targetConverter.convertVersionToId(getString()));
  }


}
