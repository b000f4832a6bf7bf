/*
 * Checks a response against constraints named in its instructions. Each format keyword in the
 * instructions adds a regex check on the response, and a "max/under/fewer than/at most N words"
 * phrase adds a word-count check. A keyword-coverage check always runs. The score is the fraction
 * of checks passed, and each check is exported as a 0/1 metric "check_<name>" and as PASS/FAIL in
 * the details. For example, "answer in json, max 50 words" with a braced 60-word reply gives
 * format_json=PASS and word_limit_50=FAIL, plus coverage.
 */
package com.zalsavan.evaluation.evaluators;

import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates how well the agent follows the given instructions.
 *
 * <p>Checks:
 * <ul>
 *   <li>Format compliance (JSON, bullet points, numbered lists, etc.)</li>
 *   <li>Required keywords/topics from instructions</li>
 *   <li>Maximum word count constraints</li>
 * </ul>
 */
public final class InstructionFollowingEvaluator implements Evaluator {

    private static final String NAME = "instruction_following";

    /**
     * Keys are found as plain substrings of the lowercased instructions, so "json" also fires on
     * "jsonl" and "code" on "encode". Map.of has no specified iteration order, so the order of
     * format checks in metrics and details is not fixed. The json pattern only needs a "{"
     * somewhere before a "}", and code needs two ``` fences.
     */
    private static final Map<String, Pattern> FORMAT_CHECKS = Map.of(
            "json", Pattern.compile("\\{[\\s\\S]*}", Pattern.MULTILINE),
            "bullet", Pattern.compile("^\\s*[-*]\\s", Pattern.MULTILINE),
            "numbered", Pattern.compile("^\\s*\\d+[.)]\\s", Pattern.MULTILINE),
            "code", Pattern.compile("```[\\s\\S]*```", Pattern.MULTILINE),
            "markdown", Pattern.compile("^#{1,6}\\s", Pattern.MULTILINE)
    );

    /**
     * Only the first match counts; "max 50 words" gives a limit of 50, which "under" and
     * "fewer than" exclude.
     */
    private static final Pattern WORD_LIMIT_PATTERN = Pattern.compile(
            "(max|under|fewer than|at most)\\s+(\\d+)\\s+words", Pattern.CASE_INSENSITIVE
    );

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EvaluationResult evaluate(EvaluationInput context) {
        String instructions = context.instructions();
        String response = context.agentResponse();

        // Blank instructions pass before the response is looked at, so an empty reply to no
        // instructions still passes.
        if (instructions == null || instructions.isBlank()) {
            return EvaluationResult.pass(NAME, "No instructions provided");
        }
        if (response == null || response.isBlank()) {
            return EvaluationResult.fail(NAME, "Empty response cannot follow instructions");
        }

        // Keyword coverage is always added, so the score's denominator is at least 1.
        List<CheckResult> checks = new ArrayList<>();

        // Format compliance checks
        checks.addAll(checkFormats(instructions, response));

        // Word limit check
        checks.addAll(checkWordLimit(instructions, response));

        // Keyword coverage check
        checks.add(checkKeywordCoverage(instructions, response));

        // Aggregate
        long passed = checks.stream().filter(c -> c.passed).count();
        double score = checks.isEmpty() ? 1.0 : (double) passed / checks.size();

        Map<String, Double> metrics = new LinkedHashMap<>();
        metrics.put("checks_total", (double) checks.size());
        metrics.put("checks_passed", (double) passed);
        for (CheckResult cr : checks) {
            // Metric keys stay distinct because each format name occurs once and at most one
            // word-limit check is added.
            metrics.put("check_" + cr.name, cr.passed ? 1.0 : 0.0);
        }

        // Gives text such as "format_json=PASS, word_limit_50=FAIL, keyword_coverage=PASS".
        String details = checks.stream()
                .map(c -> c.name + "=" + (c.passed ? "PASS" : "FAIL"))
                .reduce((a, b) -> a + ", " + b)
                .orElse("no checks");

        return EvaluationResult.of(NAME, score, details, metrics);
    }

    private List<CheckResult> checkFormats(String instructions, String response) {
        List<CheckResult> results = new ArrayList<>();
        String instructionsLower = instructions.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Pattern> entry : FORMAT_CHECKS.entrySet()) {
            if (instructionsLower.contains(entry.getKey())) {
                boolean found = entry.getValue().matcher(response).find();
                results.add(new CheckResult("format_" + entry.getKey(), found));
            }
        }
        return results;
    }

    /**
     * Only the first phrase found is used. A number too large for int makes parseInt throw, and
     * the exception leaves evaluate.
     */
    private List<CheckResult> checkWordLimit(String instructions, String response) {
        List<CheckResult> results = new ArrayList<>();
        Matcher m = WORD_LIMIT_PATTERN.matcher(instructions);
        if (m.find()) {
            int limit = Integer.parseInt(m.group(2));
            // Stripped first, so leading whitespace yields no empty first element.
            int wordCount = response.strip().split("\\s+").length;
            // The pattern is case-insensitive, so group 1 is lowercased before comparing, and
            // "Under" is treated like "under".
            boolean strict = m.group(1).toLowerCase(Locale.ROOT).matches("under|fewer than");
            results.add(new CheckResult("word_limit_" + limit,
                    strict ? wordCount < limit : wordCount <= limit));
        }
        return results;
    }

    /**
     * Coverage uses substring matching on the lowercased response, so "test" counts as covered by
     * "testing". At least half the instruction keywords must appear; for example, 3 of 6 passes.
     */
    private CheckResult checkKeywordCoverage(String instructions, String response) {
        Set<String> instructionKeywords = tokenize(instructions);
        String responseLower = response.toLowerCase(Locale.ROOT);
        if (instructionKeywords.isEmpty()) {
            return new CheckResult("keyword_coverage", true);
        }
        long covered = instructionKeywords.stream()
                .filter(responseLower::contains)
                .count();
        double coverage = (double) covered / instructionKeywords.size();
        return new CheckResult("keyword_coverage", coverage >= 0.5);
    }

    private Set<String> tokenize(String text) {
        // Splits on whitespace and ASCII punctuation, and keeps only words longer than 3
        // characters. Words like "max", "the" and "50" never count, but "1000" does.
        String[] words = text.toLowerCase(Locale.ROOT).split("[\\s\\p{Punct}]+");
        Set<String> tokens = new HashSet<>();
        for (String w : words) {
            if (w.length() > 3) tokens.add(w);
        }
        return tokens;
    }

    private record CheckResult(String name, boolean passed) {}
}
