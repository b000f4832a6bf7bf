package com.zalsavan.memory.strategy;

/**
 * One stored memory.
 *
 * @param id      stable identifier
 * @param content stored text
 * @param tier    tier the entry belongs to
 */
public record MemoryEntry(String id, String content, MemoryTier tier) {}
