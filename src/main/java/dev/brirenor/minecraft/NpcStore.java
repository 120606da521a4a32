/*
 * Keeps the plugin's NPCs in memory and saves them to npcs.yml in the data folder. load replaces
 * all in-memory state from the file, and save writes the whole state back, so changes made through
 * create, the setters and remove stay in memory only until save is called. Three maps keyed by NPC
 * id hold the NPC record, optional overrides of the reply lines, and the linked entity UUID as a
 * string.
 */
package dev.brirenor.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class NpcStore {

    public record Npc(String id, String name, String persona, String secret) {
    }

    private final File file;
    /**
     * LinkedHashMap keeps file and creation order, which all() returns.
     */
    private final Map<String, Npc> npcs = new LinkedHashMap<>();
    /** Per-NPC line overrides: npcId → (key → text). Missing key falls back to the global line. */
    private final Map<String, Map<String, String>> lines = new HashMap<>();
    /** NPC id to Minecraft entity UUID. */
    private final Map<String, String> entities = new HashMap<>();

    /**
     * Only these keys are read from a lines section; any other keys in the file are ignored.
     */
    public static final List<String> LINE_KEYS =
            List.of("slow", "long", "tired", "busy");

    public NpcStore(File dataFolder) {
        this.file = new File(dataFolder, "npcs.yml");
    }

    public void load() {
        npcs.clear();
        lines.clear();
        entities.clear();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yml.getConfigurationSection("npcs");
        // A missing file or a missing npcs section leaves the store empty.
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            String name = root.getString(id + ".name");
            String persona = root.getString(id + ".persona");
            String secret = root.getString(id + ".secret", "");
            // An entry lacking a name or persona is skipped here, but its entity and lines below
            // are still recorded under that id; save writes only ids present in npcs.
            if (name != null && persona != null) {
                npcs.put(id, new Npc(id, name, persona, secret));
            }
            String entity = root.getString(id + ".entity");
            if (entity != null) entities.put(id, entity);
            ConfigurationSection linesSection = root.getConfigurationSection(id + ".lines");
            if (linesSection != null) {
                Map<String, String> npcLines = new HashMap<>();
                for (String key : LINE_KEYS) {
                    if (linesSection.getString(key) != null) {
                        npcLines.put(key, linesSection.getString(key));
                    }
                }
                lines.put(id, npcLines);
            }
        }
    }

    public void save() throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        for (Npc npc : npcs.values()) {
            yml.set("npcs." + npc.id() + ".name", npc.name());
            yml.set("npcs." + npc.id() + ".persona", npc.persona());
            // A blank secret is left out of the file, and load turns a missing secret back into
            // "".
            if (!npc.secret().isBlank()) {
                yml.set("npcs." + npc.id() + ".secret", npc.secret());
            }
            if (entities.containsKey(npc.id())) {
                yml.set("npcs." + npc.id() + ".entity", entities.get(npc.id()));
            }
            for (Map.Entry<String, String> e : lines.getOrDefault(npc.id(), Map.of()).entrySet()) {
                yml.set("npcs." + npc.id() + ".lines." + e.getKey(), e.getValue());
            }
        }
        yml.save(file);
    }

    public Npc create(String name, String persona) {
        String id;
        do {
            // The id is the first 8 characters of a random UUID, and the loop retries if it
            // collides with an existing id.
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (npcs.containsKey(id));
        Npc npc = new Npc(id, name, persona, "");
        npcs.put(id, npc);
        return npc;
    }

    public Optional<Npc> get(String id) {
        return Optional.ofNullable(npcs.get(id));
    }

    public Optional<Npc> find(String idOrName) {
        Npc byId = npcs.get(idOrName);
        if (byId != null) return Optional.of(byId);
        List<Npc> matches = npcs.values().stream()
                .filter(n -> n.name().equalsIgnoreCase(idOrName))
                .toList();
        // Names match case-insensitively, and only a single match counts, so zero or several
        // matches give empty. An exact id always takes priority.
        return matches.size() == 1 ? Optional.of(matches.get(0)) : Optional.empty();
    }

    public Npc setPersona(String id, String persona) {
        Npc old = npcs.get(id);
        // id must exist; an unknown id makes old null and throws NullPointerException here.
        Npc updated = new Npc(old.id(), old.name(), persona, old.secret());
        // The stored lines belong to the old persona, so drop them.
        lines.remove(id);
        npcs.put(id, updated);
        return updated;
    }

    public Npc setSecret(String id, String secret) {
        Npc old = npcs.get(id);
        Npc updated = new Npc(old.id(), old.name(), old.persona(), secret);
        npcs.put(id, updated);
        return updated;
    }

    public Optional<String> line(String id, String key) {
        // Gives empty when the NPC has no overrides or none for this key, so the caller falls back
        // to the global message.
        return Optional.ofNullable(lines.getOrDefault(id, Map.of()).get(key));
    }

    public boolean hasLines(String id) {
        return lines.containsKey(id);
    }

    public void setLines(String id, Map<String, String> newLines) {
        // Unknown ids are ignored, and the map is copied so later changes by the caller don't
        // reach the store.
        if (npcs.containsKey(id)) lines.put(id, new HashMap<>(newLines));
    }

    public String entity(String id) {
        return entities.get(id);
    }

    public void setEntity(String id, String entityUuid) {
        // Unknown ids are ignored, so an entity can only be linked to an NPC that already exists.
        if (npcs.containsKey(id)) entities.put(id, entityUuid);
    }

    public void remove(String id) {
        npcs.remove(id);
        lines.remove(id);
        entities.remove(id);
    }

    public Collection<Npc> all() {
        return Collections.unmodifiableCollection(npcs.values());
    }
}
