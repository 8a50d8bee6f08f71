/*
 * Security-level field kept as an id string, with Long ids turned into their decimal text.
 */
package org.ellaria.jira.cli.fields;

public class FieldSecurity extends FieldAsId {

  public FieldSecurity(String name, Long id) {
    super(name, Long.toString(id));
  }

  public FieldSecurity(String name, String id) {
    super(name, id);
  }

  public FieldSecurity(String name, Long id, OptionConverter converter) {
    super(name, Long.toString(id), converter);
  }

  public FieldSecurity(String name, String id, OptionConverter converter) {
    super(name, id, converter);
  }

  @Override
  protected String convert(String id) {
    // Without a converter the id comes back as given; with one, convertSecurityLevelId decides the
    // result.
    return (converter == null) ? id : converter.convertSecurityLevelId(id);
  }

}
