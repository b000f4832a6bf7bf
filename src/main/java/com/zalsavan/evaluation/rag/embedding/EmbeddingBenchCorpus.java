/*
 * Parses a bilingual fixture into the rows that an embedding benchmark scores. Each fact yields an
 * EN row and a TR row, each pairing the fact's query with its own document in that language. Each
 * cross entry pairs one language's query with the other language's document for the same fact,
 * giving a CROSS row. parse checks minimum counts and required fields and throws
 * IllegalArgumentException on malformed input. loadDefault applies parse to the bundled resource.
 */
package com.zalsavan.evaluation.rag.embedding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Loads the Turkish/English embedding-bench fixture from the classpath.
 */
public final class EmbeddingBenchCorpus {

    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
     * than from this class's package.
     */
    public static final String CLASSPATH_RESOURCE = "/embedding-bench/tr-en-pairs.json";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<EmbeddingBenchPair> pairs;

    /**
     * The list is copied, so later changes to the caller's list do not affect the corpus.
     */
    EmbeddingBenchCorpus(List<EmbeddingBenchPair> pairs) {
        this.pairs = List.copyOf(pairs);
    }

    /**
     * @return corpus loaded from the default fixture on the classpath
     */
    public static EmbeddingBenchCorpus loadDefault() {
        // A missing resource raises IllegalStateException and a read failure raises
        // UncheckedIOException. Validation errors from parse pass through unchanged as
        // IllegalArgumentException.
        try (InputStream in = EmbeddingBenchCorpus.class.getResourceAsStream(CLASSPATH_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing classpath resource " + CLASSPATH_RESOURCE);
            }
            return parse(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read " + CLASSPATH_RESOURCE, e);
        }
    }

    static EmbeddingBenchCorpus parse(InputStream in) throws IOException {
        JsonNode root = MAPPER.readTree(in);
        Map<String, JsonNode> facts = new LinkedHashMap<>();
        // If "facts" is absent, path() returns a missing node that iterates as empty, and the
        // 50-fact check then fails. Facts are keyed by id, so a repeated id replaces the earlier
        // fact and the count below is of distinct ids.
        for (JsonNode fact : root.path("facts")) {
            String id = text(fact, "id");
            facts.put(id, fact);
        }
        if (facts.size() < 50) {
            throw new IllegalArgumentException(
                    "fixture must contain at least 50 facts, found " + facts.size());
        }

        List<EmbeddingBenchPair> pairs = new ArrayList<>();
        for (JsonNode fact : facts.values()) {
            String id = text(fact, "id");
            // For example, fact "f1" yields rows "f1/en" and "f1/tr" whose gold document ids are
            // "f1:en" and "f1:tr".
            pairs.add(pair(id + "/en", EmbeddingBenchSlice.EN, fact.path("en"), id + ":en"));
            pairs.add(pair(id + "/tr", EmbeddingBenchSlice.TR, fact.path("tr"), id + ":tr"));
        }

        // A missing "cross" node has size 0, so an absent array fails this check.
        JsonNode cross = root.path("cross");
        if (cross.size() < 10) {
            throw new IllegalArgumentException(
                    "fixture must contain at least 10 cross pairs, found " + cross.size());
        }
        for (JsonNode item : cross) {
            String factId = text(item, "factId");
            JsonNode fact = facts.get(factId);
            if (fact == null) {
                throw new IllegalArgumentException("cross pair references unknown fact " + factId);
            }
            // Lowercasing with Locale.ROOT turns "EN" into "en" whatever the default locale, so
            // the value matches the fact's field names and the document ids built above. A
            // language with no matching field makes text() throw.
            String queryLang = text(item, "queryLang").toLowerCase(Locale.ROOT);
            String docLang = text(item, "docLang").toLowerCase(Locale.ROOT);
            if (queryLang.equals(docLang)) {
                throw new IllegalArgumentException(
                        "cross pair " + text(item, "id") + " is not cross-lingual");
            }
            // The gold document id follows the monolingual format. For example, factId "f1" with
            // docLang "tr" gives "f1:tr", the same document the TR row for f1 uses.
            pairs.add(new EmbeddingBenchPair(
                    text(item, "id"),
                    EmbeddingBenchSlice.CROSS,
                    text(fact.path(queryLang), "query"),
                    text(fact.path(docLang), "document"),
                    factId + ":" + docLang));
        }
        return new EmbeddingBenchCorpus(pairs);
    }

    /**
     * @return all immutable benchmark rows
     */
    public List<EmbeddingBenchPair> pairs() {
        return pairs;
    }

    /**
     * @param slice requested slice
     * @return rows belonging to {@code slice}
     */
    public List<EmbeddingBenchPair> pairs(EmbeddingBenchSlice slice) {
        Objects.requireNonNull(slice, "slice");
        // Builds a new immutable list on each call, in corpus order. The list is empty when no row
        // has that slice.
        return pairs.stream().filter(pair -> pair.slice() == slice).toList();
    }

    /**
     * Counts every row: two per fact plus one per cross entry. For example, 50 facts and 10 cross
     * entries give 110.
     */
    public int size() {
        return pairs.size();
    }

    private static EmbeddingBenchPair pair(String id, EmbeddingBenchSlice slice, JsonNode node,
                                             String documentId) {
        return new EmbeddingBenchPair(id, slice, text(node, "query"), text(node, "document"),
                documentId);
    }

    /**
     * Rejects a field that is absent, not a JSON string (numbers included) or blank. The error
     * message names the field, and node.get returns null when called on a missing node.
     */
    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new IllegalArgumentException("missing text field '" + field + "'");
        }
        return value.asText();
    }
}
