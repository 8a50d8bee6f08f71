/*
 * Expands %name% placeholders in text into values taken from Jira issues, projects, groups, roles,
 * versions and JQL results. findReplace is the entry point. It first rewrites function_ and
 * values_ tokens so that any %x% nested in their argument lists is resolved. Then
 * findReplaceInternal scans for %...% pairs and hands each name to compareAndAppend, which picks
 * one of the append helpers by the name's prefix. Callers set the state beforehand: the entry and
 * original issue accessors and the JQL result list. A %set_regex_...% name stores a pattern that a
 * later function_findReplace in the same pass uses. Lookup failures are logged, not thrown, and a
 * name that resolves to nothing is dropped from the output.
 */
package org.ellaria.jira.cli.helpers;

import java.rmi.RemoteException;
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
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.fields.Field;
import org.ellaria.jira.cli.objects.RemoteIssueRest;
import org.ellaria.jira.cli.objects.RemoteProjectRest;
import org.ellaria.jira.cli.objects.RemoteUserRest;
import org.ellaria.jira.cli.objects.RemoteVersionRest;

/**
 * Keeps its replacement state in instance fields, so a result depends on which setters and which
 * earlier placeholders ran before the call.
 */
public class DefaultReplaceHelper extends JiraHelper
{
	public static final String METHOD_PREFIX = "method:";
	/**
	 * Matched ignoring case in compareAndAppend, and only after every prefix branch has failed;
	 * reaching it only logs.
	 */
	public static final String SAME = "same";
	public static final String BASE_URL = "base_url";
	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String ENTRY = "entry";
	public static final String NOW = "now";
	/**
	 * appendWhenMatch compares these names against the lowercased remainder of a placeholder, so
	 * each one it uses must stay all lowercase or it would never match.
	 */
	public static final String PROJECT = "project";
	public static final String PROJECT_ID = "project_id";
	public static final String PROJECT_NAME = "project_name";
	public static final String PROJECT_CATEGORY = "project_category";
	public static final String PROJECT_LEAD = "project_lead";
	public static final String PROJECT_DEFAULT_SECURITY = "project_default_security";
	public static final String PROJECT_DEFAULT_SECURITY_ID = "project_default_security_id";
	public static final String KEY = "key";
	public static final String ID = "id";
	public static final String SUMMARY = "summary";
	public static final String DESCRIPTION = "description";
	public static final String ENVIRONMENT = "environment";
	public static final String ISSUETYPE = "issuetype";
	public static final String ISSUETYPE2 = "issue_type";
	public static final String PRIORITY = "priority";
	public static final String STATUS = "status";
	public static final String REPORTER = "reporter";
	public static final String ASSIGNEE = "assignee";
	public static final String AUTOMATIC_ASSIGNEE = "automatic_assignee";
	public static final String SUBTASKS = "subtasks";
	public static final String COMPONENTS = "components";
	public static final String COMPONENT_DESCRIPTIONS = "component_descriptions";
	public static final String AFFECTED_VERSIONS = "affected_versions";
	public static final String FIXED_VERSIONS = "fixed_versions";
	public static final String LABELS = "labels";
	public static final String LABELS_COMMA_SEPARATED = "labels_comma_separated";
	public static final String VOTES = "votes";
	public static final String WATCHES = "watches";
	public static final String WATCHERS = "watchers";
	public static final String TIME_SPENT = "time_spent";
	public static final String ESTIMATE = "estimate";
	public static final String ORIGINAL_ESTIMATE = "original_estimate";
	public static final String SECURITY_LEVEL = "security_level";
	public static final String DUE_DATE = "duedate";
	public static final String CREATED_DATE = "created";
	public static final String UPDATED_DATE = "updated";
	public static final String RESOLUTION_DATE = "resolution_date";
	public static final String RESOLUTION_DATE2 = "resolutiondate";
	public static final String RESOLUTION = "resolution";
	public static final String COMMENTS = "comments";

	/**
	 * Prefixes are tested with startsWith on the lowercased name. ENTRY_PREFIX is itself a prefix
	 * of ENTRY_PARENT_PREFIX, so an entry_parent_ name is first tried as an entry_ field lookup.
	 * It reaches the entry_parent_ branch only when that lookup returns false.
	 */
	public static final String PARENT_PREFIX = "parent_";
	public static final String ORIGINAL_PREFIX = "original_";
	public static final String ENTRY_PREFIX = "entry_";
	public static final String ENTRY_PARENT_PREFIX = "entry_parent_";
	/**
	 * appendWhenMatch treats an empty prefix as matching every name.
	 */
	public static final String BLANK_PREFIX = "";

	public static final String TRANSITION_PREFIX = "transition_";
	public static final String CLI_REPLACE_PREFIX = "cli_replace_";

	public static final String DUMMY_PREFIX = "_";
	
	public static final String GROUP_PREFIX = "group_";
	public static final String ROLE_PREFIX = "role_";
	
	public static final String VALUES_PREFIX = "values_";
	public static final String FUNCTION_PREFIX = "function_";
	public static final String SET_REGEX_PREFIX = "set_regex_";
	public static final String PROPERTY_PREFIX = "property_";
	public static final String JQL_RESULT_PREFIX = "jql_result_";
	
