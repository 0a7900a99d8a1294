/* Stand-in for the host application's API (not the real host code): a database object named in an AI chat context. */
package org.jkiss.dbeaver.model.ai.qm;

public record QMAIContextObject(String name, QMAIContextObjectType type) {
}
