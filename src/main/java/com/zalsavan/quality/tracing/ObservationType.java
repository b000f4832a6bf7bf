package com.zalsavan.quality.tracing;

/** Kind of an {@link Observation}: a model generation or a span such as a tool call. */
public enum ObservationType {
    GENERATION,
    SPAN
}
