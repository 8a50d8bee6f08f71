/*
 * Command-line client for CSV actions. main turns an empty argument list into --help, and doWork
 * in the base class then runs the request. Each action name is mapped to the Action enum, with
 * NOTFOUND for any unknown name. handleRequest then sends run-style actions to the run helper and
 * CSV actions to CsvHelper. The CSV, augment and output helpers are each built on first use and
 * cached in fields, and CsvHelper is created with the cached AugmentHelper.
 */
package com.galdalin.csv.cli;

import java.util.List;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.helpers.AugmentHelper;
import org.ellaria.common.cli.helpers.CsvHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.OutputCustomizer;

public class CsvClient extends CliClient {
    
	/**
	 * Null until getCsvHelper first runs, then reused for the rest of the run.
	 */
	protected CsvHelper csvHelper = null;
    protected AugmentHelper augmentHelper = null;
    protected OutputCustomizer outputCustomizer = null;

    public CsvHelper getCsvHelper() {
        if(csvHelper == null) {
            // Goes through getAugmentHelper, so the CSV helper gets the same cached AugmentHelper
            // instance as any later caller.
            csvHelper = new CsvHelper(this, getAugmentHelper());
        }

        return csvHelper;
    }	
    
    public AugmentHelper getAugmentHelper() {
        if (augmentHelper == null) {
            augmentHelper = new AugmentHelper(this);
            
            // Make sure user parameters are checked for requested augments.
            if(jsapResult != null) {
                augmentHelper.setAugmentLists(getString("augments"), getString("headingAugments"), getString("footingAugments"));
            }
        }

        return augmentHelper;
    }
     
    
    public OutputCustomizer getOutputCustomizer() throws ClientException {
        if(outputCustomizer == null) {
            // getProperties may throw ClientException, and the field stays null in that case, so
            // the next call tries again.
            outputCustomizer = new OutputCustomizer(getProperties());
        }

        return outputCustomizer;
    }
    
    public static void main(String[] args) {

        if(args == null || args.length == 0) {
            // Running with no arguments behaves exactly like running with --help.
            args = new String[]{"--help"};
        }

        ExitCode code = new CsvClient().doWork(args);
        // The process exit status is the numeric value of the ExitCode that doWork returns.
        System.exit(code.value());
    }
    
    public String getClientName() {
        return "csv";
    }

    protected void addActionHelp(List<ActionHelp> actionHelpList) {
        // Entries are added in enum declaration order, NOTFOUND included.
        for(Action action : Action.values()) {
            actionHelpList.add(getActionHelp(action.toString()));
        }
    }

    protected ActionHelp getActionHelp(String action) {
        // The name must match a constant exactly, since no case change happens here.
        return getActionHelp(Action.toAction(action));
    }

    public boolean isValidAction(String action) {
        // Upper-casing first means "copycsv" is accepted as COPYCSV.
        return Action.toAction(action.toUpperCase()) != Action.NOTFOUND;
    }

    protected enum Action {
        GETCLIENTINFO, RUN, RUNIF, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST, CONVERTCSV, COPYCSV, NOTFOUND;

        private static Action toAction(String string) {
            try {
                // valueOf is case-sensitive. It throws for unknown names and for null, and both
                // cases are caught below and become NOTFOUND.
                return Action.valueOf(string);
            }
            catch(Exception discard) {
                return NOTFOUND;
            }
        }
    }
    
