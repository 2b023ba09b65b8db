/*
 * Registers one entity type and one token item per SG30Member in the mod's deferred registers, and
 * keeps the holders in read-only enum maps keyed by member. The static block runs when the class
 * is first used, for example by register. That method only adds the listener that supplies
 * attributes for each entity type.
 */
package com.welbelix.sgjourney_mobs.sg30;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class SG30Registration {
    public static final Map<SG30Member, DeferredHolder<EntityType<?>, EntityType<SG30Companion>>> ENTITIES;
    public static final Map<SG30Member, DeferredHolder<Item, Item>> TOKENS;

    static {
        EnumMap<SG30Member, DeferredHolder<EntityType<?>, EntityType<SG30Companion>>> entities =
                new EnumMap<>(SG30Member.class);
        EnumMap<SG30Member, DeferredHolder<Item, Item>> tokens = new EnumMap<>(SG30Member.class);
        for (SG30Member member : SG30Member.values()) {
            // Humanoid-sized creature type, 0.6 wide and 1.8 tall, with a tracking range of 10.
            // The factory captures the member so each spawned companion knows its member.
            entities.put(member, ModEntities.ENTITIES.register(member.entityId(), () ->
                    EntityType.Builder.<SG30Companion>of((type, level) -> new SG30Companion(type, level, member), MobCategory.CREATURE)
                            .sized(0.6f, 1.8f)
                            .clientTrackingRange(10)
                            .build("sgjourney_mobs:" + member.entityId())));
            // Supplier, so the token item is only built when the item register creates it.
            tokens.put(member, ModItems.ITEMS.register(member.tokenId(), () -> new SG30TokenItem(member)));
        }
        // Assigned only after every member is registered, so both maps hold all five entries.
        ENTITIES = Collections.unmodifiableMap(entities);
        TOKENS = Collections.unmodifiableMap(tokens);
    }

    private SG30Registration() {
    }

    public static void register(IEventBus bus) {
        bus.addListener(SG30Registration::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        for (SG30Member member : SG30Member.values()) {
            // Resolves each holder to its entity type and pairs it with that member's stats.
            event.put(ENTITIES.get(member).get(), SG30Companion.attributes(member).build());
        }
    }
}
