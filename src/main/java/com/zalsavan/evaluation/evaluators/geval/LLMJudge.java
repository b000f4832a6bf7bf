package com.zalsavan.evaluation.evaluators.geval;

/**
 * Functional interface that abstracts the LLM call used by the G-Eval evaluator.
 * Implementations should accept a prompt and return the LLM's text response.
 *
 * <p>Example adapters:</p>
 * <ul>
 *   <li>LangChain4j: {@code prompt -> chatModel.generate(prompt).content()}</li>
 *   <li>Spring AI:   {@code prompt -> chatClient.prompt(prompt).call().content()}</li>
 * </ul>
 */
@FunctionalInterface
public interface LLMJudge {
    /**
     * Takes a finished prompt and returns the model's raw text reply; GEvalEvaluator calls it
     * twice for each evaluation.
     */
    String judge(String prompt);
}
