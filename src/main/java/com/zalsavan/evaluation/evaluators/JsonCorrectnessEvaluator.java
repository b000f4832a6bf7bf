/*
 * Scores how well a response fits an expected JSON shape. It parses the response with Jackson,
 * then checks two things: that the top-level fields named in metadata "required_fields" are
 * present, and that field types agree with the "properties" of a JSON Schema string in metadata
 * "json_schema". Unparseable input returns 0 at once. Otherwise overall = 0.4·valid + 0.3·required
 * + 0.3·types, and every problem found is joined into the details. The type check skips fields
 * absent from the response and leaves them to the required check, so a missing field is counted
 * once.
 */
package com.zalsavan.evaluation.evaluators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.evaluation.model.EvaluationResult;
import com.zalsavan.evaluation.spi.Evaluator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Evaluates whether the agent's response is valid JSON matching an expected structure.
 */
public final class JsonCorrectnessEvaluator implements Evaluator {

    private static final String NAME = "json_correctness";
    /**
     * One ObjectMapper is shared by all instances and used only for readTree. Jackson's
     * ObjectMapper may be shared across threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EvaluationResult evaluate(EvaluationInput context) {
        String response = context.agentResponse();
        if (response == null || response.isBlank()) {
            return EvaluationResult.fail(NAME, "Empty response");
        }

        Map<String, Double> metrics = new LinkedHashMap<>();
        List<String> issues = new ArrayList<>();

        // Check 1: Valid JSON
        JsonNode root;
        try {
            // Stripping lets surrounding whitespace or newlines around the JSON through.
            root = MAPPER.readTree(response.strip());
        } catch (Exception e) {
            metrics.put("json_valid", 0.0);
            metrics.put("overall", 0.0);
            // On a parse failure both json_valid and overall are 0, and the details carry the
            // parser's message.
            return EvaluationResult.of(NAME, 0.0, "Invalid JSON: " + e.getMessage(), metrics);
        }
        metrics.put("json_valid", 1.0);

        // Check 2: Required fields present
        double requiredScore = 1.0;
        // The value is used only if it is a List, and any other type leaves the score at 1.0. Its
        // elements must be Strings, because the loop's String variable throws ClassCastException
        // otherwise.
        Object requiredObj = context.metadata().get("required_fields");
        if (requiredObj instanceof List<?> requiredList) {
            @SuppressWarnings("unchecked")
            List<String> required = (List<String>) requiredList;
            if (!required.isEmpty()) {
                int present = 0;
                for (String field : required) {
                    // has(field) looks only at top-level keys. For required [id, name] and
                    // {"id":1}, the score is 0.5 with the issue "Missing required field: name". An
                    // array root has none of the fields.
                    if (root.has(field)) { present++; }
                    else { issues.add("Missing required field: " + field); }
                }
                requiredScore = required.isEmpty() ? 1.0 : (double) present / required.size();
            }
        }
        metrics.put("required_fields", requiredScore);

        // Check 3: Field types match (if schema provided in metadata)
        double typeScore = 1.0;
        Object schemaObj = context.metadata().get("json_schema");
        // The schema must be given as a non-blank String, so a schema stored as a Map is ignored.
        if (schemaObj instanceof String schemaStr && !schemaStr.isBlank()) {
            typeScore = checkTypeConformance(root, schemaStr, issues);
        }
        metrics.put("type_correct", typeScore);

        // Aggregate
        boolean strict = Boolean.TRUE.equals(context.metadata().get("strict"));
        double overall;
        if (strict && metrics.get("json_valid") == 0.0) {
            overall = 0.0;
        } else {
            // For example, valid JSON with half the required fields and all types correct gives
            // 0.4 + 0.15 + 0.3 = 0.85.
            overall = metrics.get("json_valid") * 0.4 + requiredScore * 0.3 + typeScore * 0.3;
        }
        metrics.put("overall", overall);

        String details = issues.isEmpty()
                ? "Valid JSON, all checks passed"
                : String.join("; ", issues);

        return EvaluationResult.of(NAME, overall, details, metrics);
    }

    /**
     * Simple type conformance check: compares field types from schema against actual JSON.
     */
    private double checkTypeConformance(JsonNode actual, String schemaStr, List<String> issues) {
        // Only the schema's top-level "properties" and each property's "type" are read. Nested
        // schemas and the schema's own "required" list are not examined.
        try {
            JsonNode schema = MAPPER.readTree(schemaStr);
            JsonNode properties = schema.get("properties");
            if (properties == null || !properties.isObject()) {
                return 1.0;
            }
            int checked = 0;
            int correct = 0;
            Iterator<Map.Entry<String, JsonNode>> fields = properties.properties().iterator();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String fieldName = entry.getKey();
                JsonNode fieldSchema = entry.getValue();
                String expectedType = fieldSchema.has("type") ? fieldSchema.get("type").asText() : null;
                if (expectedType == null) continue;
                if (!actual.has(fieldName)) continue;  // Required check handles this
                checked++;
                JsonNode value = actual.get(fieldName);
                if (typeMatches(value, expectedType)) {
                    correct++;
                } else {
                    // Produces entries such as "age: expected integer, got string", using
                    // Jackson's node type in lowercase.
                    issues.add(fieldName + ": expected " + expectedType + ", got " + value.getNodeType().toString().toLowerCase(Locale.ROOT));
                }
            }
            // For example, 3 fields checked with 2 correct gives 0.667. No checkable field gives
            // 1.0.
            return checked == 0 ? 1.0 : (double) correct / checked;
        } catch (Exception e) {
            issues.add("Schema parse error: " + e.getMessage());
            // An unparseable schema is recorded in the details but leaves the type score at 1.0.
            return 1.0;  // Don't penalize for schema errors
        }
    }

    private boolean typeMatches(JsonNode node, String expectedType) {
        return switch (expectedType) {
            case "string" -> node.isTextual();
            case "number" -> node.isNumber();
            // "integer" accepts only int- or long-sized integer nodes, so 3.0 fails while "number"
            // accepts any numeric node.
            case "integer" -> node.isInt() || node.isLong();
            case "boolean" -> node.isBoolean();
            case "array" -> node.isArray();
            case "object" -> node.isObject();
            case "null" -> node.isNull();
            // Any type name not listed here counts as a match.
            default -> true;
        };
    }
}
