/*
 * Checks BenchmarkRunner on a five-case dataset. The agent answers correctly, returns a reply that
 * makes the evaluator throw, or throws itself, and the runner turns both exceptions into recorded
 * results instead of stopping the run. Results keep dataset order at parallelism 1 and 3, and the
 * aggregate statistics are derived from the per-case scores. Another test shows that a case's
 * metadata reaches the evaluators, and the last one shows that the builder needs both an evaluator
 * and an agent function.
 */
package com.zalsavan.evaluation.benchmark;

import com.zalsavan.evaluation.evaluators.JsonCorrectnessEvaluator;
import com.zalsavan.evaluation.model.BenchmarkResult;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.model.TestCase;
import com.zalsavan.evaluation.model.TestDataset;
import com.zalsavan.evaluation.spi.Evaluator;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class BenchmarkRunnerTest {

    /** Scores 1.0 when the response equals the expected output, and throws on "boom". */
    static final Evaluator EXACT = new Evaluator() {
        @Override public String name() { return "exact"; }
        @Override public EvaluationResult evaluate(EvaluationInput input) {
            if (input.agentResponse().equals("boom")) throw new IllegalStateException("bad response");
            return EvaluationResult.of("exact", input.agentResponse().equals(input.expectedOutput()) ? 1 : 0,
                    "", Map.of());
        }
    };

    static TestCase testCase(String id, String expected) {
        // Only id, input and expected output are set, so the runner must accept nulls for every
        // other field.
        return new TestCase(id, "input " + id, expected, null, null, null, null);
    }

    static final TestDataset DATASET = new TestDataset("ds", null, null, List.of(
            testCase("a", "A"), testCase("b", "B"), testCase("c", "C"), testCase("d", "D"), testCase("e", "E")));

    /** Right for a, b, c; wrong for d; throws for e. */
    static final Function<TestCase, BenchmarkRunner.AgentOutput> AGENT = tc -> switch (tc.id()) {
        case "d" -> BenchmarkRunner.AgentOutput.simple("boom");
        case "e" -> throw new IllegalStateException("agent down");
        default -> BenchmarkRunner.AgentOutput.simple(tc.expectedOutput());
    };

    @Test
    void runsSequentialAndParallelWithAggregatesAndFailedCases() {
        // The same assertions are run sequentially and with three workers, so result order must
        // follow the dataset and not the order in which cases finish.
        for (int parallelism : new int[] {1, 3}) {
            BenchmarkResult result = BenchmarkRunner.builder()
                    .evaluator(EXACT).agentFunction(AGENT).parallelism(parallelism).build().run(DATASET);

            assertEquals(List.of("a", "b", "c", "d", "e"),
                    result.caseResults().stream().map(BenchmarkResult.TestCaseResult::testCaseId).toList());
            // A thrown agent exception becomes the response "ERROR: " plus its message, and that
            // response is then scored 0.
            assertEquals("ERROR: agent down", result.caseResults().get(4).agentResponse());
            // A thrown evaluator exception becomes a result whose details are "Evaluator error: "
            // plus its message.
            assertEquals("Evaluator error: bad response",
                    result.caseResults().get(3).evaluationResults().getFirst().details());
            Map<String, Double> aggregates = result.aggregateScores();
            // Scores [1, 1, 1, 0, 0] give a mean of 0.6 and a median of 1, the middle of the
            // sorted values. p95 takes rank ceil(4.75) = 5, which is 1. The variance is (3·0.16 +
            // 2·0.36)/5 = 0.24.
            assertEquals(0.6, aggregates.get("exact_mean"), 1e-9);
            assertEquals(1.0, aggregates.get("exact_median"));
            assertEquals(1.0, aggregates.get("exact_p95"));
            assertEquals(Math.sqrt(0.24), aggregates.get("exact_stddev"), 1e-9);
            assertEquals(0.6, aggregates.get("overall_mean"), 1e-9);
            // Three of five cases reach 0.7, so the pass rate is 0.6.
            assertEquals(0.6, result.passRate(0.7), 1e-9);
        }
    }

    @Test
    void handsCaseMetadataToEvaluators() {
        // The required_fields entry in the case metadata is what the JSON evaluator checks
        // against.
        TestDataset dataset = new TestDataset("json", null, null, List.of(
                new TestCase("m", "give json", null, null, null, null,
                        Map.of("required_fields", List.of("name", "age")))));
        BenchmarkResult result = BenchmarkRunner.builder()
                .evaluator(new JsonCorrectnessEvaluator())
                .agentFunction(tc -> BenchmarkRunner.AgentOutput.simple("{\"name\": \"x\"}"))
                .build().run(dataset);

        EvaluationResult json = result.caseResults().getFirst().evaluationResults().getFirst();
        // The reply contains name but not age, so 1 of 2 required fields gives 0.5.
        assertEquals(0.5, json.metrics().get("required_fields"));
        assertEquals(0.85, json.score(), 1e-9);
    }

    @Test
    void builderRequiresEvaluatorAndAgent() {
        // Building without an evaluator, or without an agent function, throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> BenchmarkRunner.builder().agentFunction(AGENT).build());
        assertThrows(IllegalStateException.class, () -> BenchmarkRunner.builder().evaluator(EXACT).build());
    }
}
