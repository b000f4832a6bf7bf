package com.zalsavan.evaluation.evaluators.geval;

import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * G-Eval pattern: two-step LLM-as-judge.
 * <ol>
 *   <li>Generate evaluation steps (chain-of-thought) from the criteria description.</li>
 *   <li>Score the input using those steps on a 1-5 scale, normalized to 0-1.</li>
 * </ol>
 *
 * <p>The {@link LLMJudge} functional interface abstracts the actual LLM call,
 * so this works with LangChain4j, Spring AI, or any other provider.</p>
 */
public final class GEvalEvaluator implements Evaluator {

    private static final Logger logger = LoggerFactory.getLogger(GEvalEvaluator.class);

    private static final int MIN_SCORE = 1;
    private static final int MAX_SCORE = 5;

    private final String criteriaName;
    private final String criteriaDescription;
    private final LLMJudge judge;

    /**
     * @param criteriaName       short identifier, e.g. "accuracy"
     * @param criteriaDescription natural-language description of what to measure,
     *                            e.g. "Evaluate the accuracy of the response compared to the expected output"
     * @param judge              the LLM implementation that answers prompts
     */
    public GEvalEvaluator(String criteriaName, String criteriaDescription, LLMJudge judge) {
        // All three arguments are required, so a bad construction fails here rather than on the
        // first evaluation.
        this.criteriaName = Objects.requireNonNull(criteriaName, "criteriaName");
        this.criteriaDescription = Objects.requireNonNull(criteriaDescription, "criteriaDescription");
        this.judge = Objects.requireNonNull(judge, "judge");
    }

    @Override
    public String name() {
        // The "geval_" prefix keeps results for different criteria apart, e.g. criteriaName
        // "accuracy" gives "geval_accuracy".
        return "geval_" + criteriaName;
    }

    @Override
    public EvaluationResult evaluate(EvaluationInput context) {
        // A null context or a blank response fails without calling the judge, so no LLM call is
        // spent on input that cannot be scored.
        if (context == null) {
            return EvaluationResult.fail(name(), "Evaluation context is null");
        }
        String response = context.agentResponse();
        if (response == null || response.isBlank()) {
            return EvaluationResult.fail(name(), "Empty response");
        }

        try {
            // Step 1: Chain-of-thought — LLM generates evaluation steps from the criteria description
            String cotPrompt = buildCoTPrompt(context);
            // The steps go into the scoring prompt as text, so this first call must finish before
            // the second prompt can be built.
            String cotSteps = judge.judge(cotPrompt);

            // Step 2: LLM scores the input using those steps
            String scoringPrompt = buildScoringPrompt(context, cotSteps);
            String scoreResponse = judge.judge(scoringPrompt);

            // Detect an unscorable judge response up front and fail gracefully
            int rawScore = extractScore(scoreResponse);
            // extractScore returns -1 when it finds no score, which is below MIN_SCORE; this check
            // stops -1 from being normalized into a negative score.
            if (rawScore < MIN_SCORE) {
                return EvaluationResult.fail(name(),
                        "LLM judge did not emit a score line ("
                                + MIN_SCORE + "-" + MAX_SCORE + "); response head: "
                                + preview(scoreResponse));
            }

            // Normalize 1-5 scale to 0-1
            double normalizedScore = (rawScore - MIN_SCORE) / (double) (MAX_SCORE - MIN_SCORE);

            Map<String, Double> metrics = new LinkedHashMap<>();
            metrics.put("raw_score", (double) rawScore);
            metrics.put("normalized_score", normalizedScore);

            // Locale.ROOT keeps the decimal point as "." whatever the default locale, so the
            // details text stays the same on every machine.
            String details = String.format(Locale.ROOT, "criteria=%s raw_score=%d/5 normalized=%.2f",
                    criteriaName, rawScore, normalizedScore);

            return EvaluationResult.of(name(), normalizedScore, details, metrics);

        } catch (Exception e) {
            logger.error("G-Eval failed for criteria '{}': {}", criteriaName, e.getMessage());
            return EvaluationResult.fail(name(), "LLM judge error: " + e.getMessage());
        }
    }

