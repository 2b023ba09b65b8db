// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public class DamageSourceInit {
    public static final ResourceKey<DamageType> IRIS = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("sgjourney", "iris"));

    public static DamageSource damageSource(MinecraftServer server, ResourceKey<DamageType> type) {
        var registry = server.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        // Without the damage type in the loaded data, the generic one stands in.
        return new DamageSource(registry.getHolder(type).orElseGet(() -> registry.getHolderOrThrow(DamageTypes.GENERIC)));
    }
}
