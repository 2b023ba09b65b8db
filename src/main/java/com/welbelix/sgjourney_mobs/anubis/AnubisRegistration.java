/*
 * Registers the Anubis entity type and its spawn egg on the mod bus, and gives the type
 * SystemLord's attributes. ANUBIS stays null until the entity-type callback assigns it. The egg,
 * the attribute handler and the client renderer registration all read it from this field
 * afterwards.
 */
package com.welbelix.sgjourney_mobs.anubis;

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
public final class AnubisRegistration {
    public static EntityType<AnubisEntity> ANUBIS;

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        // e.register runs the lambda only when the event is for the entity-type registry, so
        // ANUBIS is built during that registration pass.
        e.register(Registries.ENTITY_TYPE, h -> {
            ANUBIS = EntityType.Builder.of(AnubisEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.1F)
                    .clientTrackingRange(10)
                    .build("sgjourney_mobs:anubis");
            h.register(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "anubis"), ANUBIS);
        });
        // The egg reads ANUBIS through a supplier, so the field need not be set when the item is
        // constructed. The two numbers are the egg's base and spot colours.
        e.register(Registries.ITEM, h -> h.register(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "anubis_spawn_egg"), new DeferredSpawnEggItem(() -> ANUBIS, 0x15161B, 0x383044, new Item.Properties())));
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        // Every living entity type needs an attribute map; this one reuses SystemLord's builder
        // unchanged.
        e.put(ANUBIS, SystemLord.createAttributes().build());
    }
}
