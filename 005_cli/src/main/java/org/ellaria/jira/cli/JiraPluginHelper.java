/*
 * Supplies, for the REST client handed to the base class, an admin page path and per-key regular
 * expressions that match plugin details in that page's HTML.
 */
package org.ellaria.jira.cli;

import java.io.PrintStream;

import org.ellaria.common.cli.AbstractPluginHelper;
import org.ellaria.common.cli.AbstractRestClient;

public class JiraPluginHelper extends AbstractPluginHelper {

	protected PrintStream out = System.out;

	public JiraPluginHelper(AbstractRestClient client) {
		super(client);
	}

	public String getPluginRequestString() {
		return "/secure/admin/jira/ViewPlugins!default.jspa";
	}

	/**
	 * Any unrecognised key returns an empty pattern, and a null key throws NullPointerException.
	 * The "plugin" pattern captures the pluginKey query value as group 1 and the link text as
	 * group 2.
	 */
	public String getPluginRegex(String key) {
		String result = "";
		if (key.equals("plugin")) {
			result = "ViewPlugins.jspa\\?pluginKey=([^\"]*)\"[^>]*>([^<]*)<";
		} else if (key.equals("plugin-version")) {
			result = "Plugin Version[^:]*:[^>]*>\\s*([^<]*)<";
		} else if (key.equals("plugin-vendor")) {
			result = "Vendor[^>]*>[^>]*>\\s*([^<]*)<";
		} else if (key.equals("plugin-enabled")) {
			result = ">\\s*This plugin is (disabled).\\s*[^<]*<";
		}
		return result;
	}

}
