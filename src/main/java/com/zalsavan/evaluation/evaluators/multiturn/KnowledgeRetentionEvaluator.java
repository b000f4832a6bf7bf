/*
 * Asks an LLM judge what share of the facts set in earlier turns of a metadata-held conversation
 * the assistant keeps using later, and turns its RETAINED/TOTAL reply into a 0-1 fraction.
 * precheck needs at least two well-formed turns, buildPrompt lists the history and asks for the
 * counts on the last line, and parseVerdict reads them back. The static helpers
 * extractConversationHistory and formatHistory also serve as the history parser and formatter for
 * the completeness and turn-relevancy evaluators, so a change to them changes what all three see.
 */
package com.zalsavan.evaluation.evaluators.multiturn;

import com.zalsavan.evaluation.evaluators.AbstractJudgeEvaluator;
import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Evaluates whether the assistant retains facts established in earlier turns of a conversation.
 *
 * <h2>Metadata contract</h2>
 * <ul>
 *   <li>{@code conversation_history}: {@code List<Map<String,String>>} — each entry has
 *       {@code role} (e.g. "user", "assistant") and {@code content}.</li>
 * </ul>
 *
 * <p>Score: 0 to 1 (fraction of key facts retained). An empty fact set scores 1.0.</p>
 */
public final class KnowledgeRetentionEvaluator extends AbstractJudgeEvaluator {

    public KnowledgeRetentionEvaluator(LLMJudge judge) {
        super("knowledge_retention", judge);
    }

    @Override
    protected Optional<EvaluationResult> precheck(Evaluator.EvaluationInput context) {
        var history = extractConversationHistory(context.metadata());
        // Malformed entries are dropped before this count, so a history of three entries with only
        // one valid role/content pair fails the size check below.
        if (history.isEmpty()) {
            return Optional.of(EvaluationResult.fail(name(), "No conversation_history in metadata"));
        }
        if (history.size() < 2) {
            return Optional.of(EvaluationResult.fail(name(), "Conversation too short for retention analysis"));
        }
        return Optional.empty();
    }

    @Override
    protected String buildPrompt(Evaluator.EvaluationInput context) {
        var history = extractConversationHistory(context.metadata());
        var formatted = formatHistory(history);

        return """
                You are a knowledge retention evaluator. Your task is to determine whether \
                the assistant retains facts from earlier turns in a conversation.

                Conversation history:
                %s

                Instructions:
                1. Extract all key facts established in EARLIER turns (by either the user or assistant).
                2. Check if the assistant demonstrates awareness of those facts in LATER turns.
                3. A fact is "retained" if the assistant's later responses are consistent with it \
                or correctly reference it.
                4. On the LAST line, output EXACTLY in this format: RETAINED=<number> TOTAL=<number>""".formatted(formatted);
    }

    @Override
    protected EvaluationResult parseVerdict(String llmResponse, Evaluator.EvaluationInput context) {
        // Each number is taken from its last match anywhere in the reply, as the prompt asks for
        // them on the last line.
        var retainedMatcher = Pattern.compile("RETAINED\\s*=\\s*(\\d+)").matcher(llmResponse);
        // Both patterns are case-sensitive and searched independently, so the two values need not
        // sit on the same line or in that order.
        var totalMatcher = Pattern.compile("TOTAL\\s*=\\s*(\\d+)").matcher(llmResponse);

        // retained defaults to 0, so a reply with TOTAL=4 but no RETAINED scores 0.0 rather than
        // failing, while total starts at -1 to mark its absence. A digit run beyond int range
        // makes Integer.parseInt throw NumberFormatException.
        int retained = 0;
        int total = -1;
        while (retainedMatcher.find()) retained = Integer.parseInt(retainedMatcher.group(1));
        while (totalMatcher.find()) total = Integer.parseInt(totalMatcher.group(1));

        // A reply without TOTAL is a failure; TOTAL=0 is an empty fact set.
        if (total < 0) {
            return EvaluationResult.fail(name(),
                    "LLM judge did not emit a TOTAL value; response head: " + preview(llmResponse));
        }
        if (total == 0) {
            // This path returns no metrics, unlike the normal path below.
            return EvaluationResult.of(name(), 1.0, "No facts to retain", Map.of());
        }

        // Retained is capped at total, so RETAINED=5 TOTAL=4 scores 1.0 with no forgotten facts.
        retained = Math.min(retained, total);
        // For example, RETAINED=3 TOTAL=4 gives 0.75, with forgotten_facts equal to 1.
        double score = (double) retained / total;
        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("retained_facts", (double) retained);
        metrics.put("total_facts", (double) total);
        metrics.put("forgotten_facts", (double) (total - retained));

        String details = String.format(Locale.ROOT, "retained=%d total=%d score=%.2f",
                retained, total, score);

        return EvaluationResult.of(name(), score, details, metrics);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    static String formatHistory(List<Map<String, String>> history) {
        var sb = new StringBuilder();
        for (var turn : history) {
            // The defaults matter only for maps from other callers, because entries from
            // extractConversationHistory always carry both keys. Each turn becomes one "role:
            // content" line, with a newline after the last one as well.
            var role = turn.getOrDefault("role", "unknown");
            var content = turn.getOrDefault("content", "");
            sb.append(role).append(": ").append(content).append('\n');
        }
        return sb.toString();
    }

    static List<Map<String, String>> extractConversationHistory(Map<String, Object> metadata) {
        // Yields an empty list when the key is missing or its value is not a List. Items that are
        // not maps, or that lack a String role and a String content, are skipped silently, and the
        // rest keep their order.
        Object obj = metadata.get("conversation_history");
        if (obj instanceof List<?> list) {
            var history = new ArrayList<Map<String, String>>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    Object role = map.get("role");
                    Object content = map.get("content");
                    if (role instanceof String r && content instanceof String c) {
                        // Copies only the two fields into a new immutable map, dropping any other
                        // keys.
                        history.add(Map.of("role", r, "content", c));
                    }
                }
            }
            return history;
        }
        return List.of();
    }
}
