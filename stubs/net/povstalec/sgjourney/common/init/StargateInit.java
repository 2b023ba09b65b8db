// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.init;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.SGJourneyBlockEntityStargate;
import net.povstalec.sgjourney.common.sgjourney.stargate.StargateType;

public class StargateInit {
    public static final Registry<StargateType<?>> STARGATE_TYPES = new RegistryBuilder<>(StargateType.REGISTRY_KEY).create();
    public static final DeferredRegister<StargateType<?>> TYPES = DeferredRegister.create(StargateType.REGISTRY_KEY, "sgjourney");
    public static final ResourceLocation BLOCK_ENTITY_STARGATE_ID = ResourceLocation.fromNamespaceAndPath("sgjourney", "block_entity_stargate");

    static {
        TYPES.register(BLOCK_ENTITY_STARGATE_ID.getPath(), () -> new StargateType<SGJourneyBlockEntityStargate<?>>(StargateInfo.Gen.GEN_2, SGJourneyBlockEntityStargate::new));
    }

    public static void register(IEventBus eventBus) {
        eventBus.addListener(NewRegistryEvent.class, event -> event.register(STARGATE_TYPES));
        TYPES.register(eventBus);
    }
}
