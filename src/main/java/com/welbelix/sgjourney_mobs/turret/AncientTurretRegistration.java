/*
 * Creates and registers the turret's block, item, block entity type and two entity types during
 * the mod-bus RegisterEvent, keeps them in static fields that other classes read, and adds the
 * block to the combat creative tab. It also exposes the controller's energy storage as a
 * capability on every cell. Each field stays null until its registry callback has run.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class AncientTurretRegistration {
    public static AncientTurretBlock BLOCK;
    public static BlockEntityType<AncientTurretEntity> DEVICE;
    public static EntityType<AncientTurretSeat> SEAT;
    public static EntityType<AncientTurretBolt> BOLT;

    @SubscribeEvent public static void register(RegisterEvent e) {
        e.register(Registries.BLOCK, h -> {
            // Hardness 8 and blast resistance 25. noOcclusion and the two false predicates stop
            // the cells from hiding neighbouring faces, blocking a player's view or suffocating a
            // player whose head is inside a cell.
            BLOCK = new AncientTurretBlock(BlockBehaviour.Properties.of().strength(8, 25).noOcclusion()
                .isViewBlocking((a, b, c) -> false).isSuffocating((a, b, c) -> false));
            h.register(TurretRegistration.id("ancient_turret"), BLOCK);
        });
        // Reads BLOCK, so it depends on the block callback having run first; NeoForge fills blocks
        // before items and block entity types.
        e.register(Registries.ITEM, h -> h.register(TurretRegistration.id("ancient_turret"),
            new AncientTurretItem(BLOCK, new Item.Properties().stacksTo(1))));
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // build(null) supplies no data-fixer type.
            DEVICE = BlockEntityType.Builder.of(AncientTurretEntity::new, BLOCK).build(null);
            h.register(TurretRegistration.id("ancient_turret"), DEVICE);
        });
        e.register(Registries.ENTITY_TYPE, h -> {
            // Both entities get a 0.2-block hitbox, are tracked by clients within 12 chunks and
            // send updates every tick.
            SEAT = EntityType.Builder.of(AncientTurretSeat::new, MobCategory.MISC).sized(.2F, .2F)
                .clientTrackingRange(12).updateInterval(1).build("sgjourney_mobs:ancient_turret_seat");
            BOLT = EntityType.Builder.of(AncientTurretBolt::new, MobCategory.MISC).sized(.2F, .2F)
                .clientTrackingRange(12).updateInterval(1).build("sgjourney_mobs:ancient_turret_bolt");
            h.register(TurretRegistration.id("ancient_turret_seat"), SEAT);
            h.register(TurretRegistration.id("ancient_turret_bolt"), BOLT);
        });
    }

    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent e) {
        // The null check skips the tab if registration has not set BLOCK.
        if (BLOCK != null && e.getTabKey() == CreativeModeTabs.COMBAT) e.accept(BLOCK);
    }

    @SubscribeEvent public static void capabilities(RegisterCapabilitiesEvent e) {
        // Every cell exposes the controller's energy storage.
        e.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, be, side) -> {
            BlockPos root = AncientTurretBlock.root(pos, state);
            // Returns null when the controller's chunk is not loaded, and also when the controller
            // entity is missing or removed, so callers see no storage.
            if (!level.hasChunkAt(root)) return null;
            BlockEntity entity = level.getBlockEntity(root);
            return entity instanceof AncientTurretEntity turret && !turret.isRemoved() ? turret.energy : null;
        }, BLOCK);
    }
}
