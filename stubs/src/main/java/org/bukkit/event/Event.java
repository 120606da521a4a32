// Stand-in for the Paper API (not served here): an event delivered to listeners.
package org.bukkit.event;

/**
 * Lacks Bukkit's abstract getHandlers.
 */
public abstract class Event {
}
