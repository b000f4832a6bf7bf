/*
 * One model row for the benchmark: a name, its vector widths, the storage cost per document, and
 * the embedders for the query and document sides. Every factory goes through the compact
 * constructor, which requires bytesPerDoc to equal reportedDimensions float32 values. The of
 * overloads compute that number themselves, and ollama uses one client's embedQuery method for
 * queries and the client itself for documents.
 */
package com.zalsavan.evaluation.rag.embedding;

import com.zalsavan.memory.advanced.EmbeddingFunction;

import java.util.Objects;

/**
 * One model entry in the embedding benchmark harness.
 *
 * @param name stable report name
 * @param nativeDimensions model-native vector width
 * @param reportedDimensions dimensions reported for this row
 * @param bytesPerDoc float32 payload size for one document vector
 * @param queryEmbedder query-side embedder
 * @param documentEmbedder document-side embedder
 */
public record EmbeddingBenchModel(
        String name,
        int nativeDimensions,
        int reportedDimensions,
        int bytesPerDoc,
        EmbeddingFunction queryEmbedder,
        EmbeddingFunction documentEmbedder
) {

    /**
     * The null checks run first, so the isBlank call on name cannot throw NullPointerException.
     */
    public EmbeddingBenchModel {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(queryEmbedder, "queryEmbedder");
        Objects.requireNonNull(documentEmbedder, "documentEmbedder");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must be non-blank");
        }
        // Only positivity is checked. The two widths are never compared with each other, so the
        // reported width may differ from the native one.
        if (nativeDimensions <= 0 || reportedDimensions <= 0) {
            throw new IllegalArgumentException("dimensions must be positive");
        }
        // For example, 384 reported dimensions require 384 * 4 = 1536 bytes.
        if (bytesPerDoc != reportedDimensions * Float.BYTES) {
            throw new IllegalArgumentException("bytesPerDoc must be reportedDimensions * 4");
        }
    }

    /**
     * @param name stable report name
     * @param nativeDimensions native vector width
     * @param embedder same embedder for query and document sides
     * @return model row using {@code nativeDimensions}
     */
    public static EmbeddingBenchModel of(String name, int nativeDimensions, EmbeddingFunction embedder) {
        // Uses one embedder for both sides and reports the native width, so bytesPerDoc is
        // nativeDimensions * 4.
        return of(name, nativeDimensions, nativeDimensions, embedder, embedder);
    }

    /**
     * @param name stable report name
     * @param nativeDimensions native vector width
     * @param reportedDimensions dimensions to report in the table
     * @param queryEmbedder query-side embedder
     * @param documentEmbedder document-side embedder
     * @return model row with explicit query/document embedders
     */
    public static EmbeddingBenchModel of(
            String name,
            int nativeDimensions,
            int reportedDimensions,
            EmbeddingFunction queryEmbedder,
            EmbeddingFunction documentEmbedder) {
        // bytesPerDoc is derived from reportedDimensions here, so the constructor's size check
        // always holds on this path.
        return new EmbeddingBenchModel(
                name,
                nativeDimensions,
                reportedDimensions,
                reportedDimensions * Float.BYTES,
                queryEmbedder,
                documentEmbedder);
    }

    /**
     * @param name stable report name
     * @param nativeDimensions native vector width
     * @param client Ollama-backed embedder used by this benchmark harness
     * @return model row embedding queries via {@code embedQuery} and documents via the client itself
     */
    public static EmbeddingBenchModel ollama(String name, int nativeDimensions, OllamaEmbeddingFunction client) {
        // Queries go through embedQuery and documents go through the client as an
        // EmbeddingFunction, so the client can treat the two sides differently.
        return of(name, nativeDimensions, nativeDimensions, client::embedQuery, client);
    }
}
