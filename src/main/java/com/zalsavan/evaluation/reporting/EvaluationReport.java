/*
 * Wraps a benchmark result and an optional quality-gate verdict and derives report views from
 * them. Per-evaluator statistics come from grouping every case's evaluation scores by evaluator
 * name, best and worst lists come from sorting cases by overall score, and toMap assembles an
 * ordered map that exportJson writes as indented JSON. Nothing is cached: each call recomputes
 * from the held result.
 */
package com.zalsavan.evaluation.reporting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zalsavan.evaluation.benchmark.StatisticalAnalyzer;
import com.zalsavan.evaluation.model.BenchmarkResult;
import com.zalsavan.evaluation.model.EvaluationResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Full evaluation report with statistical analysis and export capabilities.
 *
 * <p>Generates per-evaluator statistics, worst/best case identification,
 * and JSON export.</p>
 *
 * <pre>{@code
 * var report = new EvaluationReport(benchmarkResult, verdict);
 * var stats = report.evaluatorStats();
 * var worst = report.worstCases(5);
 * report.exportJson(Path.of("reports/eval-report.json"));
 * }</pre>
 */
public final class EvaluationReport {

    /**
     * Shared across instances; the Java time module and disabled timestamps make java.time values
     * serialize as ISO text, and INDENT_OUTPUT pretty-prints the file.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper()
                    .registerModule(new JavaTimeModule())
                    .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                    .enable(SerializationFeature.INDENT_OUTPUT);

    private final BenchmarkResult benchmarkResult;
    private final QualityGate.Verdict verdict;

    public EvaluationReport(BenchmarkResult benchmarkResult, QualityGate.Verdict verdict) {
        this.benchmarkResult = Objects.requireNonNull(benchmarkResult);
        // The verdict may be null, in which case toMap leaves out the qualityGate key entirely.
        this.verdict = verdict;
    }

    /** Get statistical analysis for each evaluator. */
    public Map<String, StatisticalAnalyzer.Stats> evaluatorStats() {
        // Scores from all cases are pooled per evaluator in first-seen order, so an evaluator
        // missing from some cases simply has fewer samples.
        Map<String, List<Double>> byEvaluator = new LinkedHashMap<>();
        for (BenchmarkResult.TestCaseResult tc : benchmarkResult.caseResults()) {
            for (EvaluationResult er : tc.evaluationResults()) {
                byEvaluator.computeIfAbsent(er.evaluatorName(), k -> new ArrayList<>())
                        .add(er.score());
            }
        }

        Map<String, StatisticalAnalyzer.Stats> stats = new LinkedHashMap<>();
        for (var entry : byEvaluator.entrySet()) {
            // Each list here holds at least one score, because an evaluator key only exists after
            // a score was added.
            stats.put(entry.getKey(), StatisticalAnalyzer.analyze(entry.getValue()));
        }
        return stats;
    }

    /** Get the N lowest-scoring test cases. */
    public List<BenchmarkResult.TestCaseResult> worstCases(int limit) {
        // Ascending by overall score; the sort is stable, so ties keep result order, a limit above
        // the case count returns all cases, and a negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return benchmarkResult.caseResults().stream()
                .sorted(Comparator.comparingDouble(BenchmarkResult.TestCaseResult::overallScore))
                .limit(limit)
                .toList();
    }

    /** Get the N highest-scoring test cases. */
    public List<BenchmarkResult.TestCaseResult> bestCases(int limit) {
        // Same as worstCases with the comparator reversed; equal scores still keep their original
        // relative order.
        return benchmarkResult.caseResults().stream()
                .sorted(Comparator.comparingDouble(BenchmarkResult.TestCaseResult::overallScore).reversed())
                .limit(limit)
                .toList();
    }

    /** Generate the report as a map suitable for JSON serialization. */
    public Map<String, Object> toMap() {
        var report = new LinkedHashMap<String, Object>();
        report.put("dataset", benchmarkResult.datasetName());
        report.put("runId", benchmarkResult.runId());
        // Times are turned into strings here, so the mapper does not format them itself.
        report.put("startTime", benchmarkResult.startTime().toString());
        report.put("endTime", benchmarkResult.endTime().toString());
        report.put("durationMs", benchmarkResult.duration().toMillis());
        report.put("totalCases", benchmarkResult.totalCases());
        report.put("aggregateScores", benchmarkResult.aggregateScores());

        // Per-evaluator stats
        var statsMap = new LinkedHashMap<String, Object>();
        // This calls evaluatorStats again, so stats are recomputed on every toMap call.
        for (var entry : evaluatorStats().entrySet()) {
            statsMap.put(entry.getKey(), entry.getValue().toMap());
        }
        report.put("evaluatorStats", statsMap);

        // Verdict
        if (verdict != null) {
            var verdictMap = new LinkedHashMap<String, Object>();
            verdictMap.put("passed", verdict.passed());
            verdictMap.put("passRate", verdict.passRate());
            verdictMap.put("failures", verdict.failures());
            verdictMap.put("warnings", verdict.warnings());
            report.put("qualityGate", verdictMap);
        }

        // Test case summaries
        var casesList = new ArrayList<Map<String, Object>>();
        // One summary per case in result order, holding only per-evaluator scores rather than the
        // full evaluation details.
        for (var tc : benchmarkResult.caseResults()) {
            var caseMap = new LinkedHashMap<String, Object>();
            caseMap.put("testCaseId", tc.testCaseId());
            caseMap.put("overallScore", tc.overallScore());
            caseMap.put("latencyMs", tc.latencyMs());
            caseMap.put("costUsd", tc.costUsd());
            caseMap.put("scores", tc.scoresByEvaluator());
            casesList.add(caseMap);
        }
        report.put("cases", casesList);

        return report;
    }

    /** Export the report as JSON to a file. */
    public void exportJson(Path path) throws IOException {
        // getParent is null for a bare file name such as "report.json"; createDirectories does
        // nothing if the directories already exist.
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // An existing file at the path is overwritten.
        MAPPER.writeValue(path.toFile(), toMap());
    }

    /** Get the benchmark result. */
    public BenchmarkResult getBenchmarkResult() {
        return benchmarkResult;
    }

    /** Get the quality gate verdict. */
    public QualityGate.Verdict getVerdict() {
        return verdict;
    }
}
