/*
 * Declares conversion between user ids and user keys in both directions, plus a cloud check.
 */
package org.ellaria.jira.cli.converters;

public interface UserConverter {

	String convertUserId(String userId);

	String convertUserKey(String userKey);

	boolean isCloud();
}
