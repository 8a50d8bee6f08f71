/*
 * Submits a JSON payload to the import service, polls the resulting job until it reports finished,
 * and turns the final status into a message or an exception. importData passes raw text or a file
 * name to the text-level importJson, which parses it and hands the JSON object to the second
 * importJson. That method posts the job through the client's import remote helper and polls the
 * job's status URL. It then fetches the job log through the pseudo remote helper when a log file
 * is named or output is verbose. handleStatusMessage receives the final status.
 */
package org.ellaria.jira.cli.helpers;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestContentType;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper.RequestType;
import org.ellaria.jira.cli.JiraClient;
import org.ellaria.jira.cli.objects.ImportStatus;

public class ImportHelper extends JiraHelper {

	/**
	 * Milliseconds slept between status polls in importData; a job first seen finished on the
	 * fourth poll has waited about 6000 ms.
	 */
	static final int DEFAULT_SLEEP_TIME = 2000;

	public ImportHelper(JiraClient client) {
		super(client);
	}

	public String importData(String data, String fileName, String logFileName, boolean quiet) throws ClientException, RemoteRestException {
		ImportStatus status = importJson(data, fileName, logFileName, quiet, DEFAULT_SLEEP_TIME);
		String message = handleStatusMessage(status);
		return message;
	}

	/**
	 * An aborted job is reported before failures, and either one throws; warnings alone still
	 * produce a success message. E.g. 12 items, 0 failures and 3 warnings give "12 items imported
	 * successfully. There were 3 warnings." followed by the hint text.
	 */
	protected String handleStatusMessage(ImportStatus status) throws ClientException {
		String failureSegment = "Check messages and logs for more details. Use --verbose or --options logFile=- to get a detailed log.";
		if (status.isAborted())
			throw new ClientException("Data import processing aborted. " + failureSegment);
		if (status.getFailureCount() > 0)
			throw new ClientException(status.getFailureCount() + " failures. " + failureSegment);

		String message = status.getItemsImportedCount() + " items imported successfully.";
		if (status.getWarningCount() > 0)
			message += " There were " + status.getWarningCount() + " warnings. " + failureSegment;
		return message;
	}

	protected ImportStatus importJson(String data, String fileName, String logFileName, boolean quiet, int sleepMilliseconds) throws ClientException, RemoteRestException {
		String encoding = client.getEncodingParameterWithDefault();
		// Inline data is used when it has non-whitespace text, otherwise the named file is read
		// with the client's encoding; trimming happens afterwards, so it applies to both sources.
		data = StringUtils.isNotBlank(data) ? data : client.getFileAsString(fileName, encoding);
		data = data.trim();
		JSONObject json = JsonUtils.getJsonOrNull(data);
		if (json == null) {
			String parseError = JsonUtils.debugJsonString(data);
			// In verbose mode at most the first 5000 characters are echoed, to help locate the
			// parse problem.
			if (client.getVerbose())
				client.getOut().println("data starts with: " + (data.length() <= 5000 ? data : data.substring(0, 5000)));
			throw new ClientException("Data is not valid json. " + (StringUtils.isNotBlank(parseError) ? parseError : ""));
		}
		return importJson(json, logFileName, encoding, quiet, sleepMilliseconds);
	}

	protected ImportStatus importJson(JSONObject json, String logFileName, String encoding, boolean quiet, int sleepMilliseconds) throws ClientException, RemoteRestException {
		String request = "/importer/json";
		// The POST result is read back from the helper's stored response; its job.url and job.log
		// values drive the polling and the log fetch below.
		client.getImportRemoteHelper().restRequest(RequestType.POST, RequestContentType.JSON, request, "", json.toString());
		JSONObject responseJson = client.getImportRemoteHelper().getResponseJson();
		String statusUrl = JsonUtils.getString(responseJson, "job", "url");
		String logUrl = JsonUtils.getString(responseJson, "job", "log");
		ImportStatus status;
		// Polling ends only when the status reports finished; there is no poll limit.
		for (int i = 0; true; i++) {
			// get the status of the job
			client.getImportRemoteHelper().restRequest(RequestType.GET, RequestContentType.JSON, statusUrl.replace(client.getImportRemoteHelper().getServerWithService(), ""), "", null);
			JSONObject jobJson = client.getImportRemoteHelper().getResponseJson();
			status = new ImportStatus(jobJson);
			// Full status is printed when finished and on iterations 1, 6, 11 and so on (i % 5 ==
			// 1), so a long job shows periodic updates between the dots.
			if (!quiet && (status.isFinished() || (i % 5 == 1))) {
				client.getOut().print('\n');
				client.getOut().println(status.getFormattedOutput());
				if (!status.isFinished())
					client.getOut().print("Waiting");
			}
			if (status.isFinished()) {
				break;
			}
			// No dot on the first iteration, so dots only follow a "Waiting" line printed on
			// iteration 1 or later.
			if (!quiet && i != 0)
				client.getOut().print(" .");
			CliUtils.sleep(sleepMilliseconds); // wait and check again
		}

		// not having a log file is OK - unless verbose = true
		boolean doLog = StringUtils.isNotBlank(logFileName);
		// A log file of "-" means print instead of write; verbose output prints the log as well,
		// even when it is also written to a file.
		if (doLog || client.getVerbose()) {
			// The log URL has only the server stripped, because the pseudo helper's paths are
			// relative to the server rather than the importer service.
			client.getPseudoRemoteHelper().restRequest(RequestType.GET, RequestContentType.ALL, logUrl.replace(client.getServer(), ""), "", null);
			// TODO: check reponse status?
			String logData = client.getPseudoRemoteHelper().getResponseData();
			if (doLog && !logFileName.equals("-"))
				FileUtilities.writeToFile(logData, logFileName, encoding);
			if ("-".equals(logFileName) || client.getVerbose())
				client.getOut().println("\n" + logData);
		}
		return status;
	}

}
