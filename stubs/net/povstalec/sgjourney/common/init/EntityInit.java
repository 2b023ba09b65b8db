// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.povstalec.sgjourney.common.entities.Jaffa;
import net.povstalec.sgjourney.common.entities.PlasmaProjectile;

public class EntityInit {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "sgjourney");

    public static final DeferredHolder<EntityType<?>, EntityType<Jaffa>> JAFFA = ENTITIES.register("jaffa",
            () -> EntityType.Builder.<Jaffa>of(Jaffa::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("jaffa"));
    public static final DeferredHolder<EntityType<?>, EntityType<PlasmaProjectile>> JAFFA_PLASMA = ENTITIES.register("jaffa_plasma",
            () -> EntityType.Builder.<PlasmaProjectile>of(PlasmaProjectile::new, MobCategory.MISC).sized(0.25F, 0.25F).build("jaffa_plasma"));

    public static void register(IEventBus eventBus) {
        ENTITIES.register(eventBus);
        eventBus.addListener(EntityAttributeCreationEvent.class, event -> event.put(JAFFA.get(), Jaffa.createAttributes().build()));
    }
}
