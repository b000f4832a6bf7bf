/*
 * Groups one model's per-slice scores. score looks up a single slice and bySlice indexes them all;
 * both assume each slice appears at most once.
 */
package com.zalsavan.evaluation.rag.embedding;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Aggregated scores for one model across all slices shown in the report.
 *
 * @param model benchmarked model row
 * @param slices immutable per-slice scores
 */
public record EmbeddingBenchModelScore(
        EmbeddingBenchModel model,
        List<EmbeddingBenchSliceScore> slices
) {

    public EmbeddingBenchModelScore {
        Objects.requireNonNull(model, "model");
        // Stores an immutable copy; List.copyOf throws on null elements.
        slices = List.copyOf(Objects.requireNonNull(slices, "slices"));
    }

    /**
     * Returns the first entry for the slice, or throws IllegalArgumentException if the slice is
     * absent. Because of this, the recommendation's dominance check needs every slice to be
     * present.
     */
    public EmbeddingBenchSliceScore score(EmbeddingBenchSlice slice) {
        return slices.stream()
                .filter(item -> item.slice() == slice)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no score for " + slice));
    }

    public Map<EmbeddingBenchSlice, EmbeddingBenchSliceScore> bySlice() {
        // toUnmodifiableMap throws IllegalStateException if two entries have the same slice.
        return slices.stream().collect(Collectors.toUnmodifiableMap(
                EmbeddingBenchSliceScore::slice,
                score -> score));
    }
}
