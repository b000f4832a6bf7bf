/*
 * Asks an LLM judge to rate the final assistant message of a metadata-held conversation on three
 * 1-5 dimensions and averages them into one 0-1 score. precheck makes sure there are at least two
 * well-formed turns and an assistant turn. buildPrompt shows the whole history plus that last
 * assistant message, and parseVerdict reads the one-line rating back. History parsing and
 * formatting come from the static helpers of KnowledgeRetentionEvaluator.
 */
package com.zalsavan.evaluation.evaluators.multiturn;

import com.zalsavan.evaluation.evaluators.AbstractJudgeEvaluator;
import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Evaluates whether the last assistant turn is relevant to the preceding conversation context.
 *
 * <h2>Metadata contract</h2>
 * <ul>
 *   <li>{@code conversation_history}: {@code List<Map<String,String>>}</li>
 * </ul>
 *
 * <p>Scores 3 dimensions on a 1-5 scale: context alignment, query addressing, and coherence.
 * The final score is the arithmetic mean of the three, normalized to 0-1.</p>
 */
public final class TurnRelevancyEvaluator extends AbstractJudgeEvaluator {

    /**
     * All three labels must appear in this order within one match, separated only by whitespace,
     * each with a single digit from 1 to 5. Because \s+ also matches newlines, a reply giving them
     * on separate lines still matches, but one in another order or with commas between them does
     * not.
     */
    private static final Pattern SCORE_LINE = Pattern.compile(
            "CONTEXT_ALIGNMENT\\s*=\\s*([1-5])\\s+QUERY_ADDRESSING\\s*=\\s*([1-5])\\s+COHERENCE\\s*=\\s*([1-5])");

    public TurnRelevancyEvaluator(LLMJudge judge) {
        super("turn_relevancy", judge);
    }

    @Override
    protected Optional<EvaluationResult> precheck(Evaluator.EvaluationInput context) {
        var history = KnowledgeRetentionEvaluator.extractConversationHistory(context.metadata());
        if (history.isEmpty()) {
            return Optional.of(EvaluationResult.fail(name(), "No conversation_history in metadata"));
        }
        if (history.size() < 2) {
            return Optional.of(EvaluationResult.fail(name(), "Conversation too short for relevancy analysis"));
        }
        // The role test is an exact, case-sensitive match on "assistant", so a history whose turns
        // all use "Assistant" fails here.
        if (lastAssistantTurn(history) == null) {
            return Optional.of(EvaluationResult.fail(name(), "No assistant turn found in conversation"));
        }
        return Optional.empty();
    }

    @Override
    protected String buildPrompt(Evaluator.EvaluationInput context) {
        var history = KnowledgeRetentionEvaluator.extractConversationHistory(context.metadata());
        var formatted = KnowledgeRetentionEvaluator.formatHistory(history);
        // The turn is looked up again rather than passed on from precheck. get is called on it
        // without a null check, so this step needs a history that passes the assistant-turn check
        // in precheck.
        var lastAssistantTurn = lastAssistantTurn(history);

        return """
                You are a turn relevancy evaluator. Your task is to determine whether the \
                last assistant turn is relevant to the preceding conversation context.

                Full conversation:
                %s

                Last assistant response to evaluate:
                %s

                Score each dimension from 1 (very poor) to 5 (excellent):
                - CONTEXT_ALIGNMENT: Does the response align with the conversation so far?
                - QUERY_ADDRESSING: Does it address the most recent user message?
                - COHERENCE: Is it logically consistent with prior turns?

                Provide brief reasoning, then on the LAST line output EXACTLY:
                CONTEXT_ALIGNMENT=<1-5> QUERY_ADDRESSING=<1-5> COHERENCE=<1-5>""".formatted(
                formatted, lastAssistantTurn.get("content"));
    }

    @Override
    protected EvaluationResult parseVerdict(String llmResponse, Evaluator.EvaluationInput context) {
        var matcher = SCORE_LINE.matcher(llmResponse);
        // With no match the verdict is a failure; with several, the last one wins.
        int contextAlignment = -1;
        int queryAddressing = -1;
        int coherence = -1;

        // parseInt cannot fail here because the pattern limits each digit to 1-5.
        while (matcher.find()) {
            contextAlignment = Integer.parseInt(matcher.group(1));
            queryAddressing = Integer.parseInt(matcher.group(2));
            coherence = Integer.parseInt(matcher.group(3));
        }
        // Checking one value is enough because every match sets all three together.
        if (contextAlignment < 0) {
            return EvaluationResult.fail(name(),
                    "LLM judge did not emit a score line; response head: " + preview(llmResponse));
        }

        double normContextAlignment = (contextAlignment - 1.0) / 4.0;
        double normQueryAddressing = (queryAddressing - 1.0) / 4.0;
        double normCoherence = (coherence - 1.0) / 4.0;
        // For example, ratings of 4, 5 and 3 normalize to 0.75, 1.0 and 0.5 and average to 0.75,
        // with each dimension weighing the same.
        double overall = (normContextAlignment + normQueryAddressing + normCoherence) / 3.0;

        // Unlike the completeness evaluator, these metrics hold normalized values, and the raw
        // ratings appear only in details.
        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("context_alignment", normContextAlignment);
        metrics.put("query_addressing", normQueryAddressing);
        metrics.put("coherence", normCoherence);

        String details = String.format(Locale.ROOT,
                "context_alignment=%d/5 query_addressing=%d/5 coherence=%d/5 score=%.2f",
                contextAlignment, queryAddressing, coherence, overall);

        return EvaluationResult.of(name(), overall, details, metrics);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private static Map<String, String> lastAssistantTurn(List<Map<String, String>> history) {
        // Scans from the end so the latest assistant turn is found first. It returns the stored
        // map itself, or null when there is no assistant turn.
        for (int i = history.size() - 1; i >= 0; i--) {
            if ("assistant".equals(history.get(i).get("role"))) {
                return history.get(i);
            }
        }
        return null;
    }
}
