/*
 * Runs each test case through a caller-supplied agent function, then runs every registered
 * evaluator on the response, and aggregates the scores into a BenchmarkResult. Cases run one by
 * one or on a fixed thread pool, depending on parallelism. In both modes each case goes through
 * runSingleCase, which turns agent and evaluator exceptions into error results. computeAggregates
 * then derives per-evaluator statistics and an overall mean. The Builder collects the evaluators,
 * the agent function and the pool size, and it checks them before a runner exists.
 */
package com.zalsavan.evaluation.benchmark;

import com.zalsavan.evaluation.model.BenchmarkResult;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.model.TestCase;
import com.zalsavan.evaluation.model.TestDataset;
import com.zalsavan.evaluation.spi.Evaluator;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes evaluation runs over a {@link TestDataset} with multiple evaluators.
 *
 * <p>The runner accepts a system-under-test (the agent) as a function —
 * it calls the agent for each test case and collects the response.
 * Then it runs all registered evaluators on each response.
 *
 * <pre>{@code
 * BenchmarkResult result = BenchmarkRunner.builder()
 *     .evaluator(new RegexEvaluator())
 *     .evaluator(new HeuristicEvaluator())
 *     .agentFunction(tc -> myAgent.process(tc.input()))
 *     .parallelism(4)
 *     .build()
 *     .run(dataset);
 * }</pre>
 */
public final class BenchmarkRunner {

    private static final Logger logger = LoggerFactory.getLogger(BenchmarkRunner.class);

    private final List<Evaluator> evaluators;
    private final Function<TestCase, AgentOutput> agentFunction;
    private final int parallelism;

    private BenchmarkRunner(List<Evaluator> evaluators, Function<TestCase, AgentOutput> agentFunction, int parallelism) {
        // List.copyOf freezes the list and throws NullPointerException on a null element, which
        // only Builder.evaluators(List) can add.
        this.evaluators = List.copyOf(evaluators);
        this.agentFunction = Objects.requireNonNull(agentFunction);
        this.parallelism = parallelism;
    }

    /**
     * Runs the benchmark over the full dataset.
     *
     * @param dataset the test dataset
     * @return aggregated benchmark results
     */
    public BenchmarkResult run(TestDataset dataset) {
        String runId = generateRunId();
        Instant startTime = Instant.now();

        logger.info("Starting benchmark run '{}' for dataset '{}' with {} cases",
                runId, dataset.name(), dataset.size());

        List<BenchmarkResult.TestCaseResult> caseResults;

        // The builder clamps parallelism to at least 1, so 1 means sequential and any larger value
        // sets the pool size.
        if (parallelism > 1) {
            caseResults = runParallel(dataset.cases());
        } else {
            caseResults = runSequential(dataset.cases());
        }

        Instant endTime = Instant.now();

        // Aggregate scores per evaluator
        Map<String, Double> aggregateScores = computeAggregates(caseResults);

        logger.info("Benchmark run '{}' completed: {}/{} cases processed",
                runId, caseResults.size(), dataset.size());

        // Case results follow dataset order in both modes, but an interrupt in parallel mode can
        // leave fewer results than cases.
        return new BenchmarkResult(
            dataset.name(), runId, startTime, endTime,
            List.copyOf(caseResults), aggregateScores
        );
    }

    private List<BenchmarkResult.TestCaseResult> runSequential(List<TestCase> cases) {
        var results = new ArrayList<BenchmarkResult.TestCaseResult>();
        for (TestCase tc : cases) {
            results.add(runSingleCase(tc));
        }
        return results;
    }

    private List<BenchmarkResult.TestCaseResult> runParallel(List<TestCase> cases) {
        // Closing the executor at the end of the try block waits for the submitted tasks.
        try (ExecutorService executor = Executors.newFixedThreadPool(parallelism)) {
            List<Future<BenchmarkResult.TestCaseResult>> futures = new ArrayList<>();
            // Every case is submitted up front, and the pool size bounds how many agent calls run
            // at once.
            for (TestCase tc : cases) {
                futures.add(executor.submit(() -> runSingleCase(tc)));
            }

            var results = new ArrayList<BenchmarkResult.TestCaseResult>();
            // Futures are read in submission order, so index i pairs each result with
            // cases.get(i). The five-minute limit starts when get is called, so a case that waited
            // behind earlier futures in this loop has already been running longer.
            for (int i = 0; i < futures.size(); i++) {
                try {
                    results.add(futures.get(i).get(5, TimeUnit.MINUTES));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.warn("Benchmark interrupted");
                    // Returns the results collected so far, and the restored interrupt flag stays
                    // visible to the executor's close.
                    break;
                } catch (ExecutionException | TimeoutException e) {
                    // runSingleCase catches exceptions from the agent and from the evaluators, so
                    // an ExecutionException here comes from other failures in it, such as an Error
                    // or a null returned by the agent function.
                    TestCase failedCase = cases.get(i);
                    // Interrupts a timed-out case, so closing the executor does not wait for it.
                    futures.get(i).cancel(true);
                    logger.error("Test case '{}' execution failed: {}", failedCase.id(), e.getMessage());
                    String errorMsg = e instanceof TimeoutException
                        ? "Timed out after 5 minutes"
                        : e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                    // The placeholder holds one failing "execution" result, which adds execution_*
                    // keys to the aggregates. Latency is 300000 ms for a timeout and 0 otherwise.
                    results.add(new BenchmarkResult.TestCaseResult(
                        failedCase.id(), "ERROR: " + errorMsg, List.of(),
                        List.of(EvaluationResult.fail("execution", errorMsg)),
                        e instanceof TimeoutException ? TimeUnit.MINUTES.toMillis(5) : 0L, 0.0));
                }
            }
            return results;
        }
    }

