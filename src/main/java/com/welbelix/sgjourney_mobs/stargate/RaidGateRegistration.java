/*
 * Registers the raid_origin stargate type on the mod event bus, with RaidSourceGate::new as its
 * factory, so RaidGateBridge.create can produce raid sources by storing that type id in
 * deserialized list data.
 */
package com.welbelix.sgjourney_mobs.stargate;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.StargateType;

/** Registers the stargate type used for raid origins. */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class RaidGateRegistration {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "raid_origin");

    private RaidGateRegistration() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(StargateType.REGISTRY_KEY, helper -> helper.register(ID,
                new StargateType(StargateInfo.Gen.NONE, RaidSourceGate::new)));
    }
}
