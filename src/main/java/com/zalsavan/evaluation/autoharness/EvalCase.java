package com.zalsavan.evaluation.autoharness;

import com.zalsavan.evaluation.model.TestCase;

import java.util.List;
import java.util.Map;

/**
 * A regression case generated from a {@link FailureCluster}.
 *
 * @param id               case identifier
 * @param input            prompt given to the agent
 * @param expectedBehavior description of the behaviour the agent should show
 * @param clusterKey       key of the cluster the case was generated from
 * @param tags             tags carried over to the test case
 * @param metadata         metadata carried over to the test case
 */
public record EvalCase(
        String id,
        String input,
        String expectedBehavior,
        String clusterKey,
        List<String> tags,
        Map<String, String> metadata
) {

    /** Converts this case into a {@link TestCase}, with expectedBehavior as expected output. */
    public TestCase toTestCase() {
        return new TestCase(id, input, expectedBehavior, List.of(), null, tags, Map.copyOf(metadata));
    }
}
