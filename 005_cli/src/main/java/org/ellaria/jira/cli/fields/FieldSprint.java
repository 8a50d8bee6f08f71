/*
 * Turns a sprint value into an id and a name. The constructor parses a sprint object string, a
 * plain number or, through the converter, a sprint name; getJsonValue sends the id as a number or
 * as text.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.jira.cli.converters.Converter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.ellaria.common.cli.CliUtils;

public class FieldSprint extends Field {

  protected Converter converter;
  protected Long id;

  public FieldSprint(String name, String value, Converter converter) {
    super(name, value);
    this.converter = converter;
    if (value != null) {
      // value may be a sprint object string, for example:
      // com.atlassian.greenhopper.service.sprint.Sprint@55d57e85[id=14,rapidViewId=5,state=CLOSED,name=Sprint 0001,goal=,startDate=2018-08-24T17:57:33.928Z,endDate=2018-08-24T18:03:26.765Z,completeDate=2018-08-24T18:03:38.002Z,sequence=14]
      Pattern pattern = Pattern.compile("id=(\\d+).*name=([^,]*),");
      Matcher matcher = pattern.matcher(value);
      // The greedy .* takes the last name= followed by a comma, so the example gives id 14 and
      // value Sprint 0001.
      if (matcher.find()) {
        id = CliUtils.getLong(matcher.group(1), -1L);
        setValue(matcher.group(2));
      } else if (NumberUtils.isDigits(value)) {
        id = Long.parseLong(value);
      } else if (converter != null) {
        // With no converter, a non-numeric name leaves id null.
        id = converter.convertSprintNameToId(value);
      }
    } else {
      id = null;
    }
  }

  public Long getId() {
    return id;
  }

  @Override
  public Object getJsonValue() {
    boolean v714 = (converter == null || converter.validateJiraRelease("7.1.4"));
    // Otherwise the id goes out as a string, empty when null.
    return (v714) ? getId() : ((id == null) ? "" : id.toString());
  }

}
