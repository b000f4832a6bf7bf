/*
 * The caller's side of the library in one file: load a golden dataset, run a benchmark with a
 * small stand-in agent and three rule-based evaluators, gate the run against the last baseline,
 * save it as the new baseline, and print the verdict and the aggregate scores.
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" examples/QuickStart.java [baseline-dir]
 */

import com.zalsavan.evaluation.benchmark.BaselineStore;
import com.zalsavan.evaluation.benchmark.BenchmarkRunner;
import com.zalsavan.evaluation.evaluators.InstructionFollowingEvaluator;
import com.zalsavan.evaluation.evaluators.ResponseQualityEvaluator;
import com.zalsavan.evaluation.evaluators.ToolSelectionEvaluator;
import com.zalsavan.evaluation.model.BenchmarkResult;
import com.zalsavan.evaluation.model.QualityGateConfig;
import com.zalsavan.evaluation.model.TestDataset;
import com.zalsavan.evaluation.reporting.QualityGate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;

public class QuickStart {

    public static void main(String[] args) throws Exception {
        TestDataset dataset = TestDataset.fromFile(Path.of("examples/golden.json"));
        Path baselineDir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("baselines");

        // The agent under test: a canned lambda here, a real agent in practice.
        BenchmarkResult result = BenchmarkRunner.builder()
                .evaluator(new ResponseQualityEvaluator())
                .evaluator(new ToolSelectionEvaluator())
                .evaluator(new InstructionFollowingEvaluator())
                .agentFunction(tc -> switch (tc.id()) {
                    case "capital" -> BenchmarkRunner.AgentOutput.simple("Ankara is the capital of Turkey.");
                    case "weather" -> BenchmarkRunner.AgentOutput.of("It is sunny in Paris today.",
                            List.of("weather_lookup"), 0.002, 120, 30);
                    default -> BenchmarkRunner.AgentOutput.simple("Apples and pears.");
                })
                .build()
                .run(dataset);

        BaselineStore store = new BaselineStore(baselineDir);
        QualityGate.Verdict verdict = new QualityGate(QualityGateConfig.defaults(), store).evaluate(result);
        store.save(result);

        System.out.println(verdict.summary());
        new TreeMap<>(result.aggregateScores()).forEach((name, score) ->
                System.out.printf("  %-28s %.3f%n", name, score));
        System.out.println("Baseline saved under " + baselineDir);
    }
}
