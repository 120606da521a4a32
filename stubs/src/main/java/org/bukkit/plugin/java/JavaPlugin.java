// Stand-in for the Paper API (not served here): the base of a plugin, with its data folder, its
// config.yml (defaults from the one it ships) and its shipped resources. init is the host's part.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /**
     * Bukkit gives each plugin a plugin logger that puts the plugin's name in front of its
     * messages; this stub returns the plain JDK logger named after the plugin, without that
     * prefix.
     */
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream shipped = getClass().getClassLoader().getResourceAsStream("config.yml");
        if (shipped != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(shipped, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        // Bukkit looks the resource up first and throws IllegalArgumentException when it is
        // missing, even if the file exists; this stub checks the file first, so an existing file
        // with replace false only logs a warning, whether or not the resource is there.
        if (out.exists() && !replace) {
            getLogger().warning("Could not save " + out.getName() + " because it already exists.");
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("No resource " + resourcePath);
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException e) {
            getLogger().severe("Could not save " + out.getName() + ": " + e);
        }
    }
}
