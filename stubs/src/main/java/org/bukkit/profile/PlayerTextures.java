// Stand-in for the Paper API (not served here): the skin models.
package org.bukkit.profile;

public interface PlayerTextures {
    enum SkinModel { CLASSIC, SLIM }
}
