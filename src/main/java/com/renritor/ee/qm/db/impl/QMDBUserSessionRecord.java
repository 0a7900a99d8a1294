/*
 * Holds a user's info together with a session id and IP address.
 */
package com.renritor.ee.qm.db.impl;

import org.jkiss.dbeaver.model.qm.meta.QMMUserInfo;

public record QMDBUserSessionRecord(
        QMMUserInfo userInfo,
        Long sessionId,
        String ipAddress
) {
}
