/*
 * Sends JSON requests to the AI service for chat replies, generated NPC lines, conversation resets
 * and a usage check, each carrying a bearer token and a per-request timeout. Every public method
 * returns a future that completes normally: status codes, transport errors and unexpected bodies
 * become a Failure kind, an empty map, false, or a readable message. The three POST calls share
 * post, while status builds its own GET.
 */
package dev.brirenor.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Calls the NPC AI service: bearer token, bounded timeout, and failures flattened
 *  into a small set of outcomes. */
public final class ServiceClient {

    /**
     * Sealed so callers can switch over Reply and Failure exhaustively.
     */
    public sealed interface Result permits Reply, Failure {}

    public record Reply(String text) implements Result {}
    public record Failure(Kind kind) implements Result {}

    public enum Kind { SLOW_DOWN, UNAVAILABLE, OUT_OF_MESSAGES }

    /**
     * The connect timeout is fixed at 5 seconds; the configurable timeout applies to each whole
     * request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final URI base;
    private final String token;
    private final Duration timeout;
    private final String serverId;

    public ServiceClient(String baseUrl, String token, Duration timeout, String serverId) {
        this.base = URI.create(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
        this.token = token;
        this.timeout = timeout;
        this.serverId = serverId;
    }

    public CompletableFuture<Result> chat(NpcStore.Npc npc,
                                          String knowledge,
                                          String context,
                                          UUID playerId,
                                          String playerName,
                                          String message) {
        JsonObject npcJson = new JsonObject();
        npcJson.addProperty("name", npc.name());
        // The secret is folded into the persona text only here; lines sends the bare persona.
        String persona = npc.secret().isBlank()
                ? npc.persona()
                : npc.persona() + "\nA secret only you know (other NPCs do not know it): " + npc.secret();
        npcJson.addProperty("persona", persona);

        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("npcId", npc.id());
        body.add("npc", npcJson);
        body.addProperty("knowledge", knowledge);
        body.addProperty("context", context);
        body.addProperty("playerId", playerId.toString());
        body.addProperty("playerName", playerName);
        body.addProperty("message", message);

        return post("v1/chat", body).<Result>thenApply(resp -> {
            // 429 maps to SLOW_DOWN, 402 to OUT_OF_MESSAGES, and any other non-200 status to
            // UNAVAILABLE.
            if (resp.statusCode() == 429) return new Failure(Kind.SLOW_DOWN);
            if (resp.statusCode() == 402) return new Failure(Kind.OUT_OF_MESSAGES);
            if (resp.statusCode() != 200) return new Failure(Kind.UNAVAILABLE);
            // A body that is not a JSON object or lacks reply throws here, and exceptionally turns
            // that into UNAVAILABLE as well.
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            return new Reply(json.get("reply").getAsString());
        }).exceptionally(e -> new Failure(Kind.UNAVAILABLE));
    }

    /**
     * Collects only the keys listed in NpcStore.LINE_KEYS from the response's lines object; a
     * non-200 status or any error gives an empty map, so callers must allow for absent keys.
     */
    public CompletableFuture<Map<String, String>> lines(NpcStore.Npc npc) {
        JsonObject npcJson = new JsonObject();
        npcJson.addProperty("name", npc.name());
        npcJson.addProperty("persona", npc.persona());

        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.add("npc", npcJson);

        return post("v1/lines", body).thenApply(resp -> {
            Map<String, String> out = new HashMap<>();
            if (resp.statusCode() != 200) return out;
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonObject("lines");
            for (String key : NpcStore.LINE_KEYS) {
                // json is null when the response has no lines member, which leaves the map empty.
                if (json != null && json.has(key)) out.put(key, json.get(key).getAsString());
            }
            return out;
        }).exceptionally(e -> new HashMap<>());
    }

    /** Asks the service to reset one NPC's conversation with one player. */
    public CompletableFuture<Boolean> reset(String npcId, UUID playerId) {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("npcId", npcId);
        body.addProperty("playerId", playerId.toString());
        // Only a 200 counts as success; other statuses and errors give false.
        return post("v1/reset", body)
                .thenApply(r -> r.statusCode() == 200)
                .exceptionally(e -> false);
    }

    /** Returns a friendly line about the connection and the subscription. */
    public CompletableFuture<String> status() {
        // Built here rather than through post because this is a GET with no body.
        HttpRequest req = HttpRequest.newBuilder(base.resolve("v1/usage"))
                .timeout(timeout)
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(resp -> {
                    // 401 means the token was rejected; any other non-200 status is reported with
                    // its code.
                    if (resp.statusCode() == 401) return "That license key wasn't recognized. Check you copied all of it.";
                    if (resp.statusCode() != 200) return "The NPC AI service answered with an error (" + resp.statusCode() + "). Try again in a minute.";
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    // A 200 body without a plan field is read as a developer token, before active,
                    // status, plan and left are looked at; a parse failure falls through to the
                    // exceptionally message.
                    if (!json.has("plan")) return "Connected (developer token).";
                    if (!json.get("active").getAsBoolean()) {
                        return "Key found, but the subscription isn't active (" + json.get("status").getAsString() + "). Check your account page on the NPC AI website.";
                    }
                    return "Connected! Plan: " + json.get("plan").getAsString()
                            + ", " + json.get("left").getAsInt() + " messages left this period.";
                })
                .exceptionally(e -> "Couldn't reach the NPC AI service. Check the server's internet connection.");
    }

    /**
     * Serializes the body as UTF-8 JSON and returns the raw response; each caller handles status
     * codes itself.
     */
    private CompletableFuture<HttpResponse<String>> post(String path, JsonObject body) {
        HttpRequest req = HttpRequest.newBuilder(base.resolve(path))
                .timeout(timeout)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

}
