/*
 * Checks a first start and a later one. The first writes knowledge.yml and a default config with a
 * generated server id. The second loads the NPCs and places already on disk, and asks the service
 * for lines only for the NPC stored without them.
 */
package dev.brirenor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void firstStartShipsItsFilesAndALaterStartLoadsTheStores(@TempDir File dir) throws Exception {
        // A null key writes no config.yml, so the bundled defaults are what get checked.
        try (Harness h = new Harness(dir, null, 0)) {
            assertTrue(new File(dir, "knowledge.yml").exists());
            assertEquals(256, h.plugin.getConfig().getInt("conversation.max-message-chars", 0));
            assertFalse(YamlConfiguration.loadConfiguration(new File(dir, "config.yml")).getString("service.server-id").isBlank());
        }
        // Deleted so the second harness writes a config that carries its key.
        new File(dir, "config.yml").delete();
        // Bram is stored with lines and Lin without, so only Lin's lines are requested at start.
        Files.writeString(dir.toPath().resolve("npcs.yml"), "npcs:\n  '12345678':\n    name: Bram\n    persona: a smith\n"
                + "    lines: {slow: Wait.}\n  ab01cd02:\n    name: Lin\n    persona: a baker\n");
        Files.writeString(dir.toPath().resolve("places.yml"),
                "places:\n  p0: {name: Mine, world: world, x: 0.0, y: 64.0, z: -100.0, about: ores}\n");
        try (Harness h = new Harness(dir, "key", 10)) {
            h.awaitLines("ab01cd02");
            // Store reads run on the server thread, the same thread that writes the lines.
            h.server.onMain(() -> {
                // NPCs come back in file order.
                assertEquals(List.of("Bram", "Lin"), h.plugin.npcs().all().stream().map(NpcStore.Npc::name).toList());
                assertEquals("Wait.", h.plugin.npcs().line("12345678", "slow").orElseThrow());
                // Lin's busy line comes from the service and begins with the NPC's name.
                assertTrue(h.plugin.npcs().line("ab01cd02", "busy").orElseThrow().startsWith("Lin is busy"));
                assertEquals("- Mine: about 100 blocks north - ores", h.plugin.places().directionsFrom(h.player.getLocation()));
                return null;
            });
        }
    }
}
