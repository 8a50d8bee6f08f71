/*
 * Status field stored as an id string; convert returns it as is unless an OptionConverter is set,
 * which then handles it via convertStatusId.
 */
package org.ellaria.jira.cli.fields;

public class FieldStatus extends FieldAsId {

  public FieldStatus(String name, Long id) {
    super(name, Long.toString(id), (OptionConverter) null);
  }

  public FieldStatus(String name, Long id, OptionConverter converter) {
    super(name, Long.toString(id), converter);
  }

  @Override
  protected String convert(String id) {
    return (converter == null) ? id : converter.convertStatusId(id);
  }

}
