/*
 * Base class for command-line clients: doWork passes the arguments to process, which builds the
 * JSAP parser once from addParameters, parses, answers help or hands the upper-cased action to the
 * subclass's handleRequest; doWork then prints the result and turns each exception type into an
 * ExitCode. Getters read the parsed options from jsapResult, mostly treating a missing value as an
 * empty string. The run actions read action lines from the input or file option and run each one
 * in a fresh client of the same class made by getNewClient, which takes its parent's streams,
 * parsed result and replacement map, so @name@ variables set by one line reach the lines after it.
 * findReplace applies those variables and the findReplace options to text.
 */
package org.ellaria.common.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.helpers.RunHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.DatabaseParameters;
import org.ellaria.common.cli.objects.TrackingCounts;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

/**
 * Base of every command-line client: parses the command line, shows help, runs the requested
 * action through handleRequest and maps the outcome to an exit code.
 */
public abstract class CliClient {

    /**
     * Printed by getClientInfo.
     */
    public static final String VERSION = "1.0.0";

    /** General client error. */
    public static class ClientException extends Exception {
        private static final long serialVersionUID = 1L;

        public ClientException(String message) {
            super(message);
        }
    }

    /** Bad or missing parameter. */
    public static class ParameterClientException extends ClientException {
        private static final long serialVersionUID = 1L;

        public ParameterClientException(String message) {
            super(message);
        }
    }

    /** Unknown action. */
    public static class InvalidActionClientException extends ClientException {
        private static final long serialVersionUID = 1L;

        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    /** A named item does not exist. */
    public static class NotDefinedException extends ClientException {
        private static final long serialVersionUID = 1L;

        public NotDefinedException(String message) {
            super(message);
        }
    }

    /** A remote request failed; the message holds the server's error text. */
    public static class RemoteRestException extends Exception {
        private static final long serialVersionUID = 1L;

        public RemoteRestException(String message) {
            super(message);
        }
    }

    /** The server answered that too many requests were made (HTTP 429). */
    public static class RemoteRateLimitException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteRateLimitException(String message) {
            super(message);
        }
    }

