package com.zalsavan.memory.strategy;

/** Tier a memory entry is kept in. */
public enum MemoryTier {
    /** Long-lived facts and documents, retrieved by meaning. */
    SEMANTIC
}