    /**
     * Cuts the reply to its first 120 characters after stripping, plus "...", so a long reply
     * cannot swamp the failure message.
     */
    private static String preview(String s) {
        if (s == null) return "<null>";
        String trimmed = s.strip();
        return trimmed.length() <= 120 ? trimmed : trimmed.substring(0, 120) + "...";
    }

    /**
     * Builds the Chain-of-Thought prompt that asks the LLM to generate evaluation steps.
     */
    String buildCoTPrompt(EvaluationInput context) {
        var sb = new StringBuilder();
        sb.append("You are an evaluation expert. Given the following criteria, ")
          .append("generate detailed evaluation steps to assess a response.\n\n");
        sb.append("Criteria: ").append(criteriaDescription).append("\n\n");
        sb.append("Task input: ").append(context.userInput()).append("\n\n");
        sb.append("Generate 3-5 specific evaluation steps for this criteria. ")
          .append("Output only the numbered steps, nothing else.");
        return sb.toString();
    }

    /**
     * Builds the scoring prompt that asks the LLM to score the response
     * using the generated evaluation steps.
     */
    String buildScoringPrompt(EvaluationInput context, String cotSteps) {
        var sb = new StringBuilder();
        sb.append("You are an evaluation expert. Score the following response ")
          .append("based on the evaluation steps provided.\n\n");
        sb.append("Criteria: ").append(criteriaDescription).append("\n\n");
        sb.append("Evaluation steps:\n").append(cotSteps).append("\n\n");
        sb.append("Task input: ").append(context.userInput()).append("\n\n");
        sb.append("Response to evaluate:\n").append(context.agentResponse()).append("\n\n");
        // The reference section is added only when a non-blank expected output is given; otherwise
        // the judge scores without one.
        if (context.expectedOutput() != null && !context.expectedOutput().isBlank()) {
            sb.append("Reference output:\n").append(context.expectedOutput()).append("\n\n");
        }
        sb.append("Score the response from ").append(MIN_SCORE).append(" to ").append(MAX_SCORE)
          .append(" where:\n");
        sb.append("1 = Very poor\n");
        sb.append("2 = Poor\n");
        sb.append("3 = Acceptable\n");
        sb.append("4 = Good\n");
        sb.append("5 = Excellent\n\n");
        // The final-line instruction matches extractScore, which checks the trailing lines first.
        sb.append("Provide your reasoning, then on the final line output ONLY the numeric score (")
          .append(MIN_SCORE).append("-").append(MAX_SCORE).append(").");
        return sb.toString();
    }

    /**
     * Extracts the numeric score from the LLM's response.
     * Accepts a "Score: N" / "Final score: N" line or a bare "N" line, scanning up to the
     * last 3 non-empty lines to tolerate a short explanation after the score.
     * Returns -1 if no score is found.
     */
    int extractScore(String response) {
        if (response == null || response.isBlank()) {
            return -1;
        }

        // The score must either be the entire line or follow an optional
        // "Score:" / "Final score:" label at the start of the line.
        Pattern standalonePattern = Pattern.compile("^([1-5])$");
        Pattern labelPattern = Pattern.compile(
                "^(?:final\\s+)?score\\s*[:=]\\s*([1-5])\\b.*$",
                Pattern.CASE_INSENSITIVE);

        String[] lines = response.split("\n");
        int scannedNonEmpty = 0;
        // Walks backwards so the score nearest the end wins. Up to 3 non-empty lines are checked;
        // e.g. "Score: 4" followed by two lines of notes is still found, but not with three lines
        // after it.
        for (int i = lines.length - 1; i >= 0; i--) {
            String trimmed = lines[i].trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            Matcher m = standalonePattern.matcher(trimmed);
            if (m.matches()) {
                return Integer.parseInt(m.group(1));
            }
            Matcher mLabel = labelPattern.matcher(trimmed);
            if (mLabel.matches()) {
                return Integer.parseInt(mLabel.group(1));
            }
            // Only non-empty lines that do not match count toward the limit, so blank lines at the
            // end do not use it up.
            if (++scannedNonEmpty >= 3) {
                break;
            }
        }
        return -1;
    }
}
