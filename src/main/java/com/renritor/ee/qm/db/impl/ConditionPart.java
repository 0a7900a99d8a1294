/*
 * Immutable pair of a condition and the parameter value that goes with it.
 */
package com.renritor.ee.qm.db.impl;

public record ConditionPart(String condition, Object paramValue) {
}
