/*
 * Expands percent-delimited tags such as %original_summary% or %function_list(1,3)% in text, using
 * issues, users, groups, project roles, custom field options, versions, workflow transition data,
 * stored properties and JQL results. Callers first set up context: the original, parent, entry,
 * entry-parent and blank-prefix issues, the transition's transient variables, arguments, a
 * property set, regex matchers and a JQL result list. These fields persist across calls until they
 * are replaced. findReplace then fills in regex group placeholders, expands tags nested inside
 * function_ and values_ qualifiers, and finally scans for %name% pairs, handing each name to
 * compareAndAppend, which tries the tag families in a fixed order and delegates issue fields to
 * appendWhenMatch, custom fields to appendCustomField and functions to the function* methods. An
 * exception while resolving one tag is caught and logged, so the rest of the string is still
 * processed.
 */
package org.ellaria.jira.library;

import org.ellaria.common.cli.CsvUtilities;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.module.propertyset.PropertySet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances carry mutable per-operation state (context issues, cached acting user, current regex,
 * matchers, JQL results), so output depends on what was set before each findReplace call, not only
 * on the text passed in.
 */
public class DefaultReplaceHelper {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    
    public final static String METHOD_PREFIX = "method:";
    
    /**
     * Tag names. The first few are independent of any issue; from PROJECT onward they name fields
     * read from an issue after its prefix is stripped. compareAndAppend and appendWhenMatch
     * compare them against the lower-cased tag, so %KEY% and %key% behave alike.
     */
    public final static String SAME = "same";
    public final static String BASE_URL = "base_url";
    public final static String USER_ID = "user_id";
    public final static String USER_NAME = "user_name";
    public final static String ENTRY = "entry";
    public final static String NOW = "now";
    public final static String PROJECT = "project";
    public final static String PROJECT_ID = "project_id";
    public final static String PROJECT_NAME = "project_name";
    public final static String PROJECT_CATEGORY = "project_category";
    public final static String PROJECT_LEAD = "project_lead";
    public final static String PROJECT_DEFAULT_SECURITY = "project_default_security";
    public final static String PROJECT_DEFAULT_SECURITY_ID = "project_default_security_id";
    public final static String KEY = "key";
    public final static String ID = "id";
    public final static String SUMMARY = "summary";
    public final static String DESCRIPTION = "description";
    public final static String ENVIRONMENT = "environment";
    public final static String ISSUETYPE = "issuetype";
    /**
     * Alias of ISSUETYPE; both yield the issue type name.
     */
    public final static String ISSUETYPE2 = "issue_type";
    public final static String PRIORITY = "priority";
    public final static String STATUS = "status";
    public final static String REPORTER = "reporter";
    public final static String ASSIGNEE = "assignee";
    
    /**
     * Resolves to the project's default assignee for the issue's components, not to the issue's
     * own assignee.
     */
    public final static String AUTOMATIC_ASSIGNEE = "automatic_assignee";
    
    public final static String SUBTASKS = "subtasks";
    public final static String COMPONENTS = "components";
    public final static String COMPONENT_DESCRIPTIONS = "component_descriptions";
    public final static String AFFECTED_VERSIONS = "affected_versions";
    public final static String FIXED_VERSIONS = "fixed_versions";
    public final static String LABELS = "labels";
    
    /**
     * Same labels as LABELS, joined with commas instead of spaces.
     */
    public final static String LABELS_COMMA_SEPARATED = "labels_comma_separated";
    
    public final static String VOTES = "votes";
    public final static String WATCHES = "watches";
    /**
     * WATCHES yields the issue's watch count, while WATCHERS yields the watching users joined by
     * commas.
     */
    public final static String WATCHERS = "watchers";
    
    /**
     * These three are emitted through Utilities.convertToMinutes.
     */
    public final static String TIME_SPENT = "time_spent";
    public final static String ESTIMATE = "estimate";
    public final static String ORIGINAL_ESTIMATE = "original_estimate";
    
    public final static String SECURITY_LEVEL = "security_level";
    
    /**
     * Date tags accept an optional '(format)' suffix, for example %created(yyyy-MM-dd)%; without
     * it the application's date format properties are used.
     */
    public final static String DUE_DATE = "duedate";
    public final static String CREATED_DATE = "created";
    public final static String UPDATED_DATE = "updated";
    public final static String RESOLUTION_DATE = "resolution_date";
    /**
     * Alias of RESOLUTION_DATE with the same output.
     */
    public final static String RESOLUTION_DATE2 = "resolutiondate";
    public final static String RESOLUTION = "resolution";
    
    public final static String COMMENTS = "comments";
    
    /**
     * Prefixes pick the issue a field tag reads: parent_ uses parentIssue, original_ uses
     * originalIssue, entry_ uses entryIssue, entry_parent_ uses entryParentIssue, and a name with
     * none of these uses blankPrefixIssue.
     */
    public final static String PARENT_PREFIX = "parent_";
    public final static String ORIGINAL_PREFIX = "original_";
    public final static String ENTRY_PREFIX = "entry_";
    public final static String ENTRY_PARENT_PREFIX = "entry_parent_";
    public final static String BLANK_PREFIX = "";
    public final static String TRANSITION_PREFIX = "transition_";
    public final static String CLI_REPLACE_PREFIX = "cli_replace_";
    /**
     * Used by the fieldValue function to send an issue looked up by key through appendWhenMatch
     * with a non-blank prefix, so restrictedBlankPrefix does not limit which fields it can read.
     */
    public final static String DUMMY_PREFIX = "_";
    
    /**
     * group_, role_ and values_ tags, like function_ below, are parsed by the Pattern fields
     * further down; those patterns are case-sensitive, so the prefix must be written in lower case
     * for them to match.
     */
    public final static String GROUP_PREFIX = "group_";
    public final static String ROLE_PREFIX = "role_";
    public final static String VALUES_PREFIX = "values_";
    
    public final static String FUNCTION_PREFIX = "function_";
    
    /**
     * %set_regex_<regex>% appends nothing; it compiles the text after the prefix into
     * currentPattern for later function_findReplace tags.
     */
    public final static String SET_REGEX_PREFIX = "set_regex_";
    
    /**
     * %property_<key>% reads the key exactly as written from propertySet.
     */
    public final static String PROPERTY_PREFIX = "property_";
    
    /**
     * jql_result_<n> yields the key of the n-th issue, counting from 1, in the list from
     * setJqlResult; jql_result_count yields its size and jql_result_list all its keys.
     */
    public final static String JQL_RESULT_PREFIX = "jql_result_";
    public final static String JQL_COUNT = "count";
    public final static String JQL_LIST = "list";
    
    /**
     * Key looked up in args to choose an acting user when none is cached; see getTransitionUser.
     */
    public static final String FIELD_NAME_ACTING = "field.acting";
    
    // Remember these keywords whenever making prefix changes!
    protected final static String[] KNOWN_PREFIXES = { PARENT_PREFIX, ORIGINAL_PREFIX, ENTRY_PREFIX,
        TRANSITION_PREFIX, CLI_REPLACE_PREFIX, GROUP_PREFIX, ROLE_PREFIX, VALUES_PREFIX, FUNCTION_PREFIX, JQL_RESULT_PREFIX};
    
    // Functions
    public final static  String EARLIEST_UNRELEASED_VERSION = "earliestUnreleasedVersion";
    public final static  String LATEST_RELEASED_VERSION = "latestReleasedVersion";
    public final static  String VERSION_ID = "versionId";
    public final static  String FIELD_VALUE = "fieldValue";
    public final static  String LIST = "list";
    public final static  String FIND_REPLACE = "findReplace";
    public final static  String FUNCTION_USER_NAME = "userName";
    public final static  String FUNCTION_GROUP_MEMBER_LIST = "groupMemberList";
    /**
     * appendFunctionReplace compares function names case-insensitively, and any name containing
     * 'version' other than versionInfo is routed to functionVersionRelated.
     */
    public final static  String FUNCTION_VERSION_INFO = "versionInfo";
    public final static  String FUNCTION_COMPONENT_LEAD = "componentLead";
    public final static  String FUNCTION_LINKED_ISSUES = "linkedIssues";
    
    // These are used to determine if property is intended for cli-replace.
    public final static String CLI_PACKAGE = "org.ellaria.jira.acli.";
    /**
     * Same text as CLI_REPLACE_PREFIX. With the package it forms the key
     * 'org.ellaria.jira.acli.cli_replace_', to which the field name is appended.
     */
    public final static String CLI_REPLACE_POSTFIX = "cli_replace_";
    public final static String CLI_REPLACE_MAP_KEY = CLI_PACKAGE + CLI_REPLACE_POSTFIX;

