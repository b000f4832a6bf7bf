package com.zalsavan.evaluation.evaluators;

import com.zalsavan.evaluation.evaluators.geval.LLMJudge;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template base for evaluators that use LLM-as-Judge.
 *
 * <p>Subclasses implement {@link #buildPrompt} to define *what* to evaluate
 * and {@link #parseVerdict} to interpret the LLM's response. The base class
 * handles the judge call lifecycle and error handling uniformly.
 *
 * <p>Use this for any metric that's hard to compute deterministically:
 * <ul>
 *   <li>Faithfulness — does the answer cite the retrieved chunks?</li>
 *   <li>Answer relevance — does the answer address the question?</li>
 *   <li>Hallucination — does it make unsupported claims?</li>
 *   <li>Toxicity, bias, tone, etc.</li>
 * </ul>
 */
public abstract class AbstractJudgeEvaluator implements Evaluator {

    private static final Logger log = LoggerFactory.getLogger(AbstractJudgeEvaluator.class);

    private final String name;
    protected final LLMJudge judge;

    protected AbstractJudgeEvaluator(String name, LLMJudge judge) {
        this.name = Objects.requireNonNull(name, "name");
        this.judge = Objects.requireNonNull(judge, "judge");
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public final EvaluationResult evaluate(EvaluationInput input) {
        // A non-empty precheck result is returned as is, so the judge is never called and
        // buildPrompt never runs for that input.
        Optional<EvaluationResult> rejection = precheck(input);
        if (rejection.isPresent()) {
            return rejection.get();
        }
        // Any exception from building the prompt, calling the judge or parsing the verdict becomes
        // a failed result instead of propagating, so one bad input cannot abort a whole evaluation
        // run.
        try {
            String verdict = judge.judge(buildPrompt(input));
            return parseVerdict(verdict, input);
        } catch (Exception e) {
            log.error("{} evaluation failed: {}", name, e.getMessage());
            return EvaluationResult.fail(name, "LLM judge error: " + e.getMessage());
        }
    }

    /**
     * Optional pre-check that can short-circuit expensive judge calls.
     * Default: no-op.
     */
    protected Optional<EvaluationResult> precheck(EvaluationInput input) {
        return Optional.empty();
    }

    /** Build the per-metric prompt. */
    protected abstract String buildPrompt(EvaluationInput input);

    /** Parse the judge's verdict into a result. Subclasses interpret their rubric. */
    protected abstract EvaluationResult parseVerdict(String verdict, EvaluationInput input);

    /** Convenience preview for logging — first 120 chars. */
    protected static String preview(String s) {
        if (s == null) return "<null>";
        String trimmed = s.strip();
        // Output is at most 123 characters: 120 kept plus the "..." marker; strip happens first,
        // so surrounding whitespace never counts toward the limit.
        return trimmed.length() <= 120 ? trimmed : trimmed.substring(0, 120) + "...";
    }
}
