package com.zalsavan.evaluation.evaluators.rag;

import com.zalsavan.evaluation.evaluators.AbstractJudgeEvaluator;
import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * LLM-as-a-Judge evaluation of context recall.
 *
 * <p>Checks how much of the expected output (ground truth) is
 * supported by the retrieved context. This measures whether
 * the retrieval step provided enough information for the agent
 * to produce the correct answer.
 *
 * <p>Expects metadata key "retrieved_documents" as List&lt;String&gt;.
 * Requires expectedOutput to be set on the input.
 */
public final class ContextualRecallEvaluator extends AbstractJudgeEvaluator {

    public ContextualRecallEvaluator(LLMJudge judge) {
        super("contextual_recall", judge);
    }

    @Override
    protected Optional<EvaluationResult> precheck(EvaluationInput context) {
        String expected = context.expectedOutput();
        // Recall is measured against the expected answer, so it must exist. The query and response
        // are not needed.
        if (expected == null || expected.isBlank()) {
            return Optional.of(EvaluationResult.fail(
                    name(), "No expected output — cannot measure recall"));
        }
        List<String> docs = FaithfulnessEvaluator.extractDocuments(context.metadata());
        if (docs.isEmpty()) {
            return Optional.of(EvaluationResult.fail(
                    name(), "No retrieved_documents in metadata"));
        }
        return Optional.empty();
    }

    @Override
    protected String buildPrompt(EvaluationInput context) {
        // The documents are extracted again here; precheck has already ensured the list is
        // non-empty.
        List<String> docs = FaithfulnessEvaluator.extractDocuments(context.metadata());
        // The "---" separator lets the judge tell the document boundaries apart.
        String combinedContext = String.join("\n---\n", docs);

        return """
                You are a recall evaluator. Your task is to determine how well \
                the retrieved context covers the information needed for the expected answer.

                Retrieved context:
                %s

                Expected answer:
                %s

                Instructions:
                1. Break the expected answer into individual key facts or statements.
                2. For each fact, determine if the retrieved context contains \
                information that supports or implies it.
                3. On the LAST line, output EXACTLY: \
                ATTRIBUTED=<number> TOTAL=<number>"""
                .formatted(combinedContext, context.expectedOutput());
    }

    @Override
    protected EvaluationResult parseVerdict(String llmResponse, EvaluationInput context) {
        // Each pattern takes the last occurrence anywhere in the text, as the prompt asks for the
        // counts on the last line.
        var attributedMatcher = Pattern.compile("ATTRIBUTED\\s*=\\s*(\\d+)")
                .matcher(llmResponse);
        var totalMatcher = Pattern.compile("TOTAL\\s*=\\s*(\\d+)")
                .matcher(llmResponse);

        int attributed = 0;
        int total = -1;
        while (attributedMatcher.find()) {
            attributed = Integer.parseInt(attributedMatcher.group(1));
        }
        while (totalMatcher.find()) {
            // Integer.parseInt throws NumberFormatException on digit runs that overflow int.
            total = Integer.parseInt(totalMatcher.group(1));
        }

        // A missing TOTAL is a failure; a zero TOTAL scores 1.0.
        if (total < 0) {
            return EvaluationResult.fail(name(),
                    "LLM judge did not emit a TOTAL value; response head: " + preview(llmResponse));
        }
        if (total == 0) {
            return EvaluationResult.of(name(), 1.0, "No facts to check", Map.of());
        }

        // ATTRIBUTED is capped at TOTAL, so missing_facts never goes negative. Example: 3 of 4
        // gives 0.75.
        attributed = Math.min(attributed, total);
        double score = (double) attributed / total;

        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("attributed_facts", (double) attributed);
        metrics.put("total_facts", (double) total);
        metrics.put("missing_facts", (double) (total - attributed));

        String details = String.format(Locale.ROOT,
                "attributed=%d total=%d score=%.2f", attributed, total, score);

        return EvaluationResult.of(name(), score, details, metrics);
    }
}
