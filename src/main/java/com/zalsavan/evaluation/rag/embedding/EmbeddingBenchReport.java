/*
 * Renders bench scores and a recommendation decision as one Markdown document: a fixed heading and
 * fixture note, a table with one row per model and slice, then a bullet list of the decision
 * fields. Rows follow the order of the scores list and of each model's slice list, and every
 * fractional number goes through one fixed three-decimal format.
 */
package com.zalsavan.evaluation.rag.embedding;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Markdown rendering for the embedding bench. */
public final class EmbeddingBenchReport {
    private EmbeddingBenchReport() {}

    public static String markdown(List<EmbeddingBenchModelScore> scores,
                                  EmbeddingBenchRecommendation.Decision decision) {
        Objects.requireNonNull(scores, "scores");
        Objects.requireNonNull(decision, "decision");
        StringBuilder out = new StringBuilder();
        // The fixture description below is literal text; none of it is computed from the scores
        // passed in.
        out.append("# Embedding bench (TAN-2998)\n\n");
        out.append("Fixture: 50 TR + 50 EN same-fact pairs and 10 cross-lingual probes. ");
        out.append("Index is the union of gold documents. Metric: recall@5 and MRR.\n\n");
        out.append("| model | dim | bytes/doc | slice | n | recall@5 | MRR | p50 embed ms |\n");
        out.append("| --- | ---: | ---: | --- | ---: | ---: | ---: | ---: |\n");
        // A model whose slice list is empty adds no rows, and an empty scores list yields only the
        // table header.
        for (EmbeddingBenchModelScore score : scores) {
            for (EmbeddingBenchSliceScore slice : score.slices()) {
                // Model-level columns (name, dim, bytes/doc) repeat on every slice row of the same
                // model.
                out.append("| ").append(score.model().name())
                        .append(" | ").append(score.model().reportedDimensions())
                        .append(" | ").append(score.model().bytesPerDoc())
                        .append(" | ").append(slice.slice().name())
                        .append(" | ").append(slice.queries())
                        .append(" | ").append(fmt(slice.recallAt5()))
                        .append(" | ").append(fmt(slice.mrr()))
                        .append(" | ").append(fmt(slice.embedLatencyP50Ms()))
                        .append(" |\n");
            }
        }
        out.append("\n");
        out.append("- Production default: `").append(decision.productionDefault()).append("`\n");
        out.append("- Change production default: `").append(decision.changeProductionDefault()).append("`\n");
        out.append("- Installable default: `").append(decision.installableDefault()).append("`\n");
        out.append("- Quality override: `").append(decision.qualityOverride()).append("`\n");
        // The loser name and the case where it still helps share one bullet, joined by an em dash.
        out.append("- Loser: `").append(decision.loser()).append("` — ")
                .append(decision.loserStillUsefulWhen()).append('\n');
        out.append("- Rationale: ").append(decision.rationale()).append('\n');
        return out.toString();
    }

    /**
     * Locale.ROOT keeps '.' as the decimal mark whatever the default locale is, so the table stays
     * parseable; for example 2/3 renders as "0.667".
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
