/*
 * Checks the place commands and the text of directions. It adds and removes places from the
 * player's position, lists them, and saves places.yml. It then hears an NPC give a direction in
 * conversation, and checks that a reset forgets a conversation only once. A direct PlaceStore test
 * loads a file and checks sorting, rounding, height and other-world wording, plus the MAX_PLACES
 * limit.
 */
package dev.brirenor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import host.StandInServer;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlacesTest {

    @Test
    void placesAreAddedListedRemovedSavedAndToldAsDirections(@TempDir File dir) throws Exception {
        try (Harness h = new Harness(dir, "paid", 50)) {
            h.create("Bram", true);
            // Teleporting sets where the next place is recorded.
            h.server.teleport(h.player, 0, 64, -100);
            h.command("npc place add Mine deep ores");
            h.server.teleport(h.player, 300, 64, 0);
            h.command("npc place add Tower");
            // Removing "tower" in lower case removes "Tower".
            h.command("npc place remove tower");
            h.server.teleport(h.player, 0, 64, 0);
            h.command("npc place list");
            h.await("Mine (world 0 64 -100): deep ores");
            String saved = Files.readString(dir.toPath().resolve("places.yml"));
            assertTrue(saved.contains("name: Mine") && !saved.contains("Tower"));
            h.click("Bram");
            h.server.chat(h.player, "Which way to the mine?");
            // From the origin, Mine at z = -100 is told as 100 blocks north, so negative z counts
            // as north.
            h.await("Bram: - Mine: about 100 blocks north - deep ores");
        }
    }

    @Test
    void resetForgetsAConversationOnce(@TempDir File dir) throws Exception {
        try (Harness h = new Harness(dir, "paid", 50)) {
            h.create("Bram", true);
            h.click("Bram");
            h.server.chat(h.player, "hello");
            h.await("Bram: I am Bram");
            h.command("npc reset Bram");
            h.await("Bram has forgotten your conversation.");
            // The second reset finds nothing left to forget.
            h.command("npc reset Bram");
            h.await("There was no conversation with Bram to reset");
        }
    }

    @Test
    void directionsByQuarterRoundedDistanceHeightAndWorld(@TempDir File dir) throws Exception {
        // Seen from (0, 64, 0), the expected text sorts the places by distance and puts the other
        // world last. Distances come out rounded: 23 becomes 25, 137 becomes 140 and 412 becomes
        // 400. A drop of 14 and a rise of 9 are told, while South's drop of 8 is not. Here, about
        // 4 blocks off, is told as "right here".
        Files.writeString(dir.toPath().resolve("places.yml"), "places:\n"
                + "  a: {name: Far, world: nether, x: 0, y: 0, z: 0}\n"
                + "  b: {name: North, world: world, x: 0, y: 64, z: -23}\n"
                + "  c: {name: East, world: world, x: 137, y: 73, z: 0}\n"
                + "  d: {name: South, world: world, x: 0, y: 56, z: 412}\n"
                + "  e: {name: West, world: world, x: -40, y: 50, z: 1}\n"
                + "  f: {name: Here, world: world, x: 3, y: 64, z: 3, about: the spawn}\n");
        PlaceStore store = new PlaceStore(dir);
        store.load();
        StandInServer world = new StandInServer();
        Location spawn = new Location(world, 0, 64, 0);
        assertEquals("- Here: right here - the spawn\n- North: about 25 blocks north\n"
                + "- West: about 40 blocks west, 14 blocks lower down\n- East: about 140 blocks east, 9 blocks higher up\n"
                + "- South: about 400 blocks south\n- Far: in a different world (nether)", store.directionsFrom(spawn));
        // Fills the store up to MAX_PLACES; one more name is refused, but an existing name in
        // another case is still accepted.
        for (int i = store.all().size(); i < PlaceStore.MAX_PLACES; i++) assertTrue(store.put("p" + i, spawn, ""));
        assertFalse(store.put("one more", spawn, ""));
        assertTrue(store.put("NORTH", spawn, "moved"));
        world.stop();
    }
}
