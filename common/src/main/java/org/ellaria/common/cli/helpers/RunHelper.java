/*
 * Runs the client's action lines as a batch, either once or once for each input record, and
 * returns the client's completion message built from a TrackingCounts. Each entry point makes its
 * own counts, puts the record's values into the client's replace map under their column or
 * variable names, and calls runLines. runLines substitutes and runs each action line, and a false
 * result from it ends the record loop. Each record overwrites the same replace map keys, and the
 * values stay in the map after the run.
 */
package org.ellaria.common.cli.helpers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.DatabaseParameters;
import org.ellaria.common.cli.objects.TrackingCounts;

/**
 * Runs action lines through new clients: as given, on a condition, or once for each row or entry
 * of a query, a CSV file or a list, with the row's values as replacement variables.
 */
public class RunHelper {
    protected CliClient client;

    public RunHelper(CliClient client) {
        this.client = client;
    }

    public String run(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException {
        // The counts are new on each call, so a run reports only its own successes and failures.
        TrackingCounts counts = new TrackingCounts();
        runLines(counts, doContinue, quiet, simulate);
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    /**
     * Runs the action lines when the value matches the regex (any value when there is none).
     */
    public String runIf(String value, Pattern regex, boolean doContinue, boolean quiet, boolean simulate)
            throws ClientException, RemoteRestException {
        // matches() needs the whole value to fit, so with regex a+ the value aa runs the lines but
        // aab returns the message. In that case no line runs and nothing is counted.
        if (regex != null && !regex.matcher(value).matches()) {
            return "Condition not met: value " + CliUtils.quoteString(value) + " does not match regex "
                    + CliUtils.quoteString(regex.pattern()) + ".";
        }
        return run(doContinue, quiet, simulate);
    }

    /**
     * Runs the action lines once for each row of the query, with the columns as replacement variables.
     */
    public String runFromSql(DatabaseParameters parameters, boolean doContinue, boolean quiet, boolean simulate)
            throws ClientException, RemoteRestException {
        TrackingCounts counts = new TrackingCounts();
        try {
            // An empty driver name skips the explicit class load and leaves finding the driver to
            // DriverManager.
            if (!parameters.getDriver().equals("")) {
                Class.forName(parameters.getDriver());
            }
            // The try-with-resources closes the result set, statement and connection. It does so
            // also when the loop breaks early or a ClientException from a run line escapes.
            try (Connection connection = DriverManager.getConnection(parameters.getUrl(), parameters.getUser(), parameters.getPassword());
                    Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(parameters.getSql())) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    // JDBC columns are numbered from 1, so the loop runs up to and including the
                    // column count. The column label, which reflects an AS alias, becomes the
                    // variable name, and SQL NULL is stored as an empty string.
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        String value = resultSet.getString(i);
                        client.getReplaceMap().put(metaData.getColumnLabel(i), value == null ? "" : value);
                    }
                    // With continue off, the first failed line also skips all remaining rows.
                    if (!runLines(counts, doContinue, quiet, simulate)) {
                        break;
                    }
                }
            }
        } catch (ClassNotFoundException exception) {
            // Driver and SQL failures both become a ClientException, so the counts gathered so far
            // are dropped without a completion message.
            throw new ClientException("Database driver " + parameters.getDriver() + " not found.");
        } catch (SQLException exception) {
            throw new ClientException("SQL error: " + exception.getMessage());
        }
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    /**
     * Runs the action lines once for each data row of the CSV file, with the columns as
     * replacement variables.
     */
    public String runFromCsv(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException {
        String file = client.getRequiredString("file");
        if (!new File(file).exists()) {
            throw new ClientException("File " + CliUtils.quoteString(file) + " not found.");
        }
        List<List<String>> rows = new CsvHelper(client, new AugmentHelper(client)).getRows(new File(file), null,
                org.ellaria.common.cli.Constants.FindReplaceScope.NONE);
        TrackingCounts counts = new TrackingCounts();
        // Row 0 is the heading row that names the variables, so data starts at index 1. A file
        // with only a heading, or no rows at all, runs nothing and reports zero counts.
        for (int i = 1; i < rows.size(); i++) {
            // Each heading cell gets the cell at its position, and a short row gets empty strings
            // for its missing cells. Cells beyond the heading are ignored, so heading a,b with row
            // 1 gives a=1 and b empty.
            for (int j = 0; j < rows.get(0).size(); j++) {
                client.getReplaceMap().put(rows.get(0).get(j), j < rows.get(i).size() ? rows.get(i).get(j) : "");
            }
            if (!runLines(counts, doContinue, quiet, simulate)) {
                break;
            }
        }
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    /**
     * Runs the action lines once for each entry of the list option, as the @entry@ variable.
     */
    public String runFromList(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException {
        TrackingCounts counts = new TrackingCounts();
        // Each entry is stored as the entry variable before the lines run, so the last entry stays
        // in the map afterwards.
        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(client.getRequiredString("list"))) {
            client.getReplaceMap().put("entry", entry);
            if (!runLines(counts, doContinue, quiet, simulate)) {
                break;
            }
        }
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    /**
     * Runs each action line after substitution. Returns false when a line failed and the run
     * should stop.
     */
    protected boolean runLines(TrackingCounts counts, boolean doContinue, boolean quiet, boolean simulate) throws ClientException {
        // The line list is copied first, so a run line that changes the client's list cannot
        // disturb this iteration.
        for (String line : new ArrayList<String>(client.getRunFromLineList())) {
            // Only action lines run and are counted; other lines are skipped.
            if (client.isActionLine(line, quiet)) {
                // Substitution happens here, for each line at run time, so it picks up the values
                // the caller just put in the replace map.
                if (client.doSingleRunLine(client.updateLineWithCommon(client.findReplace(line)), quiet, simulate)) {
                    counts.addGood();
                } else {
                    counts.addBad();
                    // The failure is counted before returning, so the completion message includes
                    // it, and the later lines of the batch do not run.
                    if (!doContinue) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * These are the options the run actions share, reused by several help entries below.
     */
    protected static final String RUN_OPTIONAL = "input, file, common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex, encoding";

    public ActionHelp actionHelpForRun() {
        return new ActionHelp("run", "Run the action lines from the input parameter or a file, one action line on each line.",
                "", RUN_OPTIONAL);
    }

    public ActionHelp actionHelpForRunIf() {
        return new ActionHelp("runIf", "Run the action lines when the value matches the regex.", "value", "regex, " + RUN_OPTIONAL);
    }

    public ActionHelp actionHelpForRunFromSql() {
        return new ActionHelp("runFromSql", "Run the action lines once for each row of the SQL query."
                + " The row's column values are available as replacement variables, like @column@.",
                "url, sql", "driver, dbUser, dbPassword, " + RUN_OPTIONAL);
    }

    public ActionHelp actionHelpForRunFromCsv() {
        return new ActionHelp("runFromCsv", "Run the action lines from the input parameter once for each data row of the CSV file."
                + " The row's values are available as replacement variables named by the heading row, like @column@.",
                "file, input", "common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex, encoding");
    }

    public ActionHelp actionHelpForRunFromList() {
        // Uses the six-argument constructor to list entry as the replacement variable, with no
        // output formats.
        return new ActionHelp("runFromList", "Run the action lines once for each entry of the comma separated list."
                + " The entry is available as the @entry@ replacement variable.", "list", RUN_OPTIONAL, "", "entry");
    }
}
