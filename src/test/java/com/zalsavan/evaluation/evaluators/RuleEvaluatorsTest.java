/*
 * Pins the scores of the rule-based evaluators by building an EvaluationInput for each case and
 * comparing the returned score, or one named metric, with a fixed value. Every case starts from a
 * fresh builder, so no state passes between evaluations. The 1e-9 tolerance appears where the
 * expected value comes from a division. The later tests cover absent expectations, blank
 * responses, broken JSON, schema type mismatches and exceeded budgets.
 */
package com.zalsavan.evaluation.evaluators;

import com.zalsavan.evaluation.evaluators.agent.StepEfficiencyEvaluator;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator.EvaluationInput;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RuleEvaluatorsTest {

    /**
     * Returns a new builder on each call, so fields set for one evaluation never carry into the
     * next.
     */
    static EvaluationInput.Builder input() {
        return EvaluationInput.builder();
    }

    @Test
    void scoresEachRuleBasedEvaluator() {
        assertEquals(0.9, new ResponseQualityEvaluator().evaluate(input()
                .agentResponse("The cat sat.").expectedOutput("The cat sat on the mat.").build()).score(), 1e-9);
        // Uses the same three tools in both sequences with the last two swapped, so order alone
        // differs, and that mismatch is pinned at 0.9.
        assertEquals(0.9, new ToolSelectionEvaluator().evaluate(input()
                .expectedToolSequence(List.of("search", "read", "write"))
                .actualToolSequence(List.of("search", "write", "read")).build()).score(), 1e-9);
        EvaluationResult instructions = new InstructionFollowingEvaluator().evaluate(input()
                .instructions("Answer as a bulleted list in at most 5 words")
                .agentResponse("- apples\n- pears").build());
        // The test expects 2/3 overall even though the check_keyword_coverage metric is 0 for this
        // response.
        assertEquals(2.0 / 3, instructions.score(), 1e-9);
        assertEquals(0.0, instructions.metrics().get("check_keyword_coverage"));
        // Spaces around the object do not count against the response.
        assertEquals(1.0, new JsonCorrectnessEvaluator().evaluate(input().agentResponse(" {\"a\": 1} ").build()).score());
        assertEquals(0.76, new CostEfficiencyEvaluator().evaluate(input()
                .costUsd(0.03).inputTokens(100).outputTokens(50).latencyMs(12_000).build()).score(), 1e-9);
        // Three expected steps meet four actual ones with 'b' repeated, and the expected 0.75
        // equals 3/4.
        assertEquals(0.75, new StepEfficiencyEvaluator().evaluate(input()
                .expectedToolSequence(List.of("a", "b", "c"))
                .actualToolSequence(List.of("a", "b", "b", "c")).build()).score(), 1e-9);
    }

    @Test
    void toolSelectionWithoutExpectation() {
        var evaluator = new ToolSelectionEvaluator();
        // With neither sequence the score is 1.0, actual tools without an expectation score 0.5,
        // and an expectation without actual tools scores 0.
        assertEquals(1.0, evaluator.evaluate(input().build()).score());
        assertEquals(0.5, evaluator.evaluate(input().actualToolSequence(List.of("x")).build()).score());
        assertEquals(0.0, evaluator.evaluate(input().expectedToolSequence(List.of("x")).build()).score());
    }

    @Test
    void responseAndInstructionEdgeCases() {
        // A 50-character response with no expected output gets half marks, and a whitespace-only
        // one gets 0.
        assertEquals(0.5, new ResponseQualityEvaluator().evaluate(input().agentResponse("x".repeat(50)).build()).score());
        assertEquals(0.0, new ResponseQualityEvaluator().evaluate(input().agentResponse(" ").build()).score());
        var instructions = new InstructionFollowingEvaluator();
        // Without instructions any response scores 1.0, while instructions with no response score
        // 0.
        assertEquals(1.0, instructions.evaluate(input().agentResponse("anything").build()).score());
        assertEquals(0.0, instructions.evaluate(input().instructions("Reply in JSON").build()).score());
        assertEquals(1.0 / 3, instructions.evaluate(input().instructions("Reply in JSON, max 2 words")
                .agentResponse("plain reply json here").build()).score(), 1e-9);
    }

    @Test
    void jsonCorrectnessChecksSyntaxAndSchemaTypes() {
        var evaluator = new JsonCorrectnessEvaluator();
        // Unparseable JSON scores 0 outright.
        assertEquals(0.0, evaluator.evaluate(input().agentResponse("{broken").build()).score());
        // The schema arrives in metadata under json_schema. Field 'a' is a number where a string
        // is declared while 'b' matches boolean, so the score drops to 0.85 and details name only
        // that one mismatch.
        EvaluationResult typed = evaluator.evaluate(input().agentResponse("{\"a\": 1, \"b\": true}")
                .metadata("json_schema", "{\"properties\": {\"a\": {\"type\": \"string\"}, \"b\": {\"type\": \"boolean\"}}}")
                .build());
        assertEquals(0.85, typed.score(), 1e-9);
        assertEquals("a: expected string, got number", typed.details());
    }

    @Test
    void costAndStepBudgets() {
        // Cost 0.02 and latency 2000 ms are both above the constructor's 0.01 and 1000, and both
        // sub-scores bottom out at 0 rather than going negative.
        EvaluationResult cost = new CostEfficiencyEvaluator(0.01, 1000).evaluate(input()
                .costUsd(0.02).latencyMs(2000).inputTokens(10).outputTokens(20).build());
        assertEquals(0.0, cost.metrics().get("cost_score"));
        assertEquals(0.0, cost.metrics().get("latency_score"));
        assertEquals(0.5, cost.metrics().get("token_efficiency"), 1e-9);

        var steps = new StepEfficiencyEvaluator();
        // An expected_steps count with no actual tools scores 0, while actual tools with no
        // expectation score 1.0.
        assertEquals(0.0, steps.evaluate(input().metadata("expected_steps", 2).build()).score());
        assertEquals(1.0, steps.evaluate(input().actualToolSequence(List.of("a", "b")).build()).score());
    }
}
