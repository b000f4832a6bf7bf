/*
 * Drives the auto-harness loop end to end: a miner holds recorded failures, a clusterer groups
 * them, a generator turns each cluster into regression cases, and a benchmark runner scores those
 * cases with the NO_ERROR evaluator as the gate. The flaky runner throws on every prompt that
 * starts with "Reproduce", so generated cases built from a failure message fail while a case whose
 * prompt came from a recorded input passes. The tests check the counts and the summary of one run,
 * that a run drains only the failures it mined, how runUntilPass stops, and the cluster keys,
 * causes and example caps.
 */
package com.zalsavan.evaluation.autoharness;

import com.zalsavan.evaluation.benchmark.BenchmarkRunner;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.model.TestCase;
import com.zalsavan.evaluation.spi.Evaluator;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AutoHarnessLoopTest {

    /**
     * Fails only responses that start with "ERROR", which is how the runner reports an agent that
     * threw (the runner test asserts "ERROR: agent down"), so in this test a failing case means
     * the agent threw.
     */
    static final Evaluator NO_ERROR = new Evaluator() {
        @Override public String name() { return "no_error"; }
        @Override public EvaluationResult evaluate(EvaluationInput input) {
            return input.agentResponse().startsWith("ERROR") ? EvaluationResult.fail("no_error", "error")
                    : EvaluationResult.pass("no_error", "ok");
        }
    };

    /** An agent that still fails on reproduction prompts when {@code flaky}. */
    static BenchmarkRunner runner(boolean flaky) {
        return BenchmarkRunner.builder().evaluator(NO_ERROR).agentFunction(tc -> {
            // Only the flaky agent throws, and only on prompts that start with "Reproduce"; every
            // other prompt gets a normal reply and passes NO_ERROR.
            if (flaky && tc.input().startsWith("Reproduce")) throw new IllegalStateException("again");
            return BenchmarkRunner.AgentOutput.simple("fine: " + tc.input());
        }).build();
    }

    static DefaultFailureMiner minerWithFailures() {
        DefaultFailureMiner miner = new DefaultFailureMiner();
        // Two NullPointerExceptions in the generation phase and one IllegalStateException in the
        // tool phase give two clusters, because the key joins the error class and the phase; the
        // second record carries an input entry in its context.
        miner.record("agent-1", "generation", new NullPointerException("no reply"));
        miner.record("agent-1", "generation", "java.lang.NullPointerException", "no reply",
                Map.of("input", "What is 2+2?"));
        miner.record("agent-2", "tool", new IllegalStateException("timeout"));
        return miner;
    }

    static AutoHarnessLoop loop(FailureMiner miner, boolean flaky, int maxIterations) {
        return AutoHarnessLoop.builder().miner(miner).clusterer(new SimpleFailureClusterer())
                .generator(new DefaultEvalCaseGenerator()).runner(runner(flaky))
                .maxIterations(maxIterations).build();
    }

    @Test
    void loopMinesClustersGeneratesAndGates() {
        DefaultFailureMiner miner = minerWithFailures();
        // Three failures become three cases: the two "Reproduce" prompts throw and the "What is
        // 2+2?" prompt passes, so 1/3 = 33.3% falls below the 80% threshold.
        AutoHarnessLoop.LoopResult result = loop(miner, true, 5).run();

        assertEquals(3, result.failureCount());
        assertEquals(2, result.clusterCount());
        assertEquals(3, result.evalCaseCount());
        assertFalse(result.gatePassed());
        assertEquals(1, result.gateResult().passedCount());
        assertEquals("Regression gate FAILED: 1/3 cases passed (33.3%, threshold 80.0%)", result.summary());
        // The run drains the miner, so the same failures are not mined again.
        assertEquals(0, miner.size());
    }

    @Test
    void failureRecordedWhileTheGateRunsStaysForTheNextRun() {
        DefaultFailureMiner miner = minerWithFailures();
        // This agent records one new failure for each of the three generated cases while the gate
        // is running.
        BenchmarkRunner recording = BenchmarkRunner.builder().evaluator(NO_ERROR).agentFunction(tc -> {
            miner.record("agent-3", "gate", new IllegalStateException("late"));
            return BenchmarkRunner.AgentOutput.simple("fine");
        }).build();
        AutoHarnessLoop.builder().miner(miner).clusterer(new SimpleFailureClusterer())
                .generator(new DefaultEvalCaseGenerator()).runner(recording).build().run();

        // Only the three late records are left, so the run removed just the failures it mined
        // before the gate ran.
        assertEquals(List.of("agent-3", "agent-3", "agent-3"),
                miner.mine().stream().map(FailureRecord::agentId).toList());
    }

    @Test
    void runUntilPassStopsOnPassOrAfterMaxIterations() {
        // With a steady agent every case passes on the first iteration, so one result is returned.
        List<AutoHarnessLoop.LoopResult> passing = loop(minerWithFailures(), false, 5).runUntilPass();
        assertEquals(1, passing.size());
        assertTrue(passing.getFirst().gatePassed());

        // An empty miner never reaches a passing gate, so the loop stops after maxIterations,
        // which gives two results here.
        List<AutoHarnessLoop.LoopResult> empty = loop(new DefaultFailureMiner(), false, 2).runUntilPass();
        assertEquals(2, empty.size());
        assertEquals("Not enough failures (0) to cluster", empty.getLast().summary());
    }

    @Test
    void clustersByErrorAndPhaseAndCapsExamples() {
        // The clusterer argument caps each cluster at one example, while count still reports both
        // NullPointerExceptions; the larger cluster comes first.
        List<FailureCluster> clusters = new SimpleFailureClusterer(1).cluster(minerWithFailures().mine());
        FailureCluster top = clusters.getFirst();
        assertEquals("java.lang.NullPointerException:generation", top.clusterKey());
        assertEquals("NullPointerException in generation phase", top.cause());
        assertEquals(2, top.count());
        assertEquals(1, top.examples().size());

        // The case built from the kept example uses the failure message in its prompt, and its
        // expected behaviour names the simple error class and the phase.
        EvalCase generated = new DefaultEvalCaseGenerator(1).generate(clusters).getFirst();
        assertEquals("Reproduce failure: no reply", generated.input());
        TestCase testCase = generated.toTestCase();
        assertEquals("Should not throw NullPointerException during generation phase", testCase.expectedOutput());
        // The tags add the failure phase after the two fixed tags, and clusterCount is the cluster
        // size stored as a string.
        assertEquals(List.of("autoharness", "regression", "generation"), testCase.tags());
        assertEquals("2", testCase.metadata().get("clusterCount"));
    }
}
