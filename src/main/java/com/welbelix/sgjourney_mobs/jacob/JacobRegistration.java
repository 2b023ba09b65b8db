/*
 * Registers the Jacob Carter entity type and its spawn egg when the mod-bus registry events fire,
 * then supplies the entity's attribute set. The type is built inside the entity-type callback and
 * stored in TYPE. The egg reads it later through a supplier, and the attribute handler reads it
 * directly, so both rely on the entity-type callback having run first.
 */
package com.welbelix.sgjourney_mobs.jacob;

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
public final class JacobRegistration {
    /**
     * Assigned inside the entity-type registration callback and null before it runs. The spawn
     * egg, the attribute event and the renderer read it.
     */
    public static EntityType<JacobCarter> TYPE;

    private JacobRegistration() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        e.register(Registries.ENTITY_TYPE, h -> {
            // The hitbox is 0.6 blocks wide and 1.95 tall, and the type is assigned to TYPE before
            // it is registered under the same id.
            TYPE = EntityType.Builder.of(JacobCarter::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("sgjourney_mobs:jacob_carter");
            h.register(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "jacob_carter"), TYPE);
        });
        // The supplier delays reading TYPE until the egg needs it, so the egg never captures a
        // null. The two hex values are its background and highlight colours.
        e.register(Registries.ITEM, h -> h.register(
                ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "jacob_carter_spawn_egg"),
                new DeferredSpawnEggItem(() -> TYPE, 0x8A8F98, 0x3C4A5E, new Item.Properties())
        ));
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        // TYPE is null until the entity-type callback runs, and this handler reads it with no
        // check.
        e.put(TYPE, JacobCarter.createAttributes().build());
    }
}
