/*
 * Declares project-scoped conversions between names and ids for versions and components, project
 * key to id lookup, and get/set access to the current RemoteProject; FieldVersion uses
 * convertVersionToName.
 */
package org.ellaria.jira.cli.fields;

import org.ellaria.common.cli.CliClient;
import org.ellaria.jira.cli.objects.RemoteProject;

public interface ProjectConverter {

  public RemoteProject getRemoteProject() throws CliClient.ClientException, CliClient.RemoteRestException;

  public void setRemoteProject(RemoteProject remoteProject);

  public String convertVersionToName(String name);

  public String convertVersionToId(String name);

  public String convertComponentToName(String name);

  public String convertComponentToId(String name);

  public String convertProjectKeyToId(String projectKey);

}
