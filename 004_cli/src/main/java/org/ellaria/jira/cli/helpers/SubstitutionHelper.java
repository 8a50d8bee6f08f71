/*
 * Expands substitution names (such as %same%) into text for the Jira command line client,
 * extending the default helper with issue, user, group, role, function and query-result lookups.
 * Callers first load context through the setters: entry, entry parent, original and parent issues,
 * arguments, regex matchers and a JQL result list. compareAndAppend then lets the superclass try
 * the name, then tries each prefix family in a fixed order, appending to a shared builder and
 * reporting whether the name was handled. Issue fields go through appendWhenMatch, which strips
 * the prefix, tries a generic field lookup and then a series of named pseudo-fields.
 */
package org.ellaria.jira.cli.helpers;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.helpers.DefaultSubstitutionHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.converters.Converter;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteUser;
import org.ellaria.jira.cli.objects.RemoteVersion;

public class SubstitutionHelper extends DefaultSubstitutionHelper {
    // common substitutions
    public static final String METHOD_PREFIX = "method:";
    /**
     * Name that is accepted but expands to nothing; compareAndAppend only logs it at debug level.
     */
    public static final String SAME = "same";
    public static final String USER_NAME = "user_name";

    public static final String PROJECT = "project";
    public static final String PROJECT_ID = "project_id";
    public static final String PROJECT_NAME = "project_name";
    public static final String PROJECT_CATEGORY = "project_category";
    public static final String PROJECT_LEAD = "project_lead";
    public static final String PROJECT_DEFAULT_SECURITY = "project_default_security";
    public static final String PROJECT_DEFAULT_SECURITY_ID = "project_default_security_id";
    public static final String KEY = "key";
    public static final String ID = "id";
    public static final String ISSUETYPE2 = "issue_type";
    public static final String AUTOMATIC_ASSIGNEE = "automatic_assignee";
    public static final String COMPONENT_DESCRIPTIONS = "component_descriptions";
    public static final String AFFECTED_VERSIONS = "affected_versions";
    public static final String AFFECTS_VERSIONS = "affects_versions";
    public static final String FIXED_VERSIONS = "fixed_versions";
    public static final String FIX_VERSIONS = "fix_versions";
    public static final String LABELS = "labels";
    public static final String LABELS_COMMA_SEPARATED = "labels_comma_separated";
    public static final String VOTES = "votes";
    public static final String VOTERS = "voters";
    public static final String WATCHES = "watches";
    public static final String WATCHERS = "watchers";
    public static final String TIME_SPENT = "time_spent";
    public static final String ESTIMATE = "estimate";
    public static final String ORIGINAL_ESTIMATE = "original_estimate";
    public static final String SECURITY_LEVEL = "security_level";
    public static final String DUE_DATE = "duedate";
    public static final String RESOLUTION_DATE = "resolution_date";
    public static final String RESOLUTION_DATE2 = "resolutiondate";
    public static final String RESOLUTION = "resolution";
    public static final String COMMENTS = "comments";

    // prefixes
    public static final String PARENT_PREFIX = "parent_";
    public static final String ORIGINAL_PREFIX = "original_";
    public static final String ENTRY_PREFIX = "entry_";
    public static final String ENTRY_PARENT_PREFIX = "entry_parent_";
    /**
     * An empty prefix makes appendWhenMatch treat every name as matching and strip nothing from
     * it.
     */
    public static final String BLANK_PREFIX = "";
    public static final String TRANSITION_PREFIX = "transition_";
    public static final String CLI_REPLACE_PREFIX = "cli_replace_";
    public static final String DUMMY_PREFIX = "_";
    public static final String GROUP_PREFIX = "group_";
    public static final String ROLE_PREFIX = "role_";
    public static final String VALUES_PREFIX = "values_";
    public static final String JQL_RESULT_PREFIX = "jql_result_";

    /**
     * Suffixes after JQL_RESULT_PREFIX, giving the names jql_result_count and jql_result_list.
     */
    public static final String JQL_COUNT = "count";
    public static final String JQL_LIST = "list";

    public static final String FIELD_NAME_ACTING = "field.acting";

    /**
     * Scanned in order by startsWithKnownPrefixes; "entry_parent_" is not listed, but any such
     * name already starts with "entry_".
     */
    protected static final String[] KNOWN_PREFIXES = {PARENT_PREFIX, ORIGINAL_PREFIX, ENTRY_PREFIX, TRANSITION_PREFIX,
            CLI_REPLACE_PREFIX, GROUP_PREFIX, ROLE_PREFIX, VALUES_PREFIX, "function_", JQL_RESULT_PREFIX};


