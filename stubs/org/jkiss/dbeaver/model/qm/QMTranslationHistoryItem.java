/* Stand-in for the host application's API (not the real host code): one entry of AI completion (natural text to SQL) history. */
package org.jkiss.dbeaver.model.qm;

import java.util.Date;

public class QMTranslationHistoryItem {

    private String id;
    private String naturalText;
    private String completionText;
    private Date time;

    public void setId(String id) {
        this.id = id;
    }

    public void setNaturalText(String naturalText) {
        this.naturalText = naturalText;
    }

    public void setCompletionText(String completionText) {
        this.completionText = completionText;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
