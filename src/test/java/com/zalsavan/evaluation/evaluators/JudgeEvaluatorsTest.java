/*
 * Checks the eleven evaluators that score with an LLM judge, where the judge is a lambda that
 * records every prompt and returns a canned reply. For each evaluator, one reply format is parsed
 * into a score, and the number of prompts shows how many judge calls each evaluator makes. The
 * tests also show that missing inputs fail without any judge call, and that replies with no score,
 * an out-of-range score or a thrown exception score 0.
 */
package com.zalsavan.evaluation.evaluators;

import com.zalsavan.evaluation.evaluators.agent.PlanAdherenceEvaluator;
import com.zalsavan.evaluation.evaluators.agent.TaskCompletionEvaluator;
import com.zalsavan.evaluation.evaluators.agent.ToolCorrectnessEvaluator;
import com.zalsavan.evaluation.evaluators.geval.GEvalEvaluator;
import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.evaluators.multiturn.ConversationCompletenessEvaluator;
import com.zalsavan.evaluation.evaluators.multiturn.KnowledgeRetentionEvaluator;
import com.zalsavan.evaluation.evaluators.multiturn.TurnRelevancyEvaluator;
import com.zalsavan.evaluation.evaluators.rag.AnswerRelevancyEvaluator;
import com.zalsavan.evaluation.evaluators.rag.ContextualPrecisionEvaluator;
import com.zalsavan.evaluation.evaluators.rag.ContextualRecallEvaluator;
import com.zalsavan.evaluation.evaluators.rag.FaithfulnessEvaluator;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;
import com.zalsavan.evaluation.spi.Evaluator.EvaluationInput;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class JudgeEvaluatorsTest {

    /**
     * Fills every field that any of these evaluators reads: tools, instructions, three retrieved
     * documents, a goal and a two-message history.
     */
    static final EvaluationInput FULL = EvaluationInput.builder()
            .userInput("What is the capital of Turkey?")
            .agentResponse("Ankara is the capital.")
            .expectedOutput("Ankara")
            .instructions("1. search 2. answer")
            .actualToolSequence(List.of("search"))
            .metadata("retrieved_documents", List.of("doc one: Ankara", "doc two: Paris", "doc three: Ankara"))
            .metadata("conversation_goal", "learn the capital")
            .metadata("conversation_history", List.of(
                    Map.of("role", "user", "content", "My name is Ada. What is the capital of Turkey?"),
                    Map.of("role", "assistant", "content", "Ankara, Ada.")))
            .build();

    /**
     * Each evaluator is found by its name(), so every name here must match a key in the verdict
     * and expected maps.
     */
    static List<Evaluator> all(LLMJudge judge) {
        return List.of(new GEvalEvaluator("accuracy", "Is it accurate?", judge),
                new PlanAdherenceEvaluator(judge), new TaskCompletionEvaluator(judge),
                new ToolCorrectnessEvaluator(judge), new AnswerRelevancyEvaluator(judge),
                new FaithfulnessEvaluator(judge), new ContextualPrecisionEvaluator(judge),
                new ContextualRecallEvaluator(judge), new ConversationCompletenessEvaluator(judge),
                new KnowledgeRetentionEvaluator(judge), new TurnRelevancyEvaluator(judge));
    }

    @Test
    void scoresEveryJudgeEvaluatorFromItsVerdict() {
        List<String> prompts = new ArrayList<>();
        // Each reply is written in the format its evaluator parses; contextual precision answers
        // NO only for "doc two", and "Not NO, but YES" still counts as relevant.
        Map<String, Function<String, String>> verdicts = Map.ofEntries(
                Map.entry("geval_accuracy", p -> "Reasoning.\nScore: 4"),
                Map.entry("plan_adherence", p -> "Followed.\n5"),
                Map.entry("task_completion", p -> "3"),
                Map.entry("tool_correctness", p -> "Final score: 2 of 5"),
                Map.entry("answer_relevancy", p -> "DIRECTNESS=5 COMPLETENESS=4 FOCUS=3"),
                Map.entry("faithfulness", p -> "SUPPORTED=3 TOTAL=4"),
                Map.entry("contextual_precision", p -> p.contains("doc two") ? "NO" : "Not NO, but YES"),
                Map.entry("contextual_recall", p -> "ATTRIBUTED=1 TOTAL=2"),
                Map.entry("conversation_completeness", p -> "COMPLETENESS=4"),
                Map.entry("knowledge_retention", p -> "RETAINED=2 TOTAL=4"),
                Map.entry("turn_relevancy", p -> "CONTEXT_ALIGNMENT=5 QUERY_ADDRESSING=5 COHERENCE=3"));
        // Each 1–5 reading maps to (s − 1) / 4: 4 → 0.75, and the turn-relevancy mean 13/3 →
        // 2.5/3. Count replies give a ratio, such as 3 of 4 → 0.75. Contextual precision uses
        // relevant documents at ranks 1 and 3, which gives (1 + 2/3) / 2.
        Map<String, Double> expected = Map.ofEntries(
                Map.entry("geval_accuracy", 0.75), Map.entry("plan_adherence", 1.0),
                Map.entry("task_completion", 0.5), Map.entry("tool_correctness", 0.25),
                Map.entry("answer_relevancy", 0.75), Map.entry("faithfulness", 0.75),
                Map.entry("contextual_precision", (1 + 2.0 / 3) / 2), Map.entry("contextual_recall", 0.5),
                Map.entry("conversation_completeness", 0.75), Map.entry("knowledge_retention", 0.5),
                Map.entry("turn_relevancy", 2.5 / 3));

        for (String name : expected.keySet()) {
            // A fresh set of evaluators is built on each pass so that the judge returns this
            // evaluator's verdict, while every prompt still goes into the shared list.
            Evaluator evaluator = all(prompt -> {
                prompts.add(prompt);
                return verdicts.get(name).apply(prompt);
            }).stream().filter(e -> e.name().equals(name)).findFirst().orElseThrow();
            assertEquals(expected.get(name), evaluator.evaluate(FULL).score(), 1e-9, name);
        }
        // G-Eval asks twice, contextual precision once per document, the others once.
        assertEquals(14, prompts.size());
    }

    @Test
    void missingInputsFailWithoutCallingTheJudge() {
        List<String> prompts = new ArrayList<>();
        // An input with nothing set scores 0 on every evaluator except tool_correctness, which
        // gets 1.0, and no prompt is ever sent.
        EvaluationInput empty = EvaluationInput.builder().build();
        for (Evaluator evaluator : all(prompt -> { prompts.add(prompt); return "5"; })) {
            EvaluationResult result = evaluator.evaluate(empty);
            // No tools called leaves nothing for tool correctness to fault.
            assertEquals(evaluator.name().equals("tool_correctness") ? 1.0 : 0.0, result.score(), evaluator.name());
        }
        assertEquals(List.of(), prompts);
    }

    @Test
    void unparseableOrFailingJudgeReplies() {
        // The reply starts with 5 but gives no score where one is expected, so it fails with
        // details that start "LLM judge did not emit".
        EvaluationResult noScore = new PlanAdherenceEvaluator(p -> "5\nthree\nlines\nof notes").evaluate(FULL);
        assertEquals(0.0, noScore.score());
        assertTrue(noScore.details().startsWith("LLM judge did not emit"), noScore.details());
        // 6 lies outside the 1–5 scale, so the score is 0.
        assertEquals(0.0, new GEvalEvaluator("c", "d", p -> "Score: 6").evaluate(FULL).score());

        // A judge that throws produces a result with details "LLM judge error: " plus the message;
        // the evaluator itself does not throw.
        EvaluationResult thrown = new FaithfulnessEvaluator(p -> { throw new IllegalStateException("down"); })
                .evaluate(FULL);
        assertEquals("LLM judge error: down", thrown.details());

        // A reply without the score line it was asked for fails; an explicit TOTAL=0 does not.
        for (Evaluator evaluator : all(p -> "no idea")) {
            assertEquals(0.0, evaluator.evaluate(FULL).score(), evaluator.name());
        }
        // SUPPORTED=0 TOTAL=0 scores 1.0, since no claims means none are unsupported, while "no
        // idea" above scores 0 on all eleven.
        assertEquals(1.0, new FaithfulnessEvaluator(p -> "SUPPORTED=0 TOTAL=0").evaluate(FULL).score());
    }
}