    private BenchmarkResult.TestCaseResult runSingleCase(TestCase testCase) {
        // Latency covers only the agent call and excludes evaluator time.
        long start = System.currentTimeMillis();

        AgentOutput output;
        try {
            output = agentFunction.apply(testCase);
        } catch (Exception e) {
            logger.error("Agent failed for test case '{}': {}", testCase.id(), e.getMessage());
            output = AgentOutput.error(e.getMessage());
        }

        long latency = System.currentTimeMillis() - start;

        // Build evaluation input
        var inputBuilder = Evaluator.EvaluationInput.builder()
            .userInput(testCase.input())
            .agentResponse(output.response())
            .expectedOutput(testCase.expectedOutput())
            .expectedToolSequence(testCase.expectedToolSequence())
            .actualToolSequence(output.toolSequence())
            .instructions(testCase.instructions())
            .latencyMs(latency)
            .costUsd(output.costUsd())
            .inputTokens(output.inputTokens())
            .outputTokens(output.outputTokens());
        testCase.metadata().forEach(inputBuilder::metadata);
        var evalInput = inputBuilder.build();

        // Run all evaluators
        var evalResults = new ArrayList<EvaluationResult>();
        // Evaluators run one after another, in registration order, on the same input.
        for (Evaluator evaluator : evaluators) {
            try {
                evalResults.add(evaluator.evaluate(evalInput));
            } catch (Exception e) {
                logger.error("Evaluator '{}' failed for test case '{}': {}",
                        evaluator.name(), testCase.id(), e.getMessage());
                evalResults.add(EvaluationResult.fail(evaluator.name(),
                        "Evaluator error: " + e.getMessage()));
            }
        }

        return new BenchmarkResult.TestCaseResult(
            testCase.id(), output.response(), output.toolSequence(),
            List.copyOf(evalResults), latency, output.costUsd());
    }

    private Map<String, Double> computeAggregates(List<BenchmarkResult.TestCaseResult> results) {
        // Groups scores by evaluator name in first-seen order, e.g. scores 0.8 and 0.6 from
        // "regex" give regex_mean 0.7, plus the median, p95 and stddev keys.
        Map<String, List<Double>> scoresByEvaluator = new LinkedHashMap<>();
        for (var cr : results) {
            for (EvaluationResult er : cr.evaluationResults()) {
                scoresByEvaluator.computeIfAbsent(er.evaluatorName(), k -> new ArrayList<>())
                    .add(er.score());
            }
        }
        Map<String, Double> aggregates = new LinkedHashMap<>();
        for (var entry : scoresByEvaluator.entrySet()) {
            var stats = StatisticalAnalyzer.analyze(entry.getValue());
            aggregates.put(entry.getKey() + "_mean", stats.mean());
            aggregates.put(entry.getKey() + "_median", stats.median());
            aggregates.put(entry.getKey() + "_p95", stats.p95());
            aggregates.put(entry.getKey() + "_stddev", stats.stdDev());
        }
        // Each case's overallScore weighs equally, whatever the evaluator count, and no cases
        // gives 0.0.
        double overallMean = results.stream()
            .mapToDouble(BenchmarkResult.TestCaseResult::overallScore)
            .average()
            .orElse(0.0);
        aggregates.put("overall_mean", overallMean);
        // Map.copyOf returns an immutable map whose iteration order need not match the insertion
        // order built above.
        return Map.copyOf(aggregates);
    }

    private String generateRunId() {
        // A millisecond timestamp such as "run-1234", so two runs started in the same millisecond
        // share an ID and a baseline file name.
        return "run-" + System.currentTimeMillis();
    }

    // ========== Agent output ==========

    /** Represents the output from running an agent on a test case. */
    public record AgentOutput(
        String response,
        List<String> toolSequence,
        double costUsd,
        int inputTokens,
        int outputTokens
    ) {
        public static AgentOutput of(String response, List<String> toolSequence,
                                      double costUsd, int inputTokens, int outputTokens) {
            // Copies the tool list and turns null into an empty list, which the canonical
            // constructor does not do.
            return new AgentOutput(response, toolSequence != null ? List.copyOf(toolSequence) : List.of(),
                    costUsd, inputTokens, outputTokens);
        }

        public static AgentOutput simple(String response) {
            return of(response, List.of(), 0.0, 0, 0);
        }

        public static AgentOutput error(String message) {
            return of("ERROR: " + message, List.of(), 0.0, 0, 0);
        }
    }

    // ========== Builder ==========

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Evaluator> evaluators = new ArrayList<>();
        private Function<TestCase, AgentOutput> agentFunction;
        private int parallelism = 1;

        public Builder evaluator(Evaluator evaluator) {
            evaluators.add(Objects.requireNonNull(evaluator));
            return this;
        }

        public Builder evaluators(List<Evaluator> evaluators) {
            this.evaluators.addAll(evaluators);
            return this;
        }

        public Builder agentFunction(Function<TestCase, AgentOutput> fn) {
            this.agentFunction = fn;
            return this;
        }

        public Builder parallelism(int parallelism) {
            // Values below 1, such as 0 or -4, become 1, which selects sequential execution.
            this.parallelism = Math.max(1, parallelism);
            return this;
        }

        public BenchmarkRunner build() {
            // Both checks run at build time, so a misconfigured runner fails before any case
            // executes.
            if (evaluators.isEmpty()) {
                throw new IllegalStateException("At least one evaluator must be registered");
            }
            if (agentFunction == null) {
                throw new IllegalStateException("Agent function must be set");
            }
            return new BenchmarkRunner(evaluators, agentFunction, parallelism);
        }
    }
}
