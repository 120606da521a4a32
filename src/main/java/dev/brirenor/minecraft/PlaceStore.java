/*
 * Keeps a case-insensitive map of named coordinates, loads and saves it as YAML in places.yml, and
 * turns it into text lines giving each place's rough compass direction, distance and height
 * difference from a given location. The map keeps insertion order, which is also the order entries
 * are written, so a save followed by a load gives back the same sequence. Callers load once,
 * change entries through put and remove, then call save to persist them.
 */
package dev.brirenor.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Named locations the NPC knows about, stored in places.yml. */
public final class PlaceStore {

    /**
     * Checked by put for new names only; overwriting an existing name still succeeds when the
     * store is full.
     */
    public static final int MAX_PLACES = 50;
    /**
     * Only the closest this many lines appear in the directionsFrom output.
     */
    private static final int MAX_IN_CONTEXT = 25;

    public record Place(String name, String world, double x, double y, double z, String about) {}

    /**
     * Eight compass points clockwise from north, one per 45 degrees of bearing, indexed by
     * directionsFrom.
     */
    private static final String[] DIRECTIONS = {
        "north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"
    };

    private final File file;
    /** Keyed by lowercased name. */
    private final Map<String, Place> places = new LinkedHashMap<>();

    public PlaceStore(File dataFolder) {
        this.file = new File(dataFolder, "places.yml");
    }

    public void load() {
        // Cleared first so a reload drops places removed from the file instead of merging them
        // with stale entries.
        places.clear();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yml.getConfigurationSection("places");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            // Entries without a world are skipped; a missing x, y or z falls back to 0 through
            // getDouble.
            if (s == null || s.getString("world") == null) continue;
            // The stored name wins over the section key, because save writes generated keys like
            // p0 and p1; names that differ only in case collapse to one entry, the last one read.
            String name = s.getString("name", key);
            places.put(name.toLowerCase(Locale.ROOT), new Place(name, s.getString("world"),
                    s.getDouble("x"), s.getDouble("y"), s.getDouble("z"), s.getString("about", "")));
        }
    }

    public void save() throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        int i = 0;
        for (Place p : places.values()) {
            // Keys are regenerated from position on every save, so they carry no meaning beyond
            // order.
            String path = "places.p" + (i++);
            yml.set(path + ".name", p.name());
            yml.set(path + ".world", p.world());
            // Coordinates are rounded to one decimal, e.g. 12.34 becomes 12.3.
            yml.set(path + ".x", Math.round(p.x() * 10.0) / 10.0);
            yml.set(path + ".y", Math.round(p.y() * 10.0) / 10.0);
            yml.set(path + ".z", Math.round(p.z() * 10.0) / 10.0);
            yml.set(path + ".about", p.about());
        }
        yml.save(file);
    }

    public boolean put(String name, Location loc, String about) {
        String key = name.toLowerCase(Locale.ROOT);
        // At the cap, replacing an existing name is still allowed; only adding a 51st distinct
        // name fails.
        if (!places.containsKey(key) && places.size() >= MAX_PLACES) return false;
        places.put(key, new Place(name, loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(), about));
        return true;
    }

    public boolean remove(String name) {
        return places.remove(name.toLowerCase(Locale.ROOT)) != null;
    }

    public Collection<Place> all() {
        return Collections.unmodifiableCollection(places.values());
    }

    /** Directions + rough distances from a location to the closest known places, closest first.
     *  Empty string when nothing is known. */
    public String directionsFrom(Location from) {
        if (places.isEmpty()) return "";
        World world = from.getWorld();
        List<Line> lines = new ArrayList<>();
        for (Place p : places.values()) {
            String about = p.about().isBlank() ? "" : " - " + p.about();
            // Places in another world, or any place when the origin has no world, get the largest
            // distance so they sort after every same-world place.
            if (world == null || !world.getName().equals(p.world())) {
                lines.add(new Line(Double.MAX_VALUE,
                        p.name() + ": in a different world (" + p.world() + ")" + about));
                continue;
            }
            double dx = p.x() - from.getX();
            double dz = p.z() - from.getZ();
            double dy = p.y() - from.getY();
            // Distance is horizontal only; the height difference is reported separately below.
            double dist = Math.sqrt(dx * dx + dz * dz);
            String where;
            if (dist < 6) {
                where = "right here";
            } else {
                // Minecraft: -Z is north, +X is east.
                double bearing = (Math.toDegrees(Math.atan2(dx, -dz)) + 360) % 360;
                // Rounds to the nearest 45-degree step and wraps with modulo, so 350 degrees gives
                // 7.78, rounds to 8, and becomes index 0, north.
                String dir = DIRECTIONS[(int) Math.round(bearing / 45.0) % DIRECTIONS.length];
                where = "about " + roundDistance(dist) + " blocks " + dir;
            }
            // Height is mentioned only beyond 8 blocks up or down, rounded to whole blocks.
            if (dy > 8) where += ", " + Math.round(dy) + " blocks higher up";
            else if (dy < -8) where += ", " + Math.round(-dy) + " blocks lower down";
            lines.add(new Line(dist, p.name() + ": " + where + about));
        }
        lines.sort(Comparator.comparingDouble(Line::dist));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(lines.size(), MAX_IN_CONTEXT); i++) {
            sb.append("- ").append(lines.get(i).text()).append('\n');
        }
        // trim drops the final newline.
        return sb.toString().trim();
    }

    /**
     * Steps get coarser with range: 23 becomes 25, 137 becomes 140, 412 becomes 400.
     */
    private static long roundDistance(double d) {
        if (d < 50) return Math.round(d / 5) * 5;
        if (d < 300) return Math.round(d / 10) * 10;
        return Math.round(d / 50) * 50;
    }

}
