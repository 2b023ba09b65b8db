/*
 * Registers the M2 turret's block, item and block-entity type under one shared id during the
 * mod-bus RegisterEvent, and lists the block in the Combat creative tab. The static fields are
 * assigned inside the registry callbacks and read by later callbacks. The item and block-entity
 * callbacks therefore rely on the block registry firing first, or BLOCK would still be null when
 * they run.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class M2BrowningRegistration {
    public static StaffCannonBlock BLOCK;
    public static BlockEntityType<StaffCannonEntity> DEVICE;

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        e.register(Registries.BLOCK, h -> {
            // Hardness 4 and blast resistance 12. noOcclusion keeps neighbouring block faces
            // rendered around the turret's non-cube model.
            BLOCK = new StaffCannonBlock(BlockBehaviour.Properties.of()
                    .strength(4f, 12f).noOcclusion(), true);
            h.register(TurretRegistration.id("m2_browning_turret"), BLOCK);
        });
        e.register(Registries.ITEM, h -> h.register(TurretRegistration.id("m2_browning_turret"),
                new M2BrowningItem(BLOCK, new Item.Properties().stacksTo(1))));
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // The factory lambda reads DEVICE only when a block entity is created, so it sees the
            // assigned type even though it appears inside DEVICE's own initializer. build(null)
            // attaches no data-fixer type.
            DEVICE = BlockEntityType.Builder.of(
                    (p, s) -> new StaffCannonEntity(DEVICE, p, s), BLOCK).build(null);
            h.register(TurretRegistration.id("m2_browning_turret"), DEVICE);
        });
    }

    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent e) {
        // Accepting the block adds its registered item, so this depends on the item registration
        // above having succeeded.
        if (e.getTabKey() == CreativeModeTabs.COMBAT) e.accept(BLOCK);
    }
}