    /**
     * Function names below are compared case-insensitively by appendFunctionReplace and
     * functionVersionRelated.
     */
    public static final String EARLIEST_UNRELEASED_VERSION = "earliestUnreleasedVersion";
    public static final String LATEST_RELEASED_VERSION = "latestReleasedVersion";
    public static final String VERSION_ID = "versionId";
    public static final String FIELD_VALUE = "fieldValue";
    public static final String FUNCTION_USER_NAME = "userName";
    public static final String FUNCTION_GROUP_MEMBER_LIST = "groupMemberList";
    public static final String FUNCTION_VERSION_INFO = "versionInfo";
    public static final String FUNCTION_COMPONENT_LEAD = "componentLead";

    public static final String CLI_PACKAGE = "org.ellaria.jira.acli.";
    /**
     * Same text as CLI_REPLACE_PREFIX; it is joined to CLI_PACKAGE to form the map key below.
     */
    public static final String CLI_REPLACE_POSTFIX = "cli_replace_";
    /**
     * Resolves to "org.ellaria.jira.acli.cli_replace_".
     */
    public static final String CLI_REPLACE_MAP_KEY = CLI_PACKAGE + CLI_REPLACE_POSTFIX;


    /**
     * Each accessor wraps the issue for one role; compareAndAppend tests the accessor for null
     * before fetching its issue, so an unset role just skips its prefix family.
     */
    protected IssueAccessor entryIssueAccessor;
    protected IssueAccessor entryParentIssueAccessor;
    protected IssueAccessor originalIssueAccessor;
    /**
     * Filled lazily by getParentIssueAccessor from the original issue when not set directly; once
     * filled, a later setOriginalIssue does not replace it.
     */
    protected IssueAccessor parentIssueAccessor;
    protected Map<String, Object> transientVariables;
    protected Map<String, String> args;
    /**
     * Keyed by pattern number; a second addMatcher with the same number replaces the earlier
     * matcher, while the key keeps its first insertion position.
     */
    protected final LinkedHashMap<Integer, Matcher> matchers = new LinkedHashMap<Integer, Matcher>();

    /**
     * Used with matches(), so the whole name must be the prefix plus one or more non-percent
     * characters; for "group_devs" group 1 is "devs". The pattern is case-sensitive, unlike the
     * lowercase prefix test in compareAndAppend.
     */
    protected static final Pattern groupPattern = Pattern.compile(GROUP_PREFIX + "([^%]+)");
    protected static final Pattern rolePattern = Pattern.compile(ROLE_PREFIX + "([^%]+)");
    /**
     * Group 1 is the whole text after the prefix, group 2 the name before any parenthesis, and
     * group 3 the optional argument text inside one pair of parentheses.
     */
    protected static final Pattern valuesPattern = Pattern.compile(VALUES_PREFIX + "(([^%(]+)(?:\\(([^%]+)\\)){0,1})");
    /**
     * Group 1 is the function name and group 2 the optional text inside one pair of parentheses;
     * for "function_userName(a)" they are "userName" and "a", and for "function_userName" group 2
     * is null.
     */
    protected static final Pattern functionPattern = Pattern.compile("function_" + "([^%(]+)(?:\\(([^%]+)\\)){0,1}");
    /**
     * Accepts either "function_" or "values_" and, unlike the two patterns above, allows any
     * characters, percent signs included, inside the parentheses.
     */
    protected static final Pattern qualifierPattern = Pattern.compile("((?:function_|values_)(([^%(]+)(?:\\((.+)\\)){0,1}))");
    /**
     * Only digits may follow the prefix, so "jql_result_3" matches with group 1 "3" while
     * "jql_result_count" does not.
     */
    protected static final Pattern jqlResultNumberPattern = Pattern.compile(JQL_RESULT_PREFIX + "(\\d+)");
    /**
     * Ordered list whose positions are addressed one-based by jql_result_N names.
     */
    protected List<RemoteIssue> jqlResultIssueList;

    protected final JiraClient client;


    /**
     * Keeps the client as its Jira type so the Jira helpers can be reached; the superclass
     * receives the same instance.
     */
    public SubstitutionHelper(JiraClient client) {
        super(client);
        this.client = client;
    }

