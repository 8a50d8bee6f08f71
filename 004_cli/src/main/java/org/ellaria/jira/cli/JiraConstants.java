/*
 * Shared string constants with no behavior: request and JSON key names, option names for
 * priorities and projects, a release string, a message fragment and permission holder type names.
 * Changing a value changes it for every class that refers to the constant.
 */
package org.ellaria.jira.cli;

public class JiraConstants {
	/**
	 * Values such as expand, startAt and maxResults match the query parameter names of the Jira
	 * REST API.
	 */
	public static final String EXPAND = "expand";
	public static final String NAME = "name";
	public static final String PRIORITY_SCHEME = "priorityScheme";
	public static final String DESCRIPTION = "description";
	public static final String OPTION_IDS = "optionIds";
	public static final String DEFAULT_OPTION_ID = "defaultOptionId";
	public static final String DEFAULT_SCHEME = "defaultScheme";
	public static final String MAX_RESULTS = "maxResults";
	public static final String STARTAT = "startAt";
	public static final String PROJECT_KEY = "projectKeys";
	public static final String LIMIT = "limit";
	public static final String OUTPUT_FORMAT = "outputFormat";
	public static final String ID = "id";
	public static final String PARAM_PRIORITIES = "priorities";
	public static final String PARAM_DEFAULT_PRIORITY = "defaultPriority";
	public static final String PARAM_CONTINUE = "continue";
	public static final String PARAM_PROJECT = "project";
	public static final String VERSION77 = "7.7";
	public static final String NA_ACTION = "for this action";
	/**
	 * All holder type values are lowercase; HOLDERTYPE_USERASSIGNEE holds "assignee", not a
	 * user-prefixed value.
	 */
	public static final String HOLDERTYPE_PROJECTROLE = "projectrole";
	public static final String HOLDERTYPE_ANYONE = "anyone";
	public static final String HOLDERTYPE_APPLICATIONROLE = "applicationrole";
	public static final String HOLDERTYPE_GROUP = "group";
	public static final String HOLDERTYPE_REPORTER = "reporter";
	public static final String HOLDERTYPE_USER = "user";
	public static final String HOLDERTYPE_GROUPCUSTOMFIELD = "groupcustomfield";
	public static final String HOLDERTYPE_USERCUSTOMFIELD = "usercustomfield";
	public static final String HOLDERTYPE_USERASSIGNEE = "assignee";
	public static final String HOLDERTYPE_PROJECTLEAD = "projectlead";
}
