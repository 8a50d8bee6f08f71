/*
 * Reads a CSV file into rows of cells and applies find and replace, to the whole text or only to
 * heading or data cells as the scope says. It can also narrow the rows to named columns.
 * convertCsv then renders the rows as CSV, as JSON objects, or as a table built from the
 * OutputCustomizer markup. copyCsv instead writes the rows, or returns them, without augments. Row
 * 0 is always taken as the heading. The AugmentHelper is used only by convertCsv, which adds extra
 * cells to the heading and to each data row and adds a footing row at the end.
 */
package org.ellaria.common.cli.helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.objects.OutputCustomizer;
import org.json.simple.JSONValue;

/**
 * Converts and copies CSV data: column subset and order, find and replace, output types.
 */
public class CsvHelper {
    protected CliClient client;
    /**
     * Supplies the extra heading, data and footing cells; only convertCsv uses it.
     */
    protected AugmentHelper augmentHelper;

    public CsvHelper(CliClient client, AugmentHelper augmentHelper) {
        this.client = client;
        this.augmentHelper = augmentHelper;
    }

    /**
     * Converts the source CSV to the output type, through the standard finish (file or result).
     */
    public String convertCsv(File source, String columns, OutputCustomizer customizer, Constants.FindReplaceScope scope,
            Constants.OUTPUT_TYPE type) throws ClientException {
        List<List<String>> rows = getRows(source, columns, scope);
        // An empty source gives an empty heading, so any footing row is still written, and in JSON
        // its keys fall back to column1, column2 and so on.
        List<String> heading = rows.isEmpty() ? new ArrayList<String>() : augmentHelper.augmentHeadingRow(rows.get(0));
        List<List<String>> data = new ArrayList<List<String>>();
        // Starts at 1 because row 0 is the heading, which was augmented separately.
        for (int i = 1; i < rows.size(); i++) {
            data.add(augmentHelper.augmentDataRow(rows.get(i)));
        }
        // The footing row is added after the data rows as it is, with no augment cells, so its
        // width can differ from the other rows.
        if (augmentHelper.getFootingRow() != null) {
            data.add(augmentHelper.getFootingRow());
        }
        StringBuilder builder = new StringBuilder();
        if (type == Constants.OUTPUT_TYPE.CSV) {
            appendCsvRow(builder, heading);
            for (List<String> row : data) {
                appendCsvRow(builder, row);
            }
        } else if (type == Constants.OUTPUT_TYPE.JSON) {
            // JSON is an array with one object per data row; the heading itself is not an object.
            // Keys come from heading cells by position, so heading [Key, Summary] and row [A-1,
            // Fix, x] give {"Key": "A-1", "Summary": "Fix", "column3": "x"}.
            builder.append('[');
            for (int i = 0; i < data.size(); i++) {
                // The first object follows "[" on a new line with no comma; each later one is
                // preceded by ",\n".
                builder.append(i == 0 ? "\n" : ",\n").append('{');
                for (int j = 0; j < data.get(i).size(); j++) {
                    // A cell past the end of the heading is named by its 1-based position.
                    String name = j < heading.size() ? heading.get(j) : "column" + (j + 1);
                    builder.append(j == 0 ? "" : ", ").append('"').append(JSONValue.escape(name)).append("\": \"")
                            .append(JSONValue.escape(data.get(i).get(j))).append('"');
                }
                builder.append('}');
            }
            builder.append("\n]\n");
        } else {
            // Any output type other than CSV and JSON takes this branch; heading cells get header
            // cell markup and data cells get plain cell markup.
            builder.append(customizer.getTableStart()).append('\n');
            appendHtmlRow(builder, heading, customizer.getHeaderCellStart(), customizer.getHeaderCellEnd(), customizer);
            for (List<String> row : data) {
                appendHtmlRow(builder, row, customizer.getCellStart(), customizer.getCellEnd(), customizer);
            }
            builder.append(customizer.getTableEnd()).append('\n');
        }
        return client.standardFinishNew("", builder);
    }

    /**
     * Copies the source CSV to the target file, or returns it when there is no target. With
     * append, only the data rows are copied.
     */
    public String copyCsv(File source, File target, String columns, boolean append, Constants.FindReplaceScope scope)
            throws ClientException {
        List<List<String>> rows = getRows(source, columns, scope);
        StringBuilder builder = new StringBuilder();
        // With append the heading row is skipped, so an existing target file does not get a second
        // heading in the middle of its data.
        for (int i = append ? 1 : 0; i < rows.size(); i++) {
            appendCsvRow(builder, rows.get(i));
        }
        // Without a target the CSV text is returned, heading included unless append is set.
        if (target == null) {
            return builder.toString();
        }
        try {
            // The append flag is passed on to the write along with the encoding option.
            FileUtilities.writeToFile(builder.toString(), target, client.getString("encoding"), append);
        } catch (IOException exception) {
            throw new ClientException("Unable to write file " + target + ". " + client.exceptionMessage(exception));
        }
        // The count leaves out the heading, and max keeps an empty source at 0 instead of -1. For
        // example, 5 parsed rows report 4.
        return Math.max(0, rows.size() - 1) + " data rows copied to file: " + target.getPath();
    }

