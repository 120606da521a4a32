// Stand-in for a Paper server (the host program, not rebuilt): one world that is the server itself,
// players and mannequins in memory, one server thread for tasks, commands and clicks, events handed
// to the @EventHandler methods of registered listeners, and /commands handed to the plugin that
// plugin.yml names.
package host;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, World {
    private static final Logger LOG = Logger.getLogger("Server");
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;
    private Map<String, ?> commands = Map.of();

    public StandInServer() {
        Bukkit.setServer(this);
    }

    /** The Floodgate plugin is present. */
    public void floodgate() {
        plugins.put("floodgate", () -> "floodgate");
    }

    /** Loads the plugin that plugin.yml names, and enables it on the server thread. */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable(File dataFolder) throws Exception {
        Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) yml.get("name"), dataFolder);
        commands = (Map<String, ?>) yml.get("commands");
        plugins.put(plugin.getName(), plugin);
        onMain(() -> {
            plugin.onEnable();
            return null;
        });
        return plugin;
    }

    public Player join(String name, boolean bedrock, Consumer<String> sees) {
        Body player = new StandInPlayer(name, sees);
        if (bedrock) FloodgateApi.getInstance().join(player.getUniqueId());
        entities.put(player.getUniqueId(), player);
        return (Player) player;
    }

    public void command(Player player, String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!commands.containsKey(words[0])) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The boolean that onCommand returns is dropped here, while Bukkit sends the command's
        // usage text when it is false; aliases listed in plugin.yml are not looked up either,
        // since only the command's own name is matched.
        onMain(() -> plugin.onCommand(player, new Command(words[0]) { }, words[0], args));
    }

    public void click(Player player, Entity entity) throws Exception {
        onMain(() -> {
            callEvent(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
            return null;
        });
    }

    /** Chat is fired off the server thread, as Paper does; what no listener cancels goes to everyone. */
    public void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        callEvent(event);
        if (event.isCancelled()) return;
        for (Entity e : entities.values()) {
            if (e instanceof Player p) p.sendMessage("<" + player.getName() + "> " + text);
        }
    }

    public void teleport(Entity entity, double x, double y, double z) {
        ((Body) entity).location = new Location(this, x, y, z);
    }

    public List<Entity> entities() {
        return List.copyOf(entities.values());
    }

    public <T> T onMain(Callable<T> task) throws Exception {
        try {
            return thread.submit(task).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    public void stop() {
        thread.shutdownNow();
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public Player getPlayer(UUID id) {
        return entities.get(id) instanceof Player p ? p : null;
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found here, and handlers run in the order they were registered;
        // Bukkit also takes a listener's non-public declared handlers, orders them by
        // EventPriority and skips cancelled events for handlers marked ignoreCancelled.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(listener, m));
        }
    }

    public void callEvent(Event event) {
        // No thread check is made here, unlike Bukkit, which throws IllegalStateException when a
        // synchronous event is called off the server thread or an asynchronous one on it.
        for (Map.Entry<Listener, Method> h : handlers) {
            if (!h.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.getValue().invoke(h.getKey(), event);
            } catch (ReflectiveOperationException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * The owner is never checked here, while Bukkit throws IllegalPluginAccessException for a
     * plugin that is not enabled; the task handed back is an empty anonymous one, not tied to the
     * scheduled work.
     */
    public BukkitTask runTask(Plugin owner, Runnable task) {
        thread.execute(guarded(task));
        return new BukkitTask() { };
    }

    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        // A tick is taken as a flat 50 ms; a period of 0 makes scheduleAtFixedRate throw
        // IllegalArgumentException here, whereas Bukkit runs such a task every tick.
        thread.scheduleAtFixedRate(guarded(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() { };
    }

    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Task failed", e);
            }
        };
    }

    public String getName() {
        return "world";
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        // Paper spawns any entity class; this stub throws for anything but Mannequin.
        if (clazz != Mannequin.class) throw new UnsupportedOperationException("Only mannequins spawn here");
        T entity = clazz.cast(new StandInMannequin(location));
        function.accept(entity);
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    private abstract class Body implements Entity {
        private final UUID id = UUID.randomUUID();
        private Location location = new Location(StandInServer.this, 0, 64, 0);
        private Component name;

        public UUID getUniqueId() {
            return id;
        }

        public Location getLocation() {
            return location;
        }

        public World getWorld() {
            return location.getWorld();
        }

        public boolean isValid() {
            return entities.containsKey(id);
        }

        public void remove() {
            entities.remove(id);
        }

        public Component customName() {
            return name;
        }

        public void customName(Component customName) {
            this.name = customName;
        }

        /**
         * The flag is dropped here, unlike Bukkit, which stores it on the entity.
         */
        public void setCustomNameVisible(boolean flag) {
        }
    }

    private final class StandInPlayer extends Body implements Player {
        private final Consumer<String> sees;

        StandInPlayer(String name, Consumer<String> sees) {
            this.sees = sees;
            customName(Component.text(name));
        }

        public String getName() {
            return PlainTextComponentSerializer.plainText().serialize(customName());
        }

        public void sendMessage(String message) {
            sees.accept(message);
        }

        @Override
        public void sendMessage(Component message) {
            sees.accept(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public void sendActionBar(Component message) {
            String text = PlainTextComponentSerializer.plainText().serialize(message);
            // An empty text is dropped here, while Paper still sends it to the client.
            if (!text.isEmpty()) sees.accept("[action bar] " + text);
        }
    }

    private final class StandInMannequin extends Body implements Mannequin, EntityEquipment {
        private final Map<EquipmentSlot, ItemStack> gear = new EnumMap<>(EquipmentSlot.class);
        private ResolvableProfile profile;
        private Component description;

        StandInMannequin(Location location) {
            teleport(this, location.getX(), location.getY(), location.getZ());
        }

        public ResolvableProfile getProfile() {
            return profile;
        }

        public void setProfile(ResolvableProfile profile) {
            this.profile = profile;
        }

        public Component getDescription() {
            return description;
        }

        public void setDescription(Component description) {
            this.description = description;
        }

        public EntityEquipment getEquipment() {
            return this;
        }

        public ItemStack getItem(EquipmentSlot slot) {
            // An empty slot gives null here, unlike Bukkit, whose getItem never returns null and
            // gives an AIR stack instead.
            return gear.get(slot);
        }

        public void setItem(EquipmentSlot slot, ItemStack item) {
            if (item == null) gear.remove(slot);
            else gear.put(slot, item);
        }
    }
}
