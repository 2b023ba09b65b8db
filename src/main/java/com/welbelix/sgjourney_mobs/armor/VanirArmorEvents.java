/*
 * Server-side event handlers that turn energy stored in worn Vanir armor into damage absorption,
 * knockback immunity and fire and freeze removal. Incoming damage goes through VanirArmorPower in
 * a fixed order: work out how much can be absorbed, convert that to an energy cost, drain it from
 * the worn pieces, then cut the damage only by what the drained energy actually paid for.
 * Knockback and fire or freeze handling need a full set plus any nonzero stored energy, and they
 * drain nothing. Every handler returns early on the client side.
 */
package com.welbelix.sgjourney_mobs.armor;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class VanirArmorEvents {
    private VanirArmorEvents() {
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }

        float incoming = event.getAmount();
        float absorbable = VanirArmorPower.calculateAbsorbableDamage(player, event.getSource(), incoming);
        if (absorbable <= 0.0F) {
            return;
        }

        long requestedEnergy = VanirArmorPower.energyCostForDamage(absorbable);
        long drainedEnergy = VanirArmorPower.drainSharedEnergy(player, requestedEnergy);
        if (drainedEnergy <= 0L) {
            return;
        }

        // The drain can return less than was requested, so the absorbed amount is recomputed from
        // the energy actually drained; for example, 10 incoming with 6 absorbable requests
        // 600,000, and if only 300,000 comes out then 3 is absorbed and 7 remains.
        float actuallyAbsorbed = Math.min(absorbable, drainedEnergy / (float) VanirArmorPower.ENERGY_PER_DAMAGE);
        float remainingDamage = Math.max(0.0F, incoming - actuallyAbsorbed);
        event.setAmount(remainingDamage);
        // A hit reduced to nothing is canceled outright rather than being applied as zero damage.
        if (remainingDamage <= 0.0F) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // Any stored energy at all is enough to cancel knockback, and none is consumed.
        if (event.getEntity() instanceof Player player
                && !player.level().isClientSide()
                && VanirArmorPower.isFullSet(player)
                && VanirArmorPower.hasSharedEnergy(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }

        // Fire and freezing are cleared on every server tick while the condition holds, so they
        // never build up, and this costs no energy.
        if (VanirArmorPower.isFullSet(player) && VanirArmorPower.hasSharedEnergy(player)) {
            if (player.getRemainingFireTicks() > 0) {
                player.clearFire();
            }
            if (player.getTicksFrozen() > 0) {
                player.setTicksFrozen(0);
            }
        }
    }
}