    /**
     * Builds a new accessor only when none exists or its key differs from the new issue's key, so
     * repeated calls for the same issue keep the existing accessor.
     */
    public void setEntryIssue(RemoteIssue remoteIssue) {
        if (entryIssueAccessor == null ||
                !entryIssueAccessor.keyEquals(remoteIssue.getKey())) {
            entryIssueAccessor = new IssueAccessor(client, remoteIssue);
        }
    }
    /**
     * Unlike the RemoteIssue overload, this always builds a new accessor from the issue text and
     * date format, and that construction can throw a remote error.
     */
    public void setEntryIssue(String issue, String dateFormat) throws CliClient.RemoteRestException {
        entryIssueAccessor = new IssueAccessor(client, issue, dateFormat);
    }

    public IssueAccessor getEntryIssueAccessor() {
        return entryIssueAccessor;
    }

    /**
     * Throws NullPointerException when no entry issue was set, since the accessor is dereferenced
     * directly.
     */
    public RemoteIssue getEntryIssue() throws CliClient.ClientException, CliClient.RemoteRestException {
        return getEntryIssueAccessor().getIssue();
    }

    /**
     * Same reuse rule as setEntryIssue, compared against the current entry parent accessor.
     */
    public void setEntryParentIssue(RemoteIssue remoteIssue) {
        if (entryParentIssueAccessor == null ||
                !entryParentIssueAccessor.keyEquals(remoteIssue.getKey())) {
            entryParentIssueAccessor = new IssueAccessor(client, remoteIssue);
        }
    }
    public void setEntryParentIssue(String issue, String dateFormat) throws CliClient.RemoteRestException {
        entryParentIssueAccessor = new IssueAccessor(client, issue, dateFormat);
    }

    /**
     * The entry parent issue that was set, else the entry issue's parent. It throws
     * NullPointerException when neither was set.
     */
    public RemoteIssue getEntryParentIssue() throws CliClient.ClientException, CliClient.RemoteRestException {
        // An entry parent set directly takes precedence over the entry issue's own parent.
        if (entryParentIssueAccessor != null) {
            return entryParentIssueAccessor.getIssue();
        }
        return getEntryIssueAccessor().getParentIssueAccessor().getIssue();
    }

    /**
     * Always replaces the accessor; a parent already cached from the earlier original issue is not
     * reset here.
     */
    public void setOriginalIssue(RemoteIssue issue) {
        originalIssueAccessor = new IssueAccessor(client, issue);
    }
    public void setOriginalIssue(String issue, String dateFormat) throws CliClient.RemoteRestException {
        originalIssueAccessor = new IssueAccessor(client, issue, dateFormat);
    }

    public IssueAccessor getOriginalIssueAccessor() {
        return originalIssueAccessor;
    }

    /**
     * Throws NullPointerException when no original issue was set.
     */
    public RemoteIssue getOriginalIssue() throws CliClient.ClientException, CliClient.RemoteRestException {
        return getOriginalIssueAccessor().getIssue();
    }

    public void setParentIssue(RemoteIssue issue) {
        parentIssueAccessor = new IssueAccessor(client, issue);
    }

    public void setParentIssue(RemoteIssue issue, Converter converter) {
        parentIssueAccessor = new IssueAccessor(client, issue, converter);
    }

    public void setParentIssue(String issue, String dateFormat) throws CliClient.RemoteRestException {
        parentIssueAccessor = new IssueAccessor(client, issue, dateFormat);
    }

    /**
     * Relies on the fallback in getParentIssueAccessor and throws NullPointerException when that
     * still returns null.
     */
    public RemoteIssue getParentIssue() throws CliClient.ClientException, CliClient.RemoteRestException {
        return getParentIssueAccessor().getIssue();
    }

    /**
     * Can return null when neither a parent nor an original issue was set, or when the original
     * issue's parent cannot be reached.
     */
    public IssueAccessor getParentIssueAccessor() {
        // when no parent was set, fall back to the parent of the original issue
        if (parentIssueAccessor == null && originalIssueAccessor != null) {
            try {
                // A successful lookup is stored in the field, so later calls skip this block;
                // after a failure the field stays null and the lookup is tried again on the next
                // call.
                parentIssueAccessor = getOriginalIssueAccessor().getParentIssueAccessor();
            } catch (CliClient.ClientException e) {
                // ignore - can happen with no parent
            } catch (CliClient.RemoteRestException e) {
                // ignore - can happen with no parent
            }
        }
        return parentIssueAccessor;
    }

    public Map<String, Object> getTransientVariables() {
        return transientVariables;
    }

    public Map<String, String> getArgs() {
        return args;
    }

    public void setArgs(Map<String, String> args) {
        this.args = args;
    }

