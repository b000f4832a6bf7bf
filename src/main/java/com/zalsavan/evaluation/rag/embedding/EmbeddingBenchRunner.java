/*
 * Scores each embedding model on one shared pair corpus: per model it builds a fresh vector store,
 * indexes every distinct gold document with the document embedder, then for each language slice
 * embeds every query with the query embedder and ranks the whole store. A query counts as a hit
 * when its gold document sits within the top five, and its reciprocal rank feeds MRR. Models are
 * handled one after another and independently, and the results come back as an unmodifiable list
 * in input order.
 */
package com.zalsavan.evaluation.rag.embedding;

import com.zalsavan.evaluation.benchmark.StatisticalAnalyzer;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.VectorMemoryStore;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Builds a temporary vector store per model and scores the fixed pair corpus. */
public final class EmbeddingBenchRunner {
    /**
     * Cutoff for recall and also the minimum search depth passed to the store.
     */
    public static final int TOP_K = 5;

    /**
     * The same corpus serves every model, so all models see identical documents and queries.
     */
    private final EmbeddingBenchCorpus corpus;

    public EmbeddingBenchRunner(EmbeddingBenchCorpus corpus) {
        this.corpus = Objects.requireNonNull(corpus, "corpus");
    }

    public List<EmbeddingBenchModelScore> run(List<EmbeddingBenchModel> models) {
        Objects.requireNonNull(models, "models");
        // An empty model list is rejected instead of producing an empty result.
        if (models.isEmpty()) {
            throw new IllegalArgumentException("at least one model is required");
        }
        List<EmbeddingBenchModelScore> scores = new ArrayList<>(models.size());
        for (EmbeddingBenchModel model : models) {
            scores.add(runOne(model));
        }
        return List.copyOf(scores);
    }

    private EmbeddingBenchModelScore runOne(EmbeddingBenchModel model) {
        // A new store per model keeps vectors from different models from ever being ranked
        // together.
        VectorMemoryStore store = new VectorMemoryStore(model.documentEmbedder());
        Map<String, String> documents = uniqueDocuments();
        List<Double> indexLatencies = new ArrayList<>(documents.size());
        for (Map.Entry<String, String> document : documents.entrySet()) {
            // Only the embed call is timed; store.add falls outside the measured span.
            long start = System.nanoTime();
            float[] vector = model.documentEmbedder().embed(document.getValue());
            // Nanoseconds to milliseconds, e.g. 2_500_000 ns becomes 2.5 ms.
            indexLatencies.add((System.nanoTime() - start) / 1_000_000.0);
            store.add(new MemoryEntry(document.getKey(), document.getValue(), MemoryTier.SEMANTIC), vector);
        }

        List<EmbeddingBenchSliceScore> slices = new ArrayList<>();
        for (EmbeddingBenchSlice slice : EmbeddingBenchSlice.values()) {
            // Every slice receives the same indexing latencies, so each slice's p50 also includes
            // all indexing times.
            slices.add(scoreSlice(model, store, slice, indexLatencies));
        }
        return new EmbeddingBenchModelScore(model, slices);
    }

    private EmbeddingBenchSliceScore scoreSlice(EmbeddingBenchModel model,
                                                VectorMemoryStore store,
                                                EmbeddingBenchSlice slice,
                                                List<Double> indexLatencies) {
        List<EmbeddingBenchPair> pairs = corpus.pairs(slice);
        int hits = 0;
        List<Double> reciprocalRanks = new ArrayList<>(pairs.size());
        List<Double> queryLatencies = new ArrayList<>(pairs.size());
        for (EmbeddingBenchPair pair : pairs) {
            long start = System.nanoTime();
            float[] query = model.queryEmbedder().embed(pair.query());
            queryLatencies.add((System.nanoTime() - start) / 1_000_000.0);
            // Asking for at least the whole store lets rankOf find the gold document even past
            // rank five; a document at rank 7 adds 1/7 to MRR but is not a hit.
            List<ScoredEntry> ranked = store.searchByVector(query, Math.max(TOP_K, store.size()));
            int rank = rankOf(ranked, pair.documentId());
            if (rank > 0 && rank <= TOP_K) {
                hits++;
            }
            // A gold document missing from the ranking contributes 0 to MRR.
            reciprocalRanks.add(rank > 0 ? 1.0 / rank : 0.0);
        }
        // The median is taken over indexing and query timings together, e.g. 100 index timings
        // plus 50 query timings give a median of 150 values.
        List<Double> latencies = new ArrayList<>(indexLatencies.size() + queryLatencies.size());
        latencies.addAll(indexLatencies);
        latencies.addAll(queryLatencies);
        double p50 = StatisticalAnalyzer.analyze(latencies).median();
        return new EmbeddingBenchSliceScore(
                slice,
                pairs.size(),
                pairs.isEmpty() ? 0.0 : (double) hits / pairs.size(),
                pairs.isEmpty() ? 0.0 : reciprocalRanks.stream().mapToDouble(Double::doubleValue).average().orElse(0.0),
                p50);
    }

    /**
     * Keyed by document id in first-seen order; putIfAbsent keeps the first text when several
     * pairs share an id.
     */
    private Map<String, String> uniqueDocuments() {
        Map<String, String> documents = new LinkedHashMap<>();
        for (EmbeddingBenchPair pair : corpus.pairs()) {
            documents.putIfAbsent(pair.documentId(), pair.document());
        }
        return documents;
    }

    /**
     * Returns the 1-based position of the first entry with the given id, or -1 when none matches.
     */
    private static int rankOf(List<ScoredEntry> ranked, String documentId) {
        for (int i = 0; i < ranked.size(); i++) {
            if (documentId.equals(ranked.get(i).entry().id())) {
                return i + 1;
            }
        }
        return -1;
    }
}
