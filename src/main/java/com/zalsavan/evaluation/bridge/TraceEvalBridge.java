package com.zalsavan.evaluation.bridge;

import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;
import com.zalsavan.quality.tracing.AgentTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates {@link AgentTrace} completions with all registered evaluators.
 *
 * <p>For each processed trace, the bridge:
 * <ol>
 *   <li>Converts the trace to an {@link Evaluator.EvaluationInput}</li>
 *   <li>Runs all registered evaluators</li>
 *   <li>Annotates the trace with evaluation scores via {@link EvalSpanAnnotator}</li>
 *   <li>Optionally invokes a failure handler for scores below the threshold</li>
 * </ol>
 *
 * <pre>{@code
 * TraceEvalBridge bridge = TraceEvalBridge.builder()
 *     .evaluator(new HeuristicEvaluator())
 *     .evaluator(myCustomJudge)
 *     .failureThreshold(0.5)
 *     .onFailure(result -> alertManager.sendAlert(result))
 *     .build();
 *
 * bridge.process(trace);
 * }</pre>
 */
public final class TraceEvalBridge {

    private static final Logger log =
        LoggerFactory.getLogger(TraceEvalBridge.class);

    private final List<Evaluator> evaluators;
    private final TraceToEvalAdapter adapter;
    private final EvalSpanAnnotator annotator;
    private final double failureThreshold;
    private final Consumer<FailedEvaluation> onFailure;

    private TraceEvalBridge(Builder builder) {
        this.evaluators = List.copyOf(builder.evaluators);
        this.adapter = new TraceToEvalAdapter();
        this.annotator = new EvalSpanAnnotator();
        this.failureThreshold = builder.failureThreshold;
        this.onFailure = builder.onFailure;
    }

    /**
     * Processes a completed trace: evaluates and annotates it.
     *
     * @param trace the completed agent trace
     * @return the evaluation results
     */
    public List<EvaluationResult> process(AgentTrace trace) {
        // 1. Adapt trace to evaluation input
        Evaluator.EvaluationInput input = adapter.adapt(trace);
        // A null input means the adapter found no root observations or no GENERATION input or
        // output; the trace is then left unannotated.
        if (input == null) {
            log.debug("Trace {} has no evaluable content, skipping", trace.id());
            return List.of();
        }

        // 2. Run all evaluators
        List<EvaluationResult> results = new ArrayList<>();
        for (Evaluator evaluator : evaluators) {
            try {
                EvaluationResult result = evaluator.evaluate(input);
                results.add(result);
                log.debug("Trace {} evaluated by {}: {}", trace.id(), evaluator.name(), result.score());
            } catch (Exception e) {
                log.warn("Evaluator {} failed on trace {}: {}", evaluator.name(), trace.id(), e.getMessage());
            }
        }

        // 3. Annotate trace with eval scores
        annotator.annotate(trace, results);

        // 4. Check for failures
        if (onFailure != null) {
            for (EvaluationResult result : results) {
                // Strictly below the threshold; a score exactly equal to it (0.5 by default) is
                // not a failure.
                if (result.score() < failureThreshold) {
                    // The handler runs once per failing evaluator on the calling thread, and an
                    // exception from it propagates out of process.
                    onFailure.accept(new FailedEvaluation(
                        trace.id(), trace.agentId(),
                        result.evaluatorName(), result.score(),
                        result.details(), input));
                }
            }
        }

        return results;
    }

    public static Builder builder() { return new Builder(); }

    /** Details about a failed evaluation. */
    public record FailedEvaluation(
        String traceId,
        String agentId,
        String evaluatorName,
        double score,
        String details,
        Evaluator.EvaluationInput input
    ) {}

    public static final class Builder {
        private final List<Evaluator> evaluators = new ArrayList<>();
        private double failureThreshold = 0.5;
        private Consumer<FailedEvaluation> onFailure;

        public Builder evaluator(Evaluator evaluator) {
            evaluators.add(Objects.requireNonNull(evaluator));
            return this;
        }

        public Builder evaluators(List<Evaluator> evaluators) {
            // Each element goes through evaluator(), so any null in the list throws
            // NullPointerException.
            evaluators.forEach(this::evaluator);
            return this;
        }

        public Builder failureThreshold(double threshold) {
            // Not range-checked; a threshold at or below every possible score means the handler
            // never fires.
            this.failureThreshold = threshold;
            return this;
        }

        public Builder onFailure(Consumer<FailedEvaluation> handler) {
            this.onFailure = handler;
            return this;
        }

        public TraceEvalBridge build() {
            if (evaluators.isEmpty()) {
                throw new IllegalStateException("At least one evaluator is required");
            }
            return new TraceEvalBridge(this);
        }
    }
}