    /**
     * Stores a regex matcher under its pattern number; see the matchers field for the duplicate
     * rule.
     */
    public void addMatcher(Integer patternNumber, Matcher matcher) {
        matchers.put(patternNumber, matcher);
    }

    /**
     * The list is kept by reference here, not copied.
     */
    public void setJqlResult(List<RemoteIssue> issueList) {
        jqlResultIssueList = issueList;
    }

    /**
     * Returns true when the name was handled, even if nothing was appended, and false so the
     * caller can treat the name as unknown. Prefixes are tested on a lowercased copy, but the
     * original-case name is passed on, so the pattern-based handlers see the caller's spelling.
     */
    @Override
    protected boolean compareAndAppend(StringBuilder builder, String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        log.debug("find replace lookup for: " + name);
        String nameForCompare = name.toLowerCase();
        log.debug("original accessor: " + getOriginalIssueAccessor());

        // The superclass handlers get first chance; only names it rejects reach the Jira-specific
        // branches.
        if(!super.compareAndAppend(builder, name)) {
            // Branches run in order, and each condition both tests and appends; when a handler
            // returns false the next branch is tried. Role names need an original issue, whose
            // project supplies the role members. Because "entry_" is tested before
            // "entry_parent_", a name like "entry_parent_key" is first tried against the entry
            // issue as "parent_key" and reaches the entry parent branch only if that attempt does
            // not match.
            if (nameForCompare.equals(USER_NAME)) {
                // Expands to the current user's display name, or to nothing when no current user
                // is returned.
                RemoteUser remoteUser = client.getUserHelper().getCurrentUser();
                builder.append(remoteUser == null ? "" : remoteUser.getDisplayName());
            } else if ((nameForCompare.startsWith(GROUP_PREFIX) && appendGroupReplace(builder, name)) ||
                    ((nameForCompare.startsWith(ROLE_PREFIX) && getOriginalIssueAccessor() != null && appendRoleReplace(builder, name, getOriginalIssue().getProject())))) {
                // group or role processed
            } else if (nameForCompare.startsWith(JQL_RESULT_PREFIX) && appendJqlResultReplace(builder, name)) {
                // processed JQL result
            } else if (nameForCompare.startsWith(PARENT_PREFIX) &&
                    getParentIssueAccessor() != null && appendWhenMatch(builder, name, PARENT_PREFIX, getParentIssue())) {
                // processed parent field
            } else if (nameForCompare.startsWith(ORIGINAL_PREFIX) && getOriginalIssueAccessor() != null &&
                    appendWhenMatch(builder, name, ORIGINAL_PREFIX, getOriginalIssue())) {
                // processed original field
            } else if (nameForCompare.startsWith(ENTRY_PREFIX) && getEntryIssueAccessor() != null &&
                    appendWhenMatch(builder, name, ENTRY_PREFIX, getEntryIssue())) {
                // processed entry field
            } else if (nameForCompare.startsWith(ENTRY_PARENT_PREFIX) && (getEntryIssueAccessor() != null || entryParentIssueAccessor != null) &&
                    appendWhenMatch(builder, name, ENTRY_PARENT_PREFIX, getEntryParentIssue())) {
                // processed entry parent field
            } else if (nameForCompare.equals(SAME)) {
                // Nothing is appended, but the name still counts as handled.
                log.debug("%same% found in replace handling. May indicate a logic error.");
            } else {
                // Reached only when no branch handled the name.
                return false;
            }
        }
        return true;
    }

    @Override
    public String clean(Object value, String alternateAttribute) {
        // Passes the value unchanged to the superclass cleaning.
        Object result = value;
        return super.clean(result, alternateAttribute);
    }

