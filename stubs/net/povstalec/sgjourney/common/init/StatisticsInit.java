// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class StatisticsInit {
    public static final DeferredRegister<ResourceLocation> STATISTICS = DeferredRegister.create(Registries.CUSTOM_STAT, "sgjourney");

    public static final DeferredHolder<ResourceLocation, ResourceLocation> TIMES_SMASHED_AGAINST_IRIS = STATISTICS.register(
            "times_smashed_against_iris", () -> ResourceLocation.fromNamespaceAndPath("sgjourney", "times_smashed_against_iris"));

    public static void register(IEventBus eventBus) {
        STATISTICS.register(eventBus);
    }
}
