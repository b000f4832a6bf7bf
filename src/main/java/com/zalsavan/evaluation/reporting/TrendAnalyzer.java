package com.zalsavan.evaluation.reporting;

import com.zalsavan.evaluation.model.Baseline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analyzes metric trends over time from historical baselines.
 *
 * <p>Computes trend direction (improving/degrading/stable) and
 * rate of change for each metric.</p>
 *
 * <pre>{@code
 * var report = TrendAnalyzer.analyze(baselines);
 * System.out.println(report.degradingMetrics());
 * }</pre>
 */
public final class TrendAnalyzer {

    private TrendAnalyzer() {}

    /** Trend direction. */
    public enum Direction {
        IMPROVING, DEGRADING, STABLE
    }

    /** Trend analysis for a single metric. */
    public record MetricTrend(
            double firstValue,
            double lastValue,
            double absoluteChange,
            double percentChange,
            double slope,
            Direction direction
    ) {}

    /** Full trend report for all metrics. */
    public record TrendReport(
            int runCount,
            Map<String, MetricTrend> metricTrends
    ) {
        /** Create an empty report with insufficient data. */
        public static TrendReport insufficient() {
            return new TrendReport(0, Map.of());
        }

        /** Check if any metric is degrading. */
        public boolean hasDegradations() {
            return metricTrends.values().stream()
                    .anyMatch(t -> t.direction() == Direction.DEGRADING);
        }

        /** Get the names of degrading metrics. */
        public List<String> degradingMetrics() {
            return metricTrends.entrySet().stream()
                    .filter(e -> e.getValue().direction() == Direction.DEGRADING)
                    .map(Map.Entry::getKey)
                    .toList();
        }

        /** Get the names of improving metrics. */
        public List<String> improvingMetrics() {
            return metricTrends.entrySet().stream()
                    .filter(e -> e.getValue().direction() == Direction.IMPROVING)
                    .map(Map.Entry::getKey)
                    .toList();
        }
    }

    /** Analyze trends across multiple baselines. */
    public static TrendReport analyze(List<Baseline> baselines) {
        // At least two baselines are required. A null list or one with fewer than two entries
        // yields runCount 0 and no trends.
        if (baselines == null || baselines.size() < 2) {
            return TrendReport.insufficient();
        }

        // Collect all metric keys across all baselines
        Set<String> allMetrics = new LinkedHashSet<>();
        for (var b : baselines) {
            allMetrics.addAll(b.scores().keySet());
        }

        var trends = new LinkedHashMap<String, MetricTrend>();
        for (String metric : allMetrics) {
            // Extract values for this metric (only where present)
            var values = new ArrayList<Double>();
            // Baselines missing a metric are skipped, so the regression's x index counts only the
            // runs that have the metric, not the actual run positions.
            for (var b : baselines) {
                Double v = b.scores().get(metric);
                if (v != null) {
                    values.add(v);
                }
            }

            // A metric present in fewer than two baselines gets no trend entry. runCount still
            // counts every baseline.
            if (values.size() >= 2) {
                trends.put(metric, computeTrend(values));
            }
        }

        return new TrendReport(baselines.size(), trends);
    }

    private static MetricTrend computeTrend(List<Double> values) {
        double first = values.getFirst();
        double last = values.getLast();
        double change = last - first;
        // A first value of zero forces the percent change to 0, so the metric reads as STABLE even
        // if it moved.
        double changePercent = first != 0 ? (change / Math.abs(first)) * 100 : 0;

        // Simple linear regression for slope
        double slope = computeSlope(values);

        // Direction based on percent change
        Direction direction;
        // Direction depends only on the first and last values, not on the slope, and it treats
        // higher as better. Any change under 1% counts as STABLE.
        if (Math.abs(changePercent) < 1.0) {
            direction = Direction.STABLE;
        } else if (change > 0) {
            direction = Direction.IMPROVING;
        } else {
            direction = Direction.DEGRADING;
        }

        return new MetricTrend(first, last, change, changePercent, slope, direction);
    }

    /** Compute slope using simple linear regression. */
    private static double computeSlope(List<Double> values) {
        // This is a least-squares fit over x = 0..n-1. For values 1, 2, 4, the sums are sumX=3,
        // sumY=7, sumXY=10 and sumX2=5. The denominator is 3*5-9=6, the numerator is 3*10-3*7=9,
        // and the slope is 1.5.
        int n = values.size();
        double sumX = 0, sumY = 0, sumXY = 0, sumX2 = 0;

        for (int i = 0; i < n; i++) {
            sumX += i;
            sumY += values.get(i);
            sumXY += i * values.get(i);
            sumX2 += (double) i * i;
        }

        double denominator = n * sumX2 - sumX * sumX;
        // The denominator is zero only when n < 2, which analyze never passes in.
        if (denominator == 0) {
            return 0;
        }

        return (n * sumXY - sumX * sumY) / denominator;
    }
}
