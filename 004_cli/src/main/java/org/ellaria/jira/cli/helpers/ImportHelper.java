/*
 * Runs a JSON data import and reports its outcome. The JSON text, taken from the data argument or
 * read from a file, is parsed and POSTed to the importer through an ImportRequestHelper. The
 * response gives a job status URL and a log URL, which are polled and fetched with the client's
 * standard request helper. The final ImportStatus is either turned into a success message or into
 * a ClientException by handleStatusMessage.
 */
package org.ellaria.jira.cli.helpers;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.ImportStatus;
import org.ellaria.jira.cli.helpers.ImportRequestHelper;

public class ImportHelper extends Helper
{
    /**
     * Wait passed to CliUtils.sleep between status polls.
     */
    static final int DEFAULT_SLEEP_TIME = 2000;

    public ImportHelper(JiraClient client)
    {
        super(client);
    }

    public ImportRequestHelper getImportRequestHelper() throws ClientException, RemoteRestException
    {
        return new ImportRequestHelper(client);
    }

    public String importData(String data, String fileName, String logFileName, boolean quiet) throws ClientException, RemoteRestException
    {
        ImportStatus status = importJson(data, fileName, logFileName, quiet, DEFAULT_SLEEP_TIME);

        String message = handleStatusMessage(status);

        return message;
    }

    /**
     * Handle returning the status message, and throw an exception if one should occur.
     */
    protected String handleStatusMessage(ImportStatus status) throws ClientException
    {
        final String failureSegment = "Check messages and logs for more details. Use --verbose or --options logFile=- to get a detailed log.";

        // An abort is checked before failures, so an aborted import reports the abort even when
        // failures were counted. Warnings alone never throw; they only extend the success message.
        if (status.isAborted())
            throw new ClientException("Data import processing aborted. " + failureSegment);
        else if (status.getFailureCount() > 0)
        {
            throw new ClientException(status.getFailureCount() + " failures. " + failureSegment);
        }
        else
        {
            String result = status.getItemsImportedCount() + " items imported successfully.";
            if (status.getWarningCount() > 0)
                result += " There were " + status.getWarningCount() + " warnings. " + failureSegment;
            return result;
        }
    }

    protected ImportStatus importJson(String data, String fileName, String logFileName, boolean quiet, int sleepTime) throws ClientException, RemoteRestException
    {
        String encoding = client.getEncodingParameterWithDefault();

        // Inline data takes priority; the file is read only when data is blank, using the client's
        // encoding parameter or its default.
        if (StringUtils.isBlank(data))
            data = client.getFileAsString(fileName, encoding);

        data = data.trim();

        JSONObject json = JsonUtils.getJsonOrNull(data);
        if (json == null)
        {
            String parseError = JsonUtils.debugJsonString(data);
            // In verbose mode, at most the first 5000 characters of the rejected data are printed,
            // so large inputs do not flood the output.
            if (client.getVerbose())
                client.getOut().println("data starts with: " + (data.length() <= 5000 ? data : data.substring(0, 5000)));
            throw new ClientException("Data is not valid json. " + (StringUtils.isNotBlank(parseError) ? parseError: ""));
        }

        return importJson(json, logFileName, encoding, quiet, sleepTime);
    }

    protected ImportStatus importJson(JSONObject json, String logFileName, String encoding, boolean quiet, int sleepTime) throws ClientException, RemoteRestException
    {
        String request = "/importer/json";
        DefaultRequestHelper helper = getImportRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setPostData(json);
        helper.makeRequest(request);

        JSONObject resultJson = helper.getResponseJson();

        String statusUrl = JsonUtils.getString(resultJson, "job", "url");
        String logUrl = JsonUtils.getString(resultJson, "job", "log");

        statusUrl = statusUrl.replaceFirst(".*?/rest/", "/rest/");
        logUrl = logUrl.replaceFirst(".*?/rest/", "/rest/");

        client.getOut().println("Import status being retrieved from " + statusUrl + ".\nLog information will be retrieved from " + logUrl + ".");

        // use standard helper for following status
        helper = client.getRequestHelper("");
        helper.setRequestType(RequestType.GET);

        ImportStatus status;
        int statusCount = 0;
        // Polls until the status reports finished. Unless quiet, the full status is printed on the
        // final poll and on polls 1, 6, 11 and so on, with dots printed in between from the second
        // poll onward.
        while (true)
        {
            helper.makeRequest(statusUrl);

            JSONObject statusJson = helper.getResponseJson();
            status = new ImportStatus(statusJson);

            if (!quiet)
            {
                if (status.isFinished() || statusCount % 5 == 1)
                {
                    client.getOut().print('\n');
                    client.getOut().println(status.getFormattedOutput());
                    if (!status.isFinished())
                        client.getOut().print("Waiting");
                }
            }

            if (status.isFinished())
                break;

            if (statusCount != 0 && !quiet)
                client.getOut().print(" .");
            CliUtils.sleep(sleepTime);
            statusCount++;
        }

        // The log is fetched when a log file is named or verbose is on. The name "-" means print
        // it rather than write a file, and verbose prints it even when it is also written.
        boolean doLog = StringUtils.isNotBlank(logFileName);
        if (doLog || client.getVerbose())
        {
            // The log is requested with the ALL content type and read as raw response data, not
            // parsed as JSON.
            helper.setContentType(RequestContentType.ALL);
            helper.makeRequest(logUrl);
            String logData = helper.getResponseData();
            if (doLog && !logFileName.equals("-"))
                FileUtilities.writeToFile(logData, logFileName, encoding);

            if ("-".equals(logFileName) || client.getVerbose())
                client.getOut().println("\n" + logData);
        }

        return status;
    }
}
