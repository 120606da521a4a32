/*
 * Drives /npc create, persona, secret, list and remove through the harness and checks the
 * mannequin's skin, title and gear. Other tests call Characters and NpcStore directly. They check
 * name matching, the order in which looks are chosen, and that NPCs survive a save and reload.
 */
package dev.brirenor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.profile.PlayerTextures;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcCommandTest {

    /**
     * Reads the description that dress sets from the look's title.
     */
    private static String title(Entity e) {
        return PlainTextComponentSerializer.plainText().serialize(((Mannequin) e).getDescription());
    }

    @Test
    void createDressesByRosterTypeKeywordOrChance(@TempDir File dir) throws Exception {
        try (Harness h = new Harness(dir, "unpaid", 0)) {
            h.command("npc create");
            h.await("Ready characters: Bram, Seraphina, Doodle, Blaze. Types: grumpy, sweet, diva,");
            // Four kinds of create in a row: a lower-case ready character, a single-word type,
            // free text, and a bare name that gets a random type.
            h.command("npc create bram");
            h.command("npc create Pip pirate");
            h.command("npc create Zed a sweet old baker");
            h.command("npc create Quinn");
            Mannequin bram = (Mannequin) h.entity("Bram");
            assertEquals("minecraft:entity/player/wide/steve", bram.getProfile().skinPatch().body().asString());
            assertEquals(PlayerTextures.SkinModel.CLASSIC, bram.getProfile().skinPatch().model());
            assertEquals("Blacksmith", title(bram));
            assertEquals(Material.MACE, bram.getEquipment().getItem(EquipmentSlot.HAND).getType());
            // The chest piece carries the gear color, set through LeatherArmorMeta.
            assertEquals(0x5A3A22, ((LeatherArmorMeta) bram.getEquipment().getItem(EquipmentSlot.CHEST).getItemMeta()).getColor().asRGB());
            assertEquals("Pirate", title(h.entity("Pip")));
            Mannequin zed = (Mannequin) h.entity("Zed");
            assertEquals("Sweetheart", title(zed));
            assertEquals(PlayerTextures.SkinModel.SLIM, zed.getProfile().skinPatch().model());
            String quinn = h.plugin.npcs().find("Quinn").orElseThrow().persona();
            // Quinn gave no words, so Quinn's persona must equal one of the type personas.
            assertTrue(Characters.types().stream().anyMatch(t -> Characters.type(t).orElseThrow().persona().equals(quinn)));
            // Free text is stored word for word as the persona.
            assertTrue(Files.readString(dir.toPath().resolve("npcs.yml")).contains("persona: a sweet old baker"));
        }
    }

    @Test
    void personaSecretListAndRemoveChangeTheNpcAndItsFile(@TempDir File dir) throws Exception {
        try (Harness h = new Harness(dir, "unpaid", 0)) {
            h.command("npc create Bram");
            Entity entity = h.entity("Bram");
            // Found by its lower-case name; the new persona's keywords give the Jester look, and
            // its gear replaces the blacksmith's.
            h.command("npc persona bram a silly clown");
            assertEquals("Jester", title(entity));
            assertEquals(Material.LEATHER_HELMET, ((Mannequin) entity).getEquipment().getItem(EquipmentSlot.HEAD).getType());
            h.command("npc secret Bram owes the mayor money");
            assertEquals("owes the mayor money", h.plugin.npcs().find("Bram").orElseThrow().secret());
            h.command("npc list");
            h.await(" Bram: a silly clown");
            assertTrue(Files.readString(dir.toPath().resolve("npcs.yml")).contains("secret: owes the mayor money"));
            h.command("npc remove Bram");
            // Remove takes the mannequin out of the world, not just the record.
            assertFalse(entity.isValid());
            h.command("npc list");
            h.await("There are no NPCs yet.");
            // After removal the name no longer resolves, so even a well-formed secret command
            // reports not found.
            h.command("npc secret Bram x");
            h.await("No NPC has the id or name Bram");
            assertFalse(Files.readString(dir.toPath().resolve("npcs.yml")).contains("Bram"));
        }
    }

    @Test
    void charactersFindNormalisesAndLooksFollowTheirOrder() {
        // The name matches despite surrounding spaces, mixed case and the trailing underscore; a
        // longer name that merely starts with "Bram" does not.
        assertEquals("Bram", Characters.find("  bRAM_ ").orElseThrow().name());
        assertTrue(Characters.find("Bramble").isEmpty());
        // The first type key found in the description wins: "sweet" stands before "diva".
        assertEquals("Sweetheart", Characters.lookFor("A Sweet diva", "x").title());
        // Text with no type keyword gives a plain look with no gear, picked by name without regard
        // to case: "Zed" and "ZED" get equal looks.
        Characters.Look plain = Characters.lookFor("a quiet fisher", "Zed");
        assertEquals(List.of(), plain.gear());
        assertEquals(plain, Characters.lookFor("someone else", "ZED"));
        String roster = Characters.find("Bram").orElseThrow().persona();
        // A ready character's own persona brings back that character's look; a changed persona
        // falls back to keywords.
        assertEquals("Blacksmith", Characters.lookForExisting("Bram", roster).title());
        assertEquals("Grump", Characters.lookForExisting("Bram", "a grumpy old smith").title());
        // An exact type persona comes before its keywords ("sweet" is in the grandma persona).
        assertEquals("Granny", Characters.lookForExisting("Zed", Characters.type("grandma").orElseThrow().persona()).title());
    }

    @Test
    void npcStoreKeepsSecretsLinesAndEntitiesAndFindsOnlyUniqueNames(@TempDir File dir) throws Exception {
        NpcStore store = new NpcStore(dir);
        // Two names that differ only in case make "SAM" ambiguous further down.
        NpcStore.Npc sam = store.create("Sam", "a baker");
        NpcStore.Npc other = store.create("sam", "a miner");
        NpcStore.Npc lin = store.create("Lin", "a smith");
        store.setSecret(sam.id(), "hides gold");
        store.setLines(sam.id(), Map.of("slow", "Wait.", "busy", "Busy."));
        store.setEntity(sam.id(), "e-1");
        store.save();
        NpcStore loaded = new NpcStore(dir);
        loaded.load();
        // A save then a load gives equal NPCs in the same order.
        assertEquals(List.copyOf(store.all()), List.copyOf(loaded.all()));
        assertEquals(Optional.of("Wait."), loaded.line(sam.id(), "slow"));
        assertEquals("e-1", loaded.entity(sam.id()));
        assertFalse(loaded.hasLines(lin.id()));
        // The ambiguous name resolves to nothing, while an id or a unique name in any case is
        // found.
        assertTrue(loaded.find("SAM").isEmpty());
        assertEquals(other, loaded.find(other.id()).orElseThrow());
        assertEquals(lin, loaded.find("lin").orElseThrow());
    }
}
