/*
 * Geometry for posing crew arms on turret grips. handle gives a grip's offset from the turret
 * before yaw, standingDistance gives how far back a standing gunner stands, modelTarget converts a
 * world offset into shoulder-relative model pixels, and solve turns that target into arm rotations
 * and a stretch factor.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class TurretGripGeometry {
    public static final double HAND_Y = 9.0;
    public static final double HAND_X = 1.0;

    private TurretGripGeometry() {
    }

    public static Vec3 handle(boolean browning, float pitch, int side) {
        // Rotates the (dy, z) offset about X by the pitch and raises it by PIVOT_Y; x is ±0.17 by
        // side. At pitch 0 this gives y = PIVOT_Y + dy and keeps z unchanged.
        double dy = browning ? -0.005 : -0.055592592592592416;
        double z = browning ? -0.65 : -0.88;
        double a = Math.toRadians(pitch), c = Math.cos(a), s = Math.sin(a);
        return new Vec3(side * 0.17, StaffCannonEntity.PIVOT_Y + dy * c - z * s, dy * s + z * c);
    }

    public static double standingDistance(boolean browning, float pitch, double height) {
        // Body measurements scale with height over 1.8, falling back to 1 for a bad height.
        double scale = Double.isFinite(height) && height > 0.0 ? height / 1.8 : 1.0;
        Vec3 handle = handle(browning, pitch, 1);
        double dy = handle.y - 1.376 * scale;
        double dx = handle.x - 0.3125 * scale;
        // Reach is √82/16 ≈ 0.566 blocks, scaled. The horizontal leftover has a floor of √0.0324 =
        // 0.18, and the result is clamped to 0.55–1.8.
        double reach = Math.sqrt(82.0) / 16.0 * scale;
        double forward = Math.sqrt(Math.max(0.0324, reach * reach - dy * dy - dx * dx));
        return Math.max(0.55, Math.min(1.8, -handle.z + forward));
    }

    public static Vec3 modelTarget(Vec3 worldDelta, Matrix4fc worldToModel, Vec3 shoulder) {
        Vector3f point = worldToModel.transformPosition(
            (float) worldDelta.x,
            (float) worldDelta.y,
            (float) worldDelta.z,
            new Vector3f()
        );
        // Multiplying by 16 turns blocks into model pixels before the shoulder pivot is
        // subtracted.
        return new Vec3(
            point.x * 16.0F - shoulder.x,
            point.y * 16.0F - shoulder.y,
            point.z * 16.0F - shoulder.z
        );
    }

    public static Arm solve(Vec3 target, int side) {
        return solve(target, side, HAND_X, HAND_Y);
    }

    public static Arm solve(Vec3 target, int side, double handX, double handLength) {
        double distance = target.length();
        // The stretch factor is the distance left after the sideways hand offset, divided by the
        // hand length. For a target at √82 with handX 1 and a length of 9, the factor is √81/9 =
        // 1.
        float length = (float) (
            Math.sqrt(Math.max(0.0001, distance * distance - handX * handX)) / handLength
        );
        double handY = handLength * length;
        // The ratio is clamped to −1..1 so acos stays defined even for targets out of reach.
        double pitch = -Math.acos(Math.max(-1.0, Math.min(1.0, target.y / handY)));
        double from = Math.atan2(side * handX, handY * Math.sin(pitch));
        // Aims at the target, minus the angle the sideways hand offset adds.
        double yaw = Math.atan2(target.x, target.z) - from;
        return new Arm((float) pitch, (float) yaw, 0.0F, length);
    }

    public record Arm(float xRot, float yRot, float zRot, float length) {
    }
}
