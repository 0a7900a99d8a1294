/*
 * Mutable holder for query history search criteria: a text to match, a row offset and a row limit.
 * Each is read and written through a plain getter/setter pair with no checks.
 */
package com.renritor.ee.qm.db.model;

/**
 * Query history search criteria.
 */
public class QMDBQueryFilter {

    private String queryText;
    /**
     * Defaults to 0 and is never validated, so negative values pass through unchanged.
     */
    private int rowOffset;
    private int maxRows;

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public int getRowOffset() {
        return rowOffset;
    }

    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
}
