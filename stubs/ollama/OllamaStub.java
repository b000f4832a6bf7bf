/*
 * Stand-in for an Ollama server, for trying OllamaEmbeddingFunction where no real server can be
 * had. It is not a model: it answers POST /api/embed with vectors made from hashed word features
 * of each input text, L2-normalised, so texts that share words get similar vectors. Nothing else
 * of the Ollama API is served.
 *
 * Run (Jackson from the project's dependency classpath, see README):
 *   java -Dollama.port=11434 -Dollama.dimensions=384 -cp "$(cat target/classpath.txt)" stubs/ollama/OllamaStub.java
 * It listens on 127.0.0.1 only.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class OllamaStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("ollama.port", 11434);
        int dimensions = Integer.getInteger("ollama.dimensions", 384);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/embed", exchange -> handle(exchange, dimensions));
        server.start();
        System.out.println("Ollama stand-in listening on http://127.0.0.1:" + port + " (" + dimensions + " dimensions)");
    }

    private static void handle(HttpExchange exchange, int dimensions) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, Map.of("error", "method not allowed"));
                return;
            }
            JsonNode request;
            try {
                request = MAPPER.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                reply(exchange, 400, Map.of("error", "invalid JSON: " + e.getMessage()));
                return;
            }
            JsonNode input = request.path("input");
            List<String> texts = new ArrayList<>();
            if (input.isTextual()) {
                texts.add(input.asText());
            } else {
                input.forEach(item -> texts.add(item.asText()));
            }
            if (texts.isEmpty()) {
                reply(exchange, 400, Map.of("error", "missing input"));
                return;
            }
            List<float[]> embeddings = texts.stream().map(text -> embed(text, dimensions)).toList();
            reply(exchange, 200, Map.of("model", request.path("model").asText(), "embeddings", embeddings));
        }
    }

    /** Signed feature hashing of the lowercased words, then L2 normalisation. */
    static float[] embed(String text, int dimensions) {
        float[] vector = new float[dimensions];
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) continue;
            int hash = word.hashCode() * 0x9E3779B1;
            vector[Math.floorMod(hash, dimensions)] += hash < 0 ? -1f : 1f;
        }
        double norm = 0;
        for (float v : vector) norm += v * v;
        if (norm > 0) {
            for (int i = 0; i < dimensions; i++) vector[i] /= (float) Math.sqrt(norm);
        }
        return vector;
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
