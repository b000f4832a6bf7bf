package com.zalsavan.evaluation.evaluators;

import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;
import com.zalsavan.evaluation.util.SequenceUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates whether the agent selected the correct tools in the correct order.
 *
 * <p>Compares the actual tool call sequence against the expected sequence
 * using precision, recall, and sequence-ordering metrics.
 */
public final class ToolSelectionEvaluator implements Evaluator {

    private static final String NAME = "tool_selection";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EvaluationResult evaluate(EvaluationInput context) {
        List<String> expected = context.expectedToolSequence();
        List<String> actual = context.actualToolSequence();

        if (expected == null || expected.isEmpty()) {
            // No expectation: pass if no tools were used, otherwise a neutral 0.5 score
            if (actual == null || actual.isEmpty()) {
                return EvaluationResult.pass(NAME, "No tools expected, none used");
            }
            return EvaluationResult.of(NAME, 0.5, "No expected tool sequence; agent used " + actual.size() + " tools",
                    Map.of("actual_count", (double) actual.size()));
        }

        if (actual == null || actual.isEmpty()) {
            return EvaluationResult.fail(NAME, "Expected " + expected.size() + " tools but none were used");
        }

        // Precision: How many used tools were in the expected set
        double precision = computePrecision(expected, actual);

        // Recall: How many expected tools were actually used
        double recall = computeRecall(expected, actual);

        // Order score: Longest common subsequence ratio
        double orderScore = computeOrderScore(expected, actual);

        // Weighted score: balanced between coverage and order
        double overall = 0.3 * precision + 0.4 * recall + 0.3 * orderScore;

        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("precision", precision);
        metrics.put("recall", recall);
        metrics.put("order", orderScore);
        metrics.put("expected_count", (double) expected.size());
        metrics.put("actual_count", (double) actual.size());

        String details = String.format(Locale.ROOT,
                "precision=%.2f recall=%.2f order=%.2f (expected=%d, actual=%d)",
                precision, recall, orderScore, expected.size(), actual.size());

        return EvaluationResult.of(NAME, overall, details, metrics);
    }

    /**
     * Counted over the actual list with repeats: calling an expected tool twice counts twice.
     * Actual [a, a, x] against expected {a} gives 0.667.
     */
    private double computePrecision(List<String> expected, List<String> actual) {
        Set<String> expectedSet = new HashSet<>(expected);
        long correct = actual.stream().filter(expectedSet::contains).count();
        return (double) correct / actual.size();
    }

    private double computeRecall(List<String> expected, List<String> actual) {
        Set<String> actualSet = new HashSet<>(actual);
        // Counted over the expected list, so an expected duplicate counts each time it appears as
        // long as the tool was used once.
        long found = expected.stream().filter(actualSet::contains).count();
        return (double) found / expected.size();
    }

    private double computeOrderScore(List<String> expected, List<String> actual) {
        return SequenceUtils.lcsRatio(expected, actual);
    }
}