	/**
	 * Joined to jql_result_ and compared ignoring case, giving jql_result_count and
	 * jql_result_list.
	 */
	public static final String JQL_COUNT = "count";
	public static final String JQL_LIST = "list";	

	public static final String FIELD_NAME_ACTING = "field.acting";

	/**
	 * Read only by startsWithKnownPrefixes, which matches case-sensitively.
	 */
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
	
	/**
	 * appendFunctionReplace compares these function names ignoring case.
	 */
	public static final String EARLIEST_UNRELEASED_VERSION = "earliestUnreleasedVersion";
	public static final String LATEST_RELEASED_VERSION = "latestReleasedVersion";
	public static final String VERSION_ID = "versionId";
	public static final String FIELD_VALUE = "fieldValue";	
	public static final String LIST = "list";
	public static final String FIND_REPLACE = "findReplace";
	public static final String FUNCTION_USER_NAME = "userName";
	public static final String FUNCTION_GROUP_MEMBER_LIST = "groupMemberList";
	public static final String FUNCTION_VERSION_INFO = "versionInfo";
	public static final String FUNCTION_COMPONENT_LEAD = "componentLead";
	public static final String CLI_PACKAGE = "org.ellaria.jira.acli.";
	public static final String CLI_REPLACE_POSTFIX = "cli_replace_";
	/**
	 * Evaluates to "org.ellaria.jira.acli.cli_replace_".
	 */
	public static final String CLI_REPLACE_MAP_KEY = CLI_PACKAGE + CLI_REPLACE_POSTFIX;

	/**
	 * The entry and original accessors are set by setEntryIssue and setOriginalIssue. A name that
	 * needs one of them while it is null throws, and findReplaceInternal logs the exception and
	 * drops the name.
	 */
	protected IssueAccessor entryIssueAccessor;
	protected IssueAccessor entryParentIssueAccessor;
	protected IssueAccessor originalIssueAccessor;
	protected IssueAccessor parentIssueAccessor;

	protected Map<String, Object> transientVariables;
	protected Map<String, String> args;

	/**
	 * Set by a %set_regex_...% name and kept across calls, so functionFindReplace uses whichever
	 * pattern was set last. A failed compile leaves the previous pattern in place.
	 */
	protected Pattern currentPattern;
	/**
	 * Keyed by pattern number in insertion order; adding a matcher under an existing number
	 * replaces it.
	 */
	protected final LinkedHashMap<Integer, Matcher> matchers = new LinkedHashMap<Integer, Matcher>();
	
	/**
	 * Used with matches(), so the whole name must be group_ followed by at least one non-%
	 * character; group 1 is the group name.
	 */
	protected final static Pattern groupPattern = Pattern.compile(GROUP_PREFIX + "([^%]+)"); // group_([^%]+)
	protected final static Pattern rolePattern = Pattern.compile(ROLE_PREFIX + "([^%]+)"); // role_([^%]+)
	/**
	 * Group 2 is the values name, and group 3 holds the text inside the optional parentheses.
	 */
	protected final static Pattern valuesPattern = Pattern.compile(VALUES_PREFIX + "(([^%(]+)(?:\\(([^%]+)\\)){0,1})");  // values_(([^%(]+)(?:\(([^%]+)\)){0,1})
	/**
	 * Group 1 is the function name; group 2 is the text inside the parentheses, or null when there
	 * are none. Because the pattern is used with matches(), the closing parenthesis must end the
	 * name, e.g. "function_list(1,3)" gives "list" and "1,3".
	 */
	protected final static Pattern functionPattern = Pattern.compile(FUNCTION_PREFIX + "([^%(]+)(?:\\(([^%]+)\\)){0,1}");  // function_([^%(]+)(?:\(([^%]+)\)){0,1}
	/**
	 * The argument group (.+?) is reluctant and may hold '%', so nested %name%
	 * references inside the arguments stay in the match. For example, "function_list(1,%x%)"
	 * matches whole.
	 */
	protected final static Pattern qualifierPattern = Pattern.compile("((?:function_|values_)(([^%(]+)(?:\\((.+?)\\)){0,1}))");
	/**
	 * Only digits may follow the prefix, so jql_result_count and jql_result_list do not match here
	 * and fall to the named checks.
	 */
	protected final static Pattern jqlResultNumberPattern = Pattern.compile(JQL_RESULT_PREFIX + "(\\d+)");  // jql_result_(\d+)

	/**
	 * Issues from the last setJqlResult, addressed 1-based by jql_result_N; while it is null,
	 * every jql_result_ name appends nothing.
	 */
	protected List<RemoteIssueRest> jqlResultIssueList;

	protected LogHelper log;

    public DefaultReplaceHelper(JiraClient client)
	{
		super(client);
		log = new LogHelper(client, "Replacement");
	}

	/**
	 * Keeps the existing accessor when the key matches ignoring case, so repeated calls for the
	 * same issue reuse it; any other key builds a new accessor.
	 */
	public void setEntryIssue(String key)
	{
		if (entryIssueAccessor == null || !entryIssueAccessor.getKey().equalsIgnoreCase(key))
			entryIssueAccessor = new IssueAccessor(client, key);
	}

	public IssueAccessor getEntryIssueAccessor()
	{
		return entryIssueAccessor;
	}