    /** The server did not find the resource (HTTP 404). */
    public static class RemoteResourceNotFoundException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteResourceNotFoundException(String message) {
            super(message);
        }
    }

    /** The server refused the request (HTTP 403). */
    public static class RemoteDisallowedException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteDisallowedException(String message) {
            super(message);
        }
    }

    /** The server refused the credentials (HTTP 401). */
    public static class RemoteNotAuthorizedException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteNotAuthorizedException(String message) {
            super(message);
        }
    }

    /** The server found the request invalid (HTTP 400). */
    public static class RemoteInvalidRequestException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteInvalidRequestException(String message) {
            super(message);
        }
    }

    /** The request conflicts with the state of the resource (HTTP 409). */
    public static class RemoteConflictException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteConflictException(String message) {
            super(message);
        }
    }

    /** The server failed (HTTP 500). */
    public static class RemoteInternalServerErrorException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteInternalServerErrorException(String message) {
            super(message);
        }
    }

    /** Result of doWork; value() is the process exit status. */
    public enum ExitCode {
        /**
         * doWork maps the exception types in its catch order: invalid action 4, parameter 3, other
         * client errors 1, remote errors 2; success is 0.
         */
        SUCCESS(0), CLIENT_ERROR(1), REMOTE_ERROR(2), PARAMETER_ERROR(3), INVALID_ACTION(4);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Built once by getJsap and then reused; null means not yet built.
     */
    protected JSAP jsap = null;
    protected boolean debug = false;
    /**
     * Result of the last parse, set by process, setJsapResult or cloneClient; the option getters
     * read it, and most of them treat null as no options given.
     */
    protected JSAPResult jsapResult = null;
    /**
     * Rebuilt by getJsap from addParameters each time the parser is made.
     */
    protected List<Parameter> parameterList = new ArrayList<Parameter>();
    /**
     * The client that started this one through cloneClient; null for the top client.
     */
    protected CliClient parentClient = null;
    protected PrintStream out = System.out;
    protected PrintStream err = System.err;
    protected Map<String, String> replaceMap = null;
    protected RunHelper runHelper = null;
    /**
     * Cache for getRunFromLineList, so the input or file is read only once per client.
     */
    protected List<String> runFromLineList = null;
    /**
     * Set by process from the action option before isValidAction and handleRequest run;
     * getRunFromLineList reads it.
     */
    protected String action = "";
    protected DateFormatHelper dateFormatHelper = null;

    public abstract String getClientName();

    protected abstract void addActionHelp(List<ActionHelp> list);

    protected abstract ActionHelp getActionHelp(String action);

    public abstract boolean isValidAction(String action);

    /**
     * Receives the action upper-cased; its return value is printed by doWork or by
     * doSingleRunLine.
     */
    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    protected abstract String getDefaultDbTableKeys(String action) throws ClientException;

    public String getGeneralHelp() {
        return "\tRequired parameters: action.\n"
                + "\tOther required and optional parameters depending on action requested.";
    }

    /**
     * New client of the same type, set up from this one, for running an action line.
     */
    public CliClient getNewClient() {
        try {
            // Needs a no-argument constructor on the concrete class; any failure, such as a
            // missing or inaccessible constructor, becomes an IllegalStateException, which
            // doSingleRunLine catches and reports as a failed line.
            CliClient client = getClass().getDeclaredConstructor().newInstance();
            client.cloneClient(this);
            return client;
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to create client " + getClass().getName(), exception);
        }
    }

    /**
     * Lets a client add parameters to an action line it runs for fromClient.
     */
    public String augmentLine(String line, CliClient fromClient) throws ClientException, RemoteRestException {
        return line;
    }

    /**
     * Takes the settings of the client that starts this one: streams, parsed parameters and the
     * shared replacement variables.
     */
    public void cloneClient(CliClient from) {
        parentClient = from;
        out = from.out;
        err = from.err;
        // The new client can read options before parsing its own line; process replaces this
        // result once the line is parsed.
        jsapResult = from.jsapResult;
        // getReplaceMap creates the parent's map if needed, so parent and child end up holding the
        // same map object.
        replaceMap = from.getReplaceMap();
    }

    /**
     * Parses the arguments, performs the action and prints its result.
     */
    public ExitCode doWork(String[] args) {
        try {
            String result = process(args);
            // An empty or null result prints nothing; one trailing newline is removed because
            // println adds its own.
            if (!StringUtils.isEmpty(result)) {
                out.println(StringUtils.removeEnd(result, "\n"));
            }
            return ExitCode.SUCCESS;
        } catch (InvalidActionClientException exception) {
            err.println(exceptionMessage(exception));
            return ExitCode.INVALID_ACTION;
        } catch (ParameterClientException exception) {
            err.println(exceptionMessage(exception));
            return ExitCode.PARAMETER_ERROR;
        } catch (ClientException exception) {
            err.println(exceptionMessage(exception));
            return ExitCode.CLIENT_ERROR;
        } catch (RemoteRestException exception) {
            err.println(exceptionMessage(exception));
            return ExitCode.REMOTE_ERROR;
        }
    }

    /**
     * The command line parser with this client's parameters, made on first use. A parameter given
     * again under the same id replaces the earlier one.
     */
    protected JSAP getJsap() throws ClientException {
        if (jsap == null) {
            // Cleared first so parameters from an earlier build are not registered twice.
            parameterList.clear();
            addParameters();
            Map<String, Parameter> parameters = new java.util.LinkedHashMap<String, Parameter>();
            for (Parameter parameter : parameterList) {
                // Removing before putting moves a repeated id to the position of its last
                // definition, so the later definition wins and is registered in that place.
                parameters.remove(parameter.getID());
                parameters.put(parameter.getID(), parameter);
            }
            JSAP newJsap = new JSAP();
            try {
                for (Parameter parameter : parameters.values()) {
                    newJsap.registerParameter(parameter);
                }
            } catch (JSAPException exception) {
                throw new ClientException(exception.getMessage());
            }
            // Assigned only after every parameter is registered, so a failed build is tried again
            // on the next call.
            jsap = newJsap;
        }
        return jsap;
    }

    /** Parses an action line with this client's parameters. */
    public JSAPResult parseLine(String line) throws ClientException {
        // The line is split by CliUtils.parseArguments and parsed with the same parser as the
        // command line.
        return getJsap().parse(CliUtils.parseArguments(line).toArray(new String[0]));
    }

    /** Takes parameters parsed elsewhere, as a client handed an action line does. */
    public void setJsapResult(JSAPResult jsapResult) {
        this.jsapResult = jsapResult;
        // parametersParsed runs here too, so a subclass sets itself up from a handed-on result as
        // it would after its own parse.
        parametersParsed();
    }

    /**
     * Parses the arguments and returns the help or the action's result.
     */
    protected String process(String[] args) throws ClientException, RemoteRestException {
        JSAP parser = getJsap();
        jsapResult = parser.parse(args);
        // Each JSAP error message goes on its own line; the joined text becomes a
        // ParameterClientException, exit code 3.
        if (!jsapResult.success()) {
            StringBuilder builder = new StringBuilder();
            for (java.util.Iterator<?> iterator = jsapResult.getErrorMessageIterator(); iterator.hasNext();) {
                builder.append(iterator.next()).append('\n');
            }
            throw new ParameterClientException(builder.toString().trim());
        }
        debug = jsapResult.userSpecified("debug");
        // Runs before the help check, so subclass setup happens even when only help is shown.
        parametersParsed();
        if (jsapResult.getBoolean("help")) {
            // getString gives an empty string when no action was given, which makes getHelp show
            // the full help.
            return getHelp(parser, getString("action"));
        }
        action = getRequiredString("action");
        // isValidAction sees the action as typed, while handleRequest gets it upper-cased, so
        // handleRequest can match upper-case names however the user typed them.
        if (!isValidAction(action)) {
            return handleInvalidAction(action, args);
        }
        return handleRequest(action.toUpperCase());
    }

    /** Called once the command line is parsed, before the action runs. */
    protected void parametersParsed() {
    }

    /** An action this client does not know; clients that hand actions on override this. */
    protected String handleInvalidAction(String action, String[] args) throws ClientException, RemoteRestException {
        // For xyz the message reads Invalid action specified: xyz.  Use --help for more
        // information.
        throw new InvalidActionClientException(getActionNotFoundMessage(action));
    }

    public static String getActionNotFoundMessage(String action) {
        return "Invalid action specified: " + action + ".  Use --help for more information.";
    }

    protected String getHelp(JSAP jsap, String action) {
        StringBuilder builder = new StringBuilder();
        List<ActionHelp> list = new ArrayList<ActionHelp>();
        // Three cases: no action gives usage, general help, help for every action and the
        // parameter list; a valid action gives only its own help; an unknown action gives the
        // not-found message above an empty Actions heading.
        if (action.equals("")) {
            builder.append("Usage:\n  ").append(getClientName()).append(' ').append(jsap.getUsage()).append("\n\n");
            builder.append(getGeneralHelp()).append("\n\n");
            addActionHelp(list);
        } else if (isValidAction(action)) {
            list.add(getActionHelp(action.toUpperCase()));
        } else {
            builder.append(getActionNotFoundMessage(action)).append('\n');
        }
        builder.append("Actions:\n");
        for (ActionHelp help : list) {
            // Entries may be null, as when getActionHelp has no help for a valid action; they are
            // skipped.
            if (help != null) {
                help.appendHelp(builder);
            }
        }
        if (action.equals("")) {
            builder.append("\nParameters:\n").append(jsap.getHelp());
        }
        return builder.toString();
    }

    /**
     * Registers the common options. Clients call this first and then add their own.
     */
    protected void addParameters() {
        addSwitch("help", "Prints this help message.");
        // action is the only common option with a short flag, -a; it is added to the list
        // directly, and getJsap still keeps only the last definition of any id.
        parameterList.add(new FlaggedOption("action", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'a', "action",
                "Requested operation to perform."));
        addSwitch("verbose", "Requests verbose output to help with problem determination.");
        addSwitch("debug", "Requests detail debug output.");
        addSwitch("quiet", "Limit some output messages.");
        addSwitch("continue", "Continue processing even after errors are encountered.");
        addSwitch("simulate", "Simulate running actions. Log the action that would be taken.");
        addOption("file", "Path to file based content or result output.");
        addSwitch("append", getAppendParameterDescription());
        addOption("encoding", "Character encoding (character set) for text based file content.");
        addOption("input", "Action lines to run, one action line on each line.");
        addOption("common", "Parameters added to every action line that is run.");
        addSwitch("clearFileBeforeAppend", "For run actions, clear the files that the action lines append to before running them.");
        addOption("list", "Comma separated list of entries for runFromList. Each entry is available as the @entry@ replacement variable.");
        addOption("value", "Value to match for runIf.");
        addOption("regex", "Regular expression for selection or condition matching.");
        addOption("columns", "Comma separated list of column names to include, in the order given.");
        addOption("findReplace", "Find and replace text. Comma separated list of colon separated pairs, like find1:replace1,find2:replace2.");
        addOption("findReplaceRegex", "Find and replace text with regular expressions. Comma separated list of colon separated pairs.");
        addOption("footingAugments", "Comma separated list of augments to footing rows.");
        addOption("outputType", "Output type. Valid values are: " + Constants.OUTPUT_TYPE.getListOfValues() + ".");
        // Defaults to 1 when not given, so getInteger returns a value even without the option.
        addIntegerOption("outputFormat", "Output format for list and get actions: 1 - basic, 2 - detail, 999 - all.", 1);
        addOption("propertyFile", "Property file with settings, like the HTML used for output.");
        addOption("dateFormat", "Format string for dates, like yyyy-MM-dd HH:mm.");
        addOption("requestType", "Request type: GET, POST, PUT or DELETE.");
        addOption("driver", "JDBC driver class name for runFromSql.");
        addOption("url", "Database URL for runFromSql, or another URL the action asks for.");
        addOption("options", "Comma separated list of options for the action, like name or name=value.");
        addOption("dbUser", "Database user for runFromSql.");
        addOption("dbPassword", "Database password for runFromSql.");
        addOption("sql", "SQL query for runFromSql.");
    }

    /** Adds a parameter; one given earlier under the same id is replaced. */
    protected void addParameter(Parameter parameter) {
        // The earlier definition is dropped and the new one goes to the end, so a subclass can
        // redefine a common option after calling super.
        for (int i = 0; i < parameterList.size(); i++) {
            if (parameterList.get(i).getID().equals(parameter.getID())) {
                parameterList.remove(i);
                break;
            }
        }
        parameterList.add(parameter);
    }

    protected void addLongOption(String id, String help) {
        addParameter(new FlaggedOption(id, JSAP.LONG_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, id, help));
    }

    protected void addOption(String id, String help) {
        addParameter(new FlaggedOption(id, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, id, help));
    }

    protected void addOption(String id, String help, String defaultValue) {
        addParameter(new FlaggedOption(id, JSAP.STRING_PARSER, defaultValue, false, JSAP.NO_SHORTFLAG, id, help));
    }

    protected void addIntegerOption(String id, String help, int defaultValue) {
        addParameter(new FlaggedOption(id, JSAP.INTEGER_PARSER, Integer.toString(defaultValue), false, JSAP.NO_SHORTFLAG, id, help));
    }

    protected void addSwitch(String id, String help) {
        addParameter(new Switch(id, JSAP.NO_SHORTFLAG, id, help));
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public CliClient getParentClient() {
        return parentClient;
    }

    public PrintStream getOut() {
        return out;
    }

    public PrintStream getErr() {
        return err;
    }

    public boolean getDebug() {
        // Reads the parse result directly, so it reports false before parsing; the debug field
        // holds the same answer once process has run.
        return jsapResult != null && jsapResult.userSpecified("debug");
    }

    public boolean getVerbose() {
        // debug implies verbose.
        return jsapResult != null && (jsapResult.userSpecified("verbose") || jsapResult.userSpecified("debug"));
    }

    /**
     * Value of the option, or "" when not given or not known.
     */
    public String getString(String id) {
        // Both a missing parse result and a null option value give an empty string, so callers
        // compare with "" instead of checking for null.
        String value = jsapResult == null ? null : jsapResult.getString(id);
        return value == null ? "" : value;
    }

    public String getString(String id, String defaultValue) {
        String value = getString(id);
        // Only a value of all whitespace falls back to the default; a non-blank value is returned
        // untrimmed.
        return value.trim().equals("") ? defaultValue : value;
    }

    public String getStringOrNull(String id) {
        // Tells an option the user did not give (null) from one given, and ignores default values.
        return jsapResult != null && jsapResult.userSpecified(id) ? jsapResult.getString(id) : null;
    }

    /**
     * Value of the first of the options that has a non-blank value.
     */
    public String getRequiredString(String... ids) throws ParameterClientException {
        // Ids are tried in order and the first with non-blank text wins; with ids file and input
        // and only input given, the input value is returned, and with neither the message names
        // them as file or input.
        for (String id : ids) {
            if (!getString(id).trim().equals("")) {
                return getString(id);
            }
        }
        throw new ParameterClientException("Missing required parameter: " + StringUtils.join(ids, " or ") + ".");
    }

    public int getInteger(String id) {
        return jsapResult.getInt(id);
    }

    /** True when the options parameter lists the name, alone or as name=value. */
    public boolean hasOption(String name) {
        return getOptionValue(name) != null;
    }

    /** The value of name=value in the options parameter, "" for a name alone, or null. */
    public String getOptionValue(String name) {
        // The options text is split as CSV with single quotes and each entry at its first =, and
        // names compare trimmed and without case. For options name,limit=5 the value of limit is
        // 5, of name is "" and of size is null; only the first matching entry counts.
        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(getString("options"))) {
            String[] pair = entry.split("=", 2);
            if (pair[0].trim().equalsIgnoreCase(name)) {
                return pair.length > 1 ? pair[1].trim() : "";
            }
        }
        return null;
    }

    public long getLong(String id) {
        return jsapResult.getLong(id);
    }

    public Long getLongOrNull(String id) {
        return jsapResult != null && jsapResult.userSpecified(id) ? jsapResult.getLong(id) : null;
    }

    public long getRequiredLong(String id) throws ParameterClientException {
        // Only a value the user gave counts; a default does not satisfy it.
        if (jsapResult == null || !jsapResult.userSpecified(id)) {
            throw new ParameterClientException("Missing required parameter: " + id + ".");
        }
        return jsapResult.getLong(id);
    }

    /** Value of the first option, or of the alternate when the first is blank. */
    public String getStringWithAlternate(String id, String alternate) {
        // For example, getStringWithAlternate("file", "input") returns the input value when file
        // is blank.
        return getString(id, getString(alternate));
    }

    public String getEncodingParameterWithDefault() {
        return getString("encoding", "UTF-8");
    }

    protected String getAppendParameterDescription() {
        return "Append to the existing file instead of replacing it.";
    }

    /** Text that stands for a double quote inside a quoted option value. */
    public String getSpecialDoubleQuote() {
        // The Java literal holds three characters: two backslashes and a double quote.
        return "\\\\\"";
    }

    /**
     * Puts the value into the replacement variable that the reference option names, so later
     * action lines can use it.
     */
    public void setReferenceReplacement(String value) {
        String reference = getString("reference");
        // The reference option names the variable; with no reference nothing is stored.
        if (!reference.equals("")) {
            getReplaceMap().put(reference, value);
        }
    }

    /**
     * Throws unless at least one of the options is given.
     */
    public void verifyRequired(String... ids) throws ParameterClientException {
        for (String id : ids) {
            // Unlike getRequiredString this checks whether the user gave the option at all, so a
            // default value does not count and an explicitly empty value does.
            if (jsapResult.userSpecified(id)) {
                return;
            }
        }
        throw new ParameterClientException("Missing required parameter: " + StringUtils.join(ids, " or ") + ".");
    }

    /**
     * Compiled regex option, or null when not given.
     */
    public Pattern getRegexPattern() throws ParameterClientException {
        return getRegexPattern("regex");
    }

    /** Compiled regex from the option, or null when not given. */
    public Pattern getRegexPattern(String id) throws ParameterClientException {
        String regex = getString(id);
        // An empty option gives null rather than a pattern that matches everything.
        if (regex.equals("")) {
            return null;
        }
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            // A syntax error becomes a parameter error, exit code 3, with the regex and the reason
            // in the message.
            throw new ParameterClientException("Invalid regex: " + regex + ". " + exception.getDescription());
        }
    }

    public String getFileParameter() {
        return getString("file");
    }

    public String getRequiredFileParameter() throws ParameterClientException {
        return getRequiredString("file");
    }

    /**
     * File named by the option; null when not given and not required.
     */
    public File getFileTypeParameter(String id, boolean required) throws ParameterClientException {
        String name = required ? getRequiredString(id) : getString(id);
        // An empty name gives null when required is false; when required, getRequiredString throws
        // first.
        return name.equals("") ? null : new File(name);
    }

    public Constants.OUTPUT_TYPE getOutputType() throws ParameterClientException {
        return Constants.OUTPUT_TYPE.toOutputType(getString("outputType"));
    }

    /**
     * Properties read from the propertyFile option; empty when not given.
     */
    public Properties getProperties() throws ClientException {
        Properties properties = new Properties();
        String name = getString("propertyFile");
        if (!name.equals("")) {
            // The stream is closed by try-with-resources whether loading works or not.
            try (InputStream stream = new FileInputStream(name)) {
                properties.load(stream);
            } catch (IOException exception) {
                throw new ClientException("Unable to read property file " + name + ". " + exceptionMessage(exception));
            }
        }
        return properties;
    }

    public DatabaseParameters getDatabaseParameters() throws ClientException {
        // url and sql must be non-blank; driver, user and password may be empty.
        return new DatabaseParameters(getString("driver"), getRequiredString("url"), getString("dbUser"),
                getString("dbPassword"), getRequiredString("sql"));
    }

    public String exceptionMessage(Exception exception) {
        String message = exception.getMessage();
        // Messages of the client's own exceptions are shown alone; others get their simple class
        // name in front, for example FileNotFoundException: name, or just the class name when
        // there is no message.
        if (exception instanceof ClientException || exception instanceof RemoteRestException) {
            return message;
        }
        return exception.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    public Map<String, String> getReplaceMap() {
        // Created on first use so that cloneClient and findReplace get a map, never null.
        if (replaceMap == null) {
            replaceMap = new HashMap<String, String>();
        }
        return replaceMap;
    }

    /**
     * Substitutes the @name@ replacement variables, then applies the findReplace and
     * findReplaceRegex options.
     */
    public String findReplace(String text) throws ClientException {
        if (text == null) {
            return null;
        }
        String result = text;
        for (Map.Entry<String, String> entry : getReplaceMap().entrySet()) {
            // Order matters: @name@ variables first, then literal findReplace pairs, then regex
            // pairs, so later steps see the output of earlier ones. With the variable id=42 and
            // findReplace 42:forty-two, @id@ becomes 42 and then forty-two. A null variable value
            // is replaced by an empty string.
            result = result.replace("@" + entry.getKey() + "@", entry.getValue() == null ? "" : entry.getValue());
        }
        for (String[] pair : getFindReplacePairs("findReplace")) {
            result = result.replace(pair[0], pair[1]);
        }
        for (String[] pair : getFindReplacePairs("findReplaceRegex")) {
            try {
                // Each pair goes through replaceAll, so $1 in the replacement refers to a group; a
                // bad pattern or group reference becomes a ParameterClientException.
                result = result.replaceAll(pair[0], pair[1]);
            } catch (RuntimeException exception) {
                throw new ParameterClientException("Invalid findReplaceRegex: " + pair[0] + ". " + exception.getMessage());
            }
        }
        return result;
    }

    protected List<String[]> getFindReplacePairs(String id) {
        List<String[]> pairs = new ArrayList<String[]>();
        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(getString(id))) {
            // Each entry splits at its first colon, so a:b:c finds a and replaces it with b:c; an
            // entry with no colon or starting with one is skipped.
            int index = entry.indexOf(':');
            if (index > 0) {
                pairs.add(new String[] {entry.substring(0, index), entry.substring(index + 1)});
            }
        }
        return pairs;
    }

    public byte[] getFileAsBytes(File file) throws ClientException {
        return FileUtilities.getFileAsBytes(file);
    }

    public String getFileAsString(String path, String encoding) throws ClientException {
        try {
            // An empty encoding means UTF-8.
            return new String(FileUtilities.getFileAsBytes(new File(path)), encoding.equals("") ? "UTF-8" : encoding);
        } catch (java.io.UnsupportedEncodingException exception) {
            throw new ParameterClientException("Invalid encoding: " + encoding + ".");
        }
    }

    /**
     * True when output goes to an existing file and append was asked for.
     */
    public boolean isExistingFileWithAppend() {
        // All three must hold: append was given, the file option is set and that file already
        // exists.
        return jsapResult != null && jsapResult.userSpecified("append") && !getFileParameter().equals("")
                && new File(getFileParameter()).exists();
    }

    public DateFormatHelper getDateFormatHelper() {
        if (dateFormatHelper == null) {
            // Built on first use from the dateFormat option and kept for later calls.
            dateFormatHelper = new DateFormatHelper(getString("dateFormat"));
        }
        return dateFormatHelper;
    }

    public String standardFinishNew(String message, String content) throws ClientException {
        return standardFinishNew(message, true, new StringBuilder(content));
    }

    public String standardFinishNew(String message, StringBuilder content) throws ClientException {
        return standardFinishNew(message, true, content);
    }

    /**
     * Ends an action: the content goes to the file option when given (the message is returned),
     * otherwise the message and the content are returned.
     */
    public String standardFinishNew(String message, boolean hasContent, StringBuilder content) throws ClientException {
        // With a file option, the content is written there (empty when hasContent is false),
        // appending when append was given, and only a short note is returned: message Issues and
        // file out.txt give Issues written to file: out.txt, and an empty message gives Data
        // written to file: out.txt.
        String file = getFileParameter();
        if (!file.equals("")) {
            try {
                FileUtilities.writeToFile(hasContent ? content.toString() : "", new File(file), getString("encoding"),
                        jsapResult.userSpecified("append"));
            } catch (IOException exception) {
                throw new ClientException("Unable to write file " + file + ". " + exceptionMessage(exception));
            }
            return message.equals("") ? "Data written to file: " + file : message + " written to file: " + file;
        }
        // Without a file, no content returns the message alone, an empty message returns the
        // content alone, and otherwise the message comes on its own line above the content.
        if (!hasContent) {
            return message;
        }
        return message.equals("") ? content.toString() : message + "\n" + content;
    }

    public String getClientInfo() throws ClientException {
        // Goes through standardFinishNew, so the file option can send the info to a file.
        return standardFinishNew("", getClientName() + " client, version " + VERSION + ", name " + getClass().getName());
    }

    protected ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Get information about this client.", "", "file, encoding");
    }

    public RunHelper getRunHelper() {
        if (runHelper == null) {
            // Created on first use with this client as its owner.
            runHelper = new RunHelper(this);
        }
        return runHelper;
    }

    /**
     * Prepares a run action: loads the action lines and, with clearFileBeforeAppend, empties the
     * files that the lines append to.
     */
    protected void runFromSetUp() throws ClientException {
        // The lines are loaded here even without clearFileBeforeAppend, which fills the cache for
        // the run.
        List<String> lines = getRunFromLineList();
        if (jsapResult.userSpecified("clearFileBeforeAppend")) {
            for (String line : lines) {
                List<String> args = CliUtils.parseArguments(line);
                // Only the form --file name as two separate arguments is seen, and only on lines
                // that also have --append; the name is substituted with findReplace before the
                // file is deleted.
                int index = args.indexOf("--file");
                if (args.contains("--append") && index >= 0 && index + 1 < args.size()) {
                    new File(findReplace(args.get(index + 1))).delete();
                }
            }
        }
    }

    /**
     * Action lines from the input option or, except for runFromCsv whose file holds the data,
     * from the file option.
     */
    public List<String> getRunFromLineList() throws ClientException {
        if (runFromLineList == null) {
            String text = getString("input");
            // input takes precedence; runFromCsv is kept out of the file fallback because its file
            // option holds the data.
            if (text.equals("") && !action.equalsIgnoreCase("runFromCsv") && !getFileParameter().equals("")) {
                text = getFileAsString(getFileParameter(), getString("encoding"));
            }
            runFromLineList = new ArrayList<String>();
            // Lines split on LF or CRLF; an empty text still gives one empty line, which
            // isActionLine then skips.
            for (String line : text.split("\\r?\\n")) {
                runFromLineList.add(line);
            }
        }
        return runFromLineList;
    }

    /**
     * False for blank and comment (#) lines; comments are shown unless quiet.
     */
    public boolean isActionLine(String line, boolean quiet) {
        String trimmed = line.trim();
        // Comment lines are echoed, trimmed, to out unless quiet.
        if (trimmed.startsWith("#") && !quiet) {
            out.println(trimmed);
        }
        return !trimmed.equals("") && !trimmed.startsWith("#");
    }

    public String updateLineWithCommon(String line) {
        String common = getString("common");
        // The common parameters go at the end of the line with one space between.
        return common.equals("") ? line : line + " " + common;
    }

    /**
     * Runs one action line in a new client. Returns false when the action failed.
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) {
        // Simulation only prints the line and counts as success; no client is made.
        if (simulate) {
            out.println("Simulate: " + line);
            return true;
        }
        if (!quiet) {
            out.println("Run: " + line);
        }
        try {
            // Each line runs in a new client that shares this one's streams and replacement map;
            // augmentLine may add parameters before the line is split and parsed.
            CliClient client = getNewClient();
            // process is called rather than doWork, so failures arrive here as exceptions instead
            // of exit codes.
            String result = client.process(CliUtils.parseArguments(client.augmentLine(line, this)).toArray(new String[0]));
            if (!quiet && !StringUtils.isEmpty(result)) {
                out.println(StringUtils.removeEnd(result, "\n"));
            }
            return true;
        } catch (Exception exception) {
            // Any exception, runtime ones included, is printed to err and reported as false so the
            // caller can count it and go on.
            err.println("Error: " + exceptionMessage(exception));
            return false;
        }
    }

    /**
     * Summary of a run; a ClientException when any action failed.
     */
    public String getRunActionCompletionMessage(TrackingCounts counts, boolean quiet) throws ClientException {
        // Any failed action turns the summary into a ClientException, so doWork exits with code 1;
        // 2 bad and 5 good give Run completed with 2 error(s) and 5 successful action(s).
        if (!counts.noBad()) {
            throw new ClientException("Run completed with " + counts.getBadCount() + " error(s) and "
                    + counts.getGoodCount() + " successful action(s).");
        }
        // On success, quiet gives an empty result, which doWork does not print.
        return quiet ? "" : "Run completed successfully. " + counts.getGoodCount() + " action(s) were successful.";
    }
}
