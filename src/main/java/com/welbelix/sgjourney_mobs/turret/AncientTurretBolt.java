package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Bolt of the Ancient twin cannon. It flies and hits like a cannon bolt, only harder.
 */
public final class AncientTurretBolt extends CannonBolt {
    public static final float DAMAGE = 16.0F;

    public AncientTurretBolt(EntityType<? extends AncientTurretBolt> type, Level level) {
        super(type, level);
    }

    @Override
    protected float damage() {
        return DAMAGE;
    }
}
