// Stand-in for the Paper API (not served here): an event about a player, cancellable where it applies.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;
    /**
     * Unlike in Bukkit, every PlayerEvent here carries a cancel flag.
     */
    private boolean cancelled;

    protected PlayerEvent(Player who) {
        this.player = who;
    }

    public final Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
