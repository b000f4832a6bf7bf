package com.zalsavan.memory.advanced;

/** Turns a text into a dense vector. */
@FunctionalInterface
public interface EmbeddingFunction {
    float[] embed(String text);
}
