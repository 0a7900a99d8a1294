/* Stand-in for the host application's API (not the real host code): kinds of database objects in an AI chat context. */
package org.jkiss.dbeaver.model.ai.qm;

public enum QMAIContextObjectType {
    SCHEMA,
    TABLE
}
