package com.zalsavan.evaluation.bridge;

import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.quality.tracing.AgentTrace;
import com.zalsavan.quality.tracing.Score;
import com.zalsavan.quality.tracing.ScoreSource;

import java.util.List;

/**
 * Annotates {@link AgentTrace} with evaluation scores.
 *
 * <p>Each evaluation result is added to the trace as a numeric score named
 * {@code eval.<evaluatorName>}.
 */
public final class EvalSpanAnnotator {

    /**
     * Adds evaluation scores to the trace.
     *
     * @param trace             the agent trace to annotate
     * @param evaluationResults the evaluation results to attach
     */
    public void annotate(AgentTrace trace, List<EvaluationResult> evaluationResults) {
        for (EvaluationResult result : evaluationResults) {
            // Every score is tagged HEURISTIC regardless of which evaluator produced it; scores
            // are named like "eval.regex".
            trace.addScore(Score.numeric(
                "eval." + result.evaluatorName(),
                result.score(),
                ScoreSource.HEURISTIC));
        }
    }
}
