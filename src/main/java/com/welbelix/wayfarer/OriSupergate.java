package com.welbelix.wayfarer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.povstalec.sgjourney.api.stargate.DHDControlledStargate;
import net.povstalec.sgjourney.api.stargate.Stargate;

/**
 * Registers the Ori supergate: its controller (CORE) and frame segment blocks, their items and the
 * block entity type both share. The fields are plain objects set during registration, so they are
 * null before the registry events run.
 */
@EventBusSubscriber(modid = Wayfarer.MODID, bus = EventBusSubscriber.Bus.MOD)
public final class OriSupergate {
    public static Block CORE;
    public static Block SEGMENT;
    public static BlockEntityType<OriSupergateBlockEntity> ENTITY;

    private OriSupergate() {
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(Wayfarer.MODID, path);
    }

    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of().strength(5.0f, 1200.0f).sound(SoundType.METAL).noOcclusion()
                .dynamicShape().pushReaction(PushReaction.BLOCK);
    }

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        e.register(Registries.BLOCK, h -> {
            CORE = new OriSupergateBlock(properties());
            SEGMENT = new OriSupergateBlock(properties());
            h.register(id("ori_supergate"), CORE);
            h.register(id("ori_supergate_segment"), SEGMENT);
        });
        e.register(Registries.ITEM, h -> {
            h.register(id("ori_supergate"), new OriSupergateItem(CORE, new Item.Properties()));
            h.register(id("ori_supergate_segment"), new OriSupergateItem(SEGMENT, new Item.Properties()));
        });
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // Loose segments need a block entity too, so the type is valid for both blocks.
            ENTITY = BlockEntityType.Builder.of(OriSupergateBlockEntity::new, CORE, SEGMENT).build(null);
            h.register(id("ori_supergate"), ENTITY);
        });
    }

    /**
     * Every supergate block answers for the functional controller it belongs to, and for nothing
     * while the gate is not formed.
     */
    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent e) {
        e.registerBlockEntity(Stargate.STARGATE_CAPABILITY_BLOCK, ENTITY, (blockEntity, side) -> {
            OriSupergateBlockEntity gate = blockEntity.endpoint();
            return gate == null ? null : gate.journeyCapability();
        });
        e.registerBlockEntity(DHDControlledStargate.DHD_CONTROLLED_STARGATE_CAPABILITY_BLOCK, ENTITY, (blockEntity, side) -> {
            OriSupergateBlockEntity gate = blockEntity.endpoint();
            return gate == null ? null : gate.journeyCapability();
        });
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ENTITY, (blockEntity, side) -> {
            OriSupergateBlockEntity gate = blockEntity.endpoint();
            return gate == null ? null : gate.power();
        });
    }
}
