// Stand-in for the Floodgate API (not served here): knows which players joined from Bedrock and hands
// the forms sent to them to the host, which shows and answers them. join and showFormsWith are the
// host's part.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.geysermc.cumulus.form.Form;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    /**
     * Until showFormsWith is called, sent forms are dropped yet sendForm returns true; Floodgate
     * delivers them to the player.
     */
    private volatile BiConsumer<UUID, Form> host = (uuid, form) -> { };

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return bedrock.contains(uuid);
    }

    public boolean sendForm(UUID uuid, Form form) {
        if (!isFloodgatePlayer(uuid)) return false;
        host.accept(uuid, form);
        return true;
    }

    public void join(UUID uuid) {
        bedrock.add(uuid);
    }

    public void showFormsWith(BiConsumer<UUID, Form> host) {
        this.host = host;
    }
}
