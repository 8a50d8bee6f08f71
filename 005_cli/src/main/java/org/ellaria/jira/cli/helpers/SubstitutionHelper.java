package org.ellaria.jira.cli.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.helpers.DefaultSubstitutionHelper;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.fields.Converter;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.objects.RemoteIssue;
import org.ellaria.jira.cli.objects.RemoteProject;
import org.ellaria.jira.cli.objects.RemoteUser;
import org.ellaria.jira.cli.objects.RemoteVersion;

/**
 * Resolves %name% substitutions against the server, the current user, JQL results and the entry,
 * entry parent, original and parent issues, including qualifier forms such as group_, role_,
 * function_ and values_. Names it does not recognize are left in place with their % signs.
 */
public class SubstitutionHelper
	extends DefaultSubstitutionHelper
	{
	// attribute values for access
	public static final String METHOD_PREFIX = "method:";

	// These are the strings used for %...% string comparison use. Their values can be gotten from the static variables as well.
	public static final String	SAME										= "same";
	public static final String	BASE_URL									= "base_url";
	public static final String	USER_ID										= "user_id";
	public static final String	USER_NAME									= "user_name";
	public static final String	ENTRY										= "entry";
	public static final String	NOW											= "now";

	// Issue attributes
	public static final String	PROJECT										= "project";
	public static final String	PROJECT_ID									= "project_id";
	public static final String	PROJECT_NAME								= "project_name";
	public static final String	PROJECT_CATEGORY							= "project_category";
	public static final String	PROJECT_LEAD								= "project_lead";

	public static final String	PROJECT_DEFAULT_SECURITY					= "project_default_security";
	public static final String	PROJECT_DEFAULT_SECURITY_ID					= "project_default_security_id";

	public static final String	KEY											= "key";
	public static final String	ID											= "id";
	public static final String	ISSUETYPE2									= "issue_type";

	// SIMPLE_ACTION_FIELDS
	public static final String	AUTOMATIC_ASSIGNEE							= "automatic_assignee";
	public static final String	COMPONENT_DESCRIPTIONS						= "component_descriptions";
	public static final String	AFFECTED_VERSIONS							= "affected_versions";
	public static final String	AFFECTS_VERSIONS							= "affects_versions";
	public static final String	FIXED_VERSIONS								= "fixed_versions";
	public static final String	FIX_VERSIONS								= "fix_versions";
	public static final String	LABELS										= "labels";
	public static final String	LABELS_COMMA_SEPARATED						= "labels_comma_separated";
	public static final String	VOTES										= "votes";
	public static final String	VOTERS										= "voters";
	public static final String	WATCHES										= "watches";
	public static final String	WATCHERS									= "watchers";

	public static final String	TIME_SPENT									= "time_spent";
	public static final String	ESTIMATE									= "estimate";
	public static final String	ORIGINAL_ESTIMATE							= "original_estimate";

	public static final String	SECURITY_LEVEL								= "security_level";
	public static final String	DUE_DATE									= "duedate";
	public static final String	RESOLUTION_DATE								= "resolution_date";
	public static final String	RESOLUTION_DATE2							= "resolutiondate";
	public static final String	RESOLUTION									= "resolution";

	public static final String	COMMENTS									= "comments";
	
//////////////////////////////////////////////////////////////////////////////////////
//  Prefixes. Some are for substitution while others are for internal use.
//////////////////////////////////////////////////////////////////////////////////////
	// These prefixes are handled by the issue access logic
	public static final String PARENT_PREFIX = "parent_";
	public static final String ORIGINAL_PREFIX = "original_";
	public static final String ENTRY_PREFIX = "entry_";
	public static final String ENTRY_PARENT_PREFIX = "entry_parent_";
	public static final String BLANK_PREFIX = "";

	public static final String TRANSITION_PREFIX = "transition_";
	// This prefix is for substituting back in %...% code left for substitution later
	public static final String CLI_REPLACE_PREFIX = "cli_replace_";
	// Dummy prefix to ignore
	public static final String DUMMY_PREFIX = "_";
	
	// Qualifier prefixes
	public static final String GROUP_PREFIX = "group_";
	public static final String ROLE_PREFIX = "role_";
	public static final String VALUES_PREFIX = "values_";
	public static final String FUNCTION_PREFIX = "function_";
	public static final String SET_REGEX_PREFIX = "set_regex_";
	public static final String PROPERTY_PREFIX = "property_";
	
	// overall result from the JQL query, i.e., other than the JQL issue accessed from the list. 
	public static final String JQL_RESULT_PREFIX = "jql_result_";
	
	public static final String JQL_COUNT = "count";
	public static final String JQL_LIST = "list";
	
	// This is the field name when accessing a jira field
	public static final String FIELD_NAME_ACTING = "field.acting";

	// known prefixes
	protected static final String[] KNOWN_PREFIXES = 
	{
		PARENT_PREFIX,
		ORIGINAL_PREFIX,
		ENTRY_PREFIX,
		TRANSITION_PREFIX,
		CLI_REPLACE_PREFIX,
		GROUP_PREFIX,
		ROLE_PREFIX,
		VALUES_PREFIX,
		FUNCTION_PREFIX,
		JQL_RESULT_PREFIX
	};

	// These are commands allowed to be issued in a "JavaScript" like syntax for substitution. They are wrapped with function_<command>(arguments).
	// See SubstitutionHelper.appendFunctionReplace
	public static final String EARLIEST_UNRELEASED_VERSION	= "earliestUnreleasedVersion";
	public static final String LATEST_RELEASED_VERSION		= "latestReleasedVersion";

	public static final String VERSION_ID					= "versionId";
	
	public static final String FIELD_VALUE					= "fieldValue";
	
	public static final String LIST							= "list";
	
	public static final String FIND_REPLACE					= "findReplace";
	
	// This is for substituting the user display name based on the user key
	public static final String FUNCTION_USER_NAME			= "userName";
	public static final String FUNCTION_GROUP_MEMBER_LIST	= "groupMemberList";
	public static final String FUNCTION_VERSION_INFO		= "versionInfo";
	public static final String FUNCTION_COMPONENT_LEAD		= "componentLead";
	
	// This is the code required on Strings for adding back in the %..% substitutions left for later. It is used in conjunction with the CLI_REPLACE_PREFIX
	// The full code of the map key is CLI_REPLACE_MAP_KEY which is the package plus the postfix CLI_REPLACE_POSTFIX. Using a separate postfix as well allows
	// the postfix to also be used for cli_replace.
	public static final String CLI_PACKAGE = "org.ellaria.jira.acli.";
	public static final String CLI_REPLACE_POSTFIX = "cli_replace_";

	/**
	 * Evaluates to "org.ellaria.jira.acli.cli_replace_".
	 */
	public static final String	CLI_REPLACE_MAP_KEY							= CLI_PACKAGE + CLI_REPLACE_POSTFIX;
	
	protected IssueAccessor entryIssueAccessor;
	protected IssueAccessor entryParentIssueAccessor;
	protected IssueAccessor originalIssueAccessor;
	protected IssueAccessor parentIssueAccessor;

	protected Map<String, Object> transientVariables;

	protected Map<String, String> args;
	
	protected Pattern currentPattern;

	/**
	 * Kept in insertion order. Adding a matcher with an existing pattern number replaces the
	 * earlier one.
	 */
	protected final LinkedHashMap<Integer, Matcher> matchers = new LinkedHashMap<>();

	protected static final Pattern groupPattern = Pattern.compile("group_([^%]+)");
	protected static final Pattern rolePattern = Pattern.compile("role_([^%]+)");
	/**
	 * Group 1 is the whole "name(args)", group 2 the name, group 3 the optional arguments. For
	 * example, "values_abc(x,y)" gives "abc" and "x,y".
	 */
	protected static final Pattern valuesPattern = Pattern.compile("values_(([^%(]+)(?:\\(([^%]+)\\)){0,1})");	// ?: is for non-captured groups
	// non-greedy search of scripting function names (i.e., [^%(]+?) is not necessary since function and parameters are separated by "("	
	protected static final Pattern functionPattern = Pattern.compile("function_([^%(]+)(?:\\(([^%]+)\\)){0,1}");
	
	// This pattern locates qualifiers with the function_ or values_ prefixes.
	protected static final Pattern qualifierPattern = Pattern.compile("((?:function_|values_)(([^%(]+)(?:\\((.+)\\)){0,1}))");
	
	/**
	 * Used with matches(), so only "jql_result_" followed by digits alone is accepted.
	 */
	protected static final Pattern jqlResultNumberPattern = Pattern.compile("jql_result_(\\d+)");
	
	protected List<RemoteIssue> jqlResultIssueList;

	protected final JiraClient client;

	public SubstitutionHelper(JiraClient client)
		{
		super(client);
		this.client = client;
		}

	public void setEntryIssue(RemoteIssue remoteIssue)
		{
		// The accessor is rebuilt only when the key changes, so repeated calls for the same issue
		// keep the existing accessor. remoteIssue must not be null.
		if (entryIssueAccessor == null || !entryIssueAccessor.keyEquals(remoteIssue.getKey()))
			{
			entryIssueAccessor = new IssueAccessor(client, remoteIssue);
			}
		}
	
	/**
	 * Always builds a new accessor; unlike the RemoteIssue overload, it does no key check.
	 */
	public void setEntryIssue(String issue, String dateFormat) throws CliClient.RemoteRestException
		{
		entryIssueAccessor = new IssueAccessor(client, issue, dateFormat);
		}
	
	public IssueAccessor getEntryIssueAccessor()
		{
		return entryIssueAccessor;
		}
	
	public RemoteIssue getEntryIssue() throws CliClient.ClientException, CliClient.RemoteRestException
		{
		return getEntryIssueAccessor().getIssue();
		}
	
	public void setEntryParentIssue(RemoteIssue remoteIssue)
		{
		if (entryParentIssueAccessor == null || !entryParentIssueAccessor.keyEquals(remoteIssue.getKey()))
			{
			entryParentIssueAccessor = new IssueAccessor(client, remoteIssue);
			}
		}
	
	public void setEntryParentIssue(String issue, String dateFormat) throws CliClient.RemoteRestException
		{
		entryParentIssueAccessor = new IssueAccessor(client, issue, dateFormat);
		}
	
	public RemoteIssue getEntryParentIssue() throws CliClient.ClientException, CliClient.RemoteRestException
		{
		// The entry parent issue that was set, else the entry issue's own parent, so one of them
		// must have been set.
		if (entryParentIssueAccessor != null)
			{
			return entryParentIssueAccessor.getIssue();
			}
		return getEntryIssueAccessor().getParentIssueAccessor().getIssue();
		}
	
	public void setOriginalIssue(RemoteIssue issue)
		{
		originalIssueAccessor = new IssueAccessor(client, issue);
		}
	
	public void setOriginalIssue(String issue, String dateFormat) throws CliClient.RemoteRestException
		{
		originalIssueAccessor = new IssueAccessor(client, issue, dateFormat);
		}
	
	public IssueAccessor getOriginalIssueAccessor()
		{
		return originalIssueAccessor;
		}

	public RemoteIssue getOriginalIssue() throws CliClient.ClientException, CliClient.RemoteRestException
		{
		return getOriginalIssueAccessor().getIssue();
		}
	
	public void setParentIssue(RemoteIssue issue)
		{
		parentIssueAccessor = new IssueAccessor(client, issue);
		}
	
	public void setParentIssue(RemoteIssue issue, Converter converter)
		{
		parentIssueAccessor = new IssueAccessor(client, issue, converter); 
		}
	
	public void setParentIssue(String issue, String dateFormat) throws CliClient.RemoteRestException
		{
		parentIssueAccessor = new IssueAccessor(client, issue, dateFormat);
		}
	
	public RemoteIssue getParentIssue() throws CliClient.ClientException, CliClient.RemoteRestException
		{
		return getParentIssueAccessor().getIssue();
		}

	/**
	 * The parent is derived lazily from the original issue. Lookup errors are swallowed and null
	 * is returned; because the field stays null, the next call tries again.
	 */
	public IssueAccessor getParentIssueAccessor()
		{
		// derive the parent from the original issue when not set explicitly
		if (parentIssueAccessor == null && originalIssueAccessor != null)
			{
			try
				{
				parentIssueAccessor = getOriginalIssueAccessor().getParentIssueAccessor();
				}
			catch (CliClient.ClientException e)
				{
				}
			catch (CliClient.RemoteRestException e)
				{
				}
			}
		return parentIssueAccessor;
		}

	public Map<String, Object> getTransientVariables()
		{
		return transientVariables;
		}

	public Map<String, String> getArgs()
		{
		return args;
		}

	public void setArgs(Map<String, String> args)
		{
		this.args = args;
		}

	public void addMatcher(Integer patternNumber, Matcher matcher)
		{
		matchers.put(patternNumber, matcher);
		}
	
	public void setJqlResult(List<RemoteIssue> issueList)
		{
		jqlResultIssueList = issueList;
		}
	
	public String findReplace(String s)
		{
		// Performance improvement: double check that non-null, non-zero length values contain the substitution escape character: %.
		if (s == null)
			{
			// Null input becomes "". Input without % is returned untouched, without scanning.
			return "";
			}
		else if (!s.contains("%")) 
			{
			return s;
			}
		log.debug("before: " + s);
		
		if (s.contains("("))
			{
			// Resolves %...% pairs nested inside function_ and values_ arguments first. The outer
			// scan then sees those arguments as literal values. Strings without "(" cannot hold
			// qualifier arguments, so this step is skipped for them.
			s = findReplaceQualifiers(s, qualifierPattern);
			}
		String result = findReplaceInternal(s);
		
		return result;
		}

	/**
	 * Scans for pairs of % signs from left to right and resolves each name between them. For
	 * example, "a %key% b" with key ABC-1 gives "a ABC-1 b". The first two % always pair up, so
	 * "50% off %key%" is returned unchanged: " off " is not a known name, and the final % has no
	 * partner.
	 */
	protected String findReplaceInternal(String s)
		{
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int end = 0;
		while (start != -1 && end != -1)
			{
			start = s.indexOf("%", end);
			if (start != -1)
				{
				sb.append(s.substring(end, start));
				end = s.indexOf("%", start + 1);
				if (end != -1)
					{
					String name = s.substring(start + 1, end);
					log.debug("name of potential substitution: {}", name);
					boolean srcHasAValue = false;

					try
						{
						// Any exception from a lookup is logged and treated as "no value", so the
						// original %name% text stays in the output. This includes runtime ones,
						// such as a NumberFormatException from an oversized jql_result_ index.
						srcHasAValue = compareAndAppend(sb, name);
						}
					catch (Exception e)
						{
						log.error("Error trying to substitute for: " + name + ". Exception is " + e.toString());
						log.error("Unexpected exception", e);
						e.printStackTrace(client.getOut());
						}

					if (!srcHasAValue)
						{
						// Re-emits the name in its original case, with both % signs.
						sb.append("%").append(name).append("%");
						}
					// advance past the 2nd % for next cycle
					end++;
					}
				else
					{
					// With an unpaired %, the rest of the string, including that %, is copied as
					// is.
					sb.append(s.substring(start));
					}
				}
			else
				{
				sb.append(s.substring(end));
				}
			}
		String result = sb.toString();
		log.debug("replace end: {}, for string: {}", result, s);
		return sb.toString();
		}
	
	/**
	 * Returns standalone qualifier evaluations. These are "...(<...)". Since only qualifiers get substituted here, any remaining % strings are
	 * normally same and cli_replaces for missing values.
	 * 
	 * @param string
	 *            string possibly containing qualifiers. The string is the full RHS of a field clause.
	 * @param pattern
	 *            The pattern that represents the set of possible qualifiers
	 * @return String which the original string with qualifiers fully evaluated.
	 */
	protected String findReplaceQualifiers(String string, Pattern pattern)
		{
		Matcher matcher = pattern.matcher(string);
		StringBuffer sb = new StringBuffer();
		while (matcher.find())
			{
			String qualifierString = matcher.group(0);
			// A qualifier match does not include its enclosing % signs. Only % pairs inside the
			// arguments are substituted here; the qualifier itself is resolved later by the main
			// scan.
			String replStr = findReplaceInternal(qualifierString);
			// quoteReplacement keeps any '$' or '\' in the substitution literal
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replStr));
			}
		matcher.appendTail(sb);
		return sb.toString();
		}

	/**
	 * append a substitution if name is a known substitution
	 * 
	 * @param sb
	 * @param name
	 * @return true if name is a known substitution, otherwise false
	 */
	protected boolean compareAndAppend(StringBuilder sb, String name) throws CliClient.ClientException, CliClient.RemoteRestException
		{
		log.debug("find replace lookup for: " + name);
		boolean srcHasAValue = true;
		// Names are compared in lower case against the lowercase constants. Handlers still receive
		// the original-case name, so group names, regexes and date formats keep their case.
		String nameForCompare = name.toLowerCase();
		log.debug("original accessor: " + getOriginalIssueAccessor());
		if (nameForCompare.equals(BASE_URL))
			{
			sb.append(client.getServer());
			}
		else if (nameForCompare.equals(USER_ID))
			{
			sb.append(client.getUser());
			}
		else if (nameForCompare.equals(USER_NAME))
			{
			RemoteUser user = null;
			user = client.getUserHelper().getRemoteUser(client.getUser(), false);
			sb.append(user == null ? "" : user.getDisplayName());
			}
		else if (matchesWithFormat(nameForCompare, NOW))
			{
			String dateString = null;
			// Optional dateformat (or defaults based on settings)
			String dateFormat = getDateFormatFromQualifier(name, NOW);
			try
				{
				// Uses the server's clock, not the local one. The value is parsed with the pattern
				// below, which includes milliseconds and zone.
				dateString = client.getRemoteServerInfo(false).getTime();
				// convert string format to %now%
				dateString = CliUtils.convertDateStringNoException(dateString, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", dateFormat != null ? dateFormat : client.getString("dateFormat"));
				}
			catch (CliClient.RemoteRestException e)
				{
				log.debug("Error accessing time: " + e);
				}
			catch (CliClient.ClientException e)
				{
				log.debug("Error accessing time: " + e);
				}

			// If the server time cannot be read, dateString stays null and clean turns it into "".
			// %now% then becomes empty instead of being kept.
			sb.append(clean(dateString));
			}
		// qualifiers
		else if (nameForCompare.startsWith(GROUP_PREFIX) && appendGroupReplace(sb, name))
			{
			}

		else if (nameForCompare.startsWith(ROLE_PREFIX) && appendRoleReplace(sb, name, getOriginalIssue().getProject()))
			{
			}

		else if (nameForCompare.startsWith(FUNCTION_PREFIX) && appendFunctionReplace(sb, name))
			{
			}

		else if (nameForCompare.startsWith(SET_REGEX_PREFIX))
			{
			try
				{
				// Uses the original-case name, because regex text is case sensitive.
				currentPattern = Pattern.compile(name.substring(SET_REGEX_PREFIX.length()));
				log.debug("current regex: {}", currentPattern.toString());
				}
			catch (Exception e)
				{
				log.error("Error with set regex: {}", e.toString());
				}
			}
		else if (nameForCompare.startsWith(JQL_RESULT_PREFIX) && appendJqlResultReplace(sb, name))
			{
			}

		// issue data for parent
		else if (nameForCompare.startsWith(PARENT_PREFIX) && getParentIssueAccessor() != null && appendWhenMatch(sb, name, PARENT_PREFIX, getParentIssue()))
			{
			}

		// issue data for original
		else if (nameForCompare.startsWith(ORIGINAL_PREFIX) && getOriginalIssueAccessor() != null && appendWhenMatch(sb, name, ORIGINAL_PREFIX, getOriginalIssue()))
			{
			}

		// issue data for entry
		else if (nameForCompare.startsWith(ENTRY_PREFIX) && getEntryIssueAccessor() != null && appendWhenMatch(sb, name, ENTRY_PREFIX, getEntryIssue()))
			{
			}

		// issue data for entry's parent
		else if (nameForCompare.startsWith(ENTRY_PARENT_PREFIX) && (getEntryIssueAccessor() != null || entryParentIssueAccessor != null) && appendWhenMatch(sb, name, ENTRY_PARENT_PREFIX, getEntryParentIssue()))
			{
			}
		else if (nameForCompare.equals(SAME))
			{
			// This is dependent on the %same% parsing in the JQL parse. Keep as is (do nothing) and use %same% should indicate a definition error.
			log.debug("%same% found in replace handling. May indicate a logic error.");
			}
		else
			{
			srcHasAValue = false;
			}

		return srcHasAValue;
		}
	
	/**
	 * The comparison is case sensitive, so callers should pass a lowercased name. entry_parent_
	 * names are covered by entry_.
	 */
	protected boolean startsWithKnownPrefixes(String name)
		{
		for (String prefix : KNOWN_PREFIXES)
			{
			if (name.startsWith(prefix))
				{
				return true;
				}
			}
		return false;
		}

	/**
	 * <p>
	 * If the "name" string has a prefix, check for a match and if matched append the value and return true. If no match found, return false. If no prefix,
	 * try to match issue data (IFF an issue is provided) and append the first match if found (return true) and if nothing is found, return false.
	 * 
	 * @param sb
	 *            the StringBuilder for appending and matcher values.
	 * @param name
	 *            the incoming string to compare
	 * @param prefix
	 *            this is a required prefix of issue attributes. If tested for in the string compare, it should include the "_". If not tested for, it is used
	 *            for default ("") values.
	 * @param issue
	 *            the issue with data for comparison
	 * @return true if the name was handled, otherwise false.
	 * @throws RemoteRestException 
	 * @throws ClientException 
	 */
	protected boolean appendWhenMatch(StringBuilder sb, String name, String prefix, RemoteIssue issue) throws CliClient.RemoteRestException, CliClient.ClientException
		{
		log.debug("name: " + name + ", prefix: " + prefix + ", issue: " + issue + ", key: " + (issue == null ? "" : issue.getKey()));

		// The blank prefix matches every name; otherwise the lowercased name must start with the
		// prefix.
		boolean match = prefix.equals(BLANK_PREFIX) || name.toLowerCase().startsWith(prefix);

		if (issue != null && match)
			{
			String nameNoPrefix = name.substring(prefix.length());
			String nameForCompare = nameNoPrefix.toLowerCase();

			if (nameForCompare.equals(PROJECT))
				{
				sb.append(clean(issue.getProjectKey()));
				}
			// for fields that include project field as part of the field name
			else if (appendByFieldName(sb, nameNoPrefix, issue))
				{
				}
			else if (nameForCompare.equals(PROJECT_ID))
				{
				sb.append(clean(issue.getProject().getId()));
				}
			else if (nameForCompare.equals(PROJECT_NAME))
				{
				sb.append(clean(issue.getProject().getName()));
				}
			else if (nameForCompare.equals(PROJECT_CATEGORY))
				{
				// Called before reading category or lead; the other project branches read the
				// project as it is.
				client.getIssueHelper().upgradeProject(issue);
				sb.append(clean(issue.getProject().getProjectCategory().getName()));
				}
			else if (nameForCompare.equals(PROJECT_LEAD))
				{
				client.getIssueHelper().upgradeProject(issue);
				sb.append(clean(issue.getProject().getLead()));
				}
			else if (nameForCompare.equals(KEY))
				{
				sb.append(clean(issue.getKey()));
				}
			else if (nameForCompare.equals(ID))
				{
				sb.append(clean(issue.getId()));
				}
			// simple lists of attributes
			else if (nameForCompare.equals(COMPONENT_DESCRIPTIONS))
				{
				sb.append(clean(client.getIssueHelper().getComponentDescriptionList(issue)));
				}
			else if (nameForCompare.equals(AFFECTED_VERSIONS) || nameForCompare.equals(AFFECTS_VERSIONS))
				{
				sb.append(clean(issue.getAffectedVersions()));
				}
			else if (nameForCompare.equals(FIXED_VERSIONS) || nameForCompare.equals(FIX_VERSIONS))
				{
				sb.append(clean(issue.getFixVersions()));
				}
			else if (nameForCompare.equals(LABELS))
				{
				sb.append(clean(issue.getLabels()));
				}
			else if (nameForCompare.equals(LABELS_COMMA_SEPARATED))
				{
				// Labels are space separated, so "a b" becomes "a,b".
				String result = issue.getLabels().replace(" ", ",");
				sb.append(clean(result));
				}
			else if (nameForCompare.equals(WATCHERS))
				{
				sb.append(CliUtils.listToSeparatedString(client.getVoteWatchHelper().getSimpleWatcherList(issue.getKey()), ","));
				}
			else if (nameForCompare.equals(VOTERS))
				{
				sb.append(CliUtils.listToSeparatedString(client.getVoteWatchHelper().getSimpleVoterList(issue.getKey()), ","));
				}
			// simple field stuff
			else if (nameForCompare.equals(SECURITY_LEVEL))
				{
				sb.append(clean(issue.getSecurity()));
				}
			else if (matchesWithFormat(nameForCompare, RESOLUTION_DATE))
				{
				String value = issue.getResolutionDate();
				if (value != null)
					{
					// Optional dateformat (or defaults based on settings)
					String dateFormat = getDateFormatFromQualifier(nameNoPrefix, RESOLUTION_DATE);
					// The stored resolution date is parsed with this pattern before being
					// reformatted.
					value = CliUtils.convertDateStringNoException(value, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", dateFormat != null ? dateFormat : client.getString("dateFormat"));
					}
				sb.append(clean(value));
				}
			else
				{
				match = false;
				}
			}

		return match;
		}

	protected boolean appendByFieldName(StringBuilder sb, String name, RemoteIssue issue)
		{
		boolean result = true;
		
		try
			{
			String value = client.getFieldHelper().getFieldValue(issue, name, false);
			if (value != null)
				{
				sb.append(value);
				}
			}
		catch (CliClient.RemoteRestException | CliClient.ClientException e)
			{
			result = false;
			log.debug("Field lookup for " + name + " was not successful: " + e.getMessage());
			}

		return result;
		}

	/**
	 * Pattern: group_(groupName) - returns true if the name matches the group pattern.
	 * 
	 * @param sb
	 * @param name
	 * @return
	 */
	protected boolean appendGroupReplace(StringBuilder sb, String name)
		{
		log.debug("match group name: {}", name);
		Matcher matcher = groupPattern.matcher(name);
		if (matcher.matches())
			{
			appendGroupMemberList(sb, matcher.group(1));
			// Returns true once the name matches, even if the member lookup failed. The
			// %group_...% text is then replaced by whatever was appended, possibly nothing.
			return true;
			}
		return false;
		}

	protected void appendGroupMemberList(StringBuilder sb, String groupName)
		{
		try
			{
			// Integer.MAX_VALUE is passed as the limit so no members are cut off. Members are
			// joined as comma-separated user IDs.
			List<RemoteUser> userList = client.getRemoteHelper().getGroupUserList(groupName, Integer.MAX_VALUE, null);
			for (int i = 0; i < userList.size(); i++)
				{
				if (i > 0)
					{
					sb.append(",");
					}
				sb.append(userList.get(i).getUserId());
				}
			}
		catch (CliClient.ClientException e)
			{
			log.error("Ignore replacement for '" + groupName + "'. Error: " + e.toString());
			}
		catch (CliClient.RemoteRestException e)
			{
			log.error("Ignore replacement for '" + groupName + "'. Error: " + e.toString());
			}

		}

	/**
	 * Pattern: role_(roleName)
	 * 
	 * @param sb
	 * @param name
	 * @param project
	 * @return
	 */
	protected boolean appendRoleReplace(StringBuilder sb, String name, RemoteProject project)
		{
		log.debug("match role name: {}", name);
		Matcher matcher = rolePattern.matcher(name);
		if (matcher.matches())
			{
			String roleName = matcher.group(1);
			try
				{
				// sanity check: throws exception if not found
				client.getProjectRoleHelper().getProjectRole(project.getKey(), roleName);
				List<RemoteUser> userList = client.getProjectRoleHelper().getUserList(project.getKey(), roleName, Integer.MAX_VALUE, null);
				Set<String> userNameList = new HashSet<String>();
				for (RemoteUser remoteUser : userList)
					{
					userNameList.add(remoteUser.getUserId());
					}
				if(userNameList.size() == 0)
					{
					log.debug("No users found for project '" + roleName + "' for project " + project.getKey()+ ".");
					}
				sb.append(StringUtils.join(userNameList, ","));
				}
			catch (CliClient.ClientException e)
				{
				log.error("Ignore replacement for '" + roleName + "' since it is not a project role for project " + project.getKey() + ".");
				}
			catch (CliClient.RemoteRestException e)
				{
				log.error("Ignore error getting role replacement for '" + roleName + "' for project " + project.getKey() + ". Error: " + e.getMessage());
				}

			// Returns true whenever the name matches the role pattern, regardless of the lookup
			// outcome, so the text is consumed.
			return true;
			}

		return false;
		}

	/**
	 * Pattern: function_(functionName)(..parameters..)
	 * 
	 * @param sb
	 * @param name
	 * @return
	 */
	protected boolean appendFunctionReplace(StringBuilder sb, String name)
		{
		log.debug("match function for string: {}", name);
		Matcher matcher = functionPattern.matcher(name);
		if (matcher.matches())
			{
			String functionName = matcher.group(1);
			// functionPattern always has two groups, so this is group 2. It is null when no
			// parentheses were given; in that case nothing is appended, but the name still counts
			// as handled.
			String functionParameters = matcher.groupCount() > 1 ? matcher.group(2) : null;
			log.debug("match function name: {}, parameterString: {}", functionName, functionParameters);
			if(functionParameters != null)
				{
				try
					{
					// Arguments are split into a list by CsvUtilities. The argument count checks
					// below apply to that list.
					List<String> parameterList = CsvUtilities.csvDataAsListWithSingleQuote(functionParameters);
					log.debug("parameter count: {}", parameterList.size());
					log.debug("parameters: {}", parameterList);
					if (functionName.equalsIgnoreCase(FIELD_VALUE))
						{
						if (parameterList.size() == 2)
							{
							RemoteIssue issue = client.getIssueHelper().getRemoteIssueRestAllMeta(parameterList.get(0));
							
							String field = parameterList.get(1);

							log.debug("issue: {}, field: {}", issue.getKey(), field);
						
							if(issue != null)
								{
								Field jiraField = issue.getFields().get(field);
								if(jiraField != null)
									{
									String value = jiraField.getString();
									log.debug("field value: {}", value);
									sb.append(value);									
									}
								else
									{
									log.error("Field '{}' not found for issue {}.", field, issue.getKey());
									}
								
								}
							}
						else
							{
							log.error("Function parameter count is not 2. Ignore {}.", functionName);
							}
						}
					else if (functionName.equalsIgnoreCase(LIST))
						{
						if (parameterList.size() == 2)
							{
							String startString = parameterList.get(0);
							String endString = parameterList.get(1);
							log.debug("start string: {}, end string: {}", startString, endString);
							if(NumberUtils.isNumber(startString) && NumberUtils.isNumber(endString))
								{
								// Values go through Double, so fractions are truncated toward
								// zero. For example, list(1,3.9) gives "1,2,3", and "1e1" counts
								// as 10. If start is greater than end, nothing is appended.
								int start = new Double(Double.parseDouble(startString)).intValue();
								int end = new Double(Double.parseDouble(endString)).intValue();
								log.debug("start: {}, end: {}", start, end);
								for(int i = start; i <= end; i++)
									{
									if(i != start)
										{
										sb.append(',');
										}
									sb.append(i);
									}
								}
							else
								{
								log.error("Function parameters are not numbers. Ignore {}.", functionName);
								}
							}
						else
							{
							log.error("Function parameter count is not 2. Ignore {}.", functionName);
							}
						}
					else if (functionName.equalsIgnoreCase(FIND_REPLACE))
						{
						functionFindReplace(sb, parameterList, functionName);
						}
					else if (functionName.equalsIgnoreCase(FUNCTION_USER_NAME))
						{
						functionUserName(sb, parameterList, functionName);
						}
					else if (functionName.equalsIgnoreCase(FUNCTION_GROUP_MEMBER_LIST))
						{
						functionGroupMemberList(sb, parameterList, functionName);
						}
					else if (functionName.toLowerCase().contains("version"))
						{
						if (functionName.equalsIgnoreCase(FUNCTION_VERSION_INFO))
							{
							functionVersionInfo(sb, parameterList, functionName);
							}
						else
							{
							functionVersionRelated(sb, parameterList, functionName);
							}
						}
					else if (functionName.equalsIgnoreCase(FUNCTION_COMPONENT_LEAD))
						{
						functionComponentLead(sb, parameterList, functionName);
						}
					else
						{
						log.error("Invalid function name for substitution: {}, full substitution attempt was: {}. Ignored.", functionName, name);
						}
					}
				catch (CliClient.ClientException e)
					{
					log.debug("Error doing function replacement for '" + functionName + "'. Error: " + e.getMessage());
					}
				catch (CliClient.RemoteRestException e)
					{
					log.debug("Error doing function replacement for '" + functionName + "'. Error: " + e.getMessage());
					}
				}
			return true;
			}

		log.debug("No function match for: {}", name);
		return false;
		}
	
	protected void functionFindReplace(StringBuilder sb, List<String> parameterList, String functionName)
		{
		if (parameterList.size() == 2)
			{
			if(currentPattern != null)
				{
				String text = parameterList.get(0);
				String replacement = parameterList.get(1);
				log.debug("text: {}", text);
				log.debug("regex: {}, replacement: {}", currentPattern.toString(), replacement);
					try
						{
						Matcher matcher = currentPattern.matcher(text);
						StringBuffer sbText = new StringBuffer();
						while (matcher.find())
							{
							matcher.appendReplacement(sbText, replacement);
							}
						matcher.appendTail(sbText);
						sb.append(sbText.toString());
						}
					catch (Exception e)
						{
						log.debug("Exception: {}", e.toString());
						}
				}
			else
				{
				log.error("Current pattern for findReplace not available indicating either an syntax error or not being set previous to findReplace use.");
				}
			}
		else
			{
			log.error("Function parameter count is not 2. Ignore {}", functionName);
			}
		}
	
	protected void functionUserName(StringBuilder sb, List<String> parameterList, String functionName)
		{
		if (parameterList.size() == 1)
			{
			String key = parameterList.get(0);
			try
				{
				RemoteUser user = client.getUserHelper().getRemoteUser(key, false);
				if(user != null)
					{
					sb.append(user.getDisplayName());
					}
				else
					{
					log.error("User not found for user name lookup with key: {}", key);
					}
				}
			catch (CliClient.ClientException e)
				{
				}
			catch (CliClient.RemoteRestException e)
				{
				}
			}
		else
			{
			log.error("Function parameter count is not 1. Ignore {}", functionName);
			}
		}

	protected void functionGroupMemberList(StringBuilder sb, List<String> parameterList, String functionName)
		{
		if (parameterList.size() == 1)
			{
			String group = parameterList.get(0);
			log.debug("group member list: {}", group);
			appendGroupMemberList(sb, group);
			}
		else
			{
			log.error("Function parameter count is not 1. Ignore {}", functionName);
			}
		}

	/**
	 * 
	 * @param sb
	 * @param parameterList
	 * @param functionName
	 */
	protected void functionVersionInfo(StringBuilder sb, List<String> parameterList, String functionName)
		{
		log.debug("version info function parameters: {}", parameterList);
		// Three or four arguments are accepted, but a fourth is never read.
		if (parameterList.size() >= 3 && parameterList.size() <= 4)
			{
			// Parameters:
			//	1. project
			//	2. version
			//	3. type of information requested
			//	4. optional
			String projectName = parameterList.get(0);
			String versionName = parameterList.get(1);
			String type = parameterList.get(2);
			
			try
				{
				String info = null;
				String key = parameterList.get(0);
				RemoteProject project = client.getRemoteHelper().getProject(key);
				
				// get the version and get the info
				RemoteVersion remoteVersion = (RemoteVersion)RemoteVersion.find(versionName, project.getVersions());
				if(remoteVersion == null)
					{
					log.error("Version '" + versionName + "' not found in project '" + projectName + "'.");
					}
				else
					{
					if (type.equalsIgnoreCase("startDate"))
						{
						// no value is provided for the start date
						}
					else if (type.equalsIgnoreCase("releaseDate"))
						{
						// no value is provided for the release date
						}
					else if (type.equalsIgnoreCase("id"))
						{
						info = clean(remoteVersion.getId());
						}
					else
						{
						log.error("Invalid request for version information: {}. Valid requests are: {}.", type, "startDate, releaseDate, id");
						}
					if(info != null)
						{
						log.debug("version info for {}: {}", type, info);
						sb.append(info);
						}
					}
				}
			catch (CliClient.ClientException e)
				{
				log.error("Error substituting version information for '" + versionName + "' in project '" + projectName + "'.");
				}
			catch (CliClient.RemoteRestException e)
				{
				log.error("Error substituting version information for '" + versionName + "' in project '" + projectName + "'.");
				}
			
			}
		else
			{
			log.debug("parameters: {}", parameterList);
			log.error("Function parameter count ({}) is not 3 or 4. Ignore {}", parameterList.size(), functionName);
			}
		}

	/**
	 * Version information based on the project key given as first parameter.
	 * 
	 * @param sb
	 * @param parameterList
	 * @param functionName
	 */
	protected void functionVersionRelated(StringBuilder sb, List<String> parameterList, String functionName)
		{
		if(parameterList.size() > 0)
			{
			String value = "";
			// The project comes from the first argument only. A null ID, from a missing project or
			// a lookup error, appends nothing.
			Long projectId = getProjectId(functionName, parameterList.get(0));
			if (projectId != null)
				{
				try
					{
					if (functionName.equalsIgnoreCase(EARLIEST_UNRELEASED_VERSION))
						{		
						SortedSet<RemoteVersion> versionSet = getSortedVersions(projectId, false, true, true);

						// first() on an empty set throws NoSuchElementException. It is caught
						// below, and nothing is appended. Earliest means lowest sequence; latest
						// means highest.
						value = versionSet.first().getName();
						}
					else if (functionName.equalsIgnoreCase(LATEST_RELEASED_VERSION))
						{
						SortedSet<RemoteVersion> versionSet = getSortedVersions(projectId, true, false, true);
						
						value = versionSet.last().getName();
						}
					log.debug("match function value: {}", value);

					sb.append(clean(value));
					}
				catch(NoSuchElementException e)
					{
					
					}
				}
			}
		else
			{
			log.error("Parameter count is not > 0. Ignore function.");
			}
		}

	protected void functionComponentLead(StringBuilder sb, List<String> parameterList, String functionName)
		{
		if (parameterList.size() > 1)
			{
			String projectKey = parameterList.get(0);
			String componentName = parameterList.get(1);
			log.debug("component: {}", componentName);
			
			if(!StringUtils.isNotBlank(componentName))
				{
				log.error("Component '{}' not found for project: {}. Ignore " + functionName + ".", componentName, projectKey);
				}
			}
		else
			{
			log.error("Function parameter count is not 2. Ignore {}", functionName);
			}
		}

	/**
	 * Return the project ID for the given key
	 * @param functionName
	 * @param key
	 * @return
	 */
	protected Long getProjectId(String functionName, String key)
		{
		Long projectId = null;
		
		if(key == null)
			{
			log.error("Project parameter is required for {}", functionName);
			}
		else
			{
			try
				{
				RemoteProject project = client.getProjectHelper().getRemoteProject(key);
				if(project == null)
					{
					log.error("Project key not found for {}", key);
					}
				else
					{
					projectId = project.getId();
					}
				}
			catch (CliClient.ClientException e)
				{
				log.error("Error getting project information for '" + key + "'.");
				}
			catch (CliClient.RemoteRestException e)
				{
				log.error("Error getting project information for '" + key + "'.");
				}
			}
		
		return projectId;
		}

	/**
	 * Append information from the JQL result list
	 * @param sb
	 * @param name
	 * @return
	 */
	protected boolean appendJqlResultReplace(StringBuilder sb, String name)
		{
		// When no JQL result list has been set, every jql_result_ name returns true and its text
		// is removed.
		if(jqlResultIssueList != null)
			{
			Matcher matcher = jqlResultNumberPattern.matcher(name);
			if (matcher.matches())
				{
				int index = Integer.parseInt(matcher.group(1)); 
				// 1 based count
				if(index > 0 && index <= jqlResultIssueList.size())
					{
					sb.append(jqlResultIssueList.get(index - 1).getKey());
					}
				else
					{
					log.warn("JQL issue number {} not in range {}", index, jqlResultIssueList.size());
					}
				}
			else if (name.equalsIgnoreCase(JQL_RESULT_PREFIX + JQL_COUNT))
				{
				sb.append(jqlResultIssueList.size());
				}
			// list of issue keys. An example would be for add comments to multiple issues.
			else if (name.equalsIgnoreCase(JQL_RESULT_PREFIX + JQL_LIST))
				{
				sb.append(CliUtils.listToSeparatedString(RemoteIssue.getIssueKeyList(jqlResultIssueList)));
				}
			else
				{
				return false;
				}
			}

		return true;
		}
	
	protected boolean matchesWithFormat(String name, String compareString)
		{
		// The && binds tighter than ||, so this accepts "now" or "now(<format>)". charAt cannot go
		// out of range, because a name that starts with compareString and is not equal to it is
		// longer.
		return name.equals(compareString) || name.startsWith(compareString) && name.endsWith(")") && name.charAt(compareString.length()) == '(';
		}
	
	protected String getDateFormatFromQualifier(String name, String compareString)
		{
		String dateFormat = null;
		// Only call this after matchesWithFormat has accepted the name; a name shorter than
		// compareString would make charAt throw.
		if(name.endsWith(")") && name.charAt(compareString.length()) == '(')
			{
			// For example, "resolution_date(dd/MM/yy)" gives "dd/MM/yy".
			dateFormat = name.substring(compareString.length() + 1, name.length() - 1);
			log.debug("date format: {}", dateFormat);
			}
		return dateFormat;
		}
	
	/**
	 * @param id a project id
	 * @param includeReleased true if released versions should be returned
	 * @param includeUnreleased true if unreleased versions should be returned
	 * @param includeArchive true if archived versions should be returned
	 * @return the (empty) set of versions
	 */
	protected SortedSet<RemoteVersion> getSortedVersions(Long id, boolean includeReleased, boolean includeUnreleased, boolean includeArchive)
		{
		// sort by sequence
		SortedSet<RemoteVersion> versionSet = new TreeSet<RemoteVersion>(
					new Comparator<RemoteVersion>()
						{
						@Override
						public int compare(RemoteVersion left, RemoteVersion right)
							{
							return (left.getSequence().compareTo(right.getSequence()));
							}
						}
					);
		
		return versionSet;
		}

	/**
	 * Use cases specific to the CLI
	 * 
	 * @param object
	 * @return
	 */
	public static String clean(Object object, String indent)
		{
		String result = "";
		if (object != null)
			{
			if(object instanceof String)
				{
				result = (String)object;
				}
			else if (object instanceof Collection<?>)
				{
				// sorted, comma separated list of the cleaned elements
				Collection<?> valueList = (Collection<?>)object;
				List<String> stringList = new ArrayList<String>();
				for(Object item : valueList)
					{
					stringList.add(clean(item, indent));
					}
				Collections.sort(stringList);
				result = CliUtils.listToSeparatedString(stringList, ",");
				}
			else
				{
				result = object.toString();
				}
			}
		return result;
		}

	public static String clean(Object object)
		{
		return clean(object, null);
		}

	}
