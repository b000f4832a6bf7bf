package com.zalsavan.evaluation.autoharness;

import java.util.List;

/**
 * Generates {@link EvalCase}s from clustered failures.
 *
 * <p>Implementations convert {@link FailureCluster}s into
 * regression test cases that can be fed into the {@link RegressionGate}.
 *
 * @see EvalCase
 * @see FailureCluster
 */
public interface EvalCaseGenerator {

    /**
     * Converts clustered failures into evaluation cases.
     *
     * @param clusters the failure clusters to visit
     * @return list of eval cases (may be empty)
     */
    List<EvalCase> generate(List<FailureCluster> clusters);
}
