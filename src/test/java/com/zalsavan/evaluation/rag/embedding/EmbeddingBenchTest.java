/*
 * Runs the embedding benchmark end to end against an in-process HTTP server that mimics Ollama's
 * /api/embed, then checks corpus validation and the model recommendation on their own. The server
 * stores every request body in requests and answers with bag-of-words vectors, so the tests can
 * assert both what the client sent and how a word-overlap model ranks. Each test that needs a
 * server starts one through serve, and it is stopped after that test. Corpus fixtures are built as
 * JSON trees and changed by a callback before parsing, and recommendation inputs are hand-made
 * scores.
 */
package com.zalsavan.evaluation.rag.embedding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class EmbeddingBenchTest {

    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Filled on the server's handler thread, hence the synchronized add, and read by the test
     * method once the run returns.
     */
    final List<JsonNode> requests = new ArrayList<>();
    HttpServer server;

    /** Word counts hashed into 384 buckets. */
    static float[] bagOfWords(String text) {
        // The 384 length matches the dimension declared for e5-small below. floorMod keeps
        // negative hash codes inside 0..383, where % would give a negative index.
        float[] vector = new float[384];
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) vector[Math.floorMod(word.hashCode(), 384)] += 1;
        }
        return vector;
    }

    /** An Ollama-shaped server on 127.0.0.1 that answers with the given status and bag-of-words vectors. */
    String serve(int status) throws IOException {
        // Port 0 lets the system pick a free port, which is read back into the returned URL, so no
        // fixed port is needed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/embed", exchange -> {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            synchronized (requests) { requests.add(request); }
            byte[] body = MAPPER.writeValueAsBytes(Map.of("model", request.get("model").asText(),
                    "embeddings", List.of(bagOfWords(request.get("input").asText()))));
            // The given status goes out with a full vector body, so a 500 reply still carries
            // well-formed JSON and the client has to fail on the status alone.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    void benchesModelsOnTheBundledFixture() throws IOException {
        EmbeddingBenchCorpus corpus = EmbeddingBenchCorpus.loadDefault();
        // The bundled fixture holds 110 pairs, 10 of them CROSS and, as asserted below, 50 of them
        // EN.
        assertEquals(110, corpus.size());
        assertEquals(10, corpus.pairs(EmbeddingBenchSlice.CROSS).size());

        // The two prefixes are put in front of query and document text, and the assertions below
        // find them in the recorded inputs.
        var client = new OllamaEmbeddingFunction(serve(200), "e5-small", "query: ", "passage: ");
        // The flat model returns the same one-element vector for every text, so it cannot tell
        // documents apart and has to come out as the loser.
        List<EmbeddingBenchModelScore> scores = new EmbeddingBenchRunner(corpus).run(List.of(
                EmbeddingBenchModel.ollama("e5-small", 384, client),
                EmbeddingBenchModel.of("flat", 1024, text -> new float[] {1f})));

        // Every request names the configured model, queries arrive with the "query: " prefix, and
        // exactly 100 inputs carry the passage prefix.
        assertTrue(requests.stream().allMatch(r -> r.get("model").asText().equals("e5-small")));
        assertTrue(requests.stream().anyMatch(r -> r.get("input").asText().equals("query: What is the capital of France?")));
        assertEquals(100, requests.stream().filter(r -> r.get("input").asText().startsWith("passage: ")).count());
        EmbeddingBenchSliceScore english = scores.getFirst().score(EmbeddingBenchSlice.EN);
        assertEquals(50, english.queries());
        // These are loose bounds rather than exact values, since the scores depend on which hash
        // buckets words fall into.
        assertTrue(english.recallAt5() > 0.9, "EN recall@5 " + english.recallAt5());
        assertTrue(english.mrr() > 0.8, "EN MRR " + english.mrr());
        assertTrue(scores.getLast().score(EmbeddingBenchSlice.EN).recallAt5() < 0.2);

        var decision = EmbeddingBenchRecommendation.decide(scores);
        assertEquals("e5-small", decision.installableDefault());
        assertEquals("e5-small", decision.qualityOverride());
        assertEquals("flat", decision.loser());
        String report = EmbeddingBenchReport.markdown(scores, decision);
        // The third column is four times the dimension count: 384 gives 1536 and 1024 gives 4096.
        assertTrue(report.contains("| e5-small | 384 | 1536 | EN | 50 | "), report);
        assertTrue(report.contains("| flat | 1024 | 4096 | CROSS | 10 | "), report);
        assertTrue(report.contains("- Loser: `flat` — Use as a lexical offline baseline"), report);
    }

    @Test
    void ollamaFailuresThrowWithStatusOrCause() throws IOException {
        var failing = new OllamaEmbeddingFunction(serve(500), "m", "", "");
        // A reply with status 500 becomes an IllegalStateException whose message includes the
        // status code.
        assertTrue(assertThrows(IllegalStateException.class, () -> failing.embed("x")).getMessage().contains("500"));
        int port = server.getAddress().getPort();
        // Stopping the server closes the port, so the next call cannot connect, and the client
        // reports that as an UncheckedIOException rather than a status error. This URL also lacks
        // the trailing slash that serve adds.
        server.stop(0);
        var unreachable = new OllamaEmbeddingFunction("http://127.0.0.1:" + port, "m", "", "");
        assertThrows(UncheckedIOException.class, () -> unreachable.embedQuery("x"));
    }

    /** A well-formed fixture with 50 facts and 10 cross probes, changed by {@code edit}. */
    static EmbeddingBenchCorpus parse(Consumer<ObjectNode> edit) throws IOException {
        // Fact fN gets EN query qN and document dN and TR query sN and document bN, and cross
        // probe xN links the EN query of fN to its tr document, so every value shows where it came
        // from.
        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode facts = root.putArray("facts");
        for (int i = 0; i < 50; i++) {
            ObjectNode fact = facts.addObject().put("id", "f" + i);
            fact.putObject("en").put("query", "q" + i).put("document", "d" + i);
            fact.putObject("tr").put("query", "s" + i).put("document", "b" + i);
        }
        ArrayNode cross = root.putArray("cross");
        for (int i = 0; i < 10; i++) {
            cross.addObject().put("id", "x" + i).put("factId", "f" + i).put("queryLang", "EN").put("docLang", "tr");
        }
        edit.accept(root);
        return EmbeddingBenchCorpus.parse(new ByteArrayInputStream(MAPPER.writeValueAsBytes(root)));
    }

    @Test
    void corpusRefusesMalformedFixtures() throws IOException {
        EmbeddingBenchPair probe = parse(root -> {}).pairs(EmbeddingBenchSlice.CROSS).getFirst();
        // The first cross probe pairs f0's EN query with its TR document, and its document id
        // joins the fact id and the doc language with a colon.
        assertEquals(List.of("q0", "b0", "f0:tr"), List.of(probe.query(), probe.document(), probe.documentId()));

        // Each edit breaks one rule: 49 facts, 9 cross probes, a probe whose doc language equals
        // its query language apart from case, a probe naming an unknown fact, and a blank TR
        // document.
        List<Consumer<ObjectNode>> malformed = List.of(
                root -> ((ArrayNode) root.get("facts")).remove(0),
                root -> ((ArrayNode) root.get("cross")).remove(0),
                root -> ((ObjectNode) root.get("cross").get(0)).put("docLang", "en"),
                root -> ((ObjectNode) root.get("cross").get(0)).put("factId", "nope"),
                root -> ((ObjectNode) root.get("facts").get(3).get("tr")).put("document", " "));
        for (Consumer<ObjectNode> edit : malformed) {
            assertThrows(IllegalArgumentException.class, () -> parse(edit));
        }
    }

    /**
     * Each slice value is passed twice, so both metric fields of a slice score get the same
     * number.
     */
    static EmbeddingBenchModelScore score(String name, int dimensions, double tr, double en, double cross) {
        EmbeddingBenchModel model = EmbeddingBenchModel.of(name, dimensions, text -> new float[] {1f});
        return new EmbeddingBenchModelScore(model, List.of(
                new EmbeddingBenchSliceScore(EmbeddingBenchSlice.TR, 50, tr, tr, 1),
                new EmbeddingBenchSliceScore(EmbeddingBenchSlice.EN, 50, en, en, 1),
                new EmbeddingBenchSliceScore(EmbeddingBenchSlice.CROSS, 10, cross, cross, 1)));
    }

    @Test
    void decisionPicksInstallableQualityAndLoser() {
        // hash-bag beats me5-small on TR and EN and ties on CROSS, so it becomes the 384-d default
        // and me5-small the loser. bge-m3, at 1024 dimensions, is the quality override.
        var decision = EmbeddingBenchRecommendation.decide(List.of(
                score("me5-small", 384, 0.5, 0.5, 0.5), score("hash-bag", 384, 0.6, 0.7, 0.5),
                score("bge-m3", 1024, 0.9, 0.9, 0.9)));
        assertEquals("hash-bag", decision.installableDefault());
        assertEquals("bge-m3", decision.qualityOverride());
        assertEquals("me5-small", decision.loser());
        assertTrue(decision.loserStillUsefulWhen().startsWith("Do not install"));
        assertFalse(decision.rationale().contains("strictly dominated"));
        assertFalse(decision.changeProductionDefault());

        // a and b each lead one slice and tie on CROSS, so neither dominates the other.
        var tie = EmbeddingBenchRecommendation.decide(List.of(
                score("a", 384, 0.6, 0.7, 0.5), score("b", 384, 0.7, 0.6, 0.5)));
        assertTrue(tie.rationale().endsWith("No 384-d model strictly dominated TR, EN and CROSS."));

        var wide = EmbeddingBenchRecommendation.decide(List.of(score("bge-m3", 1024, 0.9, 0.9, 0.9)));
        assertEquals("bge-m3", wide.installableDefault());
        assertEquals("bge-m3", wide.loser());
        assertTrue(wide.rationale().endsWith("exceeds the laptop dimension budget."));
        // An empty list leaves no model to choose and is refused.
        assertThrows(IllegalArgumentException.class, () -> EmbeddingBenchRecommendation.decide(List.of()));
    }
}
