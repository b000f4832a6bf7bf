package com.zalsavan.evaluation.autoharness;

import java.util.List;

/**
 * Mines recent failures from some storage or buffer.
 *
 * <p>The miner is the entry point of the auto-harness loop. It collects
 * failures, returns them deterministically, and can clear them after
 * a pass so that the next cycle starts with a clean buffer.
 *
 * <p>Implementations must be thread-safe when failures can arrive
 * concurrently from multiple agent threads.
 *
 * @see DefaultFailureMiner
 */
public interface FailureMiner {

    /**
     * Returns all currently mined failures.
     *
     * <p>The returned list should be stable for the duration of the call;
     * use a defensive copy if the underlying storage can mutate.
     *
     * @return immutable list of failure records (possibly empty)
     */
    List<FailureRecord> mine();

    /**
     * Clears all mined failures from the buffer.
     *
     * <p>Called by the loop after the regression gate has run so that
     * already-processed failures do not reappear in the next cycle.
     */
    void clear();
}
