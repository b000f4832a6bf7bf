package com.zalsavan.evaluation.autoharness;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Simple failure clusterer that groups failures by {@code errorType + phase}.
 *
 * <p>Each cluster's representative cause is formatted as
 * {@code "{simpleClassName} in {phase} phase"}.
 *
 * <p>Example: multiple {@code NullPointerException} failures in the
 * {@code generation} phase become one cluster with
 * {@code cause="NullPointerException in generation phase"}.
 */
public final class SimpleFailureClusterer implements FailureClusterer {

    private static final int DEFAULT_MAX_EXAMPLES = 5;

    private final int maxExamples;

    /**
     * Creates a clusterer with the default maximum of 5 examples per cluster.
     */
    public SimpleFailureClusterer() {
        this(DEFAULT_MAX_EXAMPLES);
    }

    /**
     * Creates a clusterer with a custom maximum number of examples per cluster.
     *
     * @param maxExamples must be &gt;= 1
     */
    public SimpleFailureClusterer(int maxExamples) {
        if (maxExamples < 1) {
            throw new IllegalArgumentException("maxExamples must be >= 1");
        }
        this.maxExamples = maxExamples;
    }

    @Override
    public List<FailureCluster> cluster(List<FailureRecord> failures) {
        if (failures == null || failures.isEmpty()) {
            return List.of();
        }

        // Insertion order keeps first-seen order for each key, and the stable sort below keeps
        // that order among clusters of equal count, so output is deterministic for the same input.
        Map<String, List<FailureRecord>> groups = new LinkedHashMap<>();
        for (FailureRecord f : failures) {
            String key = clusterKey(f);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
        }

        List<FailureCluster> clusters = new ArrayList<>();
        for (Map.Entry<String, List<FailureRecord>> entry : groups.entrySet()) {
            List<FailureRecord> records = entry.getValue();
            // The subList is a view, but FailureCluster copies it, so the cluster does not share
            // the backing list.
            List<FailureRecord> examples = records.size() <= maxExamples
                    ? records
                    : records.subList(0, maxExamples);
            // Each group is non-empty, so getFirst() always exists; all members share the error
            // type and phase because both make up the key.
            String cause = String.format(Locale.ROOT, "%s in %s phase",
                    simpleName(records.getFirst().errorType()),
                    records.getFirst().phase());
            clusters.add(new FailureCluster(
                    entry.getKey(),
                    cause,
                    records.size(),
                    examples
            ));
        }

        // Sort by count descending
        clusters.sort(Comparator.comparingInt(FailureCluster::count).reversed());

        return List.copyOf(clusters);
    }

    private static String clusterKey(FailureRecord f) {
        // Joins the two fields, e.g. "java.lang.NullPointerException:generation"; a colon inside a
        // field value could make two different pairs share a key.
        return f.errorType() + ":" + f.phase();
    }

    private static String simpleName(String fqcn) {
        int dot = fqcn.lastIndexOf('.');
        return dot >= 0 ? fqcn.substring(dot + 1) : fqcn;
    }
}
