/*
 * Creates the Cronus entity type and its spawn egg during registry setup, then supplies that
 * type's attributes. The egg and the attribute event both read the CRONUS field that the
 * entity-type callback assigns.
 */
package com.welbelix.sgjourney_mobs.cronus;

import com.welbelix.sgjourney_mobs.entities.SystemLord;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class CronusRegistration {
    /**
     * Assigned inside the entity-type registry callback; it stays null until that callback runs.
     */
    public static EntityType<CronusEntity> CRONUS;

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        // The callback runs only for the entity-type registry. The type is built there so CRONUS
        // and the registry entry come from the same object.
        e.register(Registries.ENTITY_TYPE, h -> {
            CRONUS = EntityType.Builder.of(CronusEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("sgjourney_mobs:cronus");

            h.register(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "cronus"), CRONUS);
        });
        e.register(Registries.ITEM, h -> h.register(
                ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "cronus_spawn_egg"),
                new DeferredSpawnEggItem(() -> CRONUS, 0x7A746C, 0xC4BDA9, new Item.Properties())
        ));
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        // Every registered living entity type needs attributes; Cronus reuses the SystemLord set.
        e.put(CRONUS, SystemLord.createAttributes().build());
    }
}
