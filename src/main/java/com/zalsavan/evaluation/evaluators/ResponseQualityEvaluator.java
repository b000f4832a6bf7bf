package com.zalsavan.evaluation.evaluators;

import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates the quality of the agent's response against expected output.
 *
 * <p>Metrics:
 * <ul>
 *   <li>Relevance — keyword overlap with expected answer</li>
 *   <li>Completeness — coverage of expected sentences</li>
 *   <li>Accuracy — share of response keywords found in expected output</li>
 * </ul>
 */
public final class ResponseQualityEvaluator implements Evaluator {

    private static final String NAME = "response_quality";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EvaluationResult evaluate(EvaluationInput context) {
        String response = context.agentResponse();
        String expected = context.expectedOutput();

        if (response == null || response.isBlank()) {
            return EvaluationResult.fail(NAME, "Empty response");
        }

        if (expected == null || expected.isBlank()) {
            // No expected output to compare — score on response length
            double score = Math.min(1.0, response.length() / 100.0);
            return EvaluationResult.of(NAME, score, "No expected output to compare; scored by length",
                    Map.of("length", (double) response.length()));
        }

        // Simple keyword-based evaluation
        double relevance = computeRelevance(response, expected);
        double completeness = computeCompleteness(response, expected);
        double accuracy = computeAccuracy(response, expected);

        // Weighted average
        double overall = 0.40 * relevance + 0.35 * completeness + 0.25 * accuracy;

        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("relevance", relevance);
        metrics.put("completeness", completeness);
        metrics.put("accuracy", accuracy);

        String details = String.format(Locale.ROOT,
                "relevance=%.2f completeness=%.2f accuracy=%.2f",
                relevance, completeness, accuracy);

        return EvaluationResult.of(NAME, overall, details, metrics);
    }

    /**
     * Relevance: How many key terms from the expected answer appear in the response.
     */
    private double computeRelevance(String response, String expected) {
        Set<String> expectedTokens = tokenize(expected);
        Set<String> responseTokens = tokenize(response);
        // Set-based recall: duplicate terms count once. Three of four expected terms present gives
        // 0.75.
        if (expectedTokens.isEmpty()) return 1.0;
        long matches = expectedTokens.stream().filter(responseTokens::contains).count();
        return (double) matches / expectedTokens.size();
    }

    /**
     * Completeness: Fraction of the expected answer's sentences covered by the response.
     */
    private double computeCompleteness(String response, String expected) {
        // Splitting on runs of ".!?" can leave empty pieces, such as a leading one, which are
        // skipped both here and in the total.
        String[] expectedSentences = expected.split("[.!?]+");
        if (expectedSentences.length == 0) return 1.0;
        String responseLower = response.toLowerCase(Locale.ROOT);
        long covered = 0;
        for (String sentence : expectedSentences) {
            String trimmed = sentence.trim().toLowerCase(Locale.ROOT);
            if (trimmed.isEmpty()) continue;
            // Check if at least 50% of sentence words appear in response
            Set<String> words = tokenize(trimmed);
            // Substring match against the whole response, unlike relevance, which compares exact
            // tokens.
            long matches = words.stream().filter(w -> responseLower.contains(w)).count();
            // A sentence with no words longer than two characters counts as covered.
            if (words.isEmpty() || (double) matches / words.size() >= 0.5) {
                covered++;
            }
        }
        long totalSentences = Arrays.stream(expectedSentences)
                .filter(s -> !s.trim().isEmpty()).count();
        return totalSentences == 0 ? 1.0 : (double) covered / totalSentences;
    }

    /**
     * Accuracy: How many of the response's key terms also appear in the expected answer.
     */
    private double computeAccuracy(String response, String expected) {
        Set<String> responseTokens = tokenize(response);
        Set<String> expectedTokens = tokenize(expected);
        // A response with no words longer than two characters scores 0 accuracy, not 1.
        if (responseTokens.isEmpty()) return 0.0;
        // Precision: intersection / response tokens
        long relevant = responseTokens.stream().filter(expectedTokens::contains).count();
        double precision = (double) relevant / responseTokens.size();
        // Scale precision up by 1.5, capped at 1.0
        return Math.min(1.0, precision * 1.5);
    }

    private Set<String> tokenize(String text) {
        if (text == null) return Set.of();
        String[] words = text.toLowerCase(Locale.ROOT).split("[\\s\\p{Punct}]+");
        Set<String> tokens = new HashSet<>();
        for (String w : words) {
            // Only words longer than two characters are kept, so this tokenizer is looser than the
            // instruction tokenizer's threshold of more than three.
            if (w.length() > 2) tokens.add(w);
        }
        return tokens;
    }
}
