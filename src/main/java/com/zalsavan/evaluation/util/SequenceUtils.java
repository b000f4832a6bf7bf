package com.zalsavan.evaluation.util;

import java.util.List;

/**
 * Helpers for comparing ordered sequences, such as tool call sequences.
 */
public final class SequenceUtils {

    private SequenceUtils() {}

    /**
     * Length of the longest common subsequence over the length of the longer list: 1.0 for equal
     * sequences, lower when items are missing, extra or out of order. Two empty lists give 1.0.
     */
    public static double lcsRatio(List<String> expected, List<String> actual) {
        int longer = Math.max(expected.size(), actual.size());
        if (longer == 0) return 1.0;
        int[][] lcs = new int[expected.size() + 1][actual.size() + 1];
        for (int i = 1; i <= expected.size(); i++) {
            for (int j = 1; j <= actual.size(); j++) {
                lcs[i][j] = expected.get(i - 1).equals(actual.get(j - 1))
                        ? lcs[i - 1][j - 1] + 1
                        : Math.max(lcs[i - 1][j], lcs[i][j - 1]);
            }
        }
        return (double) lcs[expected.size()][actual.size()] / longer;
    }
}
