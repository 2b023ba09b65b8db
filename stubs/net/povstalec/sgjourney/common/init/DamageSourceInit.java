// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public class DamageSourceInit {
    public static final ResourceKey<DamageType> IRIS = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("sgjourney", "iris"));

    public static DamageSource damageSource(MinecraftServer server, ResourceKey<DamageType> type) {
        // The level's damage sources take the holder from the damage_type registry when the loaded data holds it,
        // else a stand-alone holder keyed the same.
        return server.overworld().damageSources().source(type);
    }
}
