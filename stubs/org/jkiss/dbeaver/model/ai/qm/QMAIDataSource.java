/* Stand-in for the host application's API (not the real host code): the data source of an AI chat, stored as "<projectId>:<dataSourceId>". */
package org.jkiss.dbeaver.model.ai.qm;

public record QMAIDataSource(String projectId, String dataSourceId) {
    private static final char SEPARATOR = ':';

    /**
     * Null for null text or text that is not "project:datasource" with both parts non-empty.
     */
    public static QMAIDataSource fromString(String text) {
        if (text == null) {
            return null;
        }
        int index = text.indexOf(SEPARATOR);
        if (index <= 0 || index == text.length() - 1) {
            return null;
        }
        return new QMAIDataSource(text.substring(0, index), text.substring(index + 1));
    }

    public String asString() {
        return projectId + SEPARATOR + dataSourceId;
    }
}
