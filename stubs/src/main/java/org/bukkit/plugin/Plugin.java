// Stand-in for the Paper API (not served here): a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
