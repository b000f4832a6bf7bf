package com.zalsavan.quality.tracing;

import java.time.Instant;

/**
 * One step of an agent run, recorded in an {@link AgentTrace}.
 *
 * @param name      step name, such as the tool called
 * @param type      generation or span
 * @param input     what the step received, may be null
 * @param output    what the step produced, may be null
 * @param startTime when the step started, may be null
 * @param endTime   when the step ended, may be null
 */
public record Observation(
        String name,
        ObservationType type,
        Object input,
        Object output,
        Instant startTime,
        Instant endTime
) {}
