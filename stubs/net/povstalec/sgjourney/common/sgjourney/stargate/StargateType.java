// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.sgjourney.stargate;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.init.StargateInit;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

public class StargateType<T extends Stargate> {
    public static final ResourceKey<Registry<StargateType<?>>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("sgjourney", "stargate_type"));

    public interface Factory<T extends Stargate> {
        T create(StargateType<T> type, MinecraftServer server);
    }

    private final StargateInfo.Gen generation;
    private final Factory<T> factory;

    public StargateType(StargateInfo.Gen generation, Factory<T> factory) {
        this.generation = generation;
        this.factory = factory;
    }

    public StargateInfo.Gen getGeneration() {
        return generation;
    }

    public T create(MinecraftServer server) {
        return factory.create(this, server);
    }

    public ResourceLocation getId() {
        return StargateInit.STARGATE_TYPES.getKey(this);
    }

    public static StargateType<?> getType(ResourceLocation id) {
        return id == null ? null : StargateInit.STARGATE_TYPES.get(id);
    }
}
