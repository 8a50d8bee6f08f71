/*
 * Writes prefixed, level-tagged messages to the client's output, but only when the client is
 * verbose; every level behaves the same apart from its label. Messages use {} placeholders that
 * are filled in order. For example, prefix "att" with info("found {} of {}", 2, 5) prints "att
 * (info): found 2 of 5".
 */
package org.ellaria.jira.cli.helpers;

import java.util.regex.Matcher;

import org.ellaria.jira.cli.JiraClient;

public class LogHelper extends JiraHelper {

	protected String prefix;

	public LogHelper(JiraClient client, String prefix) {
		super(client);
		this.prefix = prefix;
	}

	public void debug(String message, Object... args) {
		if (client.getVerbose()) {
			logMessage("debug", message, args);
		}
	}

	public void error(String message, Object... args) {
		if (client.getVerbose()) {
			logMessage("error", message, args);
		}
	}

	public void warn(String message, Object... args) {
		if (client.getVerbose()) {
			logMessage("warn", message, args);
		}
	}

	public void info(String message, Object... args) {
		if (client.getVerbose()) {
			logMessage("info", message, args);
		}
	}

	protected void logMessage(String level, String message, Object... args) {
        client.getOut().println(prefix + " (" + level + "): " + convert(message, args));
	}

	protected String convert(String message, Object... args) {
		String result = message;
		for (Object arg : args) {
			// quoteReplacement keeps $ and \ inside arguments literal; surplus arguments are
			// ignored and surplus placeholders stay as {}.
			result = result.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
		}
		return result;
	}
}
