/* Stand-in for the host application's API (not the real host code): connection settings of an internal database (filled by Gson). */
package org.jkiss.dbeaver.model.connection;

/**
 * Holds an internal database's driver, URL, credentials, schema and pool settings as plain fields;
 * in this stub getResolvedUrl returns the URL exactly as stored, and a new pool allows at least 1
 * and at most 10 idle connections and 100 connections in all.
 */
public class InternalDatabaseConfig {

    private String driver;
    private String url;
    private String user;
    private String password;
    private String schema;
    private Pool pool = new Pool();

    public InternalDatabaseConfig() {
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getResolvedUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public Pool getPool() {
        if (pool == null) {
            // Gson may leave it null when the JSON has "pool": null
            pool = new Pool();
        }
        return pool;
    }

    public void setPool(Pool pool) {
        this.pool = pool;
    }

    public static class Pool {
        private int minIdleConnections = 1;
        private int maxIdleConnections = 10;
        private int maxConnections = 100;
        private String validationQuery;

        public Pool() {
        }

        public int getMinIdleConnections() {
            return minIdleConnections;
        }

        public int getMaxIdleConnections() {
            return maxIdleConnections;
        }

        public int getMaxConnections() {
            return maxConnections;
        }

        /** Null means connections are not validated. */
        public String getValidationQuery() {
            return validationQuery;
        }
    }
}
