// Stand-in for the Paper API (not served here): a configuration read and written as YAML by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** A missing or malformed file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (NoSuchFileException e) {
            return new YamlConfiguration();
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration yml = new YamlConfiguration();
        // A top level that is not a map silently gives an empty configuration, and malformed YAML
        // throws from here; Bukkit logs both and returns the configuration.
        if (new Yaml().load(reader) instanceof Map<?, ?> loaded) copy(loaded, yml.map);
        return yml;
    }

    /** Keys are read as strings, as paths name them. */
    private static void copy(Map<?, ?> from, Map<String, Object> to) {
        from.forEach((key, value) -> {
            Object kept = value;
            if (value instanceof Map<?, ?> child) {
                Map<String, Object> section = new LinkedHashMap<>();
                copy(child, section);
                kept = section;
            }
            to.put(String.valueOf(key), kept);
        });
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(map);
    }
}
