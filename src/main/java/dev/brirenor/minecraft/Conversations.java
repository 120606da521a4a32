/*
 * Tracks one chat session per player with an NPC and carries each message from the player to a
 * remote chat service and back. Java players type into chat, which reaches say; Bedrock players
 * are driven through forms, and formOpen stops a second input form from opening on top of one
 * already shown. A session is marked waiting while a reply is pending. The service's future may
 * complete off the main thread, so each result is scheduled back onto the main thread before it
 * touches sessions or the player. tick, when called, drops sessions whose player has left, walked
 * away or stayed idle past the configured timeout.
 */
package dev.brirenor.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class Conversations {

    /**
     * Sessions are immutable; touch makes a copy with the current time and a new waiting flag, and
     * callers put that copy back into the map.
     */
    private record Session(String npcId, UUID entityId, boolean bedrock, long lastActivity,
                           boolean waiting) {
        Session touch(boolean waiting) {
            return new Session(npcId, entityId, bedrock, System.currentTimeMillis(), waiting);
        }
    }

    private final BrireNorPlugin plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();
    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Set<UUID> formOpen = new HashSet<>();

    public Conversations(BrireNorPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isTalking(Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    public void start(Player player, Entity entity, NpcStore.Npc npc) {
        Session current = sessions.get(player.getUniqueId());
        // Clicking the same NPC again keeps the session as it is; for Bedrock players it reopens
        // the input form, but only when no reply is pending.
        if (current != null && current.npcId().equals(npc.id())) {
            if (current.bedrock() && !current.waiting()) askBedrock(player, npc);
            return;
        }

        // A null bedrockForms means every player is handled as a Java player.
        boolean bedrock = plugin.bedrockForms() != null && plugin.bedrockForms().isBedrock(player);
        // Starting with a different NPC replaces any earlier session silently, with no end
        // message.
        sessions.put(player.getUniqueId(),
                new Session(npc.id(), entity.getUniqueId(), bedrock, System.currentTimeMillis(), false));

        if (bedrock) {
            askBedrock(player, npc);
        } else {
            player.sendMessage(msg("start-java", npc.name()));
        }
    }

    /**
     * A null messageKey ends the session silently. formOpen is cleared too, so a new Bedrock
     * session can show its input form.
     */
    public void end(Player player, String messageKey) {
        Session s = sessions.remove(player.getUniqueId());
        formOpen.remove(player.getUniqueId());
        if (s != null && messageKey != null) {
            plugin.npcs().get(s.npcId()).ifPresent(npc -> player.sendMessage(msg(messageKey, npc.name())));
        }
    }

    /**
     * Sessions are removed directly, without sending end messages and without touching formOpen.
     */
    public void endAllWith(String npcId) {
        sessions.entrySet().removeIf(e -> e.getValue().npcId().equals(npcId));
    }

    public void say(Player player, String text) {
        Session s = sessions.get(player.getUniqueId());
        if (s == null) return;
        Optional<NpcStore.Npc> maybeNpc = plugin.npcs().get(s.npcId());
        if (maybeNpc.isEmpty()) {
            sessions.remove(player.getUniqueId());
            return;
        }
        NpcStore.Npc npc = maybeNpc.get();

        // End words apply only to Java players, since Bedrock players leave through the form's
        // close or Goodbye. The match is exact after trimming and lowercasing, so " Bye " is
        // checked as "bye".
        if (!s.bedrock() && plugin.endWords().contains(text.trim().toLowerCase(Locale.ROOT))) {
            end(player, "ended");
            return;
        }
        if (!inRange(player, s)) {
            end(player, "too-far");
            return;
        }
        // While a reply is pending, a new message is refused with the NPC's slow line rather than
        // sent to the service.
        if (s.waiting()) {
            say(player, npc, "slow", "slow-down");
            return;
        }

        int max = plugin.getConfig().getInt("conversation.max-message-chars", 256);
        // The length is counted in UTF-16 chars against the configured limit, which defaults to
        // 256.
        if (text.length() > max) {
            say(player, npc, "long", "too-long");
            return;
        }

        // waiting is set before the request goes out, so any message sent in the meantime gets the
        // slow-down line.
        sessions.put(player.getUniqueId(), s.touch(true));
        if (!s.bedrock()) {
            // Placeholder.unparsed inserts the player's text literally, so MiniMessage tags typed
            // by the player are not rendered.
            player.sendMessage(mm.deserialize(cfg("player-echo"), Placeholder.unparsed("message", text)));
        }
        player.sendActionBar(msg("thinking", npc.name()));

        plugin.service()
                .chat(npc, plugin.sharedKnowledge(), gameContext(player),
                        player.getUniqueId(), player.getName(), text)
                .thenAccept(result -> Bukkit.getScheduler().runTask(plugin,
                        () -> onResult(player.getUniqueId(), npc, result)));
    }

    private String gameContext(Player player) {
        String directions = plugin.places().directionsFrom(player.getLocation());
        // With no known places, the service gets an empty context string.
        if (directions.isEmpty()) return "";
        return "Directions from where you and the player are standing to the places you know:\n"
                + directions;
    }

    private void onResult(UUID playerId, NpcStore.Npc npc, ServiceClient.Result result) {
        Player player = Bukkit.getPlayer(playerId);
        Session s = sessions.get(playerId);
        // Stale results are dropped: the player is offline, the session has ended, or the player
        // is now talking to another NPC.
        if (player == null || s == null || !s.npcId().equals(npc.id())) {
            return;
        }
        // Clears waiting and restarts the idle timer from this moment.
        sessions.put(playerId, s.touch(false));
        player.sendActionBar(Component.empty());

        switch (result) {
            case ServiceClient.Reply reply -> {
                player.sendMessage(msg("prefix", npc.name()).append(Component.text(reply.text())));
                if (s.bedrock()) {
                    // Marking the form as open before the reply panel means a click on the NPC
                    // meanwhile won't stack an input form; Reply clears the mark and then asks
                    // again.
                    formOpen.add(playerId);
                    plugin.bedrockForms().showReply(player, npc.name(), reply.text(),
                            () -> onMain(() -> {
                                formOpen.remove(playerId);
                                askBedrock(player, npc);
                            }),
                            () -> onMain(() -> end(player, "ended")));
                }
            }
            case ServiceClient.Failure f -> {
                switch (f.kind()) {
                    case SLOW_DOWN ->
                            say(player, npc, "slow", "slow-down");
                    case OUT_OF_MESSAGES ->
                            say(player, npc, "tired", "out-of-messages");
                    case UNAVAILABLE ->
                            say(player, npc, "busy", "unavailable");
                    // Other failure kinds show nothing, but they still clear waiting.
                    default -> {
                    }
                }
                // Bedrock players have no open form after a failure, so their session ends
                // silently instead of leaving it with no way to continue.
                if (s.bedrock()) {
                    end(player, null);
                }
            }
        }
    }

    /**
     * Uses the NPC's own override line for lineKey when one is stored, otherwise the global
     * message under fallbackMessageKey.
     */
    private void say(Player player, NpcStore.Npc npc, String lineKey, String fallbackMessageKey) {
        plugin.npcs().line(npc.id(), lineKey).ifPresentOrElse(
                line -> player.sendMessage(msg("prefix", npc.name()).append(Component.text(line))),
                () -> player.sendMessage(msg(fallbackMessageKey, npc.name())));
    }

    private void askBedrock(Player player, NpcStore.Npc npc) {
        // Set.add returns false when the player is already marked, so a second call does nothing
        // until the first form's callback removes the mark.
        if (!formOpen.add(player.getUniqueId())) return;
        int max = plugin.getConfig().getInt("conversation.max-message-chars", 256);
        plugin.bedrockForms().askForMessage(player, npc.name(), max,
                text -> onMain(() -> {
                    formOpen.remove(player.getUniqueId());
                    say(player, text);
                }),
                () -> onMain(() -> end(player, "ended")));
    }

    public void tick() {
        // The timeout is in seconds in the config; the default of 120 becomes 120000 ms.
        long idleMs = plugin.getConfig().getLong("conversation.idle-timeout-seconds", 120) * 1000L;
        long now = System.currentTimeMillis();
        // The keys are copied first because end and remove change the map during the loop.
        for (UUID id : new ArrayList<>(sessions.keySet())) {
            Player player = Bukkit.getPlayer(id);
            Session s = sessions.get(id);
            if (player == null) {
                sessions.remove(id);
                formOpen.remove(id);
                continue;
            }
            if (!inRange(player, s)) {
                end(player, "too-far");
            } else if (!s.waiting() && now - s.lastActivity() > idleMs) {
                end(player, "ended");
            }
        }
    }

    private boolean inRange(Player player, Session s) {
        Entity entity = Bukkit.getEntity(s.entityId());
        // A missing or invalid entity, or one in another world, counts as out of range.
        if (entity == null || !entity.isValid() || !entity.getWorld().equals(player.getWorld())) {
            return false;
        }
        double max = plugin.getConfig().getDouble("conversation.max-distance", 8.0);
        // Squared distances skip the square root: the default 8 blocks compares against 64.
        return entity.getLocation().distanceSquared(player.getLocation()) <= max * max;
    }

    private void onMain(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    private String cfg(String key) {
        // A missing message key becomes an empty string, so it is sent as an empty component.
        return plugin.getConfig().getString("messages." + key, "");
    }

    private Component msg(String key, String npcName) {
        return mm.deserialize(cfg(key), Placeholder.unparsed("npc", npcName));
    }
}
