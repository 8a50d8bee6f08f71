/*
 * User field that carries a key besides its name, printing the key as an extra formatted line and,
 * when ids are wanted, after the name.
 */
package org.ellaria.jira.cli.fields;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.PrettyUtils;

public class FieldUser extends FieldAsName {

  String key;

  public FieldUser(String name, String value, String key) {
    super(name, value);
    this.key = key;
  }

  @Override
  public void appendFormattedOutput(StringBuilder sb) throws CliClient.ClientException {
    super.appendFormattedOutput(sb);
    PrettyUtils.appendLine(sb, "Key", getKey());
  }

  @Override
  public String getString(boolean withId, boolean needQuoted) {
    String result = super.getBaseString();
    // A nonblank key is added only to a nonempty name, so Build Bot with key bot1 becomes Build
    // Bot (bot1).
    if (withId && !"".equals(result) && StringUtils.isNotBlank(getKey())) {
      result += " (" + getKey() + ")";
    }
    return result;
  }

  public String getKey() {
    return key;
  }

}
