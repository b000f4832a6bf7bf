/*
 * Holds the limits a quality gate checks: an absolute minimum score per evaluator with a fallback
 * default, a regression tolerance in percent against a baseline, and a minimum fraction of passing
 * cases. defaults(), the Builder and direct construction all go through the compact constructor,
 * which freezes the override map.
 */
package com.zalsavan.evaluation.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration for the quality gate threshold system.
 *
 * @param defaultThreshold       minimum passing score for unlisted evaluators (0.0–1.0)
 * @param evaluatorThresholds    per-evaluator minimum passing score overrides
 * @param maxRegressionPercent   alert if any score drops more than this % vs baseline
 * @param minPassRate            minimum fraction of test cases that must pass (0.0–1.0)
 */
public record QualityGateConfig(
    double defaultThreshold,
    Map<String, Double> evaluatorThresholds,
    double maxRegressionPercent,
    double minPassRate
) {
    /**
     * A null override map becomes empty; any other map is copied. As a result, later changes to
     * the caller's map, including the Builder's own map, do not reach this config. Map.copyOf
     * rejects null keys or values.
     */
    public QualityGateConfig {
        evaluatorThresholds = evaluatorThresholds != null
            ? Map.copyOf(evaluatorThresholds)
            : Map.of();
    }

    /** Default config: 70% absolute, 5% regression tolerance, 80% pass rate. */
    public static QualityGateConfig defaults() {
        // These values match the Builder's field defaults.
        return new QualityGateConfig(0.7, Map.of(), 5.0, 0.8);
    }

    /** @return the minimum passing score for the given evaluator (per-evaluator override or default). */
    public double thresholdFor(String evaluatorName) {
        // For example, with overrides {"faithfulness": 0.9} and a default of 0.7, "faithfulness"
        // gets 0.9 and every other name gets 0.7.
        return evaluatorThresholds.getOrDefault(evaluatorName, defaultThreshold);
    }

    /** Builder for the record — supports fluent construction. */
    public static Builder builder() { return new Builder(); }

    /**
     * Mutable and not synchronized. build() can be called more than once, and each call takes its
     * own immutable copy of the overrides collected so far.
     */
    public static final class Builder {
        private double defaultThreshold = 0.7;
        private final Map<String, Double> evaluatorThresholds = new LinkedHashMap<>();
        private double maxRegressionPercent = 5.0;
        private double minPassRate = 0.8;

        public Builder defaultThreshold(double t) { this.defaultThreshold = t; return this; }
        /**
         * Adding the same name again replaces its earlier threshold. Neither this method nor the
         * record checks the value's range.
         */
        public Builder evaluatorThreshold(String name, double t) {
            this.evaluatorThresholds.put(name, t); return this;
        }
        public Builder maxRegressionPercent(double p) { this.maxRegressionPercent = p; return this; }
        public Builder minPassRate(double r) { this.minPassRate = r; return this; }

        public QualityGateConfig build() {
            return new QualityGateConfig(defaultThreshold, evaluatorThresholds,
                maxRegressionPercent, minPassRate);
        }
    }
}
