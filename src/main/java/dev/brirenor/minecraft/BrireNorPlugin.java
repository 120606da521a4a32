/*
 * Runs a Paper plugin in which players talk with mannequin NPCs whose replies come from a remote
 * service. onEnable copies the default files, loads the NPC and place stores, builds the service
 * client in loadSettings, and starts a conversation tick about once a second. A right-click on a
 * stored NPC's entity starts a conversation. A talking player's chat is cancelled and passed to
 * the conversations. Service calls return futures, and every result goes back to the server thread
 * through later before it touches a store or a sender. The /npc command manages NPCs and places,
 * reloads settings, and asks the service for status or a reset.
 */
package dev.brirenor.minecraft;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerTextures;

/** Starts and joins the stores, the service client, the forms and the conversations; the /npc command. */
public final class BrireNorPlugin extends JavaPlugin implements Listener {

    /**
     * Loaded from knowledge.yml by loadSettings; sharedKnowledge hands out its text.
     */
    private ServerKnowledge knowledge;
    private NpcStore npcs;
    private PlaceStore places;
    /**
     * Replaced on every loadSettings, so other code should fetch it through service() each time
     * rather than keep a copy.
     */
    private ServiceClient service;
    /**
     * Stays null unless Floodgate is installed, so callers of bedrockForms() must handle null.
     */
    private BedrockForms bedrockForms;
    private Conversations conversations;
    /**
     * Starts empty so endWords() returns a set even before loadSettings runs.
     */
    private Set<String> endWords = Set.of();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, which is how a first start gets
        // defaults such as conversation.max-message-chars.
        saveDefaultConfig();
        knowledge = new ServerKnowledge(getDataFolder(), getLogger());
        // The bundled knowledge.yml is copied only when the file is missing, so a file the owner
        // has edited is kept.
        if (!knowledge.file().exists()) saveResource("knowledge.yml", false);
        npcs = new NpcStore(getDataFolder());
        places = new PlaceStore(getDataFolder());
        // The stores are loaded before any lines are requested below, because askLines and the
        // tick read them.
        npcs.load();
        places.load();
        // This must come before askLines, because it builds the service client.
        loadSettings();
        // Bedrock players are told apart only through Floodgate.
        if (getServer().getPluginManager().getPlugin("floodgate") != null) bedrockForms = new BedrockForms();
        // Built once the stores and the service exist, since it reaches them through this plugin's
        // accessors.
        conversations = new Conversations(this);
        getServer().getPluginManager().registerEvents(this, this);
        // First run after 20 ticks, then every 20 ticks, which is about once a second at the
        // normal tick rate.
        getServer().getScheduler().runTaskTimer(this, conversations::tick, 20L, 20L);
        // An NPC loaded without lines, such as one written into npcs.yml by hand, gets them
        // requested at start; NPCs that already have lines are not asked again.
        for (NpcStore.Npc npc : npcs.all()) {
            if (!npcs.hasLines(npc.id())) askLines(npc);
        }
    }

    /** Reads config.yml and knowledge.yml, and builds the service client from them. */
    private void loadSettings() {
        // Re-reads config.yml from disk, so /npc reload picks up edits made while the server runs.
        reloadConfig();
        knowledge.load();
        // A blank or missing server id is replaced by a random UUID and saved, so the same id is
        // sent after every later start.
        if (getConfig().getString("service.server-id", "").isBlank()) {
            getConfig().set("service.server-id", UUID.randomUUID().toString());
            saveConfig();
        }
        // Each end word is trimmed and lower-cased with Locale.ROOT, and the set drops duplicates.
        endWords = getConfig().getStringList("conversation.end-words").stream()
                .map(w -> w.trim().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        // A fresh client on every load, with a 20-second timeout by default; url and license key
        // default to empty strings, and server-id is read after it has been made non-blank above.
        service = new ServiceClient(getConfig().getString("service.url", ""),
                getConfig().getString("service.license-key", ""),
                Duration.ofSeconds(getConfig().getLong("service.timeout-seconds", 20)),
                getConfig().getString("service.server-id"));
    }

    public BedrockForms bedrockForms() {
        return bedrockForms;
    }

    public NpcStore npcs() {
        return npcs;
    }

    public PlaceStore places() {
        return places;
    }

    public ServiceClient service() {
        return service;
    }

    public String sharedKnowledge() {
        return knowledge.text();
    }

    public Set<String> endWords() {
        return endWords;
    }

    @EventHandler
    public void onClick(PlayerInteractEntityEvent event) {
        // The event fires once for each hand, so only the main hand is handled; otherwise one
        // click could start the conversation twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        String entityId = event.getRightClicked().getUniqueId().toString();
        // A linear search over all NPCs that compares the stored entity UUID string. The first
        // match wins, and a click on any other entity does nothing.
        npcs.all().stream().filter(npc -> entityId.equals(npcs.entity(npc.id()))).findFirst()
                .ifPresent(npc -> conversations.start(event.getPlayer(), event.getRightClicked(), npc));
    }

    /** Fired off the server thread: a talking player's chat stays out of public chat. */
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Chat from a player who is not in a conversation is left alone.
        if (!conversations.isTalking(player)) return;
        // Cancelled so the line never reaches public chat; the talk test checks that no "<Steve>"
        // line appears.
        event.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        // The event is asynchronous, so the conversation step is moved to the server thread; only
        // the player and the plain text are captured.
        later(() -> conversations.say(player, text));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Empty when no arguments are given, and that falls through to the default usage message.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // The second argument is looked up as an id or a name. A name shared by two NPCs, even
        // when only the case differs, resolves to empty, so such an NPC must be given by its id.
        Optional<NpcStore.Npc> npc = args.length < 2 ? Optional.empty() : npcs.find(args[1]);
        boolean withText = sub.matches("persona|secret");
        // && binds tighter than ||, so this reads: the NPC is missing, or a text command lacks its
        // text. For example "/npc secret Bram" with Bram found has three words too few for text
        // and prints "Usage: /npc secret <npc> <text...>". After this check, npc always holds a
        // value in the persona, secret, remove and reset branches.
        if ((withText || sub.matches("remove|reset")) && (npc.isEmpty() || withText && args.length < 3)) {
            // The "not found" text is chosen only when a second argument was actually given;
            // otherwise the usage line is shown.
            sender.sendMessage(npc.isEmpty() && args.length >= 2
                    ? "No NPC has the id or name " + args[1] + " (a name shared by two NPCs needs the id)."
                    : "Usage: /npc " + sub + " <npc>" + (withText ? " <text...>" : ""));
            return true;
        }
        switch (sub) {
            case "create" -> create(sender, args);
            case "persona", "secret" -> {
                String text = words(args, 2);
                if (sub.equals("secret")) {
                    npcs.setSecret(npc.get().id(), text);
                } else {
                    // Only a persona change redresses the mannequin and asks for new lines; a
                    // secret change only updates the store.
                    NpcStore.Npc changed = npcs.setPersona(npc.get().id(), text);
                    // When the entity is not found, entityOf returns null, the instanceof test
                    // fails, and only the stored persona changes.
                    if (entityOf(changed) instanceof Mannequin m) {
                        dress(m, changed.name(), Characters.lookForExisting(changed.name(), text));
                    }
                    askLines(changed);
                }
                // Saved once, after either branch.
                saveNpcs();
                sender.sendMessage("Changed the " + sub + " of " + npc.get().name() + ".");
            }
            case "remove" -> {
                // Conversations with the NPC end first, while it is still in the store, before its
                // entity and its record go.
                conversations.endAllWith(npc.get().id());
                Entity entity = entityOf(npc.get());
                // Null when no entity id is stored or the server doesn't find it; the record is
                // removed either way.
                if (entity != null) entity.remove();
                npcs.remove(npc.get().id());
                saveNpcs();
                sender.sendMessage("Removed " + npc.get().name() + ".");
            }
            case "list" -> {
                if (npcs.all().isEmpty()) sender.sendMessage("There are no NPCs yet. Make one with /npc create <name>.");
                // Each line reads "id name: persona".
                for (NpcStore.Npc n : npcs.all()) sender.sendMessage(n.id() + " " + n.name() + ": " + n.persona());
            }
            case "place" -> place(sender, args);
            case "reload" -> {
                // Rebuilds the service client and reloads knowledge; the NPC and place stores are
                // not re-read.
                loadSettings();
                sender.sendMessage("Reloaded config.yml and knowledge.yml. Knowledge: " + knowledge.summary()
                        + ", from " + knowledge.file().getPath());
            }
            // The status line is sent to the sender from the server thread through later.
            case "status" -> service.status().thenAccept(line -> later(() -> sender.sendMessage(line)));
            case "reset" -> {
                // A reset needs the player's UUID, so the console is turned away.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only a player has conversations to reset.");
                    return true;
                }
                // false covers both "no conversation" and "service unreachable", which is why the
                // message names both.
                service.reset(npc.get().id(), player.getUniqueId()).thenAccept(done -> later(() -> sender.sendMessage(done
                        ? npc.get().name() + " has forgotten your conversation."
                        : "There was no conversation with " + npc.get().name() + " to reset, or the service could not be reached.")));
            }
            default -> sender.sendMessage("Usage: /npc <create|persona|secret|remove|list|place|reload|status|reset>");
        }
        return true;
    }

    private void create(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only a player can place an NPC, where the player stands.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /npc create <name> [type | description...]. Ready characters: "
                    + String.join(", ", Characters.names()) + ". Types: " + String.join(", ", Characters.types()) + ".");
            return;
        }
        // The look is chosen in this order: a ready character matched by name, then a type when
        // exactly one word follows the name, then a random type when no words follow, and
        // otherwise the free text as the persona, with a look found from its keywords. For example
        // "Pip pirate" takes the pirate type, while "Zed a sweet old baker" keeps its words as the
        // persona.
        String name = args[1];
        String words = words(args, 2);
        Optional<Characters.Character> ready = Characters.find(name);
        Optional<Characters.Type> type = args.length == 3 ? Characters.type(args[2]) : Optional.empty();
        String persona = words;
        Characters.Look look;
        if (ready.isPresent()) {
            // The ready character's own spelling replaces what was typed, so "bram" is created as
            // "Bram".
            name = ready.get().name();
            persona = ready.get().persona();
            look = ready.get().look();
        } else if (type.isPresent()) {
            persona = type.get().persona();
            look = type.get().look();
        } else if (words.isEmpty()) {
            Map.Entry<String, Characters.Type> random = Characters.randomType();
            persona = random.getValue().persona();
            look = random.getValue().look();
        } else {
            look = Characters.lookFor(words, name);
        }
        NpcStore.Npc npc = npcs.create(name, persona);
        // A ready character's secret is copied only when it is not blank.
        if (ready.isPresent() && !ready.get().secret().isBlank()) npc = npcs.setSecret(npc.id(), ready.get().secret());
        // A final copy of name for the lambda, since name may have been reassigned above.
        String shown = name;
        // The consumer dresses the mannequin before it is added to the world, so it never appears
        // undressed.
        Mannequin m = player.getWorld().spawn(player.getLocation(), Mannequin.class, e -> dress(e, shown, look));
        // The entity UUID is stored as a string; onClick and entityOf compare against it.
        npcs.setEntity(npc.id(), m.getUniqueId().toString());
        saveNpcs();
        askLines(npc);
        sender.sendMessage("Created " + name + " (" + npc.id() + "): " + persona);
    }

    private void place(CommandSender sender, String[] args) {
        // Only the action is lower-cased; place names are passed on as typed.
        String action = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        if (action.equals("list")) {
            if (places.all().isEmpty()) sender.sendMessage("No places yet. Add one with /npc place add <name> [about...].");
            for (PlaceStore.Place p : places.all()) {
                // %.0f rounds each coordinate to a whole number, e.g. "Mine (world 0 64 -100):
                // deep ores".
                sender.sendMessage(String.format("%s (%s %.0f %.0f %.0f)%s", p.name(), p.world(), p.x(), p.y(), p.z(),
                        p.about().isBlank() ? "" : ": " + p.about()));
            }
            return;
        }
        // Both add and remove need a name in args[2]; an unknown action or a missing name gets the
        // usage line.
        if (args.length < 3 || !action.matches("add|remove")) {
            sender.sendMessage("Usage: /npc place <add <name> [about...] | remove <name> | list>");
            return;
        }
        if (action.equals("remove")) {
            // The places test removes "Tower" by typing "tower", so a name matches regardless of
            // case.
            sender.sendMessage(places.remove(args[2]) ? "Removed the place " + args[2] + "." : "No place is named " + args[2] + ".");
        } else {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Only a player can add a place, where the player stands.");
                return;
            }
            // false only when the store is full. An existing name in any case is replaced even
            // when full, as the places test shows with "NORTH".
            if (!places.put(args[2], player.getLocation(), words(args, 3))) {
                sender.sendMessage("At most " + PlaceStore.MAX_PLACES + " places are kept. Remove one first.");
                return;
            }
            sender.sendMessage("Added the place " + args[2] + " where you stand.");
        }
        // Saved after every remove, even one that matched nothing, and after every successful add.
        try {
            places.save();
        } catch (IOException e) {
            getLogger().warning("Could not save places.yml: " + e);
        }
    }

    /** Skin, title, name and gear of a look, on a mannequin; gear of an earlier look goes first. */
    private void dress(Mannequin m, String name, Characters.Look look) {
        // The name is always shown above the mannequin; the look's title goes into the
        // description, which the tests read back as the title.
        m.customName(Component.text(name));
        m.setCustomNameVisible(true);
        m.setDescription(Component.text(look.title()));
        // The skin key is "entity/player/" plus "slim/" or "wide/" plus the skin name, in the
        // default minecraft namespace. For example Bram gets minecraft:entity/player/wide/steve
        // with the classic model.
        m.setProfile(ResolvableProfile.resolvableProfile().skinPatch(skin -> skin
                .body(Key.key("entity/player/" + (look.slim() ? "slim/" : "wide/") + look.skin()))
                .model(look.slim() ? PlayerTextures.SkinModel.SLIM : PlayerTextures.SkinModel.CLASSIC)).build());
        // Every slot is emptied first, so a mannequin redressed after a persona change keeps
        // nothing from its old look.
        for (EquipmentSlot slot : EquipmentSlot.values()) m.getEquipment().setItem(slot, null);
        for (Characters.Gear gear : look.gear()) {
            ItemStack item = new ItemStack(gear.item());
            // -1 means undyed. editMeta with LeatherArmorMeta changes only items whose meta is of
            // that type, so a color on any other item is ignored.
            if (gear.color() != -1) {
                item.editMeta(LeatherArmorMeta.class, meta -> meta.setColor(Color.fromRGB(gear.color())));
            }
            m.getEquipment().setItem(gear.slot(), item);
        }
    }

    private Entity entityOf(NpcStore.Npc npc) {
        String id = npcs.entity(npc.id());
        // Null when no entity id is stored, or when the server returns no entity for the UUID.
        return id == null ? null : getServer().getEntity(UUID.fromString(id));
    }

    /** Asks the service for the NPC's own lines; what comes back is stored on the server thread. */
    private void askLines(NpcStore.Npc npc) {
        service.lines(npc).thenAccept(lines -> later(() -> {
            // An empty result, which a failed request gives, leaves any stored lines as they were.
            if (lines.isEmpty()) return;
            npcs.setLines(npc.id(), lines);
            saveNpcs();
        }));
    }

    /** The command's words from the given one on, joined by spaces. */
    private static String words(String[] args, int from) {
        // Needs from <= args.length; when they are equal the result is "". For example, with the
        // words [secret, Bram, owes, the, mayor, money] and from 2, it returns "owes the mayor
        // money".
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private void later(Runnable task) {
        // Runs the task on the server thread on a later tick; every future callback is routed
        // through here.
        getServer().getScheduler().runTask(this, task);
    }

    private void saveNpcs() {
        try {
            npcs.save();
        } catch (IOException e) {
            // A failed save is logged only. The in-memory store keeps its changes and the command
            // still reports success.
            getLogger().warning("Could not save npcs.yml: " + e);
        }
    }
}
