package com.zalsavan.evaluation.autoharness;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link EvalCaseGenerator} that produces one {@link EvalCase} per
 * failure cluster example (up to a configurable limit).
 *
 * <p>Each generated case:
 * <ul>
 *   <li>uses the failure context {@code input} field as the prompt,</li>
 *   <li>sets {@code expectedBehavior} to a regression description,</li>
 *   <li>tags the case with {@code autoharness}, {@code regression} and the failure phase,</li>
 *   <li>carries metadata from the source cluster.</li>
 * </ul>
 */
public final class DefaultEvalCaseGenerator implements EvalCaseGenerator {

    private static final Logger logger = LoggerFactory.getLogger(DefaultEvalCaseGenerator.class);

    /** Monotonic counter for case IDs, shared by all generator instances. */
    private static final AtomicLong SEQUENCE = new AtomicLong(0);

    /** Maximum examples to turn into eval cases per cluster. */
    private final int maxCasesPerCluster;

    /**
     * Creates a generator with default settings (up to 3 cases per cluster).
     */
    public DefaultEvalCaseGenerator() {
        this(3);
    }

    /**
     * Creates a generator with a custom maximum number of cases per cluster.
     *
     * @param maxCasesPerCluster must be &gt;= 1
     */
    public DefaultEvalCaseGenerator(int maxCasesPerCluster) {
        if (maxCasesPerCluster < 1) {
            throw new IllegalArgumentException("maxCasesPerCluster must be >= 1");
        }
        this.maxCasesPerCluster = maxCasesPerCluster;
    }

    @Override
    public List<EvalCase> generate(List<FailureCluster> clusters) {
        // Null or empty input yields an empty list, which AutoHarnessLoop reports as "no cases".
        if (clusters == null || clusters.isEmpty()) {
            return List.of();
        }

        List<EvalCase> cases = new ArrayList<>();

        for (FailureCluster cluster : clusters) {
            int generated = 0;
            // Takes the first maxCasesPerCluster examples in cluster order. With the default
            // clusterer keeping 5 examples and this cap at 3, a 10-failure cluster yields 3 cases.
            for (FailureRecord example : cluster.examples()) {
                if (generated >= maxCasesPerCluster) {
                    break;
                }
                cases.add(fromFailure(cluster, example));
                generated++;
            }
            logger.debug("Generated {} eval cases from cluster '{}' (count={})",
                    generated, cluster.clusterKey(), cluster.count());
        }

        return List.copyOf(cases);
    }

    private EvalCase fromFailure(FailureCluster cluster, FailureRecord failure) {
        String id = "autoharness-" + SEQUENCE.incrementAndGet();

        // Falls back to a reproduction prompt built from the message when the context has no
        // "input" key.
        String input = failure.context().getOrDefault("input",
                "Reproduce failure: " + failure.message());

        String expectedBehavior = "Should not throw " + simpleName(failure.errorType()) +
                " during " + failure.phase() + " phase";

        List<String> tags = List.of("autoharness", "regression", failure.phase());

        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("sourceClusterKey", cluster.clusterKey());
        metadata.put("originalErrorType", failure.errorType());
        metadata.put("originalAgent", failure.agentId());
        metadata.put("clusterCount", String.valueOf(cluster.count()));

        return new EvalCase(id, input, expectedBehavior, cluster.clusterKey(), tags, metadata);
    }

    /**
     * Strips the package, e.g. "java.lang.IllegalStateException" becomes "IllegalStateException";
     * a name with no dot is returned unchanged.
     */
    private static String simpleName(String fqcn) {
        int dot = fqcn.lastIndexOf('.');
        return dot >= 0 ? fqcn.substring(dot + 1) : fqcn;
    }
}
