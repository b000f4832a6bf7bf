/*
 * Defines the contract for scoring one agent run: an implementation reports its name and turns an
 * EvaluationInput into an EvaluationResult. Inputs are assembled through the nested builder, which
 * fills defaults for anything not set and freezes the metadata when build is called.
 */
package com.zalsavan.evaluation.spi;

import com.zalsavan.evaluation.model.EvaluationResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pluggable quality scorer for agent runs.
 */
public interface Evaluator {

    /** Name of this evaluator. */
    String name();

    /** Score one trial. */
    EvaluationResult evaluate(EvaluationInput input);

    /** What an evaluator sees about the agent run. */
    record EvaluationInput(
            String userInput,
            String agentResponse,
            String expectedOutput,            // may be null
            List<String> expectedToolSequence,
            List<String> actualToolSequence,
            String instructions,
            long latencyMs,
            double costUsd,
            int inputTokens,
            int outputTokens,
            Map<String, Object> metadata
    ) {
        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            /**
             * Text fields start as empty strings rather than null, so an evaluator can read them
             * without null checks unless a caller passes null explicitly.
             */
            private String userInput = "", agentResponse = "";
            /**
             * expectedOutput and instructions stay null when unset, while the numeric fields
             * default to zero.
             */
            private String expectedOutput;
            private List<String> expectedToolSequence = List.of();
            private List<String> actualToolSequence = List.of();
            private String instructions;
            private long latencyMs; private double costUsd;
            private int inputTokens, outputTokens;
            /**
             * A repeated key overwrites its earlier value, so the last call wins. The map also
             * persists across build calls, so a reused builder carries earlier metadata forward.
             */
            private final Map<String, Object> metadata = new LinkedHashMap<>();
            public Builder userInput(String v) { this.userInput = v; return this; }
            public Builder agentResponse(String v) { this.agentResponse = v; return this; }
            public Builder expectedOutput(String v) { this.expectedOutput = v; return this; }
            public Builder expectedToolSequence(List<String> v) { this.expectedToolSequence = v; return this; }
            public Builder actualToolSequence(List<String> v) { this.actualToolSequence = v; return this; }
            public Builder instructions(String v) { this.instructions = v; return this; }
            public Builder latencyMs(long v) { this.latencyMs = v; return this; }
            public Builder costUsd(double v) { this.costUsd = v; return this; }
            public Builder inputTokens(int v) { this.inputTokens = v; return this; }
            public Builder outputTokens(int v) { this.outputTokens = v; return this; }
            public Builder metadata(String key, Object value) { this.metadata.put(key, value); return this; }
            public EvaluationInput build() {
                // Map.copyOf gives an unmodifiable snapshot and throws NullPointerException if any
                // metadata key or value is null. Its iteration order is unspecified, so the
                // LinkedHashMap insertion order is not kept.
                return new EvaluationInput(userInput, agentResponse, expectedOutput,
                        expectedToolSequence, actualToolSequence, instructions,
                        latencyMs, costUsd, inputTokens, outputTokens, Map.copyOf(metadata));
            }
        }
    }
}