    /**
     * The test is case-sensitive, so a name starting with "GROUP_" is not recognized here.
     */
    protected boolean startsWithKnownPrefixes(String name) {
        for (String prefix: KNOWN_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the prefix matched and the stripped name was resolved. For "original_key"
     * with prefix "original_", the stripped "key" is first offered to the generic field lookup
     * and, if that throws, is appended as the issue key.
     */
    protected boolean appendWhenMatch(StringBuilder builder, String name, String prefix, RemoteIssue issue) throws CliClient.RemoteRestException, CliClient.ClientException {
        log.debug("name: " + name + ", prefix: " + prefix + ", issue: " + issue + ", key: " + (issue == null ? "" : issue.getKey()));
        // The prefix test uses the lowercased name, so prefixes must be passed in lower case to
        // match.
        boolean result = prefix.equals(BLANK_PREFIX) || name.toLowerCase().startsWith(prefix);
        if (issue != null && result) {
            // The prefix length is cut from the original-case name, so field names keep their
            // spelling for appendByFieldName.
            String nameNoPrefix = name.substring(prefix.length());
            String nameForCompare = nameNoPrefix.toLowerCase();

            // "project" is answered with the project key before the generic field lookup, so a
            // field with that name is never consulted.
            if (nameForCompare.equals(PROJECT)) {
                builder.append(clean(issue.getProjectKey()));
            } else if (!appendByFieldName(builder, nameNoPrefix, issue)) {
                if (nameForCompare.equals(PROJECT_ID)) {
                    builder.append(clean(issue.getProject().getId()));
                } else if (nameForCompare.equals(PROJECT_NAME)) {
                    builder.append(clean(issue.getProject().getName()));
                } else if (nameForCompare.equals(PROJECT_CATEGORY)) {
                    // Category and lead need fuller project data, so the project on the issue is
                    // upgraded before it is read.
                    client.getIssueHelper().upgradeProject(issue);
                    builder.append(clean(issue.getProject().getProjectCategory().getName()));
                } else if (nameForCompare.equals(PROJECT_LEAD)) {
                    client.getIssueHelper().upgradeProject(issue);
                    builder.append(clean(issue.getProject().getLeadAsString()));
                } else if (nameForCompare.equals(KEY)) {
                    builder.append(clean(issue.getKey()));
                } else if (nameForCompare.equals(ID)) {
                    builder.append(clean(issue.getId()));
                } else if (nameForCompare.equals(COMPONENT_DESCRIPTIONS)) {
                    builder.append(clean(client.getIssueHelper().getComponentDescriptionList(issue)));
                } else if (nameForCompare.equals(AFFECTED_VERSIONS) || nameForCompare.equals(AFFECTS_VERSIONS)) {
                    builder.append(clean(issue.getAffectedVersions()));
                } else if (nameForCompare.equals(FIXED_VERSIONS) || nameForCompare.equals(FIX_VERSIONS)) {
                    builder.append(clean(issue.getFixVersions()));
                } else if (nameForCompare.equals(LABELS)) {
                    builder.append(clean(issue.getLabels()));
                } else if (nameForCompare.equals(LABELS_COMMA_SEPARATED)) {
                    // Each space becomes a comma, so labels "a b c" become "a,b,c".
                    builder.append(clean(issue.getLabels().replace(" ", ",")));
                } else if (nameForCompare.equals(WATCHERS)) {
                    // Watchers and voters are fetched by issue key and joined with commas, and
                    // unlike the other branches they are not passed through clean.
                    builder.append(CliUtils.listToSeparatedString(client.getVoteWatchHelper().getSimpleWatcherList(issue.getKey()), ","));
                } else if (nameForCompare.equals(VOTERS)) {
                    builder.append(CliUtils.listToSeparatedString(client.getVoteWatchHelper().getSimpleVoterList(issue.getKey()), ","));
                } else if (nameForCompare.equals(SECURITY_LEVEL)) {
                    builder.append(clean(issue.getSecurity()));
                } else if (matchesWithFormat(nameForCompare, RESOLUTION_DATE)) {
                    String value = issue.getResolutionDate();
                    if (value != null) {
                        // The resolution date is parsed with the pattern
                        // yyyy-MM-dd'T'HH:mm:ss.SSSZ and rewritten in the format that
                        // getDateFormatFromQualifier takes from the name, or in the client's
                        // dateFormat setting when that returns null; a null date skips the
                        // conversion.
                        String dateFormat = getDateFormatFromQualifier(name, "now");
                        value = CliUtils.convertDateStringNoException(value, "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                                (dateFormat != null ? dateFormat : client.getString("dateFormat")));
                    }
                    builder.append(clean(value));
                } else {
                    // Marks the name as unresolved, so compareAndAppend moves on to its next
                    // branch.
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Returns false only when the field helper throws; a null value appends nothing but still
     * returns true, which stops appendWhenMatch from trying its named cases.
     */
    protected boolean appendByFieldName(StringBuilder builder, String name, RemoteIssue issue) {
        boolean found = true;
        try {
            String value = client.getFieldHelper().getFieldValue(issue, name, false);
            if (value != null) {
                builder.append(value);
            }
        } catch (CliClient.RemoteRestException exception) {
            found = false;
            log.debug("Field lookup for " + name + " was not successful: " + exception.getMessage());
        } catch (CliClient.ClientException exception) {
            found = false;
            log.debug("Field lookup for " + name + " was not successful: " + exception.getMessage());
        }
        return found;
    }

    protected boolean appendGroupReplace(StringBuilder builder, String name) {
        log.debug("match group name: {}", name);
        // Matched against the original-case name; see groupPattern.
        Matcher matcher = groupPattern.matcher(name);
        if(matcher.matches()) {
            appendGroupMemberList(builder, matcher.group(1));
            return true;
        }
        return false;
    }

    protected void appendGroupMemberList(StringBuilder builder, String group) {
        try {
            // Integer.MAX_VALUE asks for all members; ids are joined with commas and no trailing
            // separator, so three members give "a,b,c".
            List<RemoteUser> userList = client.getUserHelper().getGroupUserList(group, Integer.MAX_VALUE, null);
            for(int i=0; i < userList.size(); i++) {
                if(i > 0) builder.append(",");
                builder.append(userList.get(i).getUserId());
            }
        } catch (CliClient.ClientException | CliClient.RemoteRestException exception) {
            // Errors are logged and the substitution expands to nothing instead of failing.
            log.error("Ignore replacement for '" + group + "'. Error: " + exception.toString());
        }
    }

    /**
     * Returns true whenever the name matches the role pattern, even if the lookup failed, so no
     * later branch of compareAndAppend is tried for it.
     */
    protected boolean appendRoleReplace(StringBuilder builder, String name, RemoteProject project) {
        log.debug("match role name: {}", name);
        Matcher matcher = rolePattern.matcher(name);
        if (matcher.matches()) {
            // replace project role
            String role = matcher.group(1);
            try {
                // The result is not used; a ClientException from this call is what the handler
                // below reports as the name not being a project role.
                client.getProjectRoleHelper().getProjectRole(project.getKey(), role);
                List<RemoteUser> list = client.getProjectRoleHelper().getUserList(project.getKey(), role, Integer.MAX_VALUE, null);
                // The set drops duplicate user ids, and the joined order follows HashSet iteration
                // rather than the order of the role's user list.
                Set<String> userIdList = new HashSet<String>();
                if (list.size() == 0) {
                    log.debug("No users found for project '" + role + "' for project " + project.getKey() + ".");
                }
                for (RemoteUser remoteUser: list) {
                    userIdList.add(remoteUser.getUserId());
                }
                builder.append(StringUtils.join(userIdList, ","));
            } catch (CliClient.ClientException exception) {
                log.error("Ignore replacement for '" + role + "' since it is not a project role for project " +
                        project.getKey() + ".");
            } catch (CliClient.RemoteRestException exception) {
                log.error("Ignore error getting role replacement for '" + role +
                        "' for project " + project.getKey() + ". Error: " + exception.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true for any name matching functionPattern, including unknown functions, wrong
     * parameter counts and names with no parentheses, where nothing is appended. Dispatch uses the
     * function name compared case-insensitively.
     */
    protected boolean appendFunctionReplace(StringBuilder builder, String name) {
        log.debug("match function for string: {}", name);
        Matcher matcher = functionPattern.matcher(name);
        if(matcher.matches()) {
            String functionName = matcher.group(1);
            // Group 2 is null when the name has no parenthesized part, and then no function runs.
            String parameterString = (matcher.groupCount() > 1 ? matcher.group(2) : null);
            log.debug("match function name: {}, parameterString: {}", functionName, parameterString);
            if(parameterString != null) {
                try {
                    // The parenthesized text is split into parameters as comma-separated values by
                    // CsvUtilities.
                    List<String> parameters = CsvUtilities.csvDataAsListWithSingleQuote(parameterString);
                    log.debug("parameter count: {}", parameters.size());
                    log.debug("parameters: {}", parameters);
                    // fieldValue takes an issue key and a field name and appends that field's
                    // string; the field is looked up by exact key in the issue's field map.
                    if(functionName.equalsIgnoreCase(FIELD_VALUE)) {
                        if(parameters.size() == 2) {
                            RemoteIssue issue = client.getIssueHelper().getRemoteIssueRestAllMeta(parameters.get(0));
                            String fieldString = parameters.get(1);
                            log.debug("issue: {}, field: {}", issue.getKey(), fieldString);
                            if(issue != null) {
                                Field field = issue.getFields().get(fieldString);
                                if(field != null) {
                                    String value = field.getString();
                                    log.debug("field value: {}", value);
                                    builder.append(value);
                                } else {
                                    log.error("Field '{}' not found for issue {}.", fieldString, issue.getKey());
                                }
                            }
                        } else {
                            log.error("Function parameter count is not 2. Ignore {}.", functionName);
                        }
                    } else if(functionName.equalsIgnoreCase(FUNCTION_USER_NAME)) {
                        functionUserName(builder, parameters, functionName);
                    } else if(functionName.equalsIgnoreCase(FUNCTION_GROUP_MEMBER_LIST)) {
                        functionGroupMemberList(builder, parameters, functionName);
                    } else if(functionName.toLowerCase().contains("version")) {
                        if(functionName.equalsIgnoreCase(FUNCTION_VERSION_INFO)) {
                            functionVersionInfo(builder, parameters, functionName);
                        } else {
                            functionVersionRelated(builder, parameters, functionName);
                        }
                    } else if(functionName.equalsIgnoreCase(FUNCTION_COMPONENT_LEAD)) {
                        functionComponentLead(builder, parameters, functionName);
                    } else {
                        log.error("Invalid function name for substitution: {}, full substitution attempt was: {}. Ignored.",
                                functionName, name);
                    }
                } catch (CliClient.ClientException | CliClient.RemoteRestException exception) {
                    // Failures reach only the debug log, leaving the substitution empty.
                    log.debug("Error doing function replacement for '" + functionName + "'. Error: " + exception.getMessage());
                }
            }
            return true;
        } else {
            log.debug("No function match for: {}", name);
        }
        return false;
    }

    /**
     * Looks up one user from the single parameter and appends the display name; a missing user is
     * logged and lookup errors are swallowed.
     */
    protected void functionUserName(StringBuilder builder, List<String> parameters, String functionName) {
        if(parameters.size() == 1) {
            String userString = parameters.get(0);
            try {
                RemoteUser user = client.getUserHelper().getRemoteUser(userString, false);
                if(user != null) {
                    builder.append(user.getDisplayName());
                } else {
                    log.error("User not found for user name lookup with key: {}", userString);
                }
            } catch (CliClient.ClientException | CliClient.RemoteRestException e) {
                // ignore missing replacement
            }
        } else {
            log.error("Function parameter count is not 1. Ignore {}", functionName);
        }
    }

    /**
     * Delegates to appendGroupMemberList with the single group parameter.
     */
    protected void functionGroupMemberList(StringBuilder builder, List<String> parameters, String functionName) {
        if(parameters.size() == 1) {
            String group = parameters.get(0);
            log.debug("group member list: {}", group);
            appendGroupMemberList(builder, group);
        } else {
            log.error("Function parameter count is not 1. Ignore {}", functionName);
        }
    }

    /**
     * Accepts three or four parameters, with project, version and request in the first three
     * positions. The version is found by name or id, ignoring case, among the project's versions,
     * and only the request "id" appends a value.
     */
    protected void functionVersionInfo(StringBuilder builder, List<String> parameters, String functionName) {
        log.debug("version info function parameters: {}", parameters);
        if(parameters.size() >= 3 && parameters.size() <= 4) {
            String projectString = parameters.get(0);
            String versionString = parameters.get(1);
            String request =  parameters.get(2);
            String project = parameters.get(0);
            try {
                RemoteProject remoteProject = client.getProjectHelper().getProjectInternal(project);
                RemoteVersion version = (RemoteVersion)RemoteVersion.findByNameOrIdIgnoreCase(versionString, remoteProject.getVersions());
                if(version == null) {
                    log.error("Version '" + versionString + "' not found in project '" + projectString + "'.");
                } else {
                    String value = null;
                    if(request.equalsIgnoreCase("startDate") || request.equalsIgnoreCase("releaseDate")) {
                        // date requests produce no value
                    } else if(request.equalsIgnoreCase("id")) {
                        // For request "id" the version id passes through clean before it is
                        // appended.
                        value = clean(version.getId());
                    } else {
                        log.error("Invalid request for version information: {}. Valid requests are: {}.",
                                request, "startDate, releaseDate, id");
                    }
                    if(value != null) {
                        log.debug("version info for {}: {}", request, value);
                        builder.append(value);
                    }
                }
            } catch (CliClient.ClientException | CliClient.RemoteRestException exception) {
                log.error("Error substituting version information for '" + versionString + "' in project " +
                        "'" + projectString + "'.");
            }
        } else {
            log.debug("parameters: {}", parameters);
            log.error("Function parameter count ({}) is not 3 or 4. Ignore {}", parameters.size(), functionName);
        }
    }

    /**
     * The first parameter names the project; getProjectId logs and returns null when it cannot be
     * resolved, which skips the rest.
     */
    protected void functionVersionRelated(StringBuilder builder, List<String> parameters, String functionName) {
        if(parameters.size() > 0) {
            Long projectId = getProjectId(functionName, parameters.get(0));
            if(projectId != null) {
                try {
                    String value = "";
                    // The earliest unreleased version is the first entry of the sequence-ordered
                    // unreleased set and the latest released version is the last entry of the
                    // released set; a name matching neither appends the cleaned empty string.
                    if(functionName.equalsIgnoreCase(EARLIEST_UNRELEASED_VERSION)) {
                        value = getSortedVersions(projectId, false, true, false).first().getName();
                    } else if(functionName.equalsIgnoreCase(LATEST_RELEASED_VERSION)) {
                        value = getSortedVersions(projectId, true, false, false).last().getName();
                    }
                    log.debug("match function value: {}", value);
                    builder.append(clean(value));
                } catch (NoSuchElementException e) {
                    // ignore missing replacement
                }
            }
        } else {
            log.error("Parameter count is not > 0. Ignore function.");
        }
    }

    /**
     * Needs at least two parameters, project then component; a blank component is logged as not
     * found.
     */
    protected void functionComponentLead(StringBuilder builder, List<String> parameters, String functionName) {
        if(parameters.size() > 1) {
            String projectString = parameters.get(0);
            String component = parameters.get(1);
            log.debug("component: {}", component);
            if (!StringUtils.isNotBlank(component)) {
                log.error("Component '{}' not found for project: {}. Ignore " + functionName + ".",
                        component, projectString);
            }
        } else {
            log.error("Function parameter count is not 2. Ignore {}", functionName);
        }
    }

    /**
     * Resolves a project key through the project helper and returns its id, or null when the
     * parameter is null, the project is not found or the lookup throws; each of these cases is
     * logged as an error.
     */
    protected Long getProjectId(String functionName, String parameter) {
        Long projectId = null;
        if (parameter == null) {
            log.error("Project parameter is required for {}", functionName);
        } else {
            try {
                // check for project key
                RemoteProject project = client.getProjectHelper().getRemoteProject(parameter);
                if (project == null) {
                    log.error("Project key not found for {}", parameter);
                } else {
                    projectId = project.getId();
                }
            } catch (CliClient.ClientException exception) {
                log.error("Error getting project information for '" + parameter + "'.");
            } catch (CliClient.RemoteRestException exception) {
                log.error("Error getting project information for '" + parameter + "'.");
            }
        }
        return projectId;
    }

    /**
     * Handles three forms: jql_result_N appends the key of the Nth issue counting from 1,
     * jql_result_count the list size, and jql_result_list all keys joined. With three issues,
     * "jql_result_2" appends the second key and "jql_result_4" only logs a warning.
     */
    protected boolean appendJqlResultReplace(StringBuilder builder, String name) {
        if (jqlResultIssueList != null) {
            Matcher matcher = jqlResultNumberPattern.matcher(name);
            if (matcher.matches()) {
                // parseInt throws NumberFormatException for a digit string too long for an int.
                int number = Integer.parseInt(matcher.group(1));
                // One-based range check: 0 and numbers above the size are rejected, so get(number
                // - 1) stays in bounds.
                if (number > 0 && number <= jqlResultIssueList.size()) {
                    builder.append(jqlResultIssueList.get(number - 1).getKey());
                } else {
                    log.warn("JQL issue number {} not in range {}",
                            number, jqlResultIssueList.size());
                }
            } else if (name.equalsIgnoreCase(JQL_RESULT_PREFIX + JQL_COUNT)) {
                builder.append(jqlResultIssueList.size());
            } else if (name.equalsIgnoreCase(JQL_RESULT_PREFIX + JQL_LIST)) {
                builder.append(CliUtils.listToSeparatedString(RemoteIssue.getIssueKeyList(jqlResultIssueList)));
            } else {
                // Other jql_result_ names return false, so compareAndAppend tries its later
                // branches.
                return false;
            }
        }
        return true;
    }

    /**
     * Versions are ordered by their sequence value, and two versions with equal sequence compare
     * as equal, so a TreeSet keeps only one of them.
     */
    protected SortedSet<RemoteVersion> getSortedVersions(Long projectId, boolean includeReleased,
                                                         boolean includeUnreleased, boolean includeArchive) {
        return new TreeSet<RemoteVersion>(new Comparator<RemoteVersion>() {
            @Override
            public int compare(RemoteVersion version1, RemoteVersion version2) {
                return version1.getSequence().compareTo(version2.getSequence());
            }
        });
    }


}
