/*
 * Holds one benchmark run: the per-case results, aggregate scores keyed by evaluator name, and
 * statistics derived from them. A case counts as passed when its overallScore, the mean of its
 * evaluator scores, reaches the threshold given to passedCases or passRate. passRate divides that
 * count by totalCases.
 */
package com.zalsavan.evaluation.model;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Full benchmark run result spanning all test cases in a {@link TestDataset}.
 *
 * @param datasetName    name of the benchmarked dataset
 * @param runId          identifier of this run
 * @param startTime      when the run started
 * @param endTime        when the run finished
 * @param caseResults    per-case evaluation details
 * @param aggregateScores score per evaluator name
 */
public record BenchmarkResult(
    String datasetName,
    String runId,
    Instant startTime,
    Instant endTime,
    List<TestCaseResult> caseResults,
    Map<String, Double> aggregateScores
) {
    /** Total wall-clock duration of the benchmark run. */
    public Duration duration() {
        // The result is negative if endTime is earlier than startTime, and a null time makes
        // Duration.between throw.
        return Duration.between(startTime, endTime);
    }

    /** Number of test cases that were evaluated. */
    public int totalCases() {
        return caseResults.size();
    }

    /**
     * Number of cases whose overall score meets the given threshold.
     */
    public long passedCases(double threshold) {
        // The comparison uses >=, so a case scoring exactly the threshold passes.
        return caseResults.stream()
                .filter(r -> r.overallScore() >= threshold)
                .count();
    }

    /** Pass rate from 0.0 to 1.0. */
    public double passRate(double threshold) {
        // An empty run would divide zero by zero and give NaN, so it reports 0 instead.
        if (caseResults.isEmpty()) return 0;
        // For example, 3 of 4 cases at or above 0.7 gives 3 / 4 = 0.75.
        return (double) passedCases(threshold) / totalCases();
    }

    /**
     * Per-case result — the raw inputs to an evaluation.
     *
     * @param testCaseId          id from the {@link TestCase}
     * @param agentResponse       what the agent actually said
     * @param actualToolSequence  tools the agent invoked in order
     * @param evaluationResults   one per evaluator
     * @param latencyMs           time from invocation to response
     * @param costUsd             cost in US dollars
     */
    public record TestCaseResult(
        String testCaseId,
        String agentResponse,
        List<String> actualToolSequence,
        List<EvaluationResult> evaluationResults,
        long latencyMs,
        double costUsd
    ) {
        /** Mean score of all evaluators for this case. */
        public double overallScore() {
            // A case with no evaluator results scores 0, so it passes only when the threshold is 0
            // or lower.
            if (evaluationResults.isEmpty()) return 0;
            // For example, evaluator scores 1.0, 0.5 and 0.6 average to 0.7.
            return evaluationResults.stream()
                    .mapToDouble(EvaluationResult::score)
                    .average()
                    .orElse(0);
        }

        /** Returns a map of evaluator name → score for this case. */
        public Map<String, Double> scoresByEvaluator() {
            // LinkedHashMap keeps evaluator order. If two results share an evaluator name, the
            // later score replaces the earlier one.
            Map<String, Double> m = new LinkedHashMap<>();
            for (EvaluationResult r : evaluationResults) {
                m.put(r.evaluatorName(), r.score());
            }
            return m;
        }
    }
}
