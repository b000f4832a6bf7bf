/*
 * Checks TraceEvalBridge, which turns an AgentTrace into evaluation input, runs every evaluator,
 * attaches each score to the trace and passes results below the threshold to a failure callback.
 * The evaluation input is drawn from the trace: the tool sequence, the latency and the metadata. A
 * trace with no generation observation is skipped entirely, and a bridge cannot be built without
 * an evaluator.
 */
package com.zalsavan.evaluation.bridge;

import com.zalsavan.evaluation.evaluators.ResponseQualityEvaluator;
import com.zalsavan.evaluation.evaluators.ToolSelectionEvaluator;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.quality.tracing.AgentTrace;
import com.zalsavan.quality.tracing.Observation;
import com.zalsavan.quality.tracing.ObservationType;
import com.zalsavan.quality.tracing.Score;
import com.zalsavan.quality.tracing.ScoreSource;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TraceEvalBridgeTest {

    @Test
    void evaluatesAnnotatesAndReportsFailures() {
        Instant start = Instant.parse("2026-01-01T00:00:00Z");
        // The generation observation holds the prompt, an 80-character answer and 250 ms of
        // timing; the span holds only a name, since every other field is null.
        AgentTrace trace = new AgentTrace("t1", "agent-1", "s1", Map.of("expected", "x"), List.of(
                new Observation("llm", ObservationType.GENERATION, "Hi", "x".repeat(80), start, start.plusMillis(250)),
                new Observation("search", ObservationType.SPAN, null, null, null, null)));
        List<TraceEvalBridge.FailedEvaluation> failures = new ArrayList<>();

        // With a threshold of 0.6, response quality at 0.8 passes and tool selection at 0.5 fails,
        // so only the failure list gets one entry.
        List<EvaluationResult> results = TraceEvalBridge.builder()
                .evaluator(new ResponseQualityEvaluator()).evaluator(new ToolSelectionEvaluator())
                .failureThreshold(0.6).onFailure(failures::add).build().process(trace);

        assertEquals(List.of(0.8, 0.5), results.stream().map(EvaluationResult::score).toList());
        // Each score is named "eval." plus the evaluator name, uses the HEURISTIC source and
        // follows evaluator order.
        assertEquals(List.of(Score.numeric("eval.response_quality", 0.8, ScoreSource.HEURISTIC),
                Score.numeric("eval.tool_selection", 0.5, ScoreSource.HEURISTIC)), trace.scores());
        assertEquals(1, failures.size());
        TraceEvalBridge.FailedEvaluation failure = failures.getFirst();
        assertEquals("tool_selection", failure.evaluatorName());
        assertEquals("t1", failure.traceId());
        // The tool sequence comes from the span names, and the latency is the generation's end
        // minus its start.
        assertEquals(List.of("search"), failure.input().actualToolSequence());
        assertEquals(250, failure.input().latencyMs());
        // The trace's own metadata is merged with its trace, agent and session ids.
        assertEquals(Map.of("trace_id", "t1", "agent_id", "agent-1", "session_id", "s1", "expected", "x"),
                failure.input().metadata());
    }

    @Test
    void skipsTracesWithoutGeneration() {
        // A trace made only of spans has no generation to evaluate; a null session id is allowed.
        AgentTrace trace = new AgentTrace("t2", "agent-1", null, Map.of(), List.of(
                new Observation("search", ObservationType.SPAN, "q", "r", null, null)));
        var bridge = TraceEvalBridge.builder().evaluator(new ResponseQualityEvaluator()).build();
        assertEquals(List.of(), bridge.process(trace));
        assertEquals(List.of(), trace.scores());
        // A builder with no evaluator throws.
        assertThrows(IllegalStateException.class, () -> TraceEvalBridge.builder().build());
    }
}
