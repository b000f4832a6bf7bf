package com.zalsavan.evaluation.evaluators.rag;

import com.zalsavan.evaluation.evaluators.AbstractJudgeEvaluator;
import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * LLM-as-a-Judge evaluation of response faithfulness to retrieved context.
 *
 * <p>Measures: are the claims in the response grounded in the provided
 * retrieved documents, or are they hallucinated?
 *
 * <p>Expects metadata key "retrieved_documents" as List&lt;String&gt;.
 * Produces a 0.0–1.0 score where 1.0 means every claim is fully
 * supported by the context.
 */
public final class FaithfulnessEvaluator extends AbstractJudgeEvaluator {

    public FaithfulnessEvaluator(LLMJudge judge) {
        super("faithfulness", judge);
    }

    @Override
    protected Optional<EvaluationResult> precheck(EvaluationInput context) {
        String response = context.agentResponse();
        if (response == null || response.isBlank()) {
            return Optional.of(EvaluationResult.fail(name(), "Empty response"));
        }
        // The blank-response check comes first, so it wins when both conditions fail.
        if (extractDocuments(context.metadata()).isEmpty()) {
            return Optional.of(EvaluationResult.fail(name(), "No retrieved_documents in metadata"));
        }
        return Optional.empty();
    }

    @Override
    protected String buildPrompt(EvaluationInput context) {
        List<String> docs = extractDocuments(context.metadata());
        // The same separator is used in the recall prompt so both judges see the context in the
        // same form.
        String combinedContext = String.join("\n---\n", docs);

        return """
                You are a faithfulness evaluator. Your task is to determine how well \
                a response is grounded in the provided context documents.

                Context documents:
                %s

                Response to evaluate:
                %s

                Instructions:
                1. Extract all factual claims from the response.
                2. For each claim, determine if it is supported by the context.
                3. On the LAST line, output EXACTLY in this format: \
                SUPPORTED=<number> TOTAL=<number>

                Be strict: a claim is supported only if the context explicitly \
                or clearly implies it."""
                .formatted(combinedContext, context.agentResponse());
    }

    @Override
    protected EvaluationResult parseVerdict(String llmResponse, EvaluationInput context) {
        // These patterns are compiled on every call. Each takes the last match in the judge text,
        // as the prompt asks for the counts on the last line.
        var supportedMatcher = Pattern.compile("SUPPORTED\\s*=\\s*(\\d+)")
                .matcher(llmResponse);
        var totalMatcher = Pattern.compile("TOTAL\\s*=\\s*(\\d+)")
                .matcher(llmResponse);

        int supported = 0;
        int total = -1;

        while (supportedMatcher.find()) {
            supported = Integer.parseInt(supportedMatcher.group(1));
        }
        while (totalMatcher.find()) {
            total = Integer.parseInt(totalMatcher.group(1));
        }

        // No parseable TOTAL is a failure; no extracted claims counts as fully faithful (1.0).
        if (total < 0) {
            return EvaluationResult.fail(name(),
                    "LLM judge did not emit a TOTAL value; response head: " + preview(llmResponse));
        }
        if (total == 0) {
            return EvaluationResult.of(name(), 1.0, "No claims extracted", Map.of());
        }

        // SUPPORTED is capped at TOTAL, so the hallucinated count never goes negative. Example:
        // 2 of 5 gives 0.4.
        supported = Math.min(supported, total);
        double score = (double) supported / total;

        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("supported_claims", (double) supported);
        metrics.put("total_claims", (double) total);
        metrics.put("hallucinated_claims", (double) (total - supported));

        String details = String.format(Locale.ROOT,
                "supported=%d total=%d score=%.2f", supported, total, score);

        return EvaluationResult.of(name(), score, details, metrics);
    }

    /**
     * Shared by the other RAG evaluators. metadata must be non-null. A missing key or a non-List
     * value yields an empty immutable list. Otherwise it returns a new mutable list in the
     * original order.
     */
    static List<String> extractDocuments(Map<String, Object> metadata) {
        Object obj = metadata.get("retrieved_documents");
        if (obj instanceof List<?> list) {
            List<String> docs = new ArrayList<>();
            for (Object item : list) {
                // Non-string items and blank strings are skipped silently, so a list holding only
                // blank entries counts as having no documents.
                if (item instanceof String s && !s.isBlank()) {
                    docs.add(s);
                }
            }
            return docs;
        }
        return List.of();
    }
}
