/*
 * Mutable holder of a remote server's details, filled in through setters and rendered as labelled
 * lines by appendFormattedOutput. Strings start empty, not null, while licenseStatus and the
 * calendars use null for unknown; appendFormattedOutput calls version.equals, so setVersion must
 * not be given null. setTime records the calendar's zone id with it. On cloud the licence fields
 * are filled lazily by checkAndSetLicenseMessage, whose one-shot flag forceCloudLicenseCheck
 * clears.
 */
package org.ellaria.common.cli;

/**
 * What a client knows of the server it talks to.
 */
public class ServerInfo {
    protected String product = "";
    protected String baseUrl = "";
    protected boolean connectorAvailable = false;
    /**
     * Three states: null for not yet known, true for valid and false otherwise.
     */
    protected Boolean licenseStatus = null;
    protected String licenseMessage = "";
    /**
     * Milliseconds, as the label in appendFormattedOutput shows.
     */
    protected long responseTime = 0;
    protected String title = "";
    protected String build = "";
    protected java.util.Calendar buildDate = null;
    protected String version = "";
    /**
     * Kept as a Calendar; getTime renders it as JSON date text and setTime derives timeZone from
     * it.
     */
    protected java.util.Calendar time = null;
    /**
     * Has no setter of its own, so it always matches the zone of time.
     */
    protected String timeZone = null;
    protected boolean cloud = false;
    /**
     * Lets checkAndSetLicenseMessage ask the client at most once until forceCloudLicenseCheck
     * resets it.
     */
    protected boolean cloudLicenseChecked = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public java.util.Calendar getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(java.util.Calendar buildDate) {
        this.buildDate = buildDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The server's time when it was asked, as JSON date text; null when unknown. */
    public String getTime() {
        return time == null ? null : CliUtils.getCalendarAsString(time, DateFormatHelper.JSON_FORMAT);
    }

    public void setTime(java.util.Calendar time) {
        this.time = time;
        // A zone id such as "Europe/Paris" taken from the calendar, and cleared along with it when
        // time is null.
        this.timeZone = time == null ? null : time.getTimeZone().getID();
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isCloud() {
        return cloud;
    }

    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    /** The next checkAndSetLicenseMessage asks the app manager again. */
    public void forceCloudLicenseCheck() {
        cloudLicenseChecked = false;
    }

    /**
     * On cloud, asks the client for the app's licence message the first time and after
     * forceCloudLicenseCheck. The status is true only for a message that starts with "Valid".
     * On a server the values the connector gave stay.
     */
    public void checkAndSetLicenseMessage(String server, DefaultRemoteClient client) {
        if (cloud && !cloudLicenseChecked) {
            // The flag is set before the call, so if getCloudLicenseMessage throws, the next
            // invocation does not ask again.
            cloudLicenseChecked = true;
            String message = client.getCloudLicenseMessage();
            licenseMessage = message == null ? "" : message;
            // A case-sensitive prefix test: "Valid until ..." gives true, while "Invalid" or ""
            // gives false, so after a cloud check the status is never null.
            licenseStatus = licenseMessage.startsWith("Valid");
        }
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isConnectorAvailable() {
        return connectorAvailable;
    }

    public void setConnectorAvailable(boolean connectorAvailable) {
        this.connectorAvailable = connectorAvailable;
    }

    public Boolean getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(Boolean licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public String getLicenseMessage() {
        return licenseMessage;
    }

    public void setLicenseMessage(String licenseMessage) {
        this.licenseMessage = licenseMessage;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    /** Every known detail, one per line. */
    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Product", product);
        // The version block appears only once a non-empty version is set; with version "" only
        // Product, Base URL, Connector available, License and Response time are printed.
        if (!version.equals("")) {
            PrettyUtils.appendLine(builder, "Version", version);
            PrettyUtils.appendLine(builder, "Build", build);
            PrettyUtils.appendLine(builder, "Title", title);
            PrettyUtils.appendLine(builder, "Cloud", CliUtils.getYesNo(cloud));
        }
        PrettyUtils.appendLine(builder, "Base URL", baseUrl);
        PrettyUtils.appendLine(builder, "Connector available", CliUtils.getYesNo(connectorAvailable));
        // Prints the message, not licenseStatus; appendLine turns a null message into an empty
        // value.
        PrettyUtils.appendLine(builder, "License", licenseMessage);
        PrettyUtils.appendLine(builder, "Response time (ms)", responseTime);
    }
}