    protected final IssueManager issueManager;
    protected final CustomFieldManager customFieldManager;
    protected final ApplicationProperties applicationProperties;
    protected final WatcherManager watcherManager;
    protected final IssueSecurityLevelManager issueSecurityLevelManager;
    protected final GroupManager groupManager;
    protected final VersionManager versionManager;
    protected final ProjectManager projectManager;
    protected final ProjectRoleManager projectRoleManager;
    protected final OptionsManager optionsManager;
    protected final JiraAuthenticationContext authenticationContext;
    protected final I18nResolver i18nResolver;
    /**
     * Prepended to message keys, for example i18nPrefix + '.error.validator.parentNotFound' in
     * setTransientVariables.
     */
    protected final String i18nPrefix;
    protected final IssueLinkManager issueLinkManager;
    
    protected String entry; // for csv batch entry or directly given entry values.
                            // This allows %entry% in arguments.
    
    protected ApplicationUser actingUser = null;
    protected MutableIssue entryIssue; // for batch code
    protected Issue originalIssue;
    protected Issue parentIssue; // same as original issue if original issue is not a subtask otherwise the parent
    protected Issue entryParentIssue; // only need separate parent for now. Used for entry operations
    /**
     * Issue read by tags that carry no recognized prefix. While it is null, each such tag resolves
     * to nothing, because appendWhenMatch still reports a match for the blank prefix.
     */
    protected Issue blankPrefixIssue;
    /**
     * When true, unprefixed tags can use only the built-ins not guarded by !restricted in
     * appendWhenMatch (project values, key, id, summary, description, priority, reporter,
     * assignee, automatic_assignee and the date tags); other names are tried as custom fields.
     */
    protected boolean restrictedBlankPrefix = false;
    protected boolean allowMethods = false;
    
    /**
     * Workflow transition variables; they supply the original issue, the transition caller, the
     * transition comment and the change items.
     */
    protected Map<String, Object> transientVariables;
    /**
     * Caller arguments; FIELD_NAME_ACTING is the one key read from them here.
     */
    protected Map<String, String> args;
    /**
     * Backs property_ and cli_replace_ tags; while it is null those tags skip the lookup.
     */
    protected PropertySet propertySet;
    
    /**
     * Set by a set_regex_ tag and kept across findReplace calls. A compile error leaves the
     * previous pattern in place, because the assignment happens only after compiling succeeds.
     */
    protected Pattern currentPattern;
    
    /**
     * Regex matchers keyed by pattern number. Insertion order fixes the order in which findReplace
     * replaces their placeholders; adding a number again swaps its matcher but keeps its original
     * position in the LinkedHashMap.
     */
    protected final LinkedHashMap<Integer, Matcher> matchers = new LinkedHashMap<Integer, Matcher>();

    /**
     * matches() must cover the whole name, so group 1 is the group name; for example 'group_devs'
     * gives 'devs'.
     */
    protected final static Pattern groupPattern = Pattern.compile(GROUP_PREFIX + "([^%]+)");
    protected final static Pattern rolePattern = Pattern.compile(ROLE_PREFIX + "([^%]+)");
    
    /**
     * Group 1 is the whole field text, group 2 the part before '(', group 3 the optional
     * parenthesized option value; for example 'values_Size(Large)' gives 'Size(Large)', 'Size' and
     * 'Large'.
     */
    protected final static Pattern valuesPattern = Pattern.compile(VALUES_PREFIX + "(([^%(]+)(?:\\(([^%]+)\\)){0,1})");
    
    /**
     * Group 1 is the function name and group 2 the text inside the optional parentheses; for
     * example 'function_list(1,3)' gives 'list' and '1,3'. Group 2 is null when no parentheses
     * follow.
     */
    protected final static Pattern functionPattern = Pattern.compile(FUNCTION_PREFIX + "([^%(]+)(?:\\(([^%]+)\\)){0,1}");
    
    // Matches function_ and values_ references with an optional parenthesized qualifier so that
    // substitutions inside the qualifier are resolved first. The qualifier ends at the first ')'
    // that closes the reference, the one before its '%'.
    protected final static Pattern qualifierPattern = Pattern.compile("((?:" + FUNCTION_PREFIX + "|" +
            VALUES_PREFIX + ")(([^%(]+)(?:\\((.+?)\\)(?=%)){0,1}))");
    
    /**
     * Matched against the whole name, so 'jql_result_2' selects the second issue while
     * 'jql_result_2a' does not match.
     */
    protected final static Pattern jqlResultNumberPattern = Pattern.compile(JQL_RESULT_PREFIX + "(\\d+)");
    /**
     * Null until setJqlResult is called; while it is null, every jql_result_ tag resolves to
     * nothing.
     */
    protected List<Issue> jqlResultIssueList;
    
    /**
     * Takes every platform manager used below except ProjectComponentManager, which
     * functionComponentLead fetches from ComponentAccessor when it is needed.
     */
    public DefaultReplaceHelper(IssueManager issueManager,
            CustomFieldManager customFieldManager,
            ApplicationProperties applicationProperties,
            WatcherManager watcherManager,
            IssueSecurityLevelManager issueSecurityLevelManager,
            GroupManager groupManager,
            VersionManager versionManager,
            ProjectManager projectManager,
            ProjectRoleManager projectRoleManager,
            OptionsManager optionsManager,
            JiraAuthenticationContext authenticationContext,
            I18nResolver i18nResolver,
            String i18nPrefix,
            IssueLinkManager issueLinkManager) {
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
        this.applicationProperties = applicationProperties;
        this.watcherManager = watcherManager;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.groupManager = groupManager;
        this.versionManager = versionManager;
        this.projectManager = projectManager;
        this.projectRoleManager = projectRoleManager;
        this.optionsManager = optionsManager;
        this.authenticationContext = authenticationContext;
        this.i18nResolver = i18nResolver;
        this.i18nPrefix = i18nPrefix;
        this.issueLinkManager = issueLinkManager;
    }
    
    /**
     * Value for %entry%. While it is null the entry tag is not recognized and falls through to the
     * later branches of compareAndAppend.
     */
    public void setEntry(String entry) {
        this.entry = entry;
    }
    
    public String getEntry() {
        return entry;
    }
    
    public MutableIssue getEntryIssue() {
        return entryIssue;
    }
    
    public Issue getEntryParentIssue() {
        return entryParentIssue;
    }
    
    public void setEntryParentIssue(Issue entryParentIssue) {
        this.entryParentIssue = entryParentIssue;
    }

    /**
     * Changing the entry issue clears the cached acting user, so the next getTransitionUser
     * resolves it again, possibly from an acting argument that refers to the new entry.
     */
    public void setEntryIssue(MutableIssue entryIssue) {
        log.debug("Entry issue set to: {}", entryIssue);
        this.entryIssue = entryIssue;
        
        // new issue, reset acting user
        actingUser = null;
    }
    
    public Issue getOriginalIssue() {
        return originalIssue;
    }
    
    /**
     * Setting this before setTransientVariables stops that method from deriving the original and
     * parent issues from the transition.
     */
    public void setOriginalIssue(Issue originalIssue) {
        this.originalIssue = originalIssue;
    }
    
    public Issue getParentIssue() {
        return parentIssue;
    }
    
    public void setParentIssue(Issue parentIssue) {
        this.parentIssue = parentIssue;
    }
    
    public Issue getBlankPrefixIssue() {
        return blankPrefixIssue;
    }
    
    public void setBlankPrefixIssue(Issue blankPrefixIssue) {
        this.blankPrefixIssue = blankPrefixIssue;
    }
    
    public Map<String, Object> getTransientVariables() {
        return transientVariables;
    }
    
    public PropertySet getPropertySet() {
        return propertySet;
    }
    
    public void setPropertySet(PropertySet propertySet) {
        this.propertySet = propertySet;
    }
    
    public JiraAuthenticationContext getAuthenticationContext() {
    	return authenticationContext;
    }
    
    public void setActingUser(ApplicationUser actingUser) {
        this.actingUser = actingUser;
    }
    
    public void setRestrictedBlankPrefix(boolean restrictedBlankPrefix) {
        this.restrictedBlankPrefix = restrictedBlankPrefix;
    }
    
    public void setAllowMethods(boolean allowMethods) {
        this.allowMethods = allowMethods;
    }
    
    /**
     * Sets the acting user from a user name after variable substitution.
     * @param inActing user name, may contain substitution variables other than %user_id% and %user_name%
     */
    public void setActingUser(String inActing) {
        log.debug("set acting user before replace: {}", inActing);
        if (!StringUtils.isBlank(inActing)) {
            // The lower-cased copy is used only for the tag check below, so %USER_ID% or
            // %User_Name% in any case is rejected.
            String acting = inActing.toLowerCase();
            
            // Ensure that variable substitution will not cause the acting user to reference
            // the wrong user.
            if (acting.contains("%" + USER_ID + "%") || acting.contains("%" + USER_NAME + "%")) {
                log.error("Ignore error setting acting user to {}. %USER_ID% and %USER_NAME% cannot be used.", inActing);
            } else {
                // Substitution runs on the caller's original text, and the result is lower-cased
                // before the lookup; for example '%original_reporter%' becomes the reporter id of
                // originalIssue.
                acting = findReplace(inActing).toLowerCase();
                ApplicationUser user = Utilities.lookupUser(acting);
                // An unknown user leaves actingUser as it was, so getTransitionUser then falls
                // back to the transition caller.
                if (user == null) {
                    log.error("Ignored invalid user id specified for acting user: {}", acting);
                } else {
                    log.debug("Set acting user to {}", user.getName());
                    setActingUser(user);
                }
            }
        }
    }
    
