/*
 * Seat entity for the Ancient turret that hands dismount placement to the turret it is anchored
 * to.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AncientTurretSeat extends CannonSeat {
    public AncientTurretSeat(EntityType<? extends AncientTurretSeat> type, Level level) { super(type, level); }
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // If the anchor no longer holds an Ancient turret, the CannonSeat default is used.
        return level().getBlockEntity(anchor) instanceof AncientTurretEntity turret
            ? turret.exitPosition(passenger) : super.getDismountLocationForPassenger(passenger);
    }
}
