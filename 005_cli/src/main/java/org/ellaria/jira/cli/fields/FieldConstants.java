/*
 * Shared string constants for the field classes: list separators, message tails, custom field type
 * keys, value type names and system field ids. It also maps between internal field ids and the
 * names used on the command line.
 */
package org.ellaria.jira.cli.fields;

public class FieldConstants {

    /**
     * Joins the rendered entries of a multi-valued field, as FieldAsArray does.
     */
    public final static String ARRAY_FIELD_SEPARATOR = ","; 
    /**
     * Labels are separated by a single space rather than a comma.
     */
    public final static String LABEL_FIELD_SEPARATOR = " ";
    /**
     * Both messages start with a space and contain no field name, so the caller puts the name in
     * front.
     */
    public final static String NOT_VALID_MESSAGE = " is not valid in this context (for instance, not being available on the appropriate screen).";
    public final static String NOT_DEFINED_MESSAGE = " is not a defined field or is not valid in this context (for instance, not being available on the appropriate screen).";

    /**
     * Custom field type keys, each made of a namespace and a type name joined by a colon.
     */
    public final static String CUSTOMFIELD_TYPE_SELECT = "com.atlassian.jira.plugin.system.customfieldtypes:select";
    public final static String CUSTOMFIELD_TYPE_MULTISELECT = "com.atlassian.jira.plugin.system.customfieldtypes:multiselect";
    public final static String CUSTOMFIELD_TYPE_MULTICHECKBOXES = "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes";
    public final static String CUSTOMFIELD_TYPE_RADIOBUTTONS = "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons";
    public final static String CUSTOMFIELD_TYPE_CASCADINGSELECT = "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";
    public final static String CUSTOMFIELD_TYPE_PROJECT = "com.atlassian.jira.plugin.system.customfieldtypes:project";
    public final static String CUSTOMFIELD_TYPE_MULTIVERSION = "com.atlassian.jira.plugin.system.customfieldtypes:multiversion";
    public final static String CUSTOMFIELD_TYPE_USERPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
    public final static String CUSTOMFIELD_TYPE_GROUPPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker";
    public final static String CUSTOMFIELD_TYPE_MULTIUSERPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker";
    public final static String CUSTOMFIELD_TYPE_MULTIGROUPPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker";
    public final static String CUSTOMFIELD_TYPE_DATEPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:datepicker";
    public final static String CUSTOMFIELD_TYPE_LABELS = "com.atlassian.jira.plugin.system.customfieldtypes:labels";
    /**
     * Type keys for the agile rank, sprint and epic link custom fields.
     */
    public final static String CUSTOMFIELD_TYPE_AGILE_LEXO_RANK = "com.pyxis.greenhopper.jira:gh-lexo-rank";
    public final static String CUSTOMFIELD_TYPE_AGILE_SPRINT = "com.pyxis.greenhopper.jira:gh-sprint";
    public final static String CUSTOMFIELD_TYPE_AGILE_EPICLINK = "com.pyxis.greenhopper.jira:gh-epic-link";
    
    /**
     * Type keys for the service desk request type, SLA and approvals fields.
     */
    public final static String CUSTOMFIELD_TYPE_SERVICE_DESK_REQUEST_TYPE = "com.atlassian.servicedesk:vp-origin";
    public final static String CUSTOMFIELD_TYPE_SERVICE_DESK_TIME_TO_RESOLUTION = "com.atlassian.servicedesk:sd-sla-field"; // Time to resolution
    public final static String CUSTOMFIELD_TYPE_SERVICE_DESK_APPROVALS = "com.atlassian.servicedesk.approvals-plugin:sd-approvals";

    public final static String CUSTOMFIELD_TYPE_TEMPO_ACCOUNT = "com.tempoplugin.tempo-accounts:accounts.customfield";
    
    /**
     * Type keys for single and multiple project-specific select fields.
     */
    public final static String CUSTOMFIELD_TYPE_PROJECT_SPECIFIC_SELECT = "jira.plugin.projectspecificselectfield.jpssf:singlecftype"; 
    public final static String CUSTOMFIELD_TYPE_PROJECT_SPECIFIC_MULTISELECT = "jira.plugin.projectspecificselectfield.jpssf:multicftype";
    
    /**
     * Type keys for object fields in single, multiple, reference and multiple reference forms.
     */
    public final static String CUSTOMFIELD_TYPE_INSIGHT_SELECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object";
    public final static String CUSTOMFIELD_TYPE_INSIGHT_MULTISELECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi";
    public final static String CUSTOMFIELD_TYPE_INSIGHT_REFERENCE_SELECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference";
    public final static String CUSTOMFIELD_TYPE_INSIGHT_REFERENCE_MULTISELECT = "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi";
    
    /**
     * Names of value types, as distinct from field ids. These are plain strings, so some match
     * other names here: DATE is "date", the same text that toCliName gives the due date field.
     */
    public final static String ARRAY = "array";
    
