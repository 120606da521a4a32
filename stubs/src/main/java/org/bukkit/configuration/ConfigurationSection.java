// Stand-in for the Paper API (not served here): a section of a configuration, read by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    void set(String path, Object value);
}
