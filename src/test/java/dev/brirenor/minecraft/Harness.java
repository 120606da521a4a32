/*
 * Starts one plugin for a test. It brings up AiService on a free port, starts a StandInServer, and
 * joins one player whose every message goes into seen. Then it enables the plugin from the given
 * folder. The order matters: config.yml is written and the player joins before enable, because
 * onEnable reads the config and may start service calls. Replies arrive later through the
 * scheduler, so the helpers poll for up to five seconds instead of checking right away. close
 * stops the server and then the AI service.
 */
package dev.brirenor.minecraft;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AiService;
import host.StandInServer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The plugin as the stand-in host loads it from plugin.yml, with the AI stand-in on a free port and
 * one player whose screen is recorded. A null key writes no config.yml; messages > 0 subscribes the
 * key first; a url points the service elsewhere.
 */
final class Harness implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; url() reports the address it got.
     */
    final AiService ai = AiService.start(0);
    final StandInServer server = new StandInServer();
    /**
     * Copy-on-write, so await can walk the list while messages are still being added.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    final File folder;
    final Player player;
    final BrireNorPlugin plugin;

    Harness(File folder, String key, int messages) throws Exception {
        this(folder, key, messages, null, false);
    }

    Harness(File folder, String key, int messages, String url, boolean bedrock) throws Exception {
        this.folder = folder;
        // The key is single-quoted, so "" gives an empty key; ServiceTest relies on this to get
        // the unrecognized-key status.
        if (key != null) {
            write("config.yml", "service:\n  url: " + (url == null ? ai.url() : url) + "\n  license-key: '" + key + "'\n");
        }
        if (messages > 0) ai.subscribe(key, "Starter", messages);
        if (bedrock) server.floodgate();
        // The player joins before enable, so that player is online when onEnable runs.
        player = server.join("Steve", bedrock, seen::add);
        plugin = (BrireNorPlugin) server.enable(folder);
    }

    void write(String name, String text) throws Exception {
        folder.mkdirs();
        Files.writeString(new File(folder, name).toPath(), text);
    }

    void command(String line) throws Exception {
        server.command(player, line);
    }

    void click(String name) throws Exception {
        // Finds the first entity whose shown name, as plain text, equals the name; orElseThrow
        // fails the test when there is none.
        server.click(player, server.entities().stream()
                .filter(e -> name.equals(PlainTextComponentSerializer.plainText().serialize(e.customName())))
                .findFirst().orElseThrow());
    }

    Entity entity(String npc) {
        // Goes from NPC name to id to stored entity UUID to the live entity.
        return server.getEntity(UUID.fromString(plugin.npcs().entity(plugin.npcs().find(npc).orElseThrow().id())));
    }

    /** Waits up to five seconds for a line that the player sees with the text in it. */
    String await(String text) throws InterruptedException {
        // 100 rounds of 50 ms make five seconds. The first line that contains the text is
        // returned, and fail throws, so its return is never reached.
        for (int i = 0; i < 100; i++) {
            for (String line : seen) if (line.contains(text)) return line;
            Thread.sleep(50);
        }
        return fail("Never saw \"" + text + "\" in " + seen);
    }

    /** Creates an NPC and waits for its lines when the service gives them. */
    void create(String args, boolean lines) throws Exception {
        command("npc create " + args);
        // Only the first word of args is the NPC name, so "Zed a baker" waits on Zed.
        if (lines) awaitLines(plugin.npcs().find(args.split(" ")[0]).orElseThrow().id());
    }

    void awaitLines(String id) throws Exception {
        // Reads hasLines on the server thread through onMain. After five seconds it gives up
        // without failing, so a test that needs the lines must check for them itself.
        for (int i = 0; i < 100 && !server.onMain(() -> plugin.npcs().hasLines(id)); i++) Thread.sleep(50);
    }

    @Override
    public void close() {
        server.stop();
        ai.stop();
    }
}