    public final static String OPTION = "option";
    public final static String OPTION_WITH_CHILD = "option-with-child";
    
    public final static String ISSUE_LINK = "issuelink";
    
    public final static String ANY = "any";
    public final static String STRING = "string";
    public final static String USER = "user";
    public final static String GROUP = "group";
    public final static String VERSION = "version";
    public final static String COMPONENT = "component";
    public final static String SECURITY_LEVEL = "securitylevel";
    public final static String DATE = "date";
    public final static String DATETIME = "datetime";
    public final static String LABEL = "label";
    public final static String NUMBER = "number";
    
    public final static String AGGREGATE_TIMETRACKING = "aggregateTimetracking";
    
    public final static String SUBTASKS = "subtasks";
    
    /**
     * Field ids for the project, the parent issue and the issue key.
     */
    public final static String PROJECT = "project";
    public final static String PARENT = "parent";
    public final static String KEY = "key";
    
    /**
     * Internal id of the affects-versions field. toCliName renders it as "affectsVersions", and
     * fromCliName maps that name back, in any case.
     */
    public final static String AFFECTED_VERSIONS = "versions";
    
    //system fields
    public final static String ASSIGNEE = "assignee";
    /**
     * System field ids as the server names them. Only issuetype, duedate and versions are renamed
     * for the command line.
     */
    public final static String REPORTER = "reporter";
    public final static String CREATOR = "creator";
    public final static String COMPONENTS = "components";
    public final static String DESCRIPTION = "description";
    public final static String COMMENT = "comment";
    public final static String COMMENTS_PAGE = "comments-page";
    public final static String DUE_DATE = "duedate";
    public final static String ENVIRONMENT = "environment";
    public final static String FIX_VERSIONS = "fixVersions";
    public final static String ISSUE_TYPE = "issuetype";
    public final static String ISSUE_LINKS = "issuelinks";
    public final static String ATTACHMENT = "attachment";
    public final static String PRIORITY = "priority";
    public final static String SECURITY = "security";
    public final static String SUMMARY = "summary";
    public final static String TIMETRACKING = "timetracking";
    
    /**
     * Ids of the creation, update and resolution timestamps.
     */
    public final static String CREATED = "created";
    public final static String UPDATED = "updated";
    public final static String RESOLUTION_DATE = "resolutiondate";

    public final static String STATUS = "status";
    public final static String RESOLUTION = "resolution";
    
    public final static String LABELS = "labels";
    
    // Time Tracking
    public final static String TIME_ORIGINAL_ESTIMATE = "timeoriginalestimate";
    /**
     * Estimate and time-spent ids. fromCliName redirects timeestimate and timeoriginalestimate to
     * the timetracking field, but not timespent.
     */
    public final static String TIME_ESTIMATE = "timeestimate";
    public final static String TIME_SPENT = "timespent";
    public final static String AGGREGATE_TIME_SPENT = "aggregatetimespent";
    public final static String VOTES = "votes";
    public final static String VOTERS = "voter";
    public final static String WATCHES = "watches";
    public final static String WATCHERS = "watcher";
    
    /**
     * Estimate names that fromCliName maps to the timetracking field.
     */
    public final static String ORIGINAL_ESTIMATE = "originalestimate";
    public final static String CURRENT_ESTIMATE = "currentestimate";

    /**
     * Does an exact, case-sensitive match on three internal ids and returns any other id
     * unchanged, so "issuetype" gives "type" and "summary" gives "summary". A null id throws
     * NullPointerException from the String switch.
     */
    public static String toCliName(String internalName) {
        String result = internalName;
        switch (internalName) {
            case FieldConstants.ISSUE_TYPE:
                result = "type";
                break;
            case FieldConstants.DUE_DATE:
                result = "date";
                break;
            case FieldConstants.AFFECTED_VERSIONS:
                result = "affectsVersions";
                break;
            default:
        }
        return result;
    }

    /**
     * Matches on the lower-cased name but returns the original input when nothing matches, so
     * "TYPE" gives "issuetype" while "Summary" stays "Summary".
     */
    public static String fromCliName(String externalName) {
        String result = externalName;
        // Lower-casing happens before matching, so every case label must be lower case. A null
        // name throws NullPointerException.
        switch (externalName.toLowerCase()) {
            case "type":
                result = FieldConstants.ISSUE_TYPE;
                break;
            case "date":
                result = FieldConstants.DUE_DATE;
                break;
            case "affectsversions":
                result = FieldConstants.AFFECTED_VERSIONS;
                break;
            // All four estimate names collapse into the single timetracking field, so this mapping
            // cannot be reversed: toCliName("timetracking") returns "timetracking", not the name
            // that was given.
            case FieldConstants.ORIGINAL_ESTIMATE:
            case FieldConstants.CURRENT_ESTIMATE:
            case FieldConstants.TIME_ESTIMATE:
            case FieldConstants.TIME_ORIGINAL_ESTIMATE:
                result = FieldConstants.TIMETRACKING;
                break;
            default:
        }
        return result;
    }

}
