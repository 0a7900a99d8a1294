/* Stand-in for the host application's API (not the real host code): a saved filter value of a query. */
package org.jkiss.dbeaver.model.qm;

import java.time.Instant;

public record QMQueryFilter(String query, String text, String title, Instant lastUsed, int useCount) {
}
