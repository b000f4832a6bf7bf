/*
 * Asks an LLM judge to rate from 1 to 5 whether the agent's final response achieved the goal, then
 * maps that rating to [0, 1]. precheck and buildPrompt both take the goal from resolveGoal.
 * precheck fails the input when no goal resolves or the response is blank. buildPrompt embeds that
 * same goal with the user request and the response. parseVerdict reads the score through
 * JudgeScoreParser.
 */
package com.zalsavan.evaluation.evaluators.agent;

import com.zalsavan.evaluation.evaluators.AbstractJudgeEvaluator;
import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Judge evaluator that scores whether the agent's final response
 * actually completed the user's task. The "task" is read from
 * {@link Evaluator.EvaluationInput#expectedOutput()} when present; otherwise the
 * instructions are used as a proxy for the goal.
 */
public final class TaskCompletionEvaluator extends AbstractJudgeEvaluator {

    private static final int MIN_SCORE = 1;
    private static final int MAX_SCORE = 5;

    public TaskCompletionEvaluator(LLMJudge judge) {
        super("task_completion", judge);
    }

    @Override
    protected Optional<EvaluationResult> precheck(Evaluator.EvaluationInput context) {
        if (context == null) {
            return Optional.of(EvaluationResult.fail(name(), "Evaluation context is null"));
        }
        // A null goal means expectedOutput and instructions are both null or blank.
        if (resolveGoal(context) == null) {
            return Optional.of(EvaluationResult.fail(name(),
                    "No goal provided (set EvaluationInput.expectedOutput or .instructions)"));
        }
        String response = context.agentResponse();
        // A blank response fails here rather than being shown to the judge as a placeholder.
        if (response == null || response.isBlank()) {
            return Optional.of(EvaluationResult.fail(name(), "Agent response is empty — nothing to score"));
        }
        return Optional.empty();
    }

    @Override
    protected String buildPrompt(Evaluator.EvaluationInput context) {
        String goal = resolveGoal(context);
        StringBuilder sb = new StringBuilder();
        sb.append("You are an evaluation expert. Score whether the agent's ")
                .append("final response completed the task.\n\n");

        if (context.userInput() != null && !context.userInput().isBlank()) {
            sb.append("User request: ").append(context.userInput()).append("\n\n");
        }

        sb.append("Goal / expected outcome:\n").append(goal).append("\n\n");
        // agentResponse() is appended as is; precheck is where a blank response becomes a failed
        // result.
        sb.append("Agent's final response:\n").append(context.agentResponse()).append("\n\n");

        sb.append("Score from 1 to 5:\n")
                .append("1 = Goal not addressed at all\n")
                .append("2 = Attempted but largely failed to satisfy the goal\n")
                .append("3 = Partial completion; key requirements missing\n")
                .append("4 = Mostly complete with minor gaps\n")
                .append("5 = Goal fully achieved\n\n")
                .append("Provide your reasoning, then on the final line output ONLY the numeric score (1-5).");
        return sb.toString();
    }

    @Override
    protected EvaluationResult parseVerdict(String judgeOutput, Evaluator.EvaluationInput context) {
        int raw = JudgeScoreParser.extractScore(judgeOutput, MIN_SCORE, MAX_SCORE);
        // A value of -1 from extractScore means no 1–5 score was found, neither alone on one of
        // the last three non-blank lines nor on a score: line.
        if (raw < MIN_SCORE) {
            return EvaluationResult.fail(name(),
                    "LLM judge did not emit a 1\u20135 score line; response head: " + preview(judgeOutput));
        }

        // Example: a judge reply ending in "Final score: 2" matches the labeled pattern and gives
        // raw 2, so (2 - 1) / 4 = 0.25.
        double score = JudgeScoreParser.normalize(raw, MIN_SCORE, MAX_SCORE);
        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("raw_score", (double) raw);
        metrics.put("normalized_score", score);

        return EvaluationResult.of(name(), score,
                String.format(Locale.ROOT, "raw=%d/5 normalized=%.2f", raw, score),
                metrics);
    }

    /**
     * expectedOutput takes precedence over instructions. For example, an expectedOutput of "  "
     * with instructions "Book a flight" resolves to "Book a flight". null is returned only when
     * both values are null or blank.
     */
    private static String resolveGoal(Evaluator.EvaluationInput context) {
        String expected = context.expectedOutput();
        if (expected != null && !expected.isBlank()) return expected;
        String plan = context.instructions();
        if (plan != null && !plan.isBlank()) return plan;
        return null;
    }
}
