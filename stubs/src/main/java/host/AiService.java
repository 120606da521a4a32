// Stand-in for the NPC AI service (a paid outside service, not rebuilt): HTTP on loopback with the
// four calls that ServiceClient makes. A blank key gets 401; every other key answers unpaid (402)
// until a test's own call to subscribe gives it messages. Replies are computed from the request.
package host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AiService {
    static final int RATE_LIMIT = 5;
    static final long RATE_WINDOW_MS = 10_000;

    private record Plan(String name, int left) {
    }

    // The HTTP server's one dispatcher thread handles every request, so plain maps serve.
    private final Map<String, Plan> plans = new HashMap<>();
    private final Map<String, List<String>> conversations = new HashMap<>();
    private final Map<String, Deque<Long>> recent = new HashMap<>();
    private final HttpServer http;

    private AiService(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v1/", this::handle);
        http.start();
    }

    /** Port 0 takes a free port. */
    public static AiService start(int port) throws IOException {
        return new AiService(port);
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** For tests alone: the key's account pays for a plan with this many messages. */
    public synchronized void subscribe(String key, String plan, int messages) {
        plans.put(key, new Plan(plan, messages));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String key = auth == null || !auth.startsWith("Bearer ") ? "" : auth.substring(7).trim();
        JsonObject request = "POST".equals(exchange.getRequestMethod())
                ? JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        JsonObject out = new JsonObject();
        Plan plan = plans.get(key);
        int status = key.isEmpty() ? 401 : switch (exchange.getRequestURI().getPath()) {
            case "/v1/usage" -> {
                out.addProperty("plan", plan == null ? "none" : plan.name());
                out.addProperty("active", plan != null);
                out.addProperty("status", plan == null ? "unpaid" : "active");
                out.addProperty("left", plan == null ? 0 : plan.left());
                yield 200;
            }
            case "/v1/chat" -> chat(key, plan, request, out);
            case "/v1/lines" -> plan == null ? 402 : lines(request.getAsJsonObject("npc"), out);
            case "/v1/reset" -> conversations.remove(conversation(request)) != null ? 200 : 404;
            default -> 404;
        };
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private int chat(String key, Plan plan, JsonObject request, JsonObject out) {
        if (plan == null || plan.left() <= 0) return 402;
        long now = System.currentTimeMillis();
        Deque<Long> times = recent.computeIfAbsent(text(request, "playerId"), id -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > RATE_WINDOW_MS) times.pollFirst();
        if (times.size() >= RATE_LIMIT) return 429;
        times.addLast(now);
        plans.put(key, new Plan(plan.name(), plan.left() - 1));

        String message = text(request, "message");
        List<String> earlier = conversations.computeIfAbsent(conversation(request), c -> new ArrayList<>());
        out.addProperty("reply", reply(request, message, earlier));
        earlier.add(message);
        return 200;
    }

    private static String reply(JsonObject request, String message, List<String> earlier) {
        Set<String> asked = words(message);
        String best = null;
        int most = 0;
        for (String line : (text(request, "knowledge") + "\n" + text(request, "context")).split("\n")) {
            // A line ending in ':' is a heading, not something to tell.
            if (line.trim().endsWith(":")) continue;
            Set<String> shared = words(line);
            shared.retainAll(asked);
            if (shared.size() > most) {
                most = shared.size();
                best = line.trim();
            }
        }
        if (best != null) return best;
        JsonObject npc = request.getAsJsonObject("npc");
        String before = earlier.isEmpty() ? "" : " Before that you said \"" + earlier.get(earlier.size() - 1) + "\".";
        return "I am " + text(npc, "name") + ", " + text(npc, "persona").split("\n")[0]
                + ". You say \"" + message + "\"." + before;
    }

    private static int lines(JsonObject npc, JsonObject out) {
        String name = text(npc, "name");
        String trait = text(npc, "persona").split("[,.\n]")[0].trim();
        JsonObject lines = new JsonObject();
        lines.addProperty("slow", "Easy! " + name + ", " + trait + ", needs a moment to think.");
        lines.addProperty("long", name + " squints: that is too many words at once for " + trait + ".");
        lines.addProperty("tired", name + " yawns: even " + trait + " needs a rest. Come back later.");
        lines.addProperty("busy", name + " is busy right now, as " + trait + " often is.");
        out.add("lines", lines);
        return 200;
    }

    private static String conversation(JsonObject request) {
        return text(request, "serverId") + "/" + text(request, "npcId") + "/" + text(request, "playerId");
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (w.length() > 3) words.add(w);
        }
        return words;
    }

    private static String text(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }
}
