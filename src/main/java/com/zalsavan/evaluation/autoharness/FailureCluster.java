package com.zalsavan.evaluation.autoharness;

import java.util.List;
import java.util.Objects;

/**
 * Groups {@link FailureRecord}s that share a common root cause.
 *
 * <p>Clustering enables the auto-harness to generate representative eval cases
 * from the most frequent or severe failure patterns, rather than creating
 * one case per individual failure.
 *
 * @param clusterKey fingerprint used for deduplication (e.g. error type + phase)
 * @param cause      human-readable root-cause description
 * @param count      number of failures in this cluster
 * @param examples   a handful of representative failure records
 */
public record FailureCluster(
        String clusterKey,
        String cause,
        int count,
        List<FailureRecord> examples
) {

    /**
     * Validates and creates a {@code FailureCluster}.
     *
     * @throws NullPointerException if clusterKey or cause is null
     * @throws IllegalArgumentException if count is negative
     */
    public FailureCluster {
        Objects.requireNonNull(clusterKey, "clusterKey must not be null");
        Objects.requireNonNull(cause, "cause must not be null");
        // count is not checked against examples.size(); examples may hold fewer records than
        // count.
        if (count < 0) {
            throw new IllegalArgumentException("count must be >= 0");
        }
        // A null examples list becomes empty, and the list is copied so later changes to the
        // caller's list do not leak in; List.copyOf also rejects null elements.
        examples = examples != null ? List.copyOf(examples) : List.of();
    }
}
