/* Stand-in for the host application's API (not the real host code): connection settings of a data source. */
package org.jkiss.dbeaver.model.connection;

public class DBPConnectionConfiguration {

    private String url;

    public DBPConnectionConfiguration() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
