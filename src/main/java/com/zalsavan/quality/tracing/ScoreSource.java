package com.zalsavan.quality.tracing;

/** Where a {@link Score} came from. */
public enum ScoreSource {
    HEURISTIC
}
