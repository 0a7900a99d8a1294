/* Stand-in for the host application's API (not the real host code): a time range of history events (either bound may be null). */
package org.jkiss.dbeaver.model.qm.filters;

import java.time.LocalDateTime;

public class QMDateRange {

    private final LocalDateTime from;
    private final LocalDateTime to;

    public QMDateRange(LocalDateTime from, LocalDateTime to) {
        this.from = from;
        this.to = to;
    }

    public LocalDateTime getFrom() {
        return from;
    }

    public LocalDateTime getTo() {
        return to;
    }
}
