/*
 * Queues deferred registrations for an entity type, a token item and a spawn egg per personnel
 * type, plus a separate Unas spawn egg, and wires the attribute and creative-tab listeners. The
 * static initialiser runs on first use of the class and adds the entries to ModEntities.ENTITIES
 * and ModItems.ITEMS, so the class must be loaded before those deferred registers fire.
 * register(bus) then adds listeners that read the finished maps.
 */
package com.welbelix.sgjourney_mobs.sgc;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class SgcRegistration {
    /**
     * Read-only views over EnumMaps filled in the static block, with one holder per constant; a
     * holder's get() only yields a value once registration has run.
     */
    public static final Map<SgcPersonnelType, DeferredHolder<EntityType<?>, EntityType<SgcCompanion>>> ENTITIES;

    public static final Map<SgcPersonnelType, DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item>> TOKENS;

    public static final Map<SgcPersonnelType, DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item>> EGGS;

    public static final DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item> UNAS_SPAWN_EGG=
        ModItems.ITEMS.register("unas_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.UNAS, 0x625C40, 0x423B2A,
                new net.minecraft.world.item.Item.Properties()));

    static {
        // The local maps are filled first and wrapped at the end, so the public final fields are
        // assigned exactly once and callers cannot modify them.
        EnumMap<SgcPersonnelType, DeferredHolder<EntityType<?>, EntityType<SgcCompanion>>> entities=
            new EnumMap<>(SgcPersonnelType.class);
        EnumMap<SgcPersonnelType, DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item>> tokens=
            new EnumMap<>(SgcPersonnelType.class);
        EnumMap<SgcPersonnelType, DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item>> eggs=
            new EnumMap<>(SgcPersonnelType.class);

        for(SgcPersonnelType member : SgcPersonnelType.values()){
            // The supplier runs later, at registration time; the factory lambda captures member so
            // each spawned entity knows its type, and 0.6 by 1.8 is the player hitbox size.
            entities.put(member, ModEntities.ENTITIES.register(member.entityId(), () -> EntityType.Builder.<SgcCompanion>of(
                    (type, level) -> new SgcCompanion(type, level, member), MobCategory.CREATURE)
                .sized(0.6F, 1.8F).clientTrackingRange(10)
                .build("sgjourney_mobs:"+member.entityId())));
            tokens.put(member, ModItems.ITEMS.register(member.tokenId(), () -> new SgcTokenItem(member)));
            // The entity holder itself is passed as the supplier, so the egg looks up the entity
            // type lazily instead of when the item is constructed.
            eggs.put(member, ModItems.ITEMS.register(member.eggId(), () -> new DeferredSpawnEggItem(
                entities.get(member), member.eggBackground, member.eggHighlight,
                new net.minecraft.world.item.Item.Properties())));
        }

        ENTITIES=Collections.unmodifiableMap(entities);
        TOKENS=Collections.unmodifiableMap(tokens);
        EGGS=Collections.unmodifiableMap(eggs);
    }

    private SgcRegistration(){}

    /**
     * Must be given the mod event bus, because both creative-tab building and attribute creation
     * are mod-bus events.
     */
    public static void register(IEventBus bus){
        bus.addListener(SgcRegistration::attributes);
        bus.addListener(SgcRegistration::creative);
    }

    /**
     * Tokens go into the tools tab and eggs into the spawn-egg tab, each in enum declaration
     * order, and the Unas egg is appended after the SGC eggs.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event){
        if(event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)){
            for(SgcPersonnelType member : SgcPersonnelType.values()){
                event.accept(TOKENS.get(member).get());
            }
        }
        if(event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)){
            for(SgcPersonnelType member : SgcPersonnelType.values()){
                event.accept(EGGS.get(member).get());
            }
            event.accept(UNAS_SPAWN_EGG.get());
        }
    }

    /**
     * Every living entity type needs its attributes supplied here; looping over values() covers
     * each SGC type using the builder from SgcCompanion.
     */
    private static void attributes(EntityAttributeCreationEvent event){
        for(SgcPersonnelType member : SgcPersonnelType.values()){
            event.put(ENTITIES.get(member).get(), SgcCompanion.attributes(member).build());
        }
    }
}
