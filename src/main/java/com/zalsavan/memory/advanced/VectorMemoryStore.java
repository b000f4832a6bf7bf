package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * In-memory vector store that ranks entries by cosine similarity to a query vector.
 */
public final class VectorMemoryStore {

    private record Indexed(MemoryEntry entry, float[] vector) {}

    private final Map<String, Indexed> entries = new LinkedHashMap<>();

    /** The store is built for one embedder, whose vectors the caller passes to {@link #add}. */
    public VectorMemoryStore(EmbeddingFunction embeddingFunction) {
        Objects.requireNonNull(embeddingFunction, "embeddingFunction");
    }

    /** Adds an entry with its precomputed vector; an entry with the same id is replaced. */
    public void add(MemoryEntry entry, float[] vector) {
        entries.put(entry.id(), new Indexed(entry, vector));
    }

    public int size() {
        return entries.size();
    }

    /** Returns up to {@code k} entries, most similar first. */
    public List<ScoredEntry> searchByVector(float[] query, int k) {
        return entries.values().stream()
                .map(indexed -> new ScoredEntry(indexed.entry(), cosine(query, indexed.vector())))
                .sorted(Comparator.comparingDouble(ScoredEntry::score).reversed())
                .limit(k)
                .toList();
    }

    /** Cosine similarity over the shared length; a zero vector gives 0. */
    private static double cosine(float[] a, float[] b) {
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }
}
