// Stand-in for the Paper API (not served here): the player-shaped mannequin entity (1.21.9+).
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {
    ResolvableProfile getProfile();

    void setProfile(ResolvableProfile profile);

    Component getDescription();

    void setDescription(Component description);
}