	/**
	 * Throws NullPointerException until setEntryIssue has run; inside findReplaceInternal the
	 * exception is caught and the name is dropped.
	 */
	public RemoteIssueRest getEntryIssue() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		return getEntryIssueAccessor().getIssue();
	}

	/**
	 * Goes through the entry accessor's parent accessor, so it needs setEntryIssue first as well.
	 */
	public RemoteIssueRest getEntryParentIssue() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		return getEntryIssueAccessor().getParentIssueAccessor().getIssue();
	}

	/**
	 * Unlike setEntryIssue, always builds a new accessor, even for the same key.
	 */
	public void setOriginalIssue(String key)
	{
		originalIssueAccessor = new IssueAccessor(client, key);
	}

	public IssueAccessor getOriginalIssueAccessor()
	{
		return originalIssueAccessor;
	}

	/**
	 * Needed by role_, parent_ and original_ names; throws NullPointerException until
	 * setOriginalIssue has run.
	 */
	public RemoteIssueRest getOriginalIssue() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		return getOriginalIssueAccessor().getIssue();
	}

	public RemoteIssueRest getOriginalParentIssue() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		return getOriginalIssueAccessor().getParentIssueAccessor().getIssue();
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

	
	// -----------------------------------------------------------
	// Regex
	// -----------------------------------------------------------

	public void addMatcher(Integer patternNumber, Matcher matcher)
	{
		matchers.put(patternNumber, matcher);
	}
	
	
	// -----------------------------------------------------------
	// JQL
	// -----------------------------------------------------------

	public void setJqlResult(List<RemoteIssueRest> issueList)
	{
		// Keeps the reference as given, so later jql_result_ names see any changes made to this
		// list after the call.
		jqlResultIssueList = issueList;
	}
  
  
  // -----------------------------------------------------------
  // Replace
  // -----------------------------------------------------------

	public String findReplace(String string)
	{
		String result = "";
		// Null input gives an empty string, not null.
		if (string == null)
		{
			result = "";
		}
		else if (!string.contains("%"))  // no replacements at all? get out quick
		{
			result = string;
		}
		else
		{
			log.debug("replace start: " + string);

			for (Map.Entry<Integer, Matcher> mapEntry : matchers.entrySet())
			{
			}
			
			// Every qualifier with arguments needs a "(", so the qualifier pass is skipped without
			// one. The pass resolves %x% inside argument lists, so the main pass sees plain
			// arguments. With %x% giving 3, "%function_list(1,%x%)%" becomes
			// "%function_list(1,3)%" and then "1,2,3".
			if (string.contains("("))
			{
				string = findReplaceQualifiers(string, qualifierPattern);
			}
			
			result = findReplaceInternal(string);
		}

		return result;
	}
	
	/**
	 * Walks pairs of % marks from left to right. Text before an opening % is copied, and the text
	 * up to the next % is a name passed to compareAndAppend. An unresolved name leaves no trace,
	 * so "a%unknown%b" becomes "ab", and "%%" also vanishes. An unmatched % and everything after
	 * it are copied as they are, so "50% off" is unchanged.
	 */
	protected String findReplaceInternal(String string)
	{
    StringBuilder sb = new StringBuilder();

		int current = 0;
		int stop = 0;
		while (current != -1 && stop != -1)
		{
			current = string.indexOf("%", stop);
      
			if (current != -1)
			{
				sb.append(string.substring(stop, current));
			
				stop = string.indexOf("%", current + 1);
      
				if (stop != -1)
				{
					String name = string.substring(current + 1, stop);
          		
					log.debug("name of potential substitution: {}", name);
					
					// Any exception from a lookup, including unchecked ones, is logged and only
					// that name is lost; the rest of the string is still processed.
					try
					{
						compareAndAppend(sb, name);
					}
          catch (Exception e)
          {
            log.error("Error trying to substitute for: {}. Exception is {}", name, e.getMessage());
            log.error("Unexpected exception", e);
          }
          
					// Steps past the closing % so it is not read as the opening of the next name.
					stop++;
				}
				else
					sb.append(string.substring(current));
			} else
			{
				sb.append(string.substring(stop));
			}
		}
      
		String result = sb.toString();
		log.debug("replace end: {}, for string: {}", result, string);
      
		return result;
	}
  
	/**
	 * Each qualifier match goes through findReplaceInternal, which replaces only the %...% names
	 * inside it and copies the rest. A match without % comes back unchanged and is resolved later
	 * by the main pass. quoteReplacement keeps any $ or \ in substituted values literal.
	 */
	protected String findReplaceQualifiers(String string, Pattern qualifierPattern)
	{
		Matcher matcher = qualifierPattern.matcher(string);

		StringBuffer buffer = new StringBuffer();
		while (matcher.find())
		{
			String replaceKey = matcher.group(0);
			String replaceString = findReplaceInternal(replaceKey);
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replaceString));
		}
		matcher.appendTail(buffer);

		string = buffer.toString();
		
		return string;
	}

	/**
	 * Dispatches on a lowercased prefix. For group_, role_, function_, set_regex_ and jql_result_,
	 * the chain ends once the prefix matches, even when the helper returns false. The issue-prefix
	 * branches test the prefix and the lookup together, so a failed lookup falls through to the
	 * later branches. A name that matches nothing appends nothing.
	 */
	protected void compareAndAppend(StringBuilder sb, String name) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
	{
		log.debug("find replace lookup for: " + name);
		String nameForCompare = name.toLowerCase();

		if (name.toLowerCase().startsWith(GROUP_PREFIX))
		{
			if (appendGroupReplace(sb, name))
			{
				return;
			}
		}
		else if (name.toLowerCase().startsWith(ROLE_PREFIX))
		{
			// Role members come from the original issue's project, so this branch needs
			// setOriginalIssue first.
			if (appendRoleReplace(sb, name, getOriginalIssue().getProject()))
			{
				return;
			}
		}
		else if (name.toLowerCase().startsWith(FUNCTION_PREFIX))
		{
			if (appendFunctionReplace(sb, name))
			{
				return;
			}
		}
		else if (name.toLowerCase().startsWith(SET_REGEX_PREFIX))
		{
			// The regex is everything after the prefix, in its original case, and nothing is
			// appended. Names end at the next %, so the regex cannot contain a %. A compile error
			// is logged and the earlier pattern stays.
			try
			{
				currentPattern = Pattern.compile(name.substring(SET_REGEX_PREFIX.length()));
				log.debug("current regex: {}", currentPattern.toString());
			}
			catch (Exception e)
			{
				log.error("Error with set regex: {}", e.toString());
			}
		}
		else if (name.toLowerCase().startsWith(JQL_RESULT_PREFIX))
		{
			if (appendJqlResultReplace(sb, name))
			{
				return;
			}
		}
		else if (name.toLowerCase().startsWith(PARENT_PREFIX) && appendWhenMatch(sb, name, PARENT_PREFIX, getOriginalParentIssue()))
		{
			return;
		}
		else if (name.toLowerCase().startsWith(ORIGINAL_PREFIX) && appendWhenMatch(sb, name, ORIGINAL_PREFIX, getOriginalIssue()))
		{
			return;
		}
		else if (name.toLowerCase().startsWith(ENTRY_PREFIX) && appendWhenMatch(sb, name, ENTRY_PREFIX, getEntryIssue()))
		{
			return;
		}
		else if (name.toLowerCase().startsWith(ENTRY_PARENT_PREFIX) && appendWhenMatch(sb, name, ENTRY_PARENT_PREFIX, getEntryParentIssue()))
		{
			return;
		}
		else if (nameForCompare.equals(SAME))
		{
			// if we get here, and it is not a property or variable name directly, ignore
			log.debug("%same% found in replace handling. May indicate a logic error.");
		}
	}

	/**
	 * Matches case-sensitively, unlike the lowercased checks in compareAndAppend, and stops at the
	 * first prefix found.
	 */
	protected boolean startsWithKnownPrefixes(String name)
	{
		boolean result = false;
		
		for (String prefix : KNOWN_PREFIXES)
		{
			if (name.startsWith(prefix))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Appends one standard issue value chosen by the name after the prefix, compared in lowercase.
	 * If no standard value matches, it falls back to a custom field lookup using the remainder in
	 * its original case. With prefix "original_", the name "ORIGINAL_Summary" leaves "summary" and
	 * appends the summary. A null issue appends nothing but still reports the prefix match, so the
	 * caller stops there.
	 */
	protected boolean appendWhenMatch(StringBuilder sb,
			String name,
			String prefix,
			RemoteIssueRest parent) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException
	{
		boolean match;
		if (prefix.equals(""))
		{
			// name does not contain a known prefix
			match = true;
		}
		else
		{
			// name contains the prefix we are looking for
			match = name.toLowerCase().startsWith(prefix);
		}

		boolean result = match;

		if (parent != null && match)
		{
			String nameNoPrefix = name.substring(prefix.length());
			String checkAgainst = nameNoPrefix.toLowerCase();
			// Each recognised name reports true even when its value is empty; only the custom
			// field fallback can make the result false.
			if (checkAgainst.equals(PROJECT))
				sb.append(clean(parent.getProjectKey()));
			else if (checkAgainst.equals(PROJECT_ID))
				sb.append(clean(parent.getProject().getId()));
			else if (checkAgainst.equals(PROJECT_NAME))
				sb.append(clean(parent.getProject().getName()));
			else if (checkAgainst.equals(PROJECT_CATEGORY))
				sb.append(clean(parent.getProject().getProjectCategory()));
			else if (checkAgainst.equals(PROJECT_LEAD))
				sb.append(clean(parent.getProject().getLead()));
			else if (checkAgainst.equals(PROJECT_DEFAULT_SECURITY))
			{}  // no value available
			else if (checkAgainst.equals(PROJECT_DEFAULT_SECURITY_ID))
			{}  // no value available
			else if (checkAgainst.equals(KEY))
				sb.append(clean(parent.getKey()));
			else if (checkAgainst.equals(ID))
				sb.append(clean(parent.getId()));
			else if (checkAgainst.equals(SUMMARY))
				sb.append(clean(parent.getSummary()));
			else if (checkAgainst.equals(DESCRIPTION))
				sb.append(clean(parent.getDescription()));
			else if (checkAgainst.equals(ENVIRONMENT))
				sb.append(clean(parent.getEnvironment()));
			else if (checkAgainst.equals(ISSUETYPE) || checkAgainst.equals(ISSUETYPE2))
				sb.append(clean(parent.getIssueType()));
			else if (checkAgainst.equals(PRIORITY))
				sb.append(clean(parent.getPriority()));
			else if (checkAgainst.equals(STATUS))
				sb.append(clean(parent.getStatus()));
			else if (checkAgainst.equals(REPORTER))
				sb.append(clean(parent.getReporter()));
			else if (checkAgainst.equals(ASSIGNEE))
				sb.append(clean(parent.getAssignee()));
			else if (checkAgainst.equals(COMPONENTS))
				sb.append(clean(parent.getComponents()));
			else if (checkAgainst.equals(AFFECTED_VERSIONS))
				sb.append(clean(parent.getAffectedVersions()));
			else if (checkAgainst.equals(FIXED_VERSIONS))
				sb.append(clean(parent.getFixVersions()));
			else if (checkAgainst.equals(LABELS))
				sb.append(clean(parent.getLabels()));
			else if (checkAgainst.equals(LABELS_COMMA_SEPARATED))
				sb.append(clean(parent.getLabels().replace(" ", ",")));
			else if (checkAgainst.equals(VOTES))
				sb.append(clean(parent.getVotes()));
			else if (checkAgainst.equals(WATCHES))
				sb.append(clean(parent.getWatches()));
			else if (checkAgainst.equals(RESOLUTION))
				sb.append(clean(parent.getResolution()));
			else
			{
				// False here means the custom field gave no value, which lets compareAndAppend try
				// its next branch.
				if (!appendCustomField(sb, nameNoPrefix, parent))
				{
					result = false;
				}
			}
		}

		return result;
	}
	
	/**
	 * Null becomes an empty string, so an absent value leaves no text.
	 */
	public static String clean(Object object)
	{
		return clean(object, null);
	}

	/**
	 * A collection is cleaned element by element, then sorted and joined with
	 * CliUtils.listToSeparatedString. The output order therefore does not depend on the order the
	 * values came in, and nested collections are joined the same way. Any other object uses
	 * toString.
	 */
	public static String clean(Object object, String string)
	{
		String retString = "";

		if (object != null)
		{
			if (object instanceof String)
				retString = (String)object;
			else if (object instanceof Collection<?>)
			{
				Collection<?> collection = (Collection<?>)object;
				List<String> names = new ArrayList<String>();
				for (Object i : collection)
					names.add(clean(i, string));
				Collections.sort(names);
				retString = CliUtils.listToSeparatedString(names);
			} else retString = object.toString();
		}

		return retString;
	}

	/**
	 * Each of the three checked failures is logged at debug level and treated as no value; a false
	 * result means nothing was appended.
	 */
	protected boolean appendCustomField(StringBuilder sb, String field, RemoteIssueRest parent)
	{
		boolean result = false;

		String fieldString = null;
		
		try
		{
			fieldString = client.getFieldHelper().getFieldValue(parent.getFields(), field, false);
		}
		catch (AbstractRemoteClient.RemoteRestException e)
		{
			log.debug("Custom field lookup for " + field + " was not successful: " +  e.getMessage());
		}
		catch (RemoteException e)
		{
			log.debug("Custom field lookup for " + field + " was not successful: " +  e.getMessage());
		}
		catch (CliClient.ClientException e)
		{
			log.debug("Custom field lookup for " + field + " was not successful: " +  e.getMessage());
		}

		if (fieldString != null)
		{
			sb.append(fieldString);
			result = true;
		}
		
		return result;
	}

	/**
	 * Returns true whenever the name has the group_ form, even when the member lookup then fails
	 * and appends nothing.
	 */
	protected boolean appendGroupReplace(StringBuilder sb, String name)
	{
		log.debug("match group name: {}", name);

		Matcher matcher = groupPattern.matcher(name);
		
		if (matcher.matches())
		{
			String groupName = matcher.group(1);
			appendGroupMemberList(sb, groupName);
			
			return true;
		}

		return false;
	}
	
	/**
	 * Appends member user ids joined by commas, in the order returned and with no trailing comma,
	 * passing Integer.MAX_VALUE as the size limit. The list is walked only after the call
	 * succeeds, so a failure appends nothing.
	 */
	protected void appendGroupMemberList(StringBuilder sb, String groupName)
	{
		try
		{
			List<RemoteUserRest> userList = client.getRestClient().getGroupUserList(groupName, Integer.MAX_VALUE, null);
			
			for (int i = 0; i < userList.size(); i++)
			{
				if (i > 0)
					sb.append(",");
				
				RemoteUserRest user = userList.get(i);
				sb.append(user.getUserId());
			}
		}
		catch (CliClient.ClientException ignore)
		{
			log.error("Ignore replacement for '" + groupName + "'. Error: " + ignore.toString());
		}
		catch (AbstractRemoteClient.RemoteRestException e)
		{
			log.error("Ignore replacement for '" + groupName + "'. Error: " + e.toString());
		}
	}

	/**
	 * Fetching the role first serves as an existence check: a client exception there appends
	 * nothing and logs the role as missing. Members go into a HashSet, so a user listed twice
	 * appears once and the output order is not fixed. Any role_ name returns true, whatever the
	 * outcome.
	 */
	protected boolean appendRoleReplace(StringBuilder sb, String name, RemoteProjectRest project)
	{
		log.debug("match role name: {}", name);

		Matcher matcher = rolePattern.matcher(name);
		
		if (matcher.matches())
		{
			String roles = matcher.group(1);
			
			try
			{
				// fails with a client exception when the role does not exist for the project
				client.getProjectRoleHelper().getProjectRole(project.getKey(), roles);

				List<RemoteUserRest> userList = client.getProjectRoleHelper().getUserList(project.getKey(), roles, Integer.MAX_VALUE, null);

				Set<String> userIdList = new HashSet<String>();
				
				for (RemoteUserRest remoteUser : userList)
					userIdList.add(remoteUser.getUserId());

				if (userIdList.size() == 0)
					log.debug("No users found for project '" + roles + "' for project " + project.getKey() + ".");

				sb.append(CliUtils.listToSeparatedString(new ArrayList<String>(userIdList)));
			}
			catch (CliClient.ClientException ignore)
			{
				log.error("Ignore replacement for '" + roles + "' since it is not a project role for project " + project.getKey() + ".");
			}
			catch (AbstractRemoteClient.RemoteRestException e)
			{
				log.error("Ignore error getting role replacement for '" + roles + "' for project " + project.getKey() + ". Error: " + e.getMessage());
			}
			catch (RemoteException e)
			{
				log.error("Ignore error getting role replacement for '" + roles + "' for project " + project.getKey() + ". Error: " + e.getMessage());
			}

			return true;
		}

		return false;
	}
	
	/**
	 * A function_ name that matches the pattern always returns true, so compareAndAppend stops
	 * even when the function is unknown, has the wrong argument count or fails. A function without
	 * parentheses appends nothing. Arguments are parsed as CSV with a comma separator.
	 */
	protected boolean appendFunctionReplace(StringBuilder sb, String name)
	{
		log.debug("match function for string: {}", name);

		Matcher matcher = functionPattern.matcher(name);
		
		if (matcher.matches())
		{
			String functionName = matcher.group(1);
			// functionPattern always has two groups, so this always takes group 2, which is null
			// when no parentheses were given.
			String parameterString = matcher.groupCount() > 1 ? matcher.group(2) : null;
			
			log.debug("match function name: {}, parameterString: {}", functionName, parameterString);
			
			if (parameterString != null)
			{
				try
				{
					List<String> parameters = CsvUtilities.csvDataAsList(parameterString, ",", '\'', '\n');
					
					log.debug("parameter count: {}", parameters.size());
					log.debug("parameters: {}", parameters);
					
					// fieldValue(issueKey, field) loads the issue with all its metadata and
					// appends the string form of the named field; a field name missing from the
					// issue's field map is logged.
					if (functionName.equalsIgnoreCase(FIELD_VALUE))
					{
						if (parameters.size() == 2)
						{
							RemoteIssueRest issue = client.getIssueHelper().getRemoteIssueRestAllMeta(parameters.get(0));
							String fieldString = parameters.get(1);

							log.debug("issue: {}, field: {}", issue != null ? issue.getKey() : null, fieldString);

							if (issue != null)
							{
								Field field = issue.getFields().get(fieldString);
								if (field != null)
								{
									String value = field.getString();
									log.debug("field value: {}", value);
									sb.append(value);
								}
								else  
									log.error("Field '{}' not found for issue {}.", fieldString, issue.getKey());
							}
						}
						else
							log.error("Function parameter count is not 2. Ignore {}.", functionName);
					}
					else if (functionName.equalsIgnoreCase(LIST))
					{
						if (parameters.size() == 2)
						{
							String startString = parameters.get(0);
							String endString = parameters.get(1);

							log.debug("start string: {}, end string: {}", startString, endString);

							// Both ends accept any numeric text and are truncated to int, so
							// list(1.9,3) counts from 1. Each number in the range is appended with
							// commas, e.g. list(2,4) gives "2,3,4". A start above the end appends
							// nothing.
							if (NumberUtils.isNumber(startString) && NumberUtils.isNumber(endString))
							{
								int start = (new Double(Double.parseDouble(startString))).intValue();
								int end = (new Double(Double.parseDouble(endString))).intValue();

								log.debug("start: {}, end: {}", start, end);

								for (int i = start; i <= end; i++)
								{
									if (i != start)
										sb.append(',');
									
									sb.append(i);
								}
							}
							else
								log.error("Function parameters are not numbers. Ignore {}.", functionName);
						}
						else
							log.error("Function parameter count is not 2. Ignore {}.", functionName);
					}
					else if (functionName.equalsIgnoreCase(FIND_REPLACE))
					{
						functionFindReplace(sb, parameters, functionName);
					}
					else if (functionName.equalsIgnoreCase(FUNCTION_USER_NAME))
					{
						functionUserName(sb, parameters, functionName);
					}
					else if (functionName.equalsIgnoreCase(FUNCTION_GROUP_MEMBER_LIST))
					{
						functionGroupMemberList(sb, parameters, functionName);
					}
					else if (functionName.toLowerCase().contains("version"))
					{
						if (functionName.equalsIgnoreCase(FUNCTION_VERSION_INFO))
							functionVersionInfo(sb, parameters, functionName);
						else
							functionVersionRelated(sb, parameters, functionName);
					}
					else if (functionName.equalsIgnoreCase(FUNCTION_COMPONENT_LEAD))
					{
						functionComponentLead(sb, parameters, functionName);
					}
					else
					{
						log.error("Invalid function name for substitution: {}, full substitution attempt was: {}. Ignored.",
								functionName, name);
					}
				}
				catch (CliClient.ClientException ignore)
				{
					log.debug("Error doing function replacement for '" + functionName + "'. Error: " + ignore.getMessage());
				}
				catch (AbstractRemoteClient.RemoteRestException e)
				{
					log.debug("Error doing function replacement for '" + functionName + "'. Error: " + e.getMessage());
				}
			}

			return true;
		}

		log.debug("No function match for: {}", name);

		return false;
	}
	
	/**
	 * Applies the pattern from the last %set_regex_...% to the first argument and replaces each
	 * match with the second; text outside the matches is kept. With regex a(\d),
	 * findReplace(xa1y,b$1) gives "xb1y". An exception, such as a group reference the pattern
	 * lacks, is logged and nothing is appended, because sb is written only after the loop
	 * completes.
	 */
	protected void functionFindReplace(StringBuilder sb, List<String> parameters, String functionName)
	{
		if (parameters.size() == 2)
		{
			if (currentPattern != null)
			{
				String text = parameters.get(0);
				String replacement = parameters.get(1);

				log.debug("text: {}", text);
				log.debug("regex: {}, replacement: {}", currentPattern.toString(), replacement);
				
				try
				{
					Matcher matcher = currentPattern.matcher(text);

					StringBuffer buffer = new StringBuffer();  // appendReplacement resolves group references like $1 in the replacement
					while (matcher.find())
					{
						matcher.appendReplacement(buffer, replacement);
					}
					matcher.appendTail(buffer);

					sb.append(buffer.toString());
				}
				catch (Exception e)
				{
					log.debug("Exception: {}", e.toString());
				}
			}
			else
				log.error("Current pattern for findReplace not available indicating either an syntax error or not being set previous to findReplace use.");
		}
		else
			log.error("Function parameter count is not 2. Ignore {}", functionName);
	}
	
	/**
	 * Appends the display name of the user given as the only argument. A null result is logged,
	 * while the three lookup exceptions are swallowed without any log.
	 */
	protected void functionUserName(StringBuilder sb, List<String> parameters, String functionName)
	{
		if (parameters.size() == 1)
		{
			String userString = parameters.get(0);
			
			try
			{
				RemoteUserRest user = client.getUserHelper().getRemoteUser(userString, false);
				if (user != null)
					sb.append(user.getDisplayName());
				else
					log.error("User not found for user name lookup with key: {}", userString);
			}
			catch (RemoteException ignore)
			{
			}
			catch (CliClient.ClientException ignore)
			{
			}
			catch (AbstractRemoteClient.RemoteRestException ignore)
			{
			}
		}
		else
			log.error("Function parameter count is not 1. Ignore {}", functionName);
	}

	/**
	 * Produces the same comma-separated ids as a %group_name% placeholder, through the same
	 * helper.
	 */
	protected void functionGroupMemberList(StringBuilder sb, List<String> parameters, String functionName)
	{
		if (parameters.size() == 1)
		{
			String group = parameters.get(0);
			log.debug("group member list: {}", group);
			
			appendGroupMemberList(sb, group);
		}
		else
			log.error("Function parameter count is not 1. Ignore {}", functionName);
	}

	/* Parameters: project, version name, requested information (startDate, releaseDate or id), optional date format.
	   Only id produces a value.
	 */
	protected void functionVersionInfo(StringBuilder sb, List<String> parameters, String functionName)
	{
		// Fetches the project named by the first argument and looks up the version by name among
		// its versions. A missing version is logged and appends nothing, and an unknown request is
		// logged with the valid choices.
		log.debug("version info function parameters: {}", parameters);

		if (parameters.size() >= 3 && parameters.size() <= 4)
		{
			String projectString = parameters.get(0);
			String versionString = parameters.get(1);
			String request = parameters.get(2);
			String dateFormat = parameters.size() > 3 ? parameters.get(3) : null;
			
			String project = parameters.get(0);
			
			try
			{
				RemoteProjectRest remoteProject = client.getRestClient().getProject(project);
				
				RemoteVersionRest version = (RemoteVersionRest)RemoteVersionRest.find(versionString, remoteProject.getVersions());
				if (version == null)
					log.error("Version '" + versionString + "' not found in project '" + projectString + "'.");
				else
				{
					String value = null;
					
					if (request.equalsIgnoreCase("startDate") || request.equalsIgnoreCase("releaseDate"))
					{
						// date values are not substituted
					}
					else if (request.equalsIgnoreCase("id"))
						value = clean(version.getId());
					else
					{
						log.error("Invalid request for version information: {}. Valid requests are: {}.",
								request, "startDate, releaseDate, id");
					}

					if (value != null)
					{
						log.debug("version info for {}: {}", request, value);
						sb.append(value);
					}
				}
			}
			catch (CliClient.ClientException ignore)
			{
				log.error("Error substituting version information for '" + versionString + "' in project '" + projectString + "'.");
			}
			catch (AbstractRemoteClient.RemoteRestException e)
			{
				log.error("Error substituting version information for '" + versionString + "' in project '" + projectString + "'.");
			}
		}
		else
		{
			log.debug("parameters: {}", parameters);
			log.error("Function parameter count ({}) is not 3 or 4. Ignore {}", parameters.size(), functionName);
		}
	}
	
	/**
	 * Resolves the project from the first argument and does nothing more when that gives null. It
	 * calls getSortedVersions and takes first() for earliestUnreleasedVersion or last() for
	 * latestReleasedVersion. An empty set makes these throw NoSuchElementException, which is
	 * caught, so nothing is appended. Any other name appends an empty string.
	 */
	protected void functionVersionRelated(StringBuilder sb, List<String> parameters, String functionName)
	{
		if (parameters.size() > 0)
		{
			Long projectId = getProjectId(functionName, parameters.get(0) /*project*/);
			
			if (projectId != null)
			{
				try
				{
					String value = "";

					if (functionName.equalsIgnoreCase(EARLIEST_UNRELEASED_VERSION))
					{
						value = getSortedVersions(projectId, false, true, true).first()
								.getName();
					}
					else if (functionName.equalsIgnoreCase(LATEST_RELEASED_VERSION))
					{
						value = getSortedVersions(projectId, true, false, true).last()
								.getName();
					}

					log.debug("match function value: {}", value);

					sb.append(clean(value));
				}
				catch (NoSuchElementException ignore)  // table or list is empty
				{
					
				}
			}
		}
		else
			log.error("Parameter count is not > 0. Ignore function.");
	}


	/**
	 * Needs at least two arguments, the project then the component; a blank component is logged as
	 * not found.
	 */
	protected void functionComponentLead(StringBuilder sb, List<String> parameters, String functionName)
	{
		if (parameters.size() > 1)
		{
			String projectString = parameters.get(0);
			String component = parameters.get(1);
			
			log.debug("component: {}", component);
			
			if (StringUtils.isNotBlank(component))
			{
				// component lead lookup is not supported, nothing is appended
			}
			else
				log.error("Component '{}' not found for project: {}. Ignore " + functionName + ".", component, projectString);
		}
		else
			log.error("Function parameter count is not 2. Ignore {}", functionName);
	}

	/**
	 * Returns the project id, or null when the argument is null, the project is not found or the
	 * lookup fails, logging each case; callers skip their work on null.
	 */
	protected Long getProjectId(String functionName, String parameter)
	{
		Long projectId = null;

		if (parameter == null)
			log.error("Project parameter is required for {}", functionName);
		else
		{
			try
			{
				RemoteProjectRest project = client.getProjectHelper().getRemoteProject(parameter);
				if (project == null)
					log.error("Project key not found for {}", parameter);
				else
					projectId = project.getId();
			}
			catch (RemoteException ignore)
			{
				log.error("Error getting project information for '" + parameter + "'.");
			}
			catch (CliClient.ClientException ignore)
			{
				log.error("Error getting project information for '" + parameter + "'.");
			}
			catch (AbstractRemoteClient.RemoteRestException e)
			{
				log.error("Error getting project information for '" + parameter + "'.");
			}
		}
		
		return projectId;
	}

	/**
	 * Returns true and appends nothing while no JQL result is set. jql_result_N is 1-based: with
	 * three issues, jql_result_1 gives the first key, and jql_result_0 or jql_result_4 logs a
	 * warning. A digit run too long for an int makes parseInt throw, which findReplaceInternal
	 * logs.
	 */
	protected boolean appendJqlResultReplace(StringBuilder sb, String name)
	{
		if (jqlResultIssueList != null)
		{
			Matcher matcher = jqlResultNumberPattern.matcher(name);
			
			if (matcher.matches())
			{
				int number = Integer.parseInt(matcher.group(1));
				
				if (number > 0 && number <= jqlResultIssueList.size())
				{
					RemoteIssueRest issue = jqlResultIssueList.get(number - 1);
					sb.append(issue.getKey());
				}
				else
				{
					log.warn("JQL issue number {} not in range {}", number, jqlResultIssueList.size());
				}
			}
			else if (name.equalsIgnoreCase(JQL_RESULT_PREFIX + JQL_COUNT))
			{
				// Appends the issue count, which is 0 for an empty result.
				sb.append(jqlResultIssueList.size());
			}
			else if (name.equalsIgnoreCase(JQL_RESULT_PREFIX + JQL_LIST))
			{
				// make CSV version of matching issue keys
				sb.append(CliUtils.listToSeparatedString(RemoteIssueRest.getIssueKeyList(jqlResultIssueList)));
			}
			else
				return false;
		}
		
		return true;
	}

	/**
	 * True for an exact name, or for the name followed by a part in parentheses; "now(yyyy)"
	 * matches "now". "nowX)" fails because the character right after the compare string is not
	 * '('. The exact-match check comes first, so charAt never reads past the end.
	 */
	protected boolean matchesWithFormat(String name, String compareString)
	{
		return name.equals(compareString) ||
				(
					name.startsWith(compareString) &&
					name.endsWith(")") &&
					name.charAt(compareString.length()) == '('
				);
	}

	/**
	 * Orders versions by their sequence. Because the set is a TreeSet, two versions with equal
	 * sequence count as one element and only the first one added is kept.
	 */
	protected SortedSet<RemoteVersionRest> getSortedVersions(Long projectId, boolean includeReleased, boolean includeUnreleased, boolean includeArchive)
	{
		SortedSet<RemoteVersionRest> set = new TreeSet<RemoteVersionRest>(new Comparator<RemoteVersionRest>()
		{
            @Override
            public int compare(RemoteVersionRest version0, RemoteVersionRest version1)
			{
                return version0.getSequence().compareTo(version1.getSequence());
            }
        });

		return set;
	}


}
