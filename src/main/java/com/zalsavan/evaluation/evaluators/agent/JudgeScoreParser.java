package com.zalsavan.evaluation.evaluators.agent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared score extractor for the judge-based evaluators.
 *
 * <p>Looks for a {@code 1}–{@code 5} (or wider) numeric score either alone on
 * a line within the last {@value #LINES_TO_SCAN} non-blank lines or with the
 * {@code score:} / {@code final score:} prefix.
 */
final class JudgeScoreParser {

    /** Only the last few lines are scanned so early examples/rubrics aren't matched. */
    private static final int LINES_TO_SCAN = 3;

    private JudgeScoreParser() {
        // no instances
    }

    /**
     * Extracts an integer score in {@code [min, max]} from a judge response.
     *
     * @return the score, or {@code -1} when no score line is found
     *         within the last {@value #LINES_TO_SCAN} non-blank lines.
     */
    static int extractScore(String response, int min, int max) {
        // Blank or null responses count as "no score" rather than an error, so callers see the
        // same -1 as an unparseable reply.
        if (response == null || response.isBlank()) return -1;

        if (min > max) {
            throw new IllegalArgumentException("min (" + min + ") > max (" + max + ")");
        }

        // The alternation lists every allowed integer, so out-of-range numbers like 6 or 0 never
        // match; for 1..5 this yields "(1|2|3|4|5)".
        String range = "(" + buildAlternation(min, max) + ")";
        Pattern standalone = Pattern.compile("^" + range + "$");
        // The trailing \b stops "score: 12" from matching 1, while still allowing text after the
        // number such as "score: 4 out of 5".
        Pattern labeled = Pattern.compile(
                "^(?:final\\s+)?score\\s*[:=]\\s*" + range + "\\b.*$",
                Pattern.CASE_INSENSITIVE);

        String[] lines = response.split("\n");
        int scanned = 0;
        // Scanning runs from the bottom so the judge's final verdict wins over any score quoted
        // earlier in its reasoning.
        for (int i = lines.length - 1; i >= 0; i--) {
            String trimmed = lines[i].trim();
            if (trimmed.isEmpty()) continue;

            Matcher m = standalone.matcher(trimmed);
            if (m.matches()) return Integer.parseInt(m.group(1));

            m = labeled.matcher(trimmed);
            if (m.matches()) return Integer.parseInt(m.group(1));

            // Only non-blank lines count toward the limit; after three non-matching ones the
            // search stops even if a score appears higher up.
            if (++scanned >= LINES_TO_SCAN) return -1;
        }
        return -1;
    }

    /** Linear normalisation of a score in [min, max] to [0, 1]. */
    static double normalize(int score, int min, int max) {
        // max == min divides by zero and yields NaN or infinity; e.g. score 4 in [1, 5] gives 3 /
        // 4 = 0.75.
        return (double) (score - min) / (max - min);
    }

    /**
     * Assumes min <= max, checked by the caller; a wide range produces a long pattern, one branch
     * per integer.
     */
    private static String buildAlternation(int min, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = min; i <= max; i++) {
            if (i > min) sb.append('|');
            sb.append(i);
        }
        return sb.toString();
    }
}
