package org.ellaria.jira.cli.fields;

/**
 * Value lookups for one field kind each. The FieldAsId subclasses call these from their convert
 * methods.
 */
public interface OptionConverter {

  /**
   * This interface is used to decouple the JiraField attributes converter.
   */
  public String convertOptionId(String name);

  public String convertIssueTypeId(String name);

  public String convertStatusId(String name);

  public String convertPriorityId(String name);

  public String convertResolutionId(String name);

  public String convertSecurityLevelId(String name);

  public boolean isCustomField(String name);

}
