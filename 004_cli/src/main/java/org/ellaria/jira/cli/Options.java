/*
 * Adds three string keys, permissionScheme, name and id, to the inherited common option names.
 */
package org.ellaria.jira.cli;

public class Options extends org.ellaria.common.cli.Options {
	public static final String PERMISSION_SCHEME = "permissionScheme";
	public static final String NAME = "name";
	public static final String ID = "id";
}
