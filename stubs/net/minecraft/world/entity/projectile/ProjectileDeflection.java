// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity, random) -> {
    };
    ProjectileDeflection REVERSE = (projectile, entity, random) -> projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.5));

    void deflect(Projectile projectile, @Nullable Entity entity, RandomSource random);
}
