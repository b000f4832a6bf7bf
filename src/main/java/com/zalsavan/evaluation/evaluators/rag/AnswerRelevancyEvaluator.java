package com.zalsavan.evaluation.evaluators.rag;

import com.zalsavan.evaluation.evaluators.AbstractJudgeEvaluator;
import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * G-Eval style evaluation of answer relevancy.
 *
 * <p>Measures: does the response actually answer the query, or does it
 * go off-topic, provide irrelevant details, or fail to address the
 * core question?
 *
 * <p>Uses chain-of-thought reasoning to evaluate 3 dimensions
 * (each scored 1-5, then normalized to 0.0-1.0):
 * <ol>
 *   <li><b>Directness</b> — does the response directly address the question?</li>
 *   <li><b>Completeness</b> — does it cover all aspects of the query?</li>
 *   <li><b>Focus</b> — does it stay on-topic without irrelevant tangents?</li>
 * </ol>
 *
 * <p>Score is the average of the 3 dimension scores.
 */
public final class AnswerRelevancyEvaluator extends AbstractJudgeEvaluator {

    /**
     * Only digits 1-5 match, so a judge writing 0 or 6 leaves the line unmatched and the verdict
     * fails. The three keys must appear in this order, separated by whitespace.
     */
    private static final Pattern SCORE_LINE = Pattern.compile(
            "DIRECTNESS\\s*=\\s*([1-5])\\s+COMPLETENESS\\s*=\\s*([1-5])\\s+FOCUS\\s*=\\s*([1-5])");

    public AnswerRelevancyEvaluator(LLMJudge judge) {
        super("answer_relevancy", judge);
    }

    @Override
    protected Optional<EvaluationResult> precheck(EvaluationInput context) {
        String query = context.userInput();
        String response = context.agentResponse();
        // The response is checked before the query, so when both are blank the failure reason is
        // "Empty response".
        if (response == null || response.isBlank()) {
            return Optional.of(EvaluationResult.fail(name(), "Empty response"));
        }
        if (query == null || query.isBlank()) {
            return Optional.of(EvaluationResult.fail(name(), "No user input (query)"));
        }
        return Optional.empty();
    }

    @Override
    protected String buildPrompt(EvaluationInput context) {
        return """
                You are an answer relevancy evaluator. Score how well the response \
                addresses the given query.

                Query: %s

                Response: %s

                Score each dimension from 1 (very poor) to 5 (excellent):
                - DIRECTNESS: Does the response directly answer the question asked?
                - COMPLETENESS: Does it cover all aspects of the query?
                - FOCUS: Does it stay on-topic without irrelevant tangents?

                Provide brief reasoning, then on the LAST line output EXACTLY:
                DIRECTNESS=<1-5> COMPLETENESS=<1-5> FOCUS=<1-5>"""
                .formatted(context.userInput(), context.agentResponse());
    }

    @Override
    protected EvaluationResult parseVerdict(String llmResponse, EvaluationInput context) {
        var matcher = SCORE_LINE.matcher(llmResponse);
        // An unparseable verdict is a failure, not a score.
        int directness = -1;
        int completeness = -1;
        int focus = -1;

        // The last matching line wins, so a score line echoed in the reasoning does not override
        // the final one.
        while (matcher.find()) {
            directness = Integer.parseInt(matcher.group(1));
            completeness = Integer.parseInt(matcher.group(2));
            focus = Integer.parseInt(matcher.group(3));
        }
        if (directness < 0) {
            return EvaluationResult.fail(name(),
                    "LLM judge did not emit a score line; response head: " + preview(llmResponse));
        }

        // Normalize 1-5 scale to 0.0-1.0
        double normDirectness = (directness - 1) / 4.0;
        // Maps 1 to 0.0, 3 to 0.5 and 5 to 1.0; for example, 4 becomes (4 - 1) / 4 = 0.75.
        double normCompleteness = (completeness - 1) / 4.0;
        double normFocus = (focus - 1) / 4.0;

        // Average the 3 dimensions
        double overall = (normDirectness + normCompleteness + normFocus) / 3.0;

        // LinkedHashMap keeps the metrics in dimension order for display.
        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("directness", normDirectness);
        metrics.put("completeness", normCompleteness);
        metrics.put("focus", normFocus);

        // Locale.ROOT keeps the decimal point a '.' regardless of the default locale.
        String details = String.format(Locale.ROOT,
                "directness=%d/5 completeness=%d/5 focus=%d/5 score=%.2f",
                directness, completeness, focus, overall);

        return EvaluationResult.of(name(), overall, details, metrics);
    }
}
