package com.zalsavan.quality.tracing;

/**
 * A named score attached to an {@link AgentTrace}.
 *
 * @param name   score name
 * @param value  numeric value
 * @param source where the score came from
 */
public record Score(String name, double value, ScoreSource source) {

    /** A numeric score. */
    public static Score numeric(String name, double value, ScoreSource source) {
        return new Score(name, value, source);
    }
}