    /**
     * Derives the original and parent issues only while originalIssue is null; later calls just
     * replace the variable map and keep the issues found earlier.
     */
    public void setTransientVariables(Map<String, Object> transientVariables) {
        this.transientVariables = transientVariables;
        if (originalIssue == null) {
            originalIssue = Utilities.getIssue(issueManager, transientVariables);
            // A subtask's parent is loaded by id; any other issue counts as its own parent.
            parentIssue = (originalIssue.getIssueType().isSubTask()) ?
                    issueManager.getIssueObject(originalIssue.getParentId()) :
                    originalIssue;
            // A subtask whose parent cannot be loaded falls back to itself, so parent_ tags then
            // read the subtask.
            if (parentIssue == null) {
                parentIssue = originalIssue;
                String errorMessage = i18nResolver.getText(i18nPrefix + ".error.validator.parentNotFound",
                        originalIssue.getKey());
                log.debug(errorMessage);
                log.debug("original issue is subtask: {}",
                        originalIssue.getIssueType().isSubTask());
            }
            log.debug("original issue: {}", originalIssue);
        }
    }
        
    public Map<String, String> getArgs() {
        return args;
    }
    
    public void setArgs(Map<String, String> args) {
        this.args = args;
    }
    
    /**
     * Group g of the matcher stored under number n replaces the placeholder built by
     * Utilities.getPatternMatchString(n, g) in findReplace. group() is read without a check, so
     * the matcher must already have matched.
     */
    public void addMatcher(Integer patternNumber, Matcher matcher) {
        matchers.put(patternNumber, matcher);
    }
    
    /**
     * Supplies the issues behind the jql_result_ tags; their order sets the numbering.
     */
    public void setJqlResult(List<Issue> issueList) {
        jqlResultIssueList = issueList;
    }
    
    /**
     * Finds all variables in a string representation and replaces them with the value the variable refers to.
     * If it is not defined, the substitution is empty.
     *
     * @param string - string to perform variable substitution upon.
     * @return the resulting string after performing variable substitution.
     */
    public String findReplace(String string) {
        // Null yields an empty string, and text without '%' is returned as is, so matcher
        // placeholders are also replaced only in text that contains a '%'.
        if (string == null) {
            return "";
        }
        if (!string.contains("%")) {
            return string;
        }
        log.debug("replace start: " + string);
        Integer patternNumber;
        Matcher matcher;
        Map.Entry<Integer, Matcher> mapEntry;
        // Matcher placeholders are filled in first, so captured text that itself holds tags is
        // expanded by the later passes.
        Iterator<Map.Entry<Integer, Matcher>> iterator = matchers.entrySet().iterator();
        
        while (iterator.hasNext()) {
            mapEntry = iterator.next();
            patternNumber = mapEntry.getKey();
            matcher = mapEntry.getValue();
            // A group that took no part in the match returns null from group(), and
            // StringUtils.replace leaves the text unchanged for a null replacement, so that
            // placeholder stays in place.
            for (int groupNumber = 1; groupNumber <= matcher.groupCount(); groupNumber++) {
                string = StringUtils.replace(string, Utilities.getPatternMatchString(patternNumber, groupNumber), matcher.group(groupNumber));
            }
        }
        
        // The qualifier pass runs only when '(' is present; it expands tags nested inside
        // function_ and values_ parentheses, so the outer tag then sees literal values.
        if (string.contains("(")) {
            string = findReplaceQualifiers(string, qualifierPattern);
        }
        
        string = findReplaceInternal(string);
        return string;
    }
    
    /*
     * Note: This code assumes matches can only occur with percent characters surrounding the text.
     */
    protected String findReplaceInternal(String string) {
        // Copies text outside percent pairs unchanged and replaces each %name% pair with whatever
        // compareAndAppend appends, possibly nothing. For example 'a %key% b' copies 'a ',
        // resolves 'key' and then copies ' b'.
        StringBuilder builder = new StringBuilder();
        int index1 = 0;
        int index2 = 0;
        
        while ((index1 != -1) && (index2 != -1)) {
            // index2 marks where copying resumes: 0 at the start, then one past the closing '%' of
            // the previous pair. Adjacent tags such as '%a%%b%' therefore resolve separately.
            index1 = string.indexOf("%", index2);
            if (index1 != -1) {
                builder.append(string.substring(index2, index1));
                // A lone '%' without a closing partner, as in '50% off', is copied through
                // together with the rest of the string, and the loop ends.
                index2 = string.indexOf("%", index1 + 1);
                if (index2 != -1) {
                    String name = string.substring(index1 + 1, index2);
                    log.debug("name of potential substitution: {}", name);
                    // An exception from one tag is logged and that tag adds only what was appended
                    // before the failure; later tags are still processed.
                    try {
                        compareAndAppend(builder, name);
                    } catch (Exception exception) {
                        log.error("Error trying to substitute for: {}. Exception is {}", name, exception.getMessage());
                        log.error("Unexpected exception", exception);
                    }
                    index2 += 1;
                } else {
                    builder.append(string.substring(index1));
                }
            } else {
                // order of conditionals means this should only occur if at end of string.
                // important in part to avoid tricky index setting above.
                builder.append(string.substring(index2));
            }
        }
        String result = builder.toString();
        log.debug("replace end: {}, for string: {}", result, string);
        return result;
    }
    
