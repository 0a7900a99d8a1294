package com.renritor.ee.qm;

/**
 * Query Manager runtime state.
 */
public interface QMRuntimeState {

    /**
     * @return true if QM persistence is not available
     */
    boolean isQueryManagerUnavailable();

    /**
     * Marks QM persistence as unavailable.
     */
    void setQueryManagerUnavailable();
}
