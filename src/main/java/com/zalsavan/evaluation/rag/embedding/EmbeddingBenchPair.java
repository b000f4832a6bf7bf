/*
 * One benchmark row. The constructor throws NullPointerException for a null field and
 * IllegalArgumentException for a blank one, so every row, including those the corpus parser
 * builds, carries usable text and ids.
 */
package com.zalsavan.evaluation.rag.embedding;

import java.util.Objects;

/**
 * One query/document row in the embedding-bench corpus.
 *
 * @param id stable row id
 * @param slice benchmark slice
 * @param query text embedded on the query side
 * @param document text embedded on the document side
 * @param documentId stable id of the gold document
 */
public record EmbeddingBenchPair(
        String id,
        EmbeddingBenchSlice slice,
        String query,
        String document,
        String documentId
) {

    public EmbeddingBenchPair {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(documentId, "documentId");
        // The blank check runs only after every null check has passed, and its message includes
        // the row id.
        if (id.isBlank() || query.isBlank() || document.isBlank() || documentId.isBlank()) {
            throw new IllegalArgumentException("pair fields must be non-blank: " + id);
        }
    }
}
