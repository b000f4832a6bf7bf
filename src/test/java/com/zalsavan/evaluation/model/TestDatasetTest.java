/*
 * Checks TestDataset loading from the classpath and from a file, filtering by tag, and the refusal
 * of invalid cases.
 */
package com.zalsavan.evaluation.model;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TestDatasetTest {

    @Test
    void loadsFromClasspathAndFiltersByTag() throws IOException {
        TestDataset dataset = TestDataset.fromClasspath("golden/sample.json");
        assertEquals(3, dataset.size());
        // A JSON array in metadata comes back as a Java List.
        assertEquals(List.of("name"), dataset.cases().get(2).metadata().get("required_fields"));

        // Filtering yields a new dataset named after the source with a [tag=...] suffix and keeps
        // matching cases in their original order.
        TestDataset greetings = dataset.filterByTag("greeting");
        assertEquals("sample[tag=greeting]", greetings.name());
        assertEquals(List.of("c1", "c3"), greetings.cases().stream().map(TestCase::id).toList());
        assertThrows(IOException.class, () -> TestDataset.fromClasspath("golden/missing.json"));
    }

    @Test
    void fromFileRefusesBlankIdOrInput(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("ds.json");
        Files.writeString(file, """
                {"name": "d", "cases": [{"id": "a", "input": "q", "tags": ["t"]}]}""");
        assertEquals("a", TestDataset.fromFile(file).cases().getFirst().id());

        Files.writeString(file, """
                {"name": "d", "cases": [{"id": " ", "input": "q"}]}""");
        // A blank id read from a file surfaces as IOException, whereas the TestCase constructor
        // itself rejects an empty input with IllegalArgumentException.
        assertThrows(IOException.class, () -> TestDataset.fromFile(file));
        assertThrows(IllegalArgumentException.class,
                () -> new TestCase("a", "", null, null, null, null, null));
    }
}
