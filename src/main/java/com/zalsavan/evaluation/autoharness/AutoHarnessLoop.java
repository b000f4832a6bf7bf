package com.zalsavan.evaluation.autoharness;

import com.zalsavan.evaluation.benchmark.BenchmarkRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the full auto-harness loop:
 *
 * <ol>
 *   <li>Mine failures from the {@link FailureMiner}</li>
 *   <li>Cluster them into {@link FailureCluster} representatives</li>
 *   <li>Generate {@link EvalCase}s from the clusters</li>
 *   <li>Run the {@link RegressionGate} to verify no regressions</li>
 * </ol>
 *
 * <p>The loop is <strong>non-destructive</strong>: it never modifies source code or
 * production systems. It only generates evaluation artifacts for review.
 *
 * @see FailureMiner
 * @see FailureClusterer
 * @see EvalCaseGenerator
 * @see RegressionGate
 */
public final class AutoHarnessLoop {

    private static final Logger logger = LoggerFactory.getLogger(AutoHarnessLoop.class);

    private final FailureMiner miner;
    private final FailureClusterer clusterer;
    private final EvalCaseGenerator generator;
    private final BenchmarkRunner runner;
    private final double passRateThreshold;
    private final double scoreThreshold;
    private final int maxIterations;
    private final int minFailuresForClustering;

    /**
     * Every collaborator is checked at build time, so run() never meets a null miner, clusterer,
     * generator or runner. The numeric settings are not rechecked here because the builder setters
     * already reject out-of-range values and the defaults are in range.
     */
    private AutoHarnessLoop(Builder builder) {
        this.miner = Objects.requireNonNull(builder.miner, "miner must not be null");
        this.clusterer = Objects.requireNonNull(builder.clusterer, "clusterer must not be null");
        this.generator = Objects.requireNonNull(builder.generator, "generator must not be null");
        this.runner = Objects.requireNonNull(builder.runner, "runner must not be null");
        this.passRateThreshold = builder.passRateThreshold;
        this.scoreThreshold = builder.scoreThreshold;
        this.maxIterations = builder.maxIterations;
        this.minFailuresForClustering = builder.minFailuresForClustering;
    }

    //--- Public API ---

    /**
     * Runs a single iteration of the auto-harness loop.
     *
     * <p>Steps: mine → cluster → generate → regression-gate → return result.
     * If fewer than {@code minFailuresForClustering} failures are mined,
     * the loop short-circuits and returns a result without a gate result.
     *
     * @return the loop result
     */
    public LoopResult run() {
        logger.info("Starting auto-harness loop iteration");

        // Step 1: Mine failures
        List<FailureRecord> failures = miner.mine();
        logger.info("Mined {} failures", failures.size());

        // With the default minimum of 1 this only triggers on an empty buffer; a minimum of 0
        // never short-circuits, so an empty list reaches the clusterer. The buffer is not cleared
        // on this path, so the mined failures are seen again on the next run.
        if (failures.size() < minFailuresForClustering) {
            logger.info("Not enough failures ({} < {}) to cluster — passing",
                    failures.size(), minFailuresForClustering);
            return LoopResult.noFailures(failures.size());
        }

        // Step 2: Cluster
        List<FailureCluster> clusters = clusterer.cluster(failures);
        logger.info("Clustered into {} groups", clusters.size());

        // A clusterer may return nothing even for non-empty input; the failures stay buffered
        // because clear() is only reached after the gate.
        if (clusters.isEmpty()) {
            return LoopResult.noClusters(failures.size());
        }

        // Step 3: Generate eval cases
        List<EvalCase> evalCases = generator.generate(clusters);
        logger.info("Generated {} eval cases", evalCases.size());

        // No cases means no gate result, so gatePassed() is false and runUntilPass keeps iterating
        // over the same uncleared failures.
        if (evalCases.isEmpty()) {
            return LoopResult.noCases(failures.size(), clusters.size());
        }

        // Step 4: Regression gate
        RegressionGate gate = new RegressionGate(runner, passRateThreshold, scoreThreshold);
        RegressionGate.GateResult gateResult = gate.evaluate(evalCases);

        // Step 5: Clear failures once the gate has run, whatever its outcome
        miner.clear();

        // Clearing happens after evaluate() returns, so if the benchmark throws, the failures stay
        // buffered and are mined again next time.
        logger.info("Auto-harness loop complete: {}", gateResult.summary());

        return new LoopResult(
                failures.size(),
                clusters.size(),
                evalCases.size(),
                gateResult,
                gateResult.summary()
        );
    }

