package com.zalsavan.evaluation.rag.embedding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.memory.advanced.EmbeddingFunction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Objects;

/**
 * Embeds texts with a model served by an Ollama server ({@code POST <baseUrl>/api/embed}).
 *
 * <p>Documents ({@link #embed}) and queries ({@link #embedQuery}) each get their own prefix: e5
 * models want {@code "passage: "} and {@code "query: "}, most other models none.
 */
public final class OllamaEmbeddingFunction implements EmbeddingFunction {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient http = HttpClient.newHttpClient();
    private final URI endpoint;
    private final String model;
    private final String queryPrefix;
    private final String documentPrefix;

    /**
     * @param baseUrl        server address, e.g. {@code http://127.0.0.1:11434}
     * @param model          model name, e.g. {@code multilingual-e5-small}
     * @param queryPrefix    prepended to every query
     * @param documentPrefix prepended to every document
     */
    public OllamaEmbeddingFunction(String baseUrl, String model, String queryPrefix, String documentPrefix) {
        this.endpoint = URI.create(baseUrl.replaceAll("/+$", "") + "/api/embed");
        this.model = Objects.requireNonNull(model, "model");
        this.queryPrefix = Objects.requireNonNull(queryPrefix, "queryPrefix");
        this.documentPrefix = Objects.requireNonNull(documentPrefix, "documentPrefix");
    }

    /** Embeds a document. */
    @Override
    public float[] embed(String text) {
        return request(documentPrefix + text);
    }

    /** Embeds a query. */
    public float[] embedQuery(String text) {
        return request(queryPrefix + text);
    }

    private float[] request(String input) {
        try {
            String body = MAPPER.writeValueAsString(Map.of("model", model, "input", input));
            HttpRequest request = HttpRequest.newBuilder(endpoint)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("Ollama embed failed with HTTP " + response.statusCode()
                        + ": " + response.body());
            }
            JsonNode vector = MAPPER.readTree(response.body()).path("embeddings").path(0);
            if (!vector.isArray() || vector.isEmpty()) {
                throw new IllegalStateException("Ollama answer has no embeddings: " + response.body());
            }
            float[] out = new float[vector.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = (float) vector.get(i).asDouble();
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException("Ollama embed request to " + endpoint + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while calling " + endpoint, e);
        }
    }
}
