package com.welbelix.sgjourney_mobs.events;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.entities.VanirSoldier;
import com.welbelix.sgjourney_mobs.items.VanirArmorItem;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Handles event-driven Vanir behavior: blocking ranged hits and adjusting
 * death drops.
 */
@EventBusSubscriber(modid = "sgjourney_mobs")
public final class VanirCombatEvents {
    private VanirCombatEvents() {
    }

    /**
     * Cancels projectile impacts on a living Vanir. The Vanir reacts using the
     * direction of the shooter (or the projectile itself when it has no owner),
     * and the projectile is discarded.
     */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only entity hits on a living VanirSoldier are intercepted. Block hits, other entities
        // and Vanir that are already dying are left to the normal impact.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof VanirSoldier vanir)
                || !vanir.isAlive()) {
            return;
        }

        Projectile projectile = event.getProjectile();
        // The position tells the Vanir where the attack came from. It is the shooter when one
        // exists, otherwise the projectile's own position at impact.
        vanir.blockRangedHit(projectile.getOwner() != null
                ? projectile.getOwner().position()
                : projectile.position());
        // Cancelling stops the hit from applying. Discarding then removes the projectile so it
        // does not remain in the world.
        event.setCanceled(true);
        projectile.discard();
    }

    /**
     * Removes Vanir armour from the regular drops and, when mob loot is enabled,
     * adds a single random Vanir armour piece with a 1 in 20 chance.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Drops are only changed on the logical server.
        if (!(event.getEntity() instanceof VanirSoldier vanir) || vanir.level().isClientSide()) {
            return;
        }

        // Every Vanir armour item is stripped, so the roll below is the only way armour leaves a
        // Vanir.
        event.getDrops().removeIf(drop -> drop.getItem().getItem() instanceof VanirArmorItem);
        // Honours doMobLoot. nextInt(20) == 0 gives a 1 in 20 chance.
        if (vanir.level().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)
                && vanir.getRandom().nextInt(20) == 0) {
            // Each piece is equally likely, so any one specific piece drops with a chance of 1 in
            // 80.
            Item piece = switch (vanir.getRandom().nextInt(4)) {
                case 0 -> ModItems.VANIR_HELMET.get();
                case 1 -> ModItems.VANIR_CHESTPLATE.get();
                case 2 -> ModItems.VANIR_LEGGINGS.get();
                default -> ModItems.VANIR_BOOTS.get();
            };
            event.getDrops().add(new ItemEntity(vanir.level(), vanir.getX(), vanir.getY(), vanir.getZ(),
                    new ItemStack(piece)));
        }
    }
}