    /**
     * Each qualifierPattern match, such as 'function_fieldValue(%original_key%,summary)', is run
     * through findReplaceInternal and put back between its outer percent signs. With original key
     * ABC-1 the text becomes '%function_fieldValue(ABC-1,summary)%', ready for the main pass.
     */
    protected String findReplaceQualifiers(String string, Pattern pattern) {
        Matcher matcher = pattern.matcher(string);
        
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String all = matcher.group(0);
            String replacement = findReplaceInternal(all);
            // quoteReplacement keeps any '$' or '\' in the substituted values literal instead of
            // treating them as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
    
    /* Compares the name against all known substitution variables and appends the replacement.
     * Compares are often repeated for a field.
     */
    protected void compareAndAppend(StringBuilder builder, String name) {
        // Lower-casing makes the equality and startsWith checks in this chain case-insensitive,
        // but the original name is passed on, so date formats, regexes, field names and
        // pattern-based handlers keep its case.
        String nameForCompare = name.toLowerCase();
        
        if (nameForCompare.equals(BASE_URL)) {
            builder.append(applicationProperties.getDefaultBackedString("jira.baseurl"));
        } else if (nameForCompare.equals(USER_ID)) {
            builder.append(Utilities.getTransitionUserName(this));
        } else if (nameForCompare.equals(USER_NAME)) {
            builder.append(Utilities.getTransitionUserDisplayName(this));
        } else if ((getEntry() != null) && (nameForCompare.equals(ENTRY))) {
            // %entry% is recognized only while an entry value is set; otherwise the name continues
            // down the chain.
            log.debug("replace entry with: {}", getEntry());
            builder.append(getEntry());
        } else if (matchesWithFormat(nameForCompare, NOW)) {
            // The current time is taken on every evaluation, and an optional suffix such as
            // %now(HH:mm)% overrides the complete date format.
            builder.append(getTimestampAsString(new Timestamp(Calendar.getInstance().getTimeInMillis()),
                    applicationProperties.getDefaultBackedString("jira.lf.date.complete"), name, NOW));
        } else if ((nameForCompare.startsWith(GROUP_PREFIX)) && (appendGroupReplace(builder, name))) {
        } else if ((nameForCompare.startsWith(ROLE_PREFIX)) && (appendRoleReplace(builder, name, originalIssue.getProjectObject()))) {
        } else if ((nameForCompare.startsWith(VALUES_PREFIX)) && (appendValuesReplace(builder, name))) {
        } else if ((nameForCompare.startsWith(FUNCTION_PREFIX)) && (appendFunctionReplace(builder, name))) {    

        } else if (nameForCompare.startsWith(SET_REGEX_PREFIX)) {
            try {
                // The regex keeps its original case; it cannot contain '%', because the tag ends
                // at the next percent sign.
                currentPattern = Pattern.compile(name.substring(SET_REGEX_PREFIX.length()));
                log.debug("current regex: {}", currentPattern.toString());
            } catch (Exception exception) {
                log.error("Error with set regex: {}", exception.toString());
            }
        } else if ((nameForCompare.startsWith(JQL_RESULT_PREFIX)) && (appendJqlResultReplace(builder, name))) {
        
        } else if (nameForCompare.startsWith(TRANSITION_PREFIX)) {
            // transition_, cli_replace_ and property_ tags strip their prefix and look up the rest
            // with its original case.
            builder.append(getTransitionField(name.substring(TRANSITION_PREFIX.length())));
            
        } else if (nameForCompare.startsWith(CLI_REPLACE_PREFIX)) {
            builder.append(getCliReplaceField(name.substring(CLI_REPLACE_PREFIX.length())));
        
        } else if (nameForCompare.startsWith(PROPERTY_PREFIX)) {
            builder.append(getProperty(name.substring(PROPERTY_PREFIX.length())));
        
        } else if (appendWhenMatch(builder, name, PARENT_PREFIX, parentIssue) ||
                        appendWhenMatch(builder, name, ORIGINAL_PREFIX, originalIssue) ||
                        appendWhenMatch(builder, name, ENTRY_PREFIX, entryIssue) ||
                        ((entryParentIssue != null) && appendWhenMatch(builder, name, ENTRY_PARENT_PREFIX, entryParentIssue)) ||
                        appendWhenMatch(builder, name, BLANK_PREFIX, blankPrefixIssue)) {
            
        } else if (nameForCompare.equals(SAME)) {
            // Reached only when blankPrefixIssue is set and the name resolved to nothing for it,
            // because the blank-prefix appendWhenMatch call with a null issue reports a match and
            // ends the chain.
            log.debug("%same% found in replace handling. May indicate a logic error."); // just mentioned for debugging
        } else if (startsWithKnownPrefixes(name)) {
            // keep the unreplaced tag - do nothing
        } else { // assume that everything must be a custom field in a blank prefix context
            // Names that start with a known prefix but resolved to nothing, such as an unknown
            // original_xyz, append nothing; any other name is tried as a custom field of
            // blankPrefixIssue.
            appendCustomField(builder, name, blankPrefixIssue);
        }
    }
    
    /**
     * Case-sensitive comparison against KNOWN_PREFIXES, unlike the lower-cased checks earlier in
     * compareAndAppend.
     */
    protected boolean startsWithKnownPrefixes(String name) {
        for (String prefix : KNOWN_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * compareAndAppend tries parent_, original_, entry_, entry_parent_ and then the blank prefix.
     * Because entry_ comes first, 'entry_parent_key' first reaches entry_ as the field
     * 'parent_key' and moves on only when entryIssue is set and no built-in or custom field of
     * that name exists.
     */
    protected boolean appendWhenMatch(StringBuilder builder, String name, String prefix, Issue issue) {
        // The restriction applies only to the blank prefix, that is to blankPrefixIssue while
        // restrictedBlankPrefix is set. Tags guarded by !restricted then fall through to the
        // custom-field lookup at the end, so a custom field with the same name is read instead.
        boolean restricted = (prefix.equals(BLANK_PREFIX)) && (restrictedBlankPrefix);
        // The blank prefix always matches; any other prefix is compared case-insensitively.
        boolean result = (prefix.equals(BLANK_PREFIX)) || (name.toLowerCase().startsWith(prefix));
        if ((issue != null) && (result)) { // issue will normally only be null if issue prefix is not blank. Certain usages are more confident about issue presence, but this protects them from NPE.
            // MUST lowercase this, since the check of the prefix may have been OK with case differences. Otherwise, lookups that are checking contains may fail.
            String nameNoPrefix = name.substring(prefix.length());
            String nameForCompare = nameNoPrefix.toLowerCase();
            
            // Project values come from the issue's project; PROJECT itself yields the project key.
            if (nameForCompare.equals(PROJECT)) {
                builder.append(Utilities.clean(issue.getProjectObject().getKey()));
            } else if (nameForCompare.equals(PROJECT_ID)) {
                builder.append(Utilities.clean(issue.getProjectObject().getId()));
            } else if (nameForCompare.equals(PROJECT_NAME)) {
                builder.append(Utilities.clean(issue.getProjectObject().getName()));
            } else if (nameForCompare.equals(PROJECT_CATEGORY)) {
                builder.append(Utilities.clean(issue.getProjectObject().getProjectCategoryObject()));
            } else if (nameForCompare.equals(PROJECT_LEAD)) {
                builder.append(Utilities.clean(issue.getProjectObject().getLeadUserKey()));
            } else if (nameForCompare.equals(PROJECT_DEFAULT_SECURITY)) {
                // Appends the default level's name only when the project has a default security
                // level; the _id variant passes the possibly null id straight to Utilities.clean.
                Long id = issueSecurityLevelManager.getDefaultSecurityLevel(issue.getProjectObject());
                if (id != null) {
                	builder.append(Utilities.clean(
                			issueSecurityLevelManager.getIssueSecurityName(id)));
                }
            } else if (nameForCompare.equals(PROJECT_DEFAULT_SECURITY_ID)) {
                builder.append(Utilities.clean(
                        issueSecurityLevelManager.getDefaultSecurityLevel(issue.getProjectObject())));
                    
            } else if (nameForCompare.equals(KEY)) {
                builder.append(Utilities.clean(issue.getKey()));
            } else if (nameForCompare.equals(ID)) {
                builder.append(Utilities.clean(issue.getId()));
            } else if (nameForCompare.equals(SUMMARY)) {
                builder.append(Utilities.clean(issue.getSummary()));
            } else if (nameForCompare.equals(DESCRIPTION)) {
                builder.append(Utilities.clean(issue.getDescription()));
                
            } else if ((!restricted) && (nameForCompare.equals(ENVIRONMENT))) {
                builder.append(Utilities.clean(issue.getEnvironment()));
            } else if ((!restricted) && (nameForCompare.equals(ISSUETYPE) || nameForCompare.equals(ISSUETYPE2))) {
            	IssueType issueType = issue.getIssueType();
        		builder.append(issueType == null ? "" : Utilities.clean(issueType.getName()));
            } else if (nameForCompare.equals(PRIORITY)) {
            	Priority priority = issue.getPriority();
        		builder.append(priority == null ? "" : Utilities.clean(priority.getName()));
            } else if ((!restricted) && (nameForCompare.equals(STATUS))) {
            	Status status = issue.getStatus();
        		builder.append(status == null ? "" : Utilities.clean(status.getName()));
            } else if (nameForCompare.equals(REPORTER)) {
                builder.append(Utilities.clean(issue.getReporterId()));
            } else if (nameForCompare.equals(ASSIGNEE)) {
                builder.append(Utilities.clean(issue.getAssigneeId()));
                
            } else if (nameForCompare.equals(AUTOMATIC_ASSIGNEE)) {
                // The default assignee depends on the issue's components, so it can differ from
                // the project-wide default.
                builder.append(Utilities.clean(projectManager.getDefaultAssignee(
                        issue.getProjectObject(), issue.getComponents())));
            
            } else if ((!restricted) && (nameForCompare.equals(SUBTASKS))) {
                builder.append(Utilities.clean(issue.getSubTaskObjects()));
                
            } else if ((!restricted) && (nameForCompare.equals(COMPONENTS))) {
                builder.append(Utilities.clean(issue.getComponents()));
            } else if ((!restricted) && (nameForCompare.equals(COMPONENT_DESCRIPTIONS))) {
                builder.append(Utilities.clean(issue.getComponents(), "description"));
            } else if ((!restricted) && (nameForCompare.equals(AFFECTED_VERSIONS))) {
                builder.append(Utilities.clean(issue.getAffectedVersions()));
            } else if ((!restricted) && (nameForCompare.equals(FIXED_VERSIONS))) {
                builder.append(Utilities.clean(issue.getFixVersions()));
            } else if ((!restricted) && (nameForCompare.equals(LABELS))) {
                builder.append(Utilities.collectionToSeparatedString(issue.getLabels(), " "));
            } else if ((!restricted) && (nameForCompare.equals(LABELS_COMMA_SEPARATED))) {
                builder.append(Utilities.collectionToSeparatedString(issue.getLabels(), ","));
            } else if ((!restricted) && (nameForCompare.equals(WATCHERS))) {
                // Watchers are fetched with the default locale and joined by commas.
                builder.append(Utilities.applicationUserCollectionToSeparatedString(watcherManager.getWatchers(issue, Utilities.getDefaultLocale()), ","));
                
            } else if ((!restricted) && (nameForCompare.equals(SECURITY_LEVEL))) {
                // Nothing is appended when the issue has no security level; otherwise the level's
                // name is looked up by id.
                Long securityLevelId = issue.getSecurityLevelId();
                if (securityLevelId != null) {
                    builder.append(issueSecurityLevelManager.getSecurityLevel(securityLevelId.longValue()).getName());
                }
                
            } else if (matchesWithFormat(nameForCompare, DUE_DATE)) {
                // Due dates default to the day-month-year format property and the other dates to
                // the complete format. A '(format)' suffix overrides them, and nameNoPrefix keeps
                // its case, so 'duedate(dd/MM/yyyy)' keeps MM as months.
                builder.append(getTimestampAsString(issue.getDueDate(),
                        applicationProperties.getDefaultBackedString("jira.lf.date.dmy"), nameNoPrefix, DUE_DATE));
            } else if (matchesWithFormat(nameForCompare, CREATED_DATE)) {
                builder.append(getTimestampAsString(issue.getCreated(),
                        applicationProperties.getDefaultBackedString("jira.lf.date.complete"), nameNoPrefix, CREATED_DATE));
            } else if (matchesWithFormat(nameForCompare, UPDATED_DATE)) {
                builder.append(getTimestampAsString(issue.getUpdated(),
                        applicationProperties.getDefaultBackedString("jira.lf.date.complete"), nameNoPrefix, UPDATED_DATE));
                
            } else if ((!restricted) && (nameForCompare.equals(RESOLUTION))) {
            	Resolution resolution = issue.getResolution();
        		builder.append(resolution == null ? "" : Utilities.clean(resolution.getName()));
                
            } else if (matchesWithFormat(nameForCompare, RESOLUTION_DATE)) {
                builder.append(getTimestampAsString(issue.getResolutionDate(),
                        applicationProperties.getDefaultBackedString("jira.lf.date.complete"), nameNoPrefix, RESOLUTION_DATE));
            } else if (matchesWithFormat(nameForCompare, RESOLUTION_DATE2)) {
                builder.append(getTimestampAsString(issue.getResolutionDate(),
                        applicationProperties.getDefaultBackedString("jira.lf.date.complete"), nameNoPrefix, RESOLUTION_DATE2));
            } else if ((!restricted) && (nameForCompare.equals(COMMENTS))) {
                // Comments are gathered by Utilities.getComments and then cleaned like the other
                // values.
                builder.append(Utilities.clean(Utilities.getComments(issue)));
            
            } else if ((!restricted) && (nameForCompare.equals(VOTES))) {
                builder.append(Utilities.clean(issue.getVotes()));
            } else if ((!restricted) && (nameForCompare.equals(WATCHES))) {
                builder.append(Utilities.clean(issue.getWatches()));
            
            } else if ((!restricted) && (nameForCompare.equals(TIME_SPENT))) {
                // Time spent and the two estimates below are converted by
                // Utilities.convertToMinutes.
                builder.append(Utilities.convertToMinutes(issue.getTimeSpent()));
                
            } else if ((!restricted) && (nameForCompare.equals(ESTIMATE))) {
                builder.append(Utilities.convertToMinutes(issue.getEstimate()));
            } else if ((!restricted) && (nameForCompare.equals(ORIGINAL_ESTIMATE))) {
                builder.append(Utilities.convertToMinutes(issue.getOriginalEstimate()));
                
            } else if (!appendCustomField(builder, nameNoPrefix, issue)) {
            	// An unknown name makes this prefix count as unmatched, so compareAndAppend goes
            	// on to the next prefix.
            	result = false;
            }
        }
        // True when the prefix matched and the issue was null (nothing appended) or the name
        // resolved to a built-in or a custom field; false when the prefix is absent or the name is
        // unknown for this issue.
        return result;
    }
    
    /**
     * Looks the field up by name, then by id, and formats its value by type key: date pickers with
     * the day-month-year format, date-times with the complete format, cascading selects as 'parent
     * - child', sprints by name, and anything else through Utilities.clean. Returns false only
     * when no field is found.
     */
    protected boolean appendCustomField(StringBuilder builder, String name, Issue issue) {
        CustomField customField = lookupCustomField(name);
        if (customField != null) {
         log.debug("custom field found for replace: " + customField.getId() + ", type: " + customField.getCustomFieldType().getDescription());
            String typeKey = customField.getCustomFieldType().getKey();
            if (typeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:datepicker")) {
                builder.append(Utilities.getTimestampAsString((Timestamp) issue.getCustomFieldValue(customField),
                        applicationProperties.getDefaultBackedString("jira.lf.date.dmy")));
            } else if (typeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:datetime")) {
                builder.append(Utilities.getTimestampAsString((Timestamp) issue.getCustomFieldValue(customField),
                        applicationProperties.getDefaultBackedString("jira.lf.date.complete")));
            } else if (typeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect")) {
                builder.append(getCascadeSelectValueAsString(issue.getCustomFieldValue(customField)));
            } else if (typeKey.equals("com.pyxis.greenhopper.jira:gh-sprint")) {
                builder.append(getSprintNameAsString(issue.getCustomFieldValue(customField)));
            } else {
            	String value = Utilities.clean(issue.getCustomFieldValue(customField));
                builder.append(value);
                log.debug("custom field: {}, value: {}", customField.getId(), value);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Parses the value's string form as comma-separated key=value pairs and returns the value of
     * the 'name' key; for example 'id=7,name=S1' gives 'S1'. A null value or a missing name gives
     * an empty string.
     */
    protected String getSprintNameAsString(Object sprintValue) {
        StringBuilder builder = new StringBuilder();
        String sprintValueStr;
        String[] sprintValues;
        Map<String, String> sprintMap = new HashMap<String, String>();
        
        if (sprintValue != null) {
            sprintValueStr = sprintValue.toString();
            log.debug("Sprint value map: {}", sprintValue);
            // parse comma separated key=value pairs from the string form of the sprint value
            sprintValues = StringUtils.isNotBlank(sprintValueStr) ?
                    sprintValueStr.split(",") : ArrayUtils.EMPTY_STRING_ARRAY;
            for (String singleValue : sprintValues) {
                // Keys and values are trimmed, and split("=", 2) cuts only at the first '=', so a
                // value may itself contain '='.
                sprintMap.put(singleValue.split("=")[0].trim(), singleValue.split("=", 2)[1].trim());
            }
        }
        builder.append(StringUtils.isNotBlank(sprintMap.get("name")) ? sprintMap.get("name") : "");
        return builder.toString();
    }
    
    /**
     * The map holds the parent option under the null key and the child under the key '1'. Parent
     * 'A' with child 'B' gives 'A - B', parent alone gives 'A', and a missing parent gives an
     * empty string even if a child is present.
     */
    protected String getCascadeSelectValueAsString(Object cascadeSelectValue) {
        StringBuilder builder = new StringBuilder();
        if (cascadeSelectValue != null) {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Map<Object, Object> valueMap = (Map) cascadeSelectValue;
            log.debug("xxx cascade select value map: {}", valueMap);
            
            Object option1 = valueMap.get(null);
            if (option1 instanceof Option) {
                String value1 = ((Option) option1).getValue();
                builder.append(value1);
                Object option2 = valueMap.get("1");
                if (option2 instanceof Option) {
                    builder.append(" - ").append(((Option) option2).getValue());
                }
            }
        }
        return builder.toString();
    }
    
    /**
     * Tries the text as a field name first, then as a field id, and returns null when neither
     * finds a field.
     */
    protected CustomField lookupCustomField(String name) {
        CustomField customField = customFieldManager.getCustomFieldObjectByName(name);
        if (customField == null) {
            customField = customFieldManager.getCustomFieldObject(name);
        }
        if (customField == null) {
            log.debug("Custom field not found: {}", name);
        }
        return customField;
    }
    
    /**
     * Returns true whenever the name fits group_<name>, even if no such group exists (an error is
     * logged and nothing is appended). A false return, for example for 'GROUP_devs' whose prefix
     * is not lower case, lets compareAndAppend continue down its chain; the role_, values_,
     * function_ and jql_result_ handlers follow the same convention.
     */
    protected boolean appendGroupReplace(StringBuilder builder, String name) {
        log.debug("match group name: {}", name);
        Matcher matcher = groupPattern.matcher(name);
        if (matcher.matches()) {
            appendGroupMemberList(builder, matcher.group(1));
            return true;
        }
        return false;
    }
    
    /**
     * Shared by group_ tags and function_groupMemberList; members are joined with commas.
     */
    protected void appendGroupMemberList(StringBuilder builder, String group) {
        if (groupManager.groupExists(group)) {
            Collection<ApplicationUser> list = groupManager.getUsersInGroup(group);
            String result = Utilities.applicationUserCollectionToSeparatedString(list, ",");
            log.debug("group member list: {}, for group: {}", result, group);
            builder.append(result);
        } else {
            log.error("Ignore replacement for '" + group + "' since it is not a group.");
        }
    }
    
    /**
     * compareAndAppend passes originalIssue's project, so role_ tags need originalIssue to be set.
     * The users of all actors of the role in that project are collected into a HashSet, so each
     * user appears once and the order of names is not defined.
     */
    protected boolean appendRoleReplace(StringBuilder builder, String name, Project project) {
        log.debug("match role name: {}", name);
        Matcher matcher = rolePattern.matcher(name);
        if (matcher.matches()) {
            String roleName = matcher.group(1);
            
            ProjectRole role = projectRoleManager.getProjectRole(roleName);
            
            if (role != null) {
                ProjectRoleActors projectRoleActors = projectRoleManager.getProjectRoleActors(role, project);
                if (projectRoleActors != null) {
                    // collect the users of all role actors
                    Set<RoleActor> roleActors = projectRoleActors.getRoleActors();
                    if (roleActors != null) {
                        Set<ApplicationUser> users = new HashSet<ApplicationUser>();
                        for (RoleActor actor : roleActors) {
                            users.addAll(actor.getUsers());
                        }
                        builder.append(Utilities.applicationUserCollectionToSeparatedString(users, ","));
                    } else {
                        log.debug("role actors for project {} is null", project.getKey());
                    }
                } else {
                    log.debug("project role actors for project {} is null", project.getKey());
                }
            } else {
                log.error("Ignore replacement for '" + roleName +
                    "' since it is not a project role.");
            }
            // True for any name that fits the pattern, whether or not the role was found.
            return true;
        }
        return false;
    }
    
    protected boolean appendValuesReplace(StringBuilder builder, String name) {
        log.debug("match values name: {}", name);
        Matcher matcher = valuesPattern.matcher(name);
        if (matcher.matches()) {
            // For 'values_Colors(Red)' these are 'Colors(Red)', 'Colors' and 'Red'; without
            // parentheses group 3 is null and every option is listed.
            String customFieldName = matcher.group(1);
            String customFieldNameMinusQualification = matcher.group(2);
            String specificValue = (matcher.groupCount() > 2) ? matcher.group(3) : null;
            CustomField customField = lookupCustomField(customFieldNameMinusQualification);

            // if not found, try the whole string as the name
            if ((customField == null) && (!customFieldName.equals(customFieldNameMinusQualification))) {
                customField = lookupCustomField(customFieldName);
                if (customField != null) {
                    specificValue = null;
                }
            }
            
            if (customField != null) {
                List<String> valueList = new ArrayList<String>();
                // Options come from the field configuration relevant to originalIssue.
                FieldConfig fieldConfig = customField.getRelevantConfig(originalIssue);
                Options optionList = optionsManager.getOptions(fieldConfig);
                // With no qualifier, every option value of the configuration is listed; with a
                // qualifier, the child option values of the option whose value equals it.
                if (specificValue == null) {
                    for (Option option : optionList) {
                        valueList.add(option.getValue());
                    }
                } else {
                    Option parentOption = findOptionWithValue(specificValue, optionList);
                    if (parentOption == null) {
                        // If not found, maybe the parenthesized area has % substitution
                        // Since appendValuesReplace is called from compareAndAppend, we can call it
                        // here to cause the substitution to occur.
                        StringBuilder tempBuilder = new StringBuilder();
                        compareAndAppend(tempBuilder, specificValue);
                        parentOption = findOptionWithValue(tempBuilder.toString(), optionList);
                    }
                    // An option value that matches neither directly nor after substitution adds
                    // nothing, so an empty list is cleaned and appended.
                    if (parentOption != null) {
                        for (Option option : parentOption.getChildOptions()) {
                            valueList.add(option.getValue());
                        }
                    }
                }
                builder.append(Utilities.clean(valueList));
            }
            // True for any values_ name that fits the pattern, even when the field is unknown and
            // nothing is appended.
            return true;
        }
        return false;
    }
    
    /**
     * Exact, case-sensitive comparison; the first matching option wins.
     */
    protected Option findOptionWithValue(String value, Options options) {
        for (Option option : options) {
            if (option.getValue().equals(value)) {
                return option;
            }
        }
        return null;
    }
    
    /**
     * Handles all replacements using function_ in the text. Output is
     * appended to builder upon success or nothing is appended upon error.
     *
     * @param builder - Object to append any function substitution output.
     * @param name - Text to substitute function_ with values.
     * @return true if the text was processed to handle substitution attempt
     *         for function_ prefix, false otherwise.
     */
    protected boolean appendFunctionReplace(StringBuilder builder, String name) {
        log.debug("match function for string: {}", name);
        
        Matcher matcher = functionPattern.matcher(name);
        if (matcher.matches()) {
            String functionName = matcher.group(1);
            // Group 2 is null when the tag has no parentheses; such a tag appends nothing but
            // still returns true as handled.
            String parameterString = (matcher.groupCount() > 1) ? matcher.group(2) : null;
            
            log.debug("match function name: {}, parameterString: {}", functionName, parameterString);
            if (parameterString != null) {
                // Parameters are split as CSV with ',' as the separator and a single quote as the
                // quote character, so a value that contains a comma must be quoted.
                List<String> parameters = CsvUtilities.csvDataAsList(parameterString, ',', '\'', '\n');
                log.debug("parameter count: {}", parameters.size());
                log.debug("parameters: {}", parameters);
                // fieldValue(KEY,field) reads any field of an issue looked up by key, for example
                // function_fieldValue(ABC-1,summary); an unknown key appends nothing.
                if (functionName.equalsIgnoreCase(FIELD_VALUE)) {
                    if (parameters.size() == 2) {
                        Issue issue = issueManager.getIssueObject(parameters.get(0));
                        log.debug("issue: {}, field: {}", issue, parameters.get(1));
                        if (issue != null) {
                            appendWhenMatch(builder, DUMMY_PREFIX + parameters.get(1), DUMMY_PREFIX, issue);
                        }
                    } else {
                        log.error("Function parameter count is not 2. Ignore {}.", functionName);
                    }
                } else if (functionName.equalsIgnoreCase(LIST)) {
                    if (parameters.size() == 2) {
                        String startString = parameters.get(0);
                        String endString = parameters.get(1);
                        log.debug("start string: {}, end string: {}", startString, endString);
                        // Numbers may be decimal and are truncated toward zero: list(1.9,4) gives
                        // '1,2,3,4', list(3,3) gives '3', and a start greater than the end gives
                        // nothing.
                        if (NumberUtils.isNumber(startString) && NumberUtils.isNumber(endString)) {
                            int start = new Double(Double.parseDouble(startString)).intValue();
                            int end = new Double(Double.parseDouble(endString)).intValue();
                            log.debug("start: {}, end: {}", start, end);
                            for (int i = start; i <= end; i++) {
                                if (i != start) {
                                    builder.append(',');
                                }
                                builder.append(i);
                            }
                        } else {
                            log.error("Function parameters are not numbers. Ignore {}.", functionName);
                        }
                    } else {
                        log.error("Function parameter count is not 2. Ignore {}.", functionName);
                    }
                } else if (functionName.equalsIgnoreCase(FIND_REPLACE)) {
                    functionFindReplace(builder, parameters, functionName);
                } else if (functionName.equalsIgnoreCase(FUNCTION_USER_NAME)) {
                    functionUserName(builder, parameters, functionName);
                } else if (functionName.equalsIgnoreCase(FUNCTION_GROUP_MEMBER_LIST)) {
                    functionGroupMemberList(builder, parameters, functionName);
                } else if (functionName.toLowerCase().contains("version")) {
                    // Any remaining name that contains 'version', in any case, goes to
                    // functionVersionRelated, which appends an empty value for names it does not
                    // recognize.
                    if (functionName.equalsIgnoreCase(FUNCTION_VERSION_INFO)) {
                        functionVersionInfo(builder, parameters, functionName);
                    } else {
                        functionVersionRelated(builder, parameters, functionName);
                    }
                } else if (functionName.equalsIgnoreCase(FUNCTION_COMPONENT_LEAD)) {
                    functionComponentLead(builder, parameters, functionName);
                } else if (functionName.equalsIgnoreCase(FUNCTION_LINKED_ISSUES)) {
                    functionLinkedIssues(builder, parameters, functionName);
                } else {
                    // function name is invalid - ignore
                    log.error("Invalid function name for substitution: {}, full substitution attempt was: {}. Ignored.", functionName, name);
                }
            }
            return true;
        }
        log.debug("No function match for: {}", name);
        return false;
    }
    
    /**
     * Parameters are an issue key and a link name. Outward and inward links of that issue are
     * scanned, and the keys of the linked issues on the other end are appended, joined by commas.
     */
    protected void functionLinkedIssues(StringBuilder builder, List<String> parameters, String functionName) {
        if (parameters.size() == 2) {
            String issueString = parameters.get(0);
            String linkName = parameters.get(1);
            List<Issue> linkedIssueList = new ArrayList<Issue>();
            Issue issue = issueManager.getIssueByCurrentKey(issueString);
            if (issue != null) {
                Long issueId = issue.getId();
                List<IssueLink> issueLinks = new ArrayList<IssueLink>();
                issueLinks.addAll(issueLinkManager.getOutwardLinks(issueId));
                issueLinks.addAll(issueLinkManager.getInwardLinks(issueId));
                for (IssueLink issueLink : issueLinks) {
                    // With a link A to B whose type has outward text 'o', inward text 'i' and name
                    // 'n': (A,'o') yields B from the outward check, (B,'i') yields A from the
                    // inward check, and 'n' yields the other end for either issue. Each branch
                    // skips the end equal to the given key.
                    if ((issueLink.getIssueLinkType().getOutward().equals(linkName)) &&
                            !issueLink.getDestinationObject().getKey().equals(issueString)) {
                        linkedIssueList.add(issueLink.getDestinationObject());
                    } else if ((issueLink.getIssueLinkType().getInward().equals(linkName)) &&
                            !issueLink.getSourceObject().getKey().equals(issueString)) {
                        linkedIssueList.add(issueLink.getSourceObject());
                    } else if (issueLink.getIssueLinkType().getName().equals(linkName)) {
                        linkedIssueList.add((!issueLink.getDestinationObject().getKey().equals(issueString)) ? 
                            issueLink.getDestinationObject() : issueLink.getSourceObject());
                    }
                }
                builder.append(Utilities.issueListToSeparatedString(linkedIssueList, ","));
            } else {
                log.error("Source issue was incorrect - {} for function {}", issueString, functionName);
            }
        } else {
            log.error("Function parameter count is not 2. Ignore {}", functionName);
        }
    }
    
    /**
     * Requires a pattern stored earlier by a set_regex_ tag, either to the left in the same text
     * or in an earlier call on this helper.
     */
    protected void functionFindReplace(StringBuilder builder, List<String> parameters, String functionName) {
        if (parameters.size() == 2) {
            if (currentPattern != null) {
                String text = parameters.get(0);
                String replacement = parameters.get(1);
                log.debug("text: {}", text);
                log.debug("regex: {}, replacement: {}", currentPattern.toString(), replacement);
                // Uses the pattern previously set with set_regex_
                try {
                    Matcher matcher = currentPattern.matcher(text);
                    StringBuffer result = new StringBuffer();
                    while (matcher.find()) {
                        // replacement is not quoted, so '$1' inserts group 1: pattern 'a(b)' on
                        // 'xaby' with '$1' gives 'xby'.
                        matcher.appendReplacement(result, replacement);
                    }
                    matcher.appendTail(result);
                    builder.append(result.toString());
                } catch (Exception exception) {
                    // When appendReplacement throws, for example for a group reference the pattern
                    // lacks, nothing is appended, because the builder is written only after the
                    // loop.
                    log.debug("Exception: {}", exception.toString());
                }
            } else {
                log.error("Current pattern for findReplace not available indicating " +
                        "either an syntax error or not being set previous to findReplace use.");
            }
        } else {
            log.error("Function parameter count is not 2. Ignore {}", functionName);
        }
    }
    
    protected void functionUserName(StringBuilder builder, List<String> parameters, String functionName) {
        if (parameters.size() == 1) {
            String userString = parameters.get(0);
            // The name is looked up as given, without the lower-casing that setActingUser applies;
            // the display name is appended.
            ApplicationUser user = Utilities.lookupUser(userString);
            if (user != null) {
                builder.append(user.getDisplayName());
            } else {
                log.error("User not found for user name lookup with key: {}", userString);
            }
        } else {
            log.error("Function parameter count is not 1. Ignore {}", functionName);
        }
    }
    
    protected void functionGroupMemberList(StringBuilder builder, List<String> parameters, String functionName) {
        if (parameters.size() == 1) {
            String group = parameters.get(0);
            log.debug("group member list: {}", group);
            appendGroupMemberList(builder, group);
        } else {
            log.error("Function parameter count is not 1. Ignore {}", functionName);
        }
    }
    
    /**
     * Parameters: project key, version, request (startDate, releaseDate or id, in any case) and an
     * optional date format passed to Utilities.getDateAsStringDefaultDMY, for example
     * versionInfo(PRJ,1.0,releaseDate,yyyy-MM-dd).
     */
    protected void functionVersionInfo(StringBuilder builder, List<String> parameters, String functionName) {
        log.debug("version info function parameters: {}", parameters);
        if ((parameters.size() >= 3) && parameters.size() <= 4) {
            String projectString = parameters.get(0);
            String versionString = parameters.get(1);
            String request = parameters.get(2);
            String dateFormat = (parameters.size() > 3) ? parameters.get(3) : null;
            Long projectId = getProjectId(functionName, parameters.get(0));
            if (projectId == null) {
                log.error("Project not found for project: {}.", projectString);
            } else {
                Project project = projectManager.getProjectObj(projectId);
                Collection<Version> projectVersions = project.getVersions();
                // The version text is resolved against the project's versions by
                // Utilities.findVersion; null means nothing is appended.
                Version version = Utilities.findVersion(versionString, projectVersions);
                if (version == null) {
                    log.error("Version not found: {}, in project: {}.", versionString, projectString);
                } else {
                    String value = null;
                    if (request.equalsIgnoreCase("startDate")) {
                        value = Utilities.getDateAsStringDefaultDMY(version.getStartDate(), dateFormat);
                    } else if (request.equalsIgnoreCase("releaseDate")) {
                        value = Utilities.getDateAsStringDefaultDMY(version.getReleaseDate(), dateFormat);
                    } else if (request.equalsIgnoreCase("id")) {
                        value = Utilities.clean(version.getId());
                    } else {
                        log.error("Invalid request for version information: {}. Valid requests are: {}.",
                            request, "startDate, releaseDate, id");
                    }
                    if (value != null) {
                        log.debug("version info for {}: {}", request, value);
                        builder.append(value);
                    }
                }
            }
        } else {
            log.debug("parameters: {}", parameters);
            log.error("Function parameter count ({}) is not 3 or 4. Ignore {}", parameters.size(), functionName);
        }
    }
    
    // some version related need only one param
    protected void functionVersionRelated(StringBuilder builder, List<String> parameters, String functionName) {
        // Every function here takes the project key as its first parameter; an unknown key logs an
        // error in getProjectId and appends nothing.
        if (parameters.size() > 0) {
            Long projectId = getProjectId(functionName, parameters.get(0));
            if (projectId != null) {
                try {
                    String value = "";
                    if (functionName.equalsIgnoreCase(EARLIEST_UNRELEASED_VERSION)) {
                        // Earliest unreleased is the unreleased version with the lowest sequence
                        // and latest released the released one with the highest sequence, archived
                        // versions included in both. An empty set makes first() or last() throw
                        // NoSuchElementException, which is caught, so nothing is appended.
                        value = getSortedVersions(projectId, false, true, true).first().getName();
                    } else if (functionName.equalsIgnoreCase(LATEST_RELEASED_VERSION)) { // include archived
                        value = getSortedVersions(projectId, true, false, true).last().getName();
                    } else if (functionName.equalsIgnoreCase(VERSION_ID)) {
                        // versionId needs the exact, case-sensitive version name as its second
                        // parameter; with no match, an empty value is appended.
                        if (parameters.size() == 2) {
                            for(Version version : versionManager.getVersions(projectId)) {
                                if (version.getName().equals(parameters.get(1))) {
                                    value = version.getId().toString();
                                    break;
                                }
                            }
                        } else {
                            log.error("Function requires project key and name parameters. Ignore {}.", functionName);
                        }
                    }
                    log.debug("match function value: {}", value);
                    builder.append(Utilities.clean(value));
                } catch (NoSuchElementException exception) {
                    // Nothing to do if no version for match is available
                }
            }
        } else {
            log.error("Parameter count is not > 0. Ignore function.");
        }
    }
    
    protected void functionComponentLead(StringBuilder builder, List<String> parameters, String functionName) {
        // Parameters: project key and component name; extra parameters are ignored.
        if (parameters.size() > 1) {
            String projectString = parameters.get(0);
            String component = parameters.get(1);
            log.debug("component: {}", component);
            if (StringUtils.isNotBlank(component)) {
                Long projectId = getProjectId(functionName, projectString);
                if (projectId != null) {
                    ProjectComponentManager projectComponentManager = (ProjectComponentManager)
                            ComponentAccessor.getComponent(ProjectComponentManager.class);
                    // Looked up by component name within the project; an unknown component appends
                    // nothing and logs nothing.
                    ProjectComponent projectComponent = projectComponentManager.findByComponentName(projectId, component);
                    if (projectComponent != null) {
                        String lead = Utilities.clean(projectComponent.getLead());
                        log.debug("component lead: {}", lead);
                        builder.append(lead);
                    }
                } else {
                    log.error("Project not found for project: {}.", projectString);
                }
            } else {
                log.error("Component '{}' not found for project: {}. Ignore " + functionName + ".",
                        component, projectString);
            }
        } else {
            log.error("Function parameter count is not 2. Ignore {}", functionName);
        }
    }
    
    /**
     * Resolves a project by key only. Returns null after logging when the parameter is null or no
     * project has that key.
     */
    protected Long getProjectId(String functionName, String parameter) {
        Long projectId = null;
        if (parameter == null) {
            log.error("Project parameter is required for {}", functionName);
        } else {
            Project project = projectManager.getProjectObjByKey(parameter);
            if (project == null) {
                log.error("Project key not found for {}", parameter);
            } else {
                projectId = project.getId();
            }
        }
        return projectId;
    }
    
    protected boolean appendJqlResultReplace(StringBuilder builder, String name) {
        // With three issues, jql_result_2 appends the second issue's key, jql_result_0 or
        // jql_result_4 logs a warning and appends nothing, jql_result_count appends 3, and
        // jql_result_list appends all three keys joined by commas.
        if (jqlResultIssueList != null) {
            Matcher matcher = jqlResultNumberPattern.matcher(name);
            if (matcher.matches()) {
                int number = Integer.parseInt(matcher.group(1));
                if ((number > 0) && (number <= jqlResultIssueList.size())) {
                    builder.append(jqlResultIssueList.get(number - 1).getKey());
                } else {
                    log.warn("JQL issue number {} not in range {}", number, jqlResultIssueList.size());
                }
            } else if (name.equalsIgnoreCase(JQL_RESULT_PREFIX + JQL_COUNT)) {
                builder.append(jqlResultIssueList.size());
            } else if (name.equalsIgnoreCase(JQL_RESULT_PREFIX + JQL_LIST)) {
                builder.append(Utilities.issueListToSeparatedString(jqlResultIssueList, ","));
            } else {
                // Other jql_result_ names return false and continue down compareAndAppend's chain,
                // where they end as known-prefix names and append nothing.
                return false;
            }
        }
        return true;
    }
    
    /**
     * True for the bare name or for the name followed by '(...)'; 'created(yyyy)' matches
     * CREATED_DATE, while 'createdby' and 'created)' do not. charAt stays in range because a name
     * that starts with compareString and differs from it is longer.
     */
    protected boolean matchesWithFormat(String name, String compareString) {
        return ((name.equals(compareString)) ||
                ((name.startsWith(compareString)) && (name.endsWith(")")) && (name.charAt(compareString.length()) == '(')));
    }
    
    /**
     * Uses the text between the '(' right after compareString and the final ')' as the format, so
     * 'now(HH:mm)' gives 'HH:mm'; any other name keeps defaultFormat.
     */
    protected String getTimestampAsString(Timestamp timestamp, String defaultFormat, String name, String compareString) {
        String dateFormat = defaultFormat;
        if ((name.endsWith(")")) && (name.charAt(compareString.length()) == '(')) {
            dateFormat = name.substring(compareString.length() + 1, name.length() - 1); // ensure closing ) is removed
            log.debug("date format: {}", dateFormat);
        }
        return Utilities.getTimestampAsString(timestamp, dateFormat);
    }
    
    protected SortedSet<Version> getSortedVersions(Long projectId, boolean includeReleased, boolean includeUnreleased, boolean includeArchive) {
        // sortedset requires an comparator. Since we are sorting versions, the comparator is hard coded here.
        SortedSet<Version> set = new TreeSet<Version>(new Comparator<Version>() {
            // Orders versions by sequence; TreeSet treats two versions with equal sequence as one
            // element.
            @Override
            public int compare(Version version1, Version version2) {
                return version1.getSequence().compareTo(version2.getSequence());
            }
        });
        
        // A null projectId gives an empty set, which the callers treat as no version found.
        if (projectId != null) {
            if (includeReleased) {
                set.addAll(versionManager.getVersionsReleased(projectId, includeArchive));
            }
            if (includeUnreleased) {
                set.addAll(versionManager.getVersionsUnreleased(projectId, includeArchive));
            }
        }
        return set;
    }
    
    protected String getTransitionField(String field) {
        String result = "";
        if (field != null) {
            // Names here are compared case-sensitively, unlike in compareAndAppend.
            if (field.equals("comment")) {
                result = (String) transientVariables.get(field);
                
            } else if ((field.equals(USER_ID)) || (field.equals("user_name"))) {
            	// Uses the transition caller or logged-in user and ignores any acting user set on
            	// this helper.
            	ApplicationUser user = getOriginalTransitionUser();
                if (user != null) {
                    result = (field.equals(USER_ID)) ? user.getName() : user.getDisplayName();
                }
            } else if (field.equals("attachment")) {
                // Attachments added by the transition are taken from the change items
                // since they include the new value.
                @SuppressWarnings("unchecked")
                List<ChangeItemBean> changeItemBeans = (List<ChangeItemBean>) transientVariables.get("changeItems");
                // Only change items of the system Attachment field are used; the 'to' value of
                // each is collected and joined with commas.
                List<String> transitionAttachmentIds = new ArrayList<String>();
                if (changeItemBeans != null) {
                    for (ChangeItemBean itemBean : changeItemBeans) {
                        if (itemBean.getField().equals("Attachment") && itemBean.getFieldType().equals("jira")) {
                            transitionAttachmentIds.add(itemBean.getTo());
                        }
                    }
                    if (transitionAttachmentIds.isEmpty()) {
                        log.debug("Could not find transition attachments. Tip: Make sure the " +
                        "post function is set after the change history step");
                    }
                }  else {
                    log.debug("Could not find transition attachments. Make sure the " +
                        "post function is set after the change history step");
                }
                result = Utilities.collectionToSeparatedString(transitionAttachmentIds, ",");
                
            } else {
                // Other names become a custom field id when such a field exists and are then read
                // from the transitioned issue's modified fields, so only values changed in this
                // transition resolve; unchanged fields yield an empty string.
                CustomField customField = lookupCustomField(field);
                if (customField != null) {
                    log.debug("Using {} for {}", customField.getId(), field);
                    field = customField.getId();
                }
                MutableIssue issue = Utilities.getIssueBeingTransitioned(transientVariables);
                if (issue != null) {
                    Map<String, ModifiedValue> modifiedMap = issue.getModifiedFields();
                    if (modifiedMap != null) {
                        ModifiedValue modifiedValue = modifiedMap.get(field);
                        if (modifiedValue != null) {
                            // use plain clean()
                            result = Utilities.clean(modifiedValue.getNewValue());
                            log.debug("transition field: {} found and replaced with: {}", field, result);
                        } else {
                            log.debug("transition field: {} not found in transition fields. " +
                                    "Ignore and replaced with blank.", field);
                            Utilities.logModifiedFields(issue, true);
                        }
                    }
                }
            }
        }
        return Utilities.clean(result);
    }
    
    protected String getCliReplaceField(String field) {
        String result = "";
        if (!StringUtils.isBlank(field) && (propertySet != null)) {
            // For example, field 'abc' reads the key org.ellaria.jira.acli.cli_replace_abc.
            result = propertySet.getString(CLI_REPLACE_MAP_KEY + field);
            log.debug("get property with key: {}, result: {}", CLI_REPLACE_MAP_KEY + field, result);
        }
        return Utilities.clean(result);
    }
    
    /**
     * Gets a string property with the given key from the property set.
     */
    protected String getProperty(String name) {
        // Unlike cli_replace_, the key is used exactly as given, with no package prefix.
        String result = "";
        if (!StringUtils.isBlank(name) && (propertySet != null)) {
            result = propertySet.getString(name);
            log.debug("get property with key: {}, result: {}", name, result);
        }
        return Utilities.clean(result);
    }
    
    /**
     * Get the current user performing an operation. This user is bound to the transient variables
     * registered in the workflow transition context.
     * 
     * @return user object that is performing the transition. If not found, then return current
     * authentication context user.
     */
    public ApplicationUser getTransitionUser() {
        // Resolved lazily and cached: first from the acting argument in args, then from the
        // transition caller or logged-in user. The cache lasts until setActingUser or
        // setEntryIssue replaces it.
        if ((actingUser == null) && (args != null)) {
            setActingUser(args.get(FIELD_NAME_ACTING));
        }
        if (actingUser == null) {
            actingUser = getOriginalTransitionUser();
        }
        log.debug("get transition user: {}", actingUser);
    	return actingUser;
    }
    
    public ApplicationUser getOriginalTransitionUser() {
    	ApplicationUser user = null;
    	try {
    		// Reads the caller from transientVariables through WorkflowUtil; an exception there is
    		// logged at debug level and treated as no user.
    		user = WorkflowUtil.getCallerUser(transientVariables);    
		} catch (Exception exception) {
			// handles exceptions from getting the user from transitions, but not the transient vars.
            log.debug("Ignore exception trying to retrieve transition user: {}", exception.toString());
        }
		
		// Falls back to the logged-in user. Unlike getTransitionUser, this method never caches its
		// result or consults the acting user.
		if (user == null) {
            user = getAuthenticationContext().getLoggedInUser();
            log.debug("Could not find the transition user, will have to use logged in user instead: " + user);
		}
		
    	return user;
    }
}
