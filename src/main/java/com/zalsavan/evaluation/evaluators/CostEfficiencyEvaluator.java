/*
 * Scores one run on cost, output-to-input token ratio and latency, blends the three 40/30/30 into
 * an overall score, and returns it with the raw figures as metrics and a formatted detail line.
 * Each sub-score lies in 0..1, and the two budgets are fixed at construction. With cost 0.05 of
 * 0.10 (0.5), ratio 0.5 (1.0) and latency 15,000 of 30,000 ms (0.5), the overall score is 0.2 +
 * 0.3 + 0.15 = 0.65.
 */
package com.zalsavan.evaluation.evaluators;

import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Evaluates cost and efficiency metrics.
 *
 * <p>Checks:
 * <ul>
 *   <li>Total cost within budget (configurable)</li>
 *   <li>Latency within acceptable range</li>
 *   <li>Token usage efficiency (output/input ratio)</li>
 * </ul>
 */
public final class CostEfficiencyEvaluator implements Evaluator {

    private static final String NAME = "cost_efficiency";

    /**
     * Cost at or above this value scores 0; it is in the same unit as costUsd().
     */
    private final double costBudgetUsd;
    private final long latencyBudgetMs;

    public CostEfficiencyEvaluator() {
        // Default budgets are $0.10 per run and 30,000 ms.
        this(0.10, 30_000);
    }

    public CostEfficiencyEvaluator(double costBudgetUsd, long latencyBudgetMs) {
        this.costBudgetUsd = costBudgetUsd;
        this.latencyBudgetMs = latencyBudgetMs;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EvaluationResult evaluate(EvaluationInput context) {
        double costScore = computeCostScore(context.costUsd());
        double tokenEfficiency = computeTokenEfficiency(context.inputTokens(), context.outputTokens());
        double latencyScore = computeLatencyScore(context.latencyMs());
        // Weighted: cost 40%, tokens 30%, latency 30%
        double overall = 0.4 * costScore + 0.3 * tokenEfficiency + 0.3 * latencyScore;

        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("cost_score", costScore);
        metrics.put("token_efficiency", tokenEfficiency);
        metrics.put("latency_score", latencyScore);
        metrics.put("cost_usd", context.costUsd());
        metrics.put("latency_ms", (double) context.latencyMs());
        metrics.put("input_tokens", (double) context.inputTokens());
        metrics.put("output_tokens", (double) context.outputTokens());

        // Locale.ROOT keeps a decimal point in the numbers whatever the JVM's default locale is.
        String details = String.format(Locale.ROOT,
                "cost=%.2f (budget=$%.4f/$%.4f) latency=%.2f (%dms/%dms) tokens=%.2f",
                costScore, context.costUsd(), costBudgetUsd,
                latencyScore, context.latencyMs(), latencyBudgetMs,
                tokenEfficiency);

        return EvaluationResult.of(NAME, overall, details, metrics);
    }

    /**
     * Falls linearly from 1 at zero cost to 0 at the budget, so 0.05 of 0.10 gives 0.5. Zero or
     * negative cost gets full marks, and a budget of zero or less gives 0 for any positive cost
     * without dividing.
     */
    private double computeCostScore(double costUsd) {
        if (costUsd <= 0) return 1.0;
        if (costUsd >= costBudgetUsd) return 0.0;
        return 1.0 - (costUsd / costBudgetUsd);
    }

    /**
     * With no input tokens the result is 1.0, which avoids dividing by zero. A ratio below 0.1
     * scales linearly, so 50/1000 = 0.05 gives 0.5. A ratio above 1.0 loses 0.5 per unit and
     * bottoms out at 0 from ratio 3, so 2000/1000 gives 0.5.
     */
    private double computeTokenEfficiency(int inputTokens, int outputTokens) {
        if (inputTokens <= 0) return 1.0;
        double ratio = (double) outputTokens / inputTokens;
        // Ideal output/input ratio is 0.1-1.0 for most tasks
        if (ratio >= 0.1 && ratio <= 1.0) return 1.0;
        if (ratio < 0.1) return ratio / 0.1;
        // Penalize excessive output
        return Math.max(0, 1.0 - (ratio - 1.0) / 2.0);
    }

    /**
     * Has the same shape as the cost score, so 15,000 ms against 30,000 ms gives 0.5, and a
     * non-positive latency counts as instant.
     */
    private double computeLatencyScore(long latencyMs) {
        if (latencyMs <= 0) return 1.0;
        if (latencyMs >= latencyBudgetMs) return 0.0;
        return 1.0 - ((double) latencyMs / latencyBudgetMs);
    }
}
