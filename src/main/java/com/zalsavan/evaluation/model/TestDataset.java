/*
 * A named, versioned list of TestCase entries, loaded from a file or from a classpath resource
 * through one shared ObjectMapper. Every instance passes through the compact constructor, so name
 * is present and cases is an immutable, non-null list. filterByTag builds a new dataset that holds
 * the matching subset under a derived name.
 */
package com.zalsavan.evaluation.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * A golden dataset — a named collection of {@link TestCase} items with metadata.
 * Can be deserialized from a JSON file or a classpath resource.
 *
 * <pre>{@code
 * TestDataset ds = TestDataset.fromClasspath("golden-datasets/tsi-golden.json");
 * TestDataset priorities = ds.filterByTag("priorities");
 * }</pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TestDataset(
    @JsonProperty("name") String name,
    @JsonProperty("description") String description,
    @JsonProperty("version") String version,
    @JsonProperty("cases") List<TestCase> cases
) {
    /**
     * A plain mapper is enough here because the record holds only strings, lists and nested
     * records.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Compact constructor — name is required, cases default to empty. */
    public TestDataset {
        // Throws NullPointerException, including when a JSON file has no "name" field.
        Objects.requireNonNull(name, "Dataset name must not be null");
        cases = cases != null ? List.copyOf(cases) : List.of();
    }

    /** Loads a dataset from a JSON file path. */
    public static TestDataset fromFile(Path path) throws IOException {
        // Files.readString decodes the file as UTF-8.
        String json = Files.readString(path);
        return MAPPER.readValue(json, TestDataset.class);
    }

    /** Loads a dataset from the classpath (e.g. "golden-datasets/tsi-golden.json"). */
    public static TestDataset fromClasspath(String resource) throws IOException {
        // ClassLoader resource names take no leading slash. try-with-resources closes the stream
        // once parsing ends or fails.
        try (var is = TestDataset.class.getClassLoader().getResourceAsStream(resource)) {
            if (is == null) throw new IOException("Resource not found: " + resource);
            return MAPPER.readValue(is, TestDataset.class);
        }
    }

    /** @return a filtered copy containing only cases that have the given tag. */
    public TestDataset filterByTag(String tag) {
        // Matching uses List.contains, so it is exact and case-sensitive. Case order is kept, and
        // when nothing matches the result is an empty dataset, not an error.
        List<TestCase> filtered = cases.stream()
            .filter(tc -> tc.tags().contains(tag))
            .toList();
        // For example, dataset "golden" filtered by "empathy" is named "golden[tag=empathy]".
        // Filtering the result again appends a second suffix.
        return new TestDataset(name + "[tag=" + tag + "]", description, version, filtered);
    }

    /** @return the number of test cases. */
    public int size() { return cases.size(); }
}
