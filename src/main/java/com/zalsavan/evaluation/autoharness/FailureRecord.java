package com.zalsavan.evaluation.autoharness;

import java.time.Instant;
import java.util.Map;

/**
 * One failure observed during agent execution, as mined by a {@link FailureMiner}.
 *
 * @param agentId   agent identifier
 * @param phase     execution phase in which the failure happened
 * @param errorType fully-qualified error class name
 * @param message   error message
 * @param timestamp when the failure was recorded
 * @param context   free-form context; an {@code input} entry becomes the generated case's prompt
 */
public record FailureRecord(
        String agentId,
        String phase,
        String errorType,
        String message,
        Instant timestamp,
        Map<String, String> context
) {

    /** Builds a record from a thrown error: its class name and message, now, no context. */
    public static FailureRecord of(String agentId, String phase, Throwable error) {
        return new FailureRecord(agentId, phase, error.getClass().getName(), error.getMessage(),
                Instant.now(), Map.of());
    }
}
