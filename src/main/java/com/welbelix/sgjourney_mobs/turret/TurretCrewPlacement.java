/*
 * Works out where a crew member's feet sit near a turret for each pose, returned in the turret's
 * local block coordinates. Standing crews stand behind the gun, heavy-seated crews sit back from
 * the base, and the other poses sit above or below the root block.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class TurretCrewPlacement {
    static final int MANUAL = 0;
    static final int STANDING = 1;
    static final int HEAVY_SEATED = 2;
    static final int ANCIENT_SEATED = 3;
    static final double HEAVY_SEAT_Y = 1.31;
    static final double HEAVY_SEAT_BACK = 0.36;

    private TurretCrewPlacement() {
    }

    /**
     * Every pose except STANDING, including MANUAL and unknown values, counts as seated.
     */
    static boolean seated(int pose) {
        return pose != STANDING;
    }

    static Vec3 localFeet(
        BlockPos root,
        int pose,
        float gunYaw,
        float baseYaw,
        boolean ceiling,
        double height
    ) {
        Vec3 origin = Vec3.atLowerCornerOf(root).add(0.5, 0.0, 0.5);
        if (pose == STANDING) {
            // Standing crews stand 1.15 blocks behind the root's centre, opposite the gun's yaw
            // and on the horizontal plane.
            return origin.subtract(Vec3.directionFromRotation(0.0F, gunYaw).scale(1.15));
        }
        if (pose == HEAVY_SEATED) {
            // The hip offset scales 0.751 by height over 1.8, and a bad height counts as 1.8. For
            // example, height 0.9 gives a hip of 0.3755 and feet at y 1.31 - 0.3755 = 0.9345.
            double hip = 0.751
                * (Double.isFinite(height) && height > 0.0 ? height : 1.8)
                / 1.8;
            return origin
                .add(0.0, HEAVY_SEAT_Y - hip, 0.0)
                .subtract(Vec3.directionFromRotation(0.0F, baseYaw).scale(HEAVY_SEAT_BACK));
        }
        // MANUAL, ANCIENT_SEATED and any other pose end here: 1 block below on a ceiling mount,
        // otherwise 0.2 above.
        return origin.add(0.0, ceiling ? -1.0 : 0.2, 0.0);
    }
}
