/*
 * Implements a projectile gun that players fire by right-clicking, with a 12-tick cooldown, and
 * that mobs fire at a target. Both paths end in the vector overload of fire, which on the server
 * spawns a ZatBlast aimed along the given direction and plays a sound.
 */
package com.welbelix.sgjourney_mobs.items;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.entities.projectiles.ZatBlast;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ZatItem extends Item {
    public static final int PLAYER_COOLDOWN_TICKS = 12;
    public static final float PROJECTILE_SPEED = 2.75F;
    public static final float PROJECTILE_INACCURACY = 0.25F;

    public ZatItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            fire(level, player, player.getLookAngle(), PROJECTILE_INACCURACY);
            player.getCooldowns().addCooldown(this, PLAYER_COOLDOWN_TICKS);
        }
        // Returns success on the client and consume on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    public static void fire(Level level, LivingEntity shooter, LivingEntity target) {
        Vec3 targetPoint = target.getEyePosition();
        // This origin is used only to compute the aim direction. The blast's spawn point comes
        // from the ZatBlast constructor.
        Vec3 origin = shooter.getEyePosition().add(0.0D, -0.15D, 0.0D);
        Vec3 direction = targetPoint.subtract(origin).normalize();
        // Mob shots scatter with an inaccuracy of 0.25 + 1.25 = 1.5, six times the player value.
        fire(level, shooter, direction, PROJECTILE_INACCURACY + 1.25F);
    }

    public static void fire(Level level, LivingEntity shooter, Vec3 direction, float inaccuracy) {
        if (level.isClientSide()) {
            return;
        }

        ZatBlast blast = new ZatBlast(ModEntities.ZAT_BLAST.get(), shooter, level);
        // shoot normalizes the direction, scatters it in proportion to inaccuracy and sets the
        // velocity to 2.75 blocks per tick.
        blast.shoot(direction.x, direction.y, direction.z, PROJECTILE_SPEED, inaccuracy);
        level.addFreshEntity(blast);
        SoundSource source = shooter instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        // The pitch is randomized between 1.75 and 1.90, and the category is set by whether a
        // player fired.
        level.playSound(null, shooter.getX(), shooter.getEyeY(), shooter.getZ(), SoundEvents.BEACON_POWER_SELECT, source, 0.8F, 1.75F + level.random.nextFloat() * 0.15F);
    }
}
