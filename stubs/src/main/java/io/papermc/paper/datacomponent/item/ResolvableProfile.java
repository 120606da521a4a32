// Stand-in for the Paper API (not served here): a profile with a skin patch (body texture and model).
package io.papermc.paper.datacomponent.item;

import java.util.function.Consumer;

import net.kyori.adventure.key.Key;

import org.bukkit.profile.PlayerTextures;

public interface ResolvableProfile {
    SkinPatch skinPatch();

    static Builder resolvableProfile() {
        return new Held();
    }

    interface SkinPatch {
        Key body();

        PlayerTextures.SkinModel model();
    }

    interface SkinPatchBuilder {
        SkinPatchBuilder body(Key body);

        SkinPatchBuilder model(PlayerTextures.SkinModel model);

        SkinPatch build();
    }

    interface Builder {
        Builder skinPatch(Consumer<SkinPatchBuilder> configure);

        ResolvableProfile build();
    }

    /** The stand-in's one plain holder, serving as profile, patch and both builders. */
    final class Held implements ResolvableProfile, SkinPatch, SkinPatchBuilder, Builder {
        private Key body;
        private PlayerTextures.SkinModel model;

        public SkinPatch skinPatch() {
            return this;
        }

        public Key body() {
            return body;
        }

        public PlayerTextures.SkinModel model() {
            return model;
        }

        public Held body(Key body) {
            this.body = body;
            return this;
        }

        public Held model(PlayerTextures.SkinModel model) {
            this.model = model;
            return this;
        }

        public Held skinPatch(Consumer<SkinPatchBuilder> configure) {
            configure.accept(this);
            return this;
        }

        /**
         * The builder itself is returned, so later builder calls change the built profile too,
         * unlike Paper, whose profiles are immutable.
         */
        public Held build() {
            return this;
        }
    }
}
