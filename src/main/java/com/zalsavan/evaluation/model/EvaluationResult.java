/*
 * Records one evaluator's verdict on one case. The of factory clamps the score into 0.0–1.0,
 * copies the metrics and stamps the current time, and pass and fail are fixed-score shortcuts that
 * go through of. The canonical constructor does none of this, so building the record directly can
 * store an out-of-range score.
 */
package com.zalsavan.evaluation.model;

import java.time.Instant;
import java.util.Map;

/**
 * Result of a single evaluator run.
 *
 * @param evaluatorName identifier of the evaluator that produced this result
 * @param score         normalized score — 0.0 (worst) to 1.0 (best)
 * @param details       human-readable explanation
 * @param metrics       optional structured metrics for reporting
 * @param timestamp     when this result was produced
 */
public record EvaluationResult(
    String evaluatorName,
    double score,
    String details,
    Map<String, Double> metrics,
    Instant timestamp
) {
    /** Compact factory — clamps the score and fills timestamp automatically. */
    public static EvaluationResult of(
        String evaluatorName,
        double score,
        String details,
        Map<String, Double> metrics
    ) {
        // Map.copyOf makes the stored metrics immutable and throws on a null map or on null keys
        // or values.
        return new EvaluationResult(evaluatorName, clamp(score), details,
            Map.copyOf(metrics), Instant.now());
    }

    /** Convenience: pass — returns score 1.0. */
    public static EvaluationResult pass(String evaluatorName, String details) {
        return of(evaluatorName, 1.0, details, Map.of());
    }

    /** Convenience: fail — returns score 0.0. */
    public static EvaluationResult fail(String evaluatorName, String details) {
        return of(evaluatorName, 0.0, details, Map.of());
    }

    /** @return true iff score meets the given minimum threshold. */
    public boolean passed(double threshold) {
        // The check is inclusive, so a score of 0.7 passes a threshold of 0.7.
        return score >= threshold;
    }

    private static double clamp(double v) {
        // For example, 1.3 becomes 1.0 and -0.2 becomes 0.0. NaN passes through as NaN because
        // both Math.min and Math.max return NaN for it.
        return Math.max(0.0, Math.min(1.0, v));
    }
}
