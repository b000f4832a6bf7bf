package com.zalsavan.evaluation.rag.embedding;

/** Score for one language slice. */
public record EmbeddingBenchSliceScore(EmbeddingBenchSlice slice,
                                       int queries,
                                       double recallAt5,
                                       double mrr,
                                       double embedLatencyP50Ms) {
}
