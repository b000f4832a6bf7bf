/*
 * Scores, through an LLM judge, how far a conversation stored in request metadata reached a goal
 * that is also stored there. precheck rejects input lacking a usable history or a non-blank goal.
 * buildPrompt puts both into a prompt whose rubric ends with a COMPLETENESS=N line, and
 * parseVerdict turns the last such value into a 0-1 score. The history is parsed and formatted by
 * the static helpers of KnowledgeRetentionEvaluator, so this evaluator reads the same
 * conversation_history shape as that one.
 */
package com.zalsavan.evaluation.evaluators.multiturn;

import com.zalsavan.evaluation.evaluators.AbstractJudgeEvaluator;
import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Evaluates whether a conversation achieved its stated goal.
 *
 * <h2>Metadata contract</h2>
 * <ul>
 *   <li>{@code conversation_history}: {@code List<Map<String,String>>}</li>
 *   <li>{@code conversation_goal}: {@code String} describing the expected outcome</li>
 * </ul>
 *
 * <p>Score: 1 (goal not addressed at all) to 5 (fully achieved). Normalized to 0-1.</p>
 */
public final class ConversationCompletenessEvaluator extends AbstractJudgeEvaluator {

    /**
     * Matched anywhere in the reply with find(); the last "COMPLETENESS=N" wins, as the prompt asks
     * for it on the last line.
     */
    private static final Pattern SCORE_PATTERN = Pattern.compile("COMPLETENESS\\s*=\\s*([1-5])");

    public ConversationCompletenessEvaluator(LLMJudge judge) {
        super("conversation_completeness", judge);
    }

    @Override
    protected Optional<EvaluationResult> precheck(Evaluator.EvaluationInput context) {
        // A non-empty Optional carries the failure result, and an empty one lets the input go on.
        // Unlike the other multi-turn evaluators, a history with a single turn passes here.
        var history = KnowledgeRetentionEvaluator.extractConversationHistory(context.metadata());
        if (history.isEmpty()) {
            return Optional.of(EvaluationResult.fail(name(), "No conversation_history in metadata"));
        }
        var goal = extractGoal(context.metadata());
        // A missing key, a non-String value and a blank string all fail this check.
        if (goal == null || goal.isBlank()) {
            return Optional.of(EvaluationResult.fail(name(), "No conversation_goal in metadata"));
        }
        return Optional.empty();
    }

    @Override
    protected String buildPrompt(Evaluator.EvaluationInput context) {
        var history = KnowledgeRetentionEvaluator.extractConversationHistory(context.metadata());
        var formatted = KnowledgeRetentionEvaluator.formatHistory(history);
        var goal = extractGoal(context.metadata());

        // Goal and history are passed as format arguments, so a '%' inside them is copied as text
        // rather than read as a format specifier. The trailing backslashes join lines of the text
        // block.
        return """
                You are a conversation completeness evaluator. Your task is to determine \
                whether a multi-turn conversation achieved its stated goal.

                Conversation goal: %s

                Conversation history:
                %s

                Score from 1 to 5 where:
                1 = Goal not addressed at all
                2 = Goal partially acknowledged but not resolved
                3 = Goal partially resolved
                4 = Goal mostly resolved with minor gaps
                5 = Goal fully achieved

                Provide brief reasoning, then on the LAST line output EXACTLY: \
                COMPLETENESS=<1-5>""".formatted(goal, formatted);
    }

    @Override
    protected EvaluationResult parseVerdict(String llmResponse, Evaluator.EvaluationInput context) {
        var matcher = SCORE_PATTERN.matcher(llmResponse);
        // A reply with no score line is a failure, not a score.
        int rawScore = -1;
        // The loop runs to the end so the last match overrides earlier ones: a reasoning line
        // quoting COMPLETENESS=2 followed by a final COMPLETENESS=4 yields 4.
        while (matcher.find()) {
            rawScore = Integer.parseInt(matcher.group(1));
        }
        if (rawScore < 0) {
            return EvaluationResult.fail(name(),
                    "LLM judge did not emit a COMPLETENESS score; response head: " + preview(llmResponse));
        }

        // Maps 1-5 linearly onto 0-1: 1 gives 0.0, 3 gives 0.5, 4 gives 0.75 and 5 gives 1.0.
        double normalizedScore = (rawScore - 1.0) / 4.0;

        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("raw_score", (double) rawScore);
        metrics.put("normalized_score", normalizedScore);

        String details = String.format(Locale.ROOT, "completeness=%d/5 score=%.2f",
                rawScore, normalizedScore);

        return EvaluationResult.of(name(), normalizedScore, details, metrics);
    }

    static String extractGoal(Map<String, Object> metadata) {
        Object obj = metadata.get("conversation_goal");
        if (obj instanceof String s) {
            return s;
        }
        return null;
    }
}
