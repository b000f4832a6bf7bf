package com.zalsavan.evaluation.rag.embedding;

/** Language slice of the bench fixture. */
public enum EmbeddingBenchSlice {
    TR,
    EN,
    /**
     * CROSS holds the cross-lingual probes, whose query and document are in different languages.
     */
    CROSS
}
