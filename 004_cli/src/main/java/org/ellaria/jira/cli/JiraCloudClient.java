/*
 * Command-line entry point for the cloud variant of the Jira client. It names itself jiracloud and
 * reports cloud as true without asking any server. It replaces the cloud credential options with a
 * user option that defaults to automation and a token option with no default.
 */
package org.ellaria.jira.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;

public class JiraCloudClient extends JiraClient {

	public JiraCloudClient(Base base) {
		super(base);
	}

	public static void main(String[] args) {
		// With no arguments the client runs as if --help had been passed.
		if (args == null || args.length == 0) {
			args = new String[] {"--help"};
		}
		// The value of the result from doWork becomes the process exit code.
		System.exit(new JiraCloudClient(new Base()).doWork(args).value());
	}

	@Override
	public String getClientName() {
		return "jiracloud";
	}

	@Override
	public boolean isCloud() throws CliClient.ClientException, CliClient.RemoteRestException {
		return true;
	}

	@Override
	public boolean isCloudAddress() {
		return true;
	}

	@Override
	protected void addParametersForCredentialsAtlassianCloud() {
		parameterList.add(new FlaggedOption("user", JSAP.STRING_PARSER, "automation", false,
				'u', "user", getUserParameterDescriptionAtlassianCloud()));
		parameterList.add(new FlaggedOption("token", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false,
				't', "token", getTokenParameterDescriptionAtlassianCloud()));
	}

}
