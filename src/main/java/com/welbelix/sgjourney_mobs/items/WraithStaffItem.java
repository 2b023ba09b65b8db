/*
 * A charge-and-release staff that fires one blast projectile when the player lets go after enough
 * charge, plus a static helper that lets any living shooter fire the same blast at a target. Both
 * paths spawn through spawnBlast, which plays the firing sound only when the level accepts the
 * entity, and only the player path starts a cooldown.
 */
package com.welbelix.sgjourney_mobs.items;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.entities.projectiles.WraithBlast;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class WraithStaffItem extends Item {
    /**
     * Minimum ticks the use button must be held before a release fires.
     */
    private static final int CHARGE_TICKS = 8;
    /**
     * Applied only after a player's blast has actually spawned.
     */
    private static final int COOLDOWN_TICKS = 20;
    private static final float PROJECTILE_SPEED = 1.6F;

    public WraithStaffItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Checked here so a charge cannot start during cooldown, and checked again on release.
        if (player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // Use practically never ends on its own, so firing waits for releaseUsing, and held ticks
        // are this value minus timeLeft.
        return 72000;
    }

    /**
     * Releasing after 5 ticks gives 72000 − 71995 = 5, under CHARGE_TICKS, so nothing fires;
     * holding 8 ticks or more fires.
     */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        // Fire only once the staff has been charged long enough.
        if (level.isClientSide() || getUseDuration(stack, user) - timeLeft < CHARGE_TICKS) return;
        if (!(user instanceof Player player) || player.getCooldowns().isOnCooldown(this)) return;

        WraithBlast blast = new WraithBlast(ModEntities.WRAITH_BLAST.get(), player, level);
        // Starts at the player's eye height and flies along the look direction with no spread.
        blast.setPos(player.getX(), player.getEyeY(), player.getZ());
        blast.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, PROJECTILE_SPEED, 0.0F);
        if (spawnBlast(level, player, blast)) {
            player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
        }
    }

    /**
     * Aims from the blast's position toward the target's eye height at the same speed with no
     * spread; it sets no cooldown and ignores whether the spawn succeeded.
     */
    public static void fireAt(LivingEntity shooter, LivingEntity target) {
        Level level = shooter.level();
        if (level.isClientSide()) return;

        WraithBlast blast = new WraithBlast(ModEntities.WRAITH_BLAST.get(), shooter, level);
        blast.shoot(target.getX() - blast.getX(), target.getEyeY() - blast.getY(), target.getZ() - blast.getZ(),
                PROJECTILE_SPEED, 0.0F);
        spawnBlast(level, shooter, blast);
    }

    private static boolean spawnBlast(Level level, LivingEntity shooter, WraithBlast blast) {
        if (!level.addFreshEntity(blast)) return false;
        // Player shots use the players sound channel and any other shooter the hostile one.
        SoundSource source = shooter instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.playSound(null, blast.getX(), blast.getY(), blast.getZ(),
                SoundEvents.BEACON_POWER_SELECT, source, 0.8F, 0.72F);
        return true;
    }
}