    /**
     * Runs the loop repeatedly until either the gate passes or
     * {@code maxIterations} is reached.
     *
     * @return list of results from each iteration
     */
    public List<LoopResult> runUntilPass() {
        List<LoopResult> results = new ArrayList<>();
        // Runs at least once because maxIterations is at least 1. A short-circuited result never
        // counts as a pass, so a run with too few failures, no clusters or no cases repeats until
        // the limit.
        for (int i = 0; i < maxIterations; i++) {
            logger.info("Auto-harness iteration {}/{}", i + 1, maxIterations);
            LoopResult result = run();
            results.add(result);
            if (result.gatePassed()) {
                logger.info("Gate passed on iteration {} — stopping", i + 1);
                break;
            }
        }
        return List.copyOf(results);
    }

    //--- Result DTO ---

    /**
     * Immutable result of a single loop iteration.
     *
     * @param failureCount           number of failures mined
     * @param clusterCount           number of clusters formed
     * @param evalCaseCount          number of eval cases generated
     * @param gateResult             the regression gate result, or null if loop short-circuited
     * @param summary                human-readable summary
     */
    public record LoopResult(
            int failureCount,
            int clusterCount,
            int evalCaseCount,
            RegressionGate.GateResult gateResult,
            String summary
    ) {
        /** True if the regression gate passed (no regressions). */
        public boolean gatePassed() {
            // Short-circuit results carry a null gateResult, and that reads as not passed.
            return gateResult != null && gateResult.passed();
        }

        /**
         * Counts of 0 for clusters and cases mark that those steps never ran.
         */
        static LoopResult noFailures(int failureCount) {
            return new LoopResult(failureCount, 0, 0, null,
                    String.format(Locale.ROOT, "Not enough failures (%d) to cluster", failureCount));
        }

        static LoopResult noClusters(int failureCount) {
            return new LoopResult(failureCount, 0, 0, null,
                    "Clustering produced no clusters");
        }

        static LoopResult noCases(int failureCount, int clusterCount) {
            return new LoopResult(failureCount, clusterCount, 0, null,
                    String.format(Locale.ROOT, "Generated no eval cases from %d clusters", clusterCount));
        }
    }

    //--- Builder ---

    /** Fluent builder for {@link AutoHarnessLoop}. */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private FailureMiner miner;
        private FailureClusterer clusterer;
        private EvalCaseGenerator generator;
        private BenchmarkRunner runner;
        private double passRateThreshold = 0.8;
        private double scoreThreshold = 0.7;
        private int maxIterations = 5;
        private int minFailuresForClustering = 1;

        public Builder miner(FailureMiner val) {
            this.miner = val;
            return this;
        }

        public Builder clusterer(FailureClusterer val) {
            this.clusterer = val;
            return this;
        }

        public Builder generator(EvalCaseGenerator val) {
            this.generator = val;
            return this;
        }

        public Builder runner(BenchmarkRunner val) {
            this.runner = val;
            return this;
        }

        /**
         * The same [0.0, 1.0] range is enforced again by RegressionGate, so a wider range here
         * would still fail at run time.
         */
        public Builder passRateThreshold(double val) {
            if (val < 0.0 || val > 1.0) {
                throw new IllegalArgumentException("passRateThreshold must be in [0.0, 1.0]");
            }
            this.passRateThreshold = val;
            return this;
        }

        public Builder scoreThreshold(double val) {
            if (val < 0.0 || val > 1.0) {
                throw new IllegalArgumentException("scoreThreshold must be in [0.0, 1.0]");
            }
            this.scoreThreshold = val;
            return this;
        }

        public Builder maxIterations(int val) {
            if (val < 1) {
                throw new IllegalArgumentException("maxIterations must be >= 1");
            }
            this.maxIterations = val;
            return this;
        }

        /**
         * Zero is allowed and means the loop always goes on to clustering, even with no failures.
         */
        public Builder minFailuresForClustering(int val) {
            if (val < 0) {
                throw new IllegalArgumentException("minFailuresForClustering must be >= 0");
            }
            this.minFailuresForClustering = val;
            return this;
        }

        public AutoHarnessLoop build() {
            return new AutoHarnessLoop(this);
        }
    }
}