    public String handleRequest(String actionParameter) throws ClientException, RemoteRestException 
    {
        // The parameter is matched as given, so "RUN" selects RUN, while "run" becomes NOTFOUND
        // and ends in the default branch.
        switch(Action.toAction(actionParameter)) {
            case GETCLIENTINFO:
                return getClientInfo();                
            case RUN:
                // Each boolean is true only when the user put that option on the command line.
                return getRunHelper().run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNIF:
                // runFromSetUp is called before runIf, so any setup it does is in place before the
                // conditional run.
                runFromSetUp();
                return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMSQL:
                return getRunHelper().runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMCSV:
                return getRunHelper().runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMLIST:
                return getRunHelper().runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case CONVERTCSV:
                // The scope string is converted through Constants.FindReplaceScope, and columns is
                // passed as null when it was not given.
                return getCsvHelper().convertCsv(getFileTypeParameter("sourceFile", true), getStringOrNull("columns"), getOutputCustomizer(), Constants.FindReplaceScope.toFindReplaceScope(getString("findReplaceScope")), getOutputType());
            case COPYCSV:
                // The append flag is a presence check on the append option, like the run flags
                // above.
                return getCsvHelper().copyCsv(getFileTypeParameter("sourceFile", true), getFileTypeParameter("file", false), getStringOrNull("columns"), jsapResult.userSpecified("append"), Constants.FindReplaceScope.toFindReplaceScope(getString("findReplaceScope")));
            default:
                // Reached by NOTFOUND, which is what any unrecognised action becomes.
                throw new InvalidActionClientException("Invalid action specified: " + actionParameter + ".  Use --help for more information.");
        }
    }

    protected ActionHelp getActionHelp(Action action) {
        switch (action) {
        case GETCLIENTINFO:
            return actionHelpForGetClientInfo();
        case RUN:
             // Help for the run-style actions comes from the run helper, while the two CSV actions
             // build their help here.
             return getRunHelper().actionHelpForRun();
        case RUNIF:
             return getRunHelper().actionHelpForRunIf();
        case RUNFROMSQL:
             return getRunHelper().actionHelpForRunFromSql();
        case RUNFROMCSV:
             return getRunHelper().actionHelpForRunFromCsv();
        case RUNFROMLIST:
             return getRunHelper().actionHelpForRunFromList();
        case CONVERTCSV:
            return new ActionHelp("convertCsv",
                                  "Convert CSV file data from the source file. Use the file parameter to direct output to a file. Default behavior is to produce a simple HTML table." +
                                  " Customized HTML output is possible using a property file. Other output types are available with the outputType parameter." +
                                  " Valid values are: " + Constants.OUTPUT_TYPE.getListOfValues() + "." + 
                                  " Optionally provide subset and order columns using the columns parameter." +
                                  " Subset and order columns using the columns parameter." +
                                  " If requested, find and replace logic will be applied to the source data before processing.",
                                  "sourceFile",
                                  "columns, outputFormat, findReplace, findReplaceRegex, findReplaceScope, propertyFile, input, file, append, encoding");
        case COPYCSV:
            return new ActionHelp("copyCsv",
                                  "Copy csv data from the source file. Use the file parameter to direct output to a file." +
                                  " When append is used, only data rows (not the header row) will be copied." +
                                  " If provided, only columns identifed by the columns parameter will be included in the order specified." +
                                  " If requested, find and replace logic will be applied to the source data before processing.",
                                  "sourceFile",
                                  "columns, findReplace, findReplaceRegex, findReplaceScope, file, append, encoding");
        default:
            // Only NOTFOUND reaches here.
            return null;
        }
    }

    protected String getDefaultDbTableKeys(String requestParameter) {
        // Upper-cased before lookup, so "getclientinfo" gives "client,version,name", and every
        // other action, known or not, gives an empty string.
        switch (Action.toAction(requestParameter.toUpperCase())) {
        case GETCLIENTINFO:
            return "client,version,name";
        default:
            return "";
        }
    }
    
    @Override
    protected void addParameters() {
        // Base-class options are registered first, and the four CSV-specific options are then
        // added to them.
        super.addParameters();
        addOption("sourceFile", "Source CSV file.");
        addOption("augments", "Comma separated list of augments to data rows.");
        addOption("headingAugments", "Comma separated list of augments to heading rows.");
        addOption("findReplaceScope", "Option for setting where to apply the find replace logic. Options are: 'file' (default), or 'header-cells', or 'data-cells'.");
    }

    protected Constants.FindReplaceScope getFindReplaceScopeParameter() throws ParameterClientException {
        // The scope applies only when find/replace was requested. For example, --findReplaceScope
        // data-cells on its own gives NONE, but with --findReplace it gives the data-cells scope.
        if(jsapResult.userSpecified("findReplace") || jsapResult.userSpecified("findReplaceRegex")) {
            return Constants.FindReplaceScope.toFindReplaceScope(getString("findReplaceScope"));
        }
        else {
            return Constants.FindReplaceScope.NONE;
        }
    }
}
