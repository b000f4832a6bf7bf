/*
 * Snapshots a benchmark run's per-evaluator aggregate scores as a JSON file and reads them back
 * later. fromBenchmarkResult copies the dataset name, run id, end time and aggregate scores and
 * leaves metadata empty. saveTo and loadFrom share one static ObjectMapper, so a timestamp written
 * by one is parsed back by the other.
 */
package com.zalsavan.evaluation.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

/**
 * Persisted score baseline for regression detection, stored as JSON.
 *
 * <p>Unknown JSON fields are ignored so that newer files can still be read.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Baseline(
    @JsonProperty("datasetName")   String datasetName,
    @JsonProperty("runId")         String runId,
    @JsonProperty("timestamp")     Instant timestamp,
    @JsonProperty("scores")        Map<String, Double> scores,
    @JsonProperty("metadata")      Map<String, Object> metadata
) {
    /**
     * Registering JavaTimeModule lets the mapper handle the Instant field. Disabling
     * WRITE_DATES_AS_TIMESTAMPS writes it as an ISO-8601 string rather than a number.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /** Creates a baseline from a BenchmarkResult. */
    public static Baseline fromBenchmarkResult(BenchmarkResult result) {
        // The run's end time, not its start, becomes the baseline timestamp, and metadata starts
        // as an immutable empty map.
        return new Baseline(
            result.datasetName(),
            result.runId(),
            result.endTime(),
            result.aggregateScores(),
            Map.of()
        );
    }

    /** Persists this baseline to a JSON file. */
    public void saveTo(Path path) throws IOException {
        // getParent returns null for a bare file name such as "baseline.json". In that case no
        // directories are created and the file is written relative to the working directory.
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Any existing file at the path is overwritten.
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), this);
    }

    /** Loads a baseline from a JSON file. */
    public static Baseline loadFrom(Path path) throws IOException {
        // Reads the whole file as a string before parsing. Fields that are not in the record are
        // skipped because of the class annotation.
        return MAPPER.readValue(Files.readString(path), Baseline.class);
    }
}
