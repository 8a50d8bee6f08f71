/*
 * Reads a service-desk request-type field from its JSON. The constructor takes name, description,
 * help text and service desk id from the nested requestType object, and status and date from
 * currentStatus; getString joins them into one display line. Each nested object is fetched as a
 * string and parsed again, so a missing or unparsable part leaves its fields null.
 */
package org.ellaria.jira.cli.fields;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

public class FieldRequestType extends FieldAsJson {

  protected String type;
  protected String description;
  protected String helpText;
  protected String serviceDeskId;
  protected String id;
  protected String status;
  protected String statusDate;

  public FieldRequestType(String key, JSONObject json) {
    super(key, json);
    JSONObject requestTypeJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "requestType"));
    if (requestTypeJson != null) {
      type = JsonUtils.getString(requestTypeJson, "name");
      description = JsonUtils.getString(requestTypeJson, "description");
      helpText = JsonUtils.getString(requestTypeJson, "helpText");
      serviceDeskId = JsonUtils.getString(requestTypeJson, "serviceDeskId");
    }
    JSONObject currentStatusJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "currentStatus"));
    if (currentStatusJson != null) {
      status = JsonUtils.getString(currentStatusJson, "status");
      // The stored date is the jira entry inside the statusDate object, not the whole object.
      statusDate = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(currentStatusJson, "statusDate")), "jira");
    }

  }

  @Override
  public String getString(boolean withId, boolean needQuoted) {
    // A blank type yields an empty string; otherwise the output reads like Request [status: Open,
    // description: ..., help text: ...].
    return (StringUtils.isBlank(getType())) ? ""
        : getType() + " [status: " + getStatus() + ", description: " + getDescription() + ", help text: " + getHelpText() + "]";
  }

  public String getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }

  public String getHelpText() {
    return helpText;
  }

  public String getServiceDeskId() {
    return serviceDeskId;
  }

  public String getId() {
    return id;
  }

  public String getStatus() {
    return status;
  }

  public String getStatusDate() {
    return statusDate;
  }

}