    /**
     * Rows of the source file, the heading first, after find and replace and the column subset.
     */
    protected List<List<String>> getRows(File source, String columns, Constants.FindReplaceScope scope) throws ClientException {
        // A missing file fails before any read.
        if (!source.exists()) {
            throw new ClientException("Source file " + CliUtils.quoteString(source.getPath()) + " not found.");
        }
        String text = client.getFileAsString(source.getPath(), client.getString("encoding"));
        // A leading byte order mark is dropped; otherwise it would stick to the first heading name
        // and that column could not be found by name.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // FILE scope replaces within the raw text before parsing, so a replacement can add commas,
        // quotes or line breaks that change the cells. The cell scopes act after parsing, one cell
        // at a time.
        if (scope == Constants.FindReplaceScope.FILE) {
            text = client.findReplace(text);
        }
        List<List<String>> rows = getRows(text);
        for (int i = 0; i < rows.size(); i++) {
            // HEADER_CELLS touches only row 0 and DATA_CELLS only the rows after it; other scopes
            // leave the parsed cells as they are.
            if ((i == 0 && scope == Constants.FindReplaceScope.HEADER_CELLS) || (i > 0 && scope == Constants.FindReplaceScope.DATA_CELLS)) {
                List<String> replaced = new ArrayList<String>();
                for (String cell : rows.get(i)) {
                    replaced.add(client.findReplace(cell));
                }
                rows.set(i, replaced);
            }
        }
        // A blank column list, or no rows at all, keeps every column; subsetColumns needs row 0 to
        // exist.
        return columns == null || columns.trim().equals("") || rows.isEmpty() ? rows : subsetColumns(rows, columns);
    }

    /**
     * The CSV text with only the named columns of its heading row, in the order given.
     */
    public String subsetColumns(String text, String columns) throws ClientException {
        // This text form does no find and replace, and text with no rows is returned unchanged.
        List<List<String>> rows = getRows(text);
        if (rows.isEmpty()) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        for (List<String> row : subsetColumns(rows, columns)) {
            appendCsvRow(builder, row);
        }
        return builder.toString();
    }

    protected List<List<String>> getRows(String text) {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        // Each parsed value that ends with the EOL character closes a row, and that character is
        // removed from the cell.
        for (String value : CsvUtilities.csvDataAsList(text, true, CsvUtilities.COMMA, CsvUtilities.DOUBLE_QUOTE, CsvUtilities.EOL)) {
            boolean end = CsvUtilities.endsWithChar(value, CsvUtilities.EOL);
            row.add(end ? value.substring(0, value.length() - 1) : value);
            if (end) {
                rows.add(row);
                row = new ArrayList<String>();
            }
        }
        // Keeps a last row that has no line break after it.
        if (!row.isEmpty()) {
            rows.add(row);
        }
        return rows;
    }

    /**
     * Each named column is resolved to an index in the heading, keeping the order given. A name
     * given twice repeats that column.
     */
    protected List<List<String>> subsetColumns(List<List<String>> rows, String columns) throws ClientException {
        List<Integer> indexes = new ArrayList<Integer>();
        for (String column : CsvUtilities.csvDataAsListWithSingleQuote(columns)) {
            int index = rows.get(0).indexOf(column);
            // A column named in another case is found too, as in "Last comment" for "Last Comment".
            for (int i = 0; index < 0 && i < rows.get(0).size(); i++) {
                // Each miss sets index back to -1, so the loop goes on until the first
                // case-insensitive match and stops there.
                index = rows.get(0).get(i).equalsIgnoreCase(column) ? i : -1;
            }
            // One unknown name fails the whole call.
            if (index < 0) {
                throw new ClientException("Column " + CliUtils.quoteString(column) + " not found.");
            }
            indexes.add(index);
        }
        List<List<String>> result = new ArrayList<List<String>>();
        for (List<String> row : rows) {
            List<String> subset = new ArrayList<String>();
            for (int index : indexes) {
                // A short row is padded with empty cells, so every result row has one cell per
                // named column.
                subset.add(index < row.size() ? row.get(index) : "");
            }
            result.add(subset);
        }
        return result;
    }

    /**
     * Each row ends with a line break, the last one included.
     */
    protected void appendCsvRow(StringBuilder builder, List<String> row) {
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            CliUtils.appendDoubleQuoteString(builder, row.get(i));
        }
        builder.append('\n');
    }

    protected void appendHtmlRow(StringBuilder builder, List<String> row, String start, String end, OutputCustomizer customizer) {
        builder.append(customizer.getRowStart());
        for (String cell : row) {
            // & is escaped first, so the & inside the &lt; and &gt; added next is not escaped a
            // second time. The customizer markup around the cell is not escaped.
            builder.append(start).append(cell.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append(end);
        }
        builder.append(customizer.getRowEnd()).append('\n');
    }
}
