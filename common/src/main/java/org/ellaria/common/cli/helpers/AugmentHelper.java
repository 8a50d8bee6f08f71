package org.ellaria.common.cli.helpers;

import java.util.ArrayList;
import java.util.List;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;

/**
 * Augments: extra cells added to the end of data rows and of the heading row, and a footing row.
 */
public class AugmentHelper {
    protected CliClient client;
    protected List<String> augments = new ArrayList<String>();
    protected List<String> headingAugments = new ArrayList<String>();
    protected List<String> footingAugments = new ArrayList<String>();

    public AugmentHelper(CliClient client) {
        this.client = client;
    }

    /**
     * Comma separated lists for data rows, the heading row and the footing row. Blank means none.
     */
    public void setAugmentLists(String augments, String headingAugments, String footingAugments) {
        this.augments = toList(augments);
        this.headingAugments = toList(headingAugments);
        this.footingAugments = toList(footingAugments);
    }

    protected List<String> toList(String text) {
        return text == null || text.trim().equals("") ? new ArrayList<String>() : CsvUtilities.csvDataAsListWithSingleQuote(text);
    }

    public List<String> augmentDataRow(List<String> row) {
        return join(row, augments);
    }

    public List<String> augmentHeadingRow(List<String> row) {
        return join(row, headingAugments);
    }

    /** The footing row, or null when no footing augments were given. */
    public List<String> getFootingRow() {
        return footingAugments.isEmpty() ? null : footingAugments;
    }

    protected List<String> join(List<String> row, List<String> extra) {
        List<String> result = new ArrayList<String>(row);
        result.addAll(extra);
        return result;
    }
}
