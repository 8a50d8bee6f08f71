/*
 * Holds the progress counters of one import stage, parsed from that stage's JSON object, and
 * prints them as an indented block under the stage name. workDone decides whether the detailed
 * counters appear. ImportStatus uses workDone again to pick which stages to show while an import
 * is still running.
 */
package org.ellaria.jira.cli.objects;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class ImportStageStatus
{
    protected ImportStatus.STAGE stage;
    protected String state;
    protected int itemsImported;
    protected int itemsToBeImported;
    protected int estimateRemaining;
    protected int importRate;
    protected int itemsCreated;
    protected int itemsCreatedWithWarnings;
    protected int itemsUpdated;
    protected int failures;
    protected int warnings;

    /**
     * A null object leaves state null and every counter at 0, which is how ImportStatus represents
     * a stage that is missing from the response.
     */
    public ImportStageStatus(ImportStatus.STAGE stage, JSONObject object)
    {
        this.stage = stage;
        if (object != null)
        {
            this.state = JsonUtils.getString(object, "state");
            this.itemsToBeImported = JsonUtils.getInteger(object, "itemsToBeImported");
            this.itemsImported = JsonUtils.getInteger(object, "itemsImported");
            this.estimateRemaining = JsonUtils.getInteger(object, "estimateRemaining");
            String rateString = JsonUtils.getString(object, "importRate");
            // The rate arrives as text, so every non-digit is stripped before parsing, with 0
            // passed as the fallback: "1,250 per minute" becomes 1250.
            this.importRate = CliUtils.getInteger(rateString.replaceAll("[^0-9]", ""), 0);
            this.itemsCreated = JsonUtils.getInteger(object, "itemsCreated");
            this.itemsCreatedWithWarnings = JsonUtils.getInteger(object, "itemsCreatedWithWarnings");
            this.itemsUpdated = JsonUtils.getInteger(object, "itemsUpdated");
            this.failures = JsonUtils.getInteger(object, "failures");
            this.warnings = JsonUtils.getInteger(object, "warnings");
        }
    }

    public void appendFormattedOutput(StringBuilder output)
    {
        // The stage name is printed as a heading with an empty value, and every following line
        // uses indent level 1 beneath it.
        PrettyUtils.appendLine(output, this.getStage().toString(), "");
        PrettyUtils.appendLine(output, "State", this.getState(), 1);
        PrettyUtils.appendLine(output, "Items to be imported", this.getItemsToBeImported(), 1);
        // A stage with no work shows only its state and the items still to be imported; the
        // remaining counters appear only once workDone is true.
        if (workDone())
        {
            PrettyUtils.appendLine(output, "Items imported", this.getItemsImported(), 1);
            PrettyUtils.appendLine(output, "Estimate remaining", this.getEstimateRemaining(), 1);
            PrettyUtils.appendLine(output, "Import rate (items per min)", this.getImportRate(), 1);
            PrettyUtils.appendLine(output, "Items created", this.getItemsCreated(), 1);
            PrettyUtils.appendLine(output, "Items created with warnings", this.getItemsCreatedWithWarnings(), 1);
            PrettyUtils.appendLine(output, "Items updated", this.getItemsUpdated(), 1);
            PrettyUtils.appendLine(output, "Failures", this.getFailures(), 1);
            PrettyUtils.appendLine(output, "Warnings", this.getWarnings(), 1);
        }
    }

    public String getFormattedOutput()
    {
        // Adds a trailing newline to the block, for standalone output such as debug.
        StringBuilder output = new StringBuilder();
        this.appendFormattedOutput(output);
        output.append('\n');
        return output.toString();
    }

    /**
     * Returns true when the state is non-blank and not "SUCCESS", or when the sum of the
     * to-be-imported, imported, created, created-with-warnings and updated counts is positive.
     * State "SUCCESS" with all counts at 0 gives false, while a null state with 3 items imported
     * gives true. Failures, warnings, estimate and rate are not part of the sum.
     */
    public boolean workDone()
    {
        return (!StringUtils.equals("SUCCESS", this.state) && StringUtils.isNotBlank(this.state)) ||
                this.itemsToBeImported+this.itemsImported+this.itemsCreated+this.itemsCreatedWithWarnings+this.itemsUpdated > 0;
    }

    public ImportStatus.STAGE getStage() {
        return stage;
    }

    public void setStage(ImportStatus.STAGE stage) {
        this.stage = stage;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getItemsCreated() {
        return itemsCreated;
    }

    public void setItemsCreated(int itemsCreated) {
        this.itemsCreated = itemsCreated;
    }

    public int getItemsCreatedWithWarnings() {
        return itemsCreatedWithWarnings;
    }

    public void setItemsCreatedWithWarnings(int itemsCreatedWithWarnings) {
        this.itemsCreatedWithWarnings = itemsCreatedWithWarnings;
    }

    public int getItemsUpdated() {
        return itemsUpdated;
    }

    public void setItemsUpdated(int itemsUpdated) {
        this.itemsUpdated = itemsUpdated;
    }

    public int getItemsToBeImported() {
        return itemsToBeImported;
    }

    public void setItemsToBeImported(int itemsToBeImported) {
        this.itemsToBeImported = itemsToBeImported;
    }

    public int getItemsImported() {
        return itemsImported;
    }

    public void setItemsImported(int itemsImported) {
        this.itemsImported = itemsImported;
    }

    public int getFailures() {
        return failures;
    }

    public void setFailures(int failures) {
        this.failures = failures;
    }

    public int getWarnings() {
        return warnings;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }

    public int getEstimateRemaining() {
        return estimateRemaining;
    }

    public void setEstimateRemaining(int estimateRemaining) {
        this.estimateRemaining = estimateRemaining;
    }

    public int getImportRate() {
        return importRate;
    }

    public void setImportRate(int importRate) {
        this.importRate = importRate;
    }

    /**
     * Writes the same text as getFormattedOutput to standard output.
     */
    public void debug()
    {
        System.out.println(getFormattedOutput());
    }
}
