/*
 * Resolution field held as an id string; convert returns it unchanged without a converter, else
 * hands it to convertResolutionId.
 */
package org.ellaria.jira.cli.fields;

public class FieldResolution extends FieldAsId {

  public FieldResolution(String name, Long id) {
    super(name, Long.toString(id), (OptionConverter) null);
  }

  public FieldResolution(String name, Long id, OptionConverter converter) {
    super(name, id, converter);
  }

  @Override
  protected String convert(String id) {
    return (converter == null) ? id : converter.convertResolutionId(id);
  }

}
