package com.zalsavan.evaluation.autoharness;

import com.zalsavan.evaluation.benchmark.BenchmarkRunner;
import com.zalsavan.evaluation.model.BenchmarkResult;
import com.zalsavan.evaluation.model.TestCase;
import com.zalsavan.evaluation.model.TestDataset;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs generated {@link EvalCase}s through a {@link BenchmarkRunner}
 * to determine whether the harness has regressed.
 *
 * <p>If the regression suite does not meet the configured pass-rate
 * threshold, the gate fails.
 *
 * <p>The gate does <strong>not</strong> modify the harness — it only
 * provides a pass/fail signal based on historical test cases.
 *
 * @see EvalCase
 * @see BenchmarkRunner
 */
public final class RegressionGate {

    private static final Logger logger = LoggerFactory.getLogger(RegressionGate.class);

    private final BenchmarkRunner runner;
    private final double passRateThreshold;
    private final double scoreThreshold;

    /**
     * Creates a regression gate with the given benchmark runner and thresholds.
     *
     * @param runner            benchmark runner that evaluates test cases
     * @param passRateThreshold minimum fraction of cases that must pass
     *                          (0.0–1.0)
     * @param scoreThreshold    minimum score for a single case to count as passed
     */
    public RegressionGate(BenchmarkRunner runner, double passRateThreshold, double scoreThreshold) {
        this.runner = Objects.requireNonNull(runner, "runner must not be null");
        // Both thresholds are fractions, so 0.8 means 80%. Inclusive bounds let 0.0 always pass
        // and 1.0 require every case to pass.
        if (passRateThreshold < 0.0 || passRateThreshold > 1.0) {
            throw new IllegalArgumentException("passRateThreshold must be in [0.0, 1.0]");
        }
        if (scoreThreshold < 0.0 || scoreThreshold > 1.0) {
            throw new IllegalArgumentException("scoreThreshold must be in [0.0, 1.0]");
        }
        this.passRateThreshold = passRateThreshold;
        this.scoreThreshold = scoreThreshold;
    }

    /**
     * Evaluates the given eval cases through the benchmark runner.
     *
     * @param evalCases cases to evaluate
     * @return gate result with pass/fail status and detailed metrics
     */
    public GateResult evaluate(List<EvalCase> evalCases) {
        // An empty suite passes with rate 1.0 and no benchmark result, so callers must allow for a
        // null benchmarkResult.
        if (evalCases == null || evalCases.isEmpty()) {
            logger.info("No eval cases to gate on — passing vacuously");
            return new GateResult(true, 1.0, 0, 0, null,
                    "No eval cases to evaluate");
        }

        List<TestCase> testCases = evalCases.stream()
                .map(EvalCase::toTestCase)
                .toList();

        TestDataset dataset = new TestDataset(
                "autoharness-regression",
                "Auto-generated regression suite",
                "auto",
                testCases
        );

        BenchmarkResult result = runner.run(dataset);

        double passRate = result.passRate(scoreThreshold);
        // Inclusive comparison, e.g. 4 of 5 passing gives 0.8, which meets the default 0.8
        // threshold.
        boolean passed = passRate >= passRateThreshold;
        // The cast assumes the passed count fits in an int, which holds while the total is itself
        // an int.
        int passedCount = (int) result.passedCases(scoreThreshold);
        int totalCount = result.totalCases();

        // Locale.ROOT keeps the decimal point fixed in the summary, e.g. "80.0%", whatever the
        // default locale.
        String summary = String.format(Locale.ROOT,
                "Regression gate %s: %d/%d cases passed (%.1f%%, threshold %.1f%%)",
                passed ? "PASSED" : "FAILED",
                passedCount,
                totalCount,
                passRate * 100.0,
                passRateThreshold * 100.0);

        logger.info(summary);

        return new GateResult(passed, passRate, passedCount, totalCount, result, summary);
    }

    /**
     * Immutable result of a regression gate evaluation.
     *
     * @param passed          whether the gate passed
     * @param passRate        computed pass rate (0.0–1.0)
     * @param passedCount     number of cases that passed the score threshold
     * @param totalCount      total number of cases evaluated
     * @param benchmarkResult the full benchmark result, or null if skipped
     * @param summary         human-readable summary of the gate outcome
     */
    public record GateResult(
            boolean passed,
            double passRate,
            int passedCount,
            int totalCount,
            BenchmarkResult benchmarkResult,
            String summary
    ) { }
}
