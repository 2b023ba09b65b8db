/*
 * Makes mobs assigned to a turret crew act as fixed gunners by reacting to several game events. On
 * a server level unload, the crew data for that level is dropped. A death that
 * TurretCrew.incapacitate handles is cancelled, and assigned mobs lose any new target. A gunner
 * cannot dismount unless its crew is releasing it. Right-clicking an assigned mob is always
 * consumed, and on the server it opens the crew menu for a valid player.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class TurretCrewEvents {
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only server-side levels are passed on; client level unloads are ignored.
        if (event.getLevel() instanceof Level level && !level.isClientSide()) {
            TurretCrew.unload(level);
        }
    }

    /**
     * HIGHEST priority lets the cancellation happen before normal-priority death listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (TurretCrew.incapacitate(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent event) {
        // The event itself is not cancelled; only the new target is replaced with null, so the mob
        // ends up with no target.
        if (TurretCrew.assigned(event.getEntity())) event.setNewAboutToBeSetTarget(null);
    }

    @SubscribeEvent
    public static void mount(EntityMountEvent event) {
        TurretCrew crew = TurretCrew.forGunner(event.getEntityMounting());
        // All four conditions must hold to block the dismount, so a dead gunner, a removed vehicle
        // or a crew in release mode still lets the dismount through.
        if (event.isDismounting() && crew != null && !crew.releasing()
                && event.getEntityMounting().isAlive() && !event.getEntityBeingMounted().isRemoved()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!TurretCrew.assigned(event.getTarget())) return;
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof ServerPlayer p) {
            TurretCrew crew = TurretCrew.forGunner(event.getTarget());
            if (crew != null && crew.valid(p)) crew.open(p);
        }
        // Cancelling happens on both sides and even when no menu opened, so clicking an assigned
        // mob never reaches its normal interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
