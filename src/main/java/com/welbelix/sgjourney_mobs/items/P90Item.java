/*
 * Implements a hitscan gun that players fire by holding right click and that mobs fire through
 * fireAtTarget. use starts the hold and fires the first shot, and onUseTick fires again on every
 * second tick until release. Every shot goes through fire. It jitters the aim with applySpread,
 * clips the ray against blocks to cap its reach, and takes the nearest entity along the ray that
 * isValidTarget accepts. It then either damages that entity or makes a Vanir soldier block the
 * hit, and plays a sound and a smoke puff. All shot logic runs only on the server.
 */
package com.welbelix.sgjourney_mobs.items;

import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.entities.VanirSoldier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Hitscan automatic rifle used by players and mobs.
 *
 * Right click begins fire and the use tick fires again while the key remains
 * held. Shots are raycast up to 48 blocks, player damage is 5.0, player
 * inaccuracy is narrow, and shots repeat every 2 ticks. Mobs use 1.25
 * inaccuracy and 4.0 damage.
 */
public class P90Item extends Item {
    /**
     * Serves as the ray length and, squared to 2304, as the reach when no block stops the shot.
     */
    public static final double RANGE = 48.0D;
    public static final float PLAYER_DAMAGE = 5.0F;
    public static final float MOB_DAMAGE = 4.0F;
    public static final float PLAYER_INACCURACY = 0.45F;
    public static final float MOB_INACCURACY = 1.25F;
    /**
     * With the default interval of 2, onUseTick shoots when the hold has lasted 2, 4, 6 ticks and
     * so on, and the shot at tick 0 comes from use.
     */
    public static final int FIRE_INTERVAL_TICKS = 2;

    public P90Item(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The hold must start here so that onUseTick keeps being called while the key is held.
        player.startUsingItem(hand);
        if (!level.isClientSide()) {
            fire(level, player, player.getLookAngle(), PLAYER_INACCURACY);
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity livingEntity, ItemStack stack, int remainingUseDuration) {
        if (level.isClientSide() || !(livingEntity instanceof Player player)) {
            return;
        }
        // Counts ticks held so far: with a duration of 72000, a remaining value of 71998 gives 2,
        // which triggers a shot.
        int usedTicks = this.getUseDuration(stack, livingEntity) - remainingUseDuration;
        // A count of zero is excluded so the shot already fired by use is not repeated on the same
        // tick.
        if (usedTicks > 0 && usedTicks % FIRE_INTERVAL_TICKS == 0) {
            fire(level, player, player.getLookAngle(), PLAYER_INACCURACY);
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks is an hour at 20 ticks per second, so in practice the hold ends only when
        // the key is released.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    public static void fireAtTarget(Level level, LivingEntity shooter, LivingEntity target) {
        // Aims from 0.1 below the eyes, the same point fire starts its ray from, so the aim line
        // and the ray line up.
        Vec3 origin = shooter.getEyePosition().add(0.0D, -0.1D, 0.0D);
        fire(level, shooter, target.getEyePosition().subtract(origin).normalize(), MOB_INACCURACY);
    }

    public static void fire(Level level, LivingEntity shooter, Vec3 direction, float inaccuracy) {
        // fireAtTarget can be reached on either side, so the client is filtered here as well as in
        // the item callbacks.
        if (level.isClientSide()) {
            return;
        }
        Vec3 spreadDirection = applySpread(level, direction.normalize(), inaccuracy);
        Vec3 start = shooter.getEyePosition().add(0.0D, -0.1D, 0.0D);
        Vec3 end = start.add(spreadDirection.scale(RANGE));
        BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        // A block hit shortens the reach so entities behind walls are not hit. For example, a wall
        // 10 blocks away limits the reach to a squared distance of 100.
        double maxDistanceSqr = blockHit.getType() == HitResult.Type.MISS ? RANGE * RANGE : start.distanceToSqr(blockHit.getLocation());

        // Sweeps the shooter's box along the full 48-block ray and pads it by one block, which
        // bounds the set of candidate entities.
        AABB searchBox = shooter.getBoundingBox()
                .expandTowards(spreadDirection.scale(RANGE))
                .inflate(1.0D);
        // Returns the closest accepted candidate whose box the segment crosses within
        // maxDistanceSqr, or null on a miss.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(shooter, start, end, searchBox, candidate -> isValidTarget(shooter, candidate), maxDistanceSqr);
        if (entityHit != null && entityHit.getEntity() instanceof LivingEntity victim) {
            float damage = shooter instanceof Player ? PLAYER_DAMAGE : MOB_DAMAGE;
            // A Vanir soldier takes no damage from this method and is told where the shot came
            // from.
            if (victim instanceof VanirSoldier vanir) {
                vanir.blockRangedHit(shooter.getEyePosition());
            } else if (shooter instanceof Player player) {
                // Uses a player or mob damage source so the kill and any retaliation are credited
                // to the shooter.
                victim.hurt(level.damageSources().playerAttack(player), damage);
            } else if (shooter instanceof Mob mob) {
                victim.hurt(level.damageSources().mobAttack(mob), damage);
            } else {
                victim.hurt(level.damageSources().generic(), damage);
            }
        }

        SoundSource source = shooter instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        // The sound plays whether or not anything was hit, with a pitch between 1.65 and 1.80.
        level.playSound(null, shooter.getX(), shooter.getEyeY(), shooter.getZ(), SoundEvents.CROSSBOW_SHOOT, source, 0.55F, 1.65F + level.random.nextFloat() * 0.15F);
        if (level instanceof ServerLevel serverLevel) {
            // Smoke is placed 0.65 blocks along the spread direction from the ray start.
            Vec3 muzzle = start.add(spreadDirection.scale(0.65D));
            serverLevel.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
    }

    private static Vec3 applySpread(Level level, Vec3 direction, float inaccuracy) {
        // The player spread is 0.0075 × 0.45 = 0.003375 and the mob spread is 0.009375. Each axis
        // gets a triangular offset within ±spread that leans toward zero, and the result is
        // renormalized to unit length.
        double spread = 0.0075D * inaccuracy;
        return direction.add(
                level.random.triangle(0.0D, spread),
                level.random.triangle(0.0D, spread),
                level.random.triangle(0.0D, spread)
        ).normalize();
    }

    private static boolean isValidTarget(LivingEntity shooter, Entity candidate) {
        // Rejects the shooter itself, unpickable entities, spectators, non-living entities and
        // dead entities.
        if (candidate == shooter || !candidate.isPickable() || candidate.isSpectator() || !(candidate instanceof LivingEntity living) || !living.isAlive()) {
            return false;
        }
        // Owned mobs (token-marked companions and tamed ones) hit only what canAttack allows; every
        // other shooter hits any valid living entity.
        if (shooter instanceof Mob mob && CompanionMobData.getOwnerId(mob) != null) {
            return CompanionMobData.canAttack(mob, living);
        }
        return true;
    }
}
