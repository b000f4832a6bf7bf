/*
 * Checks that BaselineStore keeps saved results apart by dataset and reads them back through three
 * paths: the latest run, a run by id, and the full list. The dataset name "golden/set" is stored
 * under the directory golden_set. A file there that does not parse is left out of every read, and
 * an unknown dataset or run id reads as empty instead of throwing.
 */
package com.zalsavan.evaluation.benchmark;

import com.zalsavan.evaluation.model.Baseline;
import com.zalsavan.evaluation.model.BenchmarkResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class BaselineStoreTest {

    static BenchmarkResult result(String dataset, String runId, double mean) {
        return new BenchmarkResult(dataset, runId, Instant.parse("2026-01-01T00:00:00Z"),
                Instant.parse("2026-01-01T00:01:00Z"), List.of(), Map.of("exact_mean", mean));
    }

    @Test
    void savesAndReadsBaselinesPerDataset(@TempDir Path dir) throws IOException {
        BaselineStore store = new BaselineStore(dir);
        store.save(result("golden/set", "run-1", 0.5));
        store.save(result("golden/set", "run-2", 0.7));
        store.save(result("other", "run-3", 0.9));
        // A file in the dataset's directory that is not JSON; the reads below still succeed and
        // list only run-1 and run-2, so such a file is skipped.
        Files.writeString(dir.resolve("golden_set/run-0.json"), "not json");

        Baseline latest = store.loadLatest("golden/set").orElseThrow();
        assertEquals("run-2", latest.runId());
        assertEquals(Instant.parse("2026-01-01T00:01:00Z"), latest.timestamp());
        assertEquals(Map.of("exact_mean", 0.7), latest.scores());
        assertEquals(0.5, store.load("golden/set", "run-1").orElseThrow().scores().get("exact_mean"));
        // The list holds only this dataset's two valid runs, in order; run-3 belongs to "other"
        // and is not listed.
        assertEquals(List.of("run-1", "run-2"),
                store.listBaselines("golden/set").stream().map(Baseline::runId).toList());

        // An unknown run id, or a dataset that has never been saved, gives an empty Optional or an
        // empty list and raises no error.
        assertEquals(Optional.empty(), store.load("golden/set", "run-9"));
        assertEquals(Optional.empty(), store.loadLatest("unknown"));
        assertEquals(List.of(), store.listBaselines("unknown"));
    }
}
