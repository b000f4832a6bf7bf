package com.zalsavan.evaluation.evaluators.rag;

import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM-as-a-Judge evaluation of retrieval precision weighted by rank.
 *
 * <p>Each retrieved document is judged for relevance to the query.
 * The score uses Mean Average Precision (MAP)-inspired weighting:
 * relevant documents at higher ranks (lower index) contribute more.
 *
 * <p>Score formula: sum(precision@k * relevance_k) / total_relevant
 * where precision@k = (relevant docs in top-k) / k
 *
 * <p>Expects metadata key "retrieved_documents" as List&lt;String&gt;
 * sorted by retrieval rank (highest-ranked first).
 */
public final class ContextualPrecisionEvaluator implements Evaluator {

    private static final Logger logger = LoggerFactory.getLogger(ContextualPrecisionEvaluator.class);
    private static final String NAME = "contextual_precision";
    private static final Pattern YES_NO_PATTERN = Pattern.compile(
            "\\b(YES|NO)\\b", Pattern.CASE_INSENSITIVE);

    private final LLMJudge judge;

    public ContextualPrecisionEvaluator(LLMJudge judge) {
        this.judge = Objects.requireNonNull(judge, "judge");
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EvaluationResult evaluate(EvaluationInput context) {
        String query = context.userInput();
        if (query == null || query.isBlank()) {
            return EvaluationResult.fail(NAME, "No user input (query)");
        }

        // Reuses the faithfulness extraction, so non-string and blank entries are dropped before
        // ranking. Ranks refer to positions in this filtered list.
        List<String> docs = FaithfulnessEvaluator.extractDocuments(context.metadata());
        if (docs.isEmpty()) {
            return EvaluationResult.fail(NAME, "No retrieved_documents in metadata");
        }

        try {
            String expectedOutput = context.expectedOutput();
            List<Boolean> relevanceVerdicts = new ArrayList<>();

            // One judge call per document, in rank order; the list index must line up with rank
            // for the weighting to work.
            for (int i = 0; i < docs.size(); i++) {
                // Rank is 1-based in the prompt.
                boolean relevant = judgeRelevance(query, expectedOutput, docs.get(i), i + 1);
                relevanceVerdicts.add(relevant);
            }

            double score = computeWeightedPrecision(relevanceVerdicts);
            long relevantCount = relevanceVerdicts.stream().filter(Boolean::booleanValue).count();

            Map<String, Double> metrics = new LinkedHashMap<>();
            metrics.put("relevant_docs", (double) relevantCount);
            metrics.put("total_docs", (double) docs.size());
            // The empty branch cannot trigger after the earlier check; it guards the division if
            // that check moves.
            metrics.put("naive_precision", docs.isEmpty() ? 0.0 : (double) relevantCount / docs.size());

            String details = String.format(Locale.ROOT,
                    "relevant=%d total=%d weighted_precision=%.2f",
                    relevantCount, docs.size(), score);

            return EvaluationResult.of(NAME, score, details, metrics);

        } catch (Exception e) {
            logger.error("Contextual precision evaluation failed: {}", e.getMessage());
            return EvaluationResult.fail(NAME, "LLM judge error: " + e.getMessage());
        }
    }

    /**
     * Ask the judge whether a single document is relevant to the query.
     * Returns true if the last YES/NO in the response is YES.
     */
    private boolean judgeRelevance(String query, String expectedOutput, String document, int rank) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Given a query and a document, determine if the document is relevant ");
        prompt.append("for answering the query.\n\n");
        prompt.append("Query: ").append(query).append("\n\n");

        // The expected answer is included only when present, to give the judge a reference point.
        if (expectedOutput != null && !expectedOutput.isBlank()) {
            prompt.append("Expected answer: ").append(expectedOutput).append("\n\n");
        }

        prompt.append("Document (rank ").append(rank).append("):\n");
        prompt.append(document).append("\n\n");
        prompt.append("Is this document relevant to answering the query? ");
        prompt.append("Answer YES or NO on the last line.");

        String response = judge.judge(prompt.toString());

        // Take the LAST YES/NO to avoid reasoning noise
        var matcher = YES_NO_PATTERN.matcher(response);
        // Defaults to NO, so a response with no YES or NO counts as irrelevant.
        String lastVerdict = "NO";
        // \b stops words like "NOT" or "YESTERDAY" from matching, and the loop keeps the last
        // match.
        while (matcher.find()) {
            lastVerdict = matcher.group(1).toUpperCase(Locale.ROOT);
        }
        return "YES".equals(lastVerdict);
    }

    /**
     * Compute rank-weighted precision (MAP-inspired).
     *
     * <p>precision@k = (relevant in top-k) / k
     * Only relevant documents contribute. The final score divides the
     * sum of precision@k over all relevant positions by total relevant docs.
     *
     * <p>Higher-ranked relevant docs yield higher precision@k values,
     * so they contribute more to the score — this is the weighting.
     */
    static double computeWeightedPrecision(List<Boolean> verdicts) {
        long totalRelevant = verdicts.stream().filter(Boolean::booleanValue).count();
        // Returns 0 when nothing is relevant, which also avoids dividing by zero.
        if (totalRelevant == 0) {
            return 0.0;
        }

        double sum = 0.0;
        int relevantSoFar = 0;

        for (int i = 0; i < verdicts.size(); i++) {
            if (verdicts.get(i)) {
                relevantSoFar++;
                // Example: verdicts [yes, no, yes] give 1/1 + 2/3 = 1.667, divided by 2 relevant,
                // for a score of 0.833. The order [no, yes, yes] gives (1/2 + 2/3) / 2 = 0.583.
                double precisionAtK = (double) relevantSoFar / (i + 1);
                sum += precisionAtK;
            }
        }

        return sum / totalRelevant;
    }
}
