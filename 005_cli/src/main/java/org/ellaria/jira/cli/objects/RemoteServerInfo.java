/*
 * Holds server details read from a JSON response: its title, base URL, version, build number,
 * build date and server time. The response time is not part of the JSON; it stays null until
 * setResponseTime is called.
 */
package org.ellaria.jira.cli.objects;

import java.util.Calendar;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

public class RemoteServerInfo {
	// {"version":"5.1","buildNumber":935,"buildDate":"2011-01-12T15:00:00.000-0800","serverTime":1296995754820,"scmInfo":"bfbe19e76ac0b3fc7e6b92bf3503dd4e104314b8","serverTitle":"Test"}
	protected String description;
	protected String baseUrl;
	protected String version;
	protected int buildNumber;
	/**
	 * These Calendar.getInstance defaults are always overwritten in the constructor with the
	 * results of JsonUtils.getCalendar.
	 */
	protected Calendar buildDate = Calendar.getInstance();
	protected Calendar serverDate = Calendar.getInstance();
	protected Long responseTime;

	public RemoteServerInfo(JSONObject json) {
		description = JsonUtils.getString(json, "serverTitle");
		baseUrl = JsonUtils.getString(json, "baseUrl");
		version = JsonUtils.getString(json, "version");
		buildNumber = JsonUtils.getInteger(json, "buildNumber");
		buildDate = JsonUtils.getCalendar(json, "buildDate");
		// The sample's serverTime is a millisecond count rather than a date string, yet it is read
		// with the same getCalendar call as buildDate.
		serverDate = JsonUtils.getCalendar(json, "serverTime");
	}

	public String getDescription() {
		return description;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getVersion() {
		return version;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public Calendar getBuildDate() {
		return buildDate;
	}

	public Calendar getServerDate() {
		return serverDate;
	}

	/**
	 * Returns the display name of the server date's time zone, or an empty string when serverDate
	 * is null, so callers can print it without a null check.
	 */
	public String getTimeZone() {
		return serverDate != null ? serverDate.getTimeZone().getDisplayName() : "";
	}

	public Long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Long responseTime) {
		this.responseTime = responseTime;
	}

}
