/*
 * Registers the heavy staff cannon's block, item, block entity type, and seat and bolt entity
 * types on the mod bus. It also adds the block to the combat creative tab and exposes an energy
 * capability on every block of the cannon. Registry callbacks fill the static fields, and the item
 * and block entity callbacks read BLOCK, so they rely on the block registry running first. The
 * capability provider maps any position to the root and returns that root entity's energy.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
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
public final class TurretRegistration {
    public static HeavyStaffCannonBlock BLOCK;
    public static BlockEntityType<HeavyStaffCannonEntity> DEVICE;
    public static EntityType<CannonSeat> SEAT;
    public static EntityType<CannonBolt> BOLT;

    /**
     * Every id shares the sgjourney_mobs namespace.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", path);
    }

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        e.register(
            Registries.BLOCK,
            h -> {
                BLOCK = new HeavyStaffCannonBlock(
                    BlockBehaviour.Properties.of().strength(5f, 15f).noOcclusion()
                );
                h.register(id("heavy_staff_cannon_turret"), BLOCK);
            }
        );
        e.register(
            Registries.ITEM,
            h -> h.register(
                id("heavy_staff_cannon_turret"),
                new HeavyStaffCannonItem(BLOCK, new Item.Properties().stacksTo(1))
            )
        );
        e.register(
            Registries.BLOCK_ENTITY_TYPE,
            h -> {
                DEVICE = BlockEntityType.Builder
                    .of(HeavyStaffCannonEntity::new, BLOCK)
                    .build(null);
                h.register(id("heavy_staff_cannon_turret"), DEVICE);
            }
        );
        e.register(
            Registries.ENTITY_TYPE,
            h -> {
                // Both entities use a 0.2 box, a 12-chunk tracking range and updates every tick.
                SEAT = EntityType.Builder
                    .of(CannonSeat::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("sgjourney_mobs:heavy_staff_cannon_seat");
                BOLT = EntityType.Builder
                    .of(CannonBolt::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("sgjourney_mobs:heavy_staff_cannon_bolt");
                h.register(id("heavy_staff_cannon_seat"), SEAT);
                h.register(id("heavy_staff_cannon_bolt"), BOLT);
            }
        );
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent e) {
        // Adds nothing if BLOCK was never set, and only to the combat tab.
        if (BLOCK != null && e.getTabKey() == CreativeModeTabs.COMBAT) e.accept(BLOCK);
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent e) {
        e.registerBlock(
            Capabilities.EnergyStorage.BLOCK,
            (level, pos, state, blockEntity, side) -> {
                // Queries on any block of the cannon resolve to its root, so all parts share one
                // energy store.
                BlockPos anchor = HeavyStaffCannonBlock.root(pos, state);
                // Returns no capability when the root's chunk isn't loaded.
                if (!level.hasChunkAt(anchor)) return null;
                BlockEntity anchorEntity = level.getBlockEntity(
                    anchor
                );
                // A missing, removed or different block entity at the root also gives no
                // capability.
                return anchorEntity instanceof HeavyStaffCannonEntity d && !d.isRemoved()
                    ? d.energy
                    : null;
            },
            BLOCK
        );
    }
}
