/*
 * Asks an LLM judge to rate from 1 to 5 how closely the agent followed its declared plan
 * (instructions), then maps that rating to [0, 1]. precheck turns a null input or a blank plan
 * into a failed result. buildPrompt joins the plan, the optional user request, the response and
 * the numbered tool calls with a rubric. parseVerdict reads the reply through JudgeScoreParser.
 */
package com.zalsavan.evaluation.evaluators.agent;

import com.zalsavan.evaluation.evaluators.AbstractJudgeEvaluator;
import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Judge evaluator that scores how faithfully the agent followed its
 * declared plan. Reads the plan from {@link Evaluator.EvaluationInput#instructions()}.
 */
public final class PlanAdherenceEvaluator extends AbstractJudgeEvaluator {

    private static final int MIN_SCORE = 1;
    private static final int MAX_SCORE = 5;

    public PlanAdherenceEvaluator(LLMJudge judge) {
        super("plan_adherence", judge);
    }

    @Override
    protected Optional<EvaluationResult> precheck(Evaluator.EvaluationInput context) {
        if (context == null) {
            return Optional.of(EvaluationResult.fail(name(), "Evaluation context is null"));
        }
        String plan = context.instructions();
        if (plan == null || plan.isBlank()) {
            return Optional.of(EvaluationResult.fail(name(),
                    "No plan provided (set EvaluationInput.instructions to the declared plan)"));
        }
        return Optional.empty();
    }

    @Override
    protected String buildPrompt(Evaluator.EvaluationInput context) {
        StringBuilder sb = new StringBuilder();
        sb.append("You are an evaluation expert. Score how faithfully the agent ")
                .append("followed its declared plan.\n\n");

        // instructions() is appended without a null check; precheck is where a null or blank plan
        // becomes a failed result.
        sb.append("Declared plan:\n").append(context.instructions()).append("\n\n");

        if (context.userInput() != null && !context.userInput().isBlank()) {
            sb.append("User request: ").append(context.userInput()).append("\n\n");
        }

        // A null or blank response is shown as a placeholder instead of being dropped, so the
        // judge still sees this section.
        sb.append("Agent's actual response:\n")
                .append(orPlaceholder(context.agentResponse()))
                .append("\n\n");

        List<String> toolCalls = context.actualToolSequence();
        if (toolCalls != null && !toolCalls.isEmpty()) {
            sb.append("Tools the agent invoked, in order:\n");
            for (int i = 0; i < toolCalls.size(); i++) {
                // Tools are numbered from 1 in call order, e.g. [search, fetch] becomes "1.
                // search" and "2. fetch".
                sb.append(i + 1).append(". ").append(toolCalls.get(i)).append('\n');
            }
            sb.append('\n');
        } else {
            sb.append("Tools invoked: none\n\n");
        }

        sb.append("Score plan adherence from 1 to 5:\n")
                .append("1 = Diverged from the plan entirely\n")
                .append("2 = Mostly diverged; only loosely related\n")
                .append("3 = Followed the plan in part; missed key steps\n")
                .append("4 = Followed the plan with minor deviations\n")
                .append("5 = Followed the plan exactly\n\n")
                .append("Provide your reasoning, then on the final line output ONLY the numeric score (1-5).");
        return sb.toString();
    }

    @Override
    protected EvaluationResult parseVerdict(String response, Evaluator.EvaluationInput context) {
        int raw = JudgeScoreParser.extractScore(response, MIN_SCORE, MAX_SCORE);
        // extractScore returns -1 when no score line is found, and its pattern only admits 1 to 5,
        // so anything below MIN_SCORE means no score.
        if (raw < MIN_SCORE) {
            return EvaluationResult.fail(name(),
                    "LLM judge did not emit a 1\u20135 score line; response head: " + preview(response));
        }

        // Maps 1..5 onto 0..1: raw 4 gives (4 - 1) / (5 - 1) = 0.75, raw 1 gives 0.0 and raw 5
        // gives 1.0.
        double score = JudgeScoreParser.normalize(raw, MIN_SCORE, MAX_SCORE);
        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("raw_score", (double) raw);
        metrics.put("normalized_score", score);

        // Locale.ROOT keeps the decimal point fixed, so details read e.g. "raw=4/5
        // normalized=0.75" whatever the system locale is.
        return EvaluationResult.of(name(), score,
                String.format(Locale.ROOT, "raw=%d/5 normalized=%.2f", raw, score),
                metrics);
    }

    private static String orPlaceholder(String s) {
        return (s == null || s.isBlank()) ? "<empty response>" : s;
    }
}
