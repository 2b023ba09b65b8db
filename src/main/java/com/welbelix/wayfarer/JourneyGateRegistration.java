/*
 * Registers five SG-Journey stargate types, one per gate family, each built by JourneyGate::new
 * and keyed "network_" plus the family name under the sgjourney_mobs namespace. family maps a gate
 * to the name that id expands. Pegasus uses GEN_3, universe uses GEN_1, and the other three
 * families use GEN_2.
 */
package com.welbelix.wayfarer;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.StargateType;

/**
 * Registers the native SG-Journey stargate types used for every sgjourney_mobs gate family.
 */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class JourneyGateRegistration {
    private JourneyGateRegistration() {
    }

    static ResourceLocation id(String family) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "network_" + family);
    }

    /**
     * The checks run in this order, so a gate with several flags takes the first match. A gate
     * with none of the flags falls through to aesir.
     */
    static String family(GateBlockEntity gate) {
        return gate.supergate() ? "ori_supergate"
                : gate.pegasus() ? "pegasus"
                        : gate.universe() ? "universe"
                                : gate.milkyWay() ? "milky_way"
                                        : "aesir";
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // This runs on the mod event bus, and the lambda is applied only for the StargateType
        // registry.
        event.register(StargateType.REGISTRY_KEY, helper -> {
            helper.register(id("ori_supergate"),
                    new StargateType(StargateInfo.Gen.GEN_2, JourneyGate::new));
            helper.register(id("aesir"), new StargateType(StargateInfo.Gen.GEN_2, JourneyGate::new));
            helper.register(id("milky_way"), new StargateType(StargateInfo.Gen.GEN_2, JourneyGate::new));
            helper.register(id("pegasus"), new StargateType(StargateInfo.Gen.GEN_3, JourneyGate::new));
            helper.register(id("universe"), new StargateType(StargateInfo.Gen.GEN_1, JourneyGate::new));
        });
    }
}
