/*
 * Turns per-model scores into a fixed-shape Decision, ranking models by their mean recall@5 across
 * slices. The best row overall becomes the quality override. The best 384-dimension row becomes
 * the installable default, or the quality row when no such row exists. The weakest row other than
 * the installable default becomes the loser. The production default and the flag for changing it
 * are constants, and extra sentences are added to the rationale when the installable row fails to
 * dominate its same-width rivals or is wider than 512 dimensions.
 */
package com.zalsavan.evaluation.rag.embedding;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Decision rule that picks installable, quality and loser rows from benchmark scores.
 */
public final class EmbeddingBenchRecommendation {

    /** Production embedding default, which this decision never changes. */
    public static final String PRODUCTION_DEFAULT = "hash (unchanged)";

    /**
     * The private constructor prevents instances; every member is static.
     */
    private EmbeddingBenchRecommendation() {
    }

    /**
     * @param productionDefault what we do not flip (hash)
     * @param changeProductionDefault always false
     * @param installableDefault best 384-d row, or the quality row when there is none
     * @param qualityOverride best mean recall among all rows
     * @param loser lowest mean recall row other than the installable default
     * @param loserStillUsefulWhen short note
     * @param rationale prose for the report
     */
    public record Decision(
            String productionDefault,
            boolean changeProductionDefault,
            String installableDefault,
            String qualityOverride,
            String loser,
            String loserStillUsefulWhen,
            String rationale
    ) {
    }

    public static Decision decide(List<EmbeddingBenchModelScore> scores) {
        Objects.requireNonNull(scores, "scores");
        if (scores.isEmpty()) {
            throw new IllegalArgumentException("scores must not be empty");
        }

        EmbeddingBenchModelScore quality = scores.stream()
                .max(Comparator.comparingDouble(EmbeddingBenchRecommendation::meanRecall))
                .orElseThrow();

        // Only rows reporting exactly 384 dimensions qualify. When none do, the quality row fills
        // the role, so installableDefault and qualityOverride name the same model.
        EmbeddingBenchModelScore laptopBest = bestAtDimension(scores, 384);
        EmbeddingBenchModelScore laptop = laptopBest != null ? laptopBest : quality;

        // Rows are excluded by name, so every row sharing the installable default's name is
        // skipped. With a single model nothing remains, and the quality row's name is used as the
        // loser.
        String loserName = scores.stream()
                .filter(score -> !score.model().name().equals(laptop.model().name()))
                .min(Comparator.comparingDouble(EmbeddingBenchRecommendation::meanRecall))
                .map(score -> score.model().name())
                .orElse(quality.model().name());

        // A 384-dimension row always fits, so this can be false only on the fallback path, when
        // the quality row reports more than 512 dimensions.
        boolean laptopFits = laptop.model().reportedDimensions() <= 512;
        boolean strictlyBetter = strictlyBeatsSiblings(laptop, scores);

        String rationale =
                "Installable default is the best 384-d row; quality override is the highest mean "
                        + "recall@5. Production stays on hash because this ticket does not ship a "
                        + "process-wide model.";
        // Also fires when the installable row has no same-width rivals, because
        // strictlyBeatsSiblings returns false in that case.
        if (!strictlyBetter) {
            rationale = rationale + " No 384-d model strictly dominated TR, EN and CROSS.";
        }
        if (!laptopFits) {
            rationale = rationale + " The leading row exceeds the laptop dimension budget.";
        }

        // changeProductionDefault is always false and productionDefault is always the constant.
        return new Decision(
                PRODUCTION_DEFAULT,
                false,
                laptop.model().name(),
                quality.model().name(),
                loserName,
                loserAdvice(loserName),
                rationale);
    }

    private static EmbeddingBenchModelScore bestAtDimension(List<EmbeddingBenchModelScore> scores,
                                                            int dimensions) {
        return scores.stream()
                .filter(score -> score.model().reportedDimensions() == dimensions)
                .max(Comparator.comparingDouble(EmbeddingBenchRecommendation::meanRecall))
                .orElse(null);
    }

    private static boolean strictlyBeatsSiblings(EmbeddingBenchModelScore candidate,
                                                 List<EmbeddingBenchModelScore> scores) {
        // Rivals are rows with the same reported width and a different name.
        List<EmbeddingBenchModelScore> rivals = scores.stream()
                .filter(score -> score.model().reportedDimensions()
                        == candidate.model().reportedDimensions())
                .filter(score -> !score.model().name().equals(candidate.model().name()))
                .toList();
        if (rivals.isEmpty()) {
            return false;
        }
        // Every slice in the enum must be scored for the candidate and each rival, or score
        // throws. A single slice where any rival is higher disqualifies the candidate; ties are
        // allowed.
        for (EmbeddingBenchModelScore rival : rivals) {
            for (EmbeddingBenchSlice slice : EmbeddingBenchSlice.values()) {
                if (candidate.score(slice).recallAt5()
                        < rival.score(slice).recallAt5()) {
                    return false;
                }
            }
        }
        // A candidate with no slice losses must still have a strictly higher mean than at least
        // one rival. Slices 0.8/0.7/0.6 against 0.8/0.7/0.6 give false, while 0.8/0.7/0.6 against
        // 0.8/0.6/0.6 give true.
        return rivals.stream().anyMatch(rival -> meanRecall(candidate) > meanRecall(rival));
    }

    private static String loserAdvice(String loserName) {
        // Substring tests run on the lowercased name in order, so the first match decides. A name
        // that matches none of them gets the lexical-baseline advice.
        String lower = loserName.toLowerCase(Locale.ROOT);
        if (lower.contains("me5") || lower.contains("e5")) {
            return "Do not install this small checkpoint for TR/EN retrieval; it lost to a token "
                    + "bag. Keep it only as a size experiment.";
        }
        if (lower.contains("bge")) {
            return "Use when 1024-d / ~1.2 GiB is acceptable and CROSS recall matters.";
        }
        return "Use as a lexical offline baseline when no embedding host is available.";
    }

    /**
     * Takes the plain average of recall@5 over the slices the model has. A model with no slices
     * scores 0.0.
     */
    static double meanRecall(EmbeddingBenchModelScore score) {
        return score.slices().stream()
                .mapToDouble(EmbeddingBenchSliceScore::recallAt5)
                .average()
                .orElse(0.0);
    }
}
