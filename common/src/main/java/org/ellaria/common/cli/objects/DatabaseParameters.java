/*
 * Unchangeable holder of the JDBC driver class, connection url, user, password and query that
 * runFromSql reads. An empty driver tells runFromSql to skip loading a driver class.
 */
package org.ellaria.common.cli.objects;

/**
 * Connection and query settings for runFromSql.
 */
public class DatabaseParameters {
    protected final String driver;
    protected final String url;
    protected final String user;
    protected final String password;
    protected final String sql;

    public DatabaseParameters(String driver, String url, String user, String password, String sql) {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
        this.sql = sql;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSql() {
        return sql;
    }
}
