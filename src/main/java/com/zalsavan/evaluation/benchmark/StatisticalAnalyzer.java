package com.zalsavan.evaluation.benchmark;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Descriptive statistics over a list of scores or latencies.
 */
public final class StatisticalAnalyzer {

    private StatisticalAnalyzer() {}

    /** Summary figures of one list of values. */
    public record Stats(double mean, double median, double p95, double stdDev) {

        /** The figures by name, for JSON reports. */
        public Map<String, Double> toMap() {
            Map<String, Double> m = new LinkedHashMap<>();
            m.put("mean", mean);
            m.put("median", median);
            m.put("p95", p95);
            m.put("stdDev", stdDev);
            return m;
        }
    }

    /**
     * Mean, median, 95th percentile (nearest rank) and population standard deviation. An empty
     * list gives all zeros.
     */
    public static Stats analyze(List<Double> values) {
        if (values.isEmpty()) {
            return new Stats(0, 0, 0, 0);
        }
        double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        int n = sorted.length;
        double mean = 0;
        for (double v : sorted) mean += v;
        mean /= n;
        double variance = 0;
        for (double v : sorted) variance += (v - mean) * (v - mean);
        double median = n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0;
        double p95 = sorted[(int) Math.ceil(0.95 * n) - 1];
        return new Stats(mean, median, p95, Math.sqrt(variance / n));
    }
}
