/*
 * Registers the turret's recipe serializer, block, item and block-entity type under the one id
 * "staff_cannon_turret" on the mod event bus, and adds the block to the combat creative tab. BLOCK
 * and DEVICE are static fields filled inside the registration callbacks. The item and block-entity
 * callbacks read BLOCK, so they rely on the block registry firing first. StaffCannonEntity's
 * two-argument constructor also relies on DEVICE already being set.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class StaffCannonRegistration {
    public static StaffCannonBlock BLOCK;
    public static BlockEntityType<StaffCannonEntity> DEVICE;

    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        event.register(Registries.RECIPE_SERIALIZER, helper ->
                helper.register(TurretRegistration.id("staff_cannon_turret"), StaffCannonRecipe.SERIALIZER));

        event.register(Registries.BLOCK, helper -> {
            // Hardness 4 and blast resistance 12; noOcclusion keeps the block from hiding
            // neighbouring faces.
            BLOCK = new StaffCannonBlock(BlockBehaviour.Properties.of().strength(4.0F, 12.0F).noOcclusion());
            helper.register(TurretRegistration.id("staff_cannon_turret"), BLOCK);
        });

        event.register(Registries.ITEM, helper ->
                helper.register(TurretRegistration.id("staff_cannon_turret"),
                        new StaffCannonItem(BLOCK, new Item.Properties().stacksTo(1))));

        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The block-entity type is valid only for BLOCK, and no data-fixer type is supplied.
            DEVICE = BlockEntityType.Builder.of(StaffCannonEntity::new, BLOCK).build(null);
            helper.register(TurretRegistration.id("staff_cannon_turret"), DEVICE);
        });
    }

    @SubscribeEvent
    public static void creative(final BuildCreativeModeTabContentsEvent event) {
        // Only the combat tab receives the turret.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            event.accept(BLOCK);
        }
    }
}
