/*
 * Kills entities caught in a stargate's kawoosh while it forms. Each tick builds a search box in
 * front of the gate. For each of four slices of the tick, it rebuilds the KawooshVolume at an
 * interpolated age and tests every entity's swept box against it, in gate-local coordinates
 * divided by the radius scale. Players take maximum damage from a lazily made damage source with
 * its own death message; other entities are killed, and removed if still alive. The volume and the
 * damage source are kept and reused across ticks.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;
import com.welbelix.wayfarer.core.KawooshVolume;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class KawooshDamage {
    private KawooshVolume volume;
    private DamageSource playerDamage;

    void tick(ServerLevel level, BlockPos pos, Direction facing, double age) {
        tick(level, pos, facing, age, null);
    }

    void tick(ServerLevel level, GateBlockEntity gate, double age) {
        tick(level, gate.getBlockPos(), gate.getBlockState().getValue(GateBlock.FACING), age, gate);
    }

    private void tick(ServerLevel level, BlockPos pos, Direction facing, double age,
                      GateBlockEntity gate) {
        int x = facing.getStepX(), z = facing.getStepZ();
        // scale is the portal radius relative to the standard radius; without a gate, scale is 1
        // and the center comes from the block position.
        double scale = gate == null ? 1 : gate.portalRadius() / GateTransitMath.RADIUS;
        Vec3 center = gate == null ? new Vec3(pos.getX() + 0.5, pos.getY() + GateTransitMath.CENTER_Y, pos.getZ() + 0.5)
                : gate.portalCenter();
        double ox = center.x, oy = center.y - GateTransitMath.CENTER_Y * scale, oz = center.z;
        // For a gate facing north (x 0, z -1) at scale 1, the box spans 3.1 blocks either side in
        // x, from 0.25 behind to 7 in front in z, and from 0.5 to 6.75 above the base oy.
        double ax = ox + z * 3.1 * scale - x * 0.25 * scale;
        double az = oz - x * 3.1 * scale - z * 0.25 * scale;
        double bx = ox - z * 3.1 * scale + x * 7 * scale;
        double bz = oz + x * 3.1 * scale + z * 7 * scale;
        AABB current = new AABB(Math.min(ax, bx), oy + 0.5 * scale, Math.min(az, bz),
                Math.max(ax, bx), oy + 6.75 * scale, Math.max(az, bz));
        // The box is inflated by 2 so entities near its edge are still tested; an empty result
        // returns before any volume is built.
        List<Entity> entities = level.getEntities((Entity) null,
                current.inflate(2), entity -> entity.isAlive() && !entity.isSpectator());
        if (entities.isEmpty()) return;
        if (volume == null) volume = new KawooshVolume();
        // previous is the age one tick ago, clamped at 0, and each step tests the volume at the
        // age reached by the end of its slice. For example, age 3 gives cutoffs 2.25, 2.5, 2.75
        // and 3.
        double previous = Math.max(0, age - 1);
        // Sweep each entity's box through four sub-steps of the tick so fast movers are not skipped
        for (int step = 1; step <= 4; step++) {
            boolean live = false;
            // Stops early once every entity has died in an earlier step.
            for (var entity : entities) if (entity.isAlive() && !entity.isSpectator()) { live = true; break; }
            if (!live) return;
            double stepStart = (step - 1) / 4.0, stepEnd = step / 4.0;
            double cutoff = previous + (age - previous) * stepEnd;
            if (!KawooshVolume.visible(cutoff)) continue;
            volume.build(cutoff);
            for (var entity : entities) {
                if (!entity.isAlive() || entity.isSpectator()) continue;
                AABB box = entity.getBoundingBox();
                KawooshVolume.Box state = KawooshVolume.localBox(box.minX, box.minY, box.minZ,
                        box.maxX, box.maxY, box.maxZ, ox, oy, oz, x, z);
                state = new KawooshVolume.Box(state.minX() / scale, state.minY() / scale,
                        state.minZ() / scale, state.maxX() / scale, state.maxY() / scale,
                        state.maxZ() / scale);
                // Displacement back to last tick's position, zero on an entity's first tick.
                double dx = entity.tickCount == 0 ? 0 : entity.xo - entity.getX();
                double dy = entity.tickCount == 0 ? 0 : entity.yo - entity.getY();
                double dz = entity.tickCount == 0 ? 0 : entity.zo - entity.getZ();
                double velocityForward = (-dx * z + dz * x) * 16 / scale;
                double velocityVertical = dy * 16 / scale;
                double velocityRight = (-dx * x - dz * z) * 16 / scale;
                // Each box is shifted back by the share of the tick not yet reached. Step 1 sweeps
                // from last tick's position to a quarter of the way forward, and step 4 ends at
                // the current position.
                if (volume.intersects(
                        state.move(velocityForward * (1 - stepStart), velocityVertical * (1 - stepStart),
                                velocityRight * (1 - stepStart)),
                        state.move(velocityForward * (1 - stepEnd), velocityVertical * (1 - stepEnd),
                                velocityRight * (1 - stepEnd)))) {
                    if (entity instanceof Player player) {
                        if (playerDamage == null) playerDamage = new DamageSource(level.damageSources().genericKill().typeHolder()) {
                            @Override public Component getLocalizedDeathMessage(LivingEntity target) {
                                return Component.translatable("death.attack.wayfarer.kawoosh", target.getDisplayName());
                            }
                        };
                        player.hurt(playerDamage, Float.MAX_VALUE);
                    } else entity.kill();
                    // Non-players that are still alive after kill() are removed directly.
                    if (!(entity instanceof Player) && entity.isAlive())
                        entity.remove(Entity.RemovalReason.KILLED);
                }
            }
        }
    }
}
