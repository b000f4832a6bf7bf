/*
 * Covers the quality gate, the evaluation report and trend analysis, using one fixed five-case
 * benchmark result and hand-made baselines. The gate runs with default and custom configs, with
 * and without a BaselineStore holding an earlier run. The report's statistics, case ranking and
 * JSON export are checked against values worked out from the case scores 1, 1, 1, 0, 0.
 * TrendAnalyzer gets three baselines to check direction, percent change, slope and which metrics
 * are left out.
 */
package com.zalsavan.evaluation.reporting;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.evaluation.benchmark.BaselineStore;
import com.zalsavan.evaluation.model.Baseline;
import com.zalsavan.evaluation.model.BenchmarkResult;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.model.QualityGateConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ReportingTest {

    /**
     * Each case carries a single 'exact' evaluation, so the per-case score and that evaluator's
     * score are the same number.
     */
    static BenchmarkResult.TestCaseResult caseResult(String id, double score) {
        return new BenchmarkResult.TestCaseResult(id, "r", List.of(),
                List.of(EvaluationResult.of("exact", score, "", Map.of())), 10, 0.0);
    }

    /** Case scores 1, 1, 1, 0, 0, as a run would aggregate them. */
    static final BenchmarkResult RESULT = new BenchmarkResult("ds", "run-2",
            Instant.parse("2026-01-01T00:00:00Z"), Instant.parse("2026-01-01T00:00:02Z"),
            List.of(caseResult("a", 1), caseResult("b", 1), caseResult("c", 1), caseResult("d", 0), caseResult("e", 0)),
            Map.of("exact_mean", 0.6, "exact_stddev", 0.49, "overall_mean", 0.6));

    @Test
    void gateFailsOnPassRateThresholdsAndRegression(@TempDir Path dir) throws IOException {
        BaselineStore store = new BaselineStore(dir);
        // The saved run has exact_mean 0.8, against 0.6 in RESULT.
        store.save(new BenchmarkResult("ds", "run-1", Instant.EPOCH, Instant.EPOCH, List.of(),
                Map.of("exact_mean", 0.8, "exact_stddev", 0.6)));

        QualityGate.Verdict failed = new QualityGate(QualityGateConfig.defaults(), store).evaluate(RESULT);
        assertFalse(failed.passed());
        // The pass rate of 0.6 is 3 passing cases out of 5. The drop (0.8 - 0.6) / 0.8 = 25%
        // exceeds the default 5% limit.
        assertEquals(0.6, failed.passRate(), 1e-9);
        assertEquals(4, failed.failures().size(), failed.failures().toString());
        assertTrue(failed.failures().contains(
                "Regression in 'exact_mean': 0.800 -> 0.600 (25.0% drop, max allowed 5.0%)"));
        assertTrue(failed.summary().startsWith("FAILED (pass rate: 60.0%)\n  Failures:\n    - Pass rate 60.0%"),
                failed.summary());

        // Thresholds of 0.5 and 0.6, a minimum pass rate of exactly the 60% reached and a 30%
        // allowed drop together clear every failure.
        QualityGateConfig lenient = QualityGateConfig.builder().defaultThreshold(0.5).minPassRate(0.6)
                .evaluatorThreshold("exact", 0.6).maxRegressionPercent(30).build();
        QualityGate.Verdict passed = new QualityGate(lenient, store).evaluate(RESULT);
        assertEquals("PASSED (pass rate: 60.0%)", passed.summary());
        // With no store there is no regression entry, and a minimum pass rate of 0 cannot fail,
        // which leaves only the exact mean 0.600 below 0.61.
        assertEquals(List.of("Evaluator 'exact' mean score 0.600 is below threshold 0.610"),
                new QualityGate(QualityGateConfig.builder().defaultThreshold(0.5).evaluatorThreshold("exact", 0.61)
                        .minPassRate(0).build()).evaluate(RESULT).failures());
    }

    @Test
    void reportsStatisticsCasesAndJson(@TempDir Path dir) throws IOException {
        QualityGate.Verdict verdict = new QualityGate(QualityGateConfig.defaults()).evaluate(RESULT);
        EvaluationReport report = new EvaluationReport(RESULT, verdict);

        var stats = report.evaluatorStats().get("exact");
        assertEquals(0.6, stats.mean(), 1e-9);
        // The median of 0, 0, 1, 1, 1 is the middle value, 1. The deviation divides by n: squared
        // deviations 3 x 0.16 + 2 x 0.36 = 1.2, and 1.2 / 5 = 0.24.
        assertEquals(1.0, stats.median());
        assertEquals(Math.sqrt(0.24), stats.stdDev(), 1e-9);
        // The worst cases are the two zeros d and e, and the best is a, the first of the three
        // tied ones.
        assertEquals(List.of("d", "e"), report.worstCases(2).stream().map(BenchmarkResult.TestCaseResult::testCaseId).toList());
        assertEquals("a", report.bestCases(1).getFirst().testCaseId());

        Path file = dir.resolve("out/report.json");
        // The out directory does not exist yet, so the export has to create missing parent
        // directories.
        report.exportJson(file);
        JsonNode json = new ObjectMapper().readTree(file.toFile());
        // The duration is end minus start, which are two seconds apart in RESULT.
        assertEquals(2000, json.get("durationMs").asLong());
        assertEquals(0.6, json.at("/evaluatorStats/exact/mean").asDouble(), 1e-9);
        assertFalse(json.at("/qualityGate/passed").asBoolean());
        assertEquals(5, json.get("cases").size());
        // With a null verdict the map leaves out the qualityGate key entirely.
        assertFalse(new EvaluationReport(RESULT, null).toMap().containsKey("qualityGate"));
    }

    static Baseline baseline(Map<String, Double> scores) {
        return new Baseline("ds", "r", Instant.EPOCH, scores, Map.of());
    }

    @Test
    void trendsOverBaselines() {
        // 'up' goes 1, 2, 4, so the percent change is (4 - 1) / 1 = 300%. Its least-squares slope
        // over run indexes 0..2 is ((-1)(1 - 7/3) + (1)(4 - 7/3)) / 2 = 1.5. 'once' appears in one
        // run only and gets no trend, and 'flat' moves by 0.002 and stays STABLE.
        var report = TrendAnalyzer.analyze(List.of(
                baseline(Map.of("up", 1.0, "down", 0.9, "flat", 0.5, "once", 0.1)),
                baseline(Map.of("up", 2.0, "down", 0.8, "flat", 0.5)),
                baseline(Map.of("up", 4.0, "down", 0.6, "flat", 0.502))));

        assertEquals(3, report.runCount());
        TrendAnalyzer.MetricTrend up = report.metricTrends().get("up");
        assertEquals(TrendAnalyzer.Direction.IMPROVING, up.direction());
        assertEquals(300.0, up.percentChange(), 1e-9);
        assertEquals(1.5, up.slope(), 1e-9);
        assertEquals(List.of("down"), report.degradingMetrics());
        assertEquals(TrendAnalyzer.Direction.STABLE, report.metricTrends().get("flat").direction());
        assertFalse(report.metricTrends().containsKey("once"));
        // A single baseline gives no trend at all and reports a run count of 0.
        assertEquals(0, TrendAnalyzer.analyze(List.of(baseline(Map.of("up", 1.0)))).runCount());
    }
}
