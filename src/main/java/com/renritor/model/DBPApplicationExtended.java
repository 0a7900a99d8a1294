package com.renritor.model;

import com.renritor.model.qm.QMService;

import org.jkiss.dbeaver.model.app.DBPApplication;

/**
 * Application which provides its own query manager service.
 */
public interface DBPApplicationExtended extends DBPApplication {

    QMService getQueryManagerService();
}
