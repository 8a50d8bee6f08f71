/*
 * Builds a readable login and session summary from a JSON object. The constructor reads the user
 * name and a nested session object. When asked, it also reads a nested login-info object with the
 * previous login time, the last failed login time and the two counters. appendFormattedOutput
 * writes labelled lines into a caller's builder and formats the raw date strings through a
 * DateFormatHelper. getFormattedOutput runs the same output into a new builder and returns the
 * text.
 */
package org.ellaria.jira.cli.objects;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class RemoteLoginInfo {
	protected String user;
	protected String sessionName;
	protected String token;
	protected String lastLogin;
	protected String lastFailedLogin;
	protected Long loginCount;
	protected Long failedLoginCount;
	/**
	 * The "session" and "loginInfo" values are first read as strings and then parsed again into
	 * JSONObjects with JsonUtils.getJson. When loginInfo is false, both dates and both counts stay
	 * null, so the formatted output prints "Not available" for the last login and leaves out the
	 * count lines.
	 */
	public RemoteLoginInfo(JSONObject json, boolean loginInfo) {
		user = JsonUtils.getString(json, "name");
		JSONObject sessionJson = JsonUtils.getJson(JsonUtils.getString(json, "session"));
		sessionName = JsonUtils.getString(sessionJson, "name");
		token = JsonUtils.getString(sessionJson, "value");
		if (loginInfo) {
			JSONObject infoJson = JsonUtils.getJson(JsonUtils.getString(json, "loginInfo"));
			lastLogin = JsonUtils.getString(infoJson, "previousLoginTime");
			lastFailedLogin = JsonUtils.getString(infoJson, "lastFailedLoginTime");
			loginCount = JsonUtils.getLong(infoJson, "loginCount");
			failedLoginCount = JsonUtils.getLong(infoJson, "failedLoginCount");
		}
	}
	public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {
		// The token line is written only when the session name is not blank, so a token is never
		// printed on its own.
		if (StringUtils.isNotBlank(getSessionName())) {
			PrettyUtils.appendLine(builder, "Session name", getSessionName());
			PrettyUtils.appendLine(builder, "Session token", getToken());
		}
		// The last failed login is shown only when a last login exists; otherwise one placeholder
		// line stands for both.
		if (StringUtils.isNotBlank(getLastLogin())) {
			PrettyUtils.appendLine(builder, "Last login", getLastLogin(dateFormatHelper));
			PrettyUtils.appendLine(builder, "Last failedLogin", getLastFailedLogin(dateFormatHelper));
		} else {
			PrettyUtils.appendLine(builder, "Last login", "Not available");
		}
		// The null check comes first so that the Long is never unboxed when it is null. A count of
		// zero hides both count lines, including the failed count.
		if (getLoginCount() != null && getLoginCount() > 0) {
			PrettyUtils.appendLine(builder, "Login count", getLoginCount());
			PrettyUtils.appendLine(builder, "Failed login count", getFailedLoginCount());
		}
	}
	public String getFormattedOutput(DateFormatHelper dateFormatHelper) {
		StringBuilder builder = new StringBuilder();
		appendFormattedOutput(builder, dateFormatHelper);
		return builder.toString();
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String name) {
		this.sessionName = name;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getLastLogin() {
		return lastLogin;
	}
	/**
	 * Passes the raw JSON date string to getJsonDateAsString with true as the second argument; the
	 * value from the no-argument getter is never changed.
	 */
	public String getLastLogin(DateFormatHelper dateFormatHelper) {
		return dateFormatHelper.getJsonDateAsString(getLastLogin(), true);
	}
	public void setLastLogin(String lastLogin) {
		this.lastLogin = lastLogin;
	}
	public String getLastFailedLogin() {
		return lastFailedLogin;
	}
	public String getLastFailedLogin(DateFormatHelper dateFormatHelper) {
		return dateFormatHelper.getJsonDateAsString(getLastFailedLogin(), true);
	}
	public void setLastFailedLogin(String lastFailedLogin) {
		this.lastFailedLogin = lastFailedLogin;
	}
	public Long getLoginCount() {
		return loginCount;
	}
	public void setLoginCount(Long loginCount) {
		this.loginCount = loginCount;
	}
	public Long getFailedLoginCount() {
		return failedLoginCount;
	}
	public void setFailedLoginCount(Long failedLoginCount) {
		this.failedLoginCount = failedLoginCount;
	}
}
