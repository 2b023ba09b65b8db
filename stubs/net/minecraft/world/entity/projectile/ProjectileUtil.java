// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Vec3 start = projectile.position();
        Vec3 end = start.add(motion);
        HitResult blockHit = projectile.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (blockHit.getType() != HitResult.Type.MISS) end = blockHit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(projectile, start, end, projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter, start.distanceToSqr(end));
        return entityHit != null ? entityHit : blockHit;
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            // The stub pads every entity box by a fixed 0.3, unlike Minecraft, which inflates each
            // box by that entity's own pick radius.
            AABB bounds = entity.getBoundingBox().inflate(0.3);
            var clip = bounds.clip(start, end);
            if (bounds.contains(start)) {
                if (best >= 0.0) {
                    hit = entity;
                    hitPos = clip.orElse(start);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                // Unlike Minecraft, an entity sharing the shooter's root vehicle gets no special
                // case here.
                if (d < best || best == 0.0 && hit == null) {
                    hit = entity;
                    hitPos = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }

    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, Predicate<Item> isWeapon) {
        return isWeapon.test(entity.getMainHandItem().getItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }
}
