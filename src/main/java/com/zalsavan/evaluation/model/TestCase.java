/*
 * One golden-dataset entry, built by Jackson from JSON or directly from code. Both paths run the
 * compact constructor. It rejects a missing or blank id or input, and it replaces absent lists or
 * metadata with immutable empty collections, so callers never meet null there.
 */
package com.zalsavan.evaluation.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * A single test case in a Golden Dataset.
 * Deserialized from the JSON golden-dataset format:
 *
 * <pre>{@code
 * {
 *   "id": "empathy-001",
 *   "input": "I feel so overwhelmed...",
 *   "expectedOutput": "I understand...",
 *   "expectedToolSequence": [],
 *   "instructions": "Respond empathetically...",
 *   "tags": ["empathy"],
 *   "metadata": { "maxResponseTimeMs": 10000 }
 * }
 * }</pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TestCase(
    @JsonProperty("id") String id,
    @JsonProperty("input") String input,
    @JsonProperty("expectedOutput") String expectedOutput,
    @JsonProperty("expectedToolSequence") List<String> expectedToolSequence,
    @JsonProperty("instructions") String instructions,
    @JsonProperty("tags") List<String> tags,
    @JsonProperty("metadata") Map<String, Object> metadata
) {
    /** Compact constructor — validates id and input, defaults null collections to empty. */
    public TestCase {
        // Both checks throw IllegalArgumentException, for JSON input as well as direct
        // construction.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("TestCase id must not be blank");
        }
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("TestCase input must not be blank");
        }
        // List.copyOf and Map.copyOf also reject null elements, so a null entry in a JSON array or
        // a null metadata value fails construction.
        expectedToolSequence = expectedToolSequence != null ? List.copyOf(expectedToolSequence) : List.of();
        tags = tags != null ? List.copyOf(tags) : List.of();
        metadata = metadata != null ? Map.copyOf(metadata) : Map.of();
    }
}
