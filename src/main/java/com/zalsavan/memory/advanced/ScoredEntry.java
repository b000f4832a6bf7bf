package com.zalsavan.memory.advanced;

import com.zalsavan.memory.strategy.MemoryEntry;

/**
 * A search hit: the entry and its cosine similarity to the query.
 *
 * @param entry matching entry
 * @param score cosine similarity, higher is closer
 */
public record ScoredEntry(MemoryEntry entry, double score) {}
