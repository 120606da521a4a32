// Stand-in for the Paper API (not served here): a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
