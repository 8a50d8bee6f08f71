/*
 * Parses the overall status of an import job: the running and aborted flags, the failure and
 * warning message arrays, and one ImportStageStatus per STAGE value, kept in a map.
 * appendFormattedOutput prints the flags and messages and then walks the stages in enum order. It
 * shows every stage once the job is finished, but only stages with work done while the job is
 * still running.
 */
package org.ellaria.jira.cli.objects;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class ImportStatus
{
    /**
     * Declaration order fixes the order in which stages are printed and summed.
     */
    public enum STAGE
    {
        PROJECTS, ISSUES, CUSTOM_FIELDS, LINKS, USERS, VALIDATE;
        static public ImportStatus.STAGE toStage(String stageString)
        {
            // Matching is case-insensitive through toUpperCase. An unknown name, or null, is
            // caught and gives null, so "issues" yields ISSUES and "links2" yields null.
            try { return STAGE.valueOf(stageString.toUpperCase()); } catch (Exception ex) { return null; }
        }
    }

    protected boolean running;
    protected boolean aborted;
    protected JSONArray failures;
    protected JSONArray warnings;
    protected Map<STAGE, ImportStageStatus> status;

    public ImportStatus(JSONObject object)
    {
        this.running = JsonUtils.getBoolean(object, "running");
        this.aborted = JsonUtils.getBoolean(object, "aborted");
        // Both arrays are read as strings and parsed again; getFailureCount and getWarningCount
        // treat a null array as 0.
        this.failures = JsonUtils.getJsonArray(JsonUtils.getString(object, "failures"));
        this.warnings = JsonUtils.getJsonArray(JsonUtils.getString(object, "warnings"));
        this.status = new HashMap<STAGE, ImportStageStatus>();
        // Every stage gets an entry, with zero counts if its key or "stages" itself is missing.
        // The lookups in appendFormattedOutput and getItemsImportedCount rely
        // on that.
        JSONObject jsonStageStatus = JsonUtils.getJson(object, "stages");
        for (STAGE stage : STAGE.values())
        {
            status.put(stage,new ImportStageStatus(stage, (jsonStageStatus == null) ? null : JsonUtils.getJson(jsonStageStatus, stage.toString())));
        }
    }

    public void appendFormattedOutput(StringBuilder output)
    {
        PrettyUtils.appendLine(output, "Running", this.isRunning());
        PrettyUtils.appendLine(output, "Aborted", this.isAborted());
        this.appendJsonArrayOutput(output, "Failure", this.failures);
        this.appendJsonArrayOutput(output, "Warning", this.warnings);
        for (STAGE stage : STAGE.values())
        {
            ImportStageStatus stageStatus = status.get(stage);
            // For example, running true with aborted false is unfinished, so a stage whose
            // workDone is false is skipped; once the run stops, every stage prints.
            if (this.isFinished() || stageStatus.workDone())
                status.get(stage).appendFormattedOutput(output);
        }
    }

    public String getFormattedOutput()
    {
        StringBuilder output = new StringBuilder();
        this.appendFormattedOutput(output);
        output.append('\n');
        return output.toString();
    }

    protected void appendJsonArrayOutput(StringBuilder output, String title, JSONArray array)
    {
        // Null or empty arrays print nothing. Otherwise a plural heading such as "Failures" comes
        // first, and only String elements are printed, indented one level.
        if ((array != null) && (array.size() > 0))
        {
            PrettyUtils.appendLine(output, title+"s");
            for (Object obj : array)
            {
                if (obj instanceof String)
                    PrettyUtils.appendLine(output, title, (String)obj, 1);
            }
        }
    }

    public int getItemsImportedCount()
    {
        int count = 0;
        for (STAGE stage : STAGE.values())
        {
            count += status.get(stage).getItemsImported();
        }
        return count;
    }

    public int getFailureCount()
    {
        return ((failures == null) ? 0 : failures.size());
    }

    public int getWarningCount()
    {
        return ((warnings == null) ? 0 : warnings.size());
    }

    /**
     * A job counts as finished when it is no longer running or has been aborted, so an aborted job
     * is finished even while its running flag is still true.
     */
    public boolean isFinished()
    {
        return !this.isRunning() || this.isAborted();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public JSONArray getFailures() {
        return failures;
    }

    public void setFailures(JSONArray failures) {
        this.failures = failures;
    }

    public JSONArray getWarnings() {
        return warnings;
    }

    public void setWarnings(JSONArray warnings) {
        this.warnings = warnings;
    }

    public Map<STAGE, ImportStageStatus> getStatus()
    {
        return status;
    }

    /**
     * A replacement map must hold an entry for every STAGE, since the stage loops here call
     * methods on each looked-up entry without a null check.
     */
    public void setStatus(Map<STAGE, ImportStageStatus> status)
    {
        this.status = status;
    }
}
