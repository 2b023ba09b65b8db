/*
 * A persistent, invulnerable mob that stays in place, turns its head toward nearby players and
 * answers a main-hand right-click with a chat line. The constructor, the attribute builder and the
 * overrides all serve to keep it in place: no pushing, no knockback, zero speed and no far-away
 * despawn. The time of the last line is kept in the entity's persistent data, so one 40-tick
 * cooldown is shared by every player who clicks it.
 */
package com.welbelix.sgjourney_mobs.jacob;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class JacobCarter extends PathfinderMob {
    public JacobCarter(EntityType<? extends JacobCarter> type, Level level) {
        super(type, level);
        // Works with removeWhenFarAway returning false so the mob is never despawned by distance.
        setPersistenceRequired();
        setInvulnerable(true);
    }

    @Override
    protected void registerGoals() {
        // Priority 1 runs ahead of 2, so staring at a player within 8 blocks wins over random
        // glances; no movement goal is registered.
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click that reaches both hands acts once;
        // spectators and off-hand calls fall through to PASS.
        if (hand == InteractionHand.MAIN_HAND && !player.isSpectator()) {
            if (player instanceof ServerPlayer serverPlayer) {
                long now = level().getGameTime();
                // A missing key reads as 0. Example: last 100, now 130 gives a gap of 30, which is
                // under 40, so nothing is sent; at now 140 the line is sent and 140 is stored.
                long last = this.getPersistentData().getLong("sgmobs_last_jacob_dialogue");
                // Throttle the dialogue; a stored time in the future (clock reset) also allows it again
                if (now - last >= 40L || now < last) {
                    serverPlayer.sendSystemMessage(Component.literal("Jacob Carter / Selmak: I'm holding on. Find Bynarr and secure the transport rings."));
                    this.getPersistentData().putLong("sgmobs_last_jacob_dialogue", now);
                }
            }
            // Returned even when the cooldown suppresses the message, so the click is still
            // consumed on both sides.
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return InteractionResult.PASS;
    }
}
