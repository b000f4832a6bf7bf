package com.zalsavan.evaluation.evaluators.agent;

import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Compares the number of steps an agent actually took against how many steps
 * it should have needed. Pure-deterministic — no LLM call.
 *
 * <p>The expected step count is resolved from one of:
 * <ol>
 *   <li>{@link EvaluationInput#expectedToolSequence()} size.</li>
 *   <li>{@code metadata['expected_steps']}.</li>
 * </ol>
 *
 * <p>The score is a simple efficiency ratio capped at {@code 1.0}:
 *
 * <pre>
 *   score = expectedSteps / max(expectedSteps, actualSteps)
 * </pre>
 *
 * <p>{@code actualSteps == 0} with a non-zero expectation fails immediately.
 */
public final class StepEfficiencyEvaluator implements Evaluator {

    private static final String EXPECTED_STEPS_METADATA_KEY = "expected_steps";

    private static final String NAME = "step_efficiency";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EvaluationResult evaluate(EvaluationInput context) {
        if (context == null) {
            return EvaluationResult.fail(NAME, "Evaluation context is null");
        }

        int expected = resolveExpected(context);
        int actual = sizeOf(context.actualToolSequence());

        // With no expectation the result is a full score of 1.0, not a failure, so inputs without
        // step data do not drag down aggregates.
        if (expected <= 0) {
            return EvaluationResult.of(NAME, 1.0,
                    "No expected step count provided (set expectedToolSequence or metadata['expected_steps'])",
                    Map.of("actual_steps", (double) actual,
                            "expected_steps", 0.0));
        }

        // Checked after expected > 0, so zero actual steps fail only when some steps were
        // expected.
        if (actual == 0) {
            return EvaluationResult.fail(NAME,
                    "Expected " + expected + " step(s) but agent used none");
        }

        // Fewer steps than expected still scores 1.0; extra steps reduce it, e.g. expected 3,
        // actual 4 gives 0.75.
        double score = (double) expected / Math.max(expected, actual);
        int extra = Math.max(0, actual - expected);

        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("expected_steps", (double) expected);
        metrics.put("actual_steps", (double) actual);
        metrics.put("extra_steps", (double) extra);
        metrics.put("efficiency", score);

        String details = String.format(Locale.ROOT,
                "expected=%d actual=%d extra=%d efficiency=%.2f",
                expected, actual, extra, score);

        return EvaluationResult.of(NAME, score, details, metrics);
    }

    private static int resolveExpected(EvaluationInput context) {
        // A non-empty expected sequence takes priority over metadata, even when both are set.
        int fromSequence = sizeOf(context.expectedToolSequence());
        if (fromSequence > 0) return fromSequence;

        Map<String, Object> metadata = context.metadata();
        if (metadata != null) {
            Object raw = metadata.get(EXPECTED_STEPS_METADATA_KEY);
            // Any Number type is accepted and truncated by intValue; negative values clamp to 0,
            // which evaluate treats as "no expectation".
            if (raw instanceof Number n) return Math.max(0, n.intValue());
        }
        return 0;
    }

    private static int sizeOf(List<String> list) {
        return list == null ? 0 : list.size();
    }
}
