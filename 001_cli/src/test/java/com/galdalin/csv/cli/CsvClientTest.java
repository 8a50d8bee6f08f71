/*
 * Drives the CSV command-line client in-process by calling doWork with argument arrays, then
 * checks the exit status and the printed text. Before each test a fresh temporary directory gets a
 * three-row people.csv. run swaps System.out and System.err for byte buffers and leaves their text
 * in the out and err fields, so every assertion on output must come after the run call it checks
 * and before the next one. In these tests status 0 means success, 1 a failed action, 3 a missing
 * or invalid parameter and 4 an unknown action.
 */
package com.galdalin.csv.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvClientTest {
    /**
     * JUnit creates this directory for each test and deletes it afterwards, so files written by
     * one test are never seen by another.
     */
    @TempDir
    File dir;
    File source;
    String out;
    String err;

    @BeforeEach
    void writeSource() throws Exception {
        source = new File(dir, "people.csv");
        // The quoted "Smith, J" cell holds a comma, and "New <York>" holds angle brackets; later
        // tests use them to check CSV quoting and HTML escaping.
        Files.write(source.toPath(), "name,age,city\n\"Smith, J\",30,Paris\nLee,25,\"New <York>\"\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the client as main does, without exiting; returns the exit status. */
    int run(String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // The original streams are restored in finally, so a throwing doWork still leaves the
        // console working for later tests, and out and err are still filled.
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            return new CsvClient().doWork(args).value();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            // toString decodes with the platform default charset, which is enough here because the
            // source text is ASCII.
            out = outBytes.toString();
            err = errBytes.toString();
        }
    }

    /**
     * Builds a path inside the temporary directory without creating the file, so it also serves
     * for files that must not exist.
     */
    String path(String name) {
        return new File(dir, name).getPath();
    }

    @Test
    void helpListsEveryAction() {
        assertEquals(0, run("--help"));
        for (String action : new String[] {"getClientInfo", "run", "runIf", "runFromSql", "runFromCsv", "runFromList", "convertCsv", "copyCsv"}) {
            // Each action must appear in the help as two spaces, its name, then " - ".
            assertTrue(out.contains("  " + action + " - "), action);
        }
        // Naming an action together with --help narrows the help to that one action, so convertCsv
        // must not appear.
        assertEquals(0, run("--help", "--action", "copyCsv"));
        assertTrue(out.contains("copyCsv - ") && !out.contains("convertCsv - "));
    }

    @Test
    void getClientInfo() {
        assertEquals(0, run("--action", "getClientInfo"));
        assertTrue(out.startsWith("csv client, version "));
        File info = new File(dir, "info.txt");
        assertEquals(0, run("--action", "getClientInfo", "--file", info.getPath()));
        // With --file the information goes to the file, which must be non-empty, and stdout only
        // gets a confirmation line.
        assertTrue(info.length() > 0 && out.startsWith("Data written to file: "), out);
    }

    @Test
    void convertCsvToHtmlAndOtherTypes() {
        assertEquals(0, run("-a", "convertCsv", "--sourceFile", source.getPath()));
        assertTrue(out.contains("<tr><th>name</th><th>age</th><th>city</th></tr>"));
        // HTML output escapes cell text, so New <York> becomes New &lt;York&gt;.
        assertTrue(out.contains("<tr><td>Lee</td><td>25</td><td>New &lt;York&gt;</td></tr>"));

        // --columns picks and reorders columns, and csv output quotes every field; the carriage
        // returns are stripped in the check so the comparison holds whatever the line ending.
        assertEquals(0, run("-a", "convertCsv", "--sourceFile", source.getPath(), "--outputType", "csv", "--columns", "city,name"));
        assertEquals("\"city\",\"name\"\n\"Paris\",\"Smith, J\"\n\"New <York>\",\"Lee\"\n", out.replace("\r", ""));

        // --augments adds a column to each row with the value yes, headed by the headingAugments
        // name member; footingAugments adds a last row, which comes out as {"name": "end"}.
        assertEquals(0, run("-a", "convertCsv", "--sourceFile", source.getPath(), "--outputType", "json", "--columns", "name",
                "--augments", "yes", "--headingAugments", "member", "--footingAugments", "end"));
        assertTrue(out.contains("{\"name\": \"Lee\", \"member\": \"yes\"}") && out.contains("{\"name\": \"end\"}"), out);
    }

    @Test
    void findReplaceKeepsToItsScope() {
        // With scope file both the header cell name and the data cell Lee are replaced, so the
        // selected column who exists and Lee comes out as Li.
        assertEquals(0, run("-a", "convertCsv", "--sourceFile", source.getPath(), "--outputType", "csv", "--columns", "who",
                "--findReplace", "name:who,Lee:Li", "--findReplaceScope", "file"));
        assertEquals("\"who\"\n\"Smith, J\"\n\"Li\"\n", out.replace("\r", ""));
        // With scope header-cells only the header is renamed to who, so the data cell keeps Lee.
        assertEquals(0, run("-a", "convertCsv", "--sourceFile", source.getPath(), "--outputType", "csv", "--columns", "who",
                "--findReplace", "name:who,Lee:Li", "--findReplaceScope", "header-cells"));
        assertTrue(out.startsWith("\"who\"") && out.contains("\"Lee\""), out);
        // A regex replacement with a group reference: ^L(.*) matches Lee, capturing ee, and X$1
        // turns it into Xee; with scope data-cells the header name is left as is.
        assertEquals(0, run("-a", "convertCsv", "--sourceFile", source.getPath(), "--outputType", "csv", "--columns", "name",
                "--findReplaceRegex", "^L(.*):X$1", "--findReplaceScope", "data-cells"));
        assertTrue(out.startsWith("\"name\"") && out.contains("\"Xee\""), out);
        // An unknown scope is a parameter error, status 3.
        assertEquals(3, run("-a", "convertCsv", "--sourceFile", source.getPath(), "--findReplaceScope", "rows"));
        assertTrue(err.contains("Invalid findReplaceScope"));
    }

    @Test
    void copyCsvWritesThenAppendsDataRows() throws Exception {
        File target = new File(dir, "copy.csv");
        // The first copy writes the header and both data rows; the second, with --append, adds
        // only the two data rows, so the file ends with the header once and each row twice.
        assertEquals(0, run("-a", "copyCsv", "--sourceFile", source.getPath(), "--columns", "age,name", "--file", target.getPath()));
        assertEquals(0, run("-a", "copyCsv", "--sourceFile", source.getPath(), "--columns", "age,name", "--file", target.getPath(), "--append"));
        assertEquals("\"age\",\"name\"\n\"30\",\"Smith, J\"\n\"25\",\"Lee\"\n\"30\",\"Smith, J\"\n\"25\",\"Lee\"\n",
                new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void runAndRunIfWithContinueSimulateAndQuiet() throws Exception {
        File lines = new File(dir, "lines.txt");
        // The command file holds a # line, which is not counted as an action, then a copyCsv line
        // with quoted paths, an unknown action and getClientInfo.
        Files.write(lines.toPath(), ("# copy\n--action copyCsv --sourceFile \"" + source.getPath() + "\" --file \"" + path("a.csv")
                + "\"\n--action nothing\n--action getClientInfo\n").getBytes(StandardCharsets.UTF_8));
        // Without --continue the run stops at the unknown action: copyCsv has already written
        // a.csv, getClientInfo never prints, and the summary counts 1 error and 1 success, giving
        // status 1.
        assertEquals(1, run("-a", "run", "--file", lines.getPath()));
        assertTrue(new File(dir, "a.csv").exists());
        assertFalse(out.contains("csv client, version"));
        assertTrue(err.contains("1 error(s) and 1 successful"), err);

        // --continue runs past the error, so getClientInfo also succeeds (2 successes), and
        // --quiet stops each line being echoed with "Run:".
        assertEquals(1, run("-a", "run", "--file", lines.getPath(), "--continue", "--quiet"));
        assertTrue(err.contains("1 error(s) and 2 successful") && !out.contains("Run:"), err);

        // --simulate only prints each line prefixed by "Simulate: " and runs none, so the unknown
        // action cannot fail and the status is 0.
        assertEquals(0, run("-a", "run", "--file", lines.getPath(), "--simulate"));
        assertTrue(out.contains("Simulate: --action nothing"));

        assertEquals(0, run("-a", "runIf", "--value", "abc", "--regex", "a.*", "--input", "--action getClientInfo"));
        assertTrue(out.contains("csv client, version"));
        // When the value does not match the regex, runIf prints "Condition not met", skips the
        // input action and still returns 0.
        assertEquals(0, run("-a", "runIf", "--value", "xyz", "--regex", "a.*", "--input", "--action getClientInfo"));
        assertTrue(out.startsWith("Condition not met") && !out.contains("csv client"));
        // The regex a( does not compile, which is reported as a parameter error, status 3.
        assertEquals(3, run("-a", "runIf", "--value", "abc", "--regex", "a(", "--input", "--action getClientInfo"));
    }

    @Test
    void runFromCsvAndListSubstituteValues() throws Exception {
        // For each row of the CSV file, @age@ in the input is replaced by that row's age, giving
        // one output file per row: 30.csv and 25.csv.
        assertEquals(0, run("-a", "runFromCsv", "--file", source.getPath(), "--input",
                "--action copyCsv --sourceFile \"" + source.getPath() + "\" --columns name --file \"" + path("@age@.csv") + "\""));
        assertTrue(new File(dir, "30.csv").exists() && new File(dir, "25.csv").exists());

        // @entry@ takes each list item in turn, so copyCsv runs once with column age and once with
        // column city, both printing to stdout.
        assertEquals(0, run("-a", "runFromList", "--list", "age,city", "--input",
                "--action copyCsv --sourceFile \"" + source.getPath() + "\" --columns @entry@"));
        assertTrue(out.contains("\"age\"\n\"30\"") && out.contains("\"city\"\n\"Paris\""), out);
    }

    @Test
    void runFromSqlRunsOncePerRow() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after the setup connection
        // closes, so the client's own connection still sees the table.
        String url = "jdbc:h2:mem:runs;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.execute("create table columns_wanted(col varchar(20))");
            statement.execute("insert into columns_wanted values ('city'), ('age')");
        }
        // @COL@ is upper case because H2 reports the column name col as COL; the order by makes
        // the age run come before the city run.
        assertEquals(0, run("-a", "runFromSql", "--driver", "org.h2.Driver", "--url", url, "--sql", "select col from columns_wanted order by col",
                "--input", "--action copyCsv --sourceFile \"" + source.getPath() + "\" --columns @COL@"));
        assertTrue(out.indexOf("\"age\"\n\"30\"") < out.indexOf("\"city\"\n\"Paris\""), out);
        // Invalid SQL makes the action fail with status 1 and an "SQL error" message.
        assertEquals(1, run("-a", "runFromSql", "--url", url, "--sql", "select nothing from nowhere", "--input", "--action getClientInfo"));
        assertTrue(err.contains("SQL error"));
    }

    @Test
    void unknownActionAndMissingParameterFail() {
        assertEquals(4, run("-a", "nothing"));
        assertTrue(err.contains("Invalid action specified: nothing"));
        // convertCsv without --sourceFile is a missing parameter, status 3, while a missing file
        // or an unknown column fails the action with status 1.
        assertEquals(3, run("-a", "convertCsv"));
        assertTrue(err.contains("Missing required parameter: sourceFile"));
        assertEquals(1, run("-a", "convertCsv", "--sourceFile", path("missing.csv")));
        assertEquals(1, run("-a", "convertCsv", "--sourceFile", source.getPath(), "--columns", "height"));
        assertTrue(err.contains("Column 'height' not found"));
        assertEquals(3, run("-a", "convertCsv", "--sourceFile", source.getPath(), "--outputType", "pdf"));
    }
}
