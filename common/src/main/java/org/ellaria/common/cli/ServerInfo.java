package org.ellaria.common.cli;

/**
 * What a client knows of the server it talks to.
 */
public class ServerInfo {
    protected String product = "";
    protected String baseUrl = "";
    protected boolean connectorAvailable = false;
    protected Boolean licenseStatus = null;
    protected String licenseMessage = "";
    protected long responseTime = 0;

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
        PrettyUtils.appendLine(builder, "Base URL", baseUrl);
        PrettyUtils.appendLine(builder, "Connector available", CliUtils.getYesNo(connectorAvailable));
        PrettyUtils.appendLine(builder, "License", licenseMessage);
        PrettyUtils.appendLine(builder, "Response time (ms)", responseTime);
    }
}
