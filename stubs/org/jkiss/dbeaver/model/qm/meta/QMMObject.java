/* Stand-in for the host application's API (not the real host code): a query-manager object with open/close times. */
package org.jkiss.dbeaver.model.qm.meta;

public abstract class QMMObject {

    private volatile long openTime;
    private volatile long closeTime;

    /** Times in epoch millis; a close time of 0 means still open. */
    protected QMMObject(long openTime, long closeTime) {
        this.openTime = openTime;
        this.closeTime = closeTime;
    }

    public long getOpenTime() {
        return openTime;
    }

    public void setOpenTime(long openTime) {
        this.openTime = openTime;
    }

    public long getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(long closeTime) {
        this.closeTime = closeTime;
    }

    public boolean isClosed() {
        return closeTime > 0;
    }
}
