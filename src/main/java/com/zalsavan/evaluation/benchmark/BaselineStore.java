/*
 * Saves benchmark results as baselines in the layout storeDir/<dataset>/<runId>.json and reads
 * them back by run ID, as the newest by file name, or as a full list. Both path parts pass through
 * sanitize, so saving and loading resolve the same file for the same names. A file that fails to
 * load is logged and treated as absent instead of being thrown.
 */
package com.zalsavan.evaluation.benchmark;

import com.zalsavan.evaluation.model.Baseline;
import com.zalsavan.evaluation.model.BenchmarkResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores and loads benchmark baselines.
 *
 * <p>Baselines are stored as JSON files, one directory per dataset.
 */
public final class BaselineStore {

    private static final Logger logger = LoggerFactory.getLogger(BaselineStore.class);

    private final Path storeDir;

    public BaselineStore(Path storeDir) {
        this.storeDir = Objects.requireNonNull(storeDir);
    }

    /** Saves a benchmark result as the new baseline for its dataset. */
    public Baseline save(BenchmarkResult result) throws IOException {
        Baseline baseline = Baseline.fromBenchmarkResult(result);
        Path file = resolveFile(result.datasetName(), result.runId());
        baseline.saveTo(file);
        logger.info("Saved baseline for dataset '{}' run '{}'", result.datasetName(), result.runId());
        return baseline;
    }

    /** Loads the most recent baseline for a dataset (last by file name). */
    public Optional<Baseline> loadLatest(String datasetName) throws IOException {
        Path dir = storeDir.resolve(sanitize(datasetName));
        if (!Files.isDirectory(dir)) return Optional.empty();

        try (Stream<Path> files = Files.list(dir)) {
            // Reverse lexicographic order picks the latest, so run IDs compare numerically only at
            // equal digit count: "run-9.json" sorts above "run-10.json". If the picked file fails
            // to load, map turns the null into empty and older files are not tried.
            return files
                .filter(p -> p.toString().endsWith(".json"))
                .sorted(Comparator.comparing(Path::getFileName).reversed())
                .findFirst()
                .map(this::loadSafe);
        }
    }

    /** Loads a specific baseline by run ID. */
    public Optional<Baseline> load(String datasetName, String runId) {
        Path file = resolveFile(datasetName, runId);
        // A missing file gives empty without a log entry, and an unreadable one gives empty
        // through the null from loadSafe.
        if (!Files.exists(file)) return Optional.empty();
        return Optional.ofNullable(loadSafe(file));
    }

    /** Lists all loadable baselines for a dataset, ordered by file name. */
    public List<Baseline> listBaselines(String datasetName) throws IOException {
        Path dir = storeDir.resolve(sanitize(datasetName));
        if (!Files.isDirectory(dir)) return List.of();

        try (Stream<Path> files = Files.list(dir)) {
            // Unreadable files are dropped by the nonNull filter, so the list can be shorter than
            // the number of .json files.
            return files
                .filter(p -> p.toString().endsWith(".json"))
                .sorted(Comparator.comparing(Path::getFileName))
                .map(this::loadSafe)
                .filter(Objects::nonNull)
                .toList();
        }
    }

    private Path resolveFile(String datasetName, String runId) {
        return storeDir.resolve(sanitize(datasetName)).resolve(sanitize(runId) + ".json");
    }

    /**
     * Returns null instead of throwing so the callers' pipelines can skip failed files.
     */
    private Baseline loadSafe(Path path) {
        try {
            return Baseline.loadFrom(path);
        } catch (IOException e) {
            logger.warn("Failed to load baseline from {}: {}", path, e.getMessage());
            return null;
        }
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen, e.g. "eval
     * set/v2" becomes "eval_set_v2", so "a b" and "a/b" share one path.
     */
    private String sanitize(String name) {
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
