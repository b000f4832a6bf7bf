package com.zalsavan.evaluation.bridge;

import com.zalsavan.evaluation.spi.Evaluator;
import com.zalsavan.quality.tracing.AgentTrace;
import com.zalsavan.quality.tracing.Observation;
import com.zalsavan.quality.tracing.ObservationType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Adapts an {@link AgentTrace} into an {@link Evaluator.EvaluationInput} for evaluation.
 *
 * <p>Maps the trace's root observations to the evaluation input:
 * <ul>
 *   <li>Root GENERATION observation output → agentResponse</li>
 *   <li>Root GENERATION observation input → userInput</li>
 *   <li>Root SPAN observation names → actualToolSequence</li>
 *   <li>Trace metadata → metadata</li>
 *   <li>GENERATION observation latency → latencyMs</li>
 * </ul>
 */
public final class TraceToEvalAdapter {

    /**
     * Converts an {@link AgentTrace} to an {@link Evaluator.EvaluationInput}.
     *
     * @param trace the agent trace to adapt
     * @return the evaluation input, or null if the trace has no root observations
     *         or no GENERATION input or output
     */
    public Evaluator.EvaluationInput adapt(AgentTrace trace) {
        List<Observation> observations = trace.rootObservations();

        if (observations.isEmpty()) {
            return null;
        }

        // Find GENERATION observations to extract input/output
        String userInput = null;
        String agentResponse = null;
        long latencyMs = 0;

        for (Observation obs : observations) {
            // When several root GENERATIONs exist, the last one with non-null values wins for
            // input, output and latency.
            if (obs.type() == ObservationType.GENERATION) {
                if (obs.input() != null) {
                    userInput = obs.input().toString();
                }
                if (obs.output() != null) {
                    agentResponse = obs.output().toString();
                }
                if (obs.endTime() != null && obs.startTime() != null) {
                    // Latency is measured from the last root GENERATION that has both timestamps;
                    // it stays 0 if none does.
                    latencyMs = obs.endTime().toEpochMilli() - obs.startTime().toEpochMilli();
                }
            }
        }

        // Extract tool sequence from SPAN observations
        List<String> toolSequence = observations.stream()
            .filter(o -> o.type() == ObservationType.SPAN
                    && o.name() != null)
            .map(Observation::name)
            .collect(Collectors.toList());

        // A trace is worth evaluating if either side is present; the missing side becomes an empty
        // string.
        if (userInput == null && agentResponse == null) {
            return null;
        }

        // Build metadata from trace
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("trace_id", trace.id());
        metadata.put("agent_id", trace.agentId());
        if (trace.sessionId() != null) {
            metadata.put("session_id", trace.sessionId());
        }
        // Trace metadata goes in last, so its keys overwrite "trace_id", "agent_id" or
        // "session_id" on a clash.
        metadata.putAll(trace.metadata());

        var builder = Evaluator.EvaluationInput.builder()
            .userInput(userInput != null ? userInput : "")
            .agentResponse(agentResponse != null ? agentResponse : "")
            .latencyMs(latencyMs);

        // An empty tool list is left unset rather than passed as empty.
        if (!toolSequence.isEmpty()) {
            builder.actualToolSequence(toolSequence);
        }

        metadata.forEach(builder::metadata);

        return builder.build();
    }
}
