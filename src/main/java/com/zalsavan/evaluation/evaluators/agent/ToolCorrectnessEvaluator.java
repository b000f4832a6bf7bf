/*
 * Asks an LLM judge to rate from 1 to 5 whether the tools the agent called suited the task, then
 * maps that rating to [0, 1]. precheck returns a failure for a null input. For a null or empty
 * tool list it returns a full score of 1.0 with tool_count 0. buildPrompt and parseVerdict read
 * the tool list without a null check. The prompt gives the user request, the instructions and the
 * numbered calls; the verdict adds the tool count to the metrics.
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
 * Judge evaluator that scores whether the tools the agent invoked were
 * appropriate for the task. Reads the actual tool sequence from
 * {@link Evaluator.EvaluationInput#actualToolSequence()}.
 */
public final class ToolCorrectnessEvaluator extends AbstractJudgeEvaluator {

    private static final int MIN_SCORE = 1;
    private static final int MAX_SCORE = 5;

    public ToolCorrectnessEvaluator(LLMJudge judge) {
        super("tool_correctness", judge);
    }

    @Override
    protected Optional<EvaluationResult> precheck(Evaluator.EvaluationInput context) {
        if (context == null) {
            return Optional.of(EvaluationResult.fail(name(), "Evaluation context is null"));
        }
        List<String> tools = context.actualToolSequence();
        if (tools == null || tools.isEmpty()) {
            // No tools counts as nothing wrong, so the result is a perfect score and not a
            // failure.
            return Optional.of(EvaluationResult.of(name(), 1.0,
                    "Agent invoked no tools — nothing to evaluate",
                    Map.of("tool_count", 0.0)));
        }
        return Optional.empty();
    }

    @Override
    protected String buildPrompt(Evaluator.EvaluationInput context) {
        List<String> tools = context.actualToolSequence();
        StringBuilder sb = new StringBuilder();
        sb.append("You are an evaluation expert. Score whether the tools the ")
                .append("agent invoked were appropriate for the task.\n\n");

        if (context.userInput() != null && !context.userInput().isBlank()) {
            sb.append("User request: ").append(context.userInput()).append("\n\n");
        }

        // Instructions are optional here; a null or blank value leaves the whole section out of
        // the prompt.
        if (context.instructions() != null && !context.instructions().isBlank()) {
            sb.append("Declared plan / instructions:\n").append(context.instructions()).append("\n\n");
        }

        sb.append("Tools the agent invoked, in order:\n");
        for (int i = 0; i < tools.size(); i++) {
            sb.append(i + 1).append(". ").append(tools.get(i)).append('\n');
        }
        sb.append('\n');

        sb.append("Score from 1 to 5:\n")
                .append("1 = Tools were entirely wrong for the task\n")
                .append("2 = Most tools were inappropriate or unnecessary\n")
                .append("3 = Mixed — some right, some wrong\n")
                .append("4 = Mostly correct with minor mismatches\n")
                .append("5 = Every tool was the right choice for the task\n\n")
                .append("Provide your reasoning, then on the final line output ONLY the numeric score (1-5).");
        return sb.toString();
    }

    @Override
    protected EvaluationResult parseVerdict(String response, Evaluator.EvaluationInput context) {
        int raw = JudgeScoreParser.extractScore(response, MIN_SCORE, MAX_SCORE);
        // Anything under MIN_SCORE is the parser's -1 for no usable score line.
        if (raw < MIN_SCORE) {
            return EvaluationResult.fail(name(),
                    "LLM judge did not emit a 1\u20135 score line; response head: " + preview(response));
        }

        double score = JudgeScoreParser.normalize(raw, MIN_SCORE, MAX_SCORE);
        List<String> tools = context.actualToolSequence();
        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("raw_score", (double) raw);
        metrics.put("normalized_score", score);
        // tool_count records the list length, e.g. raw 3 with three tools gives normalized 0.50
        // and details "raw=3/5 normalized=0.50 tools=3".
        metrics.put("tool_count", (double) tools.size());

        return EvaluationResult.of(name(), score,
                String.format(Locale.ROOT, "raw=%d/5 normalized=%.2f tools=%d",
                        raw, score, tools.size()),
                metrics);
    }
}
