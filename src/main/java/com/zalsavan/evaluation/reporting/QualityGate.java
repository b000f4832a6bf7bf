/*
 * Checks a benchmark result in three steps, in this order: the overall pass rate, each evaluator's
 * mean against its threshold, and regression against the latest stored baseline for the same
 * dataset. Each check appends failure messages, and the verdict passes only when no failures were
 * collected. A baseline that cannot be loaded yields a warning, and warnings never change the
 * outcome. The Verdict also carries the pass rate and the aggregate scores, and can render them as
 * a short text summary.
 */
package com.zalsavan.evaluation.reporting;

import com.zalsavan.evaluation.benchmark.BaselineStore;
import com.zalsavan.evaluation.model.Baseline;
import com.zalsavan.evaluation.model.BenchmarkResult;
import com.zalsavan.evaluation.model.QualityGateConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quality gate that checks benchmark results against configurable thresholds.
 *
 * <p>Evaluates aggregate scores, pass rates, and regression against baselines.</p>
 */
public final class QualityGate {

    private static final Logger logger = LoggerFactory.getLogger(QualityGate.class);

    private final QualityGateConfig config;
    /**
     * Optional; when null the regression step is skipped entirely.
     */
    private final BaselineStore baselineStore;

    public QualityGate(QualityGateConfig config) {
        // A gate built with only a config never runs the regression check.
        this(config, null);
    }

    public QualityGate(QualityGateConfig config, BaselineStore baselineStore) {
        this.config = Objects.requireNonNull(config);
        this.baselineStore = baselineStore;
    }

    /** Evaluate a benchmark result against all gate criteria. */
    public Verdict evaluate(BenchmarkResult result) {
        var failures = new ArrayList<String>();
        var warnings = new ArrayList<String>();

        // 1. Check overall pass rate
        double passRate = result.passRate(config.defaultThreshold());
        // The default threshold decides per case whether it passed; the comparison is strict, so a
        // rate equal to the minimum passes. Example: 0.85 against 0.90 yields "Pass rate 85.0% is
        // below minimum 90.0%".
        if (passRate < config.minPassRate()) {
            failures.add(String.format(Locale.ROOT,
                    "Pass rate %.1f%% is below minimum %.1f%%",
                    passRate * 100, config.minPassRate() * 100));
        }

        // 2. Check per-evaluator thresholds
        for (var entry : result.aggregateScores().entrySet()) {
            String key = entry.getKey();
            // Only "_mean" aggregates are gated. Other aggregate keys are ignored here, though the
            // regression check still compares all but "_stddev".
            if (!key.endsWith("_mean")) continue;

            // Strips the suffix, e.g. "faithfulness_mean" becomes evaluator "faithfulness" for the
            // threshold lookup.
            String evaluator = key.substring(0, key.length() - "_mean".length());
            double threshold = config.thresholdFor(evaluator);
            double score = entry.getValue();

            // Strict comparison: a mean exactly at the threshold passes.
            if (score < threshold) {
                failures.add(String.format(Locale.ROOT,
                        "Evaluator '%s' mean score %.3f is below threshold %.3f",
                        evaluator, score, threshold));
            }
        }

        // 3. Check regression against baseline
        if (baselineStore != null) {
            try {
                // Only the latest baseline for this dataset name is compared; when none exists no
                // regression is reported.
                Optional<Baseline> baseline = baselineStore.loadLatest(result.datasetName());
                if (baseline.isPresent()) {
                    var regressions = checkRegression(result, baseline.get());
                    failures.addAll(regressions);
                }
            } catch (IOException e) {
                // A load failure is recorded as a warning, so the gate can still pass.
                warnings.add("Could not load baseline: " + e.getMessage());
            }
        }

        // Only failures decide the outcome; warnings are reported but ignored here.
        boolean passed = failures.isEmpty();
        logger.info("Quality gate {}: {} failures, {} warnings",
                passed ? "PASSED" : "FAILED", failures.size(), warnings.size());

        return new Verdict(passed, failures, warnings, passRate, result.aggregateScores());
    }

    private List<String> checkRegression(BenchmarkResult current, Baseline baseline) {
        var regressions = new ArrayList<String>();
        // Converts the configured percent to a fraction, e.g. 5 becomes 0.05.
        double maxDrop = config.maxRegressionPercent() / 100.0;

        // Iterates baseline keys, so metrics present only in the current run are never checked,
        // and baseline keys absent from the current run are skipped.
        for (var entry : baseline.scores().entrySet()) {
            Double currentScore = current.aggregateScores().get(entry.getKey());
            if (currentScore == null) continue;
            // A smaller spread is no regression, so "_stddev" keys are not compared.
            if (entry.getKey().endsWith("_stddev")) continue;

            double baselineScore = entry.getValue();
            // Zero or negative baselines are skipped, which avoids dividing by zero or flipping
            // the sign of the drop.
            if (baselineScore <= 0) continue;

            double drop = baselineScore - currentScore;
            // Relative drop: baseline 0.80 and current 0.74 give 0.06 / 0.80 = 7.5%, which fails a
            // 5% limit; an improvement gives a negative drop and never fails.
            double dropPercent = drop / baselineScore;

            // Strict comparison: a drop exactly at the limit is allowed.
            if (dropPercent > maxDrop) {
                regressions.add(String.format(Locale.ROOT,
                        "Regression in '%s': %.3f -> %.3f (%.1f%% drop, max allowed %.1f%%)",
                        entry.getKey(), baselineScore, currentScore,
                        dropPercent * 100, config.maxRegressionPercent()));
            }
        }

        return regressions;
    }

    /** Result of a quality gate evaluation. */
    public record Verdict(
            boolean passed,
            List<String> failures,
            List<String> warnings,
            double passRate,
            Map<String, Double> scores
    ) {

        /** Generate a human-readable summary. */
        public String summary() {
            var sb = new StringBuilder();
            sb.append(passed ? "PASSED" : "FAILED");
            // passRate is a fraction, so 0.875 prints as "87.5%".
            sb.append(String.format(Locale.ROOT, " (pass rate: %.1f%%)", passRate * 100));

            // Empty sections are omitted, so a clean run prints just "PASSED (pass rate: 100.0%)".
            if (!failures.isEmpty()) {
                sb.append("\n  Failures:");
                for (String f : failures) {
                    sb.append("\n    - ").append(f);
                }
            }

            if (!warnings.isEmpty()) {
                sb.append("\n  Warnings:");
                for (String w : warnings) {
                    sb.append("\n    - ").append(w);
                }
            }

            return sb.toString();
        }
    }
}
