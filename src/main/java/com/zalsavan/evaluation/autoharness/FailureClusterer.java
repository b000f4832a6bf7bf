package com.zalsavan.evaluation.autoharness;

import java.util.List;

/**
 * Clusters similar {@link FailureRecord}s into representative {@link FailureCluster}s.
 *
 * <p>The default implementation groups failures by error type + phase, but
 * implementers can provide embedding-based or LLM-based similarity grouping.
 *
 * @see FailureCluster
 * @see FailureRecord
 */
public interface FailureClusterer {

    /**
     * Groups the input failures into clusters of similar root causes.
     *
     * <p>Implementations should be deterministic for the same input so
     * that the auto-harness loop is reproducible.
     *
     * @param failures raw failure records to cluster
     * @return list of clusters, ordered by descending count
     */
    List<FailureCluster> cluster(List<FailureRecord> failures);
}
